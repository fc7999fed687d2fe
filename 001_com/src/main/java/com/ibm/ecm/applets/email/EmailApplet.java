package com.ibm.ecm.applets.email;

import com.ibm.ecm.applets.AppletLogger;
import com.ibm.ecm.applets.SecurityUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.mm.wc.applets.email.WCEmailAppletJNI;

import java.awt.Graphics;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

public class EmailApplet extends JApplet {
    private static final long serialVersionUID = 1L;
    
    public static final char SAFE_CHAR = '-'; //safe characters allowed in windows for file names
        
    private static final boolean deleteFiles = true; // this can be set false for testing purposes
    
    // mail recipient types:
    public static final int RECIPIENT_TYPE_TO  = 1;
    public static final int RECIPIENT_TYPE_CC  = 2;
    public static final int RECIPIENT_TYPE_BCC = 3;
    
    // Error and warning condition returned from this applet
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_JNI_LOAD_FAILED = 1;
    public static final int STATUS_TEMP_FILE_NOT_CREATED= 2; 
    public static final int STATUS_TEMP_FILE_WRITE_FAILED = 3;
    public static final int STATUS_TEMP_FILE_NOT_DELETED = 4; //warning
    public static final int STATUS_MALFORMED_ATTACHMENT_URL = 5;
    public static final int STATUS_ATTACHMENT_URL_CANNOT_OPEN = 6;
    public static final int STATUS_ATTACHMENT_URL_READ_FAILED = 7;
    public static final int STATUS_SESSION_EXPIRED = 8; 
    public static final int STATUS_RETRIEVE_DOC_FAILED = 9; // some other condition, cause unknown
    
    
    // Mail failures returned from the native JNI library, offset by 100.
    public static final int STATUS_MAPI_USER_ABORT = 101;
    public static final int STATUS_MAPI_FAILURE = 102;
    public static final int STATUS_MAPI_LOGON_FAILURE = 103;
    public static final int STATUS_MAPI_DISK_FULL = 104;
    public static final int STATUS_MAPI_INSUFFICIENT_MEMORY = 105;
    public static final int STATUS_MAPI_ACCESS_DENIED = 106;
    public static final int STATUS_MAPI_TOO_MANY_SESSIONS = 108;
    public static final int STATUS_MAPI_TOO_MANY_FILES = 109;
    public static final int STATUS_MAPI_TOO_MANY_RECIPIENTS = 110;
    public static final int STATUS_MAPI_ATTACHMENT_NOT_FOUND = 111;
    public static final int STATUS_MAPI_ATTACHMENT_OPEN_FAILURE = 112;
    public static final int STATUS_MAPI_ATTACHMENT_WRITE_FAILURE = 113;
    public static final int STATUS_MAPI_UNKNOWN_RECIPIENT = 114;
    public static final int STATUS_MAPI_BAD_RECIPTYPE = 115;
    public static final int STATUS_MAPI_NO_MESSAGES = 116;
    public static final int STATUS_MAPI_INVALID_MESSAGE = 117;
    public static final int STATUS_MAPI_TEXT_TOO_LARGE = 118;
    public static final int STATUS_MAPI_INVALID_SESSION = 119;
    public static final int STATUS_MAPI_TYPE_NOT_SUPPORTED = 120;
    public static final int STATUS_MAPI_AMBIGUOUS_RECIPIENT = 121;
    public static final int STATUS_MAPI_MESSAGE_IN_USE = 122;
    public static final int STATUS_MAPI_NETWORK_FAILURE = 123;
    public static final int STATUS_MAPI_INVALID_EDITFIELDS = 124;
    public static final int STATUS_MAPI_INVALID_RECIPS = 125;
    public static final int STATUS_MAPI_NOT_SUPPORTED = 126;
	
	// mail recipient information
    private class Recipient {
        public int type;
        public String name;
        public String address;
    }    
    private ArrayList recipients = new ArrayList();
    
    // attachment information
    private class Attachment {
        public String name;
        public String fileName;
        public boolean isTemporary;
    }
    private ArrayList attachments = new ArrayList();
    
    
  private String subject; // the subject text for the email message
  private String noteText; // the body of the note
  
  // The agent used in the request.
  private String userAgent = "";
  
  // The platform (Win32 or WinNT)
  private String platform = "Win32";
  
  // The JNI that handles the request completion.
  private WCEmailAppletJNI jni;

  private int status; // mail sending return status. non-zero for disallowed error condition(s)
  
  // Temporary attachment files that could not be deleted after sending.
    private boolean initCalled=false;
	private ArrayList filesNotDeleted = new ArrayList();
   
    /**
     * Default empty constructor 
     */
    public EmailApplet() {
        super();
    }
    
    /**
     * Constructor that ignores its argument.
     */
    public EmailApplet(Object request){
      super();
    }
    
    /**
     * Sets the subject for the mail message
     */
    public void setSubject(String subject){
        this.subject = subject;
    }
    
    /**
     * Gets the subject for the mail message
     */
    public String getSubject(){
        return this.subject;
    }

    /**
     * Sets the note text for the mail message
     */
    public void setNoteText(String noteText){
        this.noteText = noteText;
    }
    
    /**
     * Gets the list of temp files that could not be deleted, as a JSON array string.
     */
    public String getTempFilesNotDeletedJSONArray() {
    	StringBuilder tempFilesNotDeleted = new StringBuilder("[ ");
        boolean deletedFileAdded = false;
    	for (int i=0; i < filesNotDeleted.size(); i++) {
    		String fileName = (String) filesNotDeleted.get(i);
    		fileName = fileName.replace("\\", "\\\\");
            if (deletedFileAdded) {
                tempFilesNotDeleted.append(", ");
            } else {
                deletedFileAdded = true;
            }
            tempFilesNotDeleted.append("\"").append(fileName).append("\"");
    	}
        tempFilesNotDeleted.append(" ]");
    	return tempFilesNotDeleted.toString();
    }
    
    /**
     * Gets the canonical pathName of the specified attachment file.
     * @param i the index of the attachment
     * @return the attachment pathName, or null if it could not be resolved
     */
    public String getAttachmentPathName(int i) {
        String methodName = "getAttachmentPathName";
        AppletLogger.logEntry(this, "getAttachmentPathName");

    	
        Attachment attachment = (Attachment)attachments.get(i);
                
        try {
            File f;
            f = new File(attachment.fileName);
            String val = "" + attachment.fileName + ", canonicalPath=" + f.getCanonicalPath() + ",  canonicalFile=" 
            + f.getCanonicalFile() + ", toSTring= " + f + ", f.name=" + f.getName() + ",f.absoluteFile=" + f.getAbsoluteFile();
            AppletLogger.logInfo(this, methodName, "val=" + val);
                      
            AppletLogger.logExit(this, methodName);
            return ((null == attachment.fileName) ? "" : new File(attachment.fileName).getCanonicalPath());
        } catch (IOException e) {
            AppletLogger.logError(this, methodName, e);
            
        }
        
        return null;
    }
    
 
    /** 
     * Sets the note text to a list of the attachment names and their file names.
     */
    public void setNoteTextFromAttachmentNames() {
        String text = "\n\n";
        for (int i=0; i<attachments.size(); i++) {
            Attachment attachment= (Attachment)attachments.get(i);
            text += ('\n' + attachment.name + "  (" + (new File(attachment.fileName).getName()) + ")" + '\n');
           
        }
        noteText = text;
    }
    
    /**
     * Get the note text for the mail message.
     */
    public String getNoteText(){
        return noteText;
    }

	
    /**
     * Add a recipient to the mail message.
     * @param recipientType - type of recipient, should be one of RECIPIENT_TYPE_TO,
     *                        RECIPIENT_TYPE_CC, or RECIPIENT_TYPE_BCC
     * @param recipientName - how the recipeint will be displayed in the email;
     *                        for example, the [name] in [name] <[address]>
     * @return status code (value of 0 means success, anything else is an error condition status)
     */
    public int addRecipient(
        int recipientType,
        String recipientName)
    {
        Recipient recipient = new Recipient();
        recipient.type = recipientType;
        recipient.name = recipientName;
        recipient.address = "";
        recipients.add(recipient);
        return 0;
    }
    
   /**
    * Add attachment data as an HTML temp file to the email message
    * @parameter attachmentName - name for the attachment that
    *                             will be shown on the message
    * @parameter attachmentData - attachment content data
    * @return non-zero status code for error condition, or 0 if success
    */
    public int addAttachmentData(String attachmentName, String attachmentData) {
        final String methodName = "addAttachmentData";
        try {
            if(SwingUtilities.isEventDispatchThread()){
              status = swingAddAttachmentData(attachmentName, attachmentData);
            } else {                  
              // Run on the event dispatch thread
              SwingUtilities.invokeAndWait(new Runnable(){
                public void run(){
                  status = EmailApplet.STATUS_SUCCESS; 
                  PrivilegedAction<Integer> pa = new PrivilegedAction<Integer>(){
                    public Integer run(){
                      String libExt = System.getProperty("java.io.tmpdir");
                      AppletLogger.logInfo(this, methodName, "addAttachmentData:libExt: " + libExt);                   
                      int pstatus = swingAddAttachmentData(attachmentName, attachmentData);
                    AppletLogger.logInfo(this, methodName, "addAttachmentData:status: " + pstatus); 
                      return new Integer(pstatus);
                    }
                  };
                  status = AccessController.doPrivileged(pa).intValue();
                  AppletLogger.logInfo(this, methodName, "addAttachmentData:AccessController: " + status); 
               }
              });
            }
        } catch (Exception e) {                           
            AppletLogger.logError(this, methodName, e);
        }               
        return status;
    }    
    
    private int swingAddAttachmentData(String attachmentName, String attachmentData) {
        final String methodName = "swingAddAttachmentData";
        File tempFile=null; 
        try {
            tempFile = File.createTempFile("wcEmail", ".html");
        } catch (Throwable e) {
            AppletLogger.logError(this, methodName, e);
        } 
        if (tempFile == null) {
            return STATUS_TEMP_FILE_NOT_CREATED;
        }
        // if fails, then the reason will be explained in the log.
        
        // dump results to a temp file
        FileOutputStream tempFileStream = null; 
        try {
                tempFileStream = new FileOutputStream(tempFile);
            tempFileStream.write(attachmentData.getBytes("UTF-8"));
            tempFileStream.close();
                           
            addAttachmentFile(attachmentName, tempFile.getCanonicalPath(), true);
        } catch ( Exception e ) {
            AppletLogger.logError(this, methodName, e);
            closeQuietly(tempFileStream);
            tempFile.delete();
            return STATUS_TEMP_FILE_WRITE_FAILED; 
        }
       return STATUS_SUCCESS;
    }    

   
   /**
    * @param docName the document name associated with the attachment. 
    * @param defaultMimeType the value to use as a default command type if 
    *        one is not provided on the header of the http response.
    * @param attachmentURLString the URL to the attachment data content.
    * @param useSafeAttachmentFileName whether a pre-defined (all ascii) file name 
    *              should be used for the attachment
    * @return non-zero status code (0=success) 
    */
   public int addAttachmentURL(String docName, String defaultMimeType, String attachmentURLString, boolean useSafeAttachmentFileName) {
	   final String methodName = "addAttachmentURL";
       try {
           // if not on the EventDispatchThread, queue it up.
           if(SwingUtilities.isEventDispatchThread()){
             status = swingAddAttachmentURL(docName, defaultMimeType, attachmentURLString, useSafeAttachmentFileName);
           } else {                  
             // Run on the event dispatch thread
             SwingUtilities.invokeAndWait(new Runnable(){
               public void run(){
                 status = EmailApplet.STATUS_SUCCESS; 
                 PrivilegedAction<Integer> pa = new PrivilegedAction<Integer>(){
                   public Integer run(){
                     String libExt = System.getProperty("java.io.tmpdir");
                     AppletLogger.logInfo(this, methodName, "addAttachmentURL:libExt: " + libExt); 
                     int pstatus = swingAddAttachmentURL(docName, defaultMimeType, attachmentURLString, useSafeAttachmentFileName);
                   AppletLogger.logInfo(this, methodName, "addAttachmentURL:status: " + pstatus); 
                     return new Integer(pstatus);
                   }
                 };
                 status = AccessController.doPrivileged(pa).intValue();
                 AppletLogger.logInfo(this, methodName, "addAttachmentURL:AccessController: " + status); 
              }
             });
           }
       } catch (Exception e) {                           
           AppletLogger.logError(this, methodName, e);
       }               
       return status;
   }
   
   private int swingAddAttachmentURL(String docName, String defaultMimeType, String attachmentURLString, boolean useSafeAttachmentFileName) {
	   final String methodName = "swingAddAttachmentURL";
	   int status = STATUS_SUCCESS;
	   URL attachmentURL = null;
	   URLConnection attachmentURLConnection = null;	   	   
	   try{
	     attachmentURL = new URL(getCodeBase(), attachmentURLString+"&userAgent="+userAgent);
	   }catch(MalformedURLException e){
	     AppletLogger.logInfo(this, methodName, "getCodeBase() = " + getCodeBase() +
	            " attachmentURLString = " + attachmentURLString);
         AppletLogger.logError(this, methodName, e);
         return STATUS_MALFORMED_ATTACHMENT_URL;
       }
       try{
           attachmentURLConnection = SecurityUtil.openConnection(attachmentURL);           
           if(attachmentURLConnection instanceof HttpURLConnection){
               HttpURLConnection httpUrlConnection = (HttpURLConnection)attachmentURLConnection;
               int responseCode = httpUrlConnection.getResponseCode();
               if (responseCode != HttpURLConnection.HTTP_OK) {
                   if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT){
                       AppletLogger.logInfo(this, methodName, "session with server expired");
                       return STATUS_SESSION_EXPIRED;

                   }
                   // some other non-200 status code
                   AppletLogger.logInfo(this, methodName, "doc retrieve failed, http response code = " + responseCode);
                   return STATUS_RETRIEVE_DOC_FAILED;
               }
           }
         } catch(IOException e){
           AppletLogger.logError(this, methodName, e);
           return STATUS_ATTACHMENT_URL_CANNOT_OPEN;
         }                 
       
	   String contentType = attachmentURLConnection.getContentType();
	   
	    AppletLogger.logDebug(this, methodName, "HTTP response contentType = " + contentType);
        if (contentType == null || contentType.length() == 0) 
        {
        	contentType = defaultMimeType;
        	AppletLogger.logDebug(this, methodName, "defaultMimeType = " + contentType);
        }
					
       String extension = MimeTypeUtil.getExtFromMimeType(contentType);
	   
	   InputStream attachmentInputStream = null;
	   try{
	     attachmentInputStream = attachmentURLConnection.getInputStream();
	   }catch(IOException e){
	     AppletLogger.logError(this, methodName, e);
         return STATUS_ATTACHMENT_URL_READ_FAILED;
	   } 	   	   	   	  
	   
	   String fileName = createFilename(docName, extension);
       File tempFile = createTempFileForAttachment(fileName, useSafeAttachmentFileName); 
 
       if (tempFile == null) {
           closeQuietly(attachmentInputStream);
           return STATUS_TEMP_FILE_NOT_CREATED;
       }
       
       FileOutputStream tempFileOutputStream = null; 
       int len = 0;
       try{
         tempFileOutputStream = new FileOutputStream(tempFile);
       }catch(Throwable t){
         AppletLogger.logError(this, methodName, t);
         closeQuietly(attachmentInputStream);
         return STATUS_TEMP_FILE_NOT_CREATED;
       } 	                    
       try{     
         do {
           byte buff[] = null;
           buff = new byte[Math.max(65536, attachmentInputStream.available())];
           
           try{
             len = attachmentInputStream.read(buff); 
           } catch(IOException e){
             AppletLogger.logError(this, methodName, e);
             closeQuietly(attachmentInputStream);
             closeQuietly(tempFileOutputStream);
             tempFile.delete();
             return STATUS_ATTACHMENT_URL_READ_FAILED;
           } 
           if (len > 0) {
             try{
               tempFileOutputStream.write(buff, 0, len);
             } catch(IOException e){
               AppletLogger.logError(this, methodName, e);
               closeQuietly(attachmentInputStream);
               closeQuietly(tempFileOutputStream);
               tempFile.delete();
               return STATUS_TEMP_FILE_WRITE_FAILED;
             }    	        
           }
         } while (len != -1);
            
         attachmentInputStream.close();
         tempFileOutputStream.close();
         
         addAttachmentFile(createFilename(docName, extension), tempFile.getCanonicalPath(), true); 
                                
       } catch(Exception e) {
         AppletLogger.logError(this, methodName, e);
         closeQuietly(attachmentInputStream);
         closeQuietly(tempFileOutputStream);
         tempFile.delete();
         return STATUS_TEMP_FILE_WRITE_FAILED;
       } 
              
       return status;
   }
   
   private void closeQuietly(Closeable c) {
       if (c != null) {
           try {
               c.close();
           } catch (IOException e) {
               AppletLogger.logError(this, "closeQuietly", e);
           }
       }
   }

   /**
    * Appends the extension to the docName if it is necessary.
    * @param docName the docName which may already contain the extension
    * @param extension the extension to append
    * @return the fileName to use
    */
  private  String createFilename(String docName, String extension) {
     final String methodName="createFilename";
     AppletLogger.logEntry(this, methodName);
     String fileName = docName;
     if(!extension.startsWith(".")){
       AppletLogger.logDebug(this, methodName, "Extension " + extension + " does not start with a '.', adding one.");
       // append a dot
       extension = "." + extension;
     }
     // this check will avoid duplicate extensions
     if(!fileName.endsWith(extension)){
       AppletLogger.logDebug(this, methodName, "Adding the extension to the document name.");
       fileName+=extension;     
     }else{
       AppletLogger.logDebug(this, methodName, "It looks like the document name already " +
       		"has the extension in it, so appending the extension will be skipped.");
     }
     AppletLogger.logExit(this, methodName, "Filename: " + fileName);
     return fileName;
     
   }
  
   /**
    * Given a byte array of UTF-8 bytes, return a unicode string.
    * @param utf8 a byte array in UTF-8 encoding
    * @return the corresponding unicode string
    */
   public String convertUTF8toUnicode(byte[] utf8){
     final String methodName="convertUTF8toUnicode";
     String retval = null;
     try{
       retval = new String(utf8, "UTF-8");
     }catch(UnsupportedEncodingException e){
       AppletLogger.logError(this, methodName, e);
     }
     return retval;
   }
   
   /**
    * Translate a string of unicode characters to it's byte representation in UTF-8.
    * @param string the string to be converted to UTF-8
    * @return the byte array in UTF-8 format
    */
   public byte[] convertUnicodetoUTF8(String string){
     final String methodName="convertUnicodetoUTF8";
     byte[] retval = null;
     try{
       retval = string.getBytes("UTF-8");
     }catch(UnsupportedEncodingException e){
       AppletLogger.logError(this, methodName, e);
     }
     return retval;
   }
   
   /** Replaces characters that break the JNI conversion
    * (U+2016, U+2225, U+301C, U+FF5E, U+2015, U+2014, U+2212, U+FF0D, U+00A5, U+FFE5) with SAFE_CHAR.
    * @param request unused
    * @param s the string to scrub
    * @return the scrubbed String
    */
   public static String replaceSpecialUnicodeCharacters(Object request, String s){
     String methodName = "replaceSpecialUnicodeCharacters";
     String news = s;
     byte[] utf8;
    
     try{
       utf8 = s.getBytes("UTF-8");
       new String(utf8, "UTF-8");
  
       String msg[] = {"vert bar 1", "vert bar 2", "tilda 1", "tilda2", "dash1", "dash2 8212", "dash3", "dash4", "Yen", "Yen-like-not-in-chart", "curr"};
       char[] ch1 = {(char)0x2016, (char)0x2225, (char)0x301C, (char)0xFF5E, (char)0x2015, (char)0x2014, (char)0x2212, (char)0xFF0D, (char)0x00A5, (char)0xFFE5, (char)0xFFE5};
     
       for ( int i = 0; i < s.length(); i++ ) {
            s.charAt(i);
       }
       
       // replace all special characters with SAFE_CHAR for safe translation
       for ( int j = 0; j < ch1.length; j++ ) {
           news = news.replace(ch1[j], EmailApplet.SAFE_CHAR);
       }
     } catch ( java.io.UnsupportedEncodingException e ) {
         AppletLogger.logError(EmailApplet.class, methodName, e);
     }
     return news;
   }
    
    // convert the String to the locale's encoding so that it can be translated back from Java to another
    // encoding later
    public String convertToLocale(String str){
        final String methodName="convertToLocale";
        String newStr = "";
        // for testing only
        String propName = "file.encoding";
        String defenc = System.getProperty(propName);
        try {
            newStr = new String(str.getBytes(), System.getProperty("file.encoding"));
        } catch (UnsupportedEncodingException e) {
            AppletLogger.logError(this, methodName, e);
        }
       return newStr; 
    }
    
    
    /**
     * Create a temporary file for an attachment
     * @param fileName file name and extension for the attachment file
     * @param useSafeAttachmentFileName whether or not to use the safe, pre-defined prefix
     * @return the temp file, or null if it could not be created
     */
    private File createTempFileForAttachment(String fileName, boolean useSafeAttachmentFileName) {
        final String methodName="createTempFileForAttachment";
        AppletLogger.logEntry(this, "createTempFileForAttachment");
        
        File tempFile=null;
        String SAFE_CHAR_AS_STRING = "-"; 
        String SAFE_PREFIX = "wcEmail";
        String SAFE_SUFFIX = ".tmpfile";
        
        // Extract the file name without the suffix or extension.
        String prefix = "";
        String suffix = "";

        String docName = fileName;

        //extract suffix from original document
        int extensionIndex = fileName.lastIndexOf('.');
                
        if (extensionIndex > 0) {
            docName = fileName.substring(0, extensionIndex);
            suffix = fileName.substring(extensionIndex);
        
        }
       
        
        // use pre-defined safe chars???
        if (useSafeAttachmentFileName) {
          
          prefix = SAFE_PREFIX;
        }
        
        else  
        {
          prefix = docName;
          
          // Pad length if it is too short.
          if (prefix.length() < 3) {
              for (int padlen=0; padlen<(3 - prefix.length()); padlen++) {
                 prefix = prefix + "_";
              }
          }
          // Assuming the docName characters are all are Java-decoded, replace any invalid Windows character 
          // with a valid character for temp file creation
          prefix = prefix.replaceAll("[\\\\/:*?\"<>|]", SAFE_CHAR_AS_STRING);

          prefix = convertToLocale(prefix);
        }
        
        // Attempt to create temp file, falling back to the safe prefix and then the safe suffix
        AppletLogger.logInfo(this, methodName, "attempting to create temp file:  prefix=\'" 
            + prefix + "\';  suffix=\'" +  suffix + "\'");
        try {
        
            tempFile = File.createTempFile((prefix + "_"), suffix);
        } catch (IOException e) {
            AppletLogger.logError(this, methodName, e);
            prefix =  SAFE_PREFIX;
            AppletLogger.logInfo(this, methodName, "Attempt to create temp file failed.  Trying again with prefix=\'" 
                + prefix + "\';  suffix=\'" +  suffix + "\'");
            try {
            
                tempFile = File.createTempFile(prefix, suffix);
            } catch (IOException ee) {
                AppletLogger.logError(this, methodName, ee);
                try {
                    // If attempt to use a filename prefix and suffix fails, attempt again without the user specified suffix
                    suffix = SAFE_SUFFIX;
                    AppletLogger.logInfo(this, methodName, "Attempt to create temp file failed.  Trying agin with prefix=\'" 
                        + prefix + "\';  suffix=\'" +  suffix + "\'");
                
                    tempFile = File.createTempFile(prefix, suffix);
                } catch (IOException eee) {
                    AppletLogger.logError(this, methodName, eee);
                    
                } 
            }   
        } catch (Throwable t) {
            AppletLogger.logError(this, methodName, t);
        }               
        
        AppletLogger.logExit(this, "createTempFileForAttachment");
        return tempFile;
    }
    
    /**
     * 
     * @param attachmentName - name for the attachment that
     *                         will be shown on the message
     * @param attachmentFileName - full path to the file to be attached
     */
    private void addAttachmentFile(String attachmentName, String attachmentFileName, boolean isTemporaryFile) {
        Attachment attachment = new Attachment();
        
        // remove problem "/" character.
        String cleansedAttachmentName = attachmentName.replace('/',SAFE_CHAR);    
            
        attachment.name = cleansedAttachmentName;
        attachment.fileName = attachmentFileName;
        attachment.isTemporary = isTemporaryFile;
        attachments.add(attachment);
    }
    
    public int sendMail() { 
        final String methodName = "sendMail";              
        try{
          if(SwingUtilities.isEventDispatchThread()){
            status = swingSendMail();
          }else{                  
            // Run on the event dispatch thread
            SwingUtilities.invokeAndWait(new Runnable(){
              public void run(){
                status = EmailApplet.STATUS_SUCCESS;              
                PrivilegedAction<Integer> pa = new PrivilegedAction<Integer>(){
                    public Integer run(){
                      String libExt =  System.getProperty("java.io.tmpdir");
                      AppletLogger.logInfo(this, methodName, "sendMail:libExt: " + libExt); 
                      int pstatus = swingSendMail();
                      AppletLogger.logInfo(this, methodName, "sendMail:status: " + pstatus); 
                      return new Integer(pstatus);
                    }
                 };
                  status = AccessController.doPrivileged(pa).intValue();
                  AppletLogger.logInfo(this, methodName, "sendMail:AccessController: " + status); 
                  }
              });
             }
          }catch(Exception e){                           
            AppletLogger.logError(this, methodName, e);
         }               
        return status;
    }
    
    
    /**
     * Sends the mail using a native interface. Upon successful completion of this method, 
     * any temporary files for attachments will have been delete. The outcome of each delete 
     * file attempt is saved in filesNotDeleted.
     * @return status (0=success) 
     */
    private int swingSendMail() {
        final String methodName = "swingSendMail";
        AppletLogger.logEntry(this, "swingSendMail");
       
        

        AppletLogger.logInfo(this, methodName, "-- EmailApplet.sendMail invoked --");
        int status = STATUS_SUCCESS;
        
        // Initialize the JNI
        if (jni == null) {
            status = initializeJNI();
            if (status != STATUS_SUCCESS) {
                AppletLogger.logInfo(this, methodName, "JNI initialization failed, status=" + status);
            }
        }
                
        if (status == STATUS_SUCCESS) {
            // prepare the parameters to pass to the native method call
            int[] recipientTypes = new int[recipients.size()];
            String[] recipientNames = new String[recipients.size()];
            String[] recipientAddresses = new String[recipients.size()];
            for (int i=0; i<recipients.size(); i++) {
                Recipient recipient = (Recipient)recipients.get(i);
                recipientTypes[i] = recipient.type;
                recipientNames[i] = recipient.name;
                if (recipientNames[i] == null) {
                    recipientNames[i] = "";
                } 
                recipientAddresses[i] = recipient.address;
                if (recipientAddresses[i] == null) {
                    recipientAddresses[i] = "";
                }
            }
            
            String[] attachmentNames = new String[attachments.size()];
            String[] attachmentFileNames = new String[attachments.size()];
            for (int i=0; i<attachments.size(); i++) {
                Attachment attachment = (Attachment)attachments.get(i);
                attachmentNames[i] = ((null == attachment.name) ? "" : attachment.name);
                attachmentFileNames[i] = ((null == attachment.fileName) ? "" : attachment.fileName);
                
                try {
                    attachmentFileNames[i] = ((null == attachment.fileName) ? "" : new File(attachment.fileName).getCanonicalPath());
                } catch (IOException e) {
                    AppletLogger.logError(this, methodName, e);
                    attachmentFileNames[i] = "";
                }
                
            }    
            
            AppletLogger.logInfo(this, methodName, "subject: " + subject);

            AppletLogger.logInfo(this, methodName, "recipients: " + recipientTypes.length);
            for (int i=0; i<recipientTypes.length; i++) {
                AppletLogger.logInfo(this, methodName, "  recipient name: " + recipientNames[i] );
                AppletLogger.logInfo(this, methodName, "  recipient address: " + recipientAddresses[i]);
            }
            
            AppletLogger.logInfo(this, methodName, "attachments: " + attachmentNames.length);
            for (int i=0; i<attachmentNames.length; i++) {
                
                AppletLogger.logInfo(this, methodName, "  attachment name: " + attachmentNames[i]);
                AppletLogger.logInfo(this, methodName, "  attachment file: " + attachmentFileNames[i]);
            }
            if (subject == null) {
                subject = "";
            }
            if (noteText == null) {
                noteText = "";
            }
            
            AppletLogger.logInfo(this, methodName, "calling sendMail");
            
            // call the native method to send the mail message
            status = jni.sendMail(subject, noteText, recipientTypes, recipientNames, recipientAddresses, attachmentNames, attachmentFileNames);
                        
            AppletLogger.logInfo(this, methodName, "back from calling sendMail, status=" + status);

        }
        
        // delete temporary files, even if sendMail snafu
        if (deleteFiles){
          boolean deleteStatus = deleteTemporaryFiles();
          if ((false == deleteStatus) && (status == STATUS_SUCCESS)) {
            //if sendMail was okay, pass this secondary
            status = STATUS_TEMP_FILE_NOT_DELETED;  // will return a failure message   
          } 
        } 
      
                
        // clean up the recipient and attachment values collected in arrays 
        recipients.clear();
        attachments.clear();
        
        AppletLogger.logInfo(this, methodName, "-- EmailApplet.sendMail completed.  Status: " + status + " --");       
        AppletLogger.logExit(this, "swingSendMail");   
        return status;
    }
    
    
    private int initializeJNI() {
        // Initialize the instance of the JNI
        jni = new WCEmailAppletJNI();
        int status = jni.initialize(getCodeBase(), platform);
        if (status != STATUS_SUCCESS) {
            jni = null;
        }
        
        return status;
    }
    
    private boolean deleteTemporaryFiles() {
        boolean status = true;
        
        filesNotDeleted = new ArrayList();
        
        for (int i=0; i<attachments.size(); i++) {
            Attachment attachment = (Attachment)attachments.get(i);
            if (attachment.isTemporary) {
                File file = new File(attachment.fileName);
                boolean fileDeleted = file.delete();
                status = (status && fileDeleted);
                if (!fileDeleted) {
                    filesNotDeleted.add(attachment.fileName);
                }
            }
        }
        return status;
    }
    
    private File createZipFile(String attachmentName, File attachmentFile, boolean isTemporary) {
        final String methodName = "createZipFile";
        AppletLogger.logEntry(this, "createZipFile");
        
        File tempFile = null; 
        FileOutputStream tempFileOutputStream = null;
        try {
            tempFile = File.createTempFile("wcEmail", ".zip");
            tempFileOutputStream = new FileOutputStream(tempFile);            
        } catch (Throwable e) {
            AppletLogger.logError(this, "createZipFile", e);
        }
        
        if (tempFile == null) {
            return null;
        }
                            
        // dump results to a temp file       
        try {                
            FileInputStream attachmentInputStream = new FileInputStream(attachmentFile);
            byte[] attachmentByteArray = new byte[(int)attachmentFile.length()];
            try {                    
                attachmentInputStream.read(attachmentByteArray);
            } catch (IOException e) {
                AppletLogger.logError(this, "createZipFile", e);
                return null;
            }
           
            CRC32 crc32 = new CRC32();
            crc32.update(attachmentByteArray, 0, attachmentByteArray.length);
            
            ZipOutputStream zipOutputStream = new ZipOutputStream(tempFileOutputStream);
            ZipEntry zipEntry = new ZipEntry(attachmentName);
            zipEntry.setMethod(ZipEntry.STORED);
            zipEntry.setSize(attachmentFile.length());
            zipEntry.setCrc(crc32.getValue());
            zipOutputStream.putNextEntry(zipEntry);
            zipOutputStream.write(attachmentByteArray);
            attachmentInputStream.close();
            zipOutputStream.closeEntry();
            zipOutputStream.close();
            if (isTemporary) {
                attachmentFile.delete();
            }
                
            AppletLogger.logExit(this, "createZipFile");
            return tempFile;
                
        } catch(Exception e) {
            AppletLogger.logError(this, "createZipFile", e);
            return null;
        }
        
    }         
    
    /**
     *  override update() to avoid screen repaints.
     */
    public void update(Graphics g) {
       // do NOT invoke super.update 
    }

    public void destroy() {
    final String methodName="destroy";
      try{
        AppletLogger.logInfo(this, methodName, "-- EmailApplet destroyed --");
        super.destroy();
      }finally{
      }
    }
    
    public synchronized void init() {
      final String methodName="init";
     
        if(initCalled){
          AppletLogger.logInfo(this, "init", "init, init is returning since already called");
          return;
        }
        initCalled = true;
        String userAgent = this.getParameter("userAgent");
        AppletLogger.logInfo(this, "init", "User agent specified: " + userAgent);
        if(userAgent != null && userAgent.length() > 0){
            this.userAgent = userAgent;
        }
               
        // Get platform to use (Win32 or WinNT)
        String platform = this.getParameter("platform");
        AppletLogger.logInfo(this, "init", "Platform specified: " + platform);
        if(platform != null && platform.length() > 0){
            this.platform = platform;
        }
        
        String logLevel = this.getParameter("logLevel");
        try {
            AppletLogger.setLogLevel(Integer.parseInt(logLevel));
        } catch (NumberFormatException e) {
            AppletLogger.logError(this, "init", e);
        }
       try{
            
            AppletLogger.logInfo(this, "init", "-- EmailApplet initialized --");
            super.init();
        }finally{
        }
    }

}
