/*
 * An asynchronous byte channel with an id whose closing can be awaited.
 */
package com.dorviza.wcr.tunnel.tcp.api;

import com.dorviza.util.actors.HasId;

import java.nio.channels.AsynchronousByteChannel;

public interface TunnelTransport extends HasId, AsynchronousByteChannel, AwaitableClose {

}
