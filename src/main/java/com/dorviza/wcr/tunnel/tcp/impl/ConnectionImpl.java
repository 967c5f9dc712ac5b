/*
 * Wraps one tunneled socket as a Connection: the constructor reads the channel's local address,
 * then asks the parent actor context to create a ConnectionActor that gets this object, the
 * channel and the frame size. The volatile counters are read lock-free by the getters, and
 * toString and close only pass messages to that actor while it is running.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

import com.dorviza.util.actors.Actor;
import com.dorviza.util.actors.ActorContext;
import com.dorviza.util.actors.ActorGenerator;
import com.dorviza.util.actors.ActorRef;
import com.dorviza.util.actors.ID;
import com.dorviza.wcr.tunnel.tcp.api.Binding;
import com.dorviza.wcr.tunnel.tcp.api.Connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousSocketChannel;

class ConnectionImpl implements Connection {
	
	final BindingImpl binding;
	
	final ActorRef connectionActor;
	
	
	// some statistics for spying purposes
	// a crude statistic for keeping bandwidth stats: we keep the last measured value in bandwdith up/down,
	// so in case we ar beeing asked in a poll for the stats, we have a value (even if a bit outdated)
	volatile long bwUp = 0;
	volatile long packetsUp = 0;
	volatile long bwDown = 0;
	volatile long packetsDown = 0;
	final InetSocketAddress remoteAddress;
	final InetSocketAddress localAddress;

	
	
	public ConnectionImpl(BindingImpl binding, final ActorContext parentCtx, InetSocketAddress remoteAddress, final AsynchronousSocketChannel channel, final int frameSize)throws IOException {
		this.binding = binding;
		this.remoteAddress = remoteAddress;	
		// If getLocalAddress throws, the IOException leaves the constructor before any actor is
		// created.
		this.localAddress = (InetSocketAddress)channel.getLocalAddress() ;
		this.connectionActor = parentCtx.newActor(new ActorGenerator() {
			@Override
			public Actor generate(ID id) {
				return new ConnectionActor(ConnectionImpl.this,channel,frameSize);
			}
		});
	}

	@Override
	public Binding binding() {
		return binding;
	}

	@Override
	public long getBandWidthUp() {
		return bwUp;
	}
	
	@Override
	public long getBandWidthDown() {
		return bwDown;
	}
	
	@Override
	public long getPacketsUp() {
		return packetsUp;
	}
	
	@Override
	public long getPacketsDown() {
		return packetsDown;
	}
	
	
	
	@Override
	public ID id() {		
		return connectionActor.id();
	}

	@Override
	public String toString() {
		if (connectionActor.running()) {
			// The update request is asynchronous, so the string below may show values from the
			// previous update.
			connectionActor.send(ConnectionActor.BW_UPDATE);
		}
		return "Connection [" + localAddress + "<->" + remoteAddress + "] [up(Bps|packets): " + bwUp + "|" + packetsUp + "] [down(Bps|packets): " + bwDown + "|" + packetsDown + "]";
	}

	@Override
	public void close() throws IOException {
		// Once the actor has stopped, close does nothing; otherwise it returns without waiting for
		// the actor to handle the message.
		if (connectionActor.running()) {
			connectionActor.send(new ConnectionErrorMsg("connection closed with API"));
		}
	}

	
}
