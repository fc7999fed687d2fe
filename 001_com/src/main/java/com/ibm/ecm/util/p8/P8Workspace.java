package com.ibm.ecm.util.p8;

import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.ibm.ecm.serviceability.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class P8Workspace {
	/**
	 * This method obtains the workspace class
	 * 
	 * @param objectStore
	 *            The object store.
	 * @param symbolicName
	 *            The symbolic name of the class.
	 */
	public static ClassDescription getWorkspaceClass(ObjectStore objectStore, 
			String symbolicName) {
		// The class description is taken from the default metadata cache instead of being fetched
		// afresh.
		String methodName = "getWorkspaceClass";

		ClassDescription classDescription = null;

		classDescription = Factory.MetadataCache.getDefaultInstance().getClassDescription(
				objectStore, symbolicName);

		return classDescription;
	}

	/**
	 * This method queries all objects of the given class in the object store.
	 * 
	 * @param request
	 *            The servlet request.
	 * @param classDescription
	 *            The class to query.
	 * @param objectStore
	 *            The object store.
	 */
	public static ArrayList<IndependentObject> getQkrLibraries(HttpServletRequest request, 
			ClassDescription classDescription, ObjectStore objectStore) {
		String methodName = "getQkrLibraries";

		SearchSQL searchSQL = new SearchSQL();
		searchSQL.setFromClauseInitialValue(classDescription.get_SymbolicName(),
				null, false);
		// Under SQL LIKE semantics this matches every object whose Creator is non-null.
		String whereClause = "Creator LIKE '%'";
		searchSQL.setWhereClause(whereClause);
		SearchScope searchScope = new SearchScope(objectStore);
		// Uses no property filter and a non-continuable query.
		IndependentObjectSet resultsObjectSet = searchScope.fetchObjects(
				searchSQL, new Integer(0), null, new Boolean(false));
		Iterator resultsObjectSetIterator = resultsObjectSet.iterator();

		// Build a list of the matching objects
		ArrayList<IndependentObject> hits = new ArrayList<IndependentObject>();
		// Collects every match, logging its properties at debug level along the way.
		while (resultsObjectSetIterator.hasNext()) {
			IndependentObject resultsObject = (IndependentObject) resultsObjectSetIterator
					.next();

			String docId = P8Util.getDocId(resultsObject.getObjectReference());

			Logger.logDebug(P8Workspace.class, methodName, request, "docId: "
					+ docId);

			Properties properties = resultsObject.getProperties();

			dumpProperties(request, properties, resultsObject, objectStore);

			// Logs the queried class's symbolic name, which is the same for every hit.
			Logger.logDebug(P8Workspace.class, methodName, request,
					"found library name = "
							+ classDescription.get_SymbolicName());

			hits.add(resultsObject);
		}

		return hits;
	}

	/**
	 * This method dumps the properties associated with the selected object to
	 * logfile.
	 * 
	 * @param request
	 *            The servlet request.
	 * @param properties
	 *            The properties of the object.
	 * @param resultsObject
	 *            The object the properties belong to.
	 * @param objectStore
	 *            The object store.
	 */
	public static void dumpProperties(HttpServletRequest request,
			Properties properties, IndependentObject resultsObject,
			ObjectStore objectStore) {
		String methodName = "dumpProperties";

		Iterator propertiesIterator = properties.iterator();
		while (propertiesIterator.hasNext()) {
			Property property = (Property) propertiesIterator.next();

			ClassDescription cd = resultsObject.get_ClassDescription();
			PropertyDescription propertyDescription = 
				P8Util.getPropertyDescription(cd, property);

			// Properties without a matching description are not logged.
			if (propertyDescription != null) {
				propertyDescription.get_DisplayName().trim();

				String dispValue = P8Util.getValue(property).toString();

				Logger.logDebug(P8Workspace.class, methodName, request,
						"dispValue = " + dispValue);
			}
		}
	}
}
