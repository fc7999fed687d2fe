package com.ibm.casemgmt.api.admin;

import com.filenet.api.core.ContentTransfer;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.designos.ExtensionsPackageDocument;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class models a Extensions Package in ICM, which is a design time
 * resource. Methods are provided to create, get, update and delete an
 * Extensions Package.
 */
public final class ExtensionsPackage {

	// the description of the Extensions Package
	private final ExtensionsPackageDocument extensionsPackageDocument;

	// object store reference
	private final ObjectStoreReference designObjectStore;

	/**
	 * Single file name used for both the package-root definition and each nls locale folder, so
	 * every lookup below resolves to a file with this name.
	 */
	private final String EXTENSIONS_FILE = "Extensions.json"; //$NON-NLS-1$

	/**
	 * create a new ExtensionsPackage object
	 */
	private ExtensionsPackage(ObjectStoreReference designObjectStore, ExtensionsPackageDocument extensionsPackageDocument) {
		super();
		this.extensionsPackageDocument = extensionsPackageDocument;
		this.designObjectStore = designObjectStore;
	}

	/**
	 * Creates a new ExtensionsPackage object. Persists the ExtensionsPackage object
	 * to the design object store.
	 *
	 * @param designObjectStore
	 *            The location of the solution design object store
	 * @param extensionsPackageName
	 *            the name of the Extensions Package
	 * @param versionNumber
	 *            An identifier for the Extensions Package version
	 * @param description
	 *            A description of the ExtensionsPackage
	 * @param packageZip
	 *            The Extensions Package zip file containing the extensions
	 *            configuration
	 * @param includesWebAppModule
	 *            whether the package contains a web app module
	 * @throws CaseMgmtException
	 * @return ExtensionsPackage new object representing the Extensions Package
	 */
	public static ExtensionsPackage createExtensionsPackage(ObjectStoreReference designObjectStore, String extensionsPackageName,
			String versionNumber, String description, File packageZip, boolean includesWebAppModule) {
		// The document factory does the store write; this method only pairs the resulting document
		// with the store reference it was created in.
		ExtensionsPackageDocument epd = ExtensionsPackageDocument.createExtensionsPackageDocument(designObjectStore,
				extensionsPackageName, versionNumber, description, packageZip, includesWebAppModule);
		return new ExtensionsPackage(designObjectStore, epd);

	}

	/**
	 * Fetches a ExtensionsPackage object.
	 *
	 *
	 * @param designObjectStore
	 *            The location of the solution design object store
	 * @param extensionsPackageName
	 *            the name of the Extensions Package
	 * @throws CaseMgmtException
	 * @return ExtensionsPackage object representing the Extensions Package
	 */
	public static ExtensionsPackage fetchExtensionsPackage(ObjectStoreReference designObjectStore, String extensionsPackageName) {

		ExtensionsPackageDocument epd = ExtensionsPackageDocument.fetchExtensionsPackageDocument(designObjectStore,
				extensionsPackageName);
		// A null document is turned into a NOT_FOUND exception carrying the package name, so this
		// method never returns null.
		if (epd == null) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0768E.EXTENSIONS_PACKAGE_NOT_FOUND", //$NON-NLS-1$
					ErrorCategory.NOT_FOUND, new Object[] { extensionsPackageName });
		}
		return new ExtensionsPackage(designObjectStore, epd);
	}

	/**
	 * Marks the specified ExtensionsPackage as deleted.
	 *
	 * @param designObjectStore
	 *            The location of the solution design object store
	 * @param extensionsPackageName
	 *            the name of the ExtensionsPackage
	 * @throws CaseMgmtException
	 */
	public static void removeExtensionsPackage(ObjectStoreReference designObjectStore, String extensionsPackageName) {

		ExtensionsPackageDocument epd = ExtensionsPackageDocument.fetchExtensionsPackageDocument(designObjectStore,
				extensionsPackageName);
		// Removing an unknown name fails with NOT_FOUND instead of completing silently.
		if (epd == null) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0768E.EXTENSIONS_PACKAGE_NOT_FOUND", //$NON-NLS-1$
					ErrorCategory.NOT_FOUND, new Object[] { extensionsPackageName });
		}
		epd.remove();

	}

	/**
	 * Marks the current ExtensionsPackage as deleted.
	 *
	 * @throws CaseMgmtException
	 *             if store cannot be updated
	 */
	public void remove() {
		// remove extensionsPackageDocument
		this.extensionsPackageDocument.remove();

	}

	/**
	 * Replaces the Extensions Package object
	 *
	 * @param designObjectStore
	 *            The location of the solution design object store
	 * @param extensionsPackageName
	 *            the name of the Extensions Package
	 * @param versionNumber
	 *            An identifier for the Extensions Package version
	 * @param description
	 *            A description of the Extensions Package
	 * @param packageZip
	 *            The Extensions Package zip file containing the extensions
	 *            configuration
	 * @param includesWebAppModule
	 *            whether the package contains a web app module
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws CaseMgmtException
	 */
	public static void updateExtensionsPackage(ObjectStoreReference designObjectStore,
			String extensionsPackageName, String versionNumber, String description, File packageZip, boolean includesWebAppModule)
			throws FileNotFoundException, IOException {

		ExtensionsPackageDocument epd = ExtensionsPackageDocument.fetchExtensionsPackageDocument(designObjectStore,
				extensionsPackageName);
		// Update works only on an existing package and never creates one; an unknown name raises
		// NOT_FOUND before any file is read.
		if (epd == null) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0768E.EXTENSIONS_PACKAGE_NOT_FOUND", //$NON-NLS-1$
					ErrorCategory.NOT_FOUND, new Object[] { extensionsPackageName });
		}
		epd.update(versionNumber, description, packageZip, includesWebAppModule);

	}

	/**
	 * Get all Extensions Package objects from the specified object store.
	 */
	public static List<ExtensionsPackage> fetchAllPackages(ObjectStoreReference designObjectStore) {
		// Each document is wrapped with the same store reference that was queried, so later
		// definition lookups resolve paths under that store's symbolic name.
		List<ExtensionsPackage> packagesList = new ArrayList<ExtensionsPackage>();
		List<ExtensionsPackageDocument> wpdl = ExtensionsPackageDocument.fetchAllPackages(designObjectStore);
		for (ExtensionsPackageDocument wpd : wpdl) {
			packagesList.add(new ExtensionsPackage(designObjectStore, wpd));
		}
		return packagesList;
	}

	/**
	 * Returns the name of the Extensions Package
	 *
	 * @return ExtensionsPackage name
	 */
	public String getExtensionsPackageName() {
		return extensionsPackageDocument.getExtensionsPackageName();
	}

	/**
	 * Returns the version number of the Extensions Package
	 *
	 * @return ExtensionsPackage version number
	 */
	public String getVersionNumber() {
		return extensionsPackageDocument.getVersionNumber();
	}

	/**
	 * Returns the description of the Extensions Package
	 *
	 * @return ExtensionsPackage description
	 */
	public String getDescription() {
		return extensionsPackageDocument.getDescription();
	}

	/**
	 * Get the ExtensionsDefinition (Extensions.json of the Extensions Package)
	 *
	 * @return ExtensionsDefinition as a String
	 */
	public String getExtensionsPackageDefinition() {
		// A null locale skips the nls folders entirely and reads only the root Extensions.json.
		return getExtensionsPackageDefinition(null);
	}

	/**
	 * Returns the ExtensionsPackageDocument object
	 *
	 * @return ExtensionsPackageDocument
	 */
	public ExtensionsPackageDocument getExtensionsPackageDocument() {
		return extensionsPackageDocument;
	}

	/**
	 * Determines whether or not the ExtensionsPackage has been registered
	 *
	 * @return True if the current ExtensionsPackage has been registered, false
	 *         otherwise
	 */
	public boolean isRegistered() {
		return extensionsPackageDocument.isRegistered();
	}

	/**
	 * Determines whether or not the ExtensionsPackage has a web app module
	 *
	 * @return True if the current ExtensionsPackage has a web app module, false
	 *         otherwise
	 */
	public boolean hasWebAppModule() {
		return extensionsPackageDocument.hasWebAppModule();
	}

	/**
	 * Marks the ExtensionsPackage as registered.
	 */
	public void markAsRegistered() {
		extensionsPackageDocument.markAsRegistered();
	}

	/**
	 * Returns the zip of the Extensions package
	 *
	 * @return ContentTransfer
	 */
	public ContentTransfer getExtensionsPackageZip() {
		return extensionsPackageDocument.getExtensionsPackageZip();
	}

	/**
	 * Returns the ExtensionsDefinition (Extensions.json of the Extensions Package) for a given locale
	 *
	 * @param locale
	 *            Target locale
	 * @return ExtensionsDefinition as a String
	 */
	public String getExtensionsPackageDefinition(Locale locale) {

		// Read locale specific file(s) or default/root level file (based on locale)

		String extensionsDefinition = "";

		// The shared folder must be set as a JVM system property; without it the call fails before
		// any path is built or any file is touched.
		String sharedFolder = System.getProperty("icm.shared.folder"); //$NON-NLS-1$
		if (sharedFolder == null) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0593E.MISSING_JVM_SYSTEM_PROPERTY_EXCEPTION", //$NON-NLS-1$
					"icm.shared.folder"); //$NON-NLS-1$
		}

		// get the object store name and construct the package resources folder
		String objectStoreName = designObjectStore.fetchCEObject().get_SymbolicName();
		// For example, shared folder /opt/icm, store symbolic name DOS and package MyPkg give
		// /opt/icm/extensionsPackage/DOS/MyPkg on a system using "/" as separator.
		String extensionsPackageResourcesPath = sharedFolder + File.separator + "extensionsPackage" + File.separator //$NON-NLS-1$
				+ objectStoreName + File.separator + getExtensionsPackageName();

		File extensionsPackageResources = new File(extensionsPackageResourcesPath);
		// A missing package folder yields an empty string rather than an exception, so callers
		// must treat "" as "no definition available".
		if (!extensionsPackageResources.exists()) {
			return extensionsDefinition;
		}

		// Default path, kept when the locale is null or no matching nls folder exists.
		String definitionFilePath = extensionsPackageResourcesPath + File.separator + EXTENSIONS_FILE; // $NON-NLS-1$

		if (locale != null) {
			String language = locale.getLanguage();
			// Java's Locale reports Hebrew with the legacy code iw, so it is mapped to he before
			// building the folder name.
			if (language.equalsIgnoreCase("iw")) {//$NON-NLS-1$
				language = "he";//$NON-NLS-1$
			}
			// The country may be empty, giving a folder such as nls/fr- that is then looked up
			// like any other. Example: Locale fr_CA tries nls/fr-CA, then nls/fr, then the root
			// file.
			String country = locale.getCountry();

			String localeSpecificFolderPath = extensionsPackageResourcesPath + File.separator + "nls" //$NON-NLS-1$
					+ File.separator + language + "-" + country; //$NON-NLS-1$
			File localeSpecificFolder = new File(localeSpecificFolderPath);
			// Only the folder's existence is checked; if the folder exists but has no
			// Extensions.json, the read below fails instead of falling back to a less specific
			// file.
			if (localeSpecificFolder.exists()) {
				definitionFilePath = localeSpecificFolderPath + File.separator + EXTENSIONS_FILE; // $NON-NLS-1$
			} else {
				// Try without country
				localeSpecificFolderPath = extensionsPackageResourcesPath + File.separator + "nls" //$NON-NLS-1$
						+ File.separator + language;
				localeSpecificFolder = new File(localeSpecificFolderPath);
				if (localeSpecificFolder.exists()) {
					definitionFilePath = localeSpecificFolderPath + File.separator + EXTENSIONS_FILE; // $NON-NLS-1$
				}
			}
		}
		File definitionFile = new File(definitionFilePath);

		// Any failure while opening or reading, including a missing Extensions.json in an existing
		// folder, is rethrown as A0771E with the original message.
		// Create an input stream from the file.
		try (FileInputStream fis = new FileInputStream(definitionFile)) {

			// Create a reader to gather input from the stream in UTF-8 format.
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8"); //$NON-NLS-1$

			// Buffer the input to improve performance.
			BufferedReader br = new BufferedReader(isr);

			StringBuffer sb = new StringBuffer();

			String line = null;
			// pick up platform specific line delimiter
			String strEOL = "\r\n"; //$NON-NLS-1$
			// Every line gets "\r\n" on Windows and "\n" elsewhere, regardless of the endings in
			// the file, so the result always ends with a terminator unless the file is empty.
			if (System.getProperty("os.name").indexOf("Win") >= 0) { //$NON-NLS-1$ //$NON-NLS-2$
				strEOL = "\r\n"; //$NON-NLS-1$
			} else {
				strEOL = "\n";//$NON-NLS-1$
			}
			// loop reading each line from the file sb
			while ((line = br.readLine()) != null) {

				sb.append(line + strEOL);
			}
			fis.close();
			isr.close();
			br.close();
			extensionsDefinition = sb.toString();
			return extensionsDefinition;

		} catch (Exception e) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0771E.EXTENSIONS_PACKAGES_RETRIEVAL_EXCEPTION", e, //$NON-NLS-1$
					new Object[] { e.getLocalizedMessage() });
		}
	}
}
