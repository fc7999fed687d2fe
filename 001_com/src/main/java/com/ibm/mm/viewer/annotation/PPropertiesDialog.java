/*
 * Shows a modal dialog that edits an existing page annotation in place. setAnnotation stores the
 * annotation, keeps a clone as a snapshot, picks a title, and builds the properties panel from it.
 * Each time the dialog goes from hidden to shown, the editable flag is pushed to the panel, the
 * Apply Now box and OK. OK copies the GUI values into the annotation, and Apply Now does the same
 * at once when checked. Cancel, Escape and the close box restore the snapshot. The expected order
 * of calls is construct, setEditable, setAnnotation, setVisible(true), then isOkPressed or
 * getAnnotation.
 */
package com.ibm.mm.viewer.annotation;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

// Dialog for viewing and editing the properties of an annotation.
class PPropertiesDialog extends JDialog
  implements CMBAnnotationConstants
{
  private static final String copyright =
    "Licensed Materials - Property of Example Vendor\n" +
    "DB2 Content Manager " +
      "Enterprise Edition V8 (program number 5724-B19)\n" +
    "(c ) Copyright Example Vendor " +
    " 1998, 2004.  All Rights Reserved.\n" +
    "US Government Users Restricted Rights -\n" +
    "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
    "Contract with Example Vendor\n";

  /**
   * Edited directly: OK and Apply Now write GUI values into this object, not into a copy.
   */
  protected CMBPageAnnotation annotation;
  /**
   * Clone taken in setAnnotation; onCancel restores from it.
   */
  protected CMBPageAnnotation originalAnnotation;
  protected Vector annotationHelpListeners = new Vector();
  protected Box centerPanel = Box.createHorizontalBox();
  protected JPanel buttonPanel = new JPanel();
  protected Box mainPanel = Box.createVerticalBox();
  protected CMBPropertiesPanel propertiesPanel = null;
  protected JButton okButton =
    new JButton(PAnnotationUtilities.getMessage("PropertiesDialog.ok"));
  protected JButton cancelButton =
    new JButton(PAnnotationUtilities.getMessage("PropertiesDialog.cancel"));
  protected JButton helpButton =
    new JButton(PAnnotationUtilities.getMessage("PropertiesDialog.help"));
  /**
   * Added to the layout only when the constructor flag is true, though setVisible enables or
   * disables it either way.
   */
  protected JCheckBox applyNowBox =
    new JCheckBox(PAnnotationUtilities.getMessage("PropertiesDialog.applyNow"));
  boolean okPressed = false;
  /**
   * Defaults to false, so unless setEditable(true) is called before showing, OK and Apply Now are
   * disabled and the panel is set to non-editable.
   */
  boolean editable = false;
  private ComponentOrientation compOri = null;

  public PPropertiesDialog(Frame parentFrame, boolean addApplyNow)
  {
    super(parentFrame);
    setModal(true);
    // Layout is built before any annotation is known, so centerPanel stays empty until
    // setAnnotation fills it.
    initLayout(addApplyNow);
  }

  private void initLayout(boolean addApplyNow)
  {
    boolean ltr = PAnnotationUtilities.isLeftToRight();
    if (!ltr)
    {
      okButton.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
      cancelButton.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
      helpButton.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
      applyNowBox.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
    }
    mainPanel.add(centerPanel);

    Box panel1 = Box.createHorizontalBox();
    if (addApplyNow)
    {
      panel1.add(applyNowBox);
    }  

    Box bottomPanel = Box.createVerticalBox();
    bottomPanel.add(panel1);
    // Runs inside the constructor while annotationHelpListeners is still empty, so the Help button
    // is never added here; addAnnHelpListener adds it later.
    buttonPanel = makeButtonPanel();
    bottomPanel.add(buttonPanel);

    Box southPanel = Box.createHorizontalBox();
    southPanel.add(bottomPanel);

    mainPanel.add(southPanel);
    getContentPane().add(mainPanel);

    if (addApplyNow)    
    {
      applyNowBox.setMnemonic(
        PAnnotationUtilities.getMessage("PropertiesDialog.applyNow.mnemonic").charAt(0));
      applyNowBox.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          onApplyNow();
        }
      });
    }
      
    okButton.setMnemonic(
      PAnnotationUtilities.getMessage("PropertiesDialog.ok.mnemonic").charAt(0));
    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onOK();
      }
    });
    getRootPane().setDefaultButton(okButton);

    cancelButton.setMnemonic(
      PAnnotationUtilities.getMessage("PropertiesDialog.cancel.mnemonic").charAt(0));
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onCancel();
      }
    });

    helpButton.setMnemonic(
        PAnnotationUtilities.getMessage("PropertiesDialog.help.mnemonic").charAt(0));    
    helpButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onHelp();
      }
    });
    
    // Packs the dialog without a properties panel; buildPropertiesPanel packs again once the panel
    // is in place.
    pack();

    // Escape and the close button cancel the dialog as the Cancel button does, restoring
    // originalAnnotation.
    AbstractAction EscAction = new AbstractAction()
      {
      public void actionPerformed( ActionEvent e )
        {
        onCancel();
        }
      };
    getRootPane().registerKeyboardAction( EscAction,
                                          KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
                                          JComponent.WHEN_IN_FOCUSED_WINDOW );

    addWindowListener( new WindowAdapter()
            {
            public void windowClosing( WindowEvent event )
                {
                Object object = event.getSource();
                if ( object == PPropertiesDialog.this )
                    {
                    try
                            {
                            onCancel();
                            }
                    catch( Exception e )
                            {
                            }
                    }
                }
            });
      
  }

  private JPanel makeButtonPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.TRAILING));
    JPanel p2 = new JPanel();
    p2.setLayout(new GridLayout(1, 0, 5, 5));
    p2.add(makeOkButton());
    p2.add(makeCancelButton());
    if (!annotationHelpListeners.isEmpty())
    {
      p2.add(makeHelpButton());
    }
    p2.setComponentOrientation(getCompOri());
    panel.add(p2, BorderLayout.LINE_END);
    panel.setComponentOrientation(getCompOri());
    return panel;
  }

  private JButton makeOkButton()
  {
    return okButton;
  }

  private JButton makeCancelButton()
  {
    return cancelButton;
  }
  
  private JButton makeHelpButton()
  {
    return helpButton;
  }
  
  public ComponentOrientation getCompOri()
  {
    // Computed on the first call and cached, so later changes to isLeftToRight do not affect it.
    if (compOri == null)
    {
      boolean ltr = PAnnotationUtilities.isLeftToRight();
      compOri = ComponentOrientation.LEFT_TO_RIGHT;
      if (!ltr)
      {
        compOri = ComponentOrientation.RIGHT_TO_LEFT;
      }
    }
    return compOri;
  }

  public void buildPropertiesPanel()
  {
    final String methodName = "buildPropertiesPanel";
    try
    {
      JPanel commonPanel = null;
      // Clearing first lets the dialog be reused for another annotation without stacking panels.
      centerPanel.removeAll();
      commonPanel = annotation.getPropertiesPanel();
      // The visible panel and the one kept for component states, focus and dispose come from two
      // separate calls on the annotation.
      propertiesPanel = annotation.getAnnotationPropertiesPanel();
      annotation.updateValues(UPDATE_GUI_WITH_ANN);
      commonPanel.revalidate();

      centerPanel.add(commonPanel);
      pack();
    }
    catch (Exception e)
    {
      ViewerLogger.logWarning(this, methodName, e.getLocalizedMessage());
      ViewerLogger.logError(this, methodName, e);
      centerPanel.add(new JLabel(
        PAnnotationUtilities.getMessage("PropertiesDialog.noProperties")));
    }
  }

  public void setAnnotation(CMBPageAnnotation pageAnnotation)
  {
    this.annotation = pageAnnotation;
    // The snapshot is taken before the GUI is loaded or edited, so Cancel restores the values as
    // they were at this call.
    originalAnnotation = (CMBPageAnnotation) pageAnnotation.clone();

    String title = pageAnnotation.getName();
    // Pick the title by annotation type code.
    switch(pageAnnotation.getType())
    {
      case 1:
      {
        title = PAnnotationUtilities.getMessage("PropertiesDialog.arrowTitle");
        break;
      }
      case 2:
      {
        title = PAnnotationUtilities.getMessage("PropertiesDialog.circleTitle");
        break;
      }
      case 3:
      {
        title = PAnnotationUtilities.getMessage("PropertiesDialog.highlightTitle");
        break;
      }
      case 4:
      {
        title = PAnnotationUtilities.getMessage("PropertiesDialog.lineTitle");
        break;
      }
      case 5:
      {
        title = PAnnotationUtilities.getMessage("PropertiesDialog.noteTitle");
        break;
      }
      case 6:
      {
        title = PAnnotationUtilities.getMessage("PropertiesDialog.penTitle");
        break;
      }
      case 7:
      {
        title = PAnnotationUtilities.getMessage("PropertiesDialog.rectangleTitle");
        break;
      }
      case 8:
      {
        title = PAnnotationUtilities.getMessage("PropertiesDialog.stampTitle");
        break;
      }
      case 9:
      {
        title = PAnnotationUtilities.getMessage("PropertiesDialog.textTitle");
        break;
      }
      // For codes not listed above, the name and the generic title are joined, with the order
      // depending on reading direction. For an annotation named "A", left-to-right gives "A"
      // followed by the title; otherwise the title comes first.
      default:
      {
        boolean ltr = PAnnotationUtilities.isLeftToRight();
        if (ltr)
        {  
          title = pageAnnotation.getName() + " " +
            PAnnotationUtilities.getMessage("PropertiesDialog.title");
        }
        else
        {
          title = PAnnotationUtilities.getMessage("PropertiesDialog.title") +
            " " + pageAnnotation.getName();
        }
        break;
      }
    }
    setTitle(title);
    getRootPane().setDefaultButton(okButton);
    buildPropertiesPanel();
    // Reset so an OK from the previous annotation does not carry over.
    okPressed = false;
  }

  public CMBPageAnnotation getAnnotation()
  {
    return annotation;
  }

  // This is called by the listener that is monitoring the Apply
  // Now checkbox on the Properties dialog window.
  protected void onApplyNow()
  {
    // Enable/disable the Apply Now feature on the current annotation.
    boolean apply = applyNowBox.isSelected();
    // Unchecking does not undo values already applied; only Cancel restores the snapshot.
    annotation.setApplyNow(apply);
    if (apply)
    {
      annotation.updateValues(UPDATE_ANN_WITH_GUI);
    }    
  }
  
  protected void onOK()
  {
    // Values are copied before hiding, so they are in place when the modal show returns.
    annotation.updateValues(UPDATE_ANN_WITH_GUI);
    okPressed = true;
    setVisible(false);
  }
  
  protected void onCancel()
  {
    // Restoring from the snapshot also reverses any values written earlier by Apply Now.
    annotation.updatePropertiesFrom(originalAnnotation);
    okPressed = false;
    setVisible(false);
  }

  protected void onHelp()
  {
    fireCMBAnnHelpEvent();
  }

  boolean isOkPressed()
  {
    return okPressed;
  }

  /**
   * Makes the Annotation Properties Dialog visible.
   *
   * @param visible Turn setVisible on or off
   */
  public void setVisible(boolean visible)
  {
    // Editable state is applied only on the hidden-to-shown transition, so setEditable takes
    // effect at the next opening.
    if ( (!isVisible() && visible) )
    {
      // Initialize the components
      if (propertiesPanel != null)
      {
        propertiesPanel.setComponentStates(editable);
      }
      applyNowBox.setEnabled(editable);
      okButton.setEnabled(editable);
    }
    super.setVisible(visible);
    // Runs on hide as well as show; skipped when setAnnotation could not build propertiesPanel.
    if (propertiesPanel != null)
    {
      propertiesPanel.getPanel().requestFocusInWindow();
    }
  }

  /**
   * Adds an annotation helper listener to the Annotation Properties
   * dialog.
   *
   * @param listener New listener
   */
  void addAnnHelpListener(CMBAnnotationHelpListener listener)
  {
    annotationHelpListeners.addElement(listener);
    // When the first listener arrives after layout, the Help button is added to the same grid
    // panel as OK. Later listeners find it already parented and add nothing. Removing listeners
    // never takes the button away.
    if (helpButton.getParent() == null && okButton.getParent() != null)
    {
      okButton.getParent().add(helpButton);
      pack();
    }
  }

  /**
   * Removes an annotation helper listener from the Annotation Properties
   * dialog.
   *
   * @param listener The listener to be removed
   */
  void removeAnnHelpListener(CMBAnnotationHelpListener listener)
  {
    annotationHelpListeners.removeElement(listener);
  }

  /**
   * Fires an event for the annotation helper listeners.
   */
  public void fireCMBAnnHelpEvent()
  {
    CMBAnnotationHelpEvent annHelpEvent = new CMBAnnotationHelpEvent(this);
    // Listeners are called in registration order, all receiving the same event whose source is
    // this dialog.
    for (int i = 0; i < annotationHelpListeners.size();i++)
    {
      CMBAnnotationHelpListener listener = 
        (CMBAnnotationHelpListener) annotationHelpListeners.elementAt(i);
      listener.onAnnotationHelp(annHelpEvent);
    }
  }

  /**
   * Returns whether the Annotation Properties dialog is editable.
   *
   * @return boolean True means that the user(reviewer) can edit the
   *                 properties of the annotation.
   */
  public boolean isEditable()
  {
    return editable;
  }

  /**
   * Sets the Annotation Properties dialog's editable state.
   *
   * @param editable True means that the user(reviewer) can edit the
   *                 properties of the annotation.
   */
  public void setEditable(boolean editable)
  {
    // Read only in setVisible, so a change made while the dialog is showing is applied at the next
    // opening.
    this.editable = editable;
  }
  
  public void dispose()
  {
    // Releases the properties panel before the dialog's own resources.
    if (propertiesPanel != null)
    {
      propertiesPanel.dispose();
    }  
    super.dispose();
  }
  
}
