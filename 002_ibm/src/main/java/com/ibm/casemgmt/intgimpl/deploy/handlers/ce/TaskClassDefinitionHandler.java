package com.ibm.casemgmt.intgimpl.deploy.handlers.ce;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.constants.FilteredPropertyType;
import com.filenet.api.core.Factory;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.xmlns.prod.ecm.acm.sdf.TaskType;

import java.util.List;

/**
 * Deploys the Content Engine class definition of one task type: a subclass of CmAcmCaseTask
 * named after the task type, with the task properties of the SDF. The class is looked up (or
 * created in memory) on first use, so the task type handler can read and change it before it is
 * added to the batch by deployToObjectStore.
 */
public final class TaskClassDefinitionHandler extends CEClassDefinitionHandler {

    private static final String TASK_SUPER_CLASS = "CmAcmCaseTask";

    private final SDFTaskTypeHelper sdfTaskTypeHelper;

    /**
     * Null until first resolved by getClassDefinition.
     */
    private ClassDefinition taskClassDefinition;

    public TaskClassDefinitionHandler(Context handlerCtx, SDFTaskTypeHelper sdfTaskTypeHelper) {
        super(handlerCtx);
        this.sdfTaskTypeHelper = sdfTaskTypeHelper;
    }

    /**
     * Pre-checks the task property definitions of the SDF.
     */
    public void preProcessSDF() {
        List<org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType> taskProps = sdfTaskTypeHelper.getTaskProperties();
        preProcessSDFPropertyDefinitions(taskProps);
    }

    /**
     * Adds the task class definition, with its display name, description and property
     * definitions, to the batch. Content Engine errors skip to the next task.
     */
    public void deployToObjectStore(UpdatingBatch ub) {
        String symName = sdfTaskTypeHelper.getSymbolicName();
        try {
            Id taskId = sdfTaskTypeHelper.getId();
            deployToObjectStore(taskId == null ? null : taskId.toString(), symName, sdfTaskTypeHelper.getDisplayName(),
                    sdfTaskTypeHelper.getDescription(), TASK_SUPER_CLASS, ub);
        } catch (EngineRuntimeException ceEx) {
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                    "A0634E.TASK_TYPE_DEPLOY_FAILED", ceEx, new Object[] {symName});
        }
    }

    public void processBatchItem() {
        processBatchItem(sdfTaskTypeHelper.getSymbolicName());
    }

    /**
     * @return the task class definition, fetched or newly created (unsaved) on the first call
     */
    public ClassDefinition getTaskClassDefinition() {
        Id taskId = sdfTaskTypeHelper.getId();
        return getClassDefinition(taskId == null ? null : taskId.toString(), sdfTaskTypeHelper.getSymbolicName(),
                TASK_SUPER_CLASS);
    }

    /**
     * Whether the task class existed already; known once the class is resolved.
     */
    @Override
    public boolean isRedeploying() {
        getTaskClassDefinition();
        return super.isRedeploying();
    }

    /**
     * Reuses the existing class of this symbolic name, whose id must then match the SDF id;
     * otherwise creates a subclass of the super class with the SDF id.
     */
    protected ClassDefinition getClassDefinition(String guid, String symName, String superClassSymName) {
        if (taskClassDefinition == null) {
            PropertyFilter pf = new PropertyFilter();
            pf.addIncludeType(0, null, Boolean.TRUE, FilteredPropertyType.ANY, null);
            ClassDefinition cd = fetchOptionalClassDefinition(symName, pf);
            Id sdfId = (guid != null && guid.length() > 0) ? new Id(guid) : null;
            if (cd == null) {
                ClassDefinition superCD = Factory.ClassDefinition.fetchInstance(
                        handlerCtx.getTargetObjectStore().getFetchlessCEObject(), superClassSymName, pf);
                cd = (sdfId != null) ? superCD.createSubclass(sdfId) : superCD.createSubclass();
                cd.set_SymbolicName(symName);
            } else {
                if (sdfId != null && !sdfId.equals(cd.get_Id())) {
                    throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_TASK,
                            "A0153E.REDEPLOY_TASK_UNMATCH_IDS", symName);
                }
                setRedeploying(true);
            }
            taskClassDefinition = cd;
        }
        return taskClassDefinition;
    }

    protected void preSaveProcessing(ClassDefinition classDef) {
        // nothing beyond the display names, descriptions and property definitions
    }

    protected DeploymentContinuationLevel getDeploymentContinuationLevel() {
        return DeploymentContinuationLevel.NEXT_TASK;
    }

    /**
     * Context of a task class deployment: property templates, and the document classes a task
     * type files into.
     */
    public interface Context extends CEClassDefinitionHandler.CEClassDefinitionHandlerContext {

        /**
         * @return the effective symbolic names of the filing document types of the task type
         */
        public List<String> getEffectiveFilingDocumentTypes(TaskType taskType);
    }
}
