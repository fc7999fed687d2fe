package com.ibm.casemgmt.api.admin;

import com.filenet.api.core.ContentTransfer;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.designos.WidgetsPackageDocument;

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
 * Manages external team extensions application definition resources, including widget JAR files and various
 * other item definition resources, that are added to IBM Case Manager solutions.
 * <p>
 * 
 * These widgets definition resources are stored in a widgets package document whose content transfer object is a
 * ZIP archive file.
 * </p>
 */
public final class WidgetsPackage
{

    /**
     * The wrapped document. Every getter, remove and markAsRegistered delegates to it, so this
     * class keeps no package state of its own.
     */
    private final WidgetsPackageDocument widgetsPackageDocument;

    /**
     * Used only to read the object store's symbolic name, which names a level of the shared-folder
     * path in getWidgetsPackageDefinition.
     */
    private final ObjectStoreReference designObjectStore;

    /**
     * File name looked up at the package folder root and inside each nls locale folder.
     */
    private final String CATALOG_FILE = "Catalog.json";

    /**
     * Widget package constructor that creates a {@link WidgetsPackage} object from a {@link WidgetsPackageDocument}
     * object.
     * 
     * @param designObjectStore
     *            The design object store where the widget package is located.
     * @param widgetsPackageDocument
     *            The {@link WidgetsPackageDocument} to be encapsulated.
     */
    private WidgetsPackage(ObjectStoreReference designObjectStore, WidgetsPackageDocument widgetsPackageDocument)
    {
        // The constructor is private. Instances come only from the factory methods, which pass a
        // document they have just created or fetched.
        this.widgetsPackageDocument = widgetsPackageDocument;
        this.designObjectStore = designObjectStore;

    }

    /**
     * Creates a WidgetsPackage.
     * <p>
     * This method creates a widget package object of the specified package name, version number, and a description.
     * </p>
     * 
     * @param designObjectStore
     *            An object store reference for the Content Engine design object store where the added widget is to be
     *            stored.
     * @param widgetsPackageName
     *            The name of the widget package that is to be stored.
     * @param versionNumber
     *            A version number for the widget package.
     * @param description
     *            A description of the widget package.
     * @param packageZip
     *            The ZIP file for the widget package.
     * @param includesWebAppModule
     *            A flag that indicates whether the package includes a web application module.
     * @return The newly created WidgetsPackage object.
     */
    public static WidgetsPackage createWidgetsPackage(ObjectStoreReference designObjectStore, String widgetsPackageName,
            String versionNumber, String description, File packageZip, boolean includesWebAppModule)
    {
        // No existence check is made here. Creating a package whose name is already in use is left
        // to the document layer.
        WidgetsPackageDocument wpd = WidgetsPackageDocument.createWidgetsPackageDocument(designObjectStore,
                widgetsPackageName, versionNumber, description, packageZip, includesWebAppModule);
        return new WidgetsPackage(designObjectStore, wpd);
    }

    /**
     * Gets a widget package entity for a specified widget package.
     * <p>
     * This method retrieves the widget package by its package name.
     * </p>
     * 
     * @param designObjectStore
     *            The object store where the desired widget package object is located.
     * @param widgetsPackageName
     *            The name that is associated with the desired widget package.
     * @return The retrieved widget package entity.
     * @throws CaseManagementException
     *             If the widget package does not exist in the specified object store.
     */
    public static WidgetsPackage fetchWidgetsPackage(ObjectStoreReference designObjectStore, String widgetsPackageName)
    {
        WidgetsPackageDocument wpd = WidgetsPackageDocument.fetchWidgetsPackageDocument(designObjectStore,
                widgetsPackageName);
        // A null document means no package has this name. It becomes a NOT_FOUND exception, so
        // this method never returns a wrapper around null.
        if (wpd == null)
        {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                    "A0589E.WIDGETS_PACKAGE_NOT_FOUND", ErrorCategory.NOT_FOUND,
                    new Object[]
                    { widgetsPackageName });
        }
        return new WidgetsPackage(designObjectStore, wpd);
    }

    /**
     * Removes a widget package.
     * <p>
     * This method removes the definition resources, widgets and external properties files, stored in the widgets
     * package document.
     * </p>
     * 
     * @param designObjectStore
     *            The object store to select a widgets package object.
     * @param widgetsPackageName
     *            The name of the widgets package to remove.
     * @throws CaseManagementException
     *             If the widgets package is not found.
     */
    public static void removeWidgetsPackage(ObjectStoreReference designObjectStore, String widgetsPackageName)
    {
        WidgetsPackageDocument wpd = WidgetsPackageDocument.fetchWidgetsPackageDocument(designObjectStore,
                widgetsPackageName);
        // Fetching first lets an unknown name report NOT_FOUND instead of failing on a null
        // document.
        if (wpd == null)
        {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                    "A0589E.WIDGETS_PACKAGE_NOT_FOUND", ErrorCategory.NOT_FOUND,
                    new Object[]
                    { widgetsPackageName });
        }
        wpd.remove();
    }

    /**
     * Removes this widget package.
     * <p>
     * This method removes the definition resources, widgets and external properties files, stored in the widgets
     * package document.
     * </p>
     */
    public void remove()
    {
        widgetsPackageDocument.remove();
    }

    /**
     * Updates the widget package configuration.
     * <p>
     * Updates the version number, description, and the contents of the widget package file.
     * </p>
     * @param designObjectStore
     *            The designObjectStore where the updated widget package object is located.
     * @param widgetsPackageName
     *            The name that is associated with the widgets package to update.
     * @param versionNumber
     *            A version number for the widgets package.
     * @param description
     *            A description of the widgets package.
     * @param packageZip
     *            The ZIP file for the widgets package.
     * @param includesWebAppModule
     *            A flag that indicates whether the package includes a web application module.
     * @throws FileNotFoundException
     *             If the package ZIP file cannot be found.
     * @throws IOException
     *             If the package ZIP file cannot be read.
     */
    public static void updateWidgetPackage(ObjectStoreReference designObjectStore, String widgetsPackageName,
            String versionNumber, String description, File packageZip, boolean includesWebAppModule)
            throws FileNotFoundException, IOException
    {

        WidgetsPackageDocument wpd = WidgetsPackageDocument.fetchWidgetsPackageDocument(designObjectStore,
                widgetsPackageName);

        if (wpd == null)
        {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                    "A0589E.WIDGETS_PACKAGE_NOT_FOUND", ErrorCategory.NOT_FOUND,
                    new Object[]
                    { widgetsPackageName });
        }
        // The update is applied to the stored document in place. No wrapper is created or
        // returned.
        wpd.update(versionNumber, description, packageZip, includesWebAppModule);
    }

    /**
     * Gets all the widget packages in the specified object store.
     * 
     * @param designObjectStore
     *            The target object store to retrieve all the widgets package objects.
     * @return A list of WidgetsPackage entities, empty if no widget packages exist in the object store.
     */
    public static List<WidgetsPackage> fetchAllPackages(ObjectStoreReference designObjectStore)
    {
        // Never null. It is empty when the store holds no packages, and it keeps the order the
        // document layer returns.
        List<WidgetsPackage> packagesList = new ArrayList<WidgetsPackage>();
        List<WidgetsPackageDocument> wpdl = WidgetsPackageDocument.fetchAllPackages(designObjectStore);
        for (WidgetsPackageDocument wpd : wpdl)
        {
            packagesList.add(new WidgetsPackage(designObjectStore, wpd));
        }
        return packagesList;
    }

    /**
     * Gets the package name associated with this widgets package entity.
     * 
     * @return The package name.
     */
    public String getWidgetPackageName()
    {
        return widgetsPackageDocument.getWidgetPackageName();
    }

    /**
     * Gets the version number associated with this widgets package entity.
     * 
     * @return The version number.
     */
    public String getVersionNumber()
    {
        return widgetsPackageDocument.getVersionNumber();
    }

    /**
     * Gets the description associated with this widgets package entity.
     * 
     * @return The description.
     */
    public String getDescription()
    {
        return widgetsPackageDocument.getDescription();
    }

    /**
     * Gets the widgets package definition resources content for this widget package document without a locale.
     * <p>
     * This formatted string contains the content of the Catalog.json file that matches no language or country.
     * </p>
     * 
     * @return The widget definition.
     */
    public String getWidgetsPackageDefinition()
    {
        // A null locale selects the Catalog.json at the package folder root.
        return this.getWidgetsPackageDefinition(null);
    }

    /**
     * Gets the internal widgets package document object.
     * 
     * @return The WidgetsPackageDocument that is associated with this WidgetsPackage.
     */
    public WidgetsPackageDocument getWidgetsPackageDocument()
    {
        return this.widgetsPackageDocument;
    }

    /**
     * Gets the flag value that indicates whether the widget package has been previously registered.
     * 
     * @return True if the package has been previously registered, and false otherwise.
     */
    public boolean isRegistered()
    {
        return widgetsPackageDocument.isRegistered();
    }

    /**
     * Gets the hasWebAppModule setting of this widgets package entity.
     * 
     * @return {True}, if this package has a web application module configuration. Otherwise, {false}.
     */
    public boolean hasWebAppModule()
    {
        return widgetsPackageDocument.hasWebAppModule();
    }

    /**
     * Marks the Widgets Package as registered.
     */
    public void markAsRegistered()
    {
        widgetsPackageDocument.markAsRegistered();
    }

    /**
     * Gets the content transfer object that represents the widget package ZIP file.
     * <p>
     * The returned object can in turn be used to access the associated ZIP file as a stream.
     * </p>
     * 
     * @return The widget package ZIP content.
     */
    public ContentTransfer getWidgetsPackageZip()
    {
        return widgetsPackageDocument.getWidgetsPackageZip();
    }

    /**
     * Gets the definition resources content for this widget package document.
     * <p>
     * This formatted string contains the content of Catalog.json, read from the shared folder.
     * </p>
     * 
     * @param locale
     *            An optional locale. If null, or if no folder exists for the locale, the Catalog.json file that
     *            matches no lanuage or country is returned.
     * @return The widget definition, or an empty string if the package resources folder does not exist.
     */
    public String getWidgetsPackageDefinition(java.util.Locale locale)
    {
        // Returned unchanged when the package folder is absent. An empty string therefore means
        // "no resources on disk", not an empty catalog.
        String widgetsDefinition = "";
        // The shared folder must be given as a JVM system property. If it is absent, an exception
        // is raised rather than an empty result.
        String sharedFolder = System.getProperty("icm.shared.folder");

        if (sharedFolder == null)
        {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                    "A0593E.MISSING_JVM_SYSTEM_PROPERTY_EXCEPTION", "icm.shared.folder");
        }

        // Construct a path to the widget package Catalog.json metdata file.
        // The path to the file changes, depending on the user's locale.
        String objectStoreName = designObjectStore.fetchCEObject().get_SymbolicName();
        // Example: shared folder /opt/icm, store DOS, package MyPkg gives
        // /opt/icm/widgetsPackage/DOS/MyPkg.
        String widgetPackageResourcesPath = sharedFolder + File.separator + "widgetsPackage" + File.separator
                + objectStoreName + File.separator + getWidgetPackageName();
        File widgetPackageResources = new File(widgetPackageResourcesPath);
        if (!widgetPackageResources.exists())
        {
            return widgetsDefinition;
        }

        // The default that is kept when the locale is null or when neither nls folder exists.
        String definitionFilePath = widgetPackageResourcesPath + File.separator + CATALOG_FILE;
        if (locale != null)
        {
            // Use an ISO Language Code.
            String language = locale.getLanguage();
            // Locale.getLanguage() can report Hebrew as the legacy code "iw", while the nls
            // folders use "he".
            if (language.equalsIgnoreCase("iw"))
            {
                language = "he";
            }
            // Use an ISO Country Code.
            String country = locale.getCountry();
            // Language and country are joined with a hyphen, not an underscore. Example: fr_CA
            // gives nls/fr-CA. With an empty country the name ends in "fr-", which normally does
            // not exist and falls through to the language-only folder.
            String localeSpecificFolderPath = widgetPackageResourcesPath + File.separator + "nls" + File.separator
                    + language + "-" + country;

            File localeSpecificFolder = new File(localeSpecificFolderPath);
            // Only the folder's existence is checked. If the folder exists without a Catalog.json,
            // the read below fails and raises the retrieval exception.
            if (localeSpecificFolder.exists())
            {
                definitionFilePath = localeSpecificFolderPath + File.separator + CATALOG_FILE;
            }
            else
            {
                // Second choice is the language-only folder, e.g. nls/fr. If that is missing too,
                // the root Catalog.json stays selected.
                localeSpecificFolderPath = widgetPackageResourcesPath + File.separator + "nls" + File.separator
                        + language;
                localeSpecificFolder = new File(localeSpecificFolderPath);
                if (localeSpecificFolder.exists())
                {
                    definitionFilePath = localeSpecificFolderPath + File.separator + CATALOG_FILE;
                }
            }
        }

        File definitionFile = new File(definitionFilePath);
        BufferedReader br = null;
        InputStreamReader isr = null;
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(definitionFile);
            // Decoded as UTF-8 whatever the platform default charset is.
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            StringBuffer sb = new StringBuffer();
            String line;
            String strEOL = "\r\n";
            // readLine strips the file's own terminators (\n, \r or \r\n). Every line, including
            // the last, is rewritten with \r\n on Windows and \n elsewhere.
            if (System.getProperty("os.name").indexOf("Win") >= 0)
            {
                strEOL = "\r\n";
            }
            else
            { // Unix or Linux or Mac OS.
                strEOL = "\n";
            }

            while ((line = br.readLine()) != null)
            {
                sb.append(line + strEOL);
            }
            fis.close();
            isr.close();
            br.close();
            widgetsDefinition = sb.toString();
        }
        catch (Exception e)
        {
            // Any failure, including a missing Catalog.json, is wrapped in the retrieval exception
            // with the cause's localized message.
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                    "A0594E.WIDGETS_PACKAGES_RETRIEVAL_EXCEPTION", e, new Object[]
                    { e.getLocalizedMessage() });
        }
        return widgetsDefinition;
    }
}
