package com.ibm.ecm.mediator.p8;

import com.filenet.api.admin.ChoiceList;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionString;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8ChoiceListUtil;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Contains common objects for the classes that need to interface with
 * P8. This class is not intended to be instantiated, but other classes can use
 * this class to retrieve basic server connection information and to store and
 * retrieve its properties.
 * 
 */
public class P8AttributesBaseMediator extends BaseMediator
{
	/**
	 * Each of these is created lazily; null means nothing has been added yet.
	 */
	protected List<PropertyDescription> propertyDescriptionList = null;
	/**
	 * Maps a property symbolic name to a choice list ID. An empty-string ID records that the
	 * property template has no choice list.
	 */
	protected Map<String, String> alternateChoiceLists = null;
	protected Set<String> textSearchableProps = null;

	public List<PropertyDescription> getPropertyDescriptionList() {
		return propertyDescriptionList;
	}

	public void setPropertyDescriptionList(
			List<PropertyDescription> propertyDescriptionList) {
		this.propertyDescriptionList = propertyDescriptionList;
	}

	public String serverName = null;
	public boolean showFieldHoverHelp = false; 
	
	// object store
	protected ObjectStore objectStore;

	/* operators for social count property */
	protected static final List<String> SOCIAL_COUNT_PROPERTY_OPERATORS = Collections
			.unmodifiableList(Arrays.asList(new String[] { "EQUAL", //$NON-NLS-1$
					"NOTEQUAL", "LESS", "LESSOREQUAL", "GREATER", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ 
					"GREATEROREQUAL", "BETWEEN", "NOTBETWEEN", "INANY", "NOTIN" })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/**
	 * Constructor
	 * 
	 * @param request
	 * @param resources
	 * @param locale
	 */
	public P8AttributesBaseMediator(HttpServletRequest request,
			MessageResources resources, Locale locale)
	{
		// UserContext.get() is per thread, so this locale applies to every later content engine
		// call on the current request thread.
		super(request, resources, locale);

		// set local for filenet's api
		UserContext.get().setLocale(locale);
	}

	/**
	 * Constructor that inherits values and properties of the given base
	 * mediator. This is a convenience mediator for referencing attribute
	 * properties without having to re-fetch request information from the
	 * request object.
	 * 
	 * @param request
	 *            the HTTP request
	 * @param baseMediator
	 *            the base mediator to inherit from
	 */
	protected P8AttributesBaseMediator(HttpServletRequest request,
			BaseMediator baseMediator)
	{
		super(request, baseMediator);

		// set local for FileNet's API
		UserContext.get().setLocale(baseMediator.getLocale());
	}

	/**
	 * @return the serverName
	 */
	public String getServerName()
	{
		return serverName;
	}

	/**
	 * Adds the name of a property that is CBR enabled (text searchable).
	 * 
	 * @param propertyName
	 *            Name of CBR enabled property
	 */
	public void addTextSearchableProperty(String propertyName)
	{
		if (textSearchableProps == null)
			textSearchableProps = new HashSet<String>();

		textSearchableProps.add(propertyName);
	}

	/**
	 * @param serverName
	 *            the serverName to set
	 */
	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}

	/**
	 * @return the objectStore
	 */
	public ObjectStore getObjectStore()
	{
		return objectStore;
	}

	/**
	 * @param objectStore
	 *            the objectStore to set
	 */
	public void setObjectStore(ObjectStore objectStore)
	{
		this.objectStore = objectStore;
	}

	/**
	 * Gets the format associated with the symbolic type name
	 * 
	 * @param type
	 *            the symbolic type
	 * @return the format
	 */
	public String getFormat(String type)
	{
		final String methodName = "getFormat"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		String returnFormat = null;

		// date and time types have no format
		if (type.equals("xs:timestamp")){ //$NON-NLS-1$
		}
		else if (type.equals("xs:date")){ //$NON-NLS-1$
		}
		else if (type.equals("xs:time")){ //$NON-NLS-1$
		}
		else if (type.equals("xs:decimal")){ //$NON-NLS-1$
			returnFormat = ""; //$NON-NLS-1$  
		}

		Logger.logDebug(this, methodName, request, "returned Format [" //$NON-NLS-1$
		+ type + "]: " + returnFormat); //$NON-NLS-1$

		Logger.logExit(this, methodName, request);

		return returnFormat;
	}

	/**
	 * @param criteria
	 *            property description
	 * @return Format string
	 */
	public String getFormat(PropertyDescription criteria)
	{
		final String methodName = "getFormat"; //$NON-NLS-1$
		Logger.logEntry(P8AttributesMediator.class, methodName, request);

		String type = P8Util.getDataType(criteria);
		String returnFormat = null;

		returnFormat = getFormat(type);
		// ContentSize always gets "fileSize", whatever format its data type produced.
		if ((criteria.get_SymbolicName()).equals("ContentSize")){ //$NON-NLS-1$
			returnFormat = "fileSize"; //$NON-NLS-1$
		}
		
		Logger.logDebug(this, methodName, request, "returned Format [" //$NON-NLS-1$
		+ criteria.get_Name() + "]: " + returnFormat); //$NON-NLS-1$

		Logger.logExit(this, methodName, request);

		return returnFormat;
	}

	/**
	 * @return the showFieldHoverHelp
	 */
	public boolean getShowFieldHoverHelp() {
		return showFieldHoverHelp;
	}

	/**
	 * @param showFieldHoverHelp the showFieldHoverHelp to set
	 */
	public void setShowFieldHoverHelp(boolean showFieldHoverHelp) {
		this.showFieldHoverHelp = showFieldHoverHelp;
	}

	/**
	 * Adds a symbolic name and ID of an alternate choice list associated with
	 * the property specified symbolic name.
	 * 
	 * @param propertyName
	 *            Symbolic name of property
	 * @param choiceListId
	 *            ID of alternate choice list for the property
	 */
	public void addAlternateChoiceList(String propertyName, String choiceListId)
	{
		if (alternateChoiceLists == null)
			alternateChoiceLists = new HashMap<String, String>();

		// A second call for the same property replaces the earlier ID.
		alternateChoiceLists.put(propertyName, choiceListId);
	}

	/**
	 * Returns true if an alternate choice list ID is associated with the
	 * property symbolic name
	 * 
	 * @param propertyName
	 *            Symbolic name of property
	 * @return True if alternate choice list is defined
	 */
	public boolean hasAlternateChoiceList(String propertyName)
	{
		if (alternateChoiceLists == null)
			return false;

		// An empty-string ID counts as defined, so a property recorded as having no template
		// choice list still returns true.
		return alternateChoiceLists.get(propertyName) != null;
	}

	/**
	 * Retrieves the ID of an alternate choice list associated to the named
	 * property.
	 * 
	 * @param propertyName
	 *            Symbolic name of property
	 * @return ID of alternate choice list, null if none is defined
	 */
	public String getAlternateChoiceList(String propertyName)
	{
		if (alternateChoiceLists == null)
			return null;

		return alternateChoiceLists.get(propertyName);
	}

	/**
	 * Returns a list of properties that are present in both lists. This method
	 * is used if searching more than one class of objects. We only want the
	 * user to search on the properties that are common to both classes,
	 * otherwise the search will return an error that a property does not exist.
	 * 
	 * @param allProps
	 *            existing list of properties
	 * @param newProps
	 *            new list of properties
	 * @param objectStore
	 *            object store from which to retrieve choice lists
	 * @return list of common properties
	 */
	public List<PropertyDescription> intersectProperties(
			List<PropertyDescription> allProps,
			List<PropertyDescription> newProps, ObjectStore objectStore)
	{
		final String methodName = "intersectProperties"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		// set the choice lists for the property descriptions
		P8ChoiceListUtil.loadChoiceLists(request, newProps, objectStore);

		// With no existing list (the first class searched) there is nothing to intersect. No
		// text-searchable or alternate choice list tracking happens on this path.
		if (allProps == null || allProps.size() == 0)
		{
			Logger.logExit(this, methodName, request);
			return newProps;
		}
		else
		{
			List<PropertyDescription> commonProps = new ArrayList<PropertyDescription>();

			/*
			 * go through existing list of properties and see if the new property
			 * is in the list, if so add to common properties list
			 */
			for (int i = 0; i < allProps.size(); i++)
			{
				// The result keeps the order and the description objects of allProps; a
				// description from newProps is never added. For example, allProps [A, B, C] with
				// newProps [C, A] gives [A, C] using A and C from allProps.
				PropertyDescription prop = allProps.get((i));
				String propName = prop.get_SymbolicName();

				// search each new property and search for a match
				for (int j = 0; j < newProps.size(); j++)
				{
					PropertyDescription newProp = newProps.get(j);

					if (propName.equals(newProp.get_SymbolicName()))
					{
						commonProps.add(prop);

						// Keep track of CBR (text search) enabled properties.
						if (newProp instanceof PropertyDescriptionString)
						{
							PropertyDescriptionString propDescrStr = (PropertyDescriptionString) newProp;
							boolean textSearchable = propDescrStr
									.get_IsCBREnabled();
							if (textSearchable)
								addTextSearchableProperty(propName);
						}

						/*
						 * check if choice list is different from that in
						 * property template (if choice list exists for
						 * property)
						 */
						ChoiceList cl = P8ChoiceListUtil.getChoiceList(
								request, prop, objectStore);
						ChoiceList newcl = P8ChoiceListUtil.getChoiceList(
								request, newProp, objectStore);
						// A choice list on only one side gives "" for the other ID, which counts
						// as a difference. When both are null, nothing is recorded.
						if (cl != null || newcl != null)
						{
							String clId = getChoiceListId(cl);
							String newclId = getChoiceListId(newcl);

							/*
							 * if the choice lists differ, fall back to the
							 * choice list of the property template
							 */
							if (!clId.equals(newclId)
									&& !hasAlternateChoiceList(propName))
							{
								PropertyTemplate propTemp = P8Util
										.getPropertyTemplate(objectStore, prop
												.get_Id());
								ChoiceList templateCL = propTemp
										.get_ChoiceList();

								// if there is a choice list for the property,
								// then use it, or if no choice list for the
								// property, then indicate as such
								String templateCLID = ""; //$NON-NLS-1$
								if (templateCL != null)
								{
									templateCLID = templateCL.get_Id()
											.toString();
									Logger.logDebug(this, methodName, request,
											"Using choice list " + templateCL.get_Name() //$NON-NLS-1$
													+ " from property template " + propName); //$NON-NLS-1$
								}
								else
								{
									Logger.logDebug(this, methodName, request,
											"Using no choice list from property template " + propName); //$NON-NLS-1$
								}
								addAlternateChoiceList(propName, templateCLID);
							}
						}

						// found a match
						break;
					}
				}
			}

			Logger.logExit(this, methodName, request);

			return commonProps;
		}
	}

	/**
	 * Gets the ID of a choice list or blank if the choice list is null
	 * 
	 * @param cl
	 *            choice list
	 * @return the ID
	 */
	private String getChoiceListId(ChoiceList cl)
	{
		if (cl == null)
			return ""; //$NON-NLS-1$
		else
		{
			// Choice lists are compared by object identity string, not by name or contents.
			return cl.getObjectReference().getObjectIdentity();
		}
	}

	/**
	 * Adjust the rebranded tags property information for an attribute JSON
	 * object.
	 * 
	 * @param json
	 *            the JSON object representing a list of attributes, null is
	 *            handled
	 */
	protected void rebrandTagsProperty(JSONObject json)
	{
		if (json == null)
			return;
		// set properties for the tags field
		json.put("cardinality", "LIST"); //$NON-NLS-1$ //$NON-NLS-2$
		json.put("dataType", "xs:string"); //$NON-NLS-1$ //$NON-NLS-2$
		json.put("maxEntry", 100); //$NON-NLS-1$ 
		json.put("searchable", true); //$NON-NLS-1$ 
	}
}
