/*
 * Builds a same-LAN approval client by choosing a Wildfly or JBoss lookup from the version string,
 * then running a ReflectiveLoader inside that container's class loader context and copying the
 * topic and connection it finds into the inherited fields.
 */
package com.dorviza.webcenter.client;

import com.dorviza.webcenter.classloaders.EskoClassLoader;
import com.dorviza.webcenter.classloaders.JBossClassLoader;
import com.dorviza.webcenter.classloaders.WildflyClassLoader;

import java.io.IOException;

/**
 * JMS based approval client for use when the WebCenter server is on the same local lan
 *
 */
public class WCRApprovalClientSameLan extends ApprovalClient {
	
	public WCRApprovalClientSameLan(String hostName, String topicName, String wcrVersion) {
		super();		
		// A legacy version selects the JBoss lookup; any other selects Wildfly.
		if (!isLegacyMode(wcrVersion)) {
			performWildflyLookup(hostName, topicName);
		}
		else {
			performJBossLookup(hostName, topicName);
		}
	}
	
	private void performWildflyLookup(String hostName, String topicName) {
		try {
			EskoClassLoader classloader = WildflyClassLoader.getInstance();
			// ReflectiveLoader resolves classes through the thread's context class loader, so it
			// is created and used inside this call rather than before it.
			classloader.executeWithinClassLoaderContext(() -> {
				ReflectiveLoader loader = new ReflectiveLoader();
				loader.getWildflySameLAN(hostName, topicName);
				this.topic = loader.getTopic();
				this.topicConnection = loader.getTopicConnection();
			});
		} catch (ClassNotFoundException | IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private void performJBossLookup(String hostName, String topicName) {
		try {
			EskoClassLoader classloader = JBossClassLoader.getInstance();
			classloader.executeWithinClassLoaderContext(() -> {
				ReflectiveLoader loader = new ReflectiveLoader();
				loader.getJBossSameLAN(hostName, topicName);
				this.topic = loader.getTopic();
				this.topicConnection = loader.getTopicConnection();
			});
		} catch (ClassNotFoundException | IOException e) {
			throw new RuntimeException(e);
		}
	}
}
