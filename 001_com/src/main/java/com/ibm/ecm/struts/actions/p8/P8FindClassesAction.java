/*
 * Answers a request for the P8 classes a client may pick, writing them through a P8ClassesMediator
 * as JSON. executeAction chooses a source of classes. With class_name given, it uses that class's
 * immediate subclasses. Without it, the source is the classes of the teamspace named by
 * workspaceId, the classes named in the itemList JSON array, or every class description in the
 * object store. It then filters each entry by visibility, type, read permission and repository
 * settings, and caps the displayed count at getMaxFolders. All content engine fetches use the
 * static cSubClassesPropertyFilter, and the work runs while holding a lock on the user's
 * connection.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.collection.ClassDescriptionSet;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8ClassesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.p8.P8TeamspaceService;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Finds classes. If a parent class is specified, its subclasses are listed;
 * otherwise the requested classes, a teamspace's classes or the repository's
 * classes are listed.
 */
public class P8FindClassesAction extends P8BaseAction
{
	public P8FindClassesAction()
	{
		super();
	}

	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// Get the P8Connection
		P8Connection connection = getConnection(request);
		Connection ceConnection = connection.getCEConnection();

		// Synchronize on the connection object for the user, so requests
		// for the same user are serialized.
		synchronized (connection)
		{

			P8ClassesMediator mediator = (P8ClassesMediator) getMediator(request);

			// Get server name from request
			String serverName = request.getParameter("repositoryId");
			Logger.logDebug(this, methodName, request, "serverName = " + serverName);
			String workspaceId = request.getParameter("workspaceId");
			Logger.logDebug(this, methodName, request, "workspaceId = " + workspaceId);
			String parentClassName = request.getParameter("class_name");
			if (parentClassName != null)
			{
				Logger.logDebug(this, methodName, request, "parentClassName      = " + parentClassName);
			}
			String itemListParam = request.getParameter("itemList");
			if (itemListParam != null)
			{
				Logger.logDebug(this, methodName, request, "itemListParam      = " + itemListParam);
			}
			String filterType = request.getParameter("filter_type");
			Logger.logDebug(this, methodName, request, "filterType = " + filterType);
			
			// Driven by the presence of a request attribute, not a parameter. Any non-null value
			// turns hidden classes on.
			boolean includeHiddenClasses = request.getAttribute(INCLUDE_HIDDEN_CLASSES) != null;
			Logger.logDebug(this, methodName, request, "includeHiddenClasses = " + includeHiddenClasses);

			// A missing repositoryId only records an error, and processing continues. An empty but
			// non-null name still enters the try below.
			if ((serverName == null) || (serverName.trim().length() < 1))
			{
				mediator.addError("error.parm.null", "repositoryId");
			}

			try
			{
				if (serverName != null)
				{
					mediator.setServerDisplayName(serverName);
	
					Logger.logDebug(this, methodName, request, " connection = " + ceConnection);
	
					List _classes = new ArrayList();
					// Becomes true whenever the teamspace is found, even if it has no classes.
					// That case then yields an empty list rather than falling back to the whole
					// repository.
					boolean teamspaceMode = false;
	
					// See if search is targeted for a teamspace
					if (workspaceId != null && workspaceId.length() > 0)
					{

						P8TeamspaceService teamspaceService = new P8TeamspaceService(ceConnection, 
								connection.getDomain(), connection.getObjectStore(), connection, request);
									
						Logger.logDebug(this, methodName, request, "retrieving teamspace");

						Teamspace teamspace = teamspaceService.retrieveTeamspace(workspaceId, "classes",
								"instance", false);
						if (teamspace != null)
						{
							_classes = teamspace.getClasses();
							if ((_classes == null) || _classes.isEmpty())
							{
								teamspaceMode = true;
								// No classes found in the teamspace.
								Logger.logInfo(this, methodName, request, "No classes found in the teamspace.");
							}
							else
							{
								Logger.logDebug(this, methodName, request, "_classes: " + _classes.size());
								teamspaceMode = true;
								Logger.logDebug(this, methodName, request, "teamspace mode is true");
							}
						}
						else
						{
							// Teamspace not found
							Logger.logInfo(this, methodName, request, "teamspace not found!");
						}						
					}
	
					ObjectStore objectStore = connection.getObjectStore();
	
					Iterator classDescriptionIterator = null;
					// if no parent class name was passed, use the root class
					if (parentClassName == null)
					{
						// workspace support
						if (itemListParam == null || itemListParam.length() <= 0 || teamspaceMode == true)
						{
							// from workspace configuration
							if (teamspaceMode)
							{
								// no teamspace classes found
								if (_classes == null)
								{
									_classes = new ArrayList();
								}
	
								String sl[] = (String[]) _classes.toArray(new String[0]);
	
								Logger.logDebug(this, methodName, request, "_classes in workspace size = " + sl.length);
								// An empty teamspace list leaves the iterator null, so the loop
								// below is skipped and classCount stays 0. The "nothing found"
								// warning is also suppressed because teamspaceMode is true.
								if (sl.length > 0)
								{
									ClassDescriptionSet lst = getClassDefinitions(request, objectStore, sl);
									classDescriptionIterator = lst.iterator();
								}
							}
							else
							{ // no teamspace and no class list, use all class descriptions
								ClassDescriptionSet lst = objectStore.get_ClassDescriptions();
								classDescriptionIterator = lst.iterator();
							}
						}
						else
						{ // class list passed in the request, use it
							// Expects a JSON array of strings. For example, ["Document","Folder"]
							// gives a classList of length 2. A non-string element throws
							// ClassCastException, which the outer catch reports as a general
							// error.
							JSONArray array = JSONArray.parse(itemListParam);
	
							String classList[] = new String[array.size()];
							for (int i = 0; i < array.size(); i++)
							{
								classList[i] = (String) array.get(i);
							}
		
							ClassDescriptionSet lst = getClassDefinitions(request, objectStore, classList);
							classDescriptionIterator = lst.iterator();
						}
					}
					else
					{
						// Get the class definition for the parent class -- use
						// the name to get it
						try
						{
							// fetch subclasses using superclass definition in
							// order to verify we can read classes
							ClassDefinition parentClass = getSubClassDefinitions(objectStore, parentClassName);
							classDescriptionIterator = parentClass.get_ImmediateSubclassDefinitions().iterator();
							mediator.setParentClass(parentClass);
						}
						catch (Exception e)
						{
							// fall back to the class description and search
							// for its subclass definitions
							Logger.logDebug(this, methodName, request, "Failed to retrieve the class definition and its subclasses; fetching the class description and searching for its subclass definitions...");
							// The fallback sets the parent to a ClassDescription instead of a
							// ClassDefinition, so the mediator may receive either type.
							ClassDescription parentClassDescr = P8Util.getCachedCD(objectStore, parentClassName);
							classDescriptionIterator = findSubClassDefinitions(objectStore, parentClassDescr.get_Id().toString());
							mediator.setParentClass(parentClassDescr);
						}
					}
	
					int classCount = 0;
				    boolean includeWorkflowDefinitionClass = false;
			        boolean includeFormTemplateClass = false;
					// Both flags stay false when no repository config is found, which leaves out
					// WorkflowDefinition and FormTemplate below.
					RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request)
							.getRepositoryConfig(request);
					if (repositoryConfig != null)
					{
						includeWorkflowDefinitionClass = repositoryConfig.getIncludeWorkflowDefinition();
						includeFormTemplateClass = repositoryConfig.getIncludeFormTemplate();
					}
					while (classDescriptionIterator != null && classDescriptionIterator.hasNext())
					{
						Logger.logDebug(this, methodName, request, "classDescriptionIterator.hasNext() = " + classDescriptionIterator.hasNext());
						Object nextClass = classDescriptionIterator.next();
						Logger.logDebug(this, methodName, request, "class = " + classCount);
						// Recomputed on each pass, although it depends only on the request.
						boolean forSearch = FILTER_TYPE_SEARCH.equals(filterType); 
						if (nextClass instanceof ClassDescription)
						{
							ClassDescription classDescription = (ClassDescription) nextClass;
							String symbolicName = classDescription.get_SymbolicName();
							boolean includeStoredSearch = forSearch && P8Util.isSearchClass(symbolicName);
							boolean includeEntryTemplate = forSearch && P8Util.isEntryTemplateClass(symbolicName);
							
							// exclude hidden classes or non document/folder (unless 
							// its a search or entry template class)
							if ((includeStoredSearch || includeEntryTemplate) || 
								!((!includeHiddenClasses && classDescription.get_IsHidden()) ||
									(!classDescription.describedIsOfClass("Document") && !classDescription.describedIsOfClass("Folder"))))
							{
								Logger.logDebug(this, methodName, request, "classDescription.get_Id() = " + classDescription.get_Id());
								Logger.logDebug(this, methodName, request, "add class count = " + classCount);
								mediator.addClass(classDescription);
								classCount++;
							}
							else if (itemListParam != null && itemListParam.length() > 0 && teamspaceMode == false)
							{ 
								Logger.logDebug(this, methodName, request, "classDescription.get_Id() = " + classDescription.get_Id());
								Logger.logDebug(this, methodName, request, "add class count = " + classCount);
								mediator.addClass(classDescription);
								classCount++;
							}
						}
						else if (nextClass instanceof ClassDefinition)
						{
							ClassDefinition classDef = (ClassDefinition) nextClass;
							String symbolicName = classDef.get_SymbolicName();
							boolean includeWorkflowDefinition = includeWorkflowDefinitionClass && symbolicName.equals("WorkflowDefinition");
							boolean includeStoredSearch = forSearch && P8Util.isSearchClass(symbolicName);
							boolean includeEntryTemplate = forSearch && P8Util.isEntryTemplateClass(symbolicName);
							// exclude hidden classes (except workflow definition if included) 
							// unless includeHiddenClasses is set or this is a stored search or entry template
							if ((includeStoredSearch || includeEntryTemplate || includeWorkflowDefinition || includeHiddenClasses || !classDef.get_IsHidden()) && 
									// ensure that user has read permission
									canReadClass(classDef))						
							{
								// include Form Template classes only if need to
								if (symbolicName.equals("FormTemplate"))
								{
									if (includeFormTemplateClass)
				                    {
										Logger.logDebug(this, methodName, request, "classDef.get_Id() = " + classDef.get_Id());
										Logger.logDebug(this, methodName, request, "add class count = " + classCount);
										mediator.addClass(classDef);
										classCount++;                    	
				                    }									
								}
								else
								{
									Logger.logDebug(this, methodName, request, "classDef.get_Id() = " + classDef.get_Id());
									Logger.logDebug(this, methodName, request, "add class count = " + classCount);
									mediator.addClass(classDef);
									classCount++;
								}														
							}
						}
					}

					int classesToDisplay = classCount;

					// Only the displayed count is capped; every accepted class has already been
					// added. For example, 250 classes with a maximum of 200 report both numbers
					// and set the maximum to 200.
					if (classesToDisplay > getMaxFolders())
					{
						mediator.addMessage("folders.search.successful.maxItems", Integer.valueOf(classCount),
								Integer.valueOf(getMaxFolders()));
						classesToDisplay = getMaxFolders();
					}
					else
					{
						mediator.addMessage("folders.search.successful", Integer.valueOf(classCount));
					}

					// The empty warning is given only for a top-level listing outside a teamspace.
					// An empty subclass list or an empty teamspace stays silent.
					if (classCount == 0 && parentClassName == null && teamspaceMode == false)
					{
						mediator.addWarning("folders.search.nothingfound");
					}

					mediator.setMaxClasses(classesToDisplay);
					
				}
				else
				{
					mediator.addError("error.parm.null");
				}
			}
			catch (Exception e)
			{
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);

				// A failure while a parent class was requested is reported against that class
				// name. Any other failure carries the exception message.
				if (parentClassName != null)
				{
					mediator.addError("error.exception.openclass", parentClassName);
				}
				else
				{
					mediator.addError("error.exception.general", e.getMessage());
				}
			}
			finally
			{
				// Runs on success and on failure, so the client always gets the mediator's JSON
				// with any errors and messages added above.
				writeJSONMediator(request, response);
			}
		}

		Logger.logExit(this, methodName, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		// Always passes. The repositoryId check is made inside executeAction, where it only adds
		// an error.
		return true;
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		P8ClassesMediator mediator = new P8ClassesMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator;		
	}

	/**
	 * Log ffdc exception information
	 * 
	 * @param request
	 * @param response
	 * @param p
	 * @param methodName
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object p, String methodName)
	{
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
	}

	/**
	 * Fetches the definition by name with the shared filter, so the immediate subclass definitions
	 * arrive with it for the loop in executeAction.
	 */
	private ClassDefinition getSubClassDefinitions(ObjectStore objectStore, String className)
	{
		// fetch the class definition together with its immediate subclasses
		ClassDefinition parentClass = Factory.ClassDefinition.fetchInstance(objectStore, className, cSubClassesPropertyFilter);
		return parentClass;				
	}

	/**
	 * Builds a query of the form SELECT SymbolicName, Id, DisplayName, IsHidden, AllowsInstances,
	 * DescriptiveText FROM ClassDefinition WHERE SuperclassDefinition = Object('X'), inserting
	 * classId as given, and returns an iterator over the matching definitions.
	 */
	public static Iterator<ClassDefinition> findSubClassDefinitions(ObjectStore objectStore, String classId)
	{
		StringBuffer sql = new StringBuffer("SELECT "); //$NON-NLS-1$
		sql.append("SymbolicName").append(", "); //$NON-NLS-1$
		sql.append("Id").append(", "); //$NON-NLS-1$
		sql.append("DisplayName").append(", "); //$NON-NLS-1$
		sql.append("IsHidden").append(", "); //$NON-NLS-1$
		sql.append("AllowsInstances").append(", "); //$NON-NLS-1$
		sql.append("DescriptiveText");
		sql.append(" FROM ClassDefinition WHERE ").append("SuperclassDefinition").append(" = Object('").append(classId).append("')"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		SearchSQL search = new SearchSQL(sql.toString());
		SearchScope searchScope = new SearchScope(objectStore);
		IndependentObjectSet objects = searchScope.fetchObjects(search, 0, new PropertyFilter(), false);// no continuable
		// objects, we'll fetch
		// all of them
		return objects.iterator();
	}

	/**
	 * Used by both the teamspace path and the itemList path. It logs each requested name, then
	 * fetches searchable class descriptions for the whole array in one call, using the shared
	 * filter.
	 */
	public static ClassDescriptionSet getClassDefinitions(HttpServletRequest request, ObjectStore objectStore, String classList[])
	{
		String methodName = "getClassDefinitions";
		for (int i = 0; i < classList.length; i++)
		{
			Logger.logDebug(P8FindClassesAction.class, methodName, request, "classList      = " + classList[i]);
		}

		SearchScope search = new SearchScope(objectStore);
		String[] classNames = classList;
		ClassDescriptionSet classDescriptionSet = search.fetchSearchableClassDescriptions(classNames, cSubClassesPropertyFilter);
		return classDescriptionSet;
	}

	private boolean canReadClass(ClassDefinition classDef)
	{
		// check the read bit of the allowed access rights
		return (classDef.getAccessAllowed().intValue() & 1) == 1;
	}	

	/**
	 * Built once when the class loads and shared by every request. The first FilterElement
	 * argument is the recursion depth: 1 for the superclass and subclass references, and 2 for the
	 * scalar properties read from the classes they reach.
	 */
	private static PropertyFilter cSubClassesPropertyFilter = null;
	static
	{
		cSubClassesPropertyFilter = new PropertyFilter();
		cSubClassesPropertyFilter.addIncludeProperty(
				new FilterElement(Integer.valueOf(1), null, null, "SuperclassDefinition", null));
		cSubClassesPropertyFilter.addIncludeProperty(
				new FilterElement(Integer.valueOf(1), null, null, "ImmediateSubclassDescriptions", null));
		cSubClassesPropertyFilter.addIncludeProperty(
				new FilterElement(Integer.valueOf(1), null, null, "ImmediateSubclassDefinitions", null));
		cSubClassesPropertyFilter.addIncludeProperty(
				new FilterElement(Integer.valueOf(2), null, null, "SymbolicName", null));
		cSubClassesPropertyFilter.addIncludeProperty(
				new FilterElement(Integer.valueOf(2), null, null, "Id", null));
		cSubClassesPropertyFilter.addIncludeProperty(
				new FilterElement(Integer.valueOf(2), null, null, "DisplayName", null));
		cSubClassesPropertyFilter.addIncludeProperty(
				new FilterElement(Integer.valueOf(2), null, null, "IsHidden", null));
		cSubClassesPropertyFilter.addIncludeProperty(
				new FilterElement(Integer.valueOf(2), null, null, "AllowsInstances", null));
		cSubClassesPropertyFilter.addIncludeProperty(
				new FilterElement(Integer.valueOf(2), null, null, "DescriptiveText", null));
	}

	/**
	 * Name of the request attribute whose presence turns hidden classes on in executeAction.
	 */
	private static final String INCLUDE_HIDDEN_CLASSES = "includeHiddenClasses"; //$NON-NLS-1$

	/**
	 * The filter_type value that lets stored-search and entry-template classes through the
	 * filters.
	 */
	private static final String FILTER_TYPE_SEARCH = "search"; //$NON-NLS-1$

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 " 
			+ "(program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand "
			+ "for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights "
			+ "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation"; //$NON-NLS-1$
}
