package com.ibm.ecm.struts.actions;

import com.ibm.ecm.beans.CancelNotifierSessionBean;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.CancelRequestMediator;
import com.ibm.ecm.serviceability.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a cancel signal to the requests registered under a sequence id
 */
public class CancelAction extends BaseAction
{
    /**
     * executeBaseAction casts getMediator's result to CancelRequestMediator, so this must return
     * that type.
     */
    protected BaseMediator createMediator( HttpServletRequest request )
    {
        return new CancelRequestMediator(request, getResources(request), request.getLocale());
    }
    
    /*
     * This request should not require auth
     */
    protected boolean validateRequest(HttpServletRequest request,
            HttpServletResponse response) {
        // no authentication required
        return true;
    }
    
    /**
     * Logs only the sequence id instead of the full FDC
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
        String seqId = request.getParameter("seqId");
        Logger.logInfo(this, methodName, request, "seqId = " + seqId);
    }
    
    protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response)
    	throws Exception
    {
    	// Without seqId only an error is reported. Otherwise the reply carries the seqId and the
    	// number of signals that sendCancel reports.
    	String seqId = request.getParameter("seqId");
        CancelRequestMediator mediator = (CancelRequestMediator) getMediator(request);
    	if(seqId != null) {
    	    CancelNotifierSessionBean cnsb = CancelNotifierSessionBean.get(request);
    		int signalsSent = cnsb.sendCancel(seqId);
    		mediator.setSeqId(seqId);
    		mediator.setCount(signalsSent);
    	} else {
    		mediator.addError("error.exception.general", "seqId not specified");
    	}
    	
        // paint the response
        writeJSONMediator(request, response);
    }
    
    
}
