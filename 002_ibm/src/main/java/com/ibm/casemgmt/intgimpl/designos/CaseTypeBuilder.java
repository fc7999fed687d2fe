/*
 * Rewrites every case type of a solution definition in place. It replaces an old solution prefix
 * with a new one in names, page names, document type references, property ids and task data, and
 * gives new ids where it renames things. The static factory builds an instance that holds both
 * prefixes, the two reuse flags and a shared PropertiesUpdater, then walks each case type once.
 * Views go to updateViewTypes, tasks go to updateTaskTypes, and property definitions and condition
 * expressions go to the PropertiesUpdater. preserveIds and the reuse flags decide which parts stay
 * untouched, but page names, task names, workflow names and parent task names are processed
 * whatever the flags say. Each prefix update goes through SolutionBuilder.replacePrefix and is
 * applied only when that call returns non-null text that differs other than by letter case.
 */
package com.ibm.casemgmt.intgimpl.designos;

import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseTypeType;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseTypesType;
import com.ibm.xmlns.prod.ecm.acm.sdf.GroupType;
import com.ibm.xmlns.prod.ecm.acm.sdf.PropertyDefinitionsType;
import com.ibm.xmlns.prod.ecm.acm.sdf.PropertyMapType;
import com.ibm.xmlns.prod.ecm.acm.sdf.RolePageNameType;
import com.ibm.xmlns.prod.ecm.acm.sdf.RolePageNamesType;
import com.ibm.xmlns.prod.ecm.acm.sdf.TaskType;
import com.ibm.xmlns.prod.ecm.acm.sdf.TasksType;
import com.ibm.xmlns.prod.ecm.acm.sdf.ViewType;
import com.ibm.xmlns.prod.ecm.acm.sdf.ViewsType;
import com.ibm.xmlns.prod.ecm.acm.sdf.WorkflowPropertyMapsType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * updates the case types in solution package
 */
public final class CaseTypeBuilder
{
    /**
     * Logs under a shared category name rather than this class's name, and is used for the entry
     * messages of updateSdfCaseTypes, updateViewTypes and updateTaskTypes.
     */
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
    /**
     * Prefix to look for in each name; it is paired with newSolPrefix on every replacePrefix call
     * in this class.
     */
    private String oldSolPrefix;
    private String newSolPrefix;
    /**
     * When true, the initiating document type and the task filing document type names keep their
     * old prefix.
     */
    private Boolean reuseDocTypes;
    /**
     * When true, the case title, views, task preconditions, workflow property map names, property
     * update triggers and task properties are left as they are.
     */
    private Boolean reuseProperties;
    /**
     * Shared delegate that rewrites property definitions and the property references inside
     * condition expressions; the same instance serves both case and task properties.
     */
    private PropertiesUpdater propertiesUpdater;
    
    /**
     * Private, so instances are made only through updateSdfCaseTypes, which runs the update right
     * after construction.
     */
    private CaseTypeBuilder(String oldPrefix, String newPrefix, PropertiesUpdater propsUpdater,
            Boolean reuseDT, Boolean reuseProps)
    {
        oldSolPrefix = oldPrefix;
        newSolPrefix = newPrefix;
        reuseDocTypes = reuseDT;
        reuseProperties = reuseProps;
        propertiesUpdater = propsUpdater;
    }

    /**
     * Changes the passed CaseTypesType in place and returns the builder that did the work, with no
     * copy made. opType and preserveIds are passed down to each property-definition update rather
     * than stored in fields.
     */
    public static CaseTypeBuilder updateSdfCaseTypes(CaseTypesType cases,
            PropertiesUpdater propsUpdater, String oldPrefix, String newPrefix,
            Boolean reuseDT, Boolean reuseProps, SolutionBuilder.OperationType opType, boolean preserveIds)
    {
        CaseMgmtLogger.info(logger, "updateCaseTypes");
        CaseTypeBuilder caseTypesUpdater = new CaseTypeBuilder(oldPrefix, newPrefix, propsUpdater, reuseDT, reuseProps);
        caseTypesUpdater.updateCaseTypes(cases, opType, preserveIds);
        return caseTypesUpdater;
    }
    
    /**
     * Handles the case types in list order. Within one case the steps do not depend on each other,
     * except that a new id is generated only together with a name change.
     */
    private void updateCaseTypes(CaseTypesType cases, SolutionBuilder.OperationType opType, boolean preserveIds)
    {
        List<CaseTypeType> caseList = cases.getCaseType();

        for (CaseTypeType c : caseList)
        {
            // update the case type name and regenerate its GUID
            if (!preserveIds)
            {
                String caseName = c.getName();
                String updatedCaseName = SolutionBuilder.replacePrefix(caseName, oldSolPrefix, newSolPrefix);
                // Example: if replacePrefix returns "XYZ_Claim" for "ABC_Claim", the name is set
                // and a fresh id from Id.createId replaces the old one. A null result, or one such
                // as "abc_claim" that differs only in case, leaves both the name and the id
                // unchanged.
                if (updatedCaseName != null && !updatedCaseName.equalsIgnoreCase(caseName))
                {
                    c.setName(updatedCaseName);
                    String newGUID = Id.createId().toString();
                    c.setId(newGUID);
                }
            }
            // update the case initiating document type name
            if (!reuseDocTypes && !preserveIds)
            {
                // Runs only when document types are not reused and ids are not preserved.
                String caseInitDocType = c.getInitiatingDocumentType();
                String updatedCaseInitDocType = SolutionBuilder.replacePrefix(caseInitDocType, oldSolPrefix, newSolPrefix);
                if (updatedCaseInitDocType != null && !updatedCaseInitDocType.equalsIgnoreCase(caseInitDocType))
                    c.setInitiatingDocumentType(updatedCaseInitDocType);
            }
            // update the case title
            if (!preserveIds && !reuseProperties)
            {
                // Rewritten only when properties are not reused and ids are not preserved, the
                // same condition that guards the views.
                String caseTitle = c.getCaseTitle();
                String updatedCaseTitle = SolutionBuilder.replacePrefix(caseTitle, oldSolPrefix, newSolPrefix);
                if (updatedCaseTitle != null && !updatedCaseTitle.equalsIgnoreCase(caseTitle))
                    c.setCaseTitle(updatedCaseTitle);
            }
            // update the case creation page name
            String caseCreationPageName = c.getCaseCreationPageName();
            // Page names are rewritten regardless of preserveIds and the reuse flags, unlike the
            // fields above.
            String updatedCaseCreationPageName = SolutionBuilder.replacePrefix(
                    caseCreationPageName, oldSolPrefix, newSolPrefix);
            if (updatedCaseCreationPageName != null
                    && !updatedCaseCreationPageName.equalsIgnoreCase(caseCreationPageName))
                c.setCaseCreationPageName(updatedCaseCreationPageName);
            
            // update the case split page name
            String caseSplitPageName = c.getCaseSplitPageName();
            String updatedCaseSplitPageName = SolutionBuilder.replacePrefix(
                    caseSplitPageName, oldSolPrefix, newSolPrefix);
            if (updatedCaseSplitPageName != null
                    && !updatedCaseSplitPageName.equalsIgnoreCase(caseSplitPageName))
                c.setCaseSplitPageName(updatedCaseSplitPageName);

            // update the case page name
            String casePageName = c.getCasePageName();
            String updatedCasePageName = SolutionBuilder.replacePrefix(casePageName,
                    oldSolPrefix, newSolPrefix);
            if (updatedCasePageName != null
                    && !updatedCasePageName.equalsIgnoreCase(casePageName))
                c.setCasePageName(updatedCasePageName);

            // update the role based case page names
            RolePageNamesType rpns = c.getRolePageNames();
            // Role page names are optional: a missing container skips the loop, and each entry is
            // updated through its own setter.
            if (rpns != null)
            {
                List<RolePageNameType> rpnList = rpns.getRolePageName();
                for (RolePageNameType r : rpnList)
                {
                    String roleCasePageName = r.getCasePageName();
                    String updatedRoleCasePageName = SolutionBuilder.replacePrefix(
                            roleCasePageName, oldSolPrefix, newSolPrefix);
                    if (updatedRoleCasePageName != null
                            && !updatedRoleCasePageName.equalsIgnoreCase(roleCasePageName))
                        r.setCasePageName(updatedRoleCasePageName);
                }
            }
            // update the dynamic step page name
            String dynamicStepPageName = c.getDynamicStepPageName();
            if (dynamicStepPageName != null) // a case type doesn't have to define this
            {
                String updatedDynamicStepPageName = SolutionBuilder.replacePrefix(
                        dynamicStepPageName, oldSolPrefix, newSolPrefix);
                if (updatedDynamicStepPageName != null
                        && !updatedDynamicStepPageName.equalsIgnoreCase(dynamicStepPageName))
                    c.setDynamicStepPageName(updatedDynamicStepPageName);
            }

            // update the case properties
            PropertyDefinitionsType pdefsType = c.getCaseProperties();
            // Case properties go to the PropertiesUpdater even when preserveIds or reuseProperties
            // is set. opType and preserveIds are passed along, and what happens to them is up to
            // the updater.
            if (pdefsType != null)
                propertiesUpdater.updatePropDefs(pdefsType.getPropertyDefinition(), opType, preserveIds);

            // update the views
            if (!reuseProperties && !preserveIds)
            {
                // updateViewTypes accepts a null ViewsType, so no check is needed here.
                ViewsType views = c.getViews();
                updateViewTypes(views);
            }
            
            // update the tasks
            TasksType tasks = c.getTasks();
            // Tasks are handed over with the same opType and preserveIds; a null TasksType is
            // handled inside updateTaskTypes.
            updateTaskTypes(tasks, opType, preserveIds);
        }
    }

    /**
     * Rewrites the property ids referenced by each view and by each group inside it. Each list is
     * first built into a scratch list and then copied back into the same list object, so the view
     * keeps its own list with entries in their original order.
     */
    private void updateViewTypes(ViewsType views)
    {
        CaseMgmtLogger.info(logger, "updateViewTypes");

        if (views != null)
        {
            List<ViewType> viewList = views.getView();
            for (ViewType v : viewList)
            {
                List<String> propIds = v.getPropertyId();
                // One scratch list holds the view ids and is then cleared and reused for every
                // group below.
                List<String> newIds = new ArrayList<String>();
                for (String id : propIds)
                {
                    String updatedViewId = SolutionBuilder.replacePrefix(id, oldSolPrefix, newSolPrefix);
                    if (updatedViewId != null && !updatedViewId.equalsIgnoreCase(id))
                        newIds.add(updatedViewId);
                    else
                        newIds.add(id);
                }
                // An empty id list gives an empty scratch list, so the clear-and-refill is skipped
                // and the list is left alone.
                if (newIds.size() > 0)
                {
                    propIds.clear();
                    for (String newId : newIds)
                        propIds.add(newId);
                }
                
                // update the property Ids in the case summary group view
                List<GroupType> groupView = v.getGroup();
                if (groupView != null)
                {
                    for (GroupType gp : groupView)
                    {
                        List<String> grpPropIds = gp.getPropertyId();
                        // Clearing here drops the view's ids from the scratch list before this
                        // group's ids are collected.
                        newIds.clear();
                        for (String id : grpPropIds)
                        {
                            String updatedId = SolutionBuilder.replacePrefix(id, oldSolPrefix, newSolPrefix);
                            if (updatedId != null && !updatedId.equalsIgnoreCase(id))
                                newIds.add(updatedId);
                            else
                                newIds.add(id);
                        }
                        if (newIds.size() > 0)
                        {
                            grpPropIds.clear();
                            for (String newId : newIds)
                                grpPropIds.add(newId);
                        }
                    }
                }
            }
        }
    }


    /**
     * For each task, in order: name, filing document types, workflow name, new id, precondition,
     * workflow property maps, parent task, update triggers, then task properties. Parent task
     * references are rewritten with the same prefix pair as task names.
     */
    private void updateTaskTypes(TasksType tasks, SolutionBuilder.OperationType opType, boolean preserveIds)
    {
        CaseMgmtLogger.info(logger, "updateTaskTypes");
        // update task types
        if (tasks != null)
        {
            List<TaskType> taskList = tasks.getTask();
            for (TaskType t : taskList)
            {
                // Task names are rewritten regardless of preserveIds and the reuse flags.
                String taskName = t.getName();
                String updatedTaskName = SolutionBuilder.replacePrefix(taskName, oldSolPrefix, newSolPrefix);
                if (updatedTaskName != null && !updatedTaskName.equalsIgnoreCase(taskName))
                    t.setName(updatedTaskName);
                
                // update the filing document types
                if (!reuseDocTypes && !preserveIds)
                {
                    // Entries are replaced by index with set, so their positions stay the same;
                    // null entries are skipped.
                    List<String> filingDocumentTypes = t.getFilingDocumentType();
                    if (filingDocumentTypes != null && filingDocumentTypes.size() > 0)
                    {
                        for (int i = 0; i < filingDocumentTypes.size(); i++)
                        {
                            String taskFilingDocType = filingDocumentTypes.get(i);
                            if (taskFilingDocType != null)
                            {
                                String updatedTaskFilingDocType = SolutionBuilder.replacePrefix(
                                        taskFilingDocType, oldSolPrefix, newSolPrefix);
                                if (updatedTaskFilingDocType != null
                                        && !updatedTaskFilingDocType
                                                .equalsIgnoreCase(taskFilingDocType))
                                    filingDocumentTypes.set(i, updatedTaskFilingDocType);
                            }
                        }
                    }
                }

                // update the workflow name
                String taskWorkflowName = t.getWorkflowName();
                // Workflow names follow the same rule as task names and are rewritten whatever the
                // flags say.
                String updatedTaskWorkflowName = SolutionBuilder.replacePrefix(taskWorkflowName, oldSolPrefix, newSolPrefix);
                if (updatedTaskWorkflowName != null && !updatedTaskWorkflowName.equalsIgnoreCase(taskWorkflowName))
                    t.setWorkflowName(updatedTaskWorkflowName);
                
                // assign a new GUID
                String newGUID = Id.createId().toString();
                // Every task gets a new id on each run, whether or not its name changed and
                // whether or not preserveIds is set.
                t.setId(newGUID);

                // update the property precondition expression
                if (!reuseProperties && !preserveIds)
                {
                    String preCondExpr = t.getPropertyPrecondition();
                    if (preCondExpr != null)
                    {
                        // The rewritten expression is stored as returned, with no null or equality
                        // check, unlike the prefix replacements in this method.
                        String updatedPreCondExpr = propertiesUpdater.updatePropsInCondExpr(preCondExpr);
                        t.setPropertyPrecondition(updatedPreCondExpr);
                    }
                }
                
                // update the property names in the workflow property maps
                if (!reuseProperties && !preserveIds)
                {
                    WorkflowPropertyMapsType wfPropMapType = t.getWorkflowPropertyMaps();
                    if (wfPropMapType != null)
                    {
                        List<PropertyMapType> propMapTypeList = wfPropMapType.getPropertyMap();
                        if (propMapTypeList != null)
                        {
                            // The iterator is used only for reading; each map entry is renamed in
                            // place and none is removed.
                            Iterator<PropertyMapType> it = propMapTypeList.iterator();
                            while (it.hasNext())
                            {
                                PropertyMapType propMap = it.next();
                                String propName = propMap.getPropertyName();
                                if (propName != null)
                                {
                                    String updatedPropName = SolutionBuilder.replacePrefix(propName, oldSolPrefix, newSolPrefix);
                                    if (updatedPropName != null && !updatedPropName.equalsIgnoreCase(propName))
                                        propMap.setPropertyName(updatedPropName);
                                }
                            }
                        }
                    }
                }
                
                // update the parent task name if it's non-null and non-empty
                String parentTaskName = t.getParentTask();
                // A null or empty parent task name means there is nothing to rewrite, so the field
                // is left as it is.
                if (parentTaskName != null && !parentTaskName.equalsIgnoreCase(""))
                {
                    String updatedParentTaskName = SolutionBuilder.replacePrefix(parentTaskName, oldSolPrefix, newSolPrefix);
                    if (updatedParentTaskName != null && !updatedParentTaskName.equalsIgnoreCase(parentTaskName))
                        t.setParentTask(updatedParentTaskName);
                }

                // update the property Ids in the property update triggers
                if (!reuseProperties && !preserveIds)
                {
                    List<String> propertyUpdateTriggers = t.getPropertyUpdateTrigger();
                    if (propertyUpdateTriggers != null && propertyUpdateTriggers.size() > 0)
                    {
                        for (int i = 0; i < propertyUpdateTriggers.size(); i++)
                        {
                            String propertyUpdateTrigger = propertyUpdateTriggers.get(i);
                            // Each trigger is passed to the condition-expression rewriter and
                            // written back by index only when the result is non-null and differs
                            // beyond letter case.
                            String updatedPropertyUpdateTrigger = propertiesUpdater.updatePropsInCondExpr(
                                    propertyUpdateTrigger);
                            if (updatedPropertyUpdateTrigger != null
                                    && !updatedPropertyUpdateTrigger
                                            .equalsIgnoreCase(propertyUpdateTrigger))
                                propertyUpdateTriggers.set(i, updatedPropertyUpdateTrigger);
                        }
                    }
                }

                // update the task properties
                if (!reuseProperties && !preserveIds)
                {
                    // Task properties use the same PropertiesUpdater as case properties. Because
                    // this block runs only when preserveIds is false, the preserveIds passed on
                    // here is always false.
                    PropertyDefinitionsType taskProperties = t.getTaskProperties();
                    if (taskProperties != null)
                        propertiesUpdater.updatePropDefs(taskProperties.getPropertyDefinition(), opType, preserveIds);
                }
            }
        }
    }
}
