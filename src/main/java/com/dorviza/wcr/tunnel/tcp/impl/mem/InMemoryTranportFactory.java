/*
 * Builds tunnel transports for a target tunnel manager by starting a new actor per request. Each
 * call to transport creates an InMemoryController that holds this factory, sends it a transport
 * request, and returns that request's future for the result. The factory's ID is random and fixed
 * at construction.
 */
package com.dorviza.wcr.tunnel.tcp.impl.mem;

import com.dorviza.util.actors.Actor;
import com.dorviza.util.actors.ActorFactory;
import com.dorviza.util.actors.ActorGenerator;
import com.dorviza.util.actors.ActorRef;
import com.dorviza.util.actors.ID;
import com.dorviza.util.log.LogFactory;
import com.dorviza.wcr.tunnel.tcp.api.TransportFactory;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManger;
import com.dorviza.wcr.tunnel.tcp.api.TunnelSettings;
import com.dorviza.wcr.tunnel.tcp.api.TunnelTransport;
import com.dorviza.wcr.tunnel.tcp.impl.DefaultTunnelSettings;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

public class InMemoryTranportFactory implements TransportFactory {

	public static final String DEFAULT_NAME = InMemoryTranportFactory.class.getName()+".InMem";
	private static final Logger log = LogFactory.getLogger(InMemoryTranportFactory.class);
	final TunnelManger target;
	/**
	 * Chosen at construction, so two factories built for the same target still report different
	 * IDs.
	 */
	private final ID id = ID.newRandomID();
	final TunnelSettings tunnelSettings;
	
	public InMemoryTranportFactory(TunnelManger target) {
		this(target, new DefaultTunnelSettings(DEFAULT_NAME));
	}

	public InMemoryTranportFactory(TunnelManger target, TunnelSettings tunnelSettings) {
		this.target = target;
		this.tunnelSettings = tunnelSettings;
	}

	@Override
	public ID id() {
		return id;
	}

	@Override
	public ListenableFuture<TunnelTransport> transport(ScheduledExecutorService exec) {
		// A new controller actor is created on every call; none is kept or reused between calls.
		ActorRef controller = ActorFactory.newActor(exec, new ActorGenerator() {
			@Override
			public Actor generate(ID id) {
				return new InMemoryController(InMemoryTranportFactory.this);
			}
		});
		InMemoryController.RequestTransport t = new InMemoryController.RequestTransport(exec);
		// The same future goes out in the request and as send's second argument.
		controller.send(t, t.responseFuture);
		return t.responseFuture;		
	}

}
