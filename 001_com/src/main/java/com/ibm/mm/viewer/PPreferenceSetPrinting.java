/*
 * Describes the print preferences: include annotations, center on page, fit to page, and print
 * zoom, each seeded from the viewer's client properties. The annotation option is left out when
 * the viewer has no annotation services, which gives three descriptors instead of four.
 */
package com.ibm.mm.viewer;

class PPreferenceSetPrinting extends PPreferenceSet {

  PPreferenceSetPrinting(String name, String displayName,
      CMBGenericDocViewer viewer) {
    super(name, displayName, viewer);
  }

  void createPropertyDescrs() {
    PPropertyDescriptor pd1 = new PPropertyDescriptor(
        "Printing.annotations.include", "preference.Printing.annotations.include",
        Boolean.class, new Object[] { viewer
            .getClientProperty("Printing.annotations.include") });

    PPropertyDescriptor pd2 = new PPropertyDescriptor(
        "Printing.centerOnPage", "preference.Printing.centerOnPage",
        Boolean.class, new Object[] { viewer
            .getClientProperty("Printing.centerOnPage") });

    PPropertyDescriptor pd3 = new PPropertyDescriptor(
        "Printing.fitToPage", "preference.Printing.fitToPage",
        Boolean.class, new Object[] { viewer
            .getClientProperty("Printing.fitToPage") });

    // The client property is cast and unboxed directly, so a missing or non-Integer
    // "Printing.zoom" throws before the list is assigned.
    int PRINTZOOM_CURRENT = ((Integer) viewer
        .getClientProperty("Printing.zoom")).intValue();

    // Uses the same Integer descriptor shape as the zoom factor: the current value, then 25, 500
    // and 1.
    PPropertyDescriptor pd4 = new PPropertyDescriptor(
        "Printing.zoom", "preference.Printing.zoom",
        Integer.class, new Object[] {
            new Integer(PRINTZOOM_CURRENT), new Integer(25),
            new Integer(500), new Integer(1) });

    // do not show annotation option if services not available
    if (viewer.getAnnotationServices() == null) {
      // Dropping pd1 leaves the other options in their usual order.
      propertyDescrs = new PPropertyDescriptor[] { pd2, pd3, pd4 };
    } else {
      propertyDescrs = new PPropertyDescriptor[] { pd1, pd2, pd3, pd4 };
    }
  }

  private static final String copyright = "Licensed Materials - Property of IBM"
      + "\n" + "\ufffd Copyright IBM Corp.  1998, 2006.  All Rights Reserved."
      + "\n" + "US Government Users Restricted Rights -" + "\n"
      + "Use, duplication or disclosure restricted by GSA ADP Schedule"
      + "\n" + "Contract with IBM Corporation" + "\n";
}
