/*
 * Wraps a Content Engine document of class CmAcmWidgetsPackage that is filed under "/IBM Case
 * Manager/Extensions" in the design object store, and keeps its name, version, description,
 * registered flag and web-app-module flag. The static factories either create a new document,
 * checked in as a major version and filed in the folder in one updating batch, or fetch an
 * existing one by path, filling in defaults when optional properties are absent. fetchAllPackages
 * fetches every package in the folder by its title. The instance methods replace content through a
 * reservation, delete the whole version series, read the zip content or mark the package
 * registered, and they update the in-memory fields along with the document.
 */
package com.ibm.casemgmt.intgimpl.designos;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.DocumentSet;
import com.filenet.api.collection.FolderSet;
import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.constants.VersionStatus;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ExtensionsPackageDocument 
{
	/**
	 * Used only to log an unexpected engine exception just before it is rethrown.
	 */
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	private final String extensionsPackageName;
	/**
	 * Null only for an instance built by fetch with returnEmptyExtensionsPackageObject set.
	 * update, getExtensionsPackageZip and markAsRegistered dereference it without a check; remove
	 * checks it first. update replaces it with the checked-in reservation.
	 */
	private Document doc;
	private final ObjectStoreReference designObjectStore;
	
	private String versionNumber;
	private String description;
	private boolean includesWebApplicationModule;
	/**
	 * False for a new package and after update, true after markAsRegistered. On fetch it becomes
	 * true when the class lacks the property or the value is null.
	 */
	private boolean registered;
	
	/**
	 * Private, so instances come only from the static factories.
	 */
	private ExtensionsPackageDocument(ObjectStoreReference designObjectStore, String extensionsPackageName, String versionNumber, Document doc, String description, boolean isRegistered, boolean includesWebAppModule) 
	{
		this.extensionsPackageName = extensionsPackageName;
		this.versionNumber = versionNumber;
		this.doc = doc;
		this.description = description;
		this.designObjectStore = designObjectStore;
		this.registered = isRegistered;
		this.includesWebApplicationModule = includesWebAppModule;
	}
	
	/**
	 * A null packageZip creates a document with no content. A name already in use fails with
	 * A0765E and a missing folder fails with A0764E. Any other exception that is not a
	 * CaseMgmtException is wrapped as A0766E.
	 */
	public static ExtensionsPackageDocument createExtensionsPackageDocument(ObjectStoreReference designObjectStore, String extensionsPackageName, String versionNumber, String description, File packageZip, boolean includesWebAppModule) 
	{
		Document doc = null;
		String extensionsPath = "/IBM Case Manager/Extensions";
		
		try 
		{
			try 
			{
				// The lookup uses the same path that filing gives the document below.
				// E_OBJECT_NOT_FOUND is swallowed and leaves doc null, which means the name is
				// free.
				doc = Factory.Document.fetchInstance(designObjectStore.getFetchlessCEObject(), extensionsPath + "/" + extensionsPackageName, null);

			} 
			catch (EngineRuntimeException e) 
			{
				if( e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
				{
					CaseMgmtLogger.throwing(logger, e.getLocalizedMessage(), e);
					throw e;
				}
			}

			// A full fetch is needed to read Domain, and the updating batch is built on the
			// Domain.
			ObjectStore os = designObjectStore.fetchCEObject();
			os.fetchProperty("Domain", null);
			Domain d = os.get_Domain();
			
			// REFRESH makes the batch re-read each object after commit, so doc and the folder hold
			// server values afterwards.
			UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(d, RefreshMode.REFRESH);
			Folder extensionsFolder;
			
			try
			{
				extensionsFolder = Factory.Folder.fetchInstance(os, extensionsPath, null);
			}
			catch(EngineRuntimeException e)
			{
				if( e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
				{
					CaseMgmtLogger.throwing(logger, e.getLocalizedMessage(), e);
					throw e;
				}
				else
				{
					throw ApiBridge.getCaseMgmtExceptionClassBridge().
						        createException("A0764E.EXTENSIONS_FOLDER_NOT_FOUND", e , extensionsPath);					
				}
			}
			//Ensure that the folder name is the fixed "Extensions" name
			extensionsFolder.getProperties().putValue("FolderName", "Extensions");
			// The folder joins the batch so that its FolderName reset commits atomically with the
			// new document and its filing.
			ub.add(extensionsFolder, null);
			
			// The duplicate check comes after the folder lookup, so a missing folder is reported
			// before a name clash.
			if(doc != null)
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().
			      createException("A0765E.EXTENSIONS_PACKAGE_NAME_ALREADY_EXIST_EXCEPTION", ErrorCategory.BAD_REQUEST, extensionsPackageName);
			}
			else
			{
				// create the new extensions package document
				doc = Factory.Document.createInstance(os, "CmAcmWidgetsPackage");
				doc.getProperties().putValue("DocumentTitle", extensionsPackageName);
				doc.getProperties().putValue("Description", description);
				if (versionNumber != null) {
					doc.getProperties().putValue("CmAcmVersionNumber", versionNumber);
				}
				
				//initialize the registered property to false since this is a new package document
				ClassDescription wpcd = Factory.MetadataCache.getDefaultInstance().getClassDescription(doc);
				PropertyDescriptionList pdl = wpcd.get_PropertyDescriptions();
				// Optional properties are set only if the class defines them, so class definitions
				// without CmAcmRegistered or CmAcmIncludesWebApplicationModule still accept the
				// document.
				if (CEObject.findOptionalPropertyDescription(pdl, "CmAcmRegistered") != null)
				{
					doc.getProperties().putValue("CmAcmRegistered", false);
				}
				// initialize the includes web application module property based on the provided value
				if (CEObject.findOptionalPropertyDescription(pdl, "CmAcmIncludesWebApplicationModule") != null)
				{
					doc.getProperties().putValue("CmAcmIncludesWebApplicationModule", includesWebAppModule);
				}
				
				InputStream is = null;

				try {
				if (packageZip != null) {
					ContentTransfer ctObject = Factory.ContentTransfer.createInstance();
					is = new FileInputStream(packageZip.getAbsolutePath());
			        ContentElementList contentList = Factory.ContentElement.createList();
				    ctObject.set_RetrievalName(packageZip.getName());
				    ctObject.setCaptureSource(is);
				    ctObject.set_ContentType("application/x-zip-compressed");
				    contentList.add(ctObject);
					doc.set_ContentElements(contentList);
				}
				
				// Checkin and filing are only pending here. updateBatch commits the document, its
				// containment relationship and the folder together. NOT_AUTO_UNIQUE uses the
				// package name exactly as the containment name, which the fetch path relies on.
				doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
				ReferentialContainmentRelationship rcr = extensionsFolder.file(doc, AutoUniqueName.NOT_AUTO_UNIQUE, 
						extensionsPackageName, DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE);
				ub.add(doc, null);
				ub.add(rcr, null);
				ub.updateBatch();
				doc.refresh();
			
				}
				finally {
				if (is != null)
				{
					is.close();
				}
				}
				
				// A new package always starts unregistered, matching the CmAcmRegistered value set
				// above.
				return new ExtensionsPackageDocument(designObjectStore, extensionsPackageName, versionNumber, doc, description, false, includesWebAppModule);
			}
		}
		catch (CaseMgmtException acmEx) 
		{
			// Rethrown unchanged so specific codes such as A0764E or A0765E are not re-wrapped as
			// A0766E.
			throw acmEx;
		}
		catch (Exception ex) 
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().
		      createException("A0766E.EXTENSIONS_PACKAGE_CREATION_EXCEPTION", ErrorCategory.NOT_FOUND, ex, ex.getLocalizedMessage());
		}
	}
	
	public static ExtensionsPackageDocument fetchExtensionsPackageDocument(ObjectStoreReference designObjectStore, String extensionsPackageName) 
	{
		return fetchExtensionsPackageDocument(designObjectStore, extensionsPackageName, false);		
	}
	
	/**
	 * When the document is missing but the folder exists, this returns null, or an instance with a
	 * null doc and default fields if returnEmptyExtensionsPackageObject is true. A missing folder
	 * always throws A0764E.
	 */
	public static ExtensionsPackageDocument fetchExtensionsPackageDocument(ObjectStoreReference designObjectStore, String extensionsPackageName, boolean returnEmptyExtensionsPackageObject) 
	{
		Document doc = null;
		String extensionsPath = "/IBM Case Manager/Extensions";
		
		try 
		{
			try 
			{
				doc = Factory.Document.fetchInstance(designObjectStore.getFetchlessCEObject() , extensionsPath + "/" + extensionsPackageName, null);

			} 
			catch (EngineRuntimeException e) 
			{
				if( e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
				{
					CaseMgmtLogger.throwing(logger, e.getLocalizedMessage(), e);
					throw e;
				}
				else
				{
					//see if the containing folder is not found
					designObjectStore.fetchCEObject();
					
					try 
					{
						// If the folder is found, execution falls through with doc still null.
						Factory.Folder.fetchInstance(designObjectStore.getFetchlessCEObject(),extensionsPath, null);
					
					}
					catch (EngineRuntimeException ere)
					{
						if( ere.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
						{
							CaseMgmtLogger.throwing(logger, ere.getLocalizedMessage(), ere);
							throw ere;
						}
						else
						{
							throw ApiBridge.getCaseMgmtExceptionClassBridge().
								        createException("A0764E.EXTENSIONS_FOLDER_NOT_FOUND", ere , extensionsPath);					
						}
					}
				}
			}
			
			// These defaults remain only for the empty-object case where doc is null.
			String versionNumber = "";
			String description = "";
			boolean isRegistered = false;
			boolean includesWebAppModule = false;
			
			if(doc != null)
			{
				// Can be null, because create skips CmAcmVersionNumber when given a null version.
				versionNumber = doc.getProperties().getStringValue("CmAcmVersionNumber");
				description = doc.getProperties().getStringValue("Description");
				//check the registered property to determine if it was set
				ClassDescription wpcd = Factory.MetadataCache.getDefaultInstance().getClassDescription(doc);
				PropertyDescriptionList pdl = wpcd.get_PropertyDescriptions();
				// A package whose class has no CmAcmRegistered, or whose value is null, counts as
				// registered. For example, a null value gives isRegistered = true, while a stored
				// false gives false.
				if (CEObject.findOptionalPropertyDescription(pdl, "CmAcmRegistered") != null)
				{
					Boolean isRegisteredObj = doc.getProperties().getBooleanValue("CmAcmRegistered");
					if (isRegisteredObj != null)
					{
						isRegistered = isRegisteredObj.booleanValue();
					}
					else
					{
						isRegistered = true;
					}
				}
				else
				{
					isRegistered = true;
				}
				//Get includes web application module
				if (CEObject.findOptionalPropertyDescription(pdl, "CmAcmIncludesWebApplicationModule") != null)
				{
					Boolean includesWebAppModuleObj = doc.getProperties().getBooleanValue("CmAcmIncludesWebApplicationModule");
					if (includesWebAppModuleObj != null)
					{
						includesWebAppModule = includesWebAppModuleObj.booleanValue();
					}
					else
					{
						// legacy packages: assume the package does not include a web app module
						includesWebAppModule = false;
					}
				}
				else
				{
					// legacy packages: assume the package does not include a web app module
					includesWebAppModule = false;
				}
			}

			// doc null with flag false gives null; doc null with flag true gives an instance with
			// empty strings and false flags; doc present always gives a populated instance.
			if(doc == null && !returnEmptyExtensionsPackageObject)
			{
				return null;
			}
			else
			{
				return new ExtensionsPackageDocument(designObjectStore, extensionsPackageName, versionNumber, doc, description, isRegistered, includesWebAppModule);
			}
		}
		catch (CaseMgmtException acmEx) 
		{
			throw acmEx;
		}
		catch (Exception ex) 
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().
		      createException("A0767E.FETCHING_EXTENSIONS_PACKAGE_EXCEPTION", ex, extensionsPackageName, ex.getLocalizedMessage());
		}
	}
	
	/**
	 * Each package is fetched again by the path built from its DocumentTitle. This matches because
	 * create sets both the title and the containment name to the package name. A title with no
	 * document at that path adds a null entry.
	 */
	public static List<ExtensionsPackageDocument> fetchAllPackages(ObjectStoreReference designObjectStore)
	{		
		Folder extensionsFolder;
		
		try
		{
			extensionsFolder = Factory.Folder.fetchInstance(designObjectStore.getFetchlessCEObject(), "/IBM Case Manager/Extensions", null);
		}
		catch(EngineRuntimeException ere)
		{
			// A missing folder throws A0764E directly; this method has no wrapping catch.
			if( ere.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
			{
				CaseMgmtLogger.throwing(logger, ere.getLocalizedMessage(), ere);
				throw ere;
			}
			else
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().
					        createException("A0764E.EXTENSIONS_FOLDER_NOT_FOUND", ere , "/IBM Case Manager/Extensions");					
			}
		}
		
		List<ExtensionsPackageDocument> packagesList = new ArrayList<ExtensionsPackageDocument>();
		DocumentSet extensionsPackageSet = extensionsFolder.get_ContainedDocuments();
		Iterator it = extensionsPackageSet.iterator();
		while (it.hasNext()) 
		{
			Document d = (Document)it.next();
			
			String extensionsPackageClass = d.getClassName();
			// Exact class-name match, so documents of any other class, including subclasses, are
			// skipped.
			if (extensionsPackageClass.equals("CmAcmWidgetsPackage")) 
			{
				String extensionsPackageName = d.getProperties().getStringValue("DocumentTitle");
				ExtensionsPackageDocument wpd = ExtensionsPackageDocument.fetchExtensionsPackageDocument(designObjectStore, extensionsPackageName);
				packagesList.add(wpd);
			}
		}
		
		return packagesList;
		
	}
	
	/**
	 * Does nothing when doc is null. Otherwise it unfiles the document from every folder and
	 * deletes the whole version series, so all versions go, in one batch. The doc field is left
	 * pointing at the deleted document.
	 */
	public void remove() 
	{	
		if (doc != null) 
		{
			ObjectStore objStore = doc.getObjectStore();
			objStore.fetchProperty("Domain", null);
			Domain d = objStore.get_Domain();
			// VersionSeries is fetched up front so get_VersionSeries below reads it from the
			// cache.
			doc.fetchProperties(new String[]{"VersionSeries"});
			UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(d, RefreshMode.REFRESH);
			ub.add(doc, null);
			
			FolderSet fs = doc.get_FoldersFiledIn();
			Iterator<Folder> i = fs.iterator();
			while (i.hasNext()) 
			{
				Folder f = i.next();
				ReferentialContainmentRelationship rcr = f.unfile(doc);
				ub.add(rcr, null);
				// Each folder the document was filed in gets FolderName reset to "Extensions", not
				// only the Extensions folder.
				f.getProperties().putValue("FolderName", "Extensions");
				ub.add(f, null);
			}
			
			VersionSeries vs = doc.get_VersionSeries();
			vs.delete();
			ub.add(vs, null);			
			ub.updateBatch();
		}
	}
	
	/**
	 * versionNumber and description are stored before any server call, so they stay changed even
	 * if the update later fails. The reservation is doc itself if doc is a reservation, else its
	 * existing reservation, else a new collaborative checkout.
	 */
	public void update(String versionNumber, String description, File packageZip, boolean includesWebAppModule) throws FileNotFoundException, IOException 
	{
		this.versionNumber = versionNumber;
		this.description = description;
		
		ObjectStore os = designObjectStore.fetchCEObject();
		os.fetchProperty("Domain", null);
		Domain d = os.get_Domain();
		
		UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(d, RefreshMode.REFRESH);
		Document reservation = null;
		if (doc.get_VersionStatus() == VersionStatus.RESERVATION) {
			reservation = doc;
		}
		else {
			reservation = (Document)doc.get_Reservation();
		}
		
		if (reservation == null) {
			// The checkout is saved at once, outside the batch, so that get_Reservation can return
			// the new reservation.
			doc.checkout(ReservationType.COLLABORATIVE, null, doc.getClassName(), doc.getProperties());
			doc.save(RefreshMode.REFRESH);
			reservation = (Document)doc.get_Reservation();
		}
		
		try {
			Folder extensionsFolder;
			
			try
			{
				extensionsFolder = Factory.Folder.fetchInstance(os, "/IBM Case Manager/Extensions", null);
			}
			catch(EngineRuntimeException e)
			{
				if( e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
				{
					CaseMgmtLogger.throwing(logger, e.getLocalizedMessage(), e);
					throw e;
				}
				else
				{
					throw ApiBridge.getCaseMgmtExceptionClassBridge().
						        createException("A0764E.EXTENSIONS_FOLDER_NOT_FOUND", e , "/IBM Case Manager/Extensions");					
				}
			}
			
			//Ensure that the folder name is the fixed "Extensions" name
			extensionsFolder.getProperties().putValue("FolderName", "Extensions");
			ub.add(extensionsFolder, null);
			
			reservation.getProperties().putValue("Description", description);
			if (versionNumber != null) {
				reservation.getProperties().putValue("CmAcmVersionNumber", versionNumber);
			}
			// The class description comes from doc, which is the same class as the reservation
			// because the checkout passed doc.getClassName().
			ClassDescription wpcd = Factory.MetadataCache.getDefaultInstance().getClassDescription(doc);
			PropertyDescriptionList pdl = wpcd.get_PropertyDescriptions();
			if (CEObject.findOptionalPropertyDescription(pdl, "CmAcmRegistered") != null)
			{
				// Any update clears the registered flag, both stored and in memory, so changed
				// content must be registered again.
				reservation.getProperties().putValue("CmAcmRegistered", false);
			}
			this.registered = false;
			if (CEObject.findOptionalPropertyDescription(pdl, "CmAcmIncludesWebApplicationModule") != null)
			{
				reservation.getProperties().putValue("CmAcmIncludesWebApplicationModule", includesWebAppModule);
			}
			this.includesWebApplicationModule = includesWebAppModule;
			
			InputStream is = null;
			try {
			if (packageZip != null) {
				ContentTransfer ctObject = Factory.ContentTransfer.createInstance();
				is = new FileInputStream(packageZip.getAbsolutePath());
				// Clearing first makes the new zip replace the old content. With a null packageZip
				// the reservation's content list is left as it is.
				ContentElementList contentList = reservation.get_ContentElements();
				contentList.clear();
				ctObject.set_RetrievalName(packageZip.getName());
			    ctObject.setCaptureSource(is);
			    ctObject.set_ContentType("application/x-zip-compressed");
				contentList.add(ctObject);
			}
			
			reservation.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
			ub.add(reservation, null);
			ub.updateBatch();
			
			}
			finally {
			if (is != null) {
				is.close();
			}
			}
			
			// set the reservation as current doc
			doc = reservation;
		}
		finally {
			// cancel the checkout if the reservation was not checked in
			if (doc != reservation || doc.get_VersionStatus() != VersionStatus.RELEASED) {
				// The reservation that cancelCheckout() returns is saved so the cancel is committed.
				Document currentReservation = (Document)doc.cancelCheckout();
				currentReservation.save(RefreshMode.REFRESH);
			}
		}
	}
	
	/**
	 * Returns only the first content element and throws A0773E when the document has none.
	 */
	public ContentTransfer getExtensionsPackageZip()
	{
		ContentTransfer ct = null;
		
		ContentElementList docContentList = doc.get_ContentElements();
		Iterator iter = docContentList.iterator();
		
		if(iter.hasNext())
		{
			ct = (ContentTransfer)iter.next();
		}
		else
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().
		      createException("A0773E.EMPTY_EXTENSIONS_PACKAGE_DOCUMENT");
		}
		return ct;
	}
	
	public String getExtensionsPackageName() {
		return extensionsPackageName;
	}
	
	public String getVersionNumber() {
		return versionNumber;
	}
	
	public String getDescription() {
		return description;
	}
	
	public ObjectStoreReference getDesignObjectStore() {
		return designObjectStore;
	}

	public Document getDoc() {
		return doc;
	}
		
	public boolean isRegistered() {
		return this.registered;
	}
	
	public boolean hasWebAppModule() {
		return this.includesWebApplicationModule;
	}
	
	/**
	 * The in-memory flag is set even when the class lacks CmAcmRegistered; then nothing is saved,
	 * which matches fetch treating a missing property as registered. The save goes straight to doc
	 * rather than through a batch.
	 */
	public void markAsRegistered() {
		this.registered = true;
		ClassDescription wpcd = Factory.MetadataCache.getDefaultInstance().getClassDescription(doc);
		PropertyDescriptionList pdl = wpcd.get_PropertyDescriptions();
		if (CEObject.findOptionalPropertyDescription(pdl, "CmAcmRegistered") != null)
		{
			doc.getProperties().putValue("CmAcmRegistered", true);
			doc.save(RefreshMode.REFRESH);
		}
	}
}
