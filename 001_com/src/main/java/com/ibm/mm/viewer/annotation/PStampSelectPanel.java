/*
 * Shows a list of stamp definitions, lets the user add, edit and delete them through dialogs, and
 * keeps a stamp annotation in step with the selected entry. Selecting an entry copies its values
 * into the current annotation and redraws a scaled preview. Annotation property events flow the
 * other way, copying the annotation's values into the selected entry. The updatingAnnotationValues
 * flag blocks that copy while the panel is itself writing. The list may share the default vector
 * held by CMBStampAnnotation, and inner classes draw the preview and render each row as an icon
 * plus truncated text.
 */
package com.ibm.mm.viewer.annotation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This panel allows the user to choose a stamp from a list.
 */
class PStampSelectPanel extends JPanel implements CMBAnnotationPropertiesListener
{
    private static final String copyright = "Licensed Materials - Property of Acme Software\n" +
               "Acme Software DB2 Content Manager Enterprise Edition V8 (program number 5724-B19)\n" +
               "(c ) Copyright Acme Software.  1998, 2004.  All Rights Reserved.\n" +
               "US Government Users Restricted Rights -\n" +
               "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
               "Contract with Acme Software\n";

	/**
	 * Single-selection list over availableStamps; its selection decides which entry is written
	 * into theStamp and shown in the preview.
	 */
	private JList stampList;
	private JButton newStamp, editStamp, deleteStamp;
	private JPanel previewPanel;
	private StampPreviewLabel previewLabel;
	/**
	 * Vector of StampObject entries handed to stampList; after each add or delete it is passed to
	 * setListData again so the list reflects it.
	 */
	private Vector availableStamps;
    private Icon normalStampIcon;
    private Icon imageStampIcon;
    /**
     * Annotation being configured: list selection and edits write into it, and property-change
     * events read from it.
     */
    private CMBStampAnnotation theStamp;
    /**
     * True only while this panel writes an entry into theStamp, so handleAnnPropChangedEvent does
     * not copy those same values back into the entry.
     */
    private boolean updatingAnnotationValues;
    /**
     * Dialog fields are set only while a dialog is in use and reset to null afterwards, so dispose
     * closes only a dialog still in progress.
     */
    private PNewStampDialog newStampDialog;
    private PEditStampDialog editStampDialog;
    private CMBAnnotationServices annotationServices;

    public PStampSelectPanel (CMBStampAnnotation stamp, CMBAnnotationServices annotationServices)
    {
        boolean ltr = PAnnotationUtilities.isLeftToRight();
        ComponentOrientation compOri = ComponentOrientation.LEFT_TO_RIGHT;
        float alignmentX = (float)0.0;

        // Right-to-left text flips the component orientation and moves button alignment to the
        // trailing edge, 1.0 instead of 0.0.
        if (!ltr)
        {
            compOri = ComponentOrientation.RIGHT_TO_LEFT;
            alignmentX = (float)1.0;
        }

        this.annotationServices = annotationServices;

        setLayout (new BorderLayout());
        setSize (200, 200);
        theStamp = stamp;
        StampObject defaultStampObject = new StampObject();

        // An entry built from the incoming stamp becomes the initial selection, and the only entry
        // when no shared default list exists.
        defaultStampObject.updateValuesFromAnnotation(theStamp);

        if (CMBStampAnnotation.defaultAvailableStamps == null)
        {
        	availableStamps = new Vector();
        	availableStamps.addElement(defaultStampObject);
        }
        else
        {
        	// The shared vector is used by reference, not copied, so entries added or removed here
        	// also change CMBStampAnnotation.defaultAvailableStamps.
        	availableStamps = CMBStampAnnotation.defaultAvailableStamps;
        }

        // get stamp icons
        normalStampIcon = annotationServices.getImageIcon("Stamp_normal.gif");
        imageStampIcon = annotationServices.getImageIcon("ImageStamp.gif");

        stampList = new StampList(compOri, availableStamps, defaultStampObject);

        JScrollPane listScroll = new JScrollPane(stampList);

        JPanel topBox = new JPanel(new BorderLayout());

        int titleJustfication = 
        	(ltr)? TitledBorder.LEFT : TitledBorder.RIGHT;
        topBox.setBorder(PAnnotationUtilities.getTitledBorder(
        	PAnnotationUtilities.getMessage("Stamp.listName"),
            	titleJustfication, TitledBorder.CENTER));

        // A 3-row, 1-column grid with 5-pixel gaps gives the three buttons equal size.
        JPanel buttonBox = new JPanel (new GridLayout (3,1,5,5));

        newStamp = new JButton(PAnnotationUtilities.getMessage ("Stamp.newStamp"));
        // Each mnemonic is the first character of a localized message, so these messages must be
        // non-empty or charAt(0) throws.
        newStamp.setMnemonic(
        	(PAnnotationUtilities.getMessage(
        	    "Stamp.newStamp.mnemonic")).charAt(0));
        newStamp.setAlignmentX(alignmentX);

        editStamp = new JButton(PAnnotationUtilities.getMessage ("Stamp.edit"));
        editStamp.setMnemonic((PAnnotationUtilities.getMessage(
            "Stamp.edit.mnemonic")).charAt(0));
        editStamp.setAlignmentX(alignmentX);

        deleteStamp = new JButton(PAnnotationUtilities.getMessage ("Stamp.delete"));
        deleteStamp.setMnemonic((PAnnotationUtilities.getMessage(
            "Stamp.delete.mnemonic")).charAt(0));
        deleteStamp.setAlignmentX(alignmentX);

        buttonBox.setComponentOrientation(compOri);
        buttonBox.add (newStamp);
        buttonBox.add (editStamp);
        buttonBox.add (deleteStamp);
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
        buttonPanel.add (buttonBox, BorderLayout.NORTH);

        topBox.add(listScroll, BorderLayout.CENTER);
        // AFTER_LINE_ENDS puts the buttons on the trailing side: right of the list in
        // left-to-right layouts, left of it in right-to-left ones.
        topBox.add (buttonPanel, BorderLayout.AFTER_LINE_ENDS);

        Box bottomBox = Box.createHorizontalBox();
        previewPanel = new JPanel();
        previewPanel.setBorder(PAnnotationUtilities.getTitledBorder(
                PAnnotationUtilities.getMessage("Stamp.preview"),
            	titleJustfication, TitledBorder.CENTER));
        previewLabel = new StampPreviewLabel();
        previewPanel.setLayout(new BorderLayout());
        previewPanel.add("Center", previewLabel);
        bottomBox.add(previewPanel);

        add (topBox, BorderLayout.CENTER);
        add (bottomBox, BorderLayout.SOUTH);

        // Intermediate events while the selection is still adjusting are ignored. A settled
        // selection is written into theStamp with the flag raised, so the resulting property event
        // does not echo back. No selection disables edit and delete.
        stampList.addListSelectionListener (new ListSelectionListener()
            {
                public void valueChanged (ListSelectionEvent event)
                {
                    if (!event.getValueIsAdjusting())
                    {
                        JList src = (JList)event.getSource();
                        StampObject obj = (StampObject)src.getSelectedValue();

                        previewLabel.setStampObject (obj);

                        if (obj != null)
                        {
                            updatingAnnotationValues = true;
                            obj.updateAnnotation (theStamp);
                            updatingAnnotationValues = false;
                            editStamp.setEnabled(true);
                            deleteStamp.setEnabled(true);
                        }
                        else{
                            editStamp.setEnabled(false);
                            deleteStamp.setEnabled(false);
                        }
                    }
                }
            }
        );
        newStamp.addActionListener (new ActionListener()
            {
                public void actionPerformed (ActionEvent event)
                {
                    addNewStamp();
                }
            }
        );
        editStamp.addActionListener (new ActionListener()
            {
                public void actionPerformed (ActionEvent event)
                {
                    editStamp();
                }
            }
        );

        // Delete starts disabled; the selection listener, addNewStamp or setAvailableStamps enable
        // it later.
        deleteStamp.setEnabled(false);
        deleteStamp.addActionListener (new ActionListener()
            {
                public void actionPerformed (ActionEvent event)
                {
                    deleteStamp();
                }
            }
        );
    }

    /**
     * Sets "dummy" stamp, used solely for preview setup
     *
     * @param stamp CMBStampAnnotation
     */
    void setDummyStamp(CMBStampAnnotation stamp)
    {
        // Rebinds the panel to another annotation and pushes the selected entry into it. Unlike
        // the selection listener, this path does not raise updatingAnnotationValues.
        theStamp = stamp;
        StampObject obj =(StampObject) stampList.getSelectedValue();
        //set initial object
        previewLabel.setStampObject (obj);

        if(obj != null)
        {
            obj.updateAnnotation (theStamp);
        }
    }

    private void addNewStamp()
    {
        newStampDialog = new PNewStampDialog(this, annotationServices);
        // The result is read right after show() returns, so the entry and the OK state must be
        // final by then.
        newStampDialog.show();
        StampObject obj = newStampDialog.getStampObject();

        if (newStampDialog.isOkPressed())
        {
            // The new entry is appended, the list data reset, and the entry selected and scrolled
            // into view. That selection fires the selection listener, which writes the entry into
            // theStamp.
            availableStamps.addElement (obj);
            stampList.setListData (availableStamps);
            stampList.setSelectedValue (obj, true);
            previewLabel.setStampObject(obj);
            // Delete becomes available once there are at least two entries, matching the one-entry
            // guard in deleteStamp.
            if (availableStamps.size() > 1)
            {
                deleteStamp.setEnabled(true);
            }
        }
        // Clearing the field means dispose has no finished dialog to close.
        newStampDialog = null;
    }

    private void editStamp()
    {
        StampObject obj = (StampObject)stampList.getSelectedValue();
        // Edit is a no-op when nothing is selected.
        if (obj == null)
        {
            return;
        }

        editStampDialog = new PEditStampDialog(this, annotationServices);
        editStampDialog.editStampObject (obj);
        editStampDialog.show();

        if (editStampDialog.isOkPressed())
        {
            // The dialog's values are copied into the selected object in place, so the list entry
            // changes without resetting the list data. The flag stops the annotation event from
            // copying theStamp back over it.
            editStampDialog.updateStampObject (obj);

            updatingAnnotationValues = true;
            obj.updateAnnotation (theStamp);
            updatingAnnotationValues = false;

            previewLabel.setStampObject (obj);
        }
        editStampDialog = null;
    }

    private void deleteStamp()
    {
        StampObject obj =(StampObject) stampList.getSelectedValue();
        int index = stampList.getSelectedIndex();

        /*
         * If only 1 item in stamp list, delete button should not be enabled,
         * but check it and return if user executes action listener by some
         * other means
         */
        int size = availableStamps.size();
        // Size is taken before removal; a one-entry list is never emptied.
        if(size == 1)
        {
            return;
        }

        // Vector.remove(Object) removes the first entry equal to the selected one.
        availableStamps.remove(obj);

        stampList.setListData(availableStamps);

        // The new selection is the entry just above the removed one. Example: with three entries
        // and index 2 selected, index 1 is selected afterwards. With index 0 selected, index 0 is
        // kept, which now holds the former second entry. Each new selection fires the selection
        // listener, which writes that entry into theStamp.
        if((index-1) >= 0)
        {
            stampList.setSelectedIndex(index-1);
        }
        else if(index == 0 && size > 1)
        {
            stampList.setSelectedIndex(index);
        }
        else
        {
            // Reached only when nothing was selected (index -1); theStamp is then cleared.
            theStamp = null;
        }

        if(availableStamps.size() <= 1)
        {
            deleteStamp.setEnabled(false);
        }

        obj =(StampObject) stampList.getSelectedValue();
        if(obj != null)
        {
            previewLabel.setStampObject(obj);
        }
        // paintImmediately repaints the list synchronously, so the row change shows before this
        // handler returns.
        stampList.paintImmediately(stampList.getBounds());

        return;
    }

    /**
     * Updates preview label. Can affect one of:  stampList, previewLabel,
     * theStamp object.
     */
    public void handleAnnPropChangedEvent (CMBPageAnnotation a)
    {
        // Without a selected entry there is nothing to refresh.
        StampObject obj =(StampObject) stampList.getSelectedValue();

        if(obj == null)
        {
            return;
        }

        //check object flag
        if (!updatingAnnotationValues)
        {
            // Copies the annotation's current values into the selected entry, unless the change
            // came from this panel writing that entry into theStamp.
            obj.updateValuesFromAnnotation(theStamp);
        }

        previewLabel.setStampObject (obj);
        // The list row is repainted at once because the entry's text or type may have changed in
        // place.
        stampList.paintImmediately(stampList.getBounds());
    }

    public void handleAnnPropWillChangeEvent (CMBPageAnnotation a)
    {
        // Apply changes immediately while the containing window is showing
        if (SwingUtilities.getWindowAncestor (this) != null &&
            SwingUtilities.getWindowAncestor (this).isVisible())
        {
            a.setApplyNow (true);
        }
    }

    /**
     *    A JList with initialization.
     */
    class StampList extends JList
    {
        /**
         * Constructor
         *
         * @param compOri ComponentOrientation
         * @param stamps Vector of StampObjects
         * @param defaultStampObject StampObject
         */
        StampList (ComponentOrientation compOri, Vector stamps, StampObject defaultStampObject)
        {
            // The list is built over the given vector of stamp entries.
            super (stamps);
            setComponentOrientation(compOri);
            setVisibleRowCount (5);
            setCellRenderer(new StampCellRenderer());
            setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
            // Starts with the given default entry selected and scrolled into view.
            setSelectedValue (defaultStampObject, true);
        }

        public Dimension getPreferredSize()
        {
            Dimension d = super.getPreferredSize();
            // Preferred width is fixed to the width of sixteen capital letters in the list font,
            // whatever the entries hold. The cell renderer truncates text to the same width.
            d.width = getFontMetrics(getFont()).stringWidth("ABCDEFGHIJKLMNOP");
            return d;
        }
    }

    /**
     *    A simple component for showing what the stamp will look like.
     */
    class StampPreviewLabel extends JComponent
    {
        static final int PREVIEW_WIDTH = 250;
        static final int PREVIEW_HEIGHT = 100;

        CMBStampAnnotation stamp =  null;

        /**
         * Each call builds a fresh annotation from the entry's fields, with an empty rectangle and
         * its own annotation set. The preview therefore never draws or changes theStamp. A null
         * entry clears the preview.
         */
        public void setStampObject (StampObject stampObject)
        {
            if (stampObject != null)
            {
                stamp = new CMBStampAnnotation (new Rectangle(0, 0, 0, 0));
                CMBAnnotationSet stampAnnotationSet =
                    new CMBAnnotationSet(annotationServices, null, null, 0);
                stamp.setAnnotationSet(stampAnnotationSet);
                stamp.setTransparent (false);
                stamp.setFillColor (stampObject.fillColor);
                stamp.setFont (stampObject.stampFont);
                stamp.setStampAngle (stampObject.stampAngle);
                stamp.setBorderColor (stampObject.borderColor);
                stamp.setBorderWidth (stampObject.borderWidth);
                // retrieveImageData decides between an image stamp and a text stamp. Image stamps
                // are resized to the stored image size when one is known.
                if (stampObject.retrieveImageData())
                {
                    stamp.setImageStamp(true);
                    stamp.setImageData(stampObject.imageData);
                    if (stampObject.imageSize != null)
                    {
                        stamp.resizeDrawRect(
                            stampObject.imageSize.width, stampObject.imageSize.height);
                    }
                }
                else
                {
                    stamp.setImageStamp(false);
                    stamp.setStampText (stampObject.stampText);
                }
            }
            else {
                stamp = null;
            }
            invalidate();
            repaint();
        }

        public void paint (Graphics g)
        {
            super.paint (g);
            Graphics2D g2 = (Graphics2D) g;

            if (stamp != null) {
                // The scale only ever shrinks the stamp to fit 250 by 100, never enlarges it.
                // Example: a 500x80 rectangle gives 250/500 = 0.5, and the height fits. A 300x200
                // rectangle gives about 0.83 from width, then min(0.83, 100/200) = 0.5.
                Rectangle r = stamp.getRefreshRect();

                // Find some factor to make the preview smaller if it doesn't fit
                double scale = 1.0;

                if (r.width > PREVIEW_WIDTH) {
                    scale = PREVIEW_WIDTH / (double)r.width;
                }
                if (r.height > PREVIEW_HEIGHT) {
                    scale = Math.min (scale, PREVIEW_HEIGHT / (double)r.height);
                }

                // Move the stamp to the center of the panel and size it properly
                g2.translate (getInsets().left + getWidth()/2, getInsets().top + getHeight()/2);
                g2.scale (scale, scale);
                g2.translate (-r.width/2 - r.x, -r.height/2 - r.y);

                stamp.draw (g2);
            }
            else{
                // Without a stamp the area is cleared in the parent's background colour rather
                // than left with old drawing.
                Color bgColor = getParent().getBackground();
                g2.setBackground(bgColor);
                g2.clearRect(0,0,(int)getSize().getWidth(), (int)getSize().getHeight());
            }
        }

        public Dimension getPreferredSize()
        {
            // Preferred size equals the preview limits used for scaling in paint.
            return new Dimension (PREVIEW_WIDTH, PREVIEW_HEIGHT);
        }
    }

    /**
     *    A cell renderer to show the stamp icon and text in a list.
     */
    protected class StampCellRenderer extends JPanel implements ListCellRenderer
    {
        /**
         * One renderer panel is reused for every row, so each call must reset the icon, text,
         * colours and border.
         */
        JLabel iconLabel = new JLabel();
        JTextField textField = new JTextField();
        
        protected Border noFocusBorder;

        StampCellRenderer()
        {
            setLayout(new BorderLayout());
            add(iconLabel, BorderLayout.BEFORE_LINE_BEGINS);
            add(textField, BorderLayout.CENTER);
            applyComponentOrientation(PAnnotationUtilities.getComponentOrientation());
            // The field has no initializer, so the border is created on construction.
            if (noFocusBorder == null)
            {
                noFocusBorder = new EmptyBorder(1, 1, 1, 1);
            }
            setOpaque(true);
            setBorder(noFocusBorder);
            textField.setBorder(noFocusBorder);
        }

        public Component getListCellRendererComponent (
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean hasFocus
        )
        {
        	StampObject obj = (StampObject) value;
        	setOpaque(true);

        	// Image stamps show only the file name after the last path separator. Example:
        	// "dir/x.gif" with '/' as separator shows "x.gif". A separator at position 0 (index
        	// not > 0) keeps the full text.
        	if (obj.imageStamp)
        	{
        		iconLabel.setIcon(imageStampIcon);
        		int pathdelimindex = -1;
        		String imageFileName = obj.getText();
        		if (imageFileName != null)
            	{	
        			pathdelimindex = 
        				imageFileName.lastIndexOf(File.separatorChar);
            	}
        		if (pathdelimindex > 0)
            	{	
        			textField.setText(imageFileName.substring(
        					pathdelimindex+1));	
            	}
        		else
            	{	
        		    textField.setText(imageFileName);
            	}
        	}
        	else
            {	
				iconLabel.setIcon(normalStampIcon);
				textField.setText(obj.getText());
            }

        	/* See if the text is longer than the available space and
        	 * truncate it if necessary
        	 */
        	int actw = 
        		getFontMetrics(getFont()).stringWidth(textField.getText());
        	// Available width is the same sixteen-letter width used by StampList. Characters are
        	// dropped from the end until the prefix plus the localized ellipsis is strictly
        	// narrower. If no prefix fits, the text stays untruncated.
        	int availw = 
        		getFontMetrics(getFont()).stringWidth("ABCDEFGHIJKLMNOP");
        	if (actw > availw)
            {
        		int ellipsisw = 
        			getFontMetrics(getFont()).stringWidth(
        				PAnnotationUtilities.getMessage(
        					"Annotation.ellipsis"));
        		for (int i = textField.getText().length();
        			i > 0;
        			i--)
            	{
 
        			String truncatedText =
        				textField.getText().substring(0, i);
        			int truncw = 
        				getFontMetrics(getFont()).stringWidth(truncatedText);
        			if ((truncw + ellipsisw) < availw)
        			{		
        				textField.setText(truncatedText +
        					PAnnotationUtilities.getMessage(
        						"Annotation.ellipsis"));
        				break;
        			}
        		}
        		
        	}

            // add accessibility
        	getAccessibleContext().setAccessibleName(obj.getText());

        	// Selected rows use the system highlight colours; the child components are set too so
        	// they do not keep the colours of a previous row.
        	if (isSelected)
        	{
        		setBackground(SystemColor.textHighlight);
           		setForeground(SystemColor.textHighlightText);
           		iconLabel.setBackground(SystemColor.textHighlight);
           		iconLabel.setForeground(SystemColor.textHighlightText);
           		textField.setBackground(SystemColor.textHighlight);
           		textField.setForeground(SystemColor.textHighlightText);
           	}
        	else
        	{
        		setBackground(SystemColor.text);
           		setForeground(SystemColor.textText);
           		iconLabel.setBackground(SystemColor.text);
           		iconLabel.setForeground(SystemColor.textText);
           		textField.setBackground(SystemColor.text);
           		textField.setForeground(SystemColor.textText);
           	}

        	/* Allow a focus border.
        	 */
        	LineBorder line = new LineBorder(
        		SystemColor.textHighlightText, 1);
        	EmptyBorder empty = new EmptyBorder(1,1,1,1);

        	if (hasFocus == true)
        	{
        		setBorder(line);
        	}
        	else
        	{
        		setBorder(empty);
            }
            // Orientation is reapplied on each call from the current text direction.
            if (PAnnotationUtilities.isLeftToRight()){
            	setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
            } else {
                setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
            }
        	return (this);
        }
    }

    /**
     * Returns the live vector used by the list, so changes to it affect this panel.
     */
    public Vector getAvailableStamps()
    {
        return availableStamps;
    }

    public void setAvailableStamps (Vector stamps)
    {
        // A null vector is ignored and the current list kept.
        if (stamps != null)
        {
            availableStamps = stamps;
            stampList.setListData (availableStamps);

            // After the list is replaced, the entry matching the annotation defaults is selected,
            // or the first entry when none matches.
            setDefaultStamp (CMBStampAnnotation.defaultText,
                    CMBStampAnnotation.defaultBorderColor,
                    CMBStampAnnotation.defaultBorderWidth,
                    CMBStampAnnotation.defaultFillColor,
                    CMBStampAnnotation.defaultAngle,
                    CMBStampAnnotation.defaultFont);

            // Delete is enabled only with more than one entry, matching the guard in deleteStamp.
            if (availableStamps.size() > 1)
            {
                deleteStamp.setEnabled(true);
            }
            else {
                deleteStamp.setEnabled(false);
            }
        }
    }

    public void setDefaultStamp (String stampText,
    		                     Color borderColor,
    		                     int borderWidth,
    		                     Color fillColor,
                                 int stampAngle,
                                 Font stampFont)
    {
    	/* Get an object similar to the default one
    	 * and select it if it exists, otherwise, get the
    	 * first one in the list.
    	 */
    	int i=0;
    	Object obj = null;

    	// A linear search stops at the first entry whose text, border colour, border width, fill
    	// colour, angle and font all match. Each entry's text, colours and font must be non-null,
    	// since equals is called on them.
    	while (i<availableStamps.size() && obj == null)
    	{
    		StampObject availObj = 
    			(StampObject)availableStamps.elementAt(i);
    		if (availObj.stampText.equals(stampText) &&
                availObj.borderColor.equals(borderColor) &&
                availObj.borderWidth == borderWidth &&
                availObj.fillColor.equals(fillColor) &&
                availObj.stampAngle == stampAngle &&
                availObj.stampFont.equals(stampFont))
    		{
    			obj = availableStamps.elementAt(i);
    		}
    		i++;
    	}

    	if (obj != null)
    	{
    	    // Selecting a match fires the selection listener, which writes the entry into
    	    // theStamp.
    	    stampList.setSelectedValue(obj, true);
    	}
    	else {
    	    stampList.setSelectedIndex(0);
    	}

    }
    /**
     * dispose all dialogs created by PStampSelectPanel
     */
    public void dispose()
    {
        // Only a dialog still referenced is closed; add and edit clear their references once the
        // dialog returns.
        if (newStampDialog != null)
        {
            newStampDialog.dispose();
        }
        if (editStampDialog != null)
        {
            editStampDialog.dispose();
        }
    }

}
