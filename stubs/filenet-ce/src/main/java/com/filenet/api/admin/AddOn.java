// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

import com.filenet.api.collection.IdList;
import com.filenet.api.constants.AddOnType;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.util.Id;
import java.io.InputStream;

public interface AddOn extends IndependentlyPersistableObject {
	void setImportDataStream(InputStream stream);
	void setPreImportScriptStream(InputStream stream);
	void setPostImportScriptStream(InputStream stream);
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default void set_DisplayName(String value) { getProperties().putValue("DisplayName", value); }
	default void set_Prerequisites(IdList value) { getProperties().putValue("Prerequisites", value); }
	/** An add-on that supersedes none answers an empty list. */
	default IdList get_SupersededAddOnIds() {
		IdList ids = (IdList) getProperties().getObjectValue("SupersededAddOnIds");
		return ids == null ? com.filenet.api.core.Factory.IdList.createList() : ids;
	}
	default void set_AddOnType(AddOnType value) { getProperties().putValue("AddOnType", value == null ? null : value.getValue()); }
}
