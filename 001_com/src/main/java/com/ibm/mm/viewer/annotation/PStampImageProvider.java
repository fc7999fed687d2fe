package com.ibm.mm.viewer.annotation;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.CMBDocumentEngine;
import com.ibm.mm.viewer.CMBDocumentEngineCallbacks;

import java.awt.Image;
import java.awt.MediaTracker;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * This is a utility class for processing the image data which is stored
 * in an annotation segment.
 */
class PStampImageProvider
{

   private CMBAnnotationServices annotationServices = null;
   private CMBDocumentEngine imageStampDocumentEngine = null;

   /**
    * Constructor
    * 
    * @param annotationServices annotation services providing the engine properties
    */
   public PStampImageProvider(CMBAnnotationServices annotationServices) {
      this.annotationServices = annotationServices;
      // Initialisation failures are only logged, so the engine may still be null after
      // construction; getImage tries to initialise it again.
      initEngine();
   }

   /**
    * Initialize the document engine this is based on the 
    * document engine properties passed in, this method look 
    * up the data for 'ImageStampDocumentEngine' which must 
    * be the fully qualified class name of the document engine 
    * to use. If no value for ImageStampDocumentEngine is 
    * found, this defaults to 'com.ibm.mm.viewer.mstech.CMBMSTechDocumentEngine'.
    */
   private void initEngine() {
      String methodName = "initEngine";
      // get the name of the engine to load
      String  engineClassname =
               annotationServices.getEngineProperties().getProperty(
                        "ImageStampDocumentEngine",
                        "com.ibm.mm.viewer.mstech.CMBMSTechDocumentEngine");
      // load and intialize the engine
      Class engineClass = null;
      // Only class lookup and instantiation failures are caught; in those cases the engine field
      // stays null.
      try {
         engineClass = Class.forName(engineClassname);
         imageStampDocumentEngine = (CMBDocumentEngine)
                          engineClass.newInstance();
         // intialize the engine first
         imageStampDocumentEngine.initialize(
                   new PDocEngineCallbacks(),
                   new Properties());
      } catch (ClassNotFoundException e) {
         ViewerLogger.logError(this, methodName, e);
      } catch (InstantiationException e1) {
         ViewerLogger.logError(this, methodName, e1);
      } catch (IllegalAccessException e2) {
         ViewerLogger.logError(this, methodName, e2);
      }
   }
   /**
    * Release all resources held by the object.
    */
   public void dispose() {
      // Nulling the field makes a second dispose do nothing, and a later getImage call creates a
      // new engine.
      if (imageStampDocumentEngine != null) {
         imageStampDocumentEngine.terminate();
         imageStampDocumentEngine = null;
      }
   }
   /**
    * This method will process the incoming byte array holding the 
    * raw data for the stamp image. We first attempt to use Java 
    * Image Services to process the image. If this approach fails, 
    * we will fall back on the document engine to process the image.
    * 
    * @param imageData - The byte[] image data
    * @return the stamp image
    */
   public Image getImage(byte[] imageData) {
      String methodName = "getImage";
      // obtain the image display engine
      if (imageStampDocumentEngine == null) {
         // the engine was not initialized...
         // we will try again...
         initEngine();
      }
      Image stampImage = null;
      // first we will attempt to read
      // the image using Java Image Services
      ByteArrayInputStream bisImage = new ByteArrayInputStream(imageData);
      // ImageIO.read returns null, rather than throwing, when no installed reader recognises the
      // data; that null sends the data to the engine below.
      try {
         stampImage = ImageIO.read(bisImage);
      } catch (Exception e) {
         ViewerLogger.logError(this, methodName, e);
      }
      // Declared outside the try so the handles can still be dropped after a failed load.
      Object hDocument = null;  // handle to document
      Object hPage     = null;  // handle to page
      if (stampImage == null && imageStampDocumentEngine != null) {
         try {
            // load the image data stream as a document
            // in the requested format and display format
            ByteArrayInputStream bisImage2 = new ByteArrayInputStream(imageData);
            // The data is passed as image/bmp for both the source and the display format.
            hDocument = imageStampDocumentEngine.loadDocument(
                     bisImage2, 1, "image/bmp", "image/bmp", null, null);
            // load the first page
            hPage = imageStampDocumentEngine.loadPage(hDocument, 1);
            // now get the image for that page
            stampImage = imageStampDocumentEngine.getPageImage(
                     hPage, 0, 1.0 /* 100% scale */, false, false, false);
         } catch (IOException e) {
            ViewerLogger.logError(this, methodName, e);
         }
      /*
       * dispose all resources held by the document engine
       * for the document handle and page handle
       */
         imageStampDocumentEngine.dropPage(hPage);
         imageStampDocumentEngine.dropDocument(hDocument);
      }
      //
      // ensure that the image is loaded
      if (stampImage != null) {
         try {
            // MediaTracker blocks until the image is fully loaded. It needs some component, so a
            // throwaway JPanel is used.
            MediaTracker tracker = new MediaTracker(new JPanel());
            tracker.addImage(stampImage, 0);
            // If the wait is interrupted, the image is returned anyway and may be only partly
            // loaded.
            tracker.waitForID(0);
         } catch (InterruptedException e) {
            // do nothing
         }
      }
      // Null when neither ImageIO nor the engine produced an image.
      return stampImage;
   }
/**
 * Null provider for the CMBDocumentEngineCallbacks
 */
       private class PDocEngineCallbacks extends CMBDocumentEngineCallbacks
       {
         /**
          * Every lookup returns null, so the engine works only from the stream handed to
          * loadDocument.
          */
         public InputStream getForm(Object documentHandle,
                               String formArchiveName) {
            return null;
         }
         public InputStream getPart(Object documentHandle,
                               int partNumber,
                               StringBuffer mimeTypeReturn) {
            return null;
         }
         public InputStream getAnnotation(Object documentHandle,
                                    int annotationNuimber) {
            return null;
         }
         // tracing is disabled
         public boolean traceEnabled() {return false;}
         public void trace(String message){}
       }
}
