/*
 * Checks Aspera settings. It has AsperaUtil verify the server at the given URL with the supplied
 * user name and password. Only when that returns 200 does it check that the location path exists
 * and is readable. The final code goes into a JSON response under responseCode and is handed to
 * the mediator, which the finally block writes back even after an exception.
 */
package com.ibm.ecm.struts.actions;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.aspera.AsperaUtil;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.mediator.AsperaVerifyMediator;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;

import java.io.File;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsperaVerifyAction extends BaseAction {

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		BaseMediator baseMediator = new AsperaVerifyMediator(request, getResources(request), request.getLocale());
		return baseMediator;
	}

	@Override
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		AsperaVerifyMediator asperaVerifyMediator = (AsperaVerifyMediator)getMediator(request);
		String strMethodName = "execute";
		Logger.logEntry(this, strMethodName, request);
		
		JSONResponse jsonResponse = new JSONResponse();
	    InputStream is = null;

	    try
	    {
	    	String URL = request.getParameter("URL");
	    	String userName = request.getParameter("username");
	    	String password = request.getParameter("password");
	    	String filePath = request.getParameter("location");

			Logger.logDebug(this, strMethodName, request, "server URL: " + URL);
			Logger.logDebug(this, strMethodName, request, "user name: " + userName);
			Logger.logDebug(this, strMethodName, request, "file path: " + filePath);

			// Stays 0 when no URL is sent, so neither check runs and the client gets responseCode
			// 0.
			int responseCode = 0;
			if (URL != null && !URL.equals("")) {
				responseCode = AsperaUtil.VerifyAsperaServer(request, URL, userName, password);
			}
			if (responseCode == 200) {
				// The location result replaces the 200, so a missing path makes the final code 2
				// and an unreadable one makes it 1.
				responseCode = ValidateAsperaFileLocation(filePath, request);
			}
			jsonResponse.put("responseCode", responseCode);
			
			asperaVerifyMediator.setAsperaSettingsVerifyCode(jsonResponse);
	    }
	    catch (Exception ex)
	    {
	      // After an exception the verify code is not set on the mediator, but the finally block
	      // still writes the mediator.
	      Logger.logError(this, strMethodName, request, ex);
	    } finally {
	      writeJSONMediator(request, response);
	    }
	}

	@SuppressSecurityTrace
	private int ValidateAsperaFileLocation(String filePath, HttpServletRequest request) {
		String strMethodName = "ValidateAsperaFileLocation";
		int isValid = 200;
		
		if (filePath !=null ) {
			File fileLocation = new File(filePath);
			if (!fileLocation.exists()) {
				// file doesn't exist
				isValid = 2;
				Logger.logDebug(this, strMethodName, request, filePath + "is not exists.");
			} else {
				if (!fileLocation.canRead()) {
					// file exists, but can't read it
					isValid = 1;
					Logger.logDebug(this, strMethodName, request, filePath + "is not able to read.");	
				} else {
					isValid = 200;
				}
			}
		} else {
			isValid = 2;
			Logger.logDebug(this, strMethodName, request, "filePath is null.");
		}
		return isValid;
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
	}

	

}
