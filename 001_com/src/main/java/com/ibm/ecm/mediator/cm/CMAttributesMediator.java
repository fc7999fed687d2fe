package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeAttrGroupDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Base CMAttributeMediator Class that contains virtually all functionality
 * required
 * for converting data to JSON from CM attributes.
 */

public class CMAttributesMediator extends BaseMediator
{
	private static final long serialVersionUID = 3496039375197416613L;

	/**
	 * Each collection below is optional, and toJSONObject emits its section only when the
	 * collection is non-null.
	 */
	private dkCollection attrColl = null;

	private dkCollection referenceAttributes = null;

	private dkCollection childComponents = null;

	private dkCollection foreignKeys = null;

	// used for multi-class operations
	private List<CMEntity> cmEntities = null;

	// may be used for copy, edit properties
	private Map<String, Object> currentAttributeValues = new HashMap<String, Object>();

	// may be used for copy
	private JSONArray currentChildComponentValues = null;

	public MessageResources messageResources = null;

	private boolean showFieldHoverHelp = false;

	// whether for search
	private boolean forSearch;

	// whether to include attribute group name as part of the attribute display
	// name
	private boolean includeAttrGroupInAttrDisplayName = true;

	/**
	 * Constructor
	 */
	public CMAttributesMediator( HttpServletRequest request, MessageResources messageResources, Locale locale, boolean isSearch )
	{
		// set the request, messages and language
		this( request, messageResources, locale );
		// Set after delegating, so the other constructors leave forSearch false. It controls the
		// required flag, the hiding of clbETClassId and the filtering of values passed to choice
		// lists.
		this.forSearch = isSearch;
	}

	/**
	 * Constructor
	 */
	public CMAttributesMediator( HttpServletRequest request, MessageResources messageResources, Locale locale )
	{
		// set the request, messages and language
		super( request, messageResources, locale );
	}

	/**
	 * Constructor for creating a similar Mediator
	 */
	protected CMAttributesMediator( HttpServletRequest request, BaseMediator baseMediator )
	{
		// set the request, messages and language
		super( request, baseMediator );
	}

	/**
	 * Returns the attribute collection
	 * 
	 * @return the attribute array
	 */
	public dkCollection getAttrColl()
	{
		return attrColl;
	}

	/**
	 * Sets the attribute collection
	 * 
	 * @param attrColl
	 *            the attribute collection
	 */
	public void setAttrColl( dkCollection attrColl )
	{
		this.attrColl = attrColl;
	}

	/**
	 * Sets the attribute values to be pre-populated in the dialog
	 */
	public void addCurrentAttributeValue( String attributeName, Object value )
	{
		// Keyed by attribute name, so a later call with the same name replaces the earlier value.
		// Reference attributes use the value only if it is an Object[]; normal attributes use it
		// only outside child components.
		currentAttributeValues.put( attributeName, value );
	}

	public void setCurrentChildComponentValues( JSONArray currentChildComponentValues )
	{
		this.currentChildComponentValues = currentChildComponentValues;
	}

	/**
	 * Returns the item type settings of the entity as a map of JSON properties.
	 * 
	 * @param entity
	 * @return
	 * @throws Exception
	 */

	private Map<String, Object> itemTypeSettingsToJSONMap( CMEntity entity ) throws Exception
	{

		// Starts from the item type mediator's settings, then overwrites template_name and
		// template_label with this entity's values.
		Map<String, Object> properties = CMItemTypesMediator.itemTypeSettingsToJSONMap( entity );

		DKComponentTypeDefICM itemType = entity.getItemType();

		properties.put( "template_name", itemType.getItemTypeName() );
		properties.put( "template_label", entity.getDKDescription() );

		String nameAttribute = CMBaseUtil.getNameAttrForEntity( request, itemType, false );
		// parm_name_attribute is left out entirely when the item type has no name attribute.
		if ( nameAttribute != null )
			properties.put( "parm_name_attribute", nameAttribute );

		return properties;
	}

	private boolean isMultipleClassesMode()
	{
		// A null list or a single entity is not multi-class mode; two or more entities are.
		return cmEntities != null && cmEntities.size() > 1;
	}

	/**
	 * Convert the attribute collection to a JSONObject array to be passed to
	 * the client.
	 * 
	 * @return a JSONObject array
	 */
	@Override
	public JSONObject toJSONObject()
	{
		String methodName = "toJSONObject";
		Logger.logEntry( this, "toJSONObject", request );

		JSONObject jsonObject = super.toJSONObject();

		// The hover help flag is written before the error check, so an error response still
		// carries it.
		try
		{
			// return a flag indicating whether the hover help should be enabled
			JSONUtils.put( jsonObject, "showFieldHoverHelp", getShowFieldHoverHelp() );
			// if error, return
			if ( getErrors().size() > 0 )
			{
				// With earlier errors, only the base properties and the hover flag are returned:
				// no criterias and no system properties.
				Logger.logExit( this, "toJSONObject", request );
				return jsonObject;
			}

			if ( cmEntities != null && cmEntities.size() > 0 )
			{
				// The first entity's settings go to the top level. In multi-class mode every
				// entity, including the first, is also accumulated under "classes".
				jsonObject.putAll( itemTypeSettingsToJSONMap( cmEntities.get( 0 ) ) );

				if ( isMultipleClassesMode() )
				{
					for ( CMEntity entity : cmEntities )
					{
						JSONObject jsonEntity = new JSONObject();

						jsonEntity.putAll( itemTypeSettingsToJSONMap( entity ) );

						JSONUtils.accumulate( jsonObject, "classes", jsonEntity );
					}
				}
			}

			// iterate through all the normal attributes for selected item type
			if ( attrColl != null )
			{
				// call common method to convert to JSON object
				jsonObject = convertAttrCollectionToJSON( jsonObject, getAttrColl(), null, isMultipleClassesMode() );
			}

			// iterate through all the reference attributes for selected member
			// type
			if ( referenceAttributes != null )
			{
				// Reference attributes become criterias with dataType xs:reference that are never
				// required and always nullable.
				dkIterator iter = referenceAttributes.createIterator();
				if ( iter != null )
				{
					while ( iter.more() )
					{
						DKComponentTypeAttrGroupDefICM attrGroup = ( DKComponentTypeAttrGroupDefICM ) iter.next();

						JSONObject jsonCriteria = new JSONObject();

						// set the name
						jsonCriteria.put( "name", attrGroup.getName() );
						Logger.logDebug( this, "toJSONObject", request, "attrName: " + attrGroup.getName() );

						// set the data type
						jsonCriteria.put( "dataType", "xs:reference" );

						// set the required flag
						JSONUtils.put( jsonCriteria, "required", false );

						// set the fixed value flag
						JSONUtils.put( jsonCriteria, "fixedValue", false );

						// set the ascending flag
						JSONUtils.put( jsonCriteria, "ascending", false );

						// set the text searchable flag
						JSONUtils.put( jsonCriteria, "textSearchable", false );

						// set the reference is nullable
						JSONUtils.put( jsonCriteria, "nullable", true );

						// set label
						jsonCriteria.put( "label", attrGroup.getName() );
						jsonCriteria.put( "label2", attrGroup.getName() );

						String key = attrGroup.getName();
						Object[] refAttrValues = null;
						// A stored value is used only when it is an Object[]. Any other type, or
						// no entry, falls back to an empty array, so the client never receives
						// null here.
						if ( currentAttributeValues != null && currentAttributeValues.containsKey( key )
								&& currentAttributeValues.get( key ) instanceof Object[] )
						{
							refAttrValues = ( Object[] ) currentAttributeValues.get( key );
						}
						//prevent null from being passed to the client, use an empty array instead
						if ( refAttrValues == null )
						{
							refAttrValues = new Object[] {};
						}
						putValueArrayInJSONObject( jsonCriteria, "value", refAttrValues );

						// accumulate the JSON object
						JSONUtils.accumulate( jsonObject, "criterias", jsonCriteria );
					}
				}
			}

			//used for copy
			if ( currentChildComponentValues != null )
			{
				// Prepared child component values take precedence, and childComponents is then
				// ignored entirely.
				jsonObject.put( "parm_childcomponents", currentChildComponentValues );
			}
			// go through the child components
			else if ( childComponents != null )
			{
				dkIterator iter = childComponents.createIterator();
				while ( iter.more() )
				{
					DKComponentTypeDefICM compType = ( DKComponentTypeDefICM ) iter.next();
					Logger.logDebug( this, "toJSONObject", request, "     - " + compType.getName() + ":  " + compType.getDescription() );

					// Child criterias are built with the child's name, so currentAttributeValues
					// never override their default values.
					JSONObject childComp = new JSONObject();
					// set the template information
					childComp.put( "template_name", compType.getName() );
					childComp.put( "template_label", compType.getDescription() );
					childComp.put( "template_desc", compType.getDescription() );

					// set the min and max cardinality
					JSONUtils.put( childComp, "parm_minCardinality", compType.getCardinalityMin() );
					JSONUtils.put( childComp, "parm_maxCardinality", compType.getCardinalityMax() );

					// iterate through all the attributes on the child component
					dkCollection childCompAttrColl = compType.listAllAttributes();

					// call common method to convert to JSON object
					convertAttrCollectionToJSON( childComp, childCompAttrColl, compType.getName(), isMultipleClassesMode() );

					// iterate through all the reference attributes for selected member type
					dkCollection referenceAttributes = compType.listAttrGroups( 99 );
					dkIterator refIter = referenceAttributes.createIterator();
					if ( refIter != null )
					{
						while ( refIter.more() )
						{
							DKComponentTypeAttrGroupDefICM attrGroup = ( DKComponentTypeAttrGroupDefICM ) refIter.next();

							// Unlike top-level reference criterias, these carry no textSearchable
							// or nullable flag, and their empty list goes under validValues rather
							// than value.
							JSONObject jsonCriteria = new JSONObject();

							// set the name
							jsonCriteria.put( "name", attrGroup.getName() );
							Logger.logDebug( this, "toJSONObject", request, "referenceAttrName: " + attrGroup.getName() );

							// set the data type
							jsonCriteria.put( "dataType", "xs:reference" );

							// set the required flag
							JSONUtils.put( jsonCriteria, "required", false );

							// set the fixed value flag
							JSONUtils.put( jsonCriteria, "fixedValue", false );

							// set the ascending flag
							JSONUtils.put( jsonCriteria, "ascending", false );

							// set label
							jsonCriteria.put( "label", attrGroup.getName() );
							jsonCriteria.put( "label2", attrGroup.getName() );

							String[] childCompRefAttrValues = null;
							if ( childCompRefAttrValues == null )
							{
								childCompRefAttrValues = new String[] {};
							}
							putValueArrayInJSONObject( jsonCriteria, "validValues", childCompRefAttrValues );

							// accumulate the JSON object
							JSONUtils.accumulate( childComp, "criterias", jsonCriteria );
						}
					}

					// accumulate the JSON object
					JSONUtils.accumulate( jsonObject, "parm_childcomponents", childComp );
				}
			}

			// System attributes are appended last, after item type, reference and child criterias.
			// An exception thrown earlier skips them.
			addSystemProperties( request, jsonObject );
		}
		catch ( DKException e )
		{
			Logger.logError( this, "toJSONObject", request, e );
			// DK exceptions get a user-friendly message, while other throwables use their
			// localized message. In both cases the partly built JSON is still returned.
			this.addError( "error.exception.general", CMUtil.getUserFriendlyDkErrorMessage( e, getMessageResources() ) );
		}
		catch ( Throwable t )
		{
			Logger.logError( this, "toJSONObject", request, t );
			this.addError( "error.exception.general", t.getLocalizedMessage() );
		}

		Logger.logExit( this, "toJSONObject", request );
		return jsonObject;
	}

	/**
	 * Accumulates criterias into the given object and returns that same object. Attributes for
	 * which createJsonFromAttrDef returns null are skipped.
	 */
	public JSONObject convertAttrCollectionToJSON( JSONObject jsonObject, dkCollection attributeCollection, String childCompName,
			boolean multipleClasses ) throws DKException, Exception
	{
		String methodName = "convertAttrCollectionToJSON";
		Logger.logEntry( this, "convertAttrCollectionToJSON", request );

		JSONObject jsonCriteria = null;
		// iterate through the collection and build the JSON object
		dkIterator iter = attributeCollection.createIterator();
		while ( iter.more() )
		{
			DKAttrDefICM attr = ( DKAttrDefICM ) iter.next();
			Logger.logDebug( this, "convertAttrCollectionToJSON", request, "----------" );
			Logger.logDebug( this, "convertAttrCollectionToJSON", request, "start attr: " + attr.getName() );
			jsonCriteria = createJsonFromAttrDef( attr, childCompName, multipleClasses );
			if ( jsonCriteria != null )
			{
				JSONUtils.accumulate( jsonObject, "criterias", jsonCriteria );
			}
			attr = null;
			Logger.logDebug( this, "convertAttrCollectionToJSON", request, "----------" );
		}
		// Runs over everything under "criterias" on this object, including entries accumulated
		// before this call.
		DateUtil.populateTimeZoneOffsetsToItemTypeAttributesJson(
				( JSONArray ) jsonObject.get( "criterias" ), request );

		Logger.logDebug( this, "convertAttrCollectionToJSON", request, "Returning JSON: " + jsonObject.toString() );

		Logger.logExit( this, "convertAttrCollectionToJSON", request );
		return jsonObject;
	}

	/**
	 * Returns null unless the attribute is queryable and its type is one of the listed codes.
	 */
	public JSONObject createJsonFromAttrDef( DKAttrDefICM attr, String childCompName, boolean multipleClasses )
	{
		String methodName = "createJsonFromAttrDef";
		JSONObject jsonCriteria = null;
		// only queryable attributes of the supported data types
		if ( ( attr.getType() == 4 || attr.getType() == 3
				|| attr.getType() == 10 || attr.getType() == 5
				|| attr.getType() == 6 || attr.getType() == 7
				|| attr.getType() == 9 || attr.getType() == 8
				|| attr.getType() == 2 || attr.getType() == 1 )
				&& attr.isQueryable() )
		{
			jsonCriteria = new JSONObject();
			// set the name
			String attrName = attr.getName();
			jsonCriteria.put( "name", attrName );
			Logger.logDebug( this, methodName, request, "attrName: " + attrName );

			// get the type
			String type = CMUtil.getCriteriaType( attr );
			Logger.logDebug( this, methodName, request, "type: " + type );
			jsonCriteria.put( "dataType", type );

			// add is required if not for search
			if ( !forSearch )
				JSONUtils.put( jsonCriteria, "required", !attr.isNullable() );

			// readonly
			JSONUtils.put( jsonCriteria, "readOnly", !attr.isWriteable() );

			Logger.logDebug( this, methodName, request, "is required: " + !attr.isNullable() );

			// set hidden for entry template attribute
			if ( attrName.equalsIgnoreCase( "EntryTemplateId" ) )
			{
				JSONUtils.put( jsonCriteria, "hidden", true );
			}
			//set hidden for clbShareId
			if ( attrName.equalsIgnoreCase( "clbShareId" ) )
			{
				JSONUtils.put( jsonCriteria, "hidden", true );
			}

			// make custom attributes on entry template readwrite for copied document property update
			if ( attr.getEntity() == null || attr.getEntity().getName().equalsIgnoreCase( "ICMEntryTemplate" ) )
			{
				// clbETType is always hidden, while clbETClassId is hidden only outside search.
				// Both rules apply only when the attribute has no entity or belongs to
				// ICMEntryTemplate, and they override the hidden and readOnly values set above.
				if ( ( !forSearch && attrName.equalsIgnoreCase( "clbETClassId" ) ) || attrName.equalsIgnoreCase( "clbETType" ) )
				{
					// hide entry template's type and class ID attributes except for search
					JSONUtils.put( jsonCriteria, "hidden", true );
				}
				else if ( attrName.equalsIgnoreCase( "clbETClassName" ) || attrName.equalsIgnoreCase( "clbETWorkflowName" ) )
				{
					// make entry template's class name and workflow name readonly
					JSONUtils.put( jsonCriteria, "readOnly", true );
				}
			}

			// set the fixed value flag
			JSONUtils.put( jsonCriteria, "fixedValue", false );

			// set the ascending flag
			JSONUtils.put( jsonCriteria, "ascending", false );

			// set the text searchable flag
			JSONUtils.put( jsonCriteria, "textSearchable", attr.isTextSearchable() );

			// set the nullable flag
			JSONUtils.put( jsonCriteria, "nullable", multipleClasses || attr.isNullable() );

			// set label
			String attrDisplayName = CMUtil.getDisplayName( attr, includeAttrGroupInAttrDisplayName );

			// set unique values
			JSONUtils.put( jsonCriteria, "uniqueValues", attr.isUnique() );

			// In multi-class mode nullable was forced to true above, whatever the definition says.
			Logger.logDebug( this, methodName, request, "label: " + attrDisplayName );
			jsonCriteria.put( "label", attrDisplayName );
			jsonCriteria.put( "label2", attrDisplayName );

			// set the format
			String format = CMUtil.getFormat( attr, request );
			if ( format != null )
			{
				jsonCriteria.put( "format", format );
			}

			// set the min/max
			Object min = CMUtil.getMin( attr, multipleClasses );
			jsonCriteria.put( "minValue", min );
			Logger.logDebug( this, methodName, request, "attr.getMin(): " + min );

			Object max = CMUtil.getMax( attr, multipleClasses );
			jsonCriteria.put( "maxValue", max );
			Logger.logDebug( this, methodName, request, "attr.getMax(): " + max );

			// set the max entry length
			int maxEntrySize = attr.getSize();
			if ( attr.getType() == 6 )
			{
				// Type 6 gets two extra characters of entry length; for example, a size of 10
				// gives maxEntry 12.
				maxEntrySize++;
				maxEntrySize++;
			}
			// A size of 0 omits maxEntry altogether.
			if ( maxEntrySize != 0 )
			{
				JSONUtils.put( jsonCriteria, "maxEntry", maxEntrySize );
				Logger.logDebug( this, methodName, request, "attr.getSize(): " + maxEntrySize );
			}
			// set the min entry length
			int minEntrySize = 0;
			// minEntry is the scale for type 1 and 0 for every other type, and it is always
			// written.
			if ( attr.getType() == 1 )
				minEntrySize = attr.getScale();
			JSONUtils.put( jsonCriteria, "minEntry", minEntrySize );
			Logger.logDebug( this, methodName, request, "minEntry = attr.getScale(): " + minEntrySize );

			// add the choiceList to the attribute
			if ( foreignKeys != null )
			{
				Map<String, Object> values = currentAttributeValues;
				// In search mode, entries whose value is null or prints as an empty string are
				// dropped before the choice list is computed. Outside search, the map is passed
				// unchanged.
				if ( forSearch && currentAttributeValues != null && !currentAttributeValues.isEmpty() )
				{
					//copy the map and exclude empty values

					values = new HashMap<String, Object>( currentAttributeValues.size() );
					for ( Map.Entry<String, Object> entry : currentAttributeValues.entrySet() )
					{
						Object value = entry.getValue();
						if ( value != null && !value.toString().isEmpty() )
							values.put( entry.getKey(), value );
					}
				}

				JSONObject choiceList = CMUtil.getValidValuesAsChoiceList( request, attr, foreignKeys, values );
				// When a choice list exists, the criterion is marked as having dependent
				// attributes and defaults to the EQUAL operator.
				if ( choiceList != null )
				{
					jsonCriteria.put( "choiceList", choiceList );
					JSONUtils.put( jsonCriteria, "hasDependentAttributes", true );
					jsonCriteria.put( "defaultOperator", "EQUAL" );
					jsonCriteria.put( "updatedChoiceList", true );
					jsonCriteria.put( "updated", true );
				}
			}

			Logger.logDebug( this, methodName, request, "this.getLocale(): " + this.getLocale() );

			// add the default value
			Object defaultValue = CMUtil.getJSONValue( request, attr, attr.getDefaultValue() );
			// The definition's default comes first; a current value for the same name overrides it
			// below, even when that value is null.
			jsonCriteria.put( "value", defaultValue );

			//current value, primarily used for copy, edit prop
			if ( childCompName == null && currentAttributeValues != null && currentAttributeValues.containsKey( attr.getName() ) )
			{
				Object value = currentAttributeValues.get( attr.getName() );
				if ( value != null && value.getClass().isArray() )
				{
					putValueArrayInJSONObject( jsonCriteria, "value", ( Object[] ) value );
				}
				else
				{
					jsonCriteria.put( "value", value );
				}
			}

			// add the available logical operators
			JSONArray operatorArray = new JSONArray();
			// Operators use the definition's own nullability, not the multi-class override applied
			// to the nullable flag.
			List<String> operators = CMUtil.getPropertyOperators( type, attr.isNullable(), attr.isTextSearchable() );
			operatorArray.addAll( operators );
			jsonCriteria.put( "availableOperators", operatorArray );
		}
		return jsonCriteria;
	}

	private void addSystemProperties( HttpServletRequest request, JSONObject jsonObject )
	{
		for ( CMSearchConstants.SystemAttribute sa : CMSearchConstants.SYSTEM_ATTRIBUTES )
			JSONUtils.accumulate( jsonObject, "criterias", CMUtil.getJSONSystemAttrDef( request, sa, false ) );
	}

	/** 
	 * Return a flag indicating whether the hover help should be shown
	 */
	public boolean getShowFieldHoverHelp()
	{
		return this.showFieldHoverHelp;
	}

	/** 
	 * Set whether the hover help should be shown
	 */
	public void setShowFieldHoverHelp( boolean showFieldHoverHelp )
	{
		this.showFieldHoverHelp = showFieldHoverHelp;
	}

	/**
	 * Returns whether to include the attribute group name in the attribute
	 * display name
	 */
	public boolean getIncludeAttrGroupInAttrDisplayName()
	{
		return includeAttrGroupInAttrDisplayName;
	}

	/**
	 * Set whether to include the attribute group name in the attribute display
	 * name
	 */
	public void setIncludeAttrGroupInAttrDisplayName( boolean includeAttrGroupInAttrDisplayName )
	{
		this.includeAttrGroupInAttrDisplayName = includeAttrGroupInAttrDisplayName;
	}

	public dkCollection getChildComponents()
	{
		return childComponents;
	}

	public void setChildComponents( dkCollection childComponents )
	{
		// The getter returns the filtered collection, not the argument passed here.
		this.childComponents = CMBaseUtil.filterPrivateChildComponents( childComponents );
	}

	public dkCollection getReferenceAttributes()
	{
		return referenceAttributes;
	}

	public void setReferenceAttributes( dkCollection referenceAttributes )
	{
		this.referenceAttributes = referenceAttributes;
	}

	public dkCollection getForeignKeys()
	{
		return foreignKeys;
	}

	public void setForeignKeys( dkCollection foreignKeys )
	{
		this.foreignKeys = foreignKeys;
	}

	public List<CMEntity> getCmEntities()
	{
		return cmEntities;
	}

	public void setCmEntities( List<CMEntity> cmEntities )
	{
		this.cmEntities = cmEntities;
	}

	public void addCMEntity( CMEntity cmEntity )
	{
		// The list is created lazily; adding a second entity switches on multi-class mode.
		if ( cmEntities == null )
		{
			cmEntities = new ArrayList<CMEntity>();
		}

		cmEntities.add( cmEntity );
	}
}
