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

/**
 * Modal editor for one stamp's properties. The values live on a private CMBStampAnnotation:
 * editStampObject copies a stamp into it, the properties panel edits it, and updateStampObject
 * copies it back. Callers should check isOkPressed before copying back.
 */
class PEditStampDialog
    extends JDialog
    implements CMBAnnotationConstants
{

    private static final String copyright = "Licensed Materials - Property of ExampleCo\n"
                                            + "ExampleCo DB2 Content Manager Enterprise Edition V8 (program number 5724-B19)\n"
                                            + "(c ) Copyright ExampleCo Corp.  1998, 2004.  All Rights Reserved.\n"
                                            + "US Government Users Restricted Rights -\n"
                                            + "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
                                            + "Contract with ExampleCo Corporation\n";

    /**
     * Holds CMBAnnotationHelpListener objects. The Help button is created only if this list is
     * non-empty when the layout is first built.
     */
    protected ArrayList helpListeners = new ArrayList();

    protected JButton cancelButton;

    private JPanel buttonPanel;

    protected Box centerPanel = Box.createHorizontalBox();

    private ComponentOrientation compOri = null;

    protected JButton helpButton;

    protected Box mainPanel = Box.createVerticalBox();

    private boolean initialized;

    protected JButton okButton;

    /**
     * Only onOK sets this true, and only after the image file check passes. Cancel, Escape and
     * closing the window set it false.
     */
    boolean okPressed = false;

    private CMBStampAnnotation dummyAnnotation = new CMBStampAnnotation();

    protected CMBPropertiesPanel propertiesPanel = null;

    /**
     * Constructor to specify the invoking panel (which is converted to its JDialog ancestor) and
     * the annotation services used by the dummy stamp annotation.
     */
    public PEditStampDialog(JPanel invokingPanel, CMBAnnotationServices annotationServices)
    {
        // The owner has to be found before super() runs, so the lookup is a static helper.
        // invokingPanel must be non-null and have a JDialog among its ancestors.
        super(getParentDialog(invokingPanel));

        setTitle(PAnnotationUtilities.getMessage("EditStamp.title"));
        setModal(true);

        // This is done once per dialog, and every edit reuses the same dummy annotation and its
        // set.
        dummyAnnotation.setAnnotationSet(new CMBAnnotationSet(annotationServices, null, null, 0));
    }

    /**
     * Update the selected stamp object with the fields from the dialog.
     * 
     */
    public void updateStampObject(StampObject stampObject)
    {
        stampObject.updateValuesFromAnnotation(dummyAnnotation);
    }

    /**
     * Load the dialog with the fields from the selected stamp object.
     * 
     * These are defined as the property fields on the dummyAnnotation object.
     * 
     */
    public void editStampObject(StampObject stampObject)
    {
        stampObject.updateAnnotation(dummyAnnotation);
    }

    /**
     * Override show() so that the layout gets created, depending on the language
     */
    @Override
    public void show()
    {
        // The layout is built on the first show only. Help listeners added after that get no Help
        // button, because the button panel is cached.
        if (!initialized)
        {
            initLayout();
        }
        super.show();
    }

    /**
     * Given the invoking panel, get its parent dialog
     */
    private static JDialog getParentDialog(JPanel invokingPanel)
    {
        JDialog parentDialog = null;
        Component parentPanel = (Component) invokingPanel;

        // Precondition: a JDialog must exist up the parent chain, because the loop ends only when
        // one is found.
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

    /**
     * When the user selects the help button, then the Help button listeners are fired.
     */
    private void fireCMBAnnHelpEvent()
    {
        // All listeners share one event object and are called in the order they were added.
        CMBAnnotationHelpEvent annHelpEvent = new CMBAnnotationHelpEvent(this);
        for (int i = 0; i < helpListeners.size(); i++)
        {
            CMBAnnotationHelpListener listener = (CMBAnnotationHelpListener) helpListeners.get(i);
            listener.onAnnotationHelp(annHelpEvent);
        }
    }

    /**
     * Create the dialog's GUI.
     */
    private void initLayout()
    {

        // This must run before assembly because it fills centerPanel, which is added to mainPanel
        // next.
        makePropertiesPanel(); // create the center panel.

        // Now layout the dialog
        mainPanel.add(centerPanel);

        // Place the spacer between the center panel and the button panel
        // The button panel will be on the outside, the spacer panel on the
        // inside.
        Box spacerPanel = Box.createHorizontalBox();

        Box bottomPanel = Box.createVerticalBox();
        bottomPanel.add(spacerPanel);
        bottomPanel.add(makeButtonPanel());

        Box southPanel = Box.createHorizontalBox();
        southPanel.add(bottomPanel);

        mainPanel.add(southPanel);

        getContentPane().add(mainPanel);

        getRootPane().setDefaultButton(okButton);

        pack();

        setLocationRelativeTo(getOwner()); // get the display to appear
        // in the middle

        AbstractAction EscAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                onCancel();
            }
        };
        // Escape acts like Cancel and resets okPressed.
        getRootPane().registerKeyboardAction(EscAction,
                                             KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                             JComponent.WHEN_IN_FOCUSED_WINDOW);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent event)
            {
                Object object = event.getSource();
                if (object == PEditStampDialog.this)
                {
                    try
                    {
                        onCancel();
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
        });

        // This is applied last so it reaches every component added above.
        applyComponentOrientation(PAnnotationUtilities.getComponentOrientation());

        initialized = true;
    }

    /**
     * Check to see if the user pressed "OK" in the dialog.
     */
    public boolean isOkPressed()
    {
        return okPressed;
    }

    /**
     * Make the button panel, which consists of the OK button, the Cancel button and, if there are
     * help listeners, the Help button.
     */
    private JPanel makeButtonPanel()
    {
        if (buttonPanel == null)
        {
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));

            JPanel okCancelPanel = new JPanel();
            okCancelPanel.setLayout(new GridLayout(1, 0, 5, 5));
            okCancelPanel.add(makeOkButton());
            okCancelPanel.add(makeCancelButton());
            // This check runs once. Because buttonPanel is cached, later listener changes never
            // add or remove the Help button.
            if (!helpListeners.isEmpty())
            {
                okCancelPanel.add(makeHelpButton());
            }

            okCancelPanel.setComponentOrientation(PAnnotationUtilities.getComponentOrientation());
            buttonPanel.add(okCancelPanel, BorderLayout.LINE_END);

            buttonPanel.setComponentOrientation(PAnnotationUtilities.getComponentOrientation());
        }

        return buttonPanel;
    }

    /**
     * Make and initialize the Cancel button.
     */
    private JButton makeCancelButton()
    {
        if (cancelButton == null)
        {
            cancelButton = new JButton(PAnnotationUtilities.getMessage("EditStamp.cancelButton"));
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

    /**
     * Make and initialize the help button.
     */
    private JButton makeHelpButton()
    {
        if (helpButton == null)
        {
            helpButton = new JButton(PAnnotationUtilities.getMessage("EditStamp.helpButton"));
            // The mnemonic is the first character of the localized string, so that message must
            // not be empty.
            helpButton.setMnemonic(PAnnotationUtilities.getMessage("EditStamp.helpButton.mnemonic").charAt(0));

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

    /**
     * Make and initialize the OK button.
     */
    private JButton makeOkButton()
    {
        if (okButton == null)
        {
            okButton = new JButton(PAnnotationUtilities.getMessage("EditStamp.okButton"));

            okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onOK();
                }
            });

            // Set this as the default button.
            getRootPane().setDefaultButton(okButton);
        }
        return okButton;
    }

    /**
     * Create and populate the Properties panel. This is the same Properties panel which CMBStampAnnotation uses.
     */
    private void makePropertiesPanel()
    {
        String methodName = "makePropertiesPanel";
        try
        {
            JPanel commonPanel = null;
            // The panel is cleared first so repeated calls do not stack panels.
            centerPanel.removeAll();

            propertiesPanel = dummyAnnotation.getAnnotationPropertiesPanel();

            commonPanel = propertiesPanel.getInteriorPanel();

            // Issue the update event for the dummy annotation
            dummyAnnotation.updateValues(UPDATE_GUI_WITH_ANN);

            commonPanel.revalidate();

            centerPanel.add(commonPanel);
            pack();
        }
        catch (Exception e)
        {
            ViewerLogger.logWarning(this, methodName, e.getLocalizedMessage());
            ViewerLogger.logError(this, methodName, e);
            // On any failure the center shows a placeholder label instead of properties, and the
            // dialog still opens.
            centerPanel.add(new JLabel(PAnnotationUtilities.getMessage("PropertiesDialog.noProperties")));
        }
    }

    /**
     * When the user selects the Cancel button
     */
    private void onCancel()
    {
        okPressed = false;
        setVisible(false);
    }

    /**
     * When the user selects the help button, fire off the help event.
     */
    private void onHelp()
    {
        fireCMBAnnHelpEvent();
    }

    /**
     * When the user selects the OK button, check the image file; if it is valid, close the dialog
     * and update the annotation values.
     */
    private void onOK()
    {
        // If the check fails, the dialog stays open and okPressed is unchanged.
        if (dummyAnnotation.isValidImageFile(this))
        {
            // okPressed is set before hiding so a caller reading isOkPressed after the modal show
            // returns sees true.
            okPressed = true;
            setVisible(false);
            dummyAnnotation.updateValues(UPDATE_ANN_WITH_GUI);
        }
    }

    public void removeHelpListener(CMBAnnotationHelpListener listener)
    {
        helpListeners.remove(listener);
    }

    /**
     * Override the dispose() method. This is needed because we need to dispose() of any
     * CMBPropertiesPanel which is being held.
     */
    @Override
    public void dispose()
    {
        // Dispose of any stored CMBPropertiesPanel
        if (propertiesPanel != null)
        {
            // propertiesPanel is null if the layout was never built. It is released before the
            // dialog itself.
            propertiesPanel.dispose();
        }
        super.dispose();
    }
}
