package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Connection;
import com.ibm.ecm.Constants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.RedactionPolicyListMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.redaction.P8RedactionPolicyService;
import com.ibm.ecm.redaction.RedactionPolicy;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.p8.P8Connection;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action to retrieve all the redaction policies for a repository.
 * 
 */
public class P8ListRedactionPoliciesAction extends P8BaseAction implements Constants {

	/**
	 * The Action method called in order to retrieve all the redaction policies for a repository.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);

		MonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.LIST_REDACTION_POLICIES);
		counter.start();
		
		P8Connection connection = getConnection(request);
		Connection ceConnection = connection.getCEConnection();
		RedactionPolicyListMediator policiesListMediator = (RedactionPolicyListMediator)getMediator(request);
		
		try {
			if (ceConnection != null) {
				P8RedactionPolicyService policyService = new P8RedactionPolicyService(connection, request);
				List<RedactionPolicy> policies = policyService.retrieveRedactionPolicies(request);
				policiesListMediator.setPolicies(policies);

				policiesListMediator.addMessage("policy.retrieve.successful");
			}
		} catch (Throwable e) {
			logFDC(request, response, (Object)null, methodName);
			Logger.logError(this, methodName, request, e);
			policiesListMediator.addError("error.exception.general", e.getMessage());
		}
		
		// write the JSON response to the client
		writeJSONMediator(request, response);
		counter.stop();

		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Validates the incoming request. If the request is a valid request, then it returns 
	 * 'true'. If one of the parameters in invalid, then it returns false.
	 * 
	 * @param request
	 * @param response
	 * 
	 * @return boolean value, returns true if all the parameters are valid.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		RedactionPolicyListMediator redactionPolicyListMediator = 
			new RedactionPolicyListMediator(request, getResources(request), request.getLocale());
		
		request.setAttribute("mediator", redactionPolicyListMediator);
		return redactionPolicyListMediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
	}
}
