/*
 * Preferences for the document indicator tab: whether it is shown, its delay, its font style and
 * its colour. Every initial value is read from the viewer's client properties under the same keys
 * that applyAction writes back. Those properties must therefore be set before getPropertyDescrs is
 * first called.
 */
package com.ibm.mm.viewer;

import java.awt.Color;

import javax.swing.JComboBox;

class PPreferenceSetAppearanceDocIndicator extends PPreferenceSet
{
    private static final String copyright =
        "Licensed Materials - Property of Example Corp\n" +
        "\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved.\n" +
        "US Government Users Restricted Rights -\n" +
        "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
        "Contract with Example Corporation\n";

	PPreferenceSetAppearanceDocIndicator(String name, String displayName, CMBGenericDocViewer viewer) {
		super(name,displayName,viewer);
	}

	void createPropertyDescrs() {
		PPropertyDescriptor pd1 =
		new PPropertyDescriptor("Appearance.tab.indicate", "preference.Document.indicator", //$NON-NLS-1$ //$NON-NLS-2$
								Boolean.class,
								new Object[] { viewer.getClientProperty("Appearance.tab.indicate") }); //$NON-NLS-1$

		// The property must hold an Integer, or the cast and unboxing throw; the value is offered
		// in the range 0 to 1024 with a step of 1.
		int TAB_SECONDS_DEFAULT = ((Integer) viewer.getClientProperty("Appearance.tab.delay")).intValue(); //$NON-NLS-1$
		PPropertyDescriptor pd2 =
		new PPropertyDescriptor("Appearance.tab.delay", "preference.Document.indicator.delay",  //$NON-NLS-1$ //$NON-NLS-2$
 								Integer.class,
								new Object[] { 
												new Integer(TAB_SECONDS_DEFAULT),
												new Integer(TAB_SECONDS_MIN),
												new Integer(TAB_SECONDS_MAX),
												new Integer(TAB_SECONDS_INC)
								               });

		// Each Tuple pairs a stored style value with its localized label, in FONT_STYLE_VALUES
		// order, for example "bold" shown as BOLD.
		Object[] objects = new Object[] { 
				new PPropertyDescriptor.Tuple(FONT_STYLE_VALUES[0], BOLD),
				new PPropertyDescriptor.Tuple(FONT_STYLE_VALUES[1], ITALIC),
				new PPropertyDescriptor.Tuple(FONT_STYLE_VALUES[2], BOLD_ITALIC),
				new PPropertyDescriptor.Tuple(FONT_STYLE_VALUES[3], PLAIN) };
		// For a combo box the array holds the option tuples followed by the current style value.
		PPropertyDescriptor pd3 =
			 new PPropertyDescriptor("Appearance.tab.fontstyle", "preference.Document.indicator.fontstyle", //$NON-NLS-1$ //$NON-NLS-2$
									 JComboBox.class,
									 new Object[] {objects,
												   viewer.getClientProperty("Appearance.tab.fontstyle")}); //$NON-NLS-1$

		// The current colour is passed as is.
		PPropertyDescriptor pd4 =
		new PPropertyDescriptor("Appearance.tab.color", "preference.Document.indicator.color",  //$NON-NLS-1$ //$NON-NLS-2$
				 		 	 	Color.class,
								new Object[] { viewer.getClientProperty("Appearance.tab.color") }); //$NON-NLS-1$

		propertyDescrs = new PPropertyDescriptor[] { pd1, pd2, pd3, pd4 };
	}
}
