package com.ibm.mm.viewer;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;

public class PProgressOCRDialog extends JDialog implements CMBGenericDocStateChangedListener {
	private static final long serialVersionUID = 1L;

	private JProgressBar progressBar;

	private int pageCount;

	private int failCount = 0;

	private int successCount = 0;

	private JLabel headingLabel;

	private JLabel trailingLabel;

	private JButton cancelButton;

	private static int PROGRESS_MIN = 0;

	private static int PROGRESS_MAX = 100;

	private CMBGenericDocViewer viewer;

	private ComponentOrientation compOri = null;

	private POCRQueueItem item;

	/**
	 * Sole constructor for class PProgressOCRDialog.
	 * 
	 * @param owner		The owner frame.
	 * @param pageCount	Number of pages to perform OCR.
	 * @param item 		Item in queue waiting for OCR.
	 * @param viewer	The doc viewer.
	 * @throws HeadlessException If the environment does not support a display.
	 */
	public PProgressOCRDialog(Frame owner, int pageCount, POCRQueueItem item, CMBGenericDocViewer viewer)
			throws HeadlessException {

		// Built as modal, but made non-modal before it is shown so that setVisible does not block
		// the constructor.
		super(owner, PViewerUtilities.getMessage("progressOCRDialog.title"), true);

		this.pageCount = pageCount;

		this.item = item;

		this.viewer = viewer;

		initialize();

		pack();

		setResizable(false);
		setModal(false);
		setVisible(true);

	}

	/**
	 * Initialize the Progress OCR Dialog panel
	 */
	private void initialize() {

		this.headingLabel = new JLabel(PViewerUtilities.getMessage("progressOCRDialog.headingInfo"));

		this.trailingLabel = new JLabel();

		this.cancelButton = new JButton(PViewerUtilities.getMessage("progressOCRDialog.button.Cancel"));

		Container contentPane = getContentPane();

		contentPane.setLayout(new BorderLayout());

		// fieldPanel holds a ProgressBar between labels
		JPanel fieldPanel = new JPanel(new GridLayout(0, 1, 5, 5));

		fieldPanel.add(headingLabel);

		// The maximum is pageCount rather than PROGRESS_MAX, so the bar value is a count of pages
		// done.
		this.progressBar = new JProgressBar(JProgressBar.HORIZONTAL, PROGRESS_MIN, pageCount);
		progressBar.setStringPainted(true);

		fieldPanel.add(progressBar);

		fieldPanel.add(trailingLabel);

		contentPane.add(fieldPanel, BorderLayout.CENTER);

		// Create a panel that uses FlowLayout to display the cancelButton.
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttonPanel.add(cancelButton);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {

				viewer.cancelOCR(item.getDocument());

				dispose();
			} // ()
		}); // addActionListener()

		// Create escape key action to close window on Esc key
		AbstractAction EscAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Esc only closes the dialog; unlike the Cancel button it does not cancel OCR or
				// unregister the listener.
				dispose();
			}
		};

		// calls EscAction() on escape key

		final KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		final String strEscape = "escape";
		getRootPane().getInputMap().get(ks);
		// Bound in the window's map so that Esc works whatever component has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, strEscape);
		getRootPane().getActionMap().put(strEscape, EscAction);
		// Enter also triggers Cancel.
		getRootPane().setDefaultButton(cancelButton);

		// set text component orientation, if needed
		this.applyComponentOrientation(this.getCompOri());

	}

	public ComponentOrientation getCompOri() {
		if (compOri == null) {
			boolean ltr = PViewerUtilities.isLeftToRight();
			compOri = ComponentOrientation.LEFT_TO_RIGHT;
			if (!ltr) {
				compOri = ComponentOrientation.RIGHT_TO_LEFT;
			}
		}
		return compOri;
	}

	/**
	 * This method keeps track of the status of the OCR progress
	 * 
	 * @param isConfident Whether the OCR is confident
	 */
	private synchronized void addProgress(boolean isConfident) {

		if (isConfident) {
			successCount++;
		} else {
			failCount++;
		}

		// For example, 3 confident pages and 1 failed page give page 4 of pageCount, and the label
		// reads 1 failure of 4.
		int currPage = successCount + failCount;

		String progressMsg = PViewerUtilities.getMessage("progressORCDialog.progress", new Object[] { new Integer(currPage), Integer.valueOf(pageCount)});

		progressBar.setString(progressMsg);
		progressBar.setValue(currPage);

		// The failure line appears only after the first failure and is never cleared.
		if (failCount > 0) {
			String trailingMsg = PViewerUtilities.getMessage("progressOCRDialog.trailingInfo", new Object[] { Integer.valueOf(failCount),
					Integer.valueOf(currPage)});
			trailingLabel.setText(trailingMsg);
		}

	}

	/**
	 * This method returns the progressBar of this dialog window.
	 * 
	 */
	public JProgressBar getProgressBar() {

		return progressBar;

	}

	/**
	 * Handles document state changes to update the OCR progress of this dialog's document.
	 * 
	 * @param e CMBGenericDocStateChangedEvent
	 */
	public void genericDocStateChanged(CMBGenericDocStateChangedEvent e) {
		if (e.getChangeType() == 23) {
            // Events for other documents are ignored.
            if (e.getDocument() == item.getDocument()) {
    			try {
    				// A page that is out of range or cannot be read is not counted.
    				boolean isConfident = e.getDocument().getPage(e.getCurrentPageNumber()).getOCRLetters()
    						.isOcrConfident();
    
    				addProgress(isConfident);
    
    				// Closes early only when a subset of the document was requested and every
    				// requested page is counted; for example, 3 pages of a 10-page document close
    				// after the third event. Otherwise the dialog waits for the other change type
    				// below.
    				if ((pageCount < e.getDocument().getPageCount()) && (successCount + failCount == pageCount)) {
    					viewer.removeDocStateChangedListener(this);
    					disposeIfNoError();
    				}
    			} catch (IndexOutOfBoundsException e1) {
    				// page not available; progress is not updated
    			} catch (IOException e1) {
    				// page could not be read; progress is not updated
    			}
            }
		} else if (e.getChangeType() == 24) {
            if (e.getDocument() == item.getDocument()) {
    			viewer.removeDocStateChangedListener(this);
    			disposeIfNoError();
            }
		}
	}

	void disposeIfNoError() {
		// The listener is already removed, but the dialog stays open when any page failed so that
		// the failure count stays visible.
		if (failCount == 0) {
			dispose();
		}
	}

}
