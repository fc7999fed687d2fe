package com.ibm.casemgmt.intgimpl.deploy.handlers.pe;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.xmlns.prod.ecm.acm.sdf.ContentType;

import filenet.vw.api.VWException;
import filenet.vw.api.VWWorkflowCollectionDefinition;

import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Base class for handlers that work with the
 * XPDL content referenced within a solution file.
 * 
 */
public abstract class XPDLHandler extends PEDeploymentHandler
{
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
    private final ContentType contentType;
    /**
     * Holds a stream opened by preProcessSDF until loadXPDLStream hands it out once. It is null at
     * all other times.
     */
    private InputStream cachedXPDLStream;
    /**
     * Version series ID of the XPDL document. It stays null until getContentId resolves it from
     * contentType.
     */
    private String vsId;
    /**
     * Id of the fetched document itself, which is distinct from the version series ID held in
     * vsId.
     */
    private String docId;
    private Document xpdlDoc;


    /**
     * Utility constructor for subclasses to use to set
     * themselves up
     * 
     * @param inHandlerCtx context to use for deploying
     * @param inContentType content reference of the XPDL document
     */
    protected XPDLHandler( DeploymentHandlerContext inHandlerCtx, ContentType inContentType ) {
        super(inHandlerCtx);
        contentType = inContentType;
    }

    /**
     * Method for pre-processing an SDF for outstanding XPDL content checks.
     * If a version series ID for the XPDL content is set, this method
     * verifies that a resulting stream can be produced and caches it.
     */
    public final void preProcessSDF() {
        // Resolves the ID through hasContent, which calls getContentId, before checking it.
        if ( !hasContent() ) {
            DepLog.detail( logger, handlerCtx, "A0220I.NO_XPDL_SPECIFIED" );
        } else {
            DepLog.detail( logger, handlerCtx, "A0117I.DEPLOY_CHK_XPDL", vsId.toString()  );
            // Opening the stream here surfaces empty or missing XPDL before deployment starts. The
            // stream is kept for the next loadXPDLStream call.
            cachedXPDLStream = preLoadXPDLStream();
        }
    }


    /**
     * Returns whether a version series ID for the XPDL content is set
     * 
     * @return true if the version series ID is non-empty
     */
    protected final boolean hasContent() {
        // An empty string counts as no content, the same as null.
        String id = getContentId();
        return (id != null) && (id.length() > 0);
    }

    protected final String getContentId() {
        // Resolved only once. When contentType is null, vsId stays null and each call checks
        // again.
        if ( vsId == null ) {
            if ( contentType != null ) {  
                String contId = contentType.getContentId();  
                vsId = validateGUID(contId);
            }
        }
        return vsId;
    }
    
    protected final String getDocumentId() {
        // Fetching also caches xpdlDoc, so a later stream load reuses this document instead of
        // fetching it again.
        if (docId == null) {
            fetchXPDLDocument();
        }
        return docId;
    }
    
    /**
     * Returns the ContentType's stream
     * 
     * @return the ContentType's stream
     */
    protected final InputStream loadXPDLStream() {
        InputStream rtnIS;
        // The cached stream is given out only once and the field is cleared. A second call opens a
        // new stream instead of returning one that has already been read.
        if ( cachedXPDLStream != null ) { 
            rtnIS = cachedXPDLStream;
            cachedXPDLStream = null;
        } else if ( hasContent() ) {
            rtnIS = preLoadXPDLStream();
        } else {
            rtnIS = null;
        }
        return rtnIS;
    }


    /**
     * Returns the ContentType's stream
     * 
     * @return the ContentType's stream
     */
    private InputStream preLoadXPDLStream() {
        try {
            if (xpdlDoc == null) {
                fetchXPDLDocument();
                }
    
            // Only the first content element is read; any further elements are ignored.
            ContentElementList docContentList = xpdlDoc.get_ContentElements();
            Iterator iter = docContentList.iterator();
            if ( iter.hasNext() ) {
                Object obj = iter.next();
                if (obj instanceof ContentTransfer) {
                    ContentTransfer ct = (ContentTransfer) obj;
                        InputStream xpdlStream = ct.accessContentStream();
                    return xpdlStream;
                } else {
                    // A first element that is not a ContentTransfer is not continuable and stops
                    // deployment.
                    throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                        "A0063E.INVALID_CONTENT_ELEMENT",
                        vsId, handlerCtx.getSourceObjectStore() );
                }
            } else {
                // A document with no content elements lets deployment go on to the next step.
                throw ContinuableStepException.createContinuableStepException(
                        DeploymentContinuationLevel.NEXT_ANY_STEP, "A0221E.EMPTY_XPDL",
                        vsId, handlerCtx.getSourceObjectStore() );
            }
        }
        catch ( CaseMgmtException acmEx ) {
            // CaseMgmtExceptions pass through unchanged so they keep their own codes. Every other
            // exception becomes A0033E with the version series ID.
            throw acmEx;
        }
        catch (Exception ex) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0033E.XPDL_RETRIEVAL_FAILED",
                    ex, new Object[] { vsId });
            }
        }


    private void fetchXPDLDocument() {
        try {
            // Called for its side effect of filling vsId from contentType before the Id is built.
            getContentId();  
            xpdlDoc = CEObject.fetchVSDocument(handlerCtx.getSourceObjectStore(), new Id(vsId));
            docId = xpdlDoc.get_Id().toString();
        } catch (EngineRuntimeException e) {
            // Only a missing document is continuable; any other engine error stops deployment.
            if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
                throw ContinuableStepException.createContinuableStepException(
                    DeploymentContinuationLevel.NEXT_ANY_STEP, "A0033E.XPDL_RETRIEVAL_FAILED",
                    e, new Object[] { vsId });
            } else {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0033E.XPDL_RETRIEVAL_FAILED",
                    e, new Object[] { vsId });
            }
        }
     }


    /**
     * Reads a workflow collection definition from the given XPDL stream.
     * 
     * @param xpdlStream stream of the XPDL document to read
     * @return the workflow collection definition read from the stream
     */
    protected final VWWorkflowCollectionDefinition readWorkflowCollectionDefinition(
            InputStream xpdlStream ) {
        try {
            VWWorkflowCollectionDefinition workflowDefinitionCollection = VWWorkflowCollectionDefinition
                    .read(xpdlStream);
            // A null definition is reported as a continuable invalid-XPDL error rather than
            // returned to the caller.
            if (workflowDefinitionCollection == null) {
                throw ContinuableStepException.createContinuableStepException(
                    DeploymentContinuationLevel.NEXT_ANY_STEP, "A0171E.INVALID_XPDL_DOC",
                    vsId );
            }
            return workflowDefinitionCollection;
        } catch (VWException vwe) {
            // This error carries the parser's message instead of the version series ID.
            throw ContinuableStepException.createContinuableStepException(
                    DeploymentContinuationLevel.NEXT_ANY_STEP, "A0036E.XPDL_DEPLOYMENT_ERROR",
                    vwe, new Object[] { vwe.getLocalizedMessage() });
        }
    }

}
