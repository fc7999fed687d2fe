package com.ibm.casemgmt.api;

import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.collection.StringList;
import com.filenet.api.constants.FilteredPropertyType;
import com.filenet.api.constants.PropertySettability;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.CmTask;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.Link;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.events.CustomEvent;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ErrorRecord;
import com.filenet.api.exception.ErrorStack;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyEngineObject;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.RepositoryRow;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.CaseState;
import com.ibm.casemgmt.api.constants.CommentContext;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.constants.HistoryEventType;
import com.ibm.casemgmt.api.constants.HistoryObjectType;
import com.ibm.casemgmt.api.constants.IntegrationType;
import com.ibm.casemgmt.api.constants.ModificationIntent;
import com.ibm.casemgmt.api.constants.RelationshipType;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.api.properties.CaseMgmtProperties;
import com.ibm.casemgmt.api.properties.CaseMgmtProperty;
import com.ibm.casemgmt.api.properties.UnmodifiableProperties;
import com.ibm.casemgmt.api.tasks.Task;
import com.ibm.casemgmt.cm8.api.CM8Datastore;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.ExternalHostHelper;
import com.ibm.casemgmt.intgimpl.IdentitiesResolver;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.apibridge.context.CaseMgmtContextInstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtPropertiesClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtPropertiesInstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.DeferredEnginePropertiesRetrieval;
import com.ibm.casemgmt.intgimpl.apibridge.tasks.TaskClassBridge;
import com.ibm.casemgmt.intgimpl.callcache.DeployedCaseTypeCallCache;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;
import com.ibm.casemgmt.intgimpl.externdata.ExternalCaseType;
import com.ibm.casemgmt.intgimpl.externdata.ExternalProperty;
import com.ibm.casemgmt.intgimpl.externdata.ExternalRequestMode;
import com.ibm.casemgmt.intgimpl.externdata.InputProperty;
import com.ibm.casemgmt.intgimpl.logging.PCH;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import filenet.vw.api.VWException;
import filenet.vw.api.VWQueue;
import filenet.vw.api.VWQueueQuery;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for representing a case. The <code>createPendingInstance</code> static
 * factory methods are used to create a new case item. A number of
 * <code>getFetchlessInstance</code> and <code>fetchInstance</code> static
 * factory methods are used to get access to a case.
 */
public final class Case
{

    /**
     * {@code Logger} obtained with the name "com.ibm.casemgmt.api".
     */
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    /**
     * Empty <code>String</code> array prototype.
     */
    private static final String[] STRING_ARRAY_PROTOTYPE = new String[0];

    /**
     * Constant for the task step property "F_CaseTask"
     */
    private static final String F_CASE_TASK = "F_CaseTask";

    /**
     * Result of fetching the history of a case.
     */
    public static final class FetchHistoryResult
    {

        /**
         * List of <i>IndependentObject</i> instances, made unmodifiable. The
         * actual instance type depends on the input to 'fetchHistory()'.
         */
        private final List<IndependentObject> results;

        /**
         * The continuation token result from {@code CaseHistoryQuery.query()}.
         */
        private final String continuationToken;

        /**
         * Private constructor.
         *
         * @param results
         * @param continuationToken
         */
        private FetchHistoryResult(List<IndependentObject> results, String continuationToken)
        {
            this.results = Collections
                    .unmodifiableList(results);
            this.continuationToken = continuationToken;
        }

        /**
         * Get List of <i>IndependentObject</i> instances, which have an
         * unmodifiable <i>List</i>. The actual instance type depends on the
         * input to 'fetchHistory()'.
         *
         * @return List of <i>IndependentObject</i> instances, which have an
         * unmodifiable <i>List</i>.
         */
        public List<IndependentObject> getResults()
        {
            return results;
        }

        /**
         * The continuation token result which internally refers to the next
         * batch.
         *
         * @return Possible {@code null} continuation token result of
         * {@code CaseHistoryQuery.query()}.
         */
        public String getContinuationToken()
        {
            return continuationToken;
        }

    }

    /**
     * Result placeholder for relationship operations.
     */
    public static final class RelationshipResult
    {

        /**
         * Relationship identifier, <i>null</i> until object is populated.
         */
        private Id relationshipId = null;

        /**
         * Construct a ReleationshipResult instance.
         */
        public RelationshipResult()
        {
        }

        /**
         * Get the relationship identifier for "relate" actions. Will be
         * <i>null</i> until a save operation completes and populates.
         *
         * @return the relationship identifier, or <i>null</i> if not yet
         * populated.
         */
        public Id getId()
        {
            return relationshipId;
        }

        /**
         * Set this relationship result based in part on the Id received from
         * the save operation on the actual object.
         *
         * @param id the relationship identifier
         */
        private void setId(Id id)
        {
            relationshipId = id;
        }

    }

    /**
     * Object for processing the initial properties.
     */
    private static final class PropertiesProcessingResult
    {

        private final CaseMgmtProperties cmgmtProperties;

        private final UnmodifiableProperties unmodProps;

        private final String externalDataIdentifier;

        PropertiesProcessingResult(CaseMgmtProperties cmgmtProperties, UnmodifiableProperties unmodProps,
                String externalDataIdentifier)
        {
            this.cmgmtProperties = cmgmtProperties;
            this.unmodProps = unmodProps;
            this.externalDataIdentifier = externalDataIdentifier;
        }

        CaseMgmtProperties getProperties()
        {
            return this.cmgmtProperties;
        }

        UnmodifiableProperties getUnmodifiableProperties()
        {
            return this.unmodProps;
        }

        String getExternalDataIdentifier()
        {
            return this.externalDataIdentifier;
        }

    }

    /**
     * Private class for encapsulating the pending split action on the case. A
     * single instance of this class will be associated to a case item.
     */
    private static final class SplitPendingAction
    {

        /**
         * The source {@link Case} for the split operation.
         */
        private final Case splitSource;

        /**
         * The description for the split between the new and split source
         * cases. Will never be <i>null</i>.
         */
        private final String splitDescription;

        /**
         * The list of folders and documents to be filed to the new split case.
         * Will never be <i>null</i>. Will be empty list if none specified.
         */
        private final List<String> foldersAndDocToBeFiled;

        SplitPendingAction(final Case splitSource, final String splitDescription,
                final List<String> foldersAndDocToBeFiled)
        {
            super();

            if (splitSource == null)
            {
                throw new IllegalArgumentException();
            }

            this.splitSource = splitSource;

            String effectiveDescription = splitDescription;
            if (effectiveDescription == null)
            {
                effectiveDescription = "";
            }
            this.splitDescription = effectiveDescription;

            if (foldersAndDocToBeFiled != null)
            {
                this.foldersAndDocToBeFiled = Collections
                        .unmodifiableList(foldersAndDocToBeFiled);
            }
            else
            {
                final List<String> emptyList = Arrays
                        .asList(STRING_ARRAY_PROTOTYPE);
                this.foldersAndDocToBeFiled = Collections
                        .unmodifiableList(emptyList);
            }
        }

        Case getSplitSource()
        {
            return this.splitSource;
        }

        String getSplitDescription()
        {
            return this.splitDescription;
        }

        List<String> getFoldersAndDocToBeFiled()
        {
            return this.foldersAndDocToBeFiled;
        }

    }

    /**
     * Private class for encapsulating the information for a pending "relate"
     * action on the case. There may be multiple "relate" operations pending at
     * any given time.
     */
    private static final class RelatePendingAction
    {

        /**
         * The target {@link Case} for the relate operation. This Case will not
         * have been fetched from the persistent store; it is fetchless. The
         * source case will be "this" case.
         */
        private final Case relateTarget;

        /**
         * The description for the relationship between the now related cases.
         * Will never be <i>null</i>.
         */
        private final String relateDescription;

        /**
         * The relationship category name. Will never be <i>null</i>. Will be
         * empty String if none specified.
         */
        private final String relationshipCategory;

        /**
         * If <i>true</i>, then a "way" to this case is created in the target
         * case.
         */
        private final boolean twoWayRelationship;

        /**
         * Contains the relationship that was created on a successful relate
         * operation. May be <i>null</i>. Provided by caller to the "relate"
         * operation.
         */
        private RelationshipResult relateResult;

        RelatePendingAction(final Case relateTarget, final String relateDescription,
                final String relationshipCategory, final boolean twoWayRelationship,
                final RelationshipResult relateResult)
        {
            super();
            if (relateTarget == null)
            {
                throw new IllegalArgumentException();
            }
            this.relateTarget = relateTarget;

            String effectiveDescription = relateDescription;
            if (effectiveDescription == null)
            {
                effectiveDescription = "";
            }
            this.relateDescription = effectiveDescription;

            String effectiveCategory = relationshipCategory;
            if (effectiveCategory == null)
            {
                effectiveCategory = "";
            }
            this.relationshipCategory = effectiveCategory;

            // No need to test twoWayRelationship.
            this.twoWayRelationship = twoWayRelationship;
            // No need to test relateResult.
            this.relateResult = relateResult;
        }

        Case getRelateTarget()
        {
            return this.relateTarget;
        }

        String getRelateDescription()
        {
            return this.relateDescription;
        }

        String getRelationshipCategory()
        {
            return this.relationshipCategory;
        }

        boolean isTwoWayRelationship()
        {
            return this.twoWayRelationship;
        }

        RelationshipResult getRelateResult()
        {
            return this.relateResult;
        }

    }

    /**
     * Private class for encapsulating the information for a pending
     * "unrelate" action on the case. There may be multiple "unrelate"
     * operations pending at any given time.
     */
    private static final class UnrelatePendingAction
    {

        /**
         * The CmAcmCaseRelationship link. This is identified by the caller.
         */
        private final Link relationship;

        /**
         * The description for the unrelation between the cases.
         * Will never be <i>null</i>.
         */
        private final String unrelateDescription;

        UnrelatePendingAction(final Link relationship, final String unrelateDescription)
        {
            super();

            if (relationship == null)
            {
                throw new IllegalArgumentException();
            }

            this.relationship = relationship;

            String effectiveDescription = unrelateDescription;
            if (effectiveDescription == null)
            {
                effectiveDescription = "";
            }
            this.unrelateDescription = effectiveDescription;
        }

        Link getRelationship()
        {
            return this.relationship;
        }

        String getUnrelateDescription()
        {
            return this.unrelateDescription;
        }

    }

    /**
     * Deferred retrieval of FileNet EngineObject properties. Supports existing
     * Case instance scenarios only.
     */
    private static class DeferredEnginePropertiesRetrievalImpl
            implements
            DeferredEnginePropertiesRetrieval
    {

        private final FolderReference folderRef;

        private final Integer usn;

        private Properties engProps;

        DeferredEnginePropertiesRetrievalImpl(final FolderReference folderRef, final Integer usn)
        {
            super();
            if (folderRef == null)
            {
                throw new IllegalStateException();
            }
            this.folderRef = folderRef;

            this.usn = usn;
        }

        @Override
        public Properties retrieveEngineProperties()
        {
            if (this.engProps == null)
            {
                /*
                 * Always fetchless when we get here.
                 */
                final Folder fold = this.folderRef.getFetchlessCEObject();
                CaseMgmtLogger.trace(
                        logger,
                        "Case.DeferredEnginePropertiesRetrievalImpl.retrieveEngineProperties(), "
                                + "retrieving engine properties: Folder ident: "
                                + fold.getObjectReference()
                                        .getObjectIdentity()
                                + " USN: " + this.usn);

                // Set a usn to/from the folder instance to be fetched.
                fold.setUpdateSequenceNumber(this.usn);

                // Fetch all properties.
                final PropertyFilter pf = new PropertyFilter();
                pf.addIncludeType(new FilterElement(null, null, null,
                        FilteredPropertyType.ANY, null));
                fold.fetchProperties(pf);
                this.engProps = fold.getProperties();
            }
            return this.engProps;
        }
    }

    /**
     * Target object store of the case.
     */
    private final ObjectStoreReference targetOS;

    /**
     * Identifier for the case item. This is null for a pending new instance.
     */
    private Id caseId;

    /**
     * Reference to the case folder.
     */
    private FolderReference caseFolderRef;

    /**
     * CaseType for the case item. Loaded on demand if not yet known.
     */
    private CaseType caseType;

    /**
     * {@code true} if this case item is a pending new instance that has not
     * been saved yet. {@code false} otherwise.
     */
    private boolean createPending;

    /**
     * Handle to the pending split request, if any. A new instance of this will
     * become available when the <code>setSplit</code> method is invoked on an
     * instance. Presence of a non-null, pending split request implies that the
     * <code>createPending</code> flag for an instance must be 'true'. This will
     * be set to null after the case has been created.
     */
    private SplitPendingAction splitPendingAction;

    /**
     * Handle to the pending "relate" request(s), if any. 0 to N "relate is
     * supported. A new instance of this will become available when the
     * <code>setRelated</code> method is invoked on an instance. Absence of any
     * pending relate requests implies that the <code>relatePendingActionList</code>
     * list is empty. This will be reset (the list emptied) after a successful
     * save operation.
     */
    private List<RelatePendingAction> relatePendingActionList;

    /**
     * Handle to the pending "unrelate" request(s), if any. 0 to N "unrelate is
     * supported. A new instance of this will become available when the
     * <code>setUnrelated</code> method is invoked on an instance. Absence of
     * any pending unrelate requests implies that the
     * <code>unrelatePendingActionList</code> list is empty. This will be reset
     * (the list emptied) after a successful save operation.
     */
    private List<UnrelatePendingAction> unrelatePendingActionList;

    /**
     * Map used to track and later assign the relationship identifiers. Does not
     * impact state. Validity is throughout the scope of a case
     * update/batch/save operation. May be empty.
     */
    private Map<RelationshipResult, Link> resultToLinkMap;

    /**
     * Handle to the updatable properties for this case item. This will be null
     * until the properties are loaded.
     */
    private CaseMgmtProperties cmgmtProperties;

    /**
     * Identifier for retrieving external properties. Only valid when properties
     * are loaded and associated to the case's properties. May be null even when
     * properties are loaded if the case has no external properties or the
     * external properties were loaded but the source did not specify an
     * identifier.
     */
    private String externalDataIdentifier;

    /**
     * Handle to the unmodifiable properties for this case item. This will be
     * null until a {@code UnmodifiableProperties} is requested for this case
     * item.
     */
    private UnmodifiableProperties unmodifiableProps;

    /**
     * Scratchpad folder for performing get/set properties and other operations.
     */
    private Folder scratchpadFolder;

    /**
     * Resolver for the identity objects encountered during processing. This
     * will be null while UnmodifiableProperties are not loaded
     */
    private IdentitiesResolver identitiesResolver;

    /**
     * Private constructor.
     *
     * @param targetOS
     */
    private Case(final ObjectStoreReference targetOS)
    {
        super();

        this.targetOS = targetOS;

        this.relatePendingActionList = new ArrayList<RelatePendingAction>();
        this.unrelatePendingActionList = new ArrayList<UnrelatePendingAction>();
        this.resultToLinkMap = new LinkedHashMap<RelationshipResult, Link>();
    }

    /**
     * Create pending instance of a new case item and fetch the defaults in
     * ExternalProperties.
     * <p>
     *
     * @param caseType
     *            - Reference to a non-null CaseType.
     * @return - The new detached but R/W case.
     */
    public static Case createPendingInstanceFetchDefaults(final CaseType caseType)
    {
        final ObjectStoreReference targetOS = caseType
                .getObjectStoreReference();
        final Case instance = new Case(targetOS);
        instance.initializePending(caseType, true);
        return instance;
    }

    /**
     * Create pending instance of a new case item.
     * <p>
     * 
     * @param caseType
     *            - Reference to a non-null CaseType.
     * @return - The new detached but R/W case.
     */
    public static Case createPendingInstance(final CaseType caseType)
    {
        final ObjectStoreReference targetOS = caseType
                .getObjectStoreReference();
        final Case instance = new Case(targetOS);
        instance.initializePending(caseType, false);
        return instance;
    }

    /**
     * Create pending instance of a case item based with the given caseType,
     * merging in compatible properties from the source case.
     * <p>
     *
     * @param caseType
     *            - Reference to a non-null CaseType.
     * @param sourceCase
     *            - Reference to a non-null source Case.
     * @return - The new detached but R/W case.
     */
    public static Case createPendingInstanceMergeSourceProperties(final CaseType caseType,
            final Case sourceCase)
    {
        final ObjectStoreReference targetOS = caseType
                .getObjectStoreReference();
        final Case instance = new Case(targetOS);
        instance.initializePendingMergeSourceProperties(caseType, sourceCase);
        return instance;
    }

    /**
     * Get a "fetchless" case instance for a given case identifier (GUID).
     * This method returns a "Lite" case instance with only itemId loaded.
     *
     * @param objStore
     *            <code>ObjectStoreReference</code> object for the case.
     * @param caseId
     *            Unique and immutable identifier for the case.
     * @return Case instance.
     */
    public static Case getFetchlessInstance(final ObjectStoreReference objStore, final Id caseId)
    {
        final Case instance = new Case(objStore);
        instance.initializeExisting(caseId, null, null, false, null, null);
        return instance;
    }

    /**
     * Get a "fetchless" case instance for a given case identifier (GUID).
     * This method returns a "Lite" case instance with only itemId loaded.
     *
     * @param caseType
     *            <code>CaseType</code> for the case.
     * @param caseId
     *            Unique and immutable identifier for the case.
     * @return Case instance.
     */
    public static Case getFetchlessInstance(final CaseType caseType, final Id caseId)
    {
        final ObjectStoreReference targetOS = caseType
                .getObjectStoreReference();
        final Case instance = new Case(targetOS);
        instance.initializeExisting(caseId, caseType, null, false, null, null);
        return instance;
    }

    /**
     * Fetch a case instance for a given case identifier (GUID).
     *
     * @param objStore
     *            <code>ObjectStoreReference</code> object for the case.
     * @param caseId
     *            Unique and immutable identifier for the existing case.
     * @param propFilt
     *            <code>PropertyFilter</code> used when fetching the CE
     *            Folder, or null for all properties.
     * @param modIntent
     *            A {@code ModificationIntent} that represents the expected
     *            provider "intent" for modifying returned values associated
     *            with an existing case. If {@code null} it will default to
     *            {@code ModificationIntent.MODIFY}.
     * @return Case instance.
     */
    public static Case fetchInstance(final ObjectStoreReference objStore, final Id caseId,
            final PropertyFilter propFilt, final ModificationIntent modIntent)
    {
        final Case instance = new Case(objStore);
        instance.initializeExisting(caseId, null, null, true, propFilt, modIntent);
        return instance;
    }

    /**
     * Fetch a case instance for a given case identifier (external
     * identifier).
     *
     * @param objStore
     *            <code>ObjectStoreReference</code> object for the targeted
     *            object store of the case.
     * @param caseIdent
     *            Unique and immutable external identifier for the existing
     *            case.
     * @return Case instance.
     */
    public static Case fetchInstanceFromIdentifier(final ObjectStoreReference objStore,
            final String caseIdent)
    {
        final Case instance = new Case(objStore);
        instance.initializeFromIdentifier(caseIdent);
        return instance;
    }

    /**
     * Escape a value for use inside a single-quoted query literal.
     *
     * @param value
     *            the value, may be null
     * @return the escaped value
     */
    private static String escapeQueryLiteral(final String value)
    {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Initialize the case item to refer to an existing case, based on the case
     * identifier.
     *
     * @param caseIdent
     */
    private void initializeFromIdentifier(final String caseIdent)
    {
        Folder caseFolder = null;
        final String queryString = "SELECT [Id] FROM [CmAcmCaseFolder] "
                + " WHERE ([CmAcmCaseIdentifier] = '"
                + escapeQueryLiteral(caseIdent) + "')";
        final SearchScope ss = new SearchScope(this.targetOS
                .getFetchlessCEObject());
        final SearchSQL sql = new SearchSQL(queryString);
        IndependentObjectSet ios = null;

        try
        {
            ios = ss.fetchObjects(sql, null, null, Boolean.FALSE);
        }
        catch (final EngineRuntimeException e)
        {
            CaseMgmtLogger.error(logger, e.getLocalizedMessage(), e);
            if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0233E.INVALID_OBJECT_STORE", e,
                        ErrorCategory.OBJECT_STORE_NOT_FOUND,
                        new Object[] { this.targetOS.getObjectStoreIdentity() });
            }
            throw e;
        }

        final Iterator<?> it = ios.iterator();
        while (it.hasNext())
        {
            if (caseFolder != null)
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
            }
            caseFolder = (Folder) it.next();
        }

        if (caseFolder == null)
        {
            throw ApiBridge.getCaseMgmtExceptionClassBridge()
                    .createException("A0090E.FAILED_TO_RETRIEVE_CASE_FOLDER", ErrorCategory.CASE_NOT_FOUND,
                            new Object[]
                            { new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND).getLocalizedMessage() });
        }

        this.caseId = caseFolder.get_Id();
        this.caseFolderRef = new FolderReference(this.targetOS, this.caseId);
        this.scratchpadFolder = fetchCaseCEFolder(this.caseFolderRef, null);

        loadCaseType(this.scratchpadFolder.get_ClassDescription()
                .get_SymbolicName());

        initializeExistingProperties(ModificationIntent.MODIFY);
    }

    /**
     * Initialize the case item to refer to an existing case, based on an
     * existing case identifier (existing in this case type). Access will also
     * be made to external data.
     * <p>
     *
     * @param caseId
     *            Non-null case identifier.
     * @param caseType
     *            <code>CaseType</code> object for the case. This may be null.
     * @param existingFolder
     *            Existing folder, or null. May be ignored.
     * @param fetch
     *            if {@code true} a full fetch should be carried out on the
     *            case; if {@code false} don't fetch anything. If true, will
     *            fetch.
     * @param propFilt
     *            A {@code PropertyFilter} to be applied to a fetch, if any.
     * @param modIntent
     *            A {@code ModificationIntent} that represents the expected
     *            provider "intent" for modifying returned values associated
     *            with an existing case. If {@code null} it will default to
     *            {@code ModificationIntent.MODIFY}.
     */
    private void initializeExisting(final Id caseId, final CaseType caseType, final Folder existingFolder,
            final boolean fetch, final PropertyFilter propFilt, final ModificationIntent modIntent)
    {
        if (caseId == null)
        {
            throw new IllegalArgumentException();
        }
        this.caseId = caseId;
        this.caseType = caseType;
        this.caseFolderRef = new FolderReference(this.targetOS, this.caseId);
        if ((existingFolder == null) && !fetch)
        {
            this.scratchpadFolder = this.caseFolderRef.getFetchlessCEObject();
        }
        else
        {
            ClassDescription classDesc;

            if (existingFolder != null)
            {
                this.scratchpadFolder = existingFolder;
            }
            else
            {
                this.scratchpadFolder = fetchCaseCEFolder(this.caseFolderRef, propFilt);
            }

            if (this.scratchpadFolder.getProperties().isPropertyPresent("ClassDescription"))
            {
                classDesc = this.scratchpadFolder.get_ClassDescription();
            }
            else
            {
                final Folder tmpFolder = this.caseFolderRef.getFetchlessCEObject();
                tmpFolder.fetchProperty("ClassDescription", null);
                classDesc = tmpFolder.get_ClassDescription();
            }

            loadCaseType(classDesc.get_SymbolicName());

            initializeExistingProperties(modIntent);
        }
    }

    /**
     * Helper to fetch a case folder, handling any non-standard exceptions.
     *
     * @param folderRef
     *            the folder reference
     * @param propFilt
     *            the property filter to use, or null
     * @return the Folder
     */
    private Folder fetchCaseCEFolder(final FolderReference folderRef, final PropertyFilter propFilt)
    {
        try
        {
            return folderRef.fetchCEObject(propFilt);
        }
        catch (final EngineRuntimeException e)
        {
            if ((e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
                    && (e.getExceptionCode() != ExceptionCode.E_BAD_CLASSID))
            {
                throw e;
            }
            try
            {
                final PropertyFilter pf2 = new PropertyFilter();
                pf2.addIncludeProperty(0, null, null, "Id", null);
                folderRef.getParentObjectReference().fetchCEObject(pf2);
            }
            catch (final EngineRuntimeException e2)
            {
                if (e2.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
                {
                    throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0233E.INVALID_OBJECT_STORE", e2,
                            ErrorCategory.OBJECT_STORE_NOT_FOUND,
                            new Object[]
                            { folderRef.getParentObjectReference().getObjectStoreIdentity() });
                }
                CaseMgmtLogger.warn(logger, e2.getLocalizedMessage(), e2);
            }
            throw ApiBridge.getCaseMgmtExceptionClassBridge()
                    .createException("A0090E.FAILED_TO_RETRIEVE_CASE_FOLDER", e,
                            ErrorCategory.CASE_NOT_FOUND,
                            new Object[]
                            { e.getLocalizedMessage() });
        }
    }

    /**
     * Initialize a case item's properties, based on the existing case
     * identifier and type.
     * <p>
     *
     * @param modIntent
     *            A {@code ModificationIntent} that represents the expected
     *            provider "intent" for modifying returned values. If
     *            {@code null} it will default to
     *            {@code ModificationIntent.MODIFY}.
     */
    private void initializeExistingProperties(final ModificationIntent modIntent)
    {
        final DeferredEnginePropertiesRetrieval deferredRetrieval = new DeferredEnginePropertiesRetrievalImpl(
                this.caseFolderRef, this.scratchpadFolder.getUpdateSequenceNumber());
        final PropertiesProcessingResult result = processExistingInstanceProperties(this.scratchpadFolder
                .getProperties(), modIntent, deferredRetrieval);
        this.cmgmtProperties = result.getProperties();

        this.unmodifiableProps = result.getUnmodifiableProperties();

        this.externalDataIdentifier = result.getExternalDataIdentifier();
    }

    /**
     * Initialize the case item as a pending item of the specified case type.
     * <p>
     *
     * @param caseType
     *            <code>CaseType</code> object for the new case. Must not be
     *            null.
     * @param queryExternData
     *            If {@code true} data from external data source will be
     *            fetched.
     */
    private void initializePending(final CaseType caseType, final boolean queryExternData)
    {
        if (caseType == null)
        {
            throw new IllegalArgumentException();
        }
        this.caseType = caseType;
        this.createPending = true;

        if (queryExternData)
        {
            loadIdentitiesResolver();
            PropertiesProcessingResult result = processNewInstanceProperties();
            this.cmgmtProperties = result.getProperties();
            this.unmodifiableProps = result.getUnmodifiableProperties();
            this.externalDataIdentifier = result.getExternalDataIdentifier();
        }

        this.scratchpadFolder = Factory.Folder.createInstance(this.targetOS.getFetchlessCEObject(),
                caseType.getName());
    }

    /**
     * Initialize the case item as a pending item of the specified case type.
     * Settable, non-inherited properties will have values merged in from the
     * specified source case, as appropriate to the new case type.
     * <p>
     *
     * @param caseType
     *            <code>CaseType</code> object for the new case. Must not be
     *            null.
     * @param mergeSource
     *            the source from which compatible properties should be copied.
     *            Must not be null.
     */
    private void initializePendingMergeSourceProperties(final CaseType caseType, final Case mergeSource)
    {
        if ((caseType == null) || (mergeSource == null))
        {
            throw new IllegalArgumentException();
        }
        this.caseType = caseType;
        this.createPending = true;

        this.identitiesResolver = mergeSource.identitiesResolver;
        loadIdentitiesResolver();
        PropertiesProcessingResult result = processNewInstanceProperties();
        CaseMgmtProperties cmgmtProps = result.getProperties();

        UnmodifiableProperties unmodProps = result.getUnmodifiableProperties();
        CaseMgmtPropertiesInstanceBridge cmgmtPropsBridge = ApiBridge
                .getCaseMgmtPropertiesInstanceBridge(cmgmtProps);
        String externDataIdent = result.getExternalDataIdentifier();

        // Merge compatible source case properties into the targets.
        CaseMgmtProperties sourceCmgmtProps = mergeSource.getProperties();
        Iterator<CaseMgmtProperty> cmgmtPropsIt = cmgmtProps.asList()
                .iterator();
        while (cmgmtPropsIt.hasNext())
        {
            CaseMgmtProperty cmgmtProp = cmgmtPropsIt.next();
            if (cmgmtProp.getPropertyType() == TypeID.OBJECT)
            {
                continue;
            }
            if (cmgmtProp.isSystemOwned())
            {
                continue;
            }
            if (cmgmtProp.isInherited())
            {
                continue;
            }
            if ((cmgmtProp.getSettability() == PropertySettability.READ_ONLY))
            {
                continue;
            }

            if (sourceCmgmtProps.isPropertyPresent(cmgmtProp.getSymbolicName()))
            {
                CaseMgmtProperty sourceCmgmtProp = sourceCmgmtProps.get(cmgmtProp.getSymbolicName());
                Object propVal = sourceCmgmtProp.getValue();
                if (propVal != null)
                {
                    cmgmtProp.setObjectValue(propVal);
                }
            }
        }

        // Merge external data properties.
        String externDataURI = caseType.getExternalDataURI();
        if (externDataURI != null)
        {
            ExternalCaseType externCaseType = new ExternalCaseType(externDataURI);

            List<InputProperty> inputProps = cmgmtPropsBridge.getExternalDataInputPropertiesNewInstance();

            ExternalCaseType.FetchExternalPropertiesData fetchData = externCaseType.fetchExternalProperties(
                    this.targetOS,
                    caseType.getName(),
                    null, // No cmAcmCaseIdentity
                    ExternalRequestMode.IN_PROGRESS_VALUES, inputProps, externDataIdent);

            cmgmtPropsBridge.mergeExternalPropertiesNewInstance(fetchData
                    .getExternalProperties());

            externDataIdent = fetchData.getNewOpaqueIdentifier();
        }

        this.externalDataIdentifier = externDataIdent;
        this.cmgmtProperties = cmgmtProps;
        this.unmodifiableProps = unmodProps;

        this.scratchpadFolder = Factory.Folder.createInstance(this.targetOS.getFetchlessCEObject(),
                caseType.getName());
    }

    /**
     * Process the initial properties, based on the case identifier and type.
     * <p>
     * 
     * @param engProps
     *            The existing engine <code>Properties</code>, which will used.
     *            Must not be null.
     * @param modificationIntent
     *            A {@code ModificationIntent} that represents the expected
     *            provider "intent" for modifying returned values. If
     *            {@code null} it will default to
     *            {@code ModificationIntent.MODIFY}.
     * @param deferredRetrieval
     *            Deferred <code>EngineObject</code> properties retrieval
     *            support. Must not be null.
     * @return PropertiesProcessingResult object.
     */
    private PropertiesProcessingResult processExistingInstanceProperties(
            final Properties engProps, final ModificationIntent modificationIntent,
            DeferredEnginePropertiesRetrieval deferredRetrieval)
    {

        if (deferredRetrieval == null)
        {
            throw new IllegalStateException();
        }

        loadCaseType();

        loadIdentitiesResolver();

        ModificationIntent effectiveModIntent = modificationIntent;
        if (effectiveModIntent == null)
        {
            effectiveModIntent = ModificationIntent.MODIFY;
        }

        CaseMgmtProperties cmgmtProps = null;
        UnmodifiableProperties unmodProps = null;
        CaseMgmtPropertiesInstanceBridge cmgmtPropsBridge = null;
        String externDataIdent = null;
        CaseMgmtPropertiesClassBridge cmgmtPropsClassBridge = ApiBridge
                .getCaseMgmtPropertiesClassBridge();

        cmgmtProps = cmgmtPropsClassBridge.createCollectionWithExistingValues(
                this.caseType.getPropertyDescriptionList(), this.caseType.getSuperclassPropertyCount(), engProps,
                this.identitiesResolver);

        cmgmtPropsBridge = ApiBridge.getCaseMgmtPropertiesInstanceBridge(cmgmtProps);
        unmodProps = cmgmtPropsBridge.getUnmodifiableProperties();

        // If no external data type specified for case type, that's ok...
        if (effectiveModIntent == ModificationIntent.MODIFY)
        {
            String externDataURI = this.caseType.getExternalDataURI();
            if (externDataURI != null)
            {
                ExternalCaseType externCaseType = new ExternalCaseType(externDataURI);
                List<InputProperty> inputProps = cmgmtPropsBridge
                        .getExternalDataInputPropertiesExistingInstance(deferredRetrieval);
                ExternalCaseType.FetchExternalPropertiesData fetchData = externCaseType.fetchExternalProperties(
                        this.targetOS,
                        this.caseType.getName(), this.caseId, ExternalRequestMode.EXISTING_CASE, inputProps, null);

                cmgmtPropsBridge.mergeExternalPropertiesExistingInstance(fetchData
                        .getExternalProperties(), deferredRetrieval);

                externDataIdent = fetchData.getNewOpaqueIdentifier();
            }
        }
        else
        {
            cmgmtProps = null;
        }

        return new PropertiesProcessingResult(cmgmtProps, unmodProps, externDataIdent);
    }

    /**
     * Process the initial properties, based on the case type.
     * <p>
     *
     * @return PropertiesProcessingResult object.
     */
    private PropertiesProcessingResult processNewInstanceProperties()
    {

        CaseMgmtPropertiesClassBridge cmgmtPropsClassBridge = ApiBridge.getCaseMgmtPropertiesClassBridge();
        PropertyDescriptionList propDescList = this.caseType.getPropertyDescriptionList();
        int superclassPropCount = this.caseType.getSuperclassPropertyCount();
        CaseMgmtProperties cmgmtProps = cmgmtPropsClassBridge.createCollectionWithDefaultValues(propDescList,
                superclassPropCount, this.identitiesResolver);
        CaseMgmtPropertiesInstanceBridge cmgmtPropsBridge = ApiBridge
                .getCaseMgmtPropertiesInstanceBridge(cmgmtProps);
        UnmodifiableProperties unmodProps = cmgmtPropsBridge.getUnmodifiableProperties();

        String externDataURI = this.caseType.getExternalDataURI();

        // If no external data type specified for case type, that's ok...
        String externDataIdent = null;
        if (externDataURI != null)
        {
            List<InputProperty> inputProps = cmgmtPropsBridge.getExternalDataInputPropertiesNewInstance();

            ExternalCaseType externCaseType = new ExternalCaseType(externDataURI);

            ExternalCaseType.FetchExternalPropertiesData fetchData = externCaseType.fetchExternalProperties(
                    this.targetOS,
                    this.caseType.getName(),
                    null, // caseIdent
                    ExternalRequestMode.NEW_CASE, inputProps, null);

            cmgmtPropsBridge.mergeExternalPropertiesNewInstance(fetchData
                    .getExternalProperties());

            externDataIdent = fetchData.getNewOpaqueIdentifier();
        }

        return new PropertiesProcessingResult(cmgmtProps, unmodProps, externDataIdent);
    }

    /**
     * Verify that the instance is not a pending Case.
     *
     * @throws CaseMgmtException
     */
    private void verifyNotPending()
    {
        if (this.createPending)
        {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR",
                    ErrorCategory.INCORRECT_STATE,
                    new Object[]
                    {});
        }
    }

    /**
     * Test for a pending case operation.
     *
     * @return <i>true</i> if the case is pending to be created, <i>false</i>
     *         otherwise.
     */
    public boolean isCreatePending()
    {
        return this.createPending;
    }

    /**
     * Specify that this pending case item should be associated with an existing
     * case item as a link in a Split Source. This should be called before
     * calling <code>save</code> on the case item.
     * <p>
     *
     * @param splitSource
     *            Case item for which to link the new case as a split. A
     *            non-null case item for the source of the split.
     * @param splitDescription
     *            Optional description for the split link which can be
     *            persisted. May be null.
     * @param foldersAndDocToBeFiled
     *            Optional list of folder identifiers, for folders that are
     *            children of the split source, and document identifiers, for
     *            document objects that are itemized in the split source case
     *            item. May be null or empty.
     */
    public void setSplit(final Case splitSource, final String splitDescription,
            final List<String> foldersAndDocToBeFiled)
    {
        if (this.splitPendingAction != null)
        {
            throw ApiBridge
                    .getCaseMgmtExceptionClassBridge().createException("A0571E.SPLITCASE_ALREADY_PENDING",
                            ErrorCategory.INCORRECT_STATE,
                            new Object[]
                            {});
        }
        if (!this.createPending)
        {
            throw ApiBridge
                    .getCaseMgmtExceptionClassBridge().createException("A0572E.SPLITCASE_REQUIRES_CREATE_PENDING",
                            ErrorCategory.INCORRECT_STATE,
                            new Object[]
                            {});
        }
        this.splitPendingAction = new SplitPendingAction(splitSource, splitDescription,
                foldersAndDocToBeFiled);
    }

    /**
     * Test for pending split.
     *
     * @return <i>true</i> if the case has a pending split relationship,
     *         <i>false</i> otherwise.
     */
    public boolean isSplitPending()
    {
        return (this.splitPendingAction != null);
    }

    /**
     * Associate this existing case to another existing case by linking them.
     * <p>
     *
     * @param relateTargetId
     *            Existing case item for which to link to. May not be null.
     * @param relateDescription
     *            Optional description for the relation link entity which can be
     *            persisted. May be null.
     * @param relationshipCategory
     *            Optional category for the relation link entity which can be
     *            persisted. May be null.
     * @param twoWayRelationship
     *            True if a reciprocal "way" to this case are to be created in
     *            the target case.
     * @param relateResult
     *            RelationshipResult that received the relationship Id. May be
     *            null.
     */
    public void setRelated(final Id relateTargetId, final String relateDescription,
            final String relationshipCategory, final boolean twoWayRelationship,
            final RelationshipResult relateResult)
    {

        if (this.createPending)
        {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                    "A0573E.RELATECASE_REQURIES_EXISTING_CASE", ErrorCategory.INCORRECT_STATE,
                    new Object[]
                    {});
        }

        // force the target case to be "fetchless".
        final Case relateTarget = Case.getFetchlessInstance(this.targetOS, relateTargetId);

        final RelatePendingAction rpa = new RelatePendingAction(relateTarget, relateDescription,
                relationshipCategory, twoWayRelationship, relateResult);
        this.relatePendingActionList.add(rpa);
    }

    /**
     * Test for pending relate(s).
     *
     * @return <i>true</i> if the case has one or more relate request(s).
     *         <i>false</i> otherwise.
     */
    public boolean isRelatePending()
    {
        return !this.relatePendingActionList.isEmpty();
    }

    /**
     * Un-Associate this existing case to another existing case by identifying
     * the CmAcmCaseRelationship object that joins these cases.
     * 
     * @param relationshipID
     *            {@code id} of CmAcmCaseRelationship object that joins these
     *            cases.
     * @param unrelateDescription
     *            Optional description for the unrelation entity which can be
     *            persisted. May be null.
     */
    public void setUnrelated(final Id relationshipID, final String unrelateDescription)
    {

        //
        // Test that this is an existing case.
        //
        if (this.createPending)
        {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                    "A0574E.UNRELATECASE_REQURIES_EXISTING_CASE", ErrorCategory.INCORRECT_STATE,
                    new Object[]
                    {});
        }

        // Test that the CmAcmCaseRelationship link can be located using the
        // identifier.
        Link relationship;
        try
        {
            relationship = Factory.Link.fetchInstance(this.targetOS.getFetchlessCEObject(), relationshipID, null);
        }
        catch (final EngineRuntimeException ere)
        {
            if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
            {
                String idStr;
                if (relationshipID != null)
                {
                    idStr = relationshipID.toString();
                }
                else
                {
                    idStr = "null";
                }
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                        "A0575E.RELATIONSHIP_NOT_FOUND", ErrorCategory.NOT_FOUND,
                        new Object[]
                        { idStr });
            }
            throw ere;
        }

        // Test that this is source CmAcmCaseRelationship object.
        final PropertyEngineObject tail = (PropertyEngineObject) relationship.getProperties().get("Tail");
        final Id sourceFolderId = new Id(tail.getObjectReference().getObjectIdentity());
        final int relationshipType = relationship.getProperties().getInteger32Value("CmAcmRelationshipType");

        if (!this.caseId.equals(sourceFolderId))
        {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                    "A0576E.RELATIONSHIP_SOURCE_INCORRECT", ErrorCategory.ILLEGAL_ARGUMENT,
                    new Object[]
                    {});
        }

        // Test that this is a "RELATED" CmAcmCaseRelationship object.
        if (relationshipType != RelationshipType.RELATED.intValue())
        {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                    "A0577E.RELATIONSHIP_NOT_RELATED", ErrorCategory.ILLEGAL_ARGUMENT,
                    new Object[]
                    {});
        }
        final UnrelatePendingAction upa = new UnrelatePendingAction(relationship, unrelateDescription);
        this.unrelatePendingActionList.add(upa);
    }

    /**
     * Test for pending unrelate(s).
     *
     * @return <i>true</i> if the case has one or more unrelate request(s).
     *         <i>false</i> otherwise.
     */
    public boolean isUnrelatePending()
    {
        return !this.unrelatePendingActionList.isEmpty();
    }

    /**
     * Get the update sequence number (USN) for the Case, as held by the
     * underlying case folder.
     * 
     * @return A USN corresponding to the Case. Returns null (rather than
     *         throwing an exception) if the update sequence number for the
     *         case is not set.
     */
    public Integer getUpdateSequenceNumber()
    {
        return this.scratchpadFolder.getUpdateSequenceNumber();
    }

    /**
     * Set the update sequence number (USN) for the Case. See
     * {@code setUpdateSequenceNumber} in the FileNet
     * documentation for additional information regarding expected USN
     * semantics.
     * <p>
     * Note that this method will have no effect on the Case if it is pending.
     *
     * @param usn
     *            update sequence number
     */
    public void setUpdateSequenceNumber(final Integer usn)
    {
        if (!this.createPending)
        {
            this.scratchpadFolder.setUpdateSequenceNumber(usn);
        }
    }

    /**
     * Get the unmodifiable properties associated to this Case.
     *
     * @return <code>UnmodifiableProperties</code>
     */
    public UnmodifiableProperties getUnmodifiableProperties()
    {
        loadUnmodifiableProperties();
        return this.unmodifiableProps;
    }

    /**
     * Get the updatable properties associated to this Case.
     *
     * @return <code>CaseMgmtProperties</code>
     */
    public CaseMgmtProperties getProperties()
    {
        loadProperties();
        return this.cmgmtProperties;
    }

    /**
     * Load the unmodifiable properties if not already loaded.
     */
    private void loadUnmodifiableProperties()
    {
        if (this.unmodifiableProps == null)
        {
            loadProperties();
        }
    }

    /**
     * Load the properties if not already loaded.
     */
    private void loadProperties()
    {
        // Will load caseType and identitiesResolver.
        CaseMgmtLogger.entering(logger, this.getClass().getName(), "loadProperties");
        if (this.cmgmtProperties == null)
        {
            if (this.unmodifiableProps != null)
            {
                // Defer the engine props fetch.
                final DeferredEnginePropertiesRetrieval deferredRetrieval = new DeferredEnginePropertiesRetrievalImpl(
                        this.caseFolderRef, this.scratchpadFolder.getUpdateSequenceNumber());

                final PropertiesProcessingResult result = processExistingInstanceProperties(this.scratchpadFolder
                        .getProperties(), ModificationIntent.MODIFY, deferredRetrieval);
                this.cmgmtProperties = result.getProperties();
                this.unmodifiableProps = result.getUnmodifiableProperties();
                this.externalDataIdentifier = result.getExternalDataIdentifier();
            }
            else
            {
                loadCaseType();
                loadIdentitiesResolver();

                CaseMgmtPropertiesClassBridge cmgmtPropsClassBridge = ApiBridge
                        .getCaseMgmtPropertiesClassBridge();
                this.cmgmtProperties = cmgmtPropsClassBridge.createCollection(
                        this.caseType.getPropertyDescriptionList(),
                        this.caseType.getSuperclassPropertyCount(),
                        this.identitiesResolver);
                CaseMgmtPropertiesInstanceBridge cmgmtPropsBridge = ApiBridge
                        .getCaseMgmtPropertiesInstanceBridge(this.cmgmtProperties);
                this.unmodifiableProps = cmgmtPropsBridge.getUnmodifiableProperties();

            }
        }
        CaseMgmtLogger.exiting(logger, this.getClass().getName(), "loadProperties");
    }

    /**
     * Fetch the external data source to get property changes dependent on any
     * previous property changes.
     * <p>
     *
     * @return The names of properties changed by this update.
     */
    public String[] fetchDependentPropertyChanges()
    {

        // Ensure the CaseType and properties are loaded.
        loadCaseType();
        loadProperties();

        List<String> changedProps = new ArrayList<String>();

        String externDataURI = this.caseType.getExternalDataURI();
        // If no external data type specified for case type, that's ok...
        if (externDataURI != null)
        {
            ExternalCaseType externCaseType = new ExternalCaseType(externDataURI);

            // For pending new case, the identity is null since it doesn't yet exist.
            Id instanceId = null;
            DeferredEnginePropertiesRetrieval deferredRetrieval = null;
            if (!this.createPending)
            {
                instanceId = this.caseId;
                deferredRetrieval = new DeferredEnginePropertiesRetrievalImpl(
                        this.caseFolderRef, this.scratchpadFolder.getUpdateSequenceNumber());
            }

            CaseMgmtPropertiesInstanceBridge cmgmtPropsBridge = ApiBridge
                    .getCaseMgmtPropertiesInstanceBridge(this.cmgmtProperties);
            List<InputProperty> inputProps;
            if (this.createPending)
            {
                inputProps = cmgmtPropsBridge.getExternalDataInputPropertiesNewInstance();
            }
            else
            {
                inputProps = cmgmtPropsBridge.getExternalDataInputPropertiesExistingInstance(deferredRetrieval);
            }

            ExternalCaseType.FetchExternalPropertiesData fetchData = externCaseType.fetchExternalProperties(
                    this.targetOS,
                    this.caseType.getName(), instanceId,
                    ExternalRequestMode.IN_PROGRESS_VALUES, inputProps, this.externalDataIdentifier);

            if (this.createPending)
            {
                cmgmtPropsBridge.mergeExternalPropertiesNewInstance(fetchData.getExternalProperties());
            }
            else
            {
                cmgmtPropsBridge.mergeExternalPropertiesExistingInstance(fetchData
                        .getExternalProperties(),
                        deferredRetrieval);
            }
            this.externalDataIdentifier = fetchData.getNewOpaqueIdentifier();

            Iterator<ExternalProperty> externPropsIt = fetchData.getExternalProperties().iterator();
            while (externPropsIt.hasNext())
            {
                ExternalProperty externProp = externPropsIt.next();
                changedProps.add(externProp.getSymbolicName());
            }
        }

        return changedProps.toArray(STRING_ARRAY_PROTOTYPE);
    }

    /**
     * Commits the Case to the repository.
     * 
     * @param refreshMode
     *            Indicates whether to refresh the properties of this Case
     *            instance. defaults to {@code REFRESH}.
     * 
     * @param propFilt
     *            Filters the properties that are refreshed from the target
     *            Repository. If null, all properties are refreshed. If refresh
     *            is not performed or client does not need to operate on the
     *            current properties, null can be specified.
     * 
     * @param modIntent
     *            A {@code ModificationIntent} that represents the expected
     *            <i>Provider</i> "intent" for modifying returned values. The
     *            ModificationIntent defines the intent on the refresh of
     *            properties after the save. If {@code null} it will default to
     *            {@code ModificationIntent.MODIFY}. Only if the save actually
     *            performs a refresh will this parameter apply.
     * 
     * @see CaseMgmtProperties
     */
    public void save(final RefreshMode refreshMode, final PropertyFilter propFilt,
            final ModificationIntent modIntent)
    {
        saveHelper(refreshMode, propFilt, modIntent, null);
    }

    /**
     * Add the operation on this Case to specified <i>UpdatingBatch</i>.
     * <p>
     * Note: This is not supported for pending case-split operations.
     * <p>
     * The actual update to the repository and the results of the operation are
     * later available via calling: <i>bih.getResultItem</i>
     *
     * @param ub
     *            <code>UpdatingBatch</code> to use.
     * @return The resulting <code>BatchItemHandle</code> instance. Use this to
     *         get access to the resulting item.
     */
    public BatchItemHandle addToBatch(final UpdatingBatch ub)
    {
        if (this.createPending && (this.splitPendingAction != null))
        {
            throw new UnsupportedOperationException();
        }
        final RefreshMode refreshMode = RefreshMode.NO_REFRESH;
        final PropertyFilter propFilt = null;
        final BatchItemHandle bih = saveHelper(refreshMode, propFilt, null, ub);
        return bih;
    }

    /**
     * Refresh this Case after its batch has been updated. Rethrows the
     * exception of the batch item, if any.
     *
     * @param ub
     *            <code>UpdatingBatch</code> that was updated. Not used.
     * @param bih
     *            The resulting <code>BatchItemHandle</code> instance.
     * @param modIntent
     *            A {@code ModificationIntent} that represents the expected
     *            provider "intent" for modifying returned values associated
     *            with the resulting case. If {@code null} it will default to
     *            {@code ModificationIntent.MODIFY}.
     */
    public void refreshFromBatch(final UpdatingBatch ub, final BatchItemHandle bih,
            final ModificationIntent modIntent)
    {
        if (bih.hasException())
        {
            throw bih.getException();
        }
        refreshAfterSave(modIntent);
    }

    /**
     * Save operation for this {@code Case}.
     * 
     * @param refreshMode
     *            Indicates whether to refresh the properties of this Case
     *            instance. defaults to {@code REFRESH}.
     * @param propFilt
     *            Filters the properties that are refreshed from the target
     *            Repository. If null, all properties are refreshed. If refresh
     *            is not performed or client does not need to operate on the
     *            current properties, null can be specified.
     * @param modIntent
     *            A {@code ModificationIntent} that represents the expected
     *            <i>Provider</i> "intent" for modifying returned values. The
     *            ModificationIntent defines the intent on the refresh of
     *            properties after the save. If {@code null} it will default to
     *            {@code ModificationIntent.MODIFY}. Only if the save actually
     *            performs a refresh will this parameter apply.
     * @param ub
     *            <code>UpdatingBatch</code> to use, or null to save directly
     *            or with an internally created batch.
     * @return <code>BatchItemHandle</code> instance.
     */
    private BatchItemHandle saveHelper(final RefreshMode refreshMode, final PropertyFilter propFilt,
            final ModificationIntent modIntent, final UpdatingBatch ub)
    {

        CaseMgmtLogger.entering(logger, this.getClass().getName(), "saveHelper");

        BatchItemHandle bih = null;

        PCH.DurationRecorder recorder = null;
        if (this.createPending && (this.splitPendingAction == null))
        {
            String symbolicName = TargetObjectStoreCallCache
                    .getInstance(this.targetOS)
                    .getSymbolicName();
            recorder = PCH.startRecordRPCDuration(symbolicName, "API",
                    "Create New Case");
        }

        // Note: this will be a no-op if caseType is already loaded.
        loadCaseType();

        // Ensure that the properties are loaded before performing a save.
        loadProperties();

        ModificationIntent effectiveModIntent = modIntent;
        if (modIntent == null)
        {
            effectiveModIntent = ModificationIntent.MODIFY;
        }

        RefreshMode effectiveRefresh = refreshMode;
        if (effectiveRefresh == null)
        {
            effectiveRefresh = RefreshMode.REFRESH;
        }

        CaseMgmtPropertiesInstanceBridge cmgmtPropsBridge = ApiBridge
                .getCaseMgmtPropertiesInstanceBridge(this.cmgmtProperties);

        String externDataURI = this.caseType.getExternalDataURI();

        ExternalCaseType externCaseType = null;
        if (externDataURI != null)
        {
            externCaseType = new ExternalCaseType(externDataURI);
        }

        if (this.createPending)
        {
            if (externDataURI != null)
            {
                // Properties fetch may not have happened yet.
                // In this case, query external data as final check, and merge properties.
                String effectiveExternDataIdentifier = this.externalDataIdentifier;
                if (this.externalDataIdentifier == null)
                {
                    PropertiesProcessingResult result = processNewInstanceProperties();
                    effectiveExternDataIdentifier = result.getExternalDataIdentifier();
                }

                List<InputProperty> inputProps = cmgmtPropsBridge
                        .getExternalDataInputPropertiesNewInstance();

                ExternalCaseType.FetchExternalPropertiesData fetchData = externCaseType.fetchExternalProperties(
                        this.targetOS,
                        this.caseType.getName(),
                        // No case identifier at this point
                        null, ExternalRequestMode.FINAL_NEW_CASE, inputProps,
                        effectiveExternDataIdentifier);
                cmgmtPropsBridge.finalValidateAndMergeExternalPropertiesNewInstance(fetchData
                        .getExternalProperties());
            }
            // Restore the modified properties from the bridge layer into the some properties that
            // we can save down to the repository.
            cmgmtPropsBridge.setEngineProperties(this.scratchpadFolder
                    .getProperties());

            // If using UpdatingBatch, then bih.getResultItem() returned object.
            if (this.splitPendingAction == null)
            {
                bih = saveNewScratchpad(effectiveRefresh, propFilt, ub);

                String symbolicName = TargetObjectStoreCallCache
                        .getInstance(this.targetOS)
                        .getSymbolicName();
                PCH.recordRPCEvent(symbolicName, "API",
                        "Create New Case");
                PCH.stopRecordDuration(recorder);
            }
            else
            {
                bih = saveScratchpadSplit(effectiveRefresh, propFilt, ub);
            }
        }
        else
        { // Existing case.

            // If no external data type specified for case type, that's ok...
            if (externDataURI != null)
            {
                // Query external data as final check, and merge properties.

                Properties engProps;

                String effectiveExternDataIdentifier = this.externalDataIdentifier;
                DeferredEnginePropertiesRetrieval deferredRetrieval = null;
                // If no external data identifier, then we've got a case where properties were not loaded.
                if (this.externalDataIdentifier == null)
                {
                    // Get/fetch the properties to get the identifier.
                    if (this.scratchpadFolder.getUpdateSequenceNumber() == null)
                    {
                        final Folder tmpFolder = fetchCaseCEFolder(this.caseFolderRef, null);

                        engProps = tmpFolder.getProperties();
                        deferredRetrieval = new DeferredEnginePropertiesRetrievalImpl(
                                this.caseFolderRef, tmpFolder.getUpdateSequenceNumber());
                    }
                    else
                    {
                        engProps = this.scratchpadFolder.getProperties();
                        deferredRetrieval = new DeferredEnginePropertiesRetrievalImpl(
                                this.caseFolderRef, this.scratchpadFolder.getUpdateSequenceNumber());
                    }

                    // TODO: hard wiring ModificationIntent.MODIFY may not be correct.
                    // Modification intent strategy and robust test needed.
                    final PropertiesProcessingResult result = processExistingInstanceProperties(engProps,
                            ModificationIntent.MODIFY, deferredRetrieval);
                    effectiveExternDataIdentifier = result.getExternalDataIdentifier();
                }

                if (deferredRetrieval == null)
                {
                    deferredRetrieval = new DeferredEnginePropertiesRetrievalImpl(this.caseFolderRef,
                            this.scratchpadFolder.getUpdateSequenceNumber());
                }

                List<InputProperty> inputProps = cmgmtPropsBridge
                        .getExternalDataInputPropertiesExistingInstance(deferredRetrieval);

                ExternalCaseType.FetchExternalPropertiesData fetchData = externCaseType.fetchExternalProperties(
                        this.targetOS,
                        this.caseType.getName(), this.caseId, ExternalRequestMode.FINAL_EXISTING_CASE,
                        inputProps,
                        effectiveExternDataIdentifier);

                cmgmtPropsBridge.finalValidateAndMergeExternalPropertiesExistingInstance(fetchData
                        .getExternalProperties(),
                        deferredRetrieval);
            }

            try
            {
                // Check if any relate calls were made to this case.
                // If not, just save the object (normal scratchpad save).
                if (isRelatePending() || isUnrelatePending())
                {
                    UpdatingBatch ubForProcessing = null;
                    if (ub == null)
                    {
                        // no batch from the caller, so create a new batch.
                        ubForProcessing = UpdatingBatch
                                .createUpdatingBatchInstance(
                                        this.targetOS.getParentObjectReference().getFetchlessCEObject(),
                                        effectiveRefresh);
                    }
                    else
                    {
                        // Use the caller's batch.
                        ubForProcessing = ub;
                    }

                    // Restore the modified properties from the bridge layer into the some properties
                    // that we can save down to the repository.
                    cmgmtPropsBridge.setEngineProperties(this.scratchpadFolder
                            .getProperties());

                    bih = ubForProcessing.add(this.scratchpadFolder, propFilt);

                    // On the Existing case, also write the 'relate' objects to the provided batch.
                    processRelatePendingActions(ubForProcessing);
                    processUnrelatePendingActions(ubForProcessing);

                    if (ub == null)
                    {
                        // only update this if we're managing the UpdatingBatch ourselves.
                        ubForProcessing.updateBatch();
                    }
                }
                else
                {
                    // Handle normal save on an existing case.
                    cmgmtPropsBridge.setEngineProperties(this.scratchpadFolder
                            .getProperties());

                    if (ub == null)
                    {
                        this.scratchpadFolder.save(effectiveRefresh, propFilt);
                    }
                    else
                    {
                        bih = ub.add(this.scratchpadFolder, propFilt);
                    }
                }
            }
            catch (final EngineRuntimeException e)
            {
                throw e;
            }
        }

        // if we had no 'UpdatingBatch' and refresh was requested then refresh
        if ((effectiveRefresh == RefreshMode.REFRESH) && (ub == null))
        {
            refreshAfterSave(effectiveModIntent);
        }
        CaseMgmtLogger.exiting(logger, this.getClass().getName(), "saveHelper");

        return bih;
    }

    /**
     * Initialize the properties after a saved case. This will load new
     * properties (updatable and unmodifiable).
     * This is invoked after saving either a new case or for an existing case
     *
     * @param modIntent
     *            A {@code ModificationIntent} that represents the expected
     *            provider "intent" for modifying returned values associated
     *            with updating an existing case. If {@code null} it will
     *            default to {@code ModificationIntent.MODIFY}.
     */
    private void refreshAfterSave(final ModificationIntent modIntent)
    {

        ModificationIntent effectiveModIntent = modIntent;
        if (modIntent == null)
        {
            effectiveModIntent = ModificationIntent.MODIFY;
        }

        final Id instId;
        final FolderReference foldRef;
        if (this.createPending)
        {
            if (this.scratchpadFolder.getProperties().isPropertyPresent("Id"))
            {
                instId = this.scratchpadFolder.get_Id();
            }
            else
            {
                instId = new Id(this.scratchpadFolder.getObjectReference()
                        .getObjectIdentity());
            }
            foldRef = new FolderReference(this.targetOS, instId);
        }
        else
        {
            instId = this.caseId;
            foldRef = this.caseFolderRef;
        }
        // Defer the engine props fetch, using the USN of the saved folder.
        DeferredEnginePropertiesRetrieval deferredRetrieval = new DeferredEnginePropertiesRetrievalImpl(
                foldRef, this.scratchpadFolder.getUpdateSequenceNumber());

        final PropertiesProcessingResult result = processExistingInstanceProperties(this.scratchpadFolder
                .getProperties(), effectiveModIntent, deferredRetrieval);

        this.cmgmtProperties = result.getProperties();

        this.unmodifiableProps = result.getUnmodifiableProperties();

        this.externalDataIdentifier = result.getExternalDataIdentifier();

        if (this.createPending)
        {
            // Clear back transient properties now that we have a saved case.
            this.createPending = false;

            // Clear the split pending action at this point.
            this.splitPendingAction = null;

            // Now the case is updated
            this.caseId = instId;
            this.caseFolderRef = foldRef;
        }
        else
        {
            // not pending/new, but we *may* have used the batch, so update relationshipResult
            // with its link identifier.
            for (final Map.Entry<RelationshipResult, Link> e : this.resultToLinkMap.entrySet())
            {
                final Id relationshipId = e.getValue().get_Id();
                e.getKey().setId(relationshipId);
            }

            // clear out relate/unrelate operations and mapping; they completed.
            this.relatePendingActionList.clear();
            this.unrelatePendingActionList.clear();
            this.resultToLinkMap.clear();
        }
    }

    /**
     * Create the new CE object in the repository and handle the 'refreshMode'
     * parameter.
     *
     * @param refreshMode
     *            Indicates whether to refresh the properties of this case.
     * @param propFilt
     *            Optional filter to reduce data received from the host.
     * @param ub
     *            <code>UpdatingBatch</code> to add the folder to. If null the
     *            folder is saved directly.
     * @return <code>BatchItemHandle</code> instance.
     */
    private BatchItemHandle saveNewScratchpad(
            final RefreshMode refreshMode, final PropertyFilter propFilt, final UpdatingBatch ub)
    {

        CaseMgmtLogger.entering(logger, this.getClass().getName(), "saveNewScratchpad");

        BatchItemHandle bih = null;
        try
        {
            this.scratchpadFolder.set_Parent(this.caseType.getFolderReference()
                    .getFetchlessCEObject());
            this.scratchpadFolder.set_FolderName(Id.createId().toString());

            if (ub == null)
            {
                this.scratchpadFolder.save(refreshMode, propFilt);
            }
            else
            {
                // If using UpdatingBatch, then bih.getResultItem() returned object.
                bih = ub.add(this.scratchpadFolder, propFilt);
            }
        }
        catch (final EngineRuntimeException e)
        {
            if (e.getExceptionCode().equals(ExceptionCode.E_REQUIRED_VALUE_ABSENT))
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                        "FNRCE0058E.E_REQUIRED_VALUE_ABSENT", e,
                        ErrorCategory.BAD_REQUEST, new Object[]
                        { e.getMessage() });
            }
            throw e;
        }

        CaseMgmtLogger.exiting(logger, this.getClass().getName(), "saveNewScratchpad");

        return bih;
    }

    /**
     * Carry out the split operation. Creates a new split, adds it to the
     * specified <i>UpdatingBatch</i>.
     * <p>
     * Links the new pending case instance as a split of an existing case. This
     * method will create two "link" objects which serve as the split
     * relationship.
     * 
     * <p>
     * Note: refreshing from an <i>UpdatingBatch</i>
     * <i>(ub.getResultItem(bih))</i> is not supported for Case-split operations
     * since it could actually return more than one object.
     * <p>
     * 
     * @param refreshMode
     *            Indicates whether to refresh the properties of this Case
     *            instance.
     * @param propFilt
     *            Optional filter to reduce data received from the host.
     * @param updatingBatch
     *            <code>UpdatingBatch</code> for storing CE objects. This may be
     *            null.
     * @return <code>BatchItemHandle</code> of the new split case folder.
     */
    private BatchItemHandle saveScratchpadSplit(
            final RefreshMode refreshMode, final PropertyFilter propFilt, final UpdatingBatch updatingBatch)
    {

        BatchItemHandle bih = null;

        // Set the external props to the CE object in order to save, if any.
        final CaseMgmtPropertiesInstanceBridge cmgmtPropsBridge = ApiBridge
                .getCaseMgmtPropertiesInstanceBridge(this.cmgmtProperties);

        // If a user has provided an updatingBatch then use, otherwise create
        // one to use to save the relationships.
        // If constructed here, then call updateBatch() and also specify refresh
        // true
        UpdatingBatch ub = null;
        if (updatingBatch == null)
        {
            ub = UpdatingBatch.createUpdatingBatchInstance(this.targetOS
                    .getParentObjectReference().getFetchlessCEObject(), RefreshMode.REFRESH);
        }
        else
        {
            ub = updatingBatch;
        }

        try
        {
            // First save the "split" case (the case being linked from the
            // "source").

            /*
             * Create the CE object with the symbolic name of the CaseType, as
             * always.
             */
            final Folder splitCaseFolder = Factory.Folder
                    .createInstance(this.targetOS.getFetchlessCEObject(), this.caseType.getName());

            cmgmtPropsBridge.setEngineProperties(splitCaseFolder.getProperties());
            splitCaseFolder.set_Parent(this.caseType.getFolderReference()
                    .getFetchlessCEObject());
            splitCaseFolder.set_FolderName(Id.createId().toString());
            final StringList documentFilingInstruction = Factory.StringList
                    .createList();
            // Add instructions into Filing Property on save
            final Iterator<String> it = this.splitPendingAction
                    .getFoldersAndDocToBeFiled().iterator();
            while (it.hasNext())
            {
                final String docFolderMapping = it.next();
                documentFilingInstruction.add(docFolderMapping);
            }
            splitCaseFolder.getProperties().putValue(
                    "CmAcmDocumentFilingInstruction",
                    documentFilingInstruction);
            bih = ub.add(splitCaseFolder, propFilt);

            // Then we create the CE link objects between the original case
            // and the split case.

            // Get the original case folder.
            final Folder originalCaseFolder = fetchCaseCEFolder(
                    this.splitPendingAction.getSplitSource().getFolderReference(), null);

            final Link originalToNewCaseLink = Factory.Link.createInstance(
                    this.targetOS.getFetchlessCEObject(), "CmAcmCaseRelationship");

            originalToNewCaseLink.set_Head(splitCaseFolder);
            originalToNewCaseLink.set_Tail(originalCaseFolder);
            originalToNewCaseLink.getProperties().putValue(
                    "Description",
                    this.splitPendingAction.getSplitDescription());
            originalToNewCaseLink.getProperties().putValue(
                    "CmAcmRelationshipType",
                    RelationshipType.SPLIT_SOURCE.intValue());
            ub.add(originalToNewCaseLink, null);

            final Link newToOriginalCaseLink = Factory.Link.createInstance(
                    this.targetOS.getFetchlessCEObject(), "CmAcmCaseRelationship");
            newToOriginalCaseLink.set_Head(originalCaseFolder);
            newToOriginalCaseLink.set_Tail(splitCaseFolder);
            newToOriginalCaseLink.getProperties().putValue(
                    "Description",
                    this.splitPendingAction.getSplitDescription());
            newToOriginalCaseLink.getProperties().putValue(
                    "CmAcmRelationshipType",
                    RelationshipType.SPLIT_TARGET.intValue());
            ub.add(newToOriginalCaseLink, null);

            // If not using batch from client, then update these 'local' updates
            // (to batch).
            if (updatingBatch == null)
            {
                ub.updateBatch();
                // Then do postBatch operations handling refresh, etc.
                splitPostBatchUpdate(splitCaseFolder, refreshMode, propFilt, null);
            }

        }
        catch (final EngineRuntimeException e)
        {
            throw e;
        }
        return bih;
    }

    /**
     * Handle post-batch split operations.
     * <p>
     *
     * @param splitCaseFolder
     *            Case folder. Must not be null.
     * @param refreshMode
     *            Indicates whether to refresh the properties of this Case
     *            instance.
     * @param propFilt
     *            Optional filter to reduce data received from the host if
     *            refreshing Case properties.
     * @param updatingBatch
     *            <code>UpdatingBatch</code> for storing CE objects. May be null
     *            to create one.
     */
    private void splitPostBatchUpdate(final Folder splitCaseFolder, final RefreshMode refreshMode,
            final PropertyFilter propFilt, final UpdatingBatch updatingBatch)
    {

        // If a user has provided an updatingBatch then use, otherwise create
        // one to use to save the relationships.
        UpdatingBatch ub = null;
        if (updatingBatch == null)
        {
            ub = UpdatingBatch.createUpdatingBatchInstance(this.targetOS
                    .getParentObjectReference().getFetchlessCEObject(), RefreshMode.REFRESH);
        }
        else
        {
            ub = updatingBatch;
        }

        // Get the original case folder.
        final Folder originalCaseFolder = fetchCaseCEFolder(
                this.splitPendingAction.getSplitSource().getFolderReference(), null);

        final String sourceCaseTitleProp = this.splitPendingAction.getSplitSource().getCaseType()
                .getCaseTitlePropertyName();
        String sourceCaseTitle = getCaseTitleHelper(null,
                originalCaseFolder, sourceCaseTitleProp);
        // Truncate titles longer than 128 characters
        if ((sourceCaseTitle != null) && (sourceCaseTitle.length() > 128))
        {
            sourceCaseTitle = sourceCaseTitle.substring(0, 127);
        }

        final String splitCaseTitleProp = this.caseType.getCaseTitlePropertyName();
        String splitCaseTitle = getCaseTitleHelper(null, splitCaseFolder, splitCaseTitleProp);
        // Truncate titles longer than 128 characters
        if ((splitCaseTitle != null) && (splitCaseTitle.length() > 128))
        {
            splitCaseTitle = splitCaseTitle.substring(0, 127);
        }

        // 'Notify' the source case by sending an event referencing the
        // 'split case'.
        // Build the 'source folder' custom event for "related case".

        final CustomEvent originalRelatedCaseEvent = Factory.CustomEvent
                .createInstance(this.targetOS.getFetchlessCEObject(),
                        "CmAcmCaseRelatedEvent");

        // Set the source folder.
        originalRelatedCaseEvent.getProperties().putObjectValue(
                "CmAcmCaseFolder", originalCaseFolder);

        // Set the target/related folder.
        originalRelatedCaseEvent.getProperties().putObjectValue(
                "CmAcmRelatedCaseFolder", splitCaseFolder);

        // Set the case titles
        originalRelatedCaseEvent.getProperties().putValue("CmAcmCaseTitle",
                sourceCaseTitle);
        originalRelatedCaseEvent.getProperties().putValue(
                "CmAcmRelatedCaseTitle", splitCaseTitle);

        // Set the case identifiers
        originalRelatedCaseEvent.getProperties().putValue(
                "CmAcmCaseIdentifier",
                originalCaseFolder.getProperties().getStringValue("CmAcmCaseIdentifier"));

        originalRelatedCaseEvent.getProperties().putValue(
                "CmAcmRelatedCaseIdentifier",
                splitCaseFolder.getProperties().getStringValue(
                        "CmAcmCaseIdentifier"));

        originalRelatedCaseEvent.getProperties().putValue(
                "CmAcmRelationshipType", RelationshipType.SPLIT_SOURCE.intValue());

        // Set the descriptions
        originalRelatedCaseEvent.getProperties().putValue(
                "Description",
                this.splitPendingAction.getSplitDescription());

        originalRelatedCaseEvent.getProperties().putValue(
                "CmAcmRelatedCaseClassName",
                splitCaseFolder.get_ClassDescription().get_SymbolicName());

        // Raise the event on the source case folder.
        final Folder fetchlessOriginalCaseFolder = this.splitPendingAction.getSplitSource()
                .getFolderReference().getFetchlessCEObject();
        fetchlessOriginalCaseFolder.raiseEvent(originalRelatedCaseEvent);
        ub.add(fetchlessOriginalCaseFolder, null);

        // 'Notify' the split case by sending an event referencing the
        // source case.
        // Build the 'target folder' custom event for "related case".
        final CustomEvent splitRelatedCaseEvent = Factory.CustomEvent
                .createInstance(this.targetOS.getFetchlessCEObject(),
                        "CmAcmCaseRelatedEvent");
        splitRelatedCaseEvent.getProperties().putObjectValue(
                "CmAcmCaseFolder", splitCaseFolder);
        splitRelatedCaseEvent.getProperties().putObjectValue(
                "CmAcmRelatedCaseFolder", originalCaseFolder);

        // Set the case titles
        splitRelatedCaseEvent.getProperties().putValue("CmAcmCaseTitle",
                splitCaseTitle);
        splitRelatedCaseEvent.getProperties().putValue(
                "CmAcmRelatedCaseTitle", sourceCaseTitle);

        // Set the case identifiers (from the associated folders)
        splitRelatedCaseEvent.getProperties().putValue(
                "CmAcmCaseIdentifier",
                splitCaseFolder.getProperties().getStringValue("CmAcmCaseIdentifier"));

        splitRelatedCaseEvent.getProperties().putValue(
                "CmAcmRelatedCaseIdentifier",
                originalCaseFolder.getProperties().getStringValue(
                        "CmAcmCaseIdentifier"));

        splitRelatedCaseEvent.getProperties().putValue(
                "CmAcmRelationshipType", RelationshipType.SPLIT_TARGET.intValue());

        // Set the descriptions
        splitRelatedCaseEvent.getProperties().putValue(
                "Description",
                this.splitPendingAction.getSplitDescription());

        splitRelatedCaseEvent.getProperties().putValue(
                "CmAcmRelatedCaseClassName",
                originalCaseFolder.get_ClassDescription().get_SymbolicName());
        final Folder fetchlessSplitCaseFolder = Factory.Folder.getInstance(
                this.targetOS.getFetchlessCEObject(), this.caseType.getName(), splitCaseFolder.get_Id());
        // Raise the event on the split case folder.
        fetchlessSplitCaseFolder.raiseEvent(splitRelatedCaseEvent);

        ub.add(fetchlessSplitCaseFolder, propFilt);

        ub.updateBatch();

        // If 'refresh' is enabled, refresh the scratchpad folder from what came
        // back from the update.
        if (refreshMode == RefreshMode.REFRESH)
        {
            this.scratchpadFolder = fetchlessSplitCaseFolder;
        }
    }

    /**
     * Carry out the pending "relate" operations, adding the links, events and
     * target folders to the given batch.
     *
     * @param ub
     *            <code>UpdatingBatch</code> to add the changes to.
     */
    private void processRelatePendingActions(final UpdatingBatch ub)
    {
        final Folder sourceCaseFolder = this.scratchpadFolder;

        for (final RelatePendingAction rpa : this.relatePendingActionList)
        {

            // Get the target case folder.
            final Folder targetCaseFolder = fetchCaseCEFolder(rpa.getRelateTarget()
                    .getFolderReference(), null);

            // The target folder must carry a case identifier.
            // Note: the rpa.getRelateTarget() is fetchless, so can't use its identifier; we haven't
            // fetched.
            if (!targetCaseFolder.getProperties().isPropertyPresent(
                    "CmAcmCaseIdentifier"))
            {
                final Id targetId = rpa.getRelateTarget().caseId;
                throw ApiBridge.getCaseMgmtExceptionClassBridge()
                        .createException("A0578E.RELATECASE_CASE_ID_INVALID",
                                ErrorCategory.CASE_NOT_FOUND,
                                new Object[]
                                { targetId });
            }

            // Create the CE link object from the source to the target case.
            final Link sourceToTargetCaseLink = Factory.Link.createInstance(
                    this.targetOS.getFetchlessCEObject(), "CmAcmCaseRelationship");
            sourceToTargetCaseLink.set_Tail(sourceCaseFolder);
            sourceToTargetCaseLink.set_Head(targetCaseFolder);
            sourceToTargetCaseLink.getProperties().putValue(
                    "Description", rpa.getRelateDescription());

            sourceToTargetCaseLink.getProperties().putValue(
                    "CmAcmRelationshipType", RelationshipType.RELATED.intValue());

            sourceToTargetCaseLink.getProperties().putValue(
                    "CmAcmCategoryName",
                    rpa.getRelationshipCategory());

            final String sourceToTargetLinkIdStr = sourceToTargetCaseLink.getObjectReference()
                    .getObjectIdentity();
            final Id sourceToTargetLinkId = new Id(sourceToTargetLinkIdStr);
            CaseMgmtLogger.trace(logger, "ID of Source to Target link: " + sourceToTargetLinkIdStr);

            final RelationshipResult rr = rpa.getRelateResult();
            if (rr != null)
            {
                this.resultToLinkMap.put(rr, sourceToTargetCaseLink);
            }

            Link targetToSourceCaseLink = null;
            // A 'relate' can create two relationships, if a bi-directional relationship is specified.
            if (rpa.isTwoWayRelationship())
            {
                targetToSourceCaseLink = Factory.Link
                        .createInstance(this.targetOS.getFetchlessCEObject(), "CmAcmCaseRelationship");
                targetToSourceCaseLink.set_Tail(targetCaseFolder);
                targetToSourceCaseLink.set_Head(sourceCaseFolder);

                targetToSourceCaseLink.getProperties().putValue(
                        "Description", rpa.getRelateDescription());

                targetToSourceCaseLink.getProperties().putValue(
                        "CmAcmRelationshipType", RelationshipType.RELATED.intValue());

                targetToSourceCaseLink.getProperties().putValue(
                        "CmAcmCategoryName",
                        rpa.getRelationshipCategory());

                // Save away a reference to the initial 'source to target' link, and vice versa
                targetToSourceCaseLink.getProperties().putValue(
                        "CmAcmAssociatedRelationshipId",
                        sourceToTargetLinkId);
                final String targetToSourceLinkIdStr = targetToSourceCaseLink
                        .getObjectReference()
                        .getObjectIdentity();
                final Id targetToSourceLinkId = new Id(targetToSourceLinkIdStr);
                CaseMgmtLogger.trace(logger, "ID of Source to Target link: " + targetToSourceLinkIdStr);

                ub.add(targetToSourceCaseLink, null);
                sourceToTargetCaseLink.getProperties().putValue(
                        "CmAcmAssociatedRelationshipId",
                        targetToSourceLinkId);

            }
            ub.add(sourceToTargetCaseLink, null);

            final String sourceCaseTitleProp = this.caseType.getCaseTitlePropertyName();
            String sourceCaseTitle = getCaseTitleHelper(null, sourceCaseFolder, sourceCaseTitleProp);
            // Truncate titles longer than 128 characters
            if ((sourceCaseTitle != null) && (sourceCaseTitle.length() > 128))
            {
                sourceCaseTitle = sourceCaseTitle.substring(0, 127);
            }

            // The CaseType of the target is taken from its folder class.
            final String targetCaseTypeName = targetCaseFolder.get_ClassDescription().get_SymbolicName();
            final CaseType targetCaseType = CaseType
                    .getFetchlessInstance(this.targetOS, targetCaseTypeName);

            final String targetCaseTitleProp = targetCaseType.getCaseTitlePropertyName();
            String targetCaseTitle = getCaseTitleHelper(null, targetCaseFolder, targetCaseTitleProp);
            // Truncate titles longer than 128 characters
            if ((targetCaseTitle != null) && (targetCaseTitle.length() > 128))
            {
                targetCaseTitle = targetCaseTitle.substring(0, 127);
            }

            // 'Notify' the source case by sending an event referencing the relate case.
            final CustomEvent sourceRelatedCaseEvent = Factory.CustomEvent
                    .createInstance(this.targetOS.getFetchlessCEObject(),
                            "CmAcmCaseRelatedEvent");

            // Set the source folder
            sourceRelatedCaseEvent.getProperties().putObjectValue(
                    "CmAcmCaseFolder", sourceCaseFolder);

            // Set the target/related case folder
            sourceRelatedCaseEvent.getProperties().putObjectValue(
                    "CmAcmRelatedCaseFolder", targetCaseFolder);

            // Set the case titles
            sourceRelatedCaseEvent.getProperties().putValue("CmAcmCaseTitle",
                    sourceCaseTitle);

            sourceRelatedCaseEvent.getProperties().putValue(
                    "CmAcmRelatedCaseTitle", targetCaseTitle);

            // Set the case identifiers (from the associated folders)
            sourceRelatedCaseEvent.getProperties().putValue(
                    "CmAcmCaseIdentifier",
                    sourceCaseFolder.getProperties().getStringValue(
                            "CmAcmCaseIdentifier"));

            sourceRelatedCaseEvent.getProperties().putValue(
                    "CmAcmRelatedCaseIdentifier",
                    targetCaseFolder.getProperties().getStringValue(
                            "CmAcmCaseIdentifier"));

            sourceRelatedCaseEvent.getProperties().putValue(
                    "CmAcmRelationshipType", RelationshipType.RELATED.intValue());

            // Set the descriptions
            sourceRelatedCaseEvent.getProperties().putValue(
                    "Description", rpa.getRelateDescription());

            sourceRelatedCaseEvent.getProperties().putValue(
                    "CmAcmCategoryName", rpa.getRelationshipCategory());

            sourceRelatedCaseEvent.getProperties().putValue(
                    "CmAcmRelatedCaseClassName",
                    targetCaseFolder.get_ClassDescription().get_SymbolicName());

            // The source folder is already in the batch.
            sourceCaseFolder.raiseEvent(sourceRelatedCaseEvent);

            // 'Notify' the target case by sending an event referencing the relate case.
            if (rpa.isTwoWayRelationship())
            {
                final CustomEvent targetRelatedCaseEvent = Factory.CustomEvent
                        .createInstance(this.targetOS.getFetchlessCEObject(),
                                "CmAcmCaseRelatedEvent");

                // Set the source folder
                targetRelatedCaseEvent.getProperties().putObjectValue(
                        "CmAcmCaseFolder", targetCaseFolder);

                // Set the target/related case folder
                targetRelatedCaseEvent.getProperties().putObjectValue(
                        "CmAcmRelatedCaseFolder", sourceCaseFolder);

                // Set the case titles
                targetRelatedCaseEvent.getProperties().putValue("CmAcmCaseTitle",
                        targetCaseTitle);

                targetRelatedCaseEvent.getProperties().putValue(
                        "CmAcmRelatedCaseTitle", sourceCaseTitle);

                // Set the case identifiers (from the associated folders)
                targetRelatedCaseEvent.getProperties().putValue(
                        "CmAcmCaseIdentifier",
                        targetCaseFolder.getProperties().getStringValue(
                                "CmAcmCaseIdentifier"));

                targetRelatedCaseEvent.getProperties().putValue(
                        "CmAcmRelatedCaseIdentifier",
                        sourceCaseFolder.getProperties().getStringValue(
                                "CmAcmCaseIdentifier"));

                targetRelatedCaseEvent.getProperties()
                        .putValue(
                                "CmAcmRelationshipType",
                                RelationshipType.RELATED.intValue());

                // Set the descriptions
                targetRelatedCaseEvent.getProperties().putValue(
                        "Description", rpa.getRelateDescription());

                targetRelatedCaseEvent.getProperties().putValue(
                        "CmAcmCategoryName", rpa.getRelationshipCategory());

                targetRelatedCaseEvent.getProperties().putValue(
                        "CmAcmRelatedCaseClassName",
                        sourceCaseFolder.get_ClassDescription().get_SymbolicName());

                // Raise the event on the fetchless target folder and add it to the batch.
                final Folder fetchlessTargetCaseFolder = rpa.getRelateTarget().getFolderReference()
                        .getFetchlessCEObject();

                fetchlessTargetCaseFolder.raiseEvent(targetRelatedCaseEvent);
                ub.add(fetchlessTargetCaseFolder, null);
            }
        }
    }

    /**
     * Carry out the pending "unrelate" operations, adding the link deletions,
     * events and target folders to the given batch.
     *
     * @param ub
     *            <code>UpdatingBatch</code> to add the changes to.
     */
    private void processUnrelatePendingActions(final UpdatingBatch ub)
    {
        final Folder sourceCaseFolder = this.scratchpadFolder;

        for (final UnrelatePendingAction upa : this.unrelatePendingActionList)
        {
            final Link sourceToTargetCaseLink = upa.getRelationship();

            // Get the information from the source case link
            final Folder targetCaseFolder = (Folder) sourceToTargetCaseLink.get_Head();
            final Id sourceId = this.caseId;
            final PropertyEngineObject head = (PropertyEngineObject) sourceToTargetCaseLink
                    .getProperties()
                    .get("Head");
            final Id targetId = new Id(head.getObjectReference().getObjectIdentity());
            final String categoryName = sourceToTargetCaseLink.getProperties().getStringValue(
                    "CmAcmCategoryName");

            // Does the relationship have an associated reciprocal link
            // which needs to be deleted.
            final Id targetToSourceCaseLinkId = (Id) sourceToTargetCaseLink
                    .getProperties()
                    .getObjectValue(
                            "CmAcmAssociatedRelationshipId");
            if (targetToSourceCaseLinkId != null)
            {
                // The reciprocal link must point back from the target to this case.
                final Link targetToSourceCaseLink = Factory.Link.fetchInstance(
                        this.targetOS.getFetchlessCEObject(), targetToSourceCaseLinkId,
                        null);

                final PropertyEngineObject reciprocalHead = (PropertyEngineObject) targetToSourceCaseLink
                        .getProperties()
                        .get("Head");
                final Id reciprocalHeadId = new Id(reciprocalHead.getObjectReference()
                        .getObjectIdentity());

                final PropertyEngineObject reciprocalTail = (PropertyEngineObject) targetToSourceCaseLink
                        .getProperties().get("Tail");
                final Id reciprocalTailId = new Id(reciprocalTail.getObjectReference()
                        .getObjectIdentity());

                if (!reciprocalHeadId.equals(sourceId) || !reciprocalTailId.equals(targetId))
                {
                    throw new IllegalStateException();
                }
            }

            final String sourceCaseTitleProp = this.caseType.getCaseTitlePropertyName();
            String sourceCaseTitle = getCaseTitleHelper(null, sourceCaseFolder, sourceCaseTitleProp);
            // Truncate titles longer than 128 characters
            if ((sourceCaseTitle != null) && (sourceCaseTitle.length() > 128))
            {
                sourceCaseTitle = sourceCaseTitle.substring(0, 127);
            }

            // The CaseType of the target is taken from its folder class.
            final String targetCaseTypeName = targetCaseFolder.get_ClassDescription().get_SymbolicName();
            final CaseType targetCaseType = CaseType
                    .getFetchlessInstance(this.targetOS, targetCaseTypeName);

            final String targetCaseTitleProp = targetCaseType.getCaseTitlePropertyName();
            String targetCaseTitle = getCaseTitleHelper(null, targetCaseFolder, targetCaseTitleProp);
            // Truncate titles longer than 128 characters
            if ((targetCaseTitle != null) && (targetCaseTitle.length() > 128))
            {
                targetCaseTitle = targetCaseTitle.substring(0, 127);
            }

            // Delete the source-case's link object.
            sourceToTargetCaseLink.delete();
            ub.add(sourceToTargetCaseLink, null);

            // Build the 'source folder' custom event for "CmAcmCaseRelatedEvent".
            final CustomEvent sourceRelatedCaseEvent = Factory.CustomEvent
                    .createInstance(this.targetOS.getFetchlessCEObject(),
                            "CmAcmCaseRelatedEvent");

            // Set the source folder.
            sourceRelatedCaseEvent.getProperties().putObjectValue(
                    "CmAcmCaseFolder", sourceCaseFolder);

            // Set the target/related folder.
            sourceRelatedCaseEvent.getProperties().putObjectValue(
                    "CmAcmRelatedCaseFolder", targetCaseFolder);

            // Set the case titles
            sourceRelatedCaseEvent.getProperties().putValue("CmAcmCaseTitle",
                    sourceCaseTitle);
            sourceRelatedCaseEvent.getProperties().putValue(
                    "CmAcmRelatedCaseTitle", targetCaseTitle);

            // Set the case identifiers
            sourceRelatedCaseEvent.getProperties().putValue(
                    "CmAcmCaseIdentifier",
                    sourceCaseFolder.getProperties().getStringValue(
                            "CmAcmCaseIdentifier"));

            sourceRelatedCaseEvent.getProperties().putValue(
                    "CmAcmRelatedCaseIdentifier",
                    targetCaseFolder.getProperties().getStringValue(
                            "CmAcmCaseIdentifier"));

            sourceRelatedCaseEvent.getProperties().putValue(
                    "CmAcmRelationshipType", RelationshipType.UNRELATED.intValue());

            // Set the descriptions
            sourceRelatedCaseEvent.getProperties().putValue(
                    "Description", upa.getUnrelateDescription());
            sourceRelatedCaseEvent.getProperties().putValue(
                    "CmAcmCategoryName", categoryName);
            sourceRelatedCaseEvent.getProperties().putValue(
                    "CmAcmRelatedCaseClassName",
                    targetCaseFolder.get_ClassDescription().get_SymbolicName());

            // Raise the event on the source case folder.
            sourceCaseFolder.raiseEvent(sourceRelatedCaseEvent);

            // Delete the reciprocal link if present, and then send an event 'the other way'.
            if (targetToSourceCaseLinkId != null)
            {
                final Link targetToSourceCaseLink = Factory.Link
                        .getInstance(
                                this.targetOS.getFetchlessCEObject(),
                                "CmAcmCaseRelationship",
                                targetToSourceCaseLinkId);
                targetToSourceCaseLink.delete();
                ub.add(targetToSourceCaseLink, null);

                // Create the reciprocal event for the target case.
                final CustomEvent targetRelatedCaseEvent = Factory.CustomEvent
                        .createInstance(this.targetOS.getFetchlessCEObject(),
                                "CmAcmCaseRelatedEvent");
                targetRelatedCaseEvent.getProperties().putObjectValue(
                        "CmAcmCaseFolder", targetCaseFolder);
                targetRelatedCaseEvent.getProperties().putObjectValue(
                        "CmAcmRelatedCaseFolder", sourceCaseFolder);

                // Set the case titles
                targetRelatedCaseEvent.getProperties().putValue("CmAcmCaseTitle",
                        targetCaseTitle);
                targetRelatedCaseEvent.getProperties().putValue(
                        "CmAcmRelatedCaseTitle", sourceCaseTitle);

                // Set the case identifiers from the folders.
                targetRelatedCaseEvent.getProperties().putValue(
                        "CmAcmCaseIdentifier",
                        targetCaseFolder.getProperties().getStringValue(
                                "CmAcmCaseIdentifier"));
                targetRelatedCaseEvent.getProperties().putValue(
                        "CmAcmRelatedCaseIdentifier",
                        sourceCaseFolder.getProperties().getStringValue(
                                "CmAcmCaseIdentifier"));
                targetRelatedCaseEvent.getProperties().putValue(
                        "CmAcmRelationshipType",
                        RelationshipType.UNRELATED.intValue());
                targetRelatedCaseEvent.getProperties().putValue(
                        "Description",
                        upa.getUnrelateDescription());
                targetRelatedCaseEvent.getProperties().putValue(
                        "CmAcmCategoryName", categoryName);

                // Raise the event on a fetchless instance of the target folder.
                final Folder fetchlessTargetCaseFolder = Factory
                        .Folder.getInstance(this.targetOS.getFetchlessCEObject(),
                                targetCaseType.getName(), targetId);

                fetchlessTargetCaseFolder.raiseEvent(targetRelatedCaseEvent);
                ub.add(fetchlessTargetCaseFolder, null);
            }
        }
    }

    /**
     * Orders tasks by state value, then by name ignoring case.
     */
    private static class TaskComparator implements Comparator<Task>, Serializable
    {

        private static final long serialVersionUID = 1L;

        public int compare(final Task task1, final Task task2)
        {
            // order on task state, then on task name
            final int task1State = task1.getState().getValue();
            final int task2State = task2.getState().getValue();
            if (task1State < task2State)
            {
                return -1;
            }
            else if (task1State > task2State)
            {
                return 1;
            }
            else if (task1State == task2State)
            {
                // compare name
                return task1.getName().compareToIgnoreCase(task2.getName());
            }
            return 0;
        }
    }

    /**
     * Attempt to load the identities resolver, if needed.
     */
    private void loadIdentitiesResolver()
    {
        if (this.identitiesResolver == null)
        {
            loadCaseType();
            final IdentitiesResolver resolver = new IdentitiesResolver(this.targetOS.getParentObjectReference());

            TargetObjectStoreCallCache targetOSCache = TargetObjectStoreCallCache
                    .getInstance(this.targetOS);
            Id objectStoreId = targetOSCache.getId();

            resolver.predefineCommonClassesForCaseType(objectStoreId, this.caseType.getName(), this.caseType
                    .getId());
            this.identitiesResolver = resolver;
        }
    }

    /**
     * Returns the {@code CaseType} associated with this Case. The object is
     * loaded on-demand.
     * 
     * @return CaseType
     */
    public CaseType getCaseType()
    {
        loadCaseType();
        return this.caseType;
    }

    /**
     * Attempt to load {@code CaseType} for this instance, if needed.
     */
    private void loadCaseType()
    {
        CaseMgmtLogger.entering(logger, this.getClass().getName(), "loadCaseType");
        if (this.caseType == null)
        {
            final Folder caseFolder = this.caseFolderRef.getFetchlessCEObject();
            try
            {
                caseFolder.fetchProperty("ClassDescription", null);
            }
            catch (final EngineRuntimeException e)
            {
                if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
                {
                    throw ApiBridge.getCaseMgmtExceptionClassBridge()
                            .createException("A0090E.FAILED_TO_RETRIEVE_CASE_FOLDER",
                                    e, ErrorCategory.CASE_NOT_FOUND,
                                    new Object[]
                                    { e.getLocalizedMessage() });
                }
                throw e;
            }

            final String caseTypeName = caseFolder.get_ClassDescription().get_SymbolicName();
            loadCaseType(caseTypeName);
        }
        CaseMgmtLogger.exiting(logger, this.getClass().getName(), "loadCaseType");
    }

    /**
     * Attempt to load {@code CaseType} for this instance, if needed.
     * 
     * @param caseTypeName
     *            case type name, non-null
     */
    private void loadCaseType(String caseTypeName)
    {
        if (this.caseType == null)
        {
            // TODO: should check if the case type is really associated with
            // this session.
            this.caseType = CaseType
                    .getFetchlessInstance(this.targetOS, caseTypeName);
        }
    }

    /**
     * Returns this case's opaque identifier to be used to retrieve external
     * property values. The identifier is loaded on-demand. May return null if
     * external data configuration represented by case type has none.
     * 
     * @return Opaque identifier for external data values or null.
     */
    public String getExternalDataIdentifier()
    {
        loadProperties();

        return this.externalDataIdentifier;
    }

    /**
     * Allows the overriding of the opaque identifier used to coordinate the
     * lifecycle of this case's external properties.
     * 
     * @param externDataIdent
     *            opaque identifier for the external data source.
     */
    public void setExternalDataIdentifier(final String externDataIdent)
    {
        // Ensure the properties are loaded first, so the value set here is
        // not overwritten by a later load.
        loadProperties();

        this.externalDataIdentifier = externDataIdent;
    }

    /**
     * Get the {@code Folder} reference for the case.
     * 
     * @return Folder reference.
     */
    public FolderReference getFolderReference()
    {
        return this.caseFolderRef;
    }

    /**
     * Get the unique, immutable identifier for the case. The Id may be null if
     * the the case is pending.
     * 
     * @return Id of the case.
     */
    public Id getId()
    {
        return this.caseId;
    }

    /**
     * Get the unique identifier for the case defined by the case type.
     * 
     * @return String identifier of the case.
     */
    public String getIdentifier()
    {
        loadUnmodifiableProperties();
        return (String) this.unmodifiableProps.get("CmAcmCaseIdentifier").getValue();
    }

    /**
     * Get the state of this case.
     * 
     * @return CaseState enum
     */
    public CaseState getState()
    {
        loadUnmodifiableProperties();
        final Integer stateInt = (Integer) this.unmodifiableProps.get("CmAcmCaseState")
                .getValue();
        return CaseState.fromIntValue(stateInt);
    }

    /**
     * Get the creation date and time of this case.
     * 
     * @return Creation Date.
     */
    public Date getDateCreated()
    {
        loadUnmodifiableProperties();
        return (Date) this.unmodifiableProps.get("DateCreated").getValue();
    }

    /**
     * Get the last modification date and time of this case.
     * 
     * @return Last modification Date.
     */
    public Date getDateLastModified()
    {
        loadUnmodifiableProperties();
        return (Date) this.unmodifiableProps.get("DateLastModified").getValue();
    }

    /**
     * Get the title of the case, as determined by the case type.
     * 
     * @return String title of the case.
     */
    public String getCaseTitle()
    {
        loadUnmodifiableProperties();
        final String caseTitlePropertyName = getCaseTitlePropertyName();
        return getCaseTitleHelper(this.unmodifiableProps, null, caseTitlePropertyName);
    }

    /**
     * Get the creator of the case.
     * 
     * @return String name of the case creator.
     */
    public String getCreator()
    {
        loadUnmodifiableProperties();
        return (String) this.unmodifiableProps.get("Creator").getValue();
    }

    /**
     * Get the case title from the supplied unmodifiable properties or the case
     * folder.
     * <p>
     * 
     * @param unmodProps
     *            UnmodifiableProperties from which to retrieve the value, or null.
     * @param caseFolder
     *            Case folder form which to retrieve the value, or null.
     * @param caseTitlePropertyName
     *            case title property name. Must not be null.
     * @return Case title or null if it not be found.
     */
    private static String getCaseTitleHelper(final UnmodifiableProperties unmodProps,
            final Folder caseFolder, final String caseTitlePropertyName)
    {
        String title = null;

        // Use the unmodifiableProperties if provided, else use the
        // folder property.
        if (unmodProps != null)
        {
            final Object objVal = unmodProps.getObjectValue(caseTitlePropertyName);

            // Handle a the case title property that is a string or an
            // integer.
            if (objVal instanceof String)
            {
                title = (String) objVal;
            }
            else if (objVal instanceof Number)
            {
                title = String.valueOf((Number) objVal);
            }
        }
        else
        {
            try
            {
                title = caseFolder.getProperties()
                        .getStringValue(caseTitlePropertyName);
            }
            catch (final EngineRuntimeException e)
            {
                // Handle the case title property being an integer type.
                if (e.getExceptionCode() != ExceptionCode.API_INVALID_PROPERTY_TYPE)
                {
                    throw e;
                }

                title = String.valueOf(caseFolder.getProperties()
                        .getInteger32Value(caseTitlePropertyName));
            }
        }

        return title;
    }

    /**
     * Get the case title property name from the cached deployed case type.
     * <p>
     * 
     * @return Case title property name.
     */
    private String getCaseTitlePropertyName()
    {
        // Ensure that the case type has been loaded.
        getCaseType();

        final DeployedCaseTypeCallCache caseTypeCache = DeployedCaseTypeCallCache
                .getInstance(this.targetOS, this.caseType.getName());
        return caseTypeCache.getUnmodifiableCaseConfiguration().getCaseTitlePropertyName();
    }

    /**
     * Helper method to query case comments.
     * 
     * @param annotationType
     *            String annotation type; must be "CmAcmCaseComment".
     * @return A list of Comment items for this Case.
     */
    private ArrayList<Comment> queryComments(final String annotationType)
    {
        if (!annotationType.equalsIgnoreCase("CmAcmCaseComment"))
        {
            throw new IllegalArgumentException(annotationType);
        }
        return queryComments(annotationType, null, "");
    }

    /**
     * Helper method to query comments for a case, document, or task.
     * 
     * @param annotationType
     *            String annotation type (either "CmAcmCaseComment" or
     *            "CmAcmVersionSeriesComment" or "CmAcmTaskComment") of comment
     *            objects to be queried.
     * @param itemId
     *            Id of the document or Task to query comments for or null for
     *            case comments query
     * @return A list of Comment items for this Case.
     */
    private ArrayList<Comment> queryComments(final String annotationType, final Id itemId)
    {
        return queryComments(annotationType, itemId, "");
    }

    /**
     * Helper method to query comments for a case, document, or task.
     * 
     * @param annotationType
     *            String annotation type (either "CmAcmCaseComment" or
     *            "CmAcmVersionSeriesComment" or "CmAcmTaskComment" or
     *            "CmAcmWorkItemComment") of comment objects to be queried.
     * @param itemId
     *            Id of the document or Task to query comments for or null for
     *            case comments query. For CmAcmWorkitemComment, this is the
     *            TaskId.
     * @param workWorkflowNumber
     *            - this is used for CmAcmWorkItemComment and is used to query
     *            comments for a particular workflow number. If null, then all
     *            CmAcmWorkItemComments for a task are returned.
     *
     * @return A list of Comment items for this Case.
     */
    private ArrayList<Comment> queryComments(final String annotationType, final Id itemId,
            final String workWorkflowNumber)
    {
        final ArrayList<Comment> caseComments = new ArrayList<Comment>();
        final SearchScope ss = new SearchScope(this.targetOS.getFetchlessCEObject());
        final SearchSQL sql = new SearchSQL();

        String commentType = annotationType;

        // Base for all annotations
        String columns = "Id,DateCreated,Creator,CmAcmCommentText,CmAcmAction";

        // Base where clause
        String whereClause = "([AnnotatedObject] = Object('" + this.caseId + "') ";

        // If it is not a case comment then the where clause and select clause need to be adjusted
        if (!commentType.equalsIgnoreCase("CmAcmCaseComment"))
        {
            whereClause = whereClause + "AND ";

            if (commentType.equalsIgnoreCase("CmAcmVersionSeriesComment"))
            {
                columns = columns + ",CmAcmCommentedVersionSeries"
                        + ",DocumentTitle";

                whereClause = whereClause + "[CmAcmCommentedVersionSeries] ";
            }
            else if (commentType.equalsIgnoreCase("CmAcmTaskComment")
                    || commentType.equalsIgnoreCase("CmAcmWorkItemComment"))
            {
                columns = columns + ",CmAcmCommentedTask";

                whereClause = whereClause + "[CmAcmCommentedTask] ";
            }

            whereClause = whereClause + "= Object('" + itemId + "') ";

            if (commentType.equalsIgnoreCase("CmAcmWorkItemComment"))
            {
                columns = columns + ",CmAcmWorkClassName,CmAcmStepName,CmAcmWorkflowNumber,CmAcmResponse";

                if (workWorkflowNumber != null)
                {
                    whereClause = whereClause + "AND ([CmAcmWorkflowNumber] = '"
                            + escapeQueryLiteral(workWorkflowNumber) + "')";
                }
            }
        }

        // always add this ")"
        whereClause = whereClause + ")";

        // comments are returned newest first - so sort by date created in descending order
        String orderByClause = "DateCreated DESC";

        // Now do the search
        sql.setSelectList(columns);
        sql.setFromClauseInitialValue(commentType, null, false);
        sql.setWhereClause(whereClause);
        sql.setOrderByClause(orderByClause);

        IndependentObjectSet ios = null;

        try
        {
            ios = ss.fetchObjects(sql, null, null, Boolean.TRUE);
        }
        catch (final EngineRuntimeException e)
        {
            CaseMgmtLogger.error(logger, e.getLocalizedMessage(), e);
            if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0233E.INVALID_OBJECT_STORE", e,
                        ErrorCategory.OBJECT_STORE_NOT_FOUND,
                        new Object[] { this.targetOS.getObjectStoreIdentity() });
            }
            throw e;
        }

        if (ios != null)
        {
            final Iterator<?> it = ios.iterator();

            while (it.hasNext())
            {
                final IndependentObject io = (IndependentObject) it.next();

                final Comment comment = new Comment((Annotation) io);
                caseComments.add(comment);
            }
        }

        return caseComments;
    }

    /**
     * Fetch the case comments for this case.
     * <p>
     * 
     * @return List of <i>Comment</i> objects for this case.
     * @throws <i>CaseMgmtException</i>
     *             -Thrown in case of invalid case identifier or invalid
     *             object-store connection.
     */
    public List<Comment> fetchCaseComments()
    {
        verifyNotPending();
        return queryComments("CmAcmCaseComment");
    }

    /**
     * Fetch the document comments for this case.
     * <p>
     * 
     * @param documentVsId
     *            Id of the document to fetch comments for.
     * @return List of <i>Comment</i> objects for this case.
     * @throws <i>CaseMgmtException</i>
     *             -Thrown in case of invalid case identifier or invalid
     *             object-store connection.
     */
    public List<Comment> fetchDocumentComments(final Id documentVsId)
    {
        verifyNotPending();
        return queryComments("CmAcmVersionSeriesComment", documentVsId);
    }

    /**
     * Fetch the document comments for this case, using the given external host
     * identifier to retrieve the DocVersionSeries GUID from which the comments
     * are based on.
     * 
     * @param externHostId
     *            - External host identifier of the document to fetch comments
     *            for.
     * @return List of {@code Comment} objects for this case.
     */
    public List<Comment> fetchDocumentCommentsFromExternalHostId(final String externHostId)
    {
        verifyNotPending();

        Id documentVsId = getVersionSeriesIdFromPID(externHostId);

        return queryComments("CmAcmVersionSeriesComment", documentVsId);
    }

    /**
     * Fetch the workitem comments for this case.
     * <p>
     * 
     * @param taskId
     *            Id of the task for which to obtain comments.
     * @param workflowNumber
     *            string identifying the workflow number of the step for which
     *            to obtain comments, or null for all work item comments of the
     *            task.
     * @return List of <i>Comment</i> objects for this case.
     */
    public List<Comment> fetchWorkItemComments(final Id taskId, final String workflowNumber)
    {
        verifyNotPending();

        return queryComments("CmAcmWorkItemComment", taskId, workflowNumber);
    }

    /**
     * Fetch the task comments for this case.
     * <p>
     * 
     * @param taskId
     *            - Task Id to fetch comments for.
     * @return List of <i>Comment</i> objects for this case.
     */
    public List<Comment> fetchTaskComments(final Id taskId)
    {
        verifyNotPending();

        return queryComments("CmAcmTaskComment", taskId);
    }

    /**
     * Pending annotation instance factory.
     *
     * @param commentContext
     *            The comment context (action type) to record with the comment.
     * @param commentText
     *            The text for the comment.
     * @param classId
     *            The annotation class of the comment.
     * @return The new Annotation instance.
     */
    private Annotation createPendingAnnotation(final CommentContext commentContext, final String commentText,
            final String classId)
    {
        verifyNotPending();

        Annotation annotation = null;
        try
        {
            annotation = Factory.Annotation.createInstance(this.targetOS
                    .getFetchlessCEObject(), classId);
        }
        catch (final EngineRuntimeException e)
        {
            if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0233E.INVALID_OBJECT_STORE", e,
                        ErrorCategory.OBJECT_STORE_NOT_FOUND,
                        new Object[] { this.targetOS.getObjectStoreIdentity() });
            }
            throw e;
        }

        // Get an actual reference to the case folder, then set as
        // reference.
        final Folder caseFolder = fetchCaseCEFolder(this.caseFolderRef, null);
        annotation.set_AnnotatedObject(caseFolder);

        final Properties annotationProps = annotation.getProperties();
        annotationProps.putValue("CmAcmCommentText", commentText);
        annotationProps.putValue("CmAcmAction", commentContext.intValue());

        return annotation;
    }

    /**
     * Add a comment to a case.
     * <p>
     *
     * @param commentContext
     *            The comment context (action type) to record with the comment.
     * @param commentText
     *            The text for the comment.
     * @return The new {@code Comment} instance representing the case comment.
     */
    public Comment addCaseComment(final CommentContext commentContext, final String commentText)
    {
        final Annotation annotation = createPendingAnnotation(commentContext, commentText,
                "CmAcmCaseComment");

        // Commit the annotation.
        annotation.save(RefreshMode.REFRESH);

        return new Comment(annotation);
    }

    /**
     * Add a comment to a document associated with a case, where the underlying
     * external property host document is identified based on the given external
     * property host identifier.
     *
     * @param commentContext
     *            The comment context (action type) to record with the comment.
     * @param commentText
     *            The text for the comment.
     * @param externHostId
     *            - External host identifier for the document.
     * @param documentTitle
     *            - Optional title of the document. May be null, in which case
     *            the name of the released version is used as the document
     *            title in the comment.
     * @return The new {@code Comment} instance representing the document
     *         comment.
     */
    public Comment addDocumentCommentFromExternalHostId(final CommentContext commentContext,
            final String commentText, final String externHostId, final String documentTitle)
    {
        verifyNotPending();

        Id documentVsId = getVersionSeriesIdFromPID(externHostId);

        return addDocumentComment(commentContext, commentText, documentVsId, documentTitle);
    }

    /**
     * Add a comment to a document associated with a case.
     * <p>
     *
     * @param commentContext
     *            The comment context (action type) to record with the comment.
     * @param commentText
     *            The text for the comment.
     * @param docVsId
     *            The document version series Id.
     * @param documentTitle
     *            - Optional title of the document. May be null, in which case
     *            the name of the released version is used as the document
     *            title in the comment.
     * @return The new {@code Comment} instance representing the document
     *         comment.
     * @throws CaseMgmtException
     *             In case of invalid doc version series identifier, object
     *             store connection, or any attempt to create a comment on
     *             pending case (not previously saved).
     */
    public Comment addDocumentComment(final CommentContext commentContext, final String commentText,
            final Id docVsId, final String documentTitle)
    {
        final Annotation annotation = createPendingAnnotation(commentContext, commentText,
                "CmAcmVersionSeriesComment");
        final Properties annotationProps = annotation.getProperties();

        VersionSeries vs = null;
        try
        {
            vs = Factory.VersionSeries.fetchInstance(this.targetOS
                    .getFetchlessCEObject(), docVsId, null);
        }
        catch (final EngineRuntimeException ere)
        {
            if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                        "A0081E.DOCUMENT_COMMENT_REQUIRES_VSID", ere);
            }
            throw ere;
        }
        // Specify document version series as reference.
        annotationProps.putValue("CmAcmCommentedVersionSeries", vs);
        if (documentTitle != null)
        {
            annotationProps.putValue("DocumentTitle", documentTitle);
        }
        else
        {
            // Specified document title is null: add the version series document
            // title as the default.
            final Document releasedDoc = (Document) vs.get_ReleasedVersion();

            final String name = releasedDoc.get_Name();
            annotationProps.putValue("DocumentTitle", name);
        }

        // Commit the annotation.
        annotation.save(RefreshMode.REFRESH);

        return new Comment(annotation);
    }

    /**
     * Add a comment to a workitem associated with a case.
     * <p>
     *
     * @param commentContext
     *            The comment context (action type) to record with the comment.
     * @param commentText
     *            The text for the comment.
     * @param taskId
     *            The task Id to which the comment is associated.
     * @param workClassName
     *            The name of the class of work.
     * @param workStepName
     *            The work step name.
     * @param workWorkflowNumber
     *            The workflow number identifying the specific step.
     * @param workResponse
     *            The workstep response.
     * @return The new {@code Comment} instance representing the work item comment.
     */
    public Comment addWorkItemComment(final CommentContext commentContext, final String commentText,
            final Id taskId, final String workClassName, final String workStepName,
            final String workWorkflowNumber, final String workResponse)
    {
        final Annotation annotation = createPendingAnnotation(commentContext, commentText,
                "CmAcmWorkItemComment");
        final Properties annotationProps = annotation.getProperties();

        CmTask task = null;
        try
        {
            task = Factory.CmTask.fetchInstance(this.targetOS.getFetchlessCEObject(),
                    taskId, null);
        }
        catch (final EngineRuntimeException ere)
        {
            if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge()
                        .createException("A0202E.TASK_INSTANCE_REQUIRED", ere);
            }
            throw ere;
        }
        // Specify the task as reference.
        annotationProps.putValue("CmAcmCommentedTask", task);
        annotationProps.putValue("CmAcmTaskName", task.get_Name());
        annotationProps.putValue("CmAcmWorkClassName", workClassName);
        annotationProps.putValue("CmAcmStepName", workStepName);
        annotationProps.putValue("CmAcmResponse", workResponse);
        annotationProps.putValue("CmAcmWorkflowNumber", workWorkflowNumber);

        // Commit the annotation.
        annotation.save(RefreshMode.REFRESH);

        return new Comment(annotation);
    }

    /**
     * Add a comment to a workitem associated with a case.
     * <p>
     *
     * @param commentContext
     *            The comment context (action type) to record with the comment.
     * @param commentText
     *            The text for the comment.
     * @param queueName
     *            The name of the queue holding the work item.
     * @param wobNum
     *            The work object number of the work item.
     * @return The new {@code Comment} instance representing the work item comment.
     */
    public Comment addWorkItemComment(final CommentContext commentContext, final String commentText,
            final String queueName, final String wobNum)
    {
        final Annotation annotation = createPendingAnnotation(commentContext, commentText,
                "CmAcmWorkItemComment");

        final Properties annotationProps = annotation.getProperties();
        final VWSession vwsess = getCaseType().getVWSession();
        // need the VWStepElement to get information such as map name, step Id, and workspace Id to store
        // on the annotation
        final VWStepElement stepElement = fetchStepElement(vwsess,
                queueName,
                wobNum);
        final String workStepName = stepElement.getStepName();
        final String workClassName = stepElement.getWorkClassName();
        final String workResponse = stepElement.getSelectedResponse();
        final String workWorkFlowNumber = stepElement.getWorkflowNumber();

        // The task id is held in the step's case task property.
        final Object caseTaskIdProp = stepElement.getProperty(F_CASE_TASK);
        final Id caseTaskId = new Id(caseTaskIdProp.toString());

        CmTask task = null;
        try
        {
            task = Factory.CmTask.fetchInstance(this.targetOS.getFetchlessCEObject(),
                    caseTaskId, null);
        }
        catch (final EngineRuntimeException ere)
        {
            if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge()
                        .createException("A0202E.TASK_INSTANCE_REQUIRED", ere);
            }
            throw ere;
        }
        // Specify the task as reference.
        annotationProps.putValue("CmAcmCommentedTask", task);
        annotationProps.putValue("CmAcmTaskName", task.get_Name());
        annotationProps.putValue("CmAcmWorkClassName", workClassName);
        annotationProps.putValue("CmAcmStepName", workStepName);
        annotationProps.putValue("CmAcmResponse", workResponse);
        annotationProps.putValue("CmAcmWorkflowNumber", workWorkFlowNumber);
        annotationProps.putValue("CmAcmMapName", stepElement
                .getAuthoredCurrentMapName());
        annotationProps.putValue("CmAcmStepId", stepElement.getWorkOrderId());
        annotationProps.putValue("CmAcmWorkspaceId", stepElement.getWorkSpaceId());

        // Commit the annotation.
        annotation.save(RefreshMode.REFRESH);

        return new Comment(annotation);
    }

    /**
     * Add a comment to a task associated with a case.
     * <p>
     *
     * @param commentContext
     *            The comment context (action type) to record with the comment.
     * @param commentText
     *            The text for the comment.
     * @param taskId
     *            The task Id to which the comment is associated.
     * @return The new {@code Comment} instance representing the task comment.
     * @throws CaseMgmtException
     *             In case of invalid Task identifier, object store connection,
     *             or any attempt to create a comment on pending case (not
     *             previously saved).
     */
    public Comment addTaskComment(final CommentContext commentContext, final String commentText,
            final Id taskId)
    {
        final Annotation annotation = createPendingAnnotation(commentContext, commentText,
                "CmAcmTaskComment");
        final Properties annotationProps = annotation.getProperties();

        CmTask task = null;
        try
        {
            task = Factory.CmTask.fetchInstance(this.targetOS.getFetchlessCEObject(),
                    taskId, null);
        }
        catch (final EngineRuntimeException ere)
        {
            if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge()
                        .createException("A0202E.TASK_INSTANCE_REQUIRED", ere);
            }
            throw ere;
        }

        // Specify the task as reference.
        annotationProps.putValue("CmAcmCommentedTask", task);

        annotationProps.putValue("CmAcmTaskName", task.get_Name());

        // Commit the annotation.
        annotation.save(RefreshMode.REFRESH);

        return new Comment(annotation);
    }

    /**
     * Returns the list of <code>Task</code> objects for this case, excluding
     * To Do tasks.
     * 
     * @return <i>List</i> of <i>Task</i> objects for this case, sorted by
     *         state and name.
     */
    public List<Task> fetchTasks()
    {
        CaseMgmtLogger.entering(logger, this.getClass().getName(), "fetchTasks");

        verifyNotPending();
        CaseMgmtLogger.trace(logger, "searching tasks");
        String selectProperties = "[Id],[Coordinator],[TaskState],[CmAcmDisabledState],[CmAcmRequiredState],"
                + "[CmAcmLaunchMode],[ClassDescription],[CmAcmIsContainer],[CmAcmIsToDo],"
                + "[CmAcmProcessInstanceId],[CmAcmLastRestartDate],[CmAcmRestartCount],[CmAcmTaskName],"
                + "[DateCreated],[Creator],[DateLastModified],[DateStarted],[DateCompleted],"
                + "[CmAcmIsValid],[LastFailureReason]";

        String select = "SELECT ";
        select = select + selectProperties;
        final String fromStatement = " FROM CmAcmCaseTask";
        String whereClause = " WHERE ( ([Coordinator] = Object('" + this.caseId
                + "'))";

        //
        // Always filter out To Do tasks.
        //
        whereClause = whereClause + "AND ([CmAcmIsToDo] <> TRUE OR [CmAcmIsToDo] is null) ";

        // close the enclosing where
        whereClause = whereClause + " )";

        final String queryString = select + fromStatement + whereClause;

        final SearchScope ss = new SearchScope(this.targetOS.getFetchlessCEObject());
        final SearchSQL sql = new SearchSQL(queryString);
        IndependentObjectSet ios = null;

        try
        {
            ios = ss.fetchObjects(sql, null, null, false);
        }
        catch (final EngineRuntimeException e)
        {
            boolean syntaxError = false;
            if (e.getExceptionCode() == ExceptionCode.E_UNEXPECTED_EXCEPTION)
            {
                final ErrorStack es = e.getAsErrorStack();
                if (es != null)
                {
                    final ErrorRecord[] ers = es.getErrorRecords();
                    if (ers != null)
                    {
                        for (ErrorRecord er : ers)
                        {
                            if ((er.getSource() != null)
                                    && er.getSource().equalsIgnoreCase(
                                            "com.filenet.engine.retrieve.parser.TokenMgrError"))
                            {
                                syntaxError = true;
                                break;
                            }
                        }
                    }
                }
            }
            else if (e.getExceptionCode() == ExceptionCode.RETRIEVE_SQL_SYNTAX_ERROR)
            {
                syntaxError = true;
            }
            else if ((e.getExceptionCode() == ExceptionCode.RETRIEVE_PROPERTY_NOT_DEFINED)
                    || (e.getExceptionCode() == ExceptionCode.RETRIEVE_PARSE_BAD_CARDINALITY)
                    || (e.getExceptionCode() == ExceptionCode.RETRIEVE_CANT_COMPARE_TYPES))
            {
                String message = e.getLocalizedMessage();
                if ((message.indexOf("ObjectStore")) > 0)
                {
                    message = message.substring(0, message.indexOf("ObjectStore"));
                }
                throw ApiBridge.getCaseMgmtExceptionClassBridge()
                        .createException("A0750E.SEARCH_TASKS_ERROR", message);

            }
            if (syntaxError)
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0752E.SEARCH_TASKS_SYNTAX_ERROR");
            }
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0750E.SEARCH_TASKS_ERROR",
                    e.getLocalizedMessage());
        }

        CaseMgmtLogger.trace(logger, "done - searching tasks");

        // generate the full list of tasks
        CaseMgmtLogger.trace(logger, "building tasks list");
        ArrayList<Task> tasks = new ArrayList<Task>();
        final Iterator<?> listIt = ios.iterator();
        CaseMgmtLogger.trace(logger, "getting task class bridge");
        final TaskClassBridge taskClassBridge = ApiBridge.getTaskClassBridge();
        CaseMgmtLogger.trace(logger, "done - getting task class bridge");
        while (listIt.hasNext())
        {
            final CmTask aTask = (CmTask) listIt.next();
            CaseMgmtLogger.trace(logger, "getting new task instance");
            final Task task = taskClassBridge
                    .newInstance(aTask);
            CaseMgmtLogger.trace(logger, "done - getting new task instance");
            tasks.add(task);
        }
        CaseMgmtLogger.trace(logger, "done - building tasks list");

        // sort the task list
        CaseMgmtLogger.trace(logger, "sorting tasks list");
        tasks.trimToSize();
        final Task[] taskArray = new Task[tasks.size()];
        for (int i = 0; i < taskArray.length; i++)
        {
            taskArray[i] = tasks.get(i);
        }
        Arrays.sort(taskArray, new TaskComparator());
        tasks = new ArrayList<Task>();
        for (int i = 0; i < taskArray.length; i++)
        {
            tasks.add(i, taskArray[i]);
        }
        CaseMgmtLogger.trace(logger, "sorting tasks list");

        CaseMgmtLogger.exiting(logger, this.getClass().getName(), "fetchTasks");

        return tasks;
    }

    /**
     * Returns the list of <code>Task</code> objects for this case.
     * 
     * <p>
     * Use the optional <i>properties</i> parameter to have additional
     * properties populated in the resulting Task objects. If the
     * <i>propertyFilter</i> parameter, described below, is used to filter the
     * result set, those properties must be explicitly included in the
     * <i>properties</i> list.
     * 
     * @param taskTypes
     *            the task types to filter on, or null for all task classes
     * @param properties
     *            an optional list of property names to be populated in the
     *            resulting Task objects. May be null.
     * @param propertyFilter
     *            an optional filter for the search, or null. Conditions must be
     *            specified, excluding the initial WHERE clause.
     * @param orderByPropName
     *            Optional task property name to use to order the results of the
     *            search.
     * @param isDescending
     *            if {@code true} the ordering is descending, otherwise
     *            ascending.
     * @param includeHidden
     *            if {@code true} tasks of hidden task classes are included.
     * @return <i>List</i> of <i>Task</i> objects for this case, sorted by
     *         state and name if no order property is given.
     */
    public List<Task> searchTasks(final List<String> taskTypes, final List<String> properties,
            final String propertyFilter, final String orderByPropName, boolean isDescending,
            boolean includeHidden)
    {
        final String classAlias = "T";

        verifyNotPending();
        String selectProperties = "[Id],[Coordinator],[TaskState],[CmAcmDisabledState],[CmAcmRequiredState],"
                + "[CmAcmLaunchMode],[ClassDescription],[CmAcmIsContainer],[CmAcmIsToDo],"
                + "[CmAcmProcessInstanceId],[CmAcmLastRestartDate],[CmAcmRestartCount],[CmAcmTaskName],"
                + "[DateCreated],[Creator],[DateLastModified],[DateStarted],[DateCompleted],"
                + "[LastFailureReason]";

        if (properties != null)
        {
            for (final Iterator<String> it = properties.iterator(); it.hasNext();)
            {
                final String propertyName = it.next();
                if (selectProperties.length() > 0)
                {
                    selectProperties = selectProperties + ",[" + propertyName + "]";
                }
                else
                {
                    selectProperties = "[" + propertyName + "]";
                }
            }
        }

        String taskClassesFilter = "";
        if ((taskTypes != null))
        {
            for (final String taskType : taskTypes)
            {
                if (taskClassesFilter.length() > 0)
                {
                    taskClassesFilter = taskClassesFilter + " OR IsClass(T," + taskType + ")";
                }
                else
                {
                    taskClassesFilter = "( IsClass(T," + taskType + ")";
                }
            }
            if (taskClassesFilter.length() > 0)
            {
                taskClassesFilter = taskClassesFilter + " )";
            }
        }

        String select = "SELECT ";
        select = select + selectProperties;
        String fromStatement = " FROM CmAcmCaseTask";
        if (taskClassesFilter.length() > 0)
        {
            fromStatement = fromStatement + " " + classAlias;
        }

        String whereClause = " WHERE ( ([Coordinator] = Object('" + this.caseId
                + "'))";
        if ((propertyFilter != null) && (propertyFilter.length() > 0))
        {
            whereClause = whereClause + " AND (" + propertyFilter + ")";
        }
        if (taskClassesFilter.length() > 0)
        {
            whereClause = whereClause + " AND " + taskClassesFilter;
        }

        // close the enclosing where
        whereClause = whereClause + " )";

        String orderByString;
        if (orderByPropName != null && orderByPropName.length() > 0)
        {
            final String dirStr = isDescending ? "DESC" : "ASC";
            orderByString = " ORDER BY [" + orderByPropName + "] " + dirStr;
        }
        else
        {
            orderByString = ""; // no order by
        }

        final String queryString = select + fromStatement + whereClause + orderByString;

        final SearchScope ss = new SearchScope(this.targetOS.getFetchlessCEObject());
        final SearchSQL sql = new SearchSQL(queryString);
        IndependentObjectSet ios = null;

        try
        {
            ios = ss.fetchObjects(sql, null, null, false);
        }
        catch (final EngineRuntimeException e)
        {
            boolean syntaxError = false;
            if (e.getExceptionCode() == ExceptionCode.E_UNEXPECTED_EXCEPTION)
            {
                final ErrorStack es = e.getAsErrorStack();
                if (es != null)
                {
                    final ErrorRecord[] ers = es.getErrorRecords();

                    if (ers != null)
                    {
                        for (ErrorRecord er : ers)
                        {
                            if ((er.getSource() != null)
                                    && er.getSource().equalsIgnoreCase(
                                            "com.filenet.engine.retrieve.parser.TokenMgrError"))
                            {
                                syntaxError = true;
                                break;
                            }
                        }
                    }
                }
            }
            else if (e.getExceptionCode() == ExceptionCode.RETRIEVE_SQL_SYNTAX_ERROR)
            {
                syntaxError = true;
            }
            else if ((e.getExceptionCode() == ExceptionCode.RETRIEVE_PROPERTY_NOT_DEFINED)
                    || (e.getExceptionCode() == ExceptionCode.RETRIEVE_PARSE_BAD_CARDINALITY)
                    || (e.getExceptionCode() == ExceptionCode.RETRIEVE_CANT_COMPARE_TYPES))
            {
                String message = e.getLocalizedMessage();
                if ((message.indexOf("ObjectStore")) > 0)
                {
                    message = message.substring(0, message.indexOf("ObjectStore"));
                }
                throw ApiBridge.getCaseMgmtExceptionClassBridge()
                        .createException("A0750E.SEARCH_TASKS_ERROR", message);
            }
            if (syntaxError)
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0752E.SEARCH_TASKS_SYNTAX_ERROR");
            }
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0750E.SEARCH_TASKS_ERROR",
                    e.getLocalizedMessage());
        }

        // generate the full list of tasks
        ArrayList<Task> tasks = new ArrayList<Task>();

        final TaskClassBridge taskClassBridge = ApiBridge.getTaskClassBridge();

        Map<String, Boolean> taskTypesToHidden = null;
        if (!includeHidden)
        {
            taskTypesToHidden = new HashMap<String, Boolean>();
        }
        final Iterator<?> taskIt = ios.iterator();
        while (taskIt.hasNext())
        {
            final CmTask t = (CmTask) taskIt.next();

            boolean include = true;
            if (!includeHidden)
            {
                final ClassDescription cd = t.get_ClassDescription();
                if (!taskTypesToHidden.containsKey(cd.get_SymbolicName()))
                {
                    taskTypesToHidden.put(cd.get_SymbolicName(), cd.get_IsHidden());
                }
                final boolean hidden = taskTypesToHidden.get(cd.get_SymbolicName());
                include = !hidden;
            }
            if (include)
            {
                tasks.add(taskClassBridge.newInstance(t));
            }
        }

        // sort the task list, if no order by clause was used
        if (orderByString.length() == 0)
        {
            tasks.trimToSize();
            final Task[] taskArray = new Task[tasks.size()];
            for (int i = 0; i < taskArray.length; i++)
            {
                taskArray[i] = tasks.get(i);
            }
            Arrays.sort(taskArray, new TaskComparator());
            tasks = new ArrayList<Task>();
            for (int i = 0; i < taskArray.length; i++)
            {
                tasks.add(i, taskArray[i]);
            }
        }

        return tasks;
    }

    /**
     * Fetches the history objects for this case, for all object and event
     * types.
     *
     * @return the history result.
     */
    public Case.FetchHistoryResult fetchHistory()
    {
        return fetchHistory(null, null);
    }

    /**
     * Fetches the history objects for this case. This method supports only
     * the built-in history types.
     * 
     * @param objectTypes
     *            - object type filter, which may be any combination of
     *            HistoryObjectType enum. May be null.
     * @param eventTypes
     *            - event type filter, which may be any combination of
     *            HistoryEventType enum. May be null.
     * @return the history result.
     */
    public Case.FetchHistoryResult fetchHistory(final List<HistoryObjectType> objectTypes,
            final List<HistoryEventType> eventTypes)
    {
        return fetchHistory(objectTypes, eventTypes, null, null, null, -1, null);
    }

    /**
     * Fetches the history objects for this case. This method supports the
     * built-in history types as well as custom event types.
     * 
     * @param objectTypes
     *            - object type filter, which may be any combination of
     *            HistoryObjectType enum. May be null.
     * @param eventTypes
     *            - event type filter, which may be any combination of
     *            HistoryEventType enum. May be null.
     * @param customEvents
     *            - custom event filter, which may be any combination of
     *            string-typed symbolic names. May be null.
     * @param additionalProperties
     *            - additional properties to retrieve, as symbolic names. May
     *            be null.
     * @param additionalFilter
     *            - a filter for the search, or null.
     * @return the history result.
     */
    public Case.FetchHistoryResult fetchHistory(final List<HistoryObjectType> objectTypes,
            final List<HistoryEventType> eventTypes, final List<String> customEvents,
            final List<String> additionalProperties, final String additionalFilter)
    {
        return fetchHistory(objectTypes, eventTypes, customEvents, additionalProperties, additionalFilter,
                -1,
                null);
    }

    /**
     * Fetches a batch of history objects for this case. This method supports
     * the built-in history types as well as custom event types.
     * 
     * @param objectTypes
     *            - object type filter, which may be any combination of
     *            HistoryObjectType enum. May be null.
     * @param eventTypes
     *            - event type filter, which may be any combination of
     *            HistoryEventType enum. May be null.
     * @param customEvents
     *            - custom event filter, which may be any combination of
     *            string-typed symbolic names. May be null.
     * @param customEventProperties
     *            - additional properties to retrieve, as symbolic names. May
     *            be null.
     * @param customFilter
     *            - a filter for the search, or null.
     * @param batchSize
     *            - the number of case history items to be retrieved or -1 for
     *            unbounded
     * @param continuationToken
     *            - the optional continuation token specified from a prior batch
     *            fetch as returned by {@code getContinuationToken}, or null
     * @return the history result.
     */
    public Case.FetchHistoryResult fetchHistory(final List<HistoryObjectType> objectTypes,
            final List<HistoryEventType> eventTypes, final List<String> customEvents,
            final List<String> customEventProperties, final String customFilter, int batchSize,
            String continuationToken)
    {
        verifyNotPending();

        CaseHistoryQuery chq = new CaseHistoryQuery(this.targetOS,
                this.caseId,
                this.getCaseType().getId());
        chq.setObjectTypes(objectTypes);
        chq.setEventTypes(eventTypes);
        chq.setBatchSize(batchSize);
        chq.setContinationToken(continuationToken);
        chq.setAdditionalProperties(customEventProperties);
        chq.setAdditionalFilter(customFilter);
        chq.setCustomEvents(customEvents);
        chq.query();

        return new FetchHistoryResult(chq.getResults(), chq.getContinuationToken());
    }

    /**
     * Get the version series <i>id</i> of the document whose external host ID is
     * represented by the given {@code PID}.
     * <p>
     * The PID is a CM8-style identifier.
     * 
     * @param pid
     *            the external host identifier referencing the external document
     *            object in the external document store
     * @return version series identifier, or null if not associated with a
     *         version series
     */
    private Id getVersionSeriesIdFromPID(String pid)
    {
        final CaseMgmtContext ctx = CaseMgmtContext.get();
        final CaseMgmtContextInstanceBridge ctxBridge = ApiBridge.getCaseMgmtContextInstanceBridge(ctx);
        String ltpaToken = null;

        if (ctxBridge.isAuthenticationContextSpecified())
        {
            ltpaToken = ctxBridge.getAuthenticationContext().getAuthentication().getLtpaToken2();
        }

        final ExternalHostHelper ehh = ExternalHostHelper.createExternalHostHelper(this.targetOS,
                IntegrationType.CM8,
                ltpaToken);

        // Validate the PID and get its item ID
        boolean validDoc = false;
        String itemId = null;
        try
        {
            itemId = CM8Datastore.getItemIdFromPid(pid);
            validDoc = ehh.isValidExternalDocument(pid);
        }
        catch (Exception e)
        {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0314E.CASE_COMMENTS_EXTERNAL_DOC_INVALID",
                    e, IntegrationType.CM8.stringValue(), itemId);
        }

        if (!validDoc)
        {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                    "A0314E.CASE_COMMENTS_EXTERNAL_DOC_INVALID", IntegrationType.CM8.stringValue(),
                    itemId);
        }

        return getVersionSeriesIdFromItemId(itemId);
    }

    /**
     * Get the version series id of the CM8 proxy document with the given CM8
     * item identifier.
     * 
     * @param itemId
     *            itemId identifying a CM8ProxyDocument object.
     * @return the GUID identifying the VersionSeries, or null if none found.
     */
    private Id getVersionSeriesIdFromItemId(final String itemId)
    {
        Id docId = null;

        final String query = "SELECT [VersionSeries], "
                + "[CmAcmItemId] " + "FROM " + "[" + "CmAcmCM8ProxyDocument"
                + "] " + "WHERE "
                + "[" + "CmAcmItemId" + "] " + "= '" + escapeQueryLiteral(itemId)
                + "'";

        final RepositoryRowSet rrs = CEObject.searchGetRowSet(this.targetOS.getFetchlessCEObject(), query);
        if (rrs != null)
        {
            final Iterator<?> it = rrs.iterator();
            while (it.hasNext() && (docId == null))
            {
                final RepositoryRow row = (RepositoryRow) it.next();
                // Assume there's only one.
                final VersionSeries vs = (VersionSeries) row.getProperties()
                        .getEngineObjectValue("VersionSeries");
                docId = vs.get_Id();
            }
        }
        return docId;
    }

    /**
     * Returns the list of <code>CaseRelationship</code> objects for this case
     * of any relationship type, with the related Case objects fetched.
     * 
     * @return All CaseRelationship links. May be empty.
     */
    public List<CaseRelationship> fetchRelatedCases()
    {
        return fetchRelatedCases(null, null);
    }

    /**
     * Returns the list of <code>CaseRelationship</code> objects for this case
     * of the specified relationship type, or all if null, with the related
     * Case objects fetched.
     * 
     * @param type
     *            May be null, which implies all relationship types.
     * @return All CaseRelationship links. May be empty.
     */
    public List<CaseRelationship> fetchRelatedCases(final RelationshipType type)
    {
        return fetchRelatedCases(type, null);
    }

    /**
     * Returns the list of <code>CaseRelationship</code> objects for this case
     * of the specified relationship type and category, or all if specified type
     * and category are null, with the related Case objects fetched.
     * 
     * @param type
     *            May be null, which implies all relationship types.
     * @param category
     *            May be null, however if it is not null relationship type must
     *            be RELATED.
     * 
     * @return All CaseRelationship links. May be empty.
     * @throws CaseMgmtException
     */
    public List<CaseRelationship> fetchRelatedCases(final RelationshipType type, final String category)
    {
        final boolean fetchCaseInstances = true;

        return getRelatedCases(type, category, fetchCaseInstances);
    }

    /**
     * Returns the list of <code>CaseRelationship</code> objects for this case
     * of any relationship type. The related Case objects are "fetchless".
     * 
     * @return All CaseRelationship links. May be empty.
     */
    public List<CaseRelationship> getFetchlessRelatedCases()
    {
        return getFetchlessRelatedCases(null, null);
    }

    /**
     * Returns the list of <code>CaseRelationship</code> objects for this case
     * of the specified relationship type, or all if null. The related Case
     * objects are "fetchless".
     * 
     * @param type
     *            May be null, which implies all relationship types.
     * @return All CaseRelationship links. May be empty.
     */
    public List<CaseRelationship> getFetchlessRelatedCases(final RelationshipType type)
    {
        return getFetchlessRelatedCases(type, null);
    }

    /**
     * Returns the list of <code>CaseRelationship</code> objects for this case
     * of the specified relationship type and category, or all if specified type
     * and category are null. The related Case objects are "fetchless".
     * 
     * @param type
     *            May be null, which implies all relationship types.
     * @param category
     *            May be null, however if it is not null relationship type must
     *            be RELATED.
     * @return All CaseRelationship links. May be empty.
     */
    public List<CaseRelationship> getFetchlessRelatedCases(final RelationshipType type, final String category)
    {
        final boolean fetchCaseInstances = false;

        return getRelatedCases(type, category, fetchCaseInstances);
    }

    /**
     * Returns the list of <code>CaseRelationship</code> objects for this case
     * of the specified relationship type and category or all if specified type
     * and category are null.
     *
     * @param type
     *            May be null, which implies all relationship types.
     * @param category
     *            May be null, however if it is not null relationship type must
     *            be RELATED.
     * @param fetchCaseInstances
     *            if {@code true} the related cases are fetched, otherwise
     *            they are fetchless.
     * @return All CaseRelationship links. May be empty.
     */
    private List<CaseRelationship> getRelatedCases(final RelationshipType type, final String category,
            final boolean fetchCaseInstances)
    {
        verifyNotPending();

        if ((category != null)
                && ((type == null) || !type.equals(RelationshipType.RELATED)))
        {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                    "A0579E.GETRELATEDCASES_TYPE_NOT_RELATED",
                    ErrorCategory.ILLEGAL_ARGUMENT,
                    new Object[]
                    {});
        }

        final List<CaseRelationship> relatedCases = new ArrayList<CaseRelationship>();

        String queryString = "SELECT " +
                " [Head]" +
                ",[Description]" +
                ",[CmAcmRelationshipType]" +
                ",[Id]" +
                ",[CmAcmCategoryName]" +
                " FROM [Link] " +
                " WHERE ([Tail] = Object('" + this.caseId + "'))";
        String whereClause = "";

        if (type != null)
        {
            final int intType = type.intValue();
            whereClause = "AND ([CmAcmRelationshipType] = " + intType + ")";
        }

        if (category != null)
        {
            whereClause = whereClause + " AND ([CmAcmCategoryName] = '" + escapeQueryLiteral(category)
                    + "'" + ")";
        }

        if (!whereClause.equalsIgnoreCase(""))
        {
            queryString = queryString + whereClause;
        }

        final SearchScope ss = new SearchScope(this.targetOS.getFetchlessCEObject());
        final SearchSQL sql = new SearchSQL(queryString);

        final PropertyFilter propFilt = new PropertyFilter();
        final FilterElement fe = new FilterElement(Integer.valueOf(1),
                null, Boolean.FALSE, FilteredPropertyType.ANY_SINGLETON, null);
        propFilt.addIncludeType(fe);

        final IndependentObjectSet ios = ss.fetchObjects(sql, null, propFilt, false);

        for (final Iterator<?> it = ios.iterator(); it.hasNext();)
        {
            // access and model from the Link
            final Link caseRelationshipLink = (Link) it.next();

            // Now access and model from the Head folder
            final Folder relatedCaseFolder = (Folder) caseRelationshipLink.get_Head();
            if (relatedCaseFolder != null)
            {
                //
                // Fetched or fetchless related Case.
                //
                Case relatedCase = null;
                if (fetchCaseInstances)
                {
                    relatedCase = new Case(this.targetOS);
                    relatedCase.initializeExisting(relatedCaseFolder.get_Id(), null, relatedCaseFolder, true,
                            null,
                            ModificationIntent.NOT_MODIFY);
                }
                else
                {
                    relatedCase = Case.getFetchlessInstance(this.targetOS, relatedCaseFolder.get_Id());
                }
                //
                // access and model from the Link
                //
                final int intType =
                        caseRelationshipLink.getProperties().getInteger32Value(
                                "CmAcmRelationshipType");
                final RelationshipType relationshipType = RelationshipType.fromIntValue(intType);
                final Id relationshipId = caseRelationshipLink.get_Id();
                final String categoryName =
                        caseRelationshipLink.getProperties().getStringValue(
                                "CmAcmCategoryName");
                relatedCases.add(new CaseRelationship(this, relatedCase,
                        caseRelationshipLink.getProperties().getStringValue(
                                "Description"), relationshipType,
                        relationshipId, categoryName));
            }
        }
        return relatedCases;
    }

    /**
     * Used to retrieve a step element from a specified queue that represents a
     * work item.
     */
    private VWStepElement fetchStepElement(final VWSession vwsession, final String queueName,
            final String wobNum)
    {
        try
        {
            CaseMgmtLogger.trace(logger, "fetchStepElement() called");

            final VWQueue vwq = vwsession.getQueue(queueName);
            CaseMgmtLogger.trace(logger, "Obtained the queue: " + vwq.getName());

            final Object minVal[] =
            { wobNum };
            final Object maxVal[] = minVal;
            int queryFlags = 99;
            int fetchType = 5;
            VWQueueQuery qq = vwq.createQuery("F_WobNum", minVal, maxVal, queryFlags, null, null,
                    fetchType);

            if (!qq.hasNext())
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0740E.STEP_ELEMENT_NOT_FOUND",
                        queueName, wobNum);
            }

            final VWStepElement stepElem = (VWStepElement) qq.next();

            CaseMgmtLogger.trace(
                    logger,
                    "Found step element " + stepElem.getWorkObjectName()
                            + ", number " + stepElem.getWorkObjectNumber());

            return stepElem;
        }
        catch (final VWException vwe)
        {
            throw ApiBridge.getCaseMgmtExceptionClassBridge()
                    .createException("A0741E.ERROR_FETCHING_STEP_ELEMENT", vwe,
                            queueName, wobNum, vwe
                                    .getMessage());
        }

    }

}
