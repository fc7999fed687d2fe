/*
 * Shows a modal Swing dialog that exports the viewer's current document to a file in a chosen
 * folder, under a chosen name and output type, with optional annotations and reduced annotation
 * colors. The constructor only stores the model, services and viewer; buildLayout must run next,
 * and it builds the components through lazy getters that the layout, the focus policy and the
 * button-state logic all share. The output types offered come from viewer configuration, filtered
 * by whether the document's engine can write them, and the display string picked in the combo is
 * mapped back to its type key through the mimeTypes table. Text edits and focus changes call
 * setButtonStates, which enables OK only for an existing folder, a non-empty file name and a
 * selected type. OK runs exportDocument, which streams the document through the viewer and closes
 * the dialog on success, and updateDialog resets the choices when another document is opened.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

@SuppressWarnings({"serial"})
class PExportDocumentDialog extends JDialog implements javax.swing.event.DocumentListener {

  private static final String copyright = "Licensed Materials - Property of Example Vendor\n" + //$NON-NLS-1$
          "\ufffd Copyright Example Vendor Corp.  1998, 2006.  All Rights Reserved.\n" + //$NON-NLS-1$
          "US Government Users Restricted Rights -\n" + //$NON-NLS-1$
          "Use, duplication or disclosure restricted by GSA ADP Schedule\n" + //$NON-NLS-1$
          "Contract with Example Vendor Corporation\n"; //$NON-NLS-1$

  private CMBGenericDocViewer viewer = null;
  private PDocModel docModel = null;
  private CMBStreamingDocServices docServices = null;
  // Maps each display string, such as "Name (.suffix)", to its configured type key; it is rebuilt
  // on every getValidMimetypes call and holds all configured keys, not only the ones the engine
  // can write.
  private java.util.Hashtable mimeTypes = null;

  // The Help button is put in the layout only if this holds at least one listener when buildLayout
  // runs, so listeners must be registered before that call.
  protected java.util.Vector docHelpListeners = new java.util.Vector();

  // Computed once by getCompOri and then reused for every panel and for the file chooser.
  private ComponentOrientation compOri = null;

  private JLabel infoLabel = null;
  private JLabel destFolderLabel = null;
  private JTextField destFolderField = null;
  private JButton destFolderBrowseButton = null;
  private JLabel filenameLabel = null;
  private JTextField filenameField = null;
  private JLabel mimetypeLabel = null;
  private JComboBox mimetypeField = null;
  private JCheckBox includeAnnotationCheckbox = null;
  private JCheckBox reduceColorsCheckbox = null;
  private JButton okButton = null;
  private JButton cancelButton = null;
  private JButton helpButton = null;

  // Fixes the Tab order so that disabled checkboxes and a disabled OK button are skipped.
  private ExportFocusTraversalPolicy focusPolicy = new ExportFocusTraversalPolicy();

  // The file chooser dialog that will be displayed when user selects
  // 'Browse' button
  JFileChooser chooser;

  // The dialog is modal (the third super argument), so showing it blocks input to the owner frame
  // until it closes.
  public PExportDocumentDialog(Frame owner, PDocModel docModel,
          CMBStreamingDocServices docServices, CMBGenericDocViewer viewer) {
    super(owner, PViewerUtilities.getMessage("exportDialog.Title"), true); //$NON-NLS-1$
    this.setName("Export"); //$NON-NLS-1$
    // With no document, returns before storing the model, services and viewer and before
    // installing the focus policy.
    if (docModel == null || docModel.getDocument() == null) {
      return;
    }
    this.docModel = docModel;
    this.docServices = docServices;
    this.viewer = viewer;

    setFocusTraversalPolicy(focusPolicy);
  }

  // Relies on a constructor call that kept a document, since the type list reads docModel and the
  // options panel reads viewer.
  public void buildLayout() {
    getContentPane().add("North", getInfoLabel()); //$NON-NLS-1$
    getContentPane().add("Center", makeCenterPanel()); //$NON-NLS-1$
    getContentPane().add("South", makeButtonPanel()); //$NON-NLS-1$

    // Runs once every component exists; the file name starts empty, so OK starts disabled and
    // Cancel becomes the default button.
    setButtonStates();
    // Applied after all panels are added so that every child, including the button grid, follows
    // the right-to-left setting.
    applyComponentOrientation(getCompOri());

    // add an action for the 'escape' key, and map it
    AbstractAction EscAction = new AbstractAction() {
      // Posts the same WINDOW_CLOSING event that Cancel and a successful export post, so all three
      // ways out run the same window listeners and close handling.
      public void actionPerformed(ActionEvent e) {
        dispatchEvent(new WindowEvent(PExportDocumentDialog.this,
                WindowEvent.WINDOW_CLOSING));
      }
    };
    KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    getRootPane().getInputMap().get(ks);
    // Uses the ancestor-of-focused-component map so that Escape works whichever child currently
    // holds focus.
    getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(ks, "escape"); //$NON-NLS-1$
    getRootPane().getActionMap().put("escape", EscAction); //$NON-NLS-1$

    addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent we) {
        // Shift focus
        PExportDocumentDialog.this.requestFocus();
      }

      // Runs for Escape, Cancel and a successful export alike, since each of them posts
      // WINDOW_CLOSING.
      public void windowClosing(WindowEvent we) {
        // move focus back to the destination folder field
        PExportDocumentDialog.this.getDestFolderField()
                .requestFocusInWindow();
      }
    });
  }

  private JPanel makeButtonPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(java.awt.FlowLayout.TRAILING));
    JPanel buttonGrid = new JPanel();
    // One row with any number of columns gives OK, Cancel and Help equal widths with 5-pixel gaps.
    buttonGrid.setLayout(new GridLayout(1, 0, 5, 5));
    buttonGrid.add(getOkButton());
    buttonGrid.add(getCancelButton());
    // Checked only at build time; listeners added later do not add the button to this panel.
    if (!docHelpListeners.isEmpty()) {
      buttonGrid.add(getHelpButton());
    }
    buttonGrid.setComponentOrientation(getCompOri());
    panel.add(buttonGrid, "After"); //$NON-NLS-1$
    panel.setComponentOrientation(getCompOri());
    return panel;
  }

  private JPanel makeCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add("North", makeFileSelectionPanel()); //$NON-NLS-1$
    panel.add("Center", makeOptionsPanel()); //$NON-NLS-1$
    return panel;
  }

  // Labels and fields sit in two three-row grids side by side, so each label lines up with its
  // field. The Browse button sits alone in another three-row grid, which keeps it one row high and
  // level with the folder field.
  private JPanel makeFileSelectionPanel() {
    JPanel panel = new JPanel();
    panel.setBorder(new javax.swing.border.EmptyBorder(0, 5, 0, 5));
    panel.setLayout(new BorderLayout());
    JPanel fileSelectionInner = new JPanel();
    fileSelectionInner.setLayout(new BorderLayout());
    JPanel labelsAndFieldsPanel = new JPanel();
    labelsAndFieldsPanel.setLayout(new BorderLayout());
    JPanel labelPanel = new JPanel();
    labelPanel.setLayout(new GridLayout(3, 0, 0, 0));
    labelPanel.add(getDestFolderLabel());
    labelPanel.add(getFilenameLabel());
    labelPanel.add(getMimetypeLabel());
    JPanel fieldPanel = new JPanel();
    fieldPanel.setBorder(new javax.swing.border.EmptyBorder(0, 5, 0, 5));
    fieldPanel.setLayout(new GridLayout(3, 0, 0, 0));
    fieldPanel.add(getDestFolderField());
    fieldPanel.add(getFilenameField());
    fieldPanel.add(getMimetypeField());
    // The "Before" and "After" constraints follow component orientation, so labels move to the
    // right edge in right-to-left locales.
    labelsAndFieldsPanel.add(labelPanel, "Before"); //$NON-NLS-1$
    labelsAndFieldsPanel.add(fieldPanel, "Center"); //$NON-NLS-1$

    JPanel browseWrapPanel = new JPanel();
    browseWrapPanel.setLayout(new BorderLayout());
    JPanel browsePanel = new JPanel();
    browsePanel.setLayout(new GridLayout(3, 0, 0, 0));
    browsePanel.add(getDestFolderBrowseButton());
    browseWrapPanel.add(browsePanel, "Before"); //$NON-NLS-1$

    fileSelectionInner.add(labelsAndFieldsPanel, "Center"); //$NON-NLS-1$
    fileSelectionInner.add(browseWrapPanel, "After"); //$NON-NLS-1$
    panel.add(fileSelectionInner, "North"); //$NON-NLS-1$
    panel.setComponentOrientation(getCompOri());

    // associate labels with textfield
    getDestFolderLabel().setLabelFor(getDestFolderField());
    // Linking labels to fields makes each label's mnemonic move focus to its field.
    getFilenameLabel().setLabelFor(getFilenameField());
    getMimetypeLabel().setLabelFor(getMimetypeField());

    return panel;
  }

  // The checkboxes are shown only when the viewer has annotation services; otherwise an empty
  // panel is returned. exportDocument still reads both checkboxes through their getters, and since
  // hidden ones are never selected it passes false for both.
  private JPanel makeOptionsPanel() {
    JPanel panel = new JPanel();
    if (viewer.getAnnotationServices() != null) {
      panel.setLayout(new FlowLayout(java.awt.FlowLayout.LEADING));
      JPanel checkboxPanel = new JPanel();
      checkboxPanel.setLayout(new GridLayout(2, 0, 0, 0));
      checkboxPanel.add(getIncludeAnnotationCheckbox());
      checkboxPanel.add(getReduceColorsCheckbox());
      checkboxPanel.setComponentOrientation(getCompOri());
      panel.add(checkboxPanel, "Before"); //$NON-NLS-1$
      panel.setComponentOrientation(getCompOri());
    }
    return panel;
  }

  public JButton getDestFolderBrowseButton() {
    if (destFolderBrowseButton == null) {
      destFolderBrowseButton = new JButton(PViewerUtilities
              .getMessage("exportDialog.button.Browse")); //$NON-NLS-1$
      destFolderBrowseButton.setMnemonic(PViewerUtilities.getMessage(
              "exportDialog.button.Browse.mnemonic").charAt(0)); //$NON-NLS-1$
      destFolderBrowseButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The chooser opens at whatever the folder field holds and allows only directories. It
          // is kept in a field while open so that dispose can cancel it.
          chooser = new JFileChooser(getDestFolderField().getText());
          chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
          chooser.setComponentOrientation(PExportDocumentDialog.this
                  .getCompOri());
          int ret = chooser.showOpenDialog(PExportDocumentDialog.this);
          String directory = new String(""); //$NON-NLS-1$
          if (ret == JFileChooser.APPROVE_OPTION) {
            directory = chooser.getSelectedFile().getPath();
            // Setting the text fires the document listener, which re-runs setButtonStates for the
            // new folder.
            destFolderField.setText(directory);
          }
          chooser = null;
        }
      });
      destFolderBrowseButton
              .addFocusListener(new java.awt.event.FocusAdapter() {
                public void focusGained(java.awt.event.FocusEvent fe) {
                  // While Browse has focus, Enter triggers Browse rather than OK.
                  PExportDocumentDialog.this.getRootPane().setDefaultButton(
                          destFolderBrowseButton);
                }

                public void focusLost(java.awt.event.FocusEvent fe) {
                  setButtonStates();
                }
              });
    }
    return destFolderBrowseButton;
  }

  public JTextField getDestFolderField() {
    if (destFolderField == null) {
      // Starts at the user's home directory. The listener is added afterwards, so this initial
      // text fires no document event.
      destFolderField = new JTextField(System.getProperty("user.home")); //$NON-NLS-1$
      destFolderField.getDocument().addDocumentListener(this);
      destFolderField.addFocusListener(new java.awt.event.FocusAdapter() {
        public void focusGained(java.awt.event.FocusEvent fe) {
          // While the folder is being typed, Enter opens the chooser instead of exporting.
          PExportDocumentDialog.this.getRootPane().setDefaultButton(
                  getDestFolderBrowseButton());
        }

        public void focusLost(java.awt.event.FocusEvent fe) {
          // Temporary focus loss, for example to a popup, is ignored; only a real focus change
          // re-evaluates the buttons.
          if (!fe.isTemporary()) {
            setButtonStates();
          }
        }
      });
    }
    return destFolderField;
  }

  public JLabel getDestFolderLabel() {
    if (destFolderLabel == null) {
      destFolderLabel = new JLabel(PViewerUtilities
              .getMessage("exportDialog.Directory")); //$NON-NLS-1$
      destFolderLabel.setDisplayedMnemonic(PViewerUtilities.getMessage(
              "exportDialog.Directory.mnemonic").charAt(0)); //$NON-NLS-1$
    }
    return destFolderLabel;
  }

  public JTextField getFilenameField() {
    if (filenameField == null) {
      filenameField = new JTextField();
      filenameField.getDocument().addDocumentListener(this);
    }
    return filenameField;
  }

  public JLabel getFilenameLabel() {
    if (filenameLabel == null) {
      filenameLabel = new JLabel(PViewerUtilities
              .getMessage("exportDialog.Filename")); //$NON-NLS-1$
      filenameLabel.setDisplayedMnemonic(PViewerUtilities.getMessage(
              "exportDialog.Filename.mnemonic").charAt(0)); //$NON-NLS-1$
    }
    return filenameLabel;
  }

  public JCheckBox getIncludeAnnotationCheckbox() {
    if (includeAnnotationCheckbox == null) {
      includeAnnotationCheckbox = new JCheckBox(PViewerUtilities
              .getMessage("exportDialog.IncludeAnnotations")); //$NON-NLS-1$
      includeAnnotationCheckbox
              .setMnemonic(PViewerUtilities.getMessage(
                      "exportDialog.IncludeAnnotations.mnemonic").charAt(0)); //$NON-NLS-1$
      // Reduce-colors can be changed only while annotations are included.
      includeAnnotationCheckbox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (getIncludeAnnotationCheckbox().isSelected()) {
            getReduceColorsCheckbox().setEnabled(true);
          } else {
            getReduceColorsCheckbox().setEnabled(false);
          }
        }
      });
    }
    // Runs on every call, not just at creation, so any call to this getter, for example from
    // updateDialog, refreshes the enabled state from the current model's annotation count. A
    // missing set or a count of zero disables it.
    if (docModel.getAnnotationSet() == null
            || docModel.getAnnotationSet().getAnnotationCount() == 0) {
      includeAnnotationCheckbox.setEnabled(false);
    } else {
      includeAnnotationCheckbox.setEnabled(true);
    }
    return includeAnnotationCheckbox;
  }

  JCheckBox getReduceColorsCheckbox() {
    if (reduceColorsCheckbox == null) {
      reduceColorsCheckbox = new JCheckBox(PViewerUtilities
              .getMessage("exportDialog.reduceAnnotationColors")); //$NON-NLS-1$
      reduceColorsCheckbox
              .setMnemonic(PViewerUtilities.getMessage(
                      "exportDialog.reduceAnnotationColors.mnemonic").charAt(0)); //$NON-NLS-1$
      // Starts disabled and is enabled only by the include-annotations item listener.
      reduceColorsCheckbox.setEnabled(false);
    }
    return reduceColorsCheckbox;
  }

  // Reads a comma-separated list of type keys from configuration, then looks up the name, mimetype
  // and suffix for each key. For example, key k with name N and suffix s gives the display string
  // "N (.s)". Every key is recorded in mimeTypes, but only types the engine can write from the
  // document's own mimetype are returned. StringTokenizer skips empty tokens, so an empty list
  // yields an empty combo, and OK then stays disabled.
  Vector getValidMimetypes() {
    mimeTypes = new java.util.Hashtable();

    String validTypesString = viewer
            .getConfigPropertyOrMessage("exportDialog.SaveAsType.validTypes"); //$NON-NLS-1$
    StringTokenizer tok = new StringTokenizer(validTypesString, ","); //$NON-NLS-1$
    // Sized by countTokens before tokenizing, so the array exactly fits the keys.
    Object[] validTypes = new Object[tok.countTokens()];
    int i = 0;
    while (tok.hasMoreTokens()) {
      validTypes[i++] = tok.nextToken();
    }

    Vector v = new Vector();
    String sourceMimeType = docModel.document.getMimeType();
    for (i = 0; i < validTypes.length; i++) {
      String validType = (String) validTypes[i];
      String destMimeType = getMimeType(validType);
      String destMimeSuffix = getMimeSuffix(validType);
      String destMimeName = getMimeName(validType);
      String selectString = destMimeName + " (." + destMimeSuffix + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      // Two keys with the same display string leave only the later key in the map.
      mimeTypes.put(selectString, validType);
      if (docModel.document.getEngine().canWriteDocument(sourceMimeType,
              destMimeType)) {
        v.addElement(selectString);
      }
    }

    return v;
  }

  String getMimeName(String type) {
    return viewer
            .getConfigPropertyOrMessage("exportDialog.SaveAsType.validTypes." + type + ".name"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  String getMimeType(String type) {
    return viewer
            .getConfigPropertyOrMessage("exportDialog.SaveAsType.validTypes." + type + ".mimetype"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  String getMimeSuffix(String type) {
    return viewer
            .getConfigPropertyOrMessage("exportDialog.SaveAsType.validTypes." + type + ".suffix"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public JComboBox getMimetypeField() {
    if (mimetypeField == null) {
      // Offer only the mimetypes the current document can be converted to

      mimetypeField = new JComboBox(getValidMimetypes());
      mimetypeField.setEnabled(true);

    }
    return mimetypeField;
  }

  public JLabel getMimetypeLabel() {
    if (mimetypeLabel == null) {
      mimetypeLabel = new JLabel(PViewerUtilities
              .getMessage("exportDialog.SaveAsType")); //$NON-NLS-1$
      mimetypeLabel.setDisplayedMnemonic(PViewerUtilities.getMessage(
              "exportDialog.SaveAsType.mnemonic").charAt(0)); //$NON-NLS-1$
    }
    return mimetypeLabel;
  }

  public JButton getCancelButton() {
    if (cancelButton == null) {
      // Uses the print dialog's message key for its label.
      cancelButton = new JButton(PViewerUtilities
              .getMessage("printDialog.button.Cancel")); //$NON-NLS-1$
      cancelButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Closes the dialog the same way as Escape; nothing is written.
          dispatchEvent(new WindowEvent(PExportDocumentDialog.this,
                  WindowEvent.WINDOW_CLOSING));
        }
      });
    }
    return cancelButton;
  }

  public JButton getHelpButton() {
    if (helpButton == null) {
      helpButton = new JButton(PViewerUtilities
              .getMessage("exportDialog.button.Help")); //$NON-NLS-1$
      helpButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          fireCMBDocHelpEvent();
        }
      });
    }
    return helpButton;
  }

  public JButton getOkButton() {
    if (okButton == null) {
      okButton = new JButton(PViewerUtilities
              .getMessage("printDialog.button.OK")); //$NON-NLS-1$
      okButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          exportDocument();
        }
      });
    }
    return okButton;
  }

  // Maps the selected display string back to its key for the target mimetype and suffix, completes
  // the file name and folder into a path, asks before overwriting, then has the viewer write into
  // a new stream. The dialog closes only on success; after any failure it stays open so the user
  // can change the inputs.
  void exportDocument() {
    final String methodName = "exportDocument"; //$NON-NLS-1$

    File file = null;
    FileOutputStream os = null;
    try {
      boolean withAnnotations = getIncludeAnnotationCheckbox()
              .isSelected();
      boolean reduceColors = getReduceColorsCheckbox()
              .isSelected();
      String selectString = (String) getMimetypeField()
              .getSelectedItem();
      String validType = (String) mimeTypes.get(selectString);
      String destMimetype = getMimeType(validType);
      String destMimetypeSuffix = getMimeSuffix(validType);
      String filename = getFilenameField().getText();
      String dirname = getDestFolderField().getText();

      // If file name does not end with correct extension, append it
      if (!filename.endsWith("." + destMimetypeSuffix)) { //$NON-NLS-1$
        filename = filename + "." + destMimetypeSuffix; //$NON-NLS-1$
      }

      // Make full path for file
      if (dirname.length() > 0) {
        dirname.trim();
        // no separator needed if dirname already ends with one
        if (dirname.endsWith(java.io.File.separator)) {
          filename = dirname + filename;
        } else {
          // For example, "/home/u" and "report.pdf" join to "/home/u/report.pdf", while "/home/u/"
          // is used as it stands.
          filename = dirname + java.io.File.separatorChar
                  + filename;
        }
      }

      // Create File
      file = new File(filename);

      // If file exists, warn
      if (file.exists()) {
        int option = javax.swing.JOptionPane.showConfirmDialog(this,
                PViewerUtilities.getMessage(
                        "DocumentViewer.overwriteWarning.message", //$NON-NLS-1$
                        new Object[]{filename}), PViewerUtilities
                        .getMessage("DocumentViewer.errorMessageTitle"), //$NON-NLS-1$
                JOptionPane.YES_NO_OPTION);
        // "No" or closing the prompt returns without writing; finally still runs, and closeStream
        // ignores the stream, which is still null.
        if (option != JOptionPane.YES_OPTION) {
          return;
        }
      }

      os = new FileOutputStream(file);
      viewer.exportDocument(docModel, os, withAnnotations, reduceColors,
              destMimetype);
      // Posted only after the viewer finished writing, so a failure in exportDocument leaves the
      // dialog open.
      dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    } catch (OutOfMemoryError me) {
      JOptionPane
              .showMessageDialog(
                      null,
                      PViewerUtilities
                              .getMessage("DocumentViewer.outOfMemoryErrorMessage"), //$NON-NLS-1$
                      PViewerUtilities
                              .getMessage("DocumentViewer.outOfMemoryErrorDialogTitle"), //$NON-NLS-1$
                      JOptionPane.ERROR_MESSAGE, null);
      // The stream is closed before the partial file is deleted, so the file is not still held
      // open when removed.
      if (file != null && file.exists()) {
        closeStream(os, methodName);
        file.delete();
      }
    } catch (Exception e) {
      // Other failures are logged and shown with the exception's message, and any partial file is
      // removed the same way.
      ViewerLogger.logError(this, methodName, e);
      JOptionPane.showMessageDialog(null, PViewerUtilities.getMessage(
              "exportDialog.cannotBeExported", //$NON-NLS-1$
              new Object[]{e.getMessage()}), PViewerUtilities
              .getMessage("exportDialog.Title"), //$NON-NLS-1$
              JOptionPane.ERROR_MESSAGE, null);
      if (file != null && file.exists()) {
        closeStream(os, methodName);
        file.delete();
      }
    } finally {
      // Also runs after a catch block already closed the stream; closing a FileOutputStream a
      // second time has no effect.
      closeStream(os, methodName);
    }

  }

  // Ignores a null stream and logs an IOException instead of throwing it, so it can be called from
  // the catch blocks and from finally.
  private void closeStream(FileOutputStream os, String methodName) {
    if (os != null) {
      try {
        os.close();
      } catch (java.io.IOException e) {
        ViewerLogger.logError(this, methodName, e);
      }
    }
  }

  // Enables OK only when the folder text names an existing directory, the file name is non-empty
  // and a type is selected. For example, "/tmp" with name "a" and the first type gives OK enabled,
  // while a missing folder disables it. The default button is Browse while the folder field or
  // Browse has focus, and otherwise OK when enabled or Cancel when not.
  void setButtonStates() {
    String dirname = getDestFolderField().getText();
    File f = new File(dirname);
    if ((dirname.length() > 0) && f.isDirectory()
            && (getFilenameField().getText().length() > 0)
            && (getMimetypeField().getSelectedIndex() >= 0)) {
      getOkButton().setEnabled(true);
      // Only if current focus is not in browse button or
      // destFolderField, set default button to ok button
      if ((getDestFolderField().hasFocus())
              || (getDestFolderBrowseButton().hasFocus())) {
        getRootPane().setDefaultButton(getDestFolderBrowseButton());
      } else {
        getRootPane().setDefaultButton(getOkButton());
      }
    } else {
      getOkButton().setEnabled(false);
      // Only if current focus is not in browse button or
      // destFolder field, set default button to cancel button
      if ((getDestFolderField().hasFocus())
              || (getDestFolderBrowseButton().hasFocus())) {
        getRootPane().setDefaultButton(getDestFolderBrowseButton());
      } else {
        getRootPane().setDefaultButton(getCancelButton());
      }
    }
  }

  /**
   * Returns the component orientation used by this dialog.
   */
  public ComponentOrientation getCompOri() {
    // Asks PViewerUtilities once and caches the result, so later locale changes do not affect an
    // open dialog.
    if (compOri == null) {
      boolean ltr = PViewerUtilities.isLeftToRight();
      compOri = ComponentOrientation.LEFT_TO_RIGHT;
      if (!ltr)
        compOri = ComponentOrientation.RIGHT_TO_LEFT;
    }
    return compOri;
  }

  public JLabel getInfoLabel() {
    if (infoLabel == null) {
      infoLabel = new JLabel(PViewerUtilities
              .getMessage("exportDialog.InfoLine")); //$NON-NLS-1$
      // Padding of 10 pixels above and below and 5 at the sides keeps the info line apart from the
      // fields.
      infoLabel.setBorder(new javax.swing.border.EmptyBorder(10, 5, 10, 5));
    }
    return infoLabel;
  }

  // Folder and file name edits of every kind end up here, keeping OK and the default button
  // current.
  public void changedUpdate(javax.swing.event.DocumentEvent e) {
    setButtonStates();
  }

  public void insertUpdate(javax.swing.event.DocumentEvent e) {
    setButtonStates();
  }

  public void removeUpdate(javax.swing.event.DocumentEvent e) {
    setButtonStates();
  }

  /**
   * Add the specified listener to the list of those that will be notified
   * when a Help button is pressed.
   * 
   * @param listener
   *            CMBGenericDocHelpListener
   */
  public void addDocHelpListener(CMBGenericDocHelpListener listener) {
    // Listeners are kept in a Vector and notified in the order they were added; a listener added
    // twice is notified twice.
    docHelpListeners.addElement(listener);
  }

  /**
   * Remove the specified listener from the list of those that will be
   * notified when a Help button is pressed.
   * 
   * @param listener
   *            CMBGenericDocHelpListener
   */
  public void removeDocHelpListener(CMBGenericDocHelpListener listener) {
    docHelpListeners.removeElement(listener);
  }

  /**
   * Fire a CMBGenericDocHelpEvent to all registered help listeners.
   */
  public void fireCMBDocHelpEvent() {
    // The event's source is this dialog, and each listener is called on the calling thread, which
    // is the event thread when Help is clicked.
    CMBGenericDocHelpEvent docHelpEvent = new CMBGenericDocHelpEvent(
            this);
    for (int i = 0; i < docHelpListeners.size(); i++) {
      CMBGenericDocHelpListener listener = (CMBGenericDocHelpListener) docHelpListeners
              .elementAt(i);
      listener.onHelp(docHelpEvent);
    }
  }

  /**
   * Sets the properties of this dialog when a new Engine Document is opened
   * in the viewer.
   * 
   * @param docModel
   * @param docServices
   */
  public void updateDialog(PDocModel docModel,
          CMBStreamingDocServices docServices) {
    this.docModel = docModel;
    this.docServices = docServices;

    // Update Mimetype field with list of mimetypes that can be converted
    // to the current document
    getMimetypeField().setModel(
            new DefaultComboBoxModel(getValidMimetypes()));

    // Going through the getter also re-evaluates whether annotations can be included for the new
    // model.
    getIncludeAnnotationCheckbox().setSelected(false);
    getReduceColorsCheckbox().setSelected(false);
    // Clearing the name fires the document listener, so OK becomes disabled until a new name is
    // typed.
    getFilenameField().setText(null);

    // hand off the focus request through a one-shot Timer
    javax.swing.Timer focusTimer = new javax.swing.Timer(200,
            new ActionListener() {
              public void actionPerformed(ActionEvent event) {
                PExportDocumentDialog.this.requestFocus();
              }
            });
    focusTimer.setRepeats(false);
    focusTimer.setInitialDelay(0);
    focusTimer.start();
  }

  // Forward order is folder, Browse, file name, type, include, reduce, OK, Cancel, Help when
  // listeners exist, then back to folder. Each optional stop is skipped when disabled, and an
  // unknown component leads to the folder field.
  private class ExportFocusTraversalPolicy extends
          java.awt.FocusTraversalPolicy {
    public Component getComponentAfter(Container focusCycleRoot,
            Component aComponent) {
      if (aComponent.equals(getDestFolderField())) {
        return getDestFolderBrowseButton();
      } else if (aComponent.equals(getDestFolderBrowseButton())) {
        return getFilenameField();
      } else if (aComponent.equals(getFilenameField())) {
        return getMimetypeField();
      } else if (aComponent.equals(getMimetypeField())) {
        // Falls through to the next enabled stop, so with no annotations and no file name, Tab
        // from the type combo goes straight to Cancel.
        if (getIncludeAnnotationCheckbox().isEnabled()) {
          return getIncludeAnnotationCheckbox();
        } else if (getReduceColorsCheckbox().isEnabled()) {
          return getReduceColorsCheckbox();
        } else if (getOkButton().isEnabled()) {
          return getOkButton();
        } else {
          return getCancelButton();
        }
      } else if (aComponent.equals(getIncludeAnnotationCheckbox())) {
        if (getReduceColorsCheckbox().isEnabled()) {
          return getReduceColorsCheckbox();
        } else if (getOkButton().isEnabled()) {
          return getOkButton();
        } else {
          return getCancelButton();
        }
      } else if (aComponent.equals(getReduceColorsCheckbox())) {
        if (getOkButton().isEnabled()) {
          return getOkButton();
        } else {
          return getCancelButton();
        }
      } else if (aComponent.equals(getOkButton())) {
        return getCancelButton();
      } else if (aComponent.equals(getCancelButton())) {
        // Help is reached only while listeners are registered; otherwise the cycle wraps to the
        // folder field.
        if (!docHelpListeners.isEmpty()) {
          return getHelpButton();
        } else {
          return getDestFolderField();
        }
      } else if (aComponent.equals(getHelpButton())) {
        return getDestFolderField();
      } else {
        return getDestFolderField();
      }
    }

    /**
     * Runs the forward order in reverse, skipping a disabled OK and disabled checkboxes when
     * moving back from Cancel or OK.
     */
    public Component getComponentBefore(Container focusCycleRoot,
            Component aComponent) {
      if (aComponent.equals(getHelpButton())) {
        return getCancelButton();
      } else if (aComponent.equals(getCancelButton())) {
        if (getOkButton().isEnabled()) {
          return getOkButton();
        } else if (getReduceColorsCheckbox().isEnabled()) {
          return getReduceColorsCheckbox();
        } else if (getIncludeAnnotationCheckbox().isEnabled()) {
          return getIncludeAnnotationCheckbox();
        } else {
          return getMimetypeField();
        }
      } else if (aComponent.equals(getOkButton())) {
        if (getReduceColorsCheckbox().isEnabled()) {
          return getReduceColorsCheckbox();
        } else if (getIncludeAnnotationCheckbox().isEnabled()) {
          return getIncludeAnnotationCheckbox();
        } else {
          return getMimetypeField();
        }
      } else if (aComponent.equals(getReduceColorsCheckbox())) {
        return getIncludeAnnotationCheckbox();
      } else if (aComponent.equals(getIncludeAnnotationCheckbox())) {
        return getMimetypeField();
      } else if (aComponent.equals(getMimetypeField())) {
        return getFilenameField();
      } else if (aComponent.equals(getFilenameField())) {
        return getDestFolderBrowseButton();
      } else if (aComponent.equals(getDestFolderBrowseButton())) {
        return getDestFolderField();
      } else if (aComponent.equals(getDestFolderField())) {
        // Shift+Tab from the first field wraps to Help when listeners exist, otherwise to Cancel.
        if (!docHelpListeners.isEmpty()) {
          return getHelpButton();
        } else {
          return getCancelButton();
        }
      } else {
        return getDestFolderField();
      }
    }

    public Component getDefaultComponent(Container focusCycleRoot) {
      return getDestFolderField();
    }

    /**
     * Returns Cancel even when a Help button is shown.
     */
    public Component getLastComponent(Container focusCycleRoot) {
      return getCancelButton();
    }

    public Component getFirstComponent(Container focusCycleRoot) {
      return getDestFolderField();
    }

    /**
     * The folder field is the first, default and initial component, so it receives focus when the
     * dialog opens.
     */
    public Component getInitialComponent(Window window) {
      return getDestFolderField();
    }
  }

  public void dispose() {
    // cancel a file chooser that is still open before disposing
    if (chooser != null) {
      // chooser is non-null only while the Browse chooser is showing, so cancelling it keeps that
      // modal chooser from staying open after this dialog is gone.
      chooser.cancelSelection();
    }
    super.dispose();
  }

}
