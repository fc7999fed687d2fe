// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.events;

import com.filenet.api.collection.StringList;
import com.filenet.api.core.WorkflowDefinition;

public interface ClassWorkflowSubscription extends ClassSubscription {
	default String get_DescriptiveText() { return (String) getProperties().getObjectValue("DescriptiveText"); }
	default String get_DisplayName() { return (String) getProperties().getObjectValue("DisplayName"); }
	default Boolean get_EnableManualLaunch() { return (Boolean) getProperties().getObjectValue("EnableManualLaunch"); }
	default String get_FilterExpression() { return (String) getProperties().getObjectValue("FilterExpression"); }
	default Boolean get_IncludeSubclassesRequested() { return (Boolean) getProperties().getObjectValue("IncludeSubclassesRequested"); }
	default Boolean get_IsEnabled() { return (Boolean) getProperties().getObjectValue("IsEnabled"); }
	default StringList get_PropertyMap() { return (StringList) getProperties().getObjectValue("PropertyMap"); }
	default String get_Subject() { return (String) getProperties().getObjectValue("Subject"); }
	default String get_VWVersion() { return (String) getProperties().getObjectValue("VWVersion"); }
	default WorkflowDefinition get_WorkflowDefinition() { return (WorkflowDefinition) getProperties().getObjectValue("WorkflowDefinition"); }
}
