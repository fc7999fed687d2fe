package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationServicesCallbacks;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This document engine ("engine") loads multipart/mixed documents. It passes each
 * individually-mime-typed part to a subengine for processing.<br> It has its own page object built
 * out of the subengine document and page objects.
 * 
 * <p>
 * The SUBENGINES property should be given as a comma- or whitespace-separated list of engine
 * classnames.</p>
 * 
 * <p>The engine calls the subengines' canLoadDocument() method in the same order in which
 * they appear in the property; the first subengine that accepts the part's mime type loads the
 * part.</p>
 * 
 */
public class CMBMixedDocumentEngine extends CMBDocumentEngine
{
    /******************************************************************************************
     * Internal classes and interfaces.
     *****************************************************************************************/

    private class EngineDocument
    {
        /**
         * Mime type of the whole document, as passed to loadDocument.
         */
        String         mimeType;
        /**
         * One slot per part, sized by nParts. A slot stays null until its part is loaded. Parts
         * are loaded in ascending order because each part's first page depends on the previous
         * part.
         */
        EnginePart[]   parts;
        /**
         * Annotations for the whole document, with page numbers counted across all parts. This is
         * null when loadDocument got no annotation stream.
         */
        CMBAnnotationSet annotationSet;
    }

    /**
     * Links one part of the outer document to the subengine that loads it and to that subengine's
     * document handle.
     */
    private class EnginePart
    {
        String         mimeType;
        EngineDocument document;
        int            partNumber;
        CMBDocumentEngine subengine;
        /**
         * Handle returned by the subengine's loadDocument. It is also the key in
         * _subengineDocumentToPartMap.
         */
        Object         subengineDocument;
        CMBAnnotationSet subAnnotationSet;
        /**
         * One-based. Part 0 starts at page 1, and part n starts at part n-1's first page plus its
         * page count. With parts of 3 and 5 pages, the parts start at pages 1 and 4, and a third
         * part would start at page 9.
         */
        int            firstPageNumber;      // Relative to the whole document
    }

    /**
     * Page handle returned by loadPage. It keeps the subengine page together with its part so that
     * page calls can be forwarded to the right subengine.
     */
    private class EnginePage
    {
        EngineDocument document;
        EnginePart     part;
        /**
         * Page number across the whole document, as passed to loadPage.
         */
        int            originalPageNumber;
        /**
         * One-based page number within the part, as passed to the subengine.
         */
        int            partPageNumber;
        Object         subenginePage;
    }

    /**
     * Callbacks shared by every subengine. A subengine only knows its own document handle, so each
     * request is translated through _subengineDocumentToPartMap to the outer document and part
     * before it reaches the application callbacks. The handle must belong to a part that is loaded
     * and not yet dropped.
     */
    private class SubengineCallbacks extends CMBDocumentEngineCallbacks
    {
        //***** Form Access ***************************************************************
        public InputStream getForm(Object hDocument, String formName)
        {
            EnginePart part = (EnginePart) _subengineDocumentToPartMap.get(hDocument);
            return _callbacks.getForm(part.document, formName);
        }

        //***** Form Size Access **********************************************************
        public int getFormSize(Object hDocument, String formName)
        {
            EnginePart part = (EnginePart) _subengineDocumentToPartMap.get(hDocument);
            return _callbacks.getFormSize(part.document, formName);
        }

        //***** Part Access ***************************************************************
        public InputStream getPart(Object hDocument, int partNumber, StringBuffer outMimeType)
        {
            EnginePart part = (EnginePart) _subengineDocumentToPartMap.get(hDocument);
            // Each subengine was given its part as a one-part document, so only part 0 is valid.
            // Part 0 maps to this part's number in the outer document.
            if (partNumber > 0){
                throw new CMBDocumentEngineException("Internal engine error.  Non-zero part number.");
            }
                
            return _callbacks.getPart(part.document, part.partNumber, outMimeType);
        }

        //***** Part Size Access **********************************************************
        public int getPartSize(Object hDocument, int partNumber)
        {
            EnginePart part = (EnginePart) _subengineDocumentToPartMap.get(hDocument);
            if (partNumber > 0){
                throw new CMBDocumentEngineException("Internal engine error.  Non-zero part number.");
            }
            
            return _callbacks.getPartSize(part.document, part.partNumber);
        }

        //***** Annotation Access *********************************************************
        public InputStream getAnnotation(Object hDocument, int annotationNumber)
        {
            // Subengines get their annotations through the stream that loadPart passes to their
            // loadDocument, not through this callback.
            return null;
        }

        public InputStream getResources(Object hDocument)
        {
            EnginePart part = (EnginePart) _subengineDocumentToPartMap.get(hDocument);
            return _callbacks.getResources(part.document);
        }

        //***** Trace Methods *************************************************************
        public boolean traceEnabled()
        {
            return _callbacks.traceEnabled();
        }

        public void trace(String message)
        {
            _callbacks.trace(message);
        }

        public boolean isCancelled()
        {
            return _callbacks.isCancelled();
        }
    }
    
    /**
     * Callbacks for annotationServices. Annotation sets here are built and split in memory, so the
     * part storage calls do nothing: adding returns 0, reads return null, and every privilege
     * query answers true.
     */
    private class AnnotationServicesCallbacks extends CMBAnnotationServicesCallbacks 
    {                
        // Trace Methods *************************************************************
        public boolean traceEnabled()
        {
            return _callbacks.traceEnabled();
        }

        public void trace(String message)
        {
            _callbacks.trace(message);
        }
        
        // ******* Annotation Part Methods **************************************************
        public int addAnnotationPart(CMBAnnotationSet annoset, byte[] data)
                throws CMBAnnotationEngineException 
        {
            return 0;
        }

        public InputStream getAnnotationPart(CMBAnnotationSet annoset, int partNumber)
                throws CMBAnnotationEngineException 
        {
            return null;
        }

        public boolean getPrivilege(CMBAnnotationSet annoset, int privilege)
                throws CMBAnnotationEngineException 
        {
            return true;
        }

        public void removeAnnotationPart(CMBAnnotationSet annoset, int partNumber)
                throws CMBAnnotationEngineException 
        {
        }

        public void updateAnnotationPart(CMBAnnotationSet annoset, byte[] data, int partNumber)
                throws CMBAnnotationEngineException 
        {
        }
    }

    /**
     * Created in initialize. It parses the document annotations and builds each part's subset.
     */
    CMBAnnotationServices annotationServices;




    /******************************************************************************************
     * Instance properties.
     *****************************************************************************************/

    private static final String copyright = "Licensed Materials - Property of Example Vendor\n" + "\ufffd Copyright Example Vendor  1998, 2006.  All Rights Reserved.\n"
            + "US Government Users Restricted Rights -\n" + "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
            "Contract with Example Vendor\n";
    /**
     * Application callbacks. They are always given the outer EngineDocument, never a subengine
     * handle.
     */
    private CMBDocumentEngineCallbacks _callbacks;
    /**
     * One instance is shared by all subengines.
     */
    private SubengineCallbacks _subEngineCallbacks = new SubengineCallbacks();
    private java.util.Properties _properties;
    private boolean _initialized;
    private CMBDocumentEngine[] _subengines;
    /**
     * Parallel to _subengines. Each slot holds the last part mime type that subengine was chosen
     * for, or null if it was never chosen.
     */
    private String[] _subEnginesMimeTypes;

    /**
     * Maps a subengine document handle to its EnginePart. Entries are added in loadPart and
     * removed in dropDocument. Lookups rely on the handle's equals and hashCode.
     */
    private java.util.Hashtable _subengineDocumentToPartMap = new java.util.Hashtable();




    //********************************************************************************************
    //***** Construction/initialization **********************************************************
    //********************************************************************************************

    /**
     * Default contructor.
     * 
     */
    public CMBMixedDocumentEngine()
    {
        _initialized = false;
    }




    //********************************************************************************************
    //***** Engine operation and maintenance *****************************************************
    //********************************************************************************************

    /**
     * Gets the ready-to-use engine started. The callbacks specified let the engine communicate
     * with the application, and the properties allows access to configuration properties. See the
     * callback class and interfaces for method details.
     * 
     * @param callbacks
     *            a series of application callback methods to make requests of the ap.
     * 
     * @param properties
     *            properties that can come that are specific to this engine.
     */
    public void initialize( CMBDocumentEngineCallbacks callbacks,
                            Properties properties )
    {
        // The order matters. Subengines are created, then initialized with this engine's
        // callbacks, and only then are annotation services set up and the engine marked
        // initialized. An exception at any step leaves _initialized false.
        _callbacks = callbacks;
        _properties = properties;

        // Get the SUBENGINES property (which lists the engines to use)
        String subenginesProperty = properties.getProperty("SUBENGINES");
        // Without SUBENGINES there is nothing to hand parts to, so initialization fails at once.
        if (subenginesProperty == null){
            throw new CMBDocumentEngineException(
                    "The required engine property, SUBENGINES, was not specified for CMBMixedDocumentEngine.");
        }

        // Break the names out and load each subengine
        String[] subengineNames = parseSubEnginesProperty(subenginesProperty);
        loadSubEngines( subengineNames );
        initializeSubengines();

        annotationServices = new CMBAnnotationServices (new AnnotationServicesCallbacks());

        _initialized = true;
    } // End initialize()



    /**
     * Splits up the SUBENGINES property into its subengine names and puts those names in a String
     * array.
     * 
     * 
     * @param subenginesProperty
     *            comma- or space-separated list of subengine classnames
     * 
     * @return an array of the extracted subengine names
     */
    private String[] parseSubEnginesProperty( String subenginesProperty )
    {
        // Spaces, commas, tabs and line breaks all separate names, and repeated separators
        // collapse: "A, B" and "A,,B" both give two names. A value made only of separators gives
        // an empty array, and then every part fails in getEngineForPart.
        StringTokenizer tokenizer = new StringTokenizer(subenginesProperty, " ,\t\n\r\f");
        String[] subengineNames = new String[tokenizer.countTokens()];
        int i = 0;
        while (tokenizer.hasMoreTokens())
        {
            subengineNames[i++] = tokenizer.nextToken();
        }

        return subengineNames;
    }

    /**
     * Using the subengine names in the array, instantiates each subengine and puts the subengine in
     * the _subEngines array. Doesn't call initialize() on any subengine yet.
     * 
     * 
     * @param subengineNames
     *            the classnames of the subengines, as given in the SUBENGINES property
     * 
     */
    private void loadSubEngines( String[] subengineNames )
    {
        _subengines = new CMBDocumentEngine[subengineNames.length];
        for (int i = 0; i < subengineNames.length; i++)
        {
            try
            {
                Class engineClass = Class.forName(subengineNames[i]);
                // The class needs a public no-argument constructor. Any failure here, including a
                // class that is not a CMBDocumentEngine, is rethrown as CMBDocumentEngineException
                // naming the class.
                _subengines[i] = (CMBDocumentEngine) engineClass.newInstance();
            }
            catch (Exception e){
                throw new CMBDocumentEngineException("The sub-engine, " + subengineNames[i] + ", could not be instantiated: "
                        + e.getClass().getName() + ": " + e.getMessage());
            }
        }
        // Same length as _subengines so that the indexes line up.
        _subEnginesMimeTypes = new String[subengineNames.length];
    } // end loadSubEngines



    /**
     * Calls initialize() on each subengine in the _subengines array.
     * 
     */
    private void initializeSubengines()
    {
        for (int i = 0; i < _subengines.length; i++)
        {
            // A subengine that already reports itself initialized is left alone. Every subengine
            // gets the same properties as this engine.
            if (!_subengines[i].isInitialized()){
                _subengines[i].initialize(_subEngineCallbacks, _properties);
            }
        }
    }



    /**
     * Stops the engine from being used and terminates each initialized subengine.
     * 
     */
    public void terminate()
    {
        // _subengines is set only by initialize, so terminate must not run before initialize.
        for (int i = 0; i < _subengines.length; i++)
        {
            if (_subengines[i].isInitialized()){
                _subengines[i].terminate();
            }
        }
        _initialized = false;
    }



    /**
     * Returns a boolean value indicating whether this engine is initialized (and hopefully ready to
     * use). This method does not check to see whether the engine has been correctly configured; it
     * only returns a boolean value indicating whether initialize() and terminate() have been
     * properly invoked so far. If this method returns <tt>false</tt> the engine should generally
     * be considered to be in an unusable state.
     * 
     * @return <tt>true</tt> of the engine is properly initialized and ready for use;
     *         <tt>false</tt> otherwise
     * 
     * @see #initialize
     */
    public boolean isInitialized()
    {
        return _initialized;
    }




    //********************************************************************************************
    //***** Inter-document services **************************************************************
    //********************************************************************************************

    /**
     * Indicates whether the engine can load documents of that mime type. Returns <tt>true</tt>
     * only for the mime type <tt>multipart/mixed</tt>.
     * 
     * @param mimeType
     *            a mime type string, such as "application/tiff"
     * 
     * @return <tt>true</tt>, the engine can load the mime type; <tt>false</tt>, the engine
     *         cannot
     */
    public boolean canLoadDocument( String mimeType )
    {
        // Exact, case-sensitive match. A null mimeType throws NullPointerException.
        if (mimeType.equals("multipart/mixed")) {
            return true;
        }
        return false;
    }



    /**
     * Loads a multipart mixed document. Throws an IOException if a problem occurs while reading
     * the data. Only the first part is loaded here; the remaining parts are loaded on demand. The
     * document-level annotations are kept so they can be distributed to the parts as they load.
     * 
     * @param partStream
     *            first part given here, with input stream of data
     * @param nParts
     *            number of parts in the document
     * @param partMimeType
     *            mime type of the first part
     * @param documentMimeType
     *            the mime-type of the document; doesn't determine the particular engine for its
     *            parts, just the document. For example "multipart/mixed".
     * @param annotations
     *            an InputStream of the combined annotations for the entire document (null for
     *            none)
     * @param supportingFiles
     *            InputStream of resources
     * 
     * @return an engine-specific object representing the loaded document
     * 
     * @exception java.io.IOException
     *                if a problem occurs while reading the data
     */
    public Object loadDocument( InputStream partStream, int nParts, String partMimeType, String documentMimeType,
            InputStream annotations, InputStream supportingFiles ) throws java.io.IOException
    {
        EngineDocument document = new EngineDocument();
        document.mimeType = documentMimeType;
        // nParts fixes the array size. Parts after index 0 stay null until loadPage or
        // loadAllParts reaches them.
        document.parts = new EnginePart[nParts];

        // Read the annotations
        if (annotations != null)
        {
            // The annotations are parsed before the first part loads because loadPart cuts each
            // part's annotations out of this set. A parse failure is wrapped with its cause kept.
            try
            {
                document.annotationSet = annotationServices.loadAnnotationSet (annotations, "application/vnd.ibm.modcap", 1400, 1, 0);
            }
            catch (Exception e){
                throw new CMBDocumentEngineException("A problem occured parsing the annotations", e);
            }
        }

        // Load the given part
        loadPart(document, 0, partStream, partMimeType, supportingFiles);
        
        // Set the annotation position information
        if (document.annotationSet != null) {
            // Set only after part 0 has loaded, because getAnnotationPosition asks part 0's
            // subengine.
            document.annotationSet.setAnnotationPosition ( getAnnotationPosition (document) );
            System.out.println (getAnnotationPosition (document));
        }

        return document;
    } // End loadDocument()



    /**
     * This helper method finds the subengine that supports a given mime type.
     * 
     * @return the subengine that supports a given mime type
     */
    private CMBDocumentEngine getEngineForPart( String partMimeType )
    {
        // Subengines are asked in SUBENGINES order and the first one that accepts wins. A general
        // engine listed early therefore hides more specific ones listed after it.
        for (int i = 0; i < _subengines.length; i++)
        {
            if (_subengines[i].canLoadDocument(partMimeType)){
                // Overwritten each time this subengine is chosen, so it holds only the most recent
                // mime type.
                _subEnginesMimeTypes[i] = partMimeType;
                return _subengines[i];
            }
        }
        // With no match the whole part load fails, and nothing is added to the document.
        throw new CMBDocumentEngineException("Part of mimetype " + partMimeType + " cannot be loaded by any subengine");
    }



    /**
     * This helper method loads the part, creates objects for it, and annotates the document with
     * these objects.
     * 
     */
    private void loadPart( EngineDocument document, int partNumber, InputStream partStream, String partMimeType,
            InputStream supportingFiles ) throws IOException
    {
        final String methodName = "loadPart";
        
        // Create an EnginePart object to keep track of the subengine internals
        // and other details like the part number, etc.
        EnginePart part = new EnginePart();
        part.document = document;
        part.mimeType = partMimeType;
        part.partNumber = partNumber;
        // The subengine is chosen from the partMimeType argument, before any callback lookup below
        // replaces that value.
        part.subengine = getEngineForPart(partMimeType);

        // Get the page number the part starts on
        if (partNumber == 0){
            part.firstPageNumber = 1;
        }
        else {
            // Reads the previous part, so that part must already be loaded; callers load parts in
            // ascending order. For example, if the previous part starts at page 4 and has 5 pages,
            // this part starts at page 9.
            part.firstPageNumber = document.parts[partNumber-1].firstPageNumber +
            document.parts[partNumber-1].subengine.getNumberOfPages(document.parts[partNumber-1].subengineDocument);
        }
        
        // If the PART paramater is null, use the callback method
        // to get an InputStream for the part
        if (partStream == null){
            // With a null stream, the part and its mime type come from the application. The
            // returned type replaces partMimeType for the subengine call.
            StringBuffer partMimeTypeBuf = new StringBuffer();
            partStream = _callbacks.getPart(document, partNumber, partMimeTypeBuf);
            partMimeType = partMimeTypeBuf.toString();
        }

        // Build the part's annotations from the document's annotations
        InputStream subAnnotationStream = null;
        // Each part gets its own annotation set, with page numbers made relative to the part.
        if (document.annotationSet != null) {
            try {
                CMBAnnotationSet subAnnotationSet = annotationServices.loadAnnotationSet (null, "application/vnd.ibm.modcap", 1400, 1, 0);

                // Lookup the annotations for the required pages, add to new set.
                // Adjust the page numbers for the new set
                for (int i = 0; i < document.annotationSet.getAnnotationCount(); i++) {
                    CMBPageAnnotation docAnnotation = document.annotationSet.getAnnotationAt (i);
                    // Only the lower bound is checked. An annotation on page 6 with
                    // firstPageNumber 4 becomes page 3, and annotations on pages after this part
                    // are copied too, numbered past the part's last page.
                    if (docAnnotation.getPageNumber() >= part.firstPageNumber){
                        // Cloned so that renumbering does not change the document-wide set.
                        CMBPageAnnotation annotation = (CMBPageAnnotation) docAnnotation.clone();
                        annotation.setPageNumber(annotation.getPageNumber() - part.firstPageNumber + 1);
                        subAnnotationSet.addAnnotation(annotation);
                    }
                }
                
                // The subengine takes annotations as a stream, so the set is written to bytes and
                // read back.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();        
                subAnnotationSet.write (outputStream); 
                outputStream.close();
                subAnnotationStream = new ByteArrayInputStream(outputStream.toByteArray());
            }
            catch (Exception e){
                // An annotation failure does not stop the part from loading. The stream stays
                // null, so the part loads without annotations.
                ViewerLogger.logError(this, methodName, e);
            }    
        }
        
        // Call the subengine to load the document part
        part.subengineDocument = part.subengine.loadDocument(partStream, 1, partMimeType, partMimeType,
                subAnnotationStream, supportingFiles);

        // Put mapping in hash table so the subengine callbacks
        // can find the part for a subengine document later
        _subengineDocumentToPartMap.put(part.subengineDocument, part);

        // Store the part in array of parts for the document
        document.parts[partNumber] = part;
    } // End loadPart



    /**
     * Frees the resources held by a document of the type that this engine processes (i.e. this
     * document engine).
     * 
     * @param hDocument
     *            an engine-specific object representing the document to drop; this must be an
     *            Object returned by this engine's loadDocument method
     * 
     * @see #loadDocument
     */
    public void dropDocument( Object hDocument )
    {
        // Only loaded parts are dropped. Each slot is cleared and its map entry removed, so a
        // second call finds nothing left to drop.
        EngineDocument document = (EngineDocument) hDocument;

        for (int i = 0; i < document.parts.length; i++){
            if (document.parts[i] != null){
                document.parts[i].subengine.dropDocument(document.parts[i].subengineDocument);
                _subengineDocumentToPartMap.remove(document.parts[i].subengineDocument);
                document.parts[i] = null;
            }
        }
    } // End dropDocument




    //********************************************************************************************
    //***** Document writing/export services *****************************************************
    //********************************************************************************************

    /**
     * Indicates whether the engine can write the document from a format to a format. This engine
     * never can.
     * 
     * @param sourceMimeType
     *            the mime type representing the format of the document to write
     * @param destMimeType
     *            the mime type representing the desired output format
     * 
     * @return always <tt>false</tt>
     */
    public boolean canWriteDocument(String sourceMimeType, String destMimeType)
    {
        return false;
    }




    //********************************************************************************************
    //***** Page services ************************************************************************
    //********************************************************************************************

    /**
     * Indicates whether the engine can paginate a document of this mime type
     * 
     * @param mimeType
     *            a mime type string, such as "application/tiff"
     * 
     * @return <tt>true</tt>, the engine can paginate documents of the mime type;
     *         <tt>false</tt>, the engine cannot
     * 
     * @see #getNumberOfPages
     */
    public boolean canPaginate(String mimeType)
    {
        // Always true, whatever the mime type; the actual paging is done by the subengines.
        return true;
    }

    /**
     * Gets the number of pages in the document, loading all parts first.
     * 
     * @param hDocument
     *            an engine-specific object representing the document to process
     * 
     * @return the number of pages in the document
     * 
     * @exception java.io.IOException
     *                if a problem occured getting the number of pages
     * 
     * @see #canPaginate
     */
    public int getNumberOfPages(Object hDocument) throws IOException
    {
        EngineDocument document = (EngineDocument) hDocument;
        // Every part must be loaded to count pages, so the first call may read all parts. A
        // document with zero parts gives 0.
        loadAllParts(document);

        int pageCount = 0;
        for (int i = 0; i < document.parts.length; i++){
            pageCount += document.parts[i].subengine.getNumberOfPages(document.parts[i].subengineDocument);
        }

        return pageCount;
    }

    /**
     * Returns a page handle to the document page specified. The pages are numbered from one.
     * 
     * @param hDocument
     *            an engine-specific object representing the document to process
     * @param pageNumber
     *            the number of the page to load (numbered from one)
     * 
     * @return an engine-specific object representing the page
     * 
     * @exception java.io.IOException
     *                if a problem occurs while loading the page; see the message for details
     * 
     * @see #dropPage
     * @see #canPaginate
     */
    public Object loadPage(Object hDocument, int pageNumber) throws IOException
    {
        EngineDocument document = (EngineDocument) hDocument;

        // Find the part containing the page
        EnginePart part = null;

        int pageCount = 0;
        // Parts are walked and loaded in ascending order, which loadPart needs to compute
        // firstPageNumber. The walk stops at the part that holds the page, so later parts stay
        // unloaded.
        for (int i = 0; part == null && i < document.parts.length; i++){
            if (document.parts[i] == null) {
                StringBuffer partMimeType = new StringBuffer();
                loadPart(document, i, _callbacks.getPart(document, i, partMimeType), partMimeType.toString(),
                        _callbacks.getResources(document));
            }
            int partPageCount = document.parts[i].subengine.getNumberOfPages(document.parts[i].subengineDocument);
            // pageCount holds the pages of earlier parts. Example: with parts of 3 and 5 pages and
            // page 6 requested, part 0 fails (3 < 6) and pageCount becomes 3. Part 1 then matches
            // (8 >= 6), and its subengine gets page 3.
            if (partPageCount + pageCount >= pageNumber) {
                part = document.parts[i];
            }
            else{
                pageCount += partPageCount;
            }
        }

        // Load and return the page from the subengines
        EnginePage page = new EnginePage();
        page.document = document;
        page.originalPageNumber = pageNumber;
        // pageNumber must lie between 1 and the total page count. Past the total, part is still
        // null when the loop ends.
        page.part = part;
        page.partPageNumber = pageNumber - pageCount;
        page.subenginePage = part.subengine.loadPage(part.subengineDocument, page.partPageNumber);

        return page;
    } // End loadPage()

    /**
     * Frees the resources held by a document page.
     * 
     * @param hPage
     *            an engine-specific object representing the page to drop; this must be an Object
     *            returned by this engine's loadPage method
     * 
     * @see #loadPage
     */
    public void dropPage(Object hPage)
    {
        EnginePage page = (EnginePage) hPage;
        // Only the subengine page is released; the part and the document stay loaded.
        page.part.subengine.dropPage(page.subenginePage);
    }

    /**
     * Gets the width of the page, in inches.
     * 
     * @param hPage
     *            an engine-specific object representing the page to process
     * 
     * @return the width, in inches
     */
    public double getPageWidth(Object hPage)
    {
        EnginePage page = (EnginePage) hPage;
        CMBDocumentEngine subEngine = page.part.subengine;
        double width = subEngine.getPageWidth(page.subenginePage);

        // MSTECH and INSO return the image size info in pixels so need to convert to inches here
        if (subEngine.getClass().getName().equals("com.ibm.mm.viewer.mstech.CMBMSTechDocumentEngine")
                || subEngine.getClass().getName().equals("com.ibm.mm.viewer.inso.CMBMSTechInsoEngine")) {
            // Pixels divided by pixels per inch gives inches, for example 2550 / 300 = 8.5. The
            // check compares exact class names, so subclasses of those engines are not converted.
            width = (width / getPageXResolution(hPage));
        }
        
        return width;
    }

    /**
     * Gets the height of the page, in inches.
     * 
     * @param hPage
     *            an engine-specific object representing the page to process
     * 
     * @return the height, in inches
     */
    public double getPageHeight(Object hPage)
    {
        EnginePage page = (EnginePage) hPage;
        CMBDocumentEngine subEngine = page.part.subengine;
        double height = subEngine.getPageHeight(page.subenginePage);
        
        // MSTECH and INSO return the image size info in pixels so need to convert to inches here
        if (subEngine.getClass().getName().equals("com.ibm.mm.viewer.mstech.CMBMSTechDocumentEngine")
                || subEngine.getClass().getName().equals("com.ibm.mm.viewer.inso.CMBMSTechInsoEngine")) {
            // Same conversion as in getPageWidth, using the vertical resolution.
            height = (height / getPageYResolution(hPage));
        }
        
        return height;
    }

    /**
     * Gets the minimum scaling factor allowed by this engine for the page.
     * 
     * @param hPage
     *            an engine-specific object representing the page to process
     * @param destMimeType
     *            the desired output mime-type for the page
     * 
     * @return a scalar that, if multiplied by the height and width of the page (after rotation),
     *         will result in the smallest image pixel size acceptible to this engine 
     * 
     * @see #getPageMaxScale
     */
    public double getPageMinScale(Object hPage, String destMimeType)
    {
        EnginePage page = (EnginePage) hPage;
        return page.part.subengine.getPageMinScale(page.subenginePage, destMimeType);
    }

    /**
     * Gets the maximum scaling factor allowed by this engine for the page.
     * 
     * @param hPage
     *            an engine-specific object representing the page to process
     * @param destMimeType
     *            the desired output mime-type for the page
     * 
     * @return a scalar that, if multiplied by the height and width of the page (after rotation),
     *         will result in the largest image pixel size acceptible to this engine 
     * 
     * @see #getPageMinScale
     */
    public double getPageMaxScale(Object hPage, String destMimeType)
    {
        EnginePage page = (EnginePage) hPage;
        return page.part.subengine.getPageMaxScale(page.subenginePage, destMimeType);  
    }


    /**
     * Returns the annotation position reported by the subengine of the first part.
     */
    public int getAnnotationPosition (Object hDocument)
    {
        EngineDocument document = (EngineDocument) hDocument;
        // loadDocument always loads part 0, so this works even when no other part has been loaded.
        return document.parts[0].subengine.getAnnotationPosition (document.parts[0].subengineDocument);
    }


    /**
     * Gets the horizontal resolution of the page image.
     * 
     * @param hPage
     *            an engine-specific object representing the page to process
     * 
     * @return the number of pixels per inch in the horizontal direction
     * 
     * @see #getPageYResolution
     */
    public int getPageXResolution(Object hPage)
    {
        EnginePage page = (EnginePage) hPage;
        return page.part.subengine.getPageXResolution(page.subenginePage);
    }

    /**
     * Gets the vertical resolution of the page image.
     * 
     * @param hPage
     *            an engine-specific object representing the page to process
     * 
     * @return the number of pixels per inch in the vertical direction
     * 
     * @see #getPageXResolution
     */
    public int getPageYResolution(Object hPage)
    {
        EnginePage page = (EnginePage) hPage;
        return page.part.subengine.getPageYResolution(page.subenginePage);
    }
    
    /**
     * Returns whether all parts of this document can be rotated for the destination mime type.
     * 
     * @param hDocument
     *            an engine-specific object representing the document to process
     * @param destMimeType
     *            the output mime type
     * 
     * @return <tt>true</tt> if every part can be rotated, <tt>false</tt> otherwise. 
     */
    public boolean canRotate(Object hDocument, String destMimeType)
    {
        EngineDocument document = (EngineDocument) hDocument;
        
        try {
            // Every part must be loaded before its subengine can be asked. An IOException becomes
            // an unchecked exception that carries only the class name and the message.
            loadAllParts(document);
        }
        catch (IOException e){
            throw new CMBDocumentEngineException("Exception in subengine: " + e.getClass().getName() + ": " + e.getMessage());
        }
        

        // True only if every part's subengine agrees. A document with no parts gives true.
        for (int i = 0; i < document.parts.length; i++){
            if (!document.parts[i].subengine.canRotate(document.parts[i].subengineDocument, destMimeType)){
                return false;    
            }
        }
        
        return true;
    }
    
    /**
     * Returns whether all parts of this document can be contrast/brightness-enhanced for the
     * destination mime type.
     * 
     * @param hDocument
     *            an engine-specific object representing the document to process
     * @param destMimeType
     *            the output mime type
     * 
     * @return <tt>true</tt> if every part can be enhanced, <tt>false</tt> otherwise.
     * 
     * @see #canInvert
     * @see #canRotate
     * @see #canProvidePageImage
     * @see #getPageImage
     * @see #canWritePage
     * @see #writePage
     */
    public boolean canEnhance(Object hDocument, String destMimeType)
    {
        EngineDocument document = (EngineDocument) hDocument;
        
        try {
            // Same loading and every-part rule as canRotate.
            loadAllParts(document);
        }
        catch (IOException e){
            throw new CMBDocumentEngineException("Exception in subengine: " + e.getClass().getName() + ": " + e.getMessage());
        }       
        
        for (int i = 0; i < document.parts.length; i++){
            if (!document.parts[i].subengine.canEnhance(document.parts[i].subengineDocument, destMimeType)){
                    return false;    
            }
        }
        
        return true;
    }
    
    /**
     * Returns whether all parts of this document can be inverted for the destination mime type.
     * 
     * @param hDocument
     *            an engine-specific object representing the document to process
     * @param destMimeType
     *            the output mime type
     * 
     * @return <tt>true</tt> if every part can be inverted, <tt>false</tt> otherwise.
     * 
     * @see #canEnhance
     * @see #canRotate
     * @see #canProvidePageImage
     * @see #getPageImage
     * @see #canWritePage
     * @see #writePage
     */
    public boolean canInvert(Object hDocument, String destMimeType)
    {
        EngineDocument document = (EngineDocument) hDocument;
        
        try {
            // Same loading and every-part rule as canRotate.
            loadAllParts(document);
        }
        catch (IOException e){
            throw new CMBDocumentEngineException("Exception in subengine: " + e.getClass().getName() + ": " + e.getMessage());
        }
            
        for (int i = 0; i < document.parts.length; i++){
            if (!document.parts[i].subengine.canInvert(document.parts[i].subengineDocument, destMimeType)){
                    return false;    
            }
        }
        
        return true;
    }
    
    /**
     * Returns whether this document can render annotations for the destination mime type.
     * 
     * @param hDocument
     *            an engine-specific object representing the document to process
     * @param destMimeType
     *            the output mime type
     * 
     * @return always <tt>false</tt>
     */
    public boolean canShowAnnotations(Object hDocument, String destMimeType)
    {
        // Always false, whatever the subengines support.
        return false;     
    }

    /**
     * Indicates whether the engine can write the page to a stream, given as a mime type string.
     * The question is passed on to the subengine of the page's part.
     * 
     * @param hPage
     *            an engine-specific object representing the page to process
     * @param destMimeType
     *            the output mime type
     * 
     * @return <tt>true</tt> if the engine can write pages in the given mime type;
     *         <tt>false</tt> if it can't
     * 
     * @see #canWriteDocument
     * @see #writePage
     */
    public boolean canWritePage(Object hPage, String destMimeType)
    {
        EnginePage page = (EnginePage) hPage;
        return page.part.subengine.canWritePage(page.subenginePage, destMimeType);    
    } 
    
    /**
     * Indicates whether pages of a particular sourceMimeType can be written to a particular
     * destMimeType.
     * 
     * @param srcMimeType
     *          the source input format.
     * 
     * @param destMimeType
     *          the desired output format.
     *          
     * @return <tt>true</tt> if the output format is gif, jpeg or png; <tt>false</tt> otherwise.
     */
    public boolean canWritePage (String srcMimeType, String destMimeType)
    {
        // Decided by destMimeType alone; srcMimeType is not looked at. Matching is exact and
        // case-sensitive.
        if (destMimeType.equals("image/gif") || destMimeType.equals("image/jpeg") || destMimeType.equals("image/png")) {
            return true;
        } 
    
        return false;
    }

    /**
     * Writes a page to the given OutputStream in the desired format, given as a mime type string.
     * The work is done by the subengine of the page's part.
     * 
     * @param hPage
     *            an engine-specific object representing the page to process
     * @param rotation
     *            the rotation of the image, in degrees clockwise
     * @param scale
     *            a scalar that, if multiplied by the height and width of the page (before
     *            rotation), will determine the ideal image pixel size of the output image
     * @param enhance
     *            a boolean value that indicates whether the contrast of the image should be
     *            corrected as the output is created
     * @param invert
     *            a boolean value that indicates whether black and white pixel values should be
     *            swapped (the image should negated) as the output is created
     * @param withAnnotations
     *            a boolean value that indicates whether annotations on the page should be
     *            included in the output image
     * @param output
     *            the Stream to send the image output to
     * @param destMimeType
     *            the output mime type
     * 
     * @exception java.io.IOException
     *                if a problem occurs while reading or writing the document
     * 
     * @see #canWritePage(String, String)
     * @see #canWritePage(Object, String)
     * @see #canWriteDocument
     * @see #canEnhance
     * @see #canInvert
     * @see #canRotate
     * @see #canShowAnnotations
     */
    public void writePage( Object hPage, int rotation, double scale, boolean enhance, boolean invert, boolean withAnnotations,
            OutputStream output, String destMimeType ) throws IOException
    {
        EnginePage page = (EnginePage) hPage;
        page.part.subengine.writePage(page.subenginePage, rotation, scale, enhance, invert, withAnnotations, output, destMimeType);
    }




    //********************************************************************************************
    //***** Document modification/creation services *********************************************
    //********************************************************************************************

    /**
     * Indicates whether the engine can write a document distilled from page objects. This engine
     * never can.
     * 
     * @param sourceMimeType
     *            the source mime type
     * @param destMimeType
     *            the output mime type
     * 
     * @return always <tt>false</tt>
     * 
     * @see #canWriteDocument
     * @see #canWritePage
     */
    public boolean canWriteDocumentFromPages( String sourceMimeType, String destMimeType )
    {
        return false;    
    } 




    //********************************************************************************************
    //***** Image services ***********************************************************************
    //********************************************************************************************

    /**
     * Indicates whether the engine is responsible for getting a page image of the given mime type,
     * as opposed to a higher-level process supplying it.
     * 
     * @param destMimeType
     *            the output mime type
     * 
     * @return always <tt>true</tt>
     * 
     * @see #canWritePage
     * @see #canEnhance
     * @see #canInvert
     * @see #getPageImage
     * @see #writePage
     */
    public boolean canProvidePageImage(String destMimeType)
    {
        return true;
    }

    /**
     * Produce a Image representation of the given document page.
     * 
     * @param hPage
     *            an engine-specific object representing the page to process
     * @param rotation
     *            the rotation of the image, in degrees clockwise
     * @param scale
     *            a scalar that, if multiplied by the height and width of the page (before
     *            rotation), will determine the ideal image pixel size of the output image
     * @param enhance
     *            a boolean value that indicates whether the contrast of the image should be
     *            corrected as the output is created
     * @param invert
     *            a boolean value that indicates whether black and white pixel values should be
     *            swapped (the image should negated) as the output is created
     * @param annotations
     *            a boolean value that indicates whether annotations on the page should be included
     *            in the output image
     * 
     * @return a java.awt.Image representation of the given document page
     * 
     * @see #canProvidePageImage
     */
    public Image getPageImage( Object hPage, int rotation, double scale, boolean enhance, boolean invert, boolean annotations )
    {
        EnginePage page = (EnginePage) hPage;
        Image image = page.part.subengine.getPageImage(page.subenginePage, rotation, scale, enhance, invert, annotations);
        return image;        
    }




    //********************************************************************************************
    //********************************************************************************************
    //***** Internal helper methods **************************************************************
    //********************************************************************************************
    //********************************************************************************************

    private void loadAllParts( EngineDocument document ) throws IOException
    {
        // Parts are loaded in ascending order, so each part's predecessor is loaded before
        // loadPart reads its page count. Parts that are already loaded are skipped.
        for (int i = 0; i < document.parts.length; i++){
            if (document.parts[i] == null){
                StringBuffer partMimeType = new StringBuffer();
                // Resources are fetched from the application again for each part.
                loadPart(document, i, _callbacks.getPart(document, i, partMimeType), partMimeType.toString(),
                        _callbacks.getResources(document));
            }
        }
    }

}
