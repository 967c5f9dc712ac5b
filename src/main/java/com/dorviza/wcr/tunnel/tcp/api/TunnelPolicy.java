/*
 * Per-tunnel check that allows or refuses bindings and connections by binding settings.
 */
package com.dorviza.wcr.tunnel.tcp.api;

public interface TunnelPolicy {

	void allowBinding(BindingSettings bindingSettings) throws PolicyRefusalException;

	void allowConnection(BindingSettings bindingSettings) throws PolicyRefusalException;

}
