/*
 * Holds the settings of one case type, parsed from key=value text in the engine object property
 * CmAcmConfiguration and from the id list in CmAcmAssociatedTaskClassIdList, and writes them back
 * to those same two properties through updateEngineObjectProperties. The parsing constructor loads
 * the text into java.util.Properties and passes it to per-section loaders. Prefixed keys such as
 * view.<name>, rule.<name>, casePage.<role> and pageViewType.<type>... become maps or nested
 * PageViewType and PageViewTypeGroup objects, and each of those saves its own keys back under the
 * same prefix. Setters change the live fields, and the read-only views read through to them,
 * except that their lists of nested views are built once and then cached. Group display names come
 * from a per-solution resource bundle under the folder named by the icm.shared.folder system
 * property, loaded inside a privileged action.
 */
package com.ibm.casemgmt.intgimpl.targetos;

import com.filenet.api.collection.IdList;
import com.filenet.api.core.Factory;
import com.filenet.api.property.Properties;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.CaseViewType;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.constants.WorkflowType;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class CaseConfiguration
{
    /**
     * Shared by the warning in loadTaskClasses and the trace messages in the group key and
     * resource path helpers.
     */
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");	
	
    public static final int INSTANCE_FOLDER_STRUCTURE_YYYY_MM = 1;
    public static final int INSTANCE_FOLDER_STRUCTURE_YYYY_MM_DD = 2;
    public static final int INSTANCE_FOLDER_STRUCTURE_YYYY_MM_DD_HH = 3;

    public static final int INSTANCE_FOLDER_STRUCTURE_DEFAULT = INSTANCE_FOLDER_STRUCTURE_YYYY_MM_DD_HH;
    
    public static final String DEFAULT_NAME_FORMAT = "{number}";

    private static final String EMPTY_STRING = "";
    private static final String DOT = ".";
    private static final String COMMA = ",";
    
    /**
     * Keys of the flat properties text. Top-level settings use these names directly. Per-item
     * entries join a prefix, a dot and an item name, such as casePage.<role>, view.<referenceName>
     * or discretionaryTaskClass.<id>.workflow.
     */
    private static final String INSTANCE_FOLDER_STRUCTURE = "instanceFolderStructure";
    private static final String IDENTIFIER_FORMAT = "identifierFormat";
    private static final String NAME_FORMAT = "nameFormat";
    private static final String XPDL_VERSION_ID = "xpdlVersionID";
    private static final String PAGE_VIEW_TYPES = "pageViewTypes";
    private static final String PAGE_VIEW_TYPE = "pageViewType"; //to identify a page view type prefix
    private static final String PROPERTIES = "properties";
    private static final String CASE_CREATION_PAGE = "caseCreationPage";
    private static final String CASE_PAGE = "casePage";
    private static final String CASE_SPLIT_PAGE = "caseSplitPage";
    private static final String DISCRETIONARY_TASK_CLASS = "discretionaryTaskClass";
    private static final String WORKFLOW = "workflow";
    private static final String WORKFLOW_TYPE = "workflowType";
    private static final String ONE_BPM = "OneBPM"; // for workflow type = OneBPM
    private static final String FORWARD_SLASH = "/";
    private static final String BACK_SLASH = "\\";
    private static final String RESOURCES = "resources";
    private static final String CASE_TITLE_PROPERTY_NAME = "caseTitlePropertyName";
    private static final String DYNAMIC_TASK_CLASS_NAME = "dynamicTaskClassName";
    private static final String DYNAMIC_TASK_SUPPORT = "dynamicTaskSupport";
    private static final String DYNAMIC_TASK_STEP_PAGE = "dynamicTaskStepPage";
    private static final String DYNAMIC_TASK_STEP_PAGE_NAME = "dynamicTaskStepPageName";
    private static final String VIEW = "view";
    private static final String RULE = "rule";
    private static final String DEFAULT_VIEW_REFERENCE_NAME = "defaultViewReferenceName";
    private static final String EXTERNAL_DOCUMENTS_SUPPORT = "externalDocumentsSupport";
    private static final String BOX_COLLABORATION_SUPPORT = "boxCollaborationSupport";
    private static final String COPY_EXTERNAL_DOCUMENT_TITLE = "copyExternalDocumentTitle";
    
    /**
     * Prefix for per-task-type entries of the form
     * taskDefaultView.<taskTypeName>=<viewReferenceName>.
     */
    private static final String TASK_DEFAULT_VIEW = "taskDefaultView";
    

    /**
     * Shared default for properties lists that are absent or empty, so PageViewType and
     * PageViewTypeGroup return an empty list rather than null. Being unmodifiable, no caller can
     * add to this instance shared by all configurations.
     */
    private static final List<String> EMPTY_PROPERTIES = Collections.unmodifiableList(new ArrayList<String>());
    /**
     * Default for pageViewTypes when the text has no pageViewTypes key. Because of it,
     * generateConfigurationString can call size() without a null check.
     */
    private static final List<PageViewType> EMPTY_PAGE_VIEW_TYPES = Collections.unmodifiableList(new ArrayList<PageViewType>());

    /**
     * Read-only face of a configuration: it carries every getter of the enclosing class but no
     * setter, and it is what getUnmodifiableInstance hands out.
     */
    public static interface Unmodifiable
    {
        public int getInstanceFolderStructure();
        public String getIdentifierFormat();
        public String getNameFormat();
        public String getXpdlVersionID();
        public List<Id> getTaskClassIds();
        public boolean containsTaskClass(Id clsId);
        public String getDiscretionaryTaskWorkflow(Id clsId);
        public WorkflowType getDiscretionaryTaskWorkflowType(Id clsId);
        public List<UnmodifiablePageViewType> getPageViewTypes();
        public String getCaseCreationPage();
        public String getCaseSplitPage();
        public String getCasePage();
        public String getCasePage(String role);
        public String getCaseTitlePropertyName();
        public String getDynamicTaskClassName();
        public boolean getDynamicTaskSupport();
        public String getDynamicTaskStepPage();
        public String getDynamicTaskStepPageName();
        public Id getViewId(String referenceName);
        public Id getRuleId(String referenceName);
        public String getDefaultViewReferenceName();
        public boolean getExternalDocumentsSupport();
        public boolean getBoxCollaborationSupport();
        public boolean getCopyExternalDocumentTitle();
        public String getTaskDefaultViewReferenceName(String taskTypeName);
    }

    /**
     * Each method forwards to the enclosing instance, so values set later through the setters are
     * seen here. The one exception is getPageViewTypes, whose result is cached.
     */
    private class UnmodifiableImpl implements Unmodifiable
    {
        /**
         * Filled on the first getPageViewTypes call and reused afterwards. Page view types set on
         * the configuration after that call are therefore not seen through this view.
         */
        private List<UnmodifiablePageViewType> unmodPVTs;

        UnmodifiableImpl()
        {
            // no op
        }

        @Override
        public int getInstanceFolderStructure()
        {
            return CaseConfiguration.this.getInstanceFolderStructure();
        }

        @Override
        public String getIdentifierFormat()
        {
            return CaseConfiguration.this.getIdentifierFormat();
        }

        @Override
        public String getNameFormat()
        {
            return CaseConfiguration.this.getNameFormat();
        }

        @Override
        public String getXpdlVersionID()
        {
            return CaseConfiguration.this.getXpdlVersionID();
        }

        @Override
        public List<Id> getTaskClassIds()
        {
            return CaseConfiguration.this.getTaskClassIds();
        }

        @Override
        public boolean containsTaskClass(Id clsId)
        {
            return CaseConfiguration.this.containsTaskClass(clsId);
        }

        @Override
        public String getDiscretionaryTaskWorkflow(Id clsId)
        {
            return CaseConfiguration.this.getDiscretionaryTaskWorkflow(clsId);
        }

        @Override
        public WorkflowType getDiscretionaryTaskWorkflowType(Id clsId)
        {
            return CaseConfiguration.this.getDiscretionaryTaskWorkflowType(clsId);
        }

        @Override
        public List<UnmodifiablePageViewType> getPageViewTypes()
        {
            // Builds the list lazily. Each PageViewType contributes its own read-only view object,
            // not a copy, so the properties and groups read through it stay live.
            if (unmodPVTs == null)
            {
                List<UnmodifiablePageViewType> tempUnmodPVTs = new ArrayList<UnmodifiablePageViewType>();
                List<PageViewType> pvts = CaseConfiguration.this.getPageViewTypes();
                if (pvts != null)
                {
                    Iterator<PageViewType> it = pvts.iterator();
                    while (it.hasNext())
                    {
                        PageViewType pvt = it.next();
                        tempUnmodPVTs.add(pvt.getUnmodifiable());
                    }
                }

                // Wrapped so callers of the read-only interface cannot add or remove entries.
                unmodPVTs = Collections.unmodifiableList(tempUnmodPVTs);
            }

            return unmodPVTs;
        }

        @Override
        public String getCaseCreationPage()
        {
            return CaseConfiguration.this.getCaseCreationPage();
        }

        @Override
        public String getCaseSplitPage()
        {
            return CaseConfiguration.this.getCaseSplitPage();
        }

        @Override
        public String getCasePage()
        {
            return CaseConfiguration.this.getCasePage();
        }

        @Override
        public String getCasePage(String role)
        {
            return CaseConfiguration.this.getCasePage(role);
        }
        
        @Override
        public String getCaseTitlePropertyName()
        {
            return CaseConfiguration.this.getCaseTitlePropertyName();
        }

        @Override
        public String getDynamicTaskClassName()
        {
            return CaseConfiguration.this.getDynamicTaskClassName();
        }

        @Override
        public boolean getDynamicTaskSupport()
        {
            return CaseConfiguration.this.getDynamicTaskSupport();
        }

        @Override
        public String getDynamicTaskStepPage()
        {
            return CaseConfiguration.this.getDynamicTaskStepPage();
        }

        @Override
        public String getDynamicTaskStepPageName()
        {
            return CaseConfiguration.this.getDynamicTaskStepPageName();
        }

        @Override
        public Id getViewId(String referenceName) 
        {
            return CaseConfiguration.this.getViewId(referenceName);
        }
        
        @Override
        public Id getRuleId(String referenceName)
        {
            return CaseConfiguration.this.getRuleId(referenceName);
        }

        @Override
        public String getDefaultViewReferenceName() 
        {
            return CaseConfiguration.this.getDefaultViewReferenceName();
        }

        @Override
        public boolean getExternalDocumentsSupport()
        {
            return CaseConfiguration.this.getExternalDocumentsSupport();
        }

        @Override
        public boolean getBoxCollaborationSupport()
        {
            return CaseConfiguration.this.getBoxCollaborationSupport();
        }

        @Override
        public boolean getCopyExternalDocumentTitle()
        {
            return CaseConfiguration.this.getCopyExternalDocumentTitle();
        }

        @Override
        public String getTaskDefaultViewReferenceName(String taskTypeName)
        {
            // Forwards to the plural-named getter, which returns the single reference name mapped
            // to the task type, or null.
            return CaseConfiguration.this.getTaskDefaultViewReferenceNames(taskTypeName);
        }
        

    }

    /**
     * Pairs a discretionary workflow name with its type. Both fields are final, so a change means
     * putting a new instance into the map.
     */
    private static final class WorkflowInfo
    {
        private final String name;
        private final WorkflowType type;

        WorkflowInfo(String name, WorkflowType type)
        {
            this.name = name;
            this.type = type;
        }

        String getName()
        {
            return name;
        }

        WorkflowType getType()
        {
            return type;
        }
    }

    /**
     * One view per configuration; getUnmodifiable returns this same object on every call.
     */
    private final UnmodifiableImpl unmodifiableImpl = new UnmodifiableImpl();

    /**
     * Fields mirror entries of the properties text. String fields left null are simply not written
     * by generateConfigurationString.
     */
    private int instanceFolderStructure;
    private String identifierFormat;
    private String nameFormat;
    private String xpdlVersionID;

    // Keeps task classes in a consistent order.
    private final List<Id> taskClassIds = new ArrayList<Id>();
    /**
     * Mirrors taskClassIds for constant-time membership checks. Every method that changes the list
     * rebuilds or updates this set in the same call, so the two stay in step.
     */
    private final Set<Id> taskClassIdSet = new HashSet<Id>();
    /**
     * Keyed by task class id. Filled in loadTaskClasses only for ids whose
     * discretionaryTaskClass.<id>.workflow entry is non-empty.
     */
    private final Map<Id, WorkflowInfo> discretionaryTaskWorkflows = new HashMap<Id, WorkflowInfo>();
    private List<PageViewType> pageViewTypes;

    private String caseCreationPage;
    private String casePage;
    private String caseSplitPage;
    /**
     * Role name to page, read from casePage.<role> keys. This is separate from the single casePage
     * field read from the bare casePage key.
     */
    private Map<String, String> roleCasePages = new HashMap<String, String>();

	private String caseTitlePropertyName;
    private String dynamicTaskClassName;
    /**
     * Kept as the raw text of the entry so that a missing entry stays null and is left out when
     * saving. The getter turns it into a boolean.
     */
    private String dynamicTaskSupport;
    private String dynamicTaskStepPage;
    private String dynamicTaskStepPageName;

    /**
     * Reference name to id text. The getter and setter convert between this text and Id.
     */
    private Map<String, String> viewIds = new HashMap<String, String>();
    private Map<String, String> ruleIds = new HashMap<String, String>();

    private String defaultViewReferenceName;
    private String externalDocumentsSupport; 
    private String boxCollaborationSupport;
    
    private String copyExternalDocumentTitle; 
    
    // Case Type Task default view reference names mapping
    private Map<String, String> taskDefaultViewReferenceNames = new HashMap<String, String>();

    /**
     * Starts at value 1 (year/month folders) with empty format strings and no page view types. The
     * page, dynamic task and support fields stay null, and all maps start empty.
     */
    public CaseConfiguration()
    {
        this.instanceFolderStructure = INSTANCE_FOLDER_STRUCTURE_YYYY_MM;
        this.identifierFormat = EMPTY_STRING;
        this.nameFormat = EMPTY_STRING;
        this.xpdlVersionID = EMPTY_STRING;
        this.caseTitlePropertyName = EMPTY_STRING;
        this.pageViewTypes = EMPTY_PAGE_VIEW_TYPES;
    }
    
    /**
     * Parses the engine properties and returns only the read-only view, so the caller never gets a
     * reference to the mutable configuration.
     */
    public static Unmodifiable getUnmodifiableInstance(Properties engObjProps)
    {
    	CaseConfiguration caseConfig = new CaseConfiguration(engObjProps);
    	return caseConfig.getUnmodifiable();
    }

    /**
     * Starts from the no-arg defaults, then overwrites them with values from the
     * CmAcmConfiguration text and the associated task class id list.
     */
    public CaseConfiguration(Properties engObjProps)
    {
        this();
        try
        {
            String config = engObjProps.getStringValue("CmAcmConfiguration");
            StringReader r = new StringReader(config);
            java.util.Properties props = new java.util.Properties();
            // Reading from a StringReader is why the text is decoded by java.util.Properties
            // rules: comment lines are ignored and backslash escapes are resolved. Any IOException
            // is rethrown unchecked below.
            props.load(r);
            
            // Defaults to "1" when the key is absent. A non-numeric value throws
            // NumberFormatException, which is not caught here and leaves the constructor.
            this.instanceFolderStructure = Integer.parseInt(props.getProperty(INSTANCE_FOLDER_STRUCTURE, "" + INSTANCE_FOLDER_STRUCTURE_YYYY_MM));
            // getProperty returns null for an absent key, which replaces the empty-string default
            // set by this().
            this.identifierFormat = props.getProperty(IDENTIFIER_FORMAT);
            this.nameFormat = props.getProperty(NAME_FORMAT);
            this.xpdlVersionID = props.getProperty(XPDL_VERSION_ID);
            loadPageViewTypes(props);
            // Needs both sources: the ordered id list comes from the engine property, and the
            // per-id workflow entries come from the text.
            loadTaskClasses(props, engObjProps);
            this.caseCreationPage = props.getProperty(CASE_CREATION_PAGE);
            this.casePage = props.getProperty(CASE_PAGE);
            this.caseSplitPage = props.getProperty(CASE_SPLIT_PAGE);
            loadRoleCasePages(props);
            this.caseTitlePropertyName = props.getProperty(CASE_TITLE_PROPERTY_NAME);
            
            // Fall back to the default case title property name when none is configured
            if(caseTitlePropertyName == null)
            {
            	caseTitlePropertyName = "CmAcmCaseIdentifier";
            }
            
            this.dynamicTaskClassName = props.getProperty(DYNAMIC_TASK_CLASS_NAME);
            this.dynamicTaskSupport = props.getProperty(DYNAMIC_TASK_SUPPORT);
            this.dynamicTaskStepPage = props.getProperty(DYNAMIC_TASK_STEP_PAGE);
            this.dynamicTaskStepPageName = props.getProperty(DYNAMIC_TASK_STEP_PAGE_NAME);
            loadViewIds(props);
            loadRuleIds(props);
            this.defaultViewReferenceName = props.getProperty(DEFAULT_VIEW_REFERENCE_NAME);
            this.externalDocumentsSupport = props.getProperty(EXTERNAL_DOCUMENTS_SUPPORT);
            this.boxCollaborationSupport = props.getProperty(BOX_COLLABORATION_SUPPORT);
            this.copyExternalDocumentTitle = props.getProperty(COPY_EXTERNAL_DOCUMENT_TITLE);
            loadTaskDefaultViewReferenceNames(props);
        }
        catch (IOException e)
        {
            // Wraps the checked IOException so the constructor does not have to declare it.
            throw new RuntimeException(e);
        }
    }

    public Unmodifiable getUnmodifiable()
    {
        return unmodifiableImpl;
    }

    /**
     * Replaces the task class list with the one of the given configuration and
     * clears the discretionary task workflows.
     * 
     * @param currentCaseConfig
     *            The configuration whose task classes are carried forward.
     */
    public void carryForwardRedeploymentState(CaseConfiguration currentCaseConfig)
    {
        // Discretionary workflows are dropped even for ids that are copied across. Only the
        // ordered id list of the other configuration is taken over.
        taskClassIds.clear();
        taskClassIdSet.clear();
        discretionaryTaskWorkflows.clear();

        taskClassIds.addAll(currentCaseConfig.taskClassIds);
        // Rebuilt from the copied list so the set and the list hold the same ids.
        taskClassIdSet.addAll(taskClassIds);
    }

    /**
     * Clears all three task class structures and refills them from the engine id list, keeping its
     * order. For each id it looks up a workflow name and a workflow type under that id's
     * discretionaryTaskClass keys. A missing or unrecognized type falls back to PE.
     */
    private void loadTaskClasses(java.util.Properties props, Properties engObjProps)
    {
        taskClassIds.clear();
        taskClassIdSet.clear();
        discretionaryTaskWorkflows.clear();

        IdList idlist = engObjProps.getIdListValue("CmAcmAssociatedTaskClassIdList");
        // With no id list, the task class list and the workflow map stay empty.
        if (idlist != null)
        {
            Iterator idsIt = idlist.iterator();
            while (idsIt.hasNext())
            {
                Id id = (Id) idsIt.next();
                taskClassIds.add(id);
                taskClassIdSet.add(id);
                String discretionaryWFKey = discretionaryTaskKey(id, WORKFLOW);
                String wf = props.getProperty(discretionaryWFKey);
                // An empty workflow name counts as none: no map entry is added, and the getters
                // return null for that id.
                if (wf != null && wf.length() != 0)
                {
                    String wfTypeVal = props.getProperty(discretionaryTaskKey(id, WORKFLOW_TYPE));
                    WorkflowType wftype;
                    if (wfTypeVal != null && wfTypeVal.length() != 0)
                    {
                        try
                        {
                            // A value rejected with IllegalArgumentException is handled below: it
                            // is mapped if it matches the OneBPM spelling, and otherwise logged
                            // and replaced by PE.
                            wftype = WorkflowType.fromStringValue(wfTypeVal);
                        }
                        catch (IllegalArgumentException e)
                        {
                        	// A stored value of "OneBPM" is mapped to WorkflowType.IBM_BPM.
                        	if (wfTypeVal.equalsIgnoreCase(ONE_BPM))
                        	{
                        		wftype = WorkflowType.IBM_BPM;
                        	}
                        	else
                        	{
	                            CaseMgmtLogger.warn(logger, "Unrecognized workflow type in case configuration: " + wfTypeVal);
	                            wftype = WorkflowType.PE;
                        	}
                        }
                    }
                    else
                    {
                        // With a workflow name but no type entry, the type is PE.
                        wftype = WorkflowType.PE;
                    }
                    discretionaryTaskWorkflows.put(id, new WorkflowInfo(wf, wftype));
                }
            }
        }
    }

    /**
     * The id text is lowercased before building the key, so stored keys must be lowercase to match
     * because getProperty is case-sensitive. Example: an id printing as {A1B2} with subKey
     * workflow gives discretionaryTaskClass.{a1b2}.workflow.
     */
    private String discretionaryTaskKey(Id id, String subKey)
    {
        return DISCRETIONARY_TASK_CLASS + DOT + id.toString().toLowerCase() + DOT + subKey;
    }

    /**
     * Writes the serialized text and a fresh id list into the two properties that the parsing
     * constructor reads from.
     */
    public void updateEngineObjectProperties(Properties engObjProps)
    {
        engObjProps.putValue("CmAcmConfiguration", generateConfigurationString());
        engObjProps.putValue("CmAcmAssociatedTaskClassIdList", generateAssociatedTaskClassIdList());
    }

    /**
     * Copies the ids in list order into a new IdList, so the stored order matches taskClassIds.
     */
    private IdList generateAssociatedTaskClassIdList()
    {
        IdList idlist = Factory.IdList.createList();
        Iterator<Id> idsIt = taskClassIds.iterator();
        while (idsIt.hasNext())
        {
            idlist.add(idsIt.next());
        }

        return idlist;
    }

    private void saveDiscretionaryTaskWorklows(java.util.Properties props)
    {
        for(Iterator<Id> i = taskClassIds.iterator(); i.hasNext();)
        {
            final Id id = i.next();
            if(discretionaryTaskWorkflows.containsKey(id))
            {
                WorkflowInfo wfInfo = discretionaryTaskWorkflows.get(id);
                props.setProperty(discretionaryTaskKey(id, WORKFLOW), wfInfo.getName());
                props.setProperty(discretionaryTaskKey(id, WORKFLOW_TYPE),wfInfo.getType().stringValue());
            }
        }
    }

    /**
     * Builds a new Properties object holding only non-null fields and the non-empty collections,
     * then stores it to text. Absent entries later load back as null or as their defaults.
     */
    private String generateConfigurationString()
    {
        java.util.Properties props = new java.util.Properties();
        props.setProperty(INSTANCE_FOLDER_STRUCTURE, Integer.toString(instanceFolderStructure)); 
        if (identifierFormat != null)
        {
            props.setProperty(IDENTIFIER_FORMAT, identifierFormat);
        }
        if (nameFormat != null)
        {
            props.setProperty(NAME_FORMAT, nameFormat);
        }
        if (xpdlVersionID != null)
        {
            props.setProperty(XPDL_VERSION_ID, xpdlVersionID);
        }
        
		if (casePage != null)
		{
			    props.setProperty(CASE_PAGE, casePage);
		}

		if (caseCreationPage != null)
		{
			    props.setProperty(CASE_CREATION_PAGE, caseCreationPage);
		}

		if (caseSplitPage != null)
		{
			    props.setProperty(CASE_SPLIT_PAGE, caseSplitPage);
		}

		// Writes one casePage.<role> entry per map pair.
		saveRoleCasePages(props);
		String pageViewTypes_value = "";
        // Joins the view type string values with commas in list order. For types whose values are
        // X and Y, this gives X,Y. Each type also writes its own pageViewType.<type>... keys.
        for (int i = 0; i < pageViewTypes.size(); i++)
        {
            if (i == 0)
            {
                pageViewTypes_value = pageViewTypes.get(i).getType().stringValue();
            }
            else
            {
                pageViewTypes_value += (COMMA + pageViewTypes.get(i).getType().stringValue());
            }
            pageViewTypes.get(i).saveToProps(props);
        }
        // An empty list leaves the key out, so loadPageViewTypes keeps the empty default on
        // reload.
        if (!pageViewTypes_value.equalsIgnoreCase(CaseConfiguration.EMPTY_STRING))
        {
            props.setProperty(PAGE_VIEW_TYPES, pageViewTypes_value);
        }
        // Written without a null check. The constructors and the setter never leave this field
        // null, though it is empty when only the no-arg constructor has set it and its getter has
        // not run.
        props.setProperty(CASE_TITLE_PROPERTY_NAME, caseTitlePropertyName);
        if (dynamicTaskClassName != null)
        {
            props.setProperty(DYNAMIC_TASK_CLASS_NAME, dynamicTaskClassName);
        }
        if (dynamicTaskSupport != null)
        {
            props.setProperty(DYNAMIC_TASK_SUPPORT, dynamicTaskSupport);
        }
        if (dynamicTaskStepPage != null)
        {
            props.setProperty(DYNAMIC_TASK_STEP_PAGE, dynamicTaskStepPage);
        }
        if (dynamicTaskStepPageName != null)
        {
            props.setProperty(DYNAMIC_TASK_STEP_PAGE_NAME, dynamicTaskStepPageName);
        }
        saveViewIds(props);
        saveRuleIds(props);
        if (defaultViewReferenceName != null)
        {
            props.setProperty(DEFAULT_VIEW_REFERENCE_NAME, defaultViewReferenceName);
        }
        if (externalDocumentsSupport != null)
        {
            props.setProperty(EXTERNAL_DOCUMENTS_SUPPORT, externalDocumentsSupport);
        }
        if (boxCollaborationSupport != null)
        {
            props.setProperty(BOX_COLLABORATION_SUPPORT, boxCollaborationSupport);
        }
        if (copyExternalDocumentTitle != null)
        {
            props.setProperty(COPY_EXTERNAL_DOCUMENT_TITLE, copyExternalDocumentTitle);
        }
        saveTaskDefaultViewReferenceNames(props);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            // store escapes special characters and writes a timestamp comment line before the
            // key=value lines. The parsing constructor skips that comment line when it loads the
            // text.
            props.store(out, null);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return out.toString();
    }

    public int getInstanceFolderStructure()
    {
        return instanceFolderStructure;
    }

    public void setInstanceFolderStructure(int val )
    {
        instanceFolderStructure = val;
    }

    public String getIdentifierFormat()
    {
        return identifierFormat;
    }

    public void setIdentifierFormat(String val )
    {
        identifierFormat = val;
    }

    public String getNameFormat()
    {
        return nameFormat;
    }

    public void setNameFormat(String val )
    {
        nameFormat = val;
    }

    public String getXpdlVersionID()
    {
        return xpdlVersionID;
    }

    public void setXpdlVersionID(String val )
    {
        xpdlVersionID = val;
    }

    /**
     * Returns a new list on each call, so changes made by the caller do not reach this
     * configuration or its set.
     */
    public List<Id> getTaskClassIds()
    {
        List<Id> ids = new ArrayList<Id>();
        ids.addAll(taskClassIds);
        return ids;
    }

    public boolean containsTaskClass(Id clsId)
    {
        // Checks the mirror set rather than scanning the ordered list.
        return taskClassIdSet.contains(clsId);
    }

    /**
     * Returns null for ids with no recorded workflow, including ids not in the task class list.
     */
    public String getDiscretionaryTaskWorkflow(Id clsId)
    {
        String wfName = null;
        WorkflowInfo info = discretionaryTaskWorkflows.get(clsId);
        if (info != null)
        {
            wfName = info.getName();
        }

        return wfName;
    }

    public WorkflowType getDiscretionaryTaskWorkflowType(Id clsId)
    {
        WorkflowType wfType = null;
        WorkflowInfo info = discretionaryTaskWorkflows.get(clsId);
        if (info != null)
        {
            wfType = info.getType();
        }

        return wfType;
    }

    /**
     * Appends the id only when it is new, so existing ids keep their position. Any discretionary
     * workflow stored for it is then removed.
     */
    public void addTaskClassAndClearDiscretionaryWorkflow(Id clsId)
    {
        if (!taskClassIdSet.contains(clsId))
        {
            taskClassIds.add(clsId);
            taskClassIdSet.add(clsId);
        }
        if (discretionaryTaskWorkflows.containsKey(clsId))
            discretionaryTaskWorkflows.remove(clsId);	//do not allow a referenced task class to also be connected to a discretionary task class
    }

    /**
     * Makes the given list the new task class list, in its order. Workflows are kept only for ids
     * that remain. Example: current [A,B] with referenced [B,C] drops A's workflow, keeps B's, and
     * leaves the list as [B,C].
     */
    public void replaceReferencedTaskClasses(List<Id> referencedIds)
    {
        Set<Id> referencedIdsSet = new HashSet<Id>();
        // Used for lookups during the pruning loop. Duplicates in referencedIds stay in the list
        // but appear once in the set.
        referencedIdsSet.addAll(referencedIds);

        for (Iterator<Id> idsIt = taskClassIds.iterator(); idsIt.hasNext();)
        {
            Id id = idsIt.next();

            if (!referencedIdsSet.contains(id))
            {
                discretionaryTaskWorkflows.remove(id);
            }
        }

        taskClassIds.clear();
        taskClassIdSet.clear();

        taskClassIds.addAll(referencedIds);
        taskClassIdSet.addAll(taskClassIds);
    }

    public List<PageViewType> getPageViewTypes()
    {
        return pageViewTypes;
    }
    
    public void setPageViewTypes(List<PageViewType> val )
    {
        // Wraps the caller's list without copying it, so later changes the caller makes to that
        // list show through. A null argument throws NullPointerException.
        pageViewTypes = Collections.unmodifiableList(val);
    }
    
    /**
     * Splits the comma list of view type names. Each name is turned into a CaseViewType and a
     * PageViewType that loads its own keys. When the key is absent, the empty default from this()
     * stays in place.
     */
    private void loadPageViewTypes(java.util.Properties props)
    {
        if (props.getProperty(PAGE_VIEW_TYPES) != null)
        {
            String viewTypes[] = props.getProperty(PAGE_VIEW_TYPES).split(COMMA);
            List<PageViewType> tempPageViewTypes = new ArrayList<PageViewType>();
            for (int i = 0; i < viewTypes.length; i++)
            {
                tempPageViewTypes.add(new PageViewType(CaseViewType.fromStringValue(viewTypes[i]), props));
            }
            pageViewTypes =  Collections.unmodifiableList(tempPageViewTypes);
        }
    }

    public String getCaseCreationPage()
    {
        return caseCreationPage;
    }

    public void setCaseCreationPage(String caseCreationPage)
    {
        this.caseCreationPage = caseCreationPage;
    }

    public String getCaseSplitPage()
    {
        return caseSplitPage;
    }

    public void setCaseSplitPage(String caseSplitPage)
    {
        this.caseSplitPage = caseSplitPage;
    }

    public String getCasePage()
    {
        return casePage;
    }
    
    public void setCasePage(String casePage)
    {
        this.casePage = casePage;
    }

	/**
	 * Scans every key for the casePage. prefix, and only the segment after the first dot is used
	 * as the role. Example: casePage.Manager=PageA maps Manager to PageA, and casePage.a.b would
	 * map role a. The bare casePage key does not match because the prefix includes the dot.
	 */
	private void loadRoleCasePages(java.util.Properties props)
	{
		for (Iterator i = props.keySet().iterator(); i.hasNext(); )
		{
			String key = (String)i.next();
			if (key.startsWith(CASE_PAGE + "."))
			{
				String role = key.split("\\.")[1];
				String casePage = props.getProperty(key);
				roleCasePages.put(role, casePage);
			}
		}
	}
    
    private void saveRoleCasePages(java.util.Properties props)
    {
		for (Iterator i = roleCasePages.keySet().iterator(); i.hasNext(); )
		{
			String role = (String)i.next();
			String casePage = roleCasePages.get(role);
			props.setProperty(CASE_PAGE + "." + role, casePage);
		}
    }
    
    /**
     * Returns null for a role with no entry. The general casePage is not used as a fallback.
     */
    public String getCasePage(String role) 
    {
    	return roleCasePages.get(role);
    }
    
    public void setCasePage(String role, String casePage) 
    {
    	roleCasePages.put(role, casePage);
    }
    
    public void setCaseTitlePropertyName(String name)
    {
    	// An empty name means that the default title property is used.
    	if(name == null || name.equalsIgnoreCase(""))
    	{
    		name = "CmAcmCaseIdentifier";
    	}
    	this.caseTitlePropertyName = name;
    }
    
    /**
     * Writes the default back into the field, so the value returned and the value written later by
     * generateConfigurationString agree.
     */
    public String getCaseTitlePropertyName()
    {
    	// Also checked here for configurations stored without a title property name
    	if(caseTitlePropertyName == null || caseTitlePropertyName.equalsIgnoreCase(""))
    	{
    		caseTitlePropertyName = "CmAcmCaseIdentifier";
    	}
    	return caseTitlePropertyName;
    }

	public void setDynamicTaskClassName(String name)
    {
        dynamicTaskClassName = name;
    }
    
    public String getDynamicTaskClassName()
    {
        return dynamicTaskClassName;
    }
    
    /**
     * Stored as the text true or false, so the value is written back in the same form it is read.
     */
    public void setDynamicTaskSupport(boolean hasSupport)
    {
        dynamicTaskSupport = Boolean.toString(hasSupport);
    }
    
    public boolean getDynamicTaskSupport()
    {
        // parseBoolean returns true only for the text true, ignoring case. A null or any other
        // text gives false.
        return Boolean.parseBoolean(dynamicTaskSupport);
    }

    public String getDynamicTaskStepPage()
    {
        return dynamicTaskStepPage;
    }

    public void setDynamicTaskStepPage(String dynamicTaskStepPage)
    {
        this.dynamicTaskStepPage = dynamicTaskStepPage;
    }

    public String getDynamicTaskStepPageName()
    {
        return dynamicTaskStepPageName;
    }

    public void setDynamicTaskStepPageName(String dynamicTaskStepPageName)
    {
        this.dynamicTaskStepPageName = dynamicTaskStepPageName;
    }
    
    /**
     * Collects view.<referenceName> entries into viewIds as text. Example: view.main=<idText> maps
     * main to <idText>, and only the segment after the first dot is taken as the name.
     */
    private void loadViewIds(java.util.Properties props)
    {
        for (Iterator i = props.keySet().iterator(); i.hasNext(); )
        {
            String key = (String)i.next();
            if (key.startsWith(VIEW + DOT))
            {
                String referenceName = key.split("\\.")[1];
                String viewId = props.getProperty(key);
                viewIds.put(referenceName, viewId);
            }
        }
    } 

    private void saveViewIds(java.util.Properties props)
    {
        for (Iterator i = viewIds.keySet().iterator(); i.hasNext(); )
        {
            String referenceName = (String)i.next();
            String viewId = viewIds.get(referenceName);
            props.setProperty(VIEW + DOT + referenceName, viewId);
        }
    }

    /**
     * Stores the id as its string form. getViewId builds a new Id from that string on each call.
     */
    public void setViewId(String referenceName, Id viewId) 
    {
        viewIds.put(referenceName, viewId.toString());
    }
    
    public Id getViewId(String referenceName) 
    {
        String viewId = viewIds.get(referenceName);
        return new Id(viewId);
    }

    /**
     * Same scheme as loadViewIds, for rule.<referenceName> entries.
     */
    private void loadRuleIds(java.util.Properties props)
    {
        for (Iterator i = props.keySet().iterator(); i.hasNext(); )
        {
            String key = (String)i.next();
            if (key.startsWith(RULE + DOT))
            {
                String referenceName = key.split("\\.")[1];
                String ruleId = props.getProperty(key);
                ruleIds.put(referenceName, ruleId);
            }
        }
    } 

    private void saveRuleIds(java.util.Properties props)
    {
        for (Iterator i = ruleIds.keySet().iterator(); i.hasNext(); )
        {
            String referenceName = (String)i.next();
            String ruleId = ruleIds.get(referenceName);
            props.setProperty(RULE + DOT + referenceName, ruleId);
        }
    }

    /**
     * Stored as text, like the view ids, and turned back into a new Id by getRuleId.
     */
    public void setRuleId(String referenceName, Id ruleId) 
    {
        ruleIds.put(referenceName, ruleId.toString());
    }
    
    public Id getRuleId(String referenceName) 
    {
        String ruleId = ruleIds.get(referenceName);
        return new Id(ruleId);
    }

    public void setDefaultViewReferenceName(String referenceName)
    {
        defaultViewReferenceName = referenceName;
    }
    
    public String getDefaultViewReferenceName()
    {
        return defaultViewReferenceName;
    }
        
    public void setExternalDocumentsSupport(boolean hasSupport)
    {
        externalDocumentsSupport = Boolean.toString(hasSupport);
    }
    
    /**
     * Trims before parsing, so " TRUE " becomes TRUE and yields true. The trimmed text is stored
     * back and is the form saved later.
     */
    public boolean getExternalDocumentsSupport()
    {
        
        if (externalDocumentsSupport != null && externalDocumentsSupport.length() > 0)
        {
            externalDocumentsSupport = externalDocumentsSupport.trim();
        }
        return Boolean.parseBoolean(externalDocumentsSupport);
    }
    
    public void setCopyExternalDocumentTitle(boolean copyExternalDocumentTitle)
    {
        this.copyExternalDocumentTitle = Boolean.toString(copyExternalDocumentTitle);
    }
    
    public void setBoxCollaborationSupport(boolean hasSupport)
    {
        boxCollaborationSupport = Boolean.toString(hasSupport);
    }
        
    /**
     * Same trimming rule as getExternalDocumentsSupport: only the text true, ignoring case and
     * surrounding spaces, yields true.
     */
    public boolean getBoxCollaborationSupport()
    {
        if (boxCollaborationSupport != null && boxCollaborationSupport.length() > 0)
        	boxCollaborationSupport = boxCollaborationSupport.trim();
        
        return Boolean.parseBoolean(boxCollaborationSupport);
    }
    
    /**
     * Null, empty or any text other than true gives false after trimming.
     */
    public boolean getCopyExternalDocumentTitle()
    {
        if (copyExternalDocumentTitle != null && copyExternalDocumentTitle.length() > 0)
        {
            copyExternalDocumentTitle = copyExternalDocumentTitle.trim();
        }
        return Boolean.parseBoolean(copyExternalDocumentTitle);
    }

    /**
     * Collects taskDefaultView.<taskTypeName> entries. Only the segment after the first dot is
     * taken as the task type name.
     */
    private void loadTaskDefaultViewReferenceNames(java.util.Properties props)
    {
        for (Iterator i = props.keySet().iterator(); i.hasNext(); )
        {
            String key = (String)i.next();
            if (key.startsWith(TASK_DEFAULT_VIEW + DOT))
            {
                String taskTypeName = key.split("\\.")[1];
                String defaultViewReferenceName = props.getProperty(key);
                taskDefaultViewReferenceNames.put(taskTypeName, defaultViewReferenceName);
            }
        }
    } 

    private void saveTaskDefaultViewReferenceNames(java.util.Properties props)
    {
        for (Iterator i = taskDefaultViewReferenceNames.keySet().iterator(); i.hasNext(); )
        {
            String taskTypeName = (String)i.next();
            String defaultViewReferenceName = taskDefaultViewReferenceNames.get(taskTypeName);
            props.setProperty(TASK_DEFAULT_VIEW + DOT + taskTypeName, defaultViewReferenceName);
        }
    }

    public void setTaskDefaultViewReferenceNames(String taskTypeName, String defaultViewReferenceName) 
    {
        taskDefaultViewReferenceNames.put(taskTypeName, defaultViewReferenceName);
    }
    
    /**
     * Returns the single reference name for the task type, or null when none is mapped.
     */
    public String getTaskDefaultViewReferenceNames(String taskTypeName) 
    {
        String taskDefaultViewReferenceName = taskDefaultViewReferenceNames.get(taskTypeName);
        return taskDefaultViewReferenceName;
    }
    /**
     * Provides a read-only view of PageViewType information.
     */
    public static interface UnmodifiablePageViewType
    {
        public CaseViewType getType();
        public List<String> getProperties();	
        public List<UnmodifiablePageViewTypeGroup> getGroups();
    }

    /**
     * One page view type with its property list and its groups. All of its keys share the prefix
     * pageViewType.<type string value>.
     */
    public static final class PageViewType 
    {

        /**
         * Suffix of the key that lists the group names of this view type.
         */
        private static final String GROUPS = "groups";

        /**
         * Created once per instance. The view reads this object's live fields, apart from the
         * group views it caches.
         */
        private final UnmodifiablePageViewType unmodifiablePageViewType = new UnmodifiablePageViewTypeImpl();
        /**
         * Computed in the constructors from the type. setType does not recompute it, so
         * saveToProps keeps writing under the type given at construction.
         */
        private String prefix_key;
        private CaseViewType type;
        private List<PageViewTypeGroup> groups;
        private List<String> properties;

        /**
         * Builds an empty view type: properties and groups stay null until their setters are
         * called, and saveToProps skips both while they are null.
         */
        public PageViewType(CaseViewType type)
        {
            this.type = type;
            prefix_key = PAGE_VIEW_TYPE + DOT + type.stringValue();
        }
        
        public PageViewType(CaseViewType type, java.util.Properties props)
        {
            this.type = type;
            prefix_key = PAGE_VIEW_TYPE + DOT + type.stringValue();
            loadProperties(props);
            loadGroups(props);
        }

        public UnmodifiablePageViewType getUnmodifiable()
        {
            return unmodifiablePageViewType;
        }

        /**
         * Reads <prefix>.properties as a comma list, without trimming the entries. Example: A,B
         * gives [A, B]. An absent or empty value gives the shared empty list.
         */
        private void loadProperties(java.util.Properties props) 
        {
            String strProps = props.getProperty(prefix_key + DOT + PROPERTIES);
            if (strProps != null && !(strProps.length() == 0))
            {
                String propsAry[] = strProps.split(",");
                properties = Collections.unmodifiableList(Arrays.asList(propsAry));
            }
            else 
            {
                properties = CaseConfiguration.EMPTY_PROPERTIES;
            }
        } 

        /**
         * Leaves groups null when no <prefix>.groups key exists. Otherwise each listed name
         * becomes a PageViewTypeGroup that reads its own keys from the same Properties.
         */
        private void loadGroups(java.util.Properties props)
        {
            if (props.getProperty(prefix_key + DOT + GROUPS) != null)
            {
                String grouplist[] = props.getProperty(prefix_key + DOT + GROUPS).split(COMMA);
                List<PageViewTypeGroup> tempGroups = new ArrayList<PageViewTypeGroup>();
                for (int i = 0; i < grouplist.length; i++)
                {
                    tempGroups.add(new PageViewTypeGroup(grouplist[i], type, props));
                }
                groups =  Collections.unmodifiableList(tempGroups);
            }
        }

        /**
         * Writes the comma-joined property list and group names, and lets each group write its own
         * keys. Empty or null lists are left out, so they reload as the empty list or as null.
         */
        void saveToProps(java.util.Properties props)
        {
            if (properties != null && properties.size() > 0)
            {
                String strProps = CaseConfiguration.EMPTY_STRING;
                for (int i = 0; i < properties.size(); i++)
                {
                    if (i == 0)
                    {
                        strProps = properties.get(i);
                    }
                    else
                    {
                        strProps += COMMA + properties.get(i);
                    }
                }
                props.setProperty(prefix_key + DOT + PROPERTIES, strProps);
            }
            if (groups != null && groups.size() != 0)
            {
                String groups_value = CaseConfiguration.EMPTY_STRING;
                for (int i = 0; i < groups.size(); i++)
                {
                    if (i == 0)
                    {
                        groups_value = groups.get(i).getName();
                    }
                    else
                    {
                        groups_value += COMMA + groups.get(i).getName();
                    }
                    groups.get(i).savetoProps(props);
                }
                props.setProperty(prefix_key + DOT + GROUPS, groups_value);
            }
        }
        
        public CaseViewType getType()
        {
            return type;
        }
        public void setType(CaseViewType type )
        {
            this.type = type;
        }
        
        public List<String> getProperties()
        {
            return properties;
        }
        public void setProperties(List<String> properties )
        {
            this.properties = Collections.unmodifiableList(properties);
        }
        
        public List<PageViewTypeGroup> getGroups()
        {
            return groups;
        }
        public void setGroups(List<PageViewTypeGroup> groups )
        {
            this.groups = Collections.unmodifiableList(groups);
        }
        
        /**
         * Forwards to the enclosing PageViewType. Group views are collected on the first getGroups
         * call and reused, so groups set after that call are not seen.
         */
        private class UnmodifiablePageViewTypeImpl implements UnmodifiablePageViewType
        {
            private List<UnmodifiablePageViewTypeGroup> unmodPageViewTypeGroups;

            UnmodifiablePageViewTypeImpl()
            {
                // no op
            }

            @Override
            public CaseViewType getType()
            {
                return PageViewType.this.getType();
            }

            @Override
            public List<String> getProperties()
            {        	
                return PageViewType.this.getProperties();
            }

            @Override
            public List<UnmodifiablePageViewTypeGroup> getGroups()
            {
                if (unmodPageViewTypeGroups == null)
                {
                    List<UnmodifiablePageViewTypeGroup> tempUnmodPVTGs = new ArrayList<UnmodifiablePageViewTypeGroup>();

                    List<PageViewTypeGroup> pvtgs = PageViewType.this.getGroups();
                    // Null groups give an empty list here rather than null.
                    if (pvtgs != null)
                    {
                        Iterator<PageViewTypeGroup> it = pvtgs.iterator();
                        while (it.hasNext())
                        {
                            PageViewTypeGroup pvtg = it.next();
                            tempUnmodPVTGs.add(pvtg.getUnmodifiable());
                        }
                    }

                    unmodPageViewTypeGroups = Collections.unmodifiableList(tempUnmodPVTGs);
                }
                return unmodPageViewTypeGroups;
            }
        }
    }

    /**
     * Provides a read-only view of PageViewTypeGroup information.
     */
    public static interface UnmodifiablePageViewTypeGroup
    {
    	public List<String> getProperties();
    	public String getInitialOpenState();
    	public boolean getInitialOpenStateBoolean();
    	public String getName();
    	public String getLocalizedName(String ctName, String solName, Locale locale);
    	public CaseViewType getType();
    }
    /**
     * One named group within a page view type. Its keys share the prefix
     * pageViewType.<type>.group.<name>. Example: type value T and name Details give
     * pageViewType.T.group.Details.openState.
     */
    public static final class PageViewTypeGroup 
    {
        private static final String GROUP = "group";
        private static final String INITIAL_OPEN_STATE = "openState";

        /**
         * Created once per group. It reads this group's live fields on every call.
         */
        private final UnmodifiablePageViewTypeGroup unmodPageViewTypeGroupImpl = new UnmodifiablePageViewTypeGroupImpl();
        private String name;
        private CaseViewType type;
        private String initialOpenState;
        private List<String> properties;
        private String key_prefix; 
        
        public PageViewTypeGroup(String name, CaseViewType type)
        {
            this.name = name;
            key_prefix = PAGE_VIEW_TYPE + DOT + type.stringValue() + DOT + GROUP + DOT + name;
            this.type = type;
        }
        
        public PageViewTypeGroup(String name, CaseViewType type, java.util.Properties props)
        {
            this.name = name;
            key_prefix = PAGE_VIEW_TYPE + DOT + type.stringValue() + DOT + GROUP + DOT + name;
            this.type = type;
            loadInitialState(props);
            loadProperties(props);
        }

        public UnmodifiablePageViewTypeGroup getUnmodifiable()
        {
            return unmodPageViewTypeGroupImpl;
        }

        private void loadInitialState(java.util.Properties props) 
        {
            // Null when the key is absent, and savetoProps then leaves the key out.
            initialOpenState = props.getProperty(key_prefix + DOT + INITIAL_OPEN_STATE);
        }

        /**
         * Same parsing as PageViewType.loadProperties, under this group's prefix: the comma list
         * is not trimmed, and absent or empty values give the shared empty list.
         */
        private void loadProperties(java.util.Properties props) 
        {
            String strProps = props.getProperty(key_prefix + DOT + PROPERTIES);
            if (strProps != null && !(strProps.length() == 0))
            {
                String propsAry[] = strProps.split(COMMA);
                properties = Collections.unmodifiableList(Arrays.asList(propsAry));
            }
            else 
            {
                properties = CaseConfiguration.EMPTY_PROPERTIES;
            }
        } 

        void savetoProps(java.util.Properties props)
        {
            if (initialOpenState != null)
            {
                props.setProperty(key_prefix + DOT + INITIAL_OPEN_STATE, initialOpenState);
            }
            if (properties != null && properties.size() > 0)
            {
                String strProps = CaseConfiguration.EMPTY_STRING;
                for (int i = 0; i < properties.size(); i++)
                {
                    if (i == 0)
                    {
                        strProps = properties.get(i);
                    }
                    else
                    {
                        strProps += COMMA + properties.get(i);
                    }
                }
                props.setProperty(key_prefix + DOT + PROPERTIES, strProps);
            }
        }
        
        public List<String> getProperties()
        {
            return properties;
        }
        public void setProperties(List<String> properties )
        {
            this.properties = Collections.unmodifiableList(properties);
        }
        
        public String getInitialOpenState()
        {
            return initialOpenState;
        }
        /**
         * The trim is used only for the emptiness check, and the comparison uses the untrimmed
         * text. So true or TRUE gives true, while " true", null or any other text gives false.
         */
        public boolean getInitialOpenStateBoolean()
        {
        	boolean openState = false;
        	if (initialOpenState != null && (!initialOpenState.trim().equals(EMPTY_STRING)))
    		{
        		if (initialOpenState.equalsIgnoreCase("true"))
        		{
        			openState = true;
        		}
    		}
            return openState;
        }        
        public void setInitialOpenState(String initialState)
        {
            initialOpenState = initialState;
        }
        public String getName()
        {
            return name;
        }
        
        /**
         * Returns the localized name using the Case Type name, the solution name, 
         * and the locale.
         *  
         * @param ctName The name of the case type this Page View Type would be 
         *  defined on.
         * @param solName The name of the solution.
         * @param locale The locale.
         * @return The localized string.
         */
        public String getLocalizedName(String ctName, String solName, Locale locale)
        {
            // Starts from the raw group name, which is returned unchanged when no shared folder is
            // configured, because the bundle lookup is then skipped.
            String localizedMsg = name;
            String localizedMsgKey = genLMKey(ctName, name);
            String resBundleName = genResourceName(solName);
            
            if (!resBundleName.isEmpty()) {
	            ACMPrivilegedAction privilegedAction = new ACMPrivilegedAction();
	            privilegedAction.setLocale(locale);
	            privilegedAction.setLocalizedMsg(localizedMsg);
	            privilegedAction.setLocalizedMsgKey(localizedMsgKey);
	            privilegedAction.setResBundleName(resBundleName);
	            privilegedAction.setSolName(solName);
	            
	            // Runs the bundle lookup through AccessController.doPrivileged, so the file access
	            // is checked against this code's permissions rather than those of every caller on
	            // the stack.
	            localizedMsg = AccessController.doPrivileged(privilegedAction);
            }
            
            return localizedMsg;
        }
        
        public CaseViewType getType()
        {
        	return type;
        }

        /**
         * Generates a lookup key for accessing the entry in the resource bundle file
         * for this Page View Type Group, from the Case Type name, the View Type name
         * and the group name.
         *  
         * @param ctName The case type name.
         * @param groupName The group name.
         * @return String The lookup key
         */
        private String genLMKey(String ctName, String groupName)
        {
            // Builds <caseType>.<viewType>.<group>. Example: ctName Claim, type value T and group
            // Details give Claim.T.Details.
            String escapedName = groupName;
           
            String resMsgKey = ctName + DOT + type.stringValue() +
                    DOT + escapedName;
            CaseMgmtLogger.trace(logger,
                    "View def group resource key: " + resMsgKey);
            return resMsgKey;
        }
        
        /**
         * <p>Generates the full path name for the locale resource file for the
         * solution, below the "resources" folder of the shared folder given by the
         * "icm.shared.folder" system property.</p>
         * 
         * @param solName: solution name
         * @return resource file path, or an empty string if no shared folder is set
         */
        private String genResourceName(String solName)
        {
            // Appends a forward slash when the folder lacks a trailing separator, then adds
            // resources/<solName>. Example: /opt/shared gives /opt/shared/resources/MySol. Returns
            // empty when the property is unset, which makes getLocalizedName skip the lookup.
            String icmSharedFolderPath = System.getProperty("icm.shared.folder");
            if (icmSharedFolderPath == null)
            {
               return CaseConfiguration.EMPTY_STRING;
            }
            String resFileName = icmSharedFolderPath.trim();
            if (!resFileName.endsWith(FORWARD_SLASH) && !resFileName.endsWith(BACK_SLASH))
                resFileName = resFileName + FORWARD_SLASH;
            resFileName = resFileName + RESOURCES + FORWARD_SLASH + solName;
            CaseMgmtLogger.trace(logger,
                    "Solution resource file name: " + resFileName);
            
            return resFileName;
        }
    
        /**
         * Carries its inputs in fields set before doPrivileged is called. localizedMsg holds the
         * fallback on entry and the result on return.
         */
        private static class ACMPrivilegedAction implements PrivilegedAction<String> 
        {
            public String resBundleName; 
            public Locale locale;
            public String solName;
            public String localizedMsgKey;
            public String localizedMsg;
            
            @Override
            public String run()
            {
                URLClassLoader urlLoader = null;
                try {
                    URL resourceURL = null;   
                    File fl = new File(resBundleName);
                    // Only the parent folder becomes the class path; the last path segment, the
                    // solution name, is used as the bundle base name. Example:
                    // /opt/shared/resources/MySol gives the class path /opt/shared/resources and
                    // bundle MySol, looked up by locale as MySol_<locale>.properties and its
                    // parents.
                    resourceURL = fl.getParentFile().toURI().toURL();
                    urlLoader = new URLClassLoader(new URL[]{resourceURL});
                    ResourceBundle rb = ResourceBundle.getBundle(solName, locale, urlLoader);
                    
                    // getString throws MissingResourceException when the key is absent, which
                    // lands in the catch below.
                    localizedMsg = rb.getString(localizedMsgKey);
                }
                catch (Exception ex) {
                    ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0200E.FAILED_LOCALIZED_MSG_RETRIEVAL");
                }
                finally {
                    // Clears the ResourceBundle cache entries tied to this short-lived loader
                    // before closing it. A new loader is created on every call, so nothing cached
                    // for this one is reused.
                    if (urlLoader != null) {
                        ResourceBundle.clearCache(urlLoader);
                        try {
                            urlLoader.close();
                        }
                        catch (IOException e) {
                            // the loader is no longer used
                        }
                    }
                }
                return localizedMsg;
            }
            public void setResBundleName(String resBundleName)
            {
                this.resBundleName = resBundleName;
            }
            
            public void setLocale(Locale locale)
            {
                this.locale = locale;
            }
            
            public void setSolName(String solName)
            {
                this.solName = solName;
            }
            
            public void setLocalizedMsgKey(String localizedMsgKey)
            {
                this.localizedMsgKey = localizedMsgKey;
            }
            
            public void setLocalizedMsg(String localizedMsg)
            {
                this.localizedMsg = localizedMsg;
            }
        
        }
        
        /**
         * Forwards every call to the enclosing group, so values set on the group later are seen
         * here.
         */
        private class UnmodifiablePageViewTypeGroupImpl implements UnmodifiablePageViewTypeGroup
        {
            UnmodifiablePageViewTypeGroupImpl()
            {
                // no op
            }

            @Override
            public List<String> getProperties()
            {
                return PageViewTypeGroup.this.getProperties();
            }

			@Override
			public String getInitialOpenState() {
				return PageViewTypeGroup.this.getInitialOpenState();
			}
			
			@Override
			public boolean getInitialOpenStateBoolean() {
				return PageViewTypeGroup.this.getInitialOpenStateBoolean();
			}				

			@Override
			public String getName() {
				return PageViewTypeGroup.this.getName();
			}	
			  
			@Override
			public String getLocalizedName(String ctName, String solName, Locale locale){
				return PageViewTypeGroup.this.getLocalizedName(ctName, solName, locale);
			}
			
			@Override
			public CaseViewType getType() {
				return PageViewTypeGroup.this.getType();
			}				
        }
    }

}
