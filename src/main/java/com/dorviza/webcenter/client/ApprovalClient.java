/*
 * Holds the JMS topic and topic connection that subclasses fill in, decides from a dotted version
 * string whether the older container setup applies, and closes the connection.
 */
package com.dorviza.webcenter.client;

import java.io.Closeable;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;

/**
 * Base class for a JMS client
 *
 */
public class ApprovalClient implements Closeable {
	protected Topic topic;
	protected TopicConnection topicConnection;

	protected boolean isLegacyMode(String wcrVersion) {
		try {
			String[] versionParts = wcrVersion.split("\\.");
			boolean isLegacyMode = false;
			// Versions below 18 and 18.0.x count as legacy: "17.5" gives true, "18.0.2" true,
			// "18.1" false, "19" false.
			int majorVersion = Integer.parseInt(versionParts[0]);
			if (majorVersion < 18) {
				isLegacyMode = true;
			}
			else if (majorVersion == 18) {
				// The minor part is read only for major 18, so "18" alone throws and is reported
				// as unsupported.
				int minorVersion = Integer.parseInt(versionParts[1]);
				if (minorVersion < 1) {//Wildfly introduced in esko/webcenter version 18.1.x
					isLegacyMode = true;
				}
			}
			return isLegacyMode;
			
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			throw new RuntimeException("Unsupported WebCenter version: " + wcrVersion, e);
		}
	}
	
	public Topic getTopic() {
		return topic;
	}

	public TopicConnection getTopicConnection() {
		return topicConnection;
	}

	@Override
	public void close() throws IOException {
		// Closing is skipped when no connection was set, and a JMSException is rethrown unchecked.
		if (topicConnection != null) {
			try {
				topicConnection.close();
			} catch (JMSException e) {
				throw new RuntimeException(e);
			}
		}
	}

}
