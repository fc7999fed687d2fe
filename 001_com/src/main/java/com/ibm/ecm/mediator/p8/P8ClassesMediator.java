package com.ibm.ecm.mediator.p8;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.core.EngineObject;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.Properties;
import com.ibm.ecm.json.JSONContentClassesResponse;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONItem;
import com.ibm.ecm.util.JSONStore;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * A Mediator object for handling requests from and to UI on getting classes
 * from P8.
 * 
 */
public class P8ClassesMediator extends BaseMediator
{
	private String serverDisplayName = null;
	/**
	 * Keyed by symbolic name. Adding a class with a name already present replaces the earlier
	 * entry.
	 */
	private HashMap classes = null;
	private int maxClasses;
	/**
	 * makeP8ClassDescription uses this as the parent for classes without a superclass. It must be
	 * set before addClass for those classes to receive it.
	 */
	P8ClassDescription parentClass = null;

	/**
	 * info needed to display a single class
	 */
	private static class P8ClassDescription
	{
		String name;
		String id;
		String displayName;
		String description;
		String parentClassId;
		Boolean allowsInstances;
	}

	public P8ClassesMediator(HttpServletRequest request,
			MessageResources resources, Locale locale)
	{
		super(request, resources, locale);
	}

	public void addClass(ClassDescription classDescription)
	{
		P8ClassDescription cd = makeP8ClassDescription(classDescription);

		if ( cd != null )
		{
	        getClasses().put(cd.name, cd);
		}
	}
	
	public void addClass(ClassDefinition classDefinition)
	{
		P8ClassDescription cd = makeP8ClassDescription(classDefinition);

		if ( cd != null )
		{
			// update allows instances to have permission
	        if (cd.allowsInstances == Boolean.TRUE)
	        	cd.allowsInstances = canCreateInstance(classDefinition);
	        
	        getClasses().put(cd.name, cd);
		}
	}

	private P8ClassDescription makeP8ClassDescription(EngineObject classDescription)
	{
        Properties classProperties = classDescription.getProperties();

        String className = classProperties.getStringValue("SymbolicName"); //$NON-NLS-1$
        String dispName = classProperties.getStringValue("DisplayName"); //$NON-NLS-1$
        // The Id is read before the symbolic name check, so it is fetched even when null is
        // returned.
        String id = classProperties.getIdValue("Id").toString(); //$NON-NLS-1$
        // Without a symbolic name no description is built, and the callers skip the class.
        if (className != null )
        {
        	P8ClassDescription cd = new P8ClassDescription();
        	cd.id = id;
        	cd.name = className;
        	cd.displayName = dispName;
        	cd.description = classProperties.getStringValue("DescriptiveText"); //$NON-NLS-1$
        	cd.allowsInstances = classProperties.getBooleanValue("AllowsInstances").booleanValue(); //$NON-NLS-1$
            
            if (classDescription instanceof ClassDefinition)
        	{
        		if (classProperties.isPropertyPresent("SuperclassDefinition") ) //$NON-NLS-1$
        		{
            		ClassDefinition classDefin = (ClassDefinition)classDescription;
                    ClassDefinition parentClassDefin = classDefin.get_SuperclassDefinition();
                    if (parentClassDefin != null)
                    	cd.parentClassId = parentClassDefin.get_SymbolicName();
        		}
        	}
            else if (classDescription instanceof ClassDescription)
            {
        		if (classProperties.isPropertyPresent( "SuperclassDescription" )) //$NON-NLS-1$
        		{
        			ClassDescription classDescript = (ClassDescription)classDescription;
                    ClassDescription parentClassDescript = classDescript.get_SuperclassDescription();
                    if ( parentClassDescript != null )
                    	cd.parentClassId = parentClassDescript.get_SymbolicName();
        		}
        	}
            
            // has a parent class
            if ( cd.parentClassId == null && parentClass != null)
                cd.parentClassId = parentClass.name;
            
            return cd;
        }
		
		return null;
	}
	
	private boolean canCreateInstance(ClassDefinition classDef)
	{
		// 0x100 is the create-instance access right
		return ( classDef.getAccessAllowed().intValue() & 
				         0x100) == 256;
	}

	public void setParentClass(ClassDescription classDescription)
	{
		P8ClassDescription cd = makeP8ClassDescription(classDescription);
		if ( cd != null )
		{
			this.parentClass = cd;
		}
	}
	
	public void setParentClass(ClassDefinition classDefinition)
	{
		// A previously set parent can become the fallback parent of the new one inside
		// makeP8ClassDescription.
		P8ClassDescription cd = makeP8ClassDescription(classDefinition);
		if ( cd != null )
		{
			// update allows instances to have permission
	        if (cd.allowsInstances == Boolean.TRUE)
	        	cd.allowsInstances = canCreateInstance(classDefinition);
	        
			this.parentClass = cd;
		}
	}

	/**
	 * @return the serverDisplayName
	 */
	public String getServerDisplayName()
	{
		return serverDisplayName;
	}

	/**
	 * @param serverDisplayName
	 *            the serverDisplayName to set
	 */
	public void setServerDisplayName(String serverDisplayName)
	{
		this.serverDisplayName = serverDisplayName;
	}

	/**
	 * @return the classes
	 */
	public HashMap getClasses()
	{
		// Never returns null; a missing map is replaced with an empty one.
		if ( classes == null)
			classes = new HashMap(0);
		
		return classes;
	}

	/**
	 * @param classes
	 *            the classes to set
	 */
	public void setClasses(HashMap classes)
	{
		this.classes = classes;
	}

	protected List/* < P8ClassDescription > */sortClasses()
	{
		List sortedList = new ArrayList(getClasses().values());

		Collections.sort(sortedList, new Comparator<P8ClassDescription>()
		{
			public int compare(P8ClassDescription w1, P8ClassDescription w2)
			{
				// Sorting is case-insensitive by display name, so every stored class needs a
				// non-null displayName.
				return w1.displayName.compareToIgnoreCase(w2.displayName);
			}
		});
		return sortedList;
	}

	/**
	 * {@inheritDoc}
	 */
	public JSONObject toJSONObject()
	{
		final String methodName = "toJSONObject"; //$NON-NLS-1$

		// create a JSON object to return to the UI
		JSONContentClassesResponse jsonObject = new JSONContentClassesResponse();

		super.toJSONObject(jsonObject);

		jsonObject.put("repositoryId", getServerDisplayName()); //$NON-NLS-1$

		// This counts all classes, while the datastore below holds at most maxClasses. For
		// example, 30 classes with maxClasses 25 send num_templates 30 and the first 25 by display
		// name.
		jsonObject.put("num_templates", new Integer(getClasses().size())); //$NON-NLS-1$

		JSONStore DataStore = new JSONStore("template_name", "template_label", //$NON-NLS-1$ //$NON-NLS-2$
				locale);
		List sortedClasses = sortClasses();

		Iterator iterator = sortedClasses.iterator();

		int currentFolder = 0;
		// maxClasses defaults to 0, which leaves the datastore empty unless setMaxClasses was
		// called.
		while (iterator.hasNext() && currentFolder < getMaxClasses())
		{
			P8ClassDescription classDescription = (P8ClassDescription) iterator
					.next();
			String classId = classDescription.name;
			String dispName = classDescription.displayName;

			JSONItem DataItem = DataStore.createDataItem(classId, dispName);

			Map properties = new HashMap();

			properties.put("template_desc", classDescription.description); //$NON-NLS-1$
			properties.put("allowsInstances", classDescription.allowsInstances); //$NON-NLS-1$			
			if (classDescription.parentClassId != null)
				properties.put("parentClassId", classDescription.parentClassId); //$NON-NLS-1$
			
			DataItem.setProperties(properties);

			DataStore.addItem(DataItem);

			currentFolder++;
		}

		// The parent class is sent separately and is not counted in num_templates.
		if (this.parentClass != null)
		{
			JSONObject jsonParentClass = new JSONObject();
			jsonParentClass.put("id", this.parentClass.name);
			jsonParentClass.put("name", this.parentClass.displayName);
			jsonParentClass.put("allowsInstances", this.parentClass.allowsInstances); //$NON-NLS-1$
			jsonObject.put("parentclass", jsonParentClass);
		}
		jsonObject.put("datastore", DataStore.toJson()); //$NON-NLS-1$

		Logger.logDebug(this, methodName, request, "Returning JSON: " //$NON-NLS-1$
				+ jsonObject.toString());

		return jsonObject;
	}

	/**
	 * {@inheritDoc}
	 */
	public void fromJSONObject(JSONObject jsonObject)
	{
		super.fromJSONObject(jsonObject);
		// "repositoryId" must be present; if it is missing, toString on null throws a
		// NullPointerException.
		setServerDisplayName(jsonObject.get("repositoryId").toString()); //$NON-NLS-1$

		// deserialize the classes
		setClasses(new HashMap(toMapFromJSONForClasses((JSONArray) jsonObject
				.get("templates")))); //$NON-NLS-1$

	}

	/**
	 * Populate a map from a JSON Array, assumes that each item in the Array is
	 * a single class
	 * 
	 * @param jsonArray
	 * @return map of each class name to its class description
	 */

	protected static Map toMapFromJSONForClasses(JSONArray jsonArray)
	{

		// Each item holds the keys toJSONObject writes for a class. A class name repeated in a
		// later item replaces the earlier class. A null array throws a NullPointerException.
		TreeMap newHashMap = new TreeMap();
		JSONObject jsonObject = null;

		for (int iArrayItemCounter = 0; iArrayItemCounter < jsonArray.size(); iArrayItemCounter++)
		{
			jsonObject = (JSONObject) jsonArray.get(iArrayItemCounter);

			P8ClassDescription cd = new P8ClassDescription();
			cd.name = (String) jsonObject.get("template_name"); //$NON-NLS-1$
			cd.displayName = (String) jsonObject.get("template_label"); //$NON-NLS-1$
			cd.description = (String) jsonObject.get("template_desc"); //$NON-NLS-1$
			cd.allowsInstances = (Boolean) jsonObject.get("allowsInstances"); //$NON-NLS-1$
			cd.parentClassId = (String) jsonObject.get("parentClassId"); //$NON-NLS-1$
			newHashMap.put(cd.name, cd);
		} // for iArrayItemCounter

		return newHashMap;
	} // to map

	/**
	 * @return the maxClasses
	 */
	public int getMaxClasses()
	{
		return maxClasses;
	}

	/**
	 * @param maxClasses
	 *            the maxClasses to set
	 */
	public void setMaxClasses(int maxClasses)
	{
		this.maxClasses = maxClasses;
	}
}
