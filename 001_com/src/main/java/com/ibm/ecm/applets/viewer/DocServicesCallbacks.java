package com.ibm.ecm.applets.viewer;

import com.ibm.ecm.applets.AppletLogger;
import com.ibm.ecm.applets.NativeLibraryDeployer;
import com.ibm.mm.viewer.CMBDocument;
import com.ibm.mm.viewer.CMBDocumentEngineException;
import com.ibm.mm.viewer.CMBStreamingDocServicesCallbacks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The class implementing the CMBStreamingDocServicesCallbacks.
 */
class DocServicesCallbacks extends CMBStreamingDocServicesCallbacks
{
   /**
    * Captured once at construction. Relative document URLs in getPart are resolved against it.
    */
   URL codebase;
   ViewerApplet applet;

   /**
    * Constructor that takes the applet as the argument.
    */
   public DocServicesCallbacks(ViewerApplet applet)
   {
      this.applet = applet;
      this.codebase = applet.getCodeBase();
   }

   /**
    * Retrieves the resources file to pass to the document viewer.
    * 
    * @param document
    *           The document instance that is being displayed in the viewer.
    * @return The InputStream from which the resources bytes will be read.
    */
   @Override
   public InputStream getResources(CMBDocument document)
   {
      InputStream resourceStream = null;
   
      //always hand the document viewer a stream, empty if there are no resources
      if (resourceStream == null)
      {
         resourceStream = new ByteArrayInputStream(new byte[] {});
      }
      return resourceStream;
   }

   /**
    * Return a value indicating whether the Document Viewer JavaBean should log
    * trace messages.
    * 
    * @return true to indicate that trace messages should be logged, false
    *         otherwise.
    */
   @Override
   public boolean traceEnabled()
   {
      // Trace output is enabled only when the log level is above 4, that is 5 or higher.
      return AppletLogger.getLogLevel() > 4;
   }

   /**
    * Deploy the specified native library from the codebase and return the
    * directory containing it.
    * 
    * @param nativeLibName
    *           The full name of the native library that needs to be deployed.
    * 
    * @return The directory containing the native library.
    */
   @Override
   public String deployNativeLibrary(String nativeLibName)
   {
      NativeLibraryDeployer dllDeployer = new NativeLibraryDeployer(applet.getCodeBase());
      try
      {
         // in this case we have multiple pieces of information needed for dll deployment
         String platform = applet.getParameter("platform");
         // The platform comes from the "platform" applet parameter and is passed on unchecked.
         dllDeployer.setPlatform(platform);
         dllDeployer.deployNativeLibrary(nativeLibName);
         return dllDeployer.getDllPath();
      }
      catch (Exception e)
      {
         // Every failure, unchecked ones included, reaches the viewer as
         // CMBDocumentEngineException with the original as its cause.
         throw new CMBDocumentEngineException(e.getMessage(), e);
      }
   }

   /**
    * Retrieve an InputStream to the document part from the source system. The
    * document part is requested by appending part_number (or segment_num for
    * OD) to the document URL. The cookie property, if present, is sent with
    * the request.
    * 
    * @param document
    *           The document part should be retrieved for.
    * @param partNumber
    *           The part to retrieve
    * @param outMimeType
    *           MIME type for the part that is retrieved
    * @return InputStream to the document part.
    */
   @Override
   public InputStream getPart(CMBDocument document, int partNumber,
      StringBuffer outMimeType)
   {
      String method = "getPart";
      AppletLogger.logEntry(this, method);

      URL docURL = null;
      // Load info must exist for this document. Unlike getPartPageCount, there is no null check
      // before it is used.
      DocLoadInfo dloadInfo = ViewerApplet.getDocLoadInfo(document);
      String serverType = dloadInfo.getServerType();
      dloadInfo.getContextURL();
      String docUrlStr = dloadInfo.getDocURLString();
      String cookieProperty = dloadInfo.getCookieProperty();
      
      AppletLogger.logDebug(this, method, "Part number "+partNumber);
      applet.statusBar.setStatusMessage(ViewerApplet.getMessage(
         "viewerApplet_statusRequestingDocumentPart", new String[] {
          Integer.toString(partNumber)
      }));
      
      try
      {       
        // Only "od" gets segment_num. "cm", any other value and null all get part_number.
        // docUrlStr must already carry a query string, since parameters are appended with '&'. For
        // example, "x?id=5" with part 2 becomes "x?id=5&transform=native&part_number=2".
        if (serverType != null)
        {
          if (serverType.equals("od")) 
          {
            AppletLogger.logDebug(this, method, "Adding transform=native and segment_num to Url for OD");
            docURL = new URL(codebase, docUrlStr + "&transform=native&segment_num=" + partNumber);
          }
          else if (serverType.equals("cm"))  
          {
            AppletLogger.logDebug(this, method, "Adding transform=native and part_number to Url for CM");
            docURL = new URL(codebase, docUrlStr + "&transform=native&part_number=" + partNumber);
          }
          else 
          {
            docURL = new URL(codebase, docUrlStr + "&transform=native&part_number=" + partNumber);
          }
        }
        else
        {
          docURL = new URL(codebase, docUrlStr + "&transform=native&part_number=" + partNumber);
        }
      }
      catch (MalformedURLException me)
      {
         // This is to allow local folder files to load in the document viewer.
         AppletLogger.logDebug(this, method, "MalformedURLException -- assuming local resource");
         // On a malformed URL, docUrlStr is looked up as a classpath resource from the root.
         // partNumber is not applied, and getResource yields null when nothing matches.
         docURL = this.getClass().getResource("/" + docUrlStr);
      }
      // Only the classpath fallback can leave this null; the URL constructor either returns a URL
      // or throws.
      if (docURL == null)
      {
        AppletLogger.logDebug(this, method, "The docURL could not be formed.  Throwing illegal argument exception");
         throw new IllegalArgumentException(ViewerApplet.getMessage(
            "viewerApplet_notAbleToRetrieve", new String[] { docUrlStr }));
      }
      try
      {
        AppletLogger.logDebug(this, method, "Attempting to open the connection to the docURL.");
         URLConnection docUrlConnection = docURL.openConnection();
         if (cookieProperty != null)
         {
           AppletLogger.logDebug(this, method, "Setting COOKIE property");
            docUrlConnection.setRequestProperty("COOKIE", cookieProperty);
         }
         AppletLogger.logDebug(this, method, "Getting an input stream.");
         // The request is made here. An IOException from it or the calls below is reported as not
         // able to retrieve.
         InputStream instream = docUrlConnection.getInputStream();
         
         // getContentLength returns -1 when the length is unknown, and that value is passed as-is
         // to the progress stream.
         int contentLength = docUrlConnection.getContentLength();
         AppletLogger.logDebug(this, method, "Content length is "+contentLength);
         String mimeType = docUrlConnection.getContentType();
         AppletLogger.logDebug(this, method, "Mimetype is "+mimeType);
         // Appends rather than replaces, so the caller's buffer should start empty. A null content
         // type is appended as the text "null".
         outMimeType.append(mimeType);
    
         // The caller reads through this wrapper, which reports progress on the status bar against
         // contentLength.
         ProgressMonitoringStream pStream = new ProgressMonitoringStream(instream, 
         applet.statusBar, contentLength);
         
         applet.statusBar.setStatusMessage(ViewerApplet.getMessage(
           "viewerApplet_statusRetrievingDocumentPart", new String[] {
             Integer.toString(partNumber)
         }));
         
         AppletLogger.logExit(this, method);
        return pStream;
      }
      catch (IOException e)
      {
         // The status message is cleared first, so the "requesting part" message is not left on
         // screen after a failure.
         applet.statusBar.clearStatusMessage();
         throw new IllegalArgumentException(ViewerApplet.getMessage(
            "viewerApplet_notAbleToRetrieve", new String[] { docUrlStr }));
      }
   }

   /**
    * Return the page count of the given part, taken from the document load
    * information. The last part uses its own page count.
    * 
    * @param document
    *           The document whose page count is to be retrieved
    * @param partNumber
    *           The part number whose page count is to be retrieved
    * @return Page count, or 0 if no load information is available.
    */
   @Override
   public int getPartPageCount(CMBDocument document, int partNumber)
   {
      String method = "getPartPageCount";
      DocLoadInfo dloadInfo = ViewerApplet.getDocLoadInfo(document);
      // Without load info the part is reported as having 0 pages.
      if (dloadInfo == null) return 0;
      
      int partPageCount = 0;
      // Parts are zero-based. With partCount 3, part 2 gets lastPartPageCount and parts 0 and 1
      // get partPageCount.
      if (partNumber == dloadInfo.getPartCount() - 1)
      {
         partPageCount = dloadInfo.getLastPartPageCount();
      }
      else 
      {
         partPageCount = dloadInfo.getPartPageCount();
      }
      return partPageCount;
   }

   /**
    * Retrieve an InputStream to the documents annotation. Annotations are not
    * provided here, so this always returns null.
    * 
    * @param document
    *           The document whose annotation should be retrieved.
    * @param annotationNumber
    *           The annotation number to retrieve
    * @return null.
    */
   @Override
   public InputStream getAnnotation(CMBDocument document, int annotationNumber)
   {
      return null;
   }

   /**
    * Retrieve an InputStream to the requested HTML form.
    * 
    * @param document
    *           The document whose HTML form should be retrieved.
    * @param formName
    *           The form name to retrieve
    * @return InputStream to the requested HTML form.
    */
   @Override
   public InputStream getForm(CMBDocument document, String formName)
   {
      try
      {
         InputStream formStream = null;
         // A null context means formName must be an absolute URL; a relative name ends in
         // MalformedURLException and a null result.
         URL formURL = new URL((URL) null, formName);
         try
         {
            URLConnection urlConn = formURL.openConnection();
            if (urlConn != null)
            {
               formStream = urlConn.getInputStream();
            }
            else
            {
               // Callers can get three outcomes: the form stream, an empty stream when there is no
               // connection, or null on any IOException.
               formStream = new ByteArrayInputStream(new byte[] {});
            }
         }
         catch (IOException ioe)
         {
            formStream = null;
         }
         return formStream;
      }
      catch (MalformedURLException e)
      {
         return null;
      }
   }

   /**
    * Return a value indicating whether the document print permission should be
    * granted.
    * 
    * @return true to indicate permission allowed, false otherwise.
    */
   @Override
   public boolean getPrintPrivilege(CMBDocument document)
   {
      return ViewerApplet.getPrintDocPrivilege(document);
   }

   /**
    * Returns the charset of the part or null if not specified.
    * 
    * @param document
    *           The document that contains the part to be accessed.
    * @param partNumber
    *           The part to be accessed.
    * @return The charset or null
    */
   @Override
   public String getPartEncoding(CMBDocument document, int partNumber)
   {
     String method = "getPartEncoding";
     DocLoadInfo dloadInfo = ViewerApplet.getDocLoadInfo(document);
     // Charset may be null when none was specified, and it is returned unchanged.
     String encoding = dloadInfo.getCharset();
     AppletLogger.logDebug(this, method, encoding);
     return encoding;
   }
}
