/*
 * Builds the general document preference page from the viewer's current settings: zoom default,
 * zoom factor, rotation, enhance, invert and OCR. createPropertyDescrs wraps each setting in a
 * PPropertyDescriptor and chooses which ones appear, depending on whether page manipulation is
 * enabled and whether the document services can OCR. createView then installs an inner view. That
 * view stacks each chosen descriptor's own panel vertically above a wrapping usage note. The view
 * reads the descriptors through getPropertyDescrs() at the moment it is built.
 */
package com.ibm.mm.viewer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

class PPreferenceSetGeneralDocument extends PPreferenceSet {

  PPreferenceSetGeneralDocument(String name, String displayName,
      CMBGenericDocViewer viewer) {
    super(name, displayName, viewer);
  }

  /**
   * Each Tuple pairs a stored key, such as "200%" or "fit_width", with a localized label, so the
   * saved value stays independent of the display language.
   */
  void createPropertyDescrs() {
    // displayed values
    Object[] zoomDefaultObjects = new Object[] {
        new PPropertyDescriptor.Tuple("500%", PViewerUtilities
            .getMessage("zoom.default.500")),
        new PPropertyDescriptor.Tuple("200%", PViewerUtilities
            .getMessage("zoom.default.200")),
        new PPropertyDescriptor.Tuple("100%", PViewerUtilities
            .getMessage("zoom.default.100")),
        new PPropertyDescriptor.Tuple("75%", PViewerUtilities
            .getMessage("zoom.default.75")),
        new PPropertyDescriptor.Tuple("50%", PViewerUtilities
            .getMessage("zoom.default.50")),
        new PPropertyDescriptor.Tuple("25%", PViewerUtilities
            .getMessage("zoom.default.25")),
        new PPropertyDescriptor.Tuple(
            "fit_in_window", PViewerUtilities
                .getMessage("DocumentViewer.FitInWindow")),
        new PPropertyDescriptor.Tuple("fit_width",
            PViewerUtilities.getMessage("DocumentViewer.FitWidth")),
        new PPropertyDescriptor.Tuple("fit_height",
            PViewerUtilities.getMessage("DocumentViewer.FitHeight")),
        new PPropertyDescriptor.Tuple("fit_actual",
            PViewerUtilities.getMessage("DocumentViewer.ActualSize")) };

    // Combo descriptors take the choice array followed by the current value, which here is the
    // viewer's "Zoom.default" client property, as the selection.
    PPropertyDescriptor pd1 = new PPropertyDescriptor("Zoom.default",
        "preference.zoomDefault", JComboBox.class, new Object[] {
            zoomDefaultObjects, viewer.getClientProperty("Zoom.default") });

    // The client property is cast and unboxed directly, so a missing or non-Integer "Zoom.factor"
    // throws here before any descriptor is built.
    int ZOOMFACTOR_CURRENT = ((Integer) viewer
        .getClientProperty("Zoom.factor")).intValue();

    // The four Integers are the current factor followed by 1, 99 and 1; Printing.zoom passes the
    // same shape with 25, 500 and 1.
    PPropertyDescriptor pd2 = new PPropertyDescriptor("Zoom.factor",
        "preference.zoomFactor", Integer.class, new Object[] {
            new Integer(ZOOMFACTOR_CURRENT), new Integer(1),
            new Integer(99), new Integer(1) });

    // Rotation keys run from rotate_0 to rotate_270 in quarter turns, each with a localized label.
    Object[] rotateObjects = new Object[] {
        new PPropertyDescriptor.Tuple("rotate_0", PViewerUtilities
            .getMessage("DocumentViewer.0")),
        new PPropertyDescriptor.Tuple("rotate_90",
            PViewerUtilities.getMessage("DocumentViewer.90")),
        new PPropertyDescriptor.Tuple("rotate_180",
            PViewerUtilities.getMessage("DocumentViewer.180")),
        new PPropertyDescriptor.Tuple("rotate_270",
            PViewerUtilities.getMessage("DocumentViewer.270")) };

    PPropertyDescriptor pd3 = new PPropertyDescriptor("Document.rotate",
        "preference.Document.rotate", JComboBox.class, new Object[] {
            rotateObjects, viewer.getClientProperty("Document.rotate") });

    // Boolean descriptors take a single-element array holding the current client property value.
    PPropertyDescriptor pd4 = new PPropertyDescriptor("Document.enhance",
        "preference.Document.enhance", Boolean.class,
        new Object[] { viewer.getClientProperty("Document.enhance") });

    PPropertyDescriptor pd5 = new PPropertyDescriptor("Document.invert",
        "preference.Document.invert", Boolean.class,
        new Object[] { viewer.getClientProperty("Document.invert") });

    PPropertyDescriptor pd6 = new PPropertyDescriptor("Document.ocr",
        "preference.Document.ocr", Boolean.class,
        new Object[] { viewer.getClientProperty("Document.ocr") });

    // rotation is not offered when page manipulation is enabled;
    // OCR only when the document services support it
    if (viewer.isPageManipulationEnabled()) {
      // The four branches give 5, 4, 6 or 5 descriptors; for example, page manipulation on with no
      // OCR yields zoom default, zoom factor, enhance and invert. Each list keeps the pd1..pd6
      // order with gaps, so the panels keep their relative order.
      if (viewer.getDocServices().canOcr()) {
        propertyDescrs = new PPropertyDescriptor[] { pd1, pd2, pd4, pd5,
            pd6 };
      } else {
        propertyDescrs = new PPropertyDescriptor[] { pd1, pd2, pd4, pd5 };
      }
    } else {
      if (viewer.getDocServices().canOcr()) {
        propertyDescrs = new PPropertyDescriptor[] { pd1, pd2, pd3, pd4,
            pd5, pd6 };
      } else {
        propertyDescrs = new PPropertyDescriptor[] { pd1, pd2, pd3, pd4,
            pd5 };
      }
    }
  }

  /**
   * Builds a fresh view over this set and installs it as the set's component.
   */
  void createView(long buttonFlags) {
    CMBPreferenceSetView view = new PPreferenceSetGeneralDocumentView(
        this, buttonFlags);
    this.setComponent(view);
  }

  /**
   * The center panel lists every descriptor's panel plus a usage note beneath them.
   */
  class PPreferenceSetGeneralDocumentView extends CMBPreferenceSetView {

    public PPreferenceSetGeneralDocumentView(CMBPreferenceSet model,
        long buttonFlags) {
      super(model, buttonFlags);
      // makePanel runs after the superclass constructor and reads the descriptors at that moment,
      // so later changes to propertyDescrs do not show until a new view is created.
      setCenterPanel(makePanel());
    }

    private JPanel makePanel() {
      JPanel panel = new JPanel();
      // FlowLayout keeps p1 at its preferred size, pinned to the left, instead of stretching it to
      // fill the page.
      panel.setLayout(new FlowLayout(FlowLayout.LEFT));

      JPanel p1 = new JPanel();
      p1.setLayout(new BorderLayout());

      JPanel p2 = new JPanel();
      // Vertical glue after each descriptor panel spreads any extra height between the rows.
      Box box = new Box(BoxLayout.Y_AXIS);

      for (int i = 0; i < PPreferenceSetGeneralDocument.this.getPropertyDescrs().length; i++) {
        PPropertyDescriptor pd = PPreferenceSetGeneralDocument.this.getPropertyDescrs()[i];
        JComponent pp = pd.getPanel();

        box.add(pp);
        box.add(Box.createVerticalGlue());
      }

      p2.add(box);
      // BEFORE_LINE_BEGINS puts the box at the leading edge: the left in left-to-right orientation
      // and the right in right-to-left.
      p1.add(p2, BorderLayout.BEFORE_LINE_BEGINS);

      // The note is a read-only, non-focusable text area styled like a label, using the label font
      // and p1's background. Word wrapping plus 40 columns fixes its preferred width, so long text
      // wraps instead of widening the page.
      JTextArea usageNote = new JTextArea(PViewerUtilities
          .getMessage("preference.Document.description"));
      usageNote.setFont(UIManager.getFont("Label.font"));
      usageNote.setEditable(false);
      usageNote.setWrapStyleWord(true);
      usageNote.setLineWrap(true);
      usageNote.setBackground(p1.getBackground());
      usageNote.setColumns(40);
      usageNote.setFocusable(false);

      // SOUTH places the note below the box of options.
      p1.add(usageNote, BorderLayout.SOUTH);

      panel.add(p1);
      return panel;
    }
  }

  private static final String copyright = "Licensed Materials - Property of IBM"
      + "\n" + "\ufffd Copyright IBM Corp.  1998, 2006.  All Rights Reserved."
      + "\n" + "US Government Users Restricted Rights -" + "\n"
      + "Use, duplication or disclosure restricted by GSA ADP Schedule"
      + "\n" + "Contract with IBM Corporation" + "\n";
}
