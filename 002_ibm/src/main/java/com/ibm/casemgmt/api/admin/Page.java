package com.ibm.casemgmt.api.admin;

import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.designos.ConnectionDefinitionDocument;
import com.ibm.casemgmt.intgimpl.designos.PageDocument;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a page in a case management solution.
 * 
 */
public final class Page {
    /**
     * Used only to log a failure while rolling back a page document in createPage.
     */
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    /**
     * Defines the types of pages found in a Case Manager Solution.
     * 
     */
    public static enum Type {
        /** Represents a static page. */
        STATIC_PAGE("STATIC_PAGE", -2),

        /** Represents a default static page. */
        STATIC_DEFAULT_PAGE("STATIC_DEFAULT_PAGE", -1),

        /** Represents a page that shows in a case detail regions. */
        CASE_PAGE("CASE_PAGE", 0),

        /** Represents a page that shows in a case detail when case type is assigned. */
        CASE_DEFAULT_PAGE("CASE_DEFAULT_PAGE", 1),

        /** Represents a page that shows in a new case regions. */
        CASE_NEW_PAGE("CASE_NEW_PAGE", 2),

        /** Represents a page that shows in a new case when case type is assigned. */
        CASE_NEW_DEFAULT_PAGE("CASE_NEW_DEFAULT_PAGE", 3),

        /** Represents a page that shows in the Task Details regions. */
        STEP_PAGE("STEP_PAGE", 4),

        /** Represents a page that shows in the Task Details when task type is assigned. */
        STEP_DEFAULT_PAGE("STEP_DEFAULT_PAGE", 5),

        /** Represents a launch page that shows in the Task Details regions. */
        STEP_LAUNCH_PAGE("STEP_LAUNCH_PAGE", 6),

        /** Represents a launch page that shows in the Task Details when task type is assigned. */
        STEP_LAUNCH_DEFAULT_PAGE("STEP_LAUNCH_DEFAULT_PAGE", 7),

        /** Represents a generic Solution Space page that shows in all regions. */
        SOLUTION_SPACE("SOLUTION_SPACE", 8),

        /** Represents a generic Case Pages Space page that shows in all regions. */
        CASE_PAGES_SPACE("CASE_PAGES_SPACE", 9),

        /** Represents a generic Task Pages Space page that shows in all regions. */
        STEP_PAGES_SPACE("STEP_PAGES_SPACE", 10), 

        /** Represents a split case page. */
        CASE_SPLIT_PAGE("CASE_SPLIT_PAGE", 11),

        /** Represents a default split case page. */
        CASE_SPLIT_DEFAULT_PAGE("CASE_SPLIT_DEFAULT_PAGE", 12),

        /** Represents a page that shows in a dynamic step (subcase) regions. */
        DYNAMIC_STEP_PAGE("DYNAMIC_STEP_PAGE", 13),

        /** Represents a page that shows for a dynamic step (subcase) when a type is not assigned. */
        DYNAMIC_STEP_DEFAULT_PAGE("DYNAMIC_STEP_DEFAULT_PAGE", 14);

        /**
         * Text form of the type. fromStringValue matches it exactly and case-sensitively, so each
         * value must stay unique.
         */
        private final String strValue;
        /**
         * Numeric form passed to PageDocument.createPage when a page is made. Values run from -2
         * to 14 and must stay unique, since fromIntValue returns the first match.
         */
        private final int intValue;

        /**
         * Private constructor.
         * 
         * @param s
         *            - a string with a text representation of the {@link Type}.
         * @param i
         *            - an int value representation of the {@link Type}.
         */
        private Type(String s, int i) {
            this.strValue = s;
            this.intValue = i;
        }

        /**
         * Converts from a string representation of a {@link Type} to a {@link Type} enumerator.
         * 
         * @param value
         *            - a string with a text representation of a {@link Type}.
         * @return a {@link Type} object corresponding to the string representing the {@link Type}; an exception is thrown if not recognized.
         */
        public static Type fromStringValue(String value) {
            // A null or unmatched value matches no constant and falls through to the exception
            // below.
            for (Type type : values()) {
                if (type.strValue.equals(value)) {
                    return type;
                }
            }
            // Unknown text is reported as a BAD_REQUEST case-management error carrying the
            // rejected value.
            throw ApiBridge
                    .getCaseMgmtExceptionClassBridge().createException("A0077E.INVALID_PAGE_TYPE", ErrorCategory.BAD_REQUEST, new Object[] {value});
        }

        /**
         * Converts from an integer representation of a {@link Type} to a {@link Type} enumerator.
         * 
         * @param value
         *            - an integer representation of a {@link Type}.
         * @return a {@link Type} object corresponding to the integer representing the {@link Type}; an IllegalArgumentException is thrown if not recognized.
         */
        public static Type fromIntValue(int value) {
            for (Type type : values()) {
                if (type.intValue == value) {
                    return type;
                }
            }
            // Unlike fromStringValue, an unknown number raises a plain IllegalArgumentException
            // whose message is the number, e.g. "15".
            throw new IllegalArgumentException(Integer.toString(value));
        }

        /**
         * Converts this {@link Type} object to a text string.
         * 
         * @return the string representing this {@link Type}.
         */
        public String stringValue() {
            return this.strValue;
        }

        /**
         * Converts this {@link Type} object to a int value.
         * 
         * @return the int representing this {@link Type}.
         */
        public int intValue() {
            return this.intValue;
        }
    }

    /**
     * Creates a new page and registers its page id.
     * 
     * @param sourceOS
     *            - the object store in which the registration of this page will be stored.
     * @param solutionName
     *            - the name of the solution.
     * @param pagename
     *            - the name of the page.
     * @param type
     *            - the type of the page.
     * @param pageid
     *            - the unique identifier of this page that is used by the integrating system.
     * @param description
     *            - the description of the page.
     * @return the new page
     */
    public static Page createPage(ObjectStoreReference sourceOS, String solutionName, String pagename, Type type, String pageid, String description) {
        // A null connection definition name makes the lookup fall back to the solution's own
        // definition.
        return Page.createPage(sourceOS, null, solutionName, pagename, type, pageid, description);
    }

    /**
     * Creates a new page and registers its page id.
     * 
     * @param sourceOS
     *            - the object store in which the registration of this page will be stored.
     * @param connectionDefinitionName
     *            - the name of the {@link ConnectionDefinition} for this page.
     * @param solutionName
     *            - the name of the solution.
     * @param pagename
     *            - the name of the page.
     * @param type
     *            - the type of the page.
     * @param pageid
     *            - the unique identifier of this page that is used by the integrating system.
     * @param description
     *            - the description of the page.
     * @return the new page
     */
    public static Page createPage(ObjectStoreReference sourceOS, String connectionDefinitionName, String solutionName,
                                  String pagename, Type type, String pageid, String description) {
        // verify the page id
        if (pageid == null) {
            // Checked before any design object exists, so a null id leaves nothing to roll back.
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0231E.NULL_PAGE_ID");
        }

        // Create the design object
        PageDocument pd = PageDocument.createPage(sourceOS, pagename, type.intValue(), solutionName, description);
        // Stays false until the registration has been saved. On any failure the finally block
        // removes the page document, so no unregistered page is left behind.
        boolean succeeded = false;
        try {
            // add the registration for this design object
            ConnectionDefinitionDocument cdDoc = fetchConnectionDefinitionDocument(sourceOS, solutionName, connectionDefinitionName);
            Page pg = new Page(pd, cdDoc, sourceOS);
            // May block for a long time: update retries save conflicts and can wait up to two
            // minutes before forcing.
            pg.update(pageid); // add this page
            succeeded = true;
            return pg;
        } finally {
            if (!succeeded) {
                try {
                    // Errors from the rollback are only logged, so the caller sees the exception
                    // that caused the rollback.
                    pd.remove();
                } catch (Throwable t) {
                    CaseMgmtLogger.warn(logger, t.getLocalizedMessage(), t);
                }
            }
        }
    }

    /**
     * Fetches an existing page.
     * 
     * @param sourceOS - the object store to which the page is registered.
     * @param connectionDefinitionName - the name of the {@link ConnectionDefinition} for this page.
     * @param solutionName - the name of the solution.
     * @param pagename - the name of the page.
     * @return the page
     */
    public static Page fetchPage(ObjectStoreReference sourceOS, String connectionDefinitionName, String solutionName, String pagename) {
        PageDocument pd = PageDocument.fetchPage(sourceOS, pagename, solutionName, false);
        // A null result is reported as NOT_FOUND with the page name, before any connection
        // definition is looked up.
        if (pd == null) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0187E.PAGE_NOT_EXIST", ErrorCategory.NOT_FOUND, new Object[] {pagename});
        }
        ConnectionDefinitionDocument cdDoc = fetchConnectionDefinitionDocument(sourceOS, solutionName, connectionDefinitionName);
        return new Page(pd, cdDoc, sourceOS);
    }

    /**
     * Removes a page from a case management solution and deletes its registration record.
     * 
     * @param sourceOS
     *            - the object store to which the page is registered.
     * @param solutionName
     *            - the name of the solution.
     * @param pagename
     *            - the name of the page.
     */
    public static void removePageAndRegistration(ObjectStoreReference sourceOS, String solutionName, String pagename) {
        Page.removePageAndRegistration(sourceOS, null, solutionName, pagename);
    }

    /**
     * Removes a page from a case management solution and deletes its registration record.
     * 
     * @param sourceOS
     *            - the object store to which the page is registered.
     * @param connectionDefinitionName
     *            - the name of the {@link ConnectionDefinition} for this page.
     * @param solutionName
     *            - the name of the solution.
     * @param pagename
     *            - the name of the page.
     */
    public static void removePageAndRegistration(ObjectStoreReference sourceOS, String connectionDefinitionName, String solutionName, String pagename) {
        PageDocument pd = PageDocument.fetchPage(sourceOS, pagename, solutionName, true);
        ConnectionDefinitionDocument cdDoc = fetchConnectionDefinitionDocument(sourceOS, solutionName, connectionDefinitionName);

        // The registration key is the solution prefix, an underscore and the page name. For prefix
        // "ABC" and page "Intake" the key is "ABC_Intake". update and getPageId build the same key
        // and must stay in step with this one.
        String pagelogicalname = pd.getSolutionPrefix() + "_" + pd.getName();
        // The page document is removed before its registration entry is dropped and saved.
        pd.remove();
        cdDoc.removePhysicalPageId(pagelogicalname);
        cdDoc.save();
    }

    /**
     * Removes a page registration record.
     * 
     * @param sourceOS
     *            - the object store to which the page is registered.
     * @param solutionName
     *            - the name of the solution.
     * @param pagename
     *            - the name of the page.
     */
    public static void removeRegistration(ObjectStoreReference sourceOS, String solutionName, String pagename) {
        Page.removeRegistration(sourceOS, null, solutionName, pagename);
    }

    /**
     * Removes a page registration record.
     * 
     * @param sourceOS
     *            - the object store to which the page is registered.
     * @param connectionDefinitionName
     *            - the name of the {@link ConnectionDefinition} for this page.
     * @param solutionName
     *            - the name of the solution.
     * @param pagename
     *            - the name of the page.
     */
    public static void removeRegistration(ObjectStoreReference sourceOS, String connectionDefinitionName, String solutionName, String pagename) {
        PageDocument pd = PageDocument.fetchPage(sourceOS, pagename, solutionName, true);
        ConnectionDefinitionDocument cdDoc = fetchConnectionDefinitionDocument(sourceOS, solutionName, connectionDefinitionName);

        // Only the registration entry is removed; the page document itself is kept.
        String pagelogicalname = pd.getSolutionPrefix() + "_" + pd.getName();
        cdDoc.removePhysicalPageId(pagelogicalname);
        cdDoc.save();
    }

    /**
     * Returns a ConnectionDefinitionDocument by name, or the one for the solution if no name is given.
     * 
     * @param sourceOS
     *            - the object store in which the {@link ConnectionDefinition} is stored.
     * @param solutionName
     *            - the name of the solution.
     * @param connectionDefinitionName
     *            - the name of the {@link ConnectionDefinition} for this page.
     * @return the connection definition document
     */
    private static ConnectionDefinitionDocument fetchConnectionDefinitionDocument(ObjectStoreReference sourceOS, String solutionName, String connectionDefinitionName) {
        // An empty name is treated like null and selects the definition for the solution.
        if ((connectionDefinitionName != null) && (connectionDefinitionName.length() > 0)) {
            return ConnectionDefinitionDocument.fetchDefinition(sourceOS, connectionDefinitionName);
        } else {
            return ConnectionDefinitionDocument.fetchDefinitionForSolution(sourceOS, solutionName);
        }
    }

    /***************************************************************************
     * PAGE INSTANCE
     **************************************************************************/
    private final PageDocument page;
    /**
     * Not final, because the retry paths replace it with a freshly fetched copy.
     */
    private ConnectionDefinitionDocument connDefDoc;

    /**
     * Constructor for a page that is represented by the given design object and registration.
     * 
     * @param page
     *            - the design object of the page
     * @param connDefDoc
     *            - the connection definition for this page
     * @param sourceOS
     *            - the object store to which the page is registered.
     */
    private Page(PageDocument page, ConnectionDefinitionDocument connDefDoc, ObjectStoreReference sourceOS) {
        this.page = page;
        this.connDefDoc = connDefDoc;
        this.sourceOS = sourceOS;
    }

    /**
     * Gets the name of this page.
     * 
     * @return the page name.
     */
    public String getName() {
        return page.getName();
    }

    /**
     * Gets the type of this page.
     * 
     * @return the page type.
     */
    public int getType() {
        return page.getType();
    }

    /**
     * Gets the description for this page.
     * 
     * @return the page description.
     */
    public String getDescription() {
        return page.getDescription();
    }

    /**
     * Gets the solution prefix for this page.
     * 
     * @return the solution prefix for this page.
     */
    public String getSolutionPrefix() {
        return page.getSolutionPrefix();
    }

    /**
     * Updates the page with a pageid.
     * 
     * @param pageid
     *            - a new pageId for this page.
     */
    public void update(String pageid) {
        String pagelogicalname = page.getSolutionPrefix() + "_" + page.getName();
        // Sets the id on the cached copy only; nothing is stored until save succeeds.
        connDefDoc.setPhysicalPageId(pagelogicalname, pageid);
        try {
            connDefDoc.save();
        }
        catch (EngineRuntimeException e)
        {
            // Reservation and modification conflicts are retried while numRetry is at most 5.
            // Since numRetry starts at 0, that allows six retries, each after a one-second pause
            // on a refetched definition.
            if (((e.getExceptionCode() == ExceptionCode.E_RESERVATION_EXISTS 
                    || e.getExceptionCode() == ExceptionCode.E_OBJECT_MODIFIED)
                    && numRetry <= 5)) {
                retryUpdate(pageid);
            }else {
                // Once the retries are spent, a lasting reservation may be cancelled. This happens
                // only once per call, and only if nobody modified the definition during the wait
                // in checkRecentlyUpdated. Every other failure is rethrown.
                if(e.getExceptionCode() == ExceptionCode.E_RESERVATION_EXISTS && !alreadyForcedUpdate) {
                    boolean recentlyUpdated = checkRecentlyUpdated();
                    if(!recentlyUpdated && numRetry > 5) {
                        forceUpdate(pageid);                        
                    }else {
                        throw e;
                    }
                }else {
                    throw e;
                }
                
            }       
            
        }
        finally
        {
            // Nested calls from retryUpdate and forceUpdate run inside this call, so the counter
            // grows along the chain. Both fields are back to their defaults once the outermost
            // update returns or throws.
            numRetry = 0;
            alreadyForcedUpdate = false;
        }
    }

    /**
     * Return the pageId for this {@link Page}.
     * 
     * @return the pageId for this {@link Page}
     */
    public String getPageId() {
        String pagelogicalname = page.getSolutionPrefix() + "_" + page.getName();
        // Returns the id registered under the same prefix_name key that update writes.
        return connDefDoc.getPhysicalPageId(pagelogicalname);
    }
    
    private ObjectStoreReference sourceOS;
    /**
     * Per-instance retry state shared by the recursive update calls. Two threads updating the same
     * Page at once would share it.
     */
    private int numRetry = 0;
    private boolean alreadyForcedUpdate = false;
    
    private void retryUpdate(String pageid)
    {
        try
        {
            // Incremented before the nested update, so that call sees the new count.
            numRetry++;
            Thread.sleep(1000);
            // Refetched by the current definition's name, so the retry saves against the latest
            // stored version and reapplies the page id to it.
            connDefDoc = ConnectionDefinitionDocument.fetchDefinition(sourceOS, connDefDoc.getName());
            update(pageid);
        } 
        catch (InterruptedException e)
        {               
            // An interruption ends the retry chain as an unchecked exception.
            throw new RuntimeException(e);                  
        }          
    }
    
    private void forceUpdate(String pageid)
    {
        // Set before the nested update, so a second reservation conflict is rethrown instead of
        // forcing again.
        alreadyForcedUpdate  = true;
        connDefDoc = ConnectionDefinitionDocument.fetchDefinition(sourceOS, connDefDoc.getName()); 
        // Releases the existing checkout reservation. The definition is fetched again afterwards
        // so the final save starts from the state the cancel left.
        connDefDoc.cancelCheckout();
        connDefDoc = ConnectionDefinitionDocument.fetchDefinition(sourceOS, connDefDoc.getName()); 
        update(pageid);
    }
    
    /**
     * Polls the connection definition for up to two minutes and reports whether it was modified within the last 30 seconds.
     */
    private boolean checkRecentlyUpdated()
    {
        boolean recentlyUpdated = false;
        long startTime = System.currentTimeMillis();
        long currentTime = startTime;
        long lastactiveTime = currentTime;       
        // Baseline captured here; each poll compares against the last value seen, which is
        // updated whenever a change is found.
        Date lastModified = connDefDoc.getLastModified();
        // The loop stops after two minutes in total, or after 30 seconds without a change. With no
        // change at all it polls at 5, 10, ..., 30 seconds and exits after about 30 seconds.
        do
        {
            try
            {   
                Thread.sleep(5000);
            } catch (InterruptedException e)
            {               
                throw new RuntimeException(e);                  
            }           
            connDefDoc = ConnectionDefinitionDocument.fetchDefinition(sourceOS, connDefDoc.getName());
            Date currentLastModified = connDefDoc.getLastModified();
            // A date that differs from the last one seen counts as activity and becomes the new
            // baseline.
            if(!lastModified.equals(currentLastModified))
            {
                lastModified = currentLastModified;
                lastactiveTime = System.currentTimeMillis();
            }
            currentTime = System.currentTimeMillis();
   
        }
        while( ((currentTime - startTime) < (1000 * 60 * 2)) && ((currentTime - lastactiveTime) < (1000 * 30)));
        // True only when the loop ended at the two-minute cap while changes were still being seen
        // within the last 30 seconds.
        if((currentTime - lastactiveTime) < (1000 * 30))
        {
            recentlyUpdated = true;
        }
        else
        {
            recentlyUpdated = false;
        }
        return recentlyUpdated;
    }

}
