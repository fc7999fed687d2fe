// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.meta;

import com.filenet.api.collection.DateTimeList;
import java.util.Date;

public interface PropertyDescriptionDateTime extends PropertyDescription {
	default Date get_PropertyDefaultDateTime() { return (Date) getProperties().getObjectValue("PropertyDefaultDateTime"); }
	default Date get_PropertyMaximumDateTime() { return (Date) getProperties().getObjectValue("PropertyMaximumDateTime"); }
	default Date get_PropertyMinimumDateTime() { return (Date) getProperties().getObjectValue("PropertyMinimumDateTime"); }
	default DateTimeList get_PropertySelectionsDateTime() { return (DateTimeList) getProperties().getObjectValue("PropertySelectionsDateTime"); }
}
