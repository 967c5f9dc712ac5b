/*
 * Carries a buffer of outgoing data along with the future through which the write's integer result
 * reaches the sender.
 */
package com.dorviza.wcr.tunnel.tcp.impl.actor;

import com.google.common.util.concurrent.SettableFuture;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

public final class WriteRequest {
	
	public final SettableFuture<Integer> responseFuture = SettableFuture.create();

	@Nonnull
	public final ByteBuffer buffer;
	
	public WriteRequest(ByteBuffer buffer) {
		this.buffer = buffer;
	}
	
}
