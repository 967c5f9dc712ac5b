/*
 * Opens WCR HTTP tunnels to a WebCenter server and hands the loopback end of an upstream binding
 * to the same-LAN JMS builders, so the broker port on the server side is reached through the
 * tunnel. One tunnel manager is made on first use and shared by all later calls. Each opened
 * tunnel is filed under the key URL + "#" + username, so a close call for that URL and user closes
 * all of them. openTunnel and closeTunnel are static synchronized, so the shared manager and map
 * change under the class lock.
 */
package com.dorviza.webcenter.client;

import com.dorviza.wcr.tunnel.tcp.api.Binding;
import com.dorviza.wcr.tunnel.tcp.api.Tunnel;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManger;
import com.dorviza.wcr.tunnel.tcp.impl.TunnelMgrFactory;
import com.dorviza.wcr.tunnel.tcp.wcrhttp.WCRTransportFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reaches the JMS broker of a WebCenter server on another LAN through a WCR HTTP tunnel: an upstream binding from a
 * loopback port to the broker's port on the server's side. Lives in the approvalclient jar, like
 * {@link WCRApprovalClientSameLanInternal}.
 *
 */
public class WCRApprovalClientDifferentLANInternal {

	/**
	 * Upper bound on how long openTunnel waits for the binding to become operational before it
	 * closes the tunnel and fails.
	 */
	private static final int OPERATIONAL_TIMEOUT_MS = 60000;

	private static TunnelManger tunnelManager = null;
	/**
	 * One list per URL#username key; each successful lookup adds a tunnel, so repeated lookups for
	 * the same key pile up until closeTunnel removes the whole list.
	 */
	private static final Map<String, List<Tunnel>> tunnels = new HashMap<>();

	public static ApprovalClientJMS performWildflyLookup(URL webServerURL, String username, String password,
			String topicName) {
		// The same-LAN builder gets the loopback host and port of the binding in place of the
		// server's host and the broker port.
		InetSocketAddress local = openTunnel(webServerURL, username, password,
				WCRApprovalClientSameLanInternal.WILDFLY_PORT);
		return WCRApprovalClientSameLanInternal.wildfly(local.getHostString(), local.getPort(), topicName);
	}

	public static ApprovalClientJMS performJBossLookup(URL webServerURL, String username, String password,
			String topicName) {
		InetSocketAddress local = openTunnel(webServerURL, username, password,
				WCRApprovalClientSameLanInternal.JBOSS_PORT);
		return WCRApprovalClientSameLanInternal.jboss(local.getHostString(), local.getPort(), topicName);
	}

	/**
	 * The broker port is not part of the map key, so this closes the JBoss tunnels of the same URL
	 * and user as well; closeJBossTunnel does the same.
	 */
	public static void closeWildflyTunnel(URL webServerURL, String username) {
		closeTunnel(webServerURL, username);
	}

	public static void closeJBossTunnel(URL webServerURL, String username) {
		closeTunnel(webServerURL, username);
	}

	/**
	 * Polls every 50 ms while holding the class lock, so other opens and closes wait for up to
	 * OPERATIONAL_TIMEOUT_MS behind a slow binding.
	 */
	private static synchronized InetSocketAddress openTunnel(URL webServerURL, String username, String password,
			int brokerPort) {
		try {
			if (tunnelManager == null) {
				tunnelManager = TunnelMgrFactory.tunnelMananger();
			}
			Tunnel tunnel = tunnelManager.clientTunnel(
					WCRTransportFactory.newTransportFactory(webServerURL.toString(), username, password), username);
			// The tunnel is filed before the binding is known to work, which is why the failure
			// path below has to take it out again.
			tunnels.computeIfAbsent(webServerURL + "#" + username, key -> new ArrayList<>()).add(tunnel);
			// the broker runs on the WebCenter server itself
			Binding binding = tunnel.createUpStreamBinding(InetSocketAddress.createUnresolved("localhost", brokerPort),
					null, "jms");
			// The loop gives up once the clock passes end or the binding reports FAILED, whichever
			// comes first.
			long end = System.currentTimeMillis() + OPERATIONAL_TIMEOUT_MS;
			while (binding.status() != Binding.BindingStatus.OPERATIONAL) {
				if (System.currentTimeMillis() > end || binding.status() == Binding.BindingStatus.FAILED) {
					// Only the tunnel leaves the list; the list itself stays in the map, possibly
					// empty.
					tunnels.get(webServerURL + "#" + username).remove(tunnel);
					tunnel.close();
					throw new IOException("no tunnel to " + webServerURL + ": " + tunnel.errorMessage() + " "
							+ binding.errorMessage());
				}
				Thread.sleep(50);
			}
			// The loopback listener of the binding; the JMS client connects here and the tunnel
			// carries the bytes to the broker.
			return binding.localAddress();
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static synchronized void closeTunnel(URL webServerURL, String username) {
		// Removing the key first means a second close for the same URL and user finds null and
		// does nothing.
		List<Tunnel> open = tunnels.remove(webServerURL + "#" + username);
		if (open != null) {
			try {
				for (Tunnel tunnel : open) {
					tunnel.close();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
