// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public class DKMimeTypeMgmtICM {
	final dkDatastore datastore;

	DKMimeTypeMgmtICM(dkDatastore datastore) { this.datastore = datastore; }

	public dkCollection listMimeTypes() throws DKException { return StandInServer.collect(StandInServer.of(datastore).server.mimeTypes); }
	/** The definition with this MIME type (ignoring case), or null. */
	public DKMimeTypeDefICM retrieveMimeType(String mimeType) throws DKException {
		for (DKMimeTypeDefICM m : StandInServer.of(datastore).server.mimeTypes) if (m.mimeType.equalsIgnoreCase(mimeType)) return m;
		return null;
	}
}
