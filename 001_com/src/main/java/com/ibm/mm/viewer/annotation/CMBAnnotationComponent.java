/*
 * Swing component that lets its annotation view draw over what the component itself paints.
 * setAnnotationView stores the view, and each paint call first runs the normal JComponent
 * painting, then hands the Graphics to that view.
 */
package com.ibm.mm.viewer.annotation;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public class CMBAnnotationComponent extends JComponent {
	/****************************************************************
	 *  Constants
	 ****************************************************************/
    private final static String copyright =
        "Licensed Materials - Property of IBM\n"
            + "IBM DB2 Content Manager Enterprise Edition V8"
            + " (program number 5724-B19)\n"
            + "(c ) Copyright IBM Corp.  1998, 2004.  All Rights Reserved.\n"
            + "US Government Users Restricted Rights -\n"
            + "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
            + "Contract with IBM Corporation\n";

	/*****************************************************************
	 *   Instance variables
	 ****************************************************************/
	CMBAnnotationView annView;

	/*****************************************************************
	 *   Set the CMBAnnotationView associated with this component
	 ****************************************************************/
	public void setAnnotationView(CMBAnnotationView annView) {
		this.annView = annView;
	}

	/*****************************************************************
	 *   Override paint() method of JComponent
	 ****************************************************************/
	public void paint(Graphics g) {
		super.paint(g);
		// Runs after super.paint so the annotations land on top of the component's own content and
		// children. annView must be set before the first paint, since it is dereferenced here
		// without a check.
		annView.paintAll((Graphics2D) g, true);
	}
}
