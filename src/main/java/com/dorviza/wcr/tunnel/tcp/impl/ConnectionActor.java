/*
 * Relays bytes between a local asynchronous socket and a peer actor using Protocol signals. After
 * a hello exchange, each side sends an 8-byte DataSig with its buffer size and buffer count, and
 * the first DataSig received fixes the smaller of each. Socket reads then go out as DataSigs
 * numbered by myCounter, limited by a window of numBuffers unacknowledged packets. Incoming
 * DataSigs wait in orderingBuffer until their sequence equals hisCounter+1, and are then written.
 * Completion handlers only post messages back to the actor, so all counters change inside receive.
 * The actor finishes once both directions are closed, and refreshes the connection's bandwidth
 * figures after every message.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

import com.dorviza.util.CyclicMath;
import com.dorviza.util.actors.AbstractActor;
import com.dorviza.util.actors.ActorContext;
import com.dorviza.util.actors.ActorRef;
import com.dorviza.util.actors.ID;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;

/**
 * implements the byte protocol, just the raw protocol, no negotiations, **except** for
 * determining the buffer size ...
 * 
 * <p>Windowed, does not support packet split, merging or combining.</p>
 */
public class ConnectionActor extends AbstractActor {

    /**
     * Sentinels posted to self and matched by identity, not by type.
     */
    private final static Object DELAYED_ACK_MSG = new Object();
    private final static Object DATA_WRITEN_MSG = new Object();
    private final static Object WRITE_CLOSED_MSG = new Object();

    /**
     * Causes no work of its own; receiving it only refreshes the bandwidth statistics at the end
     * of receive.
     */
    public final static Object BW_UPDATE = new Object();

    /**
     * A null payload means end of stream; an empty one means a zero-byte read.
     */
    private final static class DataReadMsg {
        final byte[] data;

        public DataReadMsg(byte[] data) {
            super();
            this.data = data;
        }
    }


    private final static class BWMeasure {
        /**
         * Window length in milliseconds, taken from a system property with a default of 10000.
         */
        private static final long interval = Long.getLong("esko.wcr.tunnel.bwint", 10000);

        /**
         * Entries of [timestamp, length] are appended in time order, so expired ones are always at
         * the front.
         */
        private final LinkedList<long[]> tracker = new LinkedList<long[]>();

        /**
         * length smaller than 1 means nothing had to be send, still resets the sweep...
         */
        public void submitdata(long length) {
            // Sweeping on each submit keeps the list bounded to one interval even if read is never
            // called.
            final long timeStamp = System.currentTimeMillis();
            if (length > 0)
                tracker.add(new long[] {timeStamp, length});
            sweep(timeStamp, false);
        }

        /**
         * sweep the tracker, and if compute then returns the total [data, packets] transfered per second.
         */
        private long[] sweep(long time, boolean compute) {
            // Per-second values use integer division. With interval 10000 and samples of 3000 and
            // 2000 bytes inside the window: 5000*1000/10000 = 500 bytes/s, and 2*1000/10000 = 0
            // packets/s.
            final long bottom = time - interval;
            while (!tracker.isEmpty() && tracker.getFirst()[0] < bottom) {
                tracker.removeFirst();
            }
            if (compute) {
                long sum = 0, packets = 0;
                for (final long[] sample : tracker) {
                    packets++;
                    sum += sample[1];
                }
                return new long[] {sum * 1000 / interval, packets * 1000 / interval};
            }
            return new long[] {0,0};
        }

        public long[] read() {
            return sweep(System.currentTimeMillis(), true);
        }
    }

    private final static byte[] EMPTY_ARRAY = new byte[0];

    private final ConnectionImpl connection;
    private final AsynchronousSocketChannel channel;
    /**
     * Taken from tunnel settings for this frame size; offered to the peer and used as upper bounds
     * in negotiation.
     */
    private final int myBufferSize, myBufferMinSize, myNumBuffers;
    private final int frameSize;

    /**
     * -1 until the size handshake succeeds. While bufferSize < 1, the next DataSig is read as the
     * peer's size announcement.
     */
    private volatile int bufferSize = -1;
    private volatile int numBuffers = -1;
    private volatile ID peerID = null;

    /** sequence of the last data sent, and the last ack received from the other side */
    private volatile long myCounter = 0, myAck = 0;
    /** how far I have seen data from the other side */
    @SuppressFBWarnings(value="VO_VOLATILE_INCREMENT", justification="the counter is never modifyied outside recieve, " +
            "synced by actor, so the volatile only serves the fact that the actor can jump between threads")
    private volatile long hisCounter = 0, hisAck = 0;

    /**
     * Each flag allows at most one outstanding asynchronous read or write on the channel.
     */
    private volatile boolean writing = false;
    private volatile boolean reading = false;
    private volatile boolean readClosed = false, writeClosed = false;

    private final BWMeasure upBW = new BWMeasure();
    private final BWMeasure downBW = new BWMeasure();

    /**
     * Holds received DataSigs keyed by sequence until they can be written in order. More than
     * numBuffers entries means the peer broke the window.
     */
    private final HashMap<Long, Protocol.DataSig> orderingBuffer = new HashMap<Long, Protocol.DataSig>();

    /**
     * Replaced with a buffer of the negotiated size after a successful handshake.
     */
    private volatile ByteBuffer readingBuffer = ByteBuffer.allocate(1024);

    public ConnectionActor(ConnectionImpl connection, AsynchronousSocketChannel channel, int frameSize) {
        super();
        this.connection = connection;
        this.channel = channel;
        this.frameSize = frameSize;
        this.myBufferSize = connection.binding.tunnel.settings.connectionBufferSize(frameSize);
        this.myBufferMinSize = connection.binding.tunnel.settings.connectionBufferMinSize(frameSize);
        this.myNumBuffers = connection.binding.tunnel.settings.connectionBufferNumber(frameSize);
    }

    @Override
    public void preStart(ActorContext ctx) {
        ctx.log().info("starting");
        // The binding actor adds this connection to its published list.
        ctx.sendToParent(new BindingImpl.BindingActor.ConnectionLifeMsg(connection, true));
    }

    @Override
    public void postStop(ActorContext ctx) {
        try {
            // The finally block makes sure the binding hears of the stop even if closing throws.
            if (channel.isOpen()) channel.close();
        } catch (final IOException e) {
            ctx.log().log(Level.SEVERE, "issue when closing channel", e);
        } finally {
            ctx.sendToParent(new BindingImpl.BindingActor.ConnectionLifeMsg(connection, false));
        }
        ctx.log().info("stopped");
    }


    @Override
    public void receive(ActorContext ctx, Object msg, ActorRef sender) {
        if (msg instanceof Protocol.ConnectionOpenSig) {
            // The side receiving ConnectionOpenSig learns the peer id from it, greets the peer,
            // then offers its sizes.
            final Protocol.ConnectionOpenSig cos = (Protocol.ConnectionOpenSig) msg;
            this.peerID = cos.connectionActorID;
            Protocol.sendSignal(ctx, new Protocol.HelloSig(ctx.id(), peerID));
            // send the first data packet telling the size...
            sendSize(ctx);
        } else if (msg instanceof SignalReceivedMsg) {
            final SignalReceivedMsg sr = (SignalReceivedMsg) msg;
            if (sr.sig instanceof Protocol.HelloSig) {
                // The other side learns the peer id from the hello and answers with its sizes. A
                // second hello is only logged.
                if (peerID == null) {
                    peerID = sr.sig.senderID;
                    sendSize(ctx);
                } else {
                    ctx.log().log(Level.SEVERE, "unexpected hello: " + sr.sig);
                }
            } else if (sr.sig instanceof Protocol.DataSig) {
                final Protocol.DataSig ds = (Protocol.DataSig) sr.sig;
                // For example, mine 16384/8 and theirs 8192/16 give 8192/8. The connection then
                // stops if 8192 is below myBufferMinSize.
                if (bufferSize < 1) {
                    /* size negotion of other side */
                    final ByteBuffer b = ByteBuffer.wrap(ds.data);
                    final int otherBufferSize = b.getInt();
                    final int otherNumBuffers = b.getInt();
                    bufferSize = Math.min(myBufferSize, otherBufferSize);
                    numBuffers = Math.min(myNumBuffers, otherNumBuffers);
                    ctx.log().log(Level.FINE, "negoationed size {0} and window {1}", new Object[] {bufferSize, numBuffers});
                    if (bufferSize < myBufferMinSize) {
                        final String error = "bufferSize smaller then minmum: " + bufferSize + " < " + myBufferMinSize;
                        ctx.log().log(Level.SEVERE, error);
                        Protocol.sendSignal(ctx, new Protocol.FailureSig(ctx.id(), peerID, error));
                        ctx.self().stop();
                    } else if (numBuffers < 1) {
                        final String error = "nubmer of buffers needs to be postive: " + numBuffers;
                        ctx.log().log(Level.SEVERE, error);
                        Protocol.sendSignal(ctx, new Protocol.FailureSig(ctx.id(), peerID, error));
                        ctx.self().stop();
                    } else {
                        // recreate reading buffer
                        readingBuffer = ByteBuffer.allocate(bufferSize);
                    }
                } else {
                    /* small consistency checks */
                    if (CyclicMath.gt(ds.ack, myAck)) myAck = ds.ack;
                    // A null payload is the peer's end of stream. It is queued so it takes effect
                    // only after all earlier data has been written.
                    if (ds.data == null) {
                        // end of stream from the other side, handled when it is its turn to be written
                        orderingBuffer.put(ds.sequence, ds);
                    } else if (ds.data.length == 0) {
                        // do nothing
                    } else if (ds.data.length > bufferSize) {
                        ctx.log().log(Level.SEVERE, "data exceeds allowed size: {0} > {1}",
                                new Object[] {ds.data.length, bufferSize});
                        Protocol.sendSignal(ctx, new Protocol.FailureSig(ctx.id(), peerID, "data exceeds allowed size"));
                        ctx.self().stop();
                    } else {
                        // buffer the next one...
                        orderingBuffer.put(ds.sequence, ds);
                    }
                    // Checked after every insert, including the null marker, so a peer ignoring
                    // the window is cut off.
                    if (orderingBuffer.size() > numBuffers) {
                        ctx.log().log(Level.SEVERE, "recieve buffer size exceeded {0}", new Object[] {numBuffers});
                        Protocol.sendSignal(ctx, new Protocol.FailureSig(ctx.id(), peerID, "recieve buffer size exceeded"));
                        ctx.self().stop();
                    }
                }
                // can we trigger a write?
                writeIfPossible(ctx);
                // can we read now?
                readIfNeeded(ctx);
            } else if (sr.sig instanceof Protocol.FailureSig) {
                final Protocol.FailureSig fig = (Protocol.FailureSig) sr.sig;
                ctx.log().log(Level.SEVERE, "received failure, will close: " + fig.errorMsg);
                ctx.self().stop();
            } else if (sr.sig instanceof Protocol.AckSig) {
                // The peer can no longer write to its socket, so nothing read here could be
                // delivered; shutting input lets checkClosed end the actor.
                ctx.log().fine("other side signaled closed write");
                // close our reading side
                readClosed = true;
                try {
                    channel.shutdownInput();
                } catch (final IOException e) {
                    ctx.log().log(Level.SEVERE, "issue when closing read on remote trigger", e);
                }
            }
        } else if (msg == DELAYED_ACK_MSG) {
            // Sends an ack-only DataSig with an empty payload and an unchanged myCounter, only
            // when data was written since the last ack went out.
            if (CyclicMath.gt(hisCounter, hisAck)) {
                Protocol.sendSignal(ctx, new Protocol.DataSig(ctx.id(), peerID, myCounter, hisCounter, EMPTY_ARRAY));
                hisAck = hisCounter;
            }
        } else if (msg instanceof ConnectionErrorMsg) {
            final ConnectionErrorMsg ce = (ConnectionErrorMsg) msg;
            ctx.log().log(Level.SEVERE, "connection error", ce);
            readClosed = true;
            writeClosed = true;
            Throwable t = ce;
            // Unwraps one level so the peer gets the underlying I/O message.
            if (t.getCause() != null) t = t.getCause();
            Protocol.sendSignal(ctx, new Protocol.FailureSig(ctx.id(), peerID, t.getMessage()));
            ctx.self().stop();
        } else if (msg instanceof DataReadMsg) {
            // The read has completed, so readIfNeeded may issue another.
            reading = false;
            final DataReadMsg dr = (DataReadMsg) msg;
            if (dr.data == null) {
                // mark reading side as closed
                readClosed = true;
                // End of stream uses the next sequence number with a null payload. Like every
                // DataSig it carries hisCounter, so hisAck catches up.
                Protocol.sendSignal(ctx, new Protocol.DataSig(ctx.id(), peerID, ++myCounter, hisCounter, null));
                hisAck = hisCounter;
            } else if (dr.data.length == 0) {
                ctx.log().warning("empty read");
            } else {
                // Data arriving after the read side was closed is dropped without using a sequence
                // number.
                if (!readClosed) {
                    Protocol.sendSignal(ctx, new Protocol.DataSig(ctx.id(), peerID, ++myCounter, hisCounter, dr.data));
                    hisAck = hisCounter;
                    upBW.submitdata(dr.data.length);
                }
            }
            readIfNeeded(ctx);
        } else if (msg == DATA_WRITEN_MSG) {
            writing = false;
            // the written one is done, release it and write the next
            final Protocol.DataSig removed = orderingBuffer.remove(++hisCounter);
            writeIfPossible(ctx);
            ctx.sendToSelf(DELAYED_ACK_MSG);
            if (removed != null && removed.data != null)
                downBW.submitdata(removed.data.length);
        } else if (msg == WRITE_CLOSED_MSG) {
            writing = false;
            writeClosed = true;
            // Tells the peer that this socket's output is gone; anything still buffered can never
            // be written.
            Protocol.sendSignal(ctx, new Protocol.AckSig(ctx.id(), ctx.id(), peerID));
            if (orderingBuffer.size() > 0) {
                ctx.log().warning("flushed " + orderingBuffer.size() + " from the odering buffer, because of closed write");
                orderingBuffer.clear();
            }
        } else if (msg == BW_UPDATE) {
            // we just need to read the bw again
        } else {
            ctx.log().warning("unexpected message: " + msg);
        }
        // done, clean up when needed?
        checkClosed(ctx);
        // update the statistics for the connection
        final long []dataUp = upBW.read();
        connection.bwUp = dataUp[0];
        connection.packetsUp = dataUp[1];
        final long []dataDown = downBW.read();
        connection.bwDown = dataDown[0];
        connection.packetsDown = dataDown[1];
    }

    private void sendSize(ActorContext ctx) {
        // Handshake payload: two big-endian ints, size then count, sent with sequence and ack 0.
        final ByteBuffer buffer = ByteBuffer.wrap(new byte[8]);
        buffer.putInt(myBufferSize);
        buffer.putInt(myNumBuffers);
        Protocol.sendSignal(ctx, new Protocol.DataSig(ctx.id(), peerID,  0, 0, buffer.array()));
    }

    /**
     * Runs on an I/O thread; it copies the bytes out of readingBuffer and hands them to the actor
     * rather than touching other state.
     */
    private final CompletionHandler<Integer, ActorRef> readHandler = new CompletionHandler<Integer, ActorRef>() {
        @Override
        public void failed(Throwable exc, ActorRef self) {
            self.send(new ConnectionErrorMsg("error while reading", exc), self);
        }
        @Override
        public void completed(Integer result, ActorRef self) {
            final byte[] data;
            if (result < 0) {
                data = null;
            } else if (result == 0) {
                data = EMPTY_ARRAY;
            } else {
                data = new byte[result];
                readingBuffer.flip(); // read what is there
                readingBuffer.get(data);
            }
            self.send(new DataReadMsg(data), self);
        }
    };

    /**
     * Reads only while myAck + numBuffers is ahead of myCounter by CyclicMath.gt. With myAck 10
     * and numBuffers 4, reading continues while myCounter is at most 13, so the last packet sent
     * is 14.
     */
    private void readIfNeeded(ActorContext ctx) {
        // A channel closed elsewhere counts as a closed read side.
        readClosed |= !channel.isOpen();
        if (!reading && !readClosed && CyclicMath.gt(myAck + numBuffers, myCounter)) {
            readingBuffer.clear();
            channel.read(readingBuffer, ctx.self(), readHandler);
            reading = true;
        }
    }

    private void writeIfPossible(ActorContext ctx) {
        // Only the next sequence in order may be written; later ones wait in the buffer.
        final Long key = (hisCounter+1);
        // The closed channel is detected once, and the follow-up work (AckSig, flushing the
        // buffer) is left to WRITE_CLOSED_MSG.
        if (!writeClosed) {
            writeClosed |= !channel.isOpen();
            if (writeClosed) {
                ctx.sendToSelf(WRITE_CLOSED_MSG);
                return;
            }
        }
        if (!writing && !writeClosed && orderingBuffer.containsKey(key)) {
            final Protocol.DataSig datasig = orderingBuffer.get(key);
            // The peer's end of stream is reached in order: shut the output and drop anything
            // queued after it.
            if (datasig.data == null) {
                writeClosed = true;
                try {
                    channel.shutdownOutput();
                } catch (final IOException e) {
                    ctx.log().log(Level.SEVERE, "issue when shutting down ouput", e);
                }
                if  (orderingBuffer.size() > 1) {
                    ctx.log().warning("flushed " + orderingBuffer.size() +
                            " from the odering buffer, because of closed read from the other side");
                }
                orderingBuffer.clear();
            } else {
                final ByteBuffer buffer = ByteBuffer.wrap(datasig.data);
                // Partial writes are continued from the handler until the buffer is empty, and
                // only then is the actor told.
                channel.write(buffer, ctx.self(), new CompletionHandler<Integer, ActorRef>() {
                    @Override
                    public void completed(Integer result, ActorRef self) {
                        if (result < 0) {
                            self.send(WRITE_CLOSED_MSG, self);
                        } else if (buffer.hasRemaining()) {
                            // continue writing
                            channel.write(buffer, self, this);
                        } else {
                            self.send(DATA_WRITEN_MSG, self);
                        }
                    }
                    @Override
                    public void failed(Throwable exc, ActorRef self) {
                        self.send(new ConnectionErrorMsg("error while writing", exc), self);
                    }
                });
                writing = true;
            }
        }
    }

    private void checkClosed(ActorContext ctx) {
        // Reached from the end of every receive, so the actor finishes as soon as both directions
        // close.
        if (readClosed && writeClosed) {
            ctx.self().finish();
        }
    }

}
