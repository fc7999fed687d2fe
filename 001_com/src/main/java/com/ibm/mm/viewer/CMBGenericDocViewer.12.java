package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationCreatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationDeletedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationMovedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationPropertiesUpdatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationReorderedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationResizedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationSelectedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;
import java.awt.BorderLayout;
import java.awt.datatransfer.ClipboardOwner;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class CMBGenericDocViewer
        extends JPanel
        implements
        ChangeListener,
        CMBAnnotationCreatedListener,
        CMBAnnotationDeletedListener,
        CMBAnnotationPropertiesUpdatedListener,
        CMBAnnotationReorderedListener,
        CMBAnnotationMovedListener,
        CMBAnnotationResizedListener,
        CMBAnnotationSelectedListener,
        CMBDocStateChangedListener,
        CMBGenericDocStateChangedListener,
        CMBViewerConstants,
        ClipboardOwner {

    private Vector activeViewers = null;
    private JPanel toolbarsPanel;
    private CMBAnnotationServices annoServices = null;
    private Properties configProperties = new Properties();
    private Properties systemProperties = new Properties();
    private PropertyHandler propertyHandler = new PropertyHandler();
    /**
     * This is the baseline that haveUserPreferencesChanged compares the current preference-set
     * values against.
     */
    private Properties startingUserProperties = new Properties();
    private Preferences userPrefs = null;
    private Preferences systemPrefs = null;
    /**
     * While this is false, updateSystemPreferencesFromProperties writes nothing.
     */
    private boolean systemPrefsUpdateAccess = false;

    /**
     * Loads the user preferences into the Preferences registry.
     * The input stream *is* closed after import by this method!
     */
    public static void importUserPreferences(InputStream is)
            throws IOException, InvalidPreferencesFormatException {
        Preferences userPrefs = Preferences.userNodeForPackage(CMBGenericDocViewer.class);
        try {
            // If clearing fails, a message is printed and the import still runs, so old keys may
            // remain beside the imported ones.
            userPrefs.clear();
        } catch (BackingStoreException e) {
            System.out.println(PViewerUtilities.getMessage("preference.backingStoreException"));
        }
        Preferences.importPreferences(is);
        // The stream is closed only when the import succeeds. If importPreferences throws, it is
        // left open for the caller.
        is.close();
    }

    public void exportSystemPreferences(OutputStream os) throws IOException, BackingStoreException, IllegalStateException {
        Preferences systemPrefs = Preferences.systemNodeForPackage(CMBGenericDocViewer.class);
        systemPrefs.exportNode(os);
    }

    public void exportUserPreferences(OutputStream os) throws IOException, BackingStoreException, IllegalStateException {
        // Values from the preference sets are written into the user node first, so the export
        // includes unsaved changes. The system export writes the stored node as it is.
        updateUserPreferencesFromPreferenceSets();
        Preferences userPrefs = Preferences.userNodeForPackage(CMBGenericDocViewer.class);
        userPrefs.exportNode(os);
    }

    /* package */    Properties getSystemProperties() {
        // This returns the live object, not a copy.
        return systemProperties;
    }

    private Properties getSystemProperties(Properties defaults) {
        // The result falls back to defaults for any key not stored in the system node. "Unknown"
        // is used only if a key disappears between keys() and get(). On a backing store failure,
        // the keys copied so far are returned.
        Properties properties = new Properties(defaults);
        if (systemPrefs == null) {
            return properties;
        }
        try {
            String[] keys = systemPrefs.keys();
            int n = keys.length;
            for (int i = 0; i < n; i++) {
                String name = keys[i];
                String value = systemPrefs.get(name, "Unknown");
                properties.put(name, value);
            }
        } catch (BackingStoreException e) {
            System.out.println(PViewerUtilities.getMessage("preference.backingStoreException"));
        }
        return properties;
    }

    /* package */    Properties getUserProperties(Properties defaults) {
        // Stored user values override defaults, and other keys fall back to them. With no user
        // node, the defaults alone are returned.
        Properties properties = new Properties(defaults);
        if (userPrefs == null) {
            ViewerLogger.logDebug(this, "getUserProperties", properties.toString());
            return properties;
        }
        try {
            String[] keys = userPrefs.keys();
            int n = keys.length;
            for (int i = 0; i < n; i++) {
                String name = keys[i];
                String value = userPrefs.get(name, "Unknown");
                properties.put(name, value);
            }
        } catch (BackingStoreException e) {
            System.out.println(PViewerUtilities.getMessage("preference.backingStoreException"));
        }
        ViewerLogger.logDebug(this, "getUserProperties", properties.toString());
        return properties;
    }

    public Properties getConfigProperties() {
        return configProperties;
    }

    public void setConfigProperties(Properties properties) {
        // The caller's object is kept, not copied, so later changes to it are seen by the viewer.
        configProperties = properties;
        updateViewerFromProperties(false);
    }

    /* package */
    void updateUserPreferencesFromProperties(Properties properties) {
        if (properties == null || userPrefs == null) return;
        // propertyNames also lists keys reached through the defaults chain, so default values are
        // written into the user node as well.
        Enumeration names = properties.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            userPrefs.put(name, properties.getProperty(name));
        }
    }

    /* package */
    void updateSystemPreferencesFromProperties(Properties properties, boolean override) {
        // Writes happen only when the system node exists and write access was granted.
        if (systemPrefs == null || properties == null || systemPrefsUpdateAccess == false) return;

        // Only the listed preference keys and the toolbar keys below are copied. Any other key in
        // properties is ignored.
        for (int i = 0; i < PPreferenceSet.preferenceKeys.length; i++) {
            String key = PPreferenceSet.preferenceKeys[i];
            if (properties.containsKey(key)) {
                // With override false, only keys missing from the system node are written and
                // existing system values are kept. With override true, every matching key is
                // written.
                if (!keyExists(systemPrefs, key)
                        || (keyExists(systemPrefs, key) && override)) {
                    systemPrefs.put(key, properties.getProperty(key));
                }
            }
        }
        // Toolbars is a comma-separated list. For "Main,Annotation" the keys copied are
        // Main.position, Main.show, Annotation.position and Annotation.show. Tokens are not
        // trimmed, so "Main, Annotation" looks up " Annotation.position".
        String names = properties.getProperty("Toolbars");
        if (names != null) {
            StringTokenizer tok = new StringTokenizer(names, ",");
            while (tok.hasMoreTokens()) {
                String name = tok.nextToken();
                String key = name + ".position";
                if (properties.containsKey(key)) {
                    if (!keyExists(systemPrefs, key)
                            || (keyExists(systemPrefs, key) && override)) {
                        systemPrefs.put(key, properties.getProperty(key));
                    }
                }
                key = name + ".show";
                if (properties.containsKey(key)) {
                    if (!keyExists(systemPrefs, key)
                            || (keyExists(systemPrefs, key) && override)) {
                        systemPrefs.put(key, properties.getProperty(key));
                    }
                }
            }
        }
    }

    public boolean haveUserPreferencesChanged() throws BackingStoreException {
        Properties userProperties = new Properties();
        // Sets are visited in preorder. When two sets export the same name, the later set's value
        // wins.
        for (Enumeration en = getPreferenceSets().preorderEnumeration(); en.hasMoreElements();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
            if (node.getUserObject() instanceof CMBPreferenceSet) {
                CMBPreferenceSet ps = (CMBPreferenceSet) node.getUserObject();
                Properties psProperties = ps.exportAction();
                if (psProperties != null) {
                    Enumeration names = psProperties.propertyNames();
                    while (names.hasMoreElements()) {
                        String name = (String) names.nextElement();
                        userProperties.setProperty(name, psProperties.getProperty(name));
                    }
                }
            }
        }
        // compare user properties with starting user properties
        Enumeration names = userProperties.propertyNames();
        while (names.hasMoreElements()) {
            String propName = (String) names.nextElement();
            String propValue = userProperties.getProperty(propName);
            if (!startingUserProperties.containsKey(propName)) {
                // found a new entry
                return true;
            } else {
                String startValue = startingUserProperties.getProperty(propName);
                if (startValue.compareToIgnoreCase(propValue) != 0) {
                    // found an entry with a different value
                    return true;
                }
            }
        }
        return false;
    }

    private void updateUserPreferencesFromPreferenceSets() {
        for (Enumeration en = getPreferenceSets().preorderEnumeration(); en.hasMoreElements();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
            if (node.getUserObject() instanceof CMBPreferenceSet) {
                CMBPreferenceSet ps = (CMBPreferenceSet) node.getUserObject();
                updateUserPreferencesFromPreferenceSet(ps);
            }
        }
    }

    /* package */
    void updateUserPreferencesFromPreferenceSet(CMBPreferenceSet ps) {
        Properties psProperties = ps.exportAction();
        if (psProperties != null) {
            updateUserPreferencesFromProperties(psProperties);
        }
    }

    private boolean keyExists(Preferences p, String s) {
        String k[] = null;
        try {
            // If the keys cannot be read, the key is reported as missing. Callers then treat it as
            // absent and write it.
            k = p.keys();
        } catch (BackingStoreException e) {
            return false;
        }

        int n = k.length;
        int i = 0;
        for (; i < n && !k[i].equals(s); i++)
            ;
        return i < n;
    }

    private static boolean systemPrefsAuthorization() {
        try {
            // Write access is probed by toggling a stored flag and flushing it, so each successful
            // call changes the stored value. A failed flush or a SecurityException means the node
            // cannot be written.
            Preferences systemPrefs = Preferences.systemNodeForPackage(CMBGenericDocViewer.class);
            boolean oldValue = systemPrefs.getBoolean("SystemPrefsUpdateTest", false);
            systemPrefs.putBoolean("SystemPrefsUpdateTest", !oldValue);
            systemPrefs.flush();
        } catch (BackingStoreException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        }
        return true;
    }

    PViewerLayout currentLayout;
    int previousLayout = 0;
    int tabPosition = JTabbedPane.TOP;

    // Layouts: 0 tabbed, 1 horizontal split, 2 vertical split, 3 thumbnails only, 4 single
    public void setViewerLayout(int viewerLayout) {

        //do nothing if the same layout is already applied
        if (currentLayout.getViewType() == viewerLayout) {
            return;
        }
        //if the thumbnails aren't docked, they need to be docked
        if (!areThumbnailsDocked()) {
            dockThumbnails(true);
        }

        // Scroll locking is kept only when the target is one of the split layouts, 1 or 2.
        if (isScrollingLocked() &&
            viewerLayout != 1 &&
            viewerLayout != 2) {
            _unlockScrolling();
        }

        // This is recorded before the old layout is disposed, so getPreviousLayout reports the
        // layout that was replaced.
        previousLayout = currentLayout.getViewType();
        if (viewerLayout == 0) {
            if (currentLayout != null) {
                toolbarsPanel.remove(currentLayout.getViewerComponent());
                currentLayout.dispose();
            }

            currentLayout = new PTabbedViewerLayout(this);
        } else if (viewerLayout == 1) {
            if (currentLayout != null) {
                // Switching between the two split layouts keeps the existing split and only flips
                // its orientation. This early return skips the re-add, tab placement and keyboard
                // re-registration below.
                if (currentLayout.getViewType() == 2) {
                    ((PSplitViewerLayout) currentLayout).setHorizontalSplit(true);
                    currentLayout.getViewerComponent().requestFocus();
                    return;
                }
                toolbarsPanel.remove(currentLayout.getViewerComponent());
                currentLayout.dispose();
            }

            currentLayout = new PSplitViewerLayout(this, true);
        } else if (viewerLayout == 2) {
            if (currentLayout != null) {
                if (currentLayout.getViewType() == 1) {
                    ((PSplitViewerLayout) currentLayout).setHorizontalSplit(false);
                    currentLayout.getViewerComponent().requestFocus();
                    return;
                }
                toolbarsPanel.remove(currentLayout.getViewerComponent());
                currentLayout.dispose();
            }

            currentLayout = new PSplitViewerLayout(this, false);
        } else if (viewerLayout == 3) {
            if (currentLayout != null) {
                toolbarsPanel.remove(currentLayout.getViewerComponent());
                currentLayout.dispose();
            }

            currentLayout = new PThumbnailsOnlyViewerLayout(this);
        } else if (viewerLayout == 4) {
            if (currentLayout != null) {
                toolbarsPanel.remove(currentLayout.getViewerComponent());
                currentLayout.dispose();
            }

            currentLayout = new PSingleViewerLayout(this);
        }

        // Values outside 0 to 4 match no branch, so the current layout stays and its component is
        // added again here. The component is added before tab placement is set and keyboard
        // actions are registered again.
        toolbarsPanel.add(currentLayout.getViewerComponent(), BorderLayout.CENTER);
        toolbarsPanel.validate();
        currentLayout.setTabPlacement(tabPosition);
        reregisterKeyboardActions();

        //move the focus to the component in the newly selected layout
        currentLayout.getViewerComponent().requestFocus();
    }

    /* package */
    int getPreviousLayout() {
        return previousLayout;
    }

    public int getViewerLayout() {
        return currentLayout.getViewType();
    }

    // The private inner class PropertyHandler, when activated by this viewer,
    // handles all of the property updates for the viewer.
    private class PropertyHandler implements PropertyChangeListener {

        /**
         * Property names are matched ignoring case.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equalsIgnoreCase("Annotations.show")) {
                Boolean newValue = (Boolean) evt.getNewValue();
                if (annoServices != null) {
                    if (getSelectedModel() != null) {
                        _showAnnotations(newValue.booleanValue());
                    }
                    CMBAnnotationSet[] sets = annoServices.getAllAnnotationSets();
                    for (int i = 0; i < sets.length; i++) {
                        CMBAnnotationSet set = sets[i];
                        CMBPageAnnotation[] annos = set.getPageAnnotations();
                        for (int j = 0; j < annos.length; j++) {
                            CMBPageAnnotation a = annos[j];
                            if (newValue.booleanValue() == true) {
                                a.pleaseDraw();
                            } else {
                                a.dontDraw();
                            }
                        }
                    }
                }
                validate();
            } else if (evt.getPropertyName().equalsIgnoreCase("Annotations.immediatePreview")) {
                Boolean newValue = (Boolean) evt.getNewValue();
                PViewerUtilities.setBooleanProperty(
                        "Annotations.immediatePreview", configProperties, newValue);
                if (annoServices != null) {
                    CMBAnnotationSet[] sets = annoServices.getAllAnnotationSets();
                    for (int i = 0; i < sets.length; i++) {
                        CMBAnnotationSet set = sets[i];
                        CMBPageAnnotation[] annos = set.getPageAnnotations();
                        for (int j = 0; j < annos.length; j++) {
                            CMBPageAnnotation a = annos[j];
                            a.setApplyNow(newValue.booleanValue());
                        }
                    }
                }
            } else if (evt.getPropertyName().equalsIgnoreCase("Annotations.visibleWhileDrag")) {
                Boolean newValue = (Boolean) evt.getNewValue();
                PViewerUtilities.setBooleanProperty(
                        "Annotations.visibleWhileDrag", configProperties, newValue);
                if (annoServices != null) {
                    CMBAnnotationSet[] sets = annoServices.getAllAnnotationSets();
                    for (int i = 0; i < sets.length; i++) {
                        CMBAnnotationSet set = sets[i];
                        CMBPageAnnotation[] annos = set.getPageAnnotations();
                        for (int j = 0; j < annos.length; j++) {
                            CMBPageAnnotation a = annos[j];
                            a.setVisibleWhileDragging(newValue.booleanValue());
                        }
                    }
                }
            } else if (evt.getPropertyName().equalsIgnoreCase("AnnotationTool.sticky")) {
                Boolean newValue = (Boolean) evt.getNewValue();
                PViewerUtilities.setBooleanProperty(
                        "AnnotationTool.sticky", configProperties, newValue);
                _setAnnotationToolSticky(newValue.booleanValue());
            } else if (evt.getPropertyName().equalsIgnoreCase("History.queue")) {
                Integer newValue = (Integer) evt.getNewValue();
                // activeViewers must be set before this event arrives. The new length is applied
                // to every open viewer and then stored.
                for (Enumeration en = activeViewers.elements(); en.hasMoreElements();) {
                    PSingleDocViewer v = (PSingleDocViewer) en.nextElement();
                    v.getDocModel().getTaskManager().setMaxHistoryLength(newValue.intValue());
                }
                PViewerUtilities.setIntegerProperty(
                        "History.queue", configProperties, newValue);
            } else if (evt.getPropertyName().equalsIgnoreCase("Document.rotate")) {
                String documentRotation = (String) evt.getNewValue();
                PViewerUtilities.setStringProperty("Document.rotate", configProperties, documentRotation);
            } else if (evt.getPropertyName().equalsIgnoreCase("Document.invert")) {
                Boolean documentInvert = (Boolean) evt.getNewValue();
                PViewerUtilities.setBooleanProperty("Document.invert", configProperties, documentInvert);
            } else if (evt.getPropertyName().equalsIgnoreCase("Document.enhance")) {
                Boolean documentEnhance = (Boolean) evt.getNewValue();
                PViewerUtilities.setBooleanProperty("Document.enhance", configProperties, documentEnhance);
            } else if (evt.getPropertyName().equalsIgnoreCase("Document.ocr")) {
                Boolean documentOCR = (Boolean) evt.getNewValue();
                PViewerUtilities.setBooleanProperty("Document.ocr", configProperties, documentOCR);
            } else if (evt.getPropertyName().equalsIgnoreCase("Zoom.factor")) {
                Integer newValue = (Integer) evt.getNewValue();
                double dVal = newValue.doubleValue();
                // Only percentages from 1 to 100 are accepted: 75 is applied as 0.75 to every
                // active viewer. A value such as 0 or 150 is ignored and not stored.
                if (dVal > 0.0 && dVal <= 100.0) {
                    dVal = dVal / 100.0;
                    for (Enumeration en = activeViewers.elements(); en.hasMoreElements();) {
                        PSingleDocViewer v = (PSingleDocViewer) en.nextElement();
                        v.getDocModel().setZoomFactor(dVal);
                    }
                    PViewerUtilities.setIntegerProperty(
                            "Zoom.factor", configProperties, newValue);
                }
            } else if (evt.getPropertyName().equalsIgnoreCase("Zoom.default")) {
                String zoomOption = (String) evt.getNewValue();
                PViewerUtilities.setStringProperty("Zoom.default", configProperties, zoomOption);
            } else if (evt.getPropertyName().equalsIgnoreCase("Appearance.tab.indicate")) {
                Boolean newValue = (Boolean) evt.getNewValue();
                checkToIndicateDocument();
                indicateViewedDocuments(newValue.booleanValue());
                PViewerUtilities.setBooleanProperty(
                        "Appearance.tab.indicate", configProperties, newValue);
            } else if (evt.getPropertyName().equalsIgnoreCase("Appearance.tab.fontstyle")) {
                String newValue = (String) evt.getNewValue();
                PViewerUtilities.setStringProperty(
                        "Appearance.tab.fontstyle", configProperties, newValue);
                // The client property Appearance.tab.indicate must already hold a Boolean here.
                boolean indicate = ((Boolean) getClientProperty("Appearance.tab.indicate")).booleanValue();
                indicateViewedDocuments(indicate);
            } else if (evt.getPropertyName().equalsIgnoreCase("Appearance.tab.color")) {
                String newValue = (String) evt.getNewValue();
                PViewerUtilities.setColorProperty(
                        "Appearance.tab.color", configProperties, newValue);
                boolean indicate = ((Boolean) getClientProperty("Appearance.tab.indicate")).booleanValue();
                indicateViewedDocuments(indicate);
            } else if (evt.getPropertyName().equalsIgnoreCase("Appearance.tab.delay")) {
                Integer newValue = (Integer) evt.getNewValue();
                PViewerUtilities.setIntegerProperty(
                        "Appearance.tab.delay", configProperties, newValue);
                //Reset the timer based on the new delay time.
                boolean indicate = ((Boolean) getClientProperty("Appearance.tab.indicate")).booleanValue();
                checkToIndicateDocument();
            } else if (evt.getPropertyName().equalsIgnoreCase("Thumbnailbar.show")) {
                Boolean newValue = (Boolean) evt.getNewValue();
                _showThumbnails(newValue.booleanValue());
                validate();
            } else if (evt.getPropertyName().equalsIgnoreCase("ThumbnailSize")) {
                String sizeOption = (String) evt.getNewValue();
                setThumbnailsRelativeSize(sizeOption);
                validate();
            } else if (evt.getPropertyName().equalsIgnoreCase("Thumbnailbar.position")) {
                String newValue = (String) evt.getNewValue();
                _setThumbnailsPosition(newValue);
                validate();
            } else if (evt.getPropertyName().equalsIgnoreCase("Thumbnails.dock")) {
                Boolean newValue = (Boolean) evt.getNewValue();
                _dockThumbnails(newValue.booleanValue());
                validate();
            } else if (evt.getPropertyName().endsWith(".show")) {
                String propName = evt.getPropertyName();
                int endIndex = propName.lastIndexOf(".");
                String tbName = propName.substring(0, endIndex);
                Boolean newValue = (Boolean) evt.getNewValue();
                // Both listeners for this toolbar are detached while the change is applied and
                // attached again afterwards, so a change fired for the same names during the
                // update is not handled a second time.
                removePropertyChangeListener(tbName + ".show", propertyHandler);
                removePropertyChangeListener(tbName + ".position", propertyHandler);
                setToolbarVisible(tbName, newValue.booleanValue());
                validate();
                addPropertyChangeListener(tbName + ".show", propertyHandler);
                addPropertyChangeListener(tbName + ".position", propertyHandler);
            } else if (evt.getPropertyName().endsWith(".position")) {
                String propName = evt.getPropertyName();
                int endIndex = propName.lastIndexOf(".");
                String tbName = propName.substring(0, endIndex);
                removePropertyChangeListener(tbName + ".show", propertyHandler);
                removePropertyChangeListener(tbName + ".position", propertyHandler);
                String newValue = (String) evt.getNewValue();
                setToolbarPosition(tbName, newValue);
                addPropertyChangeListener(tbName + ".show", propertyHandler);
                addPropertyChangeListener(tbName + ".position", propertyHandler);
            }
        }
    }

    /**
     * One lock is shared by all viewer instances.
     */
    private static Object printMutex = new Object();

}
