package com.ibm.mm.viewer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * This class holds the logic for the Find Side Panel.<br>
 * <br>
 * 
 * <b>Overview</b><br>
 * <br>
 * The PFindPanel provides the user with the ability to find text in the
 * documents of the viewer.<br>
 * The PFindPanel consists of 2 views or Cards.<br>
 * In the FIND view the user can enter the following;<br>
 * - text for the search; this field drives the Action Button(Find) to be enable
 * or disabled.<br>
 * - whether the search is case sensitive and whether whole words are matched<br>
 * - the extent of the search; The find request can be for all open
 * documents, for the current active document, for the current page
 * in the current active document or a range of pages in the current active
 * document.<br>
 * <br>
 * After a search the FIND RESULTS view is shown in place of the FIND view and
 * the Action Button returns to the FIND view. Changes of the documents in the
 * viewer either refresh the results or return to the FIND view.
 */

public class PFindPanel
		extends JPanel {

	// Constants ///////////////////////////////////////////////////////////////
	/**
	 * The size of the border is made to act as a focus border.
	 */
	private static final int FOCUS_BORDER_WIDTH = 2;

	// Member variable /////////////////////////////////////////////////////////

	// cached result of getCompOri()
	private ComponentOrientation compOri = null;

	private FindFocusTraversalPolicy focusPolicy = new FindFocusTraversalPolicy();

	/**
	 * For readability of the code the button that initially shows the Find
	 * action and after will show the ActionReturn is a single button.
	 * 
	 */
	private JButton actionButton = null;

	/**
	 * Hides the find panel and returns to the find card.
	 * 
	 */
	private JButton cancelButton = null;

	/**
	 * The JPanel holding the find and results cards.
	 * 
	 */
	JPanel cards = null;
	CardLayout cardLayout = null;

	/**
	 * find JPanel instance.
	 * 
	 */
	private PFindCard findCard = null;

	/**
	 * results window that has a data tree, toolbar and summary of find request
	 * on that data.
	 * 
	 */
	private PFindResultsCard resultsCard = null;

	private CMBGenericDocViewer viewer = null;

	/**
	 * true while the find card is showing, false while results are shown.
	 * 
	 */
	private boolean findActive = true;

	// Constructors ///////////////////////////////////////////////////////////
	/**
	 * Constructor; placed in its own control card.
	 * 
	 * @param viewerIn ;the document viewer.
	 */
	public PFindPanel(CMBGenericDocViewer viewerIn) {
		super(new BorderLayout());
		this.viewer = viewerIn;
		this.findCard = new PFindCard(viewerIn);
		initialize();
	}

	// Methods ////////////////////////////////////////////////////////////////

	/**
	 * The method to create the PFindPanel.
	 */
	private void initialize() {
		// set the border to be empty; will be set to show when focus is true.
		Border border = BorderFactory.createEmptyBorder(FOCUS_BORDER_WIDTH,
				FOCUS_BORDER_WIDTH, FOCUS_BORDER_WIDTH, FOCUS_BORDER_WIDTH);
		// An empty border of the same width as the focus border keeps the layout size unchanged
		// when focus toggles it.
		setBorder(border);

		this.cards = new JPanel();

		cardLayout = new CardLayout();
		cards.setLayout(cardLayout);

		cards.add(findCard, "find");
		cardLayout.show(cards, "find");

		// this will hold 1 of 2 screens.

		this.add(cards, BorderLayout.CENTER);

		// Add the BUTTON panel to the trailing side of the layout.
		add(makeButtonPanel(), BorderLayout.LINE_END);

		applyComponentOrientation(getCompOri());
		addFocusListener(new FocusListener() {


			@Override
			public void focusGained(FocusEvent event) {

				// Temporary focus changes, such as the window losing activation, leave the border
				// as it is.
				if (!event.isTemporary()) {
					Border border = BorderFactory.createLineBorder(
							SystemColor.controlShadow, FOCUS_BORDER_WIDTH);
					setBorder(border);
				}

			}

			@Override
			public void focusLost(FocusEvent event) {

				if (!event.isTemporary()) {
					Border border = BorderFactory.createEmptyBorder(
							FOCUS_BORDER_WIDTH, FOCUS_BORDER_WIDTH,
							FOCUS_BORDER_WIDTH, FOCUS_BORDER_WIDTH);
					setBorder(border);
				}
			}

		});

		// Establish focus traversal for the tree and various controls
		setFocusTraversalPolicy(focusPolicy);
		// Makes this panel's own policy govern tab order among its children.
		setFocusTraversalPolicyProvider(true);

		// Add a component listener so that the components can be initialized
		// when the screen is shown.
		addComponentListener(new ComponentAdapter() {


			@Override
			public void componentShown(ComponentEvent e) {

				// The policy is enabled while shown and disabled while hidden.
				setFocusTraversalPolicyProvider(true);
				if (null != findCard) {
					findCard.requestFocusInWindow();
				}
			}

			@Override
			public void componentHidden(ComponentEvent e) {

				// focus policy is removed while hidden
				setFocusTraversalPolicyProvider(false);

				// Hiding the panel disposes and removes the results card.
				showFindCard();
			}

		});

		viewer.addDocClosedListener(new CMBGenericDocClosedListener() {


			@Override
			public void genericDocClosed(CMBGenericDocClosedEvent evt) {

				// Document closes matter only while results are showing.
				if (!findActive && resultsCard != null) {

					// getDocFor(getDocNodeFor(doc)) equals doc only when the closed document
					// appears in the results tree.
					if (evt.getDocument() == resultsCard
					 .getDocFor(resultsCard.getDocNodeFor(evt.getDocument()))) {

						resultAction();
					}
				}
			}

		});

		viewer.addDocStateChangedListener(new CMBGenericDocStateChangedListener() {


			// Document and page changes either refresh the results or
			// return to the find card.
			@Override
			public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt) {

				// Events are ignored while the find card is showing or no results exist.
				if ((findActive == true) || (resultsCard == null)) {
					// nothing to do...
					return;
				}

				// Change type 15 with a whole-document scope reruns the search if the selected
				// document's OCR is valid. Otherwise it only adds hits for the changed pages, and
				// an IllegalArgumentException from that is ignored. Page scopes go back to the
				// find card.
				if (evt.getChangeType() == 15) {

					if (!findCard.getCurrPageRB().isSelected() &&
					 !findCard.getPagesRB().isSelected()) {
						// This is the All Docs and current doc case
						if (viewer.getSelectedDocument().isOCRValid()){
							resultAction();
							// resultAction must run first: it sets findActive to true and disposes
							// the old results card before findAction builds the new one.
							findAction();
						}
						else{
							try{
								resultsCard.getPageHits(evt.getDocument(), evt.getPageNumbers());
							}
							catch (IllegalArgumentException e) {}
						}
					} else {
						// This is the current page and range of pages case.
						// return to find panel.
						resultAction();
					}
				}

				// Change type 14 reruns the search for whole-document scopes and returns to the
				// find card for page scopes.
				if (evt.getChangeType() == 14) {
					if (!findCard.getCurrPageRB().isSelected() &&
					 !findCard.getPagesRB().isSelected()) {
						// This is the All Docs and current doc case
						resultAction();
						findAction();
					} else {
						// This is the current page and range of pages case.
						// return to find panel.
						resultAction();
					}
				}

				// Change type 3 is ignored for documents absent from the results. Whole-document
				// scopes return to the find card; page scopes return only when the event's current
				// page was among the searched pages.
				if (evt.getChangeType() == 3) {

					if (null ==
					 resultsCard.getDocNodeFor(evt.getDocument())) {

						return;

					}

					if (!findCard.getCurrPageRB().isSelected() &&
					 !findCard.getPagesRB().isSelected()) {
						// This is All Docs case & Current doc case
						resultAction();
					} else {
						// This is the current page and range of pages case.
						// return to find panel if a searched page is affected.
						if (evt.getDocument() !=
						 resultsCard
						  .getDocFor(PFindPanel.this.resultsCard
						   .getDocNodeFor(evt.getDocument()))) {

							return;
						}
						if (resultsCard.includes(evt.getCurrentPageNumber())) {

							resultAction();
						}
					}
				}

				// Change types 23 and 26 refresh hits for the event's current page. Page scopes
				// refresh only if that page was searched, current-document scope only for the
				// searched document, and all-documents scope always.
				if (evt.getChangeType() == 23 ||
				 evt.getChangeType() == 26) {
					if (findCard.getCurrPageRB().isSelected()) {
						if (evt.getDocument() !=
						 resultsCard
						  .getDocFor(PFindPanel.this.resultsCard
						   .getDocNodeFor(evt.getDocument()))) {

							return;
						}
						if (resultsCard.includes(evt.getCurrentPageNumber())) {
							resultsCard.refreshForPage(evt.getDocument(),
									evt.getCurrentPageNumber());
						}
					} else if (findCard.getPagesRB().isSelected()) {
						if (evt.getDocument() !=
						 resultsCard.getDocFor(resultsCard
						  .getDocNodeFor(evt.getDocument()))) {

							return;
						}
						if (resultsCard.includes(evt.getCurrentPageNumber())) {
							resultsCard.refreshForPage(evt.getDocument(),
									evt.getCurrentPageNumber());
						}
					} else if (findCard.getCurrDocRB().isSelected()) {

						if (evt.getDocument() ==
						 resultsCard.getDocFor(resultsCard
						  .getDocNodeFor(evt.getDocument()))) {

							resultsCard.refreshForPage(evt.getDocument(),
									evt.getCurrentPageNumber());
						}
					} else if (findCard.getAllDocsRB().isSelected()) {

						resultsCard.refreshForPage(evt.getDocument(),
								evt.getCurrentPageNumber());
					}
				}
			}
		});
	}

	/**
	 * Get function to create/return the Cancel button.
	 * 
	 * @return JButton
	 */
	public JButton getCancelButton() {
		if (null == cancelButton) {
			cancelButton = new JButton(PViewerUtilities
			 .getMessage("findPanel.button.Cancel"));
			cancelButton.addActionListener(new java.awt.event.ActionListener() {


				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {

					// Cancel hides the panel and also resets it to the find card.
					viewer.currentLayout.showFindPanel(false);
					resultAction();
				}
			});
		}
		return cancelButton;
	}

	/**
	 * Get function to create/return the action button ...
	 * The has a single instance. The text will alternate between
	 * 'Find' to 'Return'.
	 * When 'Find' it will do a search, setting the Card attribute to results.
	 * When 'Return' it will show the find card again.
	 * 
	 * @return JButton
	 */
	public JButton getActionButton() {
		if (null == actionButton) {
			actionButton = new JButton(PViewerUtilities
			 .getMessage("findPanel.button.Find"));
			actionButton.setMnemonic(PViewerUtilities
			 .getMessage("findPanel.button.Find.mnemonic").charAt(0));
			// Starts disabled; setActionButtonStates turns it on or off.
			actionButton.setEnabled(false);
			actionButton.addActionListener(new java.awt.event.ActionListener() {


				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Switch the viewer to the mode used for find.
					if (viewer.getCurrentMode() != 111) {
						viewer.setCurrentMode(111);
					}

					if (findActive) {
						// Call Method to perform the Find
						findAction();
					} else {
						// Call method to return to find from results.
						resultAction();
					}
				}
			});
		}
		return actionButton;
	}

	/**
	 * switch panel from result to find.
	 * 
	 */
	private void resultAction() {

		// Pending OCR is cancelled only when leaving the results view.
		if (!this.findActive && this.viewer.ocrQueue.hasDocumentsOCR())
			viewer.ocrQueue.cancelAll();

		showFindCard();
	}

	/**
	 * Disposes and removes the results card and shows the find card.
	 */
	private void showFindCard() {
		this.findActive = true;

		if (resultsCard != null) {
			resultsCard.dispose();

			cards.remove(resultsCard);
			resultsCard = null;
		}
		actionButton.setText(PViewerUtilities
		 .getMessage("findPanel.button.Find"));
		actionButton.setMnemonic(PViewerUtilities
		 .getMessage("findPanel.button.Find.mnemonic").charAt(0));
		cardLayout.show(cards, "find");
	}

	/**
	 * Generate the finders request.
	 * 
	 */
	private void findAction() {
		String regx = this.findCard.getFindTextField().getText();

		// If words is selected add the regular expression phrase
		if (this.findCard.getOptionWordCB().isSelected()) {
			// The search text is compiled as a regular expression, so its metacharacters are not
			// literal. With whole words, "cat" becomes "\bcat\b".
			regx = "\\b" + regx + "\\b";
		}

		Pattern pattern;

		if (this.findCard.getOptionCaseCB().isSelected()) {
			pattern = Pattern.compile(regx);
		} else {
			pattern = Pattern.compile(regx, Pattern.CASE_INSENSITIVE);
		}

		// Set before building results; the page-range failure path resets it, since no results
		// card is created there.
		this.findActive = false;
		try {
			if (this.findCard.getAllDocsRB().isSelected()) {

				// Collect all the available documents for OCR or existing hit
				// boxes.

				// The FindCard provides the control options; options to
				// constrict the request to
				// - all pages, all docs
				// - all pages, current doc
				// - current page, current doc
				// - a range of pages, current doc

				CMBDocument document;
				ArrayList<CMBDocument> docList = new ArrayList<CMBDocument>();
				PSingleDocViewer pageViewer;

				// Only documents that can be OCR'd or are already findable are searched; the list
				// may be empty.
				for (int i = 0; i < viewer.getViewerCount(); i++) {
					pageViewer = viewer.getViewer(i);
					document = pageViewer.getDocModel().getDocument();

					if (viewer.getDocServices().canOcr(document)
					 || document.getCanFind()) {

						docList.add(document);
					}
				}
				this.resultsCard = new PFindResultsCard(viewer, pattern, docList);
				cards.add(resultsCard, "results");
				cardLayout.show(cards, "results");
				resultsCard.treeModel.reload();
				actionButton.setText(PViewerUtilities
				 .getMessage("findPanel.button.ReturnToFind"));
				actionButton.setMnemonic(PViewerUtilities
				 .getMessage("findPanel.button.ReturnToFind.mnemonic").charAt(0));
				cards.revalidate();
			} else if (this.findCard.getCurrDocRB().isSelected()) {
				// We have 2 cases for this selection; viewable pages
				// or the entire doc.
				if (this.viewer.getViewablePageNumbers() == null) {

					// Find all pages for the current document ...
					this.resultsCard = new PFindResultsCard(viewer, pattern, this.viewer.getSelectedDocument());
					cards.add(resultsCard, "results");
					cardLayout.show(cards, "results");
					resultsCard.treeModel.reload();
					actionButton.setText(PViewerUtilities
					 .getMessage("findPanel.button.ReturnToFind"));
					actionButton.setMnemonic(PViewerUtilities
					 .getMessage("findPanel.button.ReturnToFind.mnemonic").charAt(0));
					cards.revalidate();
				} else {
					// Find pages in viewable range ...
					int[] pageNumbers = this.viewer.getViewablePageNumbers();
					this.resultsCard = new PFindResultsCard(viewer, this.viewer.getSelectedDocument(), pageNumbers, pattern);
					cards.add(resultsCard, "results");
					cardLayout.show(cards, "results");
					resultsCard.treeModel.reload();
					actionButton.setText(PViewerUtilities
					 .getMessage("findPanel.button.ReturnToFind"));
					actionButton.setMnemonic(PViewerUtilities
					 .getMessage("findPanel.button.ReturnToFind.mnemonic").charAt(0));
					cards.revalidate();
				}

			} else if (this.findCard.getCurrPageRB().isSelected()) {
				int[] pageNumbers = new int[1];
				pageNumbers[0] = this.viewer.getCurrentPageNumber();
				this.resultsCard = new PFindResultsCard(viewer, this.viewer.getSelectedDocument(), pageNumbers, pattern);
				cards.add(resultsCard, "results");
				cardLayout.show(cards, "results");
				resultsCard.treeModel.reload();
				actionButton.setText(PViewerUtilities
				 .getMessage("findPanel.button.ReturnToFind"));
				actionButton.setMnemonic(PViewerUtilities
				 .getMessage("findPanel.button.ReturnToFind.mnemonic").charAt(0));
				cards.revalidate();
			} else if (this.findCard.getPagesRB().isSelected()) {
				if (!this.findCard.validatePageRange()) {
					this.findActive = true;
					JOptionPane
					 .showMessageDialog(null,
							  PViewerUtilities
							   .getMessage("printDialog.printRange.pages.errorMessage"),
							  PViewerUtilities
							   .getMessage("DocumentViewer.errorMessageTitle"),
							  JOptionPane.ERROR_MESSAGE, null);
					return;
				} else {
					// One slot per selected range index; next(-1) gives the first index and -1
					// ends the loop, so getPageRangeCount must equal the number of indexes
					// returned. Each index is mapped to a page number through the page model.
					int[] pageNumbers = new int[this.findCard.getPageRangeCount()];
					int i = -1;
					int j = -1;
					while ((i = this.findCard.getPageRanges().next(i)) != -1) {
						j++;
						pageNumbers[j] = ((PPageModel) this.viewer
						 .getSelectedModel()).getPageNumber(i);
					}
					this.resultsCard = new PFindResultsCard(viewer, this.viewer.getSelectedDocument(), pageNumbers, pattern);
					cards.add(resultsCard, "results");
					cardLayout.show(cards, "results");
					resultsCard.treeModel.reload();
					actionButton.setText(PViewerUtilities
					 .getMessage("findPanel.button.ReturnToFind"));
					actionButton.setMnemonic(PViewerUtilities
					 .getMessage("findPanel.button.ReturnToFind.mnemonic").charAt(0));
					cards.revalidate();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultAction();
		}
	}

	/**
	 * Private method that creates the button panel. The buttons are placed in
	 * a single column grid inside a flow layout wrapper.
	 * 
	 * @return buttonPanel ;the single panel to hold the buttons
	 */
	private JPanel makeButtonPanel() {
		JPanel wrapperPanel = new JPanel();

		wrapperPanel.setLayout(new FlowLayout(FlowLayout.LEADING));

		JPanel panel = new JPanel();
		// Single column layout for the buttons.
		panel.setLayout(new GridLayout(0, 1, 5, 5));

		// Add the action and cancel buttons.
		panel.add(getActionButton());
		panel.add(getCancelButton());

		// Update the components with the correct orientation
		panel.setComponentOrientation(getCompOri());
		wrapperPanel.add(panel);

		return wrapperPanel;
	}

	/**
	 * The component orientation method for bi-directional text.
	 * 
	 * @return ComponentOrientation;the provided orientation.
	 */
	public ComponentOrientation getCompOri() {
		// Computed once; the orientation stays fixed for the panel's lifetime.
		if (null == this.compOri) {
			boolean ltr = PViewerUtilities.isLeftToRight();
			this.compOri = ComponentOrientation.LEFT_TO_RIGHT;
			if (!ltr) {
				this.compOri = ComponentOrientation.RIGHT_TO_LEFT;
			}
		}
		return this.compOri;
	}

	void setActionButtonStates(boolean enabled) {
		getActionButton().setEnabled(enabled);
	}

	/**
	 * Focus traversal policy; delegates to the policy of the active card and
	 * appends the action and cancel buttons.
	 */
	private class FindFocusTraversalPolicy
			extends DefaultFocusTraversalPolicy {


		public Component getComponentAfter(Container focusCycleRoot,
				Component aComponent) {
			// Tab order runs card components, then Find or Return, then Cancel; after Cancel, null
			// ends the cycle here.
			if (aComponent.equals(getActionButton())) {
				return (getCancelButton());
			}
			if (aComponent.equals(getCancelButton())) {
				return (null);
			}

			Component c = null;
			if (findActive)
				c = findCard.focusPolicy.getComponentAfter(focusCycleRoot,
						aComponent);
			else {
				c = resultsCard.focusPolicy.getComponentAfter(focusCycleRoot,
						aComponent);
			}
			// At the end of the card's components, focus skips a disabled action button and goes
			// to Cancel.
			if (null == c) {
				if (getActionButton().isEnabled()) {
					return (getActionButton());
				}
				return (getCancelButton());
			}
			return c;
		}

		public Component getComponentBefore(Container focusCycleRoot,
				Component aComponent) {
			if (aComponent.equals(getCancelButton())) {
				// Going back from Cancel lands on the action button if enabled, otherwise on the
				// active card's last component.
				if (getActionButton().isEnabled()) {
					return (getActionButton());
				} else {
					if (findActive) {
						return (findCard.focusPolicy
						 .getLastComponent(focusCycleRoot));
					} else {
						return (resultsCard.focusPolicy
						 .getLastComponent(focusCycleRoot));
					}
				}
			} else if (aComponent.equals(getActionButton())) {

				if (findActive) {
					return (findCard.focusPolicy
					 .getLastComponent(focusCycleRoot));
				} else {
					return (resultsCard.focusPolicy
					 .getLastComponent(focusCycleRoot));
				}
			} else {
				if (findActive) {
					return (findCard.focusPolicy.getComponentBefore(
							focusCycleRoot, aComponent));
				} else {
					return (resultsCard.focusPolicy.getComponentBefore(
							focusCycleRoot, aComponent));
				}
			}
		}

		/**
		 * The default and first components come from whichever card is active.
		 */
		public Component getDefaultComponent(Container focusCycleRoot) {
			if (findActive) {
				return (findCard.focusPolicy
				 .getDefaultComponent(focusCycleRoot));
			}
			return (resultsCard.focusPolicy.getDefaultComponent(focusCycleRoot));
		}

		public Component getLastComponent(Container focusCycleRoot) {
			// Cancel is always the last component in the cycle.
			return getCancelButton();

		}

		public Component getFirstComponent(Container focusCycleRoot) {
			if (findActive) {
				return (findCard.focusPolicy
				 .getFirstComponent(focusCycleRoot));
			}
			return (resultsCard.focusPolicy.getFirstComponent(focusCycleRoot));
		}
	}
}
