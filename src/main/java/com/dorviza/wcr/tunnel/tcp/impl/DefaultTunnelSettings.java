package com.dorviza.wcr.tunnel.tcp.impl;

import com.dorviza.wcr.tunnel.tcp.api.TunnelPolicyCustom;
import com.dorviza.wcr.tunnel.tcp.api.TunnelSettings;

public class DefaultTunnelSettings implements TunnelSettings {

	// those parameters can be customized by global vm settings
	// the overall size to allocate when dealing with a mux between 2 tunnel agents
	private static final int  muxBufferNumber = Integer.getInteger("esko.wcr.tunnel.mux.number", 3);
	private static final int muxBufferSize = Integer.getInteger("esko.wcr.tunnel.mux.size", 256 * 1024);
	private static final int muxBufferMinSize = Integer.getInteger("esko.wcr.tunnel.mux.minsize", 32 * 1024);
	// the number of bytes to read in memory for each connection
	private static final int connectionBufferSizeDividor = Integer.getInteger("esko.wcr.tunnel.con.dividor", 8);
	private static final int connectionBufferMinSizeDividor = Integer.getInteger("esko.wcr.tunnel.con.maxdividor", 32);
	// the number of buffers kept per connection
	private static final int connectionBufferNumber = Integer.getInteger("esko.wcr.tunnel.con.number", 4);

	private final String name;
	private final TunnelPolicyCustom customTunnelPolicy;

	public DefaultTunnelSettings(String name) {
		this(name, new DefaultTunnelPolicy());
	}

	public DefaultTunnelSettings(String name, TunnelPolicyCustom customTunnelPolicy) {
		this.name = name;
		this.customTunnelPolicy = customTunnelPolicy;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public int muxBufferNumber() {
		return muxBufferNumber;
	}

	@Override
	public int muxBufferSize() {
		return muxBufferSize;
	}

	@Override
	public int muxBufferMinSize() {
		return muxBufferMinSize;
	}

	@Override
	public int connectionBufferSize(int finalMuxBufferSize) {
		return finalMuxBufferSize / connectionBufferSizeDividor;
	}

	@Override
	public int connectionBufferMinSize(int finalMuxBufferSize) {
		return finalMuxBufferSize / connectionBufferMinSizeDividor;
	}

	@Override
	public int connectionBufferNumber(int finalMuxBufferSize) {
		return connectionBufferNumber;
	}

	@Override
	public TunnelPolicyCustom customTunnelPolicy() {
		return customTunnelPolicy;
	}

}
