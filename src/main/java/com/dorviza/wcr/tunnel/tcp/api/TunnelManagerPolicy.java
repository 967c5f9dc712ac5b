/*
 * Approves or refuses creating tunnels, bindings and connections. Each method returns normally to
 * allow and throws PolicyRefusalException to refuse.
 */
package com.dorviza.wcr.tunnel.tcp.api;

public interface TunnelManagerPolicy {

	void allowTunnel(TunnelSettings settings) throws PolicyRefusalException;

	void allowBinding(TunnelSettings tunnelSettings, BindingSettings bindingSettings) throws PolicyRefusalException;

	void allowConnection(TunnelSettings tunnelSettings, BindingSettings bindingSettings) throws PolicyRefusalException;

}
