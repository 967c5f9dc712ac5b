/*
 * Connects two in-process tunnel endpoints with no network between them. On each RequestTransport
 * the controller creates two stream actors and tells each that the other is its peer. It builds
 * one ActorTransport per side, with the two actors in opposite order. It hands one transport to
 * the configured target's serverTunnel and returns the other through the request's future. Each
 * stream actor matches one pending write with one pending read and copies bytes straight between
 * their buffers; a close is passed to the peer, and pending requests end with -1.
 */
package com.dorviza.wcr.tunnel.tcp.impl.mem;

import com.dorviza.util.actors.AbstractActor;
import com.dorviza.util.actors.Actor;
import com.dorviza.util.actors.ActorContext;
import com.dorviza.util.actors.ActorGenerator;
import com.dorviza.util.actors.ActorRef;
import com.dorviza.util.actors.ID;
import com.dorviza.util.log.LogFactory;
import com.dorviza.wcr.tunnel.tcp.api.TunnelTransport;
import com.dorviza.wcr.tunnel.tcp.impl.actor.ActorTransport;
import com.dorviza.wcr.tunnel.tcp.impl.actor.ReadRequest;
import com.dorviza.wcr.tunnel.tcp.impl.actor.WriteRequest;
import com.google.common.util.concurrent.SettableFuture;

import java.nio.channels.ReadPendingException;
import java.nio.channels.WritePendingException;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InMemoryController extends AbstractActor {

	/**
	 * Request message for a new in-memory tunnel; the controller completes responseFuture with the
	 * caller's transport or with the setup exception, and exec becomes that transport's executor.
	 */
	public static final class RequestTransport {
		public final SettableFuture<TunnelTransport> responseFuture = SettableFuture.create();
		public final ExecutorService exec;
		public RequestTransport(ExecutorService exec){this.exec = exec;}
	}
	private static final Logger log = LogFactory.getLogger(InMemoryController.class);
	/**
	 * Marker compared by identity; the actor that receives it records the message's sender as its
	 * peer.
	 */
	private static final Object PEER_MSG = new Object();
	
	/**
	 * Holds at most one pending write and one pending read; a request of either kind waits until
	 * the other kind arrives, then both complete with the same byte count.
	 */
	private static final class StreamActor extends AbstractActor {
		
		/**
		 * Scratch space reused by every copy instead of allocating one per transfer.
		 */
		private final byte[] copyBuffer = new byte[8192];
		private volatile WriteRequest write = null;
		private volatile ReadRequest read = null;
		private volatile ActorRef peer = null;
		private volatile boolean closed = false;
		
		@Override
		public void receive(ActorContext ctx, Object msg, ActorRef sender) {
			if(msg instanceof WriteRequest) {
				WriteRequest req = (WriteRequest)msg;
				// After close every new request completes at once with -1, the end-of-stream
				// value.
				if(closed) {
					req.responseFuture.set(-1);
				}else { 
					// A second write while one is pending is rejected rather than queued, matching
					// the NIO channel rule.
					if(write != null) {
						req.responseFuture.setException(new WritePendingException());
					}else{ 
						write = req;
						readWrite();
					}
				}				
			}else if(msg instanceof ReadRequest) {
				ReadRequest req = (ReadRequest)msg;
				if(closed) {
					req.responseFuture.set(-1);
				}else {
					if(read != null) {
						req.responseFuture.setException(new ReadPendingException());
					}else {
						read = req;
						readWrite();
					}
				}
			}else if(msg == PEER_MSG) {
				peer = sender;
			}else if(msg == ActorTransport.CLOSE && !closed) {
				closed = true;
				// A CLOSE from the peer is not sent back; a CLOSE from any other sender is passed
				// to the peer and also finishes the parent actor.
				if(sender != peer) {
					peer.send(ActorTransport.CLOSE, ctx.self());
					ctx.parent().finish();
				}
				if(read != null) {
					read.responseFuture.set(-1);
					read = null;
				}
				if(write != null) {
					write.responseFuture.set(-1);
					write = null;
				}
				ctx.self().finish();
			}else {
				ctx.log().warning("unexpected message:"+msg);
			}
		}
		
		/**
		 * Example: a 100-byte write is pending and a read arrives; buffer2buffer moves what fits
		 * into the read buffer, both futures get that count, and both slots clear so the next pair
		 * can match.
		 */
		public void readWrite() {
			if(read == null || write == null) {
				return;
			}else {
				try {
					int transfer = ActorTransport.buffer2buffer(write.buffer, read.buffer, copyBuffer);
					write.responseFuture.set(transfer);
					read.responseFuture.set(transfer);
				}catch(Exception e) {
					log.log(Level.SEVERE, "issue during copy", e);					
					write.responseFuture.setException(e);
					read.responseFuture.setException(e);
				}
				// Slots are cleared even after a failed copy, so later requests are not rejected
				// as pending.
				write = null;
				read = null;
			}
		}

		@Override
		public void postStop(ActorContext ctx) {
			if(read != null) {
				read.responseFuture.set(-1);
				read = null;
			}if(write != null) {
				write.responseFuture.set(-1);
				write = null;
			}	
		}
		
	}
	
	public final ActorGenerator streamActorGen = new ActorGenerator() {
		@Override
		public Actor generate(ID id) {
			return new StreamActor();
		}
	};

	final InMemoryTranportFactory config;
	public InMemoryController(InMemoryTranportFactory config){
		this.config = config;
		if(config != null) {
			System.out.println(config.toString());
		}
		System.out.println(config.id());
	}
	@Override
	public void receive(ActorContext ctx, Object msg, ActorRef sender) {
		if(msg instanceof RequestTransport) {
			RequestTransport req = (RequestTransport)msg;
			try {
			// Both stream actors are children of this controller, created fresh for each request.
			ActorRef upstream = ctx.newActor(streamActorGen);
			ActorRef downStream = ctx.newActor(streamActorGen);
			// Sending PEER_MSG with the other actor as sender is how each actor learns its peer.
			upstream.send(PEER_MSG, downStream);
			downStream.send(PEER_MSG, upstream);
			ActorTransport up = new ActorTransport(upstream, downStream,req.exec, ctx.self().awaitHandle());
			// The server side gets the mirrored transport on the target's executor; the caller's
			// future is set only after serverTunnel returns, so a failure there reaches the catch
			// and the caller sees the exception.
			config.target.serverTunnel(
				new ActorTransport(downStream, upstream, config.target.exec(), ctx.self().awaitHandle())
				, config.tunnelSettings);
			req.responseFuture.set(up);
			}catch(Exception e) {
				log.log(Level.SEVERE, "failed to set up tunnel?", e);
				req.responseFuture.setException(e);
			}
		}else {
			ctx.log().warning("unexpected message:"+msg);
		}
	}

	@Override
	public void postStop(ActorContext ctx) {
		
	}
}
