// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.action.PendingAction;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.events.CustomEvent;
import com.filenet.api.property.PropertyFilter;

public interface IndependentlyPersistableObject extends IndependentObject {
	void save(RefreshMode refresh);
	void save(RefreshMode refresh, PropertyFilter filter);
	void delete();
	Integer getAccessAllowed();
	Boolean isCurrent();
	Integer getUpdateSequenceNumber();
	void setUpdateSequenceNumber(Integer sequenceNumber);
	PendingAction[] getPendingActions();
	void clearPendingActions();
	void changeClass(String className);
	void raiseEvent(CustomEvent event);
}
