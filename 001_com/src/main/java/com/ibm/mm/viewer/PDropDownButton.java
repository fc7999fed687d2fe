package com.ibm.mm.viewer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Creates a button which drops down a menu that enables a user to pick
 * which tool to use.
 * 
 */
class PDropDownButton extends JButton {   
    private JButton selectedToolButton;
    private Action[] tools;
    private CMBGenericDocViewer gdv; 
    
	/**
	 * Creates a button which drops down a menu that enables a user to pick
	 * which tool to use.
	 */
    public PDropDownButton(CMBGenericDocViewer gdv) {
    	this.gdv = gdv;
		setLayout(new BorderLayout(0, 0));
		
		// Create the action for the drop down button
		setAction(new DropDownAction());
		    	
		// Set button icon
		setIcon(loadIcon("DropDown.gif")); //$NON-NLS-1$
		
		// Create the button that shows the selected tool
		selectedToolButton = new JButton();
		// The selected-tool button sits at the leading edge inside this button. The drop-down icon
		// of this button occupies the rest.
		add(selectedToolButton, BorderLayout.BEFORE_LINE_BEGINS);
		
		// Create a single listener for the 2 buttons
		DropDownMouseListener ddml = new PDropDownButton.DropDownMouseListener();
		// One listener is shared so that hovering over either part highlights both parts as a
		// single control.
		addMouseListener(ddml);
		selectedToolButton.addMouseListener(ddml);
    }
          
    /* Sets the array of tools that can be selected */
    public void setTools(Action[] tools) {
		this.tools = tools;
		PropertyChangeListener pcl = new ToolPropertyChangeListener(); 
		for (int i = 0; i < tools.length; i++) {
			tools[i].addPropertyChangeListener(pcl);
		}
		// Precondition: tools holds at least one action, and the first one becomes the initial
		// tool. Each call to setTools adds another listener to every action.
		selectedToolButton.setAction(tools[0]);
    }
    
    /* Returns the button that represents the selected tool */
    public JButton getSelectedToolButton() {
		return selectedToolButton;
    }
    
    private ImageIcon loadIcon(String name) {
		// Resolved through the viewer's class loader. Returns null when the image is missing,
		// which leaves the button without an icon.
		URL resource = gdv.getClass().getClassLoader().getResource("com/ibm/mm/viewer/images/" + name); //$NON-NLS-1$

		if (resource != null)
		{
		  ImageIcon normalIcon = new ImageIcon(resource);
		  return normalIcon;
		}
	
		return null;
    }
    		    
    /* DropDownAction pops up the drop down menu */
    private class DropDownAction extends AbstractAction {
		public void actionPerformed(ActionEvent ae) {
			// Display the menu
			JPopupMenu popupMenu = new JPopupMenu();
			// Forces a heavyweight popup so the menu can appear above heavyweight components.
			popupMenu.setLightWeightPopupEnabled(false);
			for (int i = 0; i < tools.length; i++) {
				
			    JMenuItem mi;
			    // Actions whose "toggle" value is Boolean.TRUE appear as check items. Such actions
			    // must be CMBViewerAction instances, or the cast fails.
			    Boolean toggle = (Boolean) tools[i].getValue("toggle"); //$NON-NLS-1$
			    if (toggle != null && toggle.booleanValue()) {
					mi = new JCheckBoxMenuItem(tools[i]);
					((JCheckBoxMenuItem)mi).setSelected(((CMBViewerAction)tools[i]).isSelected());
			    } else {
					mi = new JMenuItem(tools[i]);
			    }
			    
			    popupMenu.add(mi);
			    mi.addActionListener(new ToolActionListener());	
			}
		
			// Opens just below the selected-tool button.
			popupMenu.show(selectedToolButton, 0, selectedToolButton.getHeight());
		}
    }
    
    /* ToolActionListener sets the tool button to the selected tool */
    private class ToolActionListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
		    // The chosen item's action becomes the current tool. The text copied from the action
		    // is then cleared.
		    selectedToolButton.setAction(((JMenuItem)ae.getSource()).getAction());
		    selectedToolButton.setLabel(null);
		}
    }
    
    /* Enables the drop down button while at least one tool is enabled */
    private class ToolPropertyChangeListener implements PropertyChangeListener
    {
		 public void propertyChange(PropertyChangeEvent evt)
		 {
		 	// The drop-down stays enabled while at least one tool is enabled. It is disabled when
		 	// none are.
		 	for (int i = 0; i < tools.length; i++)
		 	{
				if (tools[i].isEnabled())
				{
					setEnabled(true);
					return;
				}
		 	}
			setEnabled(false);
		 }
    	
    }
    
    /* DropDownMouseListener responds to the user inputs */
    private class DropDownMouseListener implements MouseListener {
		public void mouseClicked(MouseEvent e) {}

		public void mouseEntered(MouseEvent e) {
			selectedToolButton.getModel().setRollover(true);
			PDropDownButton.this.getModel().setRollover(true);
		}
	
		public void mouseExited(MouseEvent e) {
			selectedToolButton.getModel().setRollover(false);
			PDropDownButton.this.getModel().setRollover(false);
		}
	
		public void mousePressed(MouseEvent e) {}
		public void mouseReleased(MouseEvent e) {}
    }
}
