// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public interface dkDataObjectBase {
	/** 5 for a dynamic data object (item), 13 for a content object (part or resource item). */
	short protocol();
}
