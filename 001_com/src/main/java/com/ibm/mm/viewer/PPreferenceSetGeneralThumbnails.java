/*
 * Describes the thumbnail preferences: whether the thumbnail bar shows, its size, whether it is
 * docked, and its position. Each value is seeded from the viewer's current state, and
 * createPropertyDescrs always yields these four descriptors in that order.
 */
package com.ibm.mm.viewer;

import javax.swing.JComboBox;

class PPreferenceSetGeneralThumbnails extends PPreferenceSet {

  PPreferenceSetGeneralThumbnails(String name, String displayName,
      CMBGenericDocViewer viewer) {
    super(name, displayName, viewer);
  }

  void createPropertyDescrs() {
    // Visibility and docking come from viewer query methods rather than client properties.
    PPropertyDescriptor pd1 = new PPropertyDescriptor("Thumbnailbar.show",
        "preference.showThumbnailBar", Boolean.class, new Object[] { viewer
            .areThumbnailsShowing() });

    // The size keys small, medium and large map to the SMALL, MEDIUM and LARGE constants. The
    // current selection comes from the "ThumbnailSize" client property.
    Object[] objects = new Object[] { new PPropertyDescriptor.Tuple("small",
        SMALL), new PPropertyDescriptor.Tuple("medium", MEDIUM),
        new PPropertyDescriptor.Tuple("large", LARGE) };
    PPropertyDescriptor pd2 = new PPropertyDescriptor("ThumbnailSize",
        "preference.thumbnailSize", JComboBox.class, new Object[] { objects,
            viewer.getClientProperty("ThumbnailSize") });

    PPropertyDescriptor pd3 = new PPropertyDescriptor("Thumbnails.dock",
        "preference.dockThumbnailBar", Boolean.class, new Object[] { viewer
            .areThumbnailsDocked() });

    // Position keys use the compass names North, South, West and East, paired with TOP, BOTTOM,
    // LEFT and RIGHT. The toolbar page uses the same pairs with lower-case keys.
    Object[] positionObjects = new Object[] {
        new PPropertyDescriptor.Tuple("North",
            TOP),
        new PPropertyDescriptor.Tuple("South",
            BOTTOM),
        new PPropertyDescriptor.Tuple("West",
            LEFT),
        new PPropertyDescriptor.Tuple("East",
            RIGHT) };

    PPropertyDescriptor pd4 = new PPropertyDescriptor("Thumbnailbar.position",
        "preference.thumbnailPosition", JComboBox.class, new Object[] {
            positionObjects, viewer.getThumbnailsPosition() });

    propertyDescrs = new PPropertyDescriptor[] { pd1, pd2, pd3, pd4 };
  }

  private static final String copyright = "Licensed Materials - Property of IBM"
      + "\n" + "\ufffd Copyright IBM Corp.  1998, 2006.  All Rights Reserved."
      + "\n" + "US Government Users Restricted Rights -" + "\n"
      + "Use, duplication or disclosure restricted by GSA ADP Schedule"
      + "\n" + "Contract with IBM Corporation" + "\n";
}
