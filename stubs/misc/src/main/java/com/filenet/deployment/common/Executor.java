// Stand-in for the deployment tool API (com.filenet.deployment) that imports an exported data set into an
// object store: plain stand-in; this installation has no deployment engine, so an import reports failure.
package com.filenet.deployment.common;

import com.filenet.deployment.common.operations.base.Status;

import java.io.File;

/** Runs deployment operations and keeps the status of the last one. */
public class Executor {

	private Status statusOfLastOperation;

	/**
	 * Imports the data set described by the options into the repository of the connection. No
	 * deployment engine is installed here, so the data set is not imported: the result is false
	 * and the status says why.
	 */
	public boolean executeImport(Object connection, ImexImportOptions options, Object progressListener) {
		String path = options.deployDataSetCatalogFilePath;
		if (path == null || !new File(path).isDirectory()) {
			statusOfLastOperation = new Status("The data set catalog folder " + path + " does not exist.");
		} else {
			statusOfLastOperation = new Status("No deployment engine is installed on this server; the data set in " + path + " was not imported.");
		}
		return false;
	}

	public Status getStatusOfLastOperation() {
		return statusOfLastOperation;
	}
}
