package com.ibm.mm.viewer.annotation;

import java.io.InputStream;

/**
 * Set of callbacks that can be implemented by the annotation factory
 * to be notified of events in the annotation engine and to tailor
 * processing performed by the engine.
 */
public abstract class CMBAnnotationServicesCallbacks {
  /**
   * This method is used for retrieving an annotation object's native format.
   * 
   * @param annotationSet
   *          is the parent annotation set.
   * @param annotationNumber 
   *          is the annotation object's table and reference ID.
   *          These uniquely identify the annotation data.
   * @return the annotation part.
   * @throws CMBAnnotationEngineException
   */
  public InputStream getAnnotationPart(CMBAnnotationSet annotationSet,
      int annotationNumber)
      throws CMBAnnotationEngineException {
    // By default no native data is available, so callers get null unless a subclass supplies a
    // stream.
    return null;
  }

  /**
   * This method is used to validate privileges.
   * 
   * @param annotationSet
   *          is the parent annotation set.
   * @param privilegeID
   *          is a code that indicates the privilege type.
   * @return true if the privilege is allowed
   */
  public boolean getPrivilege(CMBAnnotationSet annotationSet,
      int privilegeID)
      throws CMBAnnotationEngineException {
    // By default every privilege ID is granted. A subclass must override this method to deny any
    // privilege.
    return true;
  }

  /**
   * This method is used for adding an annotation object.
   * 
   * @param annotationSet
   *          is the parent annotation set.
   * @param annotationData
   *          is the annotation object's data to add.
   * @return the annotation ID.
   * @throws CMBAnnotationEngineException
   */
  public int addAnnotationPart(CMBAnnotationSet annotationSet,
      byte[] annotationData)
      throws CMBAnnotationEngineException {
    // By default every added part gets ID 0, so IDs only distinguish annotations when a subclass
    // returns its own.
    return 0;
  }

  /**
   * This method is used for updating an annotation object.
   * 
   * @param annotationSet
   *          is the parent annotation set.
   * @param annotationData
   *          is the annotation object's data to update.
   * @param annotationNumber 
   *          is the annotation object's ID.
   * @throws CMBAnnotationEngineException
   */
  public void updateAnnotationPart(CMBAnnotationSet annotationSet,
      byte[] annotationData,
      int annotationNumber)
      throws CMBAnnotationEngineException {
  }

  /**
   * This method is used for deleting an annotation object.
   * 
   * @param annotationSet
   *          is the parent annotation set.
   * @param annotationNumber
   *          is the annotation object's table and reference ID.
   *          These uniquely identify the annotation data.
   * @throws CMBAnnotationEngineException
   */
  public void removeAnnotationPart(CMBAnnotationSet annotationSet,
      int annotationNumber)
      throws CMBAnnotationEngineException {
  }

  /**
   * Determines whether tracing is enabled. You can override this method
   * to provide runtime control over tracing.
   * 
   * @return true if enabled, false otherwise.
   * @see #trace(String)
   */
  public boolean traceEnabled() {
    // Tracing is off unless a subclass overrides this method. The default trace method also
    // discards every message, so both methods need overriding to see output.
    return false;
  }

  /**
   * Writes a trace message to the trace stream. You can override
   * this method to add your own formatting.
   * 
   * @param message
   *          is the trace message to write.
   * @see #traceEnabled()
   */
  public void trace(String message) {
  }
}
