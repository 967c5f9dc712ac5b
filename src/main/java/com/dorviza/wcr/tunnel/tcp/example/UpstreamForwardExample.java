package com.dorviza.wcr.tunnel.tcp.example;

import com.dorviza.wcr.tunnel.tcp.api.Binding;
import com.dorviza.wcr.tunnel.tcp.api.Tunnel;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManger;
import com.dorviza.wcr.tunnel.tcp.impl.TunnelMgrFactory;
import com.dorviza.wcr.tunnel.tcp.impl.mem.InMemoryTranportFactory;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/*
 * Example: a tunnel manager, a client tunnel over the in-memory transport and an upstream binding from a loopback
 * port to the host:port given on the command line. It prints the binding and forwards until standard input ends.
 */
public class UpstreamForwardExample {

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: UpstreamForwardExample host:port");
			System.exit(2);
		}
		TunnelManger manager = TunnelMgrFactory.tunnelMananger();
		Tunnel tunnel = manager.clientTunnel(new InMemoryTranportFactory(manager), "example");
		Binding binding = tunnel.createUpStreamBinding(manager.resolve(args[0]), null, "example");
		long end = System.currentTimeMillis() + 30000;
		while (binding.status() != Binding.BindingStatus.OPERATIONAL && binding.status() != Binding.BindingStatus.FAILED
				&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		System.out.println(binding);
		System.in.transferTo(OutputStream.nullOutputStream());
		manager.close();
		manager.closeAwaitHandle().get(30, TimeUnit.SECONDS);
	}
}
