/*
 * Same checks as the manager policy, except that each call also receives the tunnel manager, so a
 * decision can consult its tunnels, executor or resolution.
 */
package com.dorviza.wcr.tunnel.tcp.api;

public interface TunnelManagerPolicyCustom {

	void allowTunnel(TunnelManger tunnelManger, TunnelSettings settings) throws PolicyRefusalException;

	void allowBinding(TunnelManger tunnelManger, TunnelSettings tunnelSettings, BindingSettings bindingSettings)
			throws PolicyRefusalException;

	void allowConnection(TunnelManger tunnelManger, TunnelSettings tunnelSettings, BindingSettings bindingSettings)
			throws PolicyRefusalException;

}
