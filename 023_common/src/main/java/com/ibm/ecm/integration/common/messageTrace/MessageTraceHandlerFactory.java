package com.ibm.ecm.integration.common.messageTrace;

public class MessageTraceHandlerFactory {
	
	/**
	 * Returns a new handler on each call. All handlers share one static ThreadLocal, so a trace
	 * set through one is visible through any other on the same thread.
	 */
	public static MessageTraceHandler getHandler(){
		
		// Always returns the thread-local based handler
		return new MessageTraceHandlerTLS();
	}
	
	/**
	 * This convenience method can be called from anywhere to set the operation name in the message trace,
	 * if not set already.
	 * @param operationName String that will be set as the operation name of a message trace.
	 */
	public static void setOperationName(String operationName){
		MessageTraceHandler msgTraceHandler = MessageTraceHandlerFactory.getHandler();		
		MessageTrace msgTrace = msgTraceHandler.getMessageTrace();	
		
		// With no trace on this thread, for example when the filter had neither debug nor
		// monitoring on, these setters do nothing.
		if (msgTrace!=null) {
			// If not set yet, set it
			if (msgTrace.getOperation()==null){
				// The first caller wins and later calls leave the operation unchanged. Target,
				// repository and error flag are overwritten on every call instead.
				msgTrace.setOperation(operationName);
			}
		}
	}
	
	/**
	 * This convenience method can be called from anywhere to set the target name in the message trace.
	 * This method enables the target name to be changed from the default set in the initial
	 * thread entry point.
	 * @param targetName String that will be set as the target name of a message trace.
	 */
	public static void setTargetName(String targetName){
		MessageTraceHandler msgTraceHandler = MessageTraceHandlerFactory.getHandler();		
		MessageTrace msgTrace = msgTraceHandler.getMessageTrace();	
		
		if (msgTrace!=null) {
			// Overwrites any earlier value, including the request URL set by MessageTraceFilter.
			msgTrace.setTarget(targetName);
		}
	}
	
	/**
	 * This convenience method can be called from anywhere to set the repository name in the message trace.
	 * This method enables the repository name to be changed from the default set in the initial
	 * thread entry point.
	 * @param repositoryName String that will be set as the repository name of a message trace.
	 */
	public static void setRepositoryName(String repositoryName){
		MessageTraceHandler msgTraceHandler = MessageTraceHandlerFactory.getHandler();		
		MessageTrace msgTrace = msgTraceHandler.getMessageTrace();	
		
		if (msgTrace!=null) {
			msgTrace.setRepositoryName(repositoryName);
		}
	}
	
	/**
	 * This convenience method can be called from anywhere to indicate that this
	 * invocation received an error response.
	 * @param errorResponse True if an error response was received, False otherwise.
	 */
	public static void setErrorResponse(boolean errorResponse){
		MessageTraceHandler msgTraceHandler = MessageTraceHandlerFactory.getHandler();		
		MessageTrace msgTrace = msgTraceHandler.getMessageTrace();	
		
		if (msgTrace!=null) {
			msgTrace.setErrorResponse(errorResponse);
		}
	}
}
