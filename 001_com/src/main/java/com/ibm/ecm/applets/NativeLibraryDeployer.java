/*
 * Copies every entry of a JAR, opened from the codebase URL, into a directory under
 * java.io.tmpdir, optionally in a platform subfolder. The copy is skipped when the JAR manifest's
 * Implementation-Version matches the manifest saved by the last deploy. deployNativeLibrary
 * serializes the work twice: first a static monitor for threads in this JVM, then an exclusive
 * file lock in the target directory for other processes. The saved manifest is written only after
 * all entries are copied. A call that throws earlier leaves the old manifest, so the next call
 * still sees a mismatch. The platform is read on each call, so setPlatform must precede deploy and
 * getDllPath.
 */
package com.ibm.ecm.applets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class NativeLibraryDeployer {

	/**
	 * Shared by every instance. FileChannel.lock throws OverlappingFileLockException when this JVM
	 * already holds an overlapping lock, so threads must be queued here before they reach the file
	 * lock.
	 */
	private static final Object GET_LOCK_SYNCH = new Object();

	/**
	 * The JAR name is appended without a separator, so a codebase of ".../applets/" with
	 * "native.jar" gives "jar:.../applets/native.jar!/". The codebase string must end with its own
	 * slash.
	 */
	URL codebase;
	/**
	 * A null or empty platform puts files directly in the temp directory.
	 */
	String platform = null;
	
	public NativeLibraryDeployer(URL codebase) {
		this.codebase = codebase;
	}
	
	public String getPlatform() {
		return platform;
	}
	
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	
	/**
	 * Opens or creates NativeLibraryDeployer.lock in destPath and blocks until an exclusive lock
	 * is granted. The caller must release the lock and close its channel, which
	 * deployNativeLibrary does in its finally block.
	 */
	private FileLock getLock(String destPath) throws FileNotFoundException, IOException {
		final String methodName = "getLock";
		AppletLogger.logEntry(this, methodName);

		FileLock fileLock = null;
		
		String lockPath = destPath + (destPath.endsWith(File.separator) ? "" : File.separator)+ "NativeLibraryDeployer.lock";
		File lockFile = new File(lockPath);
		FileChannel lockChannel = new RandomAccessFile(lockFile, "rw").getChannel();
		fileLock = lockChannel.lock();
		
		AppletLogger.logExit(this, methodName);
		return fileLock;
	}
	
	public void deployNativeLibrary( String nativeLibName ) throws Exception {

		final String methodName = "deployNativeLibrary";
		AppletLogger.logEntry(this, methodName);

		synchronized (GET_LOCK_SYNCH) {
			AppletLogger.logDebug(this,methodName, "ENTER THREAD SYNCHRONIZED BLOCK");

			// Computing the directory also creates it, so the lock file can be created inside it.
			String destPath = getLibExt();
			FileLock lock = getLock(destPath);
			try {
			AppletLogger.logDebug(this,methodName, "ENTER FILESYSTEM SYNCHRONIZED BLOCK");

			if (isDifferentVersion(nativeLibName)){
				AppletLogger.logWarning(this,methodName, "Deploying native library: " + nativeLibName);
	
				//Create META-INF directory in the deployment directory
				String metaInfPath = destPath + (destPath.endsWith(File.separator) ? "" : File.separator) +"META-INF";
				File miFile = new File(metaInfPath);
				// A META-INF file entry then has a parent directory. Other nested entries rely on
				// their directory entry coming first, because mkdir creates only one level.
				if (!miFile.exists()) miFile.mkdirs();

				//Reading native JAR file from the codebase
				URL jarURL = new URL( "jar:"+codebase.toString()+nativeLibName+"!/");
				JarURLConnection jarLib = (JarURLConnection)jarURL.openConnection();
				JarFile jarLibFile = jarLib.getJarFile();
				Enumeration enuJarEntries = jarLibFile.entries();
	
				//Reading entries of the native JAR file and write them to the deployment directory
				File destDir = new File(destPath);
				while(enuJarEntries.hasMoreElements()){
					JarEntry jeOneFile = (JarEntry)enuJarEntries.nextElement();
					File flOneFile = new File(destPath + (destPath.endsWith(File.separator) ? "" : File.separator) + jeOneFile.toString());
					// Canonical paths resolve ".." segments, so an entry such as "../x" lands
					// outside destDir and is skipped rather than written.
					if (!isInsideDirectory(destDir, flOneFile)) {
						AppletLogger.logWarning(this,methodName, "Skipping JAR entry outside of deployment directory: " + jeOneFile.toString());
						continue;
					}
					if(jeOneFile.isDirectory()){
						if (!flOneFile.exists()) flOneFile.mkdir();
					}
					else{
						CheckedInputStream cisOneFile = new CheckedInputStream(jarLibFile.getInputStream(jeOneFile), new CRC32());
						FileOutputStream fos = null;
						try{
							fos = new FileOutputStream(flOneFile);
							int bufsize = 4096;
							byte[]buf = new byte[bufsize];
							// A zero-size entry skips the loop and leaves an empty file.
							int fsize = (int)jeOneFile.getSize();
							while(fsize>0){
								int numRead;
								// Each read requests at most min(remaining, 4096) bytes. A
								// 10000-byte entry requests 4096, 4096 and then 1808. The
								// remaining count drops by what was actually read.
								if (fsize>bufsize) { numRead = cisOneFile.read(buf, 0, bufsize); }
								else { numRead = cisOneFile.read(buf, 0, fsize); }
								fsize -= numRead;
								fos.write(buf, 0, numRead);
							}
							fos.flush();
							// Closing again in the finally block is then harmless. The finally
							// block still closes both streams if a read or write throws.
							fos.close();    
						}
						catch (FileNotFoundException e) { AppletLogger.logError(NativeLibraryDeployer.class, methodName, e); throw e; }
						finally {
							try { if (fos!=null) fos.close(); }
							finally { cisOneFile.close(); }
						}
					}
					
				}
	
				//Save the JAR's manifest so later runs can compare versions.
				String path = destPath + (destPath.endsWith(File.separator) ? "" : File.separator) + nativeLibName + ".manifest";
				AppletLogger.logWarning(this,methodName, "Updating manifest file in " + path);
				FileOutputStream wManifestFile = new FileOutputStream(path);
				Manifest cManifest = jarLibFile.getManifest();
				// A JAR without a manifest leaves an empty saved file. Its version reads as null,
				// so every later call redeploys.
				if (cManifest!=null) cManifest.write(wManifestFile);
				wManifestFile.close();

				AppletLogger.logWarning(this,methodName, "Deploy finished: " + nativeLibName);
			}

			AppletLogger.logDebug(this,methodName, "EXIT FILESYSTEM SYNCHRONIZED BLOCK");
			} finally {
				// The channel is closed even if release throws.
				try { lock.release(); } finally { lock.channel().close(); }
			}
			AppletLogger.logDebug(this,methodName, "EXIT THREAD SYNCHRONIZED BLOCK");
	    }
		
		AppletLogger.logExit(this, methodName);
	    
	}
	
	/**
	 * The separator is appended so a sibling with a shared prefix does not pass. "/tmp/lib2/a"
	 * does not start with "/tmp/lib/".
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) dirPath += File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}
	
	/**
	 * Returns false only when both the JAR and the saved manifest have an Implementation-Version
	 * and the two are equal ignoring case, so "1.2.A" matches "1.2.a". A missing file, manifest or
	 * attribute yields true.
	 */
	private boolean isDifferentVersion( String nativeLibName ) throws IOException{
		final String methodName = "isDifferentVersion";
		String destPath = getLibExt();
	    AppletLogger.logWarning(this,methodName, "Determining if native library is different: " + nativeLibName);

	    boolean differentVersion = true;

	    URL jarURL = new URL("jar:"+codebase.toString()+nativeLibName+"!/");
	    AppletLogger.logWarning(this,methodName, "JAR URL is jar:"+codebase.toString()+nativeLibName+"!/");
	    JarURLConnection jarLib = (JarURLConnection)jarURL.openConnection();  
	    JarFile jarLibFile = jarLib.getJarFile();

	    //get current manifest
	    Manifest cManifest = jarLibFile.getManifest();
	    Attributes cAttr = (cManifest!=null) ? cManifest.getMainAttributes() : null;
	    String cVersion = (cAttr!=null) ? cAttr.getValue("Implementation-Version") : null; 
	    AppletLogger.logWarning(this,methodName, "Jar's implementation version is " + cVersion);

	    //get old manifest
	    FileInputStream oManifestFile = null;
	    // This path is built with file.separator and no end check, so a destPath ending in a
	    // separator gets a doubled separator.
	    String pathOfOldManifest = destPath + System.getProperty("file.separator") + nativeLibName + ".manifest";
	    try{
	        oManifestFile = new FileInputStream(pathOfOldManifest);
	    }
	    catch(FileNotFoundException fnfe){
	    	AppletLogger.logWarning(this,methodName, "Manifest file not found.  Assuming different version.");
	        differentVersion = true;
	    }
	    if ( oManifestFile!=null){
	        Manifest oManifest = new Manifest(oManifestFile);
	        Attributes oAttr = oManifest.getMainAttributes();
	        String oVersion = oAttr.getValue("Implementation-Version");
		    AppletLogger.logWarning(this,methodName, "Deployed implementation version is " + oVersion);
			if (oVersion!=null && cVersion!=null && oVersion.compareToIgnoreCase(cVersion)==0)
	            differentVersion = false;				
	        oManifestFile.close();
	    }
	    return differentVersion;

	}
	
	/**
	 * With tmpdir "/tmp" and platform "win64" this returns "/tmp/win64/". mkdir creates only the
	 * last level, which is enough because tmpdir already exists.
	 */
	private final String getLibExt(){
		final String methodName = "getLibExt";
		AppletLogger.logEntry(this, methodName);
		String libExt = System.getProperty("java.io.tmpdir");
		if (platform!=null && platform.length()>0) {
			AppletLogger.logDebug(this, methodName, "Adding platform " + platform + " to java.io.tmpdir path.");
			if (!libExt.endsWith(File.separator)) libExt += File.separator;
			libExt += platform + File.separator;
		}
		File libExtDir = new File(libExt);
		if(!libExtDir.exists()) libExtDir.mkdir();
		AppletLogger.logExit(this, methodName, libExt);
		return( libExt );
	}

	/**
	 * Returns the same directory that deployNativeLibrary writes to, creating it if it is missing.
	 */
	public final String getDllPath(){
		return( getLibExt() );
	}
	
}
