/*
 * Deletes one or more Content Engine objects named by repeated docid parameters and reports the
 * outcome through a P8DeleteItemMediator written out as JSON. validateRequest records an error for
 * a missing repositoryId or docid. executeAction holds the lock on the shared P8Connection while
 * it loads each object and deletes it, or deletes its whole version series for documents when
 * include_all_versions is true, and it tallies successes and failures. When the desktop has
 * sharing enabled, Box share file IDs of deleted documents are gathered during the loop and
 * removed in one batch afterwards. The summary messages depend on whether one or several IDs were
 * sent.
 */
package com.ibm.ecm.struts.actions.p8;

import com.box.sdk.BoxAPIConnection;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Document;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.p8.P8DeleteItemMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.box.BoxDeleteShares;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles Delete Item Request
 */
public class P8DeleteItemAction extends P8BaseAction {

	/**
	 * Writes the repository, the number of docids and the all-versions flag to the log when
	 * executeAction hits an unexpected error; a missing docid parameter is logged as a count of 0
	 * instead of failing.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: server = "
				+ serverName);
		String[] pid = request.getParameterValues("docid");
		Logger.logInfo(this, methodName, request,
				"Request Parameter: # docids sent = " + (pid == null ? 0 : pid.length));

		String allversions = request
				.getParameter("include_all_versions");

		Logger.logDebug(this, methodName, request,
				"Request Parameter: allversions = " + allversions);

	}

	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		String serverName = request.getParameter("repositoryId");

		// The counter is started here and stopped only at the very end, after the JSON response is
		// written, so it spans the whole request including the response.
		MonitoringCounter counter = new PchUserMonitoringCounter(serverName,
				PCHCounters.DELETE_ITEM);
		counter.start();

		P8DeleteItemMediator deleteItemMediator = (P8DeleteItemMediator) getMediator(request);
		P8Connection connection = getConnection(request);
		Connection ceConnection = connection.getCEConnection();
		BoxAPIConnection boxAPIConnection = null;
		boolean sharingEnabled = false;
		String shareClientId = "";
		RepositoryConfig shareRepositoryConfig = null;
		// Locking the connection object keeps concurrent requests that share this P8Connection
		// from running their Content Engine calls at the same time.
		synchronized (connection) {

			try {
				// double check the properties file is in sync
				getConfigInfo(request);

				// Get desktop ID parameter and repository ID parameter
				String desktopId = request
						.getParameter("desktop");
				Logger.logDebug(this, methodName, request,
						"Request Parameter: desktopId = " + desktopId);

				Logger.logDebug(this, methodName, request, "serverName = "
						+ serverName);
				String folderName = request
						.getParameter("template_name");
				Logger.logDebug(this, methodName, request, "entityName = "
						+ folderName);

				String allversions = request
						.getParameter("include_all_versions");
				Logger.logDebug(this, methodName, request,
						"Request Parameter: allversions = " + allversions);

				// Get the docids
				String[] docIds = request.getParameterValues("docid");
				// docIds is used here without a null check; validateRequest records an error for a
				// missing or empty docid parameter.
				Logger.logDebug(this, methodName, request,
						" number of docids:" + docIds.length);

				// Check box share if enabled for the desktop
				String shareRepositoryId = "";
				// Sharing applies only when a desktop parameter is present, the desktop has
				// sharing turned on and its share repository has a non-null OAuth client ID;
				// otherwise sharingEnabled stays false and no Box lookups are made.
				if (desktopId != null) {
					DesktopConfig desktopConfig = Config
							.getDesktopConfig(request);
					if (desktopConfig.getShareEnabled()) {
						shareRepositoryId = desktopConfig
								.getShareRepositoryId();
						shareRepositoryConfig = desktopConfig
								.getRepository(shareRepositoryId);
						shareClientId = shareRepositoryConfig
								.getOAuthClientId();
						if (shareClientId != null)
							sharingEnabled = true;
					}
				}

				// deletedDocIds goes to the mediator, errorItemNames feeds the partial-failure
				// warning, and the two share lists are filled together so their entries stay
				// index-aligned for BoxDeleteShares.
				int errorCount = 0;
				int successCount = 0;
				ArrayList<String> errorItemNames = new ArrayList<String>();
				ArrayList<String> deletedDocIds = new ArrayList<String>();
				ArrayList<String> sharedDocumentNames = new ArrayList<String>();
				ArrayList<String> boxShareFileIds = new ArrayList<String>();

				if (ceConnection != null) {
					for (int i = 0; i < docIds.length; i++) {
						Logger.logDebug(this, methodName, request, "docIds["
								+ i + "] = " + docIds[i]);
						// assume item name is ID
						String itemName = docIds[i];
						// itemName starts as the ID, so an error raised before the Name property
						// is read still reports something; once the property is found, its value
						// replaces the ID.
						try {

							String shareFileId = "";

							IndependentlyPersistableObject persistableObject = P8Util
									.getPersistableObject(request, connection,
											docIds[i]);

							boolean isDoc = persistableObject instanceof Document;
							// The Box file ID is read before the delete, while the document still
							// exists.
							if (sharingEnabled && isDoc) {
								shareFileId = P8Util.getShareBoxFileId(request,
										connection, shareClientId,
										persistableObject);
							}

							Properties properties = persistableObject
									.getProperties();
							Iterator propertiesIterator = properties.iterator();
							boolean isNamePropertyFound = false;
							// Stops at the first property called Name; if there is none, the ID
							// stays as the display name.
							while (!isNamePropertyFound
									&& propertiesIterator.hasNext()) {
								Property property = (Property) propertiesIterator
										.next();
								if (property.getPropertyName().equals("Name")) {
									itemName = property.getStringValue();
									isNamePropertyFound = true;
								}
							}

							// Only documents whose include_all_versions equals true, in any letter
							// case, lose their whole version series; folders, other objects and
							// documents without the flag delete just the fetched object. In both
							// branches delete() marks the object and save(REFRESH) commits it, so
							// the counts rise only after the save returns.
							if (isDoc && "true".equalsIgnoreCase(allversions)) {
								// Delete Document and all versions
								VersionSeries vs = ((Document) persistableObject)
										.get_VersionSeries();
								vs.delete();
								vs.save(RefreshMode.REFRESH);
								successCount++;
								deletedDocIds.add(docIds[i]);
							} else {
								// Folders cannot be delete with all versions
								persistableObject.delete();
								persistableObject.save(RefreshMode.REFRESH);
								successCount++;
								deletedDocIds.add(docIds[i]);
							}

							// After successfully deleting the entity, check if
							// it
							// was
							// shared and delete the sharing info as well
							if (isDoc) {
								// Shares are queued only after the delete succeeded, so a failed
								// delete leaves its Box share in place.
								if (shareFileId != null
										&& !shareFileId.isEmpty()) {
									boxShareFileIds.add(shareFileId);
									sharedDocumentNames.add(itemName);

								}

							}

						} catch (EngineRuntimeException ee) {

							errorCount++;

							// With a single ID the error is reported at once under a specific
							// message key; with several IDs only the name is collected, and the
							// summary after the loop reports it.
							if (docIds.length <= 1) {

								if (ee.getExceptionCode() == ExceptionCode.E_OBJECT_REFERENCED) {
									deleteItemMediator.addError(
											"delete.folder.referenced",
											itemName);

								} else if (ee.getAsErrorStack()
										.getExceptionCode() == ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY) {
									deleteItemMediator.addError(
											"delete.document.compound", itemName);
								} else if (ee.getAsErrorStack()
										.getExceptionCode() == ExceptionCode.E_ACCESS_DENIED) {
									deleteItemMediator
											.addError("delete.none");
								} else
									// Add the general exception message if not
									// none of the above
									deleteItemMediator.addError(
											"error.exception.general",
											ee.getMessage());
							} else {
								// otherwise add to error list
								errorItemNames.add(itemName);
							}
						} catch (Exception dke1) {

							errorCount++;
							Logger.logError(this, methodName, request, dke1);
							// Non-engine failures get no specific message: a single request gets
							// delete.none, and a multi-item request adds the name to the failure
							// list.
							if (docIds.length <= 1) {
								deleteItemMediator.addError("delete.none");
							} else {
								// otherwise add to error list
								errorItemNames.add(itemName);
							}
						}

					}
					// All queued Box shares are removed in one call after every item has been
					// tried, using the share repository read from the desktop config above.
					if (!boxShareFileIds.isEmpty()) {
						BoxDeleteShares boxDeleteShares = new BoxDeleteShares(
								request, shareRepositoryId,
								shareRepositoryConfig, deleteItemMediator,
								boxShareFileIds, sharedDocumentNames);
						boxDeleteShares.Delete();
					}

				}
				/*
				 * Set the list of deleted docIds to the mediator.
				 */
				deleteItemMediator.setDeletedItemIds(deletedDocIds);

				// Example with three IDs where one fails: errorCount is 1 and successCount is 2,
				// so the delete.partial warning gets the count 1 and that item's name, followed by
				// delete.multi.success.multi with 2. If all three fail, only delete.none is added.
				if (docIds.length > 1) {
					// All deletes failed add all errors message
					if (errorCount == docIds.length && successCount == 0) {
						deleteItemMediator.addError("delete.none");
					} else if (errorCount > 0) {// partial failure
						String itemNames = "";
						Integer errorItemCounter = 0;
						// Joins the failed names with comma separators, so a and b become "a, b";
						// the counter ends equal to the list size and is passed on as the failure
						// count.
						while (errorItemCounter < errorItemNames.size()) {
							if (errorItemCounter > 0) {
								itemNames += ", ";
							}
							itemNames += errorItemNames.get(errorItemCounter);
							errorItemCounter++;
						}
						deleteItemMediator.addWarning("delete.partial",
								errorItemCounter.toString(), itemNames);
					}

					if (successCount == 1) {
						deleteItemMediator.addMessage("delete.multi.success.single");
					} else if (successCount > 1) {
						deleteItemMediator.addMessage(
								"delete.multi.success.multi", String
										.valueOf(successCount));
					}
				} else {
					// Single delete
					if (errorCount == 0 && successCount > 0)
						deleteItemMediator.addMessage("delete.single.success");
				}

			} catch (Exception e) {
				// Errors outside the per-item handling, such as a failing config lookup, land here
				// and add one general error.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				deleteItemMediator.addError("error.exception.general", e
						.getMessage());
			}
		}
		Logger.logExit(this, methodName, request);
		// The JSON response is written even when the outer catch ran, so the client always
		// receives the mediator's messages.
		writeJSONMediator(request, response);
		counter.stop();
	}

	/**
	 * Checks only that repositoryId is non-blank and that at least one docid was sent. Each failed
	 * check adds an error and marks the request, and the return value reflects the request's
	 * accumulated error flag.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		P8DeleteItemMediator deleteItemMediator = (P8DeleteItemMediator) getMediator(request);
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: server = "
				+ serverName);
		String[] pid = request.getParameterValues("docid");

		Logger.logDebug(this, methodName, request,
				"Request Parameter: # docids sent = " + (pid == null ? 0 : pid.length));

		String allversions = request
				.getParameter("include_all_versions");

		Logger.logDebug(this, methodName, request,
				"Request Parameter: allversions = " + allversions);

		if (serverName == null || serverName.trim().length() < 1) {
			deleteItemMediator.addError("error.parm.null",
					"repositoryId");
			setRequestHasErrors(request, true);
		}

		if (pid == null || pid.length< 1) {
			deleteItemMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	@Override
	protected P8DeleteItemMediator createMediator(HttpServletRequest request) {
		// Builds the delete-specific mediator with the request's resources and locale, and returns
		// the same instance it stores under the mediator attribute.
		P8DeleteItemMediator deleteItemMediator = new P8DeleteItemMediator(request,
				getResources(request), request.getLocale());
		request.setAttribute("mediator", deleteItemMediator);
		return deleteItemMediator;
	}

}
