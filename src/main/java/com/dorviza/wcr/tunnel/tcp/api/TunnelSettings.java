/*
 * Supplies a tunnel's name, mux buffer figures and custom policy.
 */
package com.dorviza.wcr.tunnel.tcp.api;

public interface TunnelSettings {

	String name();

	int muxBufferNumber();

	int muxBufferSize();

	int muxBufferMinSize();

	/**
	 * Connection buffer values depend on the final mux buffer size passed in.
	 */
	int connectionBufferSize(int finalMuxBufferSize);

	int connectionBufferMinSize(int finalMuxBufferSize);

	int connectionBufferNumber(int finalMuxBufferSize);

	TunnelPolicyCustom customTunnelPolicy();

}
