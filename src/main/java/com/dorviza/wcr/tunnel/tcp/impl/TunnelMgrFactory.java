/*
 * Creates tunnel managers and fills in defaults the caller leaves out: a shared static scheduled
 * thread pool and a DefaultTunnelManagerPolicy. Each overload supplies one default and delegates
 * to the next, ending in a new TunnelManagerImpl.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

import com.dorviza.wcr.tunnel.tcp.api.TunnelManagerPolicyCustom;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManger;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class TunnelMgrFactory {

	/**
	 * The system property sets the pool size; without it the size is twice the processor count, so
	 * a 4-core machine gets 8 threads.
	 */
	public static final int EXEC_COUNT = Integer.getInteger("esko.wcr.tunnel.exec.count", Runtime.getRuntime().availableProcessors() * 2);

	private static ScheduledExecutorService EXEC = Executors.newScheduledThreadPool(EXEC_COUNT, new ThreadFactory() {
		
		private final ThreadGroup tg = new ThreadGroup(TunnelMgrFactory.class.getName() + "-ThreadGroup");
		private final AtomicLong counter = new AtomicLong(0L);
		
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(tg, r, "TunnelMgrFactory-EXEC-"+counter.getAndIncrement());
			// Daemon threads, so the static pool's threads do not keep the JVM from exiting.
			t.setDaemon(true);
			return t;
		}
	});
	
  //default executorservice and default tunnel manager policy
	public static TunnelManger tunnelMananger() throws IOException {
    // Every manager built through this overload shares the one static pool.
    return tunnelMananger(EXEC);
  }
	
	public static TunnelManger tunnelMananger(ScheduledExecutorService exec) throws IOException {
    return tunnelMananger(exec, new DefaultTunnelManagerPolicy());
  }
  
  public static TunnelManger tunnelMananger(ScheduledExecutorService exec, TunnelManagerPolicyCustom policy) throws IOException {
    return new TunnelManagerImpl(exec, policy);
  }
}
