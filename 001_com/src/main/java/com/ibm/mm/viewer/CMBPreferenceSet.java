package com.ibm.mm.viewer;

import java.awt.ComponentOrientation;
import java.util.Properties;

/**
 * Base model for one page of the preferences dialog. Every action hook is an empty default, so a
 * subclass overrides only what its page supports.
 */
public abstract class CMBPreferenceSet {

    private static final String copyright = "Licensed Materials - Property of Example Vendor\n\ufffd Copyright Example Vendor  1998, 2006.  All Rights Reserved.\nUS Government Users Restricted Rights -\nUse, duplication or disclosure restricted by GSA ADP Schedule\nContract with Example Vendor\n";
    private ComponentOrientation compOri = null;

    /*
     * Owner of this CMBPreferenceSet
     *
     */
    CMBGenericDocViewer viewer = null;
    /*
     * The view
     *
     */
    private CMBPreferenceSetView component = null;

    /**
     * The name of this preference set.
     *
     */
    private String name = null;
    private String displayName = null;

    /**
     * The name doubles as the display name, so toString and getDisplayName return the name itself.
     */
    public CMBPreferenceSet(String name) {
        this(name, name);
    }

    public CMBPreferenceSet(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    /**
     * Run when the 'Apply' button is clicked in prefrences dialog...
     */
    public void applyAction() {
    }

    /**
     * Run when the 'Restore Defaults' button is clicked in prefrences dialog
     * For each Preference set these need to be coded from scratch
     */
    public void restoreDefaultsAction() {
    }

    /**
     * Import properties into this preference set
     *
     * @param props - an instance of java.util.Properties.
     */
    public void importAction(Properties props) {
    }

    /**
     * Export all properties from this preference set. The method returns null
     * by default (designed to be overridden by subclasses).
     *
     * @return an instance of java.util.Properties. By default, this method
     * returns null (no properties).
     */
    public Properties exportAction() {
        return null;
    }

    /**
     * returns the display name.
     */
    public String toString() {
        return displayName;
    }

    /**
     * returns the display name.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * The view must not be null: the field is assigned first, and then applying the orientation to
     * a null view throws.
     */
    public void setComponent(CMBPreferenceSetView component) {
        this.component = component;
        component.applyComponentOrientation(getCompOri());
    }

    public CMBPreferenceSetView getComponent() {
        return component;
    }

    /**
     * Update view will be called to update the view if the model has been
     * modified in the controller. Default is no update at all.
     */
    void updateView() {
    }

    /**
     * Return the document viewer that this preference set is associated with.
     */
    public CMBGenericDocViewer getViewer() {
        return viewer;
    }

    /**
     * Computed on first use and cached. After that, isLeftToRight is never consulted again for
     * this set.
     */
    private ComponentOrientation getCompOri() {
        if (compOri == null) {
            boolean ltr = PViewerUtilities.isLeftToRight();
            compOri = ComponentOrientation.LEFT_TO_RIGHT;
            if (!ltr) {
                compOri = ComponentOrientation.RIGHT_TO_LEFT;
            }
        }
        return compOri;
    }

	public void dispose() {
	}

}
