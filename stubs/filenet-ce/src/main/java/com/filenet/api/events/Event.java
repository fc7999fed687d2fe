// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.events;

import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.RepositoryObject;
import com.filenet.api.util.Id;
import java.util.Date;

public interface Event extends IndependentlyPersistableObject, RepositoryObject {
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default String get_Creator() { return (String) getProperties().getObjectValue("Creator"); }
	default Date get_DateCreated() { return (Date) getProperties().getObjectValue("DateCreated"); }
	default Integer get_EventStatus() { return (Integer) getProperties().getObjectValue("EventStatus"); }
}
