/*
 * Finds the documents or relationship objects linked to a content document through
 * compound-document links, and switches a document's compound-document state on or off. getRelated
 * loads the document through P8Util.getDocument and picks a result by result type and direction.
 * For the cds type with children, it runs a query built from three string parts around the browse
 * property list. setCompoundDocument reuses the shared property filter both to fetch and to queue
 * the update. The nested choice lists map label keys to the integer values of relationship and
 * component settings.
 */
package com.ibm.ecm.util.p8;

import com.filenet.api.collection.EngineSet;
import com.filenet.api.constants.CompoundDocumentState;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.ibm.ecm.search.p8.P8Query;
import com.ibm.ecm.util.CustomChoiceList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class P8CompoundDocumentUtil
{
	/**
	 * Matched with equalsIgnoreCase in getRelated, where any relationship other than parents,
	 * including an unknown one, is treated as children.
	 */
	public static final String RELATIONSHIP_PARENTS		= "parents";
	public static final String RELATIONSHIP_CHILDREN	= "children";
	/**
	 * Result types checked in the order references, then cds; any other value, such as items,
	 * falls through to plain parent or child document sets.
	 */
	public static final String RESULT_TYPE_ITEMS		= "items";
	public static final String RESULT_TYPE_CDS			= "cds";
	public static final String RESULT_TYPE_REFERENCES	= "references";

    public static final String VERSION_RELEASED      = "released";
    public static final String VERSION_CURRENT       = "current";
    public static final String VERSION_SPECIFIC      = "specific";
    
	/**
	 * The select list goes between part 1 and part 2, and the parent id goes between part 2 and
	 * part 3. For example, properties Id and DocumentTitle with id {1234} give SELECT T1.Id,
	 * T1.DocumentTitle FROM ... WHERE T1.CompoundDocumentState = 1 AND T2.ParentComponent =
	 * OBJECT('1234').
	 */
	private static final String cdsQueryPart1 = "SELECT ";
	private static final String cdsQueryPart2 = " FROM Document T1 INNER JOIN ComponentRelationship T2 ON T1.this = T2.ChildComponent WHERE T1.CompoundDocumentState = 1  AND T2.ParentComponent = OBJECT('";
	private static final String cdsQueryPart3 = "')";

	/**
	 * Built once in the static block and shared by every call, so fetches and batch adds carry
	 * only Id and CompoundDocumentState.
	 */
	private static PropertyFilter cDocPropertyFilter = null;

	static
	{
		cDocPropertyFilter = new PropertyFilter();
		cDocPropertyFilter.addIncludeProperty(new FilterElement(null, null, null, "Id", null));		
		cDocPropertyFilter.addIncludeProperty(new FilterElement(null, null, null, "CompoundDocumentState", null));
	}
	
	/**
	 * Returns null when the document cannot be resolved. resultType and relationship must be
	 * non-null, because equalsIgnoreCase is called on them.
	 */
	public static EngineSet getRelated(HttpServletRequest request, P8Connection p8Connection, String objectStoreId,
			String docVerId, String vsId, String version, String relationship, String resultType) 
	{
		EngineSet results = null;
		Document doc = (Document)P8Util.getDocument(request, p8Connection, objectStoreId, docVerId, vsId, version, null, null);
		if (doc != null)
		{
			if (resultType.equalsIgnoreCase(RESULT_TYPE_REFERENCES))
			{
				if (relationship.equalsIgnoreCase(RELATIONSHIP_PARENTS))
					results = (EngineSet)doc.get_ParentRelationships();
				else
					results = (EngineSet)doc.get_ChildRelationships();
			}
			else if (resultType.equalsIgnoreCase(RESULT_TYPE_CDS))
			{
				// For cds, the parents direction returns the same parent relationships as the
				// references type. Only the children direction runs the query.
				if (relationship.equalsIgnoreCase(RELATIONSHIP_PARENTS))
					results = (EngineSet)doc.get_ParentRelationships();
				else
				results = getRelatedCDChildren(request, doc);
			}
			else
			{
				if (relationship.equalsIgnoreCase(RELATIONSHIP_PARENTS))
					results = (EngineSet)doc.get_ParentDocuments();
				else
					results = (EngineSet)doc.get_ChildDocuments();
			}
		}
		return results;
	}
	/**
	 * Strips a leading brace and a trailing brace independently. For example, {A1} becomes A1, A1}
	 * becomes A1, and an unbraced id comes back unchanged.
	 */
	private static String trimBraces(String str)
	{
		String outstr = str;
		if (str.startsWith("{"))
			outstr = str.substring(1);
		if (str.endsWith("}"))
			outstr = outstr.substring(0,outstr.length()-1);
		return outstr;
	}

	@SuppressWarnings("unchecked")
	private static EngineSet getRelatedCDChildren(HttpServletRequest request, Document doc)
	{
		// Scoped to the document's own object store, so only children in that store are found.
		SearchScope ss = new SearchScope(doc.getObjectStore());
		SearchSQL sql = new SearchSQL();
		
		StringBuffer searchString = new StringBuffer();
		searchString.append(cdsQueryPart1);
		String comma = "";
		
		// Each browse property is prefixed with the T1 alias, which is the child Document side of
		// the join, and joined with a comma and a space.
		List<String> properties = P8Query.getDocumentPropertiesForBrowse(request, true);
		Iterator<String> i = properties.iterator();
		while(i.hasNext()) {
			String property = i.next();
			searchString.append(comma).append("T1.").append(property);
			comma = ", ";
		}

		// The id has its braces removed before it is placed inside OBJECT('...').
		searchString.append(cdsQueryPart2).append(trimBraces(doc.get_Id().toString())).append(cdsQueryPart3);
		
		sql.setQueryString(searchString.toString());
		
		return ss.fetchObjects(sql, null, null, null);
	}

	/**
	 * Choices appear in the order they are added here, not sorted by value. For example, static,
	 * with value 0, comes third.
	 */
	public static class ComponentRelationshipTypeChoices extends CustomChoiceList<Integer>
	{
		public ComponentRelationshipTypeChoices()
		{
			super("ComponentRelationshipType");
		}

		@Override
		public List<Choice<Integer>> createChoiceList()
		{
			List<Choice<Integer>> workList = new ArrayList<Choice<Integer>>();
			workList.add(new Choice<Integer>("componentRelationship.type.dynamic", Integer.valueOf(1)));
			workList.add(new Choice<Integer>("componentRelationship.type.dynamicLabel", Integer.valueOf(2)));
			workList.add(new Choice<Integer>("componentRelationship.type.static", Integer.valueOf(0)));
			workList.add(new Choice<Integer>("componentRelationship.type.uri", Integer.valueOf(3)));
			return workList;
		}
	}

	public static class ComponentCascadeDeleteChoices extends CustomChoiceList<Integer>
	{
		public ComponentCascadeDeleteChoices()
		{
			super("ComponentCascadeDelete");
		}

		@Override
		public List<Choice<Integer>> createChoiceList()
		{
			List<Choice<Integer>> workList = new ArrayList<Choice<Integer>>();
			workList.add(new Choice<Integer>("component.cascadeDeleteAction.cascadeDelete", Integer.valueOf(1)));
			workList.add(new Choice<Integer>("component.cascadeDeleteAction.noCascadeDelete", Integer.valueOf(0)));
			return workList;
		}
	}

	/**
	 * Offers four delete-prevention choices, valued 0 to 3.
	 */
	public static class ComponentPreventDeleteChoices extends CustomChoiceList<Integer>
	{
		public ComponentPreventDeleteChoices()
		{
			super("ComponentPreventDelete");
		}

		@Override
		public List<Choice<Integer>> createChoiceList()
		{
			List<Choice<Integer>> workList = new ArrayList<Choice<Integer>>();
			workList.add(new Choice<Integer>("component.preventDeleteAction.allowBoth", Integer.valueOf(0)));
			workList.add(new Choice<Integer>("component.preventDeleteAction.preventBoth", Integer.valueOf(3)));
			workList.add(new Choice<Integer>("component.preventDeleteAction.preventChild", Integer.valueOf(1)));
			workList.add(new Choice<Integer>("component.preventDeleteAction.preventParent", Integer.valueOf(2)));
			return workList;
		}
	}

	public static class VersionBindTypeChoices extends CustomChoiceList<Integer>
	{
		public VersionBindTypeChoices()
		{
			super("VersionBindType");
		}

		@Override
		public List<Choice<Integer>> createChoiceList()
		{
			List<Choice<Integer>> workList = new ArrayList<Choice<Integer>>();
			workList.add(new Choice<Integer>("component.versionBindType.latestMajorVersion", Integer.valueOf(1)));
			workList.add(new Choice<Integer>("component.versionBindType.latestVersion", Integer.valueOf(0)));
			return workList;
		}
	}	
	
	/**
	 * objId may be a comma-separated class,objectstore,object id or a bare object id. If the state
	 * already matches, nothing is saved.
	 */
	public static void setCompoundDocument(ObjectStore os, String objId, CompoundDocumentState cdNewState, UpdatingBatch ub)
	{		
		P8DocID docID = null;
		// When objId has no comma, the whole string becomes the object id. Otherwise the third
		// comma-separated token is used.
		docID = new P8DocID(objId);
		
		// Fetch the document.
		Document doc = Factory.Document.fetchInstance(os, new Id(docID.getObjectID()), cDocPropertyFilter);
		
		if (doc != null)
		{
			CompoundDocumentState cdState = doc.get_CompoundDocumentState();	
			if (cdState != cdNewState)
			{
				// only need to do this if we're changing the state of the document, avoids going to the server if we don't need to
				doc.set_CompoundDocumentState(cdNewState);
				// With a batch, the change is only queued, and the caller must commit the batch.
				// Without one, the change is saved at once with no refresh.
				if (ub != null)
					ub.add(doc, cDocPropertyFilter);
				else
					doc.save(RefreshMode.NO_REFRESH);
			}
		}
	}
}
