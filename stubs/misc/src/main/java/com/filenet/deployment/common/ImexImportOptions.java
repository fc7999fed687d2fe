// Stand-in for the deployment tool API (com.filenet.deployment) that imports an exported data set into an
// object store: plain stand-in; this installation has no deployment engine, so an import reports failure.
package com.filenet.deployment.common;

/** The options of a data set import. */
public class ImexImportOptions {

	/** Folder holding the data set catalog and files. */
	public String deployDataSetCatalogFilePath;

	/** What to do with an object that exists in the target already. */
	public int updateOption;

	public boolean importSecurity;

	public boolean importOwner;

	public boolean importObjectId;
}
