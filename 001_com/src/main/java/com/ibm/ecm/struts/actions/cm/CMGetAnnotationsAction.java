/*
 * Answers a request for the annotations of one Content Manager item, named by the docid parameter,
 * and writes them in one of three shapes chosen by alt_output. The shapes are JSON built by the
 * annotations mediator (the default, also used when the parameter is absent), a V1 object from the
 * same mediator, or the raw bytes of the annotation part. validateRequest rejects requests without
 * repositoryId or docid, and createMediator builds the mediator and stores it in the request.
 * executeAction then retrieves the item with its parts list and part attributes, and fills the
 * mediator with the first annotation part, the requested position and the part type's versioning
 * policy, all while holding the datastore object's monitor.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMAnnotationsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMGetAnnotationsAction extends CMBaseAction{

    private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp Example Corp DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) Example Corp DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) Example Corp DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright Example Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp";

    protected static final int INTERNAL_BUFFER_SIZE = 4096;

    /**
     * Holds the datastore's monitor for the whole request, so position lookup, item retrieval and
     * output do not interleave with other code that synchronizes on the same datastore object.
     * Exceptions inside the retrieval block are logged and added to the mediator instead of
     * propagating.
     */
    public void executeAction(HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        CMAnnotationsMediator annotationsMediator        = (CMAnnotationsMediator) getMediator(request);
        DKDatastoreICM dsICM = getDataStore(request);

        synchronized(dsICM){

            // The position stays 1400 when annotation_position is absent or not a valid integer,
            // because a parse failure leaves this value untouched.
            int annotationPosition = 1400;      // default
            String annotationPositionString =  request.getParameter("annotation_position");
            if (annotationPositionString != null)
            {
                Logger.logDebug(this, methodName, request, "annotation_position = " + annotationPositionString);
                try
                {
                    annotationPosition = Integer.parseInt(annotationPositionString);

                    String apiVersion = dsICM.getAPIVersion();
                    Logger.logDebug(this, methodName, request, "CM API Version: " + apiVersion);

                    // these API versions only take the low 24 bits of the position
                    if (apiVersion.startsWith("8.3") && apiVersion.compareTo("8.3.0.950") < 0)
                    {
                        annotationPosition = annotationPosition & 0x00ffffff;
                    }
                    else if (apiVersion.startsWith("8.4.0"))
                    {
                        // Every 8.4.0 API version is masked, whatever its fix level.
                        annotationPosition = annotationPosition & 0x00ffffff;
                    }
                    else if (apiVersion.startsWith("8.4.1") && apiVersion.compareTo("8.4.1.100") < 0)
                    {
                        annotationPosition = annotationPosition & 0x00ffffff;
                    }
                }
                catch (NumberFormatException e)
                {
                    // A non-numeric position sets status 400 but does not stop the method:
                    // retrieval and output below still run with the default position.
                    logFDC(request, response, null, methodName);
                    Logger.logError(this, methodName, request, e);
                    if (annotationsMediator != null)
                        annotationsMediator.addError("error.exception.general", e.getMessage());
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                }
            }

            //get the docid
            String pid = request.getParameter("docid");
            CMItem item;
            try
            {

                CMConnection connection = getConnection(request);
                //set the retrieve options
                DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
                dkRetrieveOptions.partsList(true);
                dkRetrieveOptions.partsAttributes(true);
                item = connection.retrieveItem(pid, request, dkRetrieveOptions);
                // Index 0 selects the first annotation part; it is read only when the item reports
                // at least one annotation.
                int partNum = 0;	//get first  annotation part
                int annotationCount = item.getAnnotationCount();
                Logger.logInfo(this,methodName, request, "Number of annotations ="+ annotationCount + ";  requested part number="+ partNum);

                String altOutput = request.getParameter("alt_output");
                // A missing alt_output falls into this JSON branch, so the later branches only see
                // non-null values, and any value other than JSON, V1 or STREAM writes no body.
                if (altOutput == null || altOutput.equalsIgnoreCase("JSON")){
                    response.setContentType("text/json");
                    annotationsMediator.setEncodeMessageArgs(false);
                    OutputStream os = response.getOutputStream();
                    if (annotationCount > (partNum)){
                        CMObject annotation = item.getAnnotation(partNum);
                        annotationsMediator.setAnnotation(annotation);
                    }
                    annotationsMediator.setAnnotationPosition(annotationPosition);
                    CMEntity entity = connection.getEntity(item.getEntityName());
                    short versionPolicy = entity.getPartTypeVersionPolicy("ICMANNOTATION");
                    annotationsMediator.setVersioningPolicy ( versionPolicy );

                    // The JSON is encoded as UTF-8 and the stream is then closed, ending the
                    // response body.
                    os.write(annotationsMediator.toJSONString().getBytes("UTF8"));
                    os.close();

                } else if ((altOutput != null) && (altOutput.equalsIgnoreCase("V1"))) {
                    Logger.logInfo(this,methodName, request, "convert to v1");
                    response.setContentType("text/plain");

                    OutputStream os = response.getOutputStream();
                    if (annotationCount > (partNum)){
                        CMObject annotation = item.getAnnotation(partNum);
                        annotationsMediator.setAnnotation(annotation);
                    }
                    // Without an annotation part the V1 branch sets the content type but writes no
                    // body; with one, the base content part and its mime type are handed to the
                    // mediator before the V1 object is produced.
                    if (annotationsMediator.getAnnotation() != null){
                        CMObject document = item.getContent(item.getBaseContentPartNumber());
                        annotationsMediator.setDocument(document);
                        annotationsMediator.setDocMimetype(document.getMimeType());
                        annotationsMediator.setAnnotationPosition(annotationPosition);
                        CMEntity entity = connection.getEntity(item.getEntityName());
                        short versionPolicy = entity.getPartTypeVersionPolicy("ICMANNOTATION");
                        annotationsMediator.setVersioningPolicy ( versionPolicy );
                        os.write(annotationsMediator.toViewOneObject());
                        os.close();
                    }

                }  else if (altOutput.equalsIgnoreCase("STREAM")){

                    // STREAM sends the first annotation part's bytes unchanged, with the part's
                    // own mime type and exact length; when there is no part, or the part is null,
                    // the response declares length 0 and carries no body.
                    if (annotationCount > (partNum)){
                        CMObject annotation = item.getAnnotation(partNum);
                        if (annotation != null){
                            byte[] arrayData = annotation.getByteArrayData();
                            int size = arrayData.length;
                            response.setContentLength(size);
                            response.setContentType(annotation.getMimeType());
                            Util.checkDisableMimeTypeSniffing(request, response, annotation.getMimeType(), size);

                            OutputStream os = response.getOutputStream();
                            os.write(arrayData);
                            os.close();
                        } else {
                            response.setContentLength(0);
                        }
                    } else {
                        response.setContentLength(0);
                    }

                }

            }
            catch (Exception e)
            {
                // Failures during retrieval or output are logged together with the request
                // parameters and recorded on the mediator as a general error.
                logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, e);
                if (annotationsMediator != null){
                    annotationsMediator.addError("error.exception.general", e.getMessage());
                }
            }

        }
        Logger.logExit(this, methodName, request);
    }

    /**
     * Both repositoryId and docid must be present and not blank; each missing one adds its own
     * error and flags the request, and the result also reflects any error flag already set on it.
     * transform is only logged.
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        final String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);

        BaseMediator baseMediator  = getMediator(request);
        String serverName   = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
        String pid = request.getParameter("docid");
        Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + pid);
        String transform = request.getParameter("transform");
        Logger.logDebug(this, methodName, request, "Request Parameter: transform = " + transform);

        if(serverName == null || serverName.trim().length() < 1){
            baseMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }
        if(pid == null || pid.trim().length() < 1){
            baseMediator.addError("error.parm.null", "docid");
            setRequestHasErrors(request, true);
        }

        Logger.logExit(this, methodName, request);
        return !getRequestHasErrors(request);
    }
    /**
     * Builds a new annotations mediator from the request's resources and locale and stores it
     * under the "mediator" request attribute before returning it.
     */
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        BaseMediator baseMediator = new CMAnnotationsMediator(request, getResources(request),
                request.getLocale());

        request.setAttribute("mediator", baseMediator);
        return baseMediator;
    }

    /**
     * Logs repositoryId, docid and transform at info level so the failure log carries the request
     * parameters; executeAction calls this just before logging the exception.
     */
    protected void logFDC(HttpServletRequest request,
            HttpServletResponse response,
            Object     param,
            String     methodName)
    {
        String serverName   = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
        String pid = request.getParameter("docid");
        Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + pid);
        String transform = request.getParameter("transform");
        Logger.logInfo(this, methodName, request, "Request Parameter: transform = " + transform);
    }


}
