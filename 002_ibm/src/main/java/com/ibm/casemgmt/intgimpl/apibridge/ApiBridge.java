package com.ibm.casemgmt.intgimpl.apibridge;

import com.ibm.casemgmt.intgimpl.apibridge.context.CaseMgmtContextClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.context.CaseMgmtContextInstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.exception.CaseMgmtExceptionClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.objectref.DomainReferenceClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtChoiceListClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtPropertiesClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtPropertiesInstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtPropertyClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtPropertyInstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.ExternalDataModificationsClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.tasks.TaskClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.tasks.TaskInstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.tasks.TaskTypeClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.views.PageViewClassBridge;

/**
 * This class contains various methods to obtain instances of helper classes (class and instance bridges),
 * so they can be used in other code packages.
 * Internal use only.
 * <p/>
 * <p>It's an implementation of the bridge pattern.
 */
public final class ApiBridge {

    /**
     * Only static accessors. No instances.
     */
    private ApiBridge() { }

    /**
     * Obtains a {@link com.ibm.casemgmt.intgimpl.apibridge.context.CaseMgmtContextInstanceBridge} for the given instance
     * of context.
     *
     * @param context a context
     * @return a instance bridge for the given instance of the context
     */
    public static CaseMgmtContextInstanceBridge getCaseMgmtContextInstanceBridge(final Object context) {
        // Every accessor initializes first, because getExtractor throws when no extractor is
        // registered under the name.
        BridgeInitializer.initialize();
        // The class bridge and the instance bridge for a type come from the same extractor, keyed
        // by the API class name.
        BridgeExtractor extractor = BridgeRegistry.getExtractor(BridgeInitializer.CASE_MGMT_CONTEXT_CLASS_NAME);
        // The cast requires the registered extractor to return this bridge type. Otherwise a
        // ClassCastException is thrown.
        return (CaseMgmtContextInstanceBridge) extractor.getInstanceBridge(context);
    }

    /**
     * Obtains a {@link com.ibm.casemgmt.intgimpl.apibridge.views.PageViewClassBridge}.
     *
     * @return a class bridge for the PageView class
     */
    public static PageViewClassBridge getPageViewClassBridge() {
        BridgeInitializer.initialize();
        BridgeExtractor extractor = BridgeRegistry.getExtractor(BridgeInitializer.PAGE_VIEW_CLASS_NAME);
        return (PageViewClassBridge) extractor.getClassBridge();
    }

    /**
     * Obtains a {@link com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtChoiceListClassBridge}.
     *
     * @return a class bridge for the CaseMgmtChoiceList class
     */
    public static CaseMgmtChoiceListClassBridge getCaseMgmtChoiceListClassBridge() {
        BridgeInitializer.initialize();
        BridgeExtractor extractor = BridgeRegistry.getExtractor(BridgeInitializer.CASE_MGMT_CHOICE_LIST_CLASS_NAME);
        return (CaseMgmtChoiceListClassBridge) extractor.getClassBridge();
    }

    /**
     * Obtains a {@link com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtPropertyClassBridge}.
     *
     * @return a class bridge for the CaseMgmtProperty class
     */
    public static CaseMgmtPropertyClassBridge getCaseMgmtPropertyClassBridge() {
        BridgeInitializer.initialize();
        BridgeExtractor extractor = BridgeRegistry.getExtractor(BridgeInitializer.CASE_MGMT_PROPERTY_CLASS_NAME);
        return (CaseMgmtPropertyClassBridge) extractor.getClassBridge();
    }

    /**
     * Obtains a {@link com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtPropertyInstanceBridge} for the given instance
     * of property.
     *
     * @param property a property
     * @return a instance bridge for the given instance of the property
     */
    public static CaseMgmtPropertyInstanceBridge getCaseMgmtPropertyInstanceBridge(final Object property) {
        BridgeInitializer.initialize();
        // Same key as getCaseMgmtPropertyClassBridge. Only the bridge kind differs.
        BridgeExtractor extractor = BridgeRegistry.getExtractor(BridgeInitializer.CASE_MGMT_PROPERTY_CLASS_NAME);
        return (CaseMgmtPropertyInstanceBridge) extractor.getInstanceBridge(property);
    }

    /**
     * Obtains a {@link com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtPropertiesClassBridge}.
     *
     * @return a class bridge for the CaseMgmtProperties class
     */
    public static CaseMgmtPropertiesClassBridge getCaseMgmtPropertiesClassBridge() {
        BridgeInitializer.initialize();
        BridgeExtractor extractor = BridgeRegistry.getExtractor(BridgeInitializer.CASE_MGMT_PROPERTIES_CLASS_NAME);
        return (CaseMgmtPropertiesClassBridge) extractor.getClassBridge();
    }

    /**
     * Obtains a {@link com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtPropertiesInstanceBridge} for the given instance
     * of properties.
     *
     * @param properties a properties instance
     * @return a instance bridge for the given instance of properties
     */
    public static CaseMgmtPropertiesInstanceBridge getCaseMgmtPropertiesInstanceBridge(final Object properties) {
        BridgeInitializer.initialize();
        // The key is the plural properties class, not CASE_MGMT_PROPERTY_CLASS_NAME. Mixing them
        // up would fail the cast.
        BridgeExtractor extractor = BridgeRegistry.getExtractor(BridgeInitializer.CASE_MGMT_PROPERTIES_CLASS_NAME);
        return (CaseMgmtPropertiesInstanceBridge) extractor.getInstanceBridge(properties);
    }

    /**
     * Obtains a {@link com.ibm.casemgmt.intgimpl.apibridge.objectref.DomainReferenceClassBridge}.
     *
     * @return a class bridge for the DomainReference class
     */
    public static DomainReferenceClassBridge getDomainReferenceClassBridge() {
        BridgeInitializer.initialize();
        BridgeExtractor extractor = BridgeRegistry.getExtractor(BridgeInitializer.DOMAIN_REFERENCE_CLASS_NAME);
        return (DomainReferenceClassBridge) extractor.getClassBridge();
    }

    /**
     * Obtains a {@link com.ibm.casemgmt.intgimpl.apibridge.tasks.TaskTypeClassBridge}.
     *
     * @return a class bridge for the TaskType class
     */
    public static TaskTypeClassBridge getTaskTypeClassBridge() {
        BridgeInitializer.initialize();
        BridgeExtractor extractor = BridgeRegistry.getExtractor(BridgeInitializer.TASK_TYPE_CLASS_NAME);
        return (TaskTypeClassBridge) extractor.getClassBridge();
    }

    /**
     * Obtains a {@link com.ibm.casemgmt.intgimpl.apibridge.tasks.TaskClassBridge}.
     *
     * @return a class bridge for the Task class
     */
    public static TaskClassBridge getTaskClassBridge() {
        BridgeInitializer.initialize();
        BridgeExtractor extractor = BridgeRegistry.getExtractor(BridgeInitializer.TASK_CLASS_NAME);
        return (TaskClassBridge) extractor.getClassBridge();
    }

    /**
     * Obtains a {@link com.ibm.casemgmt.intgimpl.apibridge.tasks.TaskInstanceBridge} for the given instance
     * of task.
     *
     * @param task a task instance
     * @return a instance bridge for the given instance of task
     */
    public static TaskInstanceBridge getTaskInstanceBridge(final Object task) {
        BridgeInitializer.initialize();
        // Task instance bridges share TASK_CLASS_NAME with getTaskClassBridge. Task types use a
        // separate key.
        BridgeExtractor extractor = BridgeRegistry.getExtractor(BridgeInitializer.TASK_CLASS_NAME);
        return (TaskInstanceBridge) extractor.getInstanceBridge(task);
    }

    /**
     * Obtains a {@link com.ibm.casemgmt.intgimpl.apibridge.context.CaseMgmtContextClassBridge}.
     *
     * @return a class bridge for the CaseMgmtContext class
     */
    public static CaseMgmtContextClassBridge getCaseMgmtContextClassBridge() {
        BridgeInitializer.initialize();
        BridgeExtractor extractor = BridgeRegistry.getExtractor(BridgeInitializer.CASE_MGMT_CONTEXT_CLASS_NAME);
        return (CaseMgmtContextClassBridge) extractor.getClassBridge();
    }

    /**
     * Obtains a {@link com.ibm.casemgmt.intgimpl.apibridge.exception.CaseMgmtExceptionClassBridge}.
     *
     * @return a class bridge for the CaseMgmtException class
     */
    public static CaseMgmtExceptionClassBridge getCaseMgmtExceptionClassBridge() {
        BridgeInitializer.initialize();
        // BridgeRegistry also uses this accessor to build its own errors. The exception extractor
        // must therefore be registered for any registry error to be reported.
        BridgeExtractor extractor = BridgeRegistry.getExtractor(BridgeInitializer.CASE_MGMT_EXCEPTION_CLASS_NAME);
        return (CaseMgmtExceptionClassBridge) extractor.getClassBridge();
    }

    /**
     * Obtains a {@link com.ibm.casemgmt.intgimpl.apibridge.properties.ExternalDataModificationsClassBridge}.
     *
     * @return a class bridge for the ExternalDataModifications class
     */
    public static ExternalDataModificationsClassBridge getExternalDataModificationsClassBridge() {
        BridgeInitializer.initialize();
        BridgeExtractor extractor = BridgeRegistry.getExtractor(BridgeInitializer.EXTERNAL_DATA_MODIFICATIONS_CLASS_NAME);
        return (ExternalDataModificationsClassBridge) extractor.getClassBridge();
    }
}
