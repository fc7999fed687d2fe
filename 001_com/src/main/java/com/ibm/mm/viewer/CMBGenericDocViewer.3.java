package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationCreatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationDeletedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;
import com.ibm.mm.viewer.annotation.CMBAnnotationMovedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationPropertiesUpdatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationReorderedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationResizedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationSelectedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;
import java.awt.Cursor;
import java.awt.datatransfer.ClipboardOwner;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/** 
 *  A generic document viewer bean supporting multiple named annotations
 *  and any document type that has a loadable engine.
 *
 */
public class CMBGenericDocViewer extends JPanel 
				 implements ChangeListener,  CMBAnnotationCreatedListener,
                                            CMBAnnotationDeletedListener,
                                            CMBAnnotationPropertiesUpdatedListener,
                                            CMBAnnotationReorderedListener,
                                            CMBAnnotationMovedListener,
                                            CMBAnnotationResizedListener,
                                            CMBAnnotationSelectedListener, 
                                            CMBDocStateChangedListener,
                                            CMBGenericDocStateChangedListener,
                                            ClipboardOwner,
                                            CMBViewerConstants {

	private Vector activeViewers = null;
	
	
    private CMBStreamingDocServices docServices = null;
    private CMBAnnotationServices annoServices = null;
    

    private ArrayList docSaveListeners = new ArrayList();
    private Vector docClosedListeners = new Vector();
    private Vector docHelpListeners = new Vector();

    private boolean selectInShow = true;


    private Properties configProperties = new Properties();


    private boolean pageManipulationEnabled = false;
    

  

    private PExportDocumentDialog exportDialog = null;
    
    private JDialog dialogDisplayed = null;
    
        
    PViewerLayout currentLayout;
    
    /**
     * Adds a listener that is told when a document is closed.
     */
    public void addDocClosedListener( CMBGenericDocClosedListener l ) {
        docClosedListeners.addElement( l );
    }

    public void removeDocClosedListener( CMBGenericDocClosedListener l ) {
        docClosedListeners.removeElement( l );
    }

    public void fireCMBDocClosedEvent( CMBDocument doc ) {
        CMBGenericDocClosedEvent e = new CMBGenericDocClosedEvent( this, doc );
        // Listeners are called in the order they were added, on the calling thread, before this
        // method returns.
        for (int i=0; i < docClosedListeners.size(); i++) {
            CMBGenericDocClosedListener l = 
                (CMBGenericDocClosedListener)docClosedListeners.elementAt(i);
            l.genericDocClosed( e );
        }
        
    }
    /**
     * Adds a listener that is told when the user asks for help.
     */

    public void addDocHelpListener( CMBGenericDocHelpListener l ) {
        docHelpListeners.addElement( l );
        
        // The tool states are refreshed now that a help listener is present.
        updateToolStates();
    }

    public void removeDocHelpListener( CMBGenericDocHelpListener l ) {
        docHelpListeners.removeElement( l );
    }

    public void fireCMBDocHelpEvent() {
        CMBGenericDocHelpEvent e = new CMBGenericDocHelpEvent( this ); 
        // Every help listener gets the same event instance.
        for (int i=0; i < docHelpListeners.size(); i++) {
            CMBGenericDocHelpListener l = 
                (CMBGenericDocHelpListener)docHelpListeners.elementAt(i);
            l.onHelp( e );
        }
        
    }
    
    
    
    /**
     * Holds the arguments of one registerKeyboardAction call so they can be applied again to a new
     * layout.
     */
    private class RegisteredKeyboardAction {
    	Action action;
    	KeyStroke keystroke;
    	int inputMapID;
    }
    
    private ArrayList registeredKeyboardActions = new ArrayList();
    
    /**
     * Registers a keyboard action with this viewer and the current layout,
     * and remembers it so it can be registered again later.
     * 
     * @param a the action; its command key or else its name is used as key
     * @param k the keystroke
     * @param inputMapID the input map to use
     */
    public void registerKeyboardAction( Action a, KeyStroke k,int inputMapID  ) {
    	
    	// The action command is the key in the action map. The action's name is used when the
    	// command is missing or empty.
    	String aCommand=  (String)a.getValue(Action.ACTION_COMMAND_KEY);
    	if (aCommand == null || aCommand.equals("")) {
    		aCommand =  (String)a.getValue(Action.NAME);
    		
    		// An action with neither a command nor a name is neither registered nor remembered.
    		if (aCommand == null || aCommand.equals(""))
    			return;
    	}
    	
    	
    	// The panel's own maps are filled once here. Only the layout needs registering again
    	// later.
    	getInputMap(inputMapID).put( k, aCommand);
    	getActionMap().put( aCommand, a );
    	
    	// currentLayout must be set before any keyboard action is registered.
    	currentLayout.registerKeyboardAction(a, k, inputMapID);
    	
    	RegisteredKeyboardAction registeredKeyboardAction = new RegisteredKeyboardAction();
    	
    	registeredKeyboardAction.action = a;
    	registeredKeyboardAction.keystroke = k;
    	registeredKeyboardAction.inputMapID = inputMapID;
    	
    	// Registering the same action twice stores two entries, and both are applied again on
    	// every re-registration.
    	registeredKeyboardActions.add(registeredKeyboardAction);
    	
    }
    
    /**
     * Registers the remembered keyboard actions again with the current layout.
     */
    void reregisterKeyboardActions() {
    	// The actions are applied in the order they were registered, so a later one with the same
    	// keystroke ends up on top in the current layout.
    	for (int i = 0; i < registeredKeyboardActions.size(); i++) {
    		RegisteredKeyboardAction registeredKeyboardAction = 
    			(RegisteredKeyboardAction) registeredKeyboardActions.get(i);
    		
        	currentLayout.registerKeyboardAction(
        			registeredKeyboardAction.action, 
        			registeredKeyboardAction.keystroke, 
        			registeredKeyboardAction.inputMapID);
    	}
    }
    
    /**
     * Load the stream(s) paginated document engine. 
     * The content of the inputStream will be loaded and parsed.
     * The implementation is document type specific, but the
     * documents that are recognized are those for which a 
     * CMBDocEngine can be found.
     * 
     * @param firstPart a valid InputStream
     * @param numberOfParts the number of document parts
     * @param docMimeType a mime type string.  
     * @param firstPartMimeType the mime type of the first part
     * @param annoStream a source of annotation data.  Can be null.
     * @param resources a source of resources
     * @return the document, or null when no document services are set
     */
    public synchronized CMBDocument loadDocument( InputStream firstPart, 
                                                  int numberOfParts,
                                                  String docMimeType, 
                                                  String firstPartMimeType,
                                                  InputStream annoStream,
                                                  InputStream resources ) 
        throws IOException,ClassNotFoundException, 
               IllegalAccessException,InstantiationException {
        
        
        // Without document services, a message is printed to standard output and null is returned
        // instead of an exception.
        if (docServices == null) {
            System.out.println(
                PViewerUtilities.getMessage("DocumentViewer.docservicesNotSet"));
            return null;
        }
        
        CMBDocument d = docServices.loadDocument( firstPart,
                                                  numberOfParts,
                                                  docMimeType,
                                                  firstPartMimeType,
                                                  annoStream,
                                                  resources);
       
        return d;
    }

    /**
     * Load an annotation set into this viewer.  The annotation set will
     * be of an appropriate engine type and bound to a CMBDocument.
     *
     * @param annotationStream the raw annotation data
     * @param annotationMimeType one of the supported mimetypes for annotations.
     * @param annotationPosition the position in the array of annotation sets 
     * held in the annotationStream.
     * @param numberOfParts the total number of annotation sets in the 
     * annotationStream.
     * @param partNumber the partNumber of the part we are loading.
     */
    public synchronized CMBAnnotationSet loadAnnotations(
                                                    InputStream annotationStream,
                                                    String annotationMimeType,
                                                    int annotationPosition,
                                                    int numberOfParts,
                                                    int partNumber) 
        throws ClassNotFoundException, IllegalAccessException,
               InstantiationException, CMBAnnotationEngineException {
        
        // Without annotation services, a message is printed and null is returned.
        if (annoServices == null) {
            System.out.println(PViewerUtilities.getMessage("DocumentViewer.annoservicesNotSet"));
            return null;
        }
    
        CMBAnnotationSet s = annoServices.loadAnnotationSet( annotationStream,
            											  annotationMimeType,
            											  annotationPosition,
            											  numberOfParts,
            											  partNumber);
        
  
        return s;
    }
    
    /**
     * Marks the related information of a document as modified or not.
     *
     * @param doc
     * @param value
     */
    public void setRelatedInfoModified( CMBDocument doc, boolean value  ) {
        // The document must have a viewer in this panel.
        PSingleDocViewer pageViewer = getViewer( doc );
        pageViewer.getDocModel().setRelatedInfoModified(value);
        updateToolStates();
    }
    

    
    /**
     * Indicates whether document related information has changed since document load or save
     * @return true if modified
     */
    public boolean canSave() {
        
        //No save operation for pages until a document has been displayed
        if ((getSelectedModel()!=null) && (getSelectedModel().getCurrentPageNumber() <= 0))
            return false;
        
        if (getSelectedDocument()!= null && getSelectedDocument().isModified() )
            return true;
        else if (getSelectedAnnotationSet() != null && getSelectedAnnotationSet().isDirty() )
            return true;
        else if (getSelectedModel()!= null &&  getSelectedModel().isRelatedInfoModified())
            return true;
            
        return false;
    }
    
    /**
     * Save both the document and annotation set for the selected document viewer. 
     */
    public void save( ) {
        
        // A pending pen annotation is committed first, so it is part of the set when that set is
        // checked and saved.
        if ( (annoServices != null)) {
           	annoServices.commitPen();
        }
        
        save(getSelectedDocument(), getSelectedAnnotationSet());
    }
  
    /**
     * Saves the given document and annotation set, through the save listeners
     * when there are any, otherwise only a dirty annotation set is saved.
     */
    private void save( CMBDocument d, CMBAnnotationSet annoSet  ) {
        String methodName = "save";
        // When save listeners exist, they receive the event and do all the saving. Without
        // listeners, only a dirty annotation set is saved here, and the document itself is not
        // written.
        if (docSaveListeners.size() > 0 ) {
            fireCMBDocSaveEvent( d, annoSet, d.isNew() );
        }
        else {
            if (annoSet != null && annoSet.isDirty()) {
                try {
                    annoServices.saveAnnotationSet( annoSet );
                    // The dirty flag is only cleared after a successful save. A failure is logged
                    // and leaves the set dirty.
                    annoSet.setDirty( false );                    
                } catch (CMBAnnotationEngineException aee) {
                	ViewerLogger.logError(this, methodName, aee);
                }
            }
        }
    }
    
    /**
     * Save all open documents that have been modified. 
     */
    public void saveAll( ) {
        
        if (annoServices != null) {
        	annoServices.commitPen();
        }

        // toArray takes a snapshot, so the loop runs over the viewers open at the start, whatever
        // happens to activeViewers during the save.
        Object[] pageViewers = activeViewers.toArray();
        for (int i=0; i < pageViewers.length; i++) {
            PSingleDocViewer pv = (PSingleDocViewer)pageViewers[i];
            PDocModel dm = pv.getDocModel();
            CMBDocument d = dm.getDocument();            
            CMBAnnotationSet annoSet = dm.getAnnotationSet();            
            // A document is saved if its content, its annotations or its related information
            // changed.
            if (d.isModified() || 
                ((annoSet != null) && annoSet.isDirty()) || 
                dm.isRelatedInfoModified()) {
                save(d, annoSet);
            }
        }
    }
    
    /**
     * Saves the selected document as a new document.
     */
    public void saveAsNew( ) {
       
        if (annoServices != null) {
        	annoServices.commitPen();
        }
        // The save event always reports the document as new here, whatever d.isNew() says.
        fireCMBDocSaveEvent( getSelectedDocument(), getSelectedAnnotationSet(), true );
    }
    
    /**
     * Saves the current annotation set for the selected document. 
     */
    public synchronized void saveAnnotations()  {
        String methodName = "saveAnnotations";
        if (annoServices == null)
            return;
        
        try {
            
            //Ensure that a pending pen annotation is also saved
			annoServices.commitPen();
			
            // updateToolStates only runs after a successful save. On failure the error is only
            // logged.
            annoServices.saveAnnotationSet( getSelectedAnnotationSet() );
            if (getSelectedAnnotationSet() != null)
                getSelectedAnnotationSet().setDirty( false );
            
            updateToolStates();
        } catch ( CMBAnnotationEngineException aee) {
          	ViewerLogger.logError(this, methodName, aee);
 
        }
    }
    /**
     * Saves the current annotation for every document. 
     */
    public synchronized void saveAllAnnotations()  {
        String methodName = "saveAllAnnotations";
        if (annoServices == null)
            return;
        
        try {
            // The loop works on a snapshot of the open viewers.
            Object[] pageViewers = activeViewers.toArray();
            for (int i=0; i < pageViewers.length; i++) {
                PSingleDocViewer pv = (PSingleDocViewer)pageViewers[i];
                CMBAnnotationSet annoSet = pv.getDocModel().getAnnotationSet();
                if ((annoSet!=null) && (annoSet.isDirty())) {
                    // The first failed save ends the loop. Sets saved before it are marked clean,
                    // and the rest stay dirty.
                    annoServices.saveAnnotationSet( annoSet );
                    annoSet.setDirty( false );
                }
            }

        } catch (  CMBAnnotationEngineException aee) {
           	ViewerLogger.logError(this, methodName, aee);
        }
    }
    
    /**
     * Indicates whether the selected document can be exported.
     * @return whether the selected model allows export
     */
    public boolean canExport() {
        
        //No export operation without a selected document
        if (getSelectedModel() == null)
            return false;
        
        // Whether export is possible is left to the selected model.
        return (getSelectedModel()).canExport();
    }
    
    /**
     * Exports the document.
     * 
     * @param exportDocOutputStream
     * @param withAnnotations
     * @param reduceColors
     * @param destMimetype
     */
    public void exportDocument(
            OutputStream exportDocOutputStream,
            boolean withAnnotations,
            boolean reduceColors,
            String destMimetype)
                throws CMBViewerException, OutOfMemoryError
    {
        // Export is refused when nothing is selected or the model refuses.
        if (!canExport())
            throw new CMBViewerException ( PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));

        // final check that the engine for this document will support this
        // export operation.
        if ((getSelectedModel() == null) ||
            (getSelectedModel().getDocument() == null))
            throw new CMBViewerException ( PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
            
        String sourceMimeType =
            getSelectedModel().getDocument().getMimeType();
            
        // This final check asks the document's engine whether it can convert from the source mime
        // type to the requested one. Without it, an unsupported export would only fail inside the
        // write.
        if (!getSelectedModel().document.getEngine().canWriteDocument(sourceMimeType,
            destMimetype))
            throw new CMBViewerException ( PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
        
        // now go ahead and export it
        exportDocument(
                getSelectedModel(),
                exportDocOutputStream,
                withAnnotations,
                reduceColors, 
                destMimetype);
    }
    
    /**
     * Exports a document.
     * 
     * @param docModel
     * @param exportDocOutputStream
     * @param withAnnotations
     * @param reduceColors
     * @throws CMBViewerException
     */
    void exportDocument(
        PDocModel docModel,
        OutputStream exportDocOutputStream, 
        boolean withAnnotations,
        boolean reduceColors,
        String destMimetype
        )
            throws CMBViewerException, OutOfMemoryError {

        try {
            
            CMBDocument exportableDocument = null;
            
            // a copy of the document is needed when annotations are required
            // or only a subset of pages is viewable
            if (withAnnotations ||
                ((docModel instanceof PPageModel) &&
                 (((PPageModel)docModel).getViewablePageNumbers() != null)))
            {
                CMBDocument document = docModel.getDocument();
                CMBAnnotationSet annoSet = docModel.getAnnotationSet();
    
                ByteArrayOutputStream os2 = new ByteArrayOutputStream();
                ByteArrayOutputStream os1 = new ByteArrayOutputStream();
               
                // write the document to one array and the annotations to the other
                document.write(false, true, os2, document.getMimeType());
                os2.close();
                annoSet.write(os1);
                os1.close();

                // pick the first array 
                byte[] docbytes = os2.toByteArray();
    
                // pick the second array 
                byte[] annobytes = os1.toByteArray();
    
                // convert the byte arrays into stream objects
                ByteArrayInputStream is1 = new ByteArrayInputStream(annobytes);
                ByteArrayInputStream is2 = new ByteArrayInputStream(docbytes);
                
                // create a new CMBDocument object using the encoding
                // of the first part
                String firstPartEncoding =
                    docServices.getServiceCallbacks().getPartEncoding(document, 0);
                    
                // The copy is loaded as a single part, with the annotation bytes as its annotation
                // stream, no resources, and the encoding of part 0 of the source.
                exportableDocument = docServices.loadDocument(is2,
                    1, document.getMimeType(), 
                    document.getMimeType(), 
                    is1, null, firstPartEncoding);
    
                // if we are exporting a subset of pages, make sure that we 
                // drop the unwanted pages
                if (docModel instanceof PPageModel) {
                    int[] viewablePageNumbers = ((PPageModel)docModel).getViewablePageNumbers();
                    int pageCount = exportableDocument.getPageCount();
                
                    // Nothing is deleted when the list is empty or lists at least as many entries
                    // as the copy has pages.
                    if ((viewablePageNumbers != null) &&
                        (viewablePageNumbers.length > 0) &&
                        (viewablePageNumbers.length < pageCount))
                    {
                        int start;
                        int end; 
                        
                        // pages are dropped from the end of the document
                        // towards its start; first the pages after the
                        // last viewable page
                        start = viewablePageNumbers[viewablePageNumbers.length-1] + 1;
                        end = pageCount;
                        
                        if (start <= end) 
                            exportableDocument.deletePages(start, end);
                        
                        // now drop the pages in between these parts
                        for (int i=viewablePageNumbers.length-1; i > 0; i--) {
                            end = viewablePageNumbers[i] - 1;
                            start = viewablePageNumbers[i - 1] + 1;
                            
                            if (start <= end) 
                                exportableDocument.deletePages(start, end);
                        }
                        
                        // finally drop the pages before the first viewable page
                        start = 1;
                        end = viewablePageNumbers[0] - 1;
                        
                        if (start <= end) 
                            exportableDocument.deletePages(start, end);
                    }
                }
            }
            // otherwise export the document itself
            else
                exportableDocument = docModel.getDocument();

            exportableDocument.write(
                    withAnnotations,
                    reduceColors,
                    exportDocOutputStream, 
                    destMimetype);

            // Only the temporary copy is dropped. The model's own document stays loaded.
            if (exportableDocument != docModel.document)
                docServices.dropDocument(exportableDocument);
 
        }
        catch (OutOfMemoryError me)
        {
        	// OutOfMemoryError is passed to the caller unchanged, which is why both methods
        	// declare it.
        	throw me;
        }
        catch (Exception e)
        {
            // Every other failure, whether in writing, reloading or deleting pages, reaches the
            // caller as a CMBViewerException carrying the original message.
            throw new CMBViewerException (
                PViewerUtilities.getMessage("exportDialog.cannotBeExported",
                                             new Object[]{e.getMessage()}));

        }
    }
    

    /**
     * Exports the document.
     */
    public void export( ) {
        
        if (!canExport())
            return;
        
        
        // The dialog is built once and reused. Help listeners are copied to it only at that point,
        // so listeners added later are not passed to it.
        if (exportDialog == null) {
            exportDialog = new PExportDocumentDialog(getOwningFrame(),getSelectedModel(),docServices,this);
            
            //add help listeners 
			for (int i=0; i < docHelpListeners.size(); i++) {
	            CMBGenericDocHelpListener l = 
	                (CMBGenericDocHelpListener)docHelpListeners.elementAt(i);

			exportDialog.addDocHelpListener(l);
	        }
            
            
            exportDialog.buildLayout();
            exportDialog.pack();
            exportDialog.setLocationRelativeTo( this );
            
            // dialogDisplayed refers to the export dialog only while show() is running.
            dialogDisplayed = exportDialog;
            exportDialog.show();
            dialogDisplayed = null;
        }
        else {
            // A reused dialog is pointed at the currently selected model before it is shown again.
            exportDialog.updateDialog(getSelectedModel(), docServices);
            dialogDisplayed = exportDialog;
            exportDialog.show();
            dialogDisplayed = null;
        }
        
        // Focus is handed back to the viewer component once the dialog returns.
        currentLayout.getViewerComponent().requestFocus();
    }

   /**
     * Show a loaded document in the viewer.
     */
    public void showDocument( CMBDocument d, CMBAnnotationSet annoSet, String name, String docMimeType) {
        try {
            _showDocument( d, annoSet, name, true, false, null );        	
        }
        catch (IOException ioe) {
            // not raised without viewable page numbers
        }
    }
    /**
     * Show a loaded document in the viewer.
     */
    public void showDocument( CMBDocument d, CMBAnnotationSet annoSet, String name, boolean select ) {
        try {
            _showDocument( d, annoSet, name, select, false, null );        
        }
        catch (IOException ioe) {
            // not raised without viewable page numbers
        }
    }
    
    private void _showDocument(CMBDocument d, 
                               CMBAnnotationSet annoSet, 
                               String name, 
                               boolean select,
                               boolean viewablePageNumbersProvided,
                               int[] viewablePageNumbers) 
            throws CMBDocumentEngineException,IOException, IllegalArgumentException {
        
        // When no engine is available, nothing is added to the viewer. The message is queued with
        // invokeLater so that it is shown on the event dispatch thread.
        if (d.getEngine() == null) {
            // cannot load displayable engine.

            // use swing utilities to ensure that this is handled in the
            // correct thread.
            SwingUtilities.invokeLater(new Runnable()  {
                public void run() {
                    JOptionPane.showMessageDialog( 
                        getOwningFrame(),
                        PViewerUtilities.getMessage("DocumentViewer.noEngineSupport", new Object[]{ d.getMimeType() }), 
                        PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"),
                        JOptionPane.PLAIN_MESSAGE);
                }
            });
            
            return;
        }

        
        /*
         * If you are not going to select it by default, then don't show the wait cursor.
         */
        selectInShow = select; 
            
        // The first document opened is always selected, even when the caller asked for select
        // false.
        if (activeViewers.size() < 1)
            selectInShow = true;
        
        if (selectInShow) {
          	setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
            updateToolStates();
        }
   
    	//set display resolution based on screen resolution and zoom
    	setDocumentDisplayResolution(d);
    
        PSingleDocViewer pageViewer = createSingleDocViewer( d, annoSet, name);
        
        // The viewer is added before the layout sees the document, so at the activation check
        // below a size above 1 means some other document was already open.
        activeViewers.add( pageViewer );
       
        /*
         * Set the privileges for the viewer
         */
        PDocModel model = pageViewer.getDocModel();
        model.initUsingProperties(configProperties);
        
        // Privileges 3, 2 and 5 follow pageManipulationEnabled, while privilege 4 is granted in
        // both cases.
        if (pageManipulationEnabled) {
            model.setPrivilege( 3, true);
            model.setPrivilege( 2, true);
            model.setPrivilege( 5,  true);
            model.setPrivilege( 4, true);
        }
        else {
            model.setPrivilege( 3,  false);
            model.setPrivilege( 2,  false);
            model.setPrivilege( 5,  false);
            model.setPrivilege( 4,  true);
        }
        

        currentLayout.addDocView(d, annoSet, name, selectInShow);

        // The document has already been added to the layout at this point. If the viewable pages
        // are rejected, the document is closed again and the cursor restored before the exception
        // is rethrown to the caller.
        if (viewablePageNumbersProvided) {
            try {
                setViewablePageNumbers( viewablePageNumbers );
            }
            catch (IllegalArgumentException iae) {
                closeDocument( d );
                
               	setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
                validate();
                updateToolStates();
                
                // The same cleanup is done for each exception type, so the caller always sees the
                // original exception.
                throw iae;
            }
            catch (IOException ioe) {
                closeDocument( d );
    
               	setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
                validate();
                updateToolStates();
                
                throw ioe;
            }
            catch (CMBDocumentEngineException dee) {
                // After an engine failure, the layout is not validated again before the rethrow.
                closeDocument( d );
                
               	setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
                updateToolStates();
                
                throw dee;
            }
        }
        
       
        if (selectInShow) {
            // Only when other documents are open is an explicit switch to the new one made.
            if (activeViewers.size() > 1)
                activateDocument( d );
            
            //the viewer component requests focus so the new document's view is active
            currentLayout.getViewerComponent().requestFocus(); 
        }
        else {
         	  //otherwise only build the thumbnails of the document
            buildThumbnails(d);
        }
        
        // The open event is fired before the annotation privileges and display settings are
        // applied.
        setShowAnnotations();
        fireCMBDocOpenedEvent(d);
      

        validate();
        
        //Set the annotation priviledges for the document
        setAnnotationPrivileges(annoSet);
        setAnnotationProperties();
        
        //annotations rotate permanently when pages can be manipulated
        if (pageManipulationEnabled && d.getCanManipulatePages() && annoSet != null)
        	annoSet.setPermanentlyRotating(true);
        
        // The flag is reset so that select false only applies for the length of one call.
        selectInShow = true;
        
        updateToolStates();
        
        //add some informational checks
        testAnnotationCorruption( name, annoSet );
        
        // The annotation listeners are added only after privileges and display settings are
        // applied to the set.
        if (annoSet != null) {
            annoSet.addAnnCreatedListener( this );
            annoSet.addAnnDeletedListener( this );
            annoSet.addAnnMovedListener( this );
            annoSet.addAnnPropertiesUpdatedListener( this );
            annoSet.addAnnReorderedListener( this );
            annoSet.addAnnResizedListener( this );
            annoSet.addAnnSelectedListener( this );
        }
        
        
        // The cast chooses which of the two state listener interfaces this viewer is registered
        // under.
        pageViewer.getDocModel().addDocStateChangedListener( (CMBGenericDocStateChangedListener) this );
    }
    
    /*
     * A utility methods for setting annotation privileges at the annotation level.
     */
    private void setAnnotationPrivileges(CMBAnnotationSet anSet) {
    
    	String methodName = "setAnnotationPrivileges";
        /*
         * If there are no annotations just return.
         */
        if ((anSet == null) || 
            (anSet.getAnnotationCount() == 0)) {
            // An empty or missing set returns before updateToolStates.
            return;
        }
        
        try {
         	// The set-level privileges are read once and then copied to every annotation. Null
         	// entries are skipped.
         	boolean update = anSet.getPrivilege(50);
            boolean delete = anSet.getPrivilege(62);
            boolean show = anSet.getPrivilege(7);
            
            Iterator it = anSet.getIterator();
            
            CMBPageAnnotation pa = null;
            
            /*
             * Loop thru and set UPDATE, DELETE, and SHOW privs for each annotation
             */
            while (it.hasNext()) {
                pa = (CMBPageAnnotation)it.next();
                if (pa != null) {
                    pa.setCanUpdate(update);
                    pa.setCanDelete(delete);
                    pa.setCanShow(show);
                    
                    
                }

            }
        }
        catch ( CMBAnnotationEngineException dam ){
         	// A failure is logged, and the tool states are still updated afterwards.
         	ViewerLogger.logError(this, methodName, dam);
        }
      	updateToolStates();
    }

    /*
     * Applies the viewer's annotation display settings to the annotations
     * of the selected annotation set.
    */
    private void setAnnotationProperties() {
        
        // This works on the selected annotation set, which is not always the set just passed to
        // _showDocument.
        CMBAnnotationSet anSet = getSelectedAnnotationSet();
        
        /*
         * If there are no annotations just return.
         */
        if ((anSet == null) || 
            (anSet.getAnnotationCount() == 0)) {
            return;
        }
        
        
        Iterator it = anSet.getIterator();
        
        CMBPageAnnotation pa = null;
        
        
        while (it.hasNext()) {
            pa = (CMBPageAnnotation)it.next();
            
            if (pa != null) {
                 //immediate preview
                 pa.setApplyNow( getAnnotationsImmediatePreview());
                 
                 //visible while dragging
                 pa.setVisibleWhileDragging(getAnnotationsVisibleWhileDrag());

                 //visible indicator
                if (getAnnotationsShow()) {
                    // Drawing is switched on or off for each annotation according to the
                    // viewer-wide show setting.
                    pa.pleaseDraw();
                }
                else {
                    pa.dontDraw();
                }
              
            }

        }
        
    }
        


    
    /*
     * Show a loaded document in the viewer.
     */
    public void showDocument(CMBDocument d, CMBAnnotationSet annoSet, String name) {
        try {
            _showDocument( d, annoSet, name, true, false, null );
        }
        catch (IOException ioe) {
            // not raised without viewable page numbers
        }
    }

    /**
     * Show selected documents in the viewer.  This API should only be used when
     * only some of the pages are to be viewable.
     *
     * @param d
     * @param annoSet
     * @param name
     * @param viewablePageNumbers An array indicating valid page numbers.  Should be ordered
     * and ascending.
     */
    public void showDocument(CMBDocument d, 
                             CMBAnnotationSet annoSet, 
                             String name,
                             int[] viewablePageNumbers)
            throws CMBDocumentEngineException,
                   IOException, 
                   IllegalArgumentException {
        
        _showDocument(d, annoSet, name, true, true, viewablePageNumbers);
    }
    

    /**
     * Show a warning dialog if we've found any annotation corruption.
     */
    private void testAnnotationCorruption( String name, CMBAnnotationSet annoSet ) {
        // Unlike the missing-engine message, this warning is shown directly on the calling thread.
        if (annoSet != null && annoSet.isCorrupt()) {
            JOptionPane.showMessageDialog( 
                getOwningFrame(),
                PViewerUtilities.getMessage("DocumentViewer.annotationCorruption", new Object[]{ name }), 
                PViewerUtilities.getMessage("DocumentViewer.warningMessageTitle"), 
                JOptionPane.WARNING_MESSAGE);
        }
    }


    /*
     * Closes the selected document.
     */
    public synchronized void closeDocument() {
        CMBDocument d = getSelectedDocument();

        // With no selected document, closing does nothing.
        if (d == null)
            return;
        closeDocument(d, true, true);
    }
    
    /**
     * Closes the document
     *
     * @param document
     */
   public synchronized void closeDocument(CMBDocument document) {
        // Closing this way allows prompting.
        closeDocument(document, true, true);
    }

    
	/**
	 * Closes the document.
	 *
	 * @param document an existing document
	 * @param prompt whether the user may be prompted
	 */
	public synchronized void closeDocument(CMBDocument document, boolean prompt) {
		// The third argument is always true in these overloads.
		closeDocument(document, prompt, true);
	}
}
