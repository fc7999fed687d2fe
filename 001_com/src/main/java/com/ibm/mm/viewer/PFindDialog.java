package com.ibm.mm.viewer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * This class provides the dialog window in which the user provides the string
 * to be found
 * 
 */

class PFindDialog
		extends JDialog {


	// Copyright statement for this class
	private final static String copyright = "Licensed Materials - Property of Example Corp\n\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved.\nUS Government Users Restricted Rights -\nUse, duplication or disclosure restricted by GSA ADP Schedule\nContract with Example Corporation\n";

	/**
	 * This instance field contains the main Viewer for the application
	 */
	private CMBGenericDocViewer viewer = null;

	// /////////////////////////////////////////////////////////////////////////
	// Dialog controls
	private JTextField searchTextField;

	private JCheckBox matchCaseCheckbox;

	JRadioButton upRadioButton;

	JRadioButton downRadioButton;

	JButton findButton;

	// //////////////////////////////////////////////////////////////////////

	/**
	 * This is the constructor that instantiates the instance object of the
	 * PFindDialog class.
	 * 
	 * @param ownerIn
	 *            frame the find dialog is "attached to"
	 * @param viewerIn
	 *            the main Viewer for the application
	 */
	public PFindDialog(Frame ownerIn, CMBGenericDocViewer viewerIn) {
		// Modeless (last argument false), so the viewer stays usable while the dialog is open.
		super(ownerIn,
				  PViewerUtilities.getMessage(PViewerUtilities
				   .getMessage("findDialog.title")),
				  false);

		this.viewer = viewerIn;

		// Closing only hides the dialog, so one instance keeps its search text and options between
		// uses.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		makeControls();
		addEventHandlers();
		pack();
		// Called after pack() so the final size is known when centering over the viewer.
		setLocationRelativeTo(viewer);
	}

	/**
	 * This method displays the text string provided, in the Search For text
	 * field.
	 * 
	 * @param textIn
	 *            the text string to be displayed
	 */
	public void setSearchText(String textIn) {
		// textIn must not be null, because its length is read. The whole text is selected so that
		// typing replaces it.
		searchTextField.setText(textIn);
		findButton.setEnabled(textIn.length() > 0);
		searchTextField.setSelectionStart(0);
		searchTextField.setSelectionEnd(textIn.length());
	}

	/**
	 * This method generates the Find dialog window.
	 */
	private void makeControls() {
		JPanel centerPanel = makeCenterPanel();
		JPanel buttonPanel = makeButtonPanel();

		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(centerPanel, BorderLayout.NORTH);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * This method generates the panel containing the search, case-sensitivity
	 * and direction controls.
	 * 
	 * @return the panel containing the search, case-sensitivity and direction
	 *         controls
	 */
	private JPanel makeCenterPanel() {
		JPanel searchPanel = makeSearchPanel();
		JCheckBox matchCaseCheckbox = makeMatchCaseCheckbox();
		JPanel directionPanel = makeDirectionPanel();

		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(searchPanel, BorderLayout.CENTER);

		JPanel subcenterPanel = new JPanel();
		subcenterPanel.add(matchCaseCheckbox);
		subcenterPanel.add(directionPanel);

		centerPanel.add(subcenterPanel, BorderLayout.SOUTH);

		return centerPanel;
	}

	/**
	 * This method generates the panel containing the Find and Close buttons.
	 * 
	 * @return the panel containing the Find and Close buttons
	 */
	private JPanel makeButtonPanel() {
		this.findButton = makeFindButton();
		JButton closeButton = makeCloseButton();

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(findButton);
		buttonPanel.add(closeButton);

		return buttonPanel;
	}

	/**
	 * This method generates the panel containing the Search For control.
	 * 
	 * @return the panel containing the Search For control
	 */
	private JPanel makeSearchPanel() {
		JLabel searchLabel = new JLabel(PViewerUtilities
		 .getMessage("findDialog.searchFor"));

		JPanel searchPanel = new JPanel(new BorderLayout(5, 5));
		searchPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		this.searchTextField = new JTextField(25);

		searchPanel.add(searchLabel, BorderLayout.BEFORE_LINE_BEGINS);
		searchPanel.add(searchTextField, BorderLayout.CENTER);

		// The mnemonic is the first character of the localized message.
		searchLabel
		 .setDisplayedMnemonic(PViewerUtilities.getMessage(
		  "findDialog.searchFor.mnemonic").charAt(0));
		searchLabel.setLabelFor(searchTextField);

		return searchPanel;
	}

	/**
	 * This method generates the Match Case check box.
	 * 
	 * @return the Match Case check box
	 */
	private JCheckBox makeMatchCaseCheckbox() {
		this.matchCaseCheckbox = new JCheckBox(PViewerUtilities
		 .getMessage("findDialog.matchCase"));
		matchCaseCheckbox
		 .setMnemonic(PViewerUtilities.getMessage("findDialog.matchCase.mnemonic")
		  .charAt(0));
		return matchCaseCheckbox;
	}

	/**
	 * This method generates the search Direction radio buttons.
	 * 
	 * @return the search Direction radio buttons
	 */
	private JPanel makeDirectionPanel() {
		this.upRadioButton = new JRadioButton(PViewerUtilities
		 .getMessage("findDialog.up"));
		upRadioButton
		 .setMnemonic(PViewerUtilities.getMessage("findDialog.up.mnemonic")
		  .charAt(0));

		this.downRadioButton = new JRadioButton(PViewerUtilities
		 .getMessage("findDialog.down"));
		downRadioButton
		 .setMnemonic(PViewerUtilities.getMessage("findDialog.down.mnemonic")
		  .charAt(0));

		ButtonGroup directionButtonGroup = new ButtonGroup();
		directionButtonGroup.add(upRadioButton);
		directionButtonGroup.add(downRadioButton);
		// Down is the default direction; the ButtonGroup keeps exactly one of Up and Down
		// selected.
		this.downRadioButton.setSelected(true);

		JPanel directionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0,
				0));
		directionPanel.setBorder(new TitledBorder(PViewerUtilities
		 .getMessage("findDialog.direction")));
		directionPanel.add(upRadioButton);
		directionPanel.add(downRadioButton);

		return directionPanel;
	}

	/**
	 * This method creates the Find button.
	 * 
	 * @return the Find button
	 */
	private JButton makeFindButton() {
		JButton findButton = new JButton(PViewerUtilities
		 .getMessage("findDialog.find"));

		findButton.addActionListener(new ActionListener() {


			@Override
			public void actionPerformed(ActionEvent event) {

				find();
			}
		});
		// Starts disabled; the key listener added in addEventHandlers enables it once the field
		// holds text.
		findButton.setEnabled(false);

		return findButton;
	}

	/**
	 * This method creates the Close button.
	 * 
	 * @return the Close button
	 */
	private JButton makeCloseButton() {
		JButton closeButton = new JButton(PViewerUtilities
		 .getMessage("findDialog.close"));

		closeButton.addActionListener(new ActionListener() {


			@Override
			public void actionPerformed(ActionEvent event) {

				close();
			}
		});

		return closeButton;
	}

	/**
	 * This method handles events that occur within the dialog window.
	 */
	private void addEventHandlers() {
		AbstractAction EscAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		};

		// Bind the keyStroke and action
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().getInputMap().get(ks);
		// WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever control has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks,
				"escape");
		getRootPane().getActionMap().put("escape", EscAction);

		// Set the Search For field to activate the Find button when
		// there is text present
		searchTextField.addKeyListener(new KeyAdapter() {


			@Override
			public void keyReleased(KeyEvent e) {
				// Checked on key release, when the field already reflects the keystroke, so
				// deleting the last character disables Find again.
				if (searchTextField.getText().length() > 0) {
					findButton.setEnabled(true);
				} else {
					findButton.setEnabled(false);
				}
			}
		});

		// Define the find button as the action button if the Enter key
		// is pressed.
		getRootPane().setDefaultButton(findButton);
	}

	/**
	 * This method calls the Viewer find() method to find the string requested.
	 */
	private void find() {
		// The last argument is true when searching upward; false from the viewer means no match,
		// which shows the message below.
		boolean found = viewer.find(this.searchTextField.getText(),
				this.matchCaseCheckbox.isSelected(),
				this.upRadioButton.isSelected());
		if (!found) {
			// The message is parented to this dialog and names the searched text.
			JOptionPane.showMessageDialog(
					this,
					PViewerUtilities.getMessage(
							"findDialog.stringNotFound",
							new String[]{this.searchTextField.getText()}),
							PViewerUtilities.getMessage("findDialog.title"),
							JOptionPane.ERROR_MESSAGE, null);
		}
	}

	/**
	 * This method closes the dialog window.
	 */
	private void close() {
		setVisible(false);
	}

	/**
	 * This method displays the dialog window.
	 */
	public void show() {
		super.show();
		// Focus and selection follow super.show() because a component can only take focus once
		// displayed. Selecting everything lets new typing replace the previous search.
		this.searchTextField.requestFocus();
		this.searchTextField.selectAll();
	}
}
