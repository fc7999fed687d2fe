package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODCriteriasMediator;
import com.ibm.ecm.mediator.od.ODSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.od.ODCriteriaBean;
import com.ibm.ecm.util.od.ODSearchResultsBean;
import com.ibm.edms.od.ODCriteria;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ODEditAttributesAction
 * 
 * Action for updating OnDemand document attributes.
 * 
 * 
 */
public class ODEditAttributesAction extends ODBaseAction {

	/**
	 * Reads the JSON request and sets an attribute containing the parsed JSON
	 * 
	 * @param request
	 *            The request.
	 * @exception IOException
	 *                If an error occurs reading JSON.
	 */
	public void readJSONRequest(HttpServletRequest request)
			throws IOException {
		// Wrap the posted criteria array in a single object under "criterias"
		JSONArray jsonArray = new JSONArray();
		// The posted criteria array is wrapped as [{"criterias": [...]}] and stored as the
		// "json_post" request attribute.
		JSONObject jsonItem = new JSONObject();
		jsonArray.add(jsonItem);
		String strJsonFormData = readJSON(request);
		JSONArray datajsonArray = JSONArray.parse(strJsonFormData);
		jsonItem.put("criterias", datajsonArray);
		request.setAttribute("json_post", jsonArray);
	}

	/**
	 * Execute the action.
	 * 
	 * @param request
	 *            The request.
	 * @param response
	 *            The response.
	 * @exception Exception
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws java.lang.Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		String repositoryId = request.getParameter("repositoryId");
		MonitoringCounter counter = new PchUserMonitoringCounter(repositoryId, PCHCounters.MODIFY_PROPERTIES);
		counter.start();
		// UTF-8 is used only when the client declared no charset, and it must be set before
		// readJSON reads the body below.
		if(request.getCharacterEncoding() == null) request.setCharacterEncoding("UTF-8");
		ODServer server = null;
		ODFolder folder = null;
		Object synchObject = new Object();
		ODSearchResultsMediator searchResultsMediator = (ODSearchResultsMediator) getMediator(request);
		Logger.logDebug(this, methodName, request, "repositoryId = "
				+ repositoryId);
		String folderName = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "folderName = " + folderName);
		String origDocId = request.getParameter("docid");
		String newDocId = origDocId;
		Logger.logDebug(this, methodName, request, "folderName = " + folderName);
		String desktopName = request.getParameter("desktop");
		Logger.logDebug(this, methodName, request, "desktopName = "
				+ desktopName);
		String jsonCriteria = readJSON(request);
		Logger.logDebug(this, methodName, request, "jsonCriteria = "
				+ jsonCriteria);

		// These checks only record errors; processing still goes on whenever repositoryId is
		// non-null, even if it is blank.
		if (repositoryId == null || repositoryId.trim().length() < 1) {
			searchResultsMediator.addError("error.parm.null", "repositoryId");
		}
		if (folderName == null || folderName.trim().length() < 1) {
			searchResultsMediator.addError("error.parm.null", "template_name");
		}

		try {
			if (repositoryId != null) {
				server = getConnection(request);
				// Locking on the server object serializes work on one shared connection; with no
				// server, a fresh private object means no actual locking.
				synchObject = (server == null) ? new Object() : server;

				ConfigInterface configInterface = GlobalConfigHelper
						.getConfigInterface(request);
				RepositoryConfig repositoryConfig = configInterface.getRepositoryConfig(request);
				if (repositoryConfig != null) {
					searchResultsMediator.setPageSize(200);
					searchResultsMediator.setShowDocLocation(repositoryConfig.isShowDocLocation());
					Logger.logDebug(this, methodName, request,
								"showDocLocation = "
										+ repositoryConfig.isShowDocLocation());
				}

				synchronized (synchObject) {
					Logger.logInfo(this, methodName, request,
							"Invoking Open Folder for " + folderName);
					folder = openFolder(request, server, folderName);
					// The hit is rebuilt from the posted docid so that its current values can be
					// compared against the new ones before updating.
					ODHit hit = folder.recreateHit(origDocId);

					// Hashtable rejects null keys and values, so the null check before put below
					// also keeps put from throwing.
					Hashtable newValues = new Hashtable(0);

					// we will be using the search results mediator, to execute
					// results of the update.
					searchResultsMediator.setFolder(folder);

					// Wrap the posted criteria array together with the folder name
					JSONArray jsonArrayCriterias = JSONArray.parse(jsonCriteria);
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("criterias", jsonArrayCriterias);
					jsonObject.put("template_name", folderName);

					// We'll use the reverse mediators code to pull out the
					// criterias
					ODCriteriasMediator reverseMediator = new ODCriteriasMediator(
							request, getResources(request), request
									.getLocale());
					// The language is passed to fromJSONObject so the criteria are read back from
					// the JSON for this folder.
					ApplicationConfig appConfig = configInterface.getApplicationConfig("navigator");

					String language = appConfig.getSettingsConfig()
							.getODLanguage();
					reverseMediator.fromJSONObject(jsonObject, folder, language);

					// Now we have a nice vector of all the criterias that were
					// passed in
					// through the JSON. Next, we'll do the ODHit and set the
					// new information
					Enumeration enumWCCriteria = reverseMediator.getCriterias();

					String strValue1 = null;
					while (enumWCCriteria.hasMoreElements()) {
						// this is the new criteria
						ODCriteriaBean tempCriteria = (ODCriteriaBean) enumWCCriteria
								.nextElement();
						String criteriaName = tempCriteria.getCriteriaName();
						// this is the OD criteria
						ODCriteria tempODCriteria = folder
								.getCriteria(criteriaName);

						// what if they're trying to set values for criteria
						// that don't exist on the folder?
						if ((tempODCriteria == null)
								|| (tempCriteria.getValues() == null)
								|| (tempCriteria.getValues()[0] == null))
							continue;

						strValue1 = tempCriteria.getValues()[0];

						if (strValue1 != null) {
							// For these four field qualifiers, a value is only rewritten when the
							// display and default formats differ.
							if ((tempODCriteria.getFieldQualifier() == 'D')
									|| (tempODCriteria.getFieldQualifier() == 'T')
									|| (tempODCriteria.getFieldQualifier() == 'C')
									|| (tempODCriteria.getFieldQualifier() == 'Z')) {
								if (!tempODCriteria.getDisplayFmt().equals(
										tempODCriteria.getDefaultFmt())) {
									SimpleDateFormat displayDateFormat = getDateFormat(tempODCriteria
											.getDisplayFmt());
									SimpleDateFormat defaultDateFormat = getDateFormat(tempODCriteria
											.getDefaultFmt());
									Logger.logDebug(this, methodName, request,
											new StringBuffer(criteriaName)
													.append(
															" displayDateFormat -->  '")
													.append(strValue1).append(
															"' ['").append(
															tempODCriteria
																	.getDisplayFmt())
													.append("'] => ['").append(
															getDateFormat(
																	tempODCriteria
																			.getDisplayFmt())
																	.toPattern())
													.append("']").toString());

									// The value is read in the default format and rewritten in the
									// display format, because the change test below compares it
									// with the hit's display value.
									Date defaultDate = defaultDateFormat
											.parse(strValue1, new ParsePosition(
													0));
									if (defaultDate != null)
										strValue1 = displayDateFormat
												.format(defaultDate);

									Logger.logDebug(this, methodName, request,
											new StringBuffer(criteriaName)
													.append(
															" defaultDateFormat -->  '")
													.append(strValue1).append(
															"' ['").append(
															tempODCriteria
																	.getDefaultFmt())
													.append("'] => ['").append(
															getDateFormat(
																	tempODCriteria
																			.getDefaultFmt())
																	.toPattern())
													.append("']").toString());

								} // END if (!tempODCriteria.getDisplayFmt().equals(tempODCriteria.getDefaultFmt())))
							} // END if ( ( tempODCriteria.getFieldQualifier() == 'D' ) || (tempODCriteria.getFieldQualifier() == 'T') || (tempODCriteria.getFieldQualifier() == 'C') || (tempODCriteria.getFieldQualifier() == 'Z') )

							/**
							 * For fixed-value criteria, the entered value is
							 * mapped through the application group's lookup
							 * table when one exists.
							 */
							if (tempODCriteria.getType() == 'C') {
								Logger.logDebug(this, methodName, request,
										criteriaName + " found fixed values type -->  "
												+ tempODCriteria.getName()
												+ " [value=" + strValue1 + "]");
								// Get ApplicationGroup, which might not be the
								// same as the folder.
								String hitAGName = hit.getApplGrpName();
								Hashtable lookupTable = tempODCriteria
										.getDBFixedValuesMapping(hitAGName);
								// When a table exists and the entered value has no entry,
								// strValue1 becomes null, and the criterion is then dropped by the
								// null check below.
								if (lookupTable != null) {
									strValue1 = (String) lookupTable
											.get(strValue1);
									Logger.logDebug(this, methodName, request,
											criteriaName + " new value from lookup -->  "
													+ tempODCriteria.getName()
													+ " [value=" + strValue1
													+ "]");
								}
							}

							// Only values that differ from the hit's current display value, or
							// that have no current value, are queued, so unchanged fields are
							// never sent.
							if ((strValue1 != null)
									&& ((hit.getDisplayValue(criteriaName) == null) || (!hit
											.getDisplayValue(criteriaName)
											.equals(strValue1))))
							// add new value into the new values hashtable
							{
								newValues.put(criteriaName, strValue1);
								Logger.logDebug(this, methodName, request,
										criteriaName + " newValue -->  "
												+ strValue1);
							}
						}
					}

					// This inner catch handles update failures while still inside the lock; the
					// outer catch handles connect, open and parse failures.
					try {
						// before we export from the hashtable, we should make
						// sure values have changed.
						if (newValues.isEmpty())
							searchResultsMediator
									.addMessage("properties.edit.nochange");
						else {
							// we are ready to update the values with the hit.
							hit.updateValuesForHit(newValues);
							// The update can give the document a new id, so the hit is rebuilt
							// from that id rather than from the posted docid.
							newDocId = hit.getDocId();
							hit = folder.recreateHit(newDocId);

							// build the search results for the updated hit
							Vector vectorHits = new Vector(1);
							vectorHits.add(hit);
							ODSearchResultsBean searchResultsBean = new ODSearchResultsBean(
									request, (Vector) vectorHits.clone());

							Logger.logDebug(this, methodName, request,
									" number of hits found -->  [OD Vector = "
											+ vectorHits.size()
											+ "] [SearchResults Bean = "
											+ searchResultsBean.size() + "]");

							// fill in the information in the search results
							// mediator
							searchResultsMediator.setSearchMessage(folder
									.getSearchMessage());
							searchResultsMediator
									.setSearchResultsBean(searchResultsBean);
							HashMap updatedDocIds = new HashMap(1);
							// The map is keyed by the new id, with the posted id as its value; the
							// two are equal when the id did not change.
							updatedDocIds.put(newDocId, origDocId);
							searchResultsMediator
									.setUpdatedDocIds(updatedDocIds);

							searchResultsMediator
									.addMessage("properties.edit.successful");
						}
						Logger.logDebug(this, methodName, request,
								" after filling in the mediator.");

					} catch (ODException ode) {
						logFDC(request, response, null, methodName);
						Logger.logError(this, methodName, request, ode);
						searchResultsMediator.addError(
								"error.exception.ondemand", ode.getErrorMsg(),
								new Integer(ode.getErrorId() & 0xFFFF));
					} catch (Exception e) {
						logFDC(request, response, null, methodName);
						Logger.logError(this, methodName, request, e);
						searchResultsMediator.addError(
								"error.exception.general", e.getMessage());
					}// End Catch Block
				}// End Sync Block
			} else
				searchResultsMediator.addError("error.parm.null", "repositoryId");
		} catch (ODException ode) {
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, ode);
			searchResultsMediator.addError("error.exception.ondemand",
					ode.getErrorMsg(), new Integer(ode.getErrorId() & 0xFFFF));
		} catch (Exception e) {
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			searchResultsMediator.addError("error.exception.general", e
					.getMessage());
		} finally {
			// This takes the same lock as the update. The response is written and the folder
			// closed on every path; folder stays null if openFolder failed.
			synchronized (synchObject) {
				writeJSONMediator(request, response);
				if (folder != null)
					folder.close();
			}
		}

		counter.stop();
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Performs no additional validation; always returns true.
	 * 
	 * @param request
	 *            The request.
	 * @param response
	 *            The response.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}

	/**
	 * Creates a search results mediator instance.
	 * 
	 * @param request
	 *            The request.
	 * @return
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {

		ODSearchResultsMediator searchResultsMediator = new ODSearchResultsMediator(
				request, getResources(request), request.getLocale());
		request.setAttribute("mediator", searchResultsMediator);

		return searchResultsMediator;
	}

	/**
	 * Returns a SimpleDateFormat formated with the specified OD date format.
	 * 
	 * @param strDateFormat
	 *            The date format.
	 * @return A SimpleDateFormat.
	 */
	protected SimpleDateFormat getDateFormat(String strDateFormat) {
		// This converts OnDemand % codes to SimpleDateFormat letters. For example, "%m/%d/%Y"
		// becomes "MM/dd/yyyy" and "%T" becomes "HH:mm:ss". Replacements are case-sensitive and
		// leave no '%', so the order does not matter.
		strDateFormat = strDateFormat.replaceAll("%M", "mm");
		strDateFormat = strDateFormat.replaceAll("%H", "HH");
		strDateFormat = strDateFormat.replaceAll("%T", "HH:mm:ss");
		strDateFormat = strDateFormat.replaceAll("%x", "MMddyy");

		strDateFormat = strDateFormat.replaceAll("%m", "MM");
		strDateFormat = strDateFormat.replaceAll("%f", "M");
		strDateFormat = strDateFormat.replaceAll("%d", "dd");
		strDateFormat = strDateFormat.replaceAll("%e", "d");
		strDateFormat = strDateFormat.replaceAll("%j", "D");

		strDateFormat = strDateFormat.replaceAll("%y", "yy");
		strDateFormat = strDateFormat.replaceAll("%Y", "yyyy");

		strDateFormat = strDateFormat.replaceAll("%b", "MMM");
		// Five or more M letters make SimpleDateFormat use the full month name. A % code not
		// listed here keeps its letter, which SimpleDateFormat reads as a field or rejects with
		// IllegalArgumentException.
		strDateFormat = strDateFormat.replaceAll("%B", "MMMMM");
		return new SimpleDateFormat(strDateFormat);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.od.ODBaseAction#logFDC(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, java.lang.Object,
	 *      java.lang.String)
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "repositoryId = "
				+ repositoryId);
		String folderName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "folderName = " + folderName);
		String origDocId = request.getParameter("docid");
		String newDocId = origDocId;
		Logger.logInfo(this, methodName, request, "folderName = " + folderName);
		String desktopName = request.getParameter("desktop");
		Logger.logInfo(this, methodName, request, "desktopName = "
				+ desktopName);
		String jsonCriteria = request.getParameter("criterias");
		Logger.logInfo(this, methodName, request, "jsonCriteria = "
				+ jsonCriteria);
	}
}
