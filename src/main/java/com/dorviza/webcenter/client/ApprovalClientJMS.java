package com.dorviza.webcenter.client;

import javax.jms.Topic;
import javax.jms.TopicConnection;

/**
 * The topic and topic connection that a container specific lookup made; read by {@link ReflectiveLoader}.
 *
 */
public class ApprovalClientJMS {
	private final Topic topic;
	private final TopicConnection topicConnection;

	ApprovalClientJMS(Topic topic, TopicConnection topicConnection) {
		this.topic = topic;
		this.topicConnection = topicConnection;
	}

	public Topic getTopic() {
		return topic;
	}

	public TopicConnection getTopicConnection() {
		return topicConnection;
	}
}
