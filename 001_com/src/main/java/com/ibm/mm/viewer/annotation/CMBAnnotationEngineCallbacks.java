package com.ibm.mm.viewer.annotation;

import java.io.InputStream;

/**
 * Annotation Engine Callbacks.
 * */
public abstract class CMBAnnotationEngineCallbacks {
	/**
	 * Get Annotation part data
	 * @param annSetInfo Annotation Set information 
	 * containing AnnotationSet Identifier and part identifier.
	 * @param partId Id for annotation part to get
	 * 
	 * @return Handle to the part requested
	*/
	public abstract InputStream getAnnotationPart ( Object  annSetInfo,
																 int partId)
																  throws CMBAnnotationEngineException;

	/**
	* This returns true if the user currently logged on to the annotation
	* engine has the given privilege.
	*
	* @param annSetInfo This object will represent the outside
	* annotation data collection. The View will treat it as an 
	* opaque object. 
	 * @param privilege Privilege to check
	 * 
	 * @return true if passed in privilege is true for the logged on user
	* 
	* @exception CMBAnnotationEngineException
	*/
	public abstract boolean getPrivilege(	Object  annSetInfo,
										 					int  privilege)
																	 throws CMBAnnotationEngineException;

	/**
	 * This routine adds the specified annotation part to the annotation set.
	 * The part can be a new part or an overflow part for an existing annotation
	 * 
	 * @param annSetInfo AnnotationSet Information 
	 * @param data Buffer containing the new part to add
	 * 
	 * @return Identifier for new part
	 * 
	 * @exception CMBAnnotationEngineException 
	 */
	 public abstract int addAnnotationPart (  Object  annSetInfo,
                                byte[]  data)
															throws CMBAnnotationEngineException;


	/**
	 * This routine updates the specified annotation in the annotation set
	 * 
	 * @param annSetInfo AnnotationSet Information 
	 * @param data Buffer containing the update to apply to the annotation
	 * @param partId Id for annotation part to update
	 * 
	 * @exception CMBAnnotationEngineException 
	 */
	 public abstract void updateAnnotationPart (  Object  annSetInfo,
                                byte[]  data,
                                		int partId)
																throws CMBAnnotationEngineException;

	/**
	 * This routine removes the specified annotation part from the annotation set.
	 * 
	 * @param annSetInfo AnnotationSet Information
	 * @param partId Id for annotation part to remove
	 * 
	 * @exception CMBAnnotationEngineException 
	 */
	 public abstract void removeAnnotationPart (  Object  annSetInfo,
                                		int partId)
																throws CMBAnnotationEngineException;


	 /**
		* Test if tracing is enabled
		* 
		* @return true if tracing is enabled, else false
		*/
	 public abstract boolean traceEnabled();

	 /**
		* Logs message if tracing is enabled
		* 
		* @param message Trace message
		*/
	 public abstract void trace( String message);
}
