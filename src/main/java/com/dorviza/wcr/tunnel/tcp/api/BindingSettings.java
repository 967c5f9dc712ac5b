/*
 * Read-only settings for creating a binding: target and listen addresses, name and direction
 * flags.
 */
package com.dorviza.wcr.tunnel.tcp.api;

import java.net.InetSocketAddress;

public interface BindingSettings {
	
	InetSocketAddress targetAddress();
	
	String targetAddressSmartName();
	
	InetSocketAddress listenAddress();
	
	String name();

	boolean downStream();
	
	boolean remote();

}
