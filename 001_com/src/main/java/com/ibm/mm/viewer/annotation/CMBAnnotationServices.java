package com.ibm.mm.viewer.annotation;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The annotation services interface.
 * <p>
 * An instance of this class provides access to the annotation engine services.
 * Annotations can be loaded from streams, manipulated, and saved again
 * through the annotation services callbacks.
 * <p>
 * The services support multiple annotation "engines". Each engine is a
 * CMBAnnotationEngine loaded from the engine properties, which allows
 * support for other annotation formats or annotation sources to be incorporated.
 *
 */
public class CMBAnnotationServices {
  private static final String copyright = 
    "Licensed Materials - Property of Example Corp.\n" +
    "Example Content Server V8 (program number 5724-B19)\n" +
    "(c ) Copyright Example Corp.  1998, 2004.  All Rights Reserved.\n" +
    "US Government Users Restricted Rights -\n" +
    "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
    "Contract with Example Corp.\n";


  /**
   * The properties used to create engines.
   */
  private Properties engineProperties;

  /**
   * The vector of annotation sets handled by the annotation services.
   */
  private Vector annotationSets = new Vector();
  
  /**
   * The vector of handles associated with the annotation sets.
   */
  private Vector hAnnotationSets = new Vector();
  
  /**
   * The vector of loaded annotation engines used by the annotation services.
   */
  private Vector engines = null;
  
  /**
   * The annotation help listener for the help system associated with the annotation services.
   */
  private Vector annotationHelpListeners = new Vector();  
  
  /**
   * The annotation defaults listener for the event notification associated with the annotation services.
   */
  private Vector annotationDefaultsListeners = new Vector();  
  
  /**
   * The annotation tool listener for the event notification associated with the annotation services.
   */
  private Vector annotationToolListeners = new Vector();  

  /**
   * The annotation services callbacks available to the annotation services engines.
   */
  private CMBAnnotationServicesCallbacks servicesCallbacks;
  
  /**
   * The popup menu associated with the annotation services.
   */
  private JPopupMenu annoPopupMenu = null;

  /**
   * The annotation tool selected on the annotation services (0 is no tool).
   */
  private int annotationTool = 0;

  /**
   * Flag whether the selected annotation tool is sticky in the annotation services.
   * For drawing annotations, a sticky tool is a tool that remains the currently
   * selected tool after an annotation of the current tool type is added.
   */
  private boolean annotationToolSticky = false;
  
  /**
   * The active annotation view associated with the annotation services.
   */
  private CMBAnnotationView activeView;

  /**
   * The current drawing mode (3 is idle).
   */
  private int mode = 3;

  /**
   * The stream used to write annotations.
   */
  OutputStream writeAnnotationStream = null;

  /**
   * The boolean value that the annotation stream was written.
   */
  boolean annotationStreamWritten = false;

  /**
   * The properties dialog displayed by annotation services.
   */
  private PPropertiesDialog propertiesDialog = null;

  /**
   * The stamp select dialog displayed by annotation services.
   */
  private PStampSelectDialog stampSelectDialog = null;
  
  /**
   * The stamp annotation selected by annotation services.
   */
  private CMBStampAnnotation selectedStamp;

  /**
   * The cursor array used by annotation services.
   */
  private static Cursor[] cursorArray;
  
  /**
   * The custom annotation class name used by annotation services.
   */ 
  String customAnnoClassName = null;
  
  /**
   * The stamp image provider used by annotation services.
   */
  private transient PStampImageProvider stampImageProvider;
  
  /**
   * Constructs an instance of the annotation services.
   * Creates annotation services with the default annotation services callbacks.
   */
  public CMBAnnotationServices() {
    // The empty braces make an anonymous subclass, so every callback keeps the default behaviour
    // of CMBAnnotationServicesCallbacks.
    this( new CMBAnnotationServicesCallbacks() {});
  }
  
  /**
   * Constructs an instance of the annotation services.
   * Creates annotation services with annotation callbacks provided by the caller.
   * The default engine properties will be used.
   * 
   * @param callbacks the annotation services callbacks.
   */
  public CMBAnnotationServices( CMBAnnotationServicesCallbacks callbacks ) {
    _init(callbacks, null);
    servicesCallbacks = callbacks;
  }
  
  /**
   * Constructs an instance of the annotation services.
   * Creates annotation services with annotation callbacks and customized engine properties provided by the caller.
   * If engineProperties are null or define no engines, the default engine properties will be used.
   * 
   * @param callbacks the annotation services callbacks.
   * @param engineProperties the engine properties.
   */  
  public CMBAnnotationServices( CMBAnnotationServicesCallbacks callbacks, Properties engineProperties ) {
    _init(callbacks, engineProperties);
  }

  private void _init( CMBAnnotationServicesCallbacks callbacks, Properties engineProperties ) {
    servicesCallbacks = callbacks;
    try {
      // Caller properties without an ANNOTATION_ENGINES key are replaced, not merged, and only the
      // default resource is used. If loading that resource throws IOException, the error is only
      // traced and the new Properties object is kept as it stands.
      if ( (engineProperties == null) ||
	   ((engineProperties != null) && ((engineProperties.get("ANNOTATION_ENGINES") == null))) ) {
	engineProperties = new Properties();
	
	InputStream defaultConfigStream = this.getClass().getClassLoader()
	    .getResourceAsStream("com/ibm/mm/viewer/annotation/cmbannotationengine.properties");
	try {
	  engineProperties.load(defaultConfigStream);
	} finally {
	  if (defaultConfigStream != null)
	    defaultConfigStream.close();
	}
	if (traceEnabled()) 
	  trace( "Default engine properties used from com/ibm/mm/viewer/annotation/cmbannotationengine.properties" );
      }
    } catch( IOException e) {
      if (traceEnabled()) 
	trace( "IO exception loading properties from com/ibm/mm/viewer/annotation/cmbannotationengine.properties" );
    }

    this.engineProperties = engineProperties;
  }

  /**
   * Gets the engine properties for the annotation services.
   * 
   * @return the engine properties for the annotation services.
   */
  public Properties getEngineProperties() {
    return engineProperties;
  }
  
  /**
   * Sets the engine properties for the annotation services.
   * 
   * @param engineProperties the engine properties of the annotation services.
   */
  public void setEngineProperties(Properties engineProperties) {
    this.engineProperties = engineProperties;
  }
  
  /**
   * Returns an array of all the annotation sets handled by the annotation services.
   * Allocates a new array and does a defensive copy.
   * 
   * @return an array of all the annotation sets handled by the annotation services.
   */
  public synchronized CMBAnnotationSet[] getAllAnnotationSets() {
    // The array is a snapshot; later loads or drops don't change it.
    CMBAnnotationSet[] annArray = new CMBAnnotationSet[annotationSets.size()];
    annotationSets.copyInto(annArray);
    return annArray;
  }
  
  /**
   * Returns the annotation set handled by the annotation service at the specified index.
   * 
   * @param index the index value of the annotation set.
   * 
   * @return the annotation set handled by the annotation service at the specified index.
   * 
   * @throws ArrayIndexOutOfBoundsException if the index is out of range.
   */
  public synchronized CMBAnnotationSet getAnnotationSet(int index) throws ArrayIndexOutOfBoundsException{
    return (CMBAnnotationSet)annotationSets.elementAt(index);
  }
  
  /**
   * Load annotation set requested by the user.
   * Loads the annotation from a given input stream.
   * Iterates through all the annotation engines
   * until one engine is able to load the annotation stream of the particular format type.
   * If none of the engines can load the annotation stream then a default annotation set is created
   * for the partNumber.
   * 
   * @param annotationStream the input stream to be used to load the annotation set.
   * @param format the format type of the annotation stream.
   * @param annotationPosition the position value of the annotation.
   * @param numOfParts the number of parts of the annotation.
   * @param partNumber the part number of the annotation.
   * 
   * @return the annotation set for the specified parts.
   * 
   * @throws ClassNotFoundException the class for the annotation engine not found.
   * @throws IllegalAccessException the annotation engine instance initialization system exception.
   * @throws InstantiationException the class of the annotation engine abstract.
   * @throws CMBAnnotationEngineException the runtime exception for the annotation services engine.
   */
  public synchronized CMBAnnotationSet loadAnnotationSet(InputStream annotationStream, String format, int annotationPosition, int numOfParts, int partNumber ) 
  throws ClassNotFoundException, IllegalAccessException, InstantiationException, CMBAnnotationEngineException {
    if (engines == null)
      loadEngines();
    
    CMBAnnotationSet annotationSet = null;
    if (traceEnabled())
      trace( "annotation format is " + format + ", anno Pos:" + annotationPosition + ", number of parts:" + numOfParts +
             ", part number:" + partNumber );
    int engineCount = engines.size();
    // The loop stops at the first engine that returns a set. An engine that accepts the format but
    // returns null lets the later engines try the same stream.
    for ( int i = 0; (i < engineCount) && (annotationSet==null) ; i++ ) {
      CMBAnnotationEngine engine = (CMBAnnotationEngine) engines.elementAt(i);
      if (engine != null && engine.canLoadAnnotationFormat(format) ) {
	if (traceEnabled())
	  trace( "Engine " + engine.getClass().getName() + " can load annotation format:" + format );
	Object engineSet = engine.loadAnnotationSet(annotationStream, format, annotationPosition, numOfParts, partNumber);
	if (engineSet != null) {
	  annotationSet = new CMBAnnotationSet(this, engine, engineSet, format,
						annotationPosition, partNumber);
	  // Loaded annotations start with their handles hidden, so nothing appears selected after a
	  // load.
	  for (int j = 0; j < annotationSet.getAnnotationCount(); j++) {
	    CMBPageAnnotation annotation = annotationSet.getAnnotationAt(j);
	    annotation.showHandles(false);
	  }
	}
	if (traceEnabled())
	  trace("Engine load annotation set completed :" + annotationSet);
      }
    }
    
    //If none of the engines can load the annotation stream, create a default annotations set
    if (annotationSet == null) {
      if (traceEnabled())
	trace("None of the engines can load this annotation format :"+format);
      // The fallback set is built from the stream itself, so a set is returned and registered even
      // for a format no engine accepts.
      annotationSet = new CMBAnnotationSet(this, annotationStream, format, partNumber);
    }
    annotationSets.addElement(annotationSet);
    // hAnnotationSets runs parallel to annotationSets: the handle at index i belongs to the set at
    // index i. Every add or remove on one vector must be matched on the other. A new set starts
    // with a null handle until setItemHandle is called.
    hAnnotationSets.addElement(null);
    return annotationSet;
  }

  /**
   * Saves all the annotation sets in the annotation services.
   * 
   * @throws CMBAnnotationEngineException the runtime exception for the annotation services engine.
   */
  public synchronized void saveAllAnnotationSets() throws CMBAnnotationEngineException {
    CMBAnnotationSet annSet = null;
    for (int i=0; i < annotationSets.size(); i++) {
      annSet = (CMBAnnotationSet) annotationSets.elementAt(i);
      saveAnnotationSet( annSet );
    }
  }
   
  /**
   * Saves the annotation set.
   * 
   * @param annSet the annotationSet to be saved.
   * 
   * @throws CMBAnnotationEngineException the runtime exception for the annotation services engine.
   */
  public synchronized void saveAnnotationSet( CMBAnnotationSet annSet ) throws CMBAnnotationEngineException {
    if (annSet != null)
      annSet.saveAnnotations();
  }
   
  /**
   * Drops all annotation sets from the annotation services.
   * A dropped annotation set is disposed and removed from the internal list of annotation sets.
   */
  public synchronized void dropAllAnnotationSets() {
    // dropAnnotationSet removes index 0 each time, so the loop ends once the vector is empty.
    while ( annotationSets.size() > 0 ) {
      CMBAnnotationSet annSet = (CMBAnnotationSet) annotationSets.elementAt(0);
      dropAnnotationSet( annSet );
    }
  }

  /**
   * Drops a specific annotation set from the annotation services.
   *
   * @param annSet the annotationSet to be dropped.
   */
  public synchronized void dropAnnotationSet( CMBAnnotationSet annSet ) {
    int index = annotationSets.indexOf(annSet);
    if (index >= 0) {
      // The set is disposed before it leaves the vectors. Both vectors are cut at the same index
      // to keep the handles aligned.
      annSet.dispose();
      annSet = null;
      annotationSets.removeElementAt(index);
      hAnnotationSets.removeElementAt(index);
    }
  }
   
  /**
   * Sets the item handle associated with the annotation set.
   * 
   * @param annSet the annotation set where the item handle is associated.
   * @param handle the item handle to associate with the annotation set.
   */
  public synchronized void setItemHandle( CMBAnnotationSet annSet, Object handle ) {
    int size = annotationSets.size();
    // Every position holding an equal set gets the handle; getItemHandle returns the first match.
    for (int i =0; i < size; i++ ) {
      if (annotationSets.elementAt(i).equals(annSet))
        hAnnotationSets.setElementAt( handle, i );
    }
  }

  /**
   * Gets the item handle associated with the annotation set.
   * 
   * @param annSet the annotation set where the item handle is associated.
   * 
   * @return the item handle associated with the annotation set, or null.
   */
  public synchronized Object getItemHandle( CMBAnnotationSet annSet ) {
    int size = annotationSets.size();
    for (int i =0; i < size; i++ ) {
      if (annotationSets.elementAt(i).equals(annSet))
        return hAnnotationSets.elementAt( i );
    }
    return null;
  }

  /**
   * Gets the annotation set associated with the item handle.
   * 
   * @param hItem the item handle.
   * 
   * @return the annotation set, or null if no annotation set has this handle.
   */
  public synchronized CMBAnnotationSet getAnnotationSet( Object hItem ) {
    int size = hAnnotationSets.size();
    for (int i =0; i < size; i++ ) {
      Object hAnnSet = hAnnotationSets.elementAt(i);
      // Null handles are skipped, so a null hItem matches nothing and null is returned.
      if (hAnnSet != null && hAnnSet.equals(hItem)) {
        CMBAnnotationSet annSet = (CMBAnnotationSet) annotationSets.elementAt( i );
        return annSet;
      }
    }
    return null;
  }

  /**
   * Checks the specific user's privileges for the annotation set.
   * 
   * @param annoSet the annotation set under question.
   * @param privilegeID the privilege to test.
   * 
   * @return true if the privilege is granted.
   * 
   * @throws CMBAnnotationEngineException the runtime exception for the annotation services engine.
   */
  public boolean getPrivilege( CMBAnnotationSet annoSet, int privilegeID ) throws CMBAnnotationEngineException {
    boolean bPrivilege = false;
    // Without callbacks, every privilege is refused.
    if( servicesCallbacks != null ) {
      bPrivilege = servicesCallbacks.getPrivilege(annoSet, privilegeID);
    }
    return bPrivilege;
  }

  /**
   * Closes the annotation services.
   * Drops all annotation sets, terminates the engines and releases listeners and dialogs.
   */
  public synchronized void terminate() {
    // Sets are dropped while their engines are still running; the engines are terminated
    // afterward.
    dropAllAnnotationSets();
    if (engines != null) {
      int size = engines.size();
      for (int i=0; i < size; i++) {
        CMBAnnotationEngine engine = (CMBAnnotationEngine)engines.elementAt(i);
        engine.terminate();
        engine = null;
      }
      engines.removeAllElements();
      // With engines null, the next load or format check starts by loading the engines again.
      engines = null;
    }
    annotationHelpListeners.clear();
    annotationDefaultsListeners.clear();
    annotationToolListeners.clear();
    annotationSets.clear();
    hAnnotationSets.clear();
    annoPopupMenu = null;
    if (propertiesDialog != null)
      propertiesDialog.dispose();
    propertiesDialog = null;
    if (stampSelectDialog != null)
      stampSelectDialog.dispose();
    stampSelectDialog = null;
  }
   
  /**
   * Checks if tracing is enabled.
   * 
   * @return true if tracing is enabled.
   */
  boolean traceEnabled() {
    // Unlike the engine callbacks below, this does not check for null. These services therefore
    // need non-null callbacks before any traced operation runs.
    return servicesCallbacks.traceEnabled();
  }
  
  /**
   * Traces the given message to the ServicesCallbacks.
   * 
   * @param message the message string to be traced.
   */
  void trace( String message ) {
    servicesCallbacks.trace( message );
  }

  /**
   * Checks to see if the annotation set for the specified format type can be loaded by the annotation services.
   * All of the loaded engines are tested to see if they can load the annotation format type.
   * If an engine is able to load the annotation format type then a boolean value true is returned.
   * 
   * @param format the format type to be tested.
   * 
   * @return true if the annotation set can be loaded by the annotation services.
   * 
   * @throws ClassNotFoundException the class for the annotation engine not found.
   * @throws IllegalAccessException the annotation engine instance initialization system exception.
   * @throws InstantiationException the class of the annotation engine abstract.
   */
  public synchronized boolean getCanLoadAnnotationFormat(String format) 
  throws ClassNotFoundException, IllegalAccessException, InstantiationException {
    // Engines are loaded on first use here too, so this check can raise the same class loading
    // exceptions as a load.
    if (engines == null)
      loadEngines();
    int engineCount = engines.size();
    for ( int i = 0; i < engineCount; i++ ) {
      CMBAnnotationEngine engine = (CMBAnnotationEngine) engines.elementAt(i);
      if (engine != null && engine.canLoadAnnotationFormat(format) ) {
	if (traceEnabled())
	  trace( "Engine " + engine.getClass().getName() + " can load annotation format:" + format );
	return true;
      }
    }
    return false;
  }
  
  /**
   * Adds an annotation defaults changed listener to the annotation services.
   * @param listener the annotation defaults changed listener.
   */
  public void addAnnotationDefaultsChangedListener(CMBAnnotationDefaultsChangedListener listener) {
    annotationDefaultsListeners.addElement(listener);  
  }
  
  /**
   * Removes an annotation defaults changed listener from the annotation services.
   * @param listener the annotation defaults changed listener.
   */
  public void removeAnnotationDefaultsChangedListener(CMBAnnotationDefaultsChangedListener listener) {
    annotationDefaultsListeners.removeElement(listener);  
  }
  
  /**
   * Fires a annotation defaults changed event for this annotation type.
   * 
   * @param annotationClassName an annotation class that its defaults have changed.
   */
  void fireCMBAnnotationDefaultsChangedEvent(Class annotationClassName) {
    CMBAnnotationDefaultsChangedEvent e = 
      new CMBAnnotationDefaultsChangedEvent(this, annotationClassName);
    for (int i = 0; i < annotationDefaultsListeners.size(); i++) {
      CMBAnnotationDefaultsChangedListener l = 
        (CMBAnnotationDefaultsChangedListener)annotationDefaultsListeners.elementAt(i);
      l.annotationDefaultsChanged(e);
    }
  }

  /**
   * Removes an annotation tool changed listener from the annotation services.
   * 
   * @param listener the annotation tool changed listener.
   */
  public void removeAnnotationToolListener(CMBSelectedAnnotationToolChangedListener listener) {
    annotationToolListeners.removeElement(listener);
  }
  
  /**
   * Adds an annotation tool changed listener to the annotation services.
   * 
   * @param listener the annotation tool changed listener.
   */
  public void addAnnotationToolListener(CMBSelectedAnnotationToolChangedListener listener) {
    annotationToolListeners.addElement(listener);
  }
  
  /**
   * Fires a selected annotation tool changed event for the annotation services.
   * 
   * @param annotationTool the annotation tool.
   */
  void fireCMBSelectedToolChangedEvent(int annotationTool) {
    // The event carries the active view and its model, or nulls when no view is active.
    CMBSelectedAnnotationToolChangedEvent e = 
      new CMBSelectedAnnotationToolChangedEvent(this, annotationTool,
		      activeView != null ? activeView.getModel() : null, activeView);
    for (int i = 0; i < annotationToolListeners.size(); i++) {
      CMBSelectedAnnotationToolChangedListener l = 
        (CMBSelectedAnnotationToolChangedListener)annotationToolListeners.elementAt(i);
      l.annotationToolChanged(e);
    }
  }
  
  /**
   * Gets the currently selected annotation tool.
   * 
   * @return the annotation tool selected in the annotation services.
   */
  public int getSelectedAnnotationTool() {
    return annotationTool;
  }

  /**
   * Sets the currently selected annotation tool.
   * 
   * @param newTool the new selected annotation tool.
   */
  public void setSelectedAnnotationTool(int newTool) {
    // An unchanged tool fires no event.
    if( newTool == annotationTool ) return;
    annotationTool = newTool;
    fireCMBSelectedToolChangedEvent( annotationTool );
  }
  
  /**
   * Prepare to add a specific annotation to the page number.
   * 
   * @param annoType The annotation type.
   * @param pageNumber The page number to add the annotation.
   */
  public void prepareToAddAnnotation(int annoType, int pageNumber) {
    // stamp tool: let the user pick a stamp first
    if(annoType == 8){
      // On cancel, selectStampAnnotation has already returned the mode to 3, and the tool is
      // cleared here, so no stamp drawing begins.
      boolean stampSelected = selectStampAnnotation();
      if(!stampSelected){
        setSelectedAnnotationTool(0);
        return;
      }
    }
    // The mode is set before the tool, so tool listeners already see mode 4 when the event fires.
    setMode(4);
    setSelectedAnnotationTool(annoType);
    setCurrentPageNumber(pageNumber);
  }

  private boolean selectStampAnnotation(){
    // The dialog edits a placeholder stamp with an empty rectangle in a set of its own, and this
    // method doesn't add that set to annotationSets. While marked as a dummy, it stands only for
    // the stamp being chosen.
    selectedStamp = new CMBStampAnnotation(new Rectangle());
    CMBAnnotationSet selectedStampAnnotationSet = new CMBAnnotationSet(this, null, null, 0);
    selectedStamp.setAnnotationSet( selectedStampAnnotationSet);
    // Defaults changed in the stamp dialog are passed on to the defaults listeners of these
    // services.
    selectedStamp.addAnnotationDefaultsChangedListener(new CMBAnnotationDefaultsChangedListener() {
      public void annotationDefaultsChanged(CMBAnnotationDefaultsChangedEvent e) {
        fireCMBAnnotationDefaultsChangedEvent(e.getAnnotationClassName());
      }
    });      
    selectedStamp.setDummyStamp(true);
    // The dialog is created once and reused. Its owner is the frame of the view that was active at
    // that first call.
    if (stampSelectDialog == null) {
      stampSelectDialog = new PStampSelectDialog( 
        (activeView == null) ? null : activeView.getOwningFrame(), this); 
    }
    stampSelectDialog.setAnnotation(selectedStamp);

    stampSelectDialog.setLocationRelativeTo((activeView == null) ? null : activeView.getOwningFrame());
    stampSelectDialog.setVisible(true);

    if (!stampSelectDialog.isOkPressed()) {
      selectedStamp = null;
      setMode(3);
      //No stamp image was selected, This is the equivalent of user cancelPressed
      return false;
    }
    // After OK, the stamp becomes the real stamp that getSelectedStamp hands out for the next add.
    selectedStamp.setDummyStamp(false);
    selectedStamp.setInMotion(false);
    return true;
  }
  CMBStampAnnotation getSelectedStamp(){
    return selectedStamp;
  }

  /**
   * Prepares to add an annotation of a custom class to the page number.
   * The class name is remembered and can be read with getCustomAnnoClassName.
   * 
   * @param annoType the annotation type.
   * @param className the annotation class name.
   * @param pageNumber the page number to add the annotation.
   */
  public void prepareToAddAnnotation(int annoType, String className, int pageNumber) {
     // The class name is kept after the add and stays until this method is called again.
     customAnnoClassName = className;
     prepareToAddAnnotation(annoType, pageNumber);
  }

  String getCustomAnnoClassName() {
     return customAnnoClassName;
  }

  /**
   * Sets the current page number of the active annotation view.
   *  
   * @param pageNumber the page number to be changed to.
   */
  public void setCurrentPageNumber(int pageNumber) {
    if (activeView != null) {
      activeView.setCurrentPage(pageNumber);
    }
  }
   
  /**
   * Sets the drawing mode to be in an idle state.
   */
  public void setIdleDrawingMode() {
    //Prevent idle mode from being set multiple times.
    if (mode == 3) {
      // Already idle: only a leftover tool is cleared, and the mode is not set again.
      if (getSelectedAnnotationTool() != 0)
        setSelectedAnnotationTool( 0 );
      return;
    }
    // The mode is set before the tool, so listeners of the tool event see the idle mode.
    setMode( 3 );
    setSelectedAnnotationTool( 0 );
  }

  /**
   * Sets the drawing mode to select area and selects the select area tool.
   */
  public void setSelectAreaMode() {
    setMode(112);
    setSelectedAnnotationTool(21);
  }

  /**
   * Checks whether the drawing mode is select area mode.
   * 
   * @return true if mode is in select area mode.
   */
  public boolean isSelectAreaMode() {
    return getMode() == 112;
  }

  /**
   * Sets the drawing mode to be in an erase annotation state.
   */
  public void setEraseMode() {
    setMode(5);
    setSelectedAnnotationTool(20);
  }
  
  /**
   * Gets the active view's selected annotation.
   * 
   * @return the selected annotation for the current active view.
   */
  public CMBPageAnnotation getSelectedAnnotation() {
		if (activeView == null) return null;
		CMBAnnotationSet model = activeView.getModel();
		CMBPageAnnotation [] anns = model.getSelectedAnnotations();
		// Only the first of several selected annotations is returned.
		if (anns.length == 0) return null;
		return anns[0];
  }

  /**
   * Sets the active view's selected annotation.
   * 
   * @param ann the selected annotation for the current active view.
   * 
   * @throws IllegalArgumentException the current active view's annotation set doesn't contain this annotation.
   */
  public void setSelectedAnnotation( CMBPageAnnotation ann ) throws IllegalArgumentException {
		// Without an active view the call does nothing, whatever the annotation.
		if (activeView == null) return;
		CMBAnnotationSet model = activeView.getModel();
		// A null annotation clears the selection. Any other annotation must be among the active
		// model's page annotations, or IllegalArgumentException is thrown.
		if (ann == null) {
			model.setSelectedAnnotations(new CMBPageAnnotation[0]);
		} else if( (model!=null) &&
							 (model.getPageAnnotations().length > 0) &&
							 (Arrays.asList(model.getPageAnnotations()).contains(ann)) ) {
			model.setSelectedAnnotations(new CMBPageAnnotation[]{ann});
		} else {
			throw new IllegalArgumentException();
		}
  }

  /**
   * Adds the annotation into annotation set of the current active view.
   * 
   * @param ann the annotation to add.
   * 
   * @throws CMBAnnotationEngineException the runtime exception for the annotation services engine.
   */
  public void addAnnotation(CMBPageAnnotation ann) throws CMBAnnotationEngineException {
  	// Without an active view, the annotation is not added anywhere.
  	if (activeView != null) {
      activeView.getModel().addAnnotation(ann);
    }
  }
  
  /**
   * Removes the annotation from its annotation set.
   * 
   * @param ann the annotation to be removed.
   * 
   * @throws CMBAnnotationEngineException the runtime exception for the annotation services engine.
   */
  public void removeAnnotation(CMBPageAnnotation ann) throws CMBAnnotationEngineException {
  	// An annotation that belongs to no set is ignored.
  	if (ann.getAnnotationSet() == null) {
  		return;
  	}

		ann.getAnnotationSet().removeAnnotation(ann);		
  }
  
  /**
   * Reorders the annotation with this annotation set.
   * 
   * @param ann the annotation to be reordered.
   * @param index the new position of the annotation.
   * 
   * @throws CMBAnnotationEngineException the runtime exception for the annotation services engine.
   */
  public void reorderAnnotation(CMBPageAnnotation ann, int index) throws CMBAnnotationEngineException {
  	// An annotation that belongs to no set is not reordered.
  	if (ann.getAnnotationSet() == null) {
  		return;
  	}

  	ann.getAnnotationSet().reorderAnnotation(ann, index);
  }  
  /**
   * Hides all annotation sets and clears their selected annotations.
   */
  public void hideAllAnnotations() {
    for(Iterator it = annotationSets.iterator(); it.hasNext();) {
      CMBAnnotationSet model = (CMBAnnotationSet) it.next();
      model.setVisible( false );
      // Hidden sets also lose their selection, so nothing stays selected while the annotations are
      // hidden.
      model.setSelectedAnnotations(new CMBPageAnnotation[0]);
    }
  }
  
  /**
   * Shows all annotation sets.
   */
  public void showAllAnnotations() {
    for(Iterator it = annotationSets.iterator(); it.hasNext();) {
      CMBAnnotationSet model = (CMBAnnotationSet) it.next();
      model.setVisible( true );
    }
  }
   
  /**
   * Shows the properties dialog for the annotation.
   * If the annotation is editable and the dialog is accepted, a properties updated
   * event is fired and the active view is refreshed.
   * 
   * @param ann the annotation whose properties are changed.
   */
  public void changeAnnotationProperties(CMBPageAnnotation ann) {
    boolean editable = (ann.canUpdate() && 
                        (ann.getAnnotationSet() == null || 
                         ann.getAnnotationSet().isEditable()));
    if (editable) {
      // Defaults changed in the dialog are passed on to the defaults listeners of these services.
      ann.addAnnotationDefaultsChangedListener(new CMBAnnotationDefaultsChangedListener() {
        public void annotationDefaultsChanged(CMBAnnotationDefaultsChangedEvent e) {
          fireCMBAnnotationDefaultsChangedEvent(e.getAnnotationClassName());
        }
      });
      CMBPageAnnotation oldProps = (CMBPageAnnotation)ann.clone();
      // Clones taken before and after the dialog give the old and new properties carried by the
      // updated event.
      boolean ok = showPropertiesDialog( ann );
      if (ok) {
        CMBPageAnnotation newProps = (CMBPageAnnotation)ann.clone();
        // Fire event
        if (ann.getAnnotationSet() != null)
          ann.getAnnotationSet().fireCMBAnnPropertiesUpdatedEvent(activeView, ann, oldProps, newProps);
        if (activeView != null) {
          activeView.refreshSlightlyBiggerRect(ann.getRefreshRect());
        }
      }
    } else {
      // A read-only annotation still gets the dialog, but its result is ignored and no event is
      // fired.
      showPropertiesDialog( ann );
    }
  }

  boolean showPropertiesDialog( CMBPageAnnotation ann ) {
    Frame owningFrame = null;
    if (activeView != null)
      owningFrame = activeView.getOwningFrame();
    // The dialog is created once. Help listeners stored so far are added to it at that point, and
    // its owner is the frame of the view active then.
    if (propertiesDialog == null) {
      propertiesDialog = new PPropertiesDialog(owningFrame, false);
      if (!annotationHelpListeners.isEmpty()) {
        int size = annotationHelpListeners.size();
        for (int i=0; i < size; i++) {
          propertiesDialog.addAnnHelpListener((CMBAnnotationHelpListener)annotationHelpListeners.elementAt(i));
        }
      }
    }
    // Editing is allowed only when the annotation can be updated and its set, if it has one, is
    // editable. This is the same rule as in changeAnnotationProperties.
    propertiesDialog.setEditable(
      (ann.canUpdate() && 
       (ann.getAnnotationSet()==null || 
        ann.getAnnotationSet().isEditable())));
    propertiesDialog.setAnnotation( ann );
    propertiesDialog.setLocationRelativeTo(owningFrame);
    
    propertiesDialog.setVisible(true);
    return propertiesDialog.isOkPressed();
  }
  
  /**
   * Sets the popup menu for this annotation services.
   * 
   * @param popupmenu the popup menu for this annotation services.
   */
  public void setPopupMenu(Object popupmenu) {
    // Anything that isn't a JPopupMenu, including null, leaves the current menu in place.
    if (popupmenu instanceof JPopupMenu) {
      annoPopupMenu = (JPopupMenu)popupmenu;
    }
  }
  
  /**
   * Gets the popup menu for this annotation services.
   * 
   * @return the popup menu for this annotation services.
   */
  JPopupMenu getPopupMenu() {
    return annoPopupMenu;
  }

  /**
   * Updates the view's component user interface.
   * Calls this method to notify all UI objects to change their appearance
   * in response to a change in the look and feel.
   * 
   * @see SwingUtilities#updateComponentTreeUI
   */
  public void updateComponentUI() {
    if (propertiesDialog != null) {
      SwingUtilities.updateComponentTreeUI(propertiesDialog);
    }
    
    if (stampSelectDialog != null) {
      SwingUtilities.updateComponentTreeUI(stampSelectDialog);
    } 
    
    for (int i=0; i<annotationSets.size(); i++) {
      CMBAnnotationSet annoSet = (CMBAnnotationSet) annotationSets.get(i);
      annoSet.updateComponentUI();
    }
    if (annoPopupMenu != null) {
      annoPopupMenu.updateUI();
    }
  }

  /**
   * Creates an annotation view for the annotation set on the view component
   * and makes it the active view.
   * 
   * @param viewcomponent the view component of the new annotation view.
   * @param annotationSet the annotation set.
   * 
   * @return the new annotation view.
   */ 
  public CMBAnnotationView prepareAnnotationView( JComponent viewcomponent, CMBAnnotationSet annotationSet ) {
    CMBAnnotationView view = new CMBAnnotationView(annotationSet);
    view.setViewComponent(viewcomponent);
    setAnnotationView(view, annotationSet);
    return view;
  }

  /**
   * Sets the annotation set of the annotation view and makes the view active.
   * Adds this annotation view as a property listener to the annotations of the set.
   * 
   * @param view the annotation view.
   * @param annoSet the annotation set.
   */
  public void setAnnotationView( CMBAnnotationView view, CMBAnnotationSet annoSet ) {
    // Property listeners are added, and the view repainted, only when the model changes. Passing
    // the set the view already shows only makes the view active.
    if( view.getModel() != annoSet ) {
      view.setModel(annoSet);
      Iterator annos = annoSet.getIterator();
      while(annos.hasNext()) {
        CMBPageAnnotation a = (CMBPageAnnotation)annos.next();
        a.addAnnotationPropertiesListener(view);
      }
      view.refreshEntireDrawArea();
    }
    // The view becomes active in either case, so later adds and tool events use it.
    setActiveAnnotationView(view);
  }
  
  /**
   * Sets the current active annotation view.
   * 
   * @param view the annotation view.
   */ 
  void setActiveAnnotationView( CMBAnnotationView view ) {
    activeView = view;
  }
  
  /**
   * Gets the current active annotation view.
   * 
   * @return the current active annotation view.
   */
  CMBAnnotationView getActiveAnnotationView() {
    return activeView;
  }
  
   
  /**
   * Sets the editable of the annotation set.
   * 
   * @param annSet the annotation set.
   * @param editable the flag that sets the annotation set.
   */
  public void setAnnotationSetEditable ( CMBAnnotationSet annSet, boolean editable){
    // Only sets held by these services are changed; other sets are ignored.
    int index = annotationSets.indexOf(annSet);
    if (index >= 0)
       annSet.setEditable(editable);
  }

  /**
   * Sets the annotations tool sticky flag.
   * 
   * @param sticky the new flag for the annotation tool.
   */
  public void setAnnotationToolSticky( boolean sticky ) {
    annotationToolSticky = sticky;
  }
   
  /**
   * Gets the annotations tool sticky flag.
   * 
   * @return the annotations tool sticky flag.
   */
    boolean isAnnotationToolSticky() {
       return annotationToolSticky;
    }
    
  /**
   * Adds an annotation help listener to the annotation services.
   * @param listener the annotation help listener.
   */
  public void addAnnHelpListener(CMBAnnotationHelpListener listener) {
    // Once the dialog exists, new listeners go straight to it and are not kept in
    // annotationHelpListeners.
    if (propertiesDialog != null)
      propertiesDialog.addAnnHelpListener(listener);
    else
      annotationHelpListeners.addElement(listener);
  }
    /**
     * Removes an annotation help listener from the annotation services.
     * @param listener the annotation help listener.
    */
  public void removeAnnHelpListener(CMBAnnotationHelpListener listener) {
    if (propertiesDialog != null) 
      propertiesDialog.removeAnnHelpListener(listener);
    // The listener is removed from both places, since either may hold it.
    annotationHelpListeners.removeElement(listener);
  }
  /**
   * Sets the default annotation properties for the classes.
   * 
   * @param properties the default properties of an changed annotation.
   */
  public void setDefaultAnnotationProperties(Properties properties) {
    CMBArrowAnnotation.setDefaultAnnotationProperties(properties);
    CMBCircleAnnotation.setDefaultAnnotationProperties(properties);
    CMBHighlightAnnotation.setDefaultAnnotationProperties(properties);
    CMBLineAnnotation.setDefaultAnnotationProperties(properties);
    CMBNoteAnnotation.setDefaultAnnotationProperties(properties);
    CMBPenAnnotation.setDefaultAnnotationProperties(properties);
    CMBRectAnnotation.setDefaultAnnotationProperties(properties);
    CMBStampAnnotation.setDefaultAnnotationProperties(properties);
    CMBTextAnnotation.setDefaultAnnotationProperties(properties);
  }
  
  /**
   * Sets the default annotation properties for the specified class.
   * 
   * @param propClass the annotation class.
   * @param properties the default properties of an changed annotation.
   */
  public void setDefaultAnnotationProperties(Class propClass, Properties properties) {
    // Matching is on the exact class; a subclass or any other class changes nothing.
    if (propClass.equals(CMBArrowAnnotation.class)) {
      CMBArrowAnnotation.setDefaultAnnotationProperties(properties);
    } else if(propClass.equals(CMBCircleAnnotation.class)) {
      CMBCircleAnnotation.setDefaultAnnotationProperties(properties);
    } else if (propClass.equals(CMBHighlightAnnotation.class)) {
      CMBHighlightAnnotation.setDefaultAnnotationProperties(properties);
    } else if (propClass.equals(CMBLineAnnotation.class)) {
      CMBLineAnnotation.setDefaultAnnotationProperties(properties);
    } else if (propClass.equals(CMBNoteAnnotation.class)) {
      CMBNoteAnnotation.setDefaultAnnotationProperties(properties);
    } else if (propClass.equals(CMBPenAnnotation.class)) {
      CMBPenAnnotation.setDefaultAnnotationProperties(properties);
    } else if (propClass.equals(CMBRectAnnotation.class)) {
      CMBRectAnnotation.setDefaultAnnotationProperties(properties);
    } else if (propClass.equals(CMBStampAnnotation.class)) {
      CMBStampAnnotation.setDefaultAnnotationProperties(properties);
    } else if (propClass.equals(CMBTextAnnotation.class)) {
      CMBTextAnnotation.setDefaultAnnotationProperties(properties);
    }
  }
  
  /**
   * Gets the default annotation properties for the classes.
   * 
   * @param properties the default properties.
   */
  public void getDefaultAnnotationProperties(Properties properties) {
    // Every class writes its defaults into the same Properties object.
    CMBArrowAnnotation.getDefaultAnnotationProperties(properties);
    CMBCircleAnnotation.getDefaultAnnotationProperties(properties);
    CMBHighlightAnnotation.getDefaultAnnotationProperties(properties);
    CMBLineAnnotation.getDefaultAnnotationProperties(properties);
    CMBNoteAnnotation.getDefaultAnnotationProperties(properties);
    CMBPenAnnotation.getDefaultAnnotationProperties(properties);
    CMBRectAnnotation.getDefaultAnnotationProperties(properties);
    CMBStampAnnotation.getDefaultAnnotationProperties(properties);
    CMBTextAnnotation.getDefaultAnnotationProperties(properties);
  }

  /**
   * Gets the default property annotation for the specified class.
   * 
   * @param propClass the annotation class.
   * @param properties the default properties.
   */
  public void getDefaultAnnotationProperties(Class propClass, Properties properties) {
    if (propClass.equals(CMBArrowAnnotation.class)) {
      CMBArrowAnnotation.getDefaultAnnotationProperties(properties);
    } else if(propClass.equals(CMBCircleAnnotation.class)) {
      CMBCircleAnnotation.getDefaultAnnotationProperties(properties);
    } else if (propClass.equals(CMBHighlightAnnotation.class)) {
      CMBHighlightAnnotation.getDefaultAnnotationProperties(properties);
    } else if (propClass.equals(CMBLineAnnotation.class)) {
      CMBLineAnnotation.getDefaultAnnotationProperties(properties);
    } else if (propClass.equals(CMBNoteAnnotation.class)) {
      CMBNoteAnnotation.getDefaultAnnotationProperties(properties);
    } else if (propClass.equals(CMBPenAnnotation.class)) {
      CMBPenAnnotation.getDefaultAnnotationProperties(properties);
    } else if (propClass.equals(CMBRectAnnotation.class)) {
      CMBRectAnnotation.getDefaultAnnotationProperties(properties);
    } else if (propClass.equals(CMBStampAnnotation.class)) {
      CMBStampAnnotation.getDefaultAnnotationProperties(properties);
    } else if (propClass.equals(CMBTextAnnotation.class)) {
      CMBTextAnnotation.getDefaultAnnotationProperties(properties);
    }
  }
  
  /**
   * Gets the cursor from the cursor array for the handle id.
   * If the cursor array doesn't exist then the handle cursors are created first.
   * 
   * @param handleId the cursor handle id value.
   * 
   * @return the cursor for this handle id.
   */
  Cursor getHandleCursor(int handleId) {
    if (cursorArray == null) 
      createHandleCursors();
    // handleId must be 0 to 9; any other value throws ArrayIndexOutOfBoundsException.
    return cursorArray[handleId];
  }
  /**
   * Creates the handle cursors from the cursor images named in CMBAnnotationConstants.
   * Where a custom cursor can't be created, a predefined cursor is used instead.
   */
  private void createHandleCursors() {
    String methodName = "createHandleCursors";
    // The array is static, so all services instances share it once it is built. Opposite handles
    // share one image: 0 and 4, 2 and 6, 1 and 5, 3 and 7. Slot 8 is the move cursor and slot 9
    // the default. When createCustomCursor returns null, each handle of a pair gets its own
    // predefined resize direction.
    cursorArray = new Cursor[10]; // 8 handles + move + default
    //Create HandleCursors from the image assets
    try {
      Cursor tb_cursor = createCustomCursor(CMBAnnotationConstants.HANDLE_CURSOR[0], 
               CMBAnnotationConstants.HANDLE_HOTSPOT);
      if (tb_cursor != null) {
        cursorArray[0] = tb_cursor;
        cursorArray[4] = tb_cursor;
      } else {
        cursorArray[0] = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        cursorArray[4] = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
      }

      Cursor lr_cursor = createCustomCursor(CMBAnnotationConstants.HANDLE_CURSOR[6],
               CMBAnnotationConstants.HANDLE_HOTSPOT);
      if (lr_cursor != null) {
        cursorArray[6] = lr_cursor;
        cursorArray[2] = lr_cursor;
      } else {
        cursorArray[6] = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
        cursorArray[2] = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
      }

      Cursor ll_cursor = createCustomCursor(CMBAnnotationConstants.HANDLE_CURSOR[1],
               CMBAnnotationConstants.HANDLE_HOTSPOT);
      if (ll_cursor != null) {
        cursorArray[1] = ll_cursor;
        cursorArray[5] = ll_cursor;
      } else {
        cursorArray[1] = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
        cursorArray[5] = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
      }

      Cursor ldr_cursor = createCustomCursor(CMBAnnotationConstants.HANDLE_CURSOR[7],
               CMBAnnotationConstants.HANDLE_HOTSPOT);
      if (ldr_cursor != null) {
        cursorArray[7] = ldr_cursor;
        cursorArray[3] = ldr_cursor;
      } else {
        cursorArray[7] = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
        cursorArray[3] = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
      }

      Cursor move_cursor = createCustomCursor(CMBAnnotationConstants.HANDLE_CURSOR[8],
               CMBAnnotationConstants.MOVE_CURSOR_HOTSPOT);
      if (move_cursor != null) {
        cursorArray[8] = move_cursor;
      } else {
        cursorArray[8] = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
      }

      Cursor default_cursor = createCustomCursor(CMBAnnotationConstants.HANDLE_CURSOR[9],
               CMBAnnotationConstants.DEFAULT_CURSOR_HOTSPOT);
      if (default_cursor != null) {
        cursorArray[9] = default_cursor;
      } else {
        cursorArray[9] = Cursor.getDefaultCursor();
      }
    } catch (Exception e) {
      // Slots not yet filled when an exception arrives stay null. Because cursorArray is already
      // assigned, getHandleCursor doesn't build it again.
      ViewerLogger.logError(this, methodName, "Error during createHandleCursors", e );
    }
  }

  /**
   * Gets the image from the specified image file name from class path.
   * 
   * @param name the image file name.
   * @return the image icon, or null if it can't be loaded.
   */
  ImageIcon getImageIcon(String name) {
    ImageIcon img_icon = null;
    if (name == null)
      return null;
    // The name is first tried as a full class path resource, then relative to the viewer images
    // folder.
    URL img_url = this.getClass().getClassLoader().getResource(name);
    if (img_url == null)
      img_url = this.getClass().getClassLoader().getResource("com/ibm/mm/viewer/images/" + name);
		
    if (img_url != null) {
      try {
        // Look in cache first
        URLConnection img_conn = img_url.openConnection();
        // Lets the connection reuse cached content for resources that are read repeatedly, such as
        // cursor images.
        img_conn.setUseCaches(true);
        InputStream img_is = img_conn.getInputStream();
        // create a large enough byte array to hold the entire image file
        int imgSize = img_is.available();
        // The buffer size comes from available() on the freshly opened stream.
        byte[] img_data = new byte[imgSize];
        // read the icon file into the byte array
        int offRead = 0;
        // A single read may return fewer bytes than asked for, so reading repeats until the buffer
        // is full.
        while(offRead < imgSize)
          offRead += img_is.read(img_data, offRead, imgSize - offRead);
        img_is.close();
        // create the icon from the byte array
        img_icon = new ImageIcon(img_data);	
      } catch (java.io.IOException ignore) {
        if (traceEnabled()) 
          trace("ERROR: Creating image icon for "+ img_url.toString() + " failed.");
        return null;
      }
    } else {
      return null;
    }

    if (img_icon == null)
      return null;

    return img_icon;
  }

  /**
   * Returns a custom cursor for the specified cursor name if it exists in class path.
   * 
   * @param cursorStr the icon image cursor's name.
   * @param hotSpot the fixed coordinate hot spot of the icon image cursor.
   * @return a cursor of type <code>java.awt.Cursor</code>.
   */
  public Cursor createCustomCursor(String cursorStr, Point hotSpot) {
    String methodName = "createCustomCursor";
    try {
      Toolkit tk = Toolkit.getDefaultToolkit();
      Cursor cr = null;

      try {
        ImageIcon cursor = getImageIcon(cursorStr);
        // A missing image makes getImageIcon return null. The NullPointerException from
        // cursor.getImage() is then caught by the outer handler, which returns the default cursor.
        // Null is returned only when an IndexOutOfBoundsException is caught here.
        cr = tk.createCustomCursor(cursor.getImage(), hotSpot, "");
      } catch (IndexOutOfBoundsException e) {
        ViewerLogger.logError(this, methodName, e);
      }

      return cr;
    } catch (Exception ex) {
      if (traceEnabled())
        trace("ERROR: Creating custom cursor for " + cursorStr + " failed. Using default cursor.");
      return(Cursor.getDefaultCursor());
    }
  }
   
  /**
   * sets the mode value of the current annotation view.
   * 
   * @param modeType the mode value of the current annotation view.
   */
  void setMode(int modeType) {
    mode = modeType;
  }
   
  /**
   * gets the mode value of the current annotation view.
   * 
   * @return the mode value of the current annotation view.
   */
  int getMode() {
    return mode;
  }
   
  /**
   * gets the currently active view.
   * 
   * @return the current annotation view.
   */
  CMBAnnotationView getActiveView() {
    return activeView;
  }
   
  /**
   * loads the engines from the engine properties into a new Vector of engines.
   * Each engine gets the properties that don't start with "ANNOTATION_ENGINE",
   * plus its own "ANNOTATION_ENGINE&lt;n&gt;_" properties with the prefix removed.
   * The engine will be initialized and added to the engines vector.
   * 
   * @throws ClassNotFoundException the class for the annotation engine not found.
   * @throws IllegalAccessException the annotation engine instance initialization system exception.
   * @throws InstantiationException the class of the annotation engine abstract.
   */
  private void loadEngines()
  	throws ClassNotFoundException, IllegalAccessException, InstantiationException {
    if (engineProperties == null)
      return;
    
    // engines is assigned before any engine is created. Once this method has run, the callers'
    // null checks see a list and don't call it again, even if an exception stopped the loop after
    // some engines were added.
    engines = new Vector();
    
    // Load the engines using the properties previously loaded
    int engineCount = 0;
    try {
      // A count that isn't an integer leaves engineCount at 0, so no engines are loaded.
      engineCount = Integer.parseInt(engineProperties.getProperty("ANNOTATION_ENGINES", "0"));
      if (traceEnabled())
        trace("Annotation Engine count from properties:" +
              engineProperties.getProperty("ANNOTATION_ENGINES", "0"));
    } catch (NumberFormatException e) {
      // an invalid count loads no engines
    }
    if ( traceEnabled() )
      trace("Annotation Engine count:" + engineCount);
    for (int i=0; i < engineCount; i++) {
      CMBAnnotationEngine engine = null;
      // Engine keys are numbered from 1. With ANNOTATION_ENGINES=2, the classes are read from
      // ANNOTATION_ENGINE1_CLASSNAME and ANNOTATION_ENGINE2_CLASSNAME. A missing key gives an
      // empty name, which Class.forName rejects with ClassNotFoundException.
      String engineClassName = engineProperties.getProperty("ANNOTATION_ENGINE"+String.valueOf( i+1 )+"_CLASSNAME", "");

      //Instantiate the engine of the appropriate class type
      // Class.forName(engineClassName) must have a constructor with no args
      Class engineClass = Class.forName(engineClassName);
      engine = (CMBAnnotationEngine)engineClass.newInstance();
      
      if (traceEnabled())
        trace("Loading annotation engine:"+engineClassName+"...");
      
      //Assemble the appropriate properties for this class
      Properties thisEnginesProperties = new Properties();
      Enumeration names = engineProperties.propertyNames();
      while (names.hasMoreElements()) {
        String name = (String)names.nextElement();
        // Every key starting with "ANNOTATION_ENGINE" is left out here. That drops the
        // ANNOTATION_ENGINES count as well as the specific keys of every engine.
        if ( ! name.startsWith("ANNOTATION_ENGINE") )
          thisEnginesProperties.put( name, engineProperties.getProperty(name) );
      }
      // This pass runs after the shared pass, so an engine-specific key replaces a shared key of
      // the same name. For example, ANNOTATION_ENGINE2_FOO=a becomes FOO=a in engine 2's
      // properties, even when FOO=b is also set.
      Enumeration allNames = engineProperties.propertyNames();
      while (allNames.hasMoreElements()) {
        String name = (String)allNames.nextElement();
        // The trailing underscore keeps engine 1 from picking up the keys of engine 10 and up.
        // "ANNOTATION_ENGINE10_X" does not start with "ANNOTATION_ENGINE1_", because the character
        // after "1" is "0".
        String enginePrefix = "ANNOTATION_ENGINE"+(i+1)+"_";
        if (name.startsWith(enginePrefix)) {
          String newName = name.substring(enginePrefix.length());
          thisEnginesProperties.put(newName, engineProperties.getProperty(name));
        }
      }
      
      if (traceEnabled()) {
        trace("Engine " + engineClassName + " loaded.");
        trace( engineClassName + " :initialized\n" +
               "properties: " + thisEnginesProperties);
      }
      
      // Each engine gets its own callbacks object, and every one of them reaches this same
      // services instance through the inner class.
      engine.initialize(new AnnotationEngineCallbacks(), thisEnginesProperties);
      engines.addElement( engine );
    }
    if (traceEnabled())
      trace("Annotation engines loaded successfully.");
  }

  /**
   * Finds the annotation set whose engine annotation set handle equals the given handle.
   * 
   * @param hEngineAnnSet the engine annotation set handle.
   * 
   * @return the annotation set, or null if the annotation set was not found.
   */
  private synchronized CMBAnnotationSet getAnnotationSetFromHandle( Object hEngineAnnSet ) {
    int size = annotationSets.size();
    for (int i = 0; i < size; i++) {
      CMBAnnotationSet annSet = (CMBAnnotationSet) annotationSets.elementAt(i);
      // The engine handle of each set is compared with equals, in list order, and the first match
      // wins.
      if (annSet.getAnnotationSetHandle().equals(hEngineAnnSet))
        return annSet;
    }
    return null;
  }

  /**
   * Commits the pen annotation being drawn.
   * Outside select area mode, if the pen tool is selected,
   * the selected annotation tool is set to no tool.
   * If the annotation tool is sticky
   * then the pen tool is selected again.
   */
  public void commitPen() {
    // In select area mode the pen tool is left as it is.
    if (!isSelectAreaMode()) {
      int currTool = getSelectedAnnotationTool();
      // pen tool
      if(currTool == 6) {
        // setSelectedAnnotationTool ignores a value equal to the current tool, so the tool is
        // cleared first and then set again. With a sticky tool, listeners see two events: pen to
        // 0, then back to pen.
        setSelectedAnnotationTool(0);
        if (isAnnotationToolSticky()) {
          setSelectedAnnotationTool(currTool);
        }
      }
    }
  }

  PStampImageProvider getStampImageProvider() {
    // Created on first use and then reused.
    if (stampImageProvider == null) {
      stampImageProvider = 
        new PStampImageProvider(this);
    }
    return stampImageProvider;
  }

  /**
   * internal class for engine callbacks.
   */
  private class AnnotationEngineCallbacks extends CMBAnnotationEngineCallbacks {
    AnnotationEngineCallbacks() {
    }
    
    /**
     * Returns a part of an annotation object as an input stream.
     * 
     * @param hAnnotationSet the handle of the annotation set.
     * @param annotationNumber the part number of the annotation to be returned.
     * 
     * @return the input stream containing the requested annotation part, or null.
     * 
     * @throws CMBAnnotationEngineException the runtime exception for the annotation services engine.
     */
    @Override
    public InputStream getAnnotationPart(Object hAnnotationSet, int annotationNumber) throws CMBAnnotationEngineException {
      if (servicesCallbacks == null)
        return null;
      // Handles are matched only against sets these services still hold. For a dropped set, each
      // callback returns its neutral value: null, false, -1 or nothing.
      CMBAnnotationSet annSet = getAnnotationSetFromHandle( hAnnotationSet );
      if (annSet == null)
        return null;
      return servicesCallbacks.getAnnotationPart(annSet, annotationNumber);
    }
    
    /**
     * Checks the user's privileges for the annotation set that the handle points to.
     * 
     * @param hAnnotationSet the handle of the annotation set.
     * @param privilegeID the privilege to test.
     * 
     * @return true if the privilege is granted.
     * 
     * @throws CMBAnnotationEngineException the runtime exception for the annotation services engine.
     */
    @Override
    public boolean getPrivilege(Object hAnnotationSet, int privilegeID) throws CMBAnnotationEngineException {
      if (servicesCallbacks == null)
        return false;
      CMBAnnotationSet annSet = getAnnotationSetFromHandle( hAnnotationSet );
      if (annSet == null)
        return false;
      return servicesCallbacks.getPrivilege(annSet, privilegeID);
    }
    
    /**
     * Writes an annotation part.
     * When an annotation stream is set, the data is written to it as part 0;
     * otherwise the services callbacks add the part.
     * 
     * @param hAnnotationSet the handle of the annotation set.
     * @param output the data to be written.
     * 
     * @return the part number value, or -1 if the part could not be added.
     * 
     * @throws CMBAnnotationEngineException the runtime exception for the annotation services engine.
     */
    @Override
    public int addAnnotationPart(Object hAnnotationSet, byte[] output) throws CMBAnnotationEngineException {
      if (servicesCallbacks == null)
        return -1;
      CMBAnnotationSet annSet = getAnnotationSetFromHandle( hAnnotationSet );
      if (annSet == null)
        return -1;

      // The annotation stream holds a single part only
      if (writeAnnotationStream != null) {
        if (annotationStreamWritten)
          throw new CMBAnnotationEngineException(PAnnotationUtilities.getMessage("Annotation.cannotWriteMultipartAnnotation"));
        try {
          writeAnnotationStream.write(output);
          // The flag is set only after write succeeds, so a failed write doesn't mark the stream
          // as used.
          annotationStreamWritten = true;
          return 0;
        } catch (IOException e) {
          throw new CMBAnnotationEngineException(PAnnotationUtilities.getMessage("Annotation.ioErrorWritingAnnotations"), e);
        }
      } else {
        return servicesCallbacks.addAnnotationPart(annSet, output);
      }
    }
    
    /**
     * Updates an existing annotation part.
     * When an annotation stream is set, only a single part with a part number below 1
     * can be written to it; otherwise the services callbacks update the part.
     * 
     * @param hAnnotationSet the handle of the annotation set.
     * @param annotationData the byte array that contains the annotation data.
     * @param annotationNumber the part number of the annotation part to be updated.
     * 
     * @throws CMBAnnotationEngineException the runtime exception for the annotation services engine.
     */
    @Override
    public void updateAnnotationPart(Object hAnnotationSet, byte[] annotationData, int annotationNumber) throws CMBAnnotationEngineException {
      if (servicesCallbacks == null)
        return;
      CMBAnnotationSet annSet = getAnnotationSetFromHandle( hAnnotationSet );
      if (annSet == null)
        return;

      //If we have annotation stream, then use that instead of the services callbacks
      if (writeAnnotationStream != null) {
        // With a stream set, only part numbers of 0 or less are accepted, and only while nothing
        // has been written to the stream yet.
        if ((annotationNumber >= 1) || annotationStreamWritten) {
          throw new CMBAnnotationEngineException(PAnnotationUtilities.getMessage("Annotation.cannotWriteMultipartAnnotation"));
        }
        try {
          writeAnnotationStream.write(annotationData);
          annotationStreamWritten = true;
        } catch (IOException e) {
          throw new CMBAnnotationEngineException(PAnnotationUtilities.getMessage("Annotation.ioErrorWritingAnnotations"), e);
        }
      } else {
        servicesCallbacks.updateAnnotationPart(annSet, annotationData, annotationNumber);
      }
    }
    
    /**
     * Removes an annotation part through the services callbacks.
     * 
     * @param hAnnotationSet the handle of the annotation set.
     * @param annotationNumber the part number of the annotation part to be deleted.
     * 
     * @throws CMBAnnotationEngineException the runtime exception for the annotation services engine.
     */
    @Override
    public void removeAnnotationPart(Object hAnnotationSet, int annotationNumber) throws CMBAnnotationEngineException {
      if (servicesCallbacks == null)
        return;
      CMBAnnotationSet annSet = getAnnotationSetFromHandle( hAnnotationSet );
      if (annSet == null)
        return;

      servicesCallbacks.removeAnnotationPart(annSet, annotationNumber);
    }
    
    /**
     * Checks if tracing is enabled.
     * 
     * @return true if tracing is enabled.
     */
    @Override
    public boolean traceEnabled() {
      if (servicesCallbacks == null)
        return false;
      return servicesCallbacks.traceEnabled();
    }
    
    /**
     * Traces the given message to the ServicesCallbacks.
     * 
     * @param message the message string to be traced.
     */
    @Override
    public void trace(String message) {
    if (servicesCallbacks == null)
      return;
      servicesCallbacks.trace(message);
    }
  }

}
