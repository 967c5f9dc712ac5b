/*
 * Obtains a JMS Topic and TopicConnection for a Wildfly or JBoss setup by loading client classes
 * through the current thread's context class loader and calling their static lookup methods by
 * name with reflection. Each public-facing getter variant only picks a method name and hands off
 * to the same-LAN or different-LAN loader, which differ in class name and parameter list. Both
 * loaders pass the returned config object to setConnectionProperties, which reads its topic and
 * connection reflectively into the fields the getters expose. Every reflective or lookup failure
 * surfaces as an unchecked RuntimeException.
 */
package com.dorviza.webcenter.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.jms.Topic;
import javax.jms.TopicConnection;

/**
 * Loads the javax.jms.Topic/javax.jms.TopicConnection through the container specific (JBoss/Wildfly) client jars
 * of the current context class loader, using reflection.
 * 
 */
class ReflectiveLoader {
	
	/**
	 * Set only by setConnectionProperties, so it stays null until a load call succeeds and is
	 * overwritten by each later one.
	 */
	private Topic topic;
	private TopicConnection topicConnection;
	
	Topic getTopic() {
		return topic;
	}

	TopicConnection getTopicConnection() {
		return topicConnection;
	}
	
	void getWildflyDifferentLAN(URL webServerURL, String username, String password, String topicName) {
		reflectiveLoadDifferentLAN("performWildflyLookup", webServerURL, username, password, topicName);
	}
	
	void getWildflySameLAN(String hostName, String topicName) {
		reflectiveLoadSameLAN("performWildflyLookup", hostName, topicName);
	}
	
	void getJBossDifferentLAN(URL webServerURL, String username, String password, String topicName) {
		reflectiveLoadDifferentLAN("performJBossLookup", webServerURL, username, password, topicName);
	}
	
	void getJBossSameLAN(String hostName, String topicName) {
		reflectiveLoadSameLAN("performJBossLookup", hostName, topicName);
	}
	
	/**
	 * Looks up a static method named methodName taking (URL, String, String, String), calls it and
	 * keeps the topic and connection from its result; an exception thrown inside the lookup
	 * arrives as InvocationTargetException and is rethrown unchecked.
	 */
	private void reflectiveLoadDifferentLAN(String methodName, URL webServerURL, String username, String password, String topicName) {
		try {			
			// Classes come from whatever loader the caller installed on this thread, not from the
			// loader that loaded this class.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class<?> wcrApprovalClientClass = loader.loadClass("com.dorviza.webcenter.client.WCRApprovalClientDifferentLANInternal");
			Method method = wcrApprovalClientClass.getMethod(methodName, URL.class, String.class, String.class, String.class);
			Object jmsConfig = method.invoke(null, webServerURL, username, password, topicName);//no target reference (static method)
			setConnectionProperties(jmsConfig);			
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException
				| IllegalAccessException | IllegalArgumentException
				| InvocationTargetException  e) {
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Same flow with a (String, String) signature, e.g. getJBossSameLAN("host", "t") invokes
	 * performJBossLookup("host", "t") on the same-LAN class.
	 */
	private void reflectiveLoadSameLAN(String methodName, String hostName, String topicName) {
		try {			
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class<?> wcrApprovalClientClass = loader.loadClass("com.dorviza.webcenter.client.WCRApprovalClientSameLanInternal");
			Method method = wcrApprovalClientClass.getMethod(methodName, String.class, String.class);
			Object jmsConfig = method.invoke(null, hostName, topicName);//no target reference (static method)
			setConnectionProperties(jmsConfig);			
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException
				| IllegalAccessException | IllegalArgumentException
				| InvocationTargetException  e) {
			throw new RuntimeException(e);
		}	
	}

	/**
	 * The accessors are resolved on the ApprovalClientJMS class from the same context loader, so
	 * jmsConfig must be an instance of that class or invoke throws IllegalArgumentException.
	 */
	private void setConnectionProperties(Object jmsConfig)
			throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException, SecurityException,
			ClassNotFoundException {
		//fetch the resources we need from the container specific jar
		Class<?> approvalClientJMS = Thread.currentThread().getContextClassLoader().loadClass("com.dorviza.webcenter.client.ApprovalClientJMS");
		Method getTopic = approvalClientJMS.getMethod("getTopic");
		Method getTopicConnection = approvalClientJMS.getMethod("getTopicConnection");
		
		// Topic is read before the connection; if the second call fails, topic is already replaced
		// while topicConnection keeps its old value.
		topic = (Topic) getTopic.invoke(jmsConfig);
		topicConnection = (TopicConnection) getTopicConnection.invoke(jmsConfig);
	}
	
	void stopWildflyTunnel(URL webServerURL, String username) { 
		stopTunnel("closeWildflyTunnel", webServerURL, username);
	}
	
	void stopJBossTunnel(URL webServerURL, String username) {
		stopTunnel("closeJBossTunnel", webServerURL, username);
	}

	/**
	 * Calls the static close method named methodName with (URL, username) on the different-LAN
	 * class; the result is ignored and the stored topic and connection are left unchanged.
	 */
	private void stopTunnel(String methodName, URL webServerURL, String username) {
		try {			
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class<?> wcrApprovalClientClass = loader.loadClass("com.dorviza.webcenter.client.WCRApprovalClientDifferentLANInternal");
			Method method = wcrApprovalClientClass.getMethod(methodName, URL.class, String.class);
			method.invoke(null, webServerURL, username);//no target reference (static method)
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException
				| IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	
	}
}
