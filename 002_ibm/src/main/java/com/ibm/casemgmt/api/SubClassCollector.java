/*
 * Collects the Ids of every class below a given class in an object store, walking the subclass
 * descriptions depth first; the starting class's own Id is not included.
 */
package com.ibm.casemgmt.api;

import com.filenet.api.collection.ClassDescriptionSet;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class SubClassCollector
{
	private final List<Id> classIds;

	/**
	 * The filter asks for Id and ImmediateSubclassDescriptions with a recursion depth of 10, so
	 * nested descriptions come back with this one fetch.
	 */
	static SubClassCollector fetchSubClasses(ObjectStore objStore, String classIdent)
	{
		// Fetch the Id and the nested subclass descriptions in one call, then walk them recursively.
		FilterElement fe = new FilterElement(Integer.valueOf(10), 
				null, 
				Boolean.TRUE, 
				"Id ImmediateSubclassDescriptions", 
				null);
		PropertyFilter pf = new PropertyFilter();
		pf.addIncludeProperty(fe);

		ClassDescription classDesc = Factory.ClassDescription.fetchInstance(objStore, classIdent, pf);
		List<Id> classIds = new ArrayList<Id>();
		collectSubClasses(classDesc, classIds);
		
		return new SubClassCollector(classIds);
	}
	
	private static void collectSubClasses(ClassDescription classDesc, List<Id> classIds)
	{
		ClassDescriptionSet classDescSet = 
				(ClassDescriptionSet) classDesc.getProperties().getIndependentObjectSetValue("ImmediateSubclassDescriptions");
		
		Iterator it = classDescSet.iterator();
		while (it.hasNext()) {
			ClassDescription subClassDesc = (ClassDescription) it.next();
			// A parent's Id is added before its subclasses; for example, A with child B and
			// grandchild C yields [B, C].
			classIds.add(subClassDesc.get_Id());
			collectSubClasses(subClassDesc, classIds);
		}
	}

	private SubClassCollector(List<Id> classIds)
	{
		this.classIds = classIds;
	}
	
	List<Id> getIds() 
	{
		// Returns a copy, so callers cannot change the collected list.
		List<Id> ids = new ArrayList<Id>();
		ids.addAll(classIds);
		
		return ids;
	}
}
