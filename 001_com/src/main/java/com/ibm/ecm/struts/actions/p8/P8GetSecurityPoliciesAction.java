/*
 * Answers a request for the security policies of a repository's object store with a JSON response
 * built from a mediator. While holding a lock on the connection, it checks the repositoryId
 * parameter and wraps each policy in a P8SecurityPolicy that carries its last modifier,
 * modification date and description. It then sorts the wrapped policies by name and stores them on
 * the mediator with a count message. validateRequest returns true for every request, so the
 * repositoryId check is made inside executeAction instead.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.SecurityPolicySet;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.security.SecurityPolicy;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SecurityPoliciesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SecurityPolicy;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8GetSecurityPoliciesAction extends P8BaseAction {

    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
        
        P8Connection connection = getConnection(request);

        // The connection object is the lock, so requests using the same connection run this block
        // one at a time.
        synchronized (connection) {        
            // get all arguments
            String serverName = request.getParameter("repositoryId");
            Logger.logDebug(this, methodName, request, "serverName = " + serverName);
  
            // The object store is looked up before repositoryId is checked, so this lookup also
            // runs for a request that ends with the parameter error below.
            ObjectStore objectStore = P8Util.getObjectStore(request, connection, null);
            int securityPoliciesCount = 0;
            P8SecurityPoliciesMediator mediator = (P8SecurityPoliciesMediator) getMediator(request);
            // This records an error and writes it as the response without fetching the policies.
            if (serverName == null || serverName.trim().length() < 1) {
            	mediator.addError("error.parm.null", "repositoryId");
            	Logger.logExit(this, methodName, request);
            	// On this path the response is written while the connection lock is still held;
            	// the normal path writes it after leaving the block.
            	this.writeJSONMediator(request, response);
            	return;
            }

            SecurityPolicySet sps = objectStore.get_SecurityPolicies();            
            List<P8SecurityPolicy> list = new ArrayList<P8SecurityPolicy>();
            Iterator iterator = sps.iterator();
            
            while (iterator.hasNext()) {
                SecurityPolicy sp = (SecurityPolicy) iterator.next();   
                P8SecurityPolicy p8SecurityPolicy = new P8SecurityPolicy(connection, sp, false);
                p8SecurityPolicy.setLastModifier(sp.get_LastModifier());
                p8SecurityPolicy.setDateLastModified(sp.get_DateLastModified());
                p8SecurityPolicy.setDescription(sp.get_DescriptiveText());
                list.add(p8SecurityPolicy);
                // The counter always ends equal to list.size() and feeds the success message.
                securityPoliciesCount++;
            }

            Collections.sort(list, 
            		new Comparator<P8SecurityPolicy>() {
            			public int compare(P8SecurityPolicy item1, P8SecurityPolicy item2) {
            				// If either item or either name is null the pair compares as equal
            				// (0). Otherwise String.compareTo orders names by character code, so
            				// "Zeta" sorts before "alpha".
            				if (item1 != null && item2 != null
            						&& item1.getName() != null && item2.getName() != null) 
            					return (item1.getName().compareTo(item2.getName()));
            				return 0;
            			}
            		});
            mediator.setSecurityPolicies(list);
            // The count is passed as the message argument, e.g. 3 for an object store holding
            // three policies.
            mediator.addMessage("securityPolicies.search.successful",
                    Integer.valueOf(securityPoliciesCount));
            Logger.logExit(this, methodName, request);
        }
        this.writeJSONMediator(request, response);
    }

    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        // No request checks are made here.
        return true;
    }

    protected BaseMediator createMediator(HttpServletRequest request) {
        BaseMediator mediator = new P8SecurityPoliciesMediator(request, getResources(request), request.getLocale());
        // The mediator is stored under the request attribute "mediator" as well as being returned.
        request.setAttribute("mediator", mediator);
        return mediator;
    }

  	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
  	    // get all arguments
  		String serverName = request.getParameter("repositoryId");
  		// Logs only the repositoryId parameter at info level; param is ignored.
  		Logger.logInfo(this, methodName, request, "serverName = " + serverName);  		
  	}
}
