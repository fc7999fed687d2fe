/*
 * A modal dialog lets the user adjust a viewer's brightness and contrast with two sliders, each
 * mirrored by a numeric field, while two PImagePanel instances show the current page side by side.
 * The left panel is filtered with the viewer's existing values and the right panel with the slider
 * values. Moving a slider or committing a field keeps the pair in step and re-filters the preview,
 * and any re-filter made after a panel has its page image sets the shared balanceChanged flag.
 * Apply and OK hand the slider values to a PBalanceTask run through the selected model's task
 * manager and clear the flag; Cancel and Escape close without touching the viewer. Subcomponents
 * are built lazily by getter methods, and each panel scales and filters its page image when it is
 * shown or resized.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.FilteredImageSource;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.NumberFormatter;

/**
 *
 * Brightness / Contrast dialog
 */
class PBalanceDialog extends JDialog
{
  private JPanel jContentPane = null;
  private JPanel buttonPanel = null;
  private JPanel mainPanel = null;
  private JLabel brightnessLabel = null;
  private JSlider brightnessSlider = null;
  private JFormattedTextField brightnessField = null;
  private JLabel contrastLabel = null;
  private JSlider contrastSlider = null;
  private JFormattedTextField contrastField = null;
  private JButton okButton = null;
  private JButton cancelButton = null;
  private JButton applyButton = null;
  private JPanel imageContainer = null;
  /**
   * Left-hand "current" panel; it keeps the viewer's values until Apply pushes the slider values
   * into it.
   */
  private PImagePanel imagePanel;
  /**
   * Right-hand panel that every slider change re-filters.
   */
  private PImagePanel previewPanel;
  private CMBGenericDocViewer viewer = null;
  /**
   * Set by PImagePanel.setBrightness or setContrast once that panel has a page image, and cleared
   * after a task is invoked; OK and Apply create no task while it is false.
   */
  private boolean balanceChanged = false;
  
  // Component orientation
  private ComponentOrientation compOri = null;

  /**
   * This is the default constructor
   */
  public PBalanceDialog()
  {
    // With no viewer the panels stay empty and both sliders and fields start at 100; the OK and
    // Apply handlers dereference viewer when a change was made.
    super();
    initialize();
  }


  /**
   * Creates a modal balance dialog for the given viewer
   * 
   * @param owner the owner of this dialog
   * @param viewer the viewer whose balance is adjusted
   * 
   * @exception HeadlessException
   */
  public PBalanceDialog(Frame owner, CMBGenericDocViewer viewer)
    throws HeadlessException
  {
    // The third argument makes the dialog modal, so the owner frame is blocked until it closes.
    super(owner, PViewerUtilities.getMessage("balanceDialog.title"), true);
    this.viewer = viewer;
    initialize();
  }


  /**
   * This method initializes this
   * 
   */
  private void initialize()
  {
    this.setSize(new Dimension(300, 180));
    // The content pane is set before the orientation is applied because applyComponentOrientation
    // walks the components present at that moment.
    this.setContentPane(getJContentPane());

    // Set component orientation
    this.applyComponentOrientation(getCompOri());
    
    // Register "Close" action on ESC pressed.
    this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
      .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
    // ESC is bound in the window-wide input map so it closes the dialog whichever child has focus;
    // closing this way, like Cancel, invokes no task.
    this.getRootPane().getActionMap().put("close", new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        dispose();
      }
    });

    // Enter presses OK except inside the two number fields, whose focused Enter binding to
    // "validate" is consulted first and consumes the key.
    this.getRootPane().setDefaultButton(getOkButton());

    this.addWindowListener(new WindowAdapter()
    {
      /**
       * 
       * Give this dialog focus in order to register the keystrokes.
       */
      public void windowOpened(WindowEvent we)
      {
        PBalanceDialog.this.requestFocus();
      }
    });
  }


  /**
   * This method initializes jContentPane
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane()
  {
    // Built once and cached; later calls return the same panel.
    if (jContentPane == null)
    {
      jContentPane = new JPanel();
      jContentPane.setLayout(new BorderLayout());
      // Buttons sit along the bottom and the slider grid fills the rest.
      jContentPane.add(getButtonPanel(), java.awt.BorderLayout.SOUTH);
      jContentPane.add(getMainPanel(), java.awt.BorderLayout.CENTER);
    }
    return jContentPane;
  }


  /**
   * This method initializes buttonPanel
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getButtonPanel()
  {
    if (buttonPanel == null)
    {
      FlowLayout flowLayout = new FlowLayout();
      buttonPanel = new JPanel();
      buttonPanel.setLayout(flowLayout);
      // TRAILING puts the buttons on the right in left-to-right orientation and on the left in
      // right-to-left.
      flowLayout.setAlignment(java.awt.FlowLayout.TRAILING);
      buttonPanel.add(getOkButton(), null);
      buttonPanel.add(getApplyButton(), null);
      buttonPanel.add(getCancelButton(), null);
    }
    return buttonPanel;
  }


  /**
   * This method initializes mainPanel
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getMainPanel()
  {
    if (mainPanel == null)
    {
      GridBagConstraints gbcBrightnessLabel = new GridBagConstraints();
      GridBagConstraints gbcBrightnessSlider = new GridBagConstraints();
      GridBagConstraints gbcBrightnessField = new GridBagConstraints();
      GridBagConstraints gbcContrastLabel = new GridBagConstraints();
      GridBagConstraints gbcContrastSlider = new GridBagConstraints();
      GridBagConstraints gbcContrastField = new GridBagConstraints();
      GridBagConstraints gbcImageContainer = new GridBagConstraints();

      mainPanel = new JPanel();
      // Row 0 holds the image container across all three columns; rows 1 and 2 hold label, slider
      // and field for brightness and contrast.
      mainPanel.setLayout(new GridBagLayout());

      brightnessLabel = new JLabel();
      brightnessLabel.setText(PViewerUtilities.getMessage("balanceDialog.brightness"));

      gbcBrightnessLabel.gridx = 0;
      gbcBrightnessLabel.gridy = 1;
      gbcBrightnessLabel.insets = new Insets(7, 10, 4, 2);

      gbcBrightnessSlider.gridx = 1;
      gbcBrightnessSlider.gridy = 1;
      // The slider column weighs 1.0 against the field's 0.1, so of 110 spare pixels about 100 go
      // to the slider and 10 to the field.
      gbcBrightnessSlider.weightx = 1.0;
      gbcBrightnessSlider.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gbcBrightnessSlider.insets = new Insets(7, 3, 4, 2);

      gbcBrightnessField.gridx = 2;
      gbcBrightnessField.gridy = 1;
      gbcBrightnessField.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gbcBrightnessField.insets = new Insets(5, 3, 2, 11);
      gbcBrightnessField.weightx = 0.1;

      contrastLabel = new JLabel();
      contrastLabel.setText(PViewerUtilities.getMessage("balanceDialog.contrast"));

      gbcContrastLabel.gridx = 0;
      gbcContrastLabel.gridy = 2;
      gbcContrastLabel.insets = new Insets(5, 3, 2, 2);

      gbcContrastSlider.gridx = 1;
      gbcContrastSlider.gridy = 2;
      gbcContrastSlider.weightx = 1.0;
      gbcContrastSlider.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gbcContrastSlider.insets = new Insets(5, 3, 2, 2);

      gbcContrastField.gridx = 2;
      gbcContrastField.gridy = 2;
      gbcContrastField.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gbcContrastField.insets = new Insets(3, 3, 2, 11);
      gbcContrastField.weightx = 0.1;

      gbcImageContainer.gridx = 0;
      gbcImageContainer.gridy = 0;
      gbcImageContainer.gridwidth = 3;
      gbcImageContainer.fill = java.awt.GridBagConstraints.BOTH;
      // This is the only vertical weight, so all extra height goes to the image row.
      gbcImageContainer.weighty = 1.0;

      mainPanel.add(brightnessLabel, gbcBrightnessLabel);
      mainPanel.add(getBrightnessSlider(), gbcBrightnessSlider);
      mainPanel.add(getBrightnessField(), gbcBrightnessField);
      mainPanel.add(contrastLabel, gbcContrastLabel);
      mainPanel.add(getContrastSlider(), gbcContrastSlider);
      mainPanel.add(getContrastField(), gbcContrastField);
      // Creating the image container here also creates both image panels, which the init block
      // below relies on.
      mainPanel.add(getImageContainer(), gbcImageContainer);

      // setLabelFor makes the mnemonic move focus to the slider; the mnemonic is the first
      // character of the localized message, so an empty message throws
      // StringIndexOutOfBoundsException.
      brightnessLabel.setLabelFor(getBrightnessSlider());
      brightnessLabel.setDisplayedMnemonic(PViewerUtilities.getMessage("balanceDialog.brightness.mnemonic")
        .charAt(0));

      contrastLabel.setLabelFor(getContrastSlider());
      contrastLabel.setDisplayedMnemonic(PViewerUtilities.getMessage("balanceDialog.contrast.mnemonic").charAt(0));

      // Init Balance Values
      if (viewer != null)
      {
        // The panels have not been shown yet, so their page images are still null and these calls
        // only store the viewer's values without setting balanceChanged.
        getImagePanel().setBrightness(viewer.getBrightness());
        getImagePanel().setContrast(viewer.getContrast());

        // Setting the slider fires its change listener, which pushes the value into the field and
        // the preview panel, so the preview also starts at the viewer's values.
        brightnessSlider.setValue(viewer.getBrightness());
        contrastSlider.setValue(viewer.getContrast());
      }

      // Copies the settled slider values into the fields; with no viewer both show 100.
      brightnessField.setText(String.valueOf(brightnessSlider.getValue()));
      contrastField.setText(String.valueOf(contrastSlider.getValue()));
    }
    return mainPanel;
  }


  /**
   * This method initializes brightnessSlider
   * 
   * @return javax.swing.JSlider
   */
  private JSlider getBrightnessSlider()
  {
    if (brightnessSlider == null)
    {
      // JSlider's default minimum is 0, so the range is 0 to 200 with major labels at 0, 100 and
      // 200.
      brightnessSlider = new JSlider();
      brightnessSlider.setMajorTickSpacing(100);
      brightnessSlider.setMaximum(200);
      brightnessSlider.setMinorTickSpacing(10);
      brightnessSlider.setPaintLabels(true);
      brightnessSlider.setPaintTicks(true);
      brightnessSlider.setValue(100);
      brightnessSlider.addChangeListener(new ChangeListener()
      {
        public void stateChanged(ChangeEvent event)
        {
          JSlider sourceSlider = (JSlider)event.getSource();
          int sourceValue = sourceSlider.getValue();

          // While the knob is dragged only the text changes, which fires no value event; on
          // release setValue fires a value change that the field's listener routes back to the
          // slider, and since the slider already holds that value no further change event follows.
          if (sourceSlider.getValueIsAdjusting())
          {
            getBrightnessField().setText(String.valueOf(sourceValue));
          }
          else
          {
            getBrightnessField().setValue(new Integer(sourceValue));
          }

          // Every event, dragging or not, re-filters the preview panel, so the right-hand image
          // follows the knob live.
          getPreviewPanel().setBrightness(brightnessSlider.getValue());
        }
      });
    }
    return brightnessSlider;
  }


  /**
   * This method initializes brightnessField
   * 
   * @return javax.swing.JFormattedTextField
   */
  private JFormattedTextField getBrightnessField()
  {
    if (brightnessField == null)
    {
      // Integer format bounded to 0..200 like the slider; text outside that range, such as 250,
      // makes isEditValid return false.
      NumberFormat numberFormat = NumberFormat.getIntegerInstance();
      NumberFormatter formatter = new NumberFormatter(numberFormat);
      formatter.setMinimum(new Integer(0));
      formatter.setMaximum(new Integer(200));

      brightnessField = new JFormattedTextField(formatter);
      brightnessField.setValue(new Integer(100));
      brightnessField.setColumns(3);
      // Enter is bound in the field's focused map to commit the edit, so it never reaches the
      // dialog's default OK button.
      brightnessField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "validate");
      brightnessField.getActionMap().put("validate", new AbstractAction()
      {
        public void actionPerformed(ActionEvent event)
        {
          // Valid text is committed, firing the value change handled below; a ParseException from
          // commitEdit is ignored and the value stays unchanged. Invalid text beeps and is
          // selected so the user can retype.
          if (brightnessField.isEditValid())
          {
            try
            {
              brightnessField.commitEdit();
            }
            catch (ParseException exc)
            {
            }
          }
          else
          {
            Toolkit.getDefaultToolkit().beep();
            brightnessField.selectAll();
          }
        }
      });

      // FORMATTED TEXT FIELD LISTENERS
      brightnessField.addPropertyChangeListener(new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent e)
        {
          // Only the value property matters; the committed Number is copied to the slider, whose
          // listener then re-filters the preview.
          if ("value".equals(e.getPropertyName()))
          {
            Number value = (Number)e.getNewValue();
            brightnessSlider.setValue(value.intValue());
          }
        }
      });

      brightnessField.getAccessibleContext().setAccessibleName(PViewerUtilities.getMessage("balanceDialog.brightness"));
    }
    return brightnessField;
  }


  /**
   * This method initializes contrastSlider
   * 
   * @return javax.swing.JSlider
   */
  private JSlider getContrastSlider()
  {
    if (contrastSlider == null)
    {
      // Same setup as the brightness slider: range 0 to 200 starting at 100.
      contrastSlider = new JSlider();
      contrastSlider.setMajorTickSpacing(100);
      contrastSlider.setMaximum(200);
      contrastSlider.setMinorTickSpacing(10);
      contrastSlider.setPaintLabels(true);
      contrastSlider.setPaintTicks(true);
      contrastSlider.setValue(100);
      contrastSlider.addChangeListener(new ChangeListener()
      {
        public void stateChanged(ChangeEvent event)
        {
          JSlider sourceSlider = (JSlider)event.getSource();
          int sourceValue = sourceSlider.getValue();

          // Dragging updates only the text; release commits a value whose echo back to the slider
          // causes no further event.
          if (sourceSlider.getValueIsAdjusting())
          {
            getContrastField().setText(String.valueOf(sourceValue));
          }
          else
          {
            getContrastField().setValue(new Integer(sourceValue));
          }

          // Contrast re-filters the preview just as brightness does.
          getPreviewPanel().setContrast(contrastSlider.getValue());
        }
      });
    }
    return contrastSlider;
  }


  /**
   * This method initializes contrastField
   * 
   * @return javax.swing.JFormattedTextField
   */
  private JFormattedTextField getContrastField()
  {
    if (contrastField == null)
    {
      // Same 0..200 integer bounds as the brightness field.
      NumberFormat numberFormat = NumberFormat.getIntegerInstance();
      NumberFormatter formatter = new NumberFormatter(numberFormat);
      formatter.setMinimum(new Integer(0));
      formatter.setMaximum(new Integer(200));

      contrastField = new JFormattedTextField(formatter);
      contrastField.setValue(new Integer(100));
      contrastField.setColumns(3);
      contrastField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "validate");
      // Enter commits valid text or beeps and selects all, as for brightness.
      contrastField.getActionMap().put("validate", new AbstractAction()
      {
        public void actionPerformed(ActionEvent event)
        {
          if (contrastField.isEditValid())
          {
            try
            {
              contrastField.commitEdit();
            }
            catch (ParseException exc)
            {
            }
          }
          else
          {
            Toolkit.getDefaultToolkit().beep();
            contrastField.selectAll();
          }
        }
      });

      // FORMATTED TEXT FIELD LISTENERS
      contrastField.addPropertyChangeListener(new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent e)
        {
          if ("value".equals(e.getPropertyName()))
          {
            // The committed number drives the contrast slider, which updates the preview.
            Number value = (Number)e.getNewValue();
            contrastSlider.setValue(value.intValue());
          }
        }
      });

      contrastField.getAccessibleContext().setAccessibleName(PViewerUtilities.getMessage("balanceDialog.contrast"));
    }
    return contrastField;
  }


  /**
   * This method initializes okButton
   * 
   * @return javax.swing.JButton
   */
  private JButton getOkButton()
  {
    if (okButton == null)
    {
      okButton = new JButton(PViewerUtilities.getMessage("balanceDialog.button.Ok"));
      okButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          // Without a change since the last task OK just closes; otherwise the slider values go to
          // a PBalanceTask, which records the viewer's current values for undo before the task
          // manager runs it.
          if (balanceChanged)
          {
            PBalanceTask balanceTask = new PBalanceTask(viewer.getSelectedModel().getTaskManager(), viewer, brightnessSlider.getValue(), contrastSlider.getValue());
            viewer.getSelectedModel().getTaskManager().invokeTask(balanceTask, true);
            balanceChanged = false;
          }

          // The dialog closes whether or not a task ran.
          PBalanceDialog.this.hide();
          PBalanceDialog.this.dispose();
        }
      });
    }
    return okButton;
  }


  /**
   * This method initializes cancelButton
   * 
   * @return javax.swing.JButton
   */
  private JButton getCancelButton()
  {
    if (cancelButton == null)
    {
      cancelButton =
        new JButton(PViewerUtilities.getMessage("balanceDialog.button.Cancel"));
      cancelButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent event)
        {
          // Closes without creating a task, so adjustments seen only in the preview are dropped.
          PBalanceDialog.this.hide();
          PBalanceDialog.this.dispose();
        }
      });
    }
    return cancelButton;
  }


  /**
   * This method initializes applyButton
   * 
   * @return javax.swing.JButton
   */
  private Component getApplyButton()
  {
    if (applyButton == null)
    {
      applyButton =
        new JButton(PViewerUtilities
          .getMessage("balanceDialog.button.Apply"));
      applyButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          // Same task as OK, but the dialog stays open for further adjustment.
          if (balanceChanged)
          {
            PBalanceTask balanceTask = new PBalanceTask(viewer.getSelectedModel().getTaskManager(), viewer, brightnessSlider.getValue(), contrastSlider.getValue());
            viewer.getSelectedModel().getTaskManager().invokeTask(balanceTask, true);



            // Moves the left-hand panel to the applied values so it shows what the viewer now
            // uses; if its image exists these calls set balanceChanged to true again, so the reset
            // below must come after them.
            getImagePanel().setBrightness(brightnessSlider.getValue());
            getImagePanel().setContrast(contrastSlider.getValue());

            balanceChanged = false;
          }
        }
      });
    }
    return applyButton;
  }


  /**
   * This method initializes imageContainer
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getImageContainer()
  {
    if (imageContainer == null)
    {
      imageContainer = new JPanel();
      // The etched border frames the current and preview panels as one group.
      imageContainer.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
      imageContainer.setLayout(new GridBagLayout());

      // Two-column grid: labels in row 0 and the bevelled panels in row 1, with equal weights so
      // both panels share extra space evenly.
      GridBagConstraints gbcCurrentLabel = new GridBagConstraints();
      GridBagConstraints gbcPreviewLabel = new GridBagConstraints();
      GridBagConstraints gbcImagePanel = new GridBagConstraints();
      GridBagConstraints gbcPreviewPanel = new GridBagConstraints();

      gbcCurrentLabel.gridx = 0;
      gbcCurrentLabel.gridy = 0;
      gbcCurrentLabel.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
      gbcCurrentLabel.insets = new Insets(3, 2, 2, 2);

      gbcPreviewLabel.gridx = 1;
      gbcPreviewLabel.gridy = 0;
      gbcPreviewLabel.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
      gbcPreviewLabel.insets = new Insets(3, 2, 2, 2);

      gbcImagePanel.gridx = 0;
      gbcImagePanel.gridy = 1;
      gbcImagePanel.insets = new Insets(2, 2, 2, 2);
      gbcImagePanel.fill = java.awt.GridBagConstraints.BOTH;
      gbcImagePanel.weightx = 1.0;
      gbcImagePanel.weighty = 1.0;

      gbcPreviewPanel.gridx = 1;
      gbcPreviewPanel.gridy = 1;
      gbcPreviewPanel.insets = new Insets(2, 2, 2, 2);
      gbcPreviewPanel.fill = java.awt.GridBagConstraints.BOTH;
      gbcPreviewPanel.weightx = 1.0;
      gbcPreviewPanel.weighty = 1.0;

      JLabel currentLabel = new JLabel(PViewerUtilities.getMessage("balanceDialog.current"));
      JLabel previewLabel = new JLabel(PViewerUtilities.getMessage("balanceDialog.preview"));

      // Add current and preview labels to the image container.
      imageContainer.add(currentLabel, gbcCurrentLabel);
      imageContainer.add(previewLabel, gbcPreviewLabel);

      // Create the current panel.
      JPanel currentPanel = new JPanel();
      currentPanel.setLayout(new BorderLayout());
      // getImagePanel creates the left panel on first use.
      currentPanel.add(getImagePanel(), java.awt.BorderLayout.CENTER);
      currentPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

      // Add the current panel to the image container.
      imageContainer.add(currentPanel, gbcImagePanel);

      // Create the preview panel.
      JPanel previewPanel = new JPanel();
      previewPanel.setLayout(new BorderLayout());
      previewPanel.add(getPreviewPanel(), java.awt.BorderLayout.CENTER);
      previewPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

      // Add the preview panel to the image container.
      imageContainer.add(previewPanel, gbcPreviewPanel);
    }
    return imageContainer;
  }


  /**
   * Returns the image panel
   * 
   * @return image panel
   */
  private PImagePanel getImagePanel()
  {
    String methodName = "getImagePanel";
    if (imagePanel == null)
    {
      // Empty fallback with no page: it registers no resize listener, never builds an image and
      // only stores balance values.
      imagePanel = new PImagePanel();

      CMBPage page = null;
      try
      {
        // Uses the viewer's current page of its selected document; an out-of-range index or I/O
        // failure is logged and the empty panel is kept.
        if (viewer != null)
          page = viewer.getSelectedDocument().getPage(viewer.getCurrentPageNumber());
      }
      catch (IndexOutOfBoundsException e)
      {
        ViewerLogger.logError(this, methodName, e);
      }
      catch (IOException e)
      {
        ViewerLogger.logError(this, methodName, e);
      }

      // A page was found, so the empty panel is replaced by one that scales and filters it.
      if (page != null)
        imagePanel = new PImagePanel(page);
    }

    return imagePanel;
  }


  /**
   * Returns the preview panel
   * 
   * @return preview panel
   */
  private PImagePanel getPreviewPanel()
  {
    String methodName = "getPreviewPanel";
    if (previewPanel == null)
    {
      // getImagePanel and getPreviewPanel load the same page separately, so each panel holds its
      // own image and its own filter values.
      previewPanel = new PImagePanel();

      CMBPage page = null;
      try
      {
        if (viewer != null)
          page = viewer.getSelectedDocument().getPage(viewer.getCurrentPageNumber());
      }
      catch (IndexOutOfBoundsException e)
      {
        ViewerLogger.logError(this, methodName, e);
      }
      catch (IOException e)
      {
        ViewerLogger.logError(this, methodName, e);
      }

      if (page != null)
        previewPanel = new PImagePanel(page);
    }

    return previewPanel;
  }


  /**
   * Retrieves the component orientation to use for this dialog.
   * 
   * @return the component orientation
   */
  private ComponentOrientation getCompOri()
  {
    if (compOri == null)
    {
      // Right-to-left is chosen only when PViewerUtilities reports a non-left-to-right locale.
      boolean ltr = PViewerUtilities.isLeftToRight();
      compOri = ComponentOrientation.LEFT_TO_RIGHT;

      if (!ltr)
        compOri = ComponentOrientation.RIGHT_TO_LEFT;
    }

    return compOri;
  }




  /**
   * Shows one page scaled to the panel and passed through PBrightnessContrastFilter with this
   * panel's own brightness and contrast; paint draws only the filtered image, so the current panel
   * is also shown filtered, using the viewer's values.
   */
  class PImagePanel extends JPanel
  {
    /**
     * Preferred size in pixels: 170 on the page's shorter side and 220 on the longer; 220 is also
     * the fallback scale target.
     */
    private static final double IMAGESMALLSIDE = 170;
    private static final double IMAGELONGSIDE = 220;

    private CMBPage _page = null;
    /**
     * Unfiltered scaled image rebuilt on show or resize; every re-filter starts from it, and its
     * being non-null is what lets setBrightness and setContrast mark balanceChanged.
     */
    private transient Image _pageImage = null;
    private transient Image _previewImage = null;
    /**
     * Both start at 100, the sliders' default, until the dialog sets the viewer's values.
     */
    private int _brightness = 100;
    private int _contrast = 100;




    /**
     * The Constructor
     */
    public PImagePanel()
    {
      // Empty Panel
    }


    /**
     * Creates a panel showing the given page
     * 
     * @param page the page to display
     */
    public PImagePanel(CMBPage page)
    {
      // Only panels built with a page get the component listener, so the handler below can rely on
      // _page not being null.
      _page = page;

      // ImagePanel listens to component events to perform resizing
      addComponentListener(new ComponentAdapter()
      {
        public void componentShown(ComponentEvent event)
        {
          componentShownOrResized();
        }


        public void componentResized(ComponentEvent event)
        {
          componentShownOrResized();
        }


        /**
         * Triggered when the panel becomes visible or has to be resized. This method adjusts the image to a new scale fitting the new size. The actual
         * panel size is retrieved inside this method
         */
        public void componentShownOrResized()
        {
          final String methodName = "PImagePanel::componentShownOrResized";

          Dimension size = getSize();

          // Page extent as size times resolution; the scale maps this extent to panel pixels.
          double width = _page.getWidth() * _page.getPageXResolution();
          double height = _page.getHeight() * _page.getPageYResolution();
          double scale = 1;

          // get new scaling factor
          try
          {
            if ((size.width > 0) && (size.height > 0))
            // imagePanel has a width and a height calculate new scale factor
            {
              int newWidth = size.width;
              int newHeight = size.height;

              // The smaller ratio fits the whole page: for an extent of 1700 by 2200 in a 200 by
              // 220 panel, widthScale is about 0.118 and heightScale 0.1, so 0.1 is used.
              double widthScale = newWidth / width;
              double heightScale = newHeight / height;
              scale = (widthScale < heightScale) ? widthScale : heightScale;
            }
            else
            // initialy set the given scaling factor
            {
              // Before the panel has a size, the longer side is scaled to 220: for 1700 by 2200
              // that is 220 / 2200 = 0.1.
              scale = (width > height) ? IMAGELONGSIDE / width : IMAGELONGSIDE / height;
            }

            // Create normal Image
            _pageImage = _page.getImage(scale, false);

            // Create filtered Image
            PBrightnessContrastFilter bcFilter = new PBrightnessContrastFilter(_brightness, _contrast);
            // The filter uses this panel's stored values, so a resize keeps the current adjustment
            // instead of resetting it.
            _previewImage = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(_pageImage.getSource(), bcFilter));

            // Render component
            repaint();
          }
          catch (CMBDocumentEngineException e)
          {
            // Load failures are logged and the previous images stay in place.
            ViewerLogger.logError(this, methodName, e);
          }
          catch (IOException e)
          {
            ViewerLogger.logError(this, methodName, e);
          }
        }
      });
    }


    /**
     * 
     * @return brightness of this page
     */
    int getBrightness()
    {
      return _brightness;
    }


    /**
     * 
     * @param brightness the new brightness
     */
    void setBrightness(int brightness)
    {
      // PERFORMS BRIGHTNESS CHANGE	
      _brightness = brightness;

      // Without a page image nothing is rebuilt and balanceChanged is left alone, which is why the
      // values set while the dialog is being built do not count as a change.
      if (_pageImage != null)
      {
        // Either panel marks the dialog changed, including the current panel when Apply updates
        // it.
        PBalanceDialog.this.balanceChanged = true;

        PBrightnessContrastFilter bcFilter = new PBrightnessContrastFilter(_brightness, _contrast);
        // Each new preview comes from the unfiltered _pageImage, so filters never stack across
        // successive changes.
        _previewImage = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(_pageImage.getSource(), bcFilter));

        repaint();
      }
    }


    /**
     * 
     * @return contrast of this page
     */
    int getContrast()
    {
      return _contrast;
    }


    /**
     * 
     * @param contrast the new contrast
     */
    void setContrast(int contrast)
    {
      // PERFORMS CONTRAST CHANGE	
      _contrast = contrast;

      // Same rule as setBrightness: a change counts only once a page image exists.
      if (_pageImage != null)
      {
        PBalanceDialog.this.balanceChanged = true;

        PBrightnessContrastFilter bcFilter = new PBrightnessContrastFilter(_brightness, _contrast);
        // Rebuilt from the unfiltered image with both current values.
        _previewImage = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(_pageImage.getSource(), bcFilter));

        repaint();
      }
    }


    /**
     * Returns the preferred size
     * 
     * @return the preferred size
     */
    public Dimension getPreferredSize()
    {
      Dimension preferredSize = null;

      // Empty panel without a page
      if (_page == null)
      {
        return super.getPreferredSize();
      }

      double width = _page.getWidth() * _page.getPageXResolution();
      double height = _page.getHeight() * _page.getPageYResolution();

      // Portrait pages get 170 wide by 220 high; landscape and square pages get 220 by 170.
      if (width < height)
      {
        preferredSize = new Dimension((int)IMAGESMALLSIDE, (int)IMAGELONGSIDE);
      }
      else
      {
        preferredSize = new Dimension((int)IMAGELONGSIDE, (int)IMAGESMALLSIDE);
      }

      return preferredSize;
    }


    /**
     * Paints the panel and draws the filtered preview image, if one exists.
     * 
     * @param g
     *          Graphics object
     */
    public void paint(Graphics g)
    {
      // The background is painted first; the filtered image is then drawn at the top-left, and
      // passing this as observer repaints the panel as the asynchronously produced image arrives.
      super.paint(g);

      if (_previewImage != null)
      {
        g.drawImage(_previewImage, 0, 0, this);
      }
    }
  }
}
