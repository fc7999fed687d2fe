/*
 * Swing panel that lets the user choose between a text stamp and an image stamp: two grouped radio
 * buttons switch the mode, a text field holds the stamp text, and a read-only field plus an
 * ellipsis button show and pick the image file. Radio clicks reach actionPerformed, which calls
 * setImageStamp to move the value between the two fields and then forwards the event to registered
 * action listeners. The ellipsis button opens an image selection dialog owned by the nearest
 * enclosing frame or dialog. On OK, the chosen bytes, size and file name are stored in fields here
 * and change listeners are notified.
 */
package com.ibm.mm.viewer.annotation;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRelation;
import javax.accessibility.AccessibleRelationSet;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Components are created lazily by their getters, and initLayout in the constructor builds all of
 * them, so setStampText and getStampText can use textField directly afterwards.
 */
class PTextOrImagePropertiesEditor extends JPanel implements ActionListener {
    private static final String copyright =
        "Licensed Materials - Property of IBM" + "\n" +
        "IBM DB2 Content Manager Enterprise Edition V8 (program number 5724-B19)" + "\n" +
        "(c ) Copyright IBM Corp.  1998, 2004.  All Rights Reserved." + "\n" +
        "US Government Users Restricted Rights -" + "\n" +
        "Use, duplication or disclosure restricted by GSA ADP Schedule" + "\n" +
        "Contract with IBM Corporation" + "\n";

    /**
     * True in image mode; changed only by setImageStamp, which keeps the radio buttons and both
     * fields in step with it.
     */
    private boolean isimage;
    private byte[] imageData;
    private Dimension imageSize;
    /**
     * May hold a full path while the display field shows only the part after the last separator;
     * in image mode this full value is what getStampText returns.
     */
    private String imageFileName;
    /**
     * Both listener lists stay null until the first add; duplicates are kept, so a listener added
     * twice is called twice.
     */
    private ArrayList changeListeners;
    private ArrayList actionListeners;
    private JTextField textField;
    private JTextField imageFileNameField;
    private JButton imageSelectButton;
    private JRadioButton textRadioButton;
    private JRadioButton imageRadioButton;
    private ButtonGroup radioButtonGroup;
	/**
	 * Set only while onSelectImage runs and reset to null afterwards, so dispose has a dialog to
	 * close only during a selection.
	 */
	private PImageSelectDialog imageSelectDialog;
    private CMBAnnotationServices annotationServices;

    /**
     * initLayout runs before annotationServices is stored; the layout does not use it, and it is
     * read only when the select button opens the dialog.
     */
    public PTextOrImagePropertiesEditor(CMBAnnotationServices annotationServices) {
        initLayout();
        this.annotationServices = annotationServices;
    }

    public boolean isImageStamp() {
        return isimage;
    }

    /**
     * A call with the current mode does nothing. Switching to image with no file name carries the
     * typed text over as the file name: text "DRAFT" becomes both the field text and imageFileName
     * "DRAFT". Switching back copies the shown name into the text field and clears the image
     * field.
     */
    public void setImageStamp(boolean isimage) {
        if(this.isimage != isimage) {
            this.isimage = isimage;

            if(isimage) {
                getImageRadioButton().setSelected(true);

                if(imageFileName != null)
                    getImageFileNameField().setText(nameWithoutPath(imageFileName));
                else {
                    getImageFileNameField().setText(getTextField().getText());
                    imageFileName = getImageFileNameField().getText();
                }

                getImageSelectButton().setEnabled(true);
                getTextRadioButton().setSelected(false);
                // In image mode the text field is emptied and read-only, which is why getStampText
                // takes the image name instead.
                getTextField().setText("");
                getTextField().setEditable(false);
            } else {
                getTextRadioButton().setSelected(true);
                getTextField().setText(getImageFileNameField().getText());
                getTextField().setEditable(true);
                getImageRadioButton().setSelected(false);
                getImageFileNameField().setText("");
                getImageSelectButton().setEnabled(false);
            }
        }
    }

    /**
     * Image mode returns the stored name, possibly with its path, not the shortened text in the
     * display field.
     */
    public String getStampText() {
        if(isImageStamp())
            return imageFileName;
        else
            return textField.getText();
    }

    public void setStampText(String text) {
        textField.setText(text);
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public Dimension getImageSize() {
        return imageSize;
    }

    public void setImageSize(Dimension imageSize) {
        this.imageSize = imageSize;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
        getImageFileNameField().setText(nameWithoutPath(imageFileName));
    }

    /**
     * Strips everything up to and including the last File.separatorChar; with "/" as separator,
     * "img/ok.gif" gives "ok.gif". No separator, or one only at index 0, leaves the name
     * unchanged. Both callers pass the imageFileName field itself.
     */
    private String nameWithoutPath(String fileName) {
        int pathdelimindex=-1;

        if(fileName!=null) {
            pathdelimindex = fileName.lastIndexOf(File.separatorChar);
        }
        if(pathdelimindex>0) {
            return imageFileName.substring(pathdelimindex+1);
        } else {
            return imageFileName;
        }
    }

    public void addChangeListener(ChangeListener listener) {
        if(changeListeners == null) {
            changeListeners = new ArrayList();
        }
        changeListeners.add(listener);
    }

    /**
     * Removing an unknown listener, or removing before any add, changes nothing.
     */
    public void removeChangeListener(ChangeListener listener) {
        if(changeListeners != null) {
            changeListeners.remove(listener);
        }
    }

    public void addActionListener(ActionListener listener) {
        if(actionListeners == null) {
            actionListeners = new ArrayList();
        }
        actionListeners.add(listener);
    }

    public void removeActionListener(ActionListener listener) {
        if(actionListeners!=null) {
            actionListeners.remove(listener);
        }
    }

    public void removeAllActionListeners() {
        if(actionListeners!=null) {
            actionListeners.clear();
        }
    }

    /**
     * Two rows: text radio and text field on row 0; image radio, file name field and select button
     * on row 1. Both fields take the extra width through weightx 1.0.
     */
    private void initLayout() {
        GridBagConstraints gbConstraintsTextRadio = new GridBagConstraints();
        gbConstraintsTextRadio.gridy = 0;
        gbConstraintsTextRadio.gridx = 0;
        gbConstraintsTextRadio.anchor = GridBagConstraints.LINE_START;

        GridBagConstraints gbConstraintsTextField = new GridBagConstraints();
        gbConstraintsTextField.fill = GridBagConstraints.HORIZONTAL;
        gbConstraintsTextField.weightx = 1.0;
        gbConstraintsTextField.gridy = 0;
        gbConstraintsTextField.gridx = 1;

        GridBagConstraints gbConstraintsImageRadio = new GridBagConstraints();
        gbConstraintsImageRadio.gridy = 1;
        gbConstraintsImageRadio.gridx = 0;
        gbConstraintsImageRadio.anchor = GridBagConstraints.LINE_START;
        
        GridBagConstraints gbConstraintsImageFileNameField = new GridBagConstraints();
        gbConstraintsImageFileNameField.fill = GridBagConstraints.HORIZONTAL;
        gbConstraintsImageFileNameField.weightx = 1.0;
        gbConstraintsImageFileNameField.gridy = 1;
        gbConstraintsImageFileNameField.gridx = 1;

        GridBagConstraints gbConstraintsImageSelectButton = new GridBagConstraints();
        gbConstraintsImageSelectButton.gridy = 1;
        gbConstraintsImageSelectButton.gridx = 2;
        // The button spans three rows starting at row 1; only row 1 holds other components.
        gbConstraintsImageSelectButton.gridheight = 3;

        setLayout(new GridBagLayout());
        add(getTextRadioButton(), gbConstraintsTextRadio);
        add(getTextField(), gbConstraintsTextField);
        add(getImageRadioButton(), gbConstraintsImageRadio);
        add(getImageFileNameField(), gbConstraintsImageFileNameField);
        add(getImageSelectButton(), gbConstraintsImageSelectButton);

        // Grouping makes selecting one radio button deselect the other.
        radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(getTextRadioButton());
        radioButtonGroup.add(getImageRadioButton());

        // Applied after all children are added, since applyComponentOrientation sets the
        // orientation of this panel and every component already inside it.
        applyComponentOrientation(PAnnotationUtilities.getComponentOrientation());
    }

    /**
     * Built on first call. The panel itself handles its clicks, its initial selection mirrors
     * isimage, and a MEMBER_OF accessibility relation names this panel as its group.
     */
    public JRadioButton getTextRadioButton() {
        if(textRadioButton == null) {
            textRadioButton = new JRadioButton(PAnnotationUtilities.getMessage("Annotation.stampText"));
            // The mnemonic is the first character of the localized message, so charAt(0) throws if
            // that message is empty.
            textRadioButton.setMnemonic(PAnnotationUtilities.getMessage("Annotation.stampText.mnemonic").charAt(0));
            textRadioButton.addActionListener(this);
            textRadioButton.setSelected(!isImageStamp());

            AccessibleContext aContext = textRadioButton.getAccessibleContext();
            AccessibleRelationSet relSet  = aContext.getAccessibleRelationSet();
            AccessibleRelation grouped = new AccessibleRelation(AccessibleRelation.MEMBER_OF  , this);
            relSet.add(grouped);
         }
        return textRadioButton;
    }

    JTextField getTextField() {
        if(textField == null) {
            textField = new JTextField();
            textField.getAccessibleContext().setAccessibleName(PAnnotationUtilities.getMessage("Annotation.stampText"));
        }
        return textField;
    }

    public JRadioButton getImageRadioButton() {
        if(imageRadioButton == null) {
            imageRadioButton = new JRadioButton(PAnnotationUtilities.getMessage("Annotation.stampImage"));
            imageRadioButton.setMnemonic(PAnnotationUtilities.getMessage("Annotation.stampImage.mnemonic").charAt(0));
            imageRadioButton.addActionListener(this);
            imageRadioButton.setSelected(isImageStamp());

            AccessibleContext aContext = imageRadioButton.getAccessibleContext();
            AccessibleRelationSet relSet  = aContext.getAccessibleRelationSet();
            AccessibleRelation grouped = new AccessibleRelation(AccessibleRelation.MEMBER_OF  , this);
            relSet.add(grouped);
        }
        return imageRadioButton;
    }

    /**
     * Display only: not editable or focusable, filled by setImageStamp and setImageFileName.
     */
    private JTextField getImageFileNameField() {
        if(imageFileNameField == null) {
            imageFileNameField = new JTextField();
            imageFileNameField.setEditable(false);
            imageFileNameField.setFocusable(false);
        }
        return imageFileNameField;
    }

    /**
     * The enabled state comes from isimage only at creation; after that, setImageStamp switches
     * it.
     */
    JButton getImageSelectButton() {
        if (imageSelectButton == null) {
            imageSelectButton = new JButton(PAnnotationUtilities.getMessage("Annotation.ellipsis"));
            imageSelectButton.getAccessibleContext().setAccessibleName(PAnnotationUtilities.getMessage("Annotation.stampImage"));
            if(!isimage) {
                imageSelectButton.setEnabled(false);
            }
            imageSelectButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onSelectImage(); 
                }
            });
        }
        return imageSelectButton;
    }

    /**
     * Opens the selection dialog preloaded with the current bytes, name and size, then reads the
     * result once show returns.
     */
    private void onSelectImage() {
        // find the enclosing frame or dialog to own the image selection dialog
        Container parent;
        // Walks up the container chain until a JFrame or Dialog is found or the top is passed.
        for(parent = getParent(); parent != null && !(parent instanceof JFrame) && !(parent instanceof Dialog);
            parent = parent.getParent());

        if(parent instanceof JFrame) {
            imageSelectDialog = new PImageSelectDialog((JFrame)parent,annotationServices);
        } else {
            imageSelectDialog = new PImageSelectDialog((Dialog)parent,annotationServices);
        }

        imageSelectDialog.setImageData(getImageData());
        imageSelectDialog.setImageFileNameNoValidation(getImageFileName());
        imageSelectDialog.setImageSize(getImageSize());
        imageSelectDialog.show();
        // Order matters: setImageStamp runs first and may copy the text into imageFileName. The
        // text is then cleared, and the dialog's bytes, size and name overwrite what it set.
        // Listeners are told only after every field is final.
        if(imageSelectDialog.isOkPressed()) {
            setImageStamp(true);
            setStampText(null);
            setImageData(imageSelectDialog.getImageData());
            setImageSize(imageSelectDialog.getImageSize());
            setImageFileName(imageSelectDialog.getImageFileName());
            fireChangedEvent();
        }
        // Cleared so a later dispose does not act on a finished dialog.
        imageSelectDialog = null;
    }

    /**
     * One ChangeEvent with this panel as source is shared by every listener, called in order of
     * registration.
     */
    public void fireChangedEvent() {
        if(changeListeners != null) {
            ChangeEvent e = new ChangeEvent(this);
            for(int i = 0; i < changeListeners.size(); i++) {
                ((ChangeListener)changeListeners.get(i)).stateChanged(e);
            }
        }
    }

    public void dispose() {
        if(imageSelectDialog != null) {
            imageSelectDialog.dispose();
        }
    }

    /**
     * Both radio buttons send here, and the mode comes from which button is selected, not from the
     * event source. The event is forwarded only after mode and focus are updated, so action
     * listeners see the new state.
     */
    public void actionPerformed(ActionEvent e) {
        if(getTextRadioButton().isSelected()) {
            setImageStamp(false);
            // Only the active input takes keyboard focus: the text field in text mode, the select
            // button in image mode.
            getTextField().setFocusable(true);
            getImageSelectButton().setFocusable(false);
        } else if(getImageRadioButton().isSelected()) {
            setImageStamp(true);
            getImageSelectButton().setFocusable(true);
            getTextField().setFocusable(false);
        }

        if(actionListeners!=null) {
            for(int i = 0; i< actionListeners.size(); i++) {
                ((ActionListener)actionListeners.get(i)).actionPerformed(e);
            }
        }
    }
}
