/*
 * Per-tunnel binding and connection checks that also receive the tunnel manager and the tunnel's
 * settings.
 */
package com.dorviza.wcr.tunnel.tcp.api;

public interface TunnelPolicyCustom {

	void allowBinding(TunnelManger tunnelManger, TunnelSettings tunnelSettings, BindingSettings bindingSettings)
			throws PolicyRefusalException;

	void allowConnection(TunnelManger tunnelManger, TunnelSettings tunnelSettings, BindingSettings bindingSettings)
			throws PolicyRefusalException;

}
