package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Document;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.search.p8.P8CeSearchUtilProxy;
import com.ibm.ecm.search.p8.P8SearchDefinition;
import com.ibm.ecm.search.p8.P8SearchQuery;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.search.p8.P8SearchRunner;
import com.ibm.ecm.search.p8.P8SearchTemplate;
import com.ibm.ecm.search.p8.P8SearchTemplateDocument;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;

/**
 * Action to run a search based on a search document in a P8 repository.
 */
public class P8SearchAction extends P8BaseAction {
    /**
     * No request validation is performed by this action.
     *
     * @param request
     *            the request object
     * @param response
     *            the response object
     * @return always true
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {

        // Always succeeds because this action checks repositoryId and its search input inside
        // executeAction and reports those problems through the mediator.
        return true;
    }

    /**
     * Create a new search results mediator.
     * @param request the request object
     *
     * @return the new search results mediator
     */
    protected BaseMediator createMediator(HttpServletRequest request) {
        // Force initialization of the connection
        P8Connection connection = getConnection(request);

        // Create the search results mediator.
        P8SearchResultsMediator searchResultsMediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
        // The connection is fetched before the mediator is built so the mediator receives an
        // initialized connection.
        return searchResultsMediator;
    }

    /**
     * Write details of the almost certainly fatal condition which invoked this method to the log.
     * Gather the salient information details and log them at info level.
     * @param request Servlet Request
     * @param response Servlet Response
     * @param param Optional parameter (unused)
     * @param methodName The name of the calling method so it can be recorded in the log
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
        // Logs the identifying request parameters as received at info level, so a null means the
        // parameter was absent from the request.
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "serverName = " + serverName);

        String templateName = request.getParameter("template_name");
        Logger.logInfo(this, methodName, request, "templateName = " + templateName);

        String folderName = request.getParameter("class_name");
        Logger.logInfo(this, methodName, request, "folderName = " + folderName);

        String desktopName = request.getParameter("desktop");
        Logger.logInfo(this, methodName, request, "desktopName = " + desktopName);

        boolean andSearch = getBooleanRequestParameter(request, "andSearch", false);
        Logger.logInfo(this, methodName, request, "andSearch = " + andSearch);

    }

    /**
     * Run a search.
     *
     * @param request
     *            the request object
     * @param response
     *            the response object
     * @throws Exception
     *             if an error occurs outside the search handling
     */
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A countLimit of -1 means no count limit is passed to the search runner.
        final String METHODNAME = "executeAction";
        int countLimit = -1;
        boolean ifCE52OrAbove = false;
        Logger.logEntry(this, METHODNAME, request);

        String serverName = request.getParameter("repositoryId");
        // The counter is started before any validation and is stopped only at the end of the
        // method.
        MonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.SEARCH);
        counter.start();

        // Force initialization of configuration
        getConfigInfo(request);

        P8SearchResultsMediator mediator = (P8SearchResultsMediator)getMediator(request);

        P8Connection connection = getConnection(request);

        String templateName = request.getParameter("template_name");
        String vsId = request.getParameter("vsId");
        String desktopName = request.getParameter("desktop");
        String orderBy = request.getParameter("order_by"); // EX: Name or Creator
        String teamspaceId = request.getParameter("teamspaceId");

        boolean orderDescending = getBooleanRequestParameter(request, "order_descending", false); // EX: true

        Logger.logDebug(this, METHODNAME, request, "serverName = " + serverName);
        Logger.logDebug(this, METHODNAME, request, "templateName = " + templateName);
        Logger.logDebug(this, METHODNAME, request, "vsId = " + vsId);
        Logger.logDebug(this, METHODNAME, request, "desktopName = " + desktopName);

	    // A missing or whitespace-only repositoryId adds an error and runs no search.
	    if (serverName == null || serverName.trim().length() == 0) {
			mediator.addError("error.parm.null", "repositoryId");
			writeJSONMediator(request, response);
	    } else {
		P8SearchTemplate searchTemplate = null;

		try {
			RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
			// The doc location flag is set only when a repository configuration exists.
			if (repositoryConfig != null) {
			    
			    Logger.logDebug(this, METHODNAME, request, "showDocLocation = " + repositoryConfig.isShowDocLocation());
			    mediator.setShowDocLocation(repositoryConfig.isShowDocLocation());
	
			}
	
			JSONObject jsonObj = (JSONObject)getJSONRequest(request);
	
			if (Logger.isDebugLogged()) {
	                Logger.logDebug(this, METHODNAME, request, "jsonObj: " + jsonObj);
			}
			
	        // A request must carry either a template name or a non-empty JSON body of criteria;
	        // with neither, a general error is returned without searching.
	        if ((templateName == null || templateName.isEmpty()) && (jsonObj == null || jsonObj.isEmpty())) {
			    // must pass either a single template name or a set of
			    // criteria name/value pairs
			    Logger.logDebug(this, METHODNAME, request, "No criteria or search ID specified");
			    mediator.addError("error.exception.general");
			    writeJSONMediator(request, response);
			    Logger.logExit(this, METHODNAME, request);
			    counter.stop();
			    return;
			}
			
			ObjectStore objectStore = null;
			P8SearchDefinition.SearchInObjectStore searchInObjectStore = null;
			int pageSize = -1;
			SearchTemplateBase.ObjectType objType = null;
			P8SearchQuery searchQuery = null;
			SearchTemplateBase.ResultsDisplay resultsDisplay = null;
	
			P8SearchRunner searchRunner = null;
			
			// use user-defined content search
			// to run search
			if (jsonObj != null && jsonObj.get("query") != null) {
				searchQuery = new P8SearchQuery();
				searchQuery.fromJSON(jsonObj);
	
	            objectStore = connection.getObjectStore();

	            // determine the object type
	            ClassDescription classDesc = P8Util.getCachedCD(objectStore, searchQuery.getClassName());
	            // Only classes that are Folder or a subclass of it give folder results; every
	            // other class is treated as documents.
	            boolean isFolder = classDesc.describedIsOfClass("Folder");
	            objType = isFolder ? SearchTemplateBase.ObjectType.folder : SearchTemplateBase.ObjectType.document;
	            
	            resultsDisplay = searchQuery.getResultsDisplay();
	            
	            searchRunner = new P8SearchRunner(request, connection, searchQuery);
	            
				pageSize = searchQuery.getPageSize();
				
				// A sort property in the request takes priority. Without one, both the property
				// and the direction come from the query, and the request's order_descending value
				// is dropped.
				if (orderBy != null && !orderBy.isEmpty()) {
					// do nothing, the orderBy values from the request have priority
				} else {
					orderBy = searchQuery.getOrderByProperty();
					orderDescending = searchQuery.getOrderDescending();
				}
			} 
			else { // search based on user-defined template
				P8SearchTemplateDocument searchDocument = new P8SearchTemplateDocument(request, connection, templateName, vsId, teamspaceId);
				
				// The second argument is true only when a non-empty template name was sent.
				searchTemplate = (P8SearchTemplate) searchDocument.getSearchTemplate(jsonObj, (templateName != null && !templateName.isEmpty()));
				
				searchRunner = new P8SearchRunner(request, connection, searchTemplate, templateName, teamspaceId);
				
	            objType = searchTemplate.getObjectType();
				pageSize = searchTemplate.getPageSize();
				
				List<?> objectStoresList = searchTemplate.getObjectStores();
				
				// A template with no object stores searches the connection's default store, and
				// that store is recorded on the template.
				if (objectStoresList == null) {
	                objectStore = connection.getObjectStore();
	                searchInObjectStore = new P8SearchDefinition.SearchInObjectStore(objectStore.getObjectReference().getObjectIdentity(), objectStore.get_DisplayName());
	                searchTemplate.addObjectStore(searchInObjectStore);
				} else {
					// Only the first listed store is used to look up class descriptions later.
					searchInObjectStore = (P8SearchDefinition.SearchInObjectStore) searchTemplate.getObjectStores().get(0);
					objectStore = P8Util.getObjectStore(connection, searchInObjectStore.getId());
				}
	
				resultsDisplay = searchTemplate.getResultsDisplay();
					
				// If there is a user-defined result display and there is no user-obtained
				// sort by criteria, then set the search sort criteria (orderBy) and order
				// (orderDescending) as the user-defined sort by properties from the result display
				if (resultsDisplay != null) {
					// The result display's sort applies only when the request gave no sort. Its
					// ascending flag is inverted because the runner takes a descending flag.
					if (orderBy == null || orderBy.length() == 0) {
						orderBy = resultsDisplay.getSortByProperty();
	
						// we're trying to get the opposite of the sortAscending (EX: false => true)
						// resultsDisplay.getSortAscending() returns true or false, but 
						//	orderDescending is used in calls, so we compensate for the differences here
						orderDescending = !resultsDisplay.getSortAscending();
					}
				}
	
			}

			// A negative page size means neither the query nor the template set one, so the
			// action's default is used.
			if (pageSize < 0) {
			    pageSize = this.pageSize;
			}
			
			Logger.logDebug(this, METHODNAME, request, "pageSize: " + pageSize);

			mediator.setPageSize(pageSize);
						
			ObjectStore os = connection.getObjectStore();

			ifCE52OrAbove = P8Util.ifCE52OrAbove(os);
			// The version check uses the connection's default store, even when a template names
			// another store.
			if (ifCE52OrAbove) {
				//countLimit=-1 stands for not setting, while we can set it for 52 and above. 
				countLimit = Integer.MAX_VALUE;
			}
			// perform the search
			List<Object> hits = searchRunner.runSearch(orderBy, orderDescending, pageSize, repositoryConfig.getMaxResults(), repositoryConfig.getTimeoutInSeconds(), countLimit);
			
			// By default the hit count is reported with type "none".
			int totalCountInt = hits.size();
			String totalCountType = "none";
			
			Logger.logDebug(this, METHODNAME, request, "hits: " + totalCountInt);

			if (ifCE52OrAbove) {
					Integer totalCount = searchRunner.getTotalCount();
			
					Logger.logDebug(this, METHODNAME, request, "totalCount: " + totalCount);
			
					// Worked examples with pageSize 50 and 50 hits: totalCount 120 gives 120 with
					// type "total". totalCount -1000 means the server stopped counting at 1000;
					// with maxResults 500 it gives 500, and with maxResults 0 it gives 1000, both
					// with type "threshold". A null totalCount keeps 50 with type "threshold". A
					// totalCount from 0 to 50 keeps 50 with type "none".
					if (totalCountInt == pageSize) {
						if (totalCount != null) {
							if (totalCount > pageSize) {
								totalCountInt = totalCount;
								totalCountType = "total";
							} else if (totalCount < 0) {
								int maxResults = repositoryConfig.getMaxResults();
			
								Logger.logDebug(this, METHODNAME, request, "maxResults: " + maxResults);
			
								// total count exceeded threshold
								int serverMaxSettings = -totalCount;
			
								totalCountInt = maxResults > 0 && maxResults < serverMaxSettings ? maxResults : serverMaxSettings;
								totalCountType = "threshold";
							}
						} else {
							totalCountType = "threshold";
						}
					} else if (totalCountInt < pageSize) {
						totalCountType = "total";
					}
			}
	
			Logger.logDebug(this, METHODNAME, request, "totalCountInt: " + totalCountInt);
			Logger.logDebug(this, METHODNAME, request, "totalCountType: " + totalCountType);
	
			mediator.setTotalCount(totalCountInt);
			mediator.setTotalCountType(totalCountType);
	
			mediator.setContinuationData(searchRunner.getQueryContinuationData());
	
	
		// If there is no user-defined search template or there is but there is no user-defined
		//	result display, then fill in the columns with the RepositoryConfig values
		// If there is a user-defined search template and result display, then
		//	fill in the columns with the result display values
		if (searchTemplate == null || resultsDisplay != null) {
		    String[] cols = null;
		    String[] magCols = null;
		    if (resultsDisplay != null) {
		        cols = resultsDisplay.getColumns();
		    } else if (repositoryConfig != null) {
		        cols = repositoryConfig.getSearchDefaultColumns();
		    }
	
		    // Any type other than document gets the folder name property.
		    boolean isDoc = (objType == SearchTemplateBase.ObjectType.document) ? true : false;
	
		    String nameProperty = P8Util.getNameProperty(request, !isDoc);
	
		    // For documents, the repository's magazine columns take precedence over the result
		    // display's magazine columns.
		    if (isDoc) {           
		        if (repositoryConfig != null) {
		            magCols = repositoryConfig.getSearchMagazineDefaultColumns();
		        } else if (resultsDisplay != null) {
		            magCols = resultsDisplay.getMagazineColumns();
		        }
		    } else {
		        // use FOLDER_MAGAZINE_COLUMNS for folders
		        magCols = P8SearchTemplateDocument.FOLDER_MAGAZINE_COLUMNS;
		    }
	
		    // add search columns to magazine view
		    if (cols != null) {
		        // create linked list from existing magazine view columns
		        List<String> newMagCols = new LinkedList<String>();
		        if (magCols != null) {
		            newMagCols.addAll(Arrays.asList(magCols));
		        }
		        // add any search columns not already present
		        //  do not add the name property or Name ({NAME})
		        for (int i = 0; i < cols.length; i++) {
		            // The magazine columns keep their order and the search columns are appended
		            // after them, skipping duplicates, the name property and {NAME}. For example,
		            // magazine [A, B] and search [{NAME}, B, C] give [A, B, C].
		            if ( ! newMagCols.contains(cols[i]) && !cols[i].equals(nameProperty) && !cols[i].equals("{NAME}") ) {
		                newMagCols.add(cols[i]);
		            }
		        }
		        // replace with updated magazine view columns
		        magCols = newMagCols.toArray(new String[newMagCols.size()]);
		    }
	
		    mediator.setDisplayColumns(cols);
		    mediator.setMagazineDisplayColumns(magCols);
		    
		    // set name symbolic name into display parameters
		    mediator.setHonorNameProperty(resultsDisplay != null ? resultsDisplay.isHonorNameProperty() : false);
	
		    // The mediator's sort is set only when a sort property is known from the request,
		    // query or result display.
		    if (orderBy != null) {
		        // if name is not in columns, change order by property to magazine view name id
		        // do not do this for teamspace browse, which requires the actual name property, not {NAME}
		        // also do not do this for teamspace search templates, which specify {NAME} for the name property
		        if (searchTemplate == null && cols != null && orderBy.equals(nameProperty) 
		                && ArrayUtils.contains(cols, "{NAME}") 
		                && !ArrayUtils.contains(mediator.getDisplayColumns(), nameProperty)) {
		            orderBy = "{NAME}";
		        }
		        mediator.setSortByProperty(orderBy);
		        // Direction is encoded as -1 for descending and 1 for ascending.
		        mediator.setSortDirection(orderDescending ? -1 : 1);
		    }
	
		    // find class/subclasses in template
		    if (searchTemplate != null) {
		        // store the template's class descriptions
		        List<SearchTemplate.SearchClass> classes = searchTemplate.getClasses();
		        if (classes != null) {
		            for (SearchTemplate.SearchClass searchClass : classes) {
		            	mediator.addClassDescription(P8Util.getCachedCD(objectStore, searchClass.getName()));
		            }
		        }
		        mediator.setIncludeSubClasses(searchTemplate.isFirstClassSearchSubclasses());
		    } 
		    else {
		        // find unique classes in hits
		        Collection<ClassDescription> classDescriptions = findUniqueClassDescriptions(connection, hits);
		        mediator.setClassDescriptions(classDescriptions);
		    }
		} else {
		    // template without result display: use the unique classes in hits
		    Collection<ClassDescription> cds = findUniqueClassDescriptions(connection, hits);
		    mediator.setClassDescriptions(cds);
		}
	
			mediator.setSearchResultsBean(new P8SearchResultsBean(request, hits));
	
			// The singular message key is used only when exactly one hit is returned.
			mediator.addMessage(
					hits.size() == 1 ? "search.results.returnedOne"
							: "search.results.returned", Integer.valueOf(hits.size()));
			Logger.logDebug(this, METHODNAME, request, " after adding search results.");
		}
		// end of try block
		// catches of exceptions from Filenet code
		catch (EngineRuntimeException ere) {
			logFDC(request, response, null, METHODNAME);
	        Logger.logError(this, METHODNAME, request, ere);
	        ExceptionCode exceptionCode = ere.getExceptionCode();
	        
	        // An invalid content search is checked before the exception codes below.
	        if (P8CeSearchUtilProxy.isContentSearchInvalidException(ere)) {
				if (searchTemplate != null) {
					mediator.addError("search.exception.cbrInvalidSearch", searchTemplate.getDisplayName());								
				} else {
					mediator.addError("error.exception.general", exceptionCode.getErrorId());								
				}
			}
	        else if (exceptionCode == ExceptionCode.RETRIEVE_PROPERTY_NOT_DEFINED) {
	            mediator.addError("search.exception.propertyNotFound");
	        } 
	        else if (exceptionCode == ExceptionCode.E_OBJECT_NOT_FOUND) {
	            mediator.addError("error.exception.opensearchnotfound", templateName);
	        }
	        else if (P8CeSearchUtilProxy.isMaxLengthExceededException(ere)) {
	            mediator.addError("search.exception.maxLengthExceeded");
	        }
	        else if (exceptionCode == ExceptionCode.CBR_FULLTEXTROWLIMIT_EXCEEDED) {
	            mediator.addError("search.exception.cbrRowLimitExceeded", templateName);
	        }
	        else if (exceptionCode == ExceptionCode.E_TRANSACTION_TIMEOUT) {
	            mediator.addError("search.exception.searchTimedOut");
	        }
	        else {
	            mediator.addError("error.exception.general",  exceptionCode.getErrorId());
	        }
		}
		catch (RuntimeException uoe) {
			logFDC(request, response, null, METHODNAME);
		    String errorMsg = uoe.getMessage();
		    // Runtime exception messages starting with "search.exception." are used directly as
		    // message keys. The teamspace key gets the template's display name, or an empty string
		    // when no template was built.
		    if (errorMsg != null && errorMsg.equals("search.exception.unsupportedTeamspaceSearch")) {
		        Logger.logDebug(this, METHODNAME, request, "No teamspace ID to substitute macro");
		        mediator.addError("search.exception.unsupportedTeamspaceSearch", searchTemplate != null ? searchTemplate.getDisplayName() : "");
		    } else if (errorMsg != null && errorMsg.startsWith("search.exception.")) {
		        // add doc title to message
		        Document document = P8Util.getDocument(request, connection, templateName);
		        mediator.addError(errorMsg, document.get_Name());
		        Logger.logError(this, METHODNAME, request, uoe);
		    } else {
		        mediator.addError("error.exception.general", uoe);
		        Logger.logError(this, METHODNAME, request, uoe);
		    }
		}
		catch (Exception e) {
			logFDC(request, response, null, METHODNAME);
	        Logger.logError(this, METHODNAME, request, e);
	        mediator.addError("error.exception.general", e);
		}
		finally {
		    // The response is written whether the search succeeded or any catch handled the
		    // failure.
		    writeJSONMediator(request, response);
		}
	    }

		Logger.logExit(this, METHODNAME, request);
        // The counter is stopped after the response has been written.
        counter.stop();
		return;
    }

	/**
	 * The parsed body is cached in the "json_post" request attribute so the body is read and
	 * parsed only once. When the body is empty, null is stored, which under the Servlet API
	 * removes the attribute, so a later call reads the body again.
	 */
	public void readJSONRequest(HttpServletRequest request) throws IOException {
		JSONArtifact jsonArtifact = (JSONArtifact) request.getAttribute("json_post");
		if (jsonArtifact == null) {
			String json = readJSON(request);
			if (json != null) {
				jsonArtifact = JSON.parse(json);
			}
			request.setAttribute("json_post", jsonArtifact);
		}
	}

}
