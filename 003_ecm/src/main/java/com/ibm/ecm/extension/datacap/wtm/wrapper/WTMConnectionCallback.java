package com.ibm.ecm.extension.datacap.wtm.wrapper;

import com.ibm.ecm.datacap.web.DatacapException;

import java.net.URLConnection;

/**
 * Abstract class for DatacapResponse call back in <strong>WTMUtil</strong>
 *
 */
public abstract class WTMConnectionCallback {

	/**
	 * Set by WTMUtil.executeWTM just before execute(). It is disconnected as soon as execute()
	 * returns, so all reading must finish inside execute().
	 */
	protected URLConnection connection;
	/**
	 * @param connection the connection to set
	 */
	public void setConnection(URLConnection connection) {
		this.connection = connection;
	}

	/**
	 * Call back for execute
	 * @throws DatacapException
	 */
	public abstract void execute() throws DatacapException;
	
}
