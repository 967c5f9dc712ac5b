package com.dorviza.wcr.tunnel.tcp.impl;

public enum PairingState {
	/**
	 * the side of the pairing is not yet connected
	 */
	NONE, PAIRING, 
	PAIRED, 
	/**
	 * the side is disconnected, pairing is abandonned
	 */
	DISCONNECTED;
}
