/*
 * Keeps one cancel flag per HTTP request. The first call to get stores the listener as a request
 * attribute, and later calls for that request return the same object, so callers of cancel and
 * callers of isCancelled share one flag. A null request gives a new listener on each call that is
 * not stored anywhere.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.serviceability.Logger;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

public class BaseCancelListener implements CancelListener , Serializable{

	private static final long serialVersionUID = 5623430915488544298L;
	private boolean isCancelled = false;
	private Logger.LoggingContext loggingContext;
	private String seqId = "";
	
	private static final String BASE_CANCEL_LISTENER = "baseCancelListener";
	private BaseCancelListener(){ }
	
	private BaseCancelListener(HttpServletRequest httpRequest)
	{
		// The request's logging context is captured here so the message that cancel logs later can
		// be linked to this request.
		loggingContext = Logger.getLoggingContext(httpRequest);
	}
	
	public static BaseCancelListener get(HttpServletRequest httpRequest)
	{
		BaseCancelListener cancelListener = (BaseCancelListener)(httpRequest == null ? null : httpRequest.getAttribute(BASE_CANCEL_LISTENER));
		
		if(cancelListener == null){
			cancelListener =  new BaseCancelListener(httpRequest);
			if(httpRequest != null)
			{
				httpRequest.setAttribute(BASE_CANCEL_LISTENER, cancelListener);
			}
		}
		
		return cancelListener;
	}

	@Override
	public void cancel() {
		Logger.logInfo(this, "cancel", this.loggingContext, "Cancel notification received.");
		isCancelled = true;
	}

	/**
	 * @return true if a cancel notification was received,
	 * 		   False otherwise.
	 */
	public boolean isCancelled() {
		return isCancelled;
	}
	
}
