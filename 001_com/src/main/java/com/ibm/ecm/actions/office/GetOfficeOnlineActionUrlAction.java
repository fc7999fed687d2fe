package com.ibm.ecm.actions.office;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.registrant.LocalRegistry;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.BaseException;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.office.OfficeOnlineFileId;
import com.ibm.ecm.util.office.OfficeOnlineUtil;
import com.ibm.ecm.util.p8.P8Connection;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Gets the Office Online action URL.
 * 
 * This call is made by the client to retrieve the action URL and an access token, which are then used to launch
 * Office Online.
 * 
 * The client passes in the display action, desktop id, repository id, repository type and document id.
 * 
 * When using proxy-mode, an edit session is registered for the file id and the returned registry value is used
 * as the access token.
 * 
 * When not using proxy, the JWT token of the repository connection is used as the access token.
 */
public class GetOfficeOnlineActionUrlAction extends BaseAction {

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		return null;
	}

	@Override
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		BaseMediator m = getMediator(request);
		final String methodName = "execute";
		Logger.logEntry(this, methodName, request);
		Logger.logPerf(this, methodName, request, "OfficeOnlineGetActionUrl.execute - start");
				
		JSONResponse jsonResp = new JSONResponse();
		try {
			String action = request.getParameter("displayAction");
			Logger.logDebug(this, methodName, request, "displayAction: " + action);
			
			String desktopId = request.getParameter("desktopId");
			Logger.logDebug(this, methodName, request, "desktopId: " + desktopId);
			
			String repositoryId = request.getParameter("repositoryId");
			Logger.logDebug(this, methodName, request, "repositoryId: " + repositoryId);
			
			String docId = request.getParameter("documentId");
			Logger.logDebug(this, methodName, request, "documentId: " + docId);
			
			String repoType = request.getParameter("repositoryType");
			Logger.logDebug(this, methodName, request, "repositoryType: " + repoType);
					
			Connection cm = null;
			// getSession(false) never creates a session, so a request without one finds no
			// repository connection.
			HttpSession session = request.getSession(false);
			// Only the exact value "p8" selects the "p8_servers" session table; every other
			// repository type is looked up in "cm_servers", keyed by repository id.
			if (repoType.compareTo("p8") == 0) {
				if (session != null) {
					Hashtable p8servers = (Hashtable)session.getAttribute("p8_servers");
					if ((p8servers != null) && (repositoryId != null)) {
						cm = (P8Connection)p8servers.get(repositoryId);
					}
				}
			}else {
				if (session != null) {
					Hashtable cmservers = (Hashtable)session.getAttribute("cm_servers");
					if ((cmservers != null) && (repositoryId != null)) {
						cm = (CMConnection)cmservers.get(repositoryId);
					}
				}
			}
			
			
			// The registry's enabled flag picks proxy mode. The token is then the value returned
			// for an edit session registered under the file id string and the user's login name.
			// Otherwise it is the connection's JWT token.
			boolean is_proxied = LocalRegistry.getInstance().isEnabled();
			Logger.logDebug(this, methodName, request, "isProxied: " + is_proxied);
			String token;
			if (is_proxied) {
				OfficeOnlineFileId oofid = new OfficeOnlineFileId(desktopId, repositoryId, docId, repoType);
				token = LocalRegistry.getInstance().registerEditSession(request, oofid.toString(), cm.getUserLoginName());
			}
			else {
				token = cm.getJWToken();
			}

			
			// Both entries are put only after the token and the URL have both been obtained, so a
			// failure in either leaves the response without them.
			String url = OfficeOnlineUtil.getActionUrl(request, desktopId, repositoryId, docId, repoType, action);
			jsonResp.put("actionUrl", url);
			jsonResp.put("accessToken", token);
		}
		catch (BaseException bex) {
			Logger.logError(this, methodName, request, bex);
			m.addError(bex.getMessageKey());
			setRequestHasErrors(request, true);
		}
		catch (Exception ex) {
			Logger.logError(this, methodName, request, ex);
			m.addError("office_online.error.not_enabled");
			setRequestHasErrors(request, true);
		}
		
		// Runs after success and failure alike, so the client always receives a JSON response,
		// with any errors added to the mediator.
		m.setCompletedJSONResponse(jsonResp);
		writeJSONMediator(request, response);
				
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
	}
}
