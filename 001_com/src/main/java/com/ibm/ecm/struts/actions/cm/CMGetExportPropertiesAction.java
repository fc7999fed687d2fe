/*
 * Builds a map from property name to display label for the item types listed in the
 * comma-separated "classes" parameter, and returns it as JSON through an ExportPropertiesMediator.
 * The map starts with {CLASS} and {NAME} entries, then takes each queryable attribute of a listed
 * type whose type code is in a fixed set, and ends with the system attributes. The work runs while
 * synchronized on the connection's datastore. Any exception becomes a mediator error, and a
 * response is written either way.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ExportPropertiesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMGetExportPropertiesAction extends CMBaseAction {

	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// Called outside the try block, so a failure here propagates instead of becoming a
		// mediator error.
		getConfigInfo(request);

		String classes = request.getParameter("classes"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "classes: " + classes); //$NON-NLS-1$

		ExportPropertiesMediator mediator = (ExportPropertiesMediator) getMediator(request);

		try {
			CMConnection connection = getConnection(request);
			DKDatastoreICM dataStore = connection.getDatastore();
			synchronized (dataStore) {
				// Names are not trimmed: "A,B" looks up "A" and "B", but "A, B" looks up " B".
				String[] itemTypeNames = classes.split(",");
				DKDatastoreDefICM dataStoreDef = (DKDatastoreDefICM) dataStore.datastoreDef();
				Map<String, String> properties = new HashMap<String, String>();

				// CLASS and NAME properties are not in any class def collection
				String customLabel = BaseUtil.getCustomLabelValue(request, "app_class_label");
				properties.put("{CLASS}", (customLabel != null) ? customLabel
						: MessageUtil.getMessage(request.getLocale(), "class.label"));
				properties.put("{NAME}", MessageUtil.getMessage(request.getLocale(), "name"));

				for (String itemTypeName : itemTypeNames) {
					DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dataStoreDef
							.retrieveEntity(itemTypeName);
					// Item type names the datastore does not know are skipped silently.
					if (itemType != null) {
						dkCollection attributes = itemType.listAllAttributes();
						dkIterator i = attributes.createIterator();
						while (i.more()) {
							DKAttrDefICM attrib = (DKAttrDefICM) i.next();
							// The first label seen for an attribute name is kept. When two listed
							// classes share an attribute, the label comes from the class listed
							// first.
							if (properties.containsKey(attrib.getName())) {
								continue;
							}
							short type = attrib.getType();
							// Only queryable attributes whose type code is one of these ten values
							// are offered as properties; the codes are compared as plain numbers.
							if (attrib.isQueryable() && (type == 4
									|| type == 3
									|| type == 10
									|| type == 5
									|| type == 6
									|| type == 7
									|| type == 9
									|| type == 8
									|| type == 2
									|| type == 1)) {
								properties.put(attrib.getName(),
										CMUtil.getDisplayName(attrib,
												connection.getIncludeAttrGroupInAttrDisplayName()));
							}
						}
					}
				}
				// add system attributes
				for (CMSearchConstants.SystemAttribute sysAttrib : CMSearchConstants.SYSTEM_ATTRIBUTES) {
					// System attributes are put last, so they replace any class attribute with the
					// same name. A configured custom label overrides the localized message.
					String name = sysAttrib.toString();
					String label = MessageUtil.getMessage(request.getLocale(), sysAttrib.getMessageKey());
					customLabel = BaseUtil.getCustomLabelValue(request, sysAttrib.getCustomLabelId());
					if (customLabel != null) {
						label = customLabel;
					}
					properties.put(name, label);
				}

				mediator.setProperties(properties);
			}

		} catch (Exception e) {
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general", e.getMessage());//$NON-NLS-1$

		}

		// The JSON is serialized here only when debug logging is on; writeJSONMediator produces
		// the actual response.
		if (Logger.isDebugLogged()) {
			String jsonString = mediator.toJSONString();
			Logger.logDebug(this, methodName, request, "JSON response: " + jsonString); //$NON-NLS-1$
		}

		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// Logs both parameters on every validation, not only on failure.
		logFDC(request, response, null, "validateRequest");

		// Only presence is checked, so an empty "classes" value passes and splits into a single
		// empty name.
		return request.getParameter("repositoryId") != null && request.getParameter("classes") != null;
	}

	/*
	 * (non-Javadoc) @see
	 * com.ibm.ecm.struts.actions.cm.CMBaseAction#createMediator(javax.servlet.
	 * http.HttpServletRequest)
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		return new ExportPropertiesMediator(request, getResources(request), request.getLocale());
	}

	/*
	 * (non-Javadoc) @see
	 * com.ibm.ecm.struts.actions.cm.CMBaseAction#logFDC(javax.servlet.
	 * http.HttpServletRequest, javax.servlet.http.HttpServletResponse,
	 * java.lang.Object, java.lang.String)
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = " + request.getParameter("repositoryId")); //$NON-NLS-1$ //$NON-NLS-2$
		Logger.logInfo(this, methodName, request, "Request Parameter: classes = " + request.getParameter("classes")); //$NON-NLS-1$ //$NON-NLS-2$

	}

}
