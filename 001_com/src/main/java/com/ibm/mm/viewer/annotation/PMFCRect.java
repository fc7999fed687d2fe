package com.ibm.mm.viewer.annotation;

import java.awt.Rectangle;

/** This class translates Java rectangles to MFC rectangles. The important
  * difference is that MFC rectangles are represented using left, right, top
  * and bottom coordinates, while Java rectangles use x,y width and height.
  */

class PMFCRect
{
    private static final String copyright = "Licensed Materials - Property of ExampleCo\n"
            + "ExampleCo DB2 Content Manager Enterprise Edition V8 (program number 5724-B19)\n"
            + "(c ) Copyright ExampleCo Corp.  1998, 2004.  All Rights Reserved.\n"
            + "US Government Users Restricted Rights -\n"
            + "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
            + "Contract with ExampleCo Corporation\n";

    // The constructor
    public PMFCRect()
    {
        left = 0;
        right = 0;
        top = 0;
        bottom = 0;
    }

    // Given a Java rectangle, create the corresponding MFC rectangle
    public PMFCRect(Rectangle jrect)
    {
        // A null rectangle leaves all four edges at 0.
        if (jrect == null)
            return;

        // Right and bottom are exclusive edges: x 10 and width 30 give left 10 and right 40.
        left = jrect.x;
        right = left + jrect.width;
        top = jrect.y;
        bottom = top + jrect.height;
    }

    // Return this MFC rectangle as a JAVA one
    public Rectangle toJavaRect()
    {
        Rectangle retRect = new Rectangle();
        retRect.x = left;
        // This is the inverse of the constructor. If right is smaller than left, the width comes
        // out negative.
        retRect.width = right - left;
        retRect.y = top;
        retRect.height = bottom - top;

        return retRect;
    }

    int left = 0;

    int right = 0;

    int top = 0;

    int bottom = 0;
}
