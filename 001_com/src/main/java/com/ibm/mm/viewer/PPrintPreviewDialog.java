/*
 * A non-modal window that shows a Pageable document in a PrintPreviewPanel, with buttons that page
 * forward, page back, or hide the window. Close hides the window without disposing it, so the same
 * instance can be shown again.
 */
package com.ibm.mm.viewer;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.Pageable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

class PPrintPreviewDialog extends JDialog
{

	private static final String copyright = "Licensed Materials - Property of Example Corp" + "\n" 
											+ "\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved." + "\n"
											+ "US Government Users Restricted Rights -" + "\n" 
											+ "Use, duplication or disclosure restricted by GSA ADP Schedule" + "\n"
											+ "Contract with Example Corporation" + "\n";

    private JButton nextButton;
    private JButton previousButton;
    private JButton closeButton;
    private PrintPreviewPanel previewPanel;

    /**
     * Not modal, because the two-argument JDialog constructor is used.
     */
    public PPrintPreviewDialog(Frame parent, Pageable doc) 
    {
        super(parent, "Print Preview");
    	initializeLayout( doc );
    }

    public void initializeLayout(Pageable doc)
    {
        // Fixed starting size of 500 by 500 pixels.
        setSize(500, 500);
        previewPanel = new PrintPreviewPanel(doc);
        JPanel buttonPanel = new JPanel();
        nextButton = new JButton("Next");
        nextButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // Passes a step of +1 to the panel for Next and -1 for Previous.
                previewPanel.flipPage(1);
            }
        });
        previousButton = new JButton("Previous");
        previousButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                previewPanel.flipPage(-1);
            }
        });
        closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                setVisible(false);
            }
        });
        buttonPanel.add(nextButton);
        buttonPanel.add(previousButton);
        buttonPanel.add(closeButton);
        // "Center" and "South" are BorderLayout constraints, which is the content pane's default
        // layout; the preview takes all space not used by the button row.
        getContentPane().add(previewPanel, "Center");
        getContentPane().add(buttonPanel, "South");
    }
}
