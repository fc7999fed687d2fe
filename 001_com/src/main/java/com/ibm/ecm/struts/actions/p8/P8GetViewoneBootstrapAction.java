package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.AnnotationSet;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.StringList;
import com.filenet.api.constants.VersionStatus;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.Containable;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.RetrievingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.security.User;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RedactionReasonConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ViewoneBootstrapMediator;
import com.ibm.ecm.redaction.P8RedactionSecurityService;
import com.ibm.ecm.security.p8.P8SecurityService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.ecm.util.viewone.ViewoneUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConfigurationException;

/**
 * Gets the ViewONE bootstrap data for a document and writes it as JSON.
 */
public class P8GetViewoneBootstrapAction extends P8BaseAction {

    /**
     * Bit mask checked as a whole: every bit of 131 (128, 2 and 1) must be set in the document's
     * allowed access, so 131 or 135 passes and 130 or 3 does not.
     */
    protected static final int ACCESS_LEVEL_WRITE_ANNOTATION = 131;

    /**
     * This method gets the content references and additional data used to initialize the viewer
     * 
     * @param request
     * @param response
     */
    @Override
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The JSON result is always written in the finally block, so failures inside the try reach
        // the client as mediator errors rather than as a thrown exception.
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        String desktop = request.getParameter("desktop");
        
        ViewoneBootstrapMediator mediator = (ViewoneBootstrapMediator) getMediator(request);

        // check for virtual viewer information
        String viewerValue = request.getParameter("viewer");
        boolean isVirtualViewer = viewerValue != null && viewerValue.equalsIgnoreCase("virtual");
        if (isVirtualViewer) {
            String virtualViewerId = request.getParameter("viewerId");
            if (virtualViewerId != null) {
                mediator.setVirtualViewerId(virtualViewerId);
            }
        }
        
        mediator.setFilenetSystem(4);
        // the document URL is read from the mediator
        String docUrl = mediator.getGetContentUrl();
        // Splitting on a literal "?" keeps the query in element 1 when present, e.g.
        // "a/getDocument?x=1" gives ["a/getDocument", "x=1"].
        String[] docUrlBreak = docUrl.split("\\?");
        Map<String, String> docUrlMap = Util.getParameterMap(docUrl);
        String repositoryId = docUrlMap.get("repositoryId");
        // Only parameters that are present are URL-decoded; a missing repositoryId stays null and
        // is passed on as null.
        repositoryId = (repositoryId != null) ? URLDecoder.decode(repositoryId, "UTF-8") : null;

        // Extra parameters are appended with "&", so docUrl is expected to already carry a query
        // string.
        mediator.setGetAnnotationUrl(docUrl + "&alt_output=Annotations");
        // Every occurrence of "getDocument" in the URL is replaced, not only the action name.
        mediator.setUpdateAnnotationUrl(docUrl.replace("getDocument", "updateAnnotations") + "&desktop=" + desktop);
        // With "a/getDocument?x=1" this gives "a/getDocument?templateid=0&x=1"; without a query
        // the result ends in "templateid=0&".
        mediator.setColdTemplateUrl(docUrlBreak[0] + "?" + "templateid" + "=0&" + (docUrlBreak.length > 1 ? docUrlBreak[1] : ""));
            
        mediator.setRedactionSaveMode(ViewoneUtil.getRedactionSaveMode(request));
        mediator.setRedactionAddDocumentMode(ViewoneUtil.getRedactionAddDocumentMode(request));
            
        // The mere presence of the replicationGroup key marks the document as federated, whatever
        // its value.
        boolean isFederated = docUrlMap.containsKey("replicationGroup");
        if (isFederated) {
            // for now allow only redaction annotations, no editing of regular annotations
            mediator.setAnnotationHideButtons("line, solidtext, highlightpoly, rectangle, poly, openpoly, oval, hyperlink, transparent");
            mediator.setAnnotationHideContextButtons("save,text, hyperlink,behind, transparent,security");
            mediator.setAnnotationHideContextButtonIds("note, freehand, stamp, arrow, highlight, text, transparent");
        }
        else {
            mediator.setAnnotationHideButtons("hyperlink,transparent");
            mediator.setAnnotationHideContextButtons("hyperlink,behind,transparent,security");
        }
        
        String vsId = docUrlMap.get("vsId");
        String docId = docUrlMap.get("docid");
        String version = docUrlMap.get("version");
        try {
            P8Connection p8Connection = P8Util.getConnection(request, repositoryId);
            // Decoding happens inside the try so a bad encoding is reported through the mediator.
            vsId = (vsId != null) ? URLDecoder.decode(vsId, "UTF-8") : null;
            docId = (docId != null) ? URLDecoder.decode(docId, "UTF-8") : null;      
            if (p8Connection != null) {
                P8DocID p8DocID = new P8DocID(docId);
                Document document = P8Util.getDocument(request, p8Connection, p8DocID, vsId, version, null, null);
                if (document != null) {
                    
                    // check for annotation editing access
                    checkAnnotationEditAllowed(document, mediator);
                    
                    // check for checkout privs for versioning 
                    checkCheckoutAvailable(p8Connection, vsId, document, isVirtualViewer, mediator);

                    // These button lists may be replaced by checkAnnotationEditAllowed above,
                    // which runs after the federated settings and so overrides them when write
                    // access is missing.
                    ObjectStore os = document.getObjectStore();
                    String mimeType = document.get_MimeType();
                    // only TIFF and PDF are supported for role-based redaction
                    if ("image/tiff".equals(mimeType) || "application/pdf".equals(mimeType)) {

                        // Any exception here skips the remaining steps and is reported as an
                        // error.
                        mediator.setEditRedactionReasons(getRedactionReasonConfigList(request, p8Connection, os));

                    } else {
                        Logger.logDebug(this, methodName, request, "Document mimetype " + mimeType + " is not recognized as supported for role-based redaction.");
                    }

                    // get a list of content elements indexes that correspond to the text documents
                    List<Integer> contentElementList = getContentElementList(document, p8Connection);
                    // An empty list means the document has at most one content element.
                    mediator.setContentElementList(contentElementList);
                    
                    // create map of the annotation users and their display names
                    Map<String, String> userMap = getUserMap(request, document, p8Connection);

                    // pass the user cache to the mediator
                    mediator.setUserDisplayNameMap(userMap);

                    // remember this document as the last one opened in the session
                    P8ContentUtil.saveAsLastDocument(request.getSession(), document, p8DocID.getObjectID(), vsId, version);
                }
                
                // add content element name if possible
                try {
                    // Only the first content element's retrieval name is used; any exception,
                    // including an empty element list, is swallowed and the part file name stays
                    // unset.
                    ContentElementList cel = document.get_ContentElements();
                    ContentTransfer contentTransfer = (ContentTransfer) cel.get(0);
                    String partFileName = contentTransfer.get_RetrievalName();
    
                    mediator.setPartFileName(partFileName);
                }
                catch (Exception ex) {
                    // ignore since it is not critical to have partFileName set
                }
            }
        }
        catch (Exception e) {
            logFDC(request, response, null, methodName);
            Logger.logError(this, methodName, request, e);
            boolean objectNotFound = false;
            if (e instanceof EngineRuntimeException) {
                // Only E_OBJECT_NOT_FOUND maps to the not-found message; every other failure
                // carries the exception text.
                objectNotFound = ((EngineRuntimeException) e).getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND;
            }
            if (objectNotFound) {
                mediator.addError("items.notfound");
            }
            else {
                mediator.addError("error.exception.general", e.getMessage());
            }
            setRequestHasErrors(request, true);
        }
        finally {
            // use base class methods to format the result
            writeJSONMediator(request, response);
        }

        Logger.logExit(this, methodName, request);
    }

    /**
     * Gets a list of redaction reason config objects for use in the ViewONE redaction client
     * 
     * @param request
     * @param p8Connection
     * @param objectStore
     * @return
     * @throws ConfigurationException
     * @throws MissingValueException
     */
    private List<RedactionReasonConfig> getRedactionReasonConfigList(HttpServletRequest request,
            P8Connection p8Connection, ObjectStore objectStore) throws ConfigurationException, MissingValueException {
        // Never returns null: the list is empty when redaction is disabled or the engine call
        // fails, and engine failures are logged only with debug logging on. Configuration
        // exceptions propagate to the caller.
        List<RedactionReasonConfig> redactionReasonConfigList = new ArrayList<RedactionReasonConfig>();
        try {
        	// Getting all the edit redaction reasons
            if (p8Connection.isRedactionEnabled()) {
                String appName = request.getParameter("application");
                P8RedactionSecurityService p8RedactionSecurityService = new P8RedactionSecurityService(request,
                        p8Connection, objectStore, P8SecurityService.POLICY_CLASS_TYPE);
                Set<String> redactionReasons = p8RedactionSecurityService.getEditRedactionReasons();
                for (String redactionReasonId : redactionReasons) {
                    RedactionReasonConfig redactionReasonConfig = Config.getRedactionReasonConfig(appName,
                            redactionReasonId);
                    // Reason ids with no configuration for this application are dropped without
                    // notice.
                    if (redactionReasonConfig != null) {
                        redactionReasonConfigList.add(redactionReasonConfig);
                    }
                }
            }
        }
        catch (EngineRuntimeException ere) {
            if (Logger.isDebugLogged()) {
                Logger.logError(this, "getRedactionReasonConfigList", request, ere);
            }
        }
        return redactionReasonConfigList;
    }

    /**
     * Remove annotation editing buttons if client is not allowed to edit
     * 
     * @param document
     * @param mediator
     */
    private void checkAnnotationEditAllowed(Document document, ViewoneBootstrapMediator mediator) {
        // Replaces any hide-button list set before this call.
        Integer accessAllowed = document.getAccessAllowed();
        if ((accessAllowed.intValue() & ACCESS_LEVEL_WRITE_ANNOTATION) != ACCESS_LEVEL_WRITE_ANNOTATION) {
            // if the required access bits are missing then disable annotation editing buttons
            mediator.setAnnotationHideButtons("angle, highlightpoly, openpoly, poly, ruler, hyperlink, line, rectangle, oval, arrow, openpoly, text, solidText, stamp, freehand, square, circle, highlight, note");
        }
    }

    /**
     * Check for checkout privileges in order to enable/disable the save and
     * save new version buttons in the ViewOne client interface
     */
    private void checkCheckoutAvailable(P8Connection p8Connection, String vsId, Document document,
            boolean isVirtualViewer, ViewoneBootstrapMediator mediator) {

        // Only applies to the virtual viewer and the current version
        if (isVirtualViewer && document.isCurrent()) {
            // Neither versioning flag is touched unless this is the virtual viewer showing the
            // current version.
            Properties properties = document.getProperties();
            Integer accessAllowed = document.getAccessAllowed();

            Property iveProperty = properties.get("IsVersioningEnabled");
            // A missing IsVersioningEnabled property counts as false.
            Boolean isVersioningEnabled = (iveProperty != null) ? iveProperty.getBooleanValue() : false;
            VersionStatus vs = document.get_VersionStatus();

            if (isVersioningEnabled && !vs.equals(VersionStatus.SUPERSEDED)) {
                // Either bit is enough, e.g. access 0x44, 0x04 or 0x40 passes and 0x03 does not.
                if (((accessAllowed.intValue() & 4) > 0)
                        || ((accessAllowed.intValue() & 0x40) > 0)) {

                    IndependentObject reservation = document.get_Reservation();
                    if (reservation != null) {
                        // The two properties are fetched only when one is absent, avoiding an
                        // extra round trip.
                        if (!reservation.getProperties().isPropertyPresent("Creator")
                                || !reservation.getProperties().isPropertyPresent("ReservationType")) {
                            reservation.fetchProperties(new String[] { "Creator", "ReservationType" });
                        }
                        
                        int reservationType = reservation.getProperties().getInteger32Value("ReservationType"); 
                        
                        String checkedOutBy = ((Containable) reservation).get_Creator();
                        String loggedinUser = p8Connection.getUserId();

                        // a reservation of type 32 must belong to the current user
                        if (reservationType != 32 ||
                                checkedOutBy != null && checkedOutBy.equals(loggedinUser)) {
                            mediator.setVersionCheckoutAvailable(true);
                        }
                    }
                    else {
                        // not checked out, can be checked out
                        mediator.setVersionCheckoutAvailable(true);
                    }
                }
            }
            // Set whenever this block runs, even when checkout was refused.
            mediator.setVersioningAvailable(isVersioningEnabled);
        }
    }

    /**
     * Generate a list of indexes for the content elements to use
     * 
     * @param document
     * @return
     */
    private List<Integer> getContentElementList(Document document, P8Connection p8Connection) {
        // Empty when the document has zero or one content elements; otherwise holds the indexes of
        // ContentTransfer elements only, e.g. [transfer, other, transfer] gives [0, 2].
        List<Integer> contentElementList = new ArrayList<Integer>();
        StringList list = document.get_ContentElementsPresent();

        // if there is only one element, then no need to manually select the
        // contents
        if (list.size() > 1) {
            ContentElementList p8ContentElementList = document.get_ContentElements();
            for (int idx = 0; idx < p8ContentElementList.size(); idx++) {
                if (p8ContentElementList.get(idx) instanceof ContentTransfer) {
                    contentElementList.add(idx);
                }
            }
        }

        return contentElementList;
    }

    /**
     * Generate a map of user repository identifier to user display name
     * 
     * @param document
     * @return
     * @throws Exception
     */
    private Map<String, String> getUserMap(HttpServletRequest request, Document document, P8Connection p8Connection)
            throws Exception {
        // Keys are creator ids as returned by get_Creator, values are display names; repeated
        // creators overwrite with the same name.
        Map<String, String> userMap = new HashMap<String, String>();
        AnnotationSet annotations = document.get_Annotations();
        if (!annotations.isEmpty()) {
            // put all annotations in a batch to fetch the Creator
            // property. If there are any exceptions fetching the
            // property, log the first one found.
            PropertyFilter annotationFilter = new PropertyFilter();
            // Depth 0 and only Creator, so the batch loads no other annotation data.
            annotationFilter.addIncludeProperty(0, null, null, "Creator", null);
            RetrievingBatch batch = RetrievingBatch.createRetrievingBatchInstance(p8Connection.getDomain());
            // Annotations are kept in a list so the second pass can revisit them after the batch.
            List<Annotation> alist = new ArrayList<Annotation>();
            Iterator i = annotations.iterator();
            while (i.hasNext()) {
                Annotation annotation = (Annotation) i.next();
                alist.add(annotation);
                batch.add(annotation, annotationFilter);
            }

            // One round trip for all annotations instead of one per annotation.
            batch.retrieveBatch();

            // check for failure in retrieving Creator
            if (batch.hasExceptions()) {
                // log the first error we find.
                EngineRuntimeException exc = null;
                // Stops at the first handle carrying an exception; later failures are not logged.
                for (Annotation annotation : alist) {
                    List handles = batch.getBatchItemHandles(annotation);
                    BatchItemHandle handle = null;
                    if (handles.size() > 0) {
                        handle = (BatchItemHandle) handles.get(0);
                        exc = handle.getException();
                        if (exc != null) {
                            Logger.logDebug(this, "executeBaseAction", request, exc.getMessage());
                            break;
                        }
                    }
                }
            }

            // Now run through the actual annotations and look up the
            // creators so we can get the display names.
            for (Annotation annotation : alist) {
                String creator = annotation.get_Creator(); // this may throw if
                                                           // annotation's
                                                           // property fetch threw
                                                           // exception above
                // for this iteration of annotation.
                User user = null;
                try {
                    // A creator that cannot be retrieved is left out of the map rather than
                    // failing the request.
                    user = p8Connection.retrieveUser(creator);
                }
                catch (Exception ex) {
                    // user is no longer valid, ignore its display name
                    Logger.logDebug(this, "executeBaseAction", request, "failed to load annotation creator: "
                            + ex.getMessage());
                }
                if (user != null) {
                    userMap.put(creator, user.get_DisplayName());
                }
            }
        }

        // even if there are no annotations, the current user could add a new
        // one, so lets put the user's info in the cache too
        userMap.put(p8Connection.getUserId(), p8Connection.getUserDisplayName());

        return userMap;
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        return new ViewoneBootstrapMediator(request, getResources(request), request.getLocale());
    }

    /**
     * Validate the request.
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        // Only presence is checked; an empty docUrl still passes.
        return (request.getParameter("docUrl") != null);
    }

    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
        // Logged at debug level only.
        Logger.logDebug(this, methodName, request, "docUrl = " + request.getParameter("docUrl"));
        Logger.logDebug(this, methodName, request, "desktop = " + request.getParameter("desktop"));
    }
}
