/*
 * Shows a modal dialog that collects the properties of a new stamp annotation. The values are
 * edited on a private stamp annotation, which is given a fresh annotation set built from the
 * supplied services. The dialog layout, including the properties panel, is built once on the first
 * show. OK asks that annotation to validate its image file and then copies the GUI values into it.
 * The caller checks isOkPressed after the modal show returns and reads the result through
 * getStampObject. A Help button appears only if help listeners were registered before the first
 * show.
 */
package com.ibm.mm.viewer.annotation;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

class PNewStampDialog extends JDialog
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
   * Raw list of CMBAnnotationHelpListener; makeButtonPanel checks it only once, so listeners added
   * after the first show get no Help button.
   */
  protected ArrayList helpListeners = new ArrayList();
  protected JButton cancelButton;
  private JPanel buttonPanel;
  protected Box centerPanel = Box.createHorizontalBox();
  private ComponentOrientation compOri = null;
  protected JButton helpButton;
  protected Box mainPanel = Box.createVerticalBox();
  /**
   * Guards initLayout so repeated shows reuse the layout built the first time.
   */
  private boolean initialized; 
  protected JButton okButton;
  /**
   * True only after a validated OK; Cancel clears it, while Esc and the close box hide the dialog
   * without changing it.
   */
  boolean okPressed = false;
  /**
   * Holds every value the user edits; getStampObject reads from it.
   */
  private CMBStampAnnotation dummyAnnotation =
    new CMBStampAnnotation();  
  protected CMBPropertiesPanel propertiesPanel = null;  

  public PNewStampDialog(JPanel invokingPanel,
    CMBAnnotationServices annotationServices)
  {
    // The owner is the nearest JDialog found above the invoking panel; the lookup is static
    // because it runs before the instance exists.
    super(getParentDialog(invokingPanel));
    setTitle(PAnnotationUtilities.getMessage("NewStamp.title"));
    setModal(true);
    dummyAnnotation.setAnnotationSet(
      new CMBAnnotationSet(annotationServices, null, null, 0)); 
  }
  
  /**
   * Builds a new StampObject on each call, so its values are those the annotation holds at that
   * moment, which is the GUI state copied in by the last accepted OK.
   */
  public StampObject getStampObject()
  {
    StampObject stampObject = new StampObject();
    stampObject.updateValuesFromAnnotation(dummyAnnotation);
    return stampObject;      
  }  
  
  /**
   * Component.setVisible(true) also routes through show(), so both ways of opening the dialog
   * build the layout lazily.
   */
  public void show()
  {
    if (!initialized)
    {
      initLayout();
    }  
    super.show();        
  }

  // Walks up the component hierarchy to the enclosing dialog.
  private static JDialog getParentDialog(JPanel invokingPanel)
  {
    JDialog parentDialog = null;
    Component parentPanel = invokingPanel;
    while (parentDialog == null)
    {
      if (parentPanel instanceof JDialog)
      {
        parentDialog = (JDialog) parentPanel;
      }  
      else
      {
        parentPanel = parentPanel.getParent();
      }  
    }
    return parentDialog;    
  }  

  public void addHelpListener(CMBAnnotationHelpListener listener)
  {
    helpListeners.add(listener);
  }

  private void fireCMBAnnHelpEvent()
  {
    CMBAnnotationHelpEvent annHelpEvent = new CMBAnnotationHelpEvent(this);
    // Listeners are called in registration order, all receiving the same event whose source is
    // this dialog.
    for (int i = 0; i < helpListeners.size(); i++)
    {
      CMBAnnotationHelpListener listener =
        (CMBAnnotationHelpListener)(helpListeners.get(i));
      listener.onAnnotationHelp(annHelpEvent);
    }
  }

  private void initLayout()
  {
    // The properties panel is filled before the rest so centerPanel already has its content when
    // the dialog is packed.
    makePropertiesPanel();
    mainPanel.add(centerPanel);

    // Added empty, as a row above the buttons.
    Box panel1 = Box.createHorizontalBox();

    Box bottomPanel = Box.createVerticalBox();
    bottomPanel.add(panel1);
    bottomPanel.add(makeButtonPanel());

    Box southPanel = Box.createHorizontalBox();
    southPanel.add(bottomPanel);

    mainPanel.add(southPanel);
    getContentPane().add(mainPanel);
    // Lets Enter trigger OK once the button sits in the finished layout.
    getRootPane().setDefaultButton(okButton);
    pack();

    // Runs after pack because centering relative to the owner needs the final size.
    setLocationRelativeTo(getOwner());

    // Escape only hides the dialog; it neither clears okPressed nor copies GUI values into the
    // annotation.
    AbstractAction EscAction = new AbstractAction()
      {
      public void actionPerformed( ActionEvent e )
        {
        setVisible( false );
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
                if ( object == PNewStampDialog.this )
                    {
                    try
                            {
                            setVisible( false );
                            }
                    catch( Exception e )
                            {
                            }
                    }
                }
            }
    );
    // Orientation is applied to the whole component tree after every child has been added, so each
    // child picks it up.
    applyComponentOrientation(PAnnotationUtilities.getComponentOrientation());    
    // Set last, so the layout is marked done only after every step above has run.
    initialized = true;
  }

  public boolean isOkPressed()
  {
    return okPressed;
  }


  /**
   * Built once and cached in buttonPanel; the Help button is included only if listeners exist at
   * this moment.
   */
  private JPanel makeButtonPanel()
  {
    if (buttonPanel == null)
    {
      buttonPanel = new JPanel();
      buttonPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
      JPanel p2 = new JPanel();
      // One row with any number of equal-width cells and 5-pixel gaps, so OK, Cancel and Help
      // share a common size.
      p2.setLayout(new GridLayout(1, 0, 5, 5));
      p2.add(makeOkButton());
      p2.add(makeCancelButton());
      if (!helpListeners.isEmpty())
      {
        p2.add(makeHelpButton());
      }
      p2.setComponentOrientation(PAnnotationUtilities.getComponentOrientation());
      buttonPanel.add(p2, BorderLayout.LINE_END);
      buttonPanel.setComponentOrientation(PAnnotationUtilities.getComponentOrientation());
    }
    return buttonPanel;
  }
  
  private JButton makeCancelButton()
  {
    if (cancelButton == null)
    {
      cancelButton=  new JButton(PAnnotationUtilities.getMessage("NewStamp.cancelButton"));
      cancelButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          onCancel();
        }
      });
    }
    return cancelButton;
  }
  
  private JButton makeHelpButton()
  {
    if (helpButton == null)
    {
      helpButton = new JButton(PAnnotationUtilities.getMessage("NewStamp.helpButton"));
      // The mnemonic is the first character of the localized string, so that message must not be
      // empty.
      helpButton.setMnemonic(PAnnotationUtilities.getMessage("NewStamp.helpButton.mnemonic").charAt(0));
      helpButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          onHelp();
        }
      });
    }
    return helpButton;
  }
  
  private JButton makeOkButton()
  {
    if (okButton == null)
    {
      okButton = new JButton(PAnnotationUtilities.getMessage("NewStamp.okButton"));
      okButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          onOK();
        }
      });
      getRootPane().setDefaultButton(okButton);
    }
    return okButton;      
  }  

  private void makePropertiesPanel()
  {
    final String methodName = "makePropertiesPanel";
    try
    {
      JPanel commonPanel = null;
      centerPanel.removeAll();
      // The annotation supplies the panel; its GUI is loaded from the annotation's current values
      // before being shown.
      propertiesPanel = dummyAnnotation.getAnnotationPropertiesPanel();
      commonPanel = propertiesPanel.getInteriorPanel();
      dummyAnnotation.updateValues(UPDATE_GUI_WITH_ANN);
      commonPanel.revalidate();

      centerPanel.add(commonPanel);
      pack();
    }
    catch (Exception e)
    {
      ViewerLogger.logWarning(this, methodName, e.getLocalizedMessage());
      ViewerLogger.logError(this, methodName, e);
      // On failure the error is logged and a placeholder label takes the panel's place, so the
      // dialog still opens.
      centerPanel.add(new JLabel(
        PAnnotationUtilities.getMessage("PropertiesDialog.noProperties")));
    }
  }

  /**
   * Hides without copying GUI values into the annotation, so getStampObject keeps returning the
   * previous values.
   */
  private void onCancel()
  {
    okPressed = false;
    setVisible(false);
    okPressed = false;                 
    setVisible(false);
  }

  private void onHelp()
  {
    fireCMBAnnHelpEvent();
  }

  private void onOK()
  {
    // If the image file check fails, the dialog stays open and okPressed is unchanged.
    if (dummyAnnotation.isValidImageFile(this))
    {
      okPressed = true;
      setVisible(false);
      // Copies the edited GUI values into the annotation in the same handler that accepted OK.
      dummyAnnotation.updateValues(UPDATE_ANN_WITH_GUI);
    }
  }

  public void removeHelpListener(CMBAnnotationHelpListener listener)
  {
    helpListeners.remove(listener);
  }
  
  /**
   * Releases the properties panel before the dialog's own resources.
   */
  public void dispose()
  {
    if (propertiesPanel != null)
    {
      propertiesPanel.dispose();
    }  
    super.dispose();
  }
  
}
