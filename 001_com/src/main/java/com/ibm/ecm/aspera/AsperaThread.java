/*
 * Stages a document's content to a file at asperaPath on a background thread, for the transfer
 * named by transferId. run first makes sure one shared cleanup timer exists. It then either copies
 * the single content stream with writeContent, skipping startByte leading bytes, or, when content
 * is null, zips the document's content elements with createMultiContentZipFile. While a file is
 * written, the static maps hold its path and open output stream under the transfer id, so other
 * threads can find them. The modification time reports the outcome: one day back after success, or
 * 0 when the nio copy or the zip path catches a failure.
 */
package com.ibm.ecm.aspera;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.Document;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseCancelListener;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class AsperaThread implements Runnable{
	
    /**
     * These fields are captured at construction and read later on the worker thread.
     */
    HttpServletRequest		request;
	HttpServletResponse 	response;
	Document 				document;
	PluginDocumentContent   content;
	P8Connection			connection;
	/**
	 * Number of leading content bytes to drop before writing, as for a ranged request.
	 */
	long					startByte;
	String					asperaPath;
	String					transferId;
    /**
     * Size of each read and write buffer, 32768 bytes.
     */
    int 					bufferSize = 32768;
    
    /**
     * Synchronized maps shared by all instances and keyed by transfer id: this one maps to the
     * staged file path, the next to the stream writing it.
     */
    public static Map<String,String>  downloadFileMap = Collections.synchronizedMap(new HashMap<String,String>());
    public static Map<String,OutputStream> downloadStreamMap = Collections.synchronizedMap(new HashMap<String, OutputStream>());
    /**
     * Created at most once under the AsperaThread.class lock; the task first runs after 1000 ms
     * and then every CHECKING_PERIOD.
     */
    private static Timer timer;
    private static TimerTask tt;
    public static final int CHECKING_PERIOD = 21600000;//6 hours in millisecond
	
	/**
	 * Initialize variables.
	 * 
	 * @param request
	 * @param response
	 */
	public AsperaThread(HttpServletRequest request, HttpServletResponse response, P8Connection connection,
			PluginDocumentContent content, Document document, long startByte, String asperaPath, String transferId){
		this.request = request;
		this.response = response;
		this.connection = connection;
		this.document = document;
		this.content = content;
		this.startByte = startByte;
		this.asperaPath = asperaPath;
		this.transferId = transferId;
	}

	
	public void run() {
		final String methodName = "run";	
		try {
			// Read before branching, although only the zip path uses the list.
			ContentElementList contentElements = document.get_ContentElements();
			//Set Thread to Clean file
			synchronized (AsperaThread.class) {
			// Checking both fields under the class lock keeps concurrent runs from scheduling a
			// second timer.
			if(timer==null || tt==null){
				timer = new Timer();
				tt = new TimerTask() {
					@Override
					public void run() {
						AsperaUtil.cleanupAsperaOutputStreams(request);
					}
				};
				timer.schedule(tt, 1000, CHECKING_PERIOD);
			}
			}
			// A supplied content object means a single stream; null means every content element
			// goes into a zip.
			if (content != null) {
				// retrieve the InputStream for the content
				InputStream contentStream = content.getInputStream();
				// check for null
				if (contentStream == null) {
					throw new Exception("Null InputStream returned during content retrieval.");
				}
				writeContent(request, response, contentStream, startByte, asperaPath.toString());
			} else {
				
				// The zip path takes repositoryId, vsId and version from the request parameters.
				String serverName = request.getParameter("repositoryId");
				String vsID = request.getParameter("vsId");
				String version = request.getParameter("version");
				
				createMultiContentZipFile( request, connection,  serverName,  vsID,  version, document,contentElements);
							
			}
		} catch (Exception ex) {
			// run cannot throw checked exceptions, so failures from either path end up here and
			// are only logged.
			Logger.logError(this, methodName, request, ex);		
		}
	
	}
	
	
	
	/**
	 * Copies contentStream to filePath after dropping startByte bytes. The property
	 * com.ibm.ecm.struts.actions.p8.useNio (default true) selects a channel copy; otherwise a
	 * plain stream copy is used, buffered only when com.ibm.ecm.struts.actions.p8.useBufferedIo is
	 * true (default false).
	 */
	public void writeContent(HttpServletRequest request, HttpServletResponse response, InputStream contentStream, long startByte, String filePath) throws IOException {
		
		
    	final String methodName = "writeContent";
    	 
        // set if using nio
        boolean useNio = Boolean.valueOf(System.getProperty("com.ibm.ecm.struts.actions.p8.useNio", "true"));
        boolean useBufferedIo = Boolean.valueOf(System.getProperty("com.ibm.ecm.struts.actions.p8.useBufferedIo", "false"));
        if (useNio){
	        // read/write using nio
	  
	        OutputStream os = null;
	        ReadableByteChannel in = null;
	        WritableByteChannel out = null;
	        File file = new File(filePath);
	        try {
	        
	        	File fileParent = file.getParentFile();
				// Missing parent folders are created and opened to everyone: the false ownerOnly
				// argument grants read and execute to all users.
				if (!fileParent.exists()) {
					fileParent.mkdirs();
					fileParent.setReadable(true,false);
					fileParent.setExecutable(true,false);
				}
				
				os = new FileOutputStream(file);
				
				// The staged file is likewise made readable by all users.
				file.setReadable(true,false);
				
				// Registered before any byte is copied, so the path and stream stay visible for
				// the whole copy.
				downloadFileMap.put(this.transferId, filePath);
				
	            // Get the input and output channels
	            in = Channels.newChannel(contentStream);
	
	            out = Channels.newChannel(os);
	            //Save to map
	            downloadStreamMap.put(this.transferId, os);
	            ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
	            ByteBuffer bufferTemp = buffer;
	            // Example with startByte 40000: the first read takes up to 32768 bytes and leaves
	            // 7232, then a 7232-byte buffer takes the rest. Subtracting the buffer position
	            // counts only the bytes actually read, and end of input stops the skip early.
	            // startByte here is the parameter, not the field.
	            if(startByte >0){
	            	//Dump the data in InputStream to fit in the Range.
	            	Logger.logDebug(this, methodName, request,"Range is bigger than 0, start read and dump data: "+startByte);
	            	while(startByte>0){
	            		if(startByte<bufferSize){
	            			bufferTemp = ByteBuffer.allocateDirect((int)startByte);
	            		}
	            		int readCount = in.read(bufferTemp);
	            		if (readCount < 0) break;
	            		startByte = startByte - bufferTemp.position();
	            		// Clearing matters because the first skip buffer is the copy buffer
	            		// itself, which must be empty before the copy starts.
	            		bufferTemp.clear();
	            	}
	            }
	            
	            Long writeLength=0L;
	            // The loop keeps going after end of input while bytes remain, so partial channel
	            // writes get finished. After flip the position starts at 0, so the position after
	            // the write is the count written, and compact keeps any unwritten bytes.
	            while (in.read(buffer) != -1 || buffer.position() > 0) {
	                buffer.flip();
	                out.write(buffer);
	                writeLength = writeLength+buffer.position();
	                buffer.compact();
	            }
	            
	
				// The channels are closed before their streams, and the content is closed last.
				if (out != null) out.close();
				if (in != null) in.close();
				if (os != null) os.close();
				content.close();
				// 86400000 ms is one day; the back-dated time marks a completed file, while the
				// catch below sets 0.
				file.setLastModified(System.currentTimeMillis()-86400000);
				Logger.logDebug(this, "writeContent", request,"Write length: "+writeLength); 	 
				Logger.logDebug(this, "writeContent", request,",modify time: "+file.lastModified());
	            
	        } catch (Exception e) {
	        	// Failures are logged, not rethrown, so the caller sees a normal return and only
	        	// the 0 timestamp shows the failure.
	        	if (out != null) out.close();
            	if (in != null) in.close();
            	if (os != null) os.close();
            	content.close();
				Logger.logError(this, methodName, request, e);  
				file.setLastModified(0);
				Logger.logDebug(this, "writeContent", request,",modify time: "+file.lastModified());
	            
			} 
	        
        }else{
        	// not using nio
            OutputStream writeOs = null;
            File file = new File(filePath);
            // This path has no catch: an exception skips the back-dating, leaves the time
            // unchanged and propagates to run, which logs it.
            try {
            	
            	File fileParent = file.getParentFile();
				if (!fileParent.exists()) {
					fileParent.mkdirs();
					fileParent.setReadable(true,false);
					fileParent.setExecutable(true,false);
				}
            	OutputStream os = new FileOutputStream(file);
            	file.setReadable(true,false);
            	// Registered as in the nio branch, so the staged file can be found while being written.
            	downloadFileMap.put(this.transferId, filePath);
            	// The raw file stream is registered, not the buffered wrapper.
            	downloadStreamMap.put(this.transferId, os);
                if (useBufferedIo) {
                    writeOs = new BufferedOutputStream(os);
                } else {
                    writeOs = os;
                }
                // Same skip as in the nio path, subtracting readCount; for example, 40000 becomes
                // 7232 and then 0.
                if(startByte >0){
	            	//Dump the data in InputStream to fit in the Range.
	            	Logger.logDebug(this, methodName, request,"Range is bigger than 0, start read and dump data: "+startByte);
	            	byte[] bufferTemp = new byte[bufferSize];
	            	while(startByte>0){
	            		int readCount=0;
	            		if(startByte<bufferSize){
	            			bufferTemp = new byte[(int)startByte];
	            		}
	            		readCount =  contentStream.read (bufferTemp);
	            		if (readCount < 0) break;
	            		 startByte = startByte - readCount;
	            	}
	            }
                byte[] buffer = new byte[bufferSize];
                int length = 0;
                // Reads until -1; a zero-length read writes nothing and loops again.
                do {
                    length = contentStream.read(buffer);
                    if (length > 0) {
                        writeOs.write(buffer, 0, length);
                    }
                } while (length >= 0);
                // Flushing first puts any buffered bytes in the file before it is back-dated.
                writeOs.flush();
                file.setLastModified(System.currentTimeMillis()-86400000);
            } finally {
                if (contentStream != null) {
                    contentStream.close();
                }
                
                content.close();
                
                if (writeOs != null) {
                    writeOs.close();
                }
            }
        }
    }

	/**
	 * Opens a new deflated entry on zos, switching entry names to UTF-8 first if needed. It
	 * returns true once putArchiveEntry completes, and any failure there is thrown as an
	 * IOException.
	 */
	public boolean addEntryToZipFile(ZipArchiveOutputStream zos, String fileName) throws IOException {
    	boolean noException = false;
    	String zipEntryName = fileName;
    	Logger.logDebug(this, "addEntryToZipFile", request, "Add " + fileName  +"to zip file.");
    	 
    	String encoding = zos.getEncoding();
		// set the encoding to UTF-8 if it is not already
		if (!encoding.equalsIgnoreCase("utf-8")) {
			zos.setEncoding("utf-8");
		}
		// create and set the attributes for the ZipEntry
		ZipArchiveEntry entry = new ZipArchiveEntry(zipEntryName);

		entry.setMethod(ZipArchiveEntry.DEFLATED);
		// put the zip entry on the stream
		zos.putArchiveEntry(entry);
		// if this point is reached, there are no exceptions adding the entry on the stream
		noException = true;
    	
    	return noException;
    }
    
/**
 * Zips all content elements with no cancel listener.
 */
public void createMultiContentZipFile( HttpServletRequest request, P8Connection connection, String repositoryId, String vsId, String version, Document document,ContentElementList contentElementList) throws Exception{
		
	createMultiContentZipFile(request,connection,repositoryId,vsId,version,document,contentElementList,null,null);
}

/**
 * Zips only the listed element indexes, or all of them when the list is null or empty.
 */
public void createMultiContentZipFile( HttpServletRequest request, P8Connection connection, String repositoryId, String vsId, String version, Document document,ContentElementList contentElementList, ArrayList<Integer> elements) throws Exception{
	
	createMultiContentZipFile(request,connection,repositoryId,vsId,version,document,contentElementList,elements,null);
}

/**
 * Writes the selected content elements as entries of one zip file at asperaPath, checking bcl
 * before each element.
 */
public void createMultiContentZipFile( HttpServletRequest request, P8Connection connection, String repositoryId, String vsId, String version, Document document,ContentElementList contentElementList, ArrayList<Integer> elements, BaseCancelListener bcl) throws Exception{
				
		FileOutputStream	 		fileOutputStream = null;
		ZipArchiveOutputStream      zos = null;
		WritableByteChannel 		out = null; 
		final String methodName = "createMultiContentZipFile";
		File file = new File(asperaPath);
			
		try {
		
	    	int contentSize = 0;
	    	
				
	    	// if elements are specified, we only download these elements
	    	if (elements != null && elements.size() > 0) {
	    		// Example: elements [2, 5] gives two iterations that read elements 2 and 5;
	    		// without a list, iteration i reads element i.
	    		contentSize = elements.size(); 
	    		
	    	}else{
	    		  	
	    		contentSize = contentElementList.size(); 
	    	}
	    	
	    	Map<String,Integer> entryNameMap = new HashMap<String, Integer>();
	    	boolean failed = false;
	    	
	    	for (int i=0; i < contentSize ; ++i) {
				
				// if cancelled, break out of the loop
				if(bcl != null && bcl.isCancelled()){
					break;
				}
				int index = i;
				if (elements != null && elements.size() > 0) {
					index = elements.get(i).intValue();
				}
				
				// retrieved the redacted content object
				PluginDocumentContent content = P8ContentUtil.retrieveRedactedContent(request, connection,  repositoryId,  vsId,  version, document, index);
				
				// download of content via URL not implemented yet for downloading all content as zip
				if (content.isViaUrl()) {
					
					// This aborts the whole zip: the outer catch closes the streams and sets the
					// time to 0.
					throw new RuntimeException(
							"Unexpected content element type found on document");
				}else {
					
					// local content, add entry to the zip file
					String fileName = content.getFileName();
				
					String contentType = content.getContentType();
					String documentName = document.get_Name();
					
					fileName = Util.getValidFileNameWithExtension(fileName,
							contentType, documentName);
					// making the fileName distinguished when adding to the zip
					// file
					// to avoid the same name of the files in P8 causing
					// exception when zipping
					String entryName = Util.getDistinguishedFileName(fileName,
							entryNameMap);
					
					// The file, the zip stream and both map entries are created on the first
					// element only, so with no elements, or a cancel before the first one, no file
					// is written.
					if(i==0){
						
						File fileParent = file.getParentFile();
						if (!fileParent.exists()) {
							fileParent.mkdirs();
							fileParent.setReadable(true,false);
							fileParent.setExecutable(true,false);
						}
						
						fileOutputStream = new FileOutputStream(file);
						file.setReadable(true,false);
						
						downloadFileMap.put(this.transferId, asperaPath);
						
						zos = new ZipArchiveOutputStream(fileOutputStream);
						zos.setEncoding("utf-8"); 
				    	downloadStreamMap.put(this.transferId, zos);
					}
							
					boolean noException = addEntryToZipFile(zos, entryName);
					if(!noException){
						file.setLastModified(0);
						Logger.logDebug(this, methodName, request, "modify time: " + file.lastModified());	
						continue;
						
					}
					
					
					
					InputStream inputStream = null;
					ReadableByteChannel in = null;
					
					try {
						// Get the content as a stream
						Long contentLength = content.getContentSize();
						if(contentLength !=null){
							Logger.logDebug(this, methodName, request,"Content length: "+contentLength);	
						}
						
						inputStream = content.getInputStream(); 
						
					
						// Get the input and output channels
						in = Channels.newChannel(inputStream);
						// One channel over zos is reused for every entry.
						if(out == null){
							out = Channels.newChannel(zos);
						}
						
						ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
						  
						Long writeLength=0L;
				        // Same copy loop as in writeContent, writing into the open zip entry.
				        while (in.read(buffer) != -1 || buffer.position() > 0) {
				            buffer.flip();
				            out.write(buffer);
				            writeLength = writeLength+buffer.position();
				            buffer.compact();
				        }
				        Logger.logDebug(this, methodName, request,"Write length: "+writeLength); 	
						zos.flush();
						// The entry has to be closed before the next putArchiveEntry.
						zos.closeArchiveEntry(); 
					}  catch (Exception e) {
						// A failure on one element is logged and the loop moves on to the next
						// one; the failed flag makes the final time 0.
						Logger.logError(this,methodName, request, e);
						failed = true;
						file.setLastModified(0);	   
						Logger.logDebug(this, methodName, request, "modify time: " + file.lastModified());	      
					} finally {
						if (in != null) {
							in.close();
						}
					
						if (inputStream != null) {
							inputStream.close();
						}
						// Each element's content is closed whether or not its copy succeeded.
						content.close();
					}
					
				}	
			}			

		
			// close the streams
			if (zos != null) {
				// The zip stream is closed before the channel that wraps it.
				zos.close();
			}
						
			if(out!=null ){
				out.close();
			}
			
			// One day back on success, or 0 if any element failed.
			file.setLastModified(failed ? 0 : System.currentTimeMillis()-86400000);//-1 days	
			Logger.logDebug(this, "writeContent", request,",modify time: "+file.lastModified());
			
		} catch (Exception e) {
			Logger.logError(this,methodName, request, e);
			if (zos != null) {
				zos.close();
			}
			if(out!=null ){
				out.close();
			}
			file.setLastModified(0);
			Logger.logDebug(this, "writeContent", request,",modify time: "+file.lastModified());
		}	
	

	
}
}
