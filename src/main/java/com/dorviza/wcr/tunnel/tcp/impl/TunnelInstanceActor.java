/*
 * Runs one tunnel connection over a transport. It first swaps a 20-byte header (buffer size and
 * two protocol versions) with the peer, then pairs by hello/ack and relays signals for child bind
 * instances. After negotiation it starts two child frame actors, one writing and one reading
 * length-prefixed frames of the negotiated size, and trades frames with them by message. The
 * sender lends this actor one empty frame at a time to fill from signalSendQueue, while the
 * receiver hands over read frames to decode into SignalReceivedMsg. Errors or transport close
 * finish the actor, and postStop resets the tunnel's pairing state and closes the transport.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

import com.dorviza.util.actors.AbstractActor;
import com.dorviza.util.actors.Actor;
import com.dorviza.util.actors.ActorContext;
import com.dorviza.util.actors.ActorGenerator;
import com.dorviza.util.actors.ActorRef;
import com.dorviza.util.actors.ID;
import com.dorviza.wcr.tunnel.tcp.api.Tunnel;
import com.dorviza.wcr.tunnel.tcp.api.TunnelTransport;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;
import java.util.ArrayDeque;
import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TunnelInstanceActor extends AbstractActor {

	/**
	 * A wire frame: count holds the 4-byte length prefix and data up to size bytes of encoded
	 * signals; both buffers are cleared and reused, not reallocated.
	 */
	private static class Frame {
		final ByteBuffer count;
		final ByteBuffer data;

		Frame(int size) {
			count = ByteBuffer.allocate(4);
			data = ByteBuffer.allocate(size);
		}
	}

	/**
	 * Returns a frame whose contents are done with to a frame actor's empty pool; FrameSender also
	 * uses it to lend an empty frame to this actor.
	 */
	private static class FrameConsumedMsg {
		final Frame frame;

		public FrameConsumedMsg(Frame frame) {
			this.frame = frame;
		}
	}

	/**
	 * Hands a filled frame to a frame actor to consume; FrameReciever also uses it to pass a read
	 * frame to this actor.
	 */
	private static class FrameProducedMsg {
		final Frame frame;

		public FrameProducedMsg(Frame frame) {
			this.frame = frame;
		}
	}

	/**
	 * Sent by preStart to self to start the header exchange in receive.
	 */
	private final static Object INIT_MSG = new Object();

	/**
	 * The peer's header as read off the transport: its buffer size, protocol version and minimum
	 * supported version.
	 */
	private static class SizeVersionMsg {
		final int size;
		final long othersVersion;
		final long othersminSupportedVersion;

		public SizeVersionMsg(int size, long othersVersion,
				long othersminSupportedVersion) {
			this.size = size;
			this.othersVersion = othersVersion;
			this.othersminSupportedVersion = othersminSupportedVersion;
		}

	}

	/**
	 * Transport ended; frame actors forward it to this actor, which then finishes.
	 */
	private static final Object CONNECTION_CLOSED_MSG = new Object();

	private final TunnelImpl tunnel;

	private final TunnelTransport transport;

	/**
	 * Queues a signal for the peer as is, unlike SignalTransferRequestMsg, whose signal gets
	 * wrapped with source and pair IDs.
	 */
	private static class InternalSignalTransferRequestMsg {
		final Protocol.Signal msg;

		public InternalSignalTransferRequestMsg(Protocol.Signal msg) {
			this.msg = msg;
		}
	}

	/**
	 * Sent to the parent: alive true once pairing completes, false from postStop.
	 */
	public static final class TunnelInstanceLifeMsg {
		final boolean alive;
		final ActorRef actor;

		public TunnelInstanceLifeMsg(boolean alive, ActorRef actor) {
			this.alive = alive;
			this.actor = actor;
		}
	}

	/**
	 * Moves a fixed pool of frames between two queues with at most one consume and one produce
	 * outstanding; subclasses decide which side does transport I/O and which hands the frame to
	 * the parent.
	 */
	private abstract class FrameActor extends AbstractActor {

		/**
		 * Frames free to produce into; sendFrameBuffer holds filled frames awaiting consume. A
		 * frame not in either queue is on loan until its completion message returns it.
		 */
		private final Queue<Frame> emptyFrameBuffer;
		private final Queue<Frame> sendFrameBuffer;
		/**
		 * Set when a consume or produce starts and cleared only by its completion message, since
		 * both run asynchronously.
		 */
		private volatile boolean consuming = false;
		private volatile boolean producing = false;

		FrameActor(int numbuffers, int bufferSize) {
			emptyFrameBuffer = new ArrayDeque<Frame>(numbuffers);
			sendFrameBuffer = new ArrayDeque<Frame>(numbuffers);
			for (int i = 0; i < numbuffers; i++) {
				emptyFrameBuffer.add(new Frame(bufferSize));
			}
		}

		/**
		 * Sends the actor object itself to self as a nudge so receive starts the first produce.
		 */
		@Override
		public void preStart(ActorContext ctx) {
			ctx.self().send(this, ctx.self());
		}

		/**
		 * Completion messages requeue a frame and free its slot, the nudge falls through, and an
		 * error or close is passed to the parent before stopping. Each call may then start one
		 * consume and one produce. Example with frames A and B in FrameSender: the nudge lends A
		 * to the parent; when A returns filled it is queued and consumed, and producing is free
		 * again, so B is lent in the same call.
		 */
		@Override
		public void receive(ActorContext ctx, Object msg, ActorRef sender) {
			if (msg instanceof FrameConsumedMsg) {
				FrameConsumedMsg fc = (FrameConsumedMsg) msg;
				Frame f = fc.frame;
				f.count.clear();
				f.data.clear();
				emptyFrameBuffer.add(f);
				consuming = false;
			} else if (msg instanceof FrameProducedMsg) {
				FrameProducedMsg fc = (FrameProducedMsg) msg;
				Frame f = fc.frame;
				sendFrameBuffer.add(f);
				producing = false;
			} else if (msg != this || !ctx.isSelf(sender)) {
				if (msg instanceof ConnectionErrorMsg) {
					ctx.log().log(Level.WARNING, "connection error",
							(ConnectionErrorMsg) msg);
					ctx.parent().send(msg, ctx.self());
					ctx.self().stop();
					return;
				} else if (msg == CONNECTION_CLOSED_MSG) {
					ctx.parent().send(msg, ctx.self());
					ctx.self().stop();
					return;
				}
				ctx.log().warning("unexpected msg: " + msg);
				return;
			}
			// nudgle msg or consumed msg
			if (!consuming && !sendFrameBuffer.isEmpty()) {
				consuming = true;
				consume(ctx.self(), sendFrameBuffer.poll());
			}
			if (!producing && !emptyFrameBuffer.isEmpty()) {
				producing = true;
				produce(ctx.self(), emptyFrameBuffer.poll());
			}
		}

		abstract void consume(ActorRef self, Frame frame);

		abstract void produce(ActorRef self, Frame frame);

	}

	private class FrameSender extends FrameActor {

		FrameSender(int numbuffers, int bufferSize) {
			super(numbuffers, bufferSize);
		}

		@Override
		void consume(final ActorRef self, final Frame frame) {
			transport.write(frame.count, null,
					new CompletionHandler<Integer, Void>() {

						@Override
						public void completed(Integer result, Void attachment) {
							// Writes may be partial, so the count and then the data are rewritten
							// until drained; a negative result means the channel closed.
							if (result >= 0) {
								if (frame.count.hasRemaining()) {
									transport
											.write(frame.count, null,
													this);
								} else if (frame.data.hasRemaining()) {
									transport
											.write(frame.data, null, this);
								} else {
									// Fully written: returns to the empty pool through this
									// actor's own receive.
									self.send(new FrameConsumedMsg(frame));
								}
							} else {
								self.send(CONNECTION_CLOSED_MSG);
							}
						}

						@Override
						public void failed(Throwable exc, Void attachment) {
							self.send(new ConnectionErrorMsg(
									"issue when sending frame", exc));
						}
					});
		}

		/**
		 * The parent keeps the frame until it has signals and returns it as FrameProducedMsg,
		 * which clears producing.
		 */
		@Override
		void produce(ActorRef self, Frame frame) {
			// we do not use this support, just send the frame back to the owner
			self.parent().send(new FrameConsumedMsg(frame), self);
		}

	}

	/**
	 * Reads length-prefixed frames and hands each to the parent, which returns it as
	 * FrameConsumedMsg once decoded.
	 */
	private class FrameReciever extends FrameActor {

		FrameReciever(int numbuffers, int bufferSize) {
			super(numbuffers, bufferSize);
		}

		@Override
		void consume(ActorRef self, Frame frame) {
			// lets not do anything, and just send back the recieved message
			self.parent().send(new FrameProducedMsg(frame), self);
		}

		@Override
		void produce(final ActorRef self, final Frame frame) {
			// The Boolean attachment tracks the phase: false while reading the 4-byte count, true
			// while reading data.
			transport.read(frame.count, false,
					new CompletionHandler<Integer, Boolean>() {

						@Override
						public void completed(Integer result, Boolean attachment) {
							if (result >= 0) {
								if (attachment) {
									if (frame.data.hasRemaining()) {
										transport.read(frame.data, true, this);
									} else {
										// Both flips reset position to 0 so the parent reads from
										// the start; data's limit is already the prefix length.
										frame.count.flip();
										frame.data.flip();
										self.send(new FrameProducedMsg(frame));
									}
								} else {
									if (frame.count.hasRemaining()) {
										transport.read(frame.count, false, this);
									} else {
										frame.count.flip();
										// Example: a prefix of 300 with capacity 4096 limits data
										// to 300 bytes; a negative prefix or one above capacity
										// ends the connection instead of reading.
										int length = frame.count.getInt();
										if (length < 0
												|| length > frame.data.capacity()) {
											self.send(new ConnectionErrorMsg(
													"invalid frame length "
															+ length));
										} else {
											frame.data.limit(length);
											transport.read(frame.data, true, this);
										}
									}
								}
							} else {
								self.send(CONNECTION_CLOSED_MSG);
							}
						}

						@Override
						public void failed(Throwable exc, Boolean attachment) {
							self.send(new ConnectionErrorMsg(
									"issue when sending frame", exc));
						}
					});
		}
	}

	/**
	 * Created only once the size is negotiated; null before that.
	 */
	private volatile ActorRef frameSender = null;
	private volatile ActorRef frameReciever = null;

	private final int mySize;
	/**
	 * Negotiated frame size, -1 until SizeVersionMsg; a positive value marks negotiation done.
	 */
	private volatile int size = -1;
	/**
	 * Peer instance ID, set from the first hello or ack while pairing; wrapped, bind and failure
	 * signals are addressed to it.
	 */
	private volatile ID pair = null;
	/**
	 * msgID of our hello, matched against incoming acks.
	 */
	private volatile ID pairingMsgID = null;
	private volatile PairingState paringState = PairingState.NONE;
	private final Queue<Protocol.Signal> signalSendQueue = new LinkedList<Protocol.Signal>();
	/**
	 * The single empty frame lent by frameSender, held while no signal is queued.
	 */
	private volatile Frame waitingSendFrame = null;

	private volatile Protocol.Codec codec = null;

	public TunnelInstanceActor(final TunnelImpl tunnel,
			TunnelTransport transport) {
		this.tunnel = tunnel;
		this.transport = transport;
		this.mySize = this.tunnel.settings.muxBufferSize();
	}

	/**
	 * Finishes at once if tunnel or transport is missing; otherwise watches the transport for
	 * close and starts the header exchange.
	 */
	@Override
	public void preStart(ActorContext ctx) {
		ctx.log().info("starting");
		if (tunnel == null) {
			ctx.log().log(Level.SEVERE, "no tunnel specifiecd");
			ctx.self().finish();
			return;
		}
		if (transport == null) {
			ctx.log().log(Level.SEVERE, "no transport specifiecd");
			ctx.self().finish();
			return;
		}
		final Logger log = ctx.log();
		final ActorRef self = ctx.self();
		transport.closeAwaitHandle().addListener(new Runnable() {
			@Override
			public void run() {
				log.info("tranport ended event");
				// Skips the close message once the actor is no longer running.
				if (self.running()) {
					log.info("send end message");
					self.send(CONNECTION_CLOSED_MSG, self);
				}
			}
		}, ctx.exec());
		ctx.self().send(INIT_MSG, ctx.self());
	}

	@Override
	public void receive(final ActorContext ctx, final Object msg,
			final ActorRef sender) {
		if (msg instanceof FrameConsumedMsg) {
			FrameConsumedMsg fc = (FrameConsumedMsg) msg;
			Frame f = fc.frame;
			// sendOfFrame needs at least one queued signal, so with none the frame is parked until
			// a transfer request arrives.
			if (signalSendQueue.isEmpty()) {
				waitingSendFrame = f;
			} else {
				sendOfFrame(f, ctx);
			}

		} else if (msg instanceof FrameProducedMsg) {
			FrameProducedMsg fp = (FrameProducedMsg) msg;

			// Each decoded signal is sent back to self as SignalReceivedMsg so it is handled as
			// its own message.
			while (fp.frame.data.hasRemaining()) {
				Protocol.Signal res = codec.read(fp.frame.data);
				if (res != null) {
					ctx.self().send(new SignalReceivedMsg(res), ctx.self());
				}
			}
			// we could do other stuff, but now just return the frame
			frameReciever.send(new FrameConsumedMsg(fp.frame), ctx.self());

		} else if (msg instanceof InternalSignalTransferRequestMsg) {
			InternalSignalTransferRequestMsg mtr = (InternalSignalTransferRequestMsg) msg;
			signalSendQueue.add(mtr.msg);
			// A waiting frame means the sender is idle, so it is filled now; otherwise the signal
			// waits for the next lent frame.
			if (waitingSendFrame != null) {
				sendOfFrame(waitingSendFrame, ctx);
				waitingSendFrame = null;
			}

		} else if (msg instanceof SignalTransferRequestMsg) {
			SignalTransferRequestMsg mtr = (SignalTransferRequestMsg) msg;
			// Only children may send through the tunnel; their signal is wrapped with this
			// instance as source and pair as destination.
			if (ctx.isChild(sender)) {
				Protocol.WrappedSig w = new Protocol.WrappedSig(ctx.id(), pair, mtr.msg);
				signalSendQueue.add(w);
				if (waitingSendFrame != null) {
					sendOfFrame(waitingSendFrame, ctx);
					waitingSendFrame = null;
				}
			} else {
				ctx.log().warning(
						"ignoring MessageTransferRequest from non child: "
								+ sender);
			}
		} else if (msg instanceof SignalReceivedMsg) {
			SignalReceivedMsg rm = (SignalReceivedMsg) msg;
			// Two hello or ack signals from the same sender ID complete pairing: the first records
			// pair, the second marks the tunnel paired and operational and tells the parent this
			// instance is alive.
			if (rm.sig instanceof Protocol.HelloSig || rm.sig instanceof Protocol.AckSig) {

				// Each hello is answered with an ack carrying its msgID, addressed to its sender.
				if (rm.sig instanceof Protocol.HelloSig) {
					// need to send ack!
					ctx.self().send(
							new InternalSignalTransferRequestMsg(new Protocol.AckSig(
									rm.sig.msgID, ctx.id(), rm.sig.senderID)));
				} else if (rm.sig instanceof Protocol.AckSig) {
					// An ack must answer our own hello and be addressed to this instance, or it is
					// dropped before touching pairing state.
					if (!pairingMsgID.equals(rm.sig.msgID)) {
						ctx.log().warning("ack doesn't match pair id");
						return;
					}
					if (!ctx.id().equals(rm.sig.destinationID)) {
						ctx.log().warning("ack doesn't have proper destination");
						return;
					}
				}

				if (paringState == PairingState.PAIRING) {
					if (pair == null) {
						pair = rm.sig.senderID;
						tunnel.pairID = pair;
					} else if (pair.equals(rm.sig.senderID)) {
						// TODO: check if it is a orphaned pair
						paringState = PairingState.PAIRED;
						tunnel.paringState = PairingState.PAIRED;
						tunnel.status = Tunnel.TunnelStatus.OPERATIONAL;

						ctx.parent().send(
								new TunnelInstanceLifeMsg(true, ctx.self()),
								ctx.self());
					}
				} else {
					ctx.log()
							.warning(
									"recieved hello or ack, while no longer pairing.");
				}

			} else {
				// Every other signal must be addressed to this instance.
				if (ctx.id().equals(rm.sig.destinationID)) {
					if (rm.sig instanceof Protocol.WrappedSig) {
						// wrapping for other actor
						Protocol.WrappedSig w = (Protocol.WrappedSig) rm.sig;
						Protocol.unWrapAndSendToChild(ctx, w);
					} else if (rm.sig instanceof Protocol.BindInstanceRequestSig) {
						// A peer's bind request goes both to the parent and to the child named by
						// its localBindInstanceID.
						Protocol.BindInstanceRequestSig rb = (Protocol.BindInstanceRequestSig) rm.sig;
						ctx.parent().send(rb.bir, ctx.self());
						ctx.sendToChild(rb.bir.localBindInstanceID, rb.bir,
								BindInstanceActor.class);
					} else if (rm.sig instanceof Protocol.FailureSig) {
						Protocol.FailureSig fs = (Protocol.FailureSig) rm.sig;

						// Only binding failures are routed, to the child named by the failure's
						// subject.
						if (Protocol.FailureSig.isBindingFail(fs.errorCode)) {
							ctx.sendToChild(fs.subject, new SignalReceivedMsg(
									fs), BindInstanceActor.class);
						} else {
							ctx.log().warning("unexpected failure sig: " + fs);
						}
					} else {
						ctx.log().warning("unexepected signal: " + rm.sig);
					}
				} else {
					ctx.log().warning(
							"ignoring message, wrong destination: " + msg);
				}
			}

		}

		else if (msg instanceof BindInstanceRequestMsg) {
			// Creates a bind instance child with the negotiated size, replies to the requester
			// with the request filled in with the child's ID, and sends the mirrored request to
			// the peer.
			final BindInstanceRequestMsg bir = (BindInstanceRequestMsg) msg;
			ActorRef bindInstanceActor = ctx.newActor(new ActorGenerator() {
				@Override
				public Actor generate(ID id) {
					return new BindInstanceActor(bir, tunnel, id, size);
				}
			});
			BindInstanceRequestMsg birplus = bir
					.fillLocalInstance(bindInstanceActor.id());

			sender.send(birplus, ctx.self());
			ctx.self().send(
					new InternalSignalTransferRequestMsg(
							new Protocol.BindInstanceRequestSig(ctx.id(), pair, birplus
									.mirror())), ctx.self());
		} else if (msg instanceof TunnelActor.BindingFailMsg) {
			// Reports a local bind failure to the peer, naming the peer's bind instance as
			// subject.
			TunnelActor.BindingFailMsg bf = (TunnelActor.BindingFailMsg) msg;
			ctx.self().send(
					new InternalSignalTransferRequestMsg(new Protocol.FailureSig(
							ctx.id(), pair,
							bf.msg, Protocol.FailureSig.BINDING_EVOKE_FAIL, bf.inResponseTo.remoteBindInstanceID)),
					ctx.self());
		}

		else if (msg == INIT_MSG) {
			// A positive size means negotiation already ran.
			if (size > 0) {
				ctx.log().severe("unexpected init");
			} else {
				final ActorRef self = ctx.self();
				// Header layout, 20 bytes in ByteBuffer's default big-endian order: int buffer
				// size, long protocol version, long minimum supported version.
				final ByteBuffer sizeWriteBuffer = ByteBuffer
						.allocate(4 + 8 + 8);
				sizeWriteBuffer.putInt(mySize);
				sizeWriteBuffer.putLong(Protocol.myProtocolVersion());
				sizeWriteBuffer.putLong(Protocol.minSupportedProtocolVersion());
				sizeWriteBuffer.flip();
				// the frames may only be written once the size is out: the transport takes one write at a time
				final SettableFuture<Void> sizeWritten = SettableFuture.create();

				// Partial writes resume from the same buffer until drained, then sizeWritten
				// completes.
				transport.write(sizeWriteBuffer, null,
						new CompletionHandler<Integer, Void>() {

							@Override
							public void completed(Integer result,
									Void attachment) {
								if (result >= 0) {
									if (sizeWriteBuffer.hasRemaining()) {
										transport.write(sizeWriteBuffer, null,
												this);
									} else {
										sizeWritten.set(null);
									}
								} else {
									self.send(new ConnectionErrorMsg(
											"closed when writing size"));
								}
							}

							@Override
							public void failed(Throwable exc, Void attachment) {
								self.send(new ConnectionErrorMsg(
										"issue when writing size", exc));
							}
						});

				// The peer's header is read while ours is being written; both must finish before
				// SizeVersionMsg is sent.
				final ByteBuffer sizeReadBuffer = ByteBuffer.allocate(4 + 8 + 8);
				transport.read(sizeReadBuffer, null,
						new CompletionHandler<Integer, Void>() {
							@Override
							public void completed(Integer result,
									Void attachment) {
								if (result >= 0) {
									if (sizeReadBuffer.hasRemaining()) {
										transport.read(sizeReadBuffer, null,
												this);
									} else {
										sizeReadBuffer.flip();
										final SizeVersionMsg sizeVersion = new SizeVersionMsg(
												sizeReadBuffer.getInt(),
												sizeReadBuffer.getLong(),
												sizeReadBuffer.getLong());
										// The direct executor runs this at once if the write
										// already finished, or later on the thread completing the
										// write.
										sizeWritten.addListener(new Runnable() {
											@Override
											public void run() {
												self.send(sizeVersion);
											}
										}, MoreExecutors.directExecutor());
									}
								} else {
									self.send(new ConnectionErrorMsg(
											"closed when reading size"));
								}
							}

							@Override
							public void failed(Throwable exc, Void attachment) {
								self.send(new ConnectionErrorMsg(
										"issue when reading size", exc));
							}
						});
			}
		}

		else if (msg instanceof SizeVersionMsg) {
			if (size > 0) {
				ctx.log().warning(
						"received size message though alredy initialized");
				return;
			}
			SizeVersionMsg s = (SizeVersionMsg) msg;
			// Both sides take the smaller size and so agree: 65536 here and 16384 from the peer
			// gives 16384 on both ends.
			size = Math.min(mySize, s.size);

			// A size below the configured minimum becomes a connection error, which finishes the
			// actor.
			if (size < tunnel.settings.muxBufferMinSize()) {
				ctx.self().send(
						new ConnectionErrorMsg("size "
								+ size
								+ " below mux buffer mininmum "
								+ tunnel.settings.muxBufferMinSize()),
						ctx.self());
			} else {
				ctx.log().info(
						"Negotioted mux buffer size to be[bytes]: " + size);
				try {
					// If getCodec rejects the peer's versions with IllegalStateException, the
					// connection is ended.
					codec = Protocol.getCodec(s.othersVersion, s.othersminSupportedVersion);
				} catch (IllegalStateException e) {
					// close the transport
					ctx.self().send(
							new ConnectionErrorMsg(e.getMessage(), e),
							ctx.self());
					return;
				}
				paringState = PairingState.PAIRING;
				tunnel.paringState = PairingState.PAIRING;
				tunnel.errorMessage = "";
				// The hello goes to ID.ZERO as pair is not known yet; it is queued before the
				// frame actors exist, so the first lent frame carries it.
				Protocol.HelloSig hello = new Protocol.HelloSig(ctx.id(), ID.ZERO);
				pairingMsgID = hello.msgID;
				signalSendQueue.add(hello);

				// Each frame actor gets muxBufferNumber frames of the negotiated size; their
				// preStart nudges start the flow.
				frameSender = ctx.newActor(new ActorGenerator() {
					@Override
					public Actor generate(ID id) {
						return new FrameSender(
								tunnel.settings.muxBufferNumber(), size);
					}
				});
				frameReciever = ctx.newActor(new ActorGenerator() {
					@Override
					public Actor generate(ID id) {
						return new FrameReciever(
								tunnel.settings.muxBufferNumber(), size);
					}
				});

			}
		} else if (msg instanceof ConnectionErrorMsg) {
			// The error text is recorded on the tunnel; postStop does the cleanup.
			ConnectionErrorMsg ce = (ConnectionErrorMsg) msg;
			ctx.log().log(Level.SEVERE, "connection error, will stop ", ce);
			ctx.self().finish();
			tunnel.errorMessage = ce.getMessage();
		} else if (msg == CONNECTION_CLOSED_MSG) {
			ctx.log().log(Level.INFO, "transport closed");
			ctx.self().finish();
		} else if (msg instanceof TunnelActor.BindingLifeMsg) {
			// Fanned out to every BindInstanceActor child.
			ctx.sendToChildren(msg, BindInstanceActor.class);

		} else {
			ctx.log().warning("unexpected message:" + msg);
		}
	}

	/**
	 * Packs queued signals into f in order until the queue empties or one does not fit, then
	 * writes the length prefix and hands the frame to frameSender. Callers call it only with a
	 * non-empty queue.
	 */
	private void sendOfFrame(Frame f, ActorContext ctx) {
		// format the data!
		try {
			do {
				// Encoding into a duplicate means a signal that overflows leaves f.data at the end
				// of the last whole signal and, never removed, stays queued for the next frame.
				ByteBuffer dupe = f.data.duplicate();
				Protocol.Signal sig = signalSendQueue.peek();
				codec.write(sig, dupe);
				signalSendQueue.remove();
				f.data.position(dupe.position());
			} while (!signalSendQueue.isEmpty());
		} catch (BufferOverflowException e) {
			ctx.log().fine("BufferOverflowException hit when filling");
		}
		// Example: capacity 1024 and three 400-byte signals: two fit at position 800, flip sets
		// limit 800, the prefix is 800, and the third waits.
		f.data.flip();
		f.count.clear();
		f.count.putInt(f.data.limit());
		f.count.flip();
		frameSender.send(new FrameProducedMsg(f), ctx.self());
	}

	/**
	 * Runs on every stop: tells the parent this instance is gone, clears the tunnel's pair and
	 * pairing state, and closes the transport.
	 */
	@Override
	public void postStop(ActorContext ctx) {
		ctx.parent().send(
				new TunnelInstanceLifeMsg(false, ctx.self()),
				ctx.self());
		tunnel.pairID = null;
		tunnel.paringState = PairingState.NONE;
		try {
			transport.close();
		} catch (IOException e) {
			ctx.log().log(Level.WARNING, "issue when closing transport", e);
		}
		ctx.log().info("stopped");
	}

}
