/*
 * Registers stored sync items with one device on the sync server and returns the updated
 * configurations as JSON. The request names either sync item ids in syncItems or favorite ids in
 * favorites, and syncItems wins whenever it is present; validateRequest checks that one of them
 * and deviceId are non-blank. For each id, executeBaseAction asks the server to register the
 * item's sync id for deviceId and writes the returned device list into the item's syncDevices
 * value. It then rewrites the stored record and adds the result to a list already set on the
 * ConfigurationMediator, which writeJSONMediator sends back. createMediator supplies the
 * ConfigurationMediator that executeBaseAction casts to.
 */
package com.ibm.ecm.actions.sync;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.FavoriteConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.SyncItemConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegisterSyncItemsForDeviceAction extends BaseAction implements Constants, ParamConstants{
	
	/* (non-Javadoc)
	  * @see com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet.http.HttpServletRequest,
	  * javax.servlet.http.HttpServletResponse)
	*/
	protected void executeBaseAction( HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);	
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		ConfigurationMediator configMediator = ( ConfigurationMediator) getMediator( request);
		String appName = request.getParameter("appName");
		String syncItemsJson = request.getParameter("syncItems");
		String deviceId = request.getParameter("deviceId");
		String favoritesJson = null;
		// The favorites parameter is read only when syncItems is absent altogether, as in
		// validateRequest; a present syncItems value, even a blank one, selects the sync item
		// branch below.
		if(syncItemsJson == null) {
		    // no sync items given, use favoritesJson
		    favoritesJson = request.getParameter("favorites");		    
		    // reset the mediator's configuration list
		    ArrayList<FavoriteConfig> list = new ArrayList<FavoriteConfig> ();
		    // The list is handed to the mediator before the loop, so each config added later
		    // appears in the response; if the server is unavailable, desktop sync is off or
		    // favorites is missing, the response carries this empty list and no error.
		    configMediator.setConfigurationList(list);		    
		    try {	
	            if ( SyncServerUtil.isSyncServerAvailable()) {	                
	                // skip when desktop sync is not enabled
	                if(SyncServerUtil.isDesktopSyncEnabled(request) && favoritesJson != null) {
	                    ServiceManager serviceManager = SyncServerUtil.login( request);
	                    
	                    JSONArray favorites = JSONArray.parse(favoritesJson); 
	                    
	                    // Each array entry must be a string id; any other entry type throws
	                    // ClassCastException, which the catch block below handles.
	                    for(int i=0; i<favorites.size(); i++) {
	                        String favoriteId = (String)favorites.get(i);
	                        // The sync item is looked up under an id derived from the favorite id,
	                        // and a favorite is registered only when both its sync item config and
	                        // its favorite config exist; otherwise it is skipped without an error.
	                        SyncItemConfig syncItemConfig =  configInterface.getSyncItemConfig(appName, SyncItemConfig.createSyncItemIdFromFavoriteId(favoriteId), true);
	                        FavoriteConfig favoriteConfig = configInterface.getFavoriteConfig(appName, favoriteId, true);
	                        if(syncItemConfig != null && favoriteConfig != null) {
	                            JSONObject syncItemData = syncItemConfig.toJSON();
	                            Logger.logDebug( RegisterSyncItemsForDeviceAction.class, methodName, request, "syncItemData=>"+syncItemData.toString());
	                            // The reply is read as content.syncitem.devices; a missing content
	                            // or syncitem object makes the following lines throw, which ends
	                            // the loop in the catch block.
	                            JSONObject jsonSync = serviceManager.getSyncItemService().registerSyncItemForDevice(syncItemConfig.getSyncId(), deviceId, 
	                                    SyncServerUtil.getRequestHeaders(request));
	                            JSONObject jsonContent = (JSONObject)jsonSync.get("content");
	                            JSONObject jsonSyncItem = (JSONObject)jsonContent.get("syncitem");
	                            JSONArray jsonSyncDevices = (JSONArray)jsonSyncItem.get("devices");	    	            
	                            // The device array is stored as JSON text rather than as an array;
	                            // when the reply has no devices array the key is still written,
	                            // with null.
	                            if(jsonSyncDevices != null) {
	                               syncItemData.put("syncDevices", jsonSyncDevices.toString());
	                            } else
	                                syncItemData.put("syncDevices", null);
	                            // update the sync item table
	                            syncItemConfig.delete();
	                            // The old record is deleted, then the same object is refilled from
	                            // the merged JSON and saved, so the stored record carries the new
	                            // syncDevices together with its previous values.
	                            syncItemConfig.setValues(syncItemData, true);
	                            syncItemConfig.save();
	                            // copy the sync data into favorite 
	                            favoriteConfig.copySyncDataFromSyncItemConfig(syncItemConfig);	            	            
	                            list.add(favoriteConfig);         
	                        }
	                    }
	                }
	            }
		    }  catch (Exception ex) {
	            // Any failure stops the loop: items handled before it stay saved and listed, the
	            // error message names the device id, the request is marked as failed, and the JSON
	            // response below is still written.
	            Logger.logError( RegisterSyncItemsForDeviceAction.class, methodName, request,
	                    "Failed to register favorites for device " + deviceId + ".", ex);
	            configMediator.addError( "error.exception.registerSyncItemsForDeviceFailed", deviceId);
	            setRequestHasErrors( request, true);
	       }
		} else {
		    // use syncItemsJson
            // reset the mediator's configuration list
            ArrayList<SyncItemConfig> list = new ArrayList<SyncItemConfig> ();
            configMediator.setConfigurationList(list);          
            try {
                if ( SyncServerUtil.isSyncServerAvailable()) {                  
                    // skip when desktop sync is not enabled
                    if(SyncServerUtil.isDesktopSyncEnabled(request) && syncItemsJson != null) {
                        ServiceManager serviceManager = SyncServerUtil.login( request);
                        
                        JSONArray syncItems = JSONArray.parse(syncItemsJson); 

                        // Here ids are used as sync item ids directly and only the sync item
                        // config is required; the same register, merge, delete and save steps
                        // follow, and the sync item itself is listed.
                        for(int i=0; i<syncItems.size(); i++) {
                            String syncItemId = (String)syncItems.get(i);
                            ConfigurationObject config = configInterface.getSyncItemConfig(appName, syncItemId, true);
                            if(config != null && config instanceof SyncItemConfig) {
                            	SyncItemConfig syncItemConfig = (SyncItemConfig)config;
                                JSONObject favoriteData = syncItemConfig.toJSON();
                                Logger.logDebug( RegisterSyncItemsForDeviceAction.class, methodName, request, "favoriteData=>"+favoriteData.toString());
                                JSONObject jsonSync = serviceManager.getSyncItemService().registerSyncItemForDevice(syncItemConfig.getSyncId(), deviceId, 
                                        SyncServerUtil.getRequestHeaders(request));
                                JSONObject jsonContent = (JSONObject)jsonSync.get("content");
                                JSONObject jsonSyncItem = (JSONObject)jsonContent.get("syncitem");
                                JSONArray jsonSyncDevices = (JSONArray)jsonSyncItem.get("devices");                 
                                if(jsonSyncDevices != null) {
                                    favoriteData.put("syncDevices", jsonSyncDevices.toString());
                                } else
                                    favoriteData.put("syncDevices", null);
                                // update the sync item table
                                syncItemConfig.delete();
                                syncItemConfig.setValues(favoriteData, true);
                                syncItemConfig.save();
                                list.add(syncItemConfig); 
                                
								Logger.logDebug( this, "executeBaseAction", request, "Sync Item is registered to device: "+syncItemConfig.toJSON());

                            }
                        }
                    }
                }
            }  catch (Exception ex) {
                // As in the favorites branch, a failure keeps earlier saved items in the list,
                // names the device id in the error and marks the request as failed.
                Logger.logError( RegisterSyncItemsForDeviceAction.class, methodName, request,
                        "Failed to register items for device " + deviceId + ".", ex);
                configMediator.addError( "error.exception.registerSyncItemsForDeviceFailed", deviceId);
                setRequestHasErrors( request, true);
           }
		}
       
         
        // Generate the JSON data back to client
        writeJSONMediator( request, response);        
	}

	/* (non-Javadoc)
	  * @see com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	*/
	protected BaseMediator createMediator( HttpServletRequest request) {
	    // executeBaseAction casts the request's mediator to ConfigurationMediator, so the type
	    // created here has to match that cast.
	    return new ConfigurationMediator( request, getResources( request), request.getLocale());
	}
	
	/* (non-Javadoc)
	  * @see com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest,
	  * javax.servlet.http.HttpServletResponse)
	*/
	protected boolean validateRequest( HttpServletRequest request, HttpServletResponse response) {
	    final String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);  
        
        BaseMediator baseMediator = getMediator( request);
        
        String syncItems = request.getParameter("syncItems");
        Logger.logDebug(this, methodName, request, "Request Parameter: syncItems = " + syncItems);
        String favorites = null;
        // For example, syncItems absent with favorites ["f1"] passes, while syncItems "  " fails
        // with one error naming both parameters, because favorites is then never read.
        if(syncItems == null) {
            favorites = request.getParameter("favorites");
            Logger.logDebug(this, methodName, request, "Request Parameter: favorites = " + favorites);
        }
        
        String deviceId = request.getParameter("deviceId");
        Logger.logDebug(this, methodName, request, "Request Parameter: deviceId = " + deviceId);
                
        if ( (syncItems == null || syncItems.trim().length()==0) && (favorites == null || favorites.trim().length() == 0)) {
            baseMediator.addError( "error.parm.null", "syncItems", "favorites");
            setRequestHasErrors( request, true);
        }
        // A blank deviceId adds a second error, so both problems can be reported together; the
        // method returns false whenever either check, or an earlier step, flagged the request.
        if ( deviceId == null || deviceId.trim().length()==0) {
            baseMediator.addError( "error.parm.null", "deviceId");
            setRequestHasErrors( request, true);
        }
        
        Logger.logExit(this, methodName, request);
        return !getRequestHasErrors( request);
	}
	
	/* (non-Javadoc)
	  * @see com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest,
	  * javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
	  */
	protected void logFDC( HttpServletRequest request, HttpServletResponse response,
	        Object params, String methodName) {
	}
}
