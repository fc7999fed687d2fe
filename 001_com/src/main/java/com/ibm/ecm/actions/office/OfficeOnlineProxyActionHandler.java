/*
 * Serves as the Struts entry point for WOPI proxy calls and hands each one to an
 * OfficeOnlineAction chosen by the X-WOPI-CUSTOM-Action header. The base hooks do no work: there
 * is no mediator, no validation and no FDC logging, and executeBaseAction goes straight to the
 * static invokeAction, which can also be called directly.
 */
package com.ibm.ecm.actions.office;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OfficeOnlineProxyActionHandler extends BaseAction {

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// no mediator is required for this action 
		return null;
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, 
                                          HttpServletResponse response) {
                // no need to validate the request for this action
                return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		// nothing specific to log
	}

	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		invokeAction(request, response);
	}

	/**
	 * Failures inside the chosen action are logged, not rethrown, so the caller sees a normal
	 * return. An unknown action only logs at debug level and leaves the response unchanged.
	 */
	public static void invokeAction(HttpServletRequest request, HttpServletResponse response){
		if (Logger.isDebugLogged()) {
			dumpRequest(request);
		}
		OfficeOnlineAction ooa = createOfficeOnlineAction(request, response);
		if (ooa != null) {
			try {
				ooa.execute(request, response);
			} catch (Exception e) {
				Logger.logError(OfficeOnlineProxyActionHandler.class, "invokeAction", request, "Failed to invoke office online action.", e);
			}
		}
		else {
			Logger.logDebug(OfficeOnlineProxyActionHandler.class, "invokeAction", request, "Cannot find office online action.");
		}

		Logger.logExit(OfficeOnlineProxyActionHandler.class, "invokeAction", request);
	}

	private static OfficeOnlineAction createOfficeOnlineAction(HttpServletRequest request, HttpServletResponse response) {
		String methodName = "createOfficeOnlineAction";
		Logger.logEntry(OfficeOnlineProxyActionHandler.class, methodName, request);
		
		OfficeOnlineAction ooa = null;

		String action = request.getHeader("X-WOPI-CUSTOM-Action");
		// A missing header is mapped to "" because switching on a null String throws
		// NullPointerException. "" falls to default, so no action is returned. Matching is
		// case-sensitive, so "lock" does not select the lock action.
		switch (action == null ? "" : action) {
		case "CheckFileInfo":
			ooa = new OfficeOnlineCheckFileInfo();
			break;
		case "GetFile":
			ooa = new OfficeOnlineGetFile();
			break;
		case "PutFile":
			ooa = new OfficeOnlinePutFile();
			break;
		case "Lock":
			ooa = new OfficeOnlineLock();
			break;
		case "Unlock":
			ooa = new OfficeOnlineUnlock();
			break;
		case "RefreshLock":
			ooa = new OfficeOnlineRefreshLock();
			break;
		case "UnlockAndRelock":
			ooa = new OfficeOnlineUnlockAndRelock();
			break;
		case "RenameFile":
			ooa = new OfficeOnlineRenameFile();
			break;
		default:
			break;
		}

		Logger.logExit(OfficeOnlineProxyActionHandler.class, methodName, request);
		return ooa;
	}

	/**
	 * Logs the request URL and, at debug level only, each header.
	 */
	private static void dumpRequest(HttpServletRequest request) {
		String methodName = "dumpRequest";
		// print URL
		Logger.logDebug(OfficeOnlineProxyActionHandler.class, methodName, request, "REQUEST URL: "
						+ request.getRequestURL());
		// print headers
		Enumeration<?> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String key = (String) headerNames.nextElement();
			// The name check is case-insensitive: "x-wopi-lock" is logged, while headers such as
			// Cookie are skipped.
			if (key.toUpperCase().startsWith("X-WOPI")) {
				String value = request.getHeader(key);
				Logger.logDebug(OfficeOnlineProxyActionHandler.class, methodName, request, key + ": " + value);
				
			}
		}
	}

}
