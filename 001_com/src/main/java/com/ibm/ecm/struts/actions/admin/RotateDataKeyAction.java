package com.ibm.ecm.struts.actions.admin;

import com.ibm.ecm.crypto.KeyRotation;
import com.ibm.ecm.event.annotations.DataKeyAnnotation;
import com.ibm.ecm.event.annotations.EventAnnotation;
import com.ibm.ecm.event.annotations.Rotated;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.EventUtil;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Rotate data encryption keys. Admin role has permissions on this API.
 *
 */
public class RotateDataKeyAction extends AdminBaseAction {

	/**
	 * Rotate data encryption keys. After rotation is complete, send events
	 * about rotated keys.
	 *
	 * <br>
	 * <br>
	 *
	 * <pre>
	 * Parameters:
	 *      forceRotate = rotate data keys even if they are valid (default false)
	 *      keyId = rotate only this data key (optional)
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

		// default rotation is to rotate only invalid data keys
		boolean forceRotate = Boolean.parseBoolean(request.getParameter("forceRotate")); //$NON-NLS-1$
		String[] rotatedIds = null;
		try {
			String keyId = request.getParameter("keyId"); //$NON-NLS-1$
			rotatedIds = (keyId == null || keyId.isEmpty()) ? rotateDataKeys(forceRotate)
					: rotateDataKeys(forceRotate, keyId);
			mediator.addMessage("admin.dataKeysRotated", rotatedIds.length); //$NON-NLS-1$
		} catch (Exception e) {
			// log exception and continue to sendJsonResponse which includes the error state
			Logger.logError(this, methodName, request, "failed to rotate data keys", e); //$NON-NLS-1$
			mediator.addError("admin.exception.dataKeysRotationFailed"); //$NON-NLS-1$
		}

		// send events if any data key was rotated
		if (rotatedIds != null && rotatedIds.length > 0) {
			Arrays.stream(rotatedIds)
			.forEach(k -> EventUtil.sendMessage(request, k, new EventAnnotation(Rotated.class), new DataKeyAnnotation(k)) );
		}

		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}

	private String[] rotateDataKeys(boolean forceRotate , String ... keyIds) {
		KeyRotation keyRotation = KeyRotation.instance();
		if (forceRotate) {
			// rotate all data keys
			return keyRotation.rotateDataKeys(keyIds);
		} else {
			// rotate only invalidated data keys
			return keyRotation.rotateInvalidDataKeys(keyIds);
		}
	}
}
