package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;
import com.ibm.mm.viewer.annotation.CMBPropertiesPanel;
import com.ibm.mm.viewer.annotation.CMBStampAnnotation;

import java.util.Properties;

import javax.swing.JPanel;

/**
 * Edits the class defaults of one annotation type through a sample annotation, not through
 * descriptors. The base class loops therefore get an empty array.
 */
class PPreferenceSetAnnotation extends PPreferenceSet
{
    private static final String copyright =
        "Licensed Materials - Property of Example Corp\n" +
        "\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved.\n" +
        "US Government Users Restricted Rights -\n" +
        "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
        "Contract with Example Corporation\n";

	CMBPageAnnotation pageAnnotation = null;
	private CMBPropertiesPanel  annotationPropertiesPanel;

	public PPreferenceSetAnnotation(String name, String displayName, CMBGenericDocViewer viewer, CMBPageAnnotation annotation) {
		super(name,displayName,viewer);
		pageAnnotation = annotation;
		if (viewer.isPageManipulationEnabled())
			pageAnnotation.setPermanentlyRotating(true);
	}

	/**
	 * Creates a new view for this object.
	 */
	void createView(long buttonFlags)
	{
	    CMBPreferenceSetView view;
	    view = new PPreferenceSetAnnotation.PPreferenceSetView(this,buttonFlags);
	    setComponent(view);
	}

    void updateView()
    {
        // Code 105 is the same one used after defaults are swapped in importAction and
        // restoreDefaultsAction; applyAction uses 106.
        pageAnnotation.updateValues(105);
    }

	class PPreferenceSetView extends CMBPreferenceSetView
	{
	    /**
		 * The default constructor.
		 * @param model The model to represent.
		 * @param buttonFlags The buttons to show.
		 */
	    public PPreferenceSetView(CMBPreferenceSet model,long buttonFlags)
	    {
			super(model,buttonFlags);
			setCenterPanel(makePanel());
	    }

		/**
		 * Creates the center panel for this view.
		 * @return JPanel
		 */
		private JPanel makePanel()
		{
		    String methodName = "makePanel"; //$NON-NLS-1$
		    
			JPanel panel;
			panel = new JPanel();

			// type 8 is a stamp annotation
			if (pageAnnotation.getType() == 8) {
				// Trick to get all needed information to create the stamp properties panel(e.g. page max size)
				((CMBStampAnnotation)pageAnnotation).setDummyStamp(true);
				try {
					// A throwaway set is loaded, given the stamp, and dropped at once. Any failure
					// is only logged, and the stamp panel is still built.
					CMBAnnotationSet dummyAnnotationSet = viewer.getAnnotationServices().loadAnnotationSet(null, "dummy", 0, 1, 0); //$NON-NLS-1$
					dummyAnnotationSet.addAnnotation(pageAnnotation);
					viewer.getAnnotationServices().dropAnnotationSet(dummyAnnotationSet);
				} catch (ClassNotFoundException e) {
                    ViewerLogger.logError(this, methodName, e);
				} catch (IllegalAccessException e) {
                    ViewerLogger.logError(this, methodName, e);
				} catch (InstantiationException e) {
                    ViewerLogger.logError(this, methodName, e);
				} catch (CMBAnnotationEngineException e) {
                    ViewerLogger.logError(this, methodName, e);
				}
				// end of Trick
				panel.add(((CMBStampAnnotation)pageAnnotation).getPropertiesPanel());
			} else {
				// Kept so that dispose can release it. When it is null, the center panel stays
				// empty.
				annotationPropertiesPanel = pageAnnotation.getAnnotationPropertiesPanel();
				if (annotationPropertiesPanel != null) {
					panel.add(annotationPropertiesPanel.getInteriorPanel());
				}
			}

		    return panel;
		}
	}
	
	public void applyAction()
	{
		pageAnnotation.updateValues(106);
	}

	public void restoreDefaultsAction()
	{
		// Class defaults are saved, the system properties are swapped in, the annotation is
		// updated, and then the saved defaults are put back. Restoring before updateValues would
		// load the old defaults instead.
		Properties classDefaults = new Properties();
		
		// Save class defaults
		viewer.getAnnotationServices().getDefaultAnnotationProperties(pageAnnotation.getClass(), classDefaults);
		
		// Use system defaults to preset the new default values for the current object class
		viewer.getAnnotationServices().setDefaultAnnotationProperties(pageAnnotation.getClass(), viewer.getSystemProperties());
		pageAnnotation.updateValues(105);
		
		// Restore previous class defaults
		viewer.getAnnotationServices().setDefaultAnnotationProperties(pageAnnotation.getClass(), classDefaults);
	}

    public String toString()
    {
        return PViewerUtilities.getMessage(getDisplayName());
    }

	
	public Properties exportAction() {
		Properties exportProperties = new Properties();
		// Exports the class defaults, not the sample annotation's current values.
		viewer.getAnnotationServices().getDefaultAnnotationProperties(pageAnnotation.getClass(),exportProperties);
		return exportProperties;
	}
	
	public void importAction(Properties properties) {
		Properties classDefaults = new Properties();
		
		// Save class defaults
		viewer.getAnnotationServices().getDefaultAnnotationProperties(pageAnnotation.getClass(),classDefaults);
		
		// Use imported properties to preset the new default values for the current object class
		viewer.getAnnotationServices().setDefaultAnnotationProperties(pageAnnotation.getClass(),properties);
		// Must run while the imported properties are the class defaults. The restore below then
		// leaves the class defaults as they were.
		pageAnnotation.updateValues(105);
		
		// Restore previous class defaults
		viewer.getAnnotationServices().setDefaultAnnotationProperties(pageAnnotation.getClass(),classDefaults);
	}
	
	void createPropertyDescrs() {
		// An empty array, not null, so the inherited loops run zero times.
		propertyDescrs = new PPropertyDescriptor[0];
	}

	   /**
     * Disposing of this PPreferenceSetAnnotation means disposing of its associated CMBPageAnnotation.
     */
    public void dispose()
    {
    	// dispose of the panel for simple annotations
    	if ( annotationPropertiesPanel != null) {
    		annotationPropertiesPanel.dispose();
    	}
    	// The annotation is disposed even when no properties panel was created.
    	pageAnnotation.dispose();
    }

}
