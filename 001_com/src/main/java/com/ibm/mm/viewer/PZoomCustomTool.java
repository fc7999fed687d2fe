package com.ibm.mm.viewer;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Editable zoom box for the document viewer. It sends picked or typed zoom values to the viewer
 * and rewrites its own text from the viewer's scale after each change.
 */
class PZoomCustomTool extends JPanel {
	/************************************************************
	 *  Instance variables
	 ***********************************************************/
	private CMBGenericDocViewer gdv;

	private JComboBox zoomCustomComboBox = new JComboBox() {
		public Dimension getPreferredSize() {
			// add 10 pixels to preferred size of JComboBox
			Dimension dimension = super.getPreferredSize();
			dimension.width += 10;
			return dimension;
		}
	};

	private JTextField editTextField;
	private boolean didFit;

	/************************************************************
	 *  Class constructor
	 ***********************************************************/
	public PZoomCustomTool(CMBGenericDocViewer gdv) {
		super(new GridBagLayout());

		//***** save the container document viewer
		this.gdv = gdv;

		//***** setup the JCombo box
		zoomCustomComboBox.setEditable(true);
		// Starts disabled; updateText enables it only while the viewer has a selected document.
		zoomCustomComboBox.setEnabled(false);
		// populateList is called only here, so the max-scale filter uses whatever model is
		// selected when the tool is built.
		populateList();
		/*
		 * add the zoom custom combo box to the panel
		 */
		this.add(zoomCustomComboBox);

		//***** setup the event listeners

		/*
		 * Add the text field listeners
		 */
		if (zoomCustomComboBox.getComponentCount() == 3) {
			// The editor's text field is taken as the third child only when there are exactly
			// three. Otherwise editTextField stays null and no focus or arrow-key handling is
			// attached.
			editTextField =
				(JTextField) zoomCustomComboBox.getComponent(2);
			editTextField.addFocusListener(
				new ZoomCustomFocusListener());
			editTextField.addKeyListener(new ZoomCustomKeyListener());

			this.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					// pass focus to the text field when the panel is
					// selected
					editTextField.requestFocus();
				}
			});
		}

		/*
		 * Add the combo box listeners
		 */
		zoomCustomComboBox.addItemListener(new ZoomCustomItemListener());
		// Enter in the editor fires this action, and a pick from the list fires the item listener.
		// Both end in processText.
		zoomCustomComboBox.getEditor().addActionListener(
			new ZoomCustomActionListener());

		/*
		 * Add the container document viewer listeners
		 */
		gdv.addDocStateChangedListener(new ZoomCustomDocStateChangedListener());
		gdv.addDocSelectedListener(new ZoomCustomDocSelectedListener());
		gdv.addDocClosedListener(new ZoomCustomDocClosedListener());
	}

	/************************************************************
	 *  Helper method
	 ***********************************************************/
	
	private void populateList() {
		/*
		 * populate zoom combo box from list stored in properties file
		 */
		String options =
			PViewerUtilities.getMessage("DocumentViewer.ZoomCustomOptions");

		// Options are comma-separated. StringTokenizer skips empty tokens, so ",," adds nothing.
		StringTokenizer tok = new StringTokenizer(options, ",");
		DefaultComboBoxModel comboBoxModel = (DefaultComboBoxModel)zoomCustomComboBox.getModel();
		comboBoxModel.removeAllElements();

		while (tok.hasMoreTokens()) {
			String option = tok.nextToken();
			boolean isPercentageOption =
				option.endsWith(
					PViewerUtilities.getMessage(
						"DocumentViewer.ZoomPercentageSymbol"));
			if (isPercentageOption) {
				// check for max scale
				String numberString =
					option.substring(0, option.length() - 1);
				// Drops one trailing character, so the percentage symbol is taken to be one
				// character long. For example, "150%" gives 1.5. Text before it that is not an
				// integer throws NumberFormatException out of the constructor.
				double scaleValueOfOption =
					(new Integer(numberString.trim()).intValue()) / 100.0;
				// Only page models limit options by the page's max scale. Any other model gets
				// every option.
				if (gdv.getSelectedModel() instanceof PPageModel) {
					PPageModel model =
						(PPageModel) gdv.getSelectedModel();
					CMBPage page =
						model.getPage(model.getCurrentPageNumber());
					// only add the option if the image viewer can render
					// that big
					if (page.getMaxScale() >= scaleValueOfOption)
						comboBoxModel.addElement(option);
				}

				else {
					comboBoxModel.addElement(option);
				}
			} else {
				comboBoxModel.addElement(option);
			}

		}

		// init the combo box model
		zoomCustomComboBox.getEditor().setItem("");
	}


	/************************************************************
	 *  Event listeners
	 ***********************************************************/

	/**************************************************************
	 *	The processText method uses the combo box or the edit text
	 *  value to initiate the document viewer to carry out the zoom action
	 *
	 *  *************************************************************/

	private class ZoomCustomDocStateChangedListener
		implements CMBGenericDocStateChangedListener {
		/**
		 * A document state change, selection or close all refresh the editor text from the viewer.
		 */
		public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt) {
			updateText();
		}
	}

	private class ZoomCustomDocSelectedListener
		implements CMBGenericDocSelectedListener {
		public void genericDocSelected(CMBGenericDocSelectedEvent evt) {
			updateText();
		}
	}

	private class ZoomCustomDocClosedListener
		implements CMBGenericDocClosedListener {
		public void genericDocClosed(CMBGenericDocClosedEvent evt) {
			updateText();
		}
	}

	private class ZoomCustomFocusListener implements FocusListener {
		public void focusGained(FocusEvent e) {
			// Selecting all text on focus lets typing replace the shown value.
			zoomCustomComboBox.getEditor().selectAll();
		}

		public void focusLost(FocusEvent e) {
			// Leaving the editor commits whatever was typed.
			processText();
		}
	}

	private class ZoomCustomItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			processText();
		}
	}

	private class ZoomCustomActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			processText();
		}
	}

	private class ZoomCustomKeyListener extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			//*****process the arrow key events
			if (e.getModifiers() == 0) {
				if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
					Container c = getFocusCycleRootAncestor();
					c
						.getFocusTraversalPolicy()
						.getComponentAfter(c, editTextField)
						.requestFocus();
				} else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
					Container c = getFocusCycleRootAncestor();
					c
						.getFocusTraversalPolicy()
						.getComponentBefore(c, editTextField)
						.requestFocus();
				}
			}
		}
	}

	/************************************************************
	 *  process the text after user has pressed <enter> or
	 *  change has occured with combo box
	 ***********************************************************/
	private void processText() {
		/*
		 * When focus is lost on the combo box editor this method is triggered by both itemStateChanged
		 * event and focusLost event. To stop the process from finishing twice, a flag called 'didFit'
		 * is set when fit values (e.g. fit in window, fit height) is done. The process does not need 
		 * to finish if 'didFit' is true. Instead updateText method is called instead to update the 
		 * combo box text with the new zoom factor.
		 */
		 
		 /*
		  * note: after a fit option and once the zoom factor changes the fit value will be irrelevant.
		  * deactivation of 'didFit' is done after finishing updateText.
		  */
		
		if (didFit) {
			// The call right after a fit is consumed whatever its source, so a fit label is never
			// parsed as a number.
			updateText();
			didFit = false;
			return;
		}

		try {
			String option = (String) zoomCustomComboBox.getEditor().getItem();
			// Special treatment for fit in window, fit height, fit width
			// and actual size
			if (option.equals(
				PViewerUtilities.getMessage("DocumentViewer.FitHeight"))) {
				gdv.fitHeight();
				didFit = true;
			} else if (
				option.equals(
					PViewerUtilities.getMessage("DocumentViewer.FitWidth"))) {
				gdv.fitWidth();
				didFit = true;
			} else if (
				option.equals(
					PViewerUtilities.getMessage("DocumentViewer.FitInWindow"))) {
				gdv.fitInWindow();
				didFit = true;
			} else if (
				option.equals(
					PViewerUtilities.getMessage("DocumentViewer.ActualSize"))) {
				gdv.fitActualSize();
				didFit = true;
			} else {

				// remove the percentage symbol from number entered
				String numberString;
				if (option.endsWith(
					PViewerUtilities.getMessage(
						"DocumentViewer.ZoomPercentageSymbol")))
					numberString = option.substring(0, option.length() - 1);
				else
					numberString = option;

				// What remains must be a whole number. "150%" or "150" gives scale 1.5, while
				// "12.5" throws and is swallowed by the empty catch.
				int newscalePercent = (new Integer(numberString.trim()));
				gdv.setScale((double) newscalePercent / 100.0);
			}
		} catch (Exception ex) {
		}

		// Always rewrites the text from the viewer, so an entry that did not parse is replaced by
		// the current zoom.
		updateText();
	}

	/************************************************************
	 *  update the text in the combo box
	 ***********************************************************/
	private void updateText() {

		// With no document the box is cleared and disabled, and the scale is not read.
		if (gdv.getSelectedDocument() == null) {
			// clear the editor
			zoomCustomComboBox.getEditor().setItem("");
			zoomCustomComboBox.setEnabled(false);
			return;
		} else {
			// value percentage of the zoom factor
			zoomCustomComboBox.setEnabled(true);
			double scale = gdv.getScale();
			// Rounds down, so scale 0.3333 shows as "33%".
			int percentage = (int) Math.floor(100.0D * scale);

			// add text percentage
			zoomCustomComboBox.getEditor().setItem(
				Integer.toString(percentage)
					+ PViewerUtilities.getMessage(
						"DocumentViewer.ZoomPercentageSymbol"));

			zoomCustomComboBox.invalidate();
		}
	}
}
