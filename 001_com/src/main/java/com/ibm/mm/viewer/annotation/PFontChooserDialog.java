/*
 * Shows a modal picker with three lists (font family names, localized style names and sizes) above
 * a preview label. Every selection change rebuilds a Font from the three selections and applies it
 * to the preview label. getChosenFont reads the font back from that label, and okPressed reports
 * whether OK ended the dialog. Both constructors store the names, the size string and the initial
 * font before calling makeLayout, which reads all three and needs a non-null initial font.
 */
package com.ibm.mm.viewer.annotation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The dialog presented to the user to select names, styles and sizes of fonts.
 */
class PFontChooserDialog extends JDialog implements ListSelectionListener,
        CMBAnnotationConstants
{
    private static final String copyright = "Licensed Materials - Property of ExampleCo\n"
            + "ExampleCo DB2 Content Manager Enterprise Edition V8 (program number 5724-B19)\n"
            + "(c ) Copyright ExampleCo Corp.  1998, 2004.  All Rights Reserved.\n"
            + "US Government Users Restricted Rights -\n"
            + "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
            + "Contract with ExampleCo Corporation\n";

    /** Number of rows to display in each list at once */
    public static final int VISIBLE_ROW_COUNT = 5;

    /** Label for the name of the font */
    private JLabel fontLabel;

    /** Label for the size of the font */
    private JLabel sizeLabel;

    /** Label for the style of the font */
    private JLabel styleLabel;

    /** The list of fonts */
    private JList fonts;

    /** The list of sizes */
    private JList sizes;

    /** The list of styles */
    private JList styles;

    /** The name of each font */
    private String[] envfontNames = null;

    /**
     * Comma-separated list of sizes, split in makeLayout into one list entry per token; for
     * example "8,10,12" gives the entries "8", "10" and "12". It only has an effect if set before
     * makeLayout runs.
     */
    private String sizesString = null;

    /** Allowable Java font styles */
    private String[] styleStrings = { "plain", "bold", "italic", "bolditalic" };

    /** The current font */
    private Font currentFont = null;

    /**
     * Holds the working font: valueChanged sets it and getChosenFont returns it, so it, not
     * currentFont, is the dialog's result.
     */
    private JLabel previewLabel;

    /** The ok button */
    private JButton ok;

    /** The cancel button */
    private JButton cancel;

    /** A flag to determine if the user clicked "OK" or not */
    private boolean okPressed = false;

    /**
     * The constructor
     */
    public PFontChooserDialog(Frame parentFrame, Font initFont)
    {
        super(parentFrame);

        // Lists the family names installed in the local graphics environment, so the font list
        // shows only fonts this machine can render.
        GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String fontNames[] = gEnv.getAvailableFontFamilyNames();

        setEnvfontNames(fontNames);

        currentFont = initFont;
        // The sizes come from a localized message here, while the other constructor takes them
        // from the caller.
        setSizesString(PAnnotationUtilities.getMessage("Font.sizesArray"));

        makeLayout();
        pack();

    }

    /**
     * The caller supplies the font names and the size string instead of the installed families and
     * the message, and the dialog is centred on the parent frame.
     */
    public PFontChooserDialog(Frame parentFrame, Font initFont, String[] fontNames, String sizesString)
    {
        super(parentFrame);
        currentFont = initFont;
        setSizesString(sizesString);
        setEnvfontNames(fontNames);
        makeLayout();
        pack();
        setLocationRelativeTo(parentFrame);
    }

    /**
     * A convenience method used to create the layout of the dialog
     */
    private void makeLayout()
    {
        // Drives the component orientation and also the order of the lists, the side the labels
        // sit on and the order of the buttons.
        boolean ltr = PAnnotationUtilities.isLeftToRight();
        ComponentOrientation compOri = ComponentOrientation.LEFT_TO_RIGHT;
        if (!ltr)
            compOri = ComponentOrientation.RIGHT_TO_LEFT;

        // Set dialog title and make layout

        setTitle(PAnnotationUtilities.getMessage("Font.title"));

        // Modal, so showing the dialog blocks the caller until OK, Cancel, Escape or the close box
        // hides it.
        setModal(true);
        setVisible(false);
        getContentPane().setLayout(new BorderLayout());
        Box topPanel = new Box(BoxLayout.X_AXIS);

        JPanel fontPanel = new JPanel(new BorderLayout(5, 5));
        JPanel sizePanel = new JPanel(new BorderLayout(5, 5));
        JPanel stylePanel = new JPanel(new BorderLayout(5, 5));
        JPanel buttonsPanel = new JPanel(new GridLayout(1, 0, 5, 5));

        // Labels
        fontLabel = new JLabel(PAnnotationUtilities.getMessage("Font.fontNames"), SwingConstants.LEADING);

        fontLabel.setDisplayedMnemonic(PAnnotationUtilities.getMessage("Font.fontNames.mnemonic")
                .charAt(0));
        JPanel fPanel = new JPanel();

        fPanel.setLayout(new BorderLayout());
        fontLabel.setComponentOrientation(compOri);

        styleLabel = new JLabel(PAnnotationUtilities.getMessage("Font.styles"), SwingConstants.LEADING);

        styleLabel.setDisplayedMnemonic(PAnnotationUtilities.getMessage("Font.styles.mnemonic")
                .charAt(0));

        JPanel stPanel = new JPanel();

        stPanel.setLayout(new BorderLayout());
        styleLabel.setComponentOrientation(compOri);

        sizeLabel = new JLabel(PAnnotationUtilities.getMessage("Font.sizes"), SwingConstants.LEADING);

        sizeLabel.setDisplayedMnemonic(PAnnotationUtilities.getMessage("Font.sizes.mnemonic")
                .charAt(0));

        JPanel siPanel = new JPanel();

        siPanel.setLayout(new BorderLayout());
        sizeLabel.setComponentOrientation(compOri);

        // Places each label at the reading start of its panel: west for left-to-right, east for
        // right-to-left.
        if (ltr)
        {
            fPanel.add(fontLabel, BorderLayout.WEST);
            stPanel.add(styleLabel, BorderLayout.WEST);

            siPanel.add(sizeLabel, BorderLayout.WEST);
        }
        else
        {
            fPanel.add(fontLabel, BorderLayout.EAST);
            stPanel.add(styleLabel, BorderLayout.EAST);

            siPanel.add(sizeLabel, BorderLayout.EAST);
        }

        fontPanel.add(fPanel, BorderLayout.NORTH);
        stylePanel.add(stPanel, BorderLayout.NORTH);
        sizePanel.add(siPanel, BorderLayout.NORTH);

        // Scroll panes
        fonts = new JList(envfontNames);
        fonts.setVisibleRowCount(VISIBLE_ROW_COUNT);
        fonts.setCellRenderer(new FontNameCellRenderer());
        // Tries the initial font's family first, then "Arial", then the first entry, so the list
        // ends with a selection whenever it has entries. The true argument scrolls the chosen
        // entry into view.
        fonts.setSelectedValue(currentFont.getFamily(), true);
        if (fonts.isSelectionEmpty())
        {
            fonts.setSelectedValue("Arial", true);
        }
        if (fonts.isSelectionEmpty())
        {
            fonts.setSelectedIndex(0);
        }
        // The listener is added only after the initial selection is made, so setting up the list
        // does not call valueChanged, which reads the sizes and styles lists not yet built.
        fonts.addListSelectionListener(this);
        fontLabel.setLabelFor(fonts);
        // Splits the size string on commas; each token becomes a list entry as the raw string, and
        // spaces are not trimmed.
        StringTokenizer tok = new StringTokenizer(sizesString, ",");
        Vector sizeVector = new Vector();
        while (tok.hasMoreTokens())
        {
            sizeVector.addElement(tok.nextToken());
        }
        sizes = new JList(sizeVector);
        // Matches by string, so a 12-point font selects the entry "12". If the size is not in the
        // list, nothing is selected, and valueChanged later falls back to the first size.
        sizes.setSelectedValue(new Integer(currentFont.getSize()).toString(), true);
        sizes.setCellRenderer(new FontCellRenderer());
        sizes.setVisibleRowCount(VISIBLE_ROW_COUNT);
        sizes.addListSelectionListener(this);
        sizeLabel.setLabelFor(sizes);

        // The displayed style names are localized, but valueChanged maps them to Java style words
        // by position only.
        String styleArray = PAnnotationUtilities.getMessage("Font.stylesArray");
        StringTokenizer styleTok = new StringTokenizer(styleArray, ",");
        Vector styleVector = new Vector();

        while (styleTok.hasMoreTokens())
        {
            styleVector.addElement(styleTok.nextToken());
        }

        styles = new JList(styleVector);
        // Font style constants double as list indexes: PLAIN 0, BOLD 1, ITALIC 2, and BOLD|ITALIC
        // 3, which selects the fourth entry and matches "bolditalic" in styleStrings.
        styles.setSelectedIndex(currentFont.getStyle());
        styles.setCellRenderer(new FontCellRenderer());
        styles.setVisibleRowCount(VISIBLE_ROW_COUNT);
        styles.addListSelectionListener(this);
        styleLabel.setLabelFor(styles);
        fonts.setComponentOrientation(compOri);
        styles.setComponentOrientation(compOri);
        sizes.setComponentOrientation(compOri);

        // Scroll panes to lists
        JScrollPane fontScroll = new JScrollPane(fonts);

        fontPanel.add(fontScroll, BorderLayout.CENTER);

        JScrollPane sizeScroll = new JScrollPane(sizes);

        sizePanel.add(sizeScroll, BorderLayout.CENTER);

        JScrollPane styleScroll = new JScrollPane(styles);

        stylePanel.add(styleScroll, BorderLayout.CENTER);
        fontScroll.setComponentOrientation(compOri);
        sizeScroll.setComponentOrientation(compOri);
        styleScroll.setComponentOrientation(compOri);

        // Right-to-left reverses the column order, so the font list ends up at the right edge and
        // sizes at the left.
        if (ltr)
        {

            // Add all panels to top panel

            topPanel.add(fontPanel);
            topPanel.add(Box.createHorizontalStrut(10));
            topPanel.add(stylePanel);
            topPanel.add(Box.createHorizontalStrut(10));
            topPanel.add(sizePanel);
        }
        else
        {
            topPanel.add(sizePanel);
            topPanel.add(Box.createHorizontalStrut(10));
            topPanel.add(stylePanel);
            topPanel.add(Box.createHorizontalStrut(10));
            topPanel.add(fontPanel);

        }
        topPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Add top panel to dialog

        getContentPane().add(BorderLayout.NORTH, topPanel);

        // Preview label
        previewLabel = new JLabel(PAnnotationUtilities.getMessage("Font.sample"));
        // Starts the preview with the initial font, so OK pressed without any change returns the
        // initial font unchanged.
        previewLabel.setFont(currentFont);
        previewLabel.setComponentOrientation(compOri);

        previewLabel.setHorizontalAlignment(JLabel.CENTER);

        JPanel previewPanel = new JPanel();
        // Puts the preview title at the reading start for the current orientation.
        int titleJustification = ltr ? TitledBorder.LEFT : TitledBorder.RIGHT;
        previewPanel.setBorder(PAnnotationUtilities.getTitledBorder(PAnnotationUtilities
                .getMessage("Font.preview"), titleJustification, TitledBorder.TOP));

        previewPanel.setLayout(new BorderLayout());
        previewPanel.add(BorderLayout.CENTER, previewLabel);
        previewLabel.setLabelFor(previewPanel);

        // Ok button
        ok = new JButton(PAnnotationUtilities.getMessage("Font.okButtonLabel"));

        // Only the first character of the mnemonic message is used.
        ok.setMnemonic(PAnnotationUtilities.getMessage("Font.okButtonMnemonic").charAt(0));

        // Cancel button
        cancel = new JButton(PAnnotationUtilities.getMessage("Font.cancelButtonLabel"));

        // Add listeners to buttons

        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The flag is set before hiding, because hiding ends the modal wait and the caller
                // reads the flag right after.
                okPressed = true;
                setVisible(false);
            }
        });

        // Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(ok);

        cancel.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                okPressed = false;
                setVisible(false);
            }
        });
        // Escape only hides the dialog; okPressed keeps whatever value it already had.
        AbstractAction EscAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        };
        getRootPane().registerKeyboardAction(EscAction,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Button order is mirrored for right-to-left so OK stays on the reading-start side of
        // Cancel.
        if (ltr)
        {
            buttonsPanel.add(ok);
            buttonsPanel.add(cancel);
        }
        else
        {
            buttonsPanel.add(cancel);
            buttonsPanel.add(ok);
        }

        // Preview occupies the center
        getContentPane().add(BorderLayout.CENTER, previewPanel);

        // Ok and cancel buttons at the south
        JPanel buttonsbox = new JPanel(new BorderLayout());
        buttonsbox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // LINE_END keeps the button group at the trailing edge for either orientation.
        buttonsbox.add(buttonsPanel, BorderLayout.LINE_END);
        getContentPane().add(BorderLayout.SOUTH, buttonsbox);

        // Set dialog size
        getRootPane().setPreferredSize(new Dimension(500, 300));
        // Closing the window hides the dialog without disposing it and, like Escape, leaves
        // okPressed unchanged.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent event)
            {
                Object object = event.getSource();
                if (object == PFontChooserDialog.this)
                {
                    try
                    {
                        setVisible(false);
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
        });

    }

    /**
     * A change in list selection has occurred
     */
    public void valueChanged(ListSelectionEvent e)
    {
        // Fills any empty selection with a default before reading the lists. Selecting inside this
        // listener calls valueChanged again, and that nested call finds every list selected.
        if (sizes.isSelectionEmpty())
        {
            sizes.setSelectedIndex(0);
        }
        if (fonts.isSelectionEmpty())
        {
            fonts.setSelectedValue("Arial", true);
        }
        if (fonts.isSelectionEmpty())
        {
            fonts.setSelectedIndex(0);
        }
        if (styles.isSelectionEmpty())
        {
            styles.setSelectedIndex(0);
        }
        // Relies on the style list having no more than four entries, in the order plain, bold,
        // italic, bolditalic.
        String styleString = styleStrings[styles.getSelectedIndex()];
        // Builds a Font.decode spec of name, style and size joined by hyphens; for example Arial,
        // the second style and "12" give "Arial-bold-12".
        String decodeString = fonts.getSelectedValue() + "-" + styleString + "-"
                + sizes.getSelectedValue();

        // The decoded font becomes both the current font and the preview font, so the preview
        // always shows the last selection.
        currentFont = Font.decode(decodeString);
        previewLabel.setFont(currentFont);
    }

    /**
     * Get the chosen font from the dialog This is called when the dialog is dismissed.
     * 
     * @return The font that the user selected
     */
    public Font getChosenFont()
    {
        // Returns the preview label's font, which the dialog keeps updated whether it ends with OK
        // or Cancel; callers check okPressed to tell the two apart.
        return previewLabel.getFont();
    }

    /** Did the user click ok? */
    public boolean okPressed()
    {
        return okPressed;
    }

    /**
     * Custom cell renderer for the font names
     */
    protected class FontNameCellRenderer extends JLabel implements ListCellRenderer
    {

        /** Empty constructor */
        public FontNameCellRenderer()
        {
        }

        /**
         * Return the component that has been configured to display the name of the font
         */
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean hasFocus)
        {
            // One renderer instance paints every cell, so each call resets its opacity, text,
            // colours and border rather than relying on the previous cell.
            setOpaque(true);
            setText((String) value);
            if (isSelected)
            {
                setBackground(SystemColor.textHighlight);
                setForeground(SystemColor.textHighlightText);
            }
            else
            {

                setBackground(SystemColor.text);
                setForeground(SystemColor.textText);
            }

            LineBorder line = new LineBorder(SystemColor.textHighlightText, 1);

            // Focused cells get a 1-pixel line border and others a 1-pixel empty border, so text
            // does not shift when focus moves.
            EmptyBorder empty = new EmptyBorder(1, 1, 1, 1);

            if (hasFocus)
            {
                setBorder(line);
            }
            else
            {
                setBorder(empty);
            }
            // Orientation is set on each call, following the current left-to-right setting.
            if (PAnnotationUtilities.isLeftToRight())
                setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
            else
                setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
            return this;
        }// getListCellRendererComponent

    }

    /**
     * Custom cell renderer for the style and size lists
     */
    protected class FontCellRenderer extends JLabel implements ListCellRenderer
    {
        /** Empty constructor */
        public FontCellRenderer()
        {

        }

        /**
         * Return the renderer. This is called once for each cell in the list
         */
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean hasFocus)
        {
            // Same per-cell reset as the font name renderer, used for both the style and size
            // lists.
            setOpaque(true);
            setText((String) value);
            if (isSelected)
            {
                setBackground(SystemColor.textHighlight);
                setForeground(SystemColor.textHighlightText);
            }
            else
            {
                setBackground(SystemColor.text);
                setForeground(SystemColor.textText);
            }
            LineBorder line = new LineBorder(SystemColor.textHighlightText, 1);

            EmptyBorder empty = new EmptyBorder(1, 1, 1, 1);

            if (hasFocus)
            {
                setBorder(line);
            }
            else
            {
                setBorder(empty);
            }

            if (PAnnotationUtilities.isLeftToRight())
                setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
            else
                setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
            return this;

        }// getListCellRendererComponent

    }

    String[] getEnvfontNames()
    {
        return envfontNames;
    }

    String getSizesString()
    {
        return sizesString;
    }

    /**
     * Only affects the dialog before makeLayout builds the font list; setting it later does not
     * rebuild the list.
     */
    void setEnvfontNames(String[] newEnvfontNames)
    {

        envfontNames = newEnvfontNames;
    }

    /**
     * Like the font names, read once by makeLayout; later changes leave the size list as it is.
     */
    void setSizesString(String newSizesString)
    {
        sizesString = newSizesString;
    }

}
