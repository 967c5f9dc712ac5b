/*
 * An actor that turns numbered data messages from a peer into an ordered byte stream for reads,
 * and packs written bytes into numbered outgoing messages that also carry acks. Incoming messages
 * wait in orderingBuffer until their seq is hisCounter+1, then feed the single pending read.
 * Writes are copied into writeAccumulator and sent through the subclass's transfer when
 * tranferReady() holds and the send window allows. When there is no data to send, an ack-only
 * message is sent instead.
 */
package com.dorviza.wcr.tunnel.tcp.wcrhttp;

import com.dorviza.util.CyclicMath;
import com.dorviza.util.actors.AbstractActor;
import com.dorviza.util.actors.ActorContext;
import com.dorviza.util.actors.ActorRef;
import com.dorviza.util.log.LogFactory;
import com.dorviza.wcr.tunnel.tcp.impl.ConnectionErrorMsg;
import com.dorviza.wcr.tunnel.tcp.impl.actor.ActorTransport;
import com.dorviza.wcr.tunnel.tcp.impl.actor.ReadRequest;
import com.dorviza.wcr.tunnel.tcp.impl.actor.WriteRequest;

import java.nio.ByteBuffer;
import java.nio.channels.ReadPendingException;
import java.nio.channels.WritePendingException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WCRController extends AbstractActor {
	private static final Logger log = LogFactory
			.getLogger(WCRController.class);
	/**
	 * Posted to self after a message is fully consumed, so its ack goes out on a later turn.
	 */
	private static final Object DELAYED_ACK_MSG = new Object();
	/**
	 * Sends an ack-only message even when no new data needs acking.
	 */
	protected static final Object FORCE_TRANSFER_MSG = new Object();
	/**
	 * myCounter is the last seq sent, myAck the highest seq the peer acked, hisCounter the last
	 * peer seq delivered in order, and hisAck the hisCounter value last sent back.
	 */
	private volatile long myCounter = 0;
	private volatile long myAck = 0;
	private volatile long hisCounter = 0;
	private volatile long hisAck = 0;
	/**
	 * Out-of-order peer messages keyed by seq, capped at maxSendWindow entries.
	 */
	private final HashMap<Long, HttpProtocol.Data> orderingBuffer = new HashMap<Long, HttpProtocol.Data>();
	private final byte[] copyBuffer;
	private volatile ReadRequest readToBeFed = null;
	/**
	 * View over the message at hisCounter+1 while reads are still draining it.
	 */
	private volatile ByteBuffer readHelperBuffer = null;
	private volatile WriteRequest writeToBeProcessed = null;
	protected final ByteBuffer writeAccumulator;

	protected final int maxContentLength, maxSendWindow;

	protected WCRController(int maxContentLength, int maxSendWindow) {
		this.maxContentLength = maxContentLength;
		this.writeAccumulator = ByteBuffer.allocate(maxContentLength);
		this.copyBuffer = new byte[maxContentLength];
		this.maxSendWindow = maxSendWindow;
	}

	@Override
	public void receive(ActorContext ctx, Object msg, ActorRef sender) {
		if (msg instanceof HttpProtocol.Data) { // incoming data
			final HttpProtocol.Data d = (HttpProtocol.Data) msg;
			// Acks only move forward under cyclic comparison, so stale or repeated acks are
			// ignored.
			if (CyclicMath.gt(d.ack, myAck)) {
				myAck = d.ack;
			}
			// Ack-only messages, seqs already delivered and duplicates already buffered are not
			// stored.
			if (CyclicMath.gt(d.seq, hisCounter) && //
					d.lenght > 0 && //
					!orderingBuffer.containsKey(d.seq)) {
				if (d.data.length > maxContentLength) {
					log.severe("message contains to much data, will terminate for self preservation");
					ctx.self().finish();
					return;
				}
				orderingBuffer.put(d.seq, d);
				// For example, with maxSendWindow 8, a ninth buffered message finishes the actor.
				if (orderingBuffer.size() > maxSendWindow) {
					log.severe("ordering buffer contains to much data, will terminate for self preservation");
					ctx.self().finish();
					return;
				}
				feedReadIfNeededAndPossible(ctx);
			}
			// Runs even for ignored messages, because a newer ack may have opened the send window.
			transferIfNeededAndPossible(ctx, false);
		} else if (msg == DELAYED_ACK_MSG) { // delayed ack message
			transferIfNeededAndPossible(ctx, false);
		} else if (msg == FORCE_TRANSFER_MSG) { // force transfer
			transferIfNeededAndPossible(ctx, true);
		} else if (msg instanceof ReadRequest) { // read request
			final ReadRequest rr = (ReadRequest) msg;
			if (readToBeFed != null) {
				rr.responseFuture.setException(new ReadPendingException());
			} else {
				this.readToBeFed = rr;
				feedReadIfNeededAndPossible(ctx);
			}
		} else if (msg instanceof WriteRequest) { // write request
			final WriteRequest wr = (WriteRequest) msg;
			if (writeToBeProcessed != null) {
				wr.responseFuture.setException(new WritePendingException());
			} else {
				int transfer = ActorTransport.buffer2buffer(wr.buffer, writeAccumulator,
						copyBuffer);
				// Zero means the accumulator is full, so the write is parked until the next flush.
				if (transfer > 0) {
					wr.responseFuture.set(transfer);
				} else {
					this.writeToBeProcessed = wr;
				}
				transferIfNeededAndPossible(ctx, false);
			}
		} else if (msg instanceof ConnectionErrorMsg) {
			final ConnectionErrorMsg ce = (ConnectionErrorMsg) msg;
			ctx.log().log(Level.WARNING, "connection issue", ce);
			ctx.self().finish();
		} else if (msg == ActorTransport.CLOSE) {
			ctx.log().log(Level.INFO, "closing connection");
			ctx.self().finish();
		} else {
			ctx.log().log(Level.WARNING, "unepxeced msg: " + msg);
		}
	}

	private void feedReadIfNeededAndPossible(ActorContext ctx) {
		// feed the waiting read (if any)
		final Long key = hisCounter + 1;
		if (readToBeFed != null) {
			if (readHelperBuffer != null) {// fill the read
				int transfer = ActorTransport.buffer2buffer(readHelperBuffer, //
						readToBeFed.buffer, copyBuffer);
				readToBeFed.responseFuture.set(transfer);
				readToBeFed = null;
			} else if (!orderingBuffer.isEmpty()) { // check for next good to go
				if (orderingBuffer.containsKey(key)) {
					HttpProtocol.Data d = orderingBuffer.get(key);
					readHelperBuffer = ByteBuffer.wrap(d.data);
					// Recursion takes the first branch now that the helper buffer is set and fills
					// the read.
					feedReadIfNeededAndPossible(ctx); // recursively go deep
				}
			}
		}
		// cleanup
		if (readHelperBuffer != null) {
			// Once a message is drained, it is removed, hisCounter moves to its seq, and an ack is
			// scheduled. One read gets bytes from only one message.
			if (!readHelperBuffer.hasRemaining()) {
				readHelperBuffer = null;
				// move on to the next
				orderingBuffer.remove(key);
				hisCounter = key;
				ctx.sendToSelf(DELAYED_ACK_MSG);
			}
		}
	}

	private void transferIfNeededAndPossible(ActorContext ctx,
			boolean forceTransfer) {
		if (tranferReady()) {
			// check whether i can transfer
			if (writeAccumulator.position() > 0
					&& CyclicMath.gt(myAck + maxSendWindow, myCounter)) {// can still write and ack is in vicinity
				writeAccumulator.flip();
				final byte[] outBytes = new byte[writeAccumulator.remaining()];
				writeAccumulator.get(outBytes);
				transfer(ctx, new HttpProtocol.Data(++myCounter, hisCounter, outBytes.length, outBytes));
				// The data message carried hisCounter as its ack, so nothing is pending.
				hisAck = hisCounter;
				writeAccumulator.clear();
				// The flush emptied the accumulator, so the parked write is retried.
				if (writeToBeProcessed != null) {
					int transfer = ActorTransport.buffer2buffer(writeToBeProcessed.buffer, //
							writeAccumulator, copyBuffer);
					if (transfer > 0) {
						writeToBeProcessed.responseFuture.set(transfer);
						writeToBeProcessed = null;
					}
				}
			} else if (forceTransfer || CyclicMath.gt(hisCounter, hisAck)) {// ack only
				// myCounter is not incremented, and length 0 keeps the receiver from storing this
				// message.
				transfer(ctx, new HttpProtocol.Data(myCounter, hisCounter, 0, null));
				hisAck = hisCounter;
			}
		}
	}

	@Override
	public void postStop(ActorContext ctx) {
		// notify pending
		if (readToBeFed != null) {
			// -1 tells waiting callers the stream has ended.
			readToBeFed.responseFuture.set(-1);
			readToBeFed = null;
		}
		if (writeToBeProcessed != null) {
			writeToBeProcessed.responseFuture.set(-1);
			writeToBeProcessed = null;
		}
		// free memory
		readHelperBuffer = null;
	}

	protected abstract boolean tranferReady();

	protected abstract void transfer(ActorContext ctx, HttpProtocol.Data data);
}
