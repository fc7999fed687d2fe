/*
 * Prepares the Content Engine class that holds dynamic tasks for one solution case type during
 * deployment. preProcessSDF must run first: it reads the case type from the solution definition,
 * derives and checks the class symbolic name, and builds the case type class Id, and prePEDeploy
 * depends on all of these fields. When dynamic tasks are allowed, prePEDeploy either reuses an
 * existing class with that symbolic name or queues a new subclass of CmAcmDynamicTask in the
 * caller's batch, records the name in the case configuration, and sets the class's display name
 * and description entries. processBatchItemPrePEDeploy then turns a failure on the queued batch
 * item into a continuable step exception.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.LocalizedString;
import com.filenet.api.admin.PropertyDefinitionObject;
import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.Factory;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.CEConstants;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.handlers.CaseDeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.logging.ICMPerformanceLogger;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseTypeType;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DynamicTaskHandler extends CEDeploymentHandler {

    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
    private CaseTypeType sdfCaseType;

    /**
     * Set by preProcessSDF from the case type's allow-dynamic-tasks flag; false when the flag is
     * absent, in which case prePEDeploy only logs.
     */
    private boolean dynamicTaskSupport;

    private String dynamicTaskClassName;

    /**
     * Stays null unless processDynamicTaskSupport queued a newly created class, so
     * processBatchItemPrePEDeploy has nothing to check when an existing class was reused.
     */
    private BatchItemHandle dynamicTaskBatchItemHandle;

    /**
     * Holds either the class fetched by symbolic name or the subclass created for the batch; the
     * display name and description steps edit whichever one is held.
     */
    private ClassDefinition dynamicTaskClassDefinition;
    
    /**
     * Built from the case type's id and used as the required class of the new class's Coordinator
     * property.
     */
    private Id caseTypeClassId;

    public DynamicTaskHandler(CaseDeploymentHandlerContext handlerCtx, CaseTypeType sdfCaseType) {
        super(handlerCtx);
        this.sdfCaseType = sdfCaseType;
    }


	public void preProcessSDF() {
        dynamicTaskSupport = (sdfCaseType.isAllowDynamicTasks() != null) ? sdfCaseType.isAllowDynamicTasks().booleanValue() : false;
        dynamicTaskClassName = CEConstants.dynamicTaskClassSymbolicName(sdfCaseType.getName(), sdfCaseType.getId());
        // The length check runs whether or not dynamic tasks are allowed; a name of 65 or more
        // characters stops this case type at NEXT_TASK level before anything is queued.
        if (dynamicTaskClassName.length() > 64) {
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                    "A0617E.DYNAMIC_TASK_CLASS_NAME_TOO_LONG", dynamicTaskClassName);
        }
        if (dynamicTaskSupport) {
            // With dynamic tasks allowed, the case type must define at least one task; a missing
            // tasks element, a null task list and an empty list all fail the same way.
            if (sdfCaseType.getTasks() == null || sdfCaseType.getTasks().getTask() == null || sdfCaseType.getTasks().getTask().isEmpty()) {
                throw ContinuableStepException.createContinuableStepException(
                        DeploymentContinuationLevel.NEXT_TASK, "A0727E.DYNAMIC_TASK_SUPPORT_REQUIREMENT_VIOLATION",
                        sdfCaseType.getName());
            }
        }
        caseTypeClassId = new com.filenet.api.util.Id(sdfCaseType.getId());
    }
    
    public void prePEDeploy(UpdatingBatch ub) {
        ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();
        DepLog.detail(logger, handlerCtx, "A0205I.DEPLOY_TASK_CLASS", dynamicTaskClassName);
        // Only this branch touches the batch or the case configuration; without dynamic task
        // support nothing is created or recorded.
        if (dynamicTaskSupport) {
            processDynamicTaskSupport(ub);
            configureTaskClassDisplayNameAndDescription();
        }
        String usageType = "DynamicTaskHandler.prePEDeploy()";
        perfLogger.log(50, usageType);
        perfLogger.logCPU(usageType);
    }


    /**
     * Search for dynamic task class with the same symbolic name. If there is no such dynamic task class, create a new one.
     * 
     * @param ub
     */
    private void processDynamicTaskSupport(UpdatingBatch ub) {

        ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();

        // find dynamic task class with the same symbolic name if any
        try {
            // Looking the class up first lets a redeployment reuse a class already in the object
            // store instead of queueing a duplicate symbolic name.
            dynamicTaskClassDefinition = Factory.ClassDefinition.fetchInstance(handlerCtx.getTargetObjectStore()
                    .getFetchlessCEObject(), dynamicTaskClassName, null);
        } catch (EngineRuntimeException e) {
            // These two codes mean the class does not exist yet and leave the field null so a new
            // class is built; any other engine error is wrapped and rethrown.
            if (e.getExceptionCode() == ExceptionCode.E_BAD_CLASSID
                    || e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
                // ignore that we couldn't find that symbolic name
            } else {
                // otherwise failure
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", e);
            }
        }
        if (dynamicTaskClassDefinition == null) {
            // class not found - create a new dynamic task class
            String superSymName = "CmAcmDynamicTask";
            ClassDefinition superClassDef;
            try {
                // Unlike the lookup above, a missing parent class is not expected here, so any
                // engine error is logged and rethrown.
                superClassDef = Factory.ClassDefinition.fetchInstance(handlerCtx.getTargetObjectStore()
                        .getFetchlessCEObject(), superSymName, null);
            } catch (EngineRuntimeException e) {
                CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                        "A0087E.UNEXPECTED_ERROR", e);
                CaseMgmtLogger.throwing(logger, "Failed to fetch task parent class " + superSymName, acme);
                throw acme;
            }

            // add the dynamic task class to the pre-deployment batch
            dynamicTaskClassDefinition = superClassDef.createSubclass();
            dynamicTaskClassDefinition.set_SymbolicName(dynamicTaskClassName);

            // constrain its Coordinator property to be of solution CaseType's object class
            PropertyDefinitionList pdl = dynamicTaskClassDefinition.get_PropertyDefinitions();
            // The subclass inherits Coordinator from the parent; narrowing its required class to
            // the case type's class limits coordinators of these tasks to objects of that case
            // type.
            PropertyDefinitionObject coordinatorPD = (PropertyDefinitionObject) findOptionalPropertyDefinition(pdl, "Coordinator");
            coordinatorPD.set_RequiredClassId(caseTypeClassId);
            // Only a newly created subclass is added to the batch, and its handle is kept so the
            // save result can be checked after the batch runs.
            dynamicTaskBatchItemHandle = ub.add(dynamicTaskClassDefinition, null);
        }
        ((CaseDeploymentHandlerContext)handlerCtx).getCaseConfiguration().setDynamicTaskClassName(dynamicTaskClassName);
        ((CaseDeploymentHandlerContext)handlerCtx).getCaseConfiguration().setDynamicTaskSupport(true);

        String targetLevel = "DynamicTaskHandler.createNewTaskClass()";
        perfLogger.log(50, targetLevel);
        perfLogger.logCPU(targetLevel);
    }

    /**
     * Populate the task class's display name and description.
     */
    @SuppressWarnings("unchecked")
    private void configureTaskClassDisplayNameAndDescription()
    {
        // A runtime exception while reading the list is treated like a missing list, so the else
        // branch builds a fresh one.
        LocalizedStringList lsl = null;
        
        try
        {
            lsl = dynamicTaskClassDefinition.get_DisplayNames();
        }
        catch (RuntimeException e) 
        {}
        
        String taskDisplayName = CEConstants.dynamicTaskClassDisplayName(sdfCaseType.getDisplayName());
        
        if (lsl != null)
        {
            // The entry built from the solution supplies the locale to match and the expected
            // text; buildLocalizedStringEntry fixes both.
            LocalizedString lsFromSolution = buildLocalizedStringEntry(taskDisplayName);
            
            boolean foundExistingLocalizedString = false;
            for (Iterator<LocalizedString> it = lsl.iterator(); it.hasNext();)
            {
                LocalizedString ls = it.next();
                String ln = ls.get_LocaleName();
                String lnFromSolution = lsFromSolution.get_LocaleName();
                // Locale names are compared without case. For example, if an existing entry with
                // the matching locale holds "Old tasks", it is removed and a rebuilt entry is
                // added, while an entry whose text already matches is left alone.
                if (lnFromSolution.equalsIgnoreCase(ln))
                {
                    foundExistingLocalizedString = true;
                    String lt = ls.get_LocalizedText();
                    String ltFromSolution = lsFromSolution.get_LocalizedText();
                    if (! ltFromSolution.equals(lt))
                    {
                        // Fix localized text
                        lsl.remove(ls);
                        lsl.add( buildLocalizedStringEntry(taskDisplayName) );
                        dynamicTaskClassDefinition.set_DisplayNames(lsl);
                    }
                    // The loop stops at the first matching locale, so only that entry is checked
                    // or replaced.
                    break;
                }
            }

            // No entry for this locale exists, so one is appended and the other locales keep their
            // entries.
            if (! foundExistingLocalizedString)
            {
                //Add localized String entry for new locale
                lsl.add( buildLocalizedStringEntry(taskDisplayName) );
                dynamicTaskClassDefinition.set_DisplayNames(lsl);
            }
        }
        else
        {
            //Add new localized String entry if none exists
            lsl = Factory.LocalizedString.createList();
            LocalizedString ls = buildLocalizedStringEntry(taskDisplayName);
            lsl.add(ls);
            dynamicTaskClassDefinition.set_DisplayNames(lsl);
        }

        // Resetting the variable keeps a failed read of descriptive texts from reusing the
        // display-name list.
        lsl = null;
        try
        {
            lsl = dynamicTaskClassDefinition.get_DescriptiveTexts();
        }
        catch (RuntimeException e) 
        {}

        // The description is a single space for the solution's locale, and the same match, replace
        // or append rules as for display names apply to it.
        String taskDescText = " ";  
        
        if (lsl != null)
        {
            LocalizedString lsFromSolution = buildLocalizedStringEntry(taskDescText);

            boolean foundExistingLocalizedString = false;
            for (Iterator<LocalizedString> it = lsl.iterator(); it.hasNext();)
            {
                LocalizedString ls = it.next();
                String ln = ls.get_LocaleName();
                String lnFromSolution = lsFromSolution.get_LocaleName();
                if (lnFromSolution.equalsIgnoreCase(ln))
                {
                    foundExistingLocalizedString = true;
                    String lt = ls.get_LocalizedText();
                    String ltFromSolution = lsFromSolution.get_LocalizedText();
                    if (! ltFromSolution.equals(lt))
                    {
                        // Fix localized text
                        lsl.remove(ls);
                        lsl.add( buildLocalizedStringEntry(taskDescText) );
                        dynamicTaskClassDefinition.set_DescriptiveTexts(lsl);
                    }
                    break;
                }
            }

            if (! foundExistingLocalizedString)
            {
                //Add localized String entry for new locale
                lsl.add( buildLocalizedStringEntry(taskDescText) );
                dynamicTaskClassDefinition.set_DescriptiveTexts(lsl);
            }
        }
        else
        {
            //Add new localized String entry if none exists
            lsl = Factory.LocalizedString.createList();
            LocalizedString ls = buildLocalizedStringEntry(taskDescText);
            lsl.add(ls);
            dynamicTaskClassDefinition.set_DescriptiveTexts(lsl);
        }
    }
    
    /**
     * Fails fast when the queued class could not be saved, turning the batch item's engine
     * exception into a NEXT_TASK continuable step exception; when no class was queued, or it saved
     * cleanly, this does nothing.
     */
    public void processBatchItemPrePEDeploy() {
        // Fail fast if we had issues processing the dynamic task class
        if (dynamicTaskBatchItemHandle != null && dynamicTaskBatchItemHandle.hasException()) {
            EngineRuntimeException e = dynamicTaskBatchItemHandle.getException();
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                    "A0161E.SAVE_TASK_CLASS_FAILURE", e);
        }
    }
}
