/*
 * Handles a request for the foreign key definitions of a Content Manager item type and returns
 * them as JSON through a CMForeignKeyMediator. executeAction reads the request parameters and
 * copies them onto the mediator. While holding the datastore's lock it looks up the item type
 * definition, hands its foreign keys to the mediator and writes the mediator to the response.
 * Failures inside that block become mediator errors rather than exceptions. logFDC re-logs the raw
 * parameters when such a failure occurs.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMForeignKeyMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKForeignKeyDefICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CMGetForeignKeyValuesAction extends CMBaseAction {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

	private WCDateFormat wcDateFormats = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#executeAction(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm,
	 *      javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Delegates with null mapping and form; the four-argument version reads neither, and the
		// returned forward is discarded.
		executeAction(null, null, request, response);
	}

	/**
	 * Returns a null forward because the result is written directly to the response as JSON, so
	 * Struts has nothing to forward to.
	 */
	public ActionForward executeAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		ActionErrors errors = new ActionErrors();
		ActionForward actionForward = null;

		getResources(request);

		// get mediator
		CMForeignKeyMediator foreignKeyMediator = (CMForeignKeyMediator) getMediator(request);

		// parameters are passed in the HTTP request

		/* required parameter - name of repository */
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);

		/* required parameter - name of item type, only the first comma separated entry is used */
		String itemTypeName = request.getParameter("template_name");
		// Only the first comma-separated entry is kept, so "Invoice,Claim" becomes "Invoice" and
		// ",Claim" becomes "". The parameter must be present, since split is called on it
		// directly.
		itemTypeName = itemTypeName.split(",")[0];
		Logger.logDebug(this, methodName, request, "itemTypeName = " + itemTypeName);

		/* search text */
		String criteriaName = request.getParameter("criteria_name");
		Logger.logDebug(this, methodName, request, "criteriaName = " + criteriaName);

		/* criteria names */
		String[] jsonCriteriaNames = request.getParameterValues("criteria_names");
		// Arrays.toString prints "null" when the parameter is absent, so missing criteria are
		// still logged.
		Logger.logDebug(this, methodName, request, "jsonCriteriaNames = " + Arrays.toString(jsonCriteriaNames));

		/* selected criteria value */
		String[] jsonCriteriaValues = request.getParameterValues("criteria_values");
		Logger.logDebug(this, methodName, request, "jsonCriteriaValues = " + Arrays.toString(jsonCriteriaValues));

		DKDatastoreICM dsICM = getDataStore(request);
		// Locking the datastore serializes requests that share this instance, keeping definition
		// lookups and the JSON write from interleaving.
		synchronized (dsICM) {
			try {
				// Called inside the try, so a configuration failure is reported as a mediator
				// error instead of escaping the action.
				getConfigInfo(request);

				// set properties on mediator
				foreignKeyMediator.setServerName(serverName);
				foreignKeyMediator.setItemTypeName(itemTypeName);
				foreignKeyMediator.setCriteriaName(criteriaName);
				foreignKeyMediator.setCriteriaNames(jsonCriteriaNames);
				foreignKeyMediator.setCriteriaValues(jsonCriteriaValues);
				foreignKeyMediator.setLibraryServerLocale(request.getLocale());
				foreignKeyMediator.setDateFormats(getDateFormats());

				// Open item type
				DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();			
				// The lookup uses the trimmed item type name; a null result takes the else branch
				// and reports "cannot.be.opened".
				DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(itemTypeName);
				if (itemType != null) {
					foreignKeyMediator.setItemType(itemType);
					foreignKeyMediator.setItemTypeDescription(itemType.getDescription());
					DKSequentialCollection foreignKeys = (DKSequentialCollection) itemType.listForeignKeys();
					dkIterator iter = null;
					// This walk only produces debug output and runs only when debug logging is on
					// and the list is non-null; the collection itself is passed on unchanged.
					if (Logger.isDebugLogged() && foreignKeys != null) {
						iter = foreignKeys.createIterator();
						while (iter.more()) {
							DKForeignKeyDefICM def = (DKForeignKeyDefICM)iter.next();
							StringBuffer sb = new StringBuffer();
							sb.append("[");
							// Builds a bracketed list of attribute descriptions: source attributes
							// described as "Account" and "Date" yield "[Account,Date]". The i <
							// length-1 test leaves out the trailing comma.
							String[] attrNames = def.listSourceAttrNames();
							for (int i=0; i<attrNames.length; i++) {
								sb.append(itemType.getAttr(attrNames[i]).getDescription());
								if (i < attrNames.length-1) {
									sb.append(",");
								}
							}
							sb.append("]");
							Logger.logDebug(this, methodName, request, "constraint name: "+def.getConstraintName()+", contraints: "+sb.toString());
						}
					}
					// May be null when the item type has no foreign key list; it is stored as is.
					foreignKeyMediator.setForeignKeys(foreignKeys);
					foreignKeyMediator.addMessage("folder.open.successful", itemType.getDescription());
				} else {
					foreignKeyMediator.addError("cannot.be.opened");
				}
			} catch (Exception e) {
				// Logs the request parameters first, then the exception, and records its message
				// on the mediator; execution then falls through to write the JSON.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				foreignKeyMediator.addError("error.exception.general", e.getMessage());
			}

			// write JSONMediator to response stream
			writeJSONMediator(request, response);
		}

		Logger.logExit(this, methodName, request);

		return actionForward;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// No validation is done, so every request reaches executeAction.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// executeAction casts the mediator it obtains to this type, so that cast depends on this
		// class being what is built here.
		CMForeignKeyMediator foreignKeyMediator = new CMForeignKeyMediator(request, getResources(request), request.getLocale());
		return foreignKeyMediator;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, java.lang.Object,
	 *      java.lang.String)
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {

		// Reads the parameters again because logFDC receives only the request; server and item
		// type are logged at info level, the criteria only at debug.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);

		// This logs the unsplit value, so every comma-separated entry appears, not just the one
		// that was used.
		String itemTypeName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "itemTypeName = " + itemTypeName);

		String criteriaName = request.getParameter("criteria_name");
		Logger.logDebug(this, methodName, request, "criteriaName = " + criteriaName);

		// getParameter yields only the first value of a multi-valued parameter, unlike
		// getParameterValues in executeAction.
		String jsonCriteriaNames = request.getParameter("criteria_names");
		Logger.logDebug(this, methodName, request, "jsonCriteriaNames = " + jsonCriteriaNames);

		String jsonCriteriaValues = request.getParameter("criteria_values");
		Logger.logDebug(this, methodName, request, "jsonCriteriaValues = " + jsonCriteriaValues);
	}
}
