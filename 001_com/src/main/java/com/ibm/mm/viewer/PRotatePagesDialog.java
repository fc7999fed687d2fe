/*
 * Builds the rotate-pages dialog and turns the user's choice into a rotation task. The constructor
 * creates two titled panels: one with rotation-direction radio buttons, one with page-range radio
 * buttons and from/to combo boxes. Item and action listeners on these controls write the choice
 * into the shared fields pageRotation, startPage and endPage. showRotatePagesDialog uses the
 * panels built by the constructor, so the constructor must run first. It lays the panels out,
 * shows them through POptionPane, converts the range into an array of page numbers and, when a
 * rotation remains, starts a PRotatePagesTask.
 */
package com.ibm.mm.viewer;

import java.awt.ComponentOrientation;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ListCellRenderer;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

class PRotatePagesDialog 
{
	/**
	 * pageRotation holds the rotation code taken from the selected direction button (1, 2 or 3).
	 * startPage and endPage encode the range: 0 and 0 mean the current page, 0 and -1 mean all
	 * pages, and anything else is a from/to pair of page numbers.
	 */
	int pageCount, pageRotation, startPage, endPage;

	JPanel rotationPanel = null, pageRangePanel = null;
	TitledBorder rotationBorder = null, pageRangeBorder = null;
	JRadioButton 	rbRotation_90CW = null, rbRotation_90CCW = null, rbRotation_180 = null;
	ButtonGroup rotationRadioGrp = null;
				
	JRadioButton rbCurrentPage = null, rbAllPages = null, rbRangePages = null;
	ButtonGroup pageRangeRadioGrp = null;
				
	JComboBox cbStartPage = null;
	JLabel fromLabel = null;
	JComboBox cbEndPage = null;
	JLabel toLabel = null;


	private CMBGenericDocViewer viewer       = null;

	PRotatePagesDialog(int pageCount, CMBGenericDocViewer viewer)
    {
    	// In right-to-left locales every component gets RIGHT_TO_LEFT orientation and alignmentX
    	// 1.0 (right edge) instead of 0.0 (left edge).
    	boolean ltr = PViewerUtilities.isLeftToRight();
    	ComponentOrientation compOri = ComponentOrientation.LEFT_TO_RIGHT;
    	float alignmentX = 0.0f;
    	if (!ltr)
    	{
    		compOri = ComponentOrientation.RIGHT_TO_LEFT;
    		alignmentX = 1.0f;
    	}
    	String degreeSymbol = new String("\u00b0");
    	
		this.pageCount = pageCount;
		this.viewer = viewer;
		
        rotationPanel = new JPanel();
        pageRangePanel = new JPanel();
    	
        // Border titles sit at the leading edge for the current orientation.
        int titleJustification = ltr ? TitledBorder.LEFT : TitledBorder.RIGHT;
        
        rotationBorder = new TitledBorder(PViewerUtilities.getMessage("DocumentViewer.Direction"));
        rotationBorder.setTitleJustification(titleJustification);
        pageRangeBorder = new TitledBorder(	PViewerUtilities.getMessage("DocumentViewer.PageRange"));
        pageRangeBorder.setTitleJustification(titleJustification);
        rotationPanel.setBorder(rotationBorder);
        pageRangePanel.setBorder(pageRangeBorder);
	
        rotationPanel.setLayout(new BoxLayout(rotationPanel, BoxLayout.Y_AXIS));
        rotationPanel.setComponentOrientation(compOri);
        rotationPanel.setAlignmentX(alignmentX);
            
        pageRangePanel.setLayout(new BoxLayout(pageRangePanel, BoxLayout.Y_AXIS));
        pageRangePanel.setComponentOrientation(compOri);
        pageRangePanel.setAlignmentX(alignmentX);
            
        rbRotation_90CW = new JRadioButton(	PViewerUtilities.getMessage("DocumentViewer.90") + degreeSymbol + " "+
        												PViewerUtilities.getMessage("DocumentViewer.CW"));
        // The action command strings are the rotation codes that the rotation listener parses: 1
        // for the clockwise button, 3 for counterclockwise and 2 for 180.
        rbRotation_90CW.setActionCommand("1");
        rbRotation_90CW.setMnemonic(PViewerUtilities.getMessage("DocumentViewer.CW.mnemonic").charAt(0));
        rbRotation_90CW.setComponentOrientation(compOri);
        rbRotation_90CW.setAlignmentX(alignmentX);
        rbRotation_90CCW = new JRadioButton(PViewerUtilities.getMessage("DocumentViewer.90") + degreeSymbol + " "+
        												PViewerUtilities.getMessage("DocumentViewer.CCW"));
        rbRotation_90CCW.setActionCommand("3");
        rbRotation_90CCW.setMnemonic(PViewerUtilities.getMessage("DocumentViewer.CCW.mnemonic").charAt(0));
        rbRotation_90CCW.setComponentOrientation(compOri);
        rbRotation_90CCW.setAlignmentX(alignmentX);
        rbRotation_180 = new JRadioButton(PViewerUtilities.getMessage("DocumentViewer.180") + degreeSymbol);
        rbRotation_180.setActionCommand("2");
        rbRotation_180.setMnemonic(PViewerUtilities.getMessage("DocumentViewer.180.mnemonic").charAt(0));
        rbRotation_180.setComponentOrientation(compOri);
        rbRotation_180.setAlignmentX(alignmentX);
        
        rotationRadioGrp = new ButtonGroup();
        rotationRadioGrp.add(rbRotation_90CW);
        rotationRadioGrp.add(rbRotation_90CCW);
        rotationRadioGrp.add(rbRotation_180);
        
        // Deselection events are ignored, so only the button that becomes selected in the group
        // writes pageRotation.
        ItemListener rotationListener = new ItemListener() 
        	{
        		public void itemStateChanged(ItemEvent e) {
        			JRadioButton rButton = (JRadioButton) e.getSource();
        			if (rButton.isSelected()) {
        				pageRotation = Integer.parseInt(rButton.getActionCommand());
        			}
        		}
        	};
        rbRotation_90CW.addItemListener(rotationListener);
        rbRotation_90CCW.addItemListener(rotationListener);
        rbRotation_180.addItemListener(rotationListener);
        
        // Selecting here fires the listener, so pageRotation starts at 1 rather than 0.
        rbRotation_90CW.setSelected(true);
        
        rotationPanel.add(rbRotation_90CW);
        rotationPanel.add(rbRotation_90CCW);
        rotationPanel.add(rbRotation_180);

        // Page range panel
        rbCurrentPage = new JRadioButton(PViewerUtilities.getMessage("DocumentViewer.Current"));
        rbCurrentPage.setMnemonic(PViewerUtilities.getMessage("DocumentViewer.Current.mnemonic").charAt(0));
        // The commands 0, 1 and 2 tell the range buttons apart in pageRangeRadioListener.
        rbCurrentPage.setActionCommand(String.valueOf(0));
        rbCurrentPage.setComponentOrientation(compOri);
        rbCurrentPage.setAlignmentX(alignmentX);
        rbAllPages = new JRadioButton(PViewerUtilities.getMessage("DocumentViewer.AllPages"));
        rbAllPages.setMnemonic(PViewerUtilities.getMessage("DocumentViewer.AllPages.mnemonic").charAt(0));
        rbAllPages.setActionCommand(String.valueOf(1));
        rbAllPages.setComponentOrientation(compOri);
        rbAllPages.setAlignmentX(alignmentX);
        rbRangePages = new JRadioButton(PViewerUtilities.getMessage("DocumentViewer.Pages"));
        rbRangePages.setMnemonic(PViewerUtilities.getMessage("DocumentViewer.Pages.mnemonic").charAt(0));
        rbRangePages.setActionCommand(String.valueOf(2));
        rbRangePages.setComponentOrientation(compOri);
        rbRangePages.setAlignmentX(alignmentX);

        pageRangeRadioGrp = new ButtonGroup();
        pageRangeRadioGrp.add(rbCurrentPage);
        pageRangeRadioGrp.add(rbAllPages);
        pageRangeRadioGrp.add(rbRangePages);

        // Both combo boxes share this array, filled from the selected model's getPageNumber for
        // positions 1 to pageCount. The cast requires the selected model to be a PPageModel, and a
        // pageCount of 0 leaves both combos empty.
        Integer[] pages = new Integer[pageCount];
        
		for (int arrIndex = 0; arrIndex < pageCount; arrIndex++)
		{
			pages[arrIndex] = new Integer(((PPageModel)viewer.getSelectedModel()).getPageNumber(arrIndex+1));
		}
        cbStartPage = new JComboBox(pages);
        cbStartPage.setComponentOrientation(compOri);
        cbStartPage.setAlignmentX(alignmentX);
        // The prototype sizes the combo as if it showed 1000, whatever the real items are.
        cbStartPage.setPrototypeDisplayValue(new Integer(1000));
		ListCellRenderer renderer = cbStartPage.getRenderer();
		// Orientation is applied to the renderer only when it is the basic renderer.
		if (renderer instanceof BasicComboBoxRenderer) {
		    BasicComboBoxRenderer r = (BasicComboBoxRenderer)renderer;
		    r.setComponentOrientation(compOri);
		}
        fromLabel = new JLabel(PViewerUtilities.getMessage("DocumentViewer.From"));
        fromLabel.setLabelFor(cbStartPage);
        fromLabel.setDisplayedMnemonic(PViewerUtilities.getMessage("DocumentViewer.From.mnemonic").charAt(0));
        fromLabel.setComponentOrientation(compOri);
        fromLabel.setAlignmentX(alignmentX);
        
        cbEndPage = new JComboBox(pages);
        cbEndPage.setComponentOrientation(compOri);
        cbEndPage.setAlignmentX(alignmentX);
        cbEndPage.setPrototypeDisplayValue(new Integer(1000));
		renderer = cbEndPage.getRenderer();
		if (renderer instanceof BasicComboBoxRenderer) {
		    BasicComboBoxRenderer r = (BasicComboBoxRenderer)renderer;
		    r.setComponentOrientation(compOri);
		}
        toLabel = new JLabel(PViewerUtilities.getMessage("DocumentViewer.To"));
        toLabel.setLabelFor(cbEndPage);
        toLabel.setDisplayedMnemonic(PViewerUtilities.getMessage("DocumentViewer.To.mnemonic").charAt(0));
        toLabel.setComponentOrientation(compOri);
        toLabel.setAlignmentX(alignmentX);
        
        JPanel rangeBox = new JPanel();
        rangeBox.setLayout(new BoxLayout(rangeBox, BoxLayout.X_AXIS));
        rangeBox.setAlignmentX(alignmentX);
        rangeBox.setComponentOrientation(compOri);
        // BoxLayout.X_AXIS places children left to right whatever their orientation, so the
        // right-to-left branch adds them in reverse to mirror the row.
        if (ltr) {
        	rangeBox.add(rbRangePages);
	        rangeBox.add(Box.createHorizontalStrut(10));
	        rangeBox.add(fromLabel);
	        rangeBox.add(cbStartPage);
	        rangeBox.add(Box.createHorizontalStrut(10));
	        rangeBox.add(toLabel);
	        rangeBox.add(cbEndPage);
        }
        else {
        	rangeBox.add(cbEndPage);
	        rangeBox.add(toLabel);
	        rangeBox.add(Box.createHorizontalStrut(10));
	        rangeBox.add(cbStartPage);
	        rangeBox.add(fromLabel);
	        rangeBox.add(Box.createHorizontalStrut(10));
	        rangeBox.add(rbRangePages);
        }
        
        ItemListener pageRangeRadioListener =
        	new ItemListener() {
        		public void itemStateChanged(ItemEvent e) {
        			JRadioButton rButton = (JRadioButton) e.getSource();
        			if (rButton.isSelected()) {
        				if (rButton.getActionCommand().equalsIgnoreCase("0")) {	// Current page
        					startPage = 0;
        					endPage = 0;
        				} else if (rButton.getActionCommand().equalsIgnoreCase("1")) {	// All pages
        					// An endPage of -1 together with a startPage of 0 is the marker for
        					// all pages, which showRotatePagesDialog checks.
        					startPage = 0;
        					endPage = -1;
        				} else {	// Page range
        					fromLabel.setEnabled(true);	// Set the labels and comboboxes enabled
        					cbStartPage.setEnabled(true);
        					toLabel.setEnabled(true);
        					cbEndPage.setEnabled(true);
        					// The combos are read as soon as the range button is chosen, so their
        					// default selections count even if the user never changes them.
        					startPage = ((Integer) cbStartPage.getSelectedItem()).intValue();
        					endPage = ((Integer) cbEndPage.getSelectedItem()).intValue();
        				}
        			} else {
        				// Only deselecting the range button disables the from/to controls. The
        				// other buttons have nothing to disable.
        				if (rButton.getActionCommand().equalsIgnoreCase("2")) {	// Page range
        					fromLabel.setEnabled(false);	// Set the labels and comboboxes disabled
        					cbStartPage.setEnabled(false);
        					toLabel.setEnabled(false);
        					cbEndPage.setEnabled(false);
        				}
        			}
        		}
        	};
        rbCurrentPage.addItemListener(pageRangeRadioListener);
        rbAllPages.addItemListener(pageRangeRadioListener);
        rbRangePages.addItemListener(pageRangeRadioListener);
     
        // This fires the listener, which sets startPage and endPage to 0.
        rbCurrentPage.setSelected(true);
    
        // These controls are disabled explicitly because the range button was never selected, so
        // its deselect branch has not run.
        fromLabel.setEnabled(false);	// Set the labels and comboboxes disabled
        cbStartPage.setEnabled(false);
        toLabel.setEnabled(false);
        cbEndPage.setEnabled(false);
            
        // Keeps endPage at or above startPage. For example, with start 7 and end 4, end becomes 7.
        // The setSelectedItem call fires this listener again, and that pass takes the else branch
        // because the values are now equal.
        ActionListener rangeComboListener =
        	new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			startPage = ((Integer) cbStartPage.getSelectedItem()).intValue();
        			if (startPage > ((Integer) cbEndPage.getSelectedItem()).intValue()) {
        				endPage = startPage;
        				cbEndPage.setSelectedItem(new Integer(startPage));
        			} else {
        				endPage = ((Integer) cbEndPage.getSelectedItem()).intValue();
        			}
        		}
        	};
        cbStartPage.addActionListener(rangeComboListener);
        cbEndPage.addActionListener(rangeComboListener);
        pageRangePanel.add(rbCurrentPage);
        pageRangePanel.add(rbAllPages);
        pageRangePanel.add(rangeBox);
 
    }
	
	
   	void showRotatePagesDialog()
   	{	
		Object[] messages = new Object[2];
		messages[0] = rotationPanel;
		messages[1] = pageRangePanel;

		boolean ltr = PViewerUtilities.isLeftToRight();
		ComponentOrientation cOrient = ComponentOrientation.LEFT_TO_RIGHT;
		if (!ltr)
			cOrient = ComponentOrientation.RIGHT_TO_LEFT;
		
		JPanel dialogPanel = new JPanel();
		dialogPanel.setLayout(new BoxLayout(dialogPanel, BoxLayout.X_AXIS));
		// Top alignment lines the two panels up at the top when their heights differ.
		rotationPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		pageRangePanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		dialogPanel.setComponentOrientation(cOrient);
		// Same mirroring as the range row: X_AXIS ignores orientation, so the panel order is
		// swapped for right-to-left.
		if (ltr)
		{
			dialogPanel.add(rotationPanel);
			dialogPanel.add(pageRangePanel);
		}
		else
		{
			dialogPanel.add(pageRangePanel);
			dialogPanel.add(rotationPanel);
		}
 		int n = POptionPane.showOptionDialog(viewer, 
 			PViewerUtilities.getMessage("DocumentViewer.RotatePagesDialogTitle"),
 			dialogPanel, -1, -1,
			null); // icon

		// Any result other than 0 clears pageRotation, so no task is created below.
		if (n != 0)
		{
			pageRotation = 0;
		}
     	
    	if (pageRotation != 0)
    	{
    		int[] pages;
    		
    		// This decodes the startPage/endPage encoding set by the range listeners.
    		if ((endPage == 0) && (startPage == 0))
    		{
    			//current page
    			pages = new int[] {viewer.getCurrentPageNumber()};
    		}
    		else if ((endPage == -1) && (startPage == 0))
    		{
    			//all viewable pages
    			try
    			{
    				if (viewer.getViewablePageNumbers() != null)
    				{
    					pages = viewer.getViewablePageNumbers();
    				}
    				else
    				{
			    		// With no viewable list, all pages means 1 to getPageCount(); a count of 4
			    		// gives {1,2,3,4}.
			    		pages = new int[viewer.getPageCount()];
			    		for (int i = 0; i < pages.length; i++)
			    		{
			    			pages[i] = i + 1;
			    		}
			    	}
    			}
    			catch (IOException e)
    			{
    				// When the page lookup fails, the task is still created, but with an empty
    				// page array.
    				pages = new int[0];
    			}
    		}
    		else
    		{
    			//page range
    			try
    			{
    				// The first pass counts range pages that are viewable, and the second fills
    				// them in ascending order. For example, range 2 to 5 with viewable {1,3,5,7}
    				// gives a size of 2 and pages {3,5}.
    				if (viewer.getViewablePageNumbers() != null)
    				{
    					int[] viewablePages = viewer.getViewablePageNumbers();
    					int nviewableInRange = 0;
	    				for (int i = startPage; i <= endPage; i++)
	    				{
	    					for (int j=0; j<viewablePages.length; j++)
	    					{
	    						if (i == viewablePages[j])
	    							nviewableInRange++;
	    					}
	    				}
	    				pages = new int[nviewableInRange];
	    				int m = 0;
	    				for (int i = startPage; i <= endPage; i++)
	    				{
	    					for (int j=0; j<viewablePages.length; j++)
	    					{
	    						if (i == viewablePages[j])
	    						{
	    							pages[m] = i;
	    							m++;
	    						}
	    					}
	    				}
    				}
    				else
    				{
    					// Without a viewable list, the range is contiguous; 3 to 6 gives
    					// {3,4,5,6}.
    					pages = new int[endPage - startPage + 1];
    					for (int i = 0; i < endPage - startPage + 1; i++)
    					{
    						pages[i] = startPage + i;
    					}
    				}
    			}
    			catch (IOException e)
    			{
    				pages = new int[0];
    			}
    		}
    		
	    	// Constructing the task runs it through the task manager, so no reference is kept.
	    	new PRotatePagesTask(viewer.getSelectedModel().getTaskManager(), viewer, pages, pageRotation);
    	}
    }                                                         
}
