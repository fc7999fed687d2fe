/*
 * Builds a runtime Topic qualifier whose value() returns the topic path given at construction.
 */
package com.ibm.ecm.event.annotations;

public class TopicAnnotation extends EventAnnotation implements Topic {

	private final String topic;

	public TopicAnnotation(final String topic) {
		super(Topic.class);
		this.topic = topic;
	}

	@Override
	public String value() {
		return topic;
	}
}
