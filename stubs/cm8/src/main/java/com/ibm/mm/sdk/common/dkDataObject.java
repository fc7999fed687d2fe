// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public abstract class dkDataObject implements dkDataObjectBase {
}
