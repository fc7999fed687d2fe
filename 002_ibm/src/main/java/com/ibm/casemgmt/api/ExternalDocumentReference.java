/*
 * Tracks a Content Engine proxy document of class IcnExternalDocument that stands for a document
 * held in an external repository, and files it into or unfiles it from a folder of a case. Factory
 * methods build an instance from raw values or from a workflow attachment and set its pending-file
 * state. save runs the pending operation at once, while addToBatch queues it; after the batch
 * runs, refreshFromBatch must get the returned handle to clear the flags. Before either path,
 * saveHelper searches the case for an existing proxy with the same external id, repository info
 * and type, so a new proxy is created only when none is found. The cached proxyDocument, the two
 * pending flags, caseId and parentFolderId are shared by all of these steps.
 */
package com.ibm.casemgmt.api;

import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.ReferentialContainmentRelationshipSet;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.objectref.DomainReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWLibraryType;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages a reference to an external document.
 *
 */
public final class ExternalDocumentReference {
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	
	private final ObjectStoreReference targetOS;
	/**
	 * Set by the pending factory methods and cleared by a direct save or by refreshFromBatch; it
	 * must never be true together with unfilePending.
	 */
	private boolean filePending;
	/**
	 * Set by setUnfiled and cleared only by a direct save in REFRESH mode or by refreshFromBatch,
	 * both of which also drop the cached proxy.
	 */
	private boolean unfilePending;
	private String externalDocumentName;
	private String externalDocumentId;  
	private String externalRepositoryInfo;
	private int extRepositoryType; // Library type as reported by VWAttachment.
	/**
	 * Case that scopes the proxy search; searchExternalDocument needs it to be non-null.
	 */
	private Id caseId;
	private Id parentFolderId;
	/**
	 * Proxy found by searchExternalDocument or made by createProxyDocument; null until one of them
	 * sets it.
	 */
	private Document proxyDocument;
	/**
	 * Lists the properties the search reads back; the two external properties are compared exactly
	 * after the query.
	 */
	private static final String selectClause = "SELECT Id, DocumentTitle, IcnExternalRepositoryInfo, IcnExternalDocumentId, Containers, VersionSeries FROM IcnExternalDocument";
	
    private ExternalDocumentReference( ObjectStoreReference targetOS, String extDocName, String extDocId, String extRepositoryInfo, int extRepositoryType) {
    	this.targetOS = targetOS;
    	externalDocumentName = extDocName;
    	externalDocumentId = extDocId;
    	externalRepositoryInfo = extRepositoryInfo;
    	this.extRepositoryType = extRepositoryType;
    	parentFolderId = null; // Folder to file into or unfile from.
    	caseId = null;
	}
	
	// Create using provided parameters and by marking that it requires a later file operation.
	public static ExternalDocumentReference createPendingInstance(ObjectStoreReference objStore, Id parentFolderId, String externalDocName, String externalDocId, String externalRepositoryInfo, int externalRepositoryType) {
		ExternalDocumentReference instance = new ExternalDocumentReference( objStore, externalDocName, externalDocId, externalRepositoryInfo, externalRepositoryType);
		instance.parentFolderId = parentFolderId;
		instance.filePending = true;
		instance.unfilePending = false;
		instance.proxyDocument = null;
		// Must run after parentFolderId is set, because getCaseId fetches that folder.
		instance.caseId = instance.getCaseId();
		return instance;
	}
	
	// Creates an instance from an attachment that is marked for a later file operation into the given folder.
	public static ExternalDocumentReference createPendingFromAttachment(ObjectStoreReference objStore, VWAttachment att, Id folderId) {
		ExternalDocumentReference instance = initializeUsingAttachment(objStore, att);
		instance.filePending = true;
		instance.unfilePending = false; 
		instance.proxyDocument = null;
		instance.parentFolderId = folderId;
		// Same ordering as in createPendingInstance: the folder Id is assigned first so getCaseId
		// can fetch it.
		instance.caseId = instance.getCaseId();
		return instance;
	}

	// Creates an instance from an attachment without fetching the proxy document.
	public static ExternalDocumentReference getFetchlessFromAttachment(ObjectStoreReference objStore, VWAttachment att, Id caseId) {
		// No folder is fetched here, and parentFolderId stays null until setUnfiled supplies one.
		ExternalDocumentReference instance = initializeUsingAttachment(objStore, att);
		instance.filePending = false;
		instance.unfilePending = false; 
		instance.proxyDocument = null;
		instance.caseId = caseId;
		return instance;
	}

	/**
	 * Builds the repository info string from the attachment's library type. Types 3, 5 and 6 join
	 * the library name and the attachment description with '|', types 4 and 7 use the library name
	 * alone, and any other type throws. For example, library "LibA" with description "D1" gives
	 * "LibA|D1".
	 */
	private static ExternalDocumentReference initializeUsingAttachment(ObjectStoreReference objStore, VWAttachment att) {
		String extDocName = att.getAttachmentName();
		String extDocId = att.getId();
		int extDocRepoType = att.getLibraryType();
		String extRepositoryInfo = null;

		if (extDocRepoType == 3) {
			String libraryName = att.getLibraryName();
			String attDesc = att.getAttachmentDescription();

			// For type 3 only, a null or empty description is replaced by the Id of the object
			// store's parent domain.
			if ((attDesc == null) || attDesc.equals("")) {
				DomainReference domainRef = objStore.getParentObjectReference();
				attDesc = domainRef.fetchCEObject().get_Id().toString();
			}

			extRepositoryInfo = libraryName + "|" + attDesc;
		} else if (extDocRepoType == 4) {
			extRepositoryInfo = att.getLibraryName();
		} else if (extDocRepoType == 5) {
			String libraryName = att.getLibraryName();
			String attDesc = att.getAttachmentDescription();
			extRepositoryInfo = libraryName + "|" + attDesc;
		} else if (extDocRepoType == 6) {
			String libraryName = att.getLibraryName();
			String attDesc = att.getAttachmentDescription();
			extRepositoryInfo = libraryName + "|" + attDesc;
		} else if (extDocRepoType == 7) {
			extRepositoryInfo = att.getLibraryName();
		} else {
			String extDocRepoTypeStr = VWLibraryType.getLocalizedString(extDocRepoType);
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0777E.VWLIBRARYTYPE_NOT_SUPPORTED",
					extDocName, extDocRepoTypeStr);
		}
		
		ExternalDocumentReference instance = new ExternalDocumentReference( objStore, extDocName, extDocId, extRepositoryInfo, extDocRepoType);
		return instance;
	}
		
	public boolean isFilePending() {
		return filePending;
	}
	
	// Performs the pending file or unfile operation directly.
	public void save(RefreshMode mode) {
		saveHelper( null, mode);
	}
	
	/**
	 * Queues the pending operation without refresh; the returned handle is null when no file or
	 * unfile item was queued.
	 */
	public BatchItemHandle addToBatch( UpdatingBatch ub) {
		return saveHelper ( ub, RefreshMode.NO_REFRESH);
	}
	
	// Performs the pending operations directly when no batch is given, otherwise adds them to the batch.
	private BatchItemHandle saveHelper( UpdatingBatch ub, RefreshMode mode ) {
		BatchItemHandle bih = null;
		// Looks up an existing proxy first, so filing reuses it rather than creating a second one
		// and unfiling has a document to work on.
		searchExternalDocument();
		if (filePending && unfilePending) {
			// Contradictory to have both.
			CaseMgmtLogger.error(logger, "ExternalDocumentReference object cannot have both a pending file and a pending unfile.");
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", ErrorCategory.INCORRECT_STATE);
		}
		
		if ( filePending ) {
			if ( proxyDocument == null ) {
				// With a batch the new proxy is only queued and its handle is not kept; the file
				// relationship queued next refers to the same object.
				proxyDocument = createProxyDocument(ub, mode);
			}

			bih = fileProxyDocument( proxyDocument, externalDocumentName, ub, mode);	
			// The file flag is cleared on any direct save; with a batch it stays pending until
			// refreshFromBatch.
			if ( ub == null ) {
				filePending = false;
			}
		}

		if ( unfilePending ) {
			if ( proxyDocument != null ) {
				bih = unfileProxyDocument( proxyDocument, ub, mode );
			}
			// The unfile state is kept unless the save was direct and refreshed, so a direct
			// NO_REFRESH save leaves both the flag and the cached proxy in place.
			if ( (ub == null) && (mode.equals(RefreshMode.REFRESH)) ) {
				unfilePending = false;
				proxyDocument = null;
			}
		}
		// Null for a direct save; otherwise the handle of the file or unfile item that was queued
		// last.
		return bih;
	}

	// Clears the pending state after the batch has been executed.
	public void refreshFromBatch(UpdatingBatch ub, BatchItemHandle bih) {
		// A failed batch item leaves both flags unchanged, so the same operation stays pending.
		if ( bih.hasException() ) {
			throw bih.getException();
		}

		if ( filePending ) {
			filePending = false;
		}

		if ( unfilePending ) {
			unfilePending = false;
			proxyDocument = null;
		}
	}

	// Returns the Id of the proxy document, or null if none exists.
	public Id getProxyDocumentId() {
		
		// Searches only when no proxy is cached, and returns null when the search finds none.
		if (proxyDocument == null ){
			searchExternalDocument();
		}
		if ( proxyDocument != null ) {
			// Fetches just the Id property when it is not already in the local property cache.
			if ( !proxyDocument.getProperties().isPropertyPresent("Id") ) {
	    		String[] propNames = new String[1];
	    		propNames[0] = "Id";
	    		proxyDocument.refresh(propNames);
			}
			return proxyDocument.get_Id();
		}
		return null;
	}

	// Returns the version series Id of the proxy document, or null if none exists.
	public Id getProxyDocumentVsId() {
		if (proxyDocument == null ){
			searchExternalDocument();
		}
		if ( proxyDocument != null ) {
			// Fetches only VersionSeries when it is missing, so that get_VersionSeries can read
			// it.
			if ( !proxyDocument.getProperties().isPropertyPresent("VersionSeries") ) {
				String[] propNames = new String[1];
				propNames[0] = "VersionSeries";
				proxyDocument.refresh(propNames);
			}
			VersionSeries proxyDocVS = proxyDocument.get_VersionSeries();
			return proxyDocVS.get_Id();
		}
		return null;
	}
	
	// Finds the case of the parent folder: the folder itself if it is a case folder, otherwise its parent case.
	private Id getCaseId() {
		Id caseId = null;
	    Folder caseFolder = Factory.Folder.fetchInstance(targetOS.getFetchlessCEObject(), parentFolderId, null);
	    Properties folderProps = caseFolder.getProperties();
	    if ( folderProps.isPropertyPresent("CmAcmCaseState")) {
	    	caseId = caseFolder.get_Id();
	    }
	    else {
	    	Property rootCaseFolder = folderProps.get("CmAcmParentCase");
	    	caseId = rootCaseFolder.getIdValue();
	    }
		return caseId;
	}

	/**
	 * Runs the query only while no proxy is cached, so a proxy that was found or created earlier
	 * is reused by later calls. Rows must match the associated case, the external id, the
	 * repository info and the repository type.
	 */
	private Document searchExternalDocument() {
		if (proxyDocument == null ){
			String extDocIdOperand = makeOperandSQLSafe( externalDocumentId );
			String extReposInfoOperand = makeOperandSQLSafe( externalRepositoryInfo );

			String whereClause = " WHERE CmAcmAssociatedCase = " + "Object('" + caseId.toString() + "')";
			whereClause = whereClause + " AND (IcnExternalDocumentId LIKE '" + extDocIdOperand + "')";
			whereClause = whereClause + " AND (IcnExternalRepositoryInfo LIKE '" + extReposInfoOperand + "')";
			whereClause = whereClause + " AND (IcnExternalRepositoryType = " +  extRepositoryType + ")";
			
			String queryString = selectClause + whereClause;
			if ( logger.isTraceEnabled() ) {
			    CaseMgmtLogger.trace(logger, "Query for external document proxy: " + queryString);
			}
			
			SearchScope ss = new SearchScope( targetOS.getFetchlessCEObject() );
			SearchSQL sql = new SearchSQL( queryString );
			IndependentObjectSet ios = null;
			try {
				// All matching rows are iterated, with no page size and no property filter.
				ios = ss.fetchObjects( sql, null, null, false);
				Iterator docIt = ios.iterator();
				
				while(docIt.hasNext()) {
					Document resultDoc = (Document)docIt.next();
					
					String resultExtDocId = resultDoc.getProperties().getStringValue("IcnExternalDocumentId");
					String resultExtReposInfo = resultDoc.getProperties().getStringValue("IcnExternalRepositoryInfo");
					// Exact comparison, since the LIKE operands may have been truncated to a wildcard.
					if ( resultExtDocId.equals(externalDocumentId) && resultExtReposInfo.equals(externalRepositoryInfo) ) {
						// The first exact match wins; any later exact match is only logged as a
						// duplicate.
						if (proxyDocument == null) {
							if (logger.isTraceEnabled()) {
								CaseMgmtLogger.trace(logger, "Found proxy document " + resultDoc.get_Id());
							}
							proxyDocument = resultDoc;
						} else {
							if (logger.isWarnEnabled()) {
								CaseMgmtLogger.warn(logger, "Found a duplicate proxy document " + resultDoc.get_Id() + " for external doc id " + externalDocumentId + " and repository info " + externalRepositoryInfo);
							}
						}
					}
				}
				
			} catch (EngineRuntimeException ere) {
				// Engine failures from the query or the iteration are rethrown as a case
				// management search error.
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0763E.EXTERNAL_DOC_SEARCH_ERROR", ere, ere.getLocalizedMessage() );
			}
		}
		return proxyDocument;
	}

	// Escapes single quotes and cuts the operand off at the first LIKE special character, ending it with a wildcard.
	private String makeOperandSQLSafe( String origOperand) {
		String safeOperand = origOperand.replaceAll("'", "''"); // must be escaped for quoted SQL
		String specialChars = "%[";
		// Starting at the length means no special character was found. For example, "ab'c%d"
		// becomes "ab''c%d" after escaping, '%' is found at index 5, and the result is "ab''c%".
		int earliestSpecialCharIdx = safeOperand.length();
		for (int i = 0; i < specialChars.length(); i++ ) {
			char specialChar = specialChars.charAt(i);
			int firstIdx = safeOperand.indexOf(specialChar);
			if ( (firstIdx >= 0) && (firstIdx < earliestSpecialCharIdx) ) {
				earliestSpecialCharIdx = firstIdx;
			}
		}

		if ( earliestSpecialCharIdx < safeOperand.length() ) {
			// An operand that starts with '%' or '[' becomes "%" alone and matches every value, so
			// the exact comparison in the search does all the filtering.
			if ( earliestSpecialCharIdx == 0 ) {
				safeOperand = "%";
			} else {
				safeOperand = safeOperand.substring(0, earliestSpecialCharIdx) + "%";
			}
		}
		return safeOperand;
	}
	
	// This creates a bare minimum CE document that is a proxy for the external document reference
	private Document createProxyDocument(UpdatingBatch ub, RefreshMode mode) {
		Document extDoc = null;
		BatchItemHandle bih = null;
		CaseMgmtLogger.trace(logger, "Enter createExternalDocument(). extDocId: " + externalDocumentId + ", extServer:" + externalRepositoryInfo + ", extDocName:" + externalDocumentName);
		try {
			extDoc = Factory.Document.createInstance( targetOS.getFetchlessCEObject(), "IcnExternalDocument" );
			CaseMgmtLogger.trace(logger, "Proxy Doc created.");
			// The new document is checked in as a major version before its properties are set;
			// everything is persisted by the single save or batch item below.
			extDoc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);

			Properties docProps = extDoc.getProperties();
			docProps.putValue("DocumentTitle", externalDocumentName);		
			docProps.putValue("IcnExternalRepositoryInfo", externalRepositoryInfo);
			docProps.putValue("IcnExternalRepositoryType", extRepositoryType);		
			docProps.putValue("IcnExternalDocumentId", externalDocumentId);
			if ( ub == null ) {
				extDoc.save( mode );
			} else {
				// This handle is not returned, so only the filing item's handle reaches the
				// caller.
				bih = ub.add(extDoc, null);
			}
		} catch (EngineRuntimeException ere) {
			// Failures while creating, checking in or setting properties are rethrown as a
			// creation error carrying the engine's message.
			throw ApiBridge.getCaseMgmtExceptionClassBridge()
			.createException(
					"A0762E.EXTERNAL_DOC_CREATION_ERROR", ere.getLocalizedMessage());
		}
		CaseMgmtLogger.trace(logger, "Exit createExternalDocument(). Proxy Doc created successfully.");
		return extDoc;
	}
	
	/**
	 * Files the proxy document into the parent folder.
	 * 
	 * @param extDoc
	 * @param extDocName
	 * @param ub
	 * @param mode
	 * @return
	 */
	private BatchItemHandle fileProxyDocument(Document extDoc, String extDocName, UpdatingBatch ub, RefreshMode mode) {
		BatchItemHandle bih = null;
		CaseMgmtLogger.trace(logger, "Proxy Doc saved, start filing.");
		
		// The folder is fetched on every call, so parentFolderId must already be set.
		Folder destFolder = Factory.Folder.fetchInstance(targetOS.getFetchlessCEObject(), parentFolderId, null);
		// AUTO_UNIQUE lets the engine change the containment name if it clashes with one already
		// in the folder, and the folder becomes the document's security parent.
		ReferentialContainmentRelationship rcr = destFolder.file(extDoc, AutoUniqueName.AUTO_UNIQUE, null, DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE);
		if ( ub == null ) {
			rcr.save(mode);
		} else {
			bih = ub.add(rcr, null);
		}

		CaseMgmtLogger.trace(logger, "Proxy Doc filed successfully.");
		return bih;
	}

	// Unfiles the proxy document from the parent folder if it is filed there.
	private BatchItemHandle unfileProxyDocument(Document extDoc, UpdatingBatch ub, RefreshMode mode) {
		BatchItemHandle bih = null;
		CaseMgmtLogger.trace(logger, "Unfiling proxy document.");
		
		Folder parentFolder;
	    parentFolder = Factory.Folder.fetchInstance(targetOS.getFetchlessCEObject(), parentFolderId, null);


	    // Checks the proxy's containers first, because unfiling is skipped when the folder does
	    // not hold it; Ids are compared as strings, ignoring case.
	    ReferentialContainmentRelationshipSet fldrs = extDoc.get_Containers();

		boolean found = false;
		Iterator iterator = fldrs.iterator();
		while(iterator.hasNext() && !found) {
			ReferentialContainmentRelationship o = (ReferentialContainmentRelationship)iterator.next();
			String oFolder = ((Folder)o.get_Tail()).get_Id().toString();
			if(parentFolder.get_Id().toString().equalsIgnoreCase(oFolder)){
				found = true;
			}
		}

		// When the folder is not found, nothing is saved or queued and null is returned.
		if (found) {
			ReferentialContainmentRelationship rcr = parentFolder.unfile(extDoc);
			if ( ub == null ) {
				rcr.save(mode);
			} else {
				bih = ub.add(rcr, null);
			}
		}
		CaseMgmtLogger.trace(logger, "Proxy Doc unfiled successfully.");
		return bih;
	}

	// Marks the reference for unfiling from the given folder and returns whether the proxy document is filed there.
	public boolean setUnfiled(Id folderId) {
		// Refuses the unfile while a file is pending, keeping the two flags exclusive.
		if (filePending) {
			// Contradictory to have both.
			CaseMgmtLogger.error(logger, "ExternalDocumentReference object cannot have both a pending file and a pending unfile.");
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", ErrorCategory.INCORRECT_STATE);
		}
		
		Folder parentFolder = null;
		boolean found = false;
		// The flag and the folder are set before the case check below, so they remain set if that
		// check throws.
		unfilePending = true;
	    parentFolderId = folderId;

	    parentFolder = Factory.Folder.fetchInstance(targetOS.getFetchlessCEObject(), parentFolderId, null);
	    
		boolean hasParentFolderProp = parentFolder.getProperties().isPropertyPresent("CmAcmParentCase");
	    // Accepts the folder only when it is the case folder itself or a subfolder whose
	    // CmAcmParentCase equals this reference's case; a subfolder of another case throws.
	    if( ( !parentFolder.get_Id().toString().equals(caseId.toString()) ) && ( (!hasParentFolderProp) || (!parentFolder.getProperties().get("CmAcmParentCase").getIdValue().toString().equals(caseId.toString())) ) ) {
			CaseMgmtLogger.error(logger, "Parent Case of the subfolder to unfile from does not match the External Document Reference's Case.");
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", ErrorCategory.INCORRECT_STATE);
	    }
	    
	    // Uses the cached proxy when there is one; otherwise it searches.
	    proxyDocument = searchExternalDocument();
	    if ( proxyDocument != null ) {
		    ReferentialContainmentRelationshipSet fldrs = proxyDocument.get_Containers();

		    
			Iterator iterator = fldrs.iterator();
			while(iterator.hasNext() && !found) {
				ReferentialContainmentRelationship o = (ReferentialContainmentRelationship)iterator.next();
				String oFolder = ((Folder)o.get_Tail()).get_Id().toString();
				if(parentFolder.get_Id().toString().equalsIgnoreCase(oFolder)){
					found = true;
				}
			}
	    }

	    // Returns false both when no proxy exists and when the proxy is not in this folder;
	    // unfilePending stays true either way.
	    return found;
	}

	public boolean isUnfilePending() {
		return unfilePending;
	}
}
