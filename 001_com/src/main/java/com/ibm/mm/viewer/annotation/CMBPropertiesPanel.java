/*
 * Builds the Swing panel shown in an annotation's properties dialog from a list of label-key and
 * value-type pairs, making one row per supported type (color, font, integer range, text-or-image,
 * string, boolean) next to reset and set-defaults buttons. Each row builder first has the
 * annotation load its current value into the new editor (UPDATE_GUI_WITH_ANN), registers that
 * editor with the annotation under the same key, and wires listeners that route edits through
 * onPropertyChange, which pushes them into the annotation only while its apply-now flag is set.
 * Editors are gathered in the components vector and caption-like widgets in labels, so
 * setComponentStates can enable or disable all of them together and dispose can release editors
 * and any open chooser dialog. Every row and the button column are laid out in mirrored order for
 * right-to-left locales. The constructor builds the rows first and only then attaches the button
 * listeners.
 */
package com.ibm.mm.viewer.annotation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *
 * CMBPropertiesPanel contains the panel displayed in the properties dialog for
 * a CMBPageAnnotation.
 */
public class CMBPropertiesPanel implements CMBAnnotationConstants {

    private static final String copyright =
        "Licensed Materials - Property of Example Corp\n" + "Example Content Manager Enterprise Edition V8 (program number 5724-B19)\n"
            + "(c ) Copyright Example Corp.  1998, 2004.  All Rights Reserved.\n"
            + "US Government Users Restricted Rights -\n" + "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
            + "Contract with Example Corporation\n";

     /**
     * The annotation this panel describes.
     */
    private CMBPageAnnotation annotation;

    /**
     * propertiesPanel is the top-level container handed out by getPanel; outerPanel holds only the
     * etched-bordered property rows, is returned by getInteriorPanel, and is the component whose
     * window becomes the color dialog's parent.
     */
    private final JPanel propertiesPanel = new JPanel();
    private final JPanel outerPanel = new JPanel();

    private final JButton resetButton = new JButton(PAnnotationUtilities.getMessage("Annotation.reset"));
    private final JButton setDefaultsButton = new JButton(PAnnotationUtilities.getMessage("Annotation.setDefaults"));

    /**
     * Caption widgets of each row; createPropertiesPanel gives them all the preferred size of the
     * widest one, and setComponentStates enables or disables them along with the editors.
     */
    private Vector labels = new Vector();
    /**
     * Both default to left-to-right and are replaced in createPropertiesPanel before any row is
     * built, because every builder reads them to choose its layout order.
     */
    private boolean ltrOrientation = true;
    private ComponentOrientation orient = ComponentOrientation.LEFT_TO_RIGHT;

    // is true if the user has the privilege to update the annotation,
    // false otherwise
    private boolean updatePrivilege = true;

    /**
     * Each holds a chooser dialog only while that dialog is showing (both are set back to null
     * after show returns), so dispose closes only a dialog that is still open.
     */
    PFontChooserDialog fcd;
    JDialog ccd;

    /**
     * Every editable component the panel creates, starting with the two buttons, so
     * setComponentStates can toggle them all and dispose can find the text-or-image editors.
     */
    private Vector components = new Vector();

    /**
     * The buttons go into components before any row is built, so they come first in the
     * enable/disable pass.
     */
    public CMBPropertiesPanel(CMBPageAnnotation annotation, Vector propList) {
        this.annotation = annotation;
        components.addElement(resetButton);
        components.addElement(setDefaultsButton);
        createPropertiesPanel(propList);
        addActionListeners();
    }

    /**
     * Turns propList into rows, sizes the labels uniformly, and assembles the rows and the button
     * column into propertiesPanel; it must run before any listener on the two buttons is used.
     */
    void createPropertiesPanel(Vector propList) {

	// Propertylist for AnnotationType
	// vector consists of String(LabelKey),Object
	// (in case of integer objType is an Integer array {min, max})
	// Text entry boxes also get added as components
	// Buttons are special cases handled elsewhere

      ltrOrientation = PAnnotationUtilities.isLeftToRight();
      if (!ltrOrientation)
         orient = ComponentOrientation.RIGHT_TO_LEFT;

      propertiesPanel.setComponentOrientation(orient);
      resetButton.setComponentOrientation(orient);
      setDefaultsButton.setComponentOrientation(orient);

      Box mainPanel = Box.createHorizontalBox();
      Box borderedPanel = Box.createVerticalBox();
      JPanel buttonsPanel = new JPanel(new BorderLayout());
      outerPanel.setBorder(BorderFactory.createEtchedBorder());
      // Pixel gap used both between rows and between the row column and the button column.
      int ht = 4;
      JComponent box = null;
            int propSize = propList.size();
            // Each pass consumes two elements, since i is advanced again inside the body: the key
            // at i and the type object after it. For [keyA, a Color, keyB, Integer[]{1, 10}] this
            // builds a color row for keyA and an integer field limited to 1..10 for keyB. A list
            // of odd length makes elementAt throw ArrayIndexOutOfBoundsException on the last key.
            for (int i = 0; i < propSize; i++) {

                String label = (String) propList.elementAt(i);
                Object objType = propList.elementAt(++i);
                box = null;
                // Only the runtime type of the value picks the builder; the value itself is
                // ignored, except for Integer[], whose first two elements become the field's
                // minimum and maximum.
                if (objType instanceof Color) {
                    box = buildColor(label);
                }
                else if (objType instanceof Font) {
                    box = buildFont(label);
                }
                else if (objType instanceof Integer[]) {
                  Integer[] newInteger = (Integer[])objType;
                    box = buildInteger(label, newInteger[0].intValue(), newInteger[1].intValue());
                }
                else if (objType instanceof PTextOrImagePropertiesEditor) {
                    box = buildTextOrImage(label);
                }
                else if (objType instanceof String) {
                    box = buildString(label);
                }
                else if (objType instanceof Boolean) {
                    box = buildBoolean(label);
                }
                else if (objType instanceof JButton) {
                }

                // Types that match no branch, and JButton, leave box null, so no row or spacer is
                // added for them.
                if (box != null) {
                    borderedPanel.add(box);
                    borderedPanel.add(Box.createVerticalStrut(ht));
                }

            }

     // Finds the label with the widest preferred width and keeps its whole Dimension, so the next
     // loop gives every label that width and that label's height. With labels 60 and 90 pixels
     // wide, both end up 90 wide, lining the editors up in one column.
     Dimension labelSize = new Dimension(0,0);
     int count = labels.size();
     for (int i = 0; i < count; i++) {
         JComponent l = (JComponent) labels.elementAt(i);
         if( labelSize.width < l.getPreferredSize().getWidth())
           labelSize = l.getPreferredSize();
     }

    for (int i = 0; i < count; i++) {
         JComponent l = (JComponent) labels.elementAt(i);
         l.setPreferredSize(labelSize);
    }
            outerPanel.add(borderedPanel);

            // Add the reset button
            resetButton.setMnemonic(PAnnotationUtilities.getMessage("Annotation.reset.mnemonic").charAt(0));
            // A 2-row grid with 5-pixel gaps stacks reset above set-defaults; putting it in NORTH
            // keeps the buttons at their natural height at the top of the column instead of
            // stretching them.
            final JPanel buttonsSubpanel = new JPanel(new GridLayout(2, 1, 5, 5));
            buttonsSubpanel.add(resetButton);
            buttonsPanel.add(buttonsSubpanel, BorderLayout.NORTH);

            setDefaultsButton.setMnemonic(PAnnotationUtilities.getMessage("Annotation.setDefaults.mnemonic").charAt(0));
            buttonsSubpanel.add(setDefaultsButton);

            // Right-to-left locales place the button column first, so it sits on the left and the
            // rows on the right.
            if (ltrOrientation)
            {
               mainPanel.add(outerPanel);
               mainPanel.add(Box.createHorizontalStrut(ht));
               mainPanel.add(buttonsPanel);
            }
            else
            {
               mainPanel.add(buttonsPanel);
               mainPanel.add(Box.createHorizontalStrut(ht));
               mainPanel.add(outerPanel);
            }

            propertiesPanel.add(mainPanel);
    }

    /** Adds the action listeners to the buttons. */
    public void addActionListeners() {

        // Calling addActionListeners more than once adds another listener each time, so each click
        // would run the handler once per call.
        resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onReset();
            }
        });

        setDefaultsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onSetDefaults();
            }
        });

    }

    /**
     * Gets the JPanel which describes the properties for this rubberband.
     * 
     * @return The JPanel which describes the properties for this rubberband.
     */
    public JPanel getPanel() {
        return propertiesPanel;
    }

    /**
     * Sets the CMBPageAnnotation for this panel.
     * 
     * @param pageAnnotation
     *            The CMBPageAnnotation for this panel.
     */
    public void setAnnotation(CMBPageAnnotation pageAnnotation) {
        annotation = pageAnnotation;
    }

    /**
     * Gets the annotation for this panel.
     * 
     * @return The CMBPageAnnotation for this panel.
     */
    public CMBPageAnnotation getAnnotation() {
        return annotation;
    }

    /**
     * Handles the operation for resetting the annotation to the values prior to
     * the changes made using the properties dialog.
     */
    public void onReset() {
        // Refills the editors using the UPDATE_GUI_WITH_DEFAULTS mode; when apply-now is on, the
        // editors are then copied back into the annotation so the restored values take effect at
        // once, in that order.
        annotation.updateValues(UPDATE_GUI_WITH_DEFAULTS);
        if (annotation.getApplyNow())
            annotation.updateValues(UPDATE_ANN_WITH_GUI);
    }

    /**
     * Handles the operation for setting the properties back to default values.
     */
    public void onSetDefaults() {
        // Passes the editors' current values with UPDATE_DEFAULTS_WITH_GUI, then fires the
        // annotation's properties-change event so its listeners hear about the new defaults.
        annotation.updateValues(UPDATE_DEFAULTS_WITH_GUI);
        annotation.firePropertiesChangeEvent();
    }

    /**
     * Used to check if any changes have to be propagated now due to this
     * property change
     */
    void onPropertyChange(String property, JComponent c) {
        // When apply-now is off nothing is sent, and the edit stays only in the component c.
        if (annotation.getApplyNow())
            annotation.handlePropertyChange(property, c, UPDATE_ANN_WITH_GUI);
    }

    /**
     * Builds a row of caption, a read-only swatch field and an ellipsis button that opens a modal
     * color chooser. The color lives in the swatch's background, which is what the chooser starts
     * from and what is reported on OK.
     */
    Box buildColor(final String label) {
        Box colorBox = new Box(BoxLayout.X_AXIS);
        JLabel colorLabel = new JLabel(PAnnotationUtilities.getMessage(label), SwingConstants.LEADING);
        // The message for key + ".mnemonic" must be non-empty, or charAt(0) throws; the same holds
        // in every builder.
        colorLabel.setDisplayedMnemonic(PAnnotationUtilities.getMessage(label + ".mnemonic").charAt(0));
        labels.addElement(colorLabel);

        // Create a component such as label or field for displaying the color
        final PColorField colorText = new PColorField(3);

        // Not editable, so the only way to change the swatch is the chooser button.
        colorText.setEditable(false);
        colorText.validate();
        // Loads the annotation's current color into the swatch before the row is shown.
        annotation.handlePropertyChange(label, colorText, UPDATE_GUI_WITH_ANN);

        JButton colorButton = new JButton(PAnnotationUtilities.getMessage("Annotation.ellipsis"));
        colorButton.getAccessibleContext().setAccessibleName(PAnnotationUtilities.getMessage(label));
        components.addElement(colorButton);
        colorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                final JColorChooser colorChooser = new JColorChooser(colorText.getBackground());
                ActionListener okListener = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        Color newColor = colorChooser.getColor();
                        // Only a non-null chosen color updates the swatch and is reported to
                        // onPropertyChange.
                        if (newColor != null) {
                            colorText.setBackground(newColor);
                            onPropertyChange(label, colorText);
                        }
                    }
                };
                // windowForComponent returns null when outerPanel is not yet inside a window, and
                // the dialog is then created without an owner.
                Window w = SwingUtilities.windowForComponent(outerPanel);
                // An empty JPanel replaces the chooser's default preview area.
                colorChooser.setPreviewPanel(new JPanel());
                // Modal, with a null cancel listener: cancelling closes the dialog and leaves the
                // swatch and the annotation unchanged.
                ccd = JColorChooser.createDialog(w, PAnnotationUtilities.getMessage("PropertiesDialog.chooseColor"), true,
                        colorChooser, okListener, null);
                // show blocks until the modal dialog closes, so ccd is non-null only while it is
                // on screen.
                ccd.show();
                ccd = null;
            }
        });

        // The caption's mnemonic moves focus to the ellipsis button, because the swatch field
        // cannot be edited.
        colorLabel.setLabelFor(colorButton);
        colorLabel.setComponentOrientation(orient);
        colorText.setComponentOrientation(orient);
        colorButton.setComponentOrientation(orient);
        colorBox.setComponentOrientation(orient);
        if (ltrOrientation) {
            colorBox.add(colorLabel);
            colorBox.add(Box.createHorizontalStrut(2));
            colorBox.add(colorText);
            colorBox.add(colorButton);
            colorBox.add(Box.createHorizontalGlue());
        }
        else
        {
            colorBox.add(Box.createHorizontalGlue());
            colorBox.add(colorButton);
            colorBox.add(colorText);
            colorBox.add(Box.createHorizontalStrut(2));
            colorBox.add(colorLabel);
        }

        // Registers the swatch under this key so the annotation can read or refresh it later.
        annotation.addPropertyComponent(label, colorText);

        return colorBox;
    }

    /**
     * Builds the text-or-image editor from the annotation set's services and uses the editor
     * itself as the row. Its text field and image-select button are tracked as components, while
     * its two radio buttons are put in labels, so they take part in the label width equalization
     * and are enabled and disabled with the captions.
     */
    PTextOrImagePropertiesEditor buildTextOrImage(final String label) {
       final PTextOrImagePropertiesEditor textOrImageEditor = new PTextOrImagePropertiesEditor(annotation.getAnnotationSet()
             .getAnnotationServices());
       textOrImageEditor.addChangeListener(new ChangeListener() {
          public void stateChanged(ChangeEvent e) {
             onPropertyChange(label, textOrImageEditor);
          }
       });

       components.add(textOrImageEditor);
       components.add(textOrImageEditor.getTextField());
       components.add(textOrImageEditor.getImageSelectButton());
       labels.add(textOrImageEditor.getTextRadioButton());
       labels.add(textOrImageEditor.getImageRadioButton());

       annotation.handlePropertyChange(label, textOrImageEditor, UPDATE_GUI_WITH_ANN);
       annotation.addPropertyComponent(label, textOrImageEditor);
       return textOrImageEditor;
    }

    /**
     * Builds a two-line font row: caption, font name and ellipsis button on the first line, style
     * and size on the second. The value itself is carried by a hidden label's font, which is what
     * the annotation reads and writes.
     */
    Box buildFont(final String label) {

        Box fontBox = Box.createVerticalBox();
        Box fontNameBox = Box.createHorizontalBox();
        Box fontAttrBox = Box.createHorizontalBox();

        JLabel fontPropertyLabel = new JLabel(PAnnotationUtilities.getMessage(label), SwingConstants.LEADING);
        fontPropertyLabel.setDisplayedMnemonic(PAnnotationUtilities.getMessage(label + ".mnemonic").charAt(0));
        labels.addElement(fontPropertyLabel);

        JButton fontButton = new JButton(PAnnotationUtilities.getMessage("Annotation.ellipsis"));
        fontButton.getAccessibleContext().setAccessibleName(PAnnotationUtilities.getMessage(label));
        components.addElement(fontButton);

        fontPropertyLabel.setLabelFor(fontButton);

        // hidden label that carries the font value for the annotation
        final JLabel fontComp = new JLabel();
        fontComp.setVisible(false);

        // The display labels start from the annotation's own font; the hidden carrier is filled
        // separately when the annotation loads it.
        Font currentFont = annotation.getFont();
        final JLabel fontName = new FontNameLabel(currentFont.getName());
        
        final JLabel fontStyle = new JLabel(getFontStyle(currentFont));
        fontStyle.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        final JLabel fontSize = new JLabel(""+currentFont.getSize());
        fontSize.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        components.addElement(fontName);
        components.addElement(fontStyle);
        components.addElement(fontSize);
        // Reads every property change on fontComp as a new Font and copies its name, style and
        // size into the three visible labels, so a font set on fontComp from outside this row,
        // such as through the annotation, is shown too.
        fontComp.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                Font newFont = (Font) event.getNewValue();
                fontName.setText(newFont.getName());
                fontStyle.setText(getFontStyle(newFont));
                fontSize.setText(""+newFont.getSize());
            }
        });
        
        annotation.handlePropertyChange(label, fontComp, UPDATE_GUI_WITH_ANN);

        fontButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The chooser opens on fontComp's font, which holds the pending choice.
                // getParentFrame returns null when no JFrame encloses the panel.
                fcd = new PFontChooserDialog(getParentFrame(), fontComp.getFont());
                fcd.show();
                // Only OK applies the choice. The labels are updated here directly as well as by
                // fontComp's listener, then the change is reported.
                if (fcd.okPressed())
                {
                    Font chosenFont = fcd.getChosenFont();
                    fontComp.setFont(chosenFont);
                    fontName.setText(chosenFont.getName());
                    fontStyle.setText(getFontStyle(chosenFont));
                    fontSize.setText(""+chosenFont.getSize());

                    onPropertyChange(label, fontComp);
                }
                fcd = null;
            }
        });

        fontPropertyLabel.setComponentOrientation(orient);
        fontName.setComponentOrientation(orient);
        fontButton.setComponentOrientation(orient);
        fontStyle.setComponentOrientation(orient);
        fontSize.setComponentOrientation(orient);
        fontBox.setComponentOrientation(orient);


            if (ltrOrientation) {
                fontNameBox.add(fontPropertyLabel);
                fontNameBox.add(Box.createHorizontalGlue());
                fontNameBox.add(fontName);
                fontNameBox.add(fontButton);
                fontNameBox.add(Box.createHorizontalGlue());
                fontAttrBox.add(Box.createHorizontalGlue());
                fontAttrBox.add(fontStyle);
                fontAttrBox.add(fontSize);
                fontAttrBox.add(Box.createHorizontalGlue());
            }
            else
            {

                fontNameBox.add(Box.createHorizontalGlue());
                fontNameBox.add(fontButton);
                fontNameBox.add(fontName);
                fontNameBox.add(Box.createHorizontalGlue());
                fontNameBox.add(fontPropertyLabel);
                fontAttrBox.add(Box.createHorizontalGlue());
                fontAttrBox.add(fontSize);
                fontAttrBox.add(fontStyle);
                fontAttrBox.add(Box.createHorizontalGlue());
            }
            fontBox.add(fontNameBox);
            fontBox.add(fontAttrBox);

            annotation.addPropertyComponent(label, fontComp);

        return fontBox;
    }

    /**
     * Fixes the label's preferred width so the row does not resize when a font with a longer or
     * shorter name is chosen. The width is the pixel width of the widest installed family name,
     * measured with this label's own font, plus the border's left inset counted twice: for a
     * widest name of 180 pixels and an inset of 2, that is 184.
     */
    class FontNameLabel extends JLabel {
        FontNameLabel(String initialText) {
            super(initialText, SwingConstants.TRAILING);
            setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
            int longestFontNameLength = 0;
            String [] fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            for (int i=0;i<fontNames.length;i++) {
                longestFontNameLength = Math.max(longestFontNameLength, getFontMetrics(getFont()).stringWidth(fontNames[i]));
            }
            int preferredWidth = longestFontNameLength + getBorder().getBorderInsets(this).left + getBorder().getBorderInsets(this).left;
            setPreferredSize(new Dimension(preferredWidth,getPreferredSize().height));
        }
    }
    
    /**
     * A text field whose preferred width is always 150 pixels whatever its content; the height
     * still comes from JTextField.
     */
    class StringField extends JTextField {
        final static int MAX_FIELD_WIDTH = 150;
        
        public StringField() {
            super();
        }
        
        public Dimension getPreferredSize() {
            return new Dimension(MAX_FIELD_WIDTH, super.getPreferredSize().height);                    
        }
    }
    
    /**
     * Builds a caption and numeric field bounded by min and max. Both Enter and focus loss report
     * the value, so a number typed and then tabbed away from still reaches the annotation; when
     * both happen, onPropertyChange runs twice with the same value.
     */
    Box buildInteger(final String label, final int min, final int max) {
        Box intBox = new Box(BoxLayout.X_AXIS);
        JLabel intLabel = new JLabel(PAnnotationUtilities.getMessage(label), SwingConstants.LEADING);
        intLabel.setDisplayedMnemonic(PAnnotationUtilities.getMessage(label + ".mnemonic").charAt(0));
        labels.addElement(intLabel);

        final PNumericField intField = new PNumericField();

        intField.setMinValue(min);
        intField.setMaxValue(max);
        annotation.handlePropertyChange(label, intField, UPDATE_GUI_WITH_ANN);

        components.addElement(intField);
        intField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onPropertyChange(label, intField);
            }
        });

        intField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                onPropertyChange(label, intField);
            }
        });

        intLabel.setLabelFor(intField);
        intLabel.setComponentOrientation(orient);
        intField.setComponentOrientation(orient);
        intBox.setComponentOrientation(orient);
        if (ltrOrientation) {
            intBox.add(intLabel);
            intBox.add(intField);
            intBox.add(Box.createHorizontalGlue());
        }
        else
        {
            // In right-to-left order the field comes before its caption, and the glue still goes
            // at the end of the box.
            intBox.add(intField);
            intBox.add(intLabel);
            intBox.add(Box.createHorizontalGlue());
        }

        annotation.addPropertyComponent(label, intField);

        return intBox;
    }

    
    /**
     * Builds a caption and a fixed-width text field. Only the action event (Enter) reports edits
     * here; unlike the integer field, losing focus sends nothing.
     */
    Box buildString(final String label) {
        Box stringBox = new Box(BoxLayout.X_AXIS);
        JLabel stringLabel = new JLabel(PAnnotationUtilities.getMessage(label), SwingConstants.LEADING);
        stringLabel.setDisplayedMnemonic(PAnnotationUtilities.getMessage(label + ".mnemonic").charAt(0));
        labels.addElement(stringLabel);

        JTextField stringText = new StringField();
        annotation.handlePropertyChange(label, stringText, UPDATE_GUI_WITH_ANN);

        components.addElement(stringText);
        stringText.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onPropertyChange(label, stringText);
            }
        });

        stringLabel.setLabelFor(stringText);
        stringLabel.setComponentOrientation(orient);
        stringText.setComponentOrientation(orient);
        stringBox.setComponentOrientation(orient);
        if (ltrOrientation) {
            stringBox.add(stringLabel);
            stringBox.add(stringText);
            stringBox.add(Box.createHorizontalGlue());
        } else {
            stringBox.add(Box.createHorizontalGlue());
            stringBox.add(stringText);
            stringBox.add(stringLabel);
        }

        annotation.addPropertyComponent(label, stringText);

        return stringBox;
    }

    /**
     * Builds a single check box that carries its own text and mnemonic. It goes into components
     * but not labels, so it is not part of the label width equalization.
     */
    Box buildBoolean(final String label) {

        Box boolBox = new Box(BoxLayout.X_AXIS);

        final JCheckBox boolCheck = new JCheckBox(PAnnotationUtilities.getMessage(label));
        boolCheck.setMnemonic(PAnnotationUtilities.getMessage(label + ".mnemonic").charAt(0));

        annotation.handlePropertyChange(label, boolCheck, UPDATE_GUI_WITH_ANN);

        components.addElement(boolCheck);
        boolCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {

                onPropertyChange(label, boolCheck);
            }
        });

        boolCheck.setComponentOrientation(orient);
        boolBox.setComponentOrientation(orient);

        if (ltrOrientation) {
            boolBox.add(boolCheck);
            boolBox.add(Box.createHorizontalGlue());
        } else {
            boolBox.add(Box.createHorizontalGlue());
            boolBox.add(boolCheck);
        }

        annotation.addPropertyComponent(label, boolCheck);

        return boolBox;
    }

    /**
     * Picks one of four message keys from the bold and italic flags; for example, a font that is
     * bold but not italic gives the Font.bold message.
     */
    private String getFontStyle(Font font) {
        String style;
        if (font.isBold()) {
            style = (font.isItalic()) ? PAnnotationUtilities.getMessage("Font.bolditalic") : PAnnotationUtilities
                    .getMessage("Font.bold");
        } else {
            style = (font.isItalic()) ? PAnnotationUtilities.getMessage("Font.italic") : PAnnotationUtilities
                    .getMessage("Font.plain");
        }
        return style;
    }

    private int getMaxFontNameLength() {
        int maxFontNameLength = 0;
        return maxFontNameLength;
    }
    
    private int getMaxFontStyleLength() {
        return PAnnotationUtilities.getMessage("Font.bolditalic").length();
    }

    /**
     * Walks up the container chain from propertiesPanel and stops at the first JFrame.
     */
    private JFrame getParentFrame() {
        Container c = propertiesPanel.getParent();
        while (c != null) {
            if (c instanceof JFrame)
                return (JFrame)c;
            c = c.getParent();
        }
        return null;
    }
    
    /**
     * Stores the privilege flag for hasUpdatePrivilege, then sets the enabled state of every
     * tracked component, the two buttons included, and of every caption to that flag.
     */
    void setComponentStates(boolean updatePrivilege)
    {
        this.updatePrivilege = updatePrivilege;
        int size = components.size();
        for(int i=0;i<size;i++)
        {
           Component c = (Component)components.elementAt(i);
           c.setEnabled(updatePrivilege);
        }

        int labelsSize = labels.size();
        for(int j=0;j<labelsSize;j++)
        {
           Component c = (Component)labels.elementAt(j);
           c.setEnabled(updatePrivilege);
        }

        // This runs after the loops. For a stamp annotation it sets the set-defaults button from
        // the image-file check and the privilege, replacing the state the loop gave it.
        if (annotation instanceof CMBStampAnnotation) {
            ((CMBStampAnnotation) annotation).setComponentStates(updatePrivilege);
            if (!((CMBStampAnnotation) annotation).isValidImageFile(propertiesPanel, false)) {
                setDefaultsButton.setEnabled(false);
            }
            else {
                setDefaultsButton.setEnabled(updatePrivilege);
            }
        }
    }

    /**
     * Returns the bordered container of property rows, without the button column.
     */
    public JPanel getInteriorPanel() {
        return outerPanel;
    }

    /**
     * Of the tracked components, only text-or-image editors have a dispose step. A font or color
     * chooser is closed only if it is still showing, since fcd and ccd are cleared once their show
     * call returns.
     */
    public void dispose() {
        if (components != null) {
            for (int i = 0; i < components.size(); i++) {
                JComponent component = (JComponent) components.get(i);
                if (component instanceof PTextOrImagePropertiesEditor) {
                    PTextOrImagePropertiesEditor editor = (PTextOrImagePropertiesEditor) component;
                    editor.dispose();
                }
            }
        }
        if (fcd != null) {
            fcd.dispose();
        }

        if (ccd != null) {
            ccd.dispose();
        }
    }
    
    /**
     * True until setComponentStates is called with false.
     */
    boolean hasUpdatePrivilege() {
        return updatePrivilege;
    }
}
