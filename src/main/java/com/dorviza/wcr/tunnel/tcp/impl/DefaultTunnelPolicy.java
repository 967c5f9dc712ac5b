/*
 * Applies per-tunnel limits: it finds the target tunnel by name among the manager's tunnels and
 * throws PolicyRefusalException for a new binding or connection once the counted total has reached
 * its limit. Limits come from system properties, defaulting to 250 each, or from constructor
 * arguments.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

import com.dorviza.wcr.tunnel.tcp.api.Binding;
import com.dorviza.wcr.tunnel.tcp.api.BindingSettings;
import com.dorviza.wcr.tunnel.tcp.api.PolicyRefusalException;
import com.dorviza.wcr.tunnel.tcp.api.Tunnel;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManger;
import com.dorviza.wcr.tunnel.tcp.api.TunnelPolicyCustom;
import com.dorviza.wcr.tunnel.tcp.api.TunnelSettings;

public class DefaultTunnelPolicy implements TunnelPolicyCustom {

	public final int maxBindings;
	public final int maxConnections;

	public DefaultTunnelPolicy() {
		maxBindings = Integer.getInteger("esko.wcr.tunnel.maxbindingspertunnel", 250);
		maxConnections = Integer.getInteger("esko.wcr.tunnel.maxconspertunnel", 250);
	}

	public DefaultTunnelPolicy(int maxBindings, int maxConnections) {
		this.maxBindings = maxBindings;
		this.maxConnections = maxConnections;
	}

	@Override
	public void allowBinding(TunnelManger tm, TunnelSettings tunnelSettings, BindingSettings bindingSettings) throws PolicyRefusalException {
		int sum = 0;
		for (Tunnel t : tm.tunnels()) {
			// Every tunnel with a matching name adds to the sum, so such tunnels share one limit;
			// with no match the sum stays 0 and the binding passes unless maxBindings is 0 or
			// less.
			if (t.name().equals(tunnelSettings.name())) {
				// we've found the tunnel, let's check the limits
				sum += t.bindings().size();
			}
		}
		if (sum >= maxBindings) {
			throw new PolicyRefusalException("not more than " + maxBindings + " bindings allowed");
		}
	}

	@Override
	public void allowConnection(TunnelManger tm, TunnelSettings tunnelSettings, BindingSettings settings) throws PolicyRefusalException {
		int sum = 0;
		for (Tunnel t : tm.tunnels()) {
			if (t.name().equals(tunnelSettings.name())) {
				for (Binding b : t.bindings()) {
					// Matches bindings by name alone, so upstream and downstream bindings of one
					// name pool their connections into one total.
					if (b.name().equals(settings.name())) {
						sum += b.connections().size();
					}
				}
			}
		}
		if (sum >= maxConnections) {
			throw new PolicyRefusalException("not more than " + maxConnections + " connections allowed");
		}
	}

}
