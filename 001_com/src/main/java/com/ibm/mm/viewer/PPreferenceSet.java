package com.ibm.mm.viewer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Base for preference pages whose values live in the viewer's client properties, keyed by each
 * descriptor's property name. Subclasses supply the descriptors.
 */
abstract class PPreferenceSet extends CMBPreferenceSet
{
    private static final String copyright =
        "Licensed Materials - Property of Example Corp\n" +
        "\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved.\n" +
        "US Government Users Restricted Rights -\n" +
        "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
        "Contract with Example Corporation\n";
    
	/**
	 * Stays null until the first getPropertyDescrs call.
	 */
	PPropertyDescriptor[] propertyDescrs = null;

	static final String[] preferenceKeys =
		new String[] {
			"Annotations.show", //$NON-NLS-1$
			"Annotations.immediatePreview", //$NON-NLS-1$
			"Annotations.visibleWhileDrag", //$NON-NLS-1$
			"Stamp.maintainAspectRatio", //$NON-NLS-1$
			"History.queue", //$NON-NLS-1$
			"Zoom.factor", //$NON-NLS-1$
			"Zoom.default", //$NON-NLS-1$
			"Document.rotate", //$NON-NLS-1$
			"Document.enhance", //$NON-NLS-1$
			"Document.invert", //$NON-NLS-1$
			"Thumbnailbar.position", //$NON-NLS-1$
			"Thumbnailbar.show", //$NON-NLS-1$
			"Thumbnails.dock", //$NON-NLS-1$
			"ThumbnailSize", //$NON-NLS-1$
			"ThumbnailSize.width", //$NON-NLS-1$
			"ThumbnailSize.height", //$NON-NLS-1$
			"Printing.annotations.include", //$NON-NLS-1$
			"Printing.centerOnPage", //$NON-NLS-1$
			"Printing.fitToPage", //$NON-NLS-1$
			"Printing.zoom", //$NON-NLS-1$
			"Appearance.tab.indicate", //$NON-NLS-1$
			"Appearance.tab.delay", //$NON-NLS-1$
			"Appearance.tab.fontstyle", //$NON-NLS-1$
			"Appearance.tab.color", //$NON-NLS-1$
			"AnnotationTool.sticky"};	//$NON-NLS-1$


	/** Position constants */
	static final String LEFT = PViewerUtilities.getMessage("preference.location.Left"); //$NON-NLS-1$
	static final String RIGHT = PViewerUtilities.getMessage("preference.location.Right"); //$NON-NLS-1$
	static final String TOP = PViewerUtilities.getMessage("preference.location.Top"); //$NON-NLS-1$
	static final String BOTTOM = PViewerUtilities.getMessage("preference.location.Bottom"); //$NON-NLS-1$

	/** Relative size constants */
	static final String SMALL = PViewerUtilities.getMessage("preference.size.Small"); //$NON-NLS-1$
	static final String MEDIUM = PViewerUtilities.getMessage("preference.size.Medium"); //$NON-NLS-1$
	static final String LARGE = PViewerUtilities.getMessage("preference.size.Large"); //$NON-NLS-1$

	/** Render ahead display option constants */
	static final String RENDER_AHEAD = PViewerUtilities.getMessage("preference.render.ahead"); //$NON-NLS-1$
	static final String RENDER_VISIBLE = PViewerUtilities.getMessage("preference.render.visible"); //$NON-NLS-1$
	static final String RENDER_ALL = PViewerUtilities.getMessage("preference.render.all"); //$NON-NLS-1$

	/* Font style constants */
	static final String ITALIC = PViewerUtilities.getMessage("Font.italic"); //$NON-NLS-1$
	static final String BOLD = PViewerUtilities.getMessage("Font.bold"); //$NON-NLS-1$
	static final String BOLD_ITALIC = PViewerUtilities.getMessage("Font.bolditalic"); //$NON-NLS-1$
	static final String PLAIN = PViewerUtilities.getMessage("Font.plain"); //$NON-NLS-1$

	// History Queue size
	static final int HISTORY_QUEUE_MIN = 0;
	/**
	 * Passed as min, max and step with the current value when an Integer descriptor is built.
	 */
	static final int HISTORY_QUEUE_MAX = 100;
	static final int HISTORY_QUEUE_INC = 1;

    // Zoom factor
    static final int ZOOMFACTOR_MIN = 1;
    static final int ZOOMFACTOR_MAX = 99;
    static final int ZOOMFACTOR_INC = 1;

	// Zoom levels for Printing
    static final int PRINT_ZOOM_MIN = 25;
    /**
     * PRINT_ZOOM_DEFAULT must stay within PRINT_ZOOM_MIN..PRINT_ZOOM_MAX.
     */
    static final int PRINT_ZOOM_MAX = 500;
    static final int PRINT_ZOOM_DEFAULT = 100;
    static final int PRINT_ZOOM_INC = 1;

	// Document Indicator specifics
	static final int TAB_SECONDS_MIN = 0;
	static final int TAB_SECONDS_MAX = 1024;
	static final int TAB_SECONDS_INC = 1;

    // Zoom default value
	static final String[] ZOOM_DEFAULT_VALUES = new String[]
	{   "500%", //$NON-NLS-1$
        "200%", //$NON-NLS-1$
		"100%", //$NON-NLS-1$
		"75%", //$NON-NLS-1$
		"50%", //$NON-NLS-1$
		"25%", //$NON-NLS-1$
		"fit_in_window", //$NON-NLS-1$
		"fit_width", //$NON-NLS-1$
		"fit_height", //$NON-NLS-1$
		"fit_actual" }; //$NON-NLS-1$

	// Document rotation default value
	static final String[] DOCUMENT_ROTATE_VALUES = new String[]
	{   "rotate_0", //$NON-NLS-1$
		"rotate_90", //$NON-NLS-1$
		"rotate_180", //$NON-NLS-1$
		"rotate_270" }; //$NON-NLS-1$

	// Thumbnailbar location
	static final String[] POSITION_VALUES = new String[]
	{ "east", "west", "north", "south" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	// Thumbnailbar relative size
	static final String[] RELATIVE_SIZE_VALUES = new String[]
	{ "small", "medium", "large" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	// Style Names for Document Indicator Font
	static final String[] FONT_STYLE_VALUES = new String[]
	{ "bold", "italic", "bold_italic", "plain" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * Creates a preference set.
	 * @param name Name of the preference set
	 * @param displayName Display name of the preference set
	 * @param viewer The viewer the preferences belong to
	 */
	PPreferenceSet(String name, String displayName, CMBGenericDocViewer viewer)
	{
	    super(name,displayName);
	    
	    // Set before any descriptors exist, which lets createPropertyDescrs read current values
	    // from the viewer.
	    this.viewer = viewer;
	}

    /**
     * Implementations must assign propertyDescrs. If it is left null, getPropertyDescrs returns
     * null and every loop in this class fails.
     */
    abstract void createPropertyDescrs();
	
	/**
	 * Gets the value of propertyDescrs.
	 * @return Returns a PPropertyDescriptor[]
	 */
	PPropertyDescriptor[] getPropertyDescrs() {
		// Built lazily on first use rather than in the constructor, so subclasses can rely on
		// viewer already being set.
		if (propertyDescrs == null) {
			createPropertyDescrs();
		}
		return propertyDescrs;
	}

    /**
     * Gets the display name of the PreferenceSet.
     * This is used to populate the ListBox of the PreferenceDialog.
     * @return Displayname of the object
     */
    public String toString()
    {
        // The display name is a message key, so the list shows localized text.
        return PViewerUtilities.getMessage(getDisplayName());
    }

	/**
	 * Apply setproperties to viewer.
	 */
	public void applyAction() {
		// Apply all PropertyDescriptors
		for (int i = 0; i < getPropertyDescrs().length; i++) {
			// Each descriptor's sibling is written before the descriptor itself.
			PPropertyDescriptor pd = getPropertyDescrs()[i];
			// Depends on the fact, that names are unique
			PPropertyDescriptor pdSibling = pd.getSibling();
			if (pdSibling != null) {
				viewer.putClientProperty(pdSibling.getPropertyName(), pdSibling.getPropertyValue());
			}
			viewer.putClientProperty(pd.getPropertyName(), pd.getPropertyValue());
		}
	}

	/**
	 * Import an external set of properties.
	 * @param properties Properties to be imported.
	 */
	public void importAction(Properties properties) {
		// Read values from the given properties
		for (int i = 0; i < getPropertyDescrs().length; i++) {
		    PPropertyDescriptor pd = getPropertyDescrs()[i];
		    String propName = pd.getPropertyName();
		    // A missing or invalid value keeps the descriptor's current value and only prints a
		    // notice.
		    Object propValue = (Object) properties.getProperty(propName);
		    if (propValue != null && pd.isValueValid(propValue)) {
			pd.setPropertyValue(propValue);
		    }
		    else {
			System.out.println(PViewerUtilities.getMessage("preference.InvalidValue", new Object[] {propName})); //$NON-NLS-1$
		    }
		    // The sibling is imported even if the primary value was rejected, and its value is not
		    // passed through isValueValid.
		    PPropertyDescriptor pdSibling = pd.getSibling();
		    if (pdSibling != null) {
			String propName1 = pdSibling.getPropertyName();
			String propValue1 = properties.getProperty(propName1);
			if (propValue1 != null) {
			    pdSibling.setPropertyValue(propValue1);
			}
		    }
		}
	}

	/**
	 * Export current properties.
	 * @return Properties of the preferences
	 */
	public Properties exportAction() {
		Properties exportProperties = new Properties();
		// Write all PropertyDescriptors
		for (int i = 0; i < getPropertyDescrs().length; i++) {
			PPropertyDescriptor pd = getPropertyDescrs()[i];
			// Depends on the fact, that names are unique
			String propName = pd.getPropertyName();
			Object propValue = viewer.getClientProperty(propName);
			// Unset client properties are skipped, because Properties rejects null values.
			// String.valueOf stores, for example, Integer 5 as "5".
			if (propValue != null) {
				exportProperties.setProperty(propName, String.valueOf(propValue));
			}
			PPropertyDescriptor pdSibling = pd.getSibling();
			if (pdSibling != null) {
				String propName1 = pdSibling.getPropertyName();
				Object propValue1 = viewer.getClientProperty(propName1);
				if (propValue1 != null) {
					exportProperties.setProperty(propName1,String.valueOf(propValue1));
				}
			}
		}
		return exportProperties;
	}

	/**
	 * Restores this object to the system defaults.
	 */
	public void restoreDefaultsAction() {
		// Restoring defaults is an import of the viewer's system properties, so it goes through
		// the same validation.
		Properties properties = viewer.getSystemProperties();
		importAction(properties);
	}

	/**
	 * Updates the PreferencesSet so that all its property values are identical with
	 * those of the viewer. If multiple instances of PPreferenceSet are created, but
	 * only one of them is used (so that they visually replace one another), the extra
	 * instances have to be updated when their use is enabled.
	 */
	void updateView()
	{
	    for (int i=0;i<getPropertyDescrs().length;i++)
	    {
		PPropertyDescriptor pd = getPropertyDescrs()[i];
		// Depends on the fact, that names are unique
		String propName = pd.getPropertyName();
		Object propValue = viewer.getClientProperty(propName);
		// A null client property leaves the descriptor's value unchanged.
		if (propValue != null)
		    pd.setPropertyValue(propValue);
		PPropertyDescriptor pdSibling = pd.getSibling();
		if (pdSibling != null)
		{
		    String propName1 = pdSibling.getPropertyName();
		    Object propValue1 = viewer.getClientProperty(propName1);
		    if (propValue1 != null)
			pdSibling.setPropertyValue(propValue1);
		}
	    }
	}

	/**
	 * Creates a new view for this object.
	 */
	void createView(long buttonFlags)
	{
	    CMBPreferenceSetView view = new PPreferenceSetView(this,buttonFlags);
	    setComponent(view);
	}

	/**
	 * Stacks each descriptor's panel vertically, in array order.
	 */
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
		 * @return the center panel
		 */
		private JPanel makePanel()
		{
			JPanel panel = new JPanel();
			// LEADING flow keeps the content at its preferred size and aligned to the leading edge
			// instead of stretched.
			panel.setLayout(new FlowLayout(FlowLayout.LEADING));

			JPanel p1 = new JPanel();		
		    p1.setLayout(new BorderLayout()); 
		    JPanel p2 = new JPanel();		
			Box box = new Box(BoxLayout.Y_AXIS);
			for (int i=0; i<getPropertyDescrs().length; i++) {
				PPropertyDescriptor pd = getPropertyDescrs()[i];
				box.add(pd.getPanel());
				// Glue after each panel spreads spare vertical space between the entries.
				box.add(Box.createVerticalGlue());
			}
		    p2.add(box);
		    p1.add(p2,BorderLayout.CENTER);
		    panel.add(p1);
			return panel;
		}

	}

}
