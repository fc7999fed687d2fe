/*
 * Wraps a FileNet document of class CmAcmWidgetsPackage filed under "/IBM Case Manager/Widgets" in
 * a design object store, and caches its name, version number, description, registered flag and
 * web-application-module flag. Static factories create a new package (refusing a name already
 * filed), fetch one by its folder path, or list every package document in the folder. Instance
 * methods replace the content through a checkout and checkin, delete the whole version series, or
 * set the registered flag. Create, update and remove each gather their changes in an UpdatingBatch
 * on the object store's domain and put FolderName "Widgets" on the folders they touch in that same
 * batch. The two optional properties are only read or written when the document's class
 * description defines them.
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

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class WidgetsPackageDocument {

	/**
	 * Used only to log engine exceptions other than not-found, through CaseMgmtLogger.throwing,
	 * just before they are rethrown.
	 */
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	private final String widgetsPackageName;
	/**
	 * Not final because update swaps in the checked-in reservation; it is null when the fetch
	 * factory was asked for an empty wrapper of a missing package, and remove then does nothing.
	 */
	private Document doc;
	private final ObjectStoreReference designObjectStore;
	private String versionNumber;
	private String description;
	/**
	 * Mirrors CmAcmRegistered: create and update set it false, markAsRegistered sets it true, and
	 * fetch derives it from the stored value.
	 */
	private boolean registered;
	private boolean includesWebApplicationModule;

	/**
	 * Private, so instances come only from the static factories, which read or write the server
	 * state first.
	 */
	private WidgetsPackageDocument(ObjectStoreReference designObjectStore, String widgetsPackageName, String versionNumber, Document doc, String description,
			boolean isRegistered, boolean includesWebAppModule) {
		this.widgetsPackageName = widgetsPackageName;
		this.versionNumber = versionNumber;
		this.doc = doc;
		this.description = description;
		this.designObjectStore = designObjectStore;
		this.registered = isRegistered;
		this.includesWebApplicationModule = includesWebAppModule;

	}

	/**
	 * Creates, checks in as a major version and files a new package document in one batch, then
	 * refreshes it and wraps it with registered false; a name that is already filed raises A0586E.
	 */
	public static WidgetsPackageDocument createWidgetsPackageDocument(ObjectStoreReference designObjectStore, String widgetsPackageName, String versionNumber,
			String description,
			File packageZip, boolean includesWebAppModule) {
		Document doc = null;
		String widgetsPath = "/IBM Case Manager/Widgets";
		InputStream is = null;

		try {
			try {
				// Probes the target path so a duplicate can be detected; a not-found error leaves
				// doc null, and any other engine error is logged and rethrown.
				doc = Factory.Document.fetchInstance(designObjectStore.getFetchlessCEObject(), widgetsPath + "/" + widgetsPackageName, null);
			}
			catch (EngineRuntimeException e) {
				if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
					CaseMgmtLogger.throwing(logger, e.getLocalizedMessage(), e);
					throw e;
				}
			}

			ObjectStore os = designObjectStore.fetchCEObject();
			// Fetch the domain
			os.fetchProperty("Domain", null);
			Domain d = os.get_Domain();
			// REFRESH makes the batch refresh each added object after the update, so doc reflects
			// server values.
			UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(d, RefreshMode.REFRESH);
			// reuse FileNet Widgets folder
			Folder widgetsFolder;
			try {
				widgetsFolder = Factory.Folder.fetchInstance(os, widgetsPath, null);
			}
			catch (EngineRuntimeException e) {
				if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
					CaseMgmtLogger.throwing(logger, e.getLocalizedMessage(), e);
					throw e;
				}
				// A missing folder becomes A0585E; because it is a CaseMgmtException, the catch
				// further down rethrows it unchanged instead of rewrapping it as A0587E.
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0585E.WIDGETS_FOLDER_NOT_FOUND", e, widgetsPath);
			}
			widgetsFolder.getProperties().putValue("FolderName", "Widgets");
			ub.add(widgetsFolder, null);
			// The duplicate check runs only after the folder lookup, so a missing folder is
			// reported before a name clash.
			if (doc != null) {
				// throw to the client that this widget package already exists
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0586E.WIDGETS_PACKAGE_NAME_ALREADY_EXIST_EXCEPTION",
						ErrorCategory.BAD_REQUEST,
						widgetsPackageName);
			}

			// add file to Widgets folder
			doc = Factory.Document.createInstance(os, "CmAcmWidgetsPackage");
			doc.getProperties().putValue("DocumentTitle", widgetsPackageName);
			doc.getProperties().putValue("Description", description);
			// A null version number leaves the property unset, and the returned wrapper still
			// holds null.
			if (versionNumber != null) {
				doc.getProperties().putValue("CmAcmVersionNumber", versionNumber);
			}

			ClassDescription wpcd = Factory.MetadataCache.getDefaultInstance().getClassDescription(doc);
			PropertyDescriptionList pdl = wpcd.get_PropertyDescriptions();

			// Writing only properties the class defines lets the code run against class
			// definitions that lack them.
			if (CEObject.findOptionalPropertyDescription(pdl, "CmAcmRegistered") != null) {
				doc.getProperties().putValue("CmAcmRegistered", false);
			}
			if (CEObject.findOptionalPropertyDescription(pdl, "CmAcmIncludesWebApplicationModule") != null) {
				doc.getProperties().putValue("CmAcmIncludesWebApplicationModule", includesWebAppModule);
			}
			// With no zip the document is checked in without content, and getWidgetsPackageZip
			// later throws A0747E for it.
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
			// Checkin and filing only queue pending actions on the objects; nothing reaches the
			// server until updateBatch.
			doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);

			// The containment name equals the package name, which is what makes the path lookup in
			// fetchWidgetsPackageDocument find it.
			ReferentialContainmentRelationship rcr = widgetsFolder.file(doc, AutoUniqueName.NOT_AUTO_UNIQUE, widgetsPackageName,
					DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE);

			ub.add(doc, null);
			ub.add(rcr, null);

			// Commits the folder change, the new document and its filing together, so a failure
			// leaves none of them saved.
			ub.updateBatch();
			// The stream must stay open until updateBatch has uploaded the content; the finally
			// block closes it quietly again on any path.
			if (is != null) {
				is.close();
			}
			// Refresh to pull in any new properties
			doc.refresh();

			return new WidgetsPackageDocument(designObjectStore, widgetsPackageName, versionNumber, doc, description, false, includesWebAppModule);
		}
		catch (CaseMgmtException acmEx) {
			throw acmEx;
		}
		catch (Exception ex) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0587E.WIDGETS_PACKAGE_CREATION_EXCEPTION",
					ErrorCategory.NOT_FOUND, ex, ex.getLocalizedMessage());
		}
		finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Passes false, so a missing package yields null rather than an empty wrapper.
	 */
	public static WidgetsPackageDocument fetchWidgetsPackageDocument(ObjectStoreReference designObjectStore, String widgetsPackageName) {
		return fetchWidgetsPackageDocument(designObjectStore, widgetsPackageName, false);
	}

	/**
	 * Looks up the package by path; when it is missing, probes the folder so a missing folder
	 * raises A0585E while a missing package returns null or, if returnEmptyWidgetsPackageObject is
	 * true, a wrapper with a null doc.
	 */
	public static WidgetsPackageDocument fetchWidgetsPackageDocument(ObjectStoreReference designObjectStore, String widgetsPackageName,
			boolean returnEmptyWidgetsPackageObject) {
		Document doc = null;
		String widgetsPath = "/IBM Case Manager/Widgets";

		try {
			try {
				doc = Factory.Document.fetchInstance(designObjectStore.getFetchlessCEObject(), widgetsPath + "/" + widgetsPackageName, null);
			}
			catch (EngineRuntimeException e) {
				if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
					CaseMgmtLogger.throwing(logger, e.getLocalizedMessage(), e);
					throw e;
				}

				designObjectStore.fetchCEObject();
				try {
					Factory.Folder.fetchInstance(designObjectStore.getFetchlessCEObject(), widgetsPath, null);
				}
				catch (EngineRuntimeException ere) {
					if (ere.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
						CaseMgmtLogger.throwing(logger, ere.getLocalizedMessage(), ere);
						throw ere;
					}
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0585E.WIDGETS_FOLDER_NOT_FOUND", ere, widgetsPath);
				}
			}

			// Defaults kept when doc is null: empty strings and both flags false.
			String versionNumber = "";
			String description = "";
			boolean isRegistered = false;
			boolean includesWebAppModule = false;

			if (doc != null) {
				versionNumber = doc.getProperties().getStringValue("CmAcmVersionNumber");
				description = doc.getProperties().getStringValue("Description");

				ClassDescription wpcd = Factory.MetadataCache.getDefaultInstance().getClassDescription(doc);
				PropertyDescriptionList pdl = wpcd.get_PropertyDescriptions();

				// A missing property definition and a null stored value both count as registered;
				// for example, a class without CmAcmRegistered always yields true, while a stored
				// false yields false.
				if (CEObject.findOptionalPropertyDescription(pdl, "CmAcmRegistered") != null) {
					Boolean isRegisteredObj = doc.getProperties().getBooleanValue("CmAcmRegistered");
					if (isRegisteredObj != null) {
						isRegistered = isRegisteredObj.booleanValue();
					}
					else {
						isRegistered = true;
					}
				}
				else {
					isRegistered = true;
				}

				// Unlike the registered flag, an absent definition or a null value here both yield
				// false.
				if (CEObject.findOptionalPropertyDescription(pdl, "CmAcmIncludesWebApplicationModule") != null) {
					Boolean includesWebAppModuleObj = doc.getProperties().getBooleanValue("CmAcmIncludesWebApplicationModule");
					if (includesWebAppModuleObj != null) {
						includesWebAppModule = includesWebAppModuleObj.booleanValue();
					}
					else {
						includesWebAppModule = false;
					}
				}
				else {
					includesWebAppModule = false;
				}
			}
			if (doc == null && !returnEmptyWidgetsPackageObject) {
				return null;
			}
			else {
				return new WidgetsPackageDocument(designObjectStore, widgetsPackageName, versionNumber, doc, description, isRegistered, includesWebAppModule);
			}
		}
		catch (CaseMgmtException acmEx) {
			throw acmEx;
		}
		catch (Exception ex) {
			// Engine and other unexpected errors become A0588E carrying the package name and the
			// cause's message.
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0588E.FETCHING_WIDGETS_PACKAGE_EXCEPTION", ex, widgetsPackageName,
					ex.getLocalizedMessage());
		}
	}

	/**
	 * Lists the Widgets folder's contained documents and fetches a wrapper for each of class
	 * CmAcmWidgetsPackage; a missing folder raises A0585E.
	 */
	public static List<WidgetsPackageDocument> fetchAllPackages(ObjectStoreReference designObjectStore) {
		// fetch the Widgets folder
		Folder widgetsFolder;
		String widgetsPath = "/IBM Case Manager/Widgets";
		try {
			widgetsFolder = Factory.Folder.fetchInstance(designObjectStore.getFetchlessCEObject(), widgetsPath, null);
		}
		catch (EngineRuntimeException ere) {
			if (ere.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
				CaseMgmtLogger.throwing(logger, ere.getLocalizedMessage(), ere);
				throw ere;
			}
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0585E.WIDGETS_FOLDER_NOT_FOUND", ere, widgetsPath);
		}

		List<WidgetsPackageDocument> packagesList = new ArrayList<WidgetsPackageDocument>();

		// fetch all documents in the Widgets folder and keep those of class CmAcmWidgetsPackage
		DocumentSet widgetsPackageSet = widgetsFolder.get_ContainedDocuments();

		Iterator it = widgetsPackageSet.iterator();
		while (it.hasNext()) {
			Document d = (Document) it.next();

			String widgetsPackageClass = d.getClassName();
			// The class name is compared exactly, so documents of any other class, subclasses
			// included, are skipped.
			if (widgetsPackageClass.equals("CmAcmWidgetsPackage")) {
				String widgetsPackageName = d.getProperties().getStringValue("DocumentTitle");
				// Each match costs another path lookup keyed by DocumentTitle, which finds the
				// document because create sets the title and the containment name to the same
				// value.
				WidgetsPackageDocument wpd = WidgetsPackageDocument.fetchWidgetsPackageDocument(designObjectStore, widgetsPackageName);
				packagesList.add(wpd);
			}
		}
		return packagesList;
	}

	/**
	 * Unfiles the document from every folder it is in and deletes its whole version series, so all
	 * versions go, in one batch; a wrapper with a null doc is left untouched.
	 */
	public void remove() {
		if (doc != null) {
			// Fetch the domain
			ObjectStore objStore = doc.getObjectStore();
			objStore.fetchProperty("Domain", null);
			Domain d = objStore.get_Domain();

			// The version series must be fetched here because get_VersionSeries below reads it
			// from the local property cache.
			doc.fetchProperties(new String[] { "VersionSeries" });

			UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(d, RefreshMode.REFRESH);
			ub.add(doc, null);
			FolderSet fs = doc.get_FoldersFiledIn();
			Iterator<Folder> i = fs.iterator();
			while (i.hasNext()) {
				Folder f = i.next();
				ReferentialContainmentRelationship rcr = f.unfile(doc);
				ub.add(rcr, null);
				// Reset the FolderName property of the Widgets folder
				f.getProperties().putValue("FolderName", "Widgets");
				ub.add(f, null);
			}
			VersionSeries vs = doc.get_VersionSeries();
			// Delete only queues the deletion on the version series; it is committed with the
			// unfilings by updateBatch.
			vs.delete();
			ub.add(vs, null);
			ub.updateBatch();
		}
	}

	/**
	 * Replaces description, version number, flags and optionally the zip by editing a reservation
	 * and checking it in as a new major version; doc then points at that new version.
	 */
	public void update(String versionNumber, String description, File packageZip, boolean includesWebAppModule) throws FileNotFoundException, IOException {
		// The cached fields take their new values before any server call, so they keep them even
		// if the update fails.
		this.versionNumber = versionNumber;
		this.description = description;
		ObjectStore os = designObjectStore.fetchCEObject();
		// Fetch the domain
		os.fetchProperty("Domain", null);
		Domain d = os.get_Domain();

		UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(d, RefreshMode.REFRESH);

		Document reservation = null;
		// This finds a reservation to edit. The document may itself be the reservation; otherwise
		// an outstanding reservation is reused; without one a collaborative checkout is made and
		// saved so that the reservation exists on the server.
		if (doc.get_VersionStatus() == VersionStatus.RESERVATION) {
			reservation = doc;
		}
		else { // Object may be checked out
			reservation = (Document) doc.get_Reservation();
		}

		if (reservation == null) { // Object is not checked out
			// A collaborative checkout copies the current class and properties; saving it creates
			// the reservation on the server so get_Reservation can return it.
			doc.checkout(ReservationType.COLLABORATIVE, null, doc.getClassName(), doc.getProperties());
			doc.save(RefreshMode.REFRESH);
			reservation = (Document) doc.get_Reservation();
		}

		InputStream is = null;
		try {
			// reuse FileNet Widgets folder
			Folder widgetsFolder;
			try {
				widgetsFolder = Factory.Folder.fetchInstance(os, "/IBM Case Manager/Widgets", null);
			}
			catch (EngineRuntimeException e) {
				if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
					CaseMgmtLogger.throwing(logger, e.getLocalizedMessage(), e);
					throw e;
				}
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0585E.WIDGETS_FOLDER_NOT_FOUND", e,
						"/IBM Case Manager/Widgets");
			}
			widgetsFolder.getProperties().putValue("FolderName", "Widgets");
			ub.add(widgetsFolder, null);

			reservation.getProperties().putValue("Description", description);
			if (versionNumber != null) {
				reservation.getProperties().putValue("CmAcmVersionNumber", versionNumber);
			}

			// Taken from doc rather than the reservation; both have the same class because the
			// checkout reused doc's class name.
			ClassDescription wpcd = Factory.MetadataCache.getDefaultInstance().getClassDescription(doc);
			PropertyDescriptionList pdl = wpcd.get_PropertyDescriptions();

			if (CEObject.findOptionalPropertyDescription(pdl, "CmAcmRegistered") != null) {
				reservation.getProperties().putValue("CmAcmRegistered", false);
			}
			// The cached flag becomes false whether or not the class defines CmAcmRegistered.
			this.registered = false;
			if (CEObject.findOptionalPropertyDescription(pdl, "CmAcmIncludesWebApplicationModule") != null) {
				reservation.getProperties().putValue("CmAcmIncludesWebApplicationModule", includesWebAppModule);
			}
			this.includesWebApplicationModule = includesWebAppModule;
			if (packageZip != null) {
				ContentTransfer ctObject = Factory.ContentTransfer.createInstance();
				is = new FileInputStream(packageZip.getAbsolutePath());
				// Clearing the reservation's existing content list makes the new zip replace the
				// old content instead of being added beside it.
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
			if (is != null) {
				is.close();
			}

			// Set new properties in doc
			doc = reservation;
		}
		finally {
			IOUtils.closeQuietly(is);
			// After a successful swap doc is the checked-in reservation and is left alone once
			// released; if the update failed before the swap, doc is still the original, so the
			// outstanding checkout is cancelled and that cancellation saved.
			if (doc.get_VersionStatus() != VersionStatus.RELEASED || doc != reservation) { // Object is checked out
				Document currentReservation = (Document) doc.cancelCheckout();
				currentReservation.save(RefreshMode.REFRESH);
			}
		}
	}

	/**
	 * Returns only the first content element, so extra elements are ignored; a document with no
	 * content raises A0747E.
	 */
	public ContentTransfer getWidgetsPackageZip() {
		ContentTransfer ct = null;
		ContentElementList docContentList = doc.get_ContentElements();
		Iterator iter = docContentList.iterator();
		// get the first content transfer object in document content
		if (iter.hasNext()) {
			ct = (ContentTransfer) iter.next();
			return ct;
		}
		else {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0747E.EMPTY_WIDGETS_PACKAGE_DOCUMENT");
		}
	}

	public String getWidgetPackageName() {
		return widgetsPackageName;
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
		return registered;
	}

	public boolean hasWebAppModule() {
		return includesWebApplicationModule;
	}

	/**
	 * The cached flag is always set, but the server is saved only when the class defines
	 * CmAcmRegistered; otherwise a later fetch still reports registered because the property is
	 * absent.
	 */
	public void markAsRegistered() {
		this.registered = true;
		ClassDescription wpcd = Factory.MetadataCache.getDefaultInstance().getClassDescription(doc);
		PropertyDescriptionList pdl = wpcd.get_PropertyDescriptions();
		if (CEObject.findOptionalPropertyDescription(pdl, "CmAcmRegistered") != null) {
			doc.getProperties().putValue("CmAcmRegistered", true);
			doc.save(RefreshMode.REFRESH);
		}
	}
}
