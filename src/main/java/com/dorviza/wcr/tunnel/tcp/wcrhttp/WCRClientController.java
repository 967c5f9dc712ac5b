/*
 * Splits outgoing tunnel data across a fixed pool of transfer actors, each with its own adaptor
 * clone, and feeds their replies back into the base controller. The transfering array marks which
 * pool slots hold an unanswered request: transfer sets a flag and DataFromMsg clears it. A tick
 * every five seconds, and each reply, forces a transfer when more than half of the slots are idle.
 * Connection errors and close messages also close every clone's resources, and stopping cancels
 * the timer, shuts down the pool and sends a close through a fresh adaptor clone.
 */
package com.dorviza.wcr.tunnel.tcp.wcrhttp;

import com.dorviza.util.actors.Actor;
import com.dorviza.util.actors.ActorContext;
import com.dorviza.util.actors.ActorGenerator;
import com.dorviza.util.actors.ActorRef;
import com.dorviza.util.actors.ID;
import com.dorviza.wcr.tunnel.tcp.impl.ConnectionErrorMsg;
import com.dorviza.wcr.tunnel.tcp.impl.actor.ActorTransport;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

public class WCRClientController extends WCRController {
	/**
	 * Rounds the property value up to an odd count: 5 stays 5, 4 gives 4/2*2+1 = 5, 6 gives 7, and
	 * 0 gives 1.
	 */
	public static final int TRANSFERERS = (Integer.getInteger(
			"esko.wcr.tunnel.wcrtranferers", 5)) / 2 * 2 + 1;
	private final Object TICK_MSG = new Object();
	private static final ThreadGroup TG = new ThreadGroup(
			WCRClientController.class.getName() + "-ThreadGroup");
	private final AtomicLong TG_COUNTER = new AtomicLong(0L);
	/**
	 * One pooled thread per transferer; threads are daemons so they never keep the JVM alive.
	 */
	private final ScheduledExecutorService exec = Executors
			.newScheduledThreadPool(TRANSFERERS, new ThreadFactory() {
				// Evaluated once per factory, so all threads of one controller share one sub
				// thread group.
				private final long id = TG_COUNTER.getAndIncrement();
				private final ThreadGroup tg = new ThreadGroup(TG,
						WCRClientController.class.getName()
								+ "-SubThreadGroup-" + id);
				private final AtomicLong threadCounter = new AtomicLong(0L);

				@Override
				public Thread newThread(Runnable r) {
					final Thread t = new Thread(tg, r,
							"WCRClientController-EXEC-(" + id + ","
									+ threadCounter.getAndIncrement() + ")");
					t.setDaemon(true);
					return t;
				}
			});
	private final HttpAdaptor adaptor;
	private final ActorRef[] transferers = new ActorRef[TRANSFERERS];
	private final HttpAdaptor[] adaptors = new HttpAdaptor[TRANSFERERS];
	/**
	 * True while slot i has data in flight; only the controller's own message handling reads and
	 * writes it.
	 */
	private final boolean[] transfering = new boolean[TRANSFERERS];
	private volatile int index = 0;
	private volatile ScheduledFuture<?> timer = null;

	public WCRClientController(final HttpAdaptor adaptor) {
		super(adaptor.getMaxContentLength(), adaptor.getMaxSendWindow());
		this.adaptor = adaptor;
		for (int i = 0; i < transfering.length; i++) {
			transfering[i] = false;
		}
	}

	@Override
	public void childStopped(final ActorContext ctx, ActorRef sender) {
		ctx.self().finish();
	}

	@Override
	public void preStart(ActorContext ctx) {
		ctx.log().info("starting");
		for (int i = 0; i < transferers.length; i++) {
			final int j = i;
			adaptors[j] = adaptor.clone();
			transferers[j] = ctx.newActor(exec, new ActorGenerator() {
				@Override
				public Actor generate(ID id) {
					return new WCRClientTransferActor(adaptors[j], j);
				}
			});
		}
		final ActorRef self = ctx.self();
		timer = ctx.exec().scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				self.send(TICK_MSG, self);
			}
		}, 5, 5, TimeUnit.SECONDS);
		// Starts the transfer cycle without waiting for data or the first tick.
		ctx.sendToSelf(FORCE_TRANSFER_MSG);
		ctx.sendToSelf(FORCE_TRANSFER_MSG);
	}

	@Override
	protected void transfer(ActorContext ctx, HttpProtocol.Data data) {
		// Round-robin search starting after the last used slot, skipping busy ones; e.g. with 5
		// slots, index 4 and slot 0 busy, it moves to 0 then 1. It never ends if every slot is
		// busy, so it may only be called while tranferReady is true.
		do {
			index = (index + 1) % transfering.length;
		} while (transfering[index]);
		transfering[index] = true;
		transferers[index].send(data, ctx.self());
	}

	@Override
	public void receive(ActorContext ctx, Object msg, ActorRef sender) {
		if (msg instanceof WCRClientTransferActor.DataFromMsg) {
			final WCRClientTransferActor.DataFromMsg df = (WCRClientTransferActor.DataFromMsg) msg;
			// Runs before the slot is cleared, so the replying slot still counts as busy: with 5
			// slots and 3 others idle, 3 > 2 forces a transfer.
			checkForce(ctx);
			transfering[df.from] = false;
			super.receive(ctx, df.data, sender);
		} else if (msg == TICK_MSG) {
			checkForce(ctx);
		} else if (msg instanceof ConnectionErrorMsg || msg == ActorTransport.CLOSE) {
			super.receive(ctx, msg, sender);
			// Force-closes every clone so blocked exchanges in the transferers are released.
			for (final HttpAdaptor adaptor : adaptors) {
				try {
					adaptor.closeResources();
				} catch (Exception e) {
					ctx.log()
							.log(Level.INFO,
									"issues to be expected when force closing connections",
									e);
				}
			}
		} else {
			super.receive(ctx, msg, sender);
		}
	}

	public void checkForce(ActorContext ctx) {
		// With 5 slots, a forced transfer needs at least 3 idle slots.
		if (countAvailable() > transfering.length / 2) {
			super.receive(ctx, FORCE_TRANSFER_MSG, ctx.self());
		}
	}

	@Override
	public void postStop(final ActorContext ctx) {
		super.postStop(ctx);
		if (timer != null) {
			timer.cancel(false);
		}
		exec.shutdownNow();
		try {
			// The close goes through a fresh clone, as the controller's own adaptor was never used
			// for exchanges.
			adaptor.clone().close();
		} catch (Exception e) {
			ctx.log().log(Level.SEVERE, "problem when sending close", e);
		}
		ctx.log().info("stopped");
	}

	private int countAvailable() {
		int count = 0;
		for (boolean b : transfering) {
			if (!b) {
				count++;
			}
		}
		return count;
	}

	@Override
	protected boolean tranferReady() {
		return countAvailable() > 0;
	}
}
