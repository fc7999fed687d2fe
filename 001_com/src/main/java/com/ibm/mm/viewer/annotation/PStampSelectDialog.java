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

/**
 * This dialog is used to create a Stamp Annotation.
 * 
 */
class PStampSelectDialog extends JDialog implements CMBAnnotationConstants {
	private static final String copyright =
		"Licensed Materials - Property of Example Vendor" 
		+ "\nSample Document Suite V8 (program number 0000-A00)"
		+ "\n(c ) Copyright Example Vendor.  All Rights Reserved."
		+ "\nRestricted Rights -" 
		+ "\nUse, duplication or disclosure restricted by" 
		+ "\nContract with Example Vendor\n";
	
	/**
	 * Set true only by onOK and reset by onCancel.
	 */
	private boolean stampCreated = false;
	private CMBAnnotationServices annotationServices = null;
	protected CMBPageAnnotation annotation = null;
	/**
	 * Clone taken in setAnnotation before the properties panel is built, so it holds the
	 * annotation's state before any edits.
	 */
	protected CMBPageAnnotation originalAnnotation = null;

	/**
	 * Constructor: creates the PStampSelectDialog instance
	 * 
	 * @param parentFrame -
	 *            Frame
	 * @param annotationServices -
	 *            CMBAnnotationServices - service class
	 */
	public PStampSelectDialog(Frame parentFrame, CMBAnnotationServices annotationServices) {
		super(parentFrame);
		// Modal: setVisible(true) blocks the caller until the dialog is hidden, and then the
		// caller reads isStampCreated and isOkPressed.
		this.setModal(true);
		// Field initialisers have already run at this point, so the buttons and panels exist. The
		// apply-now box is never added, but buildPropertiesPanel still reads it, and it starts
		// unselected.
		initLayout(false);
		this.annotationServices = annotationServices;
	}

	/**
	 * Check if the stamp was created
	 * 
	 * @return boolean
	 */
	boolean isStampCreated() {
		return stampCreated;
	}

	protected Vector annotationHelpListeners = new Vector();

	protected Box centerPanel = Box.createHorizontalBox();

	protected JPanel buttonPanel = new JPanel();
	
	protected Box mainPanel = Box.createVerticalBox();

	protected CMBPropertiesPanel propertiesPanel = null;

	protected JButton okButton = new JButton(
			PAnnotationUtilities.getMessage("PropertiesDialog.ok"));

	protected JButton cancelButton = new JButton(
			PAnnotationUtilities.getMessage("PropertiesDialog.cancel"));

	protected JButton helpButton = new JButton(
			PAnnotationUtilities.getMessage("PropertiesDialog.help"));

	protected JCheckBox applyNowBox = new JCheckBox(
			PAnnotationUtilities.getMessage("PropertiesDialog.applyNow"));

	boolean okPressed = false;
	private ComponentOrientation compOri = null;

	/**
	 * Creates the panels for the dialog
	 * 
	 * @param addApplyNow -
	 *            add the apply now check box flag
	 */
	private void initLayout(boolean addApplyNow) {
		// determine ltr or rtl
		boolean ltr = PAnnotationUtilities.isLeftToRight();
		// if rtl: change the component orientation
		if (ltr == false) {
			okButton
					.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			cancelButton
					.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			helpButton
					.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			applyNowBox
					.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		}
		mainPanel.add(centerPanel);
		Box panel1 = Box.createHorizontalBox();
		if (addApplyNow)
			panel1.add(applyNowBox);
		Box bottomPanel = Box.createVerticalBox();
		bottomPanel.add(panel1);
		buttonPanel = makeButtonPanel();
		bottomPanel.add(buttonPanel);
		Box southPanel = Box.createHorizontalBox();
		southPanel.add(bottomPanel);
		mainPanel.add(southPanel);
		this.getContentPane().add(mainPanel);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOK();
			}
		});
		// Pressing Enter triggers OK.
		this.getRootPane().setDefaultButton(okButton);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});
		// The mnemonic is the first character of the message, so an empty message throws
		// StringIndexOutOfBoundsException.
		helpButton.setMnemonic(PAnnotationUtilities.getMessage(
				"PropertiesDialog.help.mnemonic").charAt(0));
		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onHelp();
			}
		});
		// pack the dialog
		pack();
		// esc function
		AbstractAction EscAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};
		// Escape only hides the dialog without calling onCancel, so stampCreated and okPressed
		// keep their current values.
		this.getRootPane().registerKeyboardAction(EscAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// window listener
		this.addWindowListener(new WindowAdapter() {
			// Closing the window also just hides the dialog, with the same effect on the flags as
			// Escape.
			public void windowClosing(WindowEvent event) {
				Object object = event.getSource();
				if (object == PStampSelectDialog.this) {
					try {
						setVisible(false);
					} catch (Exception E) {
						// n/a
					}
				}
			}
		});
	}

	/**
	 * Creates the button panel with ok, cancel, and help buttons
	 */
	private JPanel makeButtonPanel() {
		JPanel panel = new JPanel();
		// TRAILING puts the buttons on the right in left-to-right layouts and on the left in
		// right-to-left ones.
		panel.setLayout(new FlowLayout(FlowLayout.TRAILING));

		JPanel p2 = new JPanel();
		// One row with any number of columns, giving equal-width buttons with 5-pixel gaps.
		p2.setLayout(new GridLayout(1, 0, 5, 5));
		p2.add(makeOkButton());
		p2.add(makeCancelButton());
		// The help button is added here only if listeners are registered when this panel is built;
		// otherwise addAnnHelpListener adds it when the first listener is registered.
		if (!annotationHelpListeners.isEmpty())
			p2.add(makeHelpButton());
		p2.setComponentOrientation(getCompOri());
		panel.add(p2, BorderLayout.LINE_END);

		panel.setComponentOrientation(getCompOri());
		return panel;
	}

	/**
	 * @return JButton
	 */
	private JButton makeOkButton() {
		return okButton;
	}

	/**
	 * @return JButton
	 */
	private JButton makeCancelButton() {
		return cancelButton;
	}

	/**
	 * @return JButton
	 */
	private JButton makeHelpButton() {
		return helpButton;
	}

	/**
	 * get the correct component orientation
	 * 
	 * @return ComponentOrientation
	 */
	public java.awt.ComponentOrientation getCompOri() {
		// Computed on the first call and then cached.
		if (compOri == null) {
			boolean ltr = PAnnotationUtilities.isLeftToRight();
			compOri = ComponentOrientation.LEFT_TO_RIGHT;
			if (ltr == false)
				compOri = ComponentOrientation.RIGHT_TO_LEFT;
		}
		return compOri;
	}

	/**
	 * Build the properties panel for this dialog
	 */
	public void buildPropertiesPanel() {
		String methodName = "buildPropertiesPanel";
		try {
			JPanel commonPanel = null;
			// build the common properties panel
			centerPanel.removeAll();
			// ask annotation to build its panel...
			commonPanel = annotation.getPropertiesPanel();
			propertiesPanel = annotation.getAnnotationPropertiesPanel();
			annotation.setApplyNow(applyNowBox.isSelected());

			annotation.updateValues(UPDATE_GUI_WITH_ANN);
			commonPanel.revalidate();
			centerPanel.add(commonPanel);
			pack();
		} catch (Exception e) {
			ViewerLogger.logWarning(this, methodName, e.getLocalizedMessage());
			ViewerLogger.logError(this, methodName, e);
			// On any failure the centre shows a no-properties label instead of the annotation's
			// panel.
			centerPanel.add(new JLabel(PAnnotationUtilities
					.getMessage("PropertiesDialog.noProperties")));
		}
	}

	/**
	 * Set the annotation shown in this dialog
	 * 
	 * @param a the annotation
	 */
	public void setAnnotation(CMBPageAnnotation a) {
		annotation = a;
		// save a copy of this annotation
		originalAnnotation = (CMBPageAnnotation) a.clone();
		setTitle(PAnnotationUtilities.getMessage("Stamp.title"));
		getRootPane().setDefaultButton(okButton);
		buildPropertiesPanel();
		// Reset for each new annotation, so a previous OK does not carry over.
		okPressed = false;
	}

	/**
	 * @return CMBPageAnnotation
	 */
	public CMBPageAnnotation getAnnotation() {
		return annotation;
	}

	/**
	 * Insert the stamp annotation
	 */
	protected void onOK() {
		// The flags are set before hiding, so a modal caller sees them as soon as setVisible
		// returns.
		stampCreated = true;
		okPressed = true;
		setVisible(false);
	}

	/**
	 * Cancel the stamp annotation creation
	 */
	protected void onCancel() {
		// Clears both flags and hides the dialog.
		okPressed = false;
		setVisible(false);
		stampCreated = false;
		okPressed = false;
		setVisible(false);
	}

	/**
	 * Launch the viewer help
	 */
	protected void onHelp() {
		fireCMBAnnHelpEvent();
	}

	boolean isOkPressed() {
		return okPressed;
	}

	/**
	 * Show or hide the dialog, updating the component states when it is shown
	 * 
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		// Component states are refreshed only on a hidden-to-visible change. setAnnotation must
		// have been called first. OK and apply-now are enabled only when the annotation can be
		// updated.
		if (!isVisible() && visible) {
			if (propertiesPanel != null)
				propertiesPanel.setComponentStates(true);
			applyNowBox
					.setEnabled(annotation.canUpdate());
			okButton
					.setEnabled(annotation.canUpdate());
		}
		super.setVisible(visible);
		// Focus is requested on every call, including hide.
		if (propertiesPanel != null)
			propertiesPanel.getPanel().requestFocusInWindow();
	}

	void addAnnHelpListener(CMBAnnotationHelpListener listener) {
		annotationHelpListeners.addElement(listener);
		if (helpButton.getParent() == null && okButton.getParent() != null) {
			okButton.getParent().add(helpButton);
			pack();
		}
	}

	void removeAnnHelpListener(CMBAnnotationHelpListener listener) {
		annotationHelpListeners.removeElement(listener);
	}

	/**
	 * Notify all help listeners
	 */
	public void fireCMBAnnHelpEvent() {
		CMBAnnotationHelpEvent annHelpEvent = new CMBAnnotationHelpEvent(this);
		// Listeners are called in registration order on the calling thread.
		for (int i = 0; i < annotationHelpListeners.size(); i++) {
			CMBAnnotationHelpListener listener = (CMBAnnotationHelpListener) annotationHelpListeners
					.elementAt(i);
			listener.onAnnotationHelp(annHelpEvent);
		}
	}

}// PStampSelectDialog
