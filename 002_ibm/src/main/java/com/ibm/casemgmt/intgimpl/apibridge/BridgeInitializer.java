/*
 * Loads and initializes each of a fixed list of API data type classes once, under the class lock,
 * so that their static initializers have run before any bridge lookup. ApiBridge calls initialize
 * before every BridgeRegistry lookup, and the flag makes calls after the first succeeds return at
 * once.
 */
package com.ibm.casemgmt.intgimpl.apibridge;

/**
 * Initialization methods for bridges.
 * Ensures that the class loader loads all known data type classes of the api.
 * Internal use only.
 */
public final class BridgeInitializer {

    private static final String API_PACKAGE_NAME = "com.ibm.casemgmt.api";
    public static final String CASE_MGMT_CONTEXT_CLASS_NAME = API_PACKAGE_NAME + ".context.CaseMgmtContext";
    public static final String PAGE_VIEW_CLASS_NAME = API_PACKAGE_NAME + ".views.PageView";
    public static final String CASE_MGMT_CHOICE_LIST_CLASS_NAME = API_PACKAGE_NAME + ".properties.CaseMgmtChoiceList";
    public static final String CASE_MGMT_PROPERTY_CLASS_NAME = API_PACKAGE_NAME + ".properties.CaseMgmtProperty";
    public static final String CASE_MGMT_PROPERTIES_CLASS_NAME = API_PACKAGE_NAME + ".properties.CaseMgmtProperties";
    public static final String DOMAIN_REFERENCE_CLASS_NAME = API_PACKAGE_NAME + ".objectref.DomainReference";
    public static final String TASK_TYPE_CLASS_NAME = API_PACKAGE_NAME + ".tasks.TaskType";
    public static final String TASK_CLASS_NAME = API_PACKAGE_NAME + ".tasks.Task";
    public static final String CASE_MGMT_EXCEPTION_CLASS_NAME = API_PACKAGE_NAME + ".exception.CaseMgmtException";
    public static final String EXTERNAL_DATA_MODIFICATIONS_CLASS_NAME = API_PACKAGE_NAME + ".properties.ExternalDataModifications";

    /**
     * Every name listed here is loaded on first initialization; a new data type must be added here
     * for its class to be loaded by this step.
     */
    private static final String[] CLASS_NAMES = {
            CASE_MGMT_CONTEXT_CLASS_NAME,
            PAGE_VIEW_CLASS_NAME,
            CASE_MGMT_CHOICE_LIST_CLASS_NAME,
            CASE_MGMT_PROPERTY_CLASS_NAME,
            CASE_MGMT_PROPERTIES_CLASS_NAME,
            DOMAIN_REFERENCE_CLASS_NAME,
            TASK_TYPE_CLASS_NAME,
            TASK_CLASS_NAME,
            CASE_MGMT_EXCEPTION_CLASS_NAME,
            EXTERNAL_DATA_MODIFICATIONS_CLASS_NAME
    };

    private BridgeInitializer() {
    }

    /**
     * Read and written only inside the synchronized initialize, so threads see a consistent value.
     */
    private static boolean initialized = false;

    /**
     * One-time initialization so only once the class loader loads all known data type classes of the api.
     */
    public static synchronized void initialize() {
        if (!initialized) {
            try {
                for (String className : CLASS_NAMES) {
                    // Class.forName with a single argument also runs the class's static
                    // initializers, not just loading it.
                    Class.forName(className);
                }
            } catch (ClassNotFoundException e) {
                // Wraps the checked exception so callers such as the ApiBridge getters need not
                // declare it.
                throw new IllegalStateException(e.getMessage(), e);
            }
            // Set only after every class loaded; if one is missing the flag stays false and the
            // next call tries again.
            initialized = true;
        }
    }

}
