/*
 * Lists the actions offered on an ECM result's context menu, in display order, with related
 * built-in actions gathered under group entries. The getMenuType value must equal
 * ICAPluginECMItemContextMenuType.getId for the two to pair up, and ICAPlugin registers both.
 */
package com.ibm.ecm.extension.ica;

import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuItem;

import java.util.Locale;

public class ICAPluginECMItemContextMenu extends PluginMenu {
	public String getId() {
		return "DefaultICAPluginECMItemContextMenu";
	}
	
	public String getName(Locale locale) {
		return "ICAPlugin ECM Item Context Menu";
	}
	
	public String getMenuType() {
		return "ICAPluginECMItemContextMenu";
	}
	
	/**
	 * The locale is not used, so every locale gets the same items, and the arrays are built anew
	 * on each call.
	 */
	public PluginMenuItem[] getMenuItems(Locale locale) {		
		// Each array below is passed, together with a group id, to one entry of the returned menu;
		// adding an id to an array changes only the entry built with that array.
		String[] folderActionsActionIds = new String[] {
			     "AddToFolder", "MoveDocumentToFolder", "RemoveFromFolder"
		};
		String[] checkoutActionsActionIds = new String[] {
			     "CheckOutDownload", "CheckOutNoDownload"
		};
		String[] sendemailActionsActionIds = new String[] {
			     "SendLinksToDocs", "SendAttachments"
		};
		String[] workflowActionsActionIds = new String[] {
			     "Launch", "StartWF", "TransferWorkflow", "ViewProcessInformation"
		};
		String[] downloadActionsActionIds = new String[] {
		     "DownloadAsOriginal","DownloadAsPdf","DownloadAll",
		     "DownloadAllAsPdf"
		};
		String[] versionActionIds = new String[] {
		     "PromoteVersion", "DemoteVersion"
		};
		String[] linkActionIds = new String[] {
		     "ShowHyperlink"
		};
		String[] printActionsActionIds = new String[] {
			     "PrintDoc", "PrintDocAll"
			};
	    String[] holdActionIds = new String[] {
			     "ApplyHold", "RemoveHold"
			};
		// Array order is menu order; the two Separator entries split it into three blocks: View
		// through DeleteItem, the check-out and lock items, then the grouped link, email, version,
		// folder, print, workflow and hold entries.
		return new PluginMenuItem[] {
			     new PluginMenuItem("View"),
			     new PluginMenuItem("Preview"),
			     new PluginMenuItem("Edit"),
			     new PluginMenuItem("ViewChildDocuments"),
			     new PluginMenuItem("ViewAnnotation"),
			     new PluginMenuItem("DefaultDownload", downloadActionsActionIds),
			     new PluginMenuItem("AddToFavorites"),
			     new PluginMenuItem("Export"),
			     new PluginMenuItem("DeleteItem"),
			     new PluginMenuItem("Separator"),
			     new PluginMenuItem("DefaultCheckOut", checkoutActionsActionIds),
			     new PluginMenuItem("CheckIn"),
			     new PluginMenuItem("Unlock"),
			     new PluginMenuItem("Separator"),
			     new PluginMenuItem("DefaultLink", linkActionIds),
			     new PluginMenuItem("DefaultSendEmail", sendemailActionsActionIds),
			     new PluginMenuItem("DefaultVersion", versionActionIds),
			     new PluginMenuItem("DefaultFolderActions", folderActionsActionIds),
			     new PluginMenuItem("DefaultPrint", printActionsActionIds),
			     new PluginMenuItem("DefaultWorkflow", workflowActionsActionIds),
			     new PluginMenuItem("DefaultHolds", holdActionIds)
			  };
	}
	
	public String getDescription(Locale locale) {
		return "ICA Plugin context menu for Enterprise Content Management results";
	}
}
