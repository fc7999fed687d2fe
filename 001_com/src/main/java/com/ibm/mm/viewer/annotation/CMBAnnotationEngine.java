package com.ibm.mm.viewer.annotation;

import java.io.InputStream;
import java.util.Properties;

/**
 * This abstract class provides the interface for viewing and manipulating 
 * annotations on an image. Another implementation can extend this class.
 */
public abstract class CMBAnnotationEngine { 

	/**
	 * This method initializes annotation engine
	 * @param callbacks instance of the class which extends CMBAnnotationEngineCallbacks
	 * @param properties configuration information
	 */
	public abstract void initialize(CMBAnnotationEngineCallbacks  callbacks , 
									Properties  properties);

	/**
	 * This method terminates use of Annotation Engine session.
	 */
	public abstract void terminate();

	/**
	 * Return true if the annotation engine the supports annotation
	 * format
	 * 
	 * @param annotationFormat Annotation savefile format
	 * 
	 * @return true if annotation format can be loaded by the annotation engine 
	 */
	 public abstract boolean canLoadAnnotationFormat(	String annotationFormat);

	/**
	 * Return true if the annotation engine can save annotations in the given
	 * format to the given media type
	 * 
	 * @param type Annotation media type
	 * @param contentType Annotation savefile media type
	 * 
	 * @return true if annotation can be saved in annotation engine format 
	 * to the given media type
	 */
	 public abstract boolean canSaveAnnotationFormat(	String type,
											String contentType	);


	/**
	 * Return a list of annotation subclasses that can be handled by
	 * this engine.
	 * 
	 * @return Array of supported annotation classes
	 */
	public abstract Class[] getSupportedAnnotations();

	/**
	 * Load an annotation from a stream
	 * 
	 * @param annotationStream Stream containing annotation content
	 * @param annotationFormat Content type for the annotation
	 * @param pageNumber Page number to load
	 * @param rotation Rotation to use for this page
	 * @param options Set of options that apply to the provided annotation
	 * 
	 * @return Handle to annotation set
	 * 
	 * @exception CMBAnnotationEngineException		
	 */
	public abstract Object loadAnnotationSet(	InputStream  annotationStream,
												String  annotationFormat, 
												int  pageNumber,
												int  rotation,
												int  options) 
														throws CMBAnnotationEngineException;

	/**
	 * Option that can be used while loading annotations. Does nothing by default.
	 * 
	 * @param hAnnotationSet AnnotationSet
	 * @param annotationPosition Position in the annotation file
	 */
	public void setAnnotationPosition(Object hAnnotationSet,
									  int annotationPosition) {		
	}
	 										  										  								
	 /**
	  * Save an annotation set
	  * 
	  * @param annotationSet AnnotationSet to save
	  * @param annList Annotations to save
	  * 
	  * @exception CMBAnnotationEngineException
	  */
	  public abstract void saveAnnotationSet(	Object  annotationSet,
												CMBPageAnnotation[] annList ) 
														throws CMBAnnotationEngineException;

	/**
	 * Remove the given annotation set from the server
	 * 
	 * @param annotationSet AnnotationSet to remove
	 *  
	 * @exception CMBAnnotationEngineException
	 */
	 public abstract void removeAnnotationSet(Object  annotationSet) 
	 												throws CMBAnnotationEngineException;

 
	/**
	 * Frees memory associated with the given annotation set
	 * 
	 * @param annotationSet AnnotationSet to drop
	*/
	public abstract void dropAnnotationSet(Object  annotationSet);

 
	/**
	 * Return a list of the annotations in the given annotation set
	 * 
	 * @param hAnnotationSet AnnotationSet
	  *  
	 * @exception CMBAnnotationEngineException
	*/
	public abstract CMBPageAnnotation[] getAnnotations(	Object  hAnnotationSet) 
															throws CMBAnnotationEngineException; 
  
	/**
	 * Check to see if a specific privilege exists. This method will be 
	 * used to check if the current logged on user has permission to be 
	 * able to view, edit, delete annotations.
	 * 
	 * if null is passed in for hAnnotationSet, the privilege check should be 
	 * for the current logged on user as a whole.
	 * 
	 * @param hAnnotationSet AnnotationSet
	 * @param privilege Privilege to check
	 * 
	 * @return true if user has the corresponding privilege
	 * 
	 * @exception CMBAnnotationEngineException
	*/
	public abstract boolean getPrivilege(	Object  hAnnotationSet,
											int  privilege)
												throws CMBAnnotationEngineException;

	/**
	 * Add annotation to the annotation set
	 * 
	 * @param hAnnotationSet AnnotationSet
	 * @param ann Annotation to add
	 * @param count Annotation count
	 * 
	 * @exception CMBAnnotationEngineException
	 */
	public abstract void addAnnotation(	Object  hAnnotationSet,
										CMBPageAnnotation  ann,
										int  count	) throws CMBAnnotationEngineException;


	/**
	 * Removes an annotation from annotation set
	 * @param hAnnotationSet AnnotationSet
	 * @param ann Annotation to remove
	 * 
	 * @exception CMBAnnotationEngineException
	 */
	public abstract void removeAnnotation(	Object  hAnnotationSet, 
											CMBPageAnnotation  ann) 
											throws CMBAnnotationEngineException;


	/**
	 * Moves an annotation to a new position in the annotation set
	 * 
	 * @param hAnnotationSet AnnotationSet
	 * @param ann Annotation to move
	 * @param position New position for annotation
	 * 
	 * @exception CMBAnnotationEngineException 
	 */
	 public abstract void reorderAnnotation(	Object  hAnnotationSet,
													CMBPageAnnotation  ann,
													int  position) 
														throws CMBAnnotationEngineException;


	/**
	 * Updates annotation in annotation set
	 * 
	 * @param hAnnotationSet AnnotationSet
	 * @param ann Annotation to update
	 * @param flags Update flags
	 * 
	 * @exception CMBAnnotationEngineException 
	 */
	 public abstract void updateAnnotation(	Object  hAnnotationSet,
													CMBPageAnnotation  ann,
													int  flags) 
														throws CMBAnnotationEngineException;
}
