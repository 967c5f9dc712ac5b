/*
 * Adapts a pair of actors into a TunnelTransport. A read becomes a ReadRequest sent to the
 * downstream actor, and a write becomes a WriteRequest sent to the upstream actor; each returns
 * the request's response future. The CompletionHandler overloads wait on those futures and call
 * the handler on the given executor. The transport is open only while both actors run, and close
 * sends the CLOSE marker upstream.
 */
package com.dorviza.wcr.tunnel.tcp.impl.actor;

import com.dorviza.util.actors.ActorRef;
import com.dorviza.util.actors.ID;
import com.dorviza.util.log.LogFactory;
import com.dorviza.wcr.tunnel.tcp.api.TunnelTransport;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class ActorTransport implements TunnelTransport {
	
	private static final Logger log = LogFactory.getLogger(ActorTransport.class);
	
	/**
	 * A marker message with no content, sent upstream by close.
	 */
	public static final Object CLOSE = new Object();
	
	/**
	 * Copies the smallest of the source's remaining bytes, the target's remaining space and the
	 * scratch array length, and advances both positions. For example, 100 bytes in from, 40 free
	 * in to and a 16-byte array give 16.
	 */
	public static int buffer2buffer(ByteBuffer from, ByteBuffer to, byte[] copyBuffer) {
		int transfer = Math.min(Math.min(from.remaining(), to.remaining()), copyBuffer.length);
		try {
			from.get(copyBuffer, 0, transfer);
			to.put(copyBuffer, 0, transfer);
		return transfer;
		} catch (Exception e) {
			log.log(Level.SEVERE, "issue during copy", e);
			throw e;
		}
	}
	
	private final ID id = ID.newRandomID();
	private final ActorRef upstream;
	private final ActorRef downStream;
	private final ExecutorService exec;
	private final ListenableFuture<Void> closeAwaitHandle;
	
	
	public ActorTransport(@Nonnull final ActorRef upstream, @Nonnull final ActorRef downStream, @Nonnull ExecutorService exec, @Nonnull ListenableFuture<Void> closeAwaitHandle) {
		this.upstream = upstream;
		this.downStream = downStream;
		this.exec = exec;
		this.closeAwaitHandle = closeAwaitHandle;
	}

	@Override
	public ID id() {
		return id;
	}

	@Override
	public <A> void read(final ByteBuffer dst, final A attachment, final CompletionHandler<Integer, ? super A> handler) {
		final ListenableFuture<Integer> f = read(dst);
		f.addListener(new Runnable() {
			
			@Override
			public void run() {
				try {
					handler.completed(f.get(), attachment);
				} catch (ExecutionException e) {
					handler.failed(e.getCause(), attachment);
				} catch (Throwable e) {
					handler.failed(e, attachment);
				}
			}
		}, exec);
	}

	@Override
	public ListenableFuture<Integer> read(ByteBuffer dst) {
		// Fails at once with ClosedChannelException instead of messaging an actor that has
		// stopped.
		if (!isOpen()) {
			SettableFuture<Integer> out = SettableFuture.create();
			out.setException(new ClosedChannelException());
			return out;
		}
		
		ReadRequest msg = new ReadRequest(dst);
		// The same future goes out with the message and back to the caller, so whichever side
		// handles the request can complete it.
		downStream.send(msg, msg.responseFuture);
		return msg.responseFuture;
	}

	@Override
	public <A> void write(final ByteBuffer src, final A attachment, final CompletionHandler<Integer, ? super A> handler) {
		final ListenableFuture<Integer> f = write(src);
		f.addListener(new Runnable() {
			
			@Override
			public void run() {
				try {
					handler.completed(f.get(), attachment);
				} catch (ExecutionException e) {
					handler.failed(e.getCause(), attachment);
				} catch (Throwable e) {
					handler.failed(e, attachment);
				}
			}
		}, exec);
	}

	@Override
	public ListenableFuture<Integer> write(ByteBuffer src) {
		if (!isOpen()) {
			SettableFuture<Integer> out = SettableFuture.create();
			out.setException(new ClosedChannelException());
			return out;
		}
		WriteRequest msg = new WriteRequest(src);
		upstream.send(msg, msg.responseFuture);
		return msg.responseFuture;
	}

	@Override
	public void close() throws IOException {
		// Only the upstream actor is told to close; isOpen turns false as soon as either actor
		// stops running.
		upstream.send(CLOSE);
	}

	@Override
	public boolean isOpen() {
		return upstream.running() && downStream.running();
	}

	@Override
	public ListenableFuture<Void> closeAwaitHandle() {
		return closeAwaitHandle;
	}

}
