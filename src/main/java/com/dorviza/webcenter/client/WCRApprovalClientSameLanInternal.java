package com.dorviza.webcenter.client;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

import org.apache.activemq.artemis.api.jms.ActiveMQJMSClient;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.jms.HornetQJMSClient;
import org.hornetq.api.jms.JMSFactoryType;
import org.hornetq.core.remoting.impl.netty.NettyConnectorFactory;
import org.hornetq.core.remoting.impl.netty.TransportConstants;

/**
 * Connects to the JMS broker of a WebCenter server over TCP: Artemis for Wildfly, HornetQ for JBoss. Lives in the
 * approvalclient jar and runs in the container specific class loader, which holds the client of one of the two only.
 *
 */
public class WCRApprovalClientSameLanInternal {

	static final int WILDFLY_PORT = Integer.getInteger("esko.wcr.approvalclient.wildfly.port", 61616);
	static final int JBOSS_PORT = Integer.getInteger("esko.wcr.approvalclient.jboss.port", 5445);

	public static ApprovalClientJMS performWildflyLookup(String hostName, String topicName) {
		return wildfly(hostName, WILDFLY_PORT, topicName);
	}

	public static ApprovalClientJMS performJBossLookup(String hostName, String topicName) {
		return jboss(hostName, JBOSS_PORT, topicName);
	}

	static ApprovalClientJMS wildfly(String hostName, int port, String topicName) {
		// stay on the given address, do not switch to the one the broker advertises
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(
				"tcp://" + hostName + ":" + port + "?useTopologyForLoadBalancing=false");
		try {
			return new ApprovalClientJMS(ActiveMQJMSClient.createTopic(topicName), factory.createTopicConnection());
		} catch (JMSException e) {
			throw new RuntimeException(e);
		}
	}

	static ApprovalClientJMS jboss(String hostName, int port, String topicName) {
		Map<String, Object> params = new HashMap<>();
		params.put(TransportConstants.HOST_PROP_NAME, hostName);
		params.put(TransportConstants.PORT_PROP_NAME, port);
		TransportConfiguration connector = new TransportConfiguration(NettyConnectorFactory.class.getName(), params);
		try {
			return new ApprovalClientJMS(HornetQJMSClient.createTopic(topicName), HornetQJMSClient
					.createConnectionFactoryWithoutHA(JMSFactoryType.TOPIC_CF, connector).createTopicConnection());
		} catch (JMSException e) {
			throw new RuntimeException(e);
		}
	}
}
