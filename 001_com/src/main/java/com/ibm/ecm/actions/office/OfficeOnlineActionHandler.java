/*
 * Routes each Office Online request to a new action object chosen from the path info and the
 * X-WOPI-Override header, then runs it. Paths ending in contents map to get or put, download to a
 * download action, and other /files paths to file info or a lock, unlock or rename operation;
 * anything unmatched yields no action and only a debug log.
 */
package com.ibm.ecm.actions.office;

import com.ibm.ecm.serviceability.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Office online action handler
 *
 */
public class OfficeOnlineActionHandler {
	/**
	 * Invoke office online action
	 * @param request
	 * @param response
	 */
	public static void invokeAction(HttpServletRequest request, HttpServletResponse response) {
        // create office online action instance
		OfficeOnlineAction ooa = createOfficeOnlineAction(request, response);
		// A null action means the request matched no route, and no response status is set here in
		// that case.
		if (ooa != null) {
			// invoke office online action
			try {
				// execute handles its own errors, so this catch sees only what escapes it.
				ooa.execute(request, response);
			} catch (Exception e) {
				Logger.logError(OfficeOnlineActionHandler.class, "invokeAction", request, "Failed to invoke office online action.", e);
			}
		} else {
			Logger.logDebug(OfficeOnlineActionHandler.class, "invokeAction", request, "Cannot find office online action.");
		}

		Logger.logExit(OfficeOnlineActionHandler.class, "invokeAction", request);
	}

	/**
	 * Create office online action instance
	 */
	private static OfficeOnlineAction createOfficeOnlineAction(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "createOfficeOnlineAction";
		OfficeOnlineAction ooa = null;

		String wopiOverride = request.getHeader("X-WOPI-Override");
		String path = request.getPathInfo();
		// Example: /files/abc/contents with X-WOPI-Override PUT yields a put action, and without
		// that header a get action.
		if (path != null && path.startsWith("/files")) {
			if(path.endsWith("contents")){
				if(wopiOverride != null && wopiOverride.equalsIgnoreCase("PUT")){
					ooa = new OfficeOnlinePutFile();
				}else {
					ooa = new OfficeOnlineGetFile();
				}
				Logger.logDebug(OfficeOnlineActionHandler.class, methodName, request, "Content Put and Get");
			}else if(path.endsWith("download")){
				ooa = new OfficeOnlineDownload();
				Logger.logDebug(OfficeOnlineActionHandler.class, methodName, request, "Content download");
			}
			else {

				// With no override header the request is a file info query; LOCK with a non-empty
				// X-WOPI-OldLock becomes unlock-and-relock, and an unknown override value leaves
				// the action null.
				if(wopiOverride == null){
					ooa = new OfficeOnlineCheckFileInfo();
				}else if(wopiOverride.equalsIgnoreCase("LOCK")){
					String wopiOldLock = request.getHeader("X-WOPI-OldLock");
					if ((wopiOldLock != null) && !wopiOldLock.isEmpty()) {
						ooa = new OfficeOnlineUnlockAndRelock();
					} else {
						ooa = new OfficeOnlineLock();
					}
				}
				else if(wopiOverride.equalsIgnoreCase("REFRESH_LOCK")){
					ooa = new OfficeOnlineRefreshLock();
				}else if(wopiOverride.equalsIgnoreCase("UNLOCK")){
					ooa = new OfficeOnlineUnlock();
				}else if(wopiOverride.equalsIgnoreCase("RENAME_FILE")){
					ooa = new OfficeOnlineRenameFile();
				}
				Logger.logDebug(OfficeOnlineActionHandler.class, methodName, request, (wopiOverride == null) ? "FILE_INFO" : wopiOverride);
			}
		}

		return ooa;
	}
}
