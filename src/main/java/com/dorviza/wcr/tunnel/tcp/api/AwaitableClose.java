/*
 * Gives a Guava future through which callers can await closing.
 */
package com.dorviza.wcr.tunnel.tcp.api;

import com.google.common.util.concurrent.ListenableFuture;

public interface AwaitableClose {

	ListenableFuture<Void> closeAwaitHandle();

}
