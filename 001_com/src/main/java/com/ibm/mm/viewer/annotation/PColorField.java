package com.ibm.mm.viewer.annotation;

import java.awt.Color;

import javax.swing.JTextField;

/** Utility class for Displaying colors in the Text Fields 
 */
class PColorField extends JTextField
{
	private static final String copyright = "Licensed Materials - Property of IBM\n"
		+ "IBM DB2 Content Manager Enterprise Edition V8 (program number 5724-B19)\n"
		+ "(c ) Copyright IBM Corp.  1998, 2004.  All Rights Reserved.\n"
		+ "US Government Users Restricted Rights -\n"
		+ "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
		+ "Contract with IBM Corporation\n";

	private int alpha = 255;
	/** Class constructor calls super. */
	public PColorField()
	{
		super();
		setOpaque(true); // Background is an issue when painting color
	}

	/** Class constructor calls super
	 * @param cols the number of columns
	 */
	public PColorField(int cols)
	{
		super(cols);
		// Opaque like the no-argument constructor, so the background color is painted.
		setOpaque(true);
	}

	/** Sets the background to the opaque version of the given color;
	 * the alpha value is dropped. A null color is ignored.
	 * @param c the background color
	 */
	public void setBackground(Color c)
	{
		if (c == null)
			return;
		// Alpha is dropped, so a fully transparent fill such as (255, 255, 255, 0) shows as opaque
		// white.
		Color newColor = new Color(c.getRed(), c.getGreen(), c.getBlue());
		super.setBackground(newColor);
	}

	/** The color field never takes focus by traversal.
	 * @return always false
	 */
	public boolean isFocusTraversable()
	{
		// Keyboard focus traversal skips this field.
		return false;
	}

}
/* End PColorField */
