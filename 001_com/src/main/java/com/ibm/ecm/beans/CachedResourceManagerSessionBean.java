/*
 * Keeps a per-session cache of files: addResource takes over a caller's file, moves or copies it
 * into a private temp directory, encrypts it with an AES key made for this bean, and returns a
 * random id. getCachedResource turns that id back into a decrypting stream, together with the
 * stored name, type and length. The transient state (directory, map, key, TTL thread) is built
 * lazily by init at the start of each public call and torn down by cleanup when the bean leaves
 * the session. Entries are evicted oldest-access-first once the map holds more than 100, and by a
 * background thread once idle for over 2 hours.
 */
package com.ibm.ecm.beans;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class CachedResourceManagerSessionBean implements Serializable, HttpSessionBindingListener {
	// keep in session
	public static final String SESSION_KEY_NAME = "CachedResourceManagerSessionBean";

	private static final long serialVersionUID = 1L;

	private static final String TEMP_FILE_PREFIX = "crmsb";

	private static final String TEMP_FILE_SUFFIX = ".tmp";

	// Default max number of cache entries
	private static final long DEFAULT_MAX_CACHE_SIZE = 100;

	// Default max entries removed for LRU cache algorithm
	private static final long DEFAULT_LRU_MAX_REMOVE = 10;

	// Default TTL expiry time in millis (2 hours = 7200000 millis)
	private static final long DEFAULT_CACHE_TTL_MILLIS = 7200000;

	// Default TTL check interval, 1/2 hour
	private static final long DEFAULT_CACHE_TTL_CHECK_INTERVAL_MILLIS = 1800000;

	// Default encryption enabled/disabled
	private static final boolean DEFAULT_ENCRYPTION_ENABLED = true;

	/**
	 * Prefix of the per-bean temp directory that init creates through
	 * FileUtil.createTempDirectory.
	 */
	private static final String TEMP_DIR_PREFIX = "CachedResourceManager";

	// Deleted on JVM Shutdown
	private static final ArrayList<File> createdTempDirectory = new ArrayList<File>();
	static {
		// Safety net for directories whose cleanup never ran or failed to delete them: cleanup
		// takes a directory off the static list only after deleting it, so whatever remains is
		// removed here. Each failure is swallowed so one bad directory does not stop the rest.
		Runtime.getRuntime().addShutdownHook(new Thread()
	    {
	      public void run() {
	        int iterator = 0;
	        // Same lock that init and cleanup use when they add to or remove from the list from
	        // request threads.
	        synchronized (createdTempDirectory) {
	        for(iterator = 0; iterator < createdTempDirectory.size(); iterator++) {
	        	File tempDirectory = createdTempDirectory.get(iterator);
	        	if(tempDirectory != null && tempDirectory.exists()) {
	        		try {
	        			delete(tempDirectory);
	        		} catch (Throwable t) {
	        			// Intentionaly ignore
	        		}
	        	}
	        }
	        }
	      }
	      
	      // Depth-first: children go before their parent because File.delete fails on a non-empty
	      // directory. Anything that still exists after a failed delete is left to deleteOnExit.
	      private void delete(File f) {
	    	  File[] listFiles = f.listFiles();
	    	  if(listFiles != null) {
	    		  for(File c : listFiles) {
	    			  if(c.isDirectory()) {
	    				  delete(c);
	    			  } else {
	    				  boolean deleted = c.delete();
	    				  if(!deleted && c.exists()) {
	    					  c.deleteOnExit();
	    				  }
	    			  }
	    		  }
	    	  }
	    	  boolean deleted = f.delete();
	    	  if(!deleted && f.exists()) {
	    		  f.deleteOnExit();
	    	  }
	      }
	    });
	}

	// Synchronized on the session so that only one bean is created per session
	public static CachedResourceManagerSessionBean getFromSession(HttpSession session) throws Exception {
		// Without this lock, two concurrent first requests could each build a bean, each with its
		// own temp directory and TTL thread, and one would replace the other in the session.
		synchronized (session) {
			CachedResourceManagerSessionBean cachedResourceManagerSessionBean = (CachedResourceManagerSessionBean)session.getAttribute(SESSION_KEY_NAME);
			if(cachedResourceManagerSessionBean == null) {
				cachedResourceManagerSessionBean = new CachedResourceManagerSessionBean(session);
				session.setAttribute(SESSION_KEY_NAME, cachedResourceManagerSessionBean);
			}
			return cachedResourceManagerSessionBean;
		}
	}
	
	/**
	 * request.getSession() creates a session if there is none. The file is handed over as in
	 * addResource, and the return value is the cache id.
	 */
	public static String addContentToCache(HttpServletRequest request, File content, String mimeType, String fileName) throws Exception {
		return getFromSession(request.getSession()).addResource(request.getSession(), content, mimeType, fileName);
	}

	/**
	 * All transient fields are null after deserialization. init treats a null tempDirectory as
	 * "not initialized" and rebuilds every field together, so earlier entries are not carried
	 * over.
	 */
	private transient File tempDirectory = null;
	
	private transient ConcurrentHashMap<String, ResourceCacheEntry> cacheMap = null;
	
	private transient TTLCheckWorkerThread ttlCheckThread = null;
	
	private transient Key encryptionKey = null;
	
	protected transient Logger.LoggingContext loggingContext;
	
	/**
	 * Ordered by last-access time, oldest first; checkLRU sorts on this.
	 */
	private static class ResourceCacheEntry implements Comparable<ResourceCacheEntry>{
		private File resourceTempFile = null;
		private String mimeType = null;
		private String fileName = null;
		private Long timeStamp;
		private Long fileLength;
		public ResourceCacheEntry(File resourceTempFile, String mimeType, String fileName, Long fileLength) {
			this.resourceTempFile = resourceTempFile;
			this.mimeType = mimeType;
			this.fileName = fileName;
			this.fileLength = fileLength;
			// A new entry counts as just accessed.
			resetTimeStamp();
		}
		
		public File getResourceTempFile() {
			return resourceTempFile;
		}
		
		public String getMimeType() {
			return mimeType;
		}
		
		public String getFileName() {
			return fileName;
		}
		
		/**
		 * Holds the length of the caller's file taken before the move, not the stored file. With
		 * the default GCM encryption, a 1000-byte upload is stored as 1028 bytes (12-byte IV plus
		 * 16-byte tag), yet 1000 is reported.
		 */
		public long getFileLength() {
			return fileLength;
		}
		
		public void resetTimeStamp() {
			timeStamp = System.currentTimeMillis();
		}

		@Override
		public int compareTo(ResourceCacheEntry value) {
			return timeStamp.compareTo(value.timeStamp);
		}

		/**
		 * Idle time since the last access, strictly greater: with the 7200000 ms TTL, an entry
		 * last touched 7200000 ms ago is kept and one touched 7200001 ms ago expires.
		 */
		public boolean isExpired(long ttlExpiry) {
			return System.currentTimeMillis() - timeStamp > ttlExpiry;
		}
		
		/**
		 * Nulls the reference after deleting, so a second call does nothing. The delete result is
		 * not checked.
		 */
		public void clean() {
			if(resourceTempFile != null) {
				resourceTempFile.delete();
				resourceTempFile = null;
			}
		}
	}
	
	/**
	 * Returned by getCachedResource. The stream it carries is opened there and never closed by
	 * this class, so the reader must close it.
	 */
	public static final class CachedResourceItem {
		private InputStream inputStream = null;
		private String fileName = null;
		private Long fileLength;
		private String cacheId;
		private String mimeType;
		
		public CachedResourceItem(String cacheId, InputStream inputStream, String fileName, long fileLength, String mimeType) {
			this.inputStream = inputStream;
			this.fileName = fileName;
			this.fileLength = fileLength;
			this.cacheId = cacheId;
			this.mimeType = mimeType;
		}
		
		public InputStream getInputStream() {
			return inputStream;
		}
		
		public String getFileName() {
			return fileName;
		}
		
		public long getFileLength() {
			return fileLength;
		}
		
		public String getMimeType() {
			return mimeType;
		}
		
		public String getCacheId() {
			return cacheId;
		}
	}
	
	/**
	 * Wakes every 30 minutes, so an entry can outlive its 2-hour TTL by up to 30 minutes. It works
	 * on a snapshot of the map while holding the bean lock, so it does not overlap other bean
	 * operations. An interrupt during sleep ends the loop.
	 */
	private class TTLCheckWorkerThread extends Thread {
		/**
		 * volatile so a stop set by cleanup on a request thread is seen by this loop.
		 */
		private volatile boolean stopThread = false;
		
		public void stopThread() {
			stopThread = true;
		}
		
		@Override
		public void run() {
			String methodName = "run";
			try {
				while(!stopThread && !isInterrupted()) {
					Thread.sleep(DEFAULT_CACHE_TTL_CHECK_INTERVAL_MILLIS);
					// Same monitor as the synchronized public methods and valueUnbound, so
					// eviction never runs alongside add, get, remove or cleanup.
					synchronized (CachedResourceManagerSessionBean.this) {
					// cleanup may have run while this thread slept or waited for the lock, leaving
					// cacheMap null. An interrupt does not release a thread blocked on a monitor,
					// so this flag is what stops it.
					if(stopThread) {
						break;
					}
					// Check expired entries, iterating over a copy of the entries
					List<Map.Entry<String, ResourceCacheEntry>> entries = new ArrayList<Map.Entry<String, ResourceCacheEntry>>(cacheMap.entrySet());
					// iterate the entries and delete if expired
					
					for(int i=0; i < entries.size(); i++) {
						ResourceCacheEntry entry = entries.get(i).getValue();
						if(entry.isExpired(getTTLExpiry())) {
							// The entry leaves the map before its file is deleted.
							cacheMap.remove(entries.get(i).getKey());
							entry.clean();
						}
					}
					}
				}
			} catch (InterruptedException e) {
				// The interrupt sent by cleanup lands here during sleep and ends the thread.
				Logger.logDebug(this, methodName, loggingContext, "Working thread is interrupted");
			}
		}
	}
	
	private long getMaxCacheEntries() {
		return DEFAULT_MAX_CACHE_SIZE;
	}
	
	private long getTTLExpiry() {
		return DEFAULT_CACHE_TTL_MILLIS;
	}
	
	/**
	 * init always generates a key and cleanup nulls it, so encryption is on exactly while the bean
	 * is initialized.
	 */
	private boolean getEncryptionEnabled() {
		return encryptionKey != null;
	}
	
	/**
	 * Only getFromSession creates beans. A failing init propagates out, after init has cleaned up
	 * its partial state.
	 */
	private CachedResourceManagerSessionBean(HttpSession session) throws Exception {
		init(session);
	}
	
	public void valueBound(HttpSessionBindingEvent event) {
		// Do nothing	
	}

	/**
	 * Called by the container when the attribute is removed or the session ends; stops the thread
	 * and deletes the files.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {	
		String methodName = "valueUnbound";
		Logger.logEntry(this, methodName, loggingContext);
		synchronized (this) {
			cleanup();
		}
		Logger.logExit(this, methodName, loggingContext);
	}

	// the file will be moved to local storage
	// caller must make sure that the file exists and is accessible,
	// this method will take over the file's life cycle
	// and delete the file when it is no longer needed
	public synchronized String addResource(HttpSession session, File content, String mimeType, String fileName) throws Exception {
		String methodName = "addResource";
		Logger.logEntry(this, methodName, loggingContext);
		
		// Rebuilds the transient state if a deserialization or a cleanup cleared it.
		init(session);
		
		// LRU check
		checkLRU();
		
		String cacheId = createCacheId();
		
		// Move file to temp location, by moving it or copying it
		long fileLength = content.length();
		// Takes ownership: afterwards the caller's file is gone, either renamed or copied and then
		// deleted.
		File tempFile = moveOrCopyFile(content);
		cacheMap.put(cacheId, new ResourceCacheEntry(tempFile, mimeType, fileName, fileLength));
		Logger.logDebug(this, methodName, loggingContext, "Temp file created: " + tempFile.getPath());
		Logger.logExit(this, methodName, loggingContext);
		return cacheId;
	}
	
	/**
	 * Returns null for an unknown id, for example one that was evicted, expired, removed or lost
	 * to a reinit. Resetting the timestamp makes a read count as an access for both LRU and TTL.
	 */
	public synchronized CachedResourceItem getCachedResource(HttpSession session, String cacheId) throws Exception {
		String methodName = "getCachedResource";
		Logger.logEntry(this, methodName, loggingContext);
		
		init(session);
		
		CachedResourceItem result = null;
		if(cacheMap.containsKey(cacheId)) {
			ResourceCacheEntry cacheEntry = cacheMap.get(cacheId);
			cacheEntry.resetTimeStamp();
			File tempFile = cacheEntry.getResourceTempFile();
			Logger.logDebug(this, methodName, loggingContext, "Accessing temp file: " + tempFile.getPath());
			if(!getEncryptionEnabled()) {
				result = new CachedResourceItem(cacheId, new FileInputStream(tempFile), cacheEntry.getFileName(), cacheEntry.getFileLength(), cacheEntry.getMimeType());
			} else {
				// The decrypting stream reads the 12-byte IV from the front of the file that
				// moveOrCopyFile wrote.
				result = new CachedResourceItem(cacheId, FileEncryptionUtils.getInputStreamFromEncryptedFile(tempFile, encryptionKey), cacheEntry.getFileName(), cacheEntry.getFileLength(), cacheEntry.getMimeType());
			}
		}
		
		Logger.logExit(this, methodName, loggingContext);
		return result;
	}
	
	/**
	 * An unknown id does nothing. Failures are logged, not thrown.
	 */
	public synchronized void removeResource(HttpSession session, String cacheId) {
		String methodName = "removeResource";
		try {
			init(session);
			if(cacheMap.containsKey(cacheId)) {
				ResourceCacheEntry entry = cacheMap.get(cacheId);
				// Read before clean, which nulls the file reference.
				String tempPath = entry.getResourceTempFile().getPath();
				entry.clean();
				cacheMap.remove(cacheId);
				Logger.logDebug(this, methodName, loggingContext, "Temp file removed: " + tempPath);
			}
		} catch(Exception e) {
			Logger.logError(this, methodName, session, e);
		}
	}

	/**
	 * On failure, cleanup undoes any half-built state and the exception is rethrown, so the next
	 * call starts init over from scratch.
	 */
	private void init(HttpSession session) throws Exception {
		String methodName = "init";
		try {
			if(tempDirectory == null) {
				this.loggingContext = Logger.getLoggingContext(session);
				tempDirectory = FileUtil.createTempDirectory(TEMP_DIR_PREFIX, null);
				synchronized (createdTempDirectory) {
					// Registered so the shutdown hook can delete it if cleanup never does.
					createdTempDirectory.add(tempDirectory);
				}
				Logger.logDebug(this, methodName, loggingContext, "Created temp directory: " + tempDirectory.getPath());
				cacheMap = new ConcurrentHashMap<String, ResourceCacheEntry>();
				
				// encryption key
				encryptionKey = FileEncryptionUtils.generateKey();
				
				// TTL checker thread
				ttlCheckThread = new TTLCheckWorkerThread();
			    // Daemon, so it never keeps the JVM alive.
			    ttlCheckThread.setDaemon(true);
			    ttlCheckThread.start();
			}
		} catch(Exception e) {
			cleanup();
			throw e;
		}
	}
	
	/**
	 * The thread is stopped first so it cannot touch cacheMap after that is nulled. Then the map
	 * and key are dropped and the files deleted.
	 */
	private void cleanup() {
		String methodName = "cleanup";
		Logger.logEntry(this, methodName, loggingContext);
		
		if(ttlCheckThread != null && ttlCheckThread.isAlive()) {
			try {
				// The interrupt breaks the sleep; stopThread covers a thread already past the
				// sleep and waiting for the bean lock.
				ttlCheckThread.interrupt();
			} catch (Throwable t) {
				Logger.logWarning(this, methodName, loggingContext, "Failed to stop LRC thread: " + t.getLocalizedMessage());
			} finally {
				ttlCheckThread.stopThread();
			}
			ttlCheckThread = null;
		}
		if(cacheMap != null) {
			cacheMap.clear();
			cacheMap = null;
		}
		
		encryptionKey = null;
		
		// The directory leaves the static list only if its deletion succeeds. tempDirectory is
		// nulled in any case, so the next init creates a fresh one.
		if(tempDirectory != null && tempDirectory.isDirectory()) {
			File[] listOfFiles = tempDirectory.listFiles();
			for(int i = 0; i < listOfFiles.length; i++) {
				try {
					if(!listOfFiles[i].delete()) {
						Logger.logWarning(this, methodName, loggingContext, "Failed to delete temp file");
					}
				} catch(Throwable t) {
					Logger.logWarning(this, methodName, loggingContext, "Failed to delete temp file: " + t.getLocalizedMessage());
				}
			}
			try {
				if(!tempDirectory.delete()) {
					Logger.logWarning(this, methodName, loggingContext, "Failed to delete temp folder");
				} else {
					synchronized (createdTempDirectory) {
						createdTempDirectory.remove(tempDirectory);
					}
					Logger.logDebug(this, methodName, loggingContext, "Temp directory deleted: " + tempDirectory.getPath());
				}
			} catch (Throwable t) {
				Logger.logWarning(this, methodName, loggingContext, "Failed to delete temp folder: " + t.getLocalizedMessage());
			} finally {
				tempDirectory = null;
			}
		}
		Logger.logExit(this, methodName, loggingContext);
	}
	
	private void checkLRU() {
		long maxCacheEntries = getMaxCacheEntries();
		if(cacheMap.size() > maxCacheEntries) {
			// LRU removal algorithm triggered, working on a copy of the entries sorted by last access
			List<Map.Entry<String, ResourceCacheEntry>> entries = new ArrayList<java.util.Map.Entry<String, ResourceCacheEntry>>(cacheMap.entrySet());
			Collections.sort(entries, new Comparator<Map.Entry<String, ResourceCacheEntry>>() {
				@Override
				public int compare(Map.Entry<String, ResourceCacheEntry> o1, Map.Entry<String, ResourceCacheEntry> o2) {
					return o1.getValue().compareTo(o2.getValue());
				}
			});
			// Example: with 101 entries, 101*4/5 = 80, min(80, 10) = 10, so the 10 oldest go,
			// leaving 91 before the new add. Because the test is >, the map can reach 101: no
			// eviction at 100, and the add makes 101.
			long noToRemove = Math.max(Math.min(cacheMap.size() * 4 / 5, DEFAULT_LRU_MAX_REMOVE), 1);
			for(int i = 0; i < noToRemove; i++) {
				ResourceCacheEntry entry = entries.get(i).getValue();
				cacheMap.remove(entries.get(i).getKey());
				entry.clean();
			}
		}
	}
	
	/**
	 * Rename is tried first. Otherwise the bytes are copied through channels and the source
	 * deleted, so both paths end the same way. With encryption on, the plaintext copy is then
	 * replaced by an encrypted one.
	 */
	private File moveOrCopyFile(File source) throws IOException {
		File dest = createTempFile();
		if(!source.renameTo(dest)) {
			FileChannel inputChannel = null;
			FileChannel outputChannel = null;
			try {
				inputChannel = new FileInputStream(source).getChannel();
				outputChannel = new FileOutputStream(dest).getChannel();
				outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
			} finally {
				inputChannel.close();
				outputChannel.close();
			}
			if(!source.delete() && source.exists()) {
				source.deleteOnExit();
			}
		}
		if(getEncryptionEnabled() && encryptionKey != null) {
			// encrypt
			File tempFile = createTempFile();
			FileEncryptionUtils.encrypt(encryptionKey, dest, tempFile);
			// Delete the non-encrypted file
			boolean deleted = dest.delete();
			if(!deleted && dest.exists()) {
				dest.deleteOnExit();
			}
			dest = tempFile;
		}
		return dest;
	}
	
	/**
	 * Named crmsb*.tmp inside the bean's directory, which cleanup and the shutdown hook remove.
	 */
	private File createTempFile() throws IOException {
          File tempFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX, tempDirectory);
          return tempFile;
	}
	
	/**
	 * Random UUID string, so ids differ across entries and sessions.
	 */
	private static String createCacheId() {
		return UUID.randomUUID().toString();
	}
}
