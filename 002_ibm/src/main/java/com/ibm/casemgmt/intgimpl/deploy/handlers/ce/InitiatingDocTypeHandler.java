/*
 * Keeps one case creation subscription per case type in the target object store, found by the case
 * type name stored on it. deployToObjectStore first queries the existing subscriptions for the
 * case type, reuses one of them and deletes the others, or deletes all of them when no initiating
 * document type is set. It then checks that the document class and the create-case event action
 * exist, fills in the subscription and adds it to the caller's batch, so nothing is saved until
 * that batch runs. preProcessSDFCaseType must run first, because it sets the effective document
 * class name that deployToObjectStore reads.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.EventClassDefinition;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.SubscribedEventList;
import com.filenet.api.constants.GuidConstants;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.events.ClassSubscription;
import com.filenet.api.events.EventAction;
import com.filenet.api.events.SubscribedEvent;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.handlers.CaseDeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseTypeType;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deploys the initiating document type of a case type: a subscription on the creation of
 * documents of that class, whose event action creates a case of the case type for the new
 * document. The subscription names the case type in CmAcmCaseTypeName. A case type without an
 * initiating document type gets its earlier subscription removed.
 */
public final class InitiatingDocTypeHandler extends CEDeploymentHandler {

    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    /**
     * Class of the subscriptions created and queried here; the query below filters it by
     * CmAcmCaseTypeName.
     */
    private static final String SUBSCRIPTION_CLASS = "CmAcmCreateCaseSubscription";
    private static final String CREATE_CASE_EVENT_ACTION = "CmAcmCreateCaseEventAction";
    /**
     * Appended to the case type name to form the display name, which is then cut to at most 64
     * characters.
     */
    private static final String SUBSCRIPTION_NAME_POSTFIX = "_CreateCase";

    private final CaseTypeType sdfCaseType;

    /**
     * Effective symbolic name of the initiating document class; null when the case type has none.
     */
    private String docClassSymName;

    public InitiatingDocTypeHandler(CaseDeploymentHandlerContext handlerCtx, CaseTypeType sdfCaseType) {
        super(handlerCtx);
        this.sdfCaseType = sdfCaseType;
    }

    public void preProcessSDFCaseType() {
        // An empty initiating type is treated like a missing one, so docClassSymName stays null
        // and deploy removes the subscriptions.
        String sdfDocType = nullOutEmptyString(sdfCaseType.getInitiatingDocumentType());
        if (sdfDocType != null) {
            // Maps the SDF name to the name used on deployment; a name that is not a document type
            // of the solution is returned unchanged.
            docClassSymName = handlerCtx.lookupEffectiveDocumentTypeSymbolicName(sdfDocType);
            DepLog.detail(logger, handlerCtx, "A0832I.DEPLOY_CHK_INITIATING_DOC_TYPE", sdfCaseType.getName(), docClassSymName);
        }
    }

    public void deployToObjectStore(UpdatingBatch ub) {
        ObjectStore os = handlerCtx.getTargetObjectStore().getFetchlessCEObject();
        String caseTypeName = sdfCaseType.getName();

        ClassSubscription sub = null;
        // Single quotes in the name are doubled for the SQL literal, so O'Neil becomes 'O''Neil'.
        SearchSQL sql = new SearchSQL("SELECT [This], [DisplayName], [CmAcmCaseTypeName] FROM [" + SUBSCRIPTION_CLASS
                + "] WHERE [CmAcmCaseTypeName] = '" + caseTypeName.replace("'", "''") + "'");
        IndependentObjectSet subs = new SearchScope(os).fetchObjects(sql, null, null, Boolean.FALSE);
        Iterator<?> it = subs.iterator();
        while (it.hasNext()) {
            ClassSubscription found = (ClassSubscription) it.next();
            // Keeps the first match for reuse and deletes the rest; with three matches and a
            // document type set, one is reused and two are deleted, and with no document type all
            // three are deleted.
            if (sub == null && docClassSymName != null) {
                sub = found;
            } else {
                CaseMgmtLogger.trace(logger, "Removing case initiating subscription " + found.get_DisplayName());
                found.delete();
                // The deletion is only queued; it takes effect when the caller runs the batch.
                ub.add(found, null);
            }
        }
        // With no initiating document type, only the deletions above are queued.
        if (docClassSymName == null) {
            return;
        }

        // A missing class fails the case type and skips to the next one, but the deletions already
        // queued stay in the batch.
        ClassDefinition docClass = fetchOptionalClassDefinition(docClassSymName, null);
        if (docClass == null) {
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_CASE_TYPE,
                    "A0833E.INITIATING_DOC_TYPE_NOT_FOUND", docClassSymName, caseTypeName);
        }
        // The event action is looked up by name through a cache tied to the target object store.
        EventAction createCaseAction = TargetObjectStoreCallCache.getInstance(handlerCtx.getTargetObjectStore())
                .getEventAction(CREATE_CASE_EVENT_ACTION);
        if (createCaseAction == null) {
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_CASE_TYPE,
                    "A0834E.CREATE_CASE_EVENT_ACTION_NOT_INSTALLED", CREATE_CASE_EVENT_ACTION, caseTypeName);
        }

        if (sub == null) {
            // Only created when no earlier subscription could be reused; a reused one keeps its
            // identity and is overwritten below.
            sub = Factory.ClassSubscription.createInstance(os, SUBSCRIPTION_CLASS);
        }
        String dispName = caseTypeName + SUBSCRIPTION_NAME_POSTFIX;
        // For example, a 70-character name is cut to its first 64 characters.
        if (dispName.length() > 64) {
            dispName = dispName.substring(0, 64);
        }
        sub.set_DisplayName(dispName);
        sub.set_SubscriptionTarget(docClass);
        // Subclasses of the document class also trigger the event action.
        sub.set_IncludeSubclassesRequested(Boolean.TRUE);
        sub.set_IsEnabled(Boolean.TRUE);
        sub.set_IsSynchronous(Boolean.FALSE);
        sub.set_EventAction(createCaseAction);

        // The subscription reacts only to the creation event of the document class.
        EventClassDefinition eventCD = Factory.EventClassDefinition.getInstance(os, GuidConstants.Class_CreationEvent);
        SubscribedEvent subEvent = Factory.SubscribedEvent.createInstance();
        subEvent.set_EventClass(eventCD);
        SubscribedEventList subEventList = Factory.SubscribedEvent.createList();
        subEventList.add(subEvent);
        sub.set_SubscribedEvents(subEventList);
        // Stored so that the query at the start of a later deployment finds this subscription
        // again.
        sub.getProperties().putValue("CmAcmCaseTypeName", caseTypeName);

        ub.add(sub, null);
        CaseMgmtLogger.trace(logger, "Case initiating subscription for " + caseTypeName + " on " + docClassSymName + " added");
    }
}
