package com.ibm.ecm.util.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.AnnotationSet;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AccessType;
import com.filenet.api.constants.PermissionSource;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.SecurityPrincipalType;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.ContentElement;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.replication.ReplicationGroup;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.util.Id;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RedactionReasonConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.redaction.P8RedactionSecurityService;
import com.ibm.ecm.security.p8.P8SecurityService;
import com.ibm.ecm.serviceability.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.configuration.ConfigurationException;
import org.xml.sax.SAXException;

/**
 * This class implements the interface for importing updates and deletions to the annotations on a
 * document.
 */
public class P8AnnotationImporter {
    // the document
    private Document document;
    // annotations they already have on document
    private Map<String, Annotation> annotations;
    // the replication group
    private ReplicationGroup replicationGroup;
    // is is_CFS_Federated (same as replicationGroup != null)?
    private boolean isCFSFederated = false;
    // is the connected environment supported for annotation bidi replication
    private Boolean isBIDISupported = null;
    // the user name
    private String user;
    // the request
    private HttpServletRequest request;
    // the logging context
    private Logger.LoggingContext loggingContext;
    // the P8 connection
    private P8Connection connection;
    // the repository id
    private String repositoryId;
    // redaction reason ids that were added during the import
    private Set<String> addedReasonIds = new HashSet<String>();
    // redaction security service
    private P8RedactionSecurityService securityService;

    /**
     * Import operation type
     */
    private static final String IMPORT_OPERATION_ADD = "add";
    private static final String IMPORT_OPERATION_CHANGE = "change";
    private static final String IMPORT_OPERATION_REMOVE = "remove";

    /*
     * Default Constructor
     */
    @SuppressWarnings("unused")
    private P8AnnotationImporter() {
        super();
    }

    /**
     * Constructor that takes the request, connection and document
     */
    public P8AnnotationImporter(HttpServletRequest request, P8Connection connection,
            String repositoryId, Document document) {
        super();

        this.request = request;
        this.connection = connection;
        // store the document in the class
        this.document = document;
        // store the repository id in the class
        this.repositoryId = repositoryId;
        // initialize the logging and user info
        this.loggingContext = Logger.getLoggingContext(request);
        this.user = connection.getUserId();

        // check if document is federated
        this.replicationGroup = this.document.get_ReplicationGroup();
        // A null replication group means the document is not federated. This flag alone decides
        // whether adds and changes are validated and whether a new annotation gets a replication
        // group.
        isCFSFederated = replicationGroup != null;

        // load the annotations and put them in a map keyed by the upper-cased Ids as strings
        // ie. {4ECABA8B-AB37-48B4-A6CA-F64CC3F23E0A}
        AnnotationSet annotationSet = this.document.get_Annotations();
        this.annotations = new HashMap<String, Annotation>();
        Iterator<Annotation> i = annotationSet.iterator();
        while (i.hasNext()) {
            Annotation annotation = i.next();
            // The map is a snapshot taken at construction and keyed by the upper-cased Id string.
            // Lookups use the inbound annotation id unchanged, so that id must arrive in the same
            // upper-cased form. Otherwise a change or remove finds nothing and is skipped without
            // error. Annotations added during this import are not put in the map.
            this.annotations.put(annotation.get_Id().toString().toUpperCase(), annotation);
        }

        // The security service is non-null only when redaction is enabled, so every use of it has
        // to sit behind the same isRedactionEnabled check.
        if (connection.isRedactionEnabled()) {
            // if redaction is enabled, initialize the security service(s)
            securityService = new P8RedactionSecurityService(request, connection,
                    connection.getObjectStore(), P8SecurityService.REASON_CLASS_TYPE);
        }
    }

    /**
     * Runs once, after every operation in the batch. It sets ClbSensitiveContent to 1 when any
     * redaction reason was added, and to 0 when none was added and the document has no
     * ClbRoleBasedRedaction annotation. If the service reports no edit reasons, the property is
     * left untouched.
     */
    private void finishRedactionUpdates() throws ConfigurationException, MissingValueException {
        String methodName = "finishRedactionUpdates";
        Logger.logEntry(this, methodName, loggingContext);

        // if redaction is enabled and some were added
        if (connection.isRedactionEnabled()) {
            if (addedReasonIds.size() > 0) {
                // save the added reason codes so the repository ID shows
                Logger.logDebug(this, methodName, loggingContext, "Updating reason code usage.");
                ApplicationConfig appConfig = Config.getApplicationConfig(request);
                for (String reasonId : addedReasonIds) {
                    // get the reason code and add the repository id
                    RedactionReasonConfig rrConfig = Config.getRedactionReasonConfig(
                            appConfig.getObjectId(), reasonId);
                    // The save happens only when the repository id was newly added. Because
                    // addedReasonIds is a set, a reason used by several redactions in one batch is
                    // handled once.
                    if (rrConfig.addRepositoryId(repositoryId)) {
                        // save the reason code
                        rrConfig.save();
                    }
                }
            }

            // get set of edit security adapters
            Set<String> editReasonSet = securityService.getEditRedactionReasons();
            // With an empty edit-reason set the document property is never written.
            if (editReasonSet.size() > 0) {
                Properties props = document.getProperties();
                // if no new redactions were added,
                // check to see if any of the existing redactions would have needed
                // the ECMClbRue... security adapter for editing on the client side
                if (addedReasonIds.size() <= 0) {
                    // none were added, need to make sure there is at least one before setting
                    // the property as having sensitive content
                    boolean hasRedactions = false;
                    // check the existing annotations
                    AnnotationSet annotationSet = document.get_Annotations();
                    Iterator i = annotationSet.iterator();
                    while (i.hasNext()) {
                        Object object = i.next();
                        // The raw iterator may yield other types; anything that is not an
                        // Annotation is ignored.
                        if (!(object instanceof Annotation)) {
                            continue;
                        }

                        Annotation annotation = (Annotation) object;
                        String annotationClass = annotation.getClassName();
                        if (annotationClass != null
                                && annotationClass.equals("ClbRoleBasedRedaction")) {
                            // a redaction, good enough REVIEWME: we're not validating that
                            // the redaction is on the right page, think that's OK
                            hasRedactions = true;
                            break;
                        }
                    }

                    if (!hasRedactions) {
                        // there are no existing redactions,
                        // set the document property as having no sensitive content
                        Logger.logDebug(
                                this,
                                methodName,
                                loggingContext,
                                "The document does not have any redactions.  Updating ClbSensitiveContent property to 'has no sensitive content'");
                        // This branch saves the document even when the property is already 0.
                        props.putValue("ClbSensitiveContent", 0); // has no sensitive content
                        document.save(RefreshMode.NO_REFRESH);
                    }
                }
                // we do have some changes
                else {
                    // set the property as having sensitive content
                    // this allows the ECMClbRue... security adapters to work
                    Integer sensitiveContent = props.getInteger32Value("ClbSensitiveContent");
                    // A missing value counts as "not sensitive", and the document is saved only
                    // when the value actually changes to 1.
                    if (sensitiveContent == null || !(sensitiveContent.intValue() == 1)) {
                        Logger.logDebug(
                                this,
                                methodName,
                                loggingContext,
                                "The update included redactions.  Updating ClbSensitiveContent property to 'has sensitive content'");
                        props.putValue("ClbSensitiveContent", 1);
                        document.save(RefreshMode.NO_REFRESH);
                    }
                }
            }
        }

        Logger.logExit(this, methodName, loggingContext);
    }

    /**
     * loop through the dirty annotations and save the updates
     */
    public java.util.Properties importUpdates(String annotationUpdateXml,
            Boolean useAnnotationClassSecurity) throws IOException, SAXException,
            ParserConfigurationException, Exception {

        // Turn the XML into a list of P8InboundAnnotations
        List<P8InboundAnnotation> annotationUpdates = P8InboundAnnotation.getInboundAnnotations(
                request, connection, annotationUpdateXml);
        // Receives one entry per successful add, mapping the inbound id to the new annotation
        // GUID. Changes and removes add nothing.
        java.util.Properties newAnnotationIds = new java.util.Properties();

        // Loop through them
        Iterator<P8InboundAnnotation> i = annotationUpdates.iterator();
        while (i.hasNext()) {
            P8InboundAnnotation inboundAnnotation = i.next();

            // Operation names are compared case-insensitively. A name other than add, change or
            // remove is ignored.
            String operation = inboundAnnotation.getOperation();
            if (operation.equalsIgnoreCase(IMPORT_OPERATION_ADD)) {
                // Perform AddAnnotation operation

                if (isCFSFederated) {
                    // validate the annotation before saving
                    inboundAnnotation.validate();
                }

                // Inbound validation runs only for federated documents, for adds and changes
                // alike.
                addAnnotation(inboundAnnotation, useAnnotationClassSecurity, newAnnotationIds);
            }
            else {
                // get the existing annotation
                Annotation annotation = annotations.get(inboundAnnotation.getAnnotId());
                // There is no transaction across the batch. An exception stops the loop, and
                // operations saved before it stay saved. finishRedactionUpdates is then not run,
                // so the reason usage and ClbSensitiveContent are not updated.
                if (annotation != null) {
                    if (operation.equalsIgnoreCase(IMPORT_OPERATION_CHANGE)) {
                        // Perform ChangeAnnotation operation

                        if (isCFSFederated) {
                            // validate the annotation before saving
                            inboundAnnotation.validate();
                        }

                        changeAnnotation(annotation, inboundAnnotation);
                    }
                    else if (operation.equalsIgnoreCase(IMPORT_OPERATION_REMOVE)) {
                        // Perform DeleteAnnotation operation

                        deleteAnnotation(annotation);
                    }
                }
            }
        }

        // finish the redaction updates (if any)
        finishRedactionUpdates();

        return newAnnotationIds;
    }

    private AccessPermissionList getAnnotationDefaultPermissions(String user, ObjectStore objectStore) {
        String methodName = "getAnnotationDefaultPermissions";
        Logger.logEntry(this, methodName, loggingContext);

        String creatorOwner = "#CREATOR-OWNER";

        ClassDescription des = Factory.ClassDescription.fetchInstance(objectStore, "Annotation", null);
        AccessPermissionList perms = des.get_DefaultInstancePermissions();

        // filter out the permissions for the current user
        AccessPermissionList newPerms = Factory.AccessPermission.createList();
        Iterator iter = perms.iterator();
        while (iter.hasNext()) {
            AccessPermission permission = (AccessPermission) iter.next();

            if (permission.get_GranteeType() == SecurityPrincipalType.UNKNOWN) {
                continue;
            }

            String granteeName = permission.get_GranteeName();

            if (granteeName.equalsIgnoreCase(creatorOwner)) {
                // #CREATOR-OWNER with the current users name
                AccessPermission newPerm = copyCreatorOwnerPermission(permission, user);
                newPerms.add(newPerm);
            }
            else if (!granteeName.equalsIgnoreCase(user)) {
                newPerms.add(permission);
            }
        }

        Logger.logExit(this, methodName, loggingContext);
        return newPerms;
    }

    /**
     * Builds the new annotation's ACL from the document's ACL. Entries with an UNKNOWN grantee
     * type are dropped, as are the user's own direct entries. One ALLOW entry for the user is then
     * appended.
     */
    private AccessPermissionList getDocumentPermissions(String user) {
        String methodName = "getDocumentPermissions";
        Logger.logEntry(this, methodName, loggingContext);

        AccessPermissionList perms = document.get_Permissions();

        // filter out all current user defined access, but only explicitly granted current user
        // access, do not remove inherited #CREATOR-OWNER permissions
        AccessPermissionList newPerms = Factory.AccessPermission.createList();
        Iterator iter = perms.iterator();
        while (iter.hasNext()) {
            AccessPermission permission = (AccessPermission) iter.next();

            if (permission.get_GranteeType() == SecurityPrincipalType.UNKNOWN) {
                continue;
            }

            String granteeName = permission.get_GranteeName();
            PermissionSource permSource = permission.get_PermissionSource();

            boolean isInherited = permSource == PermissionSource.SOURCE_PARENT;

            // The name match here is case-sensitive. The user's inherited entries (SOURCE_PARENT)
            // are kept; only directly granted ones are replaced.
            if (granteeName.equals(user) && !isInherited) {
                continue;
            }

            newPerms.add(permission);
        }

        // add permission for this user to the annotation
        Logger.logDebug(this, methodName, loggingContext,
                "Replacing current user access with ALLOW FULL_CONTROL_ANNOTATION access for the new annotation.");

        // define all permissions for the current user for the new annotation
        AccessPermission perm = Factory.AccessPermission.createInstance();
        perm.set_GranteeName(user);
        perm.set_AccessType(AccessType.ALLOW);
        // full control
        perm.set_AccessMask(983427);

        // The user's entry is appended after all copied entries. No inheritable depth is set on
        // it.
        newPerms.add(perm);

        Logger.logExit(this, methodName, loggingContext);
        return newPerms;
    }

    /**
     * Copies the access mask, access type and inheritable depth of the given entry, with the
     * grantee replaced by the given user name. Other fields of the original entry are not carried
     * over.
     */
    private AccessPermission copyCreatorOwnerPermission(AccessPermission perm, String user) {
        String methodName = "copyCreatorOwnerPermission";
        Logger.logEntry(this, methodName, loggingContext);

        AccessPermission newPerm = Factory.AccessPermission.createInstance();
        newPerm.set_AccessMask(perm.get_AccessMask());
        newPerm.set_AccessType(perm.get_AccessType());
        newPerm.set_GranteeName(user);
        newPerm.set_InheritableDepth(perm.get_InheritableDepth());

        Logger.logExit(this, methodName, loggingContext);
        return newPerm;
    }

    /**
     * Only the first content element is used. A document with no content elements makes get(0)
     * throw.
     */
    private int getElementSequenceNumber() {
        ContentElementList docContentElements = document.get_ContentElements();
        // REVIEWME: assuming first element, is this OK?
        ContentElement docContentElement = (ContentElement) docContentElements.get(0);
        Integer elementSequenceNumber = docContentElement.get_ElementSequenceNumber();
        return elementSequenceNumber.intValue();
    }

    private Annotation createNewAnnotation(P8InboundAnnotation inboundAnnotation) {
        // determine if this is a redaction annotation that needs to be created
        String annotationClassName;
        String redactionReason = inboundAnnotation.getRedactionReason();
        // The redaction class is chosen only when redaction is enabled and the inbound reason is
        // non-empty. Otherwise the plain Annotation class is used.
        if (connection.isRedactionEnabled() && redactionReason != null && !redactionReason.isEmpty()) {
            // new redaction, needs to use the redaction class
            annotationClassName = "ClbRoleBasedRedaction";
        }
        else {
            annotationClassName = "Annotation";
        }

        // create the annotation
        Annotation annotation = Factory.Annotation.createInstance(document.getObjectStore(),
                annotationClassName);
        annotation.set_AnnotatedObject(document);
        annotation.set_AnnotatedContentElement(getElementSequenceNumber());
        return annotation;
    }

    private void setRedactionProperties(Annotation annotation, P8InboundAnnotation inboundAnnotation)
            throws Exception {
        // set the page number on the redaction annotation
        Properties properties = annotation.getProperties();
        // NOTE: the annotation may already be a redaction, assume that the user wants to change
        // the properties of the existing redaction with specified id
        properties.putValue("ClbDocumentPage", inboundAnnotation.getPage());

        // if the class is the redaction class, we need to assign the security adapter, etc.
        if (P8Annotation.isRoleBasedRedaction(annotation)) {
            // get the security adapter for the redaction
            String reasonGuid = inboundAnnotation.getRedactionReason();
            // The converted id serves both as the security adapter name and as the key recorded
            // for finishRedactionUpdates.
            String reasonId = Config.guidToId(reasonGuid);
            IndependentlyPersistableObject reasonSecurityAdapter = securityService
                    .getSecurityAdapterByName(reasonId);
            // A missing adapter throws, which aborts the whole import at this annotation.
            if (reasonSecurityAdapter == null) {
                throw new Exception("Reason security adapter was not found.");
            }

            // set the security adapter and redaction reason Id
            properties.putValue("ClbSecurityAdapter", reasonSecurityAdapter);
            properties.putValue("ClbRedactionReason", new Id(reasonGuid));

            try {
                // store the reason codes added to the repository
                addedReasonIds.add(reasonId);
            }
            catch (Exception e) {
                // do nothing, just log a message
                Logger.logError(this, "setRedactionProperties", request, e);
            }
        }
    }

    /**
     * Replaces the annotation's whole content element list with a single element built from the
     * stream. This is the same on add and on change.
     */
    private void setContent(Annotation annotation, InputStream is) {
        ContentElementList contentElements = Factory.ContentElement.createList();
        ContentTransfer contentTransfer = Factory.ContentTransfer.createInstance();
        contentTransfer.setCaptureSource(is);
        contentElements.add(contentTransfer);
        annotation.set_ContentElements(contentElements);
    }

    /**
     * Adds an annotation to the document.
     * 
     * @param inboundAnnotation
     *            the annotation to add
     * @param useAnnotationClassSecurity
     *            whether to use the annotation class default security instead of the document security
     * @param newAnnotationIds
     *            receives the mapping of the inbound id to the new annotation id
     */
    private void addAnnotation(P8InboundAnnotation inboundAnnotation,
            Boolean useAnnotationClassSecurity, java.util.Properties newAnnotationIds)
            throws Exception {
        String methodName = "addAnnotation";
        Logger.logEntry(this, methodName, loggingContext);

        // create the annotation
        Annotation annotation = createNewAnnotation(inboundAnnotation);
        // Decided from the class picked in createNewAnnotation, before any properties are set.
        // Redactions never get document-derived permissions below.
        boolean isRoleBasedRedaction = P8Annotation.isRoleBasedRedaction(annotation);

        // Redaction properties must be set before the first save. That save uses REFRESH, and the
        // new annotation's Id is read after it and returned to the caller as the new id.
        if (connection.isRedactionEnabled()) {
            // set the redaction properties if the connectionis redaction enabled
            setRedactionProperties(annotation, inboundAnnotation);
        }

        // force reload of properties, if not they we not notify the caller as the annotation is
        // overwritten
        annotation.save(RefreshMode.REFRESH);

        // get the annotation unique id
        // ie. {4ECABA8B-AB37-48B4-A6CA-F64CC3F23E0A}
        String annotationGUID = annotation.get_Id().toString();
        // cache this new guid for the caller
        newAnnotationIds.put(inboundAnnotation.getId(), annotationGUID);
        // mark this as cached in case we need it again
        inboundAnnotation.setAnnotId(annotationGUID);

        // set the content
        // REVIEWME: wonder if doing this on add and change when hasContent is true is OK
        setContent(annotation, inboundAnnotation.getXmlInputStream());

        // use the document security unless class security is requested or this is a redaction
        AccessPermissionList perms = null;
        // Content and permissions are set after the first save and are stored only by a later save
        // in this method. The flag is unboxed here, so a null value throws NullPointerException.
        if (!(useAnnotationClassSecurity || isRoleBasedRedaction)) {
            Logger.logDebug(this, methodName, loggingContext,
                    "Initializing security from the Document security for the new annotation.");

            // get the clone of the document security
            perms = getDocumentPermissions(user);
            annotation.set_Permissions(perms);
        }
        else {
            // delegate, do not add explicit security
            Logger.logDebug(this, methodName, loggingContext,
                    "Initializing security from " + annotation.getClassName()
                            + " default security for the new annotation.");
        }

        if (isCFSFederated) {
            Logger.logDebug(this, methodName, loggingContext,
                    "The document is federated.  Checking to see if annotation validation is supported.");

            // Once a probe has succeeded for this importer, later adds take this branch and set
            // the group together with the content save.
            if (inboundAnnotation.isAnnotationValidatorSupported()
                    || (isBIDISupported != null && isBIDISupported)) {
                // ICN server does support annotation replication so just add the replication
                // group now.
                Logger.logDebug(this, methodName, loggingContext, "Setting the replication group.");
                Logger.logDebug(this, methodName, loggingContext, "replicationGroup to string: "
                        + replicationGroup);
                annotation.set_ReplicationGroup(replicationGroup);
                annotation.save(RefreshMode.NO_REFRESH);
            }
            else {
                // ICN server might still be capable of support for annotation replication test by
                // attempting to set the replication group (bi-directional association) and
                // checking for an exception
                if (isBIDISupported == null) {
                    // save the annotation before attempting to set the replication group
                    annotation.save(RefreshMode.NO_REFRESH);

                    // The save just before the probe stores content and permissions, so the
                    // annotation keeps them even if setting the replication group fails. The probe
                    // runs at most once per importer instance.
                    try {
                        Logger.logDebug(this, methodName, loggingContext,
                                "Attempting to set the annotation replication group.");
                        Logger.logDebug(this, methodName, loggingContext,
                                "replicationGroup to string: " + replicationGroup);
                        // This can throw an exception and is expected.
                        annotation.set_ReplicationGroup(replicationGroup);
                        annotation.save(RefreshMode.NO_REFRESH);
                        Logger.logDebug(this, methodName, loggingContext,
                                "Setting the annotation replication group succeeded.");
                        // Set a flag so that we don't have to herniate this code again.
                        isBIDISupported = true;
                    }
                    catch (EngineRuntimeException ere) {
                        // Any EngineRuntimeException, whether E_NOT_SUPPORTED or not, sets the
                        // flag to false, so no later add in this import retries. Other exception
                        // types propagate and abort the import.
                        if (ere.getExceptionCode() == ExceptionCode.E_NOT_SUPPORTED) {
                            // ICN is not yet capable of handling this.
                            Logger
                                    .logDebug(
                                            this,
                                            methodName,
                                            loggingContext,
                                            "Annotation bidi replication is not supported.  The replication group has not been set.");
                        }
                        else {
                            // ICN is erroring on something else (ex.bug,property setting).
                            Logger
                                    .logDebug(
                                            this,
                                            methodName,
                                            loggingContext,
                                            "Attempt to set replication group failed, setting replication group will not be repeated.");
                            if (Logger.isDebugLogged()) {
                                Logger.logError(this, methodName, loggingContext, ere);
                            }
                        }
                        // log it and set a flag so we don't have herniate our way through this
                        // again.
                        isBIDISupported = false;
                    }
                }
                else {
                    // store the content and permissions without the replication group
                    annotation.save(RefreshMode.NO_REFRESH);
                }
            }
        }
        else {
            // Non-federated documents need only this save to store the content and permissions.
            annotation.save(RefreshMode.NO_REFRESH);
        }

        Logger.logExit(this, methodName, loggingContext);
    }

    private void changeAnnotation(Annotation annotation, P8InboundAnnotation inboundAnnotation)
            throws Exception {

        if (connection.isRedactionEnabled()) {
            // set the redaction properties if the connection is redaction enabled
            setRedactionProperties(annotation, inboundAnnotation);
        }

        setContent(annotation, inboundAnnotation.getXmlInputStream());
        // The class, permissions and replication group of an existing annotation are left as they
        // are; only redaction properties and content change.
        annotation.save(RefreshMode.NO_REFRESH);
    }

    /**
     * @param annotation
     *            the annotation to delete
     */
    private void deleteAnnotation(Annotation annotation) {
        // delete() only marks the object; the deletion reaches the repository with the save.
        annotation.delete();
        annotation.save(RefreshMode.NO_REFRESH);
    }

}
