// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.events;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.collection.SubscribedEventList;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.RepositoryObject;

public interface ClassSubscription extends IndependentlyPersistableObject, RepositoryObject {
	default String get_DisplayName() { return (String) getProperties().getObjectValue("DisplayName"); }
	default void set_DisplayName(String value) { getProperties().putValue("DisplayName", value); }
	/**
	 * This stub gives setters only for the event action, subscription target and subscribed
	 * events, while the library's subscription also has a getter for each of them.
	 */
	default void set_EventAction(EventAction value) { getProperties().putValue("EventAction", value); }
	default void set_FilterExpression(String value) { getProperties().putValue("FilterExpression", value); }
	default void set_IncludeSubclassesRequested(Boolean value) { getProperties().putValue("IncludeSubclassesRequested", value); }
	default void set_IsEnabled(Boolean value) { getProperties().putValue("IsEnabled", value); }
	default void set_IsSynchronous(Boolean value) { getProperties().putValue("IsSynchronous", value); }
	default void set_SubscribedEvents(SubscribedEventList value) { getProperties().putValue("SubscribedEvents", value); }
	default void set_SubscriptionTarget(ClassDefinition value) { getProperties().putValue("SubscriptionTarget", value); }
}
