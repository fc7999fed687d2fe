package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * OCREngineCallback provides OCR engine with helper functions,
 * such as deploying the engine's native library.
 */

public class CMBOCREngineCallback {

    private static final java.lang.String copyright = "Licensed Materials - Property of IBM\n" +
    "\ufffd Copyright IBM Corp.  1998, 2006.  All Rights Reserved.\n"
        + "US Government Users Restricted Rights -\n"
        + "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
        + "Contract with IBM Corporation\n";

    Properties engineProperties;
    
    private static String EXE_PATH_PROPERTY = "OCRENGINE_exePath"; 

    public CMBOCREngineCallback(Properties engineProperties) {
        this.engineProperties = engineProperties;
    }

    /**
     * Returns false here, so unless a subclass overrides this, trace output is never printed.
     */
    public boolean traceEnabled() {
        return false;
    }

    public void trace(String message) {
        if (traceEnabled())
            System.out.println("CMBOCREngineCallback:" + message);
    }

    /**
     * Deploy native library to the bin directory of the Java home with specified library name.
     *
     * @param nativeLibName is name of the native library to be deployed.  
     * @return deployed directory, or null if no executable path is configured. 
     */
    public String deployNativeLibrary(String nativeLibName) {
        final String methodName = "deployNativeLibrary";

        // Without a configured executable path nothing is deployed and the caller gets null rather
        // than an exception.
        String exePath = engineProperties.getProperty(EXE_PATH_PROPERTY, null);
        if (exePath == null) 
            return null;
        
        try {
            // Get the destination lib directory
            String destPath = getNativeLibraryDeployPath();

            // Extraction is skipped when the deployed manifest carries the same
            // Implementation-Version as the jar.
            if(!isVersionDifferent(nativeLibName)){
                return destPath;
            }
            
            // The "!/" suffix addresses the root of the jar, so the connection yields the whole
            // JarFile.
            URL jarURL = new URL("jar:file:///"+ exePath + System.getProperty("file.separator") + nativeLibName + "!/");
            JarURLConnection jarLib = (JarURLConnection) jarURL.openConnection();
            JarFile jarLibFile = jarLib.getJarFile(); 
            Enumeration enuJarEntries = jarLibFile.entries();
            int fileIndex = 0;
            while (enuJarEntries.hasMoreElements()) {
                    JarEntry jeOneFile = (JarEntry) enuJarEntries.nextElement();
                    // Entry names become paths under the deploy directory. Directory entries are
                    // created one level at a time with mkdir, so parents must come first in the
                    // jar.
                    File flOneFile = new File(destPath + System.getProperty("file.separator") + jeOneFile.toString());
                    if (jeOneFile.isDirectory()) {
                        if (!flOneFile.exists()) {
                            flOneFile.mkdir();
                        }
                    } else {
                        fileIndex++;
                        // The entry is read through a CRC32 checksum stream.
                        CheckedInputStream cisOneFile = new CheckedInputStream(jarLibFile.getInputStream(jeOneFile), new CRC32());
                        try {
                            // A destination that cannot be opened for writing is skipped silently,
                            // and the remaining entries are still copied.
                            FileOutputStream fos = new FileOutputStream(flOneFile);
                            int bufsize = 4096;
                            byte buf[] = new byte[bufsize];
                            // Exactly the declared entry size is copied, in chunks of at most 4096
                            // bytes. For example, a 10000-byte entry is read as 4096, 4096 and
                            // 1808 bytes.
                            int fsize = (int)jeOneFile.getSize();
                            while( fsize > 0 ){
                                int numRead;
                                if( fsize > bufsize ){
                                    numRead = cisOneFile.read(buf, 0, bufsize);
                                } else {
                                    numRead = cisOneFile.read(buf, 0, fsize);
                                }

                                fsize = fsize - numRead;
                                fos.write(buf, 0, numRead);
                            }
                            fos.flush();
                            fos.close();
                        }catch(FileNotFoundException e){
                            // do nothing
                        }
                        cisOneFile.close();
                    }
            }

            // create a new manifest in destPath libs directory
            FileOutputStream wManifestFile = new FileOutputStream(destPath + System.getProperty("file.separator") + nativeLibName + ".manifest");
            trace("deployNativeLibrary:Updating manifest file in " + destPath + System.getProperty("file.separator") +  nativeLibName + ".manifest");
            Manifest cManifest = jarLibFile.getManifest();
            // A jar without a manifest still leaves an empty manifest file behind.
            if( cManifest != null ) {
                cManifest.write(wManifestFile);
            }
            wManifestFile.close();

            trace("deployNativeLibrary:Deploy finished of " + nativeLibName + " to " + destPath);
            return destPath;
        } catch (Exception e) {
            ViewerLogger.logError(this, methodName, e);
            // Any failure is logged, then rethrown carrying only the original message.
            throw new CMBDocumentEngineException(e.getMessage());
        }
    }
    
    /**
     * Reports true when the jar's version differs from the manifest saved by the last deployment,
     * or when no saved manifest exists.
     */
    private boolean isVersionDifferent(String nativeLibName)
    throws IOException{

        String exePath = engineProperties.getProperty(EXE_PATH_PROPERTY, null);
        if (exePath == null) 
            return false;
        
        String destPath = getNativeLibraryDeployPath();

        URL jarURL = new URL("jar:file:///"+ exePath +System.getProperty("file.separator")+nativeLibName+"!/");
        JarURLConnection jarLib = (JarURLConnection) jarURL.openConnection();
        JarFile jarLibFile = jarLib.getJarFile(); 

        boolean bDiffVersion = true;
        Manifest cManifest = jarLibFile.getManifest();
        Attributes cAttr = cManifest.getMainAttributes();
        String cVersion = cAttr.getValue("Implementation-Version");

        FileInputStream oManifestFile = null;
        try {
            oManifestFile = new FileInputStream(destPath + System.getProperty("file.separator") + nativeLibName + ".manifest");
        } catch (FileNotFoundException e) {
            // if manifest file in the destination is not found, we will extract jar files.
            bDiffVersion = true;
            return bDiffVersion;
        }
        if( oManifestFile != null ) {
            Manifest oManifest = new Manifest(oManifestFile);
            Attributes oAttr = oManifest.getMainAttributes();
            String oVersion = oAttr.getValue("Implementation-Version");

            // Versions are compared ignoring case.
            if(oVersion.compareToIgnoreCase(cVersion)==0) {
                bDiffVersion = false;
            }
            oManifestFile.close();
        }
        return bDiffVersion;
    }
    
    

    /**
     * The target is the bin directory under java.home. It is created if absent, but only that last
     * level.
     */
    private String getNativeLibraryDeployPath() {
        String binExt = System.getProperty("java.home") + System.getProperty("file.separator") + "bin";

        File binExtDir = new File(binExt);
        if (!binExtDir.exists()) {
            binExtDir.mkdir();
        }
        return binExt;
    }
}
