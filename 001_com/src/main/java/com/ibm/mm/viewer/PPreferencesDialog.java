/*
 * Shows a modal dialog in which a tree of preference categories, built from a caller-supplied root
 * node, sits beside a panel that displays the component of whichever CMBPreferenceSet is selected.
 * The constructor only configures the tree. buildLayout must be called afterwards to create the
 * panels, buttons and Esc/F6 bindings and to select the first row. OK, Export and Import each walk
 * the viewer's own preference-set tree in preorder rather than the displayed tree. OK applies
 * every set and copies it into the viewer. Export merges every set's exported properties and
 * writes them through the viewer. Import loads a file into the viewer and then re-initialises
 * every set from the viewer's user properties.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

/**

 * This dialog presents user preferences to the user for selection.
 * The preferences are displayed in a tree format on the left side
 * of the dialog. The selected preference category is presented on 
 * the right side of the dialog via a <CODE>CMBPreferenceSet</CODE>
 * implementation specific to the selected preference category.
 *
 */
class PPreferencesDialog extends JDialog implements TreeSelectionListener
{
    /**
     * The file name suffix of preferences files.
     */
    final static String preferencesFileSuffix = PViewerUtilities.getMessage("preferenceDialog.preferencesFileFilter.suffix");

    private static final String VIEWER_CONFIG_DELIM = ",";

	/**
	 * Help listeners, notified in insertion order by fireCMBDocHelpEvent. Whether this is empty
	 * when makeRightButtonPanel runs decides whether a Help button exists at all, so listeners
	 * must be added before buildLayout is called.
	 */
	protected Vector docHelpListeners = new Vector();

    /**
     * Filled lazily by getCompOri on first use and reused afterwards, so the orientation read from
     * PViewerUtilities stays fixed for the dialog's lifetime.
     */
    private ComponentOrientation compOri = null;

    private boolean needToRequestFocus = true;

    private JTree tree;
    private JPanel setPanel; //The panel where the pref. set resides
    /**
     * Both scroll panes are read by the F6 action's getNextSide to tell which side holds focus;
     * they stay null until makeCenterPanel runs.
     */
    JScrollPane treeView;
    JScrollPane setView;

    /**
     * Each button is created on the first call to its getter, which is also the only time it gets
     * its listener, so repeated getter calls never stack listeners.
     */
    private JButton okButton = null;
    private JButton cancelButton = null;
    private JButton importButton = null;
    private JButton exportButton = null;
    private JButton helpButton = null;

    private Hashtable preferenceSets = null;

    // configuration properties
    private Properties configProperties = null;
    private CMBGenericDocViewer viewer = null;
    /**
     * The set whose component is currently in setPanel, or null when a non-set node is selected;
     * dispose disposes only this set.
     */
    private CMBPreferenceSet currentSet;

    /**
     * File chooser used to show to selection of preferences input or output
     * file.
     */
    JFileChooser chooser;

    /**
     * Create a new preferences dialog.
     *
     * @param owner 	The owning window.
     * @param _viewer 	The parent <CODE>CMBGenericDocViewer</CODE>.
     */
    PPreferencesDialog(Frame owner, CMBGenericDocViewer _viewer, Properties props, DefaultMutableTreeNode top)
    {
		// The true argument makes the dialog modal, so showing it blocks the caller until the
		// dialog is hidden.
		super(owner, PViewerUtilities.getMessage("preference.Title"), true);
        setName("Preferences");
        configProperties = props;
        viewer = _viewer;
        // Esc, OK and Cancel all end in a WINDOW_CLOSING event, which with HIDE_ON_CLOSE only
        // hides the dialog; releasing it requires an explicit dispose call.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        
        //initialize tree
        tree = new JTree(top);
        tree.setName("PreferenceSetTree");
        // With the root hidden, its children appear as the top-level categories, and the root
        // handles still let them collapse.
        tree.setRootVisible(false);
        tree.getSelectionModel().setSelectionMode
                (TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setShowsRootHandles(true);
        // Null icons make every row show text only.
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setOpenIcon(null);                  
        renderer.setClosedIcon(null);                  
        renderer.setLeafIcon(null); 
        tree.setCellRenderer(renderer);
         
        // getRowCount is re-read on each pass and grows as rows expand, so nested rows get
        // expanded too. For example, two categories with one child each start at 2 rows. Expanding
        // row 0 makes 3, row 1 is that child, and expanding row 2 makes 4.
        for(int i =0; i < tree.getRowCount(); i++)
            tree.expandRow(i);
        // valueChanged writes to setPanel, which only exists after buildLayout. The first real
        // selection is therefore made there, after the panel has been built.
        tree.addTreeSelectionListener(this);         
   }
   
   /**
    * Builds the tree pane and the set pane. BEFORE_LINE_BEGINS puts the tree at the leading edge,
    * so under right-to-left orientation it ends up on the right. Also binds F6 to move focus
    * between the two panes.
    */
   private JPanel makeCenterPanel()
   {
       JPanel panel = new JPanel();
       panel.setLayout(new BorderLayout());
       
       treeView = new JScrollPane(tree);
       treeView.setName("TreeView");
       
        setPanel = new JPanel();
        setPanel.setName("SelectedPreferenceSetPanel");
        setPanel.setLayout(new BorderLayout());
        setView = new JScrollPane(setPanel);
        setView.setName("SetView");

       panel.add(treeView, BorderLayout.BEFORE_LINE_BEGINS);
       panel.add(setView, BorderLayout.CENTER);
       
       AbstractAction SwitchPaneAction = new AbstractAction() {
          public void actionPerformed(ActionEvent e)
            {
                // get the two sides
                Component left = treeView;
                Component right = setView;
                // get the current focus component
                KeyboardFocusManager manager;
                manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                Component focus = manager.getFocusOwner();
                // get the old-focus side and focus on new side
                Component focusOn = getNextSide(PPreferencesDialog.this, focus);
                // if have somewhere to set focus
                if (focusOn != null)
                {
                    // if currently focused in left, then focus in right, likewise,
                    // if currently focused in right, focus in left. Otherwise, ignore F6
                    if ((focus != null) &&
                        ((SwingUtilities.isDescendingFrom(focus, left) &&
                          SwingUtilities.isDescendingFrom(focusOn, left)) ||
                         (SwingUtilities.isDescendingFrom(focus, right) &&
                          SwingUtilities.isDescendingFrom(focusOn, right))))
                        return;
                    // set the focus to the other side
                    manager.focusNextComponent(focusOn);
                }
            }

            // For example, focus on a tree row gives setView. Focus inside a preference set
            // component, or null focus, gives treeView. setView is used as a fallback only if
            // treeView is null.
            private Component getNextSide(PPreferencesDialog dlg, Component focus)
            {
                Component left = dlg.treeView;
                Component right = dlg.setView;
                Component rc = null;

                if ((focus != null) &&
                    SwingUtilities.isDescendingFrom(focus, left) &&
                    (right != null))
                    rc = right;

                if (rc != null)
                    return rc;

                rc = left;
                if (rc == null)
                    rc = right;
                return rc;
            }
        };

        // add the F6 key function
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
        getRootPane().
                getInputMap().get(keyStroke);
        // Because the binding uses WHEN_ANCESTOR_OF_FOCUSED_COMPONENT on the center panel, F6
        // reacts only while focus is inside the tree or the set pane, not on the bottom buttons.
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke,
            "switchpane");
        panel.getActionMap().put("switchpane", SwitchPaneAction);
       return panel;
   }
   
   /**
     * Determine the maximum prefered size of the preference view components.
     *
     * @return The maximum preferred size, or 0,0 if there are no preference
     *                      views
     */
   Dimension getMaxViewPreferredSize() {
	// Takes the widest width and the tallest height independently, so the result can exceed every
	// single component. For example, sizes 300x100 and 200x250 give 300x250. Nodes that are not
	// preference sets, and sets with a null component, are skipped.
	Dimension maxSize = new Dimension(0,0);
        Enumeration nodes = viewer.getPreferenceSets().preorderEnumeration();
        DefaultMutableTreeNode node;
        
        while (nodes.hasMoreElements())
        {
            node = (DefaultMutableTreeNode) nodes.nextElement();
            
            if(node.getUserObject() instanceof CMBPreferenceSet)
            {   
                CMBPreferenceSet ps = (CMBPreferenceSet) node.getUserObject();
                
                if (ps.getComponent() != null) {
                        Dimension psSize = ps.getComponent().getPreferredSize();
                        if (psSize.height > maxSize.height)
                            maxSize.height = psSize.height;
                        if (psSize.width > maxSize.width)
                            maxSize.width = psSize.width;
                }
            }
        }
        return maxSize;
   }      
    /**
     * The center panel must be built first because it creates setPanel, which the preferred-size
     * call and the first-row selection below rely on.
     */
    void buildLayout() {
        getContentPane().add(BorderLayout.CENTER, makeCenterPanel());
        getContentPane().add(BorderLayout.SOUTH, makeButtonPanel()); 
        // Applies orientation recursively to the components present now; set components swapped in
        // later by displaySet do not receive it from this call.
        applyComponentOrientation(getCompOri());
                
        AbstractAction EscAction = new AbstractAction(){                      
            public void actionPerformed(ActionEvent e)      
            {
                // Esc behaves like Cancel: the dialog closes and no set's applyAction runs.
                dispatchEvent(new WindowEvent(PPreferencesDialog.this, WindowEvent.WINDOW_CLOSING));
            }};

        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        getRootPane().getInputMap().get(keyStroke);
        // WHEN_IN_FOCUSED_WINDOW makes Esc work wherever focus sits inside the dialog.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "escape"); // add the ESC key function
        getRootPane().getActionMap().put("escape", EscAction);

        // Sizing setPanel to the largest set component leaves room for every category. Selecting
        // row 0 next then fills it through valueChanged and displaySet.
        setPanel.setPreferredSize(getMaxViewPreferredSize());

        // select the first row to display something in the preferences dialog
        tree.setSelectionRow(0);
        // ensure that after the window has been opened that we get the focus, so Esc works without needing to move the mouse over the dialog
        addWindowListener(new WindowAdapter() {
                // Requests focus once the window opens, so key bindings respond without first
                // clicking inside the dialog.
                public void windowOpened( WindowEvent we )
                {
                    requestFocus();
                }
            } 
            );
    }
    
    /**
     * Import and Export go to the leading edge and OK/Cancel/Help to the trailing edge;
     * BEFORE_LINE_BEGINS and AFTER_LINE_ENDS swap sides under right-to-left orientation.
     */
    private JPanel makeButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(makeLeftButtonPanel(), BorderLayout.BEFORE_LINE_BEGINS);
        panel.add(makeRightButtonPanel(), BorderLayout.AFTER_LINE_ENDS);

        return panel;
    }

    private JPanel makeLeftButtonPanel()
    {
        JPanel panel = new JPanel();
        JPanel buttons;
        panel.setLayout(new FlowLayout(FlowLayout.TRAILING));
        buttons = new JPanel();
        // GridLayout with one row and zero columns gives each added button an equal-width cell, as
        // wide as the widest one.
        buttons.setLayout(new GridLayout(1, 0, 5, 5));
        buttons.add(getImportButton());
        buttons.add(getExportButton());
        panel.add(buttons, BorderLayout.BEFORE_LINE_BEGINS);
        panel.setComponentOrientation(this.getCompOri());
        return panel;
    }
 
    private JPanel makeRightButtonPanel()
    {
        JPanel panel = new JPanel();
        JPanel buttons = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.TRAILING));
        buttons.setLayout(new GridLayout(1, 0, 5, 5));
        buttons.add(getOkButton());
        buttons.add(getCancelButton());
        // The Help button is added only if listeners are already registered; adding listeners
        // later does not create it.
        if(!this.docHelpListeners.isEmpty())
            buttons.add(getHelpButton());

        panel.add(buttons, BorderLayout.AFTER_LINE_ENDS);
        panel.setComponentOrientation(this.getCompOri()); 
        return panel;
    }
    
    /**
     * Reads the tree's last selected node instead of the event path; that node is null when the
     * selection is cleared, and the panel is then left unchanged.
     */
    public void valueChanged(TreeSelectionEvent e) {
		DefaultMutableTreeNode node;

		node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();

		if (node == null) return;

		Object nodeInfo = node.getUserObject();

		if(nodeInfo instanceof CMBPreferenceSet) {
            CMBPreferenceSet set = (CMBPreferenceSet)nodeInfo;
            displaySet(set);
		} else {
            // A node without a preference set, such as a grouping heading, clears the panel so no
            // stale set stays visible.
            currentSet = null;
			setPanel.removeAll();
			setPanel.repaint();
		}
	}

    /**
     * A null set leaves the previous display untouched. A set whose component is null leaves the
     * panel empty. The old component is removed before the new one is added, and revalidate lays
     * out the added component.
     */
    private void displaySet(CMBPreferenceSet set) {
		if (set != null) {
			currentSet = set;
            setPanel.removeAll();
            setPanel.repaint();
            if (set.getComponent() != null) {
                setPanel.add(set.getComponent());
                setPanel.revalidate();
                setPanel.repaint();
            }
		}
    }

	private JButton getOkButton()
	{
		if ( okButton == null) {
			okButton = new JButton(PViewerUtilities.getMessage("preference.button.Ok"));
			// As the root pane's default button, OK fires when Enter is pressed and the focused
			// component does not consume the key.
			getRootPane().setDefaultButton(okButton);
			okButton.addActionListener
			(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						okAction();
					}
				}
			);
		}
		return okButton;
	}
    
	private JButton getCancelButton()
    {
        if ( cancelButton == null)
        {
			cancelButton = new JButton(PViewerUtilities.getMessage("preference.button.Cancel"));
			cancelButton.addActionListener
			(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
                        // Hides first, then sends WINDOW_CLOSING so window listeners still see the
                        // close; no preference set is applied on this path.
                        setVisible(false);
                        dispatchEvent(new WindowEvent(PPreferencesDialog.this, WindowEvent.WINDOW_CLOSING));
					}
				}
			);
		}
		return cancelButton;
    }

    private JButton getHelpButton()
    {
        if ( helpButton == null)
        {
			helpButton = new JButton(PViewerUtilities.getMessage("preference.button.Help"));
			helpButton.addActionListener
			(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Each registered listener receives one event whose source is this dialog.
						fireCMBDocHelpEvent();
					}
				}
			);
		}
		return helpButton;
    }
    
    
    
    private JButton getExportButton()
    {
        if ( exportButton == null) 
        {
			exportButton = new JButton(PViewerUtilities.getMessage("preference.button.Export"));
			exportButton.addActionListener
			(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						exportAction();
					}
				}
			);
		}
		return exportButton;
    }

    /**
     * Visits the viewer's sets in preorder, so parents come before children. Each set runs
     * applyAction before its values are copied into the viewer. The dialog closes only after every
     * set has been handled.
     */
    private void okAction()
    {
        Enumeration nodes = viewer.preferenceSets.preorderEnumeration();
        DefaultMutableTreeNode node;
        
        while (nodes.hasMoreElements())
        {
            node = (DefaultMutableTreeNode) nodes.nextElement();
            
            if(node.getUserObject() instanceof CMBPreferenceSet)
            {
                CMBPreferenceSet ps = (CMBPreferenceSet) node.getUserObject();
                ps.applyAction();
                viewer.updateUserPreferencesFromPreferenceSet(ps);
            }
        }
        
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }   
        
    private void exportAction()
    {
        final String methodName = "exportAction";
        Enumeration nodes;
        DefaultMutableTreeNode node;
        // export the preferences
        PreferencesFileFilter filter;
        int ret;
        File saveFile;
        int option;
        // Starts in the user's home directory. The chooser is kept in a field so that dispose can
        // cancel it while it is showing.
        chooser = new JFileChooser(System.getProperty("user.home"));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        filter = new PreferencesFileFilter();
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);
        chooser.setComponentOrientation(getCompOri());
        ret = chooser.showSaveDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION)
        {
            String filename = chooser.getSelectedFile().getAbsolutePath();
            
            // if we have a preferences file filter for this file, make sure we export to a path with the correct suffix
            if (chooser.getFileFilter() instanceof PreferencesFileFilter) {
                // The suffix is appended only while the preferences filter is the active one: a
                // typed name "prefs" gains the dot and suffix, while a name that already ends with
                // it is kept. Under any other chosen filter the name is used exactly as typed.
                if (!filename.endsWith("."+preferencesFileSuffix))
                    filename += "."+preferencesFileSuffix; // add the suffix to the filename
            }
            chooser = null;
            
            // validate the file
            saveFile = new File(filename);
            if (saveFile.exists())
            {
                // prompt the user for overwrite of an existing file.
                option = JOptionPane.showConfirmDialog(this, 
                PViewerUtilities.getMessage("DocumentViewer.overwriteWarning.message", new Object[] { filename }),
                PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"), JOptionPane.YES_NO_OPTION);
                // Only an explicit No aborts the export; Yes, or closing the confirm box,
                // continues and overwrites the file.
                if (option == JOptionPane.NO_OPTION)
                {
                    return;
                }
            }
            // for export, each tab needs to pump the current values into
            // the generic properties so we can dump it out in one go.
            Properties saveProperties = new Properties();
            nodes = viewer.preferenceSets.preorderEnumeration();
            while (nodes.hasMoreElements()) {
                node = (DefaultMutableTreeNode) nodes.nextElement();
                if(node.getUserObject() instanceof CMBPreferenceSet) {
                    CMBPreferenceSet ps = (CMBPreferenceSet) node.getUserObject();
                    Properties psProperties = ps.exportAction();
                    // add the properties to the overall properties to be saved
                    if (psProperties != null)
                    {
                        Enumeration names = psProperties.propertyNames();
                        while (names.hasMoreElements())
                        {
                            String name = (String) names.nextElement();
                            saveProperties.setProperty(name, psProperties.getProperty(name));
                        }
                    }
                }
            }
            OutputStream os = null;
            // we're OK to process this now
            try {
                os = new BufferedOutputStream(new FileOutputStream(filename));
            } catch (FileNotFoundException e) {
                ViewerLogger.logError(this, methodName, e);
            }
            // The merged values are pushed into the viewer's user preferences before writing, so
            // an export also changes the viewer's live preferences without pressing OK.
            viewer.updateUserPreferencesFromProperties(saveProperties);
            try {
                viewer.exportUserPreferences(os);
            } catch (Exception e) {
                // report the failure
                JOptionPane.showMessageDialog(this,
                        PViewerUtilities.getMessage("preferenceDialog.cannotBeExported", new Object[] { filename }),
                        PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"),
                        JOptionPane.ERROR_MESSAGE, null);
            }
        }
        // Reset on both the approve and the cancel path, so dispose never cancels a chooser that
        // is no longer showing.
        chooser = null;
    }
    
     private JButton getImportButton()
    {           
        if ( importButton == null) 
        {
			importButton = new JButton(PViewerUtilities.getMessage("preference.button.Import"));
			importButton.addActionListener
			(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						importAction();
					}
				}
			);
		}   
		return importButton;
    }
    
    /**
     * Loads the chosen file through the static importUserPreferences, then reads back the viewer's
     * user properties and passes the same Properties object to every preference set in preorder.
     */
    private void importAction()
    {
        // import the preferences
        PreferencesFileFilter filter;
        int ret;
        DefaultMutableTreeNode node;
        chooser = new JFileChooser(System.getProperty("user.home"));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        filter = new PreferencesFileFilter();
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);
        chooser.setComponentOrientation(this.getCompOri());
        ret = chooser.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            String filename = chooser.getSelectedFile().getAbsolutePath();
            chooser = null;
            InputStream is;
            try {
                is = new BufferedInputStream(new FileInputStream(filename));
                // load the file
                CMBGenericDocViewer.importUserPreferences(is);
                // get the preferences from the user preferences
                Properties importedProperties = viewer.getUserProperties(null);
                // loop through the preference sets and initialize them from
                // the imported properties
                Enumeration nodes = viewer.preferenceSets.preorderEnumeration();
                // Any exception stops this loop and shows one error naming the file; sets visited
                // before the failure keep their newly imported values.
                while (nodes.hasMoreElements()) {
                    node = (DefaultMutableTreeNode) nodes.nextElement();
                    if (node.getUserObject() instanceof CMBPreferenceSet) {
                        CMBPreferenceSet ps = (CMBPreferenceSet) node.getUserObject();
                        ps.importAction(importedProperties);
                    }
                }
            } catch (Exception e1) {
                // report the failure
                JOptionPane.showMessageDialog(this,
                    PViewerUtilities.getMessage("preferenceDialog.cannotBeImported", new Object[] { filename }),
                    PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"),
                    JOptionPane.ERROR_MESSAGE, null);
            }
        }
        chooser = null;
    }

    /**
     * class for filtering file names in the file chooser to a particular extension
     */
    class PreferencesFileFilter extends FileFilter
    {
        /**
         * Directories are always accepted so the user can navigate into them; files pass only when
         * their suffix matches exactly, with case counting.
         */
        public boolean accept(File f)
        {
            // always give directories
            if (f.isDirectory())
                return true;
            // check the file extension
            String suffix = getSuffix(f);
            if ((suffix != null) && (suffix.equals(preferencesFileSuffix)))
                return true;
            return false;
        }

      	/**
      	 * Returns the text after the last dot, or null when there is no dot, the dot is the first
      	 * character, or the dot is the last character. For example, "a.b.txt" gives "txt", while
      	 * ".txt" and "a." both give null.
      	 */
      	public String getSuffix(File f)
        {
            String suffix = null;
            String fileName = f.getName();
            int i = fileName.lastIndexOf('.');

            if(i > 0 &&  i < fileName.length() - 1)
                suffix = fileName.substring(i+1);
            return suffix;
		
        }

        //The description of this filter
        public String getDescription()
        {
            return PViewerUtilities.getMessage("preferenceDialog.preferencesFileFilter.description");
        }
    }    

    void setButtonStates()
    {
    }
    
    /**
     * Read once from PViewerUtilities.isLeftToRight and cached in compOri.
     */
    private ComponentOrientation getCompOri() {
        if(compOri == null) {
            boolean ltr = PViewerUtilities.isLeftToRight(); 
            compOri = ComponentOrientation.LEFT_TO_RIGHT;
            if(! ltr)
                compOri = ComponentOrientation.RIGHT_TO_LEFT;
        }
        return compOri;
    }
    
	/**
	 * Add CMBGenericDocHelpListener
	 *
	 * @param docHelpListener CMBGenericDocHelpListener
	 */
	public void addDocHelpListener(CMBGenericDocHelpListener docHelpListener)
	{
		// Vector keeps duplicates, so a listener added twice is notified twice.
		// removeDocHelpListener removes only the first matching entry.
		docHelpListeners.addElement(docHelpListener);
	}

	/**
	 * Remove CMBGenericDocHelpListener
	 *
	 * @param docHelpListener CMBGenericDocHelpListener
	 */
	public void removeDocHelpListener(CMBGenericDocHelpListener docHelpListener)
	{
		docHelpListeners.removeElement(docHelpListener);
	}

	/**
	 * Ask CMBGenericDocHelpListener to handle the help here
	 *
	 */
	private void fireCMBDocHelpEvent()
	{
		final CMBGenericDocHelpEvent docHelpEvent    = new CMBGenericDocHelpEvent( this );
		CMBGenericDocHelpListener    docHelpListener = null;
		
		// Notify the listeners first to last
		for ( int i = 0; i < docHelpListeners.size(); i++ )
		{
			// The size is re-read on each iteration, and listeners run in insertion order on the
			// calling thread.
			docHelpListener = ( CMBGenericDocHelpListener )docHelpListeners.elementAt( i );
			docHelpListener.onHelp( docHelpEvent );
		}
	}
    
    /**
     * Dispose of this dialog.  Disposes the currently displayed preference
     * set and cancels any open file chooser.
     */
    public void dispose()
    {
        // Only the set currently displayed is disposed; the other sets in the tree are left as
        // they are. An open file chooser is cancelled before the window itself is released.
        if (currentSet != null)
            currentSet.dispose();
        if (chooser != null)
            chooser.cancelSelection();
        super.dispose();
    }

}
