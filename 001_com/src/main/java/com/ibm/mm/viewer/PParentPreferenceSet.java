package com.ibm.mm.viewer;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/*
    The aim of this class is to provide a wrapper for other preference sets. It is
    envisaged to be used for preference sets that don't have their own GUI, but
    group other preference sets.
 */

class PParentPreferenceSet extends CMBPreferenceSet
{
    private static final String copyright
    = "Licensed Materials - Property of IBM\n\ufffd Copyright IBM Corp.  1998, 2006.  All Rights Reserved.\nUS Government Users Restricted Rights -\nUse, duplication or disclosure restricted by GSA ADP Schedule\nContract with IBM Corporation\n";
    
    /**
     * The list of child preference sets.
     */
    private Vector childPreferenceSets = new Vector();
            
    /**
     * Creates the parent preference set.
     *
     * @param  name The name of the preference set.
     *
     */
    PParentPreferenceSet(String name, CMBGenericDocViewer viewer)
    {
        super(name, name);	// Display key and key are the same
        this.viewer = viewer;
    }

    /**
     * Creates the preference set view.
     *
     * @param  buttonFlags The flags define which buttons are enabled.
     */
    void createView (long buttonFlags)
    {
        CMBPreferenceSetView view =
                new PParentPreferenceSetView (this, buttonFlags);
        setComponent (view);
    }

    
    /**
     * Adds a child preference set.
     *
     * @param  preferenceSet The preference set object.
     */
    void addChildPreferenceSet (CMBPreferenceSet preferenceSet)
    {
        // Children keep insertion order. Apply, restore, import and update all visit them in that
        // order, and a set added twice is visited twice.
        childPreferenceSets.add (preferenceSet);
    }


    /**
     * Applies the modification made by the user.
     */
    public void applyAction ()
    {
        Enumeration en = childPreferenceSets.elements ();
        while(en.hasMoreElements ()) {
            CMBPreferenceSet ps =
                    (CMBPreferenceSet)en.nextElement ();
            ps.applyAction ();
        }
    }


    /**
     * Restores the default settings.
     */
    public void restoreDefaultsAction ()
    {
        Enumeration en = childPreferenceSets.elements ();
        while(en.hasMoreElements ()) {
            CMBPreferenceSet ps =
                    (CMBPreferenceSet)en.nextElement ();
            ps.restoreDefaultsAction ();
        }
    }

    /**
     * Exports the settings of all children into one property object.
     */
    public Properties exportAction ()
    {
        // Keys from later children overwrite equal keys from earlier ones. A child that returns
        // null adds nothing.
        Properties exportProperties = new Properties ();
        Enumeration en = childPreferenceSets.elements ();
        while(en.hasMoreElements ()) {
            CMBPreferenceSet ps =
                    (CMBPreferenceSet)en.nextElement ();
            Properties psProperties = ps.exportAction ();
            if (psProperties != null) {
                Enumeration names = psProperties.propertyNames ();
                while(names.hasMoreElements ()) {
                    String name = (String)names.nextElement ();
                    exportProperties.setProperty(name,
                                                  psProperties.getProperty (name));
                }
            }   // if
        }   // while
        return exportProperties;
    }

    /**
     * Imports the settings from the property object.
     *
     * @param importProperties The property object.
     */
    public void importAction (Properties importProperties)
    {
        Enumeration en = childPreferenceSets.elements ();
        while(en.hasMoreElements ()) {
            CMBPreferenceSet ps =
                    (CMBPreferenceSet)en.nextElement ();
            // Every child receives the whole property object, not just its own keys.
            ps.importAction (importProperties);
        }
    }

    /**
     * Updates the views of all the children.
     */
    void updateView()
    {
        Enumeration en = childPreferenceSets.elements ();
        while(en.hasMoreElements ()) {
            CMBPreferenceSet ps =
                    (CMBPreferenceSet)en.nextElement ();
            ps.updateView ();
        }
    }
        
    /**
     * Returns a string representation of this component.
     *
     * @return A string representation of this component.
     */
    public String toString()
    {
        // The display name is used as a message key, so the shown text is the looked-up message.
        return PViewerUtilities.getMessage(getDisplayName());
    }
        
    /**
     * Defines the view that stacks the views of the child preference sets.
     */
    class PParentPreferenceSetView extends CMBPreferenceSetView
    {        
        public PParentPreferenceSetView(CMBPreferenceSet model, long buttonFlags)
        {
            super (model, buttonFlags);
            // The panel is built once, here, so children added after the view is created do not
            // appear in it.
            setCenterPanel (makePanel());
        }
        
        private JPanel makePanel ()
        {
           JPanel panel = new JPanel();

           Box box = new Box (BoxLayout.Y_AXIS);
            
            Enumeration en = childPreferenceSets.elements ();
            while(en.hasMoreElements ()) {
                CMBPreferenceSet custom =
                        (CMBPreferenceSet)en.nextElement ();
                // Each child view is followed by vertical glue, which spreads spare height between
                // the children.
                box.add (custom.getComponent ());
                box.add (Box.createVerticalGlue ());
            }
            panel.add (box);
            return panel;
        }
    }
}
