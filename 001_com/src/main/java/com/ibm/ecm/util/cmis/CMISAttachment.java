package com.ibm.ecm.util.cmis;

import com.ibm.ecm.serviceability.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.client.api.CmisObject;

/**
 * Class to hold information for an attachment
 *
 */
public class CMISAttachment {
	// name of the file
	private String name;

	// content type of file, null or empty if no content
	private String type;

	// repository id
	private String repositoryId;

	// id of the file
	private String id;

	// version of the file
	private String version;

	// the underlying object
	private CmisObject cmisObject;

	// the request from the servlet
	protected HttpServletRequest request;

	// constructor
	public CMISAttachment(HttpServletRequest request, String name, String type, String repositoryId, String id, String version, CmisObject cmisObject) {
		// Values are stored exactly as given, with no checks. A null or empty type marks an
		// attachment without content.
		final String methodName = "CMISAttachment(HttpServletRequest, String, String, String, String, String, CmisObject)"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		this.request = request;
		this.name = name;
		this.type = type;
		this.repositoryId = repositoryId;
		this.id = id;
		this.version = version;
		this.cmisObject = cmisObject;

		Logger.logExit(this, methodName, request);
	}

	/**
	 * @return String the file name
	 */
	public String getDisplayName() {
		// The display name is the name passed to the constructor. There is no separate display
		// value.
		return name;
	}

	/**
	 * @return repository id
	 */
	public String getRepositoryId() {
		return repositoryId;
	}

	/**
	 * @return String the content type, null or empty if no content
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return String the id of the file
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return String the version of the file
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return CmisObject the underlying object
	 */
	public CmisObject getCmisObject() {
		// This returns the same CmisObject reference that was passed in, or null if none was
		// given.
		return cmisObject;
	}
}
