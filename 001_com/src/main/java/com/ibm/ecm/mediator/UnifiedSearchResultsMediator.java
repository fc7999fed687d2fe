package com.ibm.ecm.mediator;

import com.filenet.api.util.UserContext;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.od.ODSearchResultsMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.mediators.box.BoxSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ColumnUtil;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.JSONTableView;
import com.ibm.ecm.util.JSONTableView.ColumnSet;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.ecm.util.SearchTemplateBase.ResultsDisplay;
import com.ibm.ecm.util.UnifiedSearch;
import com.ibm.ecm.util.UnifiedSearch.UsProperty;
import com.ibm.ecm.util.UnifiedSearch.UsPropertyMapping;
import com.ibm.ecm.util.UnifiedSearch.UsRepository;
import com.ibm.ecm.util.UnifiedSearchRunner.SocialMapping;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.text.Collator;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class UnifiedSearchResultsMediator extends BaseMediator {

	private static final long serialVersionUID = 358136304469994796L;
	
	// fields
	private UnifiedSearch unifiedSearch;
	private List<ResultSetMediator> resultSetMediators;
	private String orderByMappingId;
	private boolean orderByAscending;
	private JSONArray repositoriesWithoutConnection;
	private DesktopConfig desktopConfig;
	private Collator nlsCollator;
	
	private Map<String,String> repositoryTypeMap;

	
	public UnifiedSearchResultsMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
		desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);
		nlsCollator = Collator.getInstance(locale);
	}

	/**
	 * Sets the unified search object.
	 * 
	 * @param unifiedSearch the unified search
	 */
	public void setUnifiedSearch(UnifiedSearch unifiedSearch) {
		this.unifiedSearch = unifiedSearch;
	}

	/**
	 * Sets the result set mediators.
	 * 
	 * @param resultSetMediators the result set mediators
	 */
	public void setResultSetMediators(List<ResultSetMediator> resultSetMediators) {
		this.resultSetMediators = resultSetMediators;
	}
	
	/**
	 * Sets the order by mapping ID.
	 * 
	 * @param orderByMappingId the order by mapping ID
	 */
	public void setOrderByMappingId(String orderByMappingId) {
		this.orderByMappingId = orderByMappingId;
	}
	
	/**
	 * Sets the order by ascending.
	 * 
	 * @param orderByAscending true if order by ascending
	 */
	public void setOrderByAscending(boolean orderByAscending) {
		this.orderByAscending = orderByAscending;
	}
	
	public void addRepositoryWithoutConnection(String repository) {
		if (this.repositoriesWithoutConnection == null) {
			this.repositoriesWithoutConnection = new JSONArray();
		}
		this.repositoriesWithoutConnection.add(repository);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);

		JSONObject json = super.toJSONObject();
		
		if (this.repositoriesWithoutConnection != null) {
			json.put("repositoriesWithoutConnection", this.repositoriesWithoutConnection);
		}
		
		if (resultSetMediators == null)
			return json;

		JSONArray resultsJson = new JSONArray();
		JSONArray rows = new JSONArray();
		
		// get a JSONObject for each result set mediator
		for (ResultSetMediator mediator : resultSetMediators)
		{
			boolean p8 = mediator instanceof P8SearchResultsMediator;
			boolean od = mediator instanceof ODSearchResultsMediator;
			boolean box = mediator instanceof BoxSearchResultsMediator;
			JSONObject result = null;
			
			try 
			{
				if (p8)
					UserContext.get().pushSubject(((P8SearchResultsMediator)mediator).getServer().getSubject());
				
				result = mediator.toJSONObject();
			}
			finally 
			{
				if (p8)
					UserContext.get().popSubject();
				if (od && ((ODSearchResultsMediator)mediator).folder != null)
					((ODSearchResultsMediator)mediator).folder.close();
			}
			
			if (result != null)
			{
				// add any rows of the result mediator JSON to the rows list
				JSONArray repoRows = (JSONArray)result.get("rows");
				if (repoRows != null)
				{
					Iterator ir = repoRows.iterator();
					String repoId = mediator.getRequest().getParameter("repositoryId");
					// for box, the maximum is exceeded when the total count is > 200
					boolean maxExceeded = box && ((BoxSearchResultsMediator)mediator).getTotalCount() > 200;
		
					int i = 1;
					while (ir.hasNext())
					{
						if (!box && i > 500)
						{
							// rows beyond the limit are not added, flag the maximum as exceeded
							maxExceeded = true;
							break;
						}
						else
						{
							JSONObject row = (JSONObject)ir.next();
							row.put("repositoryId", repoId);
							rows.add(row);
						}
						i++;
					}
					
					result.put("repositoryId", repoId);
					result.put("maximumExceeded", maxExceeded);
				}
				
				// remove rows from result JSON because we already collected them, and add JSON result to results list
				result.remove("rows");
				resultsJson.add(result);
			}
		}
		
		json.put("results", resultsJson);
		
		SearchTemplateBase.ResultsDisplay display = this.unifiedSearch.getResultsDisplay();
		String sortBy = this.orderByMappingId == null ? display.getSortByProperty() : this.orderByMappingId;
		boolean asc = this.orderByMappingId == null ? display.getSortAscending() : this.orderByAscending;
		if (sortBy != null && !sortBy.isEmpty()) {
			// add 3 to the column index to compensate for leading columns
			json.put("sortIndex", display.getSortByIndex() + 3);
			json.put("sortDirection", asc ? 1 : -1);
			sortSearchResults(rows, sortBy, asc, false);
		}
		json.put("rows", rows);

		try
		{
			// build details view columns from the results display
			json.put("columns", buildDetailsViewColumns());
		}
		catch(IOException e)
		{
			// log error but keep going
			Logger.logError(this, methodName, request, e);
			addError("error.exception.general", e.getMessage());
		}

		// build magazine view columns from the results display
		json.put("magazineColumns", buildMagazineViewColumns());
		
		// add message to pane
		addMessage(
			rows.size() == 1 ? "search.results.returnedOne" : "search.results.returned",
			rows.size());

		// if one or more repositories were successful then exclude any errors from the result mediators in the search results
		// if no repositories were successful then we need to add the errors from the result mediators in
		boolean excludeErrors = true;
		for (ResultSetMediator mediator : resultSetMediators)
		{
			if (mediator.getErrors().isEmpty())
			{
				// found a good one, no need to look further
				excludeErrors = false;
				break;
			}
		}
			
		for (ResultSetMediator mediator : resultSetMediators)
			addWarningAndErrorMessages(mediator, !excludeErrors);

		Logger.logExit(this, methodName, request);
		
		return json;
	}
	
	/**
	 * Adds the warnings and errors from the search results to this mediator.
	 * 
	 * @param mediator the result set mediator
	 * @param excludeErrors true if errors should be excluded 
	 */
	private void addWarningAndErrorMessages(BaseMediator mediator, boolean excludeErrors) {
		// add warnings and errors to base mediator
		this.getWarnings().addAll(mediator.getWarnings());
		
		if (!excludeErrors)
			this.getErrors().addAll(mediator.getErrors());
	}
	
	/**
	 * Sorts the search results.
	 * 
	 * @param jsonRows the rows to be sorted 
	 * @param mappingId the column to sort by 
	 * @param ascending sort ascending if true, descending if false
	 * @param foldersFirst places folders first if true
	 */
	private void sortSearchResults(JSONArray jsonRows, final String mappingId, final boolean ascending, final boolean foldersFirst) {
		
		Collections.sort(jsonRows, new Comparator<JSONObject>() {
			
			@SuppressWarnings("unchecked")
			public int compare(JSONObject item1, JSONObject item2) {
	    		
				if (foldersFirst) {
		    		// both cannot be folders or files
		    		String type1 = (String)item1.get("mimetype");
		    		String type2 = (String)item2.get("mimetype");
		    		if (type1.equals("folder") && !type2.equals("folder"))
		    			return ascending ? -1 : 1;
		    		else if (!type1.equals("folder") && type2.equals("folder"))
		    			return ascending ? 1 : -1;
				}

				Object value1 = getRowValue(item1, mappingId);
				Object value2 = getRowValue(item2, mappingId);

	    		boolean value1Set = value1 != null && value1.toString().length() > 0;
	    		boolean value2Set = value2 != null && value2.toString().length() > 0;
	    		
	    		if (value1Set && value2Set)
	    		{
	        		UsPropertyMapping mapping = unifiedSearch.getPropertyMapping( mappingId) ;
					
					if ( mapping.isDateTime()) {
					
						try
						{
							// values may be strings or Date objects, this line converts them to Date objects
							Date date1 = (value1 instanceof Date) ? ((Date)value1) : DateUtil.parseISODate(value1.toString(), false);
							Date date2 = (value2 instanceof Date) ? ((Date)value2) : DateUtil.parseISODate(value2.toString(), false);
							int comparison = date1.equals(date2) ? 0 : (date1.before(date2) ? -1 : 1);
							comparison = (ascending) ? comparison : comparison * -1;
							return comparison;
						}
						catch(Exception e)
						{
							// perhaps date parsing failed, just swallow the exception and use default comparison
						}
					}
					
					if ( mapping.isNumeric()) {
						
						try {
							
							double number1  = Double.parseDouble( value1.toString());
							double number2  = Double.parseDouble( value2.toString());
							int comparison  = Double.compare( number1, number2);
							comparison      = (ascending) ? comparison : comparison * -1;
							return comparison;
						}
						catch(Exception e) {
							
							// perhaps number parsing failed, just swallow the exception and use default comparison
						}
					}
					
					if ( mapping.isBoolean()) {
						
						try {
							
							boolean boolean1  = Boolean.parseBoolean( value1.toString());
							boolean boolean2  = Boolean.parseBoolean( value2.toString());
							int comparison    = (boolean1 == boolean2) ? 0 : (boolean1 ? -1 : 1);
							comparison        = (ascending) ? comparison : comparison * -1;
							return comparison;
						}
						catch(Exception e) {
							
							// perhaps boolean parsing failed, just swallow the exception and use default comparison
						}
					}
					
					// Mappings of mixed type: convert the property values explicitly to strings
					// so that they are compared as strings.
					if ( mapping.hasMixedType()) {
						
						value1  = value1.toString();
						value2  = value2.toString();
					}
					
					// compare values with the collator
					if (ascending)
						return nlsCollator.compare(value1, value2);
					else
						return nlsCollator.compare(value2, value1);
	    		}
	    		else if (!value1Set && !value2Set)
	    		{
	    			// both are not set, no need to sort so return equal
	    			return 0;
	    		}
	    		else
	    		{
	    			// here if one of them is not set, so set properties go before empty ones in ascending case
	    			if (ascending && value1Set || !ascending && value2Set)
	    				return -1;
	    			else
	    				return 1;
	    		}
			}
		});
	}
	
	/**
	 * Gets a specified value for a given row.
	 * 
	 * @param item the row
	 * @param mappingId the column id
	 * @return the value in the specified row and column
	 */
	private Object getRowValue(JSONObject item, String mappingId)
	{
		Object value = null;
				
		UsPropertyMapping mapping = this.unifiedSearch.getPropertyMapping(mappingId);
		String repo = (String)item.get("repositoryId");
				
		UsProperty prop = mapping.getProperty(repo);
		if (prop != null)
		{
			String propName = prop.getName();
			if (propName != null && !propName.isEmpty())
			{
				if (propName.equals("name") || propName.equals("{NAME}"))
				{
					value = item.get("name");
				}
				else
				{
					JSONObject itemAttributes = (JSONObject)item.get("attributes");
					
					Object ob = itemAttributes.get(propName);
				    if (ob instanceof JSONArray)
				        value = ((JSONArray)ob).get(0);
				    else
				        value = itemAttributes.get(propName);
				}
			}
		}
		
		return value;
	}
	
	/**
	 * Builds magazine view columns array.
	 * 
	 * @return the magazine view columns
	 */
	private JSONArray buildMagazineViewColumns()
	{
		JSONArray columns = new JSONArray();
		
		// thumbnail column
		JSONObject thumbnail = new JSONObject();
		thumbnail.put("field", "thumbnail");
		thumbnail.put("name", "");
		thumbnail.put("width", "60px");
		thumbnail.put("decorator", "MagazineViewDecorator.thumbnailDecorator");
		thumbnail.put("filterable", false);
		columns.add(thumbnail);

		// content column
		JSONObject content = new JSONObject();
		content.put("field", "content");
		content.put("name", "");
		content.put("decorator", "MagazineViewDecorator.contentCellDecorator");
		content.put("setCellValue", "MagazineViewDecorator.contentCellValue");
		content.put("allowEventBubble", true);
		content.put("widgetsInCell", true);
		content.put("filterable", false);
		columns.add(content);

		ResultsDisplay display = this.unifiedSearch.getResultsDisplay();
		if (display != null)
		{
			String [] cols = display.getMagazineColumns();
			
			// to hold list of columns to display
			JSONArray fieldList = new JSONArray();
			
			// to hold list of extra fields for social columns
			JSONArray extraFieldList = new JSONArray();
			
			for (int i=0; i<cols.length; i++)
			{
				// class name field
				if (cols[i].equals("{CLASS}"))
				{
					JSONObject column = new JSONObject();
					column.put("field", cols[i]);
					fieldList.add(column);				
				}
				else
				{
					// get mapping from unified search
					UsPropertyMapping mapping = this.unifiedSearch.getPropertyMapping(cols[i]);
					if (mapping != null)
					{
						JSONObject column = new JSONObject();
						column.put("field", mapping.getId());
						
						// for a social column, use the locale-specific name (like social.columnName.MyFavoritesColumnName), 
						// otherwise get the mapping name
						if (mapping instanceof SocialMapping) {
							column.put("displayName", messageResources.getMessage(locale, "social." + "columnName."+ mapping.getId()));
							column.put("decorator", "MagazineViewDecorator.contentCellDecorator" + mapping.getId());
							extraFieldList.add(column);
						}
						else
						{
							column.put("displayName", mapping.getName());
							
							// handle child component mapping
							if ("xs:childcomponent".equals(mapping.getDataType()))
								column.put("decorator", "MagazineViewDecorator.childComponentDecorator");

							fieldList.add(column);
						}
					}
				}
			}

			// add list of fields to content cell to use in decorator function
			content.put("fieldsToDisplay", fieldList);
			content.put("extraFieldsToDisplay", extraFieldList);
			
		}
		
		return columns;
	}
	
	/**
	 * Builds details view columns array.
	 * 
	 * @return the details view columns
	 */
	private JSONObject buildDetailsViewColumns() throws IOException {
		
		JSONTableView tableView = new JSONTableView();
		ColumnSet columnSet = tableView.createColumnSet();
				
		// Item state icons
		Map<String,Object> colProperties = ColumnUtil.buildStateColumnProperty(this.request, "&nbsp;", "multiStateIcon", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, false, messageResources.getMessage(getLocale(), "search.results.header.itemStateIcons"));
		columnSet.addColumnProperty(colProperties, true);

		// Mimetype icon
		colProperties = ColumnUtil.buildColumnProperty("&nbsp;", "17px", "mimeTypeIcon", null, Boolean.TRUE, null, messageResources.getMessage(getLocale(), "search.results.header.mimeTypeIcon"));
		columnSet.addColumnProperty(colProperties, true);
			
		// get columns
		ResultsDisplay display = this.unifiedSearch.getResultsDisplay();

		if (display != null)
		{
			String [] cols = display.getColumns();
			
			for (int i=0; i<cols.length; i++)
			{
				String col = cols[i];
				if (col.equals("{CLASS}"))
				{
					colProperties = ColumnUtil.buildColumnProperty(col, "20em", col, null, Boolean.TRUE);
					columnSet.addColumnProperty(colProperties);
				}
				else
				{
					// get mapping from unified search
					UsPropertyMapping mapping = this.unifiedSearch.getPropertyMapping(col);
					if (mapping != null)
					{						
						// for social properties use the locale-specific name (like social.columnName.MyFavoritesColumnName),
						// otherwise use mapping name
						String name = (mapping instanceof SocialMapping) ? messageResources.getMessage(locale, "social.columnName." + mapping.getId()) : mapping.getName();
						boolean isNum = mapping.isNumeric();
						String width = ColumnUtil.getColumnWidth(name.length(), 0, mapping.isDateTime(), isNum);
						boolean isChildComponent = "xs:childcomponent".equals(mapping.getDataType());
						boolean sortable = ! isChildComponent && (this.desktopConfig == null || ! this.desktopConfig.getCulturalCollation()
								|| this.isMappingOrderable(mapping));
						
						colProperties = ColumnUtil.buildColumnProperty(name, width, mapping.getId(), isNum ? "text-align:right;" : null, Boolean.valueOf(!sortable));
						
						if (isChildComponent)
						{
							colProperties.put("childComponent", true);
							colProperties.put("decorator", "DetailsViewDecorator.childComponentDecorator");
							colProperties.put("filterable", false);
						}
						
						columnSet.addColumnProperty(colProperties);
					}
				}
			}
		}
		
		return tableView.toJson();
	}
	
	/**
	 * @return true if the given unified search mapping is orderable, i.e., 
	 * orderable is not {@code false} for any of its constituent non-Box properties
	 */
	private boolean isMappingOrderable(UsPropertyMapping mapping)
	{
		boolean result = true;
		
		if (!mapping.isOrderable()) // Overall mapping is orderable?
		{
			// No but it may still be orderable in all constituent repos (i.e. orderable are not {@code false} in any of the constituent properties) 
			
			if (this.repositoryTypeMap == null ) // Lazily initialize the repository type map
			{
				this.repositoryTypeMap = new HashMap<String,String>();
				
				for (UsRepository repository: this.unifiedSearch.getRepositories())
				{
					String repositoryId = repository.getRepository();
					
					RepositoryConfig config = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfigUsingIdOrServerName(request, repositoryId);
					
					this.repositoryTypeMap.put(repositoryId, (config != null) ? config.getType() : "");
				}
			}
			
			Collection<UsProperty> properties = mapping.getProperties();
			
			if (properties != null)
			{
				for (UsProperty prop: properties)
				{
					if (!"box".equals(this.repositoryTypeMap.get(prop.getRepositoryId())) && prop.isOrderable() != null 
							&& !prop.isOrderable())
					{
						result = false;
						break;
					}
				}
			}
		}
		
		return result;
	}

}
