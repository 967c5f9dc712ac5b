/*
 * Builds tunnel transports over HTTP from a template adaptor that is only cloned, never used
 * directly. Each transport request runs on the given executor: a clone authenticates, initializes
 * the tunnel, then becomes the template for a new WCRClientController actor wrapped in an
 * ActorTransport. The returned future gets that transport, an IOException naming the failed step,
 * or the thrown error.
 */
package com.dorviza.wcr.tunnel.tcp.wcrhttp;

import com.dorviza.util.actors.Actor;
import com.dorviza.util.actors.ActorFactory;
import com.dorviza.util.actors.ActorGenerator;
import com.dorviza.util.actors.ActorRef;
import com.dorviza.util.actors.ID;
import com.dorviza.util.log.LogFactory;
import com.dorviza.wcr.tunnel.tcp.api.TransportFactory;
import com.dorviza.wcr.tunnel.tcp.api.TunnelTransport;
import com.dorviza.wcr.tunnel.tcp.impl.actor.ActorTransport;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCRTransportFactory implements TransportFactory {
	private static final Logger log = LogFactory
			.getLogger(WCRTransportFactory.class);

	public static WCRTransportFactory newTransportFactory(String wcrUrl,
			String username, String password) {
		return new WCRTransportFactory(new HttpAdaptor(wcrUrl, username, password));
	}

	private final ID id = ID.newRandomID();
	private final HttpAdaptor adaptor;

	private WCRTransportFactory(HttpAdaptor adaptor) {
		this.adaptor = adaptor;
		// Closed at once, so the template only supplies settings for its clones.
		this.adaptor.close();
	}

	/**
	 * Authenticates with a throwaway clone that is closed in the finally even if auth throws.
	 */
	public boolean check() {
		HttpAdaptor clone = adaptor.clone();
		try {
			return clone.auth();
		} finally {
			clone.close();
		}
	}

	@Override
	public ID id() {
		return id;
	}

	@Override
	public ListenableFuture<TunnelTransport> transport(
			final ScheduledExecutorService exec) {
		final SettableFuture<TunnelTransport> out = SettableFuture.create();
		exec.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final HttpAdaptor adaptor = WCRTransportFactory.this.adaptor
							.clone();
					// Each failed step closes the clone before failing the future.
					if (adaptor.auth()) {
						if (adaptor.init()) {
							// Only resources are released; the clone stays usable as the template
							// the controller clones per transferer.
							adaptor.closeResources();
							final ActorRef clientController = ActorFactory
									.newActor(exec, new ActorGenerator() {
										@Override
										public Actor generate(ID id) {
											return new WCRClientController(
													adaptor);
										}
									});
							// The controller actor is passed twice, serving both roles
							// ActorTransport takes.
							ActorTransport at = new ActorTransport(
									clientController, //
									clientController, //
									exec, //
									clientController.awaitHandle());
							out.set(at);
						} else {
							adaptor.close();
							out.setException(new IOException(
									"failed to initialize tunnel"));
						}
					} else {
						adaptor.close();
						out.setException(new IOException(
								"failed to authenticate"));
					}
				} catch (Exception e) {
					log.log(Level.SEVERE, "something went wrong", e);
					out.setException(e);
				} catch (Throwable t) {
					out.setException(t);
				}
			}
		});
		return out;
	}
}
