/*
 * Enforces manager-wide caps before a tunnel, binding or connection is created: each allow method
 * counts what the manager holds now and throws PolicyRefusalException once that count has reached
 * its limit. The limits and the same-name switch are fixed at construction, from system properties
 * or arguments. Binding checks can also refuse a second upstream binding of the same name on one
 * tunnel.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

import com.dorviza.wcr.tunnel.tcp.api.Binding;
import com.dorviza.wcr.tunnel.tcp.api.BindingSettings;
import com.dorviza.wcr.tunnel.tcp.api.PolicyRefusalException;
import com.dorviza.wcr.tunnel.tcp.api.Tunnel;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManagerPolicyCustom;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManger;
import com.dorviza.wcr.tunnel.tcp.api.TunnelSettings;

import java.util.List;

public class  DefaultTunnelManagerPolicy implements TunnelManagerPolicyCustom {

	public final int maxTunnels;
	public final int maxBindings;
	public final int maxConnections;
	public final boolean allowSameNameBinding;

	/**
	 * Integer.getInteger falls back to the given default when the property is absent or not a
	 * valid integer; Boolean.getBoolean is true only for the text "true", ignoring case, so
	 * same-name upstream bindings are refused unless that property is set.
	 */
	public DefaultTunnelManagerPolicy() {
		maxTunnels = Integer.getInteger("esko.wcr.tunnel.maxtunnels", 100);
		maxBindings = Integer.getInteger("esko.wcr.tunnel.maxbindings", 1000);
		maxConnections = Integer.getInteger("esko.wcr.tunnel.maxcons", 1000);
		allowSameNameBinding = Boolean.getBoolean("esko.wcr.tunnel.samenamebinding");
	}

	public DefaultTunnelManagerPolicy(int maxTunnels, int maxBindings, int maxConnections) {
		this.maxTunnels = maxTunnels;
		this.maxBindings = maxBindings;
		this.maxConnections = maxConnections;
		allowSameNameBinding = Boolean.getBoolean("esko.wcr.tunnel.samenamebinding");
	}

	public DefaultTunnelManagerPolicy(int maxTunnels, int maxBindings, int maxConnections, boolean allowSameNameBinding) {
		this.maxTunnels = maxTunnels;
		this.maxBindings = maxBindings;
		this.maxConnections = maxConnections;
		this.allowSameNameBinding = allowSameNameBinding;
	}

	@Override
	public void allowTunnel(TunnelManger tm, TunnelSettings settings) throws PolicyRefusalException {
		// Uses >= because the new tunnel is not yet counted: with maxTunnels 100, 100 existing
		// tunnels cause a refusal, while 99 pass.
		if (tm.tunnels().size() >= maxTunnels) {
			throw new PolicyRefusalException("not more than " + maxTunnels + " tunnels allowed");
		}

	}

	@Override
	public void allowBinding(TunnelManger tm, TunnelSettings tunnelSettings, BindingSettings bindingSettings) throws PolicyRefusalException {
		// The sum covers the bindings of every tunnel, not only the target one; the duplicate scan
		// runs in the same pass, so a duplicate is reported before the limit is checked.
		int sum = 0;
		for (Tunnel t : tm.tunnels()) {
			List<Binding> bindings = t.bindings();
			sum += bindings.size();

			if (allowSameNameBinding == false) {
				// Only tunnels named like the target are scanned, and only when the new binding is
				// upstream; downstream bindings, new or existing, never conflict here.
				if (t.name().equals(tunnelSettings.name())) {
					// we're on the  potentially same tunnel of the initiated binding
					if (bindingSettings.downStream() == false) {
						// we're going to create an upstream binding
						// is the name already defined for a in the same tunnel?
						for (Binding b : bindings) {
							if (b.isUpstream()) {
								// this is an upstream binding
								if (b.name().equals(bindingSettings.name())) {
									// aaarh, duplicate!
									throw new PolicyRefusalException("binding [tunnel:" + t.name() + ":" + b.name() + "] already defined");
								}
							}
						}
					}
				}
			}
		}
		if (sum >= maxBindings) {
			throw new PolicyRefusalException("not more than " + maxBindings + " bindings allowed");
		}
	}

	@Override
	public void allowConnection(TunnelManger tm, TunnelSettings tunnelSettings, BindingSettings settings) throws PolicyRefusalException {
		// Counts connections across every binding of every tunnel; with maxConnections 1000 and
		// 1000 counted, the next one is refused.
		int sum = 0;
		for (Tunnel t : tm.tunnels()) {
			for (Binding b : t.bindings()) {
				sum += b.connections().size();
			}
		}
		if (sum >= maxConnections) {
			throw new PolicyRefusalException("not more than " + maxConnections + " connections allowed");
		}
	}
}
