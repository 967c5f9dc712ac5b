/*
 * Builds a JMS client for a remote WebCenter server. The constructor picks the Wildfly or JBoss
 * jar set from the version string and, with that set's class loader as the context loader, has a
 * ReflectiveLoader produce the topic and connection. Closing shuts the connection and then,
 * through the same loader, calls the tunnel-stop method for the server URL and user.
 */
package com.dorviza.webcenter.client;

import com.dorviza.webcenter.classloaders.EskoClassLoader;
import com.dorviza.webcenter.classloaders.JBossClassLoader;
import com.dorviza.webcenter.classloaders.WildflyClassLoader;

import java.io.IOException;
import java.net.URL;

/**
 * JMS based approval client for use when the WebCenter server is not on the same local lan
 *
 */
public class WCRApprovalClientDifferentLAN extends ApprovalClient {

	private URL webServerURL;
	private String topicName;
	private String username;
	private String password;
	/**
	 * Kept so that close picks the same loader as the constructor did.
	 */
	private String wcrVersion;
	
	public WCRApprovalClientDifferentLAN(URL webServerURL, String topicName, String username, String password, String wcrVersion) {
		super();
		this.webServerURL = webServerURL;
		this.topicName = topicName;
		this.username = username;
		this.password = password;
		this.wcrVersion = wcrVersion;
		// The fields are assigned first because the lookup lambdas read them, and an unparseable
		// version throws here before any lookup runs.
		if (!isLegacyMode(wcrVersion)) {
			performWildflyLookup();
		}
		else {
			performJBossLookup();
		}
	}
	
	private void performWildflyLookup() {
		try {
			EskoClassLoader classLoader = WildflyClassLoader.getInstance();
			classLoader.executeWithinClassLoaderContext(() -> {
				ReflectiveLoader loader = new ReflectiveLoader();
				loader.getWildflyDifferentLAN(webServerURL, username, password, topicName);
				// The lambda writes its results straight into this object's inherited fields.
				this.topic = loader.getTopic();
				this.topicConnection = loader.getTopicConnection();
			});	
		} catch (ClassNotFoundException | IOException e) {
			// getInstance declares checked exceptions, and they are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
	
	private void performJBossLookup() {
		try {
			EskoClassLoader classLoader = JBossClassLoader.getInstance();
			classLoader.executeWithinClassLoaderContext(() -> {
				ReflectiveLoader loader = new ReflectiveLoader();
				loader.getJBossDifferentLAN(webServerURL, username, password, topicName);
				this.topic = loader.getTopic();
				this.topicConnection = loader.getTopicConnection();
			});	
		} catch (ClassNotFoundException | IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void close() throws IOException {
		try {
			// The finally block stops the tunnel even when closing the connection throws.
			super.close();
		} finally {
			// A version the constructor accepted parses the same way again, so the tunnel is
			// stopped through the loader used for the lookup.
			if (!isLegacyMode(wcrVersion)) {
				try {
					EskoClassLoader classLoader = WildflyClassLoader.getInstance();
					classLoader.executeWithinClassLoaderContext(() -> {
						ReflectiveLoader loader = new ReflectiveLoader();
						loader.stopWildflyTunnel(webServerURL, username);
					});	
				} catch (ClassNotFoundException | IOException e) {
					throw new RuntimeException(e);
				}
			}
			else {
				try {
					EskoClassLoader classLoader = JBossClassLoader.getInstance();
					classLoader.executeWithinClassLoaderContext(() -> {
						ReflectiveLoader loader = new ReflectiveLoader();
						loader.stopJBossTunnel(webServerURL, username);
					});	
				} catch (ClassNotFoundException | IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

}
