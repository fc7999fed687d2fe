/*
 * Checked exception that always carries a DCMessage and may wrap another Throwable. When a
 * Throwable is wrapped, the message, localized message, stack trace and cause are all read from it
 * instead of from this exception. toString shows the DCMessage.
 */
package com.ibm.ecm.datacap.web;

import com.ibm.ecm.datacap.web.resources.DCMessage;

public class DatacapException extends Exception {
	private static final long serialVersionUID = -6989249722777262068L;
	Throwable e = null;
	DCMessage dcmessage = null;
	private DatacapException(){}

	/**
	 * A null message throws IllegalArgumentException. A null e is allowed; every override then
	 * falls back to Exception, whose message is null because no detail text is passed to super.
	 */
	public DatacapException(DCMessage dcmessage, Throwable e) {
		if(dcmessage==null){
			throw new IllegalArgumentException();
		}
		this.dcmessage = dcmessage;
		this.e = e;
	}

	public DatacapException(DCMessage dcmessage) {
		this(dcmessage, null);
	}

	@Override
	public String getMessage() {
		if(e!=null){
			return e.getMessage();
		}else {
			return super.getMessage();
		}
	}

	@Override
	public String getLocalizedMessage() {
		if(e!=null){
			return e.getLocalizedMessage();
		}else {
			return super.getLocalizedMessage();
		}
	}
	
	@Override
	public StackTraceElement[] getStackTrace() {
		if(e!=null){
			return e.getStackTrace();
		}else {
			return super.getStackTrace();
		}
	}

	/**
	 * Returns the wrapped throwable's own cause, not the wrapped throwable. For example, wrapping
	 * a new IOException() that has no cause yields null here.
	 */
	@Override
	public Throwable getCause() {
		if(e!=null){
			return e.getCause();
		}else {
			return super.getCause();
		}
	}
	
	@Override
	public String toString() {
		// The constructors reject null, but setDCMessage can still store one, so this branch can
		// run.
		if(dcmessage==null){
			return super.toString();
		}else {
			return dcmessage.toString();
		}
	}
	
	public void setDCMessage(DCMessage dcmessage){
		this.dcmessage = dcmessage;
	}
	
	public DCMessage getDCMessage(){
		return dcmessage;
	}
}
