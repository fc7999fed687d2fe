package com.ibm.mm.viewer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Panel holding one preference set's controls. Its inner controller routes Apply and Restore
 * clicks to the model.
 */
public abstract class CMBPreferenceSetView extends JPanel {
	private static final String copyright = "Licensed Materials - Property of Example Vendor\n\ufffd Copyright Example Vendor  1998, 2006.  All Rights Reserved.\nUS Government Users Restricted Rights -\nUse, duplication or disclosure restricted by GSA ADP Schedule\nContract with Example Vendor\n";
	private JButton applyButton = null;
	private JButton restoreButton = null;
	protected JPanel buttonPanel = new JPanel();

	/**
	 * Flag used in makeButtonPanel() to indicate that a preference set
	 * component should not contain any buttons.
	 * 
	 * @see #makeButtonPanel(long buttonFlags)
	 */
	public static final long NO_BUTTONS = 0;

	/**
	 * Flag used in makeButtonPanel() to indicate that a preference set
	 * component should contain an Apply button.
	 * 
	 * @see #makeButtonPanel(long buttonFlags)
	 */
	public static final long APPLY_BUTTON = 1;

	/**
	 * Flag used in makeButtonPanel() to indicate that a preference set
	 * component should contain a Restore button.
	 * 
	 * @see #makeButtonPanel(long buttonFlags)
	 */
	public static final long RESTORE_BUTTON = 2;

	/**
	 * Action command used for the Apply button
	 */
	public static final String APPLY_COMMAND = "Apply";

	/**
	 * Action command used for the Restore button
	 */
	public static final String RESTORE_COMMAND = "Restore";

	private PPreferenceSetController controller = null;

	public CMBPreferenceSetView(CMBPreferenceSet model) {
		this(model, NO_BUTTONS);
	}

	public CMBPreferenceSetView(CMBPreferenceSet model, long buttonFlags) {
		// Created before any button is built, because each button registers this controller as its
		// listener.
		controller = new PPreferenceSetController(model, this);
		setLayout(new BorderLayout());
		// With NO_BUTTONS no button panel is added at all, not even an empty one.
		if (buttonFlags != NO_BUTTONS) {
			add(makeButtonPanel(buttonFlags), BorderLayout.LINE_END);
		}
	}

	public void setCenterPanel(JPanel c) {
		add(c, BorderLayout.CENTER);
	}

	/**
	 * Flags are bit masks and may be combined. APPLY_BUTTON | RESTORE_BUTTON (1 | 2 = 3) gives
	 * both, with Restore above Apply in one column. Other bits are ignored.
	 */
	private JPanel makeButtonPanel(long buttonFlags) {
		JPanel result = new JPanel();
		// The leading FlowLayout keeps the button column at its preferred size instead of
		// stretching it to the height of the LINE_END region.
		result.setLayout(new FlowLayout(FlowLayout.LEADING));
		JPanel rightPanel = new JPanel();
		// Zero rows and one column stack the buttons vertically, 5 pixels apart.
		rightPanel.setLayout(new GridLayout(0, 1, 5, 5));
		if ((buttonFlags & RESTORE_BUTTON) != 0) {
			rightPanel.add(getRestoreButton());
		}
		if ((buttonFlags & APPLY_BUTTON) != 0) {
			rightPanel.add(getApplyButton());
		}
		result.add(rightPanel);
		return result;
	}

	private JButton getApplyButton() {
		if (applyButton == null) {
			applyButton = new JButton(PViewerUtilities.getMessage("preference.button.PreferenceSetApply"));
			// The mnemonic is the first character of the localized ".mnemonic" message. An empty
			// message makes charAt(0) throw.
			applyButton.setMnemonic(PViewerUtilities.getMessage("preference.button.PreferenceSetApply" + ".mnemonic")
					.charAt(0));
			applyButton.setActionCommand(APPLY_COMMAND);
			applyButton.addActionListener(controller);
		}
		return applyButton;
	}

	private JButton getRestoreButton() {
		if (restoreButton == null) {
			restoreButton = new JButton(PViewerUtilities.getMessage("preference.button.PreferenceSetRestore"));
			restoreButton.setMnemonic(PViewerUtilities.getMessage("preference.button.PreferenceSetRestore" + ".mnemonic")
					.charAt(0));
			restoreButton.setActionCommand(RESTORE_COMMAND);
			restoreButton.addActionListener(controller);
		}
		return restoreButton;
	}

	/**
	 * Controller class
	 */
	private class PPreferenceSetController implements ActionListener {
		private CMBPreferenceSet model = null;
		private CMBPreferenceSetView view = null;

		PPreferenceSetController(CMBPreferenceSet m, CMBPreferenceSetView v) {
			model = m;
			view = v;
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand() == APPLY_COMMAND) {
				model.applyAction();
				// After the model applies its values, the owning viewer pulls the user preferences
				// from it. This requires the model's viewer field to be set.
				model.viewer.updateUserPreferencesFromPreferenceSet(model);
			} else if (e.getActionCommand() == RESTORE_COMMAND) {
				// Restore only resets the model. The viewer is not told.
				model.restoreDefaultsAction();
			}
		}
	}
}
