/*
 * Keeps the current MessageTrace in a static ThreadLocal, so every instance reads and writes the
 * same per-thread slot, including the new one the factory returns on each call.
 */
package com.ibm.ecm.integration.common.messageTrace;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageTraceHandlerTLS implements MessageTraceHandler {

	private static Log logger_ = LogFactory.getLog(MessageTraceHandlerTLS.class);
	private static ThreadLocal<MessageTrace> messsageTrace_ = new ThreadLocal<MessageTrace>();

	public MessageTrace getMessageTrace() {

		MessageTrace messageTrace = messsageTrace_.get();
		
		if (null == messageTrace && logger_.isDebugEnabled()) 
			 logger_.debug("Can't get messageTrace which should be set previously");
		
		return messageTrace;
	}

	public void setMessageTrace(MessageTrace messageTrace) {
		
		messsageTrace_.set(messageTrace);
	}

	public void resetAllMessageTraces() {
		
		// Clears only the calling thread's value.
		messsageTrace_.set(null);
	}
	
}
