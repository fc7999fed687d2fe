/*
 * Builds one show/position preference pair for every toolbar the viewer reports. getToolbars
 * rebuilds the myToolbars table, keyed by each toolbar's key name. createPropertyDescrs turns each
 * entry into a Boolean show descriptor linked to a position combo through setSibling, and keeps
 * only the show descriptors in propertyDescrs. The view lays out each pair as one row and scrolls
 * once there are more than four rows. updateView rebuilds the descriptors and the view in place
 * inside the current parent, reusing the button flags saved by createView.
 */
package com.ibm.mm.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

class PPreferenceSetGeneralToolbars extends PPreferenceSet {
  /**
   * Holds the flags from the last createView call so updateView can rebuild the view the same way;
   * it stays 0 until a view is built.
   */
  private long savedButtonFlags = 0;
  /**
   * Maps key name to MyToolbar and is replaced wholesale by every getToolbars call. Hashtable
   * enumeration order is unspecified, so the row order on the page need not follow the viewer's
   * toolbar order.
   */
  private Hashtable myToolbars = new Hashtable();

  PPreferenceSetGeneralToolbars(String name, String displayName,
      CMBGenericDocViewer viewer) {
    super(name, displayName, viewer);
  }

  void createView(long buttonFlags) {
    CMBPreferenceSetView view = new PPreferenceSetToolbarsView(this,
        buttonFlags);
    this.setComponent(view);
    savedButtonFlags = buttonFlags;
  }

  /**
   * Does nothing while the view has no parent container.
   */
  void updateView() {
    CMBPreferenceSetView psView = getComponent();
    if (psView.getParent() != null) {
      Container c = psView.getParent();

      // Finds the view's slot among its siblings so the replacement takes the same position; if it
      // is not found, the index stays -1 and the new view is appended at the end.
      int index = -1;
      Component[] components = c.getComponents();
      for (int i = 0; i < components.length; i++) {
        if (components[i].equals(psView)) {
          index = i;
        }
      }
      // The old view is removed before the descriptors and view are rebuilt. validate then lays
      // out the container again so the replacement becomes visible.
      c.remove(psView);
      createPropertyDescrs();
      createView(savedButtonFlags);
      if (index != -1) {
        c.add(this.getComponent(), index);
      } else {
        c.add(this.getComponent());
      }
      c.validate();
    }
  }

  /**
   * Per-toolbar record holding the key name used for lookups and message keys, a label, and the
   * toolbar itself.
   */
  class MyToolbar {
    CMBViewerToolbar toolbar = null;
    String displayName = null;
    String keyName = null;
  }

  void getToolbars() {
    myToolbars = new Hashtable();
    JToolBar[] toolbars = viewer.getAllToolbars();
    for (int i = 0; i < toolbars.length; i++) {
      MyToolbar tb = new MyToolbar();
      tb.keyName = viewer.getToolBarName(toolbars[i]);
      // The label falls back to the key name when the toolbar has no component name. The cast
      // below throws if the viewer returns a toolbar that is not a CMBViewerToolbar.
      tb.displayName = toolbars[i].getName();
      if (tb.displayName == null) {
        tb.displayName = tb.keyName;
      }
      tb.toolbar = (CMBViewerToolbar) viewer.getToolBar(tb.keyName);
      // Toolbars that share a key name collapse into one entry, and the later one wins.
      myToolbars.put(tb.keyName, tb);
    }
  }

  void createPropertyDescrs() {
    getToolbars();
    Enumeration en = myToolbars.elements();
    Vector pds = new Vector();
    while (en.hasMoreElements()) {
      MyToolbar tb = (MyToolbar) en.nextElement();
      // For a key name "main", the keys become "preference.main.show" and
      // "preference.main.position".
      String showMsgKey = "preference." + tb.keyName + ".show";
      String posMsgKey = "preference." + tb.keyName + ".position";

      // fall back to the configured text when no message exists for the key
      if (PViewerUtilities.getMessage(showMsgKey).equalsIgnoreCase(showMsgKey)) {
        showMsgKey = viewer.getConfigPropertyOrMessage(showMsgKey);
      }
      if (PViewerUtilities.getMessage(posMsgKey).equalsIgnoreCase(posMsgKey)) {
        posMsgKey = viewer.getConfigPropertyOrMessage(posMsgKey);
      }

      // The show descriptor's current value comes from isToolbarVisible, and the position's
      // current value comes from the toolbar's getPosition.
      PPropertyDescriptor pdShow = new PPropertyDescriptor(
          tb.keyName + ".show", showMsgKey, Boolean.class, new Object[] { new Boolean(
              viewer.isToolbarVisible(tb.keyName)) });
      Object[] positionObjects = new Object[] {
          new PPropertyDescriptor.Tuple("north", TOP),
          new PPropertyDescriptor.Tuple("south", BOTTOM),
          new PPropertyDescriptor.Tuple("west", LEFT),
          new PPropertyDescriptor.Tuple("east", RIGHT) };
      PPropertyDescriptor pdPosition = new PPropertyDescriptor(
          tb.keyName + ".position", posMsgKey, JComboBox.class,
          new Object[] { positionObjects, tb.toolbar.getPosition() });
      // Only the show descriptor goes into pds. The position descriptor is reachable only through
      // getSibling, and the view depends on that link to build each row.
      pdShow.setSibling(pdPosition);
      pds.add(pdShow);
    }
    // The array is empty when the viewer reports no toolbars.
    propertyDescrs = (PPropertyDescriptor[]) pds
        .toArray(new PPropertyDescriptor[0]);
  }

  class PPreferenceSetToolbarsView extends CMBPreferenceSetView {

    public PPreferenceSetToolbarsView(CMBPreferenceSet model,
        long buttonFlags) {
      super(model, buttonFlags);
      setCenterPanel(makePanel());
    }

    /**
     * Each row places the check-box panel at the leading edge and the combo panel, inside a
     * left-flowing wrapper, at the trailing edge.
     */
    private JPanel makePanel() {
      JComponent c = null;
      JPanel panel = new JPanel();
      panel.setLayout(new FlowLayout(FlowLayout.LEFT));

      JPanel p1 = new JPanel();
      p1.setLayout(new BorderLayout());
      p1.setBorder(new TitledBorder(PViewerUtilities
          .getMessage(PPreferenceSetGeneralToolbars.this.getDisplayName())));

      JPanel p2 = new JPanel();
      // GridLayout(0, 1) gives one column with as many equal-height rows as there are toolbars.
      p2.setLayout(new GridLayout(0, 1));

      for (int i = 0; i < PPreferenceSetGeneralToolbars.this.getPropertyDescrs().length; i++) {
        PPropertyDescriptor pdShow = PPreferenceSetGeneralToolbars.this.getPropertyDescrs()[i];
        PPropertyDescriptor pdPos = pdShow.getSibling();

        JPanel tbPanel = new JPanel();
        tbPanel.setLayout(new BorderLayout());

        // c is reassigned to each descriptor panel so its children can be scanned. Check boxes and
        // combos get p1 as their accessible parent. Each combo also takes its toolbar's show label
        // as its accessible name, so assistive technology can tell which toolbar the combo
        // positions.
        tbPanel.add(c = pdShow.getPanel(), BorderLayout.BEFORE_LINE_BEGINS);
        Component[] list = c.getComponents();
        for (int j = 0; j < list.length; j++) {
          if (list[j] instanceof JCheckBox) {
            list[j].getAccessibleContext().setAccessibleParent(p1);
          }
        }
        JPanel tempPanel = new JPanel();
        tempPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        tempPanel.add(c = pdPos.getPanel());
        list = c.getComponents();
        for (int j = 0; j < list.length; j++) {
          if (list[j] instanceof JComboBox) {
            list[j].getAccessibleContext().setAccessibleParent(p1);
            list[j].getAccessibleContext().setAccessibleName(
                PViewerUtilities.getMessage(pdShow.getDisplayName()));
          }
        }
        tbPanel.add(tempPanel, BorderLayout.AFTER_LINE_ENDS);

        p2.add(tbPanel);
      }

      // scroll when there are more than 4 toolbars
      if (PPreferenceSetGeneralToolbars.this.getPropertyDescrs().length > 4) {
        JScrollPane scrollPane = new JScrollPane(p2);
        (scrollPane.getVerticalScrollBar()).setFocusable(false);
        Dimension originalPreferredSize = scrollPane.getViewport()
            .getPreferredSize();
        scrollPane.getViewport().setPreferredSize(
            new Dimension(originalPreferredSize.width, 125));
        p1.add(scrollPane, BorderLayout.CENTER);
      } else {
        p1.add(p2, BorderLayout.CENTER);
      }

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
