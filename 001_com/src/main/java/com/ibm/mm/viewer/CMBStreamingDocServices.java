package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This class controls one or more document engines.
 */

public class CMBStreamingDocServices 
        implements CMBViewerConstants, Serializable
{
    //==========================================================================
    //  Composite objects for state maintenance
    //==========================================================================
    /**
     * A handle to the property file
     */
    private Properties _engineProperties;
    /**
     * The list of CMBDocument objects (the primary output of this class).
     */
    private Vector _documents = new Vector() ;
    /**
     * The corresponding list of item handle objects.
     */
    private Vector _itemHandles = new Vector() ;
    /**
     * Callbacks of the Viewer/DocServices.
     */
    private CMBStreamingDocServicesCallbacks _callbacks;
    /**
     * The list of the preferred formats.
     */
    private String[] _preferredFormats = {"text/html", "application/pdf", "text/plain"};
    /**
     * The list of the preferred page formats.
     */
    private String[] _preferredPageFormats = {"text/html", "image/gif", "image/png", "image/jpeg", "text/plain"};
    /**
     * The conversion properties
     */
    private Properties _conversionProperties = new Properties();

    /**
     * This is the document most recently created or loaded, or the one being dropped. Engine
     * callbacks that pass a null handle resolve to it.
     */
    private CMBDocument _lastDocument;
    /**
     * This stays null until first needed. loadEngines replaces it with a list, possibly empty, of
     * SerializableDocumentEngine wrappers, and terminate sets it back to null.
     */
    private Vector _engines;
    /**
     * getOcrEngine creates this on demand from the OCRENGINE_CLASSNAME property; it stays null
     * when that property is absent.
     */
    private CMBOCREngine _ocrEngine;
    /** Synchronization object. */
    private Object _documentsLock = new Object();

    //==========================================================================
    //  flags
    //==========================================================================
    /** Is the object finalizing (being garbage collected). */
    private transient boolean _finalizing = false;

    //==========================================================================
    //  Constructor
    //==========================================================================
    /**
     * Creates an instance that will use the default properties file and install the callbacks.
     */
    public CMBStreamingDocServices()
    {
        // Nulls select the default callbacks and the default properties file.
        _init(null, null);
    }

    /**
     * Creates an instance that will load the default properties file
     * @param callbacks Callbacks. If null, default callbacks will be used.
     * @param engineProperties Engine properties.  If null, default properties will be used.
     */
    public CMBStreamingDocServices(CMBStreamingDocServicesCallbacks callbacks, Properties engineProperties)
    {
        _init(callbacks, engineProperties);
    }

    /**
     * Load default properties and callbacks
     * @param callbacks Callbacks. If null, default callbacks will be used.
     * @param engineProperties Engine properties.  If null, default properties will be used.
     */
    private void _init(CMBStreamingDocServicesCallbacks callbacks, Properties engineProperties)
    {
        //  Save arguments
        _callbacks = callbacks;
        _engineProperties = engineProperties;

        //  Use default callbacks if necessary
        if( _callbacks == null )
            _callbacks = new CMBStreamingDocServicesCallbacks(){};

        //  Use default engine properties if necessary
        try
        {
        	// A null or empty property set is replaced by a new one, so the merge below never
        	// writes into a caller's empty object. If anything in this block throws, the
        	// properties revert to exactly what the caller passed, which may be null, and
        	// loadEngines then creates no engines.
        	if (_engineProperties == null || _engineProperties.isEmpty()) {
        		_engineProperties = new Properties();
        	}
        	// The default file is read only when no ENGINES key is present, and it is found
        	// through this class's class loader. Its entries are merged over the current ones, so
        	// a key present in both takes the file's value.
        	if (!_engineProperties.containsKey("ENGINES")) {
    			URL url = getClass().getClassLoader().getResource("cmbviewerengine.properties");
    			if (url != null)
    			{
                    URLConnection conn = url.openConnection();
                    conn.setUseCaches(true); // force the caches on
    				InputStream propertiesFile = conn.getInputStream();
    				Properties propertiesFromFile = new Properties();
    				try {
    					propertiesFromFile.load(propertiesFile);
    				} finally {
    					propertiesFile.close();
    				}
        			_engineProperties.putAll(propertiesFromFile);
    				if (traceEnabled()) trace("Default engine properties used from "+url);
    			}
        	}
            if (traceEnabled())
            {
                StringBuffer engineProps = new StringBuffer("Engine properties:\n");
                Enumeration e = _engineProperties.keys();
                while (e.hasMoreElements())
                {
                    String key = (String)e.nextElement();
                    engineProps.append("  ");
                    engineProps.append(key);
                    engineProps.append("=");
                    engineProps.append(_engineProperties.get(key));
                    engineProps.append("\n");
                }
                trace(engineProps.toString());               
            }
        }
        catch( Exception e )
        {
            //  Default to whatever the user gave us, if it fails
            _engineProperties = engineProperties;
        }
    }

    //==========================================================================
    //  CMBStreamingDocServices major functions:
    //    - getDocuments()
    //    - loadDocument
    //    - dropDocument()
    //==========================================================================
    /**
     * Returns a CMBDocument array of currently loaded documents.
     */
    public CMBDocument[] getDocuments()
    {
        // The result is a copy of the list at this moment; later loads and drops do not change it.
        CMBDocument[] docArray = new CMBDocument[_documents.size()];
        _documents.copyInto(docArray);
        return docArray;
    }

    /**
     * Returns the CMBDocument at a particular index.
     *
     * @param index The index of the document to return.
     * @return The CMBDocument requested.
     * @exception ArrayIndexOutOfBoundsException If an invalid index is supplied.
     */
    public CMBDocument getDocuments(int index) 
            throws ArrayIndexOutOfBoundsException
    {
        return (CMBDocument) _documents.elementAt( index );
    }

    /**
     * Get the preferred formats.
     *
     * @return The MIME type list for the preferred formats.
     */
    public String[] getPreferredFormats()
    {
        // The stored array itself is returned, and the setter keeps the caller's array as given,
        // so the caller and this object share its elements.
        return _preferredFormats;
    }
    /**
     * Set the preferred formats.
     *
     * @param formats The MIME type list for the preferred formats.
     */
    public void setPreferredFormats(String[] formats)
    {
        _preferredFormats = formats;
    }

    /**
     * Get the preferred page formats.
     *
     * @return The MIME type list for the preferred formats.
     */
    public String[] getPreferredPageFormats()
    {
        return _preferredPageFormats;
    }
    /**
     * Set the preferred page formats, in priority order.
     * @param pageFormats The MIME type list for the preferred page formats.
     */
    public void setPreferredPageFormats(String[] pageFormats)
    {
        _preferredPageFormats = pageFormats;
    }


    /**
     * The stored object itself is returned, so changes to it affect later loads. Keys are document
     * MIME types or "*".
     */
    public Properties getConversionProperties() {
        return _conversionProperties;
    }

    /**
     * Creates a new CMBDocument based on a mime type.
     * @param mimeType A document MIME type (e.g. "application/pdf").
     * @return The new CMBDocument created.
     */
    public CMBDocument createDocument(String mimeType) 
                                throws CMBDocumentEngineException
    {
        // This throws when no engine supports the type; unlike loading, there is no engine-less
        // fallback.
        CMBDocumentEngine engine = getEngineForMimeType(mimeType);

        //  Create a document in this engine    
        Object hDocument = engine.createDocument();

        CMBDocument document = new CMBDocument(this,engine,hDocument,mimeType);
        document.setNew(true);

        _documents.addElement( document );
        // A new document starts with no item handle, keeping the two lists the same length.
        _itemHandles.addElement(null);
        _lastDocument = document;

        return document;
    }

    /**
     * A value of "none" for a type loads documents of that type without an engine.
     */
    public void setConversionProperties(Properties properties) {
        _conversionProperties = properties;
    }


    /**
     * Loads a new CMBDocument into the CMBStreamingDocServices cache.
     *
     * @param firstPart An InputStream to the first part of the document.
     * @param numberOfParts The number of parts in the document.
     * @param docMimeType The mime type of the document, used to choose the engine.
     * @param firstPartMimeType The optional mime type to be used for the first part.
     * @param annotations An input stream containing serialized annotations.
     * @param resources An input stream containing additional resources.
     * @return A CMBDocument.
     * @exception IOException If the engine fails to read the document.
     */
    public synchronized CMBDocument loadDocument(InputStream firstPart, int numberOfParts,
                                    String docMimeType, String firstPartMimeType,
                                    InputStream annotations, InputStream resources)
            throws IOException, ClassNotFoundException, 
                   IllegalAccessException, InstantiationException
    {
        return loadDocument(firstPart, 0,numberOfParts, docMimeType, firstPartMimeType, annotations, resources);
    }

    /**
     * Loads a new CMBDocument into the CMBStreamingDocServices cache.
     *
     * @param firstPart An InputStream to the first part of the document.
     * @param firstPartSize The size in bytes of the first part of the document, or zero if the size is unknown.
     * @param numberOfParts The number of parts in the document.
     * @param docMimeType The mime type of the document, used to choose the engine.
     * @param firstPartMimeType The optional mime type to be used for the first part.
     * @param annotations An input stream containing serialized annotations.
     * @param resources An input stream containing additional resources.
     * @return A CMBDocument.
     * @exception IOException If the engine fails to read the document.
     */
    public synchronized CMBDocument loadDocument(InputStream firstPart, int firstPartSize, int numberOfParts,
                                    String docMimeType, String firstPartMimeType,
                                    InputStream annotations, InputStream resources)
            throws IOException, ClassNotFoundException, 
                   IllegalAccessException, InstantiationException
    {
        return _loadDocument(firstPart,firstPartSize,numberOfParts,docMimeType,firstPartMimeType,annotations, resources, null);
    }

    /**
     * Loads a new CMBDocument into the CMBStreamingDocServices cache.
     *
     * @param firstPart An InputStream to the first part of the document.
     * @param numberOfParts The number of parts in the document.
     * @param docMimeType The mime type of the document, used to choose the engine.
     * @param firstPartMimeType The optional mime type to be used for the first part.
     * @param annotations An input stream containing serialized annotations.
     * @param resources An input stream containing additional resources.
     * @param firstPartEncoding The encoding of the first part.
     * @return A CMBDocument.
     * @exception IOException If the engine fails to read the document.
     */
    public CMBDocument loadDocument(InputStream firstPart, int numberOfParts,
                                    String docMimeType, String firstPartMimeType,
                                    InputStream annotations, InputStream resources,
                                    String firstPartEncoding)
            throws IOException, ClassNotFoundException, 
                   IllegalAccessException, InstantiationException
    {
        return _loadDocument(firstPart,0,numberOfParts,docMimeType,firstPartMimeType,annotations, resources,firstPartEncoding);
    }

    /**
     * Loads a new CMBDocument into the CMBStreamingDocServices cache.
     *
     * @param firstPart An InputStream to the first part of the document.
     * @param firstPartSize The size in bytes of the first part of the document, or zero if the size is unknown.
     * @param numberOfParts The number of parts in the document.
     * @param docMimeType The mime type of the document, used to choose the engine.
     * @param firstPartMimeType The optional mime type to be used for the first part.
     * @param annotations An input stream containing serialized annotations.
     * @param resources An input stream containing additional resources.
     * @param firstPartEncoding The encoding of the first part.
     * @return A CMBDocument.
     * @exception IOException If the engine fails to read the document.
     */
    public CMBDocument loadDocument(InputStream firstPart, int firstPartSize, int numberOfParts,
                                    String docMimeType, String firstPartMimeType,
                                    InputStream annotations, InputStream resources,
                                    String firstPartEncoding)
            throws IOException, ClassNotFoundException, 
                   IllegalAccessException, InstantiationException
    {
        return _loadDocument(firstPart,firstPartSize,numberOfParts,docMimeType,firstPartMimeType,annotations,resources,firstPartEncoding);
    }

    /**
     * Loads a new CMBDocument into the CMBStreamingDocServices cache.
     *
     * @param firstPart A URL to the first part of the document.
     * @param firstPartSize The size in bytes of the first part of the document, or zero if the size is unknown.
     * @param numberOfParts The number of parts in the document.
     * @param docMimeType The mime type of the document, used to choose the engine.
     * @param firstPartMimeType The optional mime type to be used for the first part.
     * @param annotations An input stream containing serialized annotations.
     * @param resources An input stream containing additional resources.
     * @param firstPartEncoding The encoding of the first part.
     * @return A CMBDocument.
     * @exception IOException If the engine fails to read the document.
     */
    public CMBDocument loadDocument(URL firstPart, int firstPartSize, int numberOfParts,
                                    String docMimeType, String firstPartMimeType,
                                    InputStream annotations, InputStream resources,
                                    String firstPartEncoding)
            throws IOException, ClassNotFoundException, 
                   IllegalAccessException, InstantiationException
    {
        return _loadDocument(firstPart,firstPartSize,numberOfParts,docMimeType,firstPartMimeType,annotations,resources,firstPartEncoding);
    }


    /**
     * Private implementation for the document loading sequence.
     *
     * @param firstPart An InputStream or URL for the first part of the document.
     * @param firstPartSize The size in bytes of the first part of the document, or zero if the size is unknown.
     * @param numberOfParts The number of parts in the document.
     * @param docMimeType The mime type of the document, used to choose the engine.
     * @param firstPartMimeType The optional mime type to be used for the first part.
     * @param annotations An input stream containing serialized annotations.
     * @param resources An input stream containing additional resources.
     * @param firstPartEncoding The encoding of the first part.
     * @return A CMBDocument.
     * @exception IOException If the engine fails to read the document.
     */
    private CMBDocument _loadDocument(Object firstPart, int firstPartSize, int numberOfParts,
                                    String docMimeType, String firstPartMimeType,
                                    InputStream annotations, InputStream resources,
                                    String firstPartEncoding)
            throws IOException, ClassNotFoundException, 
                   IllegalAccessException, InstantiationException
    {
        if( firstPart == null )
        {
            // A null first part fails before any engine is loaded; the reason is carried in the
            // exception's cause.
            CMBDocumentEngineException de =
                    new CMBDocumentEngineException("", new IllegalArgumentException("First part InputStream is null.") );
            if (traceEnabled())
                trace(de.getMessage());
            throw de;
        }

        CMBDocument document = null;

        String conversion = (String)_conversionProperties.get(docMimeType);
        if (traceEnabled()) trace("conversion property is "+conversion+" for doc mime type: "+docMimeType);
        if (traceEnabled()) trace("First part mime type: "+firstPartMimeType);

        // A MIME type without its own conversion entry falls back to the "*" entry.
        if (conversion==null)
            conversion = (String)_conversionProperties.get("*");

        if (traceEnabled()) trace("conversion ="+conversion);

        // The document list is updated under _documentsLock, the same lock getCMBDocument takes
        // when an engine calls back.
        synchronized( _documentsLock)
        {
            // A conversion value of "none" skips the engines entirely and keeps the raw first part
            // with the first part's MIME type. With "*"="none" and no other entries, every
            // document is loaded without an engine.
            if (conversion !=null && conversion.equals("none"))
            {
                document = new CMBDocument(this, firstPart, firstPartMimeType);
            }
            else
            {
                // Loading engines here rather than through getEngineForMimeType lets the
                // class-loading exceptions of loadEngines reach the caller unwrapped, as this
                // method declares them.
                if( _engines == null )
                {
                    long start =0,end =0;
                    if (traceEnabled()) start = System.currentTimeMillis();
                    loadEngines();
                    if (traceEnabled())
                    {
                        end = System.currentTimeMillis();
                        trace("Time taken for loading engines :"+new Long(end-start));
                    }
                }
    
                CMBDocumentEngine engine = null;
                
                //  Find an engine that can handle this mime type
                try
                {
                    // When no engine supports the type, the exception is swallowed and engine
                    // stays null, so the document is created without an engine further down.
                    engine = getEngineForMimeType(docMimeType);
                }
                catch (CMBDocumentEngineException ex) {}
    
                if( engine != null )
                {
                    //  If the engine hasn't been initialized, do so now
                    if( !engine.isInitialized() )
                    {
                        //load engine specific properties
                        Properties thisEnginesProperties = loadEngineProperties(engine);
                        engine.initialize(new DocumentEngineCallbacks(), thisEnginesProperties);
                        if (traceEnabled())
                        {
                            if (engine instanceof SerializableDocumentEngine)
                                trace("Engine "+((SerializableDocumentEngine)engine).getEngineClassName()+
                                    " :initialized with properties: \n"+thisEnginesProperties);
                        }
                    }
    
                    if (traceEnabled())
                    {
                        if (engine instanceof SerializableDocumentEngine)
                            trace("Engine "+((SerializableDocumentEngine)engine).getEngineClassName()+
                                " can load "+docMimeType);
                        trace("First part size = "+firstPartSize);
                    }
    
                    //  Ask the engine to load the document
                    Object hDocument = null;
                    long startLoad =0,endLoad=0;
                    if (traceEnabled()) startLoad = System.currentTimeMillis();
                    if (firstPart instanceof InputStream) {
                        // A size of zero or less means the size is unknown and selects the engine
                        // overload that takes no size.
                        if(firstPartSize > 0)
                            hDocument = engine.loadDocument((InputStream)firstPart,firstPartSize,numberOfParts,firstPartMimeType,docMimeType,annotations,resources,firstPartEncoding);
                        else
                            hDocument = engine.loadDocument((InputStream)firstPart,numberOfParts,firstPartMimeType,docMimeType,annotations,resources,firstPartEncoding);
                    }
                    else if (firstPart instanceof URL) {
                        hDocument = engine.loadDocument((URL)firstPart,firstPartSize,numberOfParts,firstPartMimeType,docMimeType,annotations,resources,firstPartEncoding);
                    }
                    if (traceEnabled())
                    {
                        endLoad = System.currentTimeMillis();
                        trace("Time taken for engine loadDocument() call :"+new Long(endLoad-startLoad));
                    }
    
                    // A null handle from the engine means it did not load the document; control
                    // then falls through to the engine-less document below.
                    if( hDocument != null )
                    {
                        //  Create a new document
                        document = new CMBDocument( this, engine, hDocument, docMimeType );
                    }
                }
            }
    
            if( document == null )
            {
                //  No engine could load this document; fall back to a
                //    document without an engine
                if (traceEnabled()) 
                    trace("None of the engines can load this document format :"+docMimeType);
                document = new CMBDocument( this, firstPart, firstPartMimeType );
            }

            //  And add it to our list
            _documents.addElement( document );
            // _itemHandles runs parallel to _documents: the same index holds a document and its
            // item handle, which is null until setItemHandle is called. Every add and remove must
            // touch both lists at the same index.
            _itemHandles.addElement(null);
            _lastDocument = document;
        }    //synch _documentsLock
        return document;
    }

    /**
     * Move pages from one document to another.
     * A requirement is that both the source and destination documents can support page
     * manipulation using the same document engine.
     * @param sourceDocument The document to move the pages from.
     * @param firstSourcePage The first page to move (1 to page count).
     * @param lastSourcePage The last page to move (1 to page count).
     * @param destDocument The document to move the pages to.  This document may be the same
     * as the source document.
     * @param destPage The page number after which the pages are moved to the destination
     * document (0 to page count).
     */
    public void movePages(CMBDocument sourceDocument, int firstSourcePage, int lastSourcePage,
                          CMBDocument destDocument, int destPage) throws IOException
    {
        //  Validate paremters
        _validateMoveCopyPages(sourceDocument, firstSourcePage, lastSourcePage,
                               destDocument, destPage);

        //  Notify source pages that they're about to get moved
        CMBPage[] movedPages = new CMBPage[lastSourcePage-firstSourcePage+1];
        // Page numbers are 1-based. Each page is told it is leaving before the engine moves it,
        // and the returned page objects are kept so the same objects can be added to the
        // destination afterwards.
        for( int i=firstSourcePage; i<=lastSourcePage; i++ )
            movedPages[i-firstSourcePage] = sourceDocument.pageToBeRemoved(i);

        //  Keep the original page counts
        int sourceOriginalPageCount = sourceDocument.getPageCount();
        // Both counts are read before the engine call because the move changes them and the
        // renumbering loops below need the old values. destPage is the page after which to insert,
        // while the engine is given destPage+1, the position the first moved page takes: destPage
        // 0 inserts at page 1.
        int destOriginalPageCount = destDocument.getPageCount();

        //  Tell the engine to do the actual moving
        sourceDocument.getEngine().movePages(sourceDocument.getDocumentHandle(),
                                             firstSourcePage, lastSourcePage, destDocument.getDocumentHandle(),
                                             destPage+1, true);

        //  Tell the source document that the pages have moved off the document
        int nPagesMoved = lastSourcePage-firstSourcePage+1;
        // Pages after the moved range close the gap. With 10 pages and pages 3 to 5 moved (3
        // pages), old page 6 becomes 3 and old page 10 becomes 7.
        for( int i=lastSourcePage+1; i<=sourceOriginalPageCount; i++ )
            sourceDocument.pageMoved(i, i-nPagesMoved);

        //  Shift the pages of the destination document
        for( int i=destOriginalPageCount; i>destPage; i-- )
            destDocument.pageMoved(i, i+nPagesMoved);

        //  Tell the destination document about the added pages
        for( int i=0; i<movedPages.length; i++ )
            destDocument.pageAdded(movedPages[i], destPage+1+i);

        //  Mark both documents modified
        sourceDocument.setModified(true);
        // Both documents are marked modified even when they are the same document.
        destDocument.setModified(true);
    }

    /**
     * Copy pages from one document to another.
     * A requirement is that both the source and destination documents can support page
     * manipulation using the same document engine.
     * @param sourceDocument The document to copy the pages from.
     * @param firstSourcePage The first page to copy (1 to page count).
     * @param lastSourcePage The last page to copy (1 to page count).
     * @param destDocument The document to copy the pages to.  This document may be the same
     * as the source document.
     * @param destPage The page number after which the pages are copied to the destination
     * document (0 to page count).
     */
    public void copyPages(CMBDocument sourceDocument, int firstSourcePage, int lastSourcePage,
                          CMBDocument destDocument, int destPage) throws IOException
    {
        //  Validate paremters
        _validateMoveCopyPages(sourceDocument, firstSourcePage, lastSourcePage,
                               destDocument, destPage);

        //  Keep the original page count
        int destOriginalPageCount = destDocument.getPageCount();

        //  Tell the engine to do the actual copying
        sourceDocument.getEngine().copyPages(sourceDocument.getDocumentHandle(),
                                             firstSourcePage, lastSourcePage, destDocument.getDocumentHandle(),
                                             destPage+1, true);

        //  Tell the document that the pages have moved down the line of pages
        int nPagesCopied = lastSourcePage-firstSourcePage+1;
        // Destination pages after destPage move up by the number copied. The loop walks downward
        // so no page is renumbered onto a number still in use. With 4 pages, destPage 2 and 3
        // pages copied, page 4 becomes 7 and page 3 becomes 6.
        for( int i=destOriginalPageCount; i>destPage; i-- )
            destDocument.pageMoved(i, i+nPagesCopied);

        destDocument.setModified(true);
    }

    /**
     * Directly retrieve the number of pages in a document.
     * @param doc The document to get the page count of.
     */
    public int getDocumentPageCount(CMBDocument doc) 
        throws IOException, CMBDocumentEngineException {
        return doc._getPageCount();
    }

    /**
     * Validate paremters of move or copy operation
     */
    private void _validateMoveCopyPages(CMBDocument sourceDocument, int firstSourcePage, int lastSourcePage,
                                        CMBDocument destDocument, int destPage) throws IOException
    {
        //  Validate parameters, and throw the appropriate exceptions if necessary
        sourceDocument._validateDocument();
        destDocument._validateDocument();
        sourceDocument._validatePageManipulation();
        destDocument._validatePageManipulation();
        // Source pages are 1-based and the range is inclusive. destPage runs from 0, meaning
        // before the first page, to the page count, meaning after the last.
        if( firstSourcePage < 1  || firstSourcePage > sourceDocument.getPageCount() )
            throw new IndexOutOfBoundsException(PViewerUtilities.getMessage("DocumentServices.firstSourcePageInvalid"));
        if( lastSourcePage < 1  || lastSourcePage > sourceDocument.getPageCount() )
            throw new IndexOutOfBoundsException(PViewerUtilities.getMessage("DocumentServices.lastSourcePageInvalid"));
        if( lastSourcePage < firstSourcePage )
            throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentServices.lastSourcePageLessThanFirstSourcePage"));
        if( destPage < 0  || destPage > destDocument.getPageCount() )
            throw new IndexOutOfBoundsException(PViewerUtilities.getMessage("DocumentServices.destPageInvalid"));
        // Within one document the destination may not fall inside the source range: moving pages 3
        // to 5 after page 3, 4 or 5 is refused, while after page 2 or 6 is allowed. Both documents
        // must also share one engine object, because a single engine performs the whole operation.
        if( sourceDocument==destDocument && destPage>=firstSourcePage && destPage<=lastSourcePage )
            throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentServices.destPageWithinSourcePages"));

        //  Make sure both documents use the same engine
        if( sourceDocument.getEngine() != destDocument.getEngine() )
            throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentServices.sourceAndDestDocumentsInDifferentEngines"));
    }

    /**
     * Releases all resources associated with a document, and removes the document
     * from this object's cache of known documents.
     *
     * @param document The CMBDocument to drop.
     */
    public synchronized void dropDocument(CMBDocument document)
    {
        //  Find this document in the list
        synchronized( _documentsLock)
        {
            // During the drop, callbacks that arrive with a null handle resolve to the document
            // being released. The field is cleared afterwards, even when the document was not in
            // the list.
            _lastDocument = document;
            int index = _documents.indexOf( document );
    
            //  Only drop documents that are in the list
            if( index >= 0 )
            {
                //  Release the stream
                try
                {
                    // A failure to release the stream is only traced, so the document is still
                    // disposed and removed.
                    document.dropStream();
                }
                catch( IOException e )
                {
                    if (traceEnabled())
                        trace(e.getMessage());
                }
                //  Release the document's resources
                document.dispose();
                // Removing the same index from both lists keeps _documents and _itemHandles
                // aligned.
                _documents.removeElementAt(index);
                document=null; 
                _itemHandles.removeElementAt(index);
            }
    
            _lastDocument = null;
        }
    }

    /**
     * Drops all documents from this object's document list. dropDocument will be called for each
     * active CMBDocument.
     */
    public synchronized void dropAllDocuments()
    {
        //  Simplest thing to do here is toss all the documents one at a time...
        while( _documents.size() > 0 )
        {
            //  Get the document
            CMBDocument document = (CMBDocument) _documents.elementAt(0);
            // This always takes index 0 because each drop removes that entry; the loop ends when
            // the list is empty.
            dropDocument( document );
        }
    }

    /**
     * Associates a handle with a document.
     *
     * @param document The CMBDocument for which to set the handle.
     * @param itemHandle A handle to be associated with the document.
     */
    public synchronized void setItemHandle(CMBDocument document, Object itemHandle)
    {
        int size = _documents.size();
        for( int i=0; i<size; i++ )
        {
            // Entries are matched with equals, not identity, and every matching entry gets the
            // handle. If nothing matches, nothing changes.
            if (_documents.elementAt(i).equals(document))
            {
                _itemHandles.setElementAt(itemHandle, i);
            }
        }
    }

    /**
     * Gets the handle associated with a given document.
     * Returns null if the item handle is not yet set (setItemHandle has not been called yet)
     * @param document The CMBDocument for which to get the handle.
     */
    public synchronized Object getItemHandle(CMBDocument document)
    {
        int size = _documents.size();
        for( int i=0; i<size; i++ )
        {
            // The first match wins. The result is null both for a listed document whose handle was
            // never set and for a document that is not listed.
            if (_documents.elementAt(i).equals(document))
            {
                return _itemHandles.elementAt(i);
            }
        }
        return null;
    }


    /**
     * Gets the CMBDocument associated with the handle.
     * Returns null if the item handle is not found.
     * @param hItem The handle to the document.
     */
    public synchronized CMBDocument getDocumentFromHandle(Object hItem)
    {
        int size = _itemHandles.size();
        for( int i=0; i<size; i++ )
        {
            //  Documents without an item handle hold null
            Object itemHandle = _itemHandles.elementAt(i);
            // Null entries are skipped, so a null hItem never matches any document.
            if (itemHandle != null && itemHandle.equals(hItem))
            {
                return (CMBDocument)_documents.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Terminate the document engines and release all resources.
     * Also called from finalize.
     */
    public synchronized void terminate()
    {
        // Documents are dropped first so their engines are still running when the document handles
        // are released; the engines are terminated afterwards.
        dropAllDocuments();
        _documents.clear();
        _itemHandles.clear();
        _lastDocument = null;

        //  OCR Engine
        if (_ocrEngine != null)
        {
            // An OCR engine that was created but never initialized is discarded without terminate.
            if (_ocrEngine.isInitialized())
                _ocrEngine.terminate();
            _ocrEngine = null;
        }

        //  Document Engines
        if( _engines == null )
            return;

        int size = _engines.size();
        for( int i=0; i<size; i++ )
        {
            CMBDocumentEngine eng = (CMBDocumentEngine)_engines.elementAt(i);
            // Engines never initialized, such as delayed ones never used, are not terminated.
            if( eng.isInitialized() )
                eng.terminate();
            eng = null;
        }

        _engines.removeAllElements();
        _engines.clear();
        // With _engines back to null, a later load reads the engine list from the properties again
        // and creates new engine instances.
        _engines = null;
    }

    /*
     * finalize is called by the garbage collector on an object to allow
     * the object to perform necessary cleanup just before its demise.
     */
    protected void finalize() 
        throws Throwable
    {
        // This is set before terminate so that wrapped engines still waiting to be rebuilt after
        // deserialization skip the rebuild instead of creating a new engine during garbage
        // collection.
        _finalizing = true;
        terminate();
        _documents = null;
        _itemHandles = null;
        super.finalize();
    }

    CMBStreamingDocServicesCallbacks getServiceCallbacks()
    {
        return _callbacks;
    }

    //==========================================================================
    //  Engine management
    //==========================================================================
    /**
     * Gets the class name of the engine that loads documents of the specified mime type.
     *
     * @param docMimeType A mime type for a document (e.g. "application/pdf").
     * @return The class name of the engine, "none" for a type loaded without an engine.
     * @exception CMBDocumentEngineException If no engine can load the mime type.
     */
    public String getEngineNameForMimeType(String docMimeType) throws CMBDocumentEngineException
    {
        return getEngineName(getEngineForMimeType(docMimeType));
    }

    /**
     * Gets the class name of a document engine of these services.
     */
    String getEngineName(CMBDocumentEngine engine)
    {
        if (engine == null)
            return "none";
        return (engine instanceof SerializableDocumentEngine) ? ((SerializableDocumentEngine) engine).getEngineClassName() : engine.getClass().getName();
    }

    /**
     * Finds an engine that can load the specified mime type.
     *
     * @param docMimeType A mime type for a document (e.g. "application/pdf").
     * @return An appropriate document engine.
     * @exception CMBDocumentEngineException If no engine can load the mime type.
     */
    private CMBDocumentEngine getEngineForMimeType(String docMimeType) 
                                    throws CMBDocumentEngineException
    {
        //  If this is the first entry, load the document engines now
        if( _engines == null )
        {
            long start =0, end=0;
            if (traceEnabled()) start = System.currentTimeMillis();
            try{
                loadEngines();
            }catch(Exception e)
            {
                // Any failure while loading engines is wrapped here. By then _engines is already
                // non-null, so later calls use whatever engines were added before the failure
                // instead of loading again.
                throw new CMBDocumentEngineException(PViewerUtilities.getMessage("DocumentServices.problemLoadingEngines",
                                                         new Object[]{e}));
            }
            if (traceEnabled())
            {
                end = System.currentTimeMillis();
                trace("Time taken for loading engines :"+new Long(end-start));
            }
        }

        //  Ask the engines if they can handle this stream
        CMBDocumentEngine engineForMimeType = null;
        int engineCount = _engines.size();

        // check if there is an engine specified for that mime type - if so we
        // want to check that one first

        if (_engineProperties.get("USEENGINE." + docMimeType) != null)
        {
            // A "USEENGINE.<mime type>" property, e.g. USEENGINE.application/pdf, names the engine
            // class to try first for that type. It is used only if that class is in the list and
            // reports it can load the type; otherwise the ordinary scan below runs.
            String engineName = (String)_engineProperties.get("USEENGINE." + docMimeType);

            for(int i=0; (i<engineCount) && (engineForMimeType == null);i++)
            {
                // The cast holds because loadEngines only ever adds SerializableDocumentEngine
                // instances.
                SerializableDocumentEngine engine = (SerializableDocumentEngine)_engines.elementAt(i);
                if ((engine != null) && (engine.getEngineClassName().equals(engineName)) && (engine.canLoadDocument(docMimeType)))
                  engineForMimeType = engine;
            }
        }

        // The preferred engine is returned as found, without the initialization step the scan
        // below performs. _loadDocument checks isInitialized itself after this returns.
        if (engineForMimeType != null)
        {
            return engineForMimeType;
        }
        // try each engine
        for(int i=0; (i<engineCount) && (engineForMimeType == null);i++)
        {
            // Engines are tried in list order, which follows ENGINE1, ENGINE2 and so on. The first
            // engine that can load the type is used, and the loop condition stops the scan there.
            CMBDocumentEngine engine = (CMBDocumentEngine)_engines.elementAt(i);
            if( (engine != null) && engine.canLoadDocument(docMimeType) )
            {
                if (traceEnabled())
                {
                    if (engine instanceof SerializableDocumentEngine)
                        trace("Engine "+((SerializableDocumentEngine)engine).getEngineClassName()+
                            " can load "+docMimeType);
                }

                //  If this engine isn't intialized, do so now
                if( !engine.isInitialized() )
                {
                    //load engine specific properties
                    Properties thisEnginesProperties = loadEngineProperties(engine);
                    engine.initialize( new DocumentEngineCallbacks(), thisEnginesProperties );
                    if (traceEnabled())
                    {
                        if (engine instanceof SerializableDocumentEngine)
                            trace("Engine "+((SerializableDocumentEngine)engine).getEngineClassName()+
                                " :initialized with properties: \n"+thisEnginesProperties);
                    }
                }

                //  And return the engine
                engineForMimeType = engine;
            }
        }

        if( engineForMimeType == null )
        {
            //  No engine can understand this mime type
            if (traceEnabled())
                trace("No engine can understand "+docMimeType+" format");
            // The message carries the MIME type. _loadDocument catches this and creates the
            // document without an engine; createDocument lets it propagate.
            throw new CMBDocumentEngineException(PViewerUtilities.getMessage("DocumentServices.noEngineSupport",
                                                                     new Object[]{docMimeType}));
        }
        return engineForMimeType;
    }


    /**
     * Gets the CMBOCREngine used to perform text recognition.
     * Returns null if an OCR Engine not installed
     */
    private CMBOCREngine getOcrEngine()
        throws CMBDocumentEngineException
    {
        long start =0,end =0;
        // The lock is the class object, shared by every instance. Because the null test is inside
        // it, each instance creates its OCR engine at most once even under concurrent first calls.
        synchronized (CMBStreamingDocServices.class) {
            //  If we haven't instantiated our OCR engine yet, do it now
            if (_ocrEngine == null
                    && _engineProperties.get("OCRENGINE_CLASSNAME") != null)
            {
                if (traceEnabled())
                    start = System.currentTimeMillis();
                String engineName =
                    (String) _engineProperties.get("OCRENGINE_CLASSNAME");
                trace("CMBStreamingDocServices:getOcrEngine:engineName: "
                    + engineName);
                try
                {
                    // The configured class must have a constructor taking a Properties, which
                    // receives the whole engine property set. setAccessible lets a non-public
                    // constructor be used.
                    Class clazz = Class.forName(engineName);
                    Constructor ocrEngineConstructor =
                        clazz.getDeclaredConstructor(new Class[] { Properties.class });
                    ocrEngineConstructor.setAccessible(true);
                    _ocrEngine =
                        (CMBOCREngine) ocrEngineConstructor.newInstance(new Object[] { _engineProperties });
                }
                catch (Exception e)
                {
                    // Any failure, including a missing class or constructor, is turned into this
                    // exception. _ocrEngine stays null, so the next call tries again.
                    throw new CMBDocumentEngineException(PViewerUtilities.getMessage("DocumentServices.problemLoadingOCREngine",
                                                            new Object[]
                                                            { e }));
                }
                if (traceEnabled())
                {
                    end = System.currentTimeMillis();
                    trace("Time taken to instantiate the defined OCR engine "
                        + engineName + ": " + new Long(end - start));
                }
            }
        }

        return _ocrEngine;
    }

    /**
     * Is an OCR Engine installed
     */
    boolean canOcr()
    {
        // This is true only when the OCR engine already exists. Because the null test comes first,
        // this never creates one.
        if (_ocrEngine!=null && getOcrEngine()!=null) return true;
        else return false;
    }


    /**
     * Can this document be text recognized.
     * @param document The document to probe.
     */
    public boolean canOcr(CMBDocument document)
    {
        //  Try to getOcrEngine if the ocr engine isn't already present
        if (_ocrEngine == null)
            getOcrEngine();
        // Without a configured OCR engine the answer is false rather than an exception.
        if (_ocrEngine != null)
            return _ocrEngine.canOcrDocument(document);
        return false;
    }

    /**
     * OCR a page's image.
     * @param page The page to ocr. 
     * @param listener If not null, then a listener that will get status about. 
     *                 This will only have affect if canOcr returns true.
     * @return CMBOCRLetters.
     */
    public synchronized CMBOCRLetters ocrPage(CMBPage page,
                                CMBGenericDocOCRStatusListener listener)
    {
        if (_ocrEngine==null) getOcrEngine();
        // A null page, a missing OCR engine and an unsupported document all raise the same
        // operationNotValid exception.
        if (_ocrEngine==null || page==null || (!_ocrEngine.canOcrDocument(page.getDocument())))
        {
            throw new CMBDocumentEngineException(PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
        }

        if (listener!=null)
            _ocrEngine.addOCRStatusListener(listener);

        try {
            // The letters are stored on the page as well as returned.
            page.ocrLetters = _ocrEngine.ocrPage(page);
        } finally {
            if (listener!=null)
                _ocrEngine.removeStatusListener(listener);
        }

        return page.ocrLetters;
    }

/**
 * Drop a page's OCR letters.
 *
 * @param ocrPage The page to operate on.
 * @param listener If not null, then a listener that will get status about.
 *                 This will only have affect if canOcr returns true.
 */
    public void dropOcrPage(CMBPage ocrPage,
                                       CMBGenericDocOCRStatusListener listener)
    {
        if (_ocrEngine == null)
            return;

        if (listener != null)
            _ocrEngine.addOCRStatusListener(listener);

        _ocrEngine.dropOCRPage(ocrPage);

        if (listener != null)
            _ocrEngine.removeStatusListener(listener);
    }

    /**
     * OCR a document's page images.
     * @param document The document to ocr.
     * @param listener If not null, then a listener that will get status about. 
     *                 This will only have affect if canOcr returns true.
     * @return CMBOCRLetters[].
     */
    public CMBOCRLetters[] ocrDocument(CMBDocument document, CMBGenericDocOCRStatusListener listener)
    {
        CMBOCRLetters[] pages = null;

        if (_ocrEngine==null) getOcrEngine();
        if (_ocrEngine==null || (!_ocrEngine.canOcrDocument(document)))
        {
            throw new CMBDocumentEngineException(PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
        }

        if (listener!=null)
            _ocrEngine.addOCRStatusListener(listener);

        // An IOException is swallowed. The method then returns the engine's array, or null if the
        // engine call itself threw.
        try{
            boolean fSuccess = true;
            // The engine returns one entry per page, index 0 for page 1.
            pages = _ocrEngine.ocrDocument(document);

            for (int i=1; i<=document.getPageCount(); i++)
            {
                CMBPage page = document.getPage(i);
                // A null entry marks a page that was not recognized. That page keeps its previous
                // letters, and the document is not marked OCR-valid. With 3 pages and entry 1
                // null, pages 1 and 3 are updated and the document is not flagged.
                if (pages[i-1]==null)
                    fSuccess = false;
                else
                    page.ocrLetters = pages[i-1];
            }
            if (fSuccess)
                document.setOCRValid(true);
        }
        catch (IOException e) {}
        finally {
            // The listener is removed on every path out of the try.
            if (listener!=null)
                _ocrEngine.removeStatusListener(listener);
        }
        return pages;
    }

    /**
     * Cancel an outstanding OCR batch job for a doc or page.
     * @param document The document an OCR job is running on.
     */
    public void cancelOCR(CMBDocument document)
    {
        // Unlike the other OCR calls, this does not create the OCR engine, so with none present it
        // throws.
        if (_ocrEngine==null || (!_ocrEngine.canOcrDocument(document)))
        {
            throw new CMBDocumentEngineException(PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
        }
        else {
            _ocrEngine.cancelOCR(document);
        }
    }


    //==========================================================================
    //  Document engine callback block:
    //    - getForm
    //    - getFormSize
    //    - getPart
    //    - getPartSize
    //    - getAnnotation
    //==========================================================================
    /**
     * An internal implementation of document engine callbacks that we pass off to each engine we load.
     */
    private class DocumentEngineCallbacks extends CMBDocumentEngineCallbacks 
                                          implements Serializable
    {
        /**
         * Gets the specified form from the service callbacks
         */
        public InputStream getForm(Object hDocument, String formName)
        {
            // Every engine receives these callbacks. Each one maps the engine's document handle
            // back to a CMBDocument and forwards the call to the service callbacks. With no
            // service callbacks, each returns null or 0.
            if ( CMBStreamingDocServices.this._callbacks == null)
                return null;
            CMBDocument document = getCMBDocument(hDocument);
            return CMBStreamingDocServices.this. _callbacks.getForm(document, formName);
        }

        /**
         * Gets the specified form size from the service callbacks
         */
        public int getFormSize(Object hDocument, String formName)
        {
            if ( CMBStreamingDocServices.this._callbacks == null)
                return 0;
            CMBDocument document = getCMBDocument(hDocument);
            return CMBStreamingDocServices.this. _callbacks.getFormSize(document, formName);
        }

        /**
         * Gets the specified part from the service callbacks
         */
        public InputStream getPart(Object hDocument, int partNumber, StringBuffer outMimeType)
        {
            if ( CMBStreamingDocServices.this. _callbacks == null)
                return null;
            CMBDocument document = getCMBDocument(hDocument);
            return CMBStreamingDocServices.this. _callbacks.getPart(document, partNumber, outMimeType);
        }

        /**
         * Gets the specified part size from the service callbacks
         */
        public int getPartSize(Object hDocument, int partNumber)
        {
            if ( CMBStreamingDocServices.this.  _callbacks == null)
                return 0;
            CMBDocument document = getCMBDocument(hDocument);
            return CMBStreamingDocServices.this. _callbacks.getPartSize(document, partNumber);
        }

        /**
         * Gets the specified part encoding from the service callbacks
         */
        public String getPartEncoding(Object hDocument, int partNumber)
        {
            if ( CMBStreamingDocServices.this.  _callbacks == null)
                return null;
            CMBDocument document = getCMBDocument(hDocument);
            return CMBStreamingDocServices.this. _callbacks.getPartEncoding(document, partNumber);
        }


        /**
         * Gets the specified annotation from the service callbacks.
         *
         * @param hDocument The document to get the annotation for.
         * @param annotationNumber The annotation number.
         */
        public InputStream getAnnotation(Object hDocument, int annotationNumber)
        {
            if ( CMBStreamingDocServices.this. _callbacks == null)
                return null;
            CMBDocument document = getCMBDocument(hDocument);
            return CMBStreamingDocServices.this. _callbacks.getAnnotation(document, annotationNumber);
        }

        /**
         * Gets the resources from the service callbacks.
         */
        public InputStream getResources(Object hDocument)
        {
            if (CMBStreamingDocServices.this. _callbacks == null)
                return null;
            CMBDocument document = getCMBDocument(hDocument);
            return CMBStreamingDocServices.this. _callbacks.getResources(document);
        }

        /**
         * Asks the service callbacks whether the request was cancelled.
         */
        public boolean isCancelled()
        {
            if ( CMBStreamingDocServices.this. _callbacks == null)
                return false;
            return CMBStreamingDocServices.this. _callbacks.isCancelled();
        }

        //  Trace entry points
        public boolean traceEnabled() { return CMBStreamingDocServices.this.traceEnabled(); }
        public void trace(String message) { CMBStreamingDocServices.this.trace(message); }

        /**
         * Maps an engine's document handle to a listed CMBDocument. A handle matches either as the
         * wrapper itself or as the raw engine handle inside it, so engines that call back with
         * their own handle are found too. Returns null when nothing matches.
         */
        private CMBDocument getCMBDocument(Object hDocument)
        {
            //  A null object is definitely the last document we attempted to load
            // or create.
            if (hDocument ==null) {
                return CMBStreamingDocServices.this.  _lastDocument;
            }
        
            synchronized( CMBStreamingDocServices.this._documentsLock)  {
                int size =  CMBStreamingDocServices.this._documents.size();
                for (int i=0;i<size;i++)
                {
                    CMBDocument document =
                        (CMBDocument)  CMBStreamingDocServices.this.  _documents.elementAt(i);
                    SerializableDocumentHandle d =
                        (SerializableDocumentHandle) document.getDocumentHandle();
                    //  The doc handle may be null
                    if (d ==null) {
                        // A listed document with no handle is skipped, so a later document can
                        // still match.
                        continue;
                    }
                    if (d ==hDocument || d.getRealHandle( ) ==hDocument)
                        return document;
                }
            }
            return null;
        }


        /**
         * Defer native library deployment to the caller's callback implementation.
         */
        public String deployNativeLibrary(String filename) {
            if ( CMBStreamingDocServices.this. _callbacks == null)
                return null;
            return CMBStreamingDocServices.this._callbacks.deployNativeLibrary(filename);
        }
        /**
         * Return the number of pages in a multi-part document part.
         */
        public int getPartPageCount(Object hDocument, int partNumber) {
            if ( CMBStreamingDocServices.this. _callbacks == null)
                return 0;
            CMBDocument document = getCMBDocument(hDocument);
            // A handle that matches no document yields 0 here. The other callbacks pass a null
            // document on to the service callbacks instead.
            if (document==null)
                return 0;
            return CMBStreamingDocServices.this._callbacks.getPartPageCount(document, partNumber);
        }
    }


    /**
     * Load each engine and initialize it with its associated
     * engince-specific properties and callbacks.
     */
    private void loadEngines()
                throws ClassNotFoundException,IllegalAccessException, InstantiationException
    {
        //  Create the engines from each entry
        _engines = new Vector();
        // _engines is already an empty list at this early return, so callers that test it for null
        // do not try to load engines again.
        if( _engineProperties == null )
            return;

        //  How many engines?
        int engineCount = 0;
        try
        {
            // ENGINES gives how many numbered entries to read. A missing value counts as 0, and a
            // non-numeric value is caught below and also leaves 0, so no engines are created.
            engineCount = Integer.parseInt( _engineProperties.getProperty( "ENGINES", "0" ) );
            if (traceEnabled())
                trace("Engine count from properties:"+_engineProperties.getProperty( "ENGINES")) ;
        }
        catch( NumberFormatException e )
        {
            //  No engines
        }
        if (traceEnabled())
            trace("Engine count:"+engineCount) ;

        //  Create each engine
        for( int i=0; i<engineCount; i++ )
        {
            CMBDocumentEngine engine = null;
            // Entries are numbered from 1, so i=0 reads ENGINE1_CLASSNAME; ENGINES=2 reads
            // ENGINE1_CLASSNAME and ENGINE2_CLASSNAME. A missing class name creates no engine for
            // that number. The engines after it then sit one position lower in _engines, which
            // also changes the ENGINE<n>_ prefix that loadEngineProperties uses for them.
            String engineClassName =
                _engineProperties.getProperty( "ENGINE"+(String.valueOf(i+1))+"_CLASSNAME", null );

            if( engineClassName == null )
            {
                 trace("Engine could not be found for class: "+engineClassName) ;
            }
            else
            {
                //  Save created engines in the list
                engine = new SerializableDocumentEngine(engineClassName) ;
                if (traceEnabled())
                    trace("Loading engine:"+engineClassName+"...") ;
                _engines.addElement( engine );

                //  Read the delay init property for this engine
                String delayInitStr =
                    _engineProperties.getProperty( "ENGINE"+(String.valueOf(i+1))+"_DELAYINIT", "false" );
                boolean delayInit = false;
                // Only a case-insensitive "true" delays initialization. Any other value, or a
                // missing key, initializes the engine here. A delayed engine is initialized on
                // first use by getEngineForMimeType or _loadDocument.
                if( delayInitStr != null && delayInitStr.equalsIgnoreCase("true") )
                    delayInit = true;
                if (traceEnabled())
                    trace("Delay Init is :"+delayInit+" for "+engineClassName+" engine.");

                //  If no delayed init is called for, initialize the engine now
                if( !delayInit )
                {
                    //load engine specific properties
                    Properties thisEnginesProperties = loadEngineProperties(engine);
                    engine.initialize( new DocumentEngineCallbacks(), thisEnginesProperties );
                    if (traceEnabled())
                        trace(engineClassName+" :initialized with properties: \n"+thisEnginesProperties);
                }

                if (traceEnabled())
                    trace("Engine  "+engineClassName+" loaded successfully.");
            }
        }
        if (traceEnabled())
            trace("Document engines loaded successfully.");
    }

    /**
     * Builds the properties handed to one engine's initialize. Keys starting with "ENGINE_" apply
     * to every engine. Keys starting with "ENGINE<n>_" apply only to the engine at 1-based
     * position n in _engines. Both prefixes are stripped. The engine-specific keys are copied
     * second, so they win: with ENGINE_DPI=100 and ENGINE2_DPI=200, the second engine sees DPI=200
     * and every other engine sees DPI=100.
     */
    private Properties loadEngineProperties(CMBDocumentEngine engine)
    {
        //loads engine specific properties
        int engineIndex = 0;
        //find the index of engine
        for (int i = 0; i < _engines.size(); i++)
        {
            // Engines are matched by identity. If the engine is not in the list, engineIndex stays
            // 0 and the engine receives the first engine's specific keys.
            if (_engines.get(i) == engine)
            {
                //found
                engineIndex = i;
            }
        }

        Properties engineSpecificProperties = new Properties();
        //load common/shared properties between engines
        Enumeration en = _engineProperties.propertyNames();
        while (en.hasMoreElements())
        {
            String name = (String) en.nextElement();
            if (name.startsWith("ENGINE_"))
            {
                int    startChar      = "ENGINE_".length();
                String newName        = name.substring(startChar);
                engineSpecificProperties.put(newName, _engineProperties.getProperty(name));
            }
        }
        //load engine specific properties
        en = _engineProperties.propertyNames();
        while (en.hasMoreElements())
        {
            String name = (String) en.nextElement();
            // The trailing underscore keeps "ENGINE1_" from matching keys of engine 10 and above,
            // such as "ENGINE10_X". The ENGINE<n>_CLASSNAME and ENGINE<n>_DELAYINIT entries also
            // pass through here, as CLASSNAME and DELAYINIT.
            String enginePrefix = "ENGINE" + (engineIndex+1) + "_";
            if (name.startsWith(enginePrefix))
            {
                int    startChar      = enginePrefix.length();
                String newName        = name.substring(startChar);
                engineSpecificProperties.put(newName, _engineProperties.getProperty(name));
            }
        }
        return engineSpecificProperties;
    }

    //==============================================================================
    //  SerializableDocumentEngine
    //==============================================================================

    private class SerializableDocumentEngine extends CMBDocumentEngine implements Serializable
    {
        //member variables
        private String _engineClassName;
        /**
         * The wrapper keeps the callbacks, the properties and the wrapper handles of loaded
         * documents and pages as serializable state. The real engine and the raw handles are
         * transient and are rebuilt by reinitialize.
         */
        private Properties _properties;
        private CMBDocumentEngineCallbacks _callbacks;
        /**
         * Every document and page this wrapper hands out is recorded here until dropped, so
         * reinitialize can load it again after deserialization.
         */
        private Vector _loadedDocuments = new Vector();
        private Vector _loadedPages = new Vector();
        /**
         * This is null after deserialization until reinitialize runs, which is why every method
         * checks _needToReinit before using it.
         */
        private transient CMBDocumentEngine _engine;
        private transient boolean _needToReinit;

        //constructors
        SerializableDocumentEngine(String engineClassName)
        {
            _engineClassName = engineClassName;
            instantiateEngine();
        }

        private String getEngineClassName()
        {
            return _engineClassName;
        }

        public String toString()
        {
            return "" + _engine;
        }

        //methods
        public void initialize(CMBDocumentEngineCallbacks callbacks, Properties properties)
        {
            //save state
            if (_needToReinit)
            {
                reinitialize();
            }
            // Callbacks and properties are kept so reinitialize can initialize a fresh engine the
            // same way.
            _callbacks = callbacks;
            _properties = properties;

            _engine.initialize(callbacks, properties);
        }

        public void terminate()
        {
            if (_needToReinit)
            {
                // While the owning service is being finalized, an engine still waiting to be
                // rebuilt is skipped rather than created only to be shut down. dropDocument and
                // dropPage follow the same rule.
                if (CMBStreamingDocServices.this._finalizing)
                {
                    return;
                }
                reinitialize();
            }
            _engine.terminate();
        }

        public boolean isInitialized()
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.isInitialized();
        }

        public boolean canLoadDocument(String mimeType)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canLoadDocument(mimeType);
        }

        public Object loadDocument(InputStream partStream, int numberOfParts, String partMimeType, String docMimeType,
                                   InputStream annotationStream, InputStream resourceStream) throws IOException
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            Object realHandle = _engine.loadDocument(partStream, numberOfParts, partMimeType, docMimeType,
                                                     annotationStream, resourceStream);
            // A null result from the real engine is passed on as null, and nothing is recorded.
            if (realHandle == null)
            {
                return null;
            }

            SerializableDocumentHandle serializableDocHandle =
                new SerializableDocumentHandle(numberOfParts, partMimeType, docMimeType);
            // Callers only ever see the wrapper; getRealDocHandle unwraps it for each engine call.
            serializableDocHandle.setRealHandle(realHandle);
            _loadedDocuments.addElement(serializableDocHandle);
            return serializableDocHandle;
        }

        public Object loadDocument(InputStream partStream, int partStreamSize, int numberOfParts, String partMimeType,
                                   String docMimeType, InputStream annotationStream,
                                   InputStream resourceStream) throws IOException
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            Object realHandle;
            // These two engine classes take the part count before the stream size, so the two int
            // arguments are swapped for them. Every other engine gets the size first.
            if ((_engine.getClass().getName().equals("com.ibm.mm.viewer.mstech.CMBMSTechDocumentEngine")) ||
                (_engine.getClass().getName().equals("com.ibm.mm.viewer.inso.CMBMSTechInsoEngine")))
                realHandle = _engine.loadDocument(partStream, numberOfParts, partStreamSize, partMimeType, docMimeType,
                                                  annotationStream, resourceStream );
            else
                realHandle = _engine.loadDocument(partStream, partStreamSize, numberOfParts, partMimeType, docMimeType,
                                                  annotationStream, resourceStream );
            if (realHandle == null)
            {
                return null;
            }

            SerializableDocumentHandle serializableDocHandle =
                new SerializableDocumentHandle(numberOfParts, partMimeType, docMimeType);
            serializableDocHandle.setRealHandle(realHandle);
            _loadedDocuments.addElement(serializableDocHandle);
            return serializableDocHandle;
        }

        public void dropDocument(Object hDocument)
        {
            if (_needToReinit)
            {
                if (CMBStreamingDocServices.this._finalizing)
                {
                    return;
                }
                reinitialize();
            }

            _engine.dropDocument(getRealDocHandle(hDocument));
            // removeElement uses equals, which the handle class does not override, so exactly this
            // wrapper is removed.
            _loadedDocuments.removeElement(hDocument);
        }

        public boolean canWriteDocument(String sourceMimeType, String destMimeType)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canWriteDocument(sourceMimeType, destMimeType);
        }

        public void writeDocument(Object hDocument, String destMimeType, OutputStream output) throws IOException
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            _engine.writeDocument(getRealDocHandle(hDocument), destMimeType, output);
        }

        public void writeDocument(Object document, boolean withAnnotations, String destMimeType,
                                  OutputStream output) throws IOException
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            _engine.writeDocument(getRealDocHandle(document), withAnnotations, destMimeType, output);
        }

        public void writeDocument(Object document, boolean withAnnotations, boolean originalColor,
                                  String destMimeType, OutputStream output) throws IOException
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            _engine.writeDocument(getRealDocHandle(document), withAnnotations,
                                  originalColor, destMimeType, output);
        }

        public void writeDocument(Object document, String destMimetype,
                                  OutputStream docStream, OutputStream annotationStream) throws IOException
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            _engine.writeDocument(getRealDocHandle(document), destMimetype, docStream, annotationStream);
        }

        public boolean canPaginate(String mimeType)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canPaginate(mimeType);
        }

        public int getNumberOfPages(Object hDocument) throws IOException, CMBDocumentEngineException
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            int numberOfPages = 0;
            try
            {
                numberOfPages = _engine.getNumberOfPages(getRealDocHandle(hDocument));
            }
            catch (CMBDocumentEngineException e)
            {
                if (CMBStreamingDocServices.this.traceEnabled())
                    CMBStreamingDocServices.this.trace("Engine throwing exception getting number of pages: "+e);
                // Exceptions of this type are traced and rethrown. Any other exception is traced
                // and reported as 0 pages.
                throw e;
            }
            catch (Exception ex)
            {
                if (CMBStreamingDocServices.this.traceEnabled())
                    CMBStreamingDocServices.this.trace("Engine throwing exception getting number of pages: "+ex);
            }
            return numberOfPages;
        }

        public Object loadPage(Object hDocument, int page) throws IOException
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            Object realHandle = _engine.loadPage(getRealDocHandle(hDocument), page);
            if (realHandle == null)
            {
                return null;
            }

            SerializablePageHandle serializablePageHandle =
                new SerializablePageHandle((SerializableDocumentHandle)hDocument, page);
            serializablePageHandle.setRealHandle(realHandle);
            _loadedPages.addElement(serializablePageHandle);
            return serializablePageHandle;
        }

        public void dropPage(Object hPage)
        {
            if (_needToReinit)
            {
                if (CMBStreamingDocServices.this._finalizing)
                {
                    return;
                }
                reinitialize();
            }
            _engine.dropPage(getRealPageHandle(hPage));
            _loadedPages.removeElement(hPage);
        }


        public double getPageWidth(Object hPage)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            double width = _engine.getPageWidth(getRealPageHandle(hPage));
            // For these two engine classes the width from the engine is divided by the X
            // resolution, e.g. 1700 with a resolution of 200 gives 8.5. A resolution of 0 counts
            // as 96, so the divisor is never zero.
            if (_engine.getClass().getName().equals("com.ibm.mm.viewer.mstech.CMBMSTechDocumentEngine") || _engine.getClass().getName().equals("com.ibm.mm.viewer.inso.CMBMSTechInsoEngine"))
              width = width / getPageXResolution(hPage);
            return width;
        }

        public boolean isPageValid(Object hPage)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            boolean valid = _engine.isPageValid(getRealPageHandle(hPage));
            return valid;
        }

        public double getPageHeight(Object hPage)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            double height = _engine.getPageHeight(getRealPageHandle(hPage));
            // This is the same scaling as getPageWidth, using the Y resolution; e.g. 2200 at 200
            // gives 11.
            if (_engine.getClass().getName().equals("com.ibm.mm.viewer.mstech.CMBMSTechDocumentEngine") || _engine.getClass().getName().equals("com.ibm.mm.viewer.inso.CMBMSTechInsoEngine"))
                height = height / getPageYResolution(hPage);
            return height;
        }

        public boolean canRotate(Object hDocument, String destMimeType)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canRotate(getRealDocHandle(hDocument), destMimeType);
        }

        public double getPageMinScale(Object hPage, String destMimeType)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.getPageMinScale(getRealPageHandle(hPage), destMimeType);
        }

        public double getPageMaxScale(Object hPage, String destMimeType)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.getPageMaxScale(getRealPageHandle(hPage), destMimeType);
        }

        public int getAnnotationPosition(Object hDocument)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.getAnnotationPosition(getRealDocHandle(hDocument));
        }

        public int getPageXResolution(Object hPage)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            int resolution = _engine.getPageXResolution(getRealPageHandle(hPage));
            // An engine reporting 0 is treated as 96. Any other value passes through unchanged.
            if (resolution == 0) resolution = 96; //system's assumed resolution
            return resolution;
        }

        public CMBLetters extractText(Object hPage)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            CMBLetters letters = _engine.extractText(getRealPageHandle(hPage));
            return letters;
        }

        public int getPageYResolution(Object hPage)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            int resolution = _engine.getPageYResolution(getRealPageHandle(hPage));
            if (resolution == 0) resolution = 96; //system's assumed resolution
            return resolution;
        }

        public boolean canEnhance(Object hDocument, String destMimeType)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canEnhance(getRealDocHandle(hDocument), destMimeType);
        }

        public boolean canEnhancePage(Object hPage, String destMimeType)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canEnhancePage(getRealPageHandle(hPage), destMimeType);
        }

        public boolean canInvert(Object hDocument, String destMimeType)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canInvert(getRealDocHandle(hDocument), destMimeType);
        }

        public boolean canShowAnnotations(Object hDocument, String destMimeType)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canShowAnnotations(getRealDocHandle(hDocument), destMimeType);
        }

        public boolean canWritePage(Object hPage, String destMimeType)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canWritePage(getRealPageHandle(hPage), destMimeType);
        }

        public boolean canWritePage(String sourceMimeType, String destMimeType)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canWritePage(sourceMimeType, destMimeType);
        }

        public String getPageMimeType(Object hPage, String[] preferredMimeTypes)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.getPageMimeType(getRealPageHandle(hPage), preferredMimeTypes);
        }

        public void writePage(Object hPage, int rotation, double scale, boolean enhance, boolean invert,
                              boolean withAnnotations, OutputStream output, String destMimeType)
                                   throws IOException, CMBDocumentEngineException
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            _engine.writePage(getRealPageHandle(hPage), rotation, scale, enhance, invert, withAnnotations, output,
                              destMimeType);
        }

        public void writePage(Object hPage, int rotation, double scale, boolean enhance, boolean invert,
                              boolean withAnnotations, OutputStream output, String destMimeType, String resourcePrefix)
                                   throws IOException, CMBDocumentEngineException
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            _engine.writePage(getRealPageHandle(hPage), rotation, scale, enhance, invert, withAnnotations, output,
                              destMimeType, resourcePrefix);
        }

        public String getPageResourceMimeType(Object hPage, String resourceId)
        {

            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.getPageResourceMimeType(getRealPageHandle(hPage), resourceId);
        }

        public void writePageResource(Object hPage, String resourceId, int rotation, double scale, boolean enhance,
                                      boolean invert, boolean withAnnotations, OutputStream output)
                                           throws IOException, CMBDocumentEngineException
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            _engine.writePageResource(getRealPageHandle(hPage), resourceId, rotation, scale, enhance,
                                      invert, withAnnotations, output);
        }

        public boolean canWriteDocumentFromPages(String sourceMimeType, String destMimeType)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canWriteDocumentFromPages(sourceMimeType, destMimeType);
        }

        public void writeDocumentFromPages(Object hDocument, int startingPage, int endingPage,
                                           String destMimeType, OutputStream output, boolean withAnnotations) throws IOException
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            _engine.writeDocumentFromPages(getRealDocHandle(hDocument),
                                           startingPage, endingPage, destMimeType, output, withAnnotations);
        }

        public boolean canProvidePageImage(String mimeType)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canProvidePageImage(mimeType);
        }

        public Image getPageImage(Object hPage, int rotation, double scale, boolean enhance, boolean invert,
                                  boolean withAnnotations)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            Image pageImage = null;
            try
            {
                // Any exception from the engine gives a null image instead of propagating.
                pageImage = _engine.getPageImage(getRealPageHandle(hPage), rotation, scale, enhance, invert, withAnnotations);
            }
            catch (Exception e)
            {
                if (CMBStreamingDocServices.this.traceEnabled())
                    CMBStreamingDocServices.this.trace("Engine throwing exception getting page image: "+e);
            }
            return pageImage;
        }

        public boolean canManipulatePages(Object hDocument)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canManipulatePages(getRealDocHandle(hDocument));
        }

        public boolean canDeletePages(Object hDocument, int cnt)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canDeletePages(getRealDocHandle(hDocument), cnt);
        }

        public boolean canPastePages(Object hDocument, int cnt)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canPastePages(getRealDocHandle(hDocument), cnt);
        }

        public Object createDocument()
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            Object realHandle = _engine.createDocument();

            if (realHandle == null)
            {
                return null;
            }
            // A new empty document records no parts and no MIME types.
            SerializableDocumentHandle serializableDocHandle = new SerializableDocumentHandle(0, null, null);
            serializableDocHandle.setRealHandle(realHandle);
            _loadedDocuments.addElement(serializableDocHandle);
            return serializableDocHandle;
        }

        public void movePages(Object sourceDocument, int firstSourcePage, int lastSourcePage,
                              Object destDocument, int destPage, boolean withAnnotations)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            _engine.movePages(getRealDocHandle(sourceDocument), firstSourcePage, lastSourcePage,
                              getRealDocHandle(destDocument), destPage, withAnnotations);
        }

        public void copyPages(Object sourceDocument, int firstSourcePage, int lastSourcePage,
                              Object destDocument, int destPage, boolean withAnnotations)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            _engine.copyPages(getRealDocHandle(sourceDocument), firstSourcePage, lastSourcePage,
                              getRealDocHandle(destDocument), destPage, withAnnotations);
        }

        public void deletePages(Object document, int firstPage, int lastPage)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            _engine.deletePages(getRealDocHandle(document), firstPage, lastPage);
        }

        public void rotatePage(Object page, int rotation)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            _engine.rotatePage(getRealPageHandle(page), rotation);
        }

        public boolean canCropPage(Object page)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canCropPage(getRealPageHandle(page));
        }

        public void cropPage(Object page, Rectangle cropRect)
            throws IllegalArgumentException
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            _engine.cropPage(getRealPageHandle(page), cropRect);
        }

        boolean canTabulate(String mimeType)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canTabulate(mimeType);
        }

        int getTableRows(Object hDocument)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.getTableRows(getRealDocHandle(hDocument));
        }

        int getTableColumns(Object hDocument)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.getTableColumns(getRealDocHandle(hDocument));
        }

        int getRowsPerPage(Object hDocument)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.getRowsPerPage(getRealDocHandle(hDocument));
        }

        String getHeaderText(Object hDocument, int column)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.getHeaderText(getRealDocHandle(hDocument), column);
        }

        String getCellText(Object hDocument, int row, int column)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.getCellText(getRealDocHandle(hDocument), row, column);
        }

        String[] getRowsText(Object hDocument, int startRow, int endRow)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.getRowsText(getRealDocHandle(hDocument), startRow, endRow);
        }

        int getPreferredColumnWidth(Object hDocument, int column)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.getPreferredColumnWidth(getRealDocHandle(hDocument), column);
        }

        private Object getRealDocHandle(Object hDocument)
        {
            // The handle must be a wrapper made by this class; anything else fails the cast with a
            // ClassCastException.
            SerializableDocumentHandle serializableDocHandle = (SerializableDocumentHandle)hDocument;
            return serializableDocHandle.getRealHandle();
        }

        private Object getSerializableDocHandle(Object hDocument)
        {
            // This is a reverse lookup by identity of the raw handle. It returns null when no
            // loaded document wraps it.
            for (int i=0;i<_loadedDocuments.size();i++)
            {
                SerializableDocumentHandle d =
                    (SerializableDocumentHandle) _loadedDocuments.elementAt(i);
                if (d.getRealHandle( ) ==  hDocument) {
                    return d;
                }
            }
            return null;
        }

        private Object getRealPageHandle(Object hPage)
        {
            SerializablePageHandle serializablePageHandle = (SerializablePageHandle)hPage;
            return serializablePageHandle.getRealHandle();
        }


        private void instantiateEngine()
        {
            String methodName = "initiateEngine";
            try
            {
                // The engine class needs an accessible no-argument constructor. A failure is
                // logged and rethrown as a RuntimeException naming the class.
                Class engineClass = Class.forName(_engineClassName);

                _engine = (CMBDocumentEngine)engineClass.newInstance();
            }
            catch (Exception e)
            {
                ViewerLogger.logError(this, methodName, e);
                throw new RuntimeException( PViewerUtilities.getMessage("DocumentServices.engineLoadFailed", new String[]{_engineClassName}) );
            }
        }


        private void readObject(ObjectInputStream stream) throws Exception
        {
            stream.defaultReadObject();
            // Transient fields come back empty after deserialization, so the wrapped engine and
            // every real document and page handle are gone. Setting this flag makes the next call
            // on any method rebuild them before it touches _engine.
            _needToReinit = true;
            return;
        }

        /**
         * The flag is tested again under the lock, so two threads that both saw it set rebuild the
         * engine only once. It is cleared only after the engine, the documents and the pages have
         * all been restored. If any step throws, the flag stays set and the next call tries again,
         * while this call fails with a RuntimeException naming the engine class.
         */
        private synchronized void reinitialize()
        {
            String methodName = "reinitialize";
            if (_needToReinit)
            {
                 try
                 {
                    instantiateEngine();
                    _engine.initialize(_callbacks, _properties);
                    // Documents are reloaded before pages because reloadPages asks each page's
                    // document wrapper for its new real handle, which only exists once this step
                    // has run.
                    reloadDocuments();
                    reloadPages();
                    _needToReinit = false;
                 }
                 catch (Exception e)
                 {
                     ViewerLogger.logError(this, methodName, e);
                     throw new RuntimeException( PViewerUtilities.getMessage("DocumentServices.engineLoadFailed", new String[]{_engineClassName}) );
                 }
            }
            return;
        }

        private void reloadDocuments() throws Exception
        {
            for (int i=0;i<_loadedDocuments.size();i++)
            {
                SerializableDocumentHandle hDocument = (SerializableDocumentHandle)_loadedDocuments.elementAt(i);
                // The document is read again through the saved callbacks, asking for part 0,
                // annotation 0 and the resources, with the stored part count and MIME types. The
                // wrapper itself is passed as the handle; with the callbacks this class supplies,
                // getCMBDocument matches it by identity.
                hDocument.setRealHandle(_engine.loadDocument(_callbacks.getPart(hDocument, 0, null),
                                        hDocument.getNumberOfParts(), hDocument.getPartMimeType(), hDocument.getDocMimeType(),
                                        _callbacks.getAnnotation(hDocument, 0), _callbacks.getResources(hDocument)));
            }
            return;
        }

        private void reloadPages() throws Exception
        {
            for (int i=0;i<_loadedPages.size();i++)
            {
                SerializablePageHandle hPage = (SerializablePageHandle)_loadedPages.elementAt(i);
                // A page wrapper refers to its document wrapper, not to a raw handle, so after
                // reloadDocuments it resolves to the freshly loaded document. The stored page
                // number is loaded again.
                hPage.setRealHandle(_engine.loadPage(getRealDocHandle(hPage.getDocumentHandle()), hPage.getPage()));
            }
            return;
        }

        //====================================================================================
        //  loadDocument variants with first part encoding / URL input
        //====================================================================================

        /** Method loadDocument.
         * Runs loadDocument on the real engine.
         */
        public Object loadDocument(InputStream partStream, int partStreamSize, int numberOfParts,
                                   String partMimeType, String docMimeType, InputStream annotationStream,
                                   InputStream resourceStream, String firstPartEncoding) throws IOException {

            if (_needToReinit)
            {
                reinitialize();
            }

            Object realHandle;

            // This follows the same argument-order rule as the seven-argument overload: for these
            // two engine classes numberOfParts comes before partStreamSize.
            if ((_engine.getClass().getName().equals("com.ibm.mm.viewer.mstech.CMBMSTechDocumentEngine")) ||
                (_engine.getClass().getName().equals("com.ibm.mm.viewer.inso.CMBMSTechInsoEngine")))
                realHandle = _engine.loadDocument(partStream, numberOfParts, partStreamSize,
                                                  partMimeType, docMimeType,
                                                  annotationStream, resourceStream, firstPartEncoding);
            else
                realHandle = _engine.loadDocument(partStream, partStreamSize, numberOfParts,
                                                  partMimeType, docMimeType,
                                                  annotationStream, resourceStream, firstPartEncoding);

            if (realHandle == null)
            {
                return null;
            }

            SerializableDocumentHandle serializableDocHandle =
                new SerializableDocumentHandle(numberOfParts, partMimeType, docMimeType);
            serializableDocHandle.setRealHandle(realHandle);
            _loadedDocuments.addElement(serializableDocHandle);
            return serializableDocHandle;
        }

        /** Method loadDocument.
         * Runs loadDocument on the real engine.
         */
        public Object loadDocument(InputStream partStream, int numberOfParts,
                                   String partMimeType, String docMimeType, InputStream annotationStream,
                                   InputStream resourceStream, String firstPartEncoding) throws IOException {

            if (_needToReinit)
            {
                reinitialize();
            }

            Object realHandle = _engine.loadDocument(partStream, numberOfParts,
                                                     partMimeType, docMimeType,
                                                     annotationStream, resourceStream, firstPartEncoding);
            if (realHandle == null)
            {
                return null;
            }

            SerializableDocumentHandle serializableDocHandle =
                new SerializableDocumentHandle(numberOfParts, partMimeType, docMimeType);
            serializableDocHandle.setRealHandle(realHandle);
            _loadedDocuments.addElement(serializableDocHandle);
            return serializableDocHandle;
        }

        /** Method loadDocument.
         * Runs loadDocument on the real engine.
         */
        public Object loadDocument(URL partURL, int partSize, int numberOfParts, String partMimeType,
                                   String docMimeType, InputStream annotationStream,
                                   InputStream resourceStream, String firstPartEncoding) throws IOException {

            if (_needToReinit)
            {
                reinitialize();
            }

            Object realHandle = _engine.loadDocument(partURL, partSize, numberOfParts,
                                                     partMimeType, docMimeType,
                                                     annotationStream, resourceStream, firstPartEncoding);
            if (realHandle == null)
            {
                return null;
            }

            SerializableDocumentHandle serializableDocHandle =
                new SerializableDocumentHandle(numberOfParts, partMimeType, docMimeType);
            serializableDocHandle.setRealHandle(realHandle);
            _loadedDocuments.addElement(serializableDocHandle);
            return serializableDocHandle;
        }

        //  ---------------------------------------------------------------------
        //  Embedded viewer
        boolean canProvideViewer( String mimeType )
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canProvideViewer(mimeType);
        }

        PSingleDocViewer getViewerComponent( CMBGenericDocViewer gdv, Object hDocument, 
                                             CMBDocument document, CMBAnnotationSet annotationSet )
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.getViewerComponent(gdv, getRealDocHandle(hDocument), 
                                              document, annotationSet );
        }

        /**
        * Returns true if the engine is able to properly balance a document page.
        * 
        * @param hPage document Page handle.
        * @return true if the engine is able to properly balance a page.
        */
        public boolean canBalancePage(Object hPage)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canBalancePage(getRealPageHandle(hPage));
        }
        
        /**
        * Returns a brightness-contrast adjusted Image to be used as a 
        * document Page image.
        *
        * @param hPage document Page handle
        * @param rotation rotation of page image
        * @param scale scaling of page image
        * @param enhance show enhanced image if available
        * @param invert show inverted image if available
        * @param withAnnotations add annotations to image if available
        * @param contrast contrast adjustment for image
        * @param brightness brightness adjustment for image
        * @return Image if a page image is available.
        */
        public Image getPageImage(Object hPage, int rotation, double scale, boolean enhance,
                                  boolean invert, boolean withAnnotations, int contrast, int brightness)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.getPageImage(getRealPageHandle(hPage), rotation, scale, 
                                        enhance, invert, withAnnotations, contrast, brightness); 
        }
        
        /**
        * Writes a page with brightness and contrast adjustment as a mime type.
        *
        * @param hPage document Page handle
        * @param rotation rotation of page image
        * @param scale scaling of page image
        * @param enhance show enhanced image if available
        * @param invert show inverted image if available
        * @param withAnnotations add annotations to image if available
        * @param contrast contrast adjustment for image
        * @param brightness brightness adjustment for image
        * @param output stream for datastream write
        * @param destMimeType destination stream mime type
        */
        public void writePage(Object hPage, int rotation, double scale, boolean enhance,
                              boolean invert, boolean withAnnotations, int contrast,
                              int brightness, OutputStream output, String destMimeType) 
                  throws IOException, CMBDocumentEngineException
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            _engine.writePage( getRealPageHandle(hPage), rotation, scale, enhance, invert, 
                               withAnnotations, contrast, brightness, output, destMimeType);
        }

        /** Method getDocumentResourceMimeType.
         * @param document
         * @param resourceId
         * @return String
         * @throws IOException
         */
        public String getDocumentResourceMimeType(Object document, String resourceId) throws IOException {
            if (_needToReinit) {
                reinitialize();
            }

            return _engine.getDocumentResourceMimeType(getRealDocHandle(document), resourceId);
        }        

        /** Method writeDocument.
         * @param document
         * @param destPartMimetype
         * @param output
         * @param resourcePrefix
         * @throws IOException
         */
        public void writeDocument(Object document, String destPartMimetype, OutputStream output,
                                     String resourcePrefix) throws IOException {
            if (_needToReinit) {
                reinitialize();
            }

            _engine.writeDocument(getRealDocHandle(document),destPartMimetype, output, resourcePrefix);   
        }

        /** Method writeDocumentResource.
         * @param document
         * @param resourceId
         * @param output
         * @throws IOException
         */
        public void writeDocumentResource(Object document, String resourceId,
                                             OutputStream output) throws IOException {
            if (_needToReinit) {
                reinitialize();
            }

            _engine.writeDocumentResource(getRealDocHandle(document),resourceId, output);                                                
        }  
        
        /**
         * @param page page handle
         * @param rotation orientation of the image
         * @param scale scale of the image
         * @param enhance enhancing or not
         * @param invert inverting or not
         * @param withAnnotations annotations or not
         * @param contrast brightness contrast
         * @param brightness brightness
         * @param graphics graphics buffer to write the image to
         */
        public void drawPage( Object page, int rotation, double scale, boolean enhance, boolean invert, 
                              boolean withAnnotations, int contrast, int brightness,
                              Graphics2D graphics)
        {
            if (_needToReinit) 
            {
                reinitialize();
            }
            _engine.drawPage(getRealPageHandle(page), rotation, scale, enhance, invert, withAnnotations, contrast, brightness, graphics);
        }
        
        /** Method useDrawPage.
         * @param page
         * @param rotation
         * @param scale
         * @param enhance
         * @param invert
         * @param withAnnotations
         * @param contrast
         * @param brightness
         * @return boolean
         */
        public boolean useDrawPage(Object page, int rotation, double scale, boolean enhance,
                                      boolean invert, boolean withAnnotations, int contrast, int brightness)
        {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.useDrawPage(getRealPageHandle(page), rotation, scale, enhance, invert, withAnnotations, contrast, brightness);
        }

        public boolean canRedactPage(Object page) {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canRedactPage(getRealPageHandle(page));
        }

        public void redactPage(Object page, Rectangle redactRect) throws IllegalArgumentException {
            if (_needToReinit)
            {
                reinitialize();
            }
            _engine.redactPage(getRealPageHandle(page), redactRect);

        }

        public boolean canFind(Object hDocument) {
            if (_needToReinit)
            {
                reinitialize();
            }
            return _engine.canFind(getRealDocHandle(hDocument));
        }
        
        public boolean find(Object hDocument, String text, int[] position, boolean matchCase, boolean reverse) {
            if (_needToReinit)
            {
                reinitialize();
            }

            return _engine.find(getRealDocHandle(hDocument), text, position, matchCase, reverse);
        }
    }

    //==============================================================================
    //  SerializableDocumentHandle
    //==============================================================================
    private class SerializableDocumentHandle
        implements Serializable
    {
        //  Members
        private int _numberOfParts;
        private String _partMimeType;
        private String _docMimeType;
        /**
         * After deserialization this is null until the owning engine wrapper reloads the document.
         * The other fields hold what that reload needs.
         */
        private transient Object _hDocument;
        
        //  Constructors
        SerializableDocumentHandle(int numberOfParts, String partMimeType, String docMimeType)
        {
            _numberOfParts = numberOfParts;
            _partMimeType = partMimeType;
            _docMimeType = docMimeType;
        }

        public String toString()
        {
            return "" + _hDocument;
        }
        
        //  Methods
        int getNumberOfParts()
        {
            return _numberOfParts;
        }
        
        String getPartMimeType()
        {
            return _partMimeType;
        }
        
        String getDocMimeType()
        {
            return _docMimeType;
        }
        
        void setRealHandle(Object hDocument)
        {
            _hDocument = hDocument;
        }
        
        Object getRealHandle()
        {
            return _hDocument;
        }
    }
    
    //==============================================================================
    //  SerializablePageHandle
    //==============================================================================
    private class SerializablePageHandle
        implements Serializable
    {
        //Members
        private SerializableDocumentHandle _serializableDocumentHandle;
        private int _page;
        /**
         * This is transient like the document handle. The page number and the document wrapper are
         * what reloadPages uses to fetch the page again.
         */
        private transient Object _hPage;
        
        //Constructors
        SerializablePageHandle(SerializableDocumentHandle serializableDocumentHandle, int page)
        {
            _serializableDocumentHandle = serializableDocumentHandle;
            _page = page;
        }

        public String toString()
        {
            return "" + _hPage;
        }

        //Methods
        SerializableDocumentHandle getDocumentHandle()
        {
            return _serializableDocumentHandle;
        }
        
        int getPage()
        {
            return _page;
        }        
        
        void setRealHandle(Object hPage)
        {
            _hPage = hPage;
        }
        
        Object getRealHandle()
        {
            return _hPage;
        }
    }

    boolean traceEnabled()
    {
        // _init always sets _callbacks, falling back to an empty implementation, so tracing needs
        // no null check here.
        return _callbacks.traceEnabled();
    }

    void trace(String message)
    {
        _callbacks.trace(message);
    }

    /**
     * This changes which document the engine callbacks resolve to when they pass a null handle.
     */
    void setLastDocument(CMBDocument document)
    {
        _lastDocument = document;
    }

    
}
