package com.ibm.ecm.extension.quickfile;

import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;
import java.util.ResourceBundle;

public class SendAction extends PluginAction {

	/**
	 * Returns the ID of this action
	 * 
	 * @return action ID
	 */
	public String getId() {
		return "QFSendAction"; //$NON-NLS-1$
	}

	/**
	 * Returns the JavaScript function to execute when this action is invoked
	 * 
	 * @return plugin function
	 */
	public String getActionFunction() {
		// Empty because the behaviour lives in the model class from getActionModelClass.
		return ""; //$NON-NLS-1$
	}

	/**
	 * Returns the dojo class for the model for this action
	 * 
	 * @return dojo action model class
	 */
	public String getActionModelClass() {

		// This lives in the same Dojo package returned by the plugin's getDojoModule.
		return "quickfilePluginDojo/SendAction";

	}

	/**
	 * Returns the icon for this action; this is an image file name
	 * 
	 * @return icon file name
	 */
	public String getIcon() {
		return "qfSendAction.gif";
	}

	/**
	 * Returns the name of this action, the value of which is taken from the
	 * message bundle for the specified locale
	 * 
	 * @param locale
	 *            locale used to get the name
	 * @return plugin action name
	 */
	public String getName(Locale locale) {
		ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.ecm.extension.quickfile.nls.messages", locale, //$NON-NLS-1$
				getClass().getClassLoader());
		String name = bundle.getString("action.send"); //$NON-NLS-1$
		return name;
	}

	/**
	 * Returns the privilege required to perform this action; a null or empty
	 * value indicates no required privilege
	 * 
	 * @return plugin action privilege
	 */
	public String getPrivilege() {
		// Users need the privExport privilege on the selected items to run this action.
		return "privExport"; //$NON-NLS-1$
	}

	/**
	 * Returns the repository type(s) for which this action is valid; a null or
	 * empty value indicates all repository types
	 * 
	 * @return server types
	 */
	public String getServerTypes() {
		// This is a comma-separated list that limits the action to these four repository types.
		return "od,p8,cm,cmis"; //$NON-NLS-1$
	}

	/**
	 * Returns true if this action applies to multiple docs
	 * 
	 * @return multi-doc
	 */
	public boolean isMultiDoc() {
		// The action accepts a selection of several documents at once.
		return true;
	}

	/**
	 * Returns true if this action appears in the global tool bar
	 * 
	 * @return global action
	 */
	public boolean isGlobal() {
		// It appears only in the context menus below and not in the global toolbar.
		return false;
	}

	/**
	 * Returns the menu types to which this action will be added
	 */
	public String[] getMenuTypes() {
		// This covers item, work item, attachment, version and favorites context menus, including
		// the CM-specific attachment and version variants.
		return new String[] { "ItemContextMenu", //$NON-NLS-1$
				"WorkItemDocumentContextMenu", //$NON-NLS-1$
				"AttachmentItemContextMenu", //$NON-NLS-1$
				"AttachmentItemContextMenuCM", //$NON-NLS-1$
				"VersionsContextMenu", //$NON-NLS-1$
				"VersionsCMContextMenu", //$NON-NLS-1$
				"FavoriteItemContextMenu" //$NON-NLS-1$
		};
	}
}
