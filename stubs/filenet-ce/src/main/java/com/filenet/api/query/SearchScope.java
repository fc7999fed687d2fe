// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.query;

import com.filenet.api.collection.ClassDescriptionSet;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.constants.MergeMode;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.property.PropertyFilter;
import com.filenet.apiimpl.core.Engine;

/** Runs searches over one object store, or over several merged by union or intersection. */
public class SearchScope {

	private final ObjectStore[] stores;
	private final boolean union;

	public SearchScope(ObjectStore objectStore) {
		this(new ObjectStore[] { objectStore }, MergeMode.UNION);
	}

	public SearchScope(ObjectStore[] objectStores, MergeMode mergeMode) {
		this.stores = objectStores;
		this.union = mergeMode != MergeMode.INTERSECTION;
	}

	/** The objects of the main class of the search. */
	public IndependentObjectSet fetchObjects(SearchSQL sql, Integer pageSize, PropertyFilter filter, Boolean continuable) {
		return Engine.search(stores, union, sql.toString(), null, pageSize, false);
	}

	/** The selected values, one row per match. */
	public RepositoryRowSet fetchRows(SearchSQL sql, Integer pageSize, PropertyFilter filter, Boolean continuable) {
		return Engine.search(stores, union, sql.toString(), null, pageSize, true);
	}

	public ClassDescriptionSet fetchSearchableClassDescriptions(String[] classNames, PropertyFilter filter) {
		return Engine.classDescriptions(stores[0], classNames);
	}
}
