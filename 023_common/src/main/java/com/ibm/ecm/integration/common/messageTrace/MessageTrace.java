package com.ibm.ecm.integration.common.messageTrace;

/**
 * What is traced about one request: who asked for which target and operation on which repository,
 * whether it ended in an error response, and how long it took (from start() to stop()).
 */
public class MessageTrace {

	private String target = null;
	private String operation = null;
	private String userName = null;
	private String repositoryName = null;
	private boolean errorResponse = false;
	private long startTime = 0;
	private long responseTime = 0;

	/**
	 * Starts timing the request.
	 */
	public void start() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * Stops timing the request; the response time is then known.
	 */
	public void stop() {
		responseTime = System.currentTimeMillis() - startTime;
	}

	/**
	 * @return milliseconds from start() to stop()
	 */
	public long getResponseTime() {
		return responseTime;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public boolean isErrorResponse() {
		return errorResponse;
	}

	public void setErrorResponse(boolean errorResponse) {
		this.errorResponse = errorResponse;
	}
}
