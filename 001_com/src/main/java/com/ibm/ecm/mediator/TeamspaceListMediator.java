/*
 * Builds the JSON response for a list of teamspaces or templates, shown either as a grid or as a
 * magazine view. setTeamspaces stores the list and marks instance teamspaces as sync-enabled or as
 * favorites from the user's saved configuration. It also takes the list type from the first entry,
 * and it reads the request, so it runs after construction. toJSONObject then serializes each
 * teamspace and adds column definitions for both views unless the response is a continuation. It
 * also attaches the sort settings, any continuation data and the recent-mode value. Column headers
 * come from localized messages, and custom labels can replace the two last-modified headers.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.actions.sync.DisableSyncAction;
import com.ibm.ecm.configuration.FavoriteConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.SyncItemConfig;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.BaseTeamspaceService;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.ColumnUtil;
import com.ibm.ecm.util.JSONTableView;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class TeamspaceListMediator extends BaseMediator {

	private static final long serialVersionUID = -4571253311331131423L;

	/**
	 * Stays null until setTeamspaces is called, and toJSONObject then emits an empty workspaces
	 * array. The Teamspace objects in it are changed in place when their sync and favorite flags
	 * are set.
	 */
	private List<Teamspace> teamspaces;
	/**
	 * Keeps "template" unless setTeamspaces receives a non-empty list, so an empty or null list
	 * leaves the type unchanged.
	 */
	private String teamspaceType = "template";
	/**
	 * Added to the JSON under continuationData only when it is non-null.
	 */
	private String continuationData = null;
	/**
	 * When true, toJSONObject leaves out both columns and magazineColumns and sends only the
	 * items, sort settings and optional extras.
	 */
	private boolean isContinuation = false;
	
	/**
	 * Both sort values are written to the JSON exactly as stored, so the defaults here reach the
	 * client unless a setter changes them.
	 */
	public int sortIndex = -1;
	public int sortDirection = 1;
	/**
	 * Set only in the constructor and only in recent mode, and it is emitted only when non-null.
	 */
	private String displayingRecent = null;
	
	/**
	 * Runs only when the sync server is available and desktop sync is enabled for this request,
	 * and only with a non-null user config id. Each instance teamspace whose id is a key of the
	 * user's sync item map is flagged sync-enabled. An offline one is then unsynced, and its flag
	 * is cleared again.
	 */
	private void setSyncEnableInfo( String userConfigId ) {
		String methodName = "appendSyncEnableInfo";
		
		if(SyncServerUtil.isSyncServerAvailable() && SyncServerUtil.isDesktopSyncEnabled(request)) {
			if( userConfigId != null) {			
				UserConfig userConfig = null;
				try {
					// Any Throwable from the lookup is logged and leaves userConfig null, so no
					// teamspace is flagged.
					userConfig = GlobalConfigHelper.getConfigInterface(request).getUserConfig("navigator", userConfigId);					
				} catch (Throwable t) {
					Logger.logError(com.ibm.ecm.teamspace.TeamspaceUtil.class, methodName, request, "Failed to retrieve the user config for id:"+userConfigId, t);
				}  
				if ( userConfig != null ) {				
					Map<String, SyncItemConfig> syncItemIdMap = userConfig.getSyncItemIdMap();
					if ( syncItemIdMap != null && ! syncItemIdMap.isEmpty() ) {
						for ( Teamspace teamspace : this.teamspaces) {							
							// Template entries are never flagged, because only the type "instance"
							// is matched.
							if ( teamspace.getType().equals( "instance" ) && 
									syncItemIdMap.containsKey(teamspace.getId()) ) {
								//teamspace has been configured for sync
								teamspace.setSyncEnabled( true );
								
								/* check if teamspace is offline and call disable sync if it is */
								String state = teamspace.getState();								
								// The comparison ignores case, so "OFFLINE" and "Offline" both
								// trigger the disable path.
								if ( state.equalsIgnoreCase("offline")) {
									try {
										Logger.logDebug(com.ibm.ecm.teamspace.TeamspaceUtil.class, methodName, request,"Disable sync for offline teamspace:"+teamspace.getId());										
										// The map value supplies the object id that disableSync
										// needs. The teamspace id is used only as the key.
										SyncItemConfig syncConfig = syncItemIdMap.get(teamspace.getId());										
										//call disable sync on offline teamspace										
										DisableSyncAction.disableSync(request, userConfig, syncConfig.getObjectId(), null);
										//mark desktop sync as false for the teamspace...
										teamspace.setSyncEnabled(false);
									}catch(Exception e) {
										// If disableSync throws, the flag-clearing step after it
										// is skipped, so the teamspace stays marked sync-enabled
										// and the error is logged.
										Logger.logError(com.ibm.ecm.teamspace.TeamspaceUtil.class, methodName, request, e);
									}
								}
							}
						}
					}				
				}
			}
		}	
	}
	
	/**
	 * Works like the sync step but does not depend on the sync server. It uses the favorites map
	 * and only ever sets the flag to true, never clearing it.
	 */
	private void setIsFavoriteInfo( String userConfigId ) {
		String methodName = "appendIsFavoriteInfo";
		
		if( userConfigId != null){			
			UserConfig userConfig = null;
			try {
				// This is a second, separate lookup of the same user config, so each of the two
				// steps handles its own lookup failure.
				userConfig = GlobalConfigHelper.getConfigInterface(request).getUserConfig("navigator", userConfigId);					
			} catch (Throwable t) {
				Logger.logError(com.ibm.ecm.teamspace.TeamspaceUtil.class, methodName, request, "Failed to retrieve the user config for id:"+userConfigId, t);
			}  
			if ( userConfig != null ) {				
				Map<String, FavoriteConfig> fvrtIdMap = userConfig.getFavoritesIdMap();
				if ( fvrtIdMap != null && ! fvrtIdMap.isEmpty() ) {
					for ( Teamspace teamspace : this.teamspaces) {							
						if ( teamspace.getType().equals( "instance" ) && 
								fvrtIdMap.containsKey(teamspace.getId()) ) {
							//teamspace has been marked as a favorite
							teamspace.setFavorite(true);							
						}
					}
				}				
			}
		}
	}
	
	public void setTeamspaces(List<Teamspace> teamspaces) {
		this.teamspaces = teamspaces;		
		// A null or empty list skips both config lookups and the type update.
		if (teamspaces != null && teamspaces.size() > 0) {			
			String userConfigId = Util.getUserConfigId(request);
			// Both steps depend on this.teamspaces being assigned just above, so the assignment
			// has to come first.
			setSyncEnableInfo(userConfigId);
			setIsFavoriteInfo(userConfigId);	
			
			//pick the type of teamspaces .. all teamspaces are of the same type.. pick one..			
			Teamspace teamspace = teamspaces.get(0);
			// Only the first element's type is read. For example, a list starting with an
			// "instance" teamspace makes the whole list report "instance".
			setTeamspaceType(teamspace.getType());
		}
	}

	public void setContinuationData(String continuationData) {
		this.continuationData = continuationData;
	}
	
	public void setContinuation(boolean isContinuation) {
		this.isContinuation = isContinuation;
	}
	
	public boolean isContinuation() {
		return isContinuation;
	}
	
	/**
	 * Constructor
	 * 
	 * @param request
	 *            the servlet request
	 * @param messageResources
	 *            the message resources to use
	 * @param locale
	 *            the locale to use
	 */
	public TeamspaceListMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);		
		System.getenv("recentTeamspaces");
		// In recent mode the numeric recent value is stored as text. For example, 10 becomes "10"
		// and is sent as displayingRecent.
		if (BaseTeamspaceService.isInTeamspaceRecentMode(this.request)) {
			displayingRecent = Integer.toString(BaseTeamspaceService.getTeamspaceRecentValue(this.request));
		}
	}
	
	/**
	 * @return the sortIndex
	 */
	public int getSortIndex() {
		return sortIndex;
	}

	/**
	 * @param sortIndex
	 *            the sortIndex to set
	 */
	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	/**
	 * @return the sortDirection
	 */
	public int getSortDirection() {
		return sortDirection;
	}

	/**
	 * @param sortDirection
	 *            the sortDirection to set
	 */
	public void setSortDirection(int sortDirection) {
		this.sortDirection = sortDirection;
	}
	
	/**
	 * @return the type
	 */
	public String getTeamspaceType() {
		return teamspaceType;
	}
	
	/**
	 * @param teamspaceType the type to set
	 */
	public void setTeamspaceType(String teamspaceType) {
		this.teamspaceType = teamspaceType;
	}		
	
	@Override
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		// The base mediator's JSON is extended in place, so its keys remain in the result.
		JSONObject jsonObject = super.toJSONObject();				
		JSONArray jsonTeamspaces = new JSONArray();			

		if (teamspaces != null) {
			Logger.logDebug(this, methodName, request, "teamspaces(): " + teamspaces.size()); //$NON-NLS-1$
			// Items are added in list order, so the order of workspaces matches the order passed
			// to setTeamspaces.
			for (Teamspace teamspace : teamspaces) {
				JSONObject item = teamspace.toJSON();
				Logger.logDebug(this, methodName, request,"teamspace Name = " + teamspace.getName() ); //$NON-NLS-1$
				Logger.logDebug(this, methodName, request,"teamspace:" + item ); //$NON-NLS-1$
				jsonTeamspaces.add(item);
			}
		}	
		
		// The grid and magazine column definitions are sent only on the first page of a result.
		if (!isContinuation){
			jsonObject.put("columns", buildTableColumns());
			jsonObject.put("magazineColumns", buildMagazineViewColumns());
		}
		jsonObject.put("sortIndex", getSortIndex());
		jsonObject.put("sortDirection", getSortDirection());
		jsonObject.put("workspaces", jsonTeamspaces);
		if (continuationData != null) {
			jsonObject.put("continuationData", continuationData);
		}	
		if (displayingRecent != null) {
			jsonObject.put("displayingRecent", displayingRecent);
		}

		Logger.logDebug(this, methodName, request, "Returning JSON:" //$NON-NLS-1$
				+ jsonObject.toString());
		Logger.logExit(this, methodName, request);

		return jsonObject;
	}
	
	/**
	 * getLabel method
	 * @param labelType label type modifiedTimestamp or modifiedBy
	 * @return a custom or default string value for the label
	 */
	private String getLabel(String labelType) {
		// The localized default header is replaced by a custom label when one is configured. Any
		// labelType other than the two handled names returns an empty string.
		String label = "";
		
		if (labelType.equalsIgnoreCase("modifiedTimestamp")) {
			label = MessageUtil.getMessage(getLocale(),					
				"search.results.header.lastModifiedTimestamp");
		
			String lastModTimestampStringCustomLabel = BaseUtil.getCustomLabelValue(request, "sys_modifiedTimestamp");  //$NON-NLS-1$
			if (lastModTimestampStringCustomLabel != null) {
				label = lastModTimestampStringCustomLabel;
			}
		}
		else if (labelType.equalsIgnoreCase("modifiedBy")) {
			label = MessageUtil.getMessage(getLocale(),					
				"search.results.header.lastModifiedByUser");
			String lastModUserStringCustomLabel = BaseUtil.getCustomLabelValue(request, "sys_modifiedBy");  //$NON-NLS-1$
			if (lastModUserStringCustomLabel != null) {
				label = lastModUserStringCustomLabel;
			}		
		}
		
		return label;
	}
	
	/**
	 * Building the custom icon column
	 * 
	 * @return a Map
	 */
	private Map<String, Object> buildStateIconColumn() {
		// Used only when desktop sync is active. It gives a fixed 36px status column that cannot
		// be sorted or filtered, and whose states list always holds just "isLocked". Cell content
		// is supplied by the named decorator and cell-value functions, with widgets inside the
		// cell.
		Map<String, Object> propertyMap = new HashMap<String, Object>();
		propertyMap.put("name", "&nbsp;"); //$NON-NLS-1$
		propertyMap.put("field", "multiStateIcon"); //$NON-NLS-1$
		propertyMap.put("nosort", true);
		propertyMap.put("cellClasses", "ecmIconCell"); //$NON-NLS-1$
		propertyMap.put("headerClasses", "ecmIconCell"); //$NON-NLS-1$
		propertyMap.put("sortable", false);
		propertyMap.put("filterable", false);
		propertyMap.put("headerAriaLabel", messageResources.getMessage(getLocale(), "desktop.workList.view.status")); //$NON-NLS-1$
		ArrayList<String> states = new ArrayList<String>();
		//always add isLocked state..
		states.add("isLocked");
		propertyMap.put("width", "36px"); //$NON-NLS-1$
		propertyMap.put("decorator", "DetailsViewDecorator.syncServiceDetailsDecorator"); //$NON-NLS-1$ //$NON-NLS-2$
		propertyMap.put("widgetsInCell", true); //$NON-NLS-1$
		propertyMap.put("allowEventBubble", true); //$NON-NLS-1$
		propertyMap.put("setCellValue", "DetailsViewDecorator.syncServiceDetailsCellValue"); //$NON-NLS-1$ //$NON-NLS-2$
		propertyMap.put("states", states);
		return propertyMap;
	}
	
	/**
	 * Build the table columns for a FilteringGrid
	 * 
	 * @return JSONObject containing the column data
	 */
	private JSONObject buildTableColumns() {
		// The resulting grid columns, in order, are: status icon, teamspace icon, name, last
		// modified, modified by, state and description.
		JSONTableView tableView = new JSONTableView();

		JSONTableView.ColumnSet columnSet = tableView.createColumnSet();

		// This repeats the sync check from setSyncEnableInfo, so the sync status column appears
		// exactly when teamspaces can carry sync flags. Otherwise a plain 10px icon column is
		// used.
		if (SyncServerUtil.isSyncServerAvailable() && SyncServerUtil.isDesktopSyncEnabled(request)) {
			columnSet.addColumnProperty(buildStateIconColumn());
		} else {
			Map column = ColumnUtil.buildColumnProperty(
					"&nbsp;", //$NON-NLS-1$ //name
					"10px", //$NON-NLS-1$ //width
					"icon", //$NON-NLS-1$ //field
					null, //decorator
					true,
					null,
					messageResources.getMessage(getLocale(), "desktop.workList.view.status")); //$NON-NLS-1$ //header aria label
			columnSet.addColumnProperty(column, true);
		}	
		
		Map column = ColumnUtil.buildColumnProperty(
			"&nbsp;", //$NON-NLS-1$ //name
			"35px",
			"teamspaceIcon",
			 null,
			Boolean.TRUE,
			null,
			messageResources.getMessage(getLocale(), "search.results.header.mimeTypeIcon"));
		columnSet.addColumnProperty(column, true);

		column = ColumnUtil.buildColumnProperty(
				MessageUtil.getMessage(getLocale(), "name"), //$NON-NLS-1$ //$NON-NLS-1$
				"300px", //$NON-NLS-1$
				"name", //$NON-NLS-1$
				(String) null,//no decorator
				false);
		columnSet.addColumnProperty(column, true);

		column = ColumnUtil.buildColumnProperty(
			getLabel("modifiedTimestamp"), //$NON-NLS-1$ //name
			"140px", //$NON-NLS-1$ //width
			"lastModified", //$NON-NLS-1$ //field			
			null, //decorator
			false);
		// This column is given a date data type and an explicit id "lastModified", the same id
		// used by the matching magazine view column.
		column.put("dataType", "date"); //$NON-NLS-1$
		column.put("id", "lastModified"); //$NON-NLS-1$ //$NON-NLS-2$
		column.put("filterable", false);
		columnSet.addColumnProperty(column, true);
		
		// The header comes from getLabel, so a configured sys_modifiedBy custom label takes the
		// place of the default text.
		column = ColumnUtil.buildColumnProperty(getLabel("modifiedBy"), //$NON-NLS-1$ //name
			"140px", //$NON-NLS-1$ //width
			"lastModifiedUser", //$NON-NLS-1$ //field
			null, //decorator
			false);
		column.put("filterable", false);
		columnSet.addColumnProperty(column, true);
		
		column = ColumnUtil.buildColumnProperty(MessageUtil.getMessage(
					getLocale(), "search.results.header.state"), //$NON-NLS-1$ //name
			"140px", //$NON-NLS-1$ //width
			"state", //$NON-NLS-1$ //field
			(String)null, //decorator
			true);
		columnSet.addColumnProperty(column, true);

		column = ColumnUtil.buildColumnProperty(MessageUtil.getMessage(
					getLocale(), "description"), "400px", "desc",
			(String) null, false);
		columnSet.addColumnProperty(column, true);

		JSONObject jsonObj = new JSONObject();
		// If serialization throws, the empty object created above is returned, so columns is sent
		// as {}.
		try {
			jsonObj = tableView.toJson();
		} catch (Exception e) {
			// ignore error
		}
		return jsonObj;
	}
	
	/**
	 * Build the columns setup for the MagazineView format
	 * 
	 * @return JSONArray containing the column configuration
	 */
	private JSONArray buildMagazineViewColumns() {
		// Only the thumbnail and content columns are visible. The name, description and both
		// last-modified columns are listed with zero width and display:none, so their fields are
		// defined for the view without being shown.
		JSONArray columns = new JSONArray();

		JSONObject item = new JSONObject();
		item.put("field", "thumbnail"); //$NON-NLS-1$
		item.put("name", ""); //$NON-NLS-1$
		item.put("width", "40px"); //$NON-NLS-1$
		item.put("decorator", "MagazineViewDecorator.thumbnailDecorator"); //$NON-NLS-1$ //$NON-NLS-2$
		item.put("filterable", false);	
		columns.add(item);
		
		item = new JSONObject();
		
		// With desktop sync active, the content cell uses the sync decorator and cell-value
		// function and holds widgets. Otherwise it uses the plain teamspace decorator with no
		// widgets.
		if (SyncServerUtil.isSyncServerAvailable() && SyncServerUtil.isDesktopSyncEnabled(request)) {
			item.put("field", "content"); //$NON-NLS-1$
			item.put("name", ""); //$NON-NLS-1$
			item.put("decorator", "MagazineViewDecorator.contentCellDecoratorTeamspacesSync"); //$NON-NLS-1$ //$NON-NLS-2$
			item.put("widgetsInCell", true); //$NON-NLS-1$
			item.put("setCellValue", "MagazineViewDecorator.contentCellValueTeamspaceSync"); //$NON-NLS-1$ //$NON-NLS-2$
			item.put("filterable", false);
		} else {
			item.put("field", "content"); //$NON-NLS-1$
			item.put("name", ""); //$NON-NLS-1$
			item.put("filterable", false);	
			item.put("decorator", "MagazineViewDecorator.contentCellDecoratorTeamspaces"); //$NON-NLS-1$ //$NON-NLS-2$
			item.put("widgetsInCell", false); //$NON-NLS-1$
		}	
        columns.add(item);		
	
		item = new JSONObject();
		item.put("field", "name");              //$NON-NLS-1$
		item.put("name",  MessageUtil.getMessage(getLocale(), "name")); //$NON-NLS-1$
		item.put("width", "0");                       //$NON-NLS-1$
		item.put("style", "display: none;");          //$NON-NLS-1$
		columns.add(item);

		item = new JSONObject();
		item.put("field", "desc");                    //$NON-NLS-1$
		item.put("name", MessageUtil.getMessage(getLocale(), "description")); //$NON-NLS-1$
		item.put("width", "0");                             //$NON-NLS-1$
		item.put("style", "display: none;");                //$NON-NLS-1$
		columns.add(item);
		
		item = new JSONObject();
		// This column uses the same id and date data type as the grid's last-modified column.
		item.put("id", "lastModified");
		item.put("field", "lastModified"); //$NON-NLS-1$
		item.put("filterable", false);	
		item.put("name", getLabel("modifiedTimestamp")); //$NON-NLS-1$
		item.put("width", "0"); //$NON-NLS-1$
		item.put("dataType", "date");
		item.put("style", "display: none;"); //$NON-NLS-1$
		columns.add(item);

		item = new JSONObject();
		item.put("field", "lastModifiedUser"); //$NON-NLS-1$
		item.put("filterable", false);	
		item.put("name", getLabel("modifiedBy")); //$NON-NLS-1$
		item.put("width", "0"); //$NON-NLS-1$
		item.put("style", "display: none;"); //$NON-NLS-1$
		columns.add(item);	
		
		return columns;
	}
}
