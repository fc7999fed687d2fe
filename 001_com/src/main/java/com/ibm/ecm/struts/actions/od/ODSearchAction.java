package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODCriteriasMediator;
import com.ibm.ecm.mediator.od.ODSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.od.ODCriteriaBean;
import com.ibm.ecm.util.od.ODSearchResultsBean;
import com.ibm.ecm.util.od.ODUtil;
import com.ibm.edms.od.ODCriteria;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action which performs a search. The created mediator is of type
 * ODSearchResultsMediator
 * 
 *  
 */
public class ODSearchAction extends ODBaseAction {
	/**
	 * Keep false to stop the full JSON response from being logged at the end of executeAction.
	 */
	boolean debug = false;
	String repositoryId = "";

	// IBM Product Acknowledgement
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
			+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
			+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39)"
			+ " IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "
			+ "US Government Users Restricted Rights Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

	@Override
	public void executeAction(final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		// Stored in a field because the monitoring counters in runSearch read it.
		repositoryId = request.getParameter("repositoryId");
		MonitoringCounter counter = (MonitoringCounter) new PchUserMonitoringCounter(
				repositoryId, PCHCounters.SEARCH);

		counter.start();

		// get the session associated with this request
		request.getSession(true);
		getResources(request);
		ODServer server = null;
		ODFolder folder = null;
		// Placeholder lock so the finally block has something to lock on even when the connection
		// or folder step throws before the server is known.
		Object synchObject = new Object();
		ODSearchResultsMediator searchResultsMediator = (ODSearchResultsMediator) getMediator(request);
		String folderName, desktopName, orderBy;
		boolean orderDescending;
		RepositoryConfig repositoryConfig;

		// Get and log the parameters
		Logger.logDebug(this, methodName, request, "repositoryId = "
				+ repositoryId);

		folderName = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "folderName = " + folderName);

		desktopName = request.getParameter("desktop");
		Logger
				.logDebug(this, methodName, request, "desktopName = "
						+ desktopName);

		orderBy = request.getParameter("order_by");
		Logger.logDebug(this, methodName, request, "orderBy = " + orderBy);

		// Defaults to ascending when the parameter is absent.
		orderDescending = getBooleanRequestParameter(request, "order_descending", false);
		Logger
				.logDebug(this, methodName, request, "orderDescending = "
						+ orderDescending);

		// make sure we have a repositoryId
		if (repositoryId == null || repositoryId.trim().length() < 1) {
			searchResultsMediator.addError("error.parm.null", "repositoryId");
			writeJSONMediator(request, response);
		} else {
			// make sure we have a folder name (criteria)
			if (folderName == null || folderName.trim().length() < 1) {
				searchResultsMediator.addError("error.parm.null",
						"template_name");
				writeJSONMediator(request, response);
			} else {
				// get connection or an exception will have been thrown
				try
				{
					MonitoringCounter getODServerCounter = (MonitoringCounter) new PchUserMonitoringCounter(
							repositoryId, PCHCounters.SEARCH,
							"getODServerCounter");

					getODServerCounter.start();
					server = getConnection(request);

					getODServerCounter.stop();

					// Invoke open folder to get the folder template information
					Logger.logDebug(this, methodName, request,
							"Invoking Open Folder for " + folderName);

					MonitoringCounter openFolderCounter = (MonitoringCounter) new PchUserMonitoringCounter(
							repositoryId, PCHCounters.SEARCH,
							"openFolderCounter");

					openFolderCounter.start();

					// open folder
					folder = openFolder(request, server, folderName);
					openFolderCounter.stop();

					// Lock on the server when there is one, so searches sharing a connection run
					// one at a time. Without a server a fresh object is used and nothing is
					// shared.
					synchObject = server == null ? new Object() : server;
					repositoryConfig = GlobalConfigHelper
							.getConfigInterface(request).getRepositoryConfig(
									request);

					if (repositoryConfig != null) {
						// set the page size
						searchResultsMediator
								.setPageSize(200);
						searchResultsMediator
								.setShowDocLocation(repositoryConfig
										.isShowDocLocation());
						Logger.logDebug(this, methodName, request,
								"showDocLocation = "
										+ repositoryConfig.isShowDocLocation());
					}

					Logger
							.logDebug(this, methodName, request,
									"showDocLocation = "
											+ searchResultsMediator
													.getShowDocLocation());

					// Synchronize on the server for the search process
					synchronized (synchObject) {

						JSONObject jsonObj = (JSONObject) getJSONRequest(request);
						if (Logger.isDebugLogged()) {
							Logger.logDebug(this, methodName, request,
									"jsonObj: " + jsonObj);
						}

						this.runSearch(request, server, folder, jsonObj,
								searchResultsMediator, orderBy,
								orderDescending, repositoryConfig != null ? repositoryConfig
										.getMaxResults() : folder.getMaxHits());

					}
				} catch (ODException ode) {

					// log FDC information
					logFDC(request, response, null, methodName);

					Logger.logError(this, methodName, request, ode);

					// Translate the ampersand and the angle brackets from the
					// unsafe characters so that they could be rendered properly
					// in HTML as regular characters
					String cleansedFolderName = folderName.replaceAll("&",
							"&amp;").replaceAll("<", "&lt;").replaceAll(">",
							"&gt;");

					// Invalid key is tested by both Open Folder and
					// setSearchCriteria, so the errorId is tested
					if (ode.getErrorId() == 0x0868
							|| ode.getErrorId() == 0x0841) {
						searchResultsMediator.addError(
								"error.exception.opensearchnotfound",
								cleansedFolderName);

					} else {
						searchResultsMediator.addError(
								"error.exception.ondemand.invalidsearchcriteria",
								ode.getErrorMsg(), new Integer(ode
										.getErrorId() & 0xFFFF));

					}
				} catch (Exception e) {

					// log FDC information
					logFDC(request, response, null, methodName);

					Logger.logError(this, methodName, request, e);

					searchResultsMediator.addError("error.exception.general", e
							.getMessage());

				} finally {
					// synchronized on the server as protection
					synchronized (synchObject) {
						// The mediator is written before the folder is closed, under the same
						// lock, on success and on every caught error.
						writeJSONMediator(request, response);

						MonitoringCounter folderCloseCounter = (MonitoringCounter) new PchUserMonitoringCounter(
								repositoryId, PCHCounters.SEARCH,
								"folderCloseCounter");

						folderCloseCounter.start();

						// The folder is null when getting the connection or opening the folder
						// threw.
						if (folder != null) {
							folder.close();
						}
						folderCloseCounter.stop();
					}

				}
			}
		}

		if (debug) {
			Logger.logDebug(this, methodName, request, "JSON response: "
					+ searchResultsMediator.toJSONString());
		}

		counter.stop();
		Logger.logExit(this, methodName, request);
	}

	public void runSearch(final HttpServletRequest request,
			final ODServer server, final ODFolder folder, JSONObject searchTemplateJson,
			ODSearchResultsMediator searchResultsMediator, String orderBy,
			boolean orderDescending, int maxResults) throws Exception {

		String methodName = "runSearch";

		searchResultsMediator.setServer(server);
		searchResultsMediator.setFolder(folder);

		Logger.logDebug(this, methodName, request,
				"Finished invoking Open Folder");

		// get the search criteria passed as parameters
		ODSearchResultsBean searchResultsBean = null;

		// Get the AND search flag from the passed JSON object
		boolean andSearch = Boolean.parseBoolean(searchTemplateJson.get(
				"andSearch").toString());

		Logger
				.logDebug(this, methodName, request, "isPublicSearch = "
						+ andSearch);

		// convert JSON template to mediator
		ODCriteriasMediator reverseMediator = new ODCriteriasMediator(request,
				getResources(request), request.getLocale());
		ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface(
				request)
				.getApplicationConfig("navigator");
		// The language setting is passed on when the template JSON is converted into criteria
		// beans.
		String language = appConfig.getSettingsConfig().getODLanguage();
		MonitoringCounter reverseMediatorFromSearchTemplateJSONObjectCounter = (MonitoringCounter) new PchUserMonitoringCounter(
				repositoryId, PCHCounters.SEARCH,
				"reverseMediatorFromSearchTemplateJSONObjectCounter");

		reverseMediatorFromSearchTemplateJSONObjectCounter.start();
		reverseMediator.fromSearchTemplateJSONObject(searchTemplateJson,
				folder, language);

		reverseMediatorFromSearchTemplateJSONObjectCounter.stop();

		// Set each search criteria value in the folder.

		Enumeration enumWCCriteria;
		String strValue1 = null, strValue2 = null;
		ODCriteria tempODCriteria;
		ODCriteriaBean tempCriteria;
		String criteriaName;
		String values[];
		int iOperand = 0;
		// delimiter used to join the values of IN and NIN criteria
		char inOperatorDelimiter = ODCriteriasMediator
				.getInOperatorDelimiter(request);

		enumWCCriteria = reverseMediator.getCriterias();
		while (enumWCCriteria.hasMoreElements()) {
			// Reset for each criteria so values from the previous one are not reused.
			strValue1 = null;
			strValue2 = null;
			tempCriteria = (ODCriteriaBean) enumWCCriteria.nextElement();
			criteriaName = tempCriteria.getCriteriaName();
			MonitoringCounter folderGetCriteriaCounter = (MonitoringCounter) new PchUserMonitoringCounter(
					repositoryId, PCHCounters.SEARCH, "folderGetCriteriaCounter");

			folderGetCriteriaCounter.start();
			tempODCriteria = folder.getCriteria(criteriaName);
			folderGetCriteriaCounter.stop();

			// When the next criteria is found in the bean, but is not found in
			// this folder,
			// don't do anything with it.
			if (tempODCriteria == null) {
				// Criteria the folder does not define are skipped.
				continue;
			}
			values = tempCriteria.getValues();
			iOperand = tempCriteria.getOperator();
			if (values != null) {
				if (values.length > 0)
					strValue1 = values[0];
				if (values.length > 1)
					strValue2 = values[1];
			}

			String criteriaFormat = tempODCriteria.getDefaultFmt();
			ODUtil.getCriteriaType(tempODCriteria,
					criteriaFormat);
			// For the LIKE and NOT LIKE operators, substitute '%' for '*'
			// and '_' for '?' in strValue1
			if (iOperand == 256 || iOperand == 512) {
				if (strValue1 != null
						&& (strValue1.indexOf('*') > -1 || strValue1
								.indexOf('?') > -1)) {
					// Example: "AB*?" becomes "AB%_". Only the first value is translated.
					strValue1 = strValue1.replace('*', '%');
					strValue1 = strValue1.replace('?', '_');
				}
			}
			// For the IN and NIN operators, join all non-null values into
			// strValue1, separated by the IN operator delimiter.
			if (iOperand == 64 || iOperand == 128) {
				// Example: values {"A", null, "C"} with delimiter ',' give "A,C". With no non-null
				// values the result is "" rather than null, so the operator below is still set.
				strValue1 = "";
				if (values != null) {
					for (int i = 0; i < values.length; i++) {
						if (values[i] != null) {
							// If the strValue1 is not empty, append the
							// delimiter character to the string value.
							if (!strValue1.isEmpty()) {
								strValue1 = strValue1 + inOperatorDelimiter;
							}
							strValue1 = strValue1 + values[i];
						}
					}
				}
			}

			// A criteria with no first value keeps the folder's value and operator unchanged.
			if (strValue1 != null) {
				// for range criteria (operators 1024 and 2048), we invoke
				// tempODCriteria.setSearchValues(strValue1, strValue2)
				if (iOperand == 1024 || iOperand == 2048) {
					// A fixed default value is never overwritten, but the operator below is still
					// applied.
					if (!tempODCriteria.isDefaultValueFixed()) {
						tempODCriteria.setSearchValues(strValue1, strValue2);
					}
					Logger.logDebug(this, methodName, request,
							" setSearchValues  -->  " + strValue1 + ", "
									+ strValue2);

				} else {
					if (!tempODCriteria.isDefaultValueFixed()) {
						tempODCriteria.setSearchValue(strValue1);
					}
					Logger.logDebug(this, methodName, request,
							" setSearchValue  -->  " + strValue1);
				}

				// Set the operator before changing the sort order
				tempODCriteria.setOperator(iOperand);
				Logger.logDebug(this, methodName, request,
						" setOperand -->  " + iOperand);

			}
		}

		// set AND/OR mode for search
		MonitoringCounter folderSetOrSearchCriteriaCounter = (MonitoringCounter) new PchUserMonitoringCounter(
				repositoryId, PCHCounters.SEARCH,
				"folderSetOrSearchCriteriaCounter");

		folderSetOrSearchCriteriaCounter.start();
		folder.setOrSearchCriteria(!andSearch);
		folderSetOrSearchCriteriaCounter.stop();

		// if no sort parameter was in the request, use the template's sort
		// settings
		if (orderBy == null)
		{
			JSONObject display = (JSONObject) searchTemplateJson
					.get("resultsDisplay");
			if (display != null)
			{
				orderBy = (String) display.get("sortBy");
				Boolean orderDescendingJson = (Boolean) display
						.get("sortAsc");
				// The template stores ascending, so it is inverted. A missing flag means
				// ascending.
				orderDescending = orderDescendingJson == null ? false
						: (!orderDescendingJson.booleanValue());
			}
		}

		// With "!Name" the first criteria in the folder's order becomes the sort key.
		boolean orderByName = orderBy != null && orderBy.equals("!Name");

		boolean orderBySet = false;
		// Sorting is rewritten only for "!Name" or a name the folder knows. Any other orderBy
		// leaves the template's sort settings untouched.
		boolean overwriteSort = orderBy != null
				&& (orderByName || folder
						.getCriteria(orderBy) != null);
		if (overwriteSort)
		{
			Enumeration<ODCriteria> odCriteria;
			MonitoringCounter folderGetCriteriaCounter2 = (MonitoringCounter) new PchUserMonitoringCounter(
					repositoryId, PCHCounters.SEARCH,
					"folderGetCriteriaCounter2");

			folderGetCriteriaCounter2.start();
			odCriteria = folder.getCriteria();
			folderGetCriteriaCounter2.stop();
			MonitoringCounter odCriteriaOperationsCounter = (MonitoringCounter) new PchUserMonitoringCounter(
					repositoryId, PCHCounters.SEARCH,
					"odCriteriaOperationsCounter");

			odCriteriaOperationsCounter.start();

			while (odCriteria.hasMoreElements())
			{
				ODCriteria odc = odCriteria
						.nextElement();
				criteriaName = odc.getName();
				// At most one criteria gets sort order 1; every other one is reset to 0.
				if (orderBySet || !(orderByName || criteriaName
						.equals(orderBy)))
				{
					// we only want sort one of the criteria
					odc.setSortOrder(0);
				} else
				{
					// sort by this
					odc.setSortOrder(1);
					odc.setAscending(!orderDescending);
					orderBySet = true;
				}
			}
			odCriteriaOperationsCounter.stop();
		}

		// Sort the search results in memory unless the folder sorts on the
		// server.
		MonitoringCounter folderSortLocationCounter = (MonitoringCounter) new PchUserMonitoringCounter(
				repositoryId, PCHCounters.SEARCH, "folderSortLocationCounter");

		folderSortLocationCounter.start();
		// A server-side sort ('S') is kept; any other location becomes in-memory ('M').
		if (folder.getSortLocation() != 'S') {
			folder.setSortLocation('M');
		}
		folderSortLocationCounter.stop();

		// Set the hits per page
		MonitoringCounter folderMaxHitsCounter = (MonitoringCounter) new PchUserMonitoringCounter(
				repositoryId, PCHCounters.SEARCH, "folderMaxHitsCounter");

		folderMaxHitsCounter.start();
		// Read before setMaxHits so this holds the folder's own configured limit.
		int maxHitsFromODConfigNFolder = folder.getMaxHits();
		int realMaxHits = 5000;
		
		// maxResults 0 means no limit, passed on as -1.
		if (maxResults == 0) {
			// no max specified so set to unlimited
			folder.setMaxHits(-1);
		} else {
			folder.setMaxHits(maxResults);
		}
		// Read back after setting, because the folder may hold a different value than the one
		// requested.
		int maxHitsFromSetMaxHitsAPI = folder.getMaxHits();

		folderMaxHitsCounter.stop();

		// Execute the search
		Logger.logDebug(this, methodName, request, "Invoking folder search");
		MonitoringCounter folderSearchCounter = (MonitoringCounter) new PchUserMonitoringCounter(
				repositoryId, PCHCounters.SEARCH, "folderSearchCounter");
		folderSearchCounter.start();
		Vector hitlist = folder.search();
		folderSearchCounter.stop();

		Logger.logDebug(this, methodName, request,
				"Finished Invoking folder search");

		Logger.logDebug(this, methodName, request, " search message -->  "
				+ folder.getSearchMessage());

		// Set the search results from the HitList in a SearchResult Bean
		searchResultsBean = new ODSearchResultsBean(request, (Vector) hitlist
				.clone()); // Clone the vector so that ODFolder can be closed

		Logger.logDebug(this, methodName, request, " number of hits found -->  "
				+ "[OD Vector = " + hitlist.size() + "] "
				+ "[SearchResults Bean = " + searchResultsBean.size() + "]");

		MonitoringCounter setSearchInfoForAutofindCounter = (MonitoringCounter) new PchUserMonitoringCounter(
				repositoryId, PCHCounters.SEARCH, "folderSearch");

		setSearchInfoForAutofindCounter.start();

		if (Util.isVersionOrLater(getODWEKVersion(), "9.5.0.0", ".")) {
			Logger
					.logDebug(this, methodName, request,
							"Invoking folder setSearchInfoForAutofind method to get the AutoFindString");
			String[] autoFindInfo = folder.setSearchInfoForAutofind();
			// A null result leaves the mediator's autofind info unchanged.
			if (autoFindInfo != null) {
				searchResultsMediator.setAutoFindInfo(autoFindInfo);
			}
		} else {
			Logger.logDebug(this, methodName, request,
					"AutoFind are not supported for odwek " + getODWEKVersion());
		}
		setSearchInfoForAutofindCounter.stop();

		// store the data:

		searchResultsMediator.setFolder(folder);
		searchResultsMediator.setSearchMessage(folder.getSearchMessage());
		searchResultsMediator.setSearchResultsBean(searchResultsBean);

		// The folder name is used as the description shown with the results.
		String folderDescription = folder.getName();
		searchResultsMediator.setFolderDescription(folderDescription);

		Logger.logDebug(this, methodName, request,
				" after adding search results to session.");

		// Determine the effective hit limit from the folder's configured max
		// hits and the max hits set for the query.
		if (maxHitsFromODConfigNFolder == 200) {
			if (hitlist.size() == 200) {
				realMaxHits = 200;
			} else {
				realMaxHits = maxHitsFromSetMaxHitsAPI;
			}
		} else {
			// One or both might have -1 (unlimited)
			if (maxHitsFromSetMaxHitsAPI == -1) {
				// config will control all
				realMaxHits = maxHitsFromODConfigNFolder;
			} else {
				if (maxHitsFromODConfigNFolder < maxHitsFromSetMaxHitsAPI
						&& maxHitsFromODConfigNFolder != -1) {
					realMaxHits = maxHitsFromODConfigNFolder;
				} else {
					realMaxHits = maxHitsFromSetMaxHitsAPI;
				}
			}
		}

		// -1 means unlimited, so it never produces the limit message. Example: a limit of 500 with
		// 500 hits reports that only part of the results was returned.
		if (hitlist.size() >= realMaxHits && realMaxHits != -1) {
			// message to the user that some of the result were returned
			searchResultsMediator
					.addMessage("search.results.returned.limit", Integer.valueOf(
							realMaxHits));

		} else {
			// we have a real msg - all the results were returned
			searchResultsMediator.addMessage("search.results.returned",
					Integer.valueOf(searchResultsBean.size()));
		}

	}

	/**
	 * Validates the form
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// Always accepts. executeAction adds its own errors for a missing repositoryId or
		// template_name.
		return true;
	}

	/**
	 * Creates a new mediator of type ODSearchResultsMediator
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		ODSearchResultsMediator searchResultsMediator = new ODSearchResultsMediator(
				request, getResources(request), request.getLocale());
		// Stored under "mediator" so later steps of the same request can find it.
		request.setAttribute("mediator", searchResultsMediator);
		return searchResultsMediator;
	}

	@Override
	protected void logFDC(final HttpServletRequest request,
			final HttpServletResponse response, Object param,
			final String methodName) {
		// Place holders for the parameters
		String repositoryId;
		String folderName;
		String desktopName;
		String jsonCriteria;

		repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "repositoryId = "
				+ repositoryId);

		folderName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request,
				"folderName = " + folderName);

		desktopName = request.getParameter("desktop");
		Logger.logInfo(this, methodName, request, "desktopName = "
				+ desktopName);

		// Logs the raw criteria parameter as posted.
		jsonCriteria = request.getParameter("criterias");
		Logger.logInfo(this, methodName, request, "jsonCriteria = "
				+ jsonCriteria);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void readJSONRequest(HttpServletRequest request) throws IOException
	{
		// Parse the posted JSON once and cache it in the request
		JSONArtifact jsonArtifact = (JSONArtifact) request.getAttribute("json_post");
		// The posted body is parsed only when no parsed value is cached yet. Storing null removes
		// the attribute, so an empty body is read again on the next call.
		if (jsonArtifact == null)
		{
			String json = readJSON(request);
			if (json != null)
			{
				jsonArtifact = JSON.parse(json);
			}
			request.setAttribute("json_post", jsonArtifact);
		}
	}

}
