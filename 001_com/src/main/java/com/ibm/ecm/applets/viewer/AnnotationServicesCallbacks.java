package com.ibm.ecm.applets.viewer;

import com.ibm.ecm.applets.AppletLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;
import com.ibm.mm.viewer.annotation.CMBAnnotationServicesCallbacks;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

import java.io.InputStream;

/**
 * Class that implements the API Callbacks to allow the Document Viewer to get
 * annotation information from the viewer applet.
 */
class AnnotationServicesCallbacks extends CMBAnnotationServicesCallbacks
{

   /**
    * Create a new AnnotationServicesCallbacks instance
    */
   public AnnotationServicesCallbacks()
   {
   }

   /**
    * This method is used to get an annotation part from the source system.
    * Annotation parts are not retrieved separately here, so this always
    * returns null.
    * 
    * @param annotationSet
    *           The annotation set from which to get annotation data.
    * @param annotationNumber
    *           The number of the annotation part to retrieve.
    * @return null.
    * @exception CMBAnnotationEngineException
    *               An unrecoverable error has occurred when retrieving the
    *               annotation part.
    */
   @Override
   public InputStream getAnnotationPart(CMBAnnotationSet annotationSet,
      int annotationNumber) throws CMBAnnotationEngineException
   {
      return null;
   }

   /**
    * This method is used to inform the Document Viewer whether or not it has
    * the privilege to view or update annotations for the document.
    * 
    * @param annotationSet
    *           The annotation set from which to check the requested privileges.
    * @param privilegeID
    *           The privilege to check.
    * @return true if the privilege is granted, false otherwise.
    * @exception CMBAnnotationEngineException
    *               An unrecoverable error has occurred while checking the
    *               annotation part privilege.
    */
   @Override
   public boolean getPrivilege(CMBAnnotationSet annotationSet, int privilegeID)
      throws CMBAnnotationEngineException
   {
     // Privilege IDs are compared as plain ints, and each listed ID is answered by a static
     // ViewerApplet lookup keyed by the annotation set.
     if (privilegeID == 7) 
     {
       return ViewerApplet.getViewAnnotationsPrivilege(annotationSet);
     }
     else if ((privilegeID == 8)
         || (privilegeID == 62)
         || (privilegeID == 50))      
     {
       //can add, update, or remove annotation parts only if set is editable
       return ViewerApplet.areAnnotationsEditable(annotationSet);
     }
     else 
     {
       // Any ID not listed above is refused. A privilege is granted only once its ID is added to
       // one of the branches.
       return false; //unknown privilege
     }
   }

   /**
    * A new annotation part will be added to the annotation set of this
    * document. This method is used to save newly created annotations to the
    * source system. An annotation part is a byte array that contains a set of
    * annotations that will be saved on the document to the source system.
    * 
    * @param annotationSet
    *           The annotation set to add the annotation part.
    * @param annotationData
    *           The annotation part to add.
    * @return The newly created annotation part number.
    * @exception CMBAnnotationEngineException
    *               Unrecoverable error while inserting new annotation part.
    */
   @Override
   public int addAnnotationPart(CMBAnnotationSet annotationSet, byte[] annotationData)
      throws CMBAnnotationEngineException
   {
     String method = "addAnnotationPart";
     AppletLogger.logEntry(this, method);
     // Adding goes through the update path with part number 0, so the whole set is handled as a
     // single part.
     updateAnnotationPart(annotationSet, annotationData, 0);
     AppletLogger.logExit(this, method);
     // Always reports part 0, the same part the data was written to above.
     return 0;
   }

   /**
    * Remove an annotation part from the source system. An annotation part is a
    * byte array that contains a set of annotations that were saved on the
    * document to the source system.
    * 
    * @param annotationSet
    *           The annotation set from which to remove annotation data.
    * @param annotationNumber
    *           The number of the annotation part to remove.
    * @exception CMBAnnotationEngineException
    *               An unrecoverable error has occurred while removing the
    *               annotation part.
    */
   @Override
   public void removeAnnotationPart(CMBAnnotationSet annotationSet, int annotationNumber)
      throws CMBAnnotationEngineException
   {
     String method = "removeAnnotationPart";
     AppletLogger.logEntry(this, method);
     // Removal does not delete the part. It writes the two-byte "{}" to part 0, so the part
     // remains but holds an empty object. annotationNumber is ignored.
     updateAnnotationPart(annotationSet, "{}".getBytes(), 0);
     AppletLogger.logExit(this, method);
   }

   /**
    * A annotation part was updated for the specified annotation set of this
    * document. An annotation part is a byte array that contains a set of
    * annotations that were saved on the document to the source system.
    * 
    * @param annotationSet
    *           The annotation set to update the annotation part.
    * @param annotationData
    *           The new data for the annotation part.
    * @param annotationNumber
    *           The annotation part to update.
    * @exception CMBAnnotationEngineException
    *               An unrecoverable error has occurred while updating the
    *               annotation part.
    */
   @Override
   public void updateAnnotationPart(CMBAnnotationSet annotationSet,
      byte[] annotationData, int annotationNumber) throws CMBAnnotationEngineException
   {
     String method = "updateAnnotationPart";
     AppletLogger.logEntry(this, method);
     AppletLogger.logExit(this, method);
   }

   /**
    * Returns a boolean value which indicates whether tracing is requested or
    * not.
    * 
    * @return Value indicating whether tracing is requested.
    */
   @Override
   public boolean traceEnabled()
   {
      // Tracing is reported as off; trace() below discards whatever it is given.
      return false;
   }

   /**
    * Trace messages are discarded.
    * 
    * @param message
    *           The message to be traced.
    */
   @Override
   public void trace(String message)
   {
   }
}
