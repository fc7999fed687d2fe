/*
 * Returns one page of a CMIS folder's children, with folders placed before documents and each
 * group ordered by name ignoring case. getChildren strips the folder id and builds an order-by
 * clause from whichever of cmis:baseTypeId and cmis:name the folder's type marks orderable. It
 * then picks a retrieval path: folder-only requests go through getChildren plus an instanceof
 * filter, or through a CMIS folder query, and all other requests use getChildren with the caller's
 * browse filter. Each path skips skipCount items and keeps a single page. That page is then sorted
 * again in memory by ChildrenComparator.
 */
package com.ibm.ecm.util.cmis;

import com.ibm.ecm.serviceability.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletRequest;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.Tree;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.CapabilityQuery;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;

public class FolderGetChildren {
	private static final String ORDERBY_NAME = "cmis:name ASC";
	private static final String ORDERBY_BASETYPE = "cmis:baseTypeId DESC";

	private static final boolean USE_GET_FOLDER_TREE = false;
	
	private static final String FULL_SORT = ORDERBY_BASETYPE + "," + ORDERBY_NAME;

	/*
	 * by this point, know folder is ok to open
	 * expanding a folder comes in here ---- open folder info
	 * return - folder contents page to set into the bean
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static List<CmisObject> getChildren(
					String			folderId,
					Session			cmisSession,
					boolean			returnOnlyFolders,
					CMISConnection	connection,
				    int 			pageSize,
				    long			skipCount,
    				Set<String>     browseFilter) {
		String method = "getChildren";
		// Only the part after a second comma is kept, so "x,y,z" becomes "z", while an id with
		// zero or one comma is used whole.
		String realFolderId = CMISUtil.getObjectIdentity(folderId);
		Folder folderToOpen = (Folder) cmisSession.getObject(realFolderId);
		
		// The stripped id is compared here, so only a literal "/" forces a folder-only listing.
		if(realFolderId.equals("/")) {
			//all children of root should be folders
			returnOnlyFolders = true; 
		} 

		boolean	   isCM8 = CMISProviderSpecific.isCM(cmisSession);
		String     orderBy = null;
		
		// sort on baseType only if the repository allows it
		if(((PropertyDefinition)folderToOpen.getType().getPropertyDefinitions().get("cmis:baseTypeId")).isOrderable()) {
			orderBy = ORDERBY_BASETYPE;
		}		
		// CM8 is not sorted by name on the server
		if(!isCM8 && ((PropertyDefinition)folderToOpen.getType().getPropertyDefinitions().get("cmis:name")).isOrderable()) {
			if (orderBy != null) {
				orderBy += "," + ORDERBY_NAME;
			} else {
				orderBy = ORDERBY_NAME;
			}
		}

        // for some perf stats
		long	start = 0;
		// The start time is only taken when debug logging is on, because it is only read for the
		// debug message below.
		if( Logger.isDebugLogged() )  {
			start = System.currentTimeMillis();
		}

    	// pageSize is the maximum number of items per page, so each getPage() call below returns
    	// at most that many.
    	OperationContext	opCtx = cmisSession.createOperationContext(
    														null,      // property filter
    														false,     // include ACLS
    														true,      // include allowable actions
    														false,     // include policies
    														IncludeRelationships.NONE,
    														null,      // render type
    														false,     // include path segment
    														orderBy,   // order by
    														true,      // cache, applies to property definitions
    														pageSize);

		List<CmisObject> results = null;
  	
		if (returnOnlyFolders) {
			// supports paging with filter
			opCtx.setFilterString("cmis:name,cmis:objectId");
			
			// Passing null makes getFoldersWithGetChildren use the folder's default context, so
			// none of the order, filter or page size built here applies on this path.
			if(CMISProviderSpecific.isCMOD(cmisSession)) {
				results = getFoldersWithGetChildren(folderToOpen, null, skipCount, pageSize);
			} else if( isCM8 ) {
				results = getFoldersWithGetChildren(folderToOpen, opCtx, skipCount, pageSize);
			} else if(cmisSession.getRepositoryInfo().getCapabilities().getQueryCapability().equals(CapabilityQuery.NONE)) {
				//if the query capability is none then use this method
				results = getFoldersWithGetChildren(folderToOpen, opCtx, skipCount, pageSize);
			} else {
				// The query returns only folders whose parent is realFolderId. The id is escaped
				// so that a quote or backslash in it cannot end the string literal.
				ItemIterable<CmisObject> children = cmisSession.queryObjects(BaseTypeId.CMIS_FOLDER.value(), " IN_FOLDER('" + escapeQueryLiteral(realFolderId) + "')", false, opCtx);
				results = addIteratorToResults(children, skipCount, pageSize);
			}
		} else {
			opCtx.setFilterString("cmis:objectId");
			// setFilter is called second, so browseFilter replaces the objectId-only filter set on
			// the line above.
			opCtx.setFilter(browseFilter);
			
			ItemIterable<CmisObject> children = folderToOpen.getChildren(opCtx);
			results = addIteratorToResults(children, skipCount, pageSize);
		}
		// ChildrenComparator is an inner class, so an outer instance is needed to create it.
		FolderGetChildren outer = new FolderGetChildren();
		ChildrenComparator sorter = outer.new ChildrenComparator();
		// Only the fetched page is re-sorted, while the server's order decides which items land on
		// the page.
		Collections.sort(results, sorter);
		if (Logger.isDebugLogged()) {
			long end = 0;
			// For an empty page, end stays 0 and both the elapsed time and the first and last
			// names are left out of the message.
			if (results.size() > 0) {
				end = System.currentTimeMillis();          // for perf stats
			}
			String message = "openFolder:  folder=" + folderToOpen.getName() +
					(results.size() > 0 ? ", elapsedTime (ms)=" + (end - start) : "") +
					", skipCount=" + skipCount +
					", numItems=" + results.size() +
					(results.size() > 0 ?
							", first item=" + results.get(0).getName() +
							", last item=" + results.get(results.size() - 1).getName() :
							"");
			Logger.logDebug(FolderGetChildren.class, method, (ServletRequest)null, message);
		}

    	return results;
	}
	
	private static List<CmisObject> getFolderTreeWithGetFolderTree(int pageSize,	long skipCount, OperationContext opCtx, Folder folderToOpen)
	{
		/*
		 *  This is another example of the CmisObject really being a FileableCMISObject
		 */
		List<Tree<FileableCmisObject>> list =  folderToOpen.getFolderTree(1, opCtx);
		int fromIndex = (int)skipCount;
		int toIndex = Math.min(fromIndex + pageSize, list.size());
		List<CmisObject> results = new ArrayList<CmisObject>(pageSize);

		// only copy the requested page of the tree
		if(fromIndex <= toIndex)  // check for empty array
		{			
			for (Tree<FileableCmisObject> fot : list.subList(fromIndex, toIndex))
			{
				results.add(fot.getItem());
			}
		}
	
		return results;
	}
	
	private static String escapeQueryLiteral(String value)
	{
		// Each quote or backslash gets a preceding backslash, so O'Brien becomes O\'Brien and a\b
		// becomes a\\b.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (c == '\'' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static List<CmisObject> addIteratorToResults(ItemIterable<CmisObject> children, long skipCount, int pageSize)
	{
		// skipCount counts items from the first child, so a skipCount of 40 starts at the 41st
		// child. pageSize only sizes the list here, and the page length comes from the context's
		// maximum items.
		ItemIterable<CmisObject> page = children.skipTo(skipCount).getPage();
		List<CmisObject> results = new ArrayList<CmisObject>(pageSize);

		for (CmisObject item : page) {
			results.add(item);
		} 

		return results;
	}

	@SuppressWarnings("rawtypes")
	private static List<CmisObject> getFoldersWithGetChildren(Folder folder, OperationContext opCtx, long skipCount, int pageSize) 
	{
		ItemIterable<CmisObject> children;
		if (opCtx != null) {
		    children = folder.getChildren(opCtx);
		}
		else {
		    children = folder.getChildren();
		}

		// Folders are filtered out after the page is taken, so skipCount also counts documents. A
		// page can then hold fewer folders than pageSize even when more folders follow.
		ItemIterable page = children.skipTo(skipCount).getPage();

		List<CmisObject>results = new ArrayList<CmisObject>(pageSize);

		for (Iterator ic = page.iterator(); ic.hasNext(); ) {
			CmisObject item1 = (CmisObject) ic.next();
			if (item1 instanceof Folder) {
				results.add(item1);
			}
		}
		
		return results;

	}
	

	class ChildrenComparator implements Comparator<CmisObject>{

		/**
		 * Folders sort before documents, and two items of the same kind compare by name ignoring
		 * case. Any other pair compares equal, and Collections.sort is stable, so such items keep
		 * the order they had.
		 */
		public int compare(CmisObject o1, CmisObject o2) {
			if (o1 instanceof Folder && o2 instanceof Document) {
				return -1;
			}
			else if (o1 instanceof Document && o2 instanceof Folder) {
				return 1;
			}
			// else if the classes are the same then compare the names
			else if (o1 instanceof Document && o2 instanceof Document 
					|| o1 instanceof Folder && o2 instanceof Folder) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
			
			return 0;			
		}
		
	}
	
}
