package com.ibm.ecm.dm;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.LocalizedString;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyTemplateBoolean;
import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.PropertyNames;
import com.filenet.api.constants.PropertyPersistence;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;

import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class P8DataModel {

	private static final String AUTO_RUN = "AutoRun";
	private static final String SHOW_IN_TREE = "ShowInTree";
	/**
	 * Fixed Ids are used, so the templates get the same Id wherever they are created rather than a
	 * generated one.
	 */
	private static final Id AUTO_RUN_ID = new Id("{d5b08c48-a3e2-4172-904a-718e91c5b90c}");
	private static final Id SHOW_IN_TREE_ID = new Id("{1ac7f880-f112-448d-80ff-d59547ecfde2}");

	/**
	 * Add the StoredSearch property definitions.
	 * 
	 * @param request The servlet request.
	 * @param objectStore The object store to update.
	 * @throws Exception if the class or the property templates cannot be fetched or saved
	 */
	public static void augmentSearchClass(HttpServletRequest request, ObjectStore objectStore) throws Exception{
		
		// get the class
		PropertyFilter filter = new PropertyFilter();
		// PropertyDefinitions is included in the fetch because the loop below reads that list and
		// the new entries are appended to it.
		filter.addIncludeProperty(0, null, null, PropertyNames.PROPERTY_DEFINITIONS, null);
		ClassDefinition classDefinition = Factory.ClassDefinition.fetchInstance(objectStore, "StoredSearch", filter);
		PropertyDefinitionList properties = classDefinition.get_PropertyDefinitions();
		
		// determine if extensions have already been installed
		boolean addOnInstalled = false;
		// Only AutoRun is looked for. If it exists the whole block below is skipped, so ShowInTree
		// is never added on its own, even when it is absent.
		Iterator<?> iterator = properties.iterator();
		while( iterator.hasNext() ) {
			PropertyDefinition prop = (PropertyDefinition) iterator.next();
			if( prop.get_SymbolicName().equals(AUTO_RUN) ) {
				addOnInstalled = true;
				break;
			}
		}
		
		// if not already installed, add the extra props
		if( !addOnInstalled ) {
			
			// create the new property templates
			PropertyTemplateBoolean autoRunProp = createPropertyTemplateBoolean(
					objectStore,
					AUTO_RUN_ID,
					AUTO_RUN,
					"Auto-run",
					"Run the search when opened",
					Boolean.FALSE);
			PropertyTemplateBoolean showInTreeProp = createPropertyTemplateBoolean(
					objectStore,
					SHOW_IN_TREE_ID,
					SHOW_IN_TREE,
					"Show in the browse tree",
					"Show the search in the browse tree.",
					Boolean.FALSE);
			
			// save the property templates to the object store
			UpdatingBatch batch = UpdatingBatch.createUpdatingBatchInstance(objectStore.get_Domain(), RefreshMode.REFRESH);
			// Both templates are saved first, in one batch. Only after that are they appended to
			// the class definition and the class saved.
			batch.add(autoRunProp, null);
			batch.add(showInTreeProp, null);
			batch.updateBatch();
			
			// add the properties to the class
			properties.add(autoRunProp.createClassProperty());
			properties.add(showInTreeProp.createClassProperty());
			
			// save the class to the object store
			classDefinition.save(RefreshMode.REFRESH);
		}
	}
	
	/**
	 * Create a new PropertyTemplateBoolean property template.
	 * 
	 * @param objectStore
	 *            Object store to create the new object in.
	 * @param id
	 *            GUID to use for the new template.
	 * @param symbolicName
	 *            Symbolic name of the property.
	 * @param name
	 *            Display name of the property.
	 * @param description
	 *            Description of the property.
	 * @param defaultValue
	 *            Default value of the property.
	 * @return The newly created property object.
	 */
	private static PropertyTemplateBoolean createPropertyTemplateBoolean(ObjectStore objectStore, Id id, String symbolicName, String name, String description, Boolean defaultValue) {
		
		// This only builds the template in memory. It reaches the object store when the caller
		// saves it.
		PropertyTemplateBoolean propTemplate = Factory.PropertyTemplateBoolean.createInstance(
				objectStore,
				id);
		
		// The template is single-valued, stored in its own column and hidden, with the given
		// default.
		propTemplate.set_Cardinality(Cardinality.SINGLE);
		propTemplate.set_PersistenceType(PropertyPersistence.OWN_COLUMN);
		propTemplate.set_IsHidden(Boolean.TRUE);
		propTemplate.set_PropertyDefaultBoolean(defaultValue);
		propTemplate.getProperties().putValue(PropertyNames.SYMBOLIC_NAME, symbolicName);
		propTemplate.getProperties().putValue(PropertyNames.DISPLAY_NAMES, createLocalizedStringList(name));
		propTemplate.getProperties().putValue(PropertyNames.DESCRIPTIVE_TEXTS, createLocalizedStringList( description));
		
		return propTemplate;
		
	}
	
	/**
	 * Create a new LocalizedStringList with the given text.
	 * 
	 * @param text
	 *            Text that should be set on the new object.
	 * @return The newly created LocalizedStringList.
	 */
	private static LocalizedStringList createLocalizedStringList(String text) {
		
		LocalizedStringList list = Factory.LocalizedString.createList();
		LocalizedString localizedString = Factory.LocalizedString.createInstance();
		// The display name and the description each get one entry, under the English locale name.
		localizedString.set_LocaleName(Locale.ENGLISH.toString());
		localizedString.set_LocalizedText(text);
		list.add(localizedString);
		return list;
		
	}
	
}
