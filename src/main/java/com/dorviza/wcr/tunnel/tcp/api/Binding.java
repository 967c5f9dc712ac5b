/*
 * Describes one binding of a tunnel: its status, owning tunnel, current connections, endpoint
 * addresses, name, error message and direction.
 */
package com.dorviza.wcr.tunnel.tcp.api;

import com.dorviza.util.actors.HasId;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public interface Binding extends Closeable, HasId {

	enum BindingStatus {
		OPERATIONAL,
		DISCONNECTED,
		CLOSED,
		FAILED,
		CONNECTING;
	}

	BindingStatus status();

	Tunnel tunnel();

	List<Connection> connections();

	/**
	 * May be null, unlike localAddressString, which is marked never null.
	 */
	@CheckForNull
	InetSocketAddress localAddress();

	@CheckForNull
	InetSocketAddress remoteAddress();

	@Nonnull
	String localAddressString();

	@Nonnull
	String remoteAddressString();

	String errorMessage();

	String name();

	boolean isUpstream();

}
