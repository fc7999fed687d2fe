package com.ibm.mm.viewer;

import java.awt.Component;
import java.awt.ComponentOrientation;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Option pane dialogs shown over the viewer's owning frame
 */

class POptionPane extends JOptionPane
  {
    /**
     * Shows an OK/Cancel option dialog and returns the index of the chosen option
     */

    static int showOptionDialog(CMBGenericDocViewer viewer, String title,
      Object message, int messageType, int optionType, Icon icon)
      {
        // Dialogs are parented to the viewer's owning frame so they centre over it.
        Component parentFrame = viewer.getOwningFrame();
        //  If you call Component.applyComponentOrientation,
        //  the Component and all Components contained in the Component are changed.
        //  The Component that is changed is the calling Component and all its descendants.
        //  This is different from calling Component.setComponentOrientation, which
        //  will change only a single Component.
        boolean ltr = PViewerUtilities.isLeftToRight();
        ComponentOrientation cOrient = ComponentOrientation.LEFT_TO_RIGHT;

        String ok = PViewerUtilities.getMessage("printDialog.button.OK");
        String cancel = PViewerUtilities.getMessage("printDialog.button.Cancel");
        // Custom button labels replace JOptionPane's own buttons, so getValue returns the chosen
        // label, not an Integer.
        Object[] options = new Object[] {
            ok,
        		cancel};

        JOptionPane pane = new JOptionPane( message, messageType, optionType, icon, options, ok);



        if ( !ltr )
        {
          cOrient = ComponentOrientation.RIGHT_TO_LEFT;
        }
        pane.setComponentOrientation( cOrient);

        JDialog dialog = pane.createDialog(parentFrame, title);
        dialog.setResizable(true);
        dialog.getContentPane().setComponentOrientation(cOrient);
        dialog.setComponentOrientation( cOrient);
        // Records the modal dialog while it is open. show blocks until it closes, then the record
        // is cleared.
        viewer.setDialogDisplayed(dialog);

        dialog.show();
        viewer.setDialogDisplayed(null);

        Object selectedValue = pane.getValue();

        // Closing the window leaves the value null.
        if(selectedValue == null)
          return CLOSED_OPTION;

        if(options == null)
        {
          if(selectedValue instanceof Integer)
            return ((Integer)selectedValue).intValue();
          return CLOSED_OPTION;
        }

        int optionCounter, maxCounter;
        // Maps the chosen label back to its index: OK gives 0, Cancel gives 1.
        for(optionCounter = 0, maxCounter = options.length; optionCounter < maxCounter;
          optionCounter++)
        {
          if(options[optionCounter].equals(selectedValue))
            return optionCounter;
        }

        return CLOSED_OPTION;
      }



    /**
     * Uses JOptionPane's default buttons, so the value is an Integer option constant matching
     * optionType.
     */
    public static int showConfirmDialog(CMBGenericDocViewer viewer, Object message,
                                              String title, int optionType,
                                              int messageType, Icon icon)
    {
    	Component parentComponent = viewer.getOwningFrame();
        JOptionPane pane = new JOptionPane(message, messageType, optionType, icon);
        
        //  If you call Component.applyComponentOrientation,
        //  the Component and all Components contained in the Component are changed.
        //  The Component that is changed is the calling Component and all its descendants.
        //  This is different from calling Component.setComponentOrientation, which
        //  will change only a single Component.
        ComponentOrientation cOrient = ComponentOrientation.LEFT_TO_RIGHT;
        if (!PViewerUtilities.isLeftToRight())
        {
        	cOrient = ComponentOrientation.RIGHT_TO_LEFT;
        }
        pane.setComponentOrientation(cOrient);

        JDialog dialog = pane.createDialog(parentComponent, title);

        dialog.getContentPane().setComponentOrientation(cOrient);
        dialog.setComponentOrientation(cOrient);
    	viewer.setDialogDisplayed(dialog);
    	dialog.show();
    	viewer.setDialogDisplayed(null);

    	Object o = pane.getValue();
    	// Both null and the uninitialized marker mean no button was pressed. They map to
    	// CLOSED_OPTION.
    	if (o == null || o == JOptionPane.UNINITIALIZED_VALUE) {
    		return JOptionPane.CLOSED_OPTION;
    	}

    	int selectedValue = ((Integer)pane.getValue()).intValue();
    	return selectedValue;
    }



    static Object showInputDialog(CMBGenericDocViewer viewer, Object message, String title,
      Object[] selectionValues,
      Object initialValue)
      {
        Component parentComponent = viewer.getOwningFrame();

        //Get language directionality for proper button location
        boolean ltr = PViewerUtilities.isLeftToRight();
        ComponentOrientation cOrient = ComponentOrientation.LEFT_TO_RIGHT;

        String ok = PViewerUtilities.getMessage("printDialog.button.OK");
        String cancel = PViewerUtilities.getMessage("printDialog.button.Cancel");
        Object[] options = new Object[] {
            ok,
        		cancel};

        JOptionPane pane = new JOptionPane( message, JOptionPane.PLAIN_MESSAGE,
                           JOptionPane.OK_CANCEL_OPTION, null, options, ok);

        if ( !ltr )
        {
          cOrient = ComponentOrientation.RIGHT_TO_LEFT;
        }
        pane.setComponentOrientation( cOrient);


        // With selection values, Swing shows a combo box or list instead of a text field, and
        // returns the chosen value.
        pane.setWantsInput(true);
        pane.setSelectionValues(selectionValues);
        pane.setInitialSelectionValue(initialValue);

        // Must run after the input component exists, because it walks the pane's current children.
        setComboBoxRendererOrientations( pane, cOrient);

        JDialog dialog = pane.createDialog(parentComponent, title);
        dialog.setComponentOrientation( cOrient);
        dialog.getContentPane().setComponentOrientation(cOrient);

        // Called after createDialog so the initial value receives focus when the dialog opens.
        pane.selectInitialValue();

    	viewer.setDialogDisplayed(dialog);
        dialog.show();
        viewer.setDialogDisplayed(null);


        Object value = pane.getInputValue();
        Object o = pane.getValue();

        // Stays uninitialized when no input was committed, for example when the window is closed.
        // The caller then gets null.
        if(value == JOptionPane.UNINITIALIZED_VALUE)
          return null;

        //user interacted with the combo box, now find out whether OK or Cancel was clicked
        if(o instanceof String)
        {
          String sVal = o.toString();
          if(sVal.compareToIgnoreCase(cancel) == 0)
            return null;
          else if(sVal.compareToIgnoreCase(ok) == 0)
            return value;
        }

        return null;
      }

    /**
     * Set the orientation of the ComboBox renderers on containing JComponent and its children
     */

    private static void setComboBoxRendererOrientations( JComponent component, ComponentOrientation orientation)
    {
      // Recurses only into JComponents that are not combo boxes. Only renderers that are
      // BasicComboBoxRenderer are reoriented.
      for ( int i = 0; i < component.getComponentCount(); i++)
      {
        Component c = component.getComponent( i);
        if ( c instanceof JComboBox)
        {
          ListCellRenderer renderer = ((JComboBox) c).getRenderer();
          if ( renderer instanceof BasicComboBoxRenderer)
          {
            BasicComboBoxRenderer r = (BasicComboBoxRenderer) renderer;
            r.setComponentOrientation( orientation);
          }
        }
        else
        if ( c instanceof JComponent)
        {
          setComboBoxRendererOrientations( (JComponent) c, orientation);
        }
      }
    }


  }
