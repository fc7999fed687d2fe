/*
 * Lists the resource kinds the CMIS application serves, with one enum constant per kind. Each
 * constant holds three fixed strings: a path prefix, a URL pattern whose bracketed parts name the
 * values written after that prefix, and a readable description. The constructor stores all three
 * in public final fields, so the constants never change and their strings are read directly
 * without getters.
 */
package com.ibm.ecm.cmis.app;

public enum EnumResourceURI {

	ALLOWABLE_ACTIONS        ("/AllowableActions/",            "/AllowableActions/[docid]", 
				              "Provides a CMIS AllowableActions document for the specified object."),
	ALLVERSIONS              ("/Allversions/",                 "/Allversions/[docid]", 
			                  "Provides a feed of all versions for the document.  If deleted, will delete the version series."),
	/**
	 * CHECKEDOUT, STOREDSEARCH and UNFILED keep a trailing slash on the prefix even though nothing
	 * follows it in their patterns.
	 */
	CHECKEDOUT               ("/Checkedout/",                  "/Checkedout", 
				              "Provides a collection for the checkedout documents.  Atom entries posted to this collection are checked out."),
    CONTENT                  ("/Content/",                     "/Content/[path_to_object_or_id]",               
					          "Provides an atom entry document for the object specified by path.  This object will be resolved by path and is not version specific."),
	CONTENT_FLAT             ("/ContentFlat/",                 "/ContentFlat/[path_to_object]",               
					          "Provides an atom feed (cmis-children) for the folder specified by path. Post adds to the collection."),
	CONTENT_TREE             ("/ContentTree/",                 "/ContentTree/[path_to_object]",               
					          "Provides an atom feed (cmis-descendants) for the folder specified by path. Post adds to the collection. Delete removes the tree."),
	CONTENT_STREAM           ("/ContentStream/",               "/ContentStream/[docid]/[-1|streamindex]",       
					          "Provides access to the content element in document specified by -1 for first or streamindex by that position number.  The url can be followed by /retrievalname to help download clients."),
	FOLDER_PARENTS           ("/FolderParent/",                "/FolderParent/[path_to_object]",               
					          "Provides an atom feed (cmis-folderparents) for the parents of the folder specified by path."),
	LATEST_VERSION           ("/LatestVersion/",               "/LatestVersion/[docid]",       
					          "Provides an atom entry for the latest document version referenced by objectId."),
	/**
	 * PARENTS and RELATIONSHIPS take a class id as well as a document id, so their patterns carry
	 * two bracketed values where ALLOWABLE_ACTIONS and LATEST_VERSION carry one.
	 */
	PARENTS                  ("/Parents/",                     "/Parents/[classid]/[docid]",       
					          "Provides an atom feed of the parents of the specified document."),
	/**
	 * QUERY, SERVICE and CHANGES are the only prefixes without a trailing slash, and for each of
	 * them the pattern is identical to the prefix because nothing follows it.
	 */
	QUERY                    ("/Query",                        "/Query",            
					          "Provides an atom feed of saved searches.  If a CMIS query document is posted, then that search is executed and its feed is returned."),
	RELATIONSHIPS            ("/Relationships/",               "/Relationships/[classid]/[docid]",       
					          "Provides an atom feed of the relationships of the specified object."),
	SERVICE                  ("/Service",                      "/Service",      
		                      "Provides an app service document."),
    STOREDSEARCH             ("/StoredSearch/",                "/StoredSearch",  
					          "Provides an atom feed of stored searches."),
	TYPE                     ("/Type/",                        "/Type/[typename]",  
					          "Provides a CMIS type document for the specified type."), 
	TYPE_FLAT                ("/TypeFlat/",                    "/TypeFlat/[typename]",  
					          "Provides an atom feed of the children of the specified type."),
	TYPE_TREE                ("/TypeTree/",                    "/TypeTree/[typename]",  
					          "Provides an atom feed of the descendants of the specified type."),
	UNFILED                  ("/Unfiled/",                     "/Unfiled",  
					          "Provides an atom feed of the unfiled documents, which will return an empty feed currently."), 
	VERSION                  ("/Version/",                     "/Version/[Doc Id]/[version index]",  
					          "Provides an atom entry of the specified document version."),
	/**
	 * ACL and CHANGES use lower-case prefixes where all the others start with a capital letter, so
	 * any case-sensitive comparison has to use these exact spellings.
	 */
	ACL                      ("/acl/",                         "/acl/[Doc Id}",
							  "Provides an xml presentation of an object's ACL."),
	CHANGES                  ("/changes",                      "/changes",
	                          "Provide an atom feed of the content changes in the repository."),
	/**
	 * UNDEFINED is the only constant whose prefix does not begin with a slash, and its pattern and
	 * description are placeholder text rather than a path and a real description.
	 */
	UNDEFINED                ("NoPrefix",                      "not-defined", "no description provided");

	/**
	 * Constructor
	 * 
	 * @param prefix
	 *            is the noun string
	 * @param pattern
	 *            is the url pattern of the resource
	 * @param description
	 *            is a human readable description of the resource
	 */
	EnumResourceURI(String prefix, String pattern, String description) {
		this.prefix = prefix;
		this.urlPattern = pattern;
		this.description = description;
	}

	/**
	 * Fixed leading part of the resource path, taken unchanged from the first constructor
	 * argument; for example, TYPE holds "/Type/".
	 */
	public final String prefix;
	
	/**
	 * Template of the whole path, in which each bracketed name stands for a value written after
	 * the prefix; for example, TYPE holds "/Type/[typename]", which matches a request such as
	 * "/Type/cmis:document".
	 */
	public final String urlPattern;
	
	/**
	 * Human-readable text about the resource; for UNDEFINED it holds only a placeholder string.
	 */
	public final String description;
}
