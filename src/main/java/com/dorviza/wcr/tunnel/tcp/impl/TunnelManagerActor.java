/*
 * Keeps the set of live tunnels for a manager and handles three kinds of message. Client requests
 * build a tunnel from a transport factory, and server requests build one from an existing
 * transport. Both first pass the manager's policy, then complete the request's future with the new
 * tunnel or with the failure. Life messages add or drop a tunnel. After each change the actor
 * replaces the manager's tunnels field with a fresh unmodifiable copy of the set.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

import com.dorviza.util.actors.AbstractActor;
import com.dorviza.util.actors.ActorContext;
import com.dorviza.util.actors.ActorRef;
import com.dorviza.util.actors.HasId;
import com.dorviza.wcr.tunnel.tcp.api.TransportFactory;
import com.dorviza.wcr.tunnel.tcp.api.Tunnel;
import com.dorviza.wcr.tunnel.tcp.api.TunnelSettings;
import com.dorviza.wcr.tunnel.tcp.api.TunnelTransport;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;
import java.util.logging.Level;

class TunnelManagerActor extends AbstractActor {

	private final TunnelManagerImpl manager;


	public static class ClientTunnelReq {
		/**
		 * The actor completes this future with the created tunnel or with the exception from the
		 * policy check or construction.
		 */
		final SettableFuture<Tunnel> result = SettableFuture.create();
		final TransportFactory factory;
		final TunnelSettings settings;

		public ClientTunnelReq(TransportFactory factory, TunnelSettings settings) {
			this.factory = factory;
			this.settings = settings;
		}
	}

	public static class ServerTunnelReq {
		final SettableFuture<Tunnel> result = SettableFuture.create();
		final TunnelTransport transport;
		final TunnelSettings settings;

		public ServerTunnelReq(TunnelTransport transport, TunnelSettings settings) {
			this.transport = transport;
			this.settings = settings;
		}
	}

	public static class TunnelLife {
		final TunnelImpl tunnel;
		/**
		 * True adds the tunnel and false removes it; adding one already present changes nothing,
		 * since the set ignores comparator-equal entries.
		 */
		final boolean alive;

		public TunnelLife(TunnelImpl tunnel, boolean alive) {
			this.tunnel = tunnel;
			this.alive = alive;
		}
	}

	/**
	 * Ordered by HasId.COMPARE, so a tunnel is held once per id and published lists follow that
	 * order.
	 */
	private final TreeSet<TunnelImpl> tunnels = new TreeSet<TunnelImpl>(
			HasId.COMPARE);

	public TunnelManagerActor(TunnelManagerImpl manager) {
		this.manager = manager;
	}

	@Override
	public void receive(ActorContext ctx, Object msg, ActorRef sender) {
		if (msg instanceof ClientTunnelReq) {
			ClientTunnelReq cr = (ClientTunnelReq) msg;
			try {
				// The policy may throw to reject the settings; then no tunnel is built or tracked
				// and the future fails.
				manager.policy().allowTunnel(cr.settings);
				TunnelImpl result = new TunnelImpl(manager, ctx, cr.factory,
						cr.settings);
				tunnels.add(result);
				// The list is replaced whole rather than changed, so a reader holding the old list
				// keeps seeing it unchanged.
				manager.tunnels = Collections.unmodifiableList(new ArrayList<Tunnel>(
						tunnels));
				cr.result.set(result);
			} catch (Exception e) {
				ctx.log().log(Level.SEVERE, "issue when creating client tunnel",
						e);
				cr.result.setException(e);
			}
		} else if (msg instanceof ServerTunnelReq) {
			ServerTunnelReq cr = (ServerTunnelReq) msg;
			try {
				manager.policy().allowTunnel(cr.settings);
				TunnelImpl result = new TunnelImpl(manager, ctx, cr.transport,
						cr.settings);

				tunnels.add(result);
				manager.tunnels = Collections.unmodifiableList(new ArrayList<Tunnel>(
						tunnels));
				cr.result.set(result);
			} catch (Exception e) {
				ctx.log().log(Level.SEVERE, "issue when creating server tunnel",
						e);
				cr.result.setException(e);
			}
		} else if (msg instanceof TunnelLife) {
			TunnelLife tl = (TunnelLife) msg;
			if (tl.alive) {
				tunnels.add(tl.tunnel);
			} else {
				tunnels.remove(tl.tunnel);
			}
			// A fresh copy is published even when the remove found nothing to drop.
			manager.tunnels = Collections.unmodifiableList(new ArrayList<Tunnel>(
					tunnels));
		}
	}

	@Override
	public void preStart(ActorContext ctx) {
		ctx.log().info("starting");
	}

	@Override
	public void postStop(ActorContext ctx) {
		ctx.log().info("stopped");
	}

}
