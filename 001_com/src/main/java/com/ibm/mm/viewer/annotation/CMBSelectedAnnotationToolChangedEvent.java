package com.ibm.mm.viewer.annotation;

import java.util.EventObject;

/**
 * Carries the newly selected tool together with the model and view it applies to.
 */
public class CMBSelectedAnnotationToolChangedEvent extends EventObject
{
	private final static String copyright = "Copyright (c) Example Corp. All Rights Reserved.\n"; 
    /**
     * Fields are set only in the constructor and have no setters, so the event does not change
     * after creation.
     */
    private CMBAnnotationSet annoModel = null;
	private CMBAnnotationView annoView = null;
    // the current annotation tool
    private int annotationTool = 0;
	/**
	 * Creates a new event to signal a change to the selected annotation tool
	 * @param source The object on which the Event occurred.
	 * @param tool The annotation tool
	 * @param model The annotation model
	 * @param view The annotation view
	 */
	public CMBSelectedAnnotationToolChangedEvent(Object source, int tool, CMBAnnotationSet model, CMBAnnotationView view)
	{
		// EventObject rejects a null source with IllegalArgumentException.
		super(source);
		annoModel = model;
		annoView = view;
        annotationTool = tool;
	}

    /**
     * Returns the annotation tool whose selection changed.
     * @return the annotationTool
     */
    public int getAnnotationTool() {
        return annotationTool;
    }
    
	/**
	 * Returns the annotation model for the tool selection change.
     * 
     * @return the annotation model
	 */
	public CMBAnnotationSet getAnnoModel() {
        return annoModel;
    } 

    /**
     * 
     * @return The annotation view for the tool selection change.
     */
	public CMBAnnotationView getAnnoView() {
        return annoView;
    } 

}
