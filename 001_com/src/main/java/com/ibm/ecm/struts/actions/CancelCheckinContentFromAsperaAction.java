/*
 * Ends an Aspera check-in's input by closing the GrowingFileInputstream that
 * CheckinContentFromAsperaAction registered under the request's destination root, then drops that
 * map entry. The map is the static synchronized one that the check-in action fills before its
 * upload and empties in its own finally block. Any failure is only logged, and the JSON response
 * is always written.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.aspera.GrowingFileInputstream;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CancelCheckinContentFromAsperaAction extends BaseAction
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#createMediator()
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		return new BaseMediator(request, getResources(request), request.getLocale());
	}

	@Override
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		getMediator(request);
		final String methodName = "execute";
		Logger.logEntry(this, methodName, request);
		
		new JSONResponse();
		InputStream is = null;
		try
		{
			Map<String, GrowingFileInputstream> growingFileInputstreamMap = CheckinContentFromAsperaAction.growingFileInputstreamMap;
			String destinationRoot = request.getParameter("destinationRoot");
			
			// With no destinationRoot parameter there is nothing to look up, so the request just
			// returns an empty response.
			if (growingFileInputstreamMap != null && destinationRoot != null)
			{
				is = growingFileInputstreamMap.get(destinationRoot);
				if (is!= null)
				{
					Logger.logInfo(this, methodName, request, "Close the Aspera input stream due to the transfer task is cancelled");
					is.close();
				}
				// The entry is removed even when it held no stream, and removing a missing key
				// changes nothing.
				growingFileInputstreamMap.remove(destinationRoot);
			}
		}
		catch (Exception ex)
		{
			Logger.logError(this, methodName, request, ex);
		}
		finally
		{
			// Runs even after a logged exception, so the client always gets a reply.
			writeJSONMediator(request, response);			
		}
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
	{
	}
}
