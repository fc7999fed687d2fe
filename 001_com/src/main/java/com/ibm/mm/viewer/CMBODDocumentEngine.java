/*
 * Loads AFP and line-data documents, hands out document and page handles, and renders AFP pages to
 * HTML and GIF through the native afp2webd converter wrapped by AFP2HTML. A document with one part
 * is read whole into one segment at load time. With several parts, the first stream is a table of
 * contents giving segment and page counts, and the later parts are fetched lazily through the
 * callbacks' getPart when a page or the whole document needs them. Any resource bytes are
 * prepended to every segment buffer. Calls are expected in the order initialize, loadDocument,
 * loadPage, writePage or writePageResource, dropPage, then dropDocument, which refuses while pages
 * of its segments are still loaded.
 */
package com.ibm.mm.viewer;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class CMBODDocumentEngine extends CMBDocumentEngine
{
    /**
     * Per-document state, returned to callers as the opaque document handle; type stays -1 until
     * loadDocument picks LINE_DATA or AFP_DATA.
     */
    private class DocumentInfo 
    {
        public int type = -1;
        /**
         * Segments read so far, keyed by the zero-based segment index as a string, e.g. "1" for
         * part 2 of a multi-part document.
         */
        public Hashtable loadedSegments = new Hashtable();
        public int numParts = 0;
        public byte [] resbuff = null;
        public int numSegments = 0;
        public int numPagesPerSegment = 0;
        public int numPagesInLastSegment = 0;
        /**
         * One-based page total; -1 when a single-part document could not be paginated, i.e. line
         * data or AFP without the converter.
         */
        public int numPages = 0;
    }
    
    /**
     * One loaded part's bytes, resource prefix included, and the inclusive page range it covers
     * within the whole document.
     */
    private class SegmentInfo 
    {
        public byte[] data = null;
        public int startPage = -1;
        public int endPage = -1;
        public DocumentInfo owningDoc = null;
        /**
         * Count of live page handles pointing at this segment, raised by loadPage and lowered by
         * dropPage.
         */
        public int numLoadedPages = 0;
        
        public boolean hasPage(int pageno)
        {
            if((endPage >= pageno) && (startPage <= pageno))
                return true;
            return false;
        }
    }
    
    /**
     * Page handle pairing a document-wide page number with the segment that holds it.
     */
    private class PageInfo
    {
        public int page = -1;
        public SegmentInfo si = null;
    }
     
    private AFP2HTML _afp2html = null;
    
    /**
     * Both type tables act as sets: only key presence is checked, the "yes" values are never read.
     */
    private Hashtable _supportedLoadTypes = new Hashtable();
    private Hashtable _supportedSaveTypes = new Hashtable();
    
    /**
     * Handle registries used as identity sets, since the inner classes keep Object's equals and
     * hashCode; a handle is valid only while it is a key here.
     */
    private Hashtable _dochandles = new Hashtable();
    private Hashtable _pagehandles = new Hashtable();
    
    private CMBDocumentEngineCallbacks _engCallbacks = null;
    
    /**
     * Starts true and is cleared in initialize if the native library fails to load; it then gates
     * every use of _afp2html.
     */
    private boolean _afp2web_installed = true;
    
    public void initialize(CMBDocumentEngineCallbacks callbacks,
			   Properties props)
    {
	// Any Throwable, including UnsatisfiedLinkError, is caught so the engine still works for
	// unpaginated loading without the converter.
	try {
	    System.loadLibrary("afp2webd");
	} catch ( Throwable t ) {
	    _afp2web_installed = false;
	}
	if ( _afp2web_installed ) {
	    _afp2html = new AFP2HTML();
	}
	_props = props;
	_engCallbacks = callbacks;
	_supportedLoadTypes.put("application/afp", "yes");
	_supportedLoadTypes.put("application/lin", "yes");
	_supportedLoadTypes.put("application/ondemand line", "yes");
	_supportedSaveTypes.put("text/html", "yes");
    }
    
    
    public void terminate()
    {
    }

    /**
     * Reports the converter's readiness when it was created, and true when the library was absent,
     * so a missing converter does not count as uninitialized.
     */
    public boolean isInitialized()
    {
	if ( _afp2html != null ) {
	    return _afp2html.isConverterReady();
	}
	return true;
    }

    public boolean canLoadDocument(String mimeType)
    {
	return _supportedLoadTypes.containsKey(mimeType);
    }

    public Object loadDocument(InputStream partStream,
			       int numberOfParts, String partMimeType,
			       String docMimeType,
			       InputStream annotationStream,
			       InputStream resourceStream)
	throws IOException
    {
	// The MIME type must match a key exactly, since the lookup is case-sensitive.
	if(!_supportedLoadTypes.containsKey(docMimeType))
	    throw new IllegalArgumentException(docMimeType + ":" +
	        PViewerUtilities.getMessage("DocumentEngine.mimeTypeCannotBeRead"));
	if(numberOfParts < 1)
	    throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentEngine.numberOfPartsCannotBeLessOne"));
	DocumentInfo di = new DocumentInfo();
	di.numParts = numberOfParts;

	if(docMimeType.equals("application/afp"))
	{
	    di.type = AFP_DATA;
	}
	else if(docMimeType.equals("application/lin") || docMimeType.equals("application/ondemand line"))
	{
	    di.type = LINE_DATA;
	}
	else
	{
	    throw new IllegalArgumentException(docMimeType +
		":" + PViewerUtilities.getMessage("DocumentEngine.mimeTypeCannotBeRead"));
	}
	if (resourceStream != null)
	{
	    trace("Document has resources");
	    di.resbuff = getByteArrayFromInputStream(resourceStream);
	}
	
	// Multi-part path: the first stream holds only the table of contents, and no segment is loaded
	// yet.
	if(numberOfParts > 1)
	{
	    trace("Document is a large object. It contains more than one part");
	    byte[] tblcnt = getByteArrayFromInputStream(partStream);
	    trace("parsing table of contents:");
	    // parse the table of contents
	    PLargeObjIndexParser plop = new PLargeObjIndexParser();
	    plop.parseLargeObjectIndex(tblcnt);
	    di.numSegments = plop.getNumSegments();
	    di.numPagesPerSegment = plop.getNumPagesPerSeg(); 
	    di.numPagesInLastSegment = plop.getNumPagesLastSeg();
	    // Last segment may be short, e.g. 3 segments of 10 pages with 4 in the last give (3 - 1) *
	    // 10 + 4 = 24 pages.
	    di.numPages = ((di.numSegments - 1) * di.numPagesPerSegment) + di.numPagesInLastSegment;
	    trace("large object document has: " + di.numSegments + " segments," + di.numPagesPerSegment 
		  + " pages per segment," + di.numPagesInLastSegment + " pages in the last segment"); 
	    trace(di.numPages + " total pages");
	    // check: #parts == numSegments +1
	    if(di.numSegments != numberOfParts -1)
	    {
		trace("the number of segments deduced from parsing the TOC does not match the number of part claimed to be in the document");
		return null;
	    }
	}
	else //only one part -> numSegments = 1
	{
	    //read in the content:
	    int numPages = -1;
	    // Single-part path: the whole stream is read here, so createSegment below gets the buffer
	    // and does not read partStream again.
	    byte [] data = getByteArrayFromInputStream(partStream);
	    if(di.type == AFP_DATA)
	    {
		if ( _afp2web_installed )
			numPages = _afp2html.getNumberOfPages(data);
		else 
			numPages = -1;
	    }
	    else if(di.type == LINE_DATA)
	    {
		numPages = -1;
	    }
	    
	    // With one segment, page counts all equal the converter's result, or -1 when it cannot
	    // paginate.
	    di.numSegments = 1;// only one!
	    di.numPagesPerSegment = numPages;
	    di.numPages = numPages;
	    di.numPagesInLastSegment = numPages;
	    di.loadedSegments.put("0" , createSegment(partStream, di, 0, data));
	}
	// Registering the handle is the last step, so a document that failed above is never treated as
	// valid.
	_dochandles.put(di, "v");
	return di;
    }
    
    /**
     * Builds a SegmentInfo for part partNumber, reading the stream only when buff is null, and
     * works out its page range from the document's counts.
     */
    private SegmentInfo createSegment(InputStream is, DocumentInfo di, int partNumber, byte [] buff)
	throws IOException
    {
	// get the segment buffer contents:
	if(buff == null)
	    buff = getByteArrayFromInputStream(is);
	// create segment info:
	SegmentInfo si = new SegmentInfo();
	// merge it with the resource data:
	if(di.resbuff != null && di.resbuff.length > 0)
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    baos.write(di.resbuff);
	    baos.write(buff);
	    si.data = baos.toByteArray();
	}
	else
	    si.data = buff;
	
	// Part 0 means the single-part case and spans the whole document; with numPages -1 the range
	// is 1..-1, so hasPage never matches.
	if(partNumber == 0)
	{
	    si.startPage = 1;
	    si.endPage = di.numPages;
	}
	else
	{// account for partial segment at end
	    // Parts are one-based after the table of contents, e.g. part 3 with 10 pages per segment
	    // starts at page 21 and, as the last of 3 segments with 4 pages, ends at 24.
	    si.startPage = (partNumber - 1) * di.numPagesPerSegment + 1;
	    if(di.numSegments == partNumber)
		si.endPage = (si.startPage + di.numPagesInLastSegment) - 1;
	    else
		si.endPage = (si.startPage + di.numPagesPerSegment) - 1;
	}
	
	si.owningDoc = di;
	
	return si;
    }
    

    /**
     * Throws while any segment still has loaded pages, so every page handle must be passed to
     * dropPage first.
     */
    public void dropDocument(Object hDocument)
    {
	if(!_dochandles.containsKey(hDocument))
	{
	    throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentEngine.invalidDocHandleSupplied"));
	}
	DocumentInfo di = (DocumentInfo)hDocument;
	//make sure that none of the pages are still loaded:
	SegmentInfo si = null;
	Enumeration e = di.loadedSegments.elements();
	while(e.hasMoreElements())
	{
	    si = (SegmentInfo)e.nextElement();
	    if(si.numLoadedPages != 0)
	        throw new RuntimeException("document " + di + ":" + PViewerUtilities.getMessage("DocumentEngine.notAllPagesDropped"));
	}
	//ok, lets clear out the stuff:
	di.loadedSegments.clear();
	_dochandles.remove(di);
    }

    public boolean canWriteDocument(String sourceMimeType,
				    String destMimeType)
    {
        // Line data matches case-insensitively and converts only to plain text; AFP matches
        // exactly and only to itself.
        if(sourceMimeType.equalsIgnoreCase("application/lin") || sourceMimeType.equalsIgnoreCase("application/ondemand line"))
        {
            if(destMimeType.equalsIgnoreCase("text/plain"))
            {
            	return true;
            }
            else
            {
                return false;
            }
        }
        if(sourceMimeType.equals("application/afp"))
        {
            if(destMimeType.equals("application/afp"))
            		return true;
            else
            		return false;
        }
        return false;
    }

    /**
     * Streams the whole document: resource bytes once, then each segment's data with its resource
     * prefix skipped, fetching missing segments through the callbacks.
     */
    public void writeDocument(Object hDocument, String destMimeType,
			      OutputStream output)
	throws IOException
    {
	if(!_dochandles.containsKey(hDocument))
	{
	    throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentEngine.invalidDocHandleSupplied"));
	}
	DocumentInfo di = (DocumentInfo)hDocument;
	
	//write out the resource data first:
	if(di.resbuff != null)
	    output.write(di.resbuff);
	
	SegmentInfo si = null;
	for(int ii = 0; ii < di.numSegments; ii++)
	{
	    //get the corresponding segment:
	    si = (SegmentInfo)(di.loadedSegments.get(Integer.toString(ii)));
	    if(si == null)
	    {//not loaded yet. load now:
		trace("OD segment " + ii + " has not been loaded yet. Loading now.");
		InputStream partStream = _engCallbacks.getPart(di, ii+1, null);		
		if(partStream == null)
		{
		  trace("Part " + (ii + 1) + " could not be obtained");
		  throw new CMBDocumentEngineException("Part " + (ii + 1) + " could not be obtained");
		}
		// A segment created here is used for this write only and is not stored in loadedSegments.
		si = createSegment(partStream, di, ii, null);
	    }
	    //write out the data (the resource data was already written above):
	    int skip = (di.resbuff != null && di.resbuff.length > 0) ? di.resbuff.length : 0;
	    output.write(si.data, skip, si.data.length - skip);
	}
    }

    /**
     * Only AFP with the native converter loaded can be split into pages.
     */
    public boolean canPaginate(String mimeType)
    {
	if(mimeType.equals("application/afp"))
	{
		if ( _afp2web_installed ) 	
	    		return true;
		else 
			return false;
	}
	
	return false;
    }

    public int getNumberOfPages(Object hDocument)
    {
	if(!_dochandles.containsKey(hDocument))
	    throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentEngine.invalidDocHandleSupplied"));
	return ((DocumentInfo)hDocument).numPages;
    }

    /**
     * Returns a new page handle each call, even for the same page, loading and caching the page's
     * segment on first need; returns null on an unknown page or unavailable part.
     */
    public Object loadPage(Object hDocument, int page)
	throws IOException
    {
	if(!_dochandles.containsKey(hDocument))
	{
	    throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentEngine.invalidDocHandleSupplied"));
	}
		
	DocumentInfo di =(DocumentInfo)hDocument;
	
	// Only the upper bound is checked; when numPages is -1 any page from 0 up returns null here.
	if(page > di.numPages)
	{
	    trace("page " + page + " does not exist in this document:" + hDocument);
	    return null;
	}
	        
	//get this page's segment info:
	// (if the pages in question's segment is not loaded, load it)
	PageInfo pgi = new PageInfo();
	pgi.page = page;
	
	SegmentInfo si = null;
	boolean bFound = false;
	// Searches already loaded segments first, so a part is fetched at most once through loadPage.
	Enumeration e = di.loadedSegments.elements();
	while(e.hasMoreElements())
	{
	    si = (SegmentInfo)e.nextElement();
	    if(si.hasPage(page))
	    {
	        bFound = true;
	        break;
	    }
	}
	if(!bFound)
	{
	    // Maps the page to its one-based part, e.g. page 15 with 10 pages per segment gives (14 /
	    // 10) + 1 = 2; a single-part document gives 0.
	    int partPageIsIn = di.numSegments > 1 ? ((page - 1) / di.numPagesPerSegment) + 1 : 0;
	    if(partPageIsIn == 0)
	    {
		trace("Problem: page " + page + " is said to be in part 0, but this part must have been loaded in LoadDocument()");
		return null;
	    }
	    InputStream partStream = _engCallbacks.getPart(di, partPageIsIn, null);
	    if(partStream == null)
	    {
		trace("part in which page " + page + " is in could not be obtained");
		return null;
	    }
	    si = createSegment(partStream, di, partPageIsIn, null);
	    // Stored under the zero-based index, so part 2 goes in as "1", the key writeDocument looks
	    // up.
	    di.loadedSegments.put(Integer.toString(partPageIsIn - 1), si);
	}
	pgi.si = si;
	//increment this segment's loaded page count:
	si.numLoadedPages++;
	_pagehandles.put(pgi, "v");
	
	return pgi;
    }

    /**
     * Lowers the owning segment's count and invalidates the handle; the segment itself stays
     * cached until dropDocument.
     */
    public void dropPage(Object hPage)
    {
	if(!_pagehandles.containsKey(hPage))
	{
	    throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentEngine.invalidPageHandleSupplied"));
	}
	PageInfo pgi = (PageInfo)hPage;
	//decrement the counter in the SegmentInfo:
	pgi.si.numLoadedPages--;
	_pagehandles.remove(hPage);
    }

    public double getPageWidth(Object hPage)
    {
        throw new RuntimeException(PViewerUtilities.getMessage("DocumentEngine.notSupported"));
    }

    public double getPageHeight(Object hPage)
    {
       throw new RuntimeException(PViewerUtilities.getMessage("DocumentEngine.notSupported"));
    }
    
    /**
     * The handle is cast without a registry check; only AFP documents rotated for HTML output are
     * reported as rotatable.
     */
    public boolean canRotate(Object hDocument, String destMimeType)
    {
	//rotation is not supported for LINE document:
	DocumentInfo di = (DocumentInfo)hDocument;
	if(di.type == AFP_DATA)
	{
	    if(destMimeType.equals("text/html"))
	    	return true;
	}
	
	return false;
    }
    
    public double getPageMinScale(Object hPage, String destMimeType)
    {
	return 0.01;
    }
    
    public double getPageMaxScale(Object hpage, String destMimeType)
    {
        return 2.0f;
    }
    
    public boolean canEnhance(Object hDocument, String destMimeType)
    {
        return false;
    }
    
    public boolean canInvert(Object hDocument, String destMimeType)
    {
        return false;
    }
    
    public boolean canShowAnnotations(Object hDocument, String destMimeType)
    {
        return false;
    }

    public boolean canWritePage(String sourceMimeType, String destMimeType)
    {
	if(sourceMimeType.equals("application/afp"))
	{
	    // images only supported for AFP
	    return true;
	}
	return false;
    }

    /**
     * Renders one AFP page to HTML whose image reference points under resourcePrefix, for a caller
     * that later fetches the image through writePageResource.
     */
    public void writePage(Object hPage, int rotation,
			  double scale, boolean enhance,
			  boolean invert, boolean withAnnotations,
			  OutputStream output, String destMimeType,
			  String resourcePrefix)
	throws IOException, CMBDocumentEngineException
    {	
	if(!_pagehandles.containsKey(hPage))
	    throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentEngine.invalidPageHandleSupplied"));
	if(!_supportedSaveTypes.containsKey(destMimeType))
	    throw new IllegalArgumentException(destMimeType +
		":" + PViewerUtilities.getMessage("DocumentEngine.mimeTypeCannotBeWritten"));
	
	// get the internal segment buffer from the pageInfo
	PageInfo pgi = (PageInfo)hPage;
	byte[] segment = pgi.si.data;
	int type = pgi.si.owningDoc.type;
	// determine output mime type
	if(destMimeType.equals("text/html"))
	{
	    if(type == LINE_DATA)
		throw new IllegalArgumentException("DocumentEngine.notSupported");
	    
	    int rot = 0;
	    // Only the four ROTATE_ constants map to degrees; any other value leaves rot at 0.
	    switch(rotation)
	    {
		case ROTATE_0: rot = 0; break;
		case ROTATE_90: rot = 90; break;
		case ROTATE_180: rot = 180; break;
		case ROTATE_270: rot = 270; break;
	    }
	    byte[] html;
	    // The converter counts pages within the segment, e.g. page 15 in a segment starting at 11
	    // is page 5.
	    int pageInSegment = pgi.page - pgi.si.startPage + 1;
		
	    html = _afp2html.getHTML(segment, true, pageInSegment, rot, (resourcePrefix + "IMG1.gif"), (float)scale);
            
            //The code below will patch up html to have correct path to resource file.
            //resourcePrefix may be local path like <c:\temp\>, or http path like <http://host/jsp/getResources> 
            String strHtml = new String(html);
            // Only the first IMG tag is rewritten.
            int imageBegin = strHtml.indexOf("<IMG SRC=");
            if (imageBegin != -1) {
              String patchedHtml = strHtml.substring(0,imageBegin);
              patchedHtml += "<IMG SRC=\"" + resourcePrefix + "IMG1.gif";
              int queryPos = strHtml.indexOf("?", imageBegin);
              // Finds the closing quote of the source value, searching after a '?' when one
              // appears further on, or else just after the opening quote, so the old source value
              // is replaced, e.g. <IMG SRC="a.gif?x"> becomes <IMG SRC="prefixIMG1.gif">.
              imageBegin = strHtml.indexOf("\"", queryPos != -1 ? queryPos : imageBegin + "<IMG SRC=\"".length());
              patchedHtml += strHtml.substring(imageBegin);
              // Bytes are converted with the platform's default charset both ways.
              html = patchedHtml.getBytes(); 
            } 

	    output.write(html);
	}
    }

    /**
     * Writes the page's HTML followed directly by its GIF bytes into the same stream, with the
     * image named THEGIF.gif.
     */
    public void writePage(Object hPage, int rotation,
			  double scale, boolean enhance,
			  boolean invert, boolean withAnnotations,
			  OutputStream output, String destMimeType)
	throws IOException
    {
	if(!_pagehandles.containsKey(hPage))
	    throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentEngine.invalidPageHandleSupplied"));
	if(!_supportedSaveTypes.containsKey(destMimeType))
	    throw new IllegalArgumentException(destMimeType +
		":" + PViewerUtilities.getMessage("DocumentEngine.mimeTypeCannotBeWritten"));
	
	// get the internal segment buffer from the pageInfo
	PageInfo pgi = (PageInfo)hPage;
	byte[] segment = pgi.si.data;
	int type = pgi.si.owningDoc.type;
	// determine output mime type
	if(destMimeType.equals("text/html"))
	{
	    if(type == LINE_DATA)
		throw new IllegalArgumentException("DocumentEngine.notSupported");
	    int rot = 0;
	    switch(rotation)
	    {
		case ROTATE_0: rot = 0; break;
		case ROTATE_90: rot = 90; break;
		case ROTATE_180: rot = 180; break;
		case ROTATE_270: rot = 270; break;
	    }
	    byte[] html;
	    byte[] gif;
	    int pageInSegment = pgi.page - pgi.si.startPage + 1;
	    html = _afp2html.getHTML(segment, true, pageInSegment, rot, "THEGIF.gif", (float)scale);
	    gif = _afp2html.getGif(segment, true, pageInSegment, rot, "THEGIF.gif", (float)scale); 
	    output.write(html);
	    // The GIF part is skipped when the converter yields none.
	    if(gif != null)
		output.write(gif);
	}
    }

    public boolean canWriteDocumentFromPages(String sourceMimeType,
					     String destMimeType)
    {
	return false;
    }

    public void writeDocumentFromPages(Object hDocument, int startingPage,
				       int endingPage, String destMimeType,
				       OutputStream output, boolean withAnnotations)
	throws IOException
    {
	throw new RuntimeException(PViewerUtilities.getMessage("DocumentEngine.notSupported"));
    }

    public boolean canProvidePageImage(String mimeType)
    {
    	return false;
    }

    public Image getPageImage(Object hPage, int rotation,
			      double scale, boolean enhance,
			      boolean invert, boolean withAnnotations)
    {
	throw new RuntimeException(PViewerUtilities.getMessage("DocumentEngine.notSupported"));
    }

    boolean canTabulate(String mimeType) {
        return false;
    }

    int getTableRows(Object hDocument) {
       throw new RuntimeException(PViewerUtilities.getMessage("DocumentEngine.notSupported"));
    }

    int getTableColumns(Object hDocument) {
        throw new RuntimeException(PViewerUtilities.getMessage("DocumentEngine.notSupported"));
    }

    int getRowsPerPage(Object hDocument) {
        throw new RuntimeException(PViewerUtilities.getMessage("DocumentEngine.notSupported"));
    }

    String getHeaderText(Object hDocument, int column) {
        throw new RuntimeException(PViewerUtilities.getMessage("DocumentEngine.notSupported"));
    }

    String getCellText(Object hDocument, int row, int column) {
        throw new RuntimeException(PViewerUtilities.getMessage("DocumentEngine.notSupported"));
    }

    String[] getRowsText(Object hDocument, int startRow, int endRow) {
        throw new RuntimeException(PViewerUtilities.getMessage("DocumentEngine.notSupported"));
    }

    int getPreferredColumnWidth(Object hDocument, int column)
    {
        throw new RuntimeException(PViewerUtilities.getMessage("DocumentEngine.notSupported"));
    }
    
    /*
     * Helper routines:
     */
    private void trace(String msg)
    {
      // Needs the callbacks set by initialize; calls made before it would dereference null.
      if ( _engCallbacks.traceEnabled() )
      	_engCallbacks.trace(msg);
    }

    /**
     * Copies the stream one byte at a time until end of stream and leaves the stream open for the
     * caller.
     */
    private static byte[] getByteArrayFromInputStream(InputStream is ) throws IOException 
    {
	byte[] buffer = null;
	int readInt;
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
	while ((readInt = is.read()) > -1) {
	    bos.write(readInt);
	}
	
	bos.flush();
	buffer = bos.toByteArray();
	bos.close();
	
	return buffer;
    }
    
    /*
     * Internal constants
     */
    private static final int LINE_DATA = 1;
    private static final int AFP_DATA = 2;

	/**
	 * Every page resource is reported as a GIF whatever the resourceId, matching the IMG1.gif
	 * reference written into the HTML.
	 */
	public String getPageResourceMimeType(Object hPage, String resourceId) {
	  	return "image/gif";
	}

	/**
	 * Returns the page image requested by the HTML from writePage with a prefix; resourceId is not
	 * consulted and the image is rendered again from the segment.
	 */
	public void writePageResource(Object hPage, String resourceId, int rotation, double scale, boolean enhance, boolean invert, boolean withAnnotations, OutputStream output) throws IOException, CMBDocumentEngineException {
		if(!_pagehandles.containsKey(hPage)) {
				throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentEngine.invalidPageHandleSupplied"));
		}
		
		// get the internal segment buffer from the pageInfo
		PageInfo pgi = (PageInfo) hPage;
		byte[] segment = pgi.si.data;
		
		int type = pgi.si.owningDoc.type;
		if(type == LINE_DATA) {
				throw new IllegalArgumentException("DocumentEngine.notSupported");
		}

		int rot = 0;
		switch(rotation) {
				case ROTATE_0: rot = 0; break;
				case ROTATE_90: rot = 90; break;
				case ROTATE_180: rot = 180; break;
				case ROTATE_270: rot = 270; break;
		}
		
		int pageInSegment = pgi.page - pgi.si.startPage + 1;
		// The image name passed is empty since only the GIF bytes are wanted here.
		byte[] gif = _afp2html.getGif(segment, true, pageInSegment, rot, "", (float) scale);
		
		if(gif != null) {
			output.write(gif);
		}
	}
}
