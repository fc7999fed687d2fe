package com.ibm.mm.viewer;

import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationServicesCallbacks;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * A document engine which handles AFP documents using AFP Workbench.
 *
 */
public class CMBAFPWorkbenchEngine extends CMBDocumentEngine
	{
	private CMBDocumentEngineCallbacks callbacks;
	private Properties properties;
	private boolean initialized;
	private CMBAnnotationServices annotationServices;
	private PAFPWorkbenchJNI workbenchJNI;
	/**
	 * 0 means no session. loadDocument starts a session on the first load, and terminate sets this
	 * back to 0, so the next load deploys and initializes again.
	 */
	private int hvs; //handle to AFP Workbench session
	private class WorkbenchDocument
		{
		String mimeType;
		WorkbenchPart[] parts; //Expanded list of all parts, aligned with CMBDocuments' list
		CMBAnnotationSet annotationSet;
		int pageCount;
		}
	class WorkbenchPart //represents a part as file content in AFP Workbench
		{
		WorkbenchDocument document; //the document containing the part
		File tempFile; //the temporary file created for the AFP Workbench file
		int hvsDoc; //handle to the AFP Workbench document
		int firstPageNumber; //first page number in document of this part (1-based)
		/**
		 * Gets the number of pages contained in this part.
		 * This method will cause the pages to be conuted if they have not already been.
		 * 
		 * @return the number of pages contained in this part
		 */
		public int getPageCount()
			{
			if (pageCountDetermined) return pageCount;
			determinePageCount();
			return pageCount;
			}
		private int pageCount;
		private boolean pageCountDetermined;
		private boolean pageCountingStarted; //determination thread has started (or already complete)
		boolean isDropped; //set when the document is dropped, so waiting for the page count stops
		/**
		 * Checks for a page contained in this part.
		 * If the page numbers have not already been counted then
		 * they will be counted at this point. To avoid stalling the
		 * caller, the counting actually took place in a separate thread, while
		 * the caller waits for the thread to complete or for the requested
		 * page to be identified. 
		 * 
		 * @return true if the specified page is contained in the part
		 */
		public boolean containsPage(int pageIndex)
			{
			// Counting starts once per part, on a background thread, so the caller can return as
			// soon as the requested page is known. The thread is daemon where allowed so it does
			// not hold up JVM exit.
			if (!pageCountingStarted)
				{
				pageCountingStarted=true;
				Thread thread=new Thread()
					{
					public void run()
						{
						determinePageCount();
						}	
					};
				try {thread.setDaemon(true);}
				catch (java.lang.SecurityException e) {}
				thread.start();
				}
			// pageIndex is 0-based within the part. The loop polls every 100 ms and stops when
			// counting finishes, when the count passes the index, or when the part is dropped.
			while (!pageCountDetermined && pageCount<=pageIndex) //wait until pageCountDetermine thread reaches requested page or completes
				{
				try {Thread.sleep(100);}
				catch (InterruptedException e) {}
				if (isDropped) return false; //engine dropped the part, so don't continue to wait for it
				}
			return pageIndex<pageCount;
			}
		private Object pageCountDetermineLock=new Object(); //lock object for the above
		private void determinePageCount()
			{
			// The caller of getPageCount and the background thread can both arrive here. The lock
			// plus the flag check make sure the native count runs only once.
			synchronized (pageCountDetermineLock)
				{
				if (pageCountDetermined) return; //check we haven't been beaten to it
				pageCount=workbenchJNI.vsGetNumPages(hvsDoc);
				// A result of zero or less is treated as a native error code.
				if (pageCount<=0) throw new CMBDocumentEngineException("Error obtaining page count: rc="+pageCount);
				pageCountDetermined=true;
				}
			}
		}
	private class WorkbenchPage
		{
		WorkbenchPart part;
		int documentPageNumber; //page number within document (1-based)
		int partPageNumber; //page number within part (1-based)
		int widthPixels;
		int heightPixels;
		int xResolution;
		int yResolution;
		}
	
	/**
	 * Initializes this instance.
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#initialize(com.ibm.mm.viewer.CMBDocumentEngineCallbacks, java.util.Properties)
	 */
	public void initialize(CMBDocumentEngineCallbacks callbacks,Properties properties)
		{
		//use a document engine callback rather than doc viewer callback
		this.callbacks=callbacks;
		this.properties=properties;
		trace(null,null,"Initialize started.");
		//Create an annotation services instance
		//We will not deploy any AFP Workbench code until a document is actually loaded
		annotationServices=new CMBAnnotationServices(new AnnotationServicesCallbacks());
		trace(null,null,"  Created instance of annotation services.");
		initialized=true;
		trace(null,null,"Initialize completed");
		}
	
	/**
	 * Terminates thie instance 
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#terminate()
	 */
	public void terminate()
		{
		trace(null,null,"terminate started");
		hvs=0;
		initialized=false;
		trace(null,null,"terminate completed");
		}
	
	/**
	 * Checks if this instance has been initialized. 
	 * 
	 * @return true if this instance has been initialized
	 */
	public boolean isInitialized()
		{
		return initialized;
		}
	
	/**
	 * Checks if the engine can load a specified MIME type. 
	 * 
	 * @param mimeType the MIME type to check.
	 * @return true if this engine can load the specified MIME type
	 */
	public boolean canLoadDocument(String mimeType)
		{
		if (mimeType.equals("application/afp")) return true;
		return false;
		}
	
	/**
	 * Loads a document part stream and returns a handle to the resulting
	 * document. 
	 * If an annotation stream is supplied, the annotations will be loaded.
	 */
	public Object loadDocument(InputStream partStream, int numberOfParts,
	                           String partMimeType, String docMimeType,
	                           InputStream annotationStream,
	                           InputStream resourceStream, String firstPartEncoding)
	                           throws IOException
		{
		//Filesize is not supplied here, so set it to -1
		return loadDocument(partStream, -1, numberOfParts, partMimeType, docMimeType, annotationStream, resourceStream, firstPartEncoding);
		}
	
	/**
	 * Loads a document part stream and returns a document handle to the resulting
	 * document. 
	 * If an annotation stream is supplied, the annotations will be loaded.
	 */
	public Object loadDocument(InputStream partStream, int partStreamSize, int numberOfParts, String partMimeType, String docMimeType, InputStream annotationStream, InputStream resourceStream, String firstPartEncoding) throws IOException
		{
		// The native library is deployed and the session started only when the first document
		// loads, not in initialize.
		if (hvs==0)
			{
			//First document loaded: initialize workbench session
			callbacks.deployNativeLibrary("afpworkbench.jar");
			workbenchJNI=new PAFPWorkbenchJNI(this);
			workbenchJNI.initialize();
			trace(null,null,"  Initialized JNI.");
			hvs=workbenchJNI.getViewServ(null);
			workbenchJNI.vsInit(hvs,"","");
			workbenchJNI.vsSetAppScrolling(hvs,true);
			trace(null,null,"  Initialized AFP Workbench.");
			}	
		WorkbenchDocument document=new WorkbenchDocument();
		trace(document,null,"loadDocument invoked");
		// The array is sized to the full part count, but only part 0 is loaded here. Later parts
		// are fetched through callbacks.getPart when pages or counts need them.
		document.parts=new WorkbenchPart[numberOfParts];
		document.mimeType=docMimeType;
		//Load the first part immediately
		loadPart(document,0,partStream,partStreamSize);
		//Load the annotations if they're supplied
		if (annotationStream!=null)
			{
			try
				{
				document.annotationSet=annotationServices.loadAnnotationSet(annotationStream,"od",0,1,1);
				trace(document,null,"loadDocument: annotations loaded");
				}
			catch (Exception e) {throw new CMBDocumentEngineException("Exception creating annotation set",e);}
			}
		trace(document,null,"loadDocument completed");
		return document;
		}
	
	/**
	 * Loads part of a document into the document.
	 * It is created as a new file and loaded into AFP Workbench.
	 * 
	 * @param document the document being loaded
	 * @param partNumber the number of the part to load (0-based)
	 * @param contentStream the content stream to load at this position in the document
	 * @param contentLength the length of the stream
	 */
	private void loadPart(WorkbenchDocument document,int partNumber,InputStream contentStream,int contentLength)
		{
		// Locking the document's parts array lets concurrent requests for the same part load it
		// only once. A later caller finds it non-null and returns.
		synchronized (document.parts)
			{
			//Check whether some other thread has already loaded the part
			if (document.parts[partNumber]!=null) return;
			//Create a Workbench part representation
			WorkbenchPart part=new WorkbenchPart();
			part.document=document;
			//Create temp file in TEMP area and copy part to it
			try
				{
				// createTempFile adds its own unique characters to this prefix, and a null suffix
				// gives ".tmp".
				String tempfileprefix=Long.toString(System.currentTimeMillis());
				part.tempFile=File.createTempFile(tempfileprefix,null);
				BufferedInputStream instream=new BufferedInputStream(contentStream);
				BufferedOutputStream outstream=new BufferedOutputStream(new FileOutputStream(part.tempFile));
				// Copies what is available in bulk, then does a blocking one-byte read to detect
				// the end or wait for more data. That byte is written so none is lost. For
				// example, with 10 bytes available and then end of stream, 10 bytes are written,
				// read returns -1, and the loop ends.
				int c=0;
				while (c!=-1)
					{
					int len=instream.available();
					byte[] bytes=new byte[len];
					instream.read(bytes);
					outstream.write(bytes);
					c=instream.read();
					if (c!=-1) outstream.write(c);
					}
				instream.close();
				outstream.close();
				trace(document,null,"loadDocument: part copied to temp file");
				}
			catch (IOException e)
				{
				throw new CMBDocumentEngineException("Exception reading part content",e);
				}
			//Load it into workbench
			try
				{
				part.hvsDoc=workbenchJNI.vsDocStart(hvs,part.tempFile.getCanonicalPath(),"","",null);
				trace(document,null,"loadDocument: file loaded into AFP workbench");
				// A handle of zero or less is a native error code, not a document.
				if (part.hvsDoc<=0) throw new CMBDocumentEngineException("Error loading part: rc="+part.hvsDoc);
				workbenchJNI.vsSetPageSize(part.hvsDoc,(short)6120,(short)7920);
				}
			catch (IOException e)
				{
				throw new CMBDocumentEngineException("Exception reading part content",e);
				}
			//Set the part's first page number (1-based)
			if (partNumber==0) part.firstPageNumber=1;
			else part.firstPageNumber=document.parts[partNumber-1].firstPageNumber+document.parts[partNumber-1].getPageCount();
			//Store part in document (last thing we do)
			document.parts[partNumber]=part;
			}
		}
	/**
	 * Causes a document and its parts to be deleted from AFP Workbench
	 * and the file resources removed.
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#dropDocument(java.lang.Object)
	 */
	public void dropDocument(Object hDocument)
		{
		WorkbenchDocument document=(WorkbenchDocument)hDocument;
		trace(document,null,"dropDocument called");
		for (int i=0;i<document.parts.length;i++)
			{
			WorkbenchPart part=document.parts[i];
			if (part!=null)
				{
				workbenchJNI.vsDocEnd(hvs,part.hvsDoc);
				if (part.tempFile!=null) part.tempFile.delete();
				part.isDropped=true; //because getPageCount might be running on another thread
				}
			}
		trace(document,null,"dropDocument completed");
		}
	
	/**
	 * Checks whether this engine has the facility to paginate the
	 * passed MIME type.
	 * This engine can determine the number of pages in an AFP file.
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#canPaginate(java.lang.String)
	 */
	public boolean canPaginate(String mimeType)
		{
		return true;
		}
	
	private Object numberOfPagesLock=new Object();
	/**
	 * Gets the number of pages in a document.
	 * It will count the number of pages in all loaded parts and
	 * it will cause all unloaded parts to be loaded and counted. 
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#getNumberOfPages(java.lang.Object)
	 */
	public int getNumberOfPages(Object hDocument) throws IOException
		{
		WorkbenchDocument document=(WorkbenchDocument)hDocument;
		// 0 means not totalled yet. Once set, the total is returned without loading or counting
		// parts again.
		if (document.pageCount!=0) return document.pageCount;
		synchronized (numberOfPagesLock) //can't do getPart in two threads at once
			{
			int totalPages=0;
			for (int i=0;i<document.parts.length;i++)
				{
				WorkbenchPart part=document.parts[i];
				if (part==null)
					{
					loadPart(document,i,callbacks.getPart(document,i,new StringBuffer()),callbacks.getPartSize(document,i));
					part=document.parts[i];
					}
				totalPages+=part.getPageCount(); //this will wait until part page count is determined
				}
			document.pageCount=totalPages;
			}
		return document.pageCount;
		}
	
	/**
	 * Returns a part which contains the passed page.
	 * If the part has not been loaded then it will be loaded
	 * so that its page count can be determined.
	 * 
	 * @param document the document containing the page
	 * @param pageNumber the page number to check for (1-based)
	 * @return a part contining the passed page number
	 */
	private WorkbenchPart getPartForPage(WorkbenchDocument document,int pageNumber)
		{
		int totalPages=0;
		for (int i=0;i<document.parts.length;i++)
			{
			WorkbenchPart part=document.parts[i];
			if (part==null)
				{
				loadPart(document,i,callbacks.getPart(document,i,new StringBuffer()),callbacks.getPartSize(document,i));
				part=document.parts[i];
				}
			// Converts the 1-based document page to a 0-based index in this part. For example,
			// page 7 with 5 pages in earlier parts gives index 1, the second page of this part.
			// Parts are loaded in order as the scan goes.
			if (part.containsPage(pageNumber-totalPages-1)) return part;
			totalPages+=part.getPageCount();
			}
		// Reached when the page is beyond every part; loadPage turns this into an exception.
		return null;
		}
	/**
	 * Loads a page of a document.
	 * It finds the part which contains the page and loads
	 * the page in that part.
	 *  
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#loadPage(java.lang.Object, int)
	 */
	public Object loadPage(Object hDocument, int pageNumber)
			throws IOException
		{
		WorkbenchDocument document=(WorkbenchDocument)hDocument;
		trace(document,null,"loadPage started, page "+pageNumber);
		WorkbenchPart part=getPartForPage(document,pageNumber);
		if (part==null) throw new CMBViewerException("Invalid page: "+pageNumber);
		WorkbenchPage page=new WorkbenchPage();
		page.part=part;
		page.documentPageNumber=pageNumber;
		// For example, document page 7 in a part whose first page is 6 gives part page 2.
		page.partPageNumber=pageNumber-part.firstPageNumber+1;
		trace(document,page,"loadPage completed");
		return page;
		}
	
	/**
	 * Drops the specified page; this currently has no implementation
	 * as the engine does not need to do anything to indicate that
	 * a page has been dropped.
	 *  
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#dropPage(java.lang.Object)
	 */
	public void dropPage(Object hPage)
		{
		}
	
	/**
	 * Always returns true as a support for color inversion is provided by this engine.
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#canInvert(java.lang.Object, java.lang.String)
	 */
	public boolean canInvert(Object hDocument, String destMimeType)
		{
		WorkbenchDocument document=(WorkbenchDocument)hDocument;
		return true;
		}
	
	/**
	 * Always return true as a support for enhancement is provided by this engine.
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#canEnhance(java.lang.Object, java.lang.String)
	 */
	public boolean canEnhance(Object hDocument, String destMimeType)
		{
		WorkbenchDocument document=(WorkbenchDocument)hDocument;
		return true;
		}
	
	/**
	 * Always returns true because this engine always supports the creation
	 * of page images.
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#canProvidePageImage(java.lang.String)
	 */
	public boolean canProvidePageImage(String mimeType)
		{
		return true;
		}
	
	/**
	 * Always returns true as this engine supports page rotation.
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#canRotate(java.lang.Object, java.lang.String)
	 */
	public boolean canRotate(Object hDocument, String destMimetype)
		{
		WorkbenchDocument document=(WorkbenchDocument)hDocument;
		return true;
		}
	
	/**
	 * Gets the "natural" width of one of this engine's pages.
	 * For now, this is hard coded to the size of US Letter.
	 *  
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#getPageWidth(java.lang.Object)
	 */
	public double getPageWidth(Object hPage)
		{
		WorkbenchPage page=(WorkbenchPage)hPage;
		return 8.5;
		}
	
	/**
	 * Gets the "natural" height of one of this engine's pages.
	 * For now, this is hard coded to the size of US Letter.
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#getPageHeight(java.lang.Object)
	 */
	public double getPageHeight(Object hPage)
		{
		WorkbenchPage page=(WorkbenchPage)hPage;
		return 11;
		}
	/**
	 * Gets the horizontal resolution of page images which are
	 * obtained specifying the "natural" size (ie no scaling).
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#getPageXResolution(java.lang.Object)
	 */
	public int getPageXResolution(Object hPage)
		{
		WorkbenchPage page=(WorkbenchPage)hPage;
		return 96;
		}
	
	/**
	 * Gets the vertical resolution of page images which are
	 * obtained specifying the "natural" size (ie no scaling). 
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#getPageYResolution(java.lang.Object)
	 */
	public int getPageYResolution(Object hPage)
		{
		WorkbenchPage page=(WorkbenchPage)hPage;
		return 96;
		}
	/**
	 * This engine can allow up to 1000% scaling.
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#getPageMaxScale(java.lang.Object, java.lang.String)
	 */
	public double getPageMaxScale(Object hPage, String destMimeType)
		{
		return 10;
		}
	
	/**
	 * This engine can allow down to 1% scaling.
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#getPageMinScale(java.lang.Object, java.lang.String)
	 */
	public double getPageMinScale(Object hPage, String destMimeType)
		{
		return 0.01;
		}
	
	/**
	 * Gets an image of a page.
	 * Enhancement is ignored for images scaled to 200% or more.
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#getPageImage(java.lang.Object, int, double, boolean, boolean, boolean)
	 */
	public Image getPageImage(Object hPage, int rotation, double scale,boolean enhance, boolean invert, final boolean withAnnotations)
		{
		WorkbenchPage page=(WorkbenchPage)hPage;
		WorkbenchPart part=page.part;
		BufferedImage image; //the final image
		//Make the generation of page images being retrieved from a single part synchronized
		//(so that only one is executed at a time)
		synchronized (part)
			{
			trace(part.document,page,"getPageImage started");
			//Work out the pixel size that we will be using for the part
			int imageWidth=(int)(getPageXResolution(page)*getPageWidth(page)*scale);
			int imageHeight=(int)(getPageYResolution(page)*getPageHeight(page)*scale);
			//Rotate dimensions of page if required
			int rotatedWidth=imageWidth;
			int rotatedHeight=imageHeight;
			// Rotations 1 and 3 are quarter turns, so the buffer's width and height swap. The
			// annotation transforms below use the same codes.
			if (rotation==ROTATE_90 || rotation==ROTATE_270)
				{
				rotatedWidth=imageHeight;
				rotatedHeight=imageWidth;
				}
			image=new BufferedImage(rotatedWidth,rotatedHeight,BufferedImage.TYPE_INT_RGB);
			WritableRaster raster=image.getRaster();
			// The cast holds because the image is TYPE_INT_RGB. The native paint writes straight
			// into this array, which backs the returned image.
			DataBufferInt dataBuffer=(DataBufferInt)raster.getDataBuffer();
			int[] imageData=dataBuffer.getData();
			//Prevent enhancement of large images
			if (scale>=2) enhance=false;
			trace(part.document,page,"getPageImage, buffer created");
			short rc=1;
			//Set the current page
			workbenchJNI.vsSetCurrentPage(part.hvsDoc,page.partPageNumber);
			//Set the window size, doubled when enhancing
			if(enhance)
				workbenchJNI.vsSetWindowSize(part.hvsDoc, 2*imageWidth, 2*imageHeight);
			else
				workbenchJNI.vsSetWindowSize(part.hvsDoc, imageWidth, imageHeight);
			//Call routine to generate pixels from page
			workbenchJNI.vsDocPaintImage(part.hvsDoc,imageWidth,imageHeight,imageData,false,true,rotation,enhance,invert);
			if (rc<=0) throw new CMBDocumentEngineException("Error from VSDocPaint: rc = "+rc);
			trace(part.document,page,"getPageImage, vsDocPaint completed");
			//Draw any annotations for the page, if the document has them
			if (page.part.document.annotationSet!=null)
				{
				Graphics2D graphics=(Graphics2D)image.getGraphics();
				// These transforms map unrotated page coordinates onto the rotated buffer, so
				// annotations are drawn in page orientation and land where the painted content
				// does.
				if (rotation==ROTATE_90)
					{
					graphics.translate(imageWidth/2,imageHeight/2);
					graphics.rotate(Math.PI/2);
					graphics.translate(-imageHeight/2,-imageWidth/2);
					graphics.translate(0,-imageHeight+imageWidth);
					}
				else if (rotation==ROTATE_180) graphics.rotate(Math.PI,imageWidth/2,imageHeight/2);
				else if (rotation==ROTATE_270)
					{
					graphics.translate(imageWidth/2,imageHeight/2);
					graphics.rotate(3*Math.PI/2);
					graphics.translate(-imageHeight/2,-imageWidth/2);
					graphics.translate(imageHeight-imageWidth,0);
					}
				// Scaling is applied after rotation, so annotation coordinates are taken at the
				// unscaled page size.
				graphics.scale(scale,scale);
				CMBPageAnnotation[] annotations=page.part.document.annotationSet.getPageAnnotations(page.documentPageNumber);
				for (int i=0;i<annotations.length;i++)
					{
					annotations[i].draw(graphics);
					}
				graphics.dispose();
				}
			trace(part.document,page,"getPageImage completed");
			}
		return image;
		}
	
	/**
	 * Thsi engine cannot write documents
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#canWriteDocument(java.lang.String, java.lang.String)
	 */
	public boolean canWriteDocument(String sourceMimeType, String destMimeType)
		{
		return false;
		}
	private void trace(WorkbenchDocument document,WorkbenchPage page,String message)
		{
		if (callbacks.traceEnabled())
			{
			String qualifiedMessage="CMBAFPWorkbenchEngine: "+message;
			if (document!=null) qualifiedMessage+=" Document: "+document.hashCode();
			if (page!=null) qualifiedMessage+=" Page: "+page.documentPageNumber;
			callbacks.trace(qualifiedMessage);
			}
		}
	/**
	 * These callbacks treat the annotations as read-only in this engine. Adds report 0, parts are
	 * never supplied, updates and removals do nothing, every privilege is granted, and tracing is
	 * off.
	 */
	private class AnnotationServicesCallbacks extends CMBAnnotationServicesCallbacks
		{
		public int addAnnotationPart(CMBAnnotationSet annotationSet,byte[] annotationData) throws CMBAnnotationEngineException
			{
			return 0;
			}
		public InputStream getAnnotationPart(CMBAnnotationSet annotationSet,int annotationNumber) throws CMBAnnotationEngineException
			{
			return null;
			}
		public boolean getPrivilege(CMBAnnotationSet annotationSet,int privilegeID) throws CMBAnnotationEngineException
			{
			return true;
			}
		public void removeAnnotationPart(CMBAnnotationSet annotationSet,int annotationNumber) throws CMBAnnotationEngineException
			{
			}
		public void trace(String message)
			{
			}
		public boolean traceEnabled()
			{
			return false;
			}
		public void updateAnnotationPart(CMBAnnotationSet annotationSet,byte[] annotationData,int annotationNumber) throws CMBAnnotationEngineException
			{
			}
		}
	/**
	 * Always returns true for destination MIME type of image/png.
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#canWritePage(java.lang.String, java.lang.String)
	 */
	public boolean canWritePage(String sourceMimeType, String destMimeType)
		{
		if (destMimeType.equals("image/png")) return true;
		return false;
		}
	
	/**
	 * Gets an image for the specified page and outputs it into the
	 * specified output stream.
	 * This engine currently only supports image/png.
	 * 
	 * @see com.ibm.mm.viewer.CMBDocumentEngine#writePage(java.lang.Object, int, double, boolean, boolean, boolean, java.io.OutputStream, java.lang.String)
	 */
	public void writePage(Object hPage, int rotation, double scale, boolean enhance, boolean invert, final boolean withAnnotations, OutputStream output, String destMimeType) throws IOException, CMBDocumentEngineException
		{
		// Always encodes PNG whatever destMimeType says, matching canWritePage. The output stream
		// is not closed here and stays with the caller.
		BufferedImage pageImage=(BufferedImage)getPageImage(hPage,rotation,scale,enhance,invert,withAnnotations);
		Iterator writers=ImageIO.getImageWritersByFormatName("png");
		// next() throws NoSuchElementException if no PNG writer is registered.
		ImageWriter writer=(ImageWriter)writers.next();
		ImageOutputStream ios=ImageIO.createImageOutputStream(output);
		writer.setOutput(ios);
		writer.write(pageImage);
		}
	}
