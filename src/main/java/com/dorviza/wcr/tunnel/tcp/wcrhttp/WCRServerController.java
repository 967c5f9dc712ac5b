/*
 * Parks each incoming request's future until the base controller has outgoing data, so one
 * request's response carries whatever was ready for it. Futures are completed oldest first. When
 * more than TRANSFER_HOLD requests are parked, a tick forces a transfer so held requests are
 * answered. On stop every parked future is completed with an empty Data so no waiting caller
 * blocks forever.
 */
package com.dorviza.wcr.tunnel.tcp.wcrhttp;

import com.dorviza.util.actors.ActorContext;
import com.dorviza.util.actors.ActorRef;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayDeque;

public class WCRServerController extends WCRController {
	public static final int TRANSFER_HOLD = Integer
			.getInteger("esko.wcr.tunnel.wcrtranferhold", 2);
	public WCRServerController(int maxContentLength, int maxSendWindow) {
		super(maxContentLength,maxSendWindow);
	}

	public static final class DataExchangeMsg {
		public final SettableFuture<HttpProtocol.Data> out = SettableFuture
				.create();
		public final HttpProtocol.Data in;

		public DataExchangeMsg(HttpProtocol.Data in) {
			this.in = in;
		}
	}

	private final Object TICK_MSG = new Object();
	private final ArrayDeque<SettableFuture<HttpProtocol.Data>> futures = new ArrayDeque<SettableFuture<HttpProtocol.Data>>(
			3);

	@Override
	protected void transfer(ActorContext ctx, HttpProtocol.Data data) {
		// Takes the oldest parked future; pop on an empty deque throws, so this relies on
		// tranferReady being true.
		futures.pop().set(data);
		if (futures.size() > TRANSFER_HOLD) {
			ctx.sendToSelf(TICK_MSG);
		}
	}

	@Override
	public void receive(ActorContext ctx, Object m, ActorRef sender) {
		if (m instanceof DataExchangeMsg) {
			final DataExchangeMsg dx = (DataExchangeMsg) m;
			futures.add(dx.out);
			super.receive(ctx, dx.in, sender);
			// With TRANSFER_HOLD 2, the third parked request makes the size 3 and triggers a
			// forced transfer.
			if (futures.size() > TRANSFER_HOLD) {
				ctx.sendToSelf(TICK_MSG);
			}
		} else if (m == TICK_MSG) {
			if (futures.size() > TRANSFER_HOLD) {
				super.receive(ctx, FORCE_TRANSFER_MSG, ctx.self());
			}
		} else {
			super.receive(ctx, m, sender);
		}
	}

	@Override
	protected boolean tranferReady() {
		return !futures.isEmpty();
	}

	@Override
	public void postStop(ActorContext ctx) {
		super.postStop(ctx);
		while (!futures.isEmpty()) {
			// Completes each remaining future with an empty Data.
			futures.pop().set(new HttpProtocol.Data(0L, 0L, -1, null));
		}
		ctx.log().info("stopped");
	}

	@Override
	public void preStart(ActorContext ctx) {
		ctx.log().info("starting");
	}
}
