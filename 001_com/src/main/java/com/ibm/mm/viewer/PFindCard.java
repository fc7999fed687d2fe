package com.ibm.mm.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.print.attribute.standard.PageRanges;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class represents the card in the findPanel that provides the UI for entering the search text,
 * selecting the search options and picking the scope of the search. The instance holds a focus
 * traversal policy for all the UI components on the card. The default focus
 * goes to the editable text field that lets user enter search text. One of the four
 * "Scope" radio buttons is always chosen. The choice dictates if Find will be applied a) In all open
 * documents, b) On the current document, c) On the current page of current document d) On chosen
 * pages of the current document
 * 
 */
public class PFindCard extends JPanel implements ItemListener, DocumentListener {
    
    // The viewer whose selected document is searched
    private CMBGenericDocViewer viewer = null;

    private ComponentOrientation compOri = null;
    /**
     * Tab order: find text, case, word, then the four scope buttons. After the current-page button
     * it goes to the page field when "pages" is chosen, else to the pages button.
     */
    FindCardFocusTraversalPolicy focusPolicy = new FindCardFocusTraversalPolicy();
    
    // These members are part of user interface to choose the string to match
    private JLabel findTextLabel = null;
    private JTextField findTextField = null;
    
    private JCheckBox optionWordCB = null;
    private JCheckBox optionCaseCB = null;
    
    private ButtonGroup bg = null;
    private JRadioButton allDocsRB = null;
    private JRadioButton currDocRB = null;
    private JRadioButton currPageRB = null;
    private JRadioButton pagesRB = null;
    private JTextField selPagesTextField = null;
    private JLabel selPagesInfoAsLabel = null;
    
    /**
     * Preferred width in pixels shared by the find field, the page field and the page-range hint
     * label.
     */
    static final int MAX_FIELD_WIDTH = 150;

    /**
     * Constructor.
     */
    public PFindCard(CMBGenericDocViewer docViewer) {
        super(new BorderLayout());
        viewer =  docViewer;
        initialize();
    }

    /**
     * Builds the find string, option and scope panels and lays them out on the card.
     */
    private void initialize() {
        JPanel p = new JPanel();
        p.setLayout(new FlowLayout(FlowLayout.LEADING));
        
        JPanel p1 = new JPanel();
        // One column with as many rows as needed, so the find-string and option panels get equal
        // height.
        p1.setLayout(new GridLayout(0,1,0,0));
        p1.add(makeFindStringPanel());
        p1.add(makeOptionPanel());
        p.add(p1);
        
        p.add(makeScopePanel());
        
        add(p, BorderLayout.CENTER);
        
        // Applied after all children are added so the orientation reaches every nested component.
        applyComponentOrientation(getCompOri());
        
        this.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				// Only a permanent focus gain is passed on, so the card never keeps focus itself
				// and the find field gets it.
				if(!e.isTemporary()) {
					getFindTextField().requestFocusInWindow();
				}

			}

			public void focusLost(FocusEvent e) {
			}
		});

    }
    
    /**
     * This method is a part of the "get" family. It is used by the text field that lets user type the
     * search text to have a label to the left.
     * @return
     */
    public JLabel getFindTextLabel() {
        if (findTextLabel == null) {
            findTextLabel = new JLabel(PViewerUtilities.getMessage("findPanel.findText"));
            // The mnemonic is the first character of the message, so an empty message throws here.
            findTextLabel.setDisplayedMnemonic(PViewerUtilities.getMessage("findPanel.findText.mnemonic").charAt(0));
        }
        return findTextLabel;
    }
    
    /**
     * This method as a part of the "get" family. It is used to get a text field into which
     * user types the static text to search. The preferred width of the field is set to
     * MAX_FIELD_WIDTH
     * @return
     */
    public JTextField getFindTextField() {
        if (findTextField == null) {
        	findTextField = new JTextField() {
                public Dimension getPreferredSize() {
                    // Width is fixed whatever the text; only the height follows the normal
                    // preferred size.
                    return new Dimension(MAX_FIELD_WIDTH, super.getPreferredSize().height);
                }
            };
            // Every edit of the search text refreshes the action buttons through setButtonStates.
            findTextField.getDocument().addDocumentListener(this);
        }
        return findTextField;
    }
    
    /**
     * The panel to get the search string from the user. It consists of a label and edit field and sits on
     * the top of the card.
     * @return
     */
    private JPanel makeFindStringPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(10, 5, 10, 5));
        panel.setLayout(new BorderLayout());
        
        JPanel p6 = new JPanel();
        p6.setLayout(new BorderLayout());
        
        JPanel p5 = new JPanel();
        p5.setLayout(new BorderLayout());
        p5.add(getFindTextLabel(), BorderLayout.LINE_START);
        p5.add(getFindTextField(), BorderLayout.CENTER);
        p6.add(p5, BorderLayout.CENTER);
        
        panel.add(p6, BorderLayout.NORTH);
        
        panel.setComponentOrientation(getCompOri());
        getFindTextLabel().setLabelFor(getFindTextField());
        
        return panel;
    }

    /**
     * It is the optionWordCB that is check to see if user has set an option to match only entire words.
     * @return
     */
    public JCheckBox getOptionWordCB() {
        if (optionWordCB == null) {
            optionWordCB = new JCheckBox(PViewerUtilities.getMessage("findPanel.option.word"));
            optionWordCB.setMnemonic(PViewerUtilities.getMessage("findPanel.option.word.mnemonic").charAt(0));
            optionWordCB.setSelected(false);
            optionWordCB.setEnabled(true);
        }
        return optionWordCB;
    }
    
    /**
     * It is the optionCaseCB that is check to see if user has set an option to match only exact case.
     * @return
     */
    public JCheckBox getOptionCaseCB() {
        if (optionCaseCB == null) {
            optionCaseCB = new JCheckBox(PViewerUtilities.getMessage("findPanel.option.case"));
            optionCaseCB.setMnemonic(PViewerUtilities.getMessage("findPanel.option.case.mnemonic").charAt(0));
            optionCaseCB.setSelected(false);
            optionCaseCB.setEnabled(true);
        }
        return optionCaseCB;
    }
    
    private JPanel makeOptionPanel() {
        // All the option checked on this panel are orthogonal and apply
        // regardless of what the chosen scope is.
        JPanel panel = new JPanel();
        // Set the title of the panel
        panel.setBorder(new TitledBorder(PViewerUtilities.getMessage("findPanel.option.title")));
        panel.setLayout(new FlowLayout(FlowLayout.LEADING));
        
        // Add the option checkboxes
        panel.add(getOptionCaseCB());
        panel.add(getOptionWordCB());
        
        panel.setComponentOrientation(getCompOri());
        
        return panel;
    }
    
    /**
     * A group of four radio buttons decide find shall be applied a) In all open
     * documents, b) On the current document, c) On the current page of current document d) On chosen
     * pages of the current document.
     * @return
     */
    public ButtonGroup getBg() {
        if(bg == null) {
            bg = new ButtonGroup();
            // The order of adding sets the order the scope buttons are laid out in makeScopePanel.
            // Creating currDocRB here also makes current document the default scope.
            bg.add(getAllDocsRB());
            bg.add(getCurrDocRB());
            bg.add(getCurrPageRB());
            bg.add(getPagesRB());
        }
        return bg;
    }
    
    /**
     * A radio button to pick the option to apply Find on all the open documents, rather than a specific one.
     * @return
     */
    public JRadioButton getAllDocsRB() {
        if(allDocsRB == null) {
            allDocsRB = new JRadioButton(PViewerUtilities.getMessage("findPanel.scope.allDocs"));
            allDocsRB.setMnemonic(PViewerUtilities.getMessage("findPanel.scope.allDocs.mnemonic").charAt(0));
            allDocsRB.addItemListener(this);
        }
        return allDocsRB;
    }

    /**
     * A radio button to pick the option to apply Find on only the current document.
     * @return
     */
    public JRadioButton getCurrDocRB() {
        if(currDocRB == null) {
            currDocRB = new JRadioButton(PViewerUtilities.getMessage("findPanel.scope.currDoc"));
            currDocRB.setMnemonic(PViewerUtilities.getMessage("findPanel.scope.currDoc.mnemonic").charAt(0));
            currDocRB.addItemListener(this);
            // The listener is added before selection, so this fires itemStateChanged, which
            // disables the page field from the start.
            currDocRB.setSelected(true);
        }
        return currDocRB;
    }

    /**
     * A radio button to pick the option to apply Find on only the current page.
     * @return
     */
    public JRadioButton getCurrPageRB() {
        if(currPageRB == null) {
            currPageRB = new JRadioButton(PViewerUtilities.getMessage("findPanel.scope.currPage"));
            currPageRB.setMnemonic(PViewerUtilities.getMessage("findPanel.scope.currPage.mnemonic").charAt(0));
            currPageRB.addItemListener(this);
        }
        return currPageRB;
    }

    /**
     * A radio button to pick the option to apply Find on a list of page the user selects.
     * @return
     */
    public JRadioButton getPagesRB() {
        if(pagesRB == null) {
            pagesRB = new JRadioButton(PViewerUtilities.getMessage("findPanel.scope.pages"));
            pagesRB.setMnemonic(PViewerUtilities.getMessage("findPanel.scope.pages.mnemonic").charAt(0));
            pagesRB.addItemListener(this);
        }
        return pagesRB;
    }
    
    /**
     * This is part of the "get" family.
     * This is the editable text-field where user may enter a page range in the syntax accepted by PageRanges.
     * @return
     */
    public JTextField getSelPagesText() {
        if (selPagesTextField == null) {
            selPagesTextField = new JTextField(){
                public Dimension getPreferredSize() {
                    return new Dimension(MAX_FIELD_WIDTH, super.getPreferredSize().height);
                }
            };
        } 
        return selPagesTextField;
    }

    /**
     * @return
     */
    public JLabel getSelPagesInfoAsLabel() {
        if (selPagesInfoAsLabel == null) {
            // HTML lets the hint wrap inside the fixed width rather than widening the panel.
            selPagesInfoAsLabel = new JLabel("<html>" + PViewerUtilities.getMessage("findPanel.scope.pages.info") + "</html>") { //$NON-NLS-1$ //$NON-NLS-2$
                public Dimension getPreferredSize() {
                    return new Dimension(MAX_FIELD_WIDTH, super.getPreferredSize().height);
                }
            };
            selPagesInfoAsLabel.setVerticalAlignment(JLabel.CENTER);
            selPagesInfoAsLabel.setHorizontalAlignment(JLabel.LEADING);
        }
        return selPagesInfoAsLabel;
    }
    
    /**
     * @return
     */
    private JPanel makeScopePanel() {
        JComponent comp = null;
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(new TitledBorder(PViewerUtilities.getMessage("findPanel.scope.title")));
        
        ButtonGroup bg = getBg();
        
        JPanel p1 = new JPanel();
        p1.setLayout(new BorderLayout());

        JPanel p2 = new JPanel();
        p2.setLayout(new BorderLayout());

        JPanel p3 = new JPanel();          
        p3.setLayout(new GridLayout(0,1,5,0));
        p3.getAccessibleContext().setAccessibleName(PViewerUtilities.getMessage("findPanel.scope.title"));

        for (Enumeration enumRadioButtons = bg.getElements(); enumRadioButtons.hasMoreElements();) {
            JRadioButton rb = (JRadioButton) enumRadioButtons.nextElement();
            p3.add(rb);            
        }
        
        JPanel p4 = new JPanel();
        p4.setLayout(new GridLayout(0,1,5,0));
        // Two empty rows push the page field down beside the lower scope buttons.
        p4.add(new JLabel());
        p4.add(new JLabel());
        p4.add(comp = getSelPagesText());
        comp.getAccessibleContext().setAccessibleDescription(PViewerUtilities.getMessage("findPanel.scope.pages.info"));

        p2.add(p3, BorderLayout.LINE_START);
        p2.add(p4, BorderLayout.CENTER);
        
        p1.add(p2, BorderLayout.NORTH);

        JPanel p7 = new JPanel();
        p7.setLayout(new BorderLayout());
        p7.setBorder(new EmptyBorder(5, 5, 5, 5));
        p7.add(getSelPagesInfoAsLabel(), BorderLayout.CENTER);
        getSelPagesInfoAsLabel().setLabelFor(p7);
        p1.add(p7, BorderLayout.CENTER);
        
        panel.add(p1, BorderLayout.CENTER);
        panel.setComponentOrientation(getCompOri());
        return panel;
        
    }
    
    public ComponentOrientation getCompOri() {
        if (compOri == null) {
            boolean leftToRight = PViewerUtilities.isLeftToRight();
            // Computed once and cached; later changes in locale direction are not picked up.
            compOri = ComponentOrientation.LEFT_TO_RIGHT; //LTR and others get this
            if (!leftToRight) {
                compOri = ComponentOrientation.RIGHT_TO_LEFT;
            }
        }
        return compOri;
    }

    public void itemStateChanged(ItemEvent arg0) {
        // Events arrive for both the deselected and the newly selected button, so the current
        // state is read instead of the event.
        if (getPagesRB().isSelected()) {
            getSelPagesText().setEnabled(true);
            getSelPagesText().requestFocus();
        }
        else {
            getSelPagesText().setEnabled(false);
        }
    }

	class FindCardFocusTraversalPolicy extends DefaultFocusTraversalPolicy {
        	// These methods implement the traversal policy for entire card
			public Component getComponentAfter(Container aContainer, Component aComponent) {
	            // Tab from the pages button or page field returns null. Reverse from the find
	            // field or the option panel also returns null.
	            if (aComponent.equals(getFindTextField())) {
	                    return getOptionCaseCB();
	            }
	            if (aComponent.equals(getOptionCaseCB())) {
	                    return getOptionWordCB();
	            }             
	            if (aComponent.equals(getOptionWordCB())) {
	                    return getAllDocsRB();
	            }
	            if (aComponent.equals(getAllDocsRB())) {
	                    return getCurrDocRB();
	            }
	            if (aComponent.equals(getCurrDocRB())) {
	                    return getCurrPageRB();
	            }
	            if (aComponent.equals(getCurrPageRB())) {
	                    if (getPagesRB().isSelected()) {
	                            return getSelPagesText();
	                    } else {
	                            return getPagesRB();
	                    }
	            } 
	            return null;
			}

			public Component getComponentBefore(Container aContainer, Component aComponent) {
	            if (aComponent.equals(getSelPagesText())) {
	                    return getPagesRB();
	            }
	            if (aComponent.equals(getPagesRB())) {
	                    return getCurrPageRB();
	            }
	            if (aComponent.equals(getCurrPageRB())) {
	                    return getCurrDocRB();
	            }
	            if (aComponent.equals(getCurrDocRB())) {
	                    return getAllDocsRB();
	            }
	            if (aComponent.equals(getAllDocsRB())) {
	                    return getOptionWordCB();
	            }
	            if (aComponent.equals(getOptionWordCB())) {
	                    return getOptionCaseCB();
	            }
	            if (aComponent.equals(getOptionCaseCB())) {
	                    return getFindTextField();
	            }
	            return null;
			}

			public Component getDefaultComponent(Container aContainer) {
	            return getFindTextField();
			}
			
			/**
			 * Matches getComponentAfter: the page field is last only while it is enabled by the
			 * "pages" choice.
			 */
			public Component getLastComponent(Container aContainer) {
	            if (getPagesRB().isSelected()) {
	            return getSelPagesText();} else {
	            return getPagesRB();}
			}
			
			public Component getFirstComponent(Container aContainer) {
	            return getFindTextField();
			}

    }
    
    private void setButtonStates() {
        // The card must sit two levels below its parent panel before text is edited. Otherwise
        // getParent() returns null here and this throws. Actions are enabled only while the search
        // text is not empty.
        if (getParent().getParent() instanceof PFindPanel) {
            ((PFindPanel)getParent().getParent()).setActionButtonStates(getFindTextField().getDocument().getLength() > 0);
        }
    }

    /**
     * Attribute changes also refresh the buttons, keeping all three document events consistent.
     */
    public void changedUpdate(DocumentEvent e) {
        setButtonStates();
    }

    public void insertUpdate(DocumentEvent e) {
        setButtonStates();
    }

    public void removeUpdate(DocumentEvent e) {
        setButtonStates();
    }
    
    public boolean validatePageRange() {
        // Page ranges can only be checked against a paged document
        if (!(viewer.getSelectedModel() instanceof PPageModel)) {
            return false;
        }

        PPageModel model = (PPageModel)viewer.getSelectedModel();
        StringBuffer selectedPageRanges = new StringBuffer(getSelPagesText().getText());
        try {
            // PageRanges throws IllegalArgumentException for text it cannot parse, which counts as
            // invalid.
            PageRanges pageRanges = new PageRanges(selectedPageRanges.toString());
            // next(n) gives the smallest selected page above n, or -1. With 5 pages, "1-3" gives
            // -1 and is valid, while "1-3,7" gives 7, which the model must accept.
            int next = pageRanges.next(model.getNumberOfPages());
            if (next == -1 || model.isValidPagePosition(next)) {
                // Page range text was valid
                return true;
            } 
        } catch (IllegalArgumentException e) {
            // Page ranges isn't valid
            return false;
        }
        
        return false;
    }
    
    public PageRanges getPageRanges() {
        StringBuffer selectedPageRanges = new StringBuffer(getSelPagesText().getText());
        // Throws IllegalArgumentException on unparsable text; call validatePageRange first.
        PageRanges pageRanges = new PageRanges(selectedPageRanges.toString());
        return pageRanges;
    }

    public int getPageRangeCount() {
        StringBuffer selectedPageRanges = new StringBuffer(getSelPagesText().getText());
        PageRanges pageRanges = new PageRanges(selectedPageRanges.toString());

        int[][] myMembers = pageRanges.getMembers();
        int n = myMembers.length;
        int totalCount = 0;
        for (int i = 0; i < n; i++) {
            // Members are inclusive, merged ranges, so "1-3,7" counts 3 + 1 = 4, and "1-3,2-4"
            // counts 4, not 6.
            totalCount += myMembers[i][1] - myMembers[i][0] + 1;
        }
        return totalCount;
    }
}
