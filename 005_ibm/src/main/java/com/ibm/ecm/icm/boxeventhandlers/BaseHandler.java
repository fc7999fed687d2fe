package com.ibm.ecm.icm.boxeventhandlers;

import com.box.sdk.BoxEvent;
import com.ibm.json.java.JSONObject;

import java.util.logging.Logger;

/**
 * Represents a base class for all box event handler classes.
 */
public abstract class BaseHandler {
	//target repository id
	protected String targetRepositoryId;
	
	//logger
	protected Logger logger;
	
	//handler parameters
	protected JSONObject parameters;
	
	/**
	 * Values are stored as given, without checks; subclasses read their own settings from
	 * handlerParams.
	 */
	public BaseHandler(final String repoID,Logger logger, JSONObject handlerParams) {
		this.targetRepositoryId = repoID;
		this.logger = logger;
		this.parameters = handlerParams;
	}
	
	/**
	 * Process BoxEvent defined by subclass.
	 * @param boxEvent Box event received
	 * @param caseId Case Identifier
	 */
	public abstract void processBoxEvent(final BoxEvent boxEvent, final String caseId);
	
	/**
	 * Check if box event is supported by implemented class.
	 * @param boxEvent Box event received
	 * @return true if box event is supported by implemented class; otherwise 'false'.
	 * 
	 */
	public abstract boolean eventSupported(final BoxEvent boxEvent);
	
	/**
	 * Returns the name of the handler.
	 * 
	 * @return Handler name.
	 */
	public String getName() {
		// The listener uses this name to build its performance counter name, so an override
		// changes the counter.
		return this.getClass().getName();
	}
}
