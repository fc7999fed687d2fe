package com.ibm.ecm.struts.actions.admin;

import com.ibm.ecm.crypto.KeyRotation;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Rotate the master encryption key. Role Admin has permissions on this API.
 *
 */
public class RotateMasterKeyAction extends AdminBaseAction {
	/**
	 * Rotate the master encryption key.
	 *
	 * <br>
	 *
	 * <pre>
	 * Parameters:
	 *      forceRotate = rotate the master key even if current master key is valid (default false)
	 * </pre>
	 *
	 * @param request  The HttpServletRequest created by the servlet container
	 * @param response The HttpServletResponse object created by the servlet
	 *                 container
	 */
	@Override
	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) {
		final String methodName = "executeBaseAction";
		Logger.logEntry(this, methodName, request);

		BaseMediator mediator = getMediator(request);

		// default rotation is to rotate the master key only if it is invalid
		boolean forceRotate = Boolean.parseBoolean(request.getParameter("forceRotate")); //$NON-NLS-1$
		try {
			boolean rotated = rotateMasterKey(forceRotate);
			if (rotated) {
				mediator.addMessage("admin.masterKeyRotated"); //$NON-NLS-1$
			} else {
				mediator.addMessage("admin.masterKeyNotRotated"); //$NON-NLS-1$
			}
		} catch (Exception e) {
			// log exception and continue to sendJsonResponse which includes the error state
			Logger.logError(this, methodName, request, "failed to rotate the master key", e); //$NON-NLS-1$
			mediator.addError("admin.exception.masterKeyRotationFailed"); //$NON-NLS-1$
		}

		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}

	private boolean rotateMasterKey(boolean forceRotate) {
		KeyRotation keyRotation = KeyRotation.instance();
		if (forceRotate) {
			// rotate master key
			keyRotation.rotateMasterKey();
			return true;
		} else {
			// rotate if the master key is invalid
			return keyRotation.rotateMasterKeyIfInvalid();
		}
	}
}
