package com.ibm.mm.viewer.applets;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.CMBDocument;
import com.ibm.mm.viewer.CMBDocumentEngineException;
import com.ibm.mm.viewer.CMBStreamingDocServicesCallbacks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

class PStreamingDocServicesCallbacks extends CMBStreamingDocServicesCallbacks
        implements Serializable {

    CMBDocumentViewerApplet applet;

    public PStreamingDocServicesCallbacks(CMBDocumentViewerApplet applet) {
        this.applet = applet;
    }

    // ==========================
    // CMStreamingDocCallbacks
    // ==========================

    /**
     * Returns the form as an InputStream.
     * 
     * @param document
     *            The CMBdocument requesting the form.
     * @param formName
     *            The name of the form being requested.
     * @return InputStream Presents the form as an InputStream.
     */
    public InputStream getForm(CMBDocument document, String formName) {
        String methodName = "getForm";
        PDocumentInfo docInfo = (PDocumentInfo) applet
                .getStreamingDocServices().getItemHandle(document);

        if (docInfo == null)
            return null;
        try {
            URL formURL = new URL(applet.getCodeBase(),
                    docInfo.documentResourceUrlPrefix + formName);
            try {
                URLConnection urlConn = formURL.openConnection();
                InputStream formStream;

                if (urlConn == null) { // If no connection
                    formStream = new ByteArrayInputStream(new byte[0]);
                } else { // If connection
                    formStream = urlConn.getInputStream();
                }

                return formStream;

            } catch (IOException e) {
                ViewerLogger.logError(this, methodName, e);
            }

        } catch (MalformedURLException e) {
            ViewerLogger.logError(this, methodName, e);
        }

        return null;
    }

    /**
     * This should return true if the user is allowed to print from this
     * document.
     * 
     * @param document
     *            The document object
     * @return boolean True if the document can be printed
     */
    public boolean getPrintPrivilege(CMBDocument document) {
        PDocumentInfo docInfo = (PDocumentInfo) applet
                .getStreamingDocServices().getItemHandle(document);

        if (docInfo == null)
            return true;
        return docInfo.printPrivilege;
    }

    /**
     * Presents the object at Part as an InputStream. Note that Part is only for
     * MIME formats that document viewers that deal with multiple parts. Viewers
     * like image viewers should not care.
     * 
     * @param document
     *            The document object.
     * @param partNumber
     *            Part of the document being requested.
     * @param outMimeType
     *            Mime Type of this part.
     * @return InputStream Input Stream of the part.
     */
    public InputStream getPart(CMBDocument document, int partNumber,
            StringBuffer outMimeType) {
        String methodName = "getPart";
        PDocumentInfo docInfo = (PDocumentInfo) applet
                .getStreamingDocServices().getItemHandle(document);

        if (docInfo == null)
            return null;
        try {
            URL partURL = new URL(applet.getCodeBase(),
                    docInfo.contentPartUrls[partNumber]);
            try {
                URLConnection urlConn = partURL.openConnection();
                InputStream partStream;

                if (urlConn == null) { // If no connection
                    partStream = new ByteArrayInputStream(new byte[0]);
                } else { // If connection
                    partStream = urlConn.getInputStream();
                }

                return partStream;

            } catch (IOException e) {
                ViewerLogger.logError(this, methodName, e);
            }

        } catch (MalformedURLException e) {
            ViewerLogger.logError(this, methodName, e);
        }

        return null;
    }

    /**
     * Not used in GenericDocViewer
     * 
     * @param document
     *            The document requesting the annotations.
     * @param annotationNumber
     *            The annotation number requested.
     * 
     * @return InputStream The InputStream of the requested annotation.
     */
    public InputStream getAnnotation(CMBDocument document, int annotationNumber) {
        return null;
    }

    /**
     * Not used in GenericDocViewer
     * 
     * @param document
     *            The document requesting the resources.
     * 
     * @return InputStream The resources as an InputStream.
     */
    public InputStream getResources(CMBDocument document) {
        InputStream resourceStream = null;

        if (resourceStream == null)
            resourceStream = new ByteArrayInputStream(new byte[0]);
        return resourceStream;
    }

    /**
     * This method handles remote streaming of the native libraries that are
     * needed by the DocViewerApplet.
     * 
     * To perform local install, this routine will look in the bin directory of
     * the JRE and will compare the Implementation-Version entry found within
     * the manifest of the native library archive with the file of the same
     * name (nativeLibName + ".manifest") to determine whether the library is
     * already deployed.
     * 
     * If the Implementation-Version entry is different, this routine will write
     * the native library and manifest there.
     * 
     * The native library archive (contains DLLs, MANIFEST, etc.) is loaded from
     * the applet's code base and is NOT the JAR for the applet itself.
     * 
     * @param nativeLibName
     *            The Name of the native library archive.
     * @return String The directory the native library is deployed to
     */

    public String deployNativeLibrary(String nativeLibName) {
        String methodName = "deployNativeLibrary";
        if (nativeLibName.equals("cmboutsidein_win.jar")) {
            // if the inso jar manifest exists in the deployed location,
            // delete it together with the manifest of this library
            removeConflictingManifest(nativeLibName, "inso.jar");
        }
        try {
            String destPath = this.getLibExt();
            // continuing on with the new library
            boolean differentVersion = isDifferentVersion(nativeLibName);
            if (differentVersion) {
                trace("Deploying native library: " + nativeLibName);
                URL jarURL = new URL("jar:"
                        + applet.getCodeBase().toString() + nativeLibName + "!/");
                JarURLConnection jarLib = (JarURLConnection) jarURL
                        .openConnection();
                JarFile jarLibFile = jarLib.getJarFile();
                Enumeration enuJarEntries = jarLibFile.entries();
                int fileIndex = 0;
                while (enuJarEntries.hasMoreElements()) {
                    JarEntry jeOneFile = (JarEntry) enuJarEntries.nextElement();
                    File flOneFile = new File(destPath
                            + System.getProperty("file.separator")
                            + jeOneFile.toString());
                    if (!isInsideDirectory(new File(destPath), flOneFile))
                        throw new IOException(
                                "Invalid entry in native library archive: "
                                        + jeOneFile.getName());
                    if (jeOneFile.isDirectory()) {
                        if (!flOneFile.exists())
                            flOneFile.mkdir();
                    } else {
                        fileIndex++;

                        CheckedInputStream cisOneFile = new CheckedInputStream(
                                jarLibFile.getInputStream(jeOneFile),
                                new CRC32());
                        try {
                            FileOutputStream fos = new FileOutputStream(
                                    flOneFile);
                            try {
                                int bufsize = 1024 * 4;
                                byte[] buf = new byte[bufsize];
                                int numRead = 0;
                                int fsize = (int) jeOneFile.getSize();
                                while (fsize > 0) {
                                    if (fsize > bufsize)
                                        numRead = cisOneFile.read(buf, 0, bufsize);
                                    else
                                        numRead = cisOneFile.read(buf, 0, fsize);
                                    fsize -= numRead;
                                    fos.write(buf, 0, numRead);
                                }
                                fos.flush();
                            } finally {
                                fos.close();
                            }
                        } catch (FileNotFoundException fnfe) {
                        } finally {
                            cisOneFile.close();
                        }
                    }
                }
                FileOutputStream wManifestFile = new FileOutputStream(destPath
                        + System.getProperty("file.separator") + nativeLibName
                        + ".manifest");
                trace("Updating manifest file in " + destPath
                        + System.getProperty("file.separator") + nativeLibName
                        + ".manifest");
                try {
                    Manifest cManifest = jarLibFile.getManifest();
                    if (cManifest != null)
                        cManifest.write(wManifestFile);
                } finally {
                    wManifestFile.close();
                }
                trace("Deploy finished: " + nativeLibName);
            }
            return destPath;
        } catch (Exception e) {
            ViewerLogger.logError(this, methodName, e);
            throw new CMBDocumentEngineException(e.getMessage());
        }
    }

    // If the manifest of the old library exists, this method deletes it and
    // the manifest of the new library, so that the new library will be
    // redeployed.
    void removeConflictingManifest(String nativeLibName, String oldNativeLibName) {
        String destPath = this.getLibExt();
        String oldManifestName = destPath
                + System.getProperty("file.separator") + oldNativeLibName
                + ".manifest";
        String newManifestName = destPath
                + System.getProperty("file.separator") + nativeLibName
                + ".manifest";
        File oldManifestFile = new File(oldManifestName);
        if (oldManifestFile.exists()) {
            boolean isDeleted = new File(oldManifestName).delete();
            trace("conflicting manifest file: " + oldManifestName
                    + " was deleted: " + isDeleted);
            isDeleted = new File(newManifestName).delete();
            trace("manifest file: " + newManifestName + " was deleted : "
                    + isDeleted);
        }
    }

    private boolean isDifferentVersion(String nativeLibName) throws IOException {
        String destPath = this.getLibExt();
        trace("Determining if native library is different: " + nativeLibName);
        URL jarURL = new URL("jar:"
                + applet.getCodeBase().toString() + nativeLibName + "!/");
        trace("JAR URL is jar:" + applet.getCodeBase().toString()
                + nativeLibName + "!/");
        JarURLConnection jarLib = (JarURLConnection) jarURL.openConnection();
        JarFile jarLibFile = jarLib.getJarFile();
        boolean differentVersion = true;
        Manifest cManifest = jarLibFile.getManifest();
        Attributes cAttr = cManifest.getMainAttributes();
        String cVersion = cAttr.getValue("Implementation-Version");
        trace("Jar to deploy: implementation version is " + cVersion);
        FileInputStream oManifestFile = null;
        try {
            String currentManifestFile = destPath
                    + System.getProperty("file.separator") + nativeLibName
                    + ".manifest";
            trace("current manifest file to compare to: "
                    + currentManifestFile);
            oManifestFile = new FileInputStream(currentManifestFile);
        } catch (FileNotFoundException fnfe) {
            trace("Manifest file not found.  Assuming different version.");
            differentVersion = true;
        }
        if (oManifestFile != null) {
            try {
                Manifest oManifest = new Manifest(oManifestFile);
                Attributes oAttr = oManifest.getMainAttributes();
                String oVersion = oAttr.getValue("Implementation-Version");
                trace("Deployed implementation version is " + oVersion);
                if (oVersion != null
                        && oVersion.compareToIgnoreCase(cVersion) == 0) {
                    // The version numbers are the same.
                    differentVersion = false;
                }
            } finally {
                oManifestFile.close();
            }
        }
        return differentVersion;
    }

    private static boolean isInsideDirectory(File base, File file)
            throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath
                : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    private String getLibExt() {
        String libExt = System.getProperty("java.home")
                + System.getProperty("file.separator") + "bin"
                + System.getProperty("file.separator");
        File libExtDir = new File(libExt);
        if (!libExtDir.exists())
            libExtDir.mkdir();
        return libExt;
    }

    public boolean traceEnabled() {
        return false;
    }

    public void trace(String message) {
        System.out.println("PStreamingDocServicesCallbacks.trace -- " + message);
    }
}
