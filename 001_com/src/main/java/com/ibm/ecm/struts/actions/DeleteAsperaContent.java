/*
 * Deletes Aspera download content for the destinationRoot parameter. It closes any stream still
 * registered for that root in AsperaThread's shared stream map, then has AsperaUtil delete the
 * content. The root is removed from the shared download file map only when the delete returns 200.
 * Errors are logged, and the mediator is written in every case.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.aspera.AsperaThread;
import com.ibm.ecm.aspera.AsperaUtil;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteAsperaContent extends BaseAction{

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		return new BaseMediator(request, getResources(request), request.getLocale());
	}

	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		getMediator(request);
		String strMethodName = "execute";
		Logger.logEntry(this, strMethodName, request);
		try
	    {
			Map<String,String> downloadFileMap = AsperaThread.downloadFileMap;
			String destinationRoot = request.getParameter("destinationRoot");
			
			// Only the stream is closed here; its entry stays in downloadStreamMap.
			if( null != AsperaThread.downloadStreamMap.get(destinationRoot))
			{
				AsperaThread.downloadStreamMap.get(destinationRoot).close();
			}
			int responseCode = AsperaUtil.DeleteAsperaContent(request, destinationRoot);
			Logger.logDebug(this, strMethodName, request, "responseCode:"+responseCode);
			// With any other code the entry stays in downloadFileMap.
			if( 200 == responseCode)
			{
				downloadFileMap.remove(destinationRoot);
			}
	    }catch (Exception ex){
	    	Logger.logError(this, strMethodName, request, ex);
	    }finally{
	    	 writeJSONMediator(request, response);
	    }
		
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		
	}

}
