/*
 * Declares a closeable tunnel with an id that reports its status, error message, name, policy,
 * manager and bindings, and creates bindings. Each create method either takes a socket address as
 * its target or names a dynamic target as a string, may also take a listen address, and throws
 * TunnelException on failure.
 */
package com.dorviza.wcr.tunnel.tcp.api;

import com.dorviza.util.actors.HasId;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.util.List;

public interface Tunnel extends HasId, Closeable, AwaitableClose {

	/**
	 * The three states reported by status().
	 */
	enum TunnelStatus {
		OPERATIONAL, DISCONNECTED, CLOSED;
	}

	TunnelStatus status();

	List<Binding> bindings();

	TunnelManger tunnelManager();

	String errorMessage();

	String name();

	TunnelPolicy policy();

	Binding createDownStreamBinding(InetSocketAddress targetAddress, String name) throws TunnelException;

	Binding createUpStreamBinding(InetSocketAddress targetAddress, String name) throws TunnelException;

	Binding createDownStreamBinding(InetSocketAddress targetAddress, InetSocketAddress listenAddress, String name)
			throws TunnelException;

	Binding createUpStreamBinding(InetSocketAddress targetAddress, InetSocketAddress listenAddress, String name)
			throws TunnelException;

	Binding createDynamicTargetDownStreamBinding(String targetAddressSmartName, String name) throws TunnelException;

	Binding createDynamicTargetUpStreamBinding(String targetAddressSmartName, String name) throws TunnelException;

	Binding createDynamicTargetDownStreamBinding(String targetAddressSmartName, InetSocketAddress listenAddress,
			String name) throws TunnelException;

	Binding createDynamicTargetUpStreamBinding(String targetAddressSmartName, InetSocketAddress listenAddress,
			String name) throws TunnelException;

}
