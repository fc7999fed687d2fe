package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationCreatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationDeletedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationMovedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationPropertiesUpdatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationReorderedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationResizedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationSelectedListener;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.ClipboardOwner;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicToolBarUI;

public class CMBGenericDocViewer extends JPanel implements ChangeListener, CMBAnnotationCreatedListener, 
       CMBAnnotationDeletedListener, CMBAnnotationPropertiesUpdatedListener, CMBAnnotationReorderedListener,
       CMBAnnotationMovedListener, CMBAnnotationResizedListener, CMBAnnotationSelectedListener, CMBDocStateChangedListener, 
       CMBGenericDocStateChangedListener, ClipboardOwner, CMBViewerConstants
{
	private Hashtable activeToolbars = null;
	private Hashtable actions = null;
    
	
	private JPanel toolbarsPanel; // panel for containing the toolbars
	private int toolbarOrder; // for keeping track of newly added toolbars
	        
	private Hashtable cursorTable = new Hashtable();
	
    private JPopupMenu pagePopupMenu = null;
	private JPopupMenu doctabPopupMenu = null;
	private JPopupMenu annoPopupMenu = null;
	private JPopupMenu thumbPopupMenu = null;
	private JPopupMenu selectAreaPopupMenu = null;
	private Properties configProperties = new Properties();
    private Properties systemProperties = new Properties();
	private PropertyHandler propertyHandler = new PropertyHandler();
	
	private Preferences systemPrefs = null;
	private boolean systemPrefsUpdateAccess = false;
	
	/**
	* Add a toolbar to the viewer.
	* @param toolbar the <code>JToolBar</code> to add.
	* @param name the toolbar name.
	* @param position the toolbar position. Valid options are NORTH, EAST, SOUTH, WEST
	*/
	public void addToolbar(JToolBar toolbar, String name, String position){
		// The toolbar is registered even when it ends up hidden, so getToolBar, removeToolbar and
		// the position and visibility setters can still find it. A null position throws later, on
		// equalsIgnoreCase.
		activeToolbars.put(name, toolbar);
		
		String propPosName = name + ".position";
		// reg this toolbar to viewer and store its position as a client property.
		putClientProperty(propPosName, position);
		
		// indicate we're listening for property changes
		addPropertyChangeListener(propPosName, propertyHandler);
		
		// set toolbar props into prefs if available
		if (systemPrefs != null && systemPrefsUpdateAccess)
		{
			// Prefs and system properties are only seeded when the key is absent, so a value the
			// user already stored wins over the one passed in.
			if (!keyExists(systemPrefs, propPosName))
				systemPrefs.put(propPosName, position);
		}
		
		if (!systemProperties.containsKey(propPosName))
		{
			PViewerUtilities.setStringProperty(propPosName, systemProperties, position);
		}
		
		String propShowName = name + ".show";
				
		// An existing ".show" client property wins over the config file, and the config value
		// defaults to "true". Only "true", in any case, counts as shown; any other text hides the
		// toolbar.
		if (getClientProperty(propShowName) == null)
		{
			String propValue = configProperties.getProperty(propShowName, "true");
			putClientProperty(propShowName, new Boolean(propValue));
		}
		
		// indicate we're listening for property changes
		addPropertyChangeListener(propShowName, propertyHandler);
		
		boolean tbShow = ((Boolean) getClientProperty(propShowName)).booleanValue();
		
		// set toolbar props into prefs if available
		if (systemPrefs != null && systemPrefsUpdateAccess)
		{
			if (!keyExists(systemPrefs, propShowName))
				systemPrefs.putBoolean(propShowName, tbShow);
		}
		
		if (!systemProperties.containsKey(propShowName))
		{
			PViewerUtilities.setBooleanProperty(propShowName, systemProperties, tbShow);
		}
		
		// A hidden toolbar stays registered but is never added to the panel.
		if (tbShow == false) {
			return;
		}
								
		try{
			// Any position other than NORTH, SOUTH or EAST, in any letter case, falls through to
			// WEST, so a misspelled value docks the toolbar on the west side.
			if(position.equalsIgnoreCase("NORTH")){
				toolbar.setAlignmentX(JToolBar.LEFT_ALIGNMENT);
				toolbar.setOrientation(JToolBar.HORIZONTAL);
				toolbarsPanel.add(toolbar, BorderLayout.NORTH);
			}else if(position.equalsIgnoreCase("SOUTH")){
				toolbar.setAlignmentX(JToolBar.LEFT_ALIGNMENT);
				toolbar.setOrientation(JToolBar.HORIZONTAL);
				toolbarsPanel.add(toolbar, BorderLayout.SOUTH);
			}else if(position.equalsIgnoreCase("EAST")){
				toolbar.setAlignmentY(JToolBar.TOP_ALIGNMENT);
				toolbar.setOrientation(JToolBar.VERTICAL);
				toolbarsPanel.add(toolbar, BorderLayout.EAST);
			}else{
				toolbar.setAlignmentY(JToolBar.TOP_ALIGNMENT);
				toolbar.setOrientation(JToolBar.VERTICAL);
				toolbarsPanel.add(toolbar, BorderLayout.WEST);
			}
			
		}catch(IllegalArgumentException ilae){
			toolbar.setAlignmentX(JToolBar.LEFT_ALIGNMENT);
			toolbarsPanel.add(toolbar, BorderLayout.NORTH);
		}
    }

	/**
	* Set the toolbar visible or invisible
	* @param tbName the toolbar name.
	* @param b the flag indicating if toolbar is visible
	*/
	private void setToolbarVisible(String tbName, boolean b) {
        
	    JToolBar tb = getToolBar(tbName);
		
		if (tb != null) {
			
			// addToolbar only puts the toolbar back into the panel when the ".show" client
			// property is already true. The cast requires every toolbar shown this way to be a
			// CMBViewerToolbar.
			if(b) {
				// need to first remove tb, setPosition, re-add tb
				// in order to get new config to take
				removeToolbar(tbName);
				addToolbar(tb,tbName,((CMBViewerToolbar) tb).getPosition());
				validate();
			} else {
				
				// check if this is a floatable toolbar and 
				// if it is, try to dock it
				if(((BasicToolBarUI)tb.getUI()).isFloating() ) {
					BasicToolBarUI ui = (BasicToolBarUI)tb.getUI();
					ui.setFloating(false, null);
				}
				
				if(tb.getParent() != null) {
					Container c = tb.getParent();
					c.remove(tb);
					c.validate();
				}
			}
			
			tb.setVisible(b);
		} 
	}
    
	boolean isToolbarVisible(String tbName) {
        
		String propertyName = tbName + ".show";
        Object propertyValue = getClientProperty(propertyName);
        // The ".show" client property must hold a Boolean. An unknown name with no property throws
        // on the null toolbar.
        if (propertyValue != null) {
        	return ((Boolean)propertyValue).booleanValue();
        } else {
            // fall back to the toolbar's own visibility
            JToolBar tb = getToolBar(tbName);
            return tb.isVisible();
        }        
    }
    
	private String getToolbarPosition(String tbName) 
	{	
		CMBViewerToolbar tb = (CMBViewerToolbar) getToolBar(tbName);
		
		return tb.getPosition();
	}

	private void setToolbarPosition(String tbName, String position) 
	{	
		CMBViewerToolbar tb = (CMBViewerToolbar) getToolBar(tbName);
		
		if(isToolbarVisible(tbName))
		{
			// check if this is a floatable toolbar and
			// if it is, try to dock it
			Method m_isFloating = null;
			Method m_setFloating = null;
			
			try
			{
				// look up the floating methods reflectively on the actual UI class
				m_isFloating = tb.getUI().getClass().getMethod("isFloating", null);
				boolean isFloating = ((Boolean)m_isFloating.invoke(tb.getUI(), null)).booleanValue();
				
				if(isFloating) 
				{						
					Class args[] = new Class[]{java.lang.Boolean.TYPE, java.awt.Point.class};
					m_setFloating = tb.getUI().getClass().getMethod("setFloating", args);
					m_setFloating.invoke(tb.getUI(), new Object[] { Boolean.FALSE, null });
				}
			}
			catch (SecurityException e) 
			{}
			catch (NoSuchMethodException e) 
			{}
			catch (IllegalArgumentException e) 
			{}
			catch (IllegalAccessException e) 
			{}
			catch (InvocationTargetException e) 
			{}
				
			// This compares against the stored position before tb.setPosition changes it. The
			// toolbar is only re-added when the side really changes, ignoring case.
			if(!getToolbarPosition(tbName).equalsIgnoreCase(position))
			{
				removeToolbar(tbName);
				addToolbar(tb, tbName, position);						
				validate();
			}
		}			

		// The position is stored even for hidden toolbars, so the next time the toolbar is shown
		// it opens on the new side.
		tb.setPosition(position);
   }
    
	/**
	* removes toolbar with given name.
	* @return the removed toolbar.
	*/
	public JToolBar removeToolbar(String name){
		JToolBar toolbar = (JToolBar)activeToolbars.remove(name);
		if(toolbar != null && toolbar.getParent() != null)
			toolbar.getParent().remove(toolbar);
		return toolbar;
	}
	
	/**
	* Get the toolbar with the given name.
	* @param name the toolbar name.
	* @return the <code>JToolBar</code> or null if not known.
	*/
	public JToolBar getToolBar(String name){
		return (JToolBar)activeToolbars.get(name);
	}
	
	/**
	* Get the name of the toolbar given.
	* @param toolbar the toolbar to find the name for.
	* @return the toolbar mame or null if not known.
	*/
	String getToolBarName(JToolBar toolbar){
		Enumeration e = activeToolbars.keys();
		boolean found = false;
		while(e.hasMoreElements() && !found){
			String key = (String) e.nextElement();
			JToolBar object= (JToolBar) getToolBar(key);
			// Matches by equals; a null argument throws.
			if(toolbar.equals(object)){
				found = true;
				return key;
			}// if			
		}

		return null;
	}
	
	/**
	* Toggle visibility for all toolbars.
	* @param visible, boolean representing the the visible state of the toolbar.
	*/
	public void setAllToolbarsVisible(boolean visible){
		Enumeration e = activeToolbars.elements();
		while(e.hasMoreElements()){
			JToolBar toolbar = (JToolBar)e.nextElement();
			// This only flips component visibility. The ".show" client properties and panel
			// membership stay as they are, so isToolbarVisible can disagree afterwards.
			toolbar.setVisible(visible);
		}		
	}

	
	/**
	* return all toolbars.
	*/
	public JToolBar[] getAllToolbars(){
	    // The array follows Hashtable enumeration order, not the order the toolbars were added. It
	    // is never null: with no toolbars it is empty.
	    if(activeToolbars != null && !activeToolbars.isEmpty()) {

	        
        	int toolbarSize = activeToolbars.size();

        	JToolBar[] toolbarArray = new JToolBar[toolbarSize];
            
    		Enumeration e = activeToolbars.elements();
    		JToolBar toolbar = null;
    		int i = 0;
    		while(e.hasMoreElements()){
    			toolbar = (JToolBar)e.nextElement();
    			toolbarArray[i] = toolbar;
    			i++;
    		}
    
    		return toolbarArray;
        }
		else {
		    return new JToolBar[0];
		}
	}
    
    /**
    *	Initialize the toolbars.
    */
    private void setupToolbars(){
		
		CMBViewerToolbar toolbar = null;
        
        String toolbarName, displayName, tools;
        String position;
        StringTokenizer tok, toolstok;
        
        String methodName = "setUpToolbars";
        
        try{
            if (configProperties == null) {
				System.out.println(PViewerUtilities.getMessage("DocumentViewer.configPropertiesNotSet"));
                return;
            }
        	String toolbarNames = configProperties.getProperty("Toolbars");
        	
        	if (toolbarNames != null) {
        		// Toolbar names are not trimmed, so "a, b" looks up " b.position". Tool names
        		// below are trimmed.
        		tok = new StringTokenizer(toolbarNames, ",");
        		
        		while(tok.hasMoreTokens()){
        			toolbarName = (String)tok.nextToken();
        			
        			position = configProperties.getProperty(toolbarName + ".position", "NORTH");
        			
        			//set the orientation
        			toolbar = new CMBViewerToolbar(this);
        			// set tb order
        			toolbar.setOrder(toolbarOrder++);
                    
            		displayName = configProperties.getProperty(toolbarName + ".displayName");
                    if(displayName != null)
            			toolbar.setName(displayName);
            			        
                	// This check is case sensitive, unlike addToolbar, which sets the orientation
                	// again anyway when the toolbar is added.
                	if(position.equals("NORTH") || position.equals("SOUTH")){
            			toolbar.setOrientation(JToolBar.HORIZONTAL);
            		}else{
            			toolbar.setOrientation(JToolBar.VERTICAL);
            		}
            						
            		toolbar.setPosition(position);
			
					// Set this so that screenreaders identify their toolbar names
					toolbar.getAccessibleContext().setAccessibleName(toolbarName);
				
            		tools = configProperties.getProperty(toolbarName + ".tools");
            		
            		if(tools != null){
            			toolstok = new StringTokenizer(tools, ",");
            			
            			while(toolstok.hasMoreTokens()){
            				String toolName = ((String)toolstok.nextToken()).trim();
            				
            				if(toolName.equals("separator")){
            					toolbar.addSeparator();
            				}else{
								Action action = createAction(toolName);
            					String toolClassName = getConfigPropertyOrMessage(toolName+".class");
            					if(toolClassName != null && toolClassName.length() > 0){
									try {
										Class toolClass = Class.forName(toolClassName);
										// A tool class needs a public constructor taking this
										// viewer. A failure is logged and skips only this tool.
										Constructor toolConstructor = toolClass.getConstructor(new Class[] {CMBGenericDocViewer.class});
										
										Object[] initargs = { this };
										JComponent tool2 = (JComponent)toolConstructor.newInstance(initargs);
										
										String tooltip = getConfigPropertyOrMessage(toolName + ".tooltip");
				 						
										if(tooltip == null) {
				 							tooltip = "";
				 						}
				 					
				 						// try to see if there are parms on toolip, if not then just ignore
										try {
											// see if there are parms inside tooltip string ( {0} type entries )
											if(tooltip.indexOf("{0") >=0) {
												String formattedTooltip = MessageFormat.format(tooltip, new String[] {""});
												tooltip = formattedTooltip;
											}
					 					
											tool2.setToolTipText(tooltip);
                                    
											int count = tool2.getComponentCount();
                                    
											for(int i=0; i< count; i++) { 
												JComponent component = (JComponent) tool2.getComponent(i);
												component.setToolTipText(tooltip);
											}
										}
										catch(java.lang.Exception ep) {
											// ignore exception if cant find parms in toolip
										}
										
										if (tool2 instanceof PDropDownButton) {
											// need to put icons/cursors on individual button in drop down
											String toolTools = getConfigPropertyOrMessage(toolName + ".tools");
											StringTokenizer toolToolsTok = new StringTokenizer(toolTools, ",");
											ArrayList toolToolActions = new ArrayList();
											while (toolToolsTok.hasMoreTokens()){
												String toolToolName = ((String)toolToolsTok.nextToken()).trim();
												Action toolToolAction = createAction(toolToolName);
												loadIconsAndCursors(toolToolName, toolToolAction, null /* AbstractButton */);
												toolToolActions.add(toolToolAction);
											}
											Action[] actions = new Action[toolToolActions.size()];
											toolToolActions.toArray(actions);
											((PDropDownButton)tool2).setTools(actions);
											//Shows the selected button's icon
											JButton selectedToolButton = ((PDropDownButton)tool2).getSelectedToolButton();
											// The selected tool's button goes onto the toolbar
											// before the drop-down component itself.
											toolbar.addActionComponent(selectedToolButton);
											
											toolbar.addActionComponent(action, tool2);
										}
										else {
											toolbar.addActionComponent(action, tool2);
										}								
									} 
									catch(Exception e) {
										ViewerLogger.logError(this, methodName, e);
									}
            					}else{
									String isToggle = getConfigPropertyOrMessage(toolName+".toggle");
									// A tool becomes a toggle only when the value is exactly
									// "true".
									if(isToggle != null && isToggle.equals("true")){
										JToggleButton toggle =  new JToggleButton(action);
										if(action instanceof CMBViewerAction){
											action.putValue("Toggle", new Boolean(true));
											((CMBViewerAction)action).addComponent(toggle);
										}
										toolbar.addActionComponent(toggle);
									}
									else
										toolbar.addActionComponent(action);
									
									action.addPropertyChangeListener(toolbar);
            					}
            				}									
            			}
						
           				addToolbar(toolbar, toolbarName, position );
            		}
                }
            }
            
            validate();
			
        }catch(Exception e){
        	// An error outside a single tool stops the remaining toolbars from being built. Icon
        	// loading below still runs for those already added.
        	ViewerLogger.logError(this, methodName, "Error in setupToolbars()", e);
        }
		
		// load icons and cursors for the buttons on every toolbar
		
		CMBViewerToolbar toolBar = null;
		Component[] toolButtons = null;
		Action toolAction = null;
		
		for(Enumeration e = activeToolbars.keys(); e.hasMoreElements();)
        {
			String toolBarName = (String)e.nextElement();
			// Every registered toolbar must be a CMBViewerToolbar at this point, including any
			// added from outside through addToolbar.
			toolBar = (CMBViewerToolbar)getToolBar(toolBarName);
			
			toolButtons = toolBar.getComponents();

			for(int toolIndex = 0; toolIndex < toolButtons.length; toolIndex++)
			{
				if(toolButtons[toolIndex] instanceof AbstractButton)
				{
					// Actions are looked up by the button's action command, so it has to match the
					// tool name used in the config.
					String toolName = ((AbstractButton)toolButtons[toolIndex]).getActionCommand();
					toolAction = toolBar.getAction(toolName);
					loadIconsAndCursors(toolName, toolAction, (AbstractButton)toolButtons[toolIndex]);
				}
			}
		}	
		updateToolStates();
	}
    
    private void loadIconsAndCursors(String name, Action action, AbstractButton button) 
    {	    
        URL normalIconUrl = null;
        AbstractButton toolButton = button;
        
        String normalIconStr = getConfigPropertyOrMessage(name + ".icon");
        ImageIcon normalIcon = getImageIcon(normalIconStr);
        
        if (normalIcon == null) { 
			String label = configProperties.getProperty(name + ".label"); 
			// A text label is used only when no icon loads and a button is given. Drop-down
			// entries pass a null button.
			if (label != null && button != null) { 
				button.setText( label ); 
			}
		}
        else {
            // icon name prefix up to the last underscore
            int underscore = normalIconStr.lastIndexOf('_');
            String iconPrefix = null;
            
            try {
                iconPrefix = normalIconStr.substring(0, underscore);
                
            }
            catch(Exception e) {
                System.out.println("Exception :" + e);
                return;
            }
            
            if(iconPrefix == null) {
                return;
            }
			
            if(action != null) {
                action.putValue(Action.SMALL_ICON, normalIcon);
            }
			
        }      
        
        String cursorStr = getConfigPropertyOrMessage(name + ".cursor");
        
		if (cursorStr != null) 
		{
			Point hotspot;
			String hotspotStr = getConfigPropertyOrMessage(name + ".hotspot");
					
			if (hotspotStr != null) 
			{
				// The hotspot must be "x,y". A missing value or non-numeric text throws out of
				// this method; without a hotspot entry the point defaults to (1, 1).
				StringTokenizer tokenizer = 
					new StringTokenizer(hotspotStr, ",");
				int x = new Integer(tokenizer.nextToken()).intValue();
				int y = new Integer(tokenizer.nextToken()).intValue();

				hotspot = new Point(x, y);
			} 
			else 
			{
				hotspot = new Point(1, 1);
			}
		
			// Cursors are cached by tool name only when annotation services exist; otherwise none
			// is stored.
			if ( getAnnotationServices() != null ) {
				Cursor cursor = 
				  getAnnotationServices().createCustomCursor(cursorStr, hotspot);
				cursorTable.put(name, cursor);		
			} 
			
		}    	
        
    }
    
    private void setupPopupMenus(){
		pagePopupMenu = new JPopupMenu();
		// Heavyweight popups, so the menus can show above heavyweight components instead of being
		// drawn under them.
		pagePopupMenu.setLightWeightPopupEnabled(false);
		setupPopupMenu(pagePopupMenu, "pagepopup");		
		
		selectAreaPopupMenu = new JPopupMenu();
		selectAreaPopupMenu.setLightWeightPopupEnabled(false);
		setupPopupMenu(selectAreaPopupMenu, "selectareapopup");		
		
		doctabPopupMenu = new JPopupMenu();
		doctabPopupMenu.setLightWeightPopupEnabled(false);
		setupPopupMenu(doctabPopupMenu, "doctabpopup");
        
		annoPopupMenu = new JPopupMenu();
		annoPopupMenu.setLightWeightPopupEnabled(false);
		setupPopupMenu(annoPopupMenu, "annotationpopup");
        
		thumbPopupMenu = new JPopupMenu();
		thumbPopupMenu.setLightWeightPopupEnabled(false);
		setupPopupMenu(thumbPopupMenu, "thumbpopup");
    }
    
    private boolean setupPopupMenu(JPopupMenu popupMenu, String popupMenuName){
    	
    	String subMenus;
        String items;
        String subitems;
        StringTokenizer tok;
		boolean bHasSubMenuItem = false;
		boolean bHasSubMenu = false;
		boolean bHasItem = false;
		JMenuItem mItemName;
		
		// RTL support
		// set default to Left to Right
		boolean ltr = PViewerUtilities.isLeftToRight();
		ComponentOrientation compOri = ComponentOrientation.LEFT_TO_RIGHT;
		
		if (!ltr)
		{
			compOri = ComponentOrientation.RIGHT_TO_LEFT;
		}
		
		try
		{
			if (configProperties == null)
			{
			System.out.println(PViewerUtilities.getMessage("DocumentViewer.configPropertiesNotSet"));
		return false;
			}

			popupMenu.setComponentOrientation(compOri);


			// handle sub menu
			subMenus = configProperties.getProperty(popupMenuName + ".submenus");
			if (subMenus != null)
			{
			tok = new StringTokenizer(subMenus, ",");
			while(tok.hasMoreTokens())
			{
			String subMenuName = (String)tok.nextToken();
			JMenu popsubMenu = setupSubMenu(subMenuName);
							
			popupMenu.add(popsubMenu);
			bHasSubMenuItem = true;
			}
			// indicate contains sub menu items
			if (bHasSubMenuItem)
			{
			bHasSubMenu = true;
			}
			}

			// enumerate through items
			items = configProperties.getProperty(popupMenuName + ".items");

			// bHasItem becomes true as soon as an ".items" entry exists, even an empty one. Item
			// names are not trimmed.
			if(items != null){
			tok = new StringTokenizer(items, ",");

			while(tok.hasMoreTokens()){
			String itemName =(String)tok.nextToken();

			if(itemName.equalsIgnoreCase("separator")){
			popupMenu.addSeparator();
			}else{
			// check for submenu
			subitems = configProperties.getProperty(itemName + ".items");
			// An item that has its own ".items" entry becomes a submenu instead of a menu item.
			if (subitems != null)
			{
			JMenu popsubMenu = setupSubMenu(itemName);

			popupMenu.add(popsubMenu);
		
						bHasSubMenuItem = true;
					}
					else 
					{ 
						// massage for RTL
						mItemName = popupMenu.add(getAction(itemName));	

						if (!ltr)
					{
						//reset the accelerator key for now for RTL ones
						mItemName.setAccelerator(null);
					}


						// mirror popup menu itself
						mItemName.setComponentOrientation(compOri);
	

					}				
			}
			}
			bHasItem = true;
			}


		} catch(Exception e) {
			// An error partway through leaves the menu partly filled. The return value still
			// reflects the flags set before the error.
			System.err.println("Error in setting up PopupMenu"+popupMenuName);
		}
		
		if (bHasSubMenu || bHasItem)
			return true;
		else
			return false;	
    }
    
    private JMenu setupSubMenu(String subMenuName)
    {
       	String subMenuDisplayName = getConfigPropertyOrMessage(subMenuName+".label");
		if(subMenuDisplayName == null) {
			// A missing label gives an unlabeled submenu, not a null title.
			subMenuDisplayName = "";
		}
		JMenu popsubMenu = new JMenu(subMenuDisplayName);
		
		// RTL support
		// set default to Left to Right
		boolean ltr = PViewerUtilities.isLeftToRight();
		ComponentOrientation compOri = ComponentOrientation.LEFT_TO_RIGHT;

		if (!ltr)
		{
			compOri = ComponentOrientation.RIGHT_TO_LEFT;
		}
		popsubMenu.setComponentOrientation(compOri);	
		
		String items = configProperties.getProperty(subMenuName + ".items");
		JMenuItem mItemName;
		
		if(items != null){
			StringTokenizer tokItem = new StringTokenizer(items, ",");
        	
			while(tokItem.hasMoreTokens()){
				String itemName = (String)tokItem.nextToken();
            	
				if(itemName.equalsIgnoreCase("separator")){
					popsubMenu.addSeparator();
				}else{
					// Only one level of nesting: entries here are never checked for their own
					// ".items".
					mItemName = popsubMenu.add(getAction(itemName));

					if (!ltr)
					{
						//reset the accelerator key 
						mItemName.setAccelerator(null);
					}
					// mirror popup menu itself
					mItemName.setComponentOrientation(compOri);
					
				}
			}
		}
		return popsubMenu;
    }
    
}
