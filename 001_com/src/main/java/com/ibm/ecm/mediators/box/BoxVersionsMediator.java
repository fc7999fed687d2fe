package com.ibm.ecm.mediators.box;

import com.box.sdk.BoxFile;
import com.box.sdk.BoxFileVersion;
import com.box.sdk.BoxItem;
import com.ibm.ecm.mediator.ResultSetMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ColumnUtil;
import com.ibm.ecm.util.JSONTableView;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxPropertyConstants;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Collection;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator used to support Box version results grid.
 * Extends the Result Mediator class and provides functionality relevant to
 * rendering of Box versions.
 */
public class BoxVersionsMediator extends ResultSetMediator {
	
	private static final long serialVersionUID = -3151581306916392991L;

	/**
	 * Connection to the Box server.
	 */
	private BoxConnection connection = null;
	
	/**
	 * Name of the repository, returned as the repository ID.
	 */
	private String serverName;
	
	/**
	 * Sort Index.
	 */
	private int sortIndex = -1;
	
	/**
	 * Sort Direction.
	 */
	private int sortDirection = 1;
	
	/**
	 * Only reported when versions is set; otherwise toJSONObject reports a fixed 1 or 0.
	 */
	private int totalCount = 0;

	private String[] displayColumns = null;
	private JSONTableView.ColumnSet columnSet;

	private Collection<BoxFileVersion> versions = null;
	private BoxItem.Info current = null;

	
	/**
	 * Constructor.
	 *
	 * @param request The servlet request
	 * @param resources Message resources
	 * @param locale The locale
	 * @param Server BoxConnection Wrapper class for Box Server 
	 */
	public BoxVersionsMediator(HttpServletRequest request,
			MessageResources resources, Locale locale, BoxConnection Server) {
		super(request, resources, locale);
		setServer(Server);
	}

	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	
	/**
	 * Set the versions.
	 * @param current
	 * @param versions
	 */
	public void setVersions(BoxItem.Info current, Collection<BoxFileVersion> versions) {
		this.current = current;
		this.versions = versions;
	}
	
	public void setDisplayColumns(String[] displayColumns) {
		this.displayColumns = displayColumns;
	}
	
	public String[] getDisplayColumns() {
		return displayColumns;
	}
	
	/**
	 * Update the JSON object in the Mediator with the query results.
	 *  
	 */
	@Override
    public JSONObject toJSONObject()
    {
		final String methodName = "toJSONObject"; //$NON-NLS-1$

		JSONObject jsonObject = super.toJSONObject();

		// Any failure is logged and recorded as a general error, and the partly filled object is
		// still returned.
		try {

			jsonObject.put("repositoryId", getServerName());
			if(versions !=null) {
				// The extra 1 counts the current-version row that buildTableRows emits ahead of
				// the previous versions. Example: 3 previous versions give num_results 4.
				jsonObject.put("num_results", versions.size() + 1);
				jsonObject.put("totalCount", totalCount);
			} else if(current != null) {
				jsonObject.put("num_results", 1);
				jsonObject.put("totalCount", 1);
			} else {
				jsonObject.put("num_results", 0);
				jsonObject.put("totalCount", 0);
			} 
			jsonObject.put("sortIndex", getSortIndex());
			jsonObject.put("sortDirection", getSortDirection());
			jsonObject.put("pageSize", pageSize);
			jsonObject.put("totalCountType", "total");
			
		}catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			addError("error.exception.general", e.getLocalizedMessage()); //$NON-NLS-1$
		}

		return jsonObject;
    }


	/**
	 * Not supported by this mediator.
	 * 
	 * @param jsonObject
	 * @see com.ibm.ecm.mediator.BaseMediator#fromJSONObject(com.ibm.json.java.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject jsonObject) {
		// This mediator is output-only; any call fails.
		throw new RuntimeException("This method is not implemented."); //$NON-NLS-1$
	}
	
	/**
	 * Make Hit Mediator
	 *  
	 * @return empty Hit Mediator
	 */
	protected BoxHitMediator getHitMediator()
	{
		// Each call returns a fresh hit mediator sharing this mediator's connection, so every row
		// gets its own state.
		return new BoxHitMediator(request, messageResources, locale, connection);
	}

    /**
     * Build JSON table according to column structure
     *
     * @return JSON table
     * @throws Exception
     */
    @Override
    protected JSONArray buildTableRows() throws Exception {
    	final String methodName = "buildTableRows"; //$NON-NLS-1$
    	Logger.logEntry(this, methodName, request);

        JSONArray jsonRows = new JSONArray();
        
        String versionNumber = "";
        // -1 means no usable number for the current version, and then every previous version gets
        // an empty label.
        int intVersionNumber = -1;
        
		// When present, the current version is always the first row.
		if(current != null) {
			Logger.logDebug(this, methodName, request, "Build json rows from current version");
			
			BoxHitMediator hitMediator = getHitMediator();
			hitMediator.setDesktopConfig(getDesktopConfig());
			hitMediator.setHit(current);
			
			if(current instanceof BoxFile.Info) {
				versionNumber = ((BoxFile.Info) current).getVersionNumber();
				try {
					// A non-numeric version number is ignored here and leaves the counter at -1.
					intVersionNumber = Integer.parseInt(versionNumber);
				} catch (Exception e) {}
			}
			jsonRows.add(hitMediator.toJSONObject());
		}
		
		if(versions != null) {
			Logger.logDebug(this, methodName, request, "Build json rows from previous versions");
			for(BoxFileVersion version : versions) {
				BoxHitMediator hitMediator = getHitMediator();
				hitMediator.setDesktopConfig(getDesktopConfig());
				// Labels count down from the current number in the collection's iteration order,
				// and stop once 0 is reached. Example: current "2" with three previous versions
				// gives "1", "0", then "".
				if(intVersionNumber > 0) {
					hitMediator.setVersion(version, Integer.toString(--intVersionNumber), current);
				} else {
					hitMediator.setVersion(version, "", current);
				}
				jsonRows.add(hitMediator.toJSONObject());
			}
		}

		Logger.logExit(this, methodName, request);
		return jsonRows;
    }
    
	/**
	 * Add Magazine View columns to the column structure
	 * 
	 * @param structure column structure
	 * @return magazine view column structure
	 */
	protected JSONArray buildMagazineViewColumns(JSONObject structure)
	{
		// Always empty, so the magazine view gets no columns from this mediator.
		JSONArray columns = new JSONArray();
		return columns;
	}

    /**
     * Build JSON structure for each column in the table
     *  
     * @return column structure
     * @throws Exception
     */
    @Override
    protected JSONObject buildTableColumns() throws Exception {
		final String methodName = "buildTableColumns"; //$NON-NLS-1$
    	Logger.logEntry(this, methodName, request);

		JSONTableView tableView = new JSONTableView();
		JSONTableView.ColumnSet columnSet = tableView.createColumnSet();
		// Kept on the instance as well as returned through the table view.
		this.columnSet = columnSet;
		
		// A null or empty list falls back to the default column layout below. Entries must be
		// non-null, because each one is compared with equals.
		if (displayColumns != null && displayColumns.length > 0) {
			
			for (int i = 0; i < displayColumns.length; i++) {
				String col = displayColumns[i];
				
				// Widths by column: icon 17px, version 10%, name 25%, dates 15%, anything else
				// 20%. Only the icon column passes true as the flag argument.
				if (col.equals("mimeTypeIcon")) {
					columnSet.addColumnProperty(
							ColumnUtil.buildColumnProperty(
									//header label
									"&nbsp;",  //$NON-NLS-1$
									//width
									"17px",  //$NON-NLS-1$
									//field
									col,
									//field formatter
									null,
									//columnUI
									Boolean.valueOf(true),
									//store type attribute
									null,
									//tooltip
									this.messageResources.getMessage(getLocale(), "search.results.header.mimeTypeIcon")  //$NON-NLS-1$
								    ));
				}
				else if(col.equals("version_number")) {
					columnSet.addColumnProperty(
							ColumnUtil.buildColumnProperty(
									this.messageResources.getMessage(getLocale(), BoxPropertyConstants.getMessageKey(col)),
									"10%", //$NON-NLS-1$
									col,
									null, //formatter
									Boolean.valueOf(false) ));
				} else if ( col.equals("{NAME}") ) { //$NON-NLS-1$
					columnSet.addColumnProperty(
							ColumnUtil.buildColumnProperty(
									this.messageResources.getMessage(getLocale(), "name"),
									"25%", //$NON-NLS-1$
									col,
									null, //formatter
									Boolean.valueOf(false) ));
				}
				else if ( col.equals("created_at")|| col.equals("modified_at") ) {
					columnSet.addColumnProperty(
							ColumnUtil.buildColumnProperty(
									this.messageResources.getMessage(getLocale(), BoxPropertyConstants.getMessageKey(col)),
									"15%", //$NON-NLS-1$
									col,
									null, //formatter
									Boolean.valueOf(false) ));	
				}
				else {
					columnSet.addColumnProperty(
							ColumnUtil.buildColumnProperty(
									this.messageResources.getMessage(getLocale(), BoxPropertyConstants.getMessageKey(col)),
									"20%", //$NON-NLS-1$
									col,
									null, //formatter
									Boolean.valueOf(false) ));				
				}
				
			}

		} else {
		
			// These columns are added in display order: state icons, MIME icon, name, version,
			// then the default property columns.
			columnSet.addColumnProperty(
					ColumnUtil.buildStateColumnProperty(
							//request
							request,
							//header label
							"&nbsp;",  //$NON-NLS-1$
							//field
							"multiStateIcon",
							//columnUI?
							Boolean.valueOf(true),
							//add retention states,
							Boolean.valueOf(false),
							//add multifling states
							Boolean.valueOf(false),
							//add box
							Boolean.valueOf(false),
							  //add annotation
							false,							
							//tooltip
							this.messageResources.getMessage(getLocale(), "search.results.header.itemStateIcons")  //$NON-NLS-1$
							), true);
	
			columnSet.addColumnProperty(
					ColumnUtil.buildColumnProperty(
							//header label
							"&nbsp;",  //$NON-NLS-1$
							//width
							"17px",  //$NON-NLS-1$
							//field
							"mimeTypeIcon",
							//field formatter
							null,
							//columnUI
							Boolean.valueOf(true),
							//store type attribute
							null,
							//tooltip
							this.messageResources.getMessage(getLocale(), "search.results.header.mimeTypeIcon")  //$NON-NLS-1$
							), true);
			
			columnSet.addColumnProperty(
					ColumnUtil.buildColumnProperty(
							//header label
							this.messageResources.getMessage(getLocale(), "name"),
							"20em", //$NON-NLS-1$
							"{NAME}", //$NON-NLS-1$
							null,
							Boolean.valueOf(true) ));
			
			
			columnSet.addColumnProperty(
					ColumnUtil.buildColumnProperty(
							this.messageResources.getMessage(getLocale(), BoxPropertyConstants.BoxProperty.version_number.getMessageKey()),
							"17px",
							BoxPropertyConstants.BoxProperty.version_number.toString(),
							null,
							Boolean.valueOf(true) ));
			
	
			/* These are the default preference properties */
	
			for(final String fieldName : BoxPropertyConstants.BOX_DEFAULT_DISPLAY_COLUMNS)
			{
				boolean allowSort = true;
				// Description is the only default property column built with sorting off; the flag
				// passed below is allowSort.
				if(fieldName.equals(BoxPropertyConstants.BoxProperty.description.toString())){
					allowSort = false;
				}
				columnSet.addColumnProperty(
						ColumnUtil.buildColumnProperty(
								this.messageResources.getMessage(getLocale(), BoxPropertyConstants.getMessageKey(fieldName)),
								"20em", //$NON-NLS-1$
								fieldName,
								null,  //formatter
								Boolean.valueOf(allowSort) ));
			}
		}

    	Logger.logExit(this, methodName, request);

    	return tableView.toJson();
    }
    
    /**
     * Get the Box connection.
     * 
     * @return The Box connection.
     */
    public BoxConnection getServer() {
    	return connection;
    }
    
    /**
     * Set the Box connection.
     * 
     * @param Server
     *            The Box connection.
     */
    public void setServer(BoxConnection Server) {
    	connection = Server;
    }
    
    
	/**
	 * @return the sortDirection
	 */
	public int getSortDirection() {
		return sortDirection;
	}
	/**
	 * @param sortDirection the sortDirection to set
	 */
	public void setSortDirection(int sortDirection) {
		this.sortDirection = sortDirection;
	}

	/**
	 * @return the sortIndex
	 */
	public int getSortIndex() {
		return sortIndex;
	}
	/**
	 * @param sortIndex the sortIndex to set
	 */
	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}
	
	/**
	 * @return the totalCount
	 */
	public int getTotalCount() {
		return totalCount;
	}
	/**
	 * @param totalCount the totalCount to set
	 */
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
