// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.events;

import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.RepositoryObject;

public interface InstanceWorkflowSubscription extends IndependentlyPersistableObject, RepositoryObject {
	default String get_DisplayName() { return (String) getProperties().getObjectValue("DisplayName"); }
	default Boolean get_EnableManualLaunch() { return (Boolean) getProperties().getObjectValue("EnableManualLaunch"); }
	default String get_FilterExpression() { return (String) getProperties().getObjectValue("FilterExpression"); }
	default Boolean get_IsEnabled() { return (Boolean) getProperties().getObjectValue("IsEnabled"); }
}
