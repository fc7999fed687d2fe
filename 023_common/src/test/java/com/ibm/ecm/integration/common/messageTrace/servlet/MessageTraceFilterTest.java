/*
 * Runs one request through MessageTraceFilter while the chain sets the operation, repository and
 * error flag through MessageTraceHandlerFactory. It then reads the counters from the
 * SystemMonitor's PCH listener. The request must be counted under the repository container, both
 * as its URL-and-operation event and as AllRequests, and in the overall AllRequests, with the
 * error counted as well.
 */
package com.ibm.ecm.integration.common.messageTrace.servlet;

import static com.ibm.ecm.integration.common.ServletFakes.request;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.filenet.pch.Listener;
import com.filenet.pch.PCHeventClass;
import com.ibm.ecm.integration.common.ServletFakes;
import com.ibm.ecm.integration.common.ServletFakes.Response;
import com.ibm.ecm.integration.common.messageTrace.MessageTraceHandlerFactory;
import com.ibm.ecm.integration.common.monitoring.SystemMonitor;

import org.junit.Test;

public class MessageTraceFilterTest {

	@Test
	public void eachRequestIsCountedPerOperationPerRepositoryAndOverall() throws Exception {
		MessageTraceFilter filter = new MessageTraceFilter();
		// a config file that cannot be read leaves monitoring on
		filter.init(ServletFakes.config(MessageTraceFilter.INITPARM_CONFIG_FILE, "no-such-monitoring.properties"));
		filter.doFilter(request("/app/svc", null, null), new Response().proxy, (q, r) -> {
			MessageTraceHandlerFactory.setOperationName("save");
			// The second name must not replace the first, as the event name "…::save" checked
			// below shows.
			MessageTraceHandlerFactory.setOperationName("ignored");
			MessageTraceHandlerFactory.setRepositoryName("repo1");
			MessageTraceHandlerFactory.setErrorResponse(true);
		});

		Listener pch = SystemMonitor.instance().getPCHListener();
		String perOperation = pch.lookupContainer("Repository::repo1")
				.lookupEvent(PCHeventClass.RPC, "http://host/app/svc::save").toString();
		// The message argument prints the whole event text when the check fails.
		assertTrue(perOperation, perOperation.contains("::save: count=1") && perOperation.contains("ErrorResponse: count=1"));
		String repository = pch.lookupContainer("Repository::repo1").lookupEvent(PCHeventClass.RPC, "AllRequests").toString();
		assertTrue(repository, repository.contains("AllRequests: count=1"));
		String overall = pch.lookupEvent(PCHeventClass.RPC, "AllRequests").toString();
		assertTrue(overall, overall.contains("AllRequests: count=1") && overall.contains("ErrorResponse: count=1"));
		// The filter must remove the trace from the thread after the request.
		assertNull("the trace must not stay on the thread", MessageTraceHandlerFactory.getHandler().getMessageTrace());
	}
}
