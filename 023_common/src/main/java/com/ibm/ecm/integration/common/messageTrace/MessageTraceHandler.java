package com.ibm.ecm.integration.common.messageTrace;

/**
 * Per-thread slot for a MessageTrace. Callers set it when a request enters and reset it
 * afterwards, so a pooled thread does not carry it into its next request.
 */
public interface MessageTraceHandler {

	/**
	 * Gets the MessageTrace associated with the current thread. This should have been set previously.
	 * If not found it'll return null. 
	 * 
	 * @return If found the MessageTrace for the current thread. Otherwise, null.
	 */
	MessageTrace getMessageTrace();

	/**
	 * Sets the trace for the current thread. If previous trace found, it will override that.
	 * 
	 * @param messageTrace MessageTrace to associate with the current thread.
	 */
	void setMessageTrace(MessageTrace messageTrace);

	/**
	 * If called it will set the trace ThreadLocal to null.
	 */
	void resetAllMessageTraces();
	
}
