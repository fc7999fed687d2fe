package com.ibm.ecm.util.cmis;

import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.DocumentType;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;

/**
 * Helper utilities for CMIS objects
 */
public class CMISObjectUtils
{

	/**
	 * Fetch CMIS object from server, avoiding a cached copy.
	 * 
	 * @param cmisSession
	 *            CMIS session.
	 * @param objectId
	 *            ID to fetch.
	 * @param allowableActionsFlag
	 *            flag indicating returning allowable actions (may reduce performance marginally).
	 * @return desired object.
	 */
	@SuppressWarnings("cast")
	public final static CmisObject getNonCachedObject(Session cmisSession, String objectId,
			boolean allowableActionsFlag)
	{
		// Disabling the cache in the operation context makes the session fetch from the server
		// rather than return a copy it already holds.
		CmisObject item = (CmisObject) (cmisSession
				.getObject(objectId, OperationContextFactory.getOperationContextCacheDisabled(cmisSession,
						allowableActionsFlag)));
		return item;
	}

	/**
	 * Fetch CMIS object from server, avoiding a cached copy.
	 * 
	 * @param session
	 *            CMIS session.
	 * @param objId
	 *            ID to fetch.
	 * @param includeAllowableActions
	 *            flag indicating returning allowable actions (may reduce performance marginally).
	 * @return desired object.
	 */
	@SuppressWarnings("cast")
	public static CmisObject getNonCachedObject(Session session, ObjectId objId,
			boolean includeAllowableActions)
	{
		CmisObject item = (CmisObject) session.getObject(objId,
				OperationContextFactory.getOperationContextCacheDisabled(session, includeAllowableActions));
		return item;
	}

	/**
	 * Get the latest major version of a document
	 * 
	 * @param doc
	 *            the document
	 * @return the latest versions
	 */
	public static Document getLatestMajorVersion(Document doc, OperationContext opCtx)
	{
		Document latestVersion;
		// The cast assumes the document's type is a DocumentType. A non-versionable document is
		// returned as-is, with no server call.
		if (((DocumentType) doc.getType()).isVersionable())
		{
			latestVersion = doc.getObjectOfLatestVersion(true, opCtx);
		}
		else
		{
			latestVersion = doc;
		}
		return latestVersion;
	}

	/**
	 * Get the latest version of a document. Finds the Private Working Copy, if present
	 * 
	 * @param doc
	 *            the document
	 * @return the latest version
	 */
	public static Document getLatestVersion(Document doc, Session cmisSession, OperationContext opCtx)
	{
		Document latestVersion;

		if (!((DocumentType) doc.getType()).isVersionable())
		{
			// For non-versionable documents only one version exists, checkouts will replace content of
			// object.
			latestVersion = doc;
			return latestVersion;
		}

		// The refresh comes before the isLatestVersion check so the flag reflects the server, not
		// a stale cached copy.
		doc.refresh();

		// A null flag counts as not latest and leads to the extra lookups below.
		if (doc.isLatestVersion() != null && doc.isLatestVersion())
		{
			// we can avoid a roundtrip since current object appears to be latest version
			latestVersion = doc;
		}
		else
		{
			// get latest minor version (PWC) to make sure getting latest content
			Document latestMinor = doc.getObjectOfLatestVersion(false, opCtx);
			// If the latest minor version is not flagged latest, a second round trip fetches the
			// latest major version.
			if (latestMinor.isLatestVersion() != null && latestMinor.isLatestVersion())
			{
				latestVersion = latestMinor;
			}
			else
			{
				// if not available, get the latest major version
				latestVersion = doc.getObjectOfLatestVersion(true, opCtx);
			}
		}
		return latestVersion;
	}

	/**
	 * Get the latest non-pwc version of a document.
	 * <p/>
	 * It's assumed that the server optimizes the getAllVersions call as much as possible. i.e. that
	 * a PWC is not retrieved from the server.
	 * 
	 * @param doc
	 *            the document
	 * @return the latest version
	 */
	public static Document getLatestNonPwcVersion(Document doc, Session cmisSession)
	{
		// Stays null only when the series is checked out but has no PWC id, or when the PWC's
		// version list holds nothing but the PWC.
		Document latestVersion = null;

		if (!((DocumentType) doc.getType()).isVersionable())
		{
			// For non-versionable documents only one version exists, checkouts will replace content of
			// object.
			latestVersion = doc;
		}
		else if (doc.isVersionSeriesCheckedOut() != null && doc.isVersionSeriesCheckedOut())
		{
			// Fetch PWC
			String pwcId = doc.getVersionSeriesCheckedOutId();
			// This plain getObject call may return a session-cached PWC.
			if (pwcId != null)
			{
				Document pwcDoc = (Document) cmisSession.getObject(pwcId);
				latestVersion = CMISObjectUtils.getLatestVersionFromPWC(pwcDoc);
			}
		}
		else
		{

			// get latest minor version to avoid getAllVersions roundtrip in some cases.
			Document latestMinor = doc.getObjectOfLatestVersion(false);

			// If that was latest, we can avoid a round trip,
			// otherwise find the highest major version.
			if (latestMinor.isLatestVersion() != null && latestMinor.isLatestVersion())
				latestVersion = latestMinor;
			else
			{
				latestVersion = doc.getObjectOfLatestVersion(true);

			}
		}

		return latestVersion;
	}

	/**
	 * Find latest non-PWC in versions of a PWC.
	 * 
	 * @param pwc
	 *            the Private Working Copy
	 * @return the latest (non-PWC) version.
	 */
	public static Document getLatestVersionFromPWC(Document pwc)
	{
		// The result depends on the order getAllVersions returns the list in.
		List<Document> versions = pwc.getAllVersions();
		int numVersions = versions.size();

		// We allow the possibility that the PWC object could appear
		// at any place in the version tree!
		for (int i = 0; i < numVersions; i++)
		{
			// Scans from the start of the list (newest first) and returns the first entry whose id
			// differs from the PWC's, wherever the PWC sits.
			if (!pwc.getId().equals(versions.get(i).getId()))
			{
				return versions.get(i);
			}
		}

		// Reached only when the list is empty or every entry has the PWC's id.
		return null;
	}

	/**
	 * Determine if a given document is a PWC
	 * 
	 * @param doc
	 *            the document
	 * @return true if it is a PWC
	 */
	public static boolean isPWC(Document doc)
	{
		boolean isPwc = false;
		// if the version series is checked out then this is the PWC
		if (doc.isVersionSeriesCheckedOut() != null && doc.isVersionSeriesCheckedOut())
		{
			// matching version series ID with object ID confirms that this is the PWC
			String pwcId = doc.getVersionSeriesCheckedOutId();
			// A document counts as the PWC only when its series is checked out and its own id
			// equals the checked-out id.
			if (pwcId != null)
				if (doc.getId().equals(pwcId))
					isPwc = true;
		}
		return isPwc;
	}

	/**
	 * Fetches the PWC object from an older object version, bypassing the cache.
	 * 
	 * @param doc
	 *            the older document version
	 * @param cmisSession
	 *            the CMIS session
	 * @return the PWC object or null if this file is not checked out
	 */
	public static Document getPwcNonCached(Document doc, Session cmisSession)
	{
		Document pwc = null;

		boolean isCheckedOut = doc.isVersionSeriesCheckedOut() != null
				&& doc.isVersionSeriesCheckedOut();

		if (isCheckedOut)
		{
			// Fetch PWC
			String pwcId = doc.getVersionSeriesCheckedOutId();
			if (pwcId != null)
			{
				// Fetched with the cache disabled and allowable actions included. The result is
				// null when the series is not checked out or has no PWC id.
				pwc = (Document) getNonCachedObject(cmisSession, pwcId, true);
			}
		}
		return pwc;
	}

}
