package com.ibm.ecm.extension.sharepoint;

import com.ibm.ecm.extension.PluginAction;
import com.ibm.json.java.JSONObject;

import java.util.Locale;
import java.util.ResourceBundle;

public class CopyToSharePoint extends PluginAction {
    /** 
     * This will be the ID of the action that is defined in the configuration file.
     * It must be unique across all plug-ins.
     * It cannot be changed.
     */
    public String getId(){
        return "CopyToSharePoint";
    }

    /** 
     * This is the name of the action that appears in the menu item.
     */
    public String getName(Locale locale){
        ResourceBundle res =ResourceBundle.getBundle("com.ibm.ecm.extension.sharepoint.nls.messages", locale, getClass().getClassLoader());
        return res.getString("copytosharepoint.action.name");
    }

    /** 
     * The icon will show up next to the name in the menu item.
     * This is optional.
     */
    public String getIcon(){
        return "";
    }
    
    /** 
     * The privilege is checked before creating the menu items to decide
     * if the action should be available for the object on which the menu
     * will be invoked.  Valid values are privViewDoc for view access and 
     * privDownlodDoc for download access.
     * This is only applicable to P8 and CM repositories.
     * This is optional.  If omitted, no privileges are checked and the
     * action is available based on whether it passes the other criteria.
     * Here we are checking to see if we have view access 
     * on the object.
     */
    public String getPrivilege(){
        return "privViewDoc";
    }
        
    /** 
     * If this operation should be enabled when multiple documents are selected.
     */
    public boolean isMultiDoc(){
        return true;
    }

    /** 
     * If this operation should be enabled all the time.
     */
    public boolean isGlobal(){
        return false;
    }

    /** 
     * The JavaScript function that will be called to perform the operation.
     * This function must be defined in the associated script for the plug-in.
     * It cannot be changed.
     */
    public String getActionFunction(){
        return "copyToSharePoint";
    }

    /** 
     * This is a comma delimited list of the server types that this action applies to.
     * The action is available for P8, CM, and CMIS connections.
     * It cannot be changed.
     */
    public String getServerTypes(){
        return "p8,cm,cmis";
    }
    
    /** 
     * This is an array of locations where the action should be available.  Here
     * the action is available only from the item and favorite item context menus.
     * This is optional.  If not specified, the action will be available everywhere and it will
     * be up to the JavaScript function to enable/disable the menu item.
     */
    public String[] getMenuTypes(){
        return new String[] {"ItemContextMenu", "FavoriteItemContextMenu"};
    }
    
    /**
     * Returns a JSON object containing any additional properties which the UI may need from
     * this plug-in class.
     * 
     * @return A JSON object containing additional properties.
     */
    public JSONObject getAdditionalConfiguration(Locale locale) {
    	return new JSONObject();
    }
    
    @Override
	public String getActionModelClass() {
		return "sharePointPluginDojo/CopyToSharePointAction";
	}
}
