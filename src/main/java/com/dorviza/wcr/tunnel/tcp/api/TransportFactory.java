/*
 * Produces a tunnel transport asynchronously from the given scheduled executor and delivers it
 * through a Guava future.
 */
package com.dorviza.wcr.tunnel.tcp.api;

import com.dorviza.util.actors.HasId;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ScheduledExecutorService;

public interface TransportFactory extends HasId {

	ListenableFuture<TunnelTransport> transport(ScheduledExecutorService exec);

}
