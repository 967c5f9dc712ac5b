/*
 * Performs one HTTP exchange per Data message through its own adaptor and replies to the sender
 * with the result tagged by its slot index. On any exception it reports a ConnectionErrorMsg to
 * the sender and stops itself, and postStop then releases the adaptor's resources.
 */
package com.dorviza.wcr.tunnel.tcp.wcrhttp;

import com.dorviza.util.actors.AbstractActor;
import com.dorviza.util.actors.ActorContext;
import com.dorviza.util.actors.ActorRef;
import com.dorviza.wcr.tunnel.tcp.impl.ConnectionErrorMsg;

import java.util.logging.Level;

class WCRClientTransferActor extends AbstractActor {
	private final HttpAdaptor adaptor;
	private final int index;

	/**
	 * The slot index lets the controller clear the right busy flag when the reply arrives.
	 */
	final static class DataFromMsg {
		final int from;
		final HttpProtocol.Data data;

		public DataFromMsg(int from, HttpProtocol.Data data) {
			super();
			this.from = from;
			this.data = data;
		}
	}

	public WCRClientTransferActor(HttpAdaptor adaptor, int index) {
		super();
		this.adaptor = adaptor;
		this.index = index;
	}

	@Override
	public void receive(ActorContext ctx, Object msg, ActorRef sender) {
		try {
			if (msg instanceof HttpProtocol.Data) {
				final HttpProtocol.Data result = adaptor.data((HttpProtocol.Data) msg);
				sender.send(new DataFromMsg(index, result), ctx.self());
			} else {
				ctx.log().log(Level.WARNING, "unexpected message: " + msg);
			}
		} catch (Exception e) {
			ctx.log().log(Level.WARNING, "issue during transfer", e);
			// The controller treats this like a connection failure and force-closes all adaptors.
			sender.send(new ConnectionErrorMsg(e), ctx.self());
			ctx.self().stop();
		}
	}

	@Override
	public void postStop(ActorContext ctx) {
		adaptor.closeResources();
		ctx.log().info("stopped");
	}

	@Override
	public void preStart(ActorContext ctx) {
		ctx.log().info("starting");
	}
}
