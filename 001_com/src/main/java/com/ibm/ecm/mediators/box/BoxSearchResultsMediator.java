/*
 * Turns a list of Box items into the JSON result set that the client grid reads: row data,
 * details-view columns and magazine-view columns. A caller supplies a connection, the items, an
 * optional parent folder, display-column names, the sort state and a total count, then calls
 * toJSONObject. The build methods override ResultSetMediator hooks. Each row comes from a fresh
 * BoxHitMediator that shares this mediator's connection, repository config and desktop config. A
 * lazily built set of property names decides which magazine fields apply to the item types
 * present. That set is cleared whenever the items change.
 */
package com.ibm.ecm.mediators.box;

import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxWebLink;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.ResultSetMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ColumnUtil;
import com.ibm.ecm.util.JSONTableView;
import com.ibm.ecm.util.box.BoxClass;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxPropertyConstants;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * The mediator to build search result for Box.
 */
public class BoxSearchResultsMediator  extends ResultSetMediator
{
	private static final long serialVersionUID = -3151581306916392991L;
	/**
	 * Handed to every hit mediator; assigned only through setServer, which both constructors call.
	 */
	private BoxConnection connection = null;
	private String serverName;

	/**
	 * Starts at -1 and is reported unchanged by toJSONObject until setSortIndex is called.
	 */
	private int sortIndex = -1;

	private int sortDirection = 1;
	
	/**
	 * Set only by the five-argument constructor; with the four-argument one it stays null and is
	 * passed as null to each hit mediator.
	 */
	private RepositoryConfig repositoryConfig;
	private BoxFolder.Info parentFolderInfo;
	/**
	 * Not derived from items; the caller must set it, and it is reported only when items is
	 * non-null.
	 */
	private int totalCount = 0;
	/**
	 * Null or empty makes buildTableColumns fall back to BOX_DEFAULT_DISPLAY_COLUMNS; the magazine
	 * columns field falls back to its own default in the same way.
	 */
	private String[] displayColumns = null;
	private String[] magazineDisplayColumns = null;
	/**
	 * Records the column set created by the most recent buildTableColumns call.
	 */
	private JSONTableView.ColumnSet columnSet;
	private List<BoxItem.Info> items = null;

	public BoxSearchResultsMediator( final HttpServletRequest request,
			final MessageResources messageResources, final Locale locale,
			final BoxConnection connection, RepositoryConfig config)
	{
		super( request, messageResources, locale );
		setServer( connection );
		repositoryConfig = config;
	}

	public BoxSearchResultsMediator( final HttpServletRequest request,
			final MessageResources messageResources, final Locale locale,
			final BoxConnection connection)
	{
		super( request, messageResources, locale );
		setServer( connection );
	}

	public void setParentFolderInfo(BoxFolder.Info parentFolderInfo) {
		this.parentFolderInfo = parentFolderInfo;
	}

	public BoxFolder.Info getParentFolderInfo() {
		return parentFolderInfo;
	}

	/**
	 * @return the serverName
	 */
	public String getServerName()
	{
		return serverName;
	}

	/**
	 * @param serverName
	 *            the serverName to set
	 */
	public void setServerName( String serverName )
	{
		this.serverName = serverName;
	}

	/**
	 * @param items
	 *            the items to set
	 */
	public void setItems( List<BoxItem.Info> items )
	{		
		this.items = items;

		// Clearing the cached property-name set forces hasProperty to rebuild it from the new
		// items; otherwise magazine fields would still reflect the item types of the previous
		// list.
		properties = null;
	}

	/**
	 * @param items
	 *            the items to set
	 */
	public void setItems( List<BoxItem.Info> items, BoxFolder.Info parentFolderInfo)
	{		
		// The folder is stored before setItems runs, so the rows built later see both values
		// together.
		this.parentFolderInfo = parentFolderInfo;
		setItems(items);
	}

	/**
	 * @return the items
	 */
	public List<BoxItem.Info> getItems()
	{
		return items;
	}

	public void setMagazineDisplayColumns(String[] displayColumns) {
		magazineDisplayColumns = displayColumns;
	}
	public String[] getMagazineDisplayColumns(String[] displayColumns) {
		return magazineDisplayColumns;	
	}

	/**
	 * @param displayColumns
	 *            the column names from BoxPropertyConstants that should be used for
	 *            the search results
	 */
	public void setDisplayColumns( String[] displayColumns )
	{
		this.displayColumns = displayColumns;
	}

	/**
	 * @return the displayColumns
	 */
	public String[] getDisplayColumns()
	{
		return displayColumns;
	}

	/**
	 * Converts the search results into a JSON object.
	 * 
	 * @return the JSON object.
	 */
	@Override
	public JSONObject toJSONObject() {
		final String METHOD_NAME = "toJSONObject";

		JSONObject jsonObject = super.toJSONObject();

		try {
			jsonObject.put( "repositoryId", getServerName() );

			// With a null list, both counts are reported as 0, whatever totalCount holds.
			if(items != null) {
				jsonObject.put( "num_results", items.size() );
				jsonObject.put( "totalCount", totalCount );
			}
			else {
				jsonObject.put( "num_results", 0 );
				jsonObject.put( "totalCount", 0 );			
			}
			jsonObject.put( "sortIndex", getSortIndex() );
			jsonObject.put( "sortDirection", getSortDirection() );
			jsonObject.put( "pageSize", this.pageSize);
			jsonObject.put( "totalCountType", "total" );
		}
		catch (Exception e) {
			Logger.logError( this, METHOD_NAME, request, e );
			addError( "error.exception.general", e.getLocalizedMessage() );
		}
		return jsonObject;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.mediator.ResultSetMediator#fromJSONObject(com.ibm.json.
	 * java.JSONObject)
	 */
	@Override
	public void fromJSONObject( JSONObject jsonObject )
	{
		// Output only: reading this mediator from JSON always throws.
		throw new RuntimeException( "This method is not implemented." );
	}

	/**
	 * @return the HitMediator
	 */
	protected BoxHitMediator getHitMediator()
	{
		// A new instance per call, so no hit state carries over from one item to the next.
		return new BoxHitMediator( request, messageResources, locale, connection, repositoryConfig);
	}

	@SuppressWarnings( "unchecked" )
	@Override
	protected JSONArray buildTableRows() throws Exception {
		final String METHOD_NAME = "buildTableRows";
		Logger.logEntry( this, METHOD_NAME, request );

		JSONArray jsonRows = new JSONArray();

		if (items != null)
		{
			Logger.logDebug( this, METHOD_NAME, request, "Build json rows from items" );
			for (BoxItem.Info item : items)
			{
				// One hit mediator per item; each row's JSON is added in the same order as items.
				BoxHitMediator hitMediator = getHitMediator();
				hitMediator.setDesktopConfig( getDesktopConfig() );
				// Every row receives the same parent folder, which may be null.
				hitMediator.setHit( item, parentFolderInfo );
				jsonRows.add(hitMediator.toJSONObject());
			}
		}

		Logger.logExit( this, METHOD_NAME, request);
		return jsonRows;
	}

	@Override
	protected JSONArray buildMagazineViewColumns(JSONObject detailsStructure)
	{
		JSONArray columns = new JSONArray();

		// add default column for the thumbnail image
		JSONObject thumbnail = new JSONObject();
		// The thumbnail and content columns always come first, whatever columns are configured;
		// their cells are rendered by the client-side decorators named here.
		thumbnail.put( "field", "thumbnail");
		thumbnail.put( "name", "" );
		thumbnail.put( "width", "60px" );
		thumbnail.put( "decorator", "MagazineViewDecorator.newThumbnailDecorator" );
		thumbnail.put( "setCellValue", "MagazineViewDecorator.newThumbnailCellValue" );
		thumbnail.put( "widgetsInCell", true );
		thumbnail.put( "filterable", false );
		
		columns.add(thumbnail);

		// add default column for the content: name, date, size, etc.
		JSONObject content = new JSONObject();
		content.put( "field", "content" );
		content.put( "name", "" );
		content.put( "decorator", "MagazineViewDecorator.contentCellDecorator" );
		content.put( "setCellValue", "MagazineViewDecorator.contentCellValue" );
		content.put( "allowEventBubble", true );
		content.put( "widgetsInCell", true );
		content.put( "filterable", false );
		columns.add(content);

		// Null or empty configured columns fall back to BOX_DEFAULT_MAGAZINE_DISPLAY_COLUMNS.
		String[] propNames = magazineDisplayColumns != null && magazineDisplayColumns.length > 0 ? magazineDisplayColumns : BoxPropertyConstants.BOX_DEFAULT_MAGAZINE_DISPLAY_COLUMNS;

		JSONArray fieldList = new JSONArray();
		JSONArray extraFieldsToDisplay = new JSONArray();

		// loop through the display columns, extracting the display name
		// and the column name
		for (int i = 0; i < propNames.length; i++)
		{
			String propName = propNames[i];

			// "{NAME}" is never added as a field here. A name qualifies only if hasProperty finds
			// it among the properties of the item types present, so with no items no field is
			// added at all.
			if ( ! propName.equals( "{NAME}" ) && hasProperty( propName ))
			{
				JSONObject fieldObj = new JSONObject();
				fieldObj.put( "field", propName );
				
				// thumbnail, tags, comment_count and folderPath go to extraFieldsToDisplay, each
				// with its own decorator; every other property goes to fieldsToDisplay with only a
				// label. thumbnail qualifies only when at least one file is among the items.
				if ( propName.equals( "thumbnail" ) )
				{
					fieldObj.put( "displayName", "" );
					fieldObj.put( "decorator", "MagazineViewDecorator.contentCellDecoratorCmThumbnails" );
					extraFieldsToDisplay.add(fieldObj);
				}
				else if ( BoxPropertyConstants.BoxProperty.tags.toString().equals( propName) )
				{
					fieldObj.put( "displayName", messageResources.getMessage( getLocale(), BoxPropertyConstants.BoxProperty.tags.getMessageKey() ) );
					fieldObj.put( "decorator", "MagazineViewDecorator.contentCellDecoratorClbTags" );
					extraFieldsToDisplay.add(fieldObj);				
				}
				else if ( BoxPropertyConstants.BoxProperty.comment_count.toString().equals( propName))
				{
					fieldObj.put( "displayName", messageResources.getMessage( getLocale(), BoxPropertyConstants.BoxProperty.comment_count.getMessageKey()) );
					fieldObj.put( "decorator", "MagazineViewDecorator.contentCellDecoratorClbCommentCount" );
					extraFieldsToDisplay.add(fieldObj);				
				}
				else if ( "folderPath".equals( propName))
				{
					fieldObj.put( "displayName", messageResources.getMessage( getLocale(), BoxPropertyConstants.getMessageKey(propName) ) );
					fieldObj.put( "decorator", "MagazineViewDecorator.contentCellDecoratorFolderPath" );
					extraFieldsToDisplay.add(fieldObj);				
				}
				else
				{
					fieldObj.put( "displayName", messageResources.getMessage( getLocale(), BoxPropertyConstants.getMessageKey(propName)) );

					fieldList.add(fieldObj);
				}
			}
		}
		// The content object is already inside columns, so attaching both lists now still shows up
		// in the returned array.
		content.put( "fieldsToDisplay", fieldList );
		content.put( "extraFieldsToDisplay", extraFieldsToDisplay );
		
		return columns;
	}

	/**
	 * Build JSON object for the Structure property
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings( "unchecked" )
	@Override
	protected JSONObject buildTableColumns() throws Exception {
		final String METHOD_NAME = "buildTableColumns";
		Logger.logEntry( this, METHOD_NAME, request );

		JSONTableView tableView = new JSONTableView();
		JSONTableView.ColumnSet columnSet = tableView.createColumnSet();
		// Kept on the instance so later calls can reach the column set that was last built.
		this.columnSet = columnSet;

		// The state-icon and MIME-icon columns always come before the configured columns.
		columnSet.addColumnProperty(
				ColumnUtil.buildStateColumnProperty(
						request,
						"&nbsp;", // Title
						"multiStateIcon", // Column field name
						Boolean.valueOf( true ), // Sortable
						Boolean.valueOf( false ), // Reserved
						Boolean.valueOf( false ), // Version
						Boolean.valueOf( false ), // Item state
						false, // Hide
						messageResources.getMessage( getLocale(), "search.results.header.itemStateIcons")), // tooltip				
				true); // format

		columnSet.addColumnProperty(
				ColumnUtil.buildColumnProperty(
						"&nbsp;", // Title
						"17px", // Width
						"mimeTypeIcon", // Column field name
						null, // Sortable
						Boolean.valueOf( true ), // Format
						null, // Align
						messageResources.getMessage( getLocale(), "search.results.header.mimeTypeIcon" ) ), // Tooltip
				true );

		// Null or empty configured columns fall back to BOX_DEFAULT_DISPLAY_COLUMNS.
		String[] propNames = displayColumns != null && displayColumns.length > 0 ? displayColumns : BoxPropertyConstants.BOX_DEFAULT_DISPLAY_COLUMNS;

		// loop through the display columns, extracting the display name
		// and the column name
		for (int i = 0; i < propNames.length; i++)
		{
			String propName = propNames[i];
			String label = null;
			String width = null;

			// The "{NAME}" placeholder takes its label from the "name" message key and a fixed
			// 20em width, and "{NAME}" itself is kept as the field name.
			if ( propName.equals( "{NAME}" ) )
			{
				label = messageResources.getMessage( getLocale(), BoxPropertyConstants.getMessageKey("name") );
				width = "20em";
			}
			else
			{
				
				String msgKey;
				boolean isDate=false, isNumeric=false;
				try {
					// Enum valueOf throws for any name outside BoxProperty. The catch below
					// handles that, so a column such as "folderPath" gets the message key
					// "search.results.header.folderPath".
					BoxPropertyConstants.BoxProperty prop = BoxPropertyConstants.BoxProperty.valueOf(propName);
					msgKey = prop.getMessageKey();
					// description and url get a fixed 20em; every other column gets a width
					// computed from its label length below.
					if(prop == BoxPropertyConstants.BoxProperty.description || prop == BoxPropertyConstants.BoxProperty.url)
						width="20em";
					// Timestamp properties count as dates; version_number and xs:long properties
					// count as numeric. Both flags only affect the computed width.
					if(prop.getDataType().equals("xs:timestamp"))
						isDate = true;
					else if(prop == BoxPropertyConstants.BoxProperty.version_number || prop.getDataType().equals("xs:long"))
						isNumeric = true;
				}
				catch(Exception e) {
					Logger.logDebug( this, METHOD_NAME, request, "Undefined property: " + propName );
					msgKey = "search.results.header." + propName;
				}
					
				label = messageResources.getMessage( getLocale(), msgKey);

				if(width == null) {
					width = ColumnUtil.getColumnWidth(label.length(), -1, isDate, isNumeric);					
				}
			}

			// The last argument is true only when continuation data is present.
			@SuppressWarnings( "rawtypes" )
			Map col = ColumnUtil.buildColumnProperty(
					label, 
					width, 
					propName, /* Use the propName as the field */
					null,
					Boolean.valueOf(getContinuationData() != null));

			// Every configured column is marked sortableIfAll, whatever its type.
			col.put("sortableIfAll", Boolean.TRUE);
			columnSet.addColumnProperty(col);
		}

		Logger.logExit( this, METHOD_NAME, request );
		return tableView.toJson();
	}

	/**
	 * @return the server
	 */
	public BoxConnection getServer()
	{
		return connection;
	}

	/**
	 * @param server
	 *            the server to set
	 */
	public void setServer( BoxConnection server )
	{
		this.connection = server;
	}

	/**
	 * @return the sortDirection
	 */
	public int getSortDirection()
	{
		return sortDirection;
	}

	/**
	 * @param sortDirection
	 *            the sortDirection to set
	 */
	public void setSortDirection( int sortDirection )
	{
		this.sortDirection = sortDirection;
	}

	/**
	 * @return the sortIndex
	 */
	public int getSortIndex()
	{
		return sortIndex;
	}

	/**
	 * @param sortIndex
	 *            the sortIndex to set
	 */
	public void setSortIndex( int sortIndex )
	{
		this.sortIndex = sortIndex;
	}

	public int getTotalCount()
	{
		return totalCount;
	}

	public void setTotalCount( int totalCount )
	{
		this.totalCount = totalCount;
	}


	/**
	 * Cache of the property names valid for the item types found in items; null means it has not
	 * been computed yet, and setItems resets it.
	 */
	private Set<String> properties = null;

	/**
	 * Builds the cache on first use from the classes of the items, then answers from it. With a
	 * null or empty list it returns false and leaves the cache null, so a later call after
	 * setItems recomputes it.
	 */
	private boolean hasProperty(String property)
	{
		if (properties == null)
		{
			if(items != null && !items.isEmpty()) {
				Set<String> classes = new HashSet<String>();
				properties = new HashSet<String>();
				for(BoxItem.Info info : items) {
					// Only three item classes exist, so once all three are seen the remaining
					// items cannot add names and the loop stops early.
					if(classes.size() == 3) //We've included all object types
						return properties.contains( property );

					BoxClass boxClass = null;
					if(info instanceof BoxFolder.Info) boxClass = BoxClass.folder;
					if(info instanceof BoxFile.Info) boxClass = BoxClass.file;
					if((Object) info instanceof BoxWebLink.Info) boxClass = BoxClass.web_link;
					// Each class contributes its properties only once, however many items of that
					// class appear.
					if(!classes.contains(boxClass.name())) { // We haven't processed this class yet
						classes.add(boxClass.name());
						for (BoxPropertyConstants.BoxProperty prop : boxClass.getProperties() )
						{
							properties.add( prop.name() );
						}
						// folderPath is added for every class; thumbnail is added only when a file
						// is present.
						properties.add("folderPath");
						if(boxClass == BoxClass.file) {
							properties.add( "thumbnail" );
						}
					}
				}
				return properties.contains( property );
			}
		}
		else
		{
			return properties.contains( property );
		}
		
		return false;
	}
}
