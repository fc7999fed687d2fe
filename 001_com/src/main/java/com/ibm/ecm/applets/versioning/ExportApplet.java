/*
 * Downloads documents from a server into a local folder from inside an applet. Page script first
 * fills an ExportItemsModel through the setters, storing per-item ids, names, mime types and
 * counts under the key 'parm_export_key' plus an index, and then calls startExportDocuments to
 * raise a flag that the polling loop in doRun picks up on the worker thread. exportDocuments walks
 * the items, and processDocumentItem optionally checks each one out, then writes its parts or a
 * PDF rendition, its notelog, its annotations and its metadata, each through writeFileFromStream.
 * Failures are collected in a FailedItemsTable keyed by document id and reported to page
 * JavaScript at the end of the pass. Volatile flags shared between page calls and the worker
 * thread let cancel stop the work between files.
 */
package com.ibm.ecm.applets.versioning;

import com.ibm.ecm.applets.AppletLogger;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.json.java.JSONObject;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ExportApplet extends BaseApplet
{
	protected Thread thread; // Applet's thread
    protected byte threadState = 1; // Status of the applet's thread
    
    /**
     * Set true by startExportDocuments and cleared by cancel or after a pass of exportDocuments.
     * It is also tested during a download, so a cancelled export starts no further files and
     * deletes a file finished after the cancel.
     */
    private volatile boolean bExportDocuments; // Flag to indicate whether or not documents should be [re]exported
    /**
     * Reset to true at the start of each exportDocuments pass and cleared by every failure path.
     * Its value at the end of the pass chooses between the success callback and the failure
     * callback.
     */
    private volatile boolean bExportSuccess; // Flag to indicate whether or not the documents were exported successfully
    /**
     * Only meaningful inside checkoutDocument, whose finally block reports on it and then resets
     * it to false.
     */
    private volatile boolean bCheckOutSuccess; // Flag to indicate whether or not the documents were checked out successfully
    /**
     * Checked before the notelog, annotation and metadata exports, so those are skipped once it is
     * set. It also selects the session-expired callback after a failed pass.
     */
    private volatile boolean bExportSessionExpired; // Flag to indicate whether or not the session expired
    /**
     * Initialised from the applet_edit_document parameter. When true, the next successfully
     * written file is opened with the desktop's default program and the flag is cleared, so at
     * most one file per request is opened.
     */
    private volatile boolean bEditDocument; // Flag to indicate whether or not the document should be opened after download
    /**
     * Set by cancel and reset at the start of exportDocuments. The item loop and the part loops
     * test it, so no new download starts after a cancel.
     */
    private volatile boolean bPause;    
    /**
     * Set when a write fails in the middle of a file. getAllErrorMessages then reports one
     * file-create message instead of per-item texts, and clears the flag.
     */
    private boolean bDiskFull;
    
    /**
     * Created on the first export and reused afterwards. Its timer is stopped while modal dialogs
     * are open and restarted after them.
     */
    protected ProgressDialog progressDialog = null;
    /**
     * Holds the per-item settings keyed by 'parm_export_key' plus the caller's index, together
     * with the export-wide options and the destination path.
     */
    private ExportItemsModel exportItemsModel = null;
    
    /**
     * Base URLs set by the page. Each request appends further parameters starting with '&', ending
     * with '&docid=' and the URL-encoded id, so these URLs already carry a query part.
     */
    private String docURL;
    private String annotationsURL;
	private String notelogsURL;
	private String metaDataURL;
	private String checkOutURL;
	private String unlockURL;
	/**
	 * Concatenated directly after unlockURL, before the '&docid=' parameter is added.
	 */
	private String unlockQuery;
	private String persistentKey;
    
    // Table containing the failed items
	private FailedItemsTable failedItemsTable = null;
    
    // Javascript callback functions
    private String jsExportSuccess = "exportSuccess";
    /**
     * The failure callback receives one string argument: the error text, then '||||', then the
     * docId query from constructFilesQuery.
     */
    private String jsExportFailed = "exportFailed";
    private String jsExportSessionExpired = "exportSessionExpired";
    /**
     * The checkout callbacks are called with an empty argument array, while the export success and
     * session callbacks are called with null.
     */
    private String jsCheckOutSuccess = "lockSuccess";
    private String jsCheckOutFailed = "lockFailed";
  
    // Annotation file extension
    public static final String annotationExtension = ".t_l";

	/**
	 * Applet initialization
	 */
    public void doInit()
    {
    	final String methodName = "doInit";
    	AppletLogger.logEntry(this, methodName);
    	setThreadState((byte) 1);
        // The worker starts before the model exists, but state 1 of doRun reads only
        // bExportDocuments, so the model is not touched until an export is requested.
        getThread().start();

        exportItemsModel = new ExportItemsModel(request, this);
                               
		// Is the Edit Document flag set ?
    	String editDoc = getParameter("applet_edit_document");
    	// Only the exact value 'true' enables opening the document after download.
    	bEditDocument = editDoc.equals("true");    	    		
		AppletLogger.logInfo(this, methodName, " Edit Document set to " + bEditDocument);
		
		AppletLogger.logInfo(this, methodName, "initializing export applet...");
    	AppletLogger.logExit(this, methodName);
    }

    /**
     * Threaded run
     */
    public void doRun()
    {
    	// Polling state machine on the worker thread. State 1 sleeps 100 ms and moves to state 3
    	// once an export is requested. State 3 runs exportDocuments once, clears the request flag,
    	// sleeps and returns to state 1. The loop ends when isAppletAlive returns false.
    	final String methodName = "doRun";
    	AppletLogger.logEntry(this, methodName);
    	// Thread execution
        int iPauseSleep = 100;
        while(isAppletAlive())
        {
            switch(getThreadState())
            {
            case 1:
                try
                {
                    Thread.sleep(iPauseSleep);
                }
                catch(InterruptedException ie)
                {
                	AppletLogger.logError(this, methodName, ie);
                }
                
                // Checked after the sleep, so a request from startExportDocuments can wait up to
                // 100 ms before it is noticed.
                if (bExportDocuments)
                {
                	setThreadState((byte) 3);
                }
                break;

            case 3:
                // Re-checked because cancel may have cleared the flag between the two states.
                if(bExportDocuments)
                {
                	exportDocuments();
                	// Cleared after the pass so the same items are not exported again; another
                	// pass needs a new call to startExportDocuments.
                	bExportDocuments = false;
                }
                try
                {
                    Thread.sleep(100);
                }
                catch(InterruptedException ie)
                {
                	AppletLogger.logError(this, methodName, ie);
                }               
                setThreadState((byte) 1);
                break;               
            } 
        }
        AppletLogger.logExit(this, methodName);
    }

    public void cancel()
    {
    	// Stops an export in progress. The cleared flags end the item and part loops before their
    	// next download, and exportDocuments' finally block then makes no JavaScript callback,
    	// because bExportDocuments is false.
    	final String methodName = "cancel";
    	AppletLogger.logEntry(this, methodName);
    	    	
        bPause = true;        
        bExportSuccess = false;
        bExportDocuments = false;

        if(progressDialog != null)
        {
        	progressDialog.setVisible(false);
            progressDialog.stopTimer();
        }
        // Returns the worker to its idle polling state.
        setThreadState((byte) 1);
        
        AppletLogger.logExit(this, methodName);
    }
    
    public boolean testExpApp()
	{
		// Lets page script check that the export applet is loaded; it always returns true.
		final String methodName = "testExpApp";
		AppletLogger.logInfo(this, methodName, "Export Applet detected");
		return true;
	}

  	public String getAnnotationsURL()
  	{
  		return annotationsURL;
  	}
  	
  	public void setAnnotationsURL(String annotationsURL)
  	{
  		this.annotationsURL = annotationsURL;
  	}
    
    public String getDocURL()
    {
    	return docURL;
    }
    
    public void setDocURL(String docURL)
    {
    	this.docURL = docURL;
    }
    
    public String getNotelogsURL()
  	{
  		return notelogsURL;
  	}
  	
  	public void setNotelogsURL(String notelogsURL)
  	{
  		this.notelogsURL = notelogsURL;
  	}
  	
  	public String getMetaDataURL()
  	{
  		return metaDataURL;
  	}
  	
  	public void setMetaDataURL(String propertiesURL)
  	{
  		this.metaDataURL = propertiesURL;
  	}
	
	public String getCheckOutURL()
  	{
  		return checkOutURL;
  	}
  	
  	public void setCheckOutURL(String checkOutURL)
  	{
  		this.checkOutURL = checkOutURL;
  	} 
  	
	public void setPersistentKey(String key)
	{
		persistentKey = key;
	}
  
    private boolean checkoutDocument(String pid, String documentName, String extension)
    {       
    	// Requests a checkout for one document. An HTTP status of 400 or above, or any exception,
    	// adds the item to the failure list and marks the whole export unsuccessful. A connection
    	// that is not HTTP counts as a success. The finally block tells the page the outcome
    	// through the lock callbacks.
    	final String methodName = "checkoutDocument";
    	AppletLogger.logEntry(this, methodName);

    	try
    	{
    		AppletLogger.logInfo(this, methodName, getCheckOutURL() + "&" + "docid" + "=" + URLEncoder.encode(pid, "UTF-8"));
    		URLConnection urlConnect = getConnection(getCheckOutURL() + "&" + "docid" + "=" + URLEncoder.encode(pid, "UTF-8"));
    		
    		// When getConnection returns null, neither return runs, the finally block reports
    		// failure, and the method returns false.
    		if (null != urlConnect)
    		{                
    			if(urlConnect instanceof HttpURLConnection)
    			{
    				HttpURLConnection httpAnnoURLConn = (HttpURLConnection)urlConnect;
    				int responseCode = httpAnnoURLConn.getResponseCode();
    				AppletLogger.logInfo(this, methodName, "Http response code: " + responseCode);

    				if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
    				{
    					bCheckOutSuccess = false;
    					bExportSuccess = false;
    					AppletLogger.logInfo(this, methodName, "adding " + documentName + " to failed list");
    					addFileToFailureList(new ExportItem(pid, documentName, MimeTypeUtil.getMimeType(extension), "checkout failed"), true);
    					// The finally block still runs after this return: it calls the failure
    					// callback and resets the flag. The returned value was captured before
    					// that reset.
    					return bCheckOutSuccess;
    				}
    			}
            
    			bCheckOutSuccess = true;
    			AppletLogger.logInfo(this, methodName, "checkout was a success");
    			// Returns true; the value is captured before the finally block resets
    			// bCheckOutSuccess.
    			return bCheckOutSuccess;
    		}
    	}
        
    	catch (Exception e)
    	{
    		AppletLogger.logError(this, methodName, e);
    		addFileToFailureList(new ExportItem(pid, documentName, MimeTypeUtil.getMimeType(extension), e.getMessage()), true);
    		bCheckOutSuccess = false;
    		bExportSuccess = false;
    	}
   
        finally 
        {
        	if (bCheckOutSuccess)
        	{
        		AppletUtils.execJavaScript(this, jsCheckOutSuccess, new String[0]); // Call Javascript with no parameters
        		AppletLogger.logInfo(this, methodName, "checkout succeeded for doc:" + documentName);
        	}
        	else
        	{
        		AppletUtils.execJavaScript(this, jsCheckOutFailed, new String[0]); // Call Javascript with no parameters
        		AppletLogger.logInfo(this, methodName, "checkout failed for doc:" + documentName );
        	}
        	// Reset so that each call starts from false.
        	bCheckOutSuccess = false;
        }
        AppletLogger.logExit(this, methodName);        
        // Reached only after an exception or a null connection.
        return false;
    }
    
    private boolean unlockDocument(String fileName, String docId) throws IOException, HttpException 
    {
		// Releases the lock on a document whose download failed. Any status other than 200 raises
		// HttpException. Otherwise the JSON reply is read in full, and the result depends on
		// whether that reply carries an 'errors' key.
		final String methodName = "unlockDocument";
		AppletLogger.logEntry(this, methodName);
		
		URLConnection connection = getConnection(unlockURL + unlockQuery + "&" + "docid" + "=" + URLEncoder.encode(docId, "UTF-8"));		
		AppletLogger.logInfo(this, methodName, connection.getURL().toString());
		
		if(connection instanceof HttpURLConnection)
		{
			// HTTP status code not returned value 200 ?
			HttpURLConnection httpDocUrlConnection = (HttpURLConnection)connection;			
			if(httpDocUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new HttpException(
						httpDocUrlConnection.getResponseCode(),
						httpDocUrlConnection.getResponseMessage()
				);				
			}
		}
		
		// Read the JSON callback
		JSONObject resultJSON = new JSONObject();
		// Closed in finally so that a parse failure does not leave the stream open.
		InputStream unlockStream = connection.getInputStream();
		try
		{
			resultJSON = JSONObject.parse(readJSONCallback(unlockStream));
		}
		finally
		{
			unlockStream.close();
		}
		AppletLogger.logInfo(this, methodName, "JSON object=" + resultJSON.toString());
		
		// Check for JSON errors 
		if (resultJSON.containsKey("errors"))
		{
			AppletLogger.logError(this, methodName, "Errors found: " + resultJSON.containsKey("errors"));
		}
		
		// For HTTP connections, only a reply without an 'errors' key counts as unlocked; any
		// status other than 200 has already thrown above.
		if(connection instanceof HttpURLConnection)
		{
			HttpURLConnection httpAnnoURLConn = (HttpURLConnection)connection;
	
			// Check if HTTP code >= 400 or JSON contains errors 
			
			if (httpAnnoURLConn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST || resultJSON.containsKey("errors"))
			{
				// find error details
				JSONObject errObject = JSONObject.parse(resultJSON.get("errors").toString());
				AppletLogger.logError(this, methodName, "errors=" + resultJSON.get("errors"));
				AppletLogger.logError(this, methodName, "globals=" + errObject.get("globals"));				
				return false;
			}
			return true;
		}
		
		AppletLogger.logExit(this, methodName);
		// A connection that is not HTTP yields false here.
		return false;
    }
    
    private String readJSONCallback(InputStream is) throws UnsupportedEncodingException, IOException
    {

    	// Reads the stream in 1024-byte chunks and decodes all the collected bytes as UTF-8 at
    	// once. This way a multi-byte character split across two chunks still decodes correctly.
    	String results = null;
       		
    	// read stream into buffer
    	ByteArrayOutputStream resultingBytes = new ByteArrayOutputStream();
    	byte[] buf = new byte[1024];
    	int len = is.read(buf);
    	while (len > 0)
    	{
    		resultingBytes.write(buf, 0, len);
        	len = is.read(buf);
    	}

    	results = resultingBytes.toString("UTF-8"); 	    	

    	return results;
    }
    
    public boolean editDocument()
    {
    	return bEditDocument;
    }
    
    public void setEditDocument(boolean editDocument)
    {
    	final String methodName = "setEditDocument";
    	
    	bEditDocument = editDocument;
    	AppletLogger.logInfo(this, methodName, "Edit Document set to " + bEditDocument);
    }
    
    private File initLocalFile(String destPath, String fileName, String fileExt) throws IOException 
	{
		// Builds the target File as destPath + separator + name + extension when destPath is
		// non-empty, for example 'C:\out', 'report' and '.pdf' give 'C:\out\report.pdf'. Otherwise
		// it uses the user.dir system property the same way, and as a last resort
		// File.createTempFile. Unlike the other branches, createTempFile creates the file on disk,
		// puts generated characters between name and extension, and rejects names shorter than
		// three characters.
		final String methodName = "verifyLocalUserDirectory";            
		
        if(destPath != null && !destPath.equals(""))
        {
        	return new File(destPath + File.separator + fileName + fileExt);
        }
        // Default to the user.dir directory
        try 
        {
			// A SecurityException from the property lookup is caught here and leads to the
			// temp-file branch.
			destPath = System.getProperty("user.dir");
		}
		catch (Exception e)
		{
			AppletLogger.logError(this, methodName, e);
			destPath = null;
		}
    
		// Were we able to get the user.dir property ?
		if (destPath != null && !destPath.equals(""))
		{
			return new File(destPath + File.separator + fileName + fileExt );
		}
		// Send it to the temporary directory
		return File.createTempFile(fileName, fileExt);  
	}

	private boolean writeFileFromStream(String destPath, String fileName, String fileExt, String pid, String url)
	{
		// Downloads one URL for one document into a local file and returns true only once the file
		// has been written. A cancelled export returns false with nothing recorded. Other failures
		// are recorded in the failure list and clear bExportSuccess. An overwrite the user
		// declines is listed without the error mark and also returns false.
		final String methodName = "writeFileFromStream";
		AppletLogger.logEntry(this, methodName);
		String exportFilePath = null;
		// Derived from the extension the caller passed, before any change from the content type,
		// and used in the failure entries. The overwrite prompt's entry uses the final extension
		// instead.
		String mimeType = MimeTypeUtil.getMimeType(fileExt);
		try
		{
			// A cancelled export skips the request entirely.
			if (!bExportDocuments) return false;
			
			URLConnection urlConnect = getConnection(url + "&" + "docid" + "=" + URLEncoder.encode(pid, "UTF-8") );
			
    		if (null != urlConnect)
	        {
    			String contentType = urlConnect.getContentType();
    			
    			AppletLogger.logDebug(this, methodName, "contentType=" + contentType);
    			// A missing or empty content type keeps the caller's extension.
    			if(contentType !=  null && !contentType.equals(""))
    			{
    				// Annotation files keep their extension, others take it from the content type
    				if(fileExt != annotationExtension)
    				{
    					// The test above compares references, not contents. Only the
    					// annotationExtension constant itself, as passed by exportAnnotations,
    					// keeps its extension; every other caller's extension is replaced from the
    					// content type.
    					fileExt = MimeTypeUtil.getExtFromMimeType(contentType);
    				}
    			}
    			
    			boolean canWrite = true;    			

                // Resolved after the extension change, so the overwrite check sees the name that
                // is actually written.
                File fileToDownload = initLocalFile(destPath, fileName, fileExt);
                
				// Kept for the catch blocks, which report this path. It stays null when a failure
				// happens earlier, for example while connecting or encoding the URL.
				exportFilePath = fileToDownload.getCanonicalPath();
				// The overriding condition for "overwrite" is based on the selection made
				canWrite = promptForOverwrite(canWrite, fileToDownload, new ExportItem(pid, fileToDownload.getCanonicalPath(), MimeTypeUtil.getMimeType(fileExt), null));
                
				AppletLogger.logDebug(this, methodName, "canWrite=" + canWrite);
                
                if (canWrite) 
                {
					if (urlConnect instanceof HttpURLConnection)
					{
					    HttpURLConnection httpAnnoURLConn = (HttpURLConnection)urlConnect;
					    int responseCode = httpAnnoURLConn.getResponseCode();
				
					    AppletLogger.logDebug(this, methodName, "responseCode=" + responseCode);
					
					    // Checked only after the overwrite question. On a failure status the local
					    // file is deleted and the item is listed with the download-failed details.
					    if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
					    {
					    	// If download failed: empty/partial file
					    	bExportSuccess = false;
						    fileToDownload.delete();
						    addFileToFailureList(new ExportItem(pid, fileToDownload.getCanonicalPath(), mimeType, getMessage("exportApplet_downloadFailed_details")), true);
						    return false;
					    }
					}

					// Write stream to file
					int bufsize = 4096;
					byte[] buf = new byte[bufsize];

					FileOutputStream fos;
					// Outer try catch is to handle creating outputstream of the file.
					try
					{
						// Opening the stream truncates an existing file. If it cannot be opened,
						// the item is recorded and nothing is downloaded.
						fos = new FileOutputStream(fileToDownload);
					}
					catch (IOException ioe)
					{
						// Cannot create file, probably no space on disk.
						AppletLogger.logError(this, methodName, ioe);
						bDiskFull = false;
						bExportSuccess = false;
						addFileToFailureList(new ExportItem(pid, fileToDownload.getCanonicalPath(), mimeType, getMessage("exportApplet_filecreate_error", new String[] { fileToDownload.getCanonicalPath() })), true);
						return false;
					}
					// end try catch
					InputStream urlStream = null;
					try
					{
					// Reading the body can throw an IOException. The catch below then closes both
					// streams, deletes the partial file and rethrows, so the outer handler records
					// the item.
					urlStream = urlConnect.getInputStream();
					int numRead;
					int fsize = 0;

					progressDialog.update("exportApplet_download_file", fileToDownload.getCanonicalPath());
					while ((numRead = urlStream.read(buf, 0, bufsize)) != -1)
					{
						fsize = fsize + numRead;
						// Inner try catch is to handle the writing to the file.
						try
						{
							fos.write(buf, 0, numRead);
						}
						catch (IOException ioe)
						{
							// Cannot write to file.
							// Usually the disk becomes full in the
							// middle of writing.
							AppletLogger.logError(this, methodName, ioe);
							// Marks the disk as full, so getAllErrorMessages reports one
							// file-create message instead of each item's text.
							bDiskFull = true;
							bExportSuccess = false;
							addFileToFailureList(new ExportItem(pid, fileToDownload.getCanonicalPath(), mimeType, getMessage("exportApplet_filecreate_error", new String[] { fileToDownload.getCanonicalPath() })), true);

							// Both streams are closed and the partial file removed before
							// returning false.
							fos.flush();
							fos.close();
							urlStream.close();
							// Delete the partial file
							fileToDownload.delete();
							return false;
						}
						// end inner try catch
					}
					fos.flush();
					fos.close();
					urlStream.close();
					}
					catch (IOException readException)
					{
						// Release both streams and remove the partial file
						fos.close();
						if (urlStream != null) urlStream.close();
						fileToDownload.delete();
						throw readException;
					}
					
					// If the export is cancelled while we are in 
					// downloading a file, delete the file
					
					if (!bExportDocuments)
					{
						// A cancel that arrives during the download deletes the finished file, yet
						// the method still returns true.
						fileToDownload.delete();
					}
					// Is the document to be opened for editing ?
					if (bExportSuccess && bEditDocument)
					{
						try
						{
							// java.awt.Desktop is reached by reflection. On a runtime without that
							// class or method, the generic catch below shows the
							// launch-not-supported message.
							Class dClass = Class.forName("java.awt.Desktop");
							Object currentDesktop = dClass.getMethod("getDesktop").invoke(null);
							dClass.getMethod("open", new Class[]{File.class}).invoke(currentDesktop, new Object[]{fileToDownload});
						}
						catch(InvocationTargetException ite)
						{
							// An exception thrown by Desktop.open itself, such as when no
							// application is registered for the file type, arrives wrapped in
							// InvocationTargetException and shows the editor-not-found message.
							AppletLogger.logError(this, methodName, ite);
							showErrorMessageDialog(getMessage("exportApplet_editorNotFound", new String[] { fileToDownload.getCanonicalPath() }));
						}
						catch (Exception e)
						{
							AppletLogger.logError(this, methodName, e);
							showErrorMessageDialog(getMessage("exportApplet_launchNotSupported", new String[] { fileToDownload.getCanonicalPath() }) + "\n\n" +
												   getMessage("exportApplet_launchNotSupported_details", new String[] { fileToDownload.getCanonicalPath() }));
						}
						finally
						{
							// Cleared whether or not opening worked, so only one file per request
							// is opened.
							bEditDocument = false;
						}
					}

					return true;
                }
	        }
		}
		catch(FileNotFoundException fnfe)
		{			
			handleWriteException(new ExportItem(pid, exportFilePath, mimeType, getMessage("exportApplet_filenotfound_error", new String[] { exportFilePath })), fnfe);
		}
		catch(IOException ioe)
		{
			handleWriteException(new ExportItem(pid, exportFilePath, mimeType, getMessage("exportApplet_downloadFailed")), ioe);
		}
		catch(Exception e)
		{
			handleWriteException(new ExportItem(pid, exportFilePath, mimeType, e.getMessage()), e);      			
		}
	    AppletLogger.logExit(this, methodName);
	    // Reached after any caught exception, after a declined overwrite, or when getConnection
	    // returns null.
	    return false;
	}

	private void handleWriteException(ExportItem exportItem, Exception e)
	{
		// Replaces the message the caller built with the file-not-found text, which has no path
		// argument, so every exception path in writeFileFromStream reports that same text.
		exportItem.errorMessage = getMessage("exportApplet_filenotfound_error");
		addFileToFailureList(exportItem, true);
		bExportSuccess = false;
		AppletLogger.logError(this, "writeFileFromStream", e);
	}
       
	private boolean promptForOverwrite(boolean canWrite, File fileToDownload, ExportItem exportItem) throws IOException
	{
		// Asks only when the file already exists; otherwise canWrite is returned unchanged. YES
		// keeps writing. NO clears bExportSuccess and lists the item without the error mark.
		// Closing the dialog returns false without listing the item. The progress timer is paused
		// while the modal dialog waits.
		if(fileToDownload.exists())
		{	
			progressDialog.stopTimer();
			int result = JOptionPane.showConfirmDialog(progressDialog, getMessage("exportApplet_file_exists", new String[]{fileToDownload.getName()}), getMessage("exportApplet_title"), JOptionPane.YES_NO_OPTION);
				            						            
			canWrite = result == JOptionPane.YES_OPTION;
			if(result == JOptionPane.NO_OPTION)
			{
				// User opted not to overwrite an existing file - will not be considered as an error
				bExportSuccess = false;								
				// Because the error mark stays off, a pass in which the user only declined
				// overwrites ends through the failure callback with an empty error text.
				addFileToFailureList(exportItem, false);
			}			
			progressDialog.startTimer();
		}		
		return canWrite;
	}
	
	private void showErrorMessageDialog(String message)
	{
		// Pause the progress timer while the dialog is shown
        if(progressDialog != null) progressDialog.stopTimer();        
		// Parented to progressDialog, which may be null; JOptionPane then uses its default frame.
		JOptionPane.showMessageDialog(progressDialog, message, getMessage("exportApplet_title"), JOptionPane.ERROR_MESSAGE);
		if(progressDialog != null) progressDialog.startTimer();
	}

	private void showMessageDialog(String message)
	{
		// Pause the progress timer while the dialog is shown
        if(progressDialog != null) progressDialog.stopTimer();        
		// Shown with JOptionPane's default title and message type; used when a chosen destination
		// is not a directory.
		JOptionPane.showMessageDialog(progressDialog, message);		                	
		if(progressDialog != null) progressDialog.startTimer();
	}
	
	public void exportDocument(String strPid, 
			                  boolean bExportNotelog,
			                  boolean bExportAnnotation,
			                  boolean bBasePartOnly,
			                  boolean bCheckOut,
			                  boolean bOldCheckOutState,
			                  boolean bExportMetaData,
			                  boolean pdfConvert,
			                  String baseFileName,
			                  String baseFileExt,
			                  int partCount,
			                  int annopartCount,
			                  int notelogCount,
			                  String destPath)
    {
        // Wraps processDocumentItem so that an exception, including an HttpException from an
        // unlock, only logs and clears bExportSuccess. exportDocuments then moves on to the next
        // item, and the remaining steps of this item are skipped.
        final String methodName = "exportDocument";            
        AppletLogger.logEntry(this, methodName);
        
        try
        {
        	processDocumentItem(strPid, bExportNotelog, bExportAnnotation, bBasePartOnly, 
        						bCheckOut, bOldCheckOutState, bExportMetaData, pdfConvert,
        						baseFileName, baseFileExt, partCount, annopartCount, 
        						notelogCount, destPath);
        }
        catch(Exception e)
        {
        	AppletLogger.logError(this, methodName, e);
        	bExportSuccess = false;
        } 
        AppletLogger.logExit(this, methodName);
    }
	
	private void processDocumentItem(String strPid, 
            boolean bExportNotelog,
            boolean bExportAnnotation,
            boolean bBasePartOnly,
            boolean bCheckOut,
            boolean bOldCheckOutState,
            boolean bExportMetaData,
            boolean pdfConvert,
            String baseFilename,
            String fileExt,
            int partCount,
            int annoPartCount,
            int notelogCount,
            String destPath) throws Exception
    {
    	// Runs the per-item steps in a fixed order: optional checkout, then either the PDF
    	// rendition or the native parts, then the notelog, annotations and metadata. A failed
    	// checkout does not stop the download. bOldCheckOutState is the item's checkout state
    	// before this export; after a failed first download the document is unlocked only when
    	// that state was false.
    	final String methodName = "processDocumentItem";
    	AppletLogger.logEntry(this, methodName);
		
    	if (bCheckOut)
    	{
    		boolean checkOutStatus = checkoutDocument(strPid, baseFilename, fileExt);
			AppletLogger.logInfo(this, methodName,"checkoutstatus = " + checkOutStatus);
    	}
    	
    	if (pdfConvert)
		{
			exportPDFConvertedDocument(destPath, baseFilename, strPid, "pdf", bOldCheckOutState);
		} 
    	else
    	{
    		// Base-part-only limits the native export to part 0 whatever the count; for example, a
    		// count of 4 becomes 1, giving one file without a numeric suffix.
    		if ( bBasePartOnly ) partCount = 1;
			exportDocumentParts(destPath, baseFilename, partCount, strPid, fileExt, bOldCheckOutState);
    	}
	
		// Notelogs are fetched only when the item reports at least one; the annotation and
		// metadata steps below use the same session test.
		if (!bExportSessionExpired && bExportNotelog && notelogCount > 0)
		{
			exportNotelogs(destPath, strPid, baseFilename);
		}
		
		if (!bExportSessionExpired && bExportAnnotation && annoPartCount > 0)
		{
			exportAnnotations(destPath, strPid, baseFilename);
		}
		
		if (!bExportSessionExpired && bExportMetaData)
		{
			exportMetaData(destPath, strPid, baseFilename);
		}
		
		AppletLogger.logExit(this, methodName);
    }
	
	/**
	 * Sets the PID of the item at the given index before calling "startExportDocuments()".
	 * @param pid A string containing a persistent identifier.
	 * @see  #startExportDocuments()
	 */
	
	public void setPid(String index, String pid)
	{
		// Each per-item setter builds its model key as 'parm_export_key' plus the index string, so
		// index '2' gives 'parm_export_key2'. exportDocuments reads the items back with indexes 0
		// up to the item count minus one.
		exportItemsModel.setPid("parm_export_key" + index, pid);
	}

	public void setPartCount(String index, int partCount)
	{
		exportItemsModel.setPartCount("parm_export_key" + index, new Integer(partCount));
	}
	
	public void setAnnoPartCount(String index, int partCount)
	{
		final String methodName = "setAnnoPartCount";
		AppletLogger.logEntry(this, methodName);
		AppletLogger.logInfo(this, methodName, "anno part count=" + partCount);
		AppletLogger.logInfo(this, methodName, "parm_export_key" + index);
		exportItemsModel.setAnnoPartCount("parm_export_key" + index, new Integer(partCount));
		AppletLogger.logExit(this, methodName);
	}
	
	public void setNotelogCount(String index, int partCount)
	{
		exportItemsModel.setNotelogCount("parm_export_key" + index, new Integer(partCount));
	}
	

	
    public void setFileName(String index, String fileName)
    {
    	// Trimmed here; illegal path characters are replaced later, in exportDocuments.
    	exportItemsModel.setFileName("parm_export_key" + index, fileName.trim());
    }
    
    public void setIsCheckedOut(String key, String isCheckedOut)
    {
    	// Both overloads store a Boolean. For the String form, only 'true', ignoring case, gives
    	// true.
    	exportItemsModel.setIsCheckedOut("parm_export_key" + key, new Boolean(isCheckedOut));
    }
    
	public void setIsCheckedOut(String key, boolean isCheckedOut)
    {
    	exportItemsModel.setIsCheckedOut("parm_export_key" + key, new Boolean(isCheckedOut));
    }
	
	public String getUnlockURL()
	{
		return unlockURL;
	}

	public void setUnlockURL(String unlockURL)
	{
		this.unlockURL = unlockURL;
	}
	
	public String getUnlockQuery()
	{
		return unlockQuery;
	}

	public void setUnlockQuery(String unlockQuery)
	{
		this.unlockQuery = unlockQuery;
	}
    
    public void setMimeType(String index, String mimeType)
	{
    	exportItemsModel.setMimeType("parm_export_key" + index, mimeType);
	}

	public void setCount(String countOfItems)
	{
		// A non-numeric count throws NumberFormatException.
		int count = Integer.parseInt(countOfItems);
		exportItemsModel.setItemCount(count);
	}

    private boolean exportDocumentParts(String destPath, String exportBaseFilename, int partCount, 
    									String strPid, String fileExt, boolean bOldCheckOutState) 
    			throws IOException, HttpException
    {
        // Writes a document's native content, one file per part. With more than one part, part 0
        // keeps the base name and each later part gets a hyphen and a three-digit one-based
        // number, so parts 0, 1 and 2 of 'report' become 'report', 'report-002' and 'report-003'.
        // The loop stops at the first failed part, and the document is unlocked only when that
        // part is 0. A count of 0 or less writes nothing and returns true.
        final String methodName = "exportDocumentParts";            
        AppletLogger.logEntry(this, methodName);
        
        // Used for file names of subparts
        DecimalFormat threeDigits = new DecimalFormat("000");
           
        boolean bDocumentExportSuccess = true;
        if(partCount > 1)
        {
       		for(int part = 0; !bPause && part < partCount && bDocumentExportSuccess; part++)
            {
       			String exportFilename = exportBaseFilename;

                if(part != 0)
                {
                	exportFilename = exportBaseFilename + "-" + threeDigits.format(part + 1);
               	}
                // part_number in the URL is zero-based, while the file suffix is one-based.
                String currentURL = getDocURL() + "&transform=native&part_number=" + part;
                AppletLogger.logInfo(this, methodName, "part number = " + part);
    			if (! writeFileFromStream(destPath, exportFilename, fileExt, strPid, currentURL))
    			{
    				bDocumentExportSuccess = false;
    				if (part == 0 && !bOldCheckOutState)
    				{
    					unlockDocument(exportBaseFilename, strPid);
    				}
    			}
            }
        }
        else if(!bPause && partCount == 1)
        {    	   
     		// Only the root is needed
        	progressDialog.update("exportApplet_download_file", destPath + File.separator + exportBaseFilename + fileExt);
        	
        	// A single part is requested without a part_number parameter.
        	String currentURL = getDocURL() + "&transform=native";
        	if(!writeFileFromStream(destPath, exportBaseFilename, fileExt, strPid, currentURL))
			{
				bDocumentExportSuccess = false;
				if (!bOldCheckOutState)
				{
					unlockDocument(exportBaseFilename, strPid);
				}
			}
        }
 
        AppletLogger.logExit(this, methodName);
        return bDocumentExportSuccess;
    }
    
    private boolean exportPDFConvertedDocument(String destPath, String exportBaseFilename,
    										   String strPid, String fileExt, boolean bOldCheckOutState) 
        			throws IOException, HttpException
    {
        // Requests the server's PDF rendition of the whole document as a single file. On failure
        // the document is unlocked unless it was checked out before the export. When paused,
        // nothing is written and true is returned.
        final String methodName = "exportPDFConvertedDocument";            
        AppletLogger.logEntry(this, methodName);
        
        boolean bDocumentExportSuccess = true;
        
        String currentURL = getDocURL();
        
        if(!bPause)
        {
        	// This is the root
        	progressDialog.update("exportApplet_download_file", destPath + File.separator + exportBaseFilename + fileExt);
        	if(!writeFileFromStream(destPath, exportBaseFilename, fileExt, strPid, currentURL + "&transform=PDF"))
			{
				bDocumentExportSuccess = false;
				if (!bOldCheckOutState)
				{
					unlockDocument(exportBaseFilename, strPid);
				}
			}
        }

        AppletLogger.logExit(this, methodName);
        return bDocumentExportSuccess;
    }

    private boolean exportNotelogs(String destPath, String strPid, String exportBaseFilename)
    {
        // The local count is fixed at 1, so the guard reduces to the pause check;
        // processDocumentItem has already required a positive notelog count. The file is named
        // base + '_notelog.txt', e.g. 'report_notelog.txt', unless the content type changes the
        // extension. The method returns true whatever the write does.
        int notelogCount = 1;
       
        if(!bPause && notelogCount > 0)
        {
        	String exportFilename = exportBaseFilename + "_notelog";
            String ext = ".txt";

            progressDialog.update("exportApplet_download_file", destPath + File.separator + exportFilename + ext);
            writeFileFromStream(destPath, exportFilename, ext, strPid, getNotelogsURL());                            
        }
        
        return true;
    }
    
    private boolean exportAnnotations(String destPath, String strPid, String exportBaseFilename)
    {
      	// The annotationExtension constant itself is passed, so the file keeps '.t_l' whatever the
      	// content type. The write's result is ignored and true is returned.
      	progressDialog.update("exportApplet_download_file", exportBaseFilename + ".t_l");

       	writeFileFromStream(destPath, exportBaseFilename, annotationExtension, strPid, getAnnotationsURL());
        
       	return true;
    }
    
    private boolean exportMetaData(String destPath, String strPid, String exportBaseFilename)
    {
      	// Metadata goes to base + '_properties.xml', e.g. 'report_properties.xml', unless the
      	// content type changes the extension. The write's result is ignored.
      	String exportFilename = exportBaseFilename + "_properties";
        String ext = ".xml";

        progressDialog.update("exportApplet_download_file", destPath + File.separator + exportFilename + ext);
        writeFileFromStream(destPath, exportFilename, ext, strPid, getMetaDataURL());
        
        return true;
    }
	
	public void clearItems()
	{
		exportItemsModel.clearItems();
	}
    
    private void addFileToFailureList(ExportItem exportItem, boolean errors) throws IllegalArgumentException
    {
    	// Records a failed item under its document id. The first entry per id is kept, and later
    	// ones for the same id are only logged. The errors flag only ever turns on: any call
    	// passing true sets it, and a call passing false, from a declined overwrite, never clears
    	// it. A null document id throws IllegalArgumentException after the table has been created.
    	final String methodName = "addFileToFailureList";
    	AppletLogger.logDebug(this, methodName, "docId=" + exportItem.docId);
        AppletLogger.logDebug(this, methodName, "fileName=" + exportItem.fileName);
        AppletLogger.logDebug(this, methodName, "errorMessage=" + exportItem.errorMessage);
    	
        if (failedItemsTable == null)
    	{
        	failedItemsTable = new FailedItemsTable();
    	}

        if (exportItem.docId == null)
        {
    		throw new IllegalArgumentException("Null document id, cannot download file.");
        }
        
    	if (!failedItemsTable.containsKey(exportItem.docId))
    	{
    		// This put overload also appends the key to the table's order list, which
    		// constructFilesQuery follows.
    		failedItemsTable.put(exportItem.docId, exportItem);
    	}
    	else
    	{
			AppletLogger.logDebug(this, methodName, composeExportItemDebugMessage(exportItem));
    	}

    	failedItemsTable.errors = failedItemsTable.errors || errors;
    }
    
    /**
     * Composes a detailed message describing a duplicate failed item in the failed items table.
     * @param exportItem The failed item to be logged.
     * @return A concatenated string describing the supplied failed items in the context of what is already in the failed items table.
     */
    private String composeExportItemDebugMessage(ExportItem exportItem)
    {
    	// Called only for an id already in the table, so the lookup below finds the earlier entry.
    	// File names are compared null-safely; docId and mimeType are compared with equals on the
    	// new item's values.
    	StringBuilder s = new StringBuilder();
    	s.append( "***Duplicate failed item ***\n");
    	s.append("fileName = "+exportItem.fileName+"\ndocId = "+exportItem.docId+"\nmimeType = "+exportItem.mimeType+"\n");
		ExportItem ei = (ExportItem)(failedItemsTable.get(exportItem.docId));
		if (exportItem.fileName == null ? ei.fileName != null : !exportItem.fileName.equals(ei.fileName))
		{
			s.append("Inconsistent filenames:\n"+exportItem.fileName+"\n"+ei.fileName+"\n");			
		}
		if (!exportItem.docId.equals(ei.docId))
		{
			s.append("Inconsistent docId:\n"+exportItem.docId+"\n"+ei.docId+"\n");
		}
		if (!exportItem.mimeType.equals(ei.mimeType))
		{
			s.append("Inconsistent mimeType:\n"+exportItem.mimeType+"\n"+ei.mimeType+"\n");
		}
    	return s.toString();
    }

    private String getAllErrorMessages()
    {
    	// A disk-full failure takes precedence: it yields one generic message and clears the flag
    	// for the next pass. Otherwise, if any entry was recorded as an error, every entry's
    	// message is joined, each followed by a blank line; for example, messages A and B give
    	// 'A\n\nB\n\n'. They come in Hashtable enumeration order, which is not the order of
    	// failure.
    	String errorMessage = "";
    	Enumeration errorMessages;
    	if (bDiskFull)
    	{
    		bDiskFull = false;
    		errorMessage = getMessage("exportApplet_filecreate_error");
    	}
    	else if (failedItemsTable != null && failedItemsTable.errors)
    	{
    		errorMessages = failedItemsTable.elements();
    		while(errorMessages.hasMoreElements())
    		{
    			ExportItem next = (ExportItem)errorMessages.nextElement();
    			AppletLogger.logDebug(this, "getAllErrorMessages", "next.errorMessages=" + next.errorMessage);
    			errorMessage += next.errorMessage + "\n\n";
    		}
    	}
    	AppletLogger.logDebug(this, "getAllErrorMessages", "errorMessage=" + errorMessage);
		return errorMessage;
    }
    
    private String constructFilesQuery()
    {
    	// Returns null when nothing was recorded. Otherwise it returns one '&docId=' parameter per
    	// failed document, in the order each first failed; for example, ids 7 and 9 give
    	// '&docId=7&docId=9'.
    	StringBuilder query = new StringBuilder();
    	if (null == failedItemsTable)
    	{
    		return null;
    	}
    	
    	ListIterator errorList = failedItemsTable.listIterator();
    	
		while (errorList.hasNext())
		{
			String docId = (String)errorList.next();
			query.append("&" + "docId" + "=" + docId);
		}
		return query.toString();
    }
    
    /**
	 * Exports all items held in the model; runs on the applet's thread.
	 */
	
    private void exportDocuments()
    {
    	// Runs one export pass on the worker thread. It resets the pause and success flags and
    	// returns at once when the model has no destination path. It then shows the progress
    	// dialog and exports items in index order until the count is reached or the export is
    	// cancelled. Per-item settings come from the model by key, while the notelog, annotation,
    	// base-part, checkout and metadata choices apply to every item.
    	final String methodName = "exportDocuments";            
    	AppletLogger.logEntry(this, methodName);

    	bPause = false;
    	bExportSuccess = true;
    	
        String strPid;
        int partCount;
        boolean pdfConvert;
        boolean bExportNotelog;
        boolean bExportAnnotation;
        boolean bBasePartOnly;
        boolean bCheckOut;
        boolean bOldCheckOutState;
        boolean bMetaData;
        String baseFileName;
        String baseMimeType;
        String baseFileExt;
        
        int itemCount = 0;
        int notelogCount;
        int annopartCount;

        exportItemsModel.setItemCount();
        int numItems = exportItemsModel.getItemCount();

        String destinationPath = exportItemsModel.getDestinationPath();
     	// No valid destination path
     	if(destinationPath == null) return;

     	int delay = 200;
            
     	if(progressDialog == null)
        {	
	        progressDialog = new ProgressDialog(getFrame(), delay, this, "exportApplet_title");
	        progressDialog.setResizable(true);
	        Dimension d1 = progressDialog.getSize();
	        // Keeps the dialog's own size but places it at the fixed screen position 500, 400.
	        progressDialog.setBounds(500, 400, d1.width, d1.height);
        }
   
        progressDialog.setVisible(true);
        progressDialog.init("exportApplet_preparing_for_download");
        	
		try
		{
			while (bExportDocuments && !bPause && itemCount < numItems)
			{                          		
				strPid = exportItemsModel.getPid("parm_export_key" + itemCount);
				if (strPid != null && strPid.length() >= 0)
				{
					bExportNotelog = exportItemsModel.getExportNotelog();
					bExportAnnotation = exportItemsModel.getExportAnnotation();
					bBasePartOnly = exportItemsModel.getExportBasePartOnly();
					bCheckOut = exportItemsModel.getCheckOut();
					bMetaData = exportItemsModel.getExportMetaData();
					pdfConvert = exportItemsModel.isPDFConvert("parm_export_key" + itemCount);
					// The replacement below turns each of \ / : * ? " < > | into a hyphen, so
					// 'Q1/Q2: plan?' becomes 'Q1-Q2- plan-'.
					baseFileName = exportItemsModel.getFileName("parm_export_key" + itemCount);
						
					// Strip out illegal file characters and replace with hyphen
					baseFileName = baseFileName.replaceAll("[\\\\/:*?\"<>|]", "-");
					baseMimeType = exportItemsModel.getMimeType("parm_export_key" + itemCount);
					
					bOldCheckOutState = exportItemsModel.getIsCheckedOut("parm_export_key" + itemCount);
					// Defaults used when a count lookup throws: one part, no annotations and no
					// notelogs, so a bad count still exports the base document.
					partCount = 1;
					annopartCount = 0;
					notelogCount = 0;
					
					try
					{
						partCount = exportItemsModel.getPartCount("parm_export_key" + itemCount);
					}
					catch(Exception e) // possible int parse failure if it is not positioned properly
					{
						AppletLogger.logError(this, methodName, e);
						// Already initialized to default
					}
					
					try
					{
						annopartCount = exportItemsModel.getAnnoPartCount("parm_export_key" + itemCount);
					}
					catch(Exception ae) // possible int parse failure if it is not positioned properly
					{
						AppletLogger.logError(this, methodName, ae);
						// Already initialized to default
					}
					
					try
					{
						notelogCount = exportItemsModel.getNotelogCount("parm_export_key" + itemCount);
					}
					catch(Exception ne) // possible int parse failure if it is not positioned properly
					{
						AppletLogger.logError(this, methodName, ne);
						// Already initialized to default
					}
					// The base extension comes from the item's mime type; writeFileFromStream may
					// still replace it from the response content type.
					baseFileExt = MimeTypeUtil.getExtFromMimeType(baseMimeType); 
					
					exportDocument(strPid, 
								   bExportNotelog, 
								   bExportAnnotation, 
								   bBasePartOnly, 
								   bCheckOut,
								   bOldCheckOutState,
								   bMetaData,
								   pdfConvert,
								   baseFileName,
								   baseFileExt,
								   partCount, 
								   annopartCount,
								   notelogCount,
								   destinationPath);
				}
				// Also incremented for items without an id, so a gap in the indexes is skipped
				// rather than ending the loop.
				itemCount++;
			}
		}
		catch (Exception e)
		{
			// Catches failures outside exportDocument, such as an exception from the model
			// lookups. It ends the pass, leaving the remaining items unexported.
			AppletLogger.logError(this, methodName, e);
			bExportSuccess = false;
		}
		finally
		{
			if  (progressDialog != null)
			{
				progressDialog.setVisible(false);
	            progressDialog.stopTimer();
	            
	            // A pass cancelled through cancel has this flag cleared and makes no JavaScript
	            // callback.
	            if (bExportDocuments)
	            {
		            if (bExportSuccess)
					{
						AppletUtils.execJavaScript(this, jsExportSuccess, null); // Call JavaScript with no parameters
					}
					else
					{		
						// Read before the table is dropped; the call also resets bDiskFull.
						String errorMessage = getAllErrorMessages();
						if (failedItemsTable != null)
						{
							// Add error message and construct filesQuery
							String filesQuery = constructFilesQuery();
							
							// Empties the model's items before the page is told, so the page must
							// set the items again before a retry.
							clearItems();
							AppletUtils.execJavaScript(this, jsExportFailed, new String[] { errorMessage + "||" + "||" + filesQuery });
						}
						// Dropped so that the next pass starts with an empty failure list and the
						// errors flag off.
						failedItemsTable = null;
	
						// Did the vault session expire?
					    if (bExportSessionExpired)
					    {
					    	// The session-expired callback is reached only on the failure branch,
					    	// after the failure callback.
					    	AppletUtils.execJavaScript(this, jsExportSessionExpired, null); // Call JavaScript with no parameters
					    }
					}
	            }
	        }
		}
       	AppletLogger.logExit(this, methodName);    	
    }
    
	/**
	 * sets the destination path and performs error checking that the path is valid
	 * 
	 * @param destPath - the destination path
	 */
	public void setDestinationPath(String destPath, String currentPath)
	{
		// Validates and stores the destination folder on the Swing event thread. It calls directly
		// when already on that thread; otherwise invokeAndWait blocks the caller until the work is
		// done. The off-thread work runs inside AccessController.doPrivileged, which checks only
		// this code's own permissions rather than its callers'. Any Throwable, including one
		// wrapped by invokeAndWait, is only logged.
		final String methodName = "setDestinationPath";            
		AppletLogger.logEntry(this, methodName);
		
		try
		{
			AppletLogger.logInfo(this, methodName, "destPath= " + destPath);            
    		
			if(SwingUtilities.isEventDispatchThread())
			{
    			//direct call - event-dispatch thread
				swingSetDestinationPath(destPath, currentPath);
			}
    		
			else
			{
    			// Event-dispatch thread based update
    			SwingUtilities.invokeAndWait(new Runnable()
    			{        		
    				public void run()
    				{       
    					PrivilegedAction<Integer> pa = new PrivilegedAction<Integer>()
    					{
    						public Integer run()
    						{
    							// Inside the anonymous classes, 'this' is the PrivilegedAction,
    							// not the applet, so these log entries carry that object.
    							AppletLogger.logInfo(this, methodName, "destPath: " + destPath);
        						AppletLogger.logInfo(this, methodName, "currentPath: " + currentPath);        						
        						swingSetDestinationPath(destPath, currentPath);
        						return new Integer(0);
    						}
    					};

    					int status = AccessController.doPrivileged(pa).intValue();    				
    					AppletLogger.logInfo(this, methodName, "status: " + status);
    				}
    			});
			}    		
		}
    	
		catch(Throwable e)
		{
			AppletLogger.logError(this, "setDestinationPath", e);
		}        	
		AppletLogger.logExit(this, methodName);            
	}
    
	public void swingSetDestinationPath(String destPath, String currentPath)
	{
		// A non-empty path that is not an existing directory shows a message and sets the model's
		// path to null, which makes the next exportDocuments pass return at once. A null or empty
		// path is stored as given; an empty one later makes initLocalFile fall back to user.dir or
		// a temp file.
		final String methodName = "swingSetDestinationPath";
		AppletLogger.logEntry(this, methodName);
                			
		// Directory does not exist
		if (destPath != null && !destPath.equals("") )
		{
			boolean isValidDir = true;
			try
			{
				File testDir = new File(destPath);			
				// isDirectory is false both for a missing path and for a regular file. An
				// exception during the check leaves isValidDir true, and the path is accepted.
				isValidDir = testDir.isDirectory();
			}
			catch (Exception fe)
			{}
		
			if(!isValidDir)
			{
				showMessageDialog(getMessage("exportApplet_filenotfound_error", new String[] { destPath }));
				// Reset the destination so that the user can select another
				exportItemsModel.setDestinationPath(null);
				return;
			}
		}
		exportItemsModel.setDestinationPath(destPath);
    	
		AppletLogger.logExit(this, methodName);
	}
      
	public String getDestinationPath()
	{
		String p = exportItemsModel.getDestinationPath();
        return p;
	}
	
    public void setCheckOut(boolean CheckOut)
    {
    	exportItemsModel.setCheckOut(CheckOut);
    }
    
	public void setExportNotelog(boolean ExportNoteLog)
	{
	    exportItemsModel.setExportNotelog(ExportNoteLog);
	}
    
    public void setExportAnnotation(boolean ExportAnnotation)
    {
    	exportItemsModel.setExportAnnotation(ExportAnnotation);
    }
    
    public void setExportBasePartOnly(boolean ExportBasePartOnly)
    {
    	exportItemsModel.setExportBasePartOnly(ExportBasePartOnly);
    }

    public void setExportMetaData(boolean ExportMetaData)
    {
    	exportItemsModel.setExportMetaData(ExportMetaData);
    }
    
    public void setPDFConvert(String key, boolean isPDFConvert)
    {
    	exportItemsModel.setPDFConvert("parm_export_key" + key, new Boolean(isPDFConvert));
    }
    
	public void setPDFConvert(String key, String isPDFConvert)
    {
    	exportItemsModel.setPDFConvert("parm_export_key" + key, new Boolean(isPDFConvert));
    }

    /**
     * Start the thread that exports the documents.
     */
	public void startExportDocuments()
	{
		bExportDocuments = true;
	}

	public void getSelectedDir(String currDirectory)
	{
		// Uses the same event-thread and privileged-action pattern as setDestinationPath, here
		// around the directory chooser.
		final String methodName = "getSelectedDir";
		AppletLogger.logEntry(this, methodName);
		
		try
		{
			if(SwingUtilities.isEventDispatchThread())
			{
    			//direct call - event-dispatch thread
				swingGetSelectedDir(currDirectory);
			}
    		
			else
			{
    			// Event-dispatch thread based update
    			SwingUtilities.invokeAndWait(new Runnable()
    			{        		
    				public void run()
    				{       
    					PrivilegedAction<Integer> pa = new PrivilegedAction<Integer>()
    					{
    						public Integer run()
    						{
    						AppletLogger.logInfo(this, methodName, "currentDir: " + currDirectory);        			
    						swingGetSelectedDir(currDirectory);
    						return new Integer(0);
    						}
    					};

    					int status = AccessController.doPrivileged(pa).intValue();    				
    					AppletLogger.logInfo(this, methodName, "status: " + status);
    				}
    			});
			}    		
		}
    	
		catch(Throwable e)
		{
			AppletLogger.logError(this, "getSelectedDir", e);
		}        	
   		AppletLogger.logExit(this, methodName);			
    }
    
    public void swingGetSelectedDir(String currentDirectory)
	{
		// Shows a directories-only chooser that starts at currentDirectory when it exists, and
		// otherwise at the chooser's default. On approval the selected folder becomes the
		// destination; on cancel the current directory is passed back unchanged. When this is
		// reached through getSelectedDir it already runs on the event thread, so
		// setDestinationPath then calls swingSetDestinationPath directly.
		final String methodName = "getSelectedDir";
		AppletLogger.logEntry(this, methodName);
		
		// A new Frame that is never made visible serves as the dialog's parent.
		Frame frame = new Frame();

		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY );
		
		File f = new File(currentDirectory);
		if (f != null && f.exists()){
			chooser.setCurrentDirectory(f);
		}
		else {
			chooser.setCurrentDirectory(null);
		}
        
        int returnValue = chooser.showOpenDialog(frame);
        String newDirectory = chooser.getCurrentDirectory().getAbsolutePath();
        if(returnValue == JFileChooser.APPROVE_OPTION)
        {
            newDirectory = chooser.getSelectedFile().getAbsolutePath();
            AppletLogger.logInfo(this, methodName, "You chose to save files in this directory: " + newDirectory);
         }
        else
        { 
        	newDirectory = currentDirectory;
            AppletLogger.logInfo(this, methodName, "Previous chosen directory: " + newDirectory);

        }
        setDestinationPath(newDirectory, currentDirectory);
	}
    
    /**
     * Nothing is released here; the doRun loop stops only when isAppletAlive returns false.
     */
    public void doDestroy()
    {
    	
    }

    protected String doGetAppletInfo()
    {
        // A fixed licence and warranty notice returned as the applet information string.
        String s = "Licensed Materials - Property of Acme Software\n(C) Copyright Acme Software 1994, 2005. All Rights Reserved.\n\nUS Government Users Restricted Rights\nUse, duplication or disclosure restricted by GSA ADP Schedule\nContract with Acme Software.\n\nDISCLAIMER OF WARRANTIES :\n\nPermission is granted to copy and modify this Sample code, and to\ndistribute modified versions provided that both the copyright\nnotice and this permission notice and warranty disclaimer\nappear in all copies and modified versions.\n\nTHIS SAMPLE CODE IS LICENSED TO YOU AS-IS.\nACME SOFTWARE AND ITS SUPPLIERS AND LICENSORS DISCLAIM\nALL WARRANTIES, EITHER EXPRESS OR IMPLIED, IN SUCH SAMPLE CODE,\nINCLUDING THE WARRANTY OF NON-INFRINGEMENT AND THE IMPLIED WARRANTIES\nOF MERCHANTABILITY OR FITNESS FOR A PARTICULAR PURPOSE. IN NO EVENT\nWILL ACME SOFTWARE OR ITS LICENSORS OR SUPPLIERS BE LIABLE FOR ANY DAMAGES\nARISING OUT OF THE USE OF OR INABILITY TO USE THE SAMPLE CODE,\nDISTRIBUTION OF THE SAMPLE CODE, OR COMBINATION OF THE SAMPLE CODE\nWITH ANY OTHER CODE. IN NO EVENT SHALL ACME SOFTWARE OR ITS LICENSORS AND\nSUPPLIERS BE LIABLE FOR ANY LOST REVENUE, LOST PROFITS OR DATA, OR\nFOR DIRECT, INDIRECT, SPECIAL, CONSEQUENTIAL, INCIDENTAL OR PUNITIVE\nDAMAGES, HOWEVER CAUSED AND REGARDLESS OF THE THEORY OF LIABILITY,\nEVEN IF ACME SOFTWARE OR ITS LICENSORS OR SUPPLIERS HAVE BEEN ADVISED OF THE\nPOSSIBILITY OF SUCH DAMAGES.";
        return s;
    }

    protected String[][] doGetParameterInfo()
    {
        // No parameter descriptions are published.
        return (String[][])null;
    }

    protected void doStart()
    {
    }

    protected void doStop()
    {
    }
    
    /**
     * Record for one failed item. docId is its key in FailedItemsTable, and errorMessage is null
     * for an entry added by a declined overwrite.
     */
    private class ExportItem
    {
    	public String docId;
   		public String fileName;
   		public String mimeType;
   		public String errorMessage;
   		
   		public ExportItem()
   		{
   			docId = new String();
   			fileName = new String();
   			mimeType = new String();
   			errorMessage = new String();
   		}
   		
   		public ExportItem(String docId, String fileName, String mimeType, String errorMessage)
   		{
   			this.docId = docId;
   			this.fileName = fileName;
  			this.mimeType = mimeType;
  			this.errorMessage = errorMessage;
   		}
    }
    
    /**
     * Hashtable of failed items that also remembers the order in which keys were put, since
     * Hashtable enumeration has no defined order. Only this put(String, ExportItem) overload
     * records the order; the inherited put(Object, Object) does not. addFileToFailureList's call,
     * with a String key and an ExportItem value, selects this overload.
     */
    private class FailedItemsTable extends Hashtable
    {
    	private LinkedList _order = null;
    	/**
    	 * Once set by addFileToFailureList for an entry recorded as an error, it stays set for the
    	 * table's lifetime.
    	 */
    	public boolean errors = false;
    	
    	FailedItemsTable()
    	{
    	      _order = new LinkedList();
    	}
    	
    	public Object put(String key, ExportItem value)
    	{
    		_order.add(key);
    		return super.put(key, value);
    	}
    	
    	public ListIterator listIterator()
    	{
    		return _order.listIterator();
    	}    	
    }

	/**
	 * Carries the HTTP status and message from unlockDocument when the server does not answer 200.
	 * It propagates through exportDocumentParts or exportPDFConvertedDocument and through
	 * processDocumentItem to exportDocument, which clears bExportSuccess.
	 */
	private class HttpException extends Exception
	{
		int statusCode;
		HttpException(int statusCode, String message)
		{
			super(message);
			this.statusCode = statusCode;
		}
		public int getStatusCode()
		{
			return statusCode;
		}
	}	
}
