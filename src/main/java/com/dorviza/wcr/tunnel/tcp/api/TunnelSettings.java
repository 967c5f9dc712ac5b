package com.dorviza.wcr.tunnel.tcp.api;

public interface TunnelSettings {

	String name();

	int muxBufferNumber();

	int muxBufferSize();

	int muxBufferMinSize();

	int connectionBufferSize(int myId);

	int connectionBufferMinSize(int mydId);

	int connectionBufferNumber(int myId);

	TunnelPolicyCustom customTunnelPolicy();

}
