package com.ibm.ecm.struts.actions.p8.workflow;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.collection.ClassWorkflowSubscriptionSet;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.InstanceWorkflowSubscriptionSet;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.events.ClassWorkflowSubscription;
import com.filenet.api.events.InstanceWorkflowSubscription;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8WorkflowSubscriptionsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Exception;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

/**
 * Get the enabled, manually launchable workflow subscriptions for the specified document or folder.
 */
public class P8GetWorkflowSubscriptionsAction extends P8BaseAction
{
	/**
	 * Instance subscriptions on the item are collected first. Then class subscriptions are
	 * collected from the item's class and every superclass above it. An empty result becomes the
	 * "nosubscriptions" error, which goes back through the mediator like any other error.
	 */
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// .i18n
		MessageResources resources = this.getResources(request);

		// get parameters
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);

		String objectId = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "objectId = " + objectId);

		// construct mediator
		P8WorkflowSubscriptionsMediator subscriptionsMediator = (P8WorkflowSubscriptionsMediator) getMediator(request);

		try {
			//
			// get the connection
			//
			P8Connection connection = getConnection(request);
			// Every call that uses this connection runs while holding its lock. Other threads that
			// synchronize on the same connection wait until the whole lookup is done.
			synchronized (connection) {
				//
				// get the object store
				//
				ObjectStore os = P8Util.getObjectStore(request, connection, null);

				// The order of this list is the order the mediator receives: instance
				// subscriptions first, then class subscriptions from the item's own class upward.
				ArrayList validSubscriptions = new ArrayList();
				ClassDescription classDesc = null;

				//
				// Retrieve the item (document or folder) using the id.
				//
				IndependentlyPersistableObject item = P8Util.getPersistableObject(request, connection, objectId);
				String objectType = null;

				// Documents and folders are handled the same way. They differ only in the type
				// string, which picks the FROM clause of the filter query.
				if (item instanceof Document) {
					classDesc = ((Document) item).get_ClassDescription();
					objectType = "document";

					//
					// Get the workflow subscriptions associated with the document.
					//
					InstanceWorkflowSubscriptionSet docSubscriptions = ((Document) item).get_WorkflowSubscriptions();
					for (Iterator iter = docSubscriptions.iterator(); iter.hasNext();) {
						InstanceWorkflowSubscription subscription = (InstanceWorkflowSubscription) iter.next();

						boolean valid = true;

						// check to see if the subscription is enabled
						String expression = subscription.get_FilterExpression();
						Boolean isEnabled = subscription.get_IsEnabled();
						Boolean manualLaunch = subscription.get_EnableManualLaunch();

						// A subscription is kept only when it is both enabled and allowed to be
						// launched manually.
						if (!isEnabled || !manualLaunch) {
							valid = false;
						}

						// check to see if there is a valid expression.
						if (valid) {
							// A null or empty filter expression means no filtering, so the
							// subscription is kept without running a query.
							if (expression != null && expression.length() > 0) {
								valid = evaluateSubscriptionExpression(os, expression, os.get_Name(), objectId, objectType);
							}
						}

						if (valid) {
							Logger.logDebug(this, methodName, request, "Adding valid document instance subscription: " + subscription.get_DisplayName());
							validSubscriptions.add(subscription);
						}
					}
				} else if (item instanceof Folder) {
					classDesc = ((Folder) item).get_ClassDescription();
					objectType = "folder";

					//
					// Get the workflow subscriptions associated with the folder.
					//
					InstanceWorkflowSubscriptionSet folderSubscriptions = ((Folder) item).get_WorkflowSubscriptions();
					for (Iterator iter = folderSubscriptions.iterator(); iter.hasNext();) {
						InstanceWorkflowSubscription subscription = (InstanceWorkflowSubscription) iter.next();

						boolean valid = true;

						// check to see if the subscription is enabled
						String expression = subscription.get_FilterExpression();
						Boolean isEnabled = subscription.get_IsEnabled();
						Boolean manualLaunch = subscription.get_EnableManualLaunch();

						if (!isEnabled || !manualLaunch) {
							valid = false;
						}

						// check to see if there is a valid expression.
						if (valid) {
							if (expression != null && expression.length() > 0) {
								valid = evaluateSubscriptionExpression(os, expression, os.get_Name(), objectId, objectType);
							}
						}

						if (valid) {
							Logger.logDebug(this, methodName, request, "Adding valid folder instance subscription: " + subscription.get_DisplayName());
							validSubscriptions.add(subscription);
						}
					}
				}

				//
				// get the class definition
				//
				ClassDefinition classDef = Factory.ClassDefinition.fetchInstance(os, classDesc.get_Id(), null);

				// get all of the valid subscriptions for the class definition.
				getClassDefinitionSubscriptions(request, os, classDef, objectId, objectType, true, validSubscriptions);

				//
				// If we have subscriptions, hand them to the mediator
				//
				if (!validSubscriptions.isEmpty()) {
					// The item goes to the mediator together with the list.
					subscriptionsMediator.setValidSubscriptions(validSubscriptions);
					subscriptionsMediator.setItem(item);
				} else {
					// we need to raise an exception
					throw new P8Exception("process.error.exception.nosubscriptions");
				}
			}
		} catch (P8Exception p8e) {
			logFDC(request, response, null, methodName);

			// .i18n
			String message = resources.getMessage(new Locale("en", "US"), p8e.getMessageKey() + ".explanation", p8e.getMessageParameters());
			// The explanation is looked up in en-US only for this log line. The client error below
			// carries the key and parameters instead.
			Logger.logDebug(this, methodName, request, message);

			subscriptionsMediator.addError(p8e.getMessageKey(), p8e.getMessageParameters());
		} catch (Exception e) {
			logFDC(request, response, null, methodName);
			Logger.logError(P8GetWorkflowSubscriptionsAction.class, methodName, request, e);

			subscriptionsMediator.addError("error.exception.general", e.getMessage());
		}

		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	/**
	 * @param request
	 * @param os
	 * @param classDef
	 * @param objectId
	 * @param objectType
	 * @param initialClass
	 *            - flag to indicate if this is the class definition of the object itself.
	 * @param validSubscriptions
	 * @throws Exception
	 */
	private void getClassDefinitionSubscriptions(HttpServletRequest request, ObjectStore os, ClassDefinition classDef, String objectId, String objectType,
			boolean initialClass, ArrayList validSubscriptions) throws Exception
	{
		// This adds this class's qualifying subscriptions, then recurses until
		// get_SuperclassDefinition returns null. For an item of class C whose superclass is B, C's
		// subscriptions need only be enabled and manual. B's subscriptions also need
		// IncludeSubclassesRequested.
		String methodName = "getClassDefinitionSubscriptions";

		//
		// Get the workflow subscriptions associated with the class definition.
		//
		ClassWorkflowSubscriptionSet classSubscriptions = classDef.get_WorkflowSubscriptions();
		for (Iterator iter = classSubscriptions.iterator(); iter.hasNext();) {
			ClassWorkflowSubscription subscription = (ClassWorkflowSubscription) iter.next();

			boolean valid = true;

			String expression = subscription.get_FilterExpression();
			Boolean isEnabled = subscription.get_IsEnabled();
			Boolean manualLaunch = subscription.get_EnableManualLaunch();
			if (!isEnabled || !manualLaunch) {
				valid = false;
			}

			// subscriptions on a superclass apply only if they
			// include subclasses.
			Boolean supportSubclasses = subscription.get_IncludeSubclassesRequested();
			// This check is skipped for the item's own class (initialClass true).
			if (valid && !initialClass && !supportSubclasses) {
				valid = false;
			}

			// check to see if there is a valid expression.
			if (valid) {
				if (expression != null && expression.length() > 0) {
					valid = evaluateSubscriptionExpression(os, expression, os.get_Name(), objectId, objectType);
				}
			}

			if (valid) {
				Logger.logDebug(this, methodName, request, "Adding valid class instance subscription: " + subscription.get_DisplayName());
				validSubscriptions.add(subscription);
			}
		}

		// recurse up the class definition chain
		ClassDefinition superClassDef = classDef.get_SuperclassDefinition();
		if (superClassDef != null) {
			getClassDefinitionSubscriptions(request, os, superClassDef, objectId, objectType, false, validSubscriptions);
		}
	}

	/**
	 * Evaluate whether the object with objectId is in the query defined by the subscription expression.
	 * 
	 * @return <code>true</code> if it passes, <code>false</code> otherwise
	 * @throws Exception
	 */
	private boolean evaluateSubscriptionExpression(ObjectStore os, String expression, String objectStoreId, String objectId, String objectType) throws Exception
	{
		// without an expression there is nothing to filter on
		if (expression == null) {
			return true;
		}

		boolean evaluation = false;
		// Any objectType other than "folder" or "customobject" queries documents.
		String fromClause = " FROM document ";

		if (objectType == "folder") {
			fromClause = " FROM folder ";
		} else if (objectType == "customobject") {
			fromClause = " FROM customobject ";
		}

		// escape quotes so the id cannot break out of the string literal
		String quotedId = objectId == null ? null : objectId.replace("'", "''");
		// The filter is restricted to the one object. For example, expression X and id {A} give
		// "SELECT Id  FROM document WHERE ((X) and This = object('{A}') )". An id a'b is sent as
		// 'a''b'.
		String sql = "SELECT Id " + fromClause + "WHERE ((" + expression + ") and This = object('" + quotedId + "') )";

		SearchScope scope = new SearchScope(os);
		SearchSQL search = new SearchSQL(sql);

		// execute the query
		IndependentObjectSet rows = scope.fetchObjects(search, new Integer(this.pageSize), null, Boolean.TRUE);

		// A single returned row means the object matches the filter.
		if (!rows.isEmpty()) {
			evaluation = true;
		}

		return evaluation;
	}

	protected BaseMediator createMediator(HttpServletRequest request)
	{
		P8WorkflowSubscriptionsMediator subscriptionsMediator = new P8WorkflowSubscriptionsMediator(request, getResources(request), request.getLocale());
		// The mediator is also stored as request attribute "mediator".
		request.setAttribute("mediator", subscriptionsMediator);
		return subscriptionsMediator;
	}

	/**
	 * This is empty, so the logFDC calls in the catch blocks record nothing.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
	{
		// no-op
	}

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		// no-op
		return true;
	}
}
