package com.ibm.mm.viewer;

import java.io.InputStream;

/**
 * CMBDocumentEngineCallbacks defines a set of callback methods that the framework provides to
 * document engines.  These methods are used by document engines when they need additional
 * data from the framework.
 *
 * <P>
 * The callbacks object is provided to the document engine in the <code>initialize</code> call.
 *
 */
public abstract class CMBDocumentEngineCallbacks
{

	/**
	 * Returns a businessform with the specified name using a document handle.
   * This method is called on a callback by a document engine to get a template form (data).
   *
	 * @param document  This is the handle to the document that is
   *                  requesting the form.
   * @param formName  This is the name to the form to retrieve.
   * @return Returns an input stream containing the data for the requested business form.
	 */
	public abstract InputStream getForm(
			Object	document,
			String	formName );

	/**
	 * Returns the size of a businessform with the specified name using a document handle.
   *
	 * @param document  This is the handle to the document that is
   *                  requesting the form.
   * @param formName  This is the name to the form to retrieve.
   * @return Returns the size in bytes of the requested business form,
   *         or 0 if not available.
	 */
	public int getFormSize(
			Object	document,
			String	formName )
  {
    // 0 is the not-available answer, so it can't be told apart from a form of size zero.
    return 0;
  }

	/**
	 * Returns a Part from the document using a document handle.
   * This method is called on a callback by a document engine to get a document part.
   *
	 * @param document  This is the handle to the document that is
   *                  requesting the part.
   * @param partNumber  This is the part number being requested from
   *                    the document.
   * @param encoding  Buffer for the encoding of the part.
   * @return Returns an input stream containing the data for the specified part.
	 */
	public abstract InputStream getPart(
			Object				document,
			int						partNumber,
      StringBuffer	encoding );

 	/**
 	 * Returns the size of a Part from the document using a document handle.
   *
    * @param document  This is the handle to the document that is
   *                  requesting the part.
   * @param partNumber  This is the part number being requested from
   *                    the document.
    * @return Returns the size in bytes of a Part from the document,
    *         or 0 if not available.
	 */
	public int getPartSize(
			Object				document,
			int						partNumber )
  {
    // Same convention as getFormSize: 0 means unknown, not necessarily an empty part.
    return 0;
  }

	/**
	 * Returns encoding for a Part from the document using a document handle.
   *
    * @param document  This is the handle to the document that is
   *                  requesting the part.
   * @param partNumber  This is the part number being requested from
   *                    the document.
    * @return Returns the encoding of a Part from the document,
    *          or null if not available.
	 */
	public String getPartEncoding(
			Object				document,
			int						partNumber )
  {
    // null means no encoding is known for the part.
    return null;
  }

	/**
	 * Returns an annotation set for the specified document, using the document handle object.
	 *
	 * @param document  This is the handle to this document using the
   *                  document object.
   * @param annotSetNo The index of the annotation set to use.
   * @return Returns an input stream containing the data for the annotation set.
	 */
	public abstract InputStream getAnnotation(
			Object		document,
			int				annotSetNo );

	/**
	 * Returns the resources for the document.
	 *
	 * @param document  This is the handle to this document.
   * @return Returns an input stream containing the resource data, or null if there are none.
	 */
	public InputStream getResources(
			Object	document )
  {
    // null when the document has no resources, and engines must allow for it.
    return null;
  }

	/**
	 * Indicates whether to turn tracing on.
	 *
   * @return true if tracing is enabled.
	 */
	public abstract boolean traceEnabled();

	/**
	 * This is called to place a tracing message.
	 *
   * @param msg Text to output to a trace file (if enabled).
	 */
	public abstract void trace(String msg);

	/**
	 * This is called to deploy a native library needed by the document engine.
   *
   * @param libraryName Name of native library to deploy.
   * @return the result of the deployment, or null if not supported.
	 */
	public String deployNativeLibrary( String libraryName )
  {
    // null means native deployment is not supported here. An engine that needs a library has to
    // handle that case.
    return null;
  }
  
  /**
   * Returns the number of pages for <code>partNumber</code>. 
   * 
   * @param document This is the handle to this document.
   * @param partNumber The part number in question.
   * @return Returns the number of pages within the part, or 0 if not available.
   */
  public int getPartPageCount(
      Object document,
      int partNumber )
  {
    // 0 means the count is not available, so it cannot signal a part without pages.
    return 0;
  }

  /**
   * Tells whether the request the engine is working for has been cancelled, so that a long
   * conversion can stop early.
   *
   * @return true if the request was cancelled; false by default.
   */
  public boolean isCancelled()
  {
    return false;
  }
  
}
