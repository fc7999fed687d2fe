package com.ibm.mm.viewer;

import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

/**
 * CMBDocumentEngine defines the interface between the viewer framework and a <i>Document Viewing Engine</i>.  
 * Such engines provide document viewing for specific document formats.
 * 
 * <p>CMBDocumentEngine provides default implementations of most methods that throw <code>RuntimeException</code>
 * with the message "not supported" (localized), or that report the feature as unavailable.  This allows
 * developers to implement only those parts of the interface that are required for their application.  
 *
 * <p><i>Note: some methods are available in several overloaded forms. The default implementation of a 
 * newer form delegates to an older one, so sub-classes only need to implement one version of these methods.</i>
 *
 * <p>Those methods that apply to pages have documentation stating so; the rest apply to entire 
 * documents.  
 * 
 */
public abstract class CMBDocumentEngine implements CMBViewerConstants
{
	/**
	 * Initialize the document engine.
   * This is called to initialize the document engine and pass a set of parameters to
   * document engine, if necessary.
	 *
   * <p>It is the responsibility of each document engine implementation to define
   * any parameters that it might require.
   * 
	 * @param callbackObj This is the CMBDocumentEngineCallbacks object which is used
   *                    by the document engine to make framework callbacks to
   *                    get necessary document, page, annotation, and output
   *                    form/template data
   * @param props This is the Properties Map object containing any properties necessary
   *             to initialize the document engine.
   * 
	 */
	public abstract void initialize(
			CMBDocumentEngineCallbacks callbackObj,
      Properties props );

	/**
	 * Terminate the document engine.
   * This is called to notify the document engine that it should terminate itself
   * and perform any cleanup operations in preparation for being unloaded.
	 */
	public abstract void terminate();

	/**
	 * Perform a boolean inquiry to see if the document engine instance is initialized.
	 *
   * @return true if the instance has been (successfully) through it's initialize method
	 */
	public abstract boolean isInitialized();

	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine can provide document objects for the specified
   * mime type.
	 *
   * @param mimeType The source mime type in question.
   * @return true if it is possible to create document objects for the specified mime type.
	 */
	public boolean canLoadDocument(
			String	mimeType )
  {
    // By default every type is refused. loadDocument throws by default, so callers should ask here
    // first, and an engine overriding loadDocument must override this too.
    return false;
  }

	/**
	 * Load a document and provide a handle to it
	 *
	 * @param resourceList InputStream with the document parts
	 * @param numberOfParts Number of parts of the document that make up the whole document.
	 * @param mimeType MIME type of the parts
	 * @param annotationData This is an InputStream which contains the annotation data saved in a format understood by the document engine.
	 * @param resourceDefData This is an InputStream which contains the resource data saved in a format understood by the document engine.
	 * @return Handle to the document that can be used by the document engine.
	 */
	public Object loadDocument(
			InputStream	resourceList,
  		int					numberOfParts,
			String			mimeType,
			InputStream	annotationData,
			InputStream	resourceDefData )throws IOException
  {
    // End of the loadDocument chain. Every other overload ends here unless a subclass overrides
    // one on the way, so an engine need only override the form it supports.
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Load a document and provide a handle to it
	 *
	 * @param resourceList InputStream with the document parts
	 * @param numberOfParts Number of parts of the document that make up the whole document.
	 * @param mimeType MIME type of the parts
   * @param docMimeType MIME type of the whole document
	 * @param annotationData This is an InputStream which contains the annotation data saved in a format understood by the document engine.
	 * @param resourceDefData This is an InputStream which contains the resource data saved in a format understood by the document engine.
	 * @return Handle to the document that can be used by the document engine.
	 */
	public Object loadDocument(
			InputStream	resourceList,
  		int					numberOfParts,
			String			mimeType,
      String      docMimeType,
			InputStream	annotationData,
			InputStream	resourceDefData )throws IOException
  {
    // docMimeType is dropped here. An engine that needs the whole document's type must override
    // this form or a newer one.
    return loadDocument( resourceList, numberOfParts, mimeType, annotationData, resourceDefData );
  }

	/**
	 * Load a document and provide a handle to it
	 *
	 * @param resourceList InputStream with the document parts
	 * @param numberOfParts Number of parts of the document that make up the whole document.
	 * @param mimeType MIME type of the parts
   * @param docMimeType MIME type of the whole document
	 * @param annotationData This is an InputStream which contains the annotation data saved in a format understood by the document engine.
	 * @param resourceDefData This is an InputStream which contains the resource data saved in a format understood by the document engine.
	 * @param firstPartEncoding Character encoding for first part
	 * @return Handle to the document that can be used by the document engine.
	 */
	public Object loadDocument(
			InputStream	resourceList,
  		int					numberOfParts,
			String			mimeType,
      String      docMimeType,
			InputStream	annotationData,
			InputStream	resourceDefData,
			String      firstPartEncoding )throws IOException 
  {
    // firstPartEncoding is dropped by default, so it reaches the engine only if this form is
    // overridden.
    return loadDocument( resourceList, numberOfParts, mimeType, docMimeType, annotationData, resourceDefData );
  }

	/**
	 * Load a document and provide a handle to it
	 *
	 * @param resourceList InputStream with the document parts
	 * @param resourceListSize Size of the stream
	 * @param numberOfParts Number of parts of the document that make up the whole document.
	 * @param mimeType MIME type of the parts
	 * @param annotationData This is an InputStream which contains the annotation data saved in a format understood by the document engine.
	 * @param resourceDefData This is an InputStream which contains the resource data saved in a format understood by the document engine.
	 * @return Handle to the document that can be used by the document engine.
	 */
	public Object loadDocument(
			InputStream	resourceList,
  		int					resourceListSize,
  		int					numberOfParts,
			String			mimeType,
			InputStream	annotationData,
			InputStream	resourceDefData ) throws IOException
  {
    // resourceListSize is dropped, so the size-aware forms end in the same size-less form as the
    // others.
    return loadDocument( resourceList, numberOfParts, mimeType, annotationData, resourceDefData );
  }

	/**
	 * Load a document and provide a handle to it
	 *
	 * @param resourceList InputStream with the document parts
	 * @param resourceListSize Size of the stream
	 * @param numberOfParts Number of parts of the document that make up the whole document.
	 * @param partMimeType MIME type of the parts
	 * @param docMimeType MIME type of the whole document.
	 * @param annotationData This is an InputStream which contains the annotation data saved in a format understood by the document engine.
	 * @param resourceDefData This is an InputStream which contains the resource data saved in a format understood by the document engine.
	 * @return Handle to the document that can be used by the document engine.
	 */
	public Object loadDocument(
			InputStream	resourceList,
  		int					resourceListSize,
  		int					numberOfParts,
			String			partMimeType,
			String			docMimeType,
			InputStream	annotationData,
			InputStream	resourceDefData ) throws IOException
  {
    // docMimeType is discarded, as in the size-less variant.
    return loadDocument( resourceList, resourceListSize, numberOfParts, partMimeType, annotationData, resourceDefData );
  }

	/**
	 * Load a document and provide a handle to it
	 *
	 * @param resourceList InputStream with the document parts
	 * @param resourceListSize Size of the stream
	 * @param numberOfParts Number of parts of the document that make up the whole document.
	 * @param partMimeType MIME type of the parts
	 * @param docMimeType MIME type of the whole document.
	 * @param annotationData This is an InputStream which contains the annotation data saved in a format understood by the document engine.
	 * @param resourceDefData This is an InputStream which contains the resource data saved in a format understood by the document engine.
	 * @param firstPartEncoding Character encoding for first part
	 * @return Handle to the document that can be used by the document engine.
	 */
	public Object loadDocument(
			InputStream	resourceList,
  		int					resourceListSize,
  		int					numberOfParts,
			String			partMimeType,
			String			docMimeType,
			InputStream	annotationData,
			InputStream	resourceDefData,
			String      firstPartEncoding ) throws IOException
  {
    // firstPartEncoding is dropped, so an override of the older form never sees it.
    return loadDocument( resourceList, resourceListSize, numberOfParts, partMimeType, docMimeType, annotationData, resourceDefData );
  }

	/**
	 * Load a document and provide a handle to it
	 *
	 * @param resourceList URL of the document parts
	 * @param resourceListSize Size of the data
	 * @param numberOfParts Number of parts of the document that make up the whole document.
	 * @param partMimeType MIME type of the parts
	 * @param docMimeType MIME type of the whole document.
	 * @param annotationData This is an InputStream which contains the annotation data saved in a format understood by the document engine.
	 * @param resourceDefData This is an InputStream which contains the resource data saved in a format understood by the document engine.
	 * @param firstPartEncoding Character encoding for first part
	 * @return Handle to the document that can be used by the document engine.
	 */
	public Object loadDocument(
			URL    	  resourceList,
  		int					resourceListSize,
  		int					numberOfParts,
			String			partMimeType,
			String			docMimeType,
			InputStream	annotationData,
			InputStream	resourceDefData,
			String      firstPartEncoding ) throws IOException
  {
  	// Get an InputStream for the resources; could throw IOException
    InputStream tmp = resourceList.openStream();
  	// call the original method which takes an InputStream
    return loadDocument( tmp, resourceListSize, numberOfParts, partMimeType, docMimeType, annotationData, resourceDefData, firstPartEncoding );
  }

	/**
	 * Delete a document.
	 *
	 * @param document Handle to a document.
	 */
	public void dropDocument(
			Object	document )
  {
  }

	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine can deliver the specified mime type.
	 *
	 * @param srcMimeType The source mime type in question.
	 * @param destMimeType The destination mime type in question.
   * @return true if the DocumentEngine is able to write (save) to the specified mime type.
	 */
	public boolean canWriteDocument(
			String	srcMimeType,
			String	destMimeType )
  {
    // By default every conversion is refused, matching writeDocument's default of throwing.
    return false;
  }

	/**
	 * Return a document from a document handle.
	 *
	 * @param document Handle to a document.
	 * @param mimeType MIME type of the requested document.
	 * @param outputStream Java OutputStream where the document is to be written.
	 */
	public void writeDocument(
			Object			document,
			String			mimeType,
			OutputStream	outputStream ) throws IOException
  {
    // End of the chain for the writeDocument overloads that take annotation and colour flags.
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Return a document from a document handle.
	 *
	 * @param document Handle to a document.
	 * @param includeAnnots Flag if annotations should be included in the output.
	 * @param mimeType MIME type of the requested document.
	 * @param outputStream Java OutputStream where the document is to be written.
	 */
	public void writeDocument(
			Object			document,
			boolean			includeAnnots,
			String			mimeType,
			OutputStream	outputStream ) throws IOException
  {
    // A request for annotations is refused rather than silently losing them. Without annotations
    // the call reduces to the three-argument form.
    if (includeAnnots)
      throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
    writeDocument(document, mimeType, outputStream);
  }
  
	/**
 	 * Return a document from a document handle.
   * Same as above but allows setting color mode for a page being created from this document.
	 *
	 * @param document Handle to a document.
   * @param includeAnnots true if annotations should be included and burnt in.
   * @param origColor true if original color should be used. 
	 * @param mimeType MIME type of the requested document.
	 * @param outputStream Java OutputStream where the document is to be written.
   */
  public void writeDocument(
    Object document, 
    boolean includeAnnots, 
    boolean origColor, 
    String mimeType, 
    OutputStream outputStream ) throws IOException
  {
    // Only annotations together with original colour are refused here; in other cases origColor is
    // dropped. With the defaults, includeAnnots=true still throws one level down.
    if (includeAnnots && origColor)
      throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
    writeDocument( document, includeAnnots, mimeType, outputStream );
  }
  
  /**
   * Return a Single Document from a Document Handle, writing the document and
   * the annotations to separate streams.
   *
   * @param documentHandle Document document handle
   * @param destDocMimeType MIME type of the requested document
   * @param outputStream Java OutputStream where the document is to be written
   * @param annotationsOutputStream Java OutputStream where the annotations are to be written
   * @throws IOException
   */
  public void writeDocument( Object documentHandle, String destDocMimeType, OutputStream outputStream, OutputStream annotationsOutputStream )
    throws IOException
  {
    // This form has no fallback to the older ones. An engine must override it to write annotations
    // to their own stream.
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }
  
  /**
   * Return a Single Document from a Document Handle, using the given prefix for
   * referenced resources.
   *
   * @param documentHandle Document document handle
   * @param destDocMimeType MIME type of the requested document
   * @param outputStream Java OutputStream where the document is to be written
   * @param resourcePrefix URL prefix for resources
   * @throws IOException
   */
  public void writeDocument( Object documentHandle, String destDocMimeType, OutputStream outputStream, String resourcePrefix )
    throws IOException
  {
		// Just call original method; an engine that uses the prefix should override this method.
  	writeDocument( documentHandle, destDocMimeType, outputStream );
  }
  
  /**
   * Write the resource identified by resourceName.  
   *
   * @param documentHandle Document handle
   * @param resourceName Resource identifier
   * @param out OutputStream to which the resource should be written
   * @throws IOException
   */
  public void writeDocumentResource( Object documentHandle, String resourceName, OutputStream out ) 
    throws IOException
  {
    // Resource writing has no default. An engine that emits resource references must override this
    // and getDocumentResourceMimeType.
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }
 
  /**
   * Obtains the mime type of the resource specified from the document specified.
   *
   * @param   documentHandle   Document handle
   * @param   resourceName     Resource identifier
   * @return  Mime Type (as a String) of the specified resource
   */
  public String getDocumentResourceMimeType( Object documentHandle, String resourceName )
    throws IOException
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine can provide pages for the specified
   * mime type.
	 *
	 * @param mimeType The  mime type in question.
   * @return true if it is possible to load pages from documents of the specified mime type
	 */
	public boolean canPaginate(
			String	mimeType )
  {
    return false;
  }

	/**
	 * Returns the number of pages in the specified document.  
	 *
	 * @param document Handle to a document.
	 * @return Number of pages the document contains
	 */
	public int getNumberOfPages(
			Object	document ) throws IOException
  {
    // Throws rather than returning a count, so ask canPaginate first.
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }
 
	/**
	 * Loads the requested page of the specified document.
	 *
	 * @param document Handle to a document.
	 * @param pageNumber Number of the page to load.
	 * @return Handle to the specified page of the document.
	 */
	public Object loadPage(
			Object	document,
			int			pageNumber ) throws IOException
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }
 
	/**
	 * Drops the specified page of the document.
	 *
	 * @param page Handle to the page to drop.
	 */
	public void dropPage(
			Object	page )
  {
    // Unlike dropDocument, which does nothing by default, dropping a page throws unless
    // overridden.
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }
 
	/**
	 * Returns the width of the specified page.
	 *
	 * @param page Handle to a page.
	 * @return Width of the page
	 */
	public double getPageWidth(
			Object	page )
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

  /* 
   * @return true if the <code>page</code> handle is valid. An engine having
   *              trouble accessing may simply return false. 
   */
  public boolean isPageValid(
      Object	page)
  {
    try
    {
      // The width call is only a probe. Any Exception, including the default not-supported
      // RuntimeException, marks the page invalid, so without a getPageWidth override every page is
      // invalid. Errors are not caught.
      getPageWidth( page ); // any old call really...
      return true;
    }
    catch( Exception e )
    {
      return false;
    }
  }
  
	/**
	 * Returns the height of the specified page.
	 *
	 * @param page Handle to a page.
	 * @return Height of the page
	 */
	public double getPageHeight(
			Object	page )
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine can rotate pages of the document.
	 *
	 * @param document Handle to a document.
	 * @param mimeType The destination mime type in question.
   * @return true if pages can be rotated
	 */
	public boolean canRotate(
			Object	document,
			String	mimeType )
  {
    return false;
  }

	/**
	 * Returns the minimum zoom scale factor.
	 *
	 * @param page Handle to a page.
	 * @param mimetype Destination mime type.
	 * @return minimum scale
	 */
	public double getPageMinScale(
			Object	page,
			String	mimetype )
  {
    // Minimum and maximum both default to 1, so an engine that overrides neither offers no zoom
    // range.
    return 1;
  }

	/**
	 * Returns the maximum zoom scale factor.
	 *
	 * @param page Handle to a page.
	 * @param mimetype Destination mime type.
	 * @return maximum scale
	 */
	public double getPageMaxScale(
			Object	page,
			String	mimetype )
  {
    return 1;
  }

	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine can apply 
   * enhancement to the pages of the specified mime type.
   *
	 * @param document Handle to a document.
	 * @param mimeType The destination mime type in question.
   * @return true if pages can be enhanced
	 */
	public boolean canEnhance(
			Object	document,
			String	mimeType )
  {
    return false;
  }

	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine can enhance this page,
   * its value has a precedence over results of CanEnhance.
	 *
	 * @param page Handle to a page.
   * @return true if the page can be enhanced
	 */
	public boolean canEnhancePage(
			Object	page,
			String	mimeType )
  {
    // Defaults to true while canEnhance defaults to false. As documented above, this per-page
    // answer takes precedence.
    return true;
  }

	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine displays invertable images for the specified mime type.
	 *
	 * @param mimeType The  mime type in question.
   * @return true if it is possible to invert pages of the specified mime type
	 */
	public boolean canInvert(
			Object	document,
			String	mimeType )
  {
    return false;
  }

	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine can display annotations for 
  * the specified mime type.
	 *
	 * @param document Handle to a document.
   * @return true if it is possible to display annotations for the specified mime type
	 */
	public boolean canShowAnnotations(
			Object	document,
			String	mimeType )
  {
    return false;
  }

	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine can balance ie auto-contrast,
   * auto-brightness.
	 *
	 * @param page Handle to page
   * @return true if it is possible to balance a specific page at write time
	 */
	public boolean canBalancePage(
			Object	page )
  {
    return false;
  }

	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine can persist (save) a page handle.
   *
	 * @param page Handle to page
   * @return true if it is possible to save a specific page at write time
	 */
	public boolean canWritePage(
			Object	page,
			String	mimeType )
  {
    return false;
  }

	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine can persist (save) a page.
   *
	 * @param srcMimeType Source mime type 
	 * @param destMimeType Destination mime type
   * @return true if it is possible to save a specific page at write time
	 */
	public boolean canWritePage(
			String	srcMimeType,
			String	destMimeType )
  {
    return false;
  }

	/**
	 * Return the first of the given mime types in which the page can be written.
	 *
	 * @param page Handle to page
	 * @param mimeTypes mime types to be tested
	 * @return preferred mime type or null if no mime type can be written
	 */
	public String getPageMimeType(
			Object	page,
			String[]	mimeTypes )
  {
	  String preference = null;
    // The first type in the caller's order that canWritePage accepts wins. An empty array yields
    // null and a null array a NullPointerException. With the default canWritePage the result is
    // always null.
    for (int i=0; i<mimeTypes.length; i++) 
    {
      preference = mimeTypes[i];
      if( canWritePage(page, preference) ) 
      {
        return preference;
      }
    }
    return null;
  }

	/**
	 * Provide a page in the requested mime type.
	 *
	 * @param page Handle to a page.
	 * @param rotation
	 * @param scale
	 * @param enhance
	 * @param invert
	 * @param hasAnnotations Flag if annotations should be included.
	 * @param outputStream Java OutputStream where the page is to be written.
	 * @param mimetype MIME type of the requested page.
	 */
	public void writePage(
			Object			page,
			int					rotation,
			double			scale,
			boolean			enhance,
			boolean			invert,
			boolean			hasAnnotations,
			OutputStream	outputStream,
			String			mimetype )throws IOException, CMBDocumentEngineException
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Provide a page in the requested mime type.
	 *
	 * @param page Handle to a page
	 * @param rotation
	 * @param scale
	 * @param enhance
	 * @param invert
	 * @param hasAnnotations Flag if annotations should be included.
	 * @param contrast Conrast for the RBG image as integer percentage value.
	 * @param brightness Brightness for the RBG image as integer percentage value.
	 * @param outputStream Java OutputStream where the page is to be written.
	 * @param mimetype MIME type of the requested page.
	 */
	public void writePage(
			Object			page,
			int					rotation,
			double			scale,
			boolean			enhance,
			boolean			invert,
			boolean			hasAnnotations,
			int       	contrast,
			int       	brightness,
			OutputStream	outputStream,
			String			mimetype )throws IOException, CMBDocumentEngineException
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Provide a page in the requested mime type, using the given prefix for
   * referenced resources. By default the prefix is ignored.
	 *
	 * @param page Handle to a page.
	 * @param rotation
	 * @param scale
	 * @param enhance
	 * @param invert
	 * @param hasAnnotations Flag if annotations should be included.
	 * @param outputStream Java OutputStream where the page is to be written.
	 * @param mimetype MIME type of the requested page.
	 * @param resourcePrefix Prefix for resources referenced by the page.
	 */
	public void writePage(
			Object			page,
			int					rotation,
			double			scale,
			boolean			enhance,
			boolean			invert,
			boolean			hasAnnotations,
			OutputStream	outputStream,
			String			mimetype,
			String			resourcePrefix )throws IOException, CMBDocumentEngineException
  {
   // resourcePrefix is ignored by default, and the page is written by the overload without it.
   writePage( page, rotation, scale, enhance, invert, hasAnnotations, outputStream, mimetype );
  }
  
	/**
	 * Get mime type for a page resource.
   *
	 * @param page Handle to page that needs the resource
	 * @param resourceId resource identifier that identifies a page resource
	 */
	public String getPageResourceMimeType(
			Object	page,
			String	resourceId )
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Write a page resource.
	 */
	public void writePageResource(
			Object			page,
			String			resourceId,
			int					rotation,
			double			scale,
			boolean			enhance,
			boolean			invert,
			boolean			hasAnnotations,
			OutputStream	outputStream ) throws IOException, CMBDocumentEngineException
  {
   throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine can extract pages from a source document
   * to create a new document in the specified mime type.
	 *
	 * @param srcMimeType The source mime type in question.
	 * @param destMimeType The requested mime type of the new document.
   * @return true if it is possible to extract a range of pages from an instance of a document and
   *              and write a new document with those pages in the given mime type
	 */
	public boolean canWriteDocumentFromPages(
			String	srcMimeType,
			String	destMimeType )
  {
    return false;
  }

	/**
	 * Return a new document consisting of a range of pages taken from an existing document
   *
	 * @param document Handle to a document.
	 * @param firstPage First page to extract.
	 * @param lastPage Last page to extract.
	 * @param mimeType MIME type of the requested document.
	 * @param outputStream Java OutputStream where the document is to be written.
	 * @param hasAnnotations Flag if annotations should be available to the document.
	 */
	public void writeDocumentFromPages(
			Object			document,
			int					firstPage,
			int					lastPage,
			String			mimeType,
			OutputStream	outputStream,
			boolean			hasAnnotations ) throws IOException
  {
   throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine can return a page as an Image of the 
  * specified mime type.
	 *
	 * @param mimeType The  mime type in question.
   * @return true if it is possible to get an Java Image of the requested mime type.
	 */
	public boolean canProvidePageImage(
			String	mimeType )
  {
    return false;
  }

	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine stops conversions that run
	 * longer than their timeout.
	 *
	 * @return true if the engine supports timeouts; false by default.
	 */
	public boolean hasTimeoutSupport()
  {
    return false;
  }

	/**
	 * Returns an Image of the specified page, with 100 percent contrast and brightness.
	 *
	 * @param page Handle to a page.
	 * @param rotation
	 * @param scale
	 * @param enhance
	 * @param invert
	 * @param hasAnnotations
	 * @return Image of the specified page
	 */
	public Image getPageImage(
			Object	page,
			int			rotation,
			double	scale,
			boolean	enhance,
			boolean	invert,
			boolean	hasAnnotations )
  {
    // Passes 100 for contrast and brightness, the unchanged values stated above, so engines need
    // only override the full form.
    return getPageImage( page, rotation, scale, enhance, invert, hasAnnotations, 100, 100 );
  }
 
	/**
	 * Returns an Image of the specified page.
	 *
	 * @param page Handle to a page.
	 * @param rotation
	 * @param scale
	 * @param enhance
	 * @param invert
	 * @param hasAnnotations
	 * @param contrast Conrast for the RBG image as integer percentage value.
	 * @param brightness Brightness for the RBG image as integer percentage value.
	 * @return Image of the specified page
	 */
	public Image getPageImage(
			Object	page,
			int			rotation,
			double	scale,
			boolean	enhance,
			boolean	invert,
			boolean	hasAnnotations,
			int   	contrast,
			int   	brightness )
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Perform a boolean enquiry to see whether the DocumentEngine allows the use of 
   * "drawPage(...)" to draw on a java.awt.Graphics2D object.
	 *
	 * @param page Handle to a page.
	 * @param rotation
	 * @param scale
	 * @param enhance
	 * @param invert
	 * @param hasAnnotations
	 * @param contrast Conrast for the RBG image as integer percentage value.
	 * @param brightness Brightness for the RBG image as integer percentage value.
   */
  public boolean useDrawPage(
			Object	page,
			int			rotation,
			double	scale,
			boolean	enhance,
			boolean	invert,
			boolean	hasAnnotations,
			int   	contrast,
			int   	brightness )
  {
    // False by default, so callers render through getPageImage. An engine returning true must also
    // override drawPage, whose default throws.
    return false;
  }
  
	/**
	 * Method to draw a page on the Graphics2D object provided.
	 *
	 * @param page handle identifying page at hand.
	 * @param rotation Degrees of rotation (0, 90, etc).
	 * @param scale Size to display the image (1.0 is no scale).
	 * @param enhance Enhance image.
	 * @param invert Invert the image.
	 * @param hasAnnotations Presence of annotations.
	 * @param contrast Percent contrast to apply to an RGB image.
	 * @param brightness Percent brightness to apply to an RGB image.
	 * @param graphics2D Graphics2D object to draw on.
	 * @see java.awt.Graphics2D
	 */
	public void drawPage(
			Object	page,
			int							rotation,
			double					scale,
			boolean					enhance,
			boolean					invert,
			boolean					hasAnnotations,
			int   					contrast,
			int   					brightness,
			Graphics2D graphics2D )
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }
   
	/**
	 * Get the annotation position for the document.
	 *
	 * @param document identifies document in question
   */
  public int getAnnotationPosition(
 			Object	document)
  {
 		// Fixed default returned for every document; the argument is not consulted.
 		return 1390;
  }
   
	/**
	 * Get the current x resolution for the document page.
	 *
	 * @param currentPage identifies page in question
   */
  public int getPageXResolution(
 			Object	currentPage)
  {
 		// Default of 72 on both axes for every page. An engine with real resolutions must override
 		// both methods.
 		return 72;
  }
   
	/**
	 * Get the current y resolution for the document page.
	 *
	 * @param currentPage identifies page in question
   */
  public int getPageYResolution(
 			Object	currentPage)
  {
 		return 72;
  }
   
	/**
 	 * Method that obtains text objects and associated bounding boxes for the specified page.
   *
   * @param page Page identifier as returned by loadPage(Object,int)
   * @return CMBLetters object, or null
   * @see CMBLetters
   */
  public CMBLetters extractText(
      Object page ) 
  {
    // null means the engine offers no text for this page.
    return null;
  }

	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine can manipulate (move, copy,
  * delete) the pages of the document.
   *
	 * @param document Document identifier
   * @return true if pages can be manipulated.
	 */
	public boolean canManipulatePages(
			Object	document )
  {
    return false;
  }

	/**
	 * Perform a boolean enquiry to see whether the DocumentEngine allows deleting pages. 
	 *
	 * @param document Document identifier
   * @param cnt Number of pages in question.
   * @return <code> canManipulatePages(document) </code>
   */
  public boolean canDeletePages(
			Object	document,
      int cnt )
  {
    // The page count is ignored by default; the answer is the same as for any other page
    // operation.
    return canManipulatePages(document);
  }

	/**
	 * Perform a boolean enquiry to see whether the DocumentEngine allows pasting pages. 
	 *
	 * @param document Document identifier
   * @param cnt Number of pages in question.
   * @return <code> canManipulatePages(document) </code>
   */
  public boolean canPastePages(
			Object	document,
      int cnt )
  {
    return canManipulatePages(document);
  }

	/**
	 * Create a new empty document
	 *
   * @return handle to an empty document that later can be "written out".
   */
  public Object createDocument() 
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Move pages from this document to another. After the operation, the pages from the
   * source document are no longer available.
	 *
   * @param sourceDocument Source document handle
   * @param firstSourcePage First page to extract from source document.
   * @param lastSourcePage Last page to extract from source document.
   * @param destDocument Target document handle
   * @param destPage page where new pages will be inserted
   * @param withAnnotations Flag if annotations should be moved too
   */
  public void movePages(
			Object	sourceDocument,
			int			firstSourcePage,
			int			lastSourcePage,
			Object	destDocument,
			int			destPage,
			boolean	withAnnotations )
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Copy pages from this document to another. After the operation, the pages from the
   * source document are still available.
	 *
   * @param sourceDocument Source document handle
   * @param firstSourcePage First page to extract from source document.
   * @param lastSourcePage Last page to extract from source document.
   * @param destDocument Target document handle
   * @param destPage page where new pages will be inserted
   * @param withAnnotations Flag if annotations should be copied too
   */
  public void copyPages(
			Object	sourceDocument,
			int			firstSourcePage,
			int			lastSourcePage,
			Object	destDocument,
			int			destPage,
			boolean	withAnnotations )
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Remove a number of pages from the document.
	 *
	 * @param document Document identifier
   * @param firstPage Page number of the page from where deletion should start, inclusive.
   * @param lastPage Page number of the page to which the pages should be removed, inclusive.
   */
  public void deletePages(
			Object	document,
			int			firstPage,
			int			lastPage )
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Rotates the page to the given degree of rotation. If an engine can't
   * do it, it shall throw a suiting exception.

	 * @param page Page identifier delivered by this DocumentEngine
   * @param rotation Angle of rotation in degree
   */
  public void rotatePage(
			Object	page,
      int rotation )
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }
  
	/**
	 * Can a page be cropped?
	 *
	 * @param page Page identifier delivered by this DocumentEngine
	 * @return true if DocumentEngine can crop <code>'page'</code>
   */
  public boolean canCropPage(
			Object	page )
  {
    return false;
  }

	/**
	 * Set crop area for the page.
  * 
	 * @param page Page identifier delivered by this DocumentEngine
   * @param cropRect New area for the page, must be within the existing boundaries of  page.
   * @throws java.lang.IllegalArgumentException if <code>cropRect</code> is outside the maximum page boundaries. 
   */
   public void cropPage(
			Object	page,
      Rectangle	cropRect ) throws IllegalArgumentException
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }
  
	/**
	 * Can a page be redacted?
	 *
	 * @param page Page identifier delivered by this DocumentEngine
	 * @return true if DocumentEngine can redact <code>'page'</code>
   */
  public boolean canRedactPage(
			Object	page )
  {
    return false;
  }

	/**
	 * Redact (black out) an area of the page.
	 *
	 * @param page Page identifier
   * @param redactRect Bounding rect of area to redact
   */
  public void redactPage(
			Object	page,
      Rectangle	redactRect ) throws IllegalArgumentException
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }
  
	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine can merge annotations into the document,
   * burning them in.
   *
	 * @param document Document identifier
   * @return true if annotations can be burnt.
	 */
	public boolean canBurnAnnotations(
			Object	document )
  {
    return false;
  }

	/**
	 * Instruct the engine to merge the page annotations into the page,
	 *
	 * @param page Page identifier delivered by this DocumentEngine
   */
  public void burnAnnotations(
			Object	page )
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Perform a boolean inquiry to see whether the document format provides 
   * a "find" function.
   *
	 * @param document Document identifier
   * @return true if a find function is provided
	 */
	public boolean canFind(
			Object	document )
  {
    return false;
  }

	/*
	 * Use this to perform a "find".
	 * 
 	 * @param document handle to document to search
   * @param snippet to search for
   * @param searchRange position to search from
   * @param caseSensitive true if the search is case sensitive
   * @param bwd true if the search is to go backwards
   * @return true if hit
	 */
	public boolean find(
			Object	document,
      String  snippet,
      int[]   searchRange,
      boolean caseSensitive,
			boolean bwd )
	{
		// By default there is never a hit, and searchRange is left untouched.
		return false;
	}
	
	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine can provide 
   * a  "table of information" for the specified mime type.
   *
	 * @param mimeType The mime type in question
   */
  boolean canTabulate(
			String	mimeType )
  {
    // This method and the table and viewer methods below have package access, so only engines in
    // this package can override them.
    return false;
  }

	/**
	 * Gets the number of rows in the table
	 *
	 * @param document Document identifier
   */
  int getTableRows(
			Object	document )
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Gets the number of columns in the table
	 *
	 * @param document Document identifier
   */
  int getTableColumns(
			Object	document )
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Gets the number of rows per page
	 *
	 * @param document Document identifier
   */
  int getRowsPerPage(
			Object	document )
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Gets the table header for a column
	 *
	 * @param document Document identifier
   */
  String getHeaderText(
			Object	document,
      int         column )
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Gets the table cell text
	 *
	 * @param document Document identifier
	 * @param row index
	 * @param column index
   */
  String getCellText(
			Object	document, 
			int     row, 
			int     column )
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Gets text from a range of rows
	 *
	 * @param document Document identifier
   */
  String[] getRowsText(
			Object	document,
      int     startRow,
      int     stopRow )
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Gets preferred column width.
	 *
	 * @param document Document identifier
	 * @param column index
   */
  int getPreferredColumnWidth(
			Object	document, 
			int     column )
  {
    throw new RuntimeException( PViewerUtilities.getMessage("DocumentEngine.notSupported") );
  }

	/**
	 * Perform a boolean inquiry to see whether the DocumentEngine can provide its own
   * viewer component for the specified mime type.
   *
   * @param mimeType The mime type in question
   */
  boolean canProvideViewer(String mimeType)
  {
    return false;
  }

	/**
	 * Create a viewer component for the given document.
	 *
	 * @param genericDocViewer reference to GenericDocViewer
	 * @param document Document identifier
	 * @param cmbDocument the document
	 * @param annotationSet annotations of the document
   */
  PSingleDocViewer getViewerComponent(
			CMBGenericDocViewer genericDocViewer, 
			Object              document,
			CMBDocument         cmbDocument,
			CMBAnnotationSet    annotationSet ) 
  {
		// null means no engine-supplied viewer component.
		return null;
  }
  
	// Returns the next work directory; on first use the configured directories are
	// parsed, created if missing and emptied.
	String getWorkDir ( )
	{ synchronized ( CMBDocumentEngine.class ) {
		// The first call parses and prepares the directories; later calls only rotate through
		// them.
		if ( _parsedWorkDirs == null )
		{
			// WORK_DIR is a semicolon-separated list, and entries with spaces may be wrapped in
			// double quotes. For example, c:\a; "c:\b c" gives c:\a and c:\b c.
			String unparsedDirs = _props.getProperty ("WORK_DIR", "c:\\temp\\javaviewer");
			_parsedWorkDirs = new Vector();
			// Holds the raw setting, to be used when no entry turns out valid.
			String firstDir = unparsedDirs;

			boolean end = false;
			boolean first = true;

			// Stops on an empty remainder or after the last segment, so a trailing semicolon ends
			// the loop without an empty-entry message.
			while ( unparsedDirs.length() > 0 && !end)
			{
				int p;
				String sub;
				// Splitting happens before quotes are examined, so a quoted name cannot contain a
				// semicolon.
				if ( (p = unparsedDirs.indexOf( ";" ) ) != -1)
				{
					sub = unparsedDirs.substring( 0, p ).trim ( );
					unparsedDirs = unparsedDirs.substring ( p+1 ).trim ( );
				}

				else
				{
					sub = unparsedDirs.trim ( );
					end = true;
				}

				int i = sub.length ( );
				// An empty entry, as between two adjacent semicolons, is reported and skipped.
				if ( i == 0)
				{
					System.err.println ("Error in WORK_DIR: empty dir specified");
					continue;
				}
				// Name quotation character beginning for a directory name with spaces
				if ( ( p = sub.indexOf ("\"") ) == 0 )
				{
					// Example: "a b" with its quotes is 5 characters. After the opening quote is
					// dropped, i is 4, the closing quote must sit at index 3, and the result is a
					// b.
					sub = sub.substring ( 1);
					i --;

					// indexOf finds the first remaining quote, so an inner quote also rejects the
					// entry.
					if (sub.indexOf ( "\"" ) != i - 1 )
					{
						System.err.println ("Error in WORK_DIR: " + sub + " :closing quote not at end." );
						continue;
					}

					sub = sub.substring ( 0, i-1);
					i--;
				}

				// A quotation character anywhere but at the beginning is an error
				else if (p != -1)
				{
					// A quote that is not the first character rejects the entry.
					System.err.println ("Error in WORK_DIR: " + sub + " :No quote at the beginning." );
					continue;
				}

				_parsedWorkDirs.addElement ( sub );
				// Remember the first valid directory
				if (first)
				{
					firstDir = sub;
					first = false;
				}
			}

			// If no directory name was valid, the unparsed setting is used
			if ( _parsedWorkDirs.size ( ) == 0 )
				_parsedWorkDirs.addElement ( firstDir);

			// The list is never empty from here on. When every entry was rejected, it holds the
			// raw setting as one path, semicolons and quotes included. This also keeps the modulus
			// below from dividing by zero.
			for (int i=0; i < _parsedWorkDirs.size (); i++)
			{
				String dir = (String) _parsedWorkDirs.elementAt (i);
				File dirFile = new File( dir);
				if ( !dirFile.exists ( ) )
				{
					try
					{
						// mkdirs reports failure by returning false, which is not checked. list
						// below then returns null and the directory is skipped.
						dirFile.mkdirs ( );
					}
					catch ( Exception e)
					{
						// Suppress the exception
					}
				}
				try
				{
					// Every file directly inside each work directory is deleted on first use, so
					// these directories must not hold other data. delete does not recurse, so
					// non-empty subdirectories remain, and failed deletes are ignored.
					String[] allFiles = dirFile.list ( );
					if ( allFiles != null )
					{
						int length = allFiles.length;
						for (int j=0; j<length; j++)
						{
							File toDelete = new File( dir + File.separator + allFiles [j]);
							toDelete.delete ( );
						}
					}

				}
				catch ( Exception e)
				{
					// Suppress exception
				}
			}
		}

		// Round robin: with three directories, successive calls return the first, second and
		// third, then the first again.
		String dir = (String) _parsedWorkDirs.elementAt ( nextDir );
		nextDir = (nextDir + 1) % _parsedWorkDirs.size ( );
		return dir;
	} }

  // Handle to property map object
	Properties 	_props = null;

	/**
	 * Static, so the list and the rotation are shared by every engine instance in the class
	 * loader. The WORK_DIR of the first engine to call decides the list for all of them.
	 */
	private static Vector _parsedWorkDirs = null;
	private static int nextDir = 0;

} // end class
