/*
 * Creates TCP tunnels by sending request messages to one actor built on the given scheduled
 * executor and blocking for its answer, while an asynchronous channel group runs on that same
 * executor. A caller-supplied policy is wrapped so allowed and refused tunnels, bindings and
 * connections are logged before a refusal propagates. Smartname addresses are resolved against the
 * current tunnel list, with plain host:port parsing as the fallback. A smartname can also be
 * swapped for its resolved address inside a larger string.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

import com.dorviza.util.ThreadLocalResources;
import com.dorviza.util.actors.Actor;
import com.dorviza.util.actors.ActorFactory;
import com.dorviza.util.actors.ActorGenerator;
import com.dorviza.util.actors.ActorRef;
import com.dorviza.util.actors.ID;
import com.dorviza.util.log.LogFactory;
import com.dorviza.wcr.tunnel.tcp.api.Binding;
import com.dorviza.wcr.tunnel.tcp.api.BindingSettings;
import com.dorviza.wcr.tunnel.tcp.api.PolicyRefusalException;
import com.dorviza.wcr.tunnel.tcp.api.TransportFactory;
import com.dorviza.wcr.tunnel.tcp.api.Tunnel;
import com.dorviza.wcr.tunnel.tcp.api.TunnelException;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManagerPolicy;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManagerPolicyCustom;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManger;
import com.dorviza.wcr.tunnel.tcp.api.TunnelSettings;
import com.dorviza.wcr.tunnel.tcp.api.TunnelTransport;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousChannelGroup;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class TunnelManagerImpl implements TunnelManger {
	
	private static final Logger log = LogFactory.getLogger(TunnelManagerImpl.class);

	private final ScheduledExecutorService exec; 
	/**
	 * Asynchronous channel group backed by the executor passed to the constructor, so channel
	 * completions and the manager actor share one thread pool.
	 */
	final AsynchronousChannelGroup group;

	/**
	 * Actor that receives tunnel creation requests; close(), closeAwaitHandle(), id() and
	 * toString() all report through it.
	 */
	private final ActorRef tunnelMgrActor;

	private final TunnelManagerPolicy policy; 

	/**
	 * Each check calls the custom policy with this manager and logs at FINE when it returns
	 * normally. On PolicyRefusalException it logs a warning and rethrows the same exception, so
	 * the refusal still reaches the caller.
	 */
	private final class TunnelManagerPolicyImpl implements TunnelManagerPolicy {

		final TunnelManagerPolicyCustom customTunnelManagerPolicy;

		public TunnelManagerPolicyImpl(TunnelManagerPolicyCustom customTunnelManagerPolicy) {
			this.customTunnelManagerPolicy = customTunnelManagerPolicy;
		}

		@Override
		public void allowTunnel(TunnelSettings settings) throws PolicyRefusalException {
			try {
				customTunnelManagerPolicy.allowTunnel(TunnelManagerImpl.this, settings);
				log.log(Level.FINE, "allowing tunnel: ({0})", new Object[]{settings});
			} catch (PolicyRefusalException e) {
				log.log(Level.WARNING, "tunnel refused: (" + settings + ")", e);
				throw e;
			}
		}

		@Override
		public void allowBinding(TunnelSettings tunnelSettings, BindingSettings settings) throws PolicyRefusalException {
			try {
				customTunnelManagerPolicy.allowBinding(TunnelManagerImpl.this, tunnelSettings, settings);
				log.log(Level.FINE, "allowing binding: ({0},{1})", new Object[]{tunnelSettings, settings});
			} catch (PolicyRefusalException e) {
				log.log(Level.WARNING, "binding refused: (" + tunnelSettings + "," + settings + ")", e);
				throw e;
			}
		}

		@Override
		public void allowConnection(TunnelSettings tunnelSettings, BindingSettings settings) throws PolicyRefusalException {
			try {
				customTunnelManagerPolicy.allowConnection(TunnelManagerImpl.this, tunnelSettings, settings);
				log.log(Level.FINE, "allowing connection: ({0},{1})", new Object[]{tunnelSettings, settings});
			} catch (PolicyRefusalException e) {
				log.log(Level.WARNING, "binding connection: (" + tunnelSettings + "," + settings + ")", e);
				throw e;
			}
		}
	}

	/**
	 * Snapshot returned by tunnels() and walked by resolve(). It starts as an unmodifiable empty
	 * list and is volatile, so a replacement list assigned from another thread is seen without
	 * locking.
	 */
	volatile List<Tunnel> tunnels = Collections.unmodifiableList(new ArrayList<Tunnel>());

	



  /**
   * The channel group is built from exec, and a null custom policy is rejected with
   * IllegalArgumentException. The actor's generator hands the new actor this manager.
   */
  TunnelManagerImpl(final ScheduledExecutorService exec, TunnelManagerPolicyCustom customTunnelManagerPolicy) throws IOException {
    this.exec = exec;
    this.group = AsynchronousChannelGroup.withThreadPool(exec);
    
    if (customTunnelManagerPolicy == null) {
    	throw new IllegalArgumentException("customTunnelManagerPolicy cannot be null");
    }
    
    this.policy = new TunnelManagerPolicyImpl(customTunnelManagerPolicy);
    
   	this.tunnelMgrActor = ActorFactory.newActor(exec, new ActorGenerator() {
				
				@Override
				public Actor generate(ID id) {
					return new TunnelManagerActor(TunnelManagerImpl.this);
				}
			});
  }

	@Override
	public Tunnel clientTunnel(TransportFactory transportFactory, String name) throws TunnelException {
		return clientTunnel(transportFactory, new DefaultTunnelSettings(name));
	}


	@Override
	public Tunnel serverTunnel(TunnelTransport transport, String name) throws TunnelException {
		return serverTunnel(transport, new DefaultTunnelSettings(name));
	}


	@Override
	public List<Tunnel> tunnels() {
		return tunnels;
	}


	@Override
	public ScheduledExecutorService exec() {
		return exec;
	}


	@Override
	public void close() throws IOException {
		// Returns without waiting for the actor to stop; closeAwaitHandle() exposes the actor's
		// await future.
		tunnelMgrActor.finish();
	}


	@Override
	public ListenableFuture<Void> closeAwaitHandle() {
		return tunnelMgrActor.awaitHandle();
	}

	@Override
	public ID id() {
		return tunnelMgrActor.id();
	}

	@Override
	public Tunnel clientTunnel(TransportFactory transportFactory, TunnelSettings settings) throws TunnelException {
		// The request carries its own result future, and send returns a future tied to it. This
		// thread blocks for up to one minute. Interruption, timeout or a failed request is logged
		// as SEVERE and wrapped in TunnelException.
		TunnelManagerActor.ClientTunnelReq msg = new TunnelManagerActor.ClientTunnelReq(transportFactory, settings);
		try {
			return tunnelMgrActor.<Tunnel>send(msg, msg.result).get(1, TimeUnit.MINUTES);
		} catch (InterruptedException | TimeoutException | ExecutionException e) {
			String fail = "Failed to create tunnel";
			log.log(Level.SEVERE, fail, e);
			throw new TunnelException(fail, e);
		}
	}

	@Override
	public Tunnel serverTunnel(TunnelTransport transport, TunnelSettings settings) throws TunnelException {
		// Same blocking one-minute request/response path as clientTunnel, but sends a server
		// request built around an existing transport.
		TunnelManagerActor.ServerTunnelReq msg = new TunnelManagerActor.ServerTunnelReq(transport, settings);
		try {
			return tunnelMgrActor.<Tunnel>send(msg, msg.result).get(1, TimeUnit.MINUTES);
		} catch (InterruptedException | TimeoutException | ExecutionException e) {
			String fail = "Failed to create tunnel";
			log.log(Level.SEVERE, fail, e);
			throw new TunnelException(fail, e);
		}
	}
	
	public String toString() {
		return "TunnelManager " + id() + "; " + "status: " + (tunnelMgrActor.running()  ?  "RUNNING" : "CLOSED") + "; "
		+ "#tunnels: " + tunnels.size(); 
	}

	@Override
	public InetSocketAddress resolve(String smartnameAddress) {
		// find() accepts a smartname anywhere in the string, not only one that spans the whole
		// input.
		Matcher m = TUNNEL_SMARTNAME_PATTERN.matcher(smartnameAddress);
		if (m.find()) {
			String tunnelName = m.group(TUNNEL_GROUP);
			String bindingName = m.group(BIDING_GROUP);
			List<InetSocketAddress> collector = new ArrayList<>();
			// Collects the local address of each upstream, OPERATIONAL binding whose tunnel and
			// binding names both match. Bindings without a local address are skipped.
			for (Tunnel tunnel : tunnels()) {
				if (tunnelName.equals(tunnel.name())) {
					for (Binding binding : tunnel.bindings()) {
						if (bindingName.equals(binding.name()) && binding.isUpstream()) {
							InetSocketAddress address = binding.localAddress();
							if (address != null) {
								if (binding.status() == Binding.BindingStatus.OPERATIONAL) {
									collector.add(address);
								}
							}
						}
					}
				}
			}
			if (collector.isEmpty()) {
				log.log(Level.WARNING, "failed to resolve adress: " + smartnameAddress);
				return null;
			} else if (collector.size() > 1) {
				// With several candidates one is picked at random using the thread's secure
				// random; for 3 addresses, nextInt(3) yields index 0, 1 or 2.
				log.log(Level.WARNING, "multiple results for resolve, will select random one: " + smartnameAddress);
				return collector.get(ThreadLocalResources.getLocalSecureRandom().nextInt(collector.size()));
			} else {
				return collector.get(0);
			}
		} else {
			// The fallback splits at the last colon: "db:5432" gives index 2, host "db" and port
			// 5432 as an unresolved address with no DNS lookup. ":80" (index 0) or no colon (-1)
			// returns null. A non-numeric or out-of-range port also returns null, because its
			// exception is caught.
			int index = smartnameAddress.lastIndexOf(':');
			if (index < 1) {
				log.log(Level.WARNING, "issue when trying to resolve address: " + smartnameAddress);
				return null;
			}
			try {
				return InetSocketAddress.createUnresolved(smartnameAddress.substring(0, index), Integer.parseInt(smartnameAddress.substring(index + 1)));
			} catch (Exception e) {
				log.log(Level.WARNING, "issue when trying to resolve address: " + smartnameAddress, e);
				return null;
			}
		}
	}


	@Override
	public String resolveSubString(String in) {
		Matcher m = TUNNEL_SMARTNAME_PATTERN.matcher(in);
		if (m.find()) {
			// resolve runs the pattern again on the full input; null means no operational upstream
			// binding matched.
			InetSocketAddress result = resolve(in);
			if (result == null) {
				log.severe("failed to resolve smartname for: " + in);
				return null;
			}
			m.reset();
			// Only the first smartname is replaced, with host:port taken from getHostString so no
			// reverse lookup is triggered. Any later smartnames are left unchanged.
			return m.replaceFirst(result.getHostString() + ":" + result.getPort());
		} else {
			log.info("no smartname found for: " + in);
			//no substitution
			return in; 
		}
	}


	@Override
	public TunnelManagerPolicy policy() {
		return policy;
	}

}
