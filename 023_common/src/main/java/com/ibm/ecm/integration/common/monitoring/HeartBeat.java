package com.ibm.ecm.integration.common.monitoring;

import com.filenet.pch.PCHcallable;

/**
 * Health callback registered with the PCH listener.
 */
public class HeartBeat implements PCHcallable
{
	/* (non-Javadoc)
	 * @see com.filenet.pch.PCHcallable#getHealth()
	 * The server is always reported as healthy.
	 */
	public boolean getHealth()
	{
		// Nothing is checked: every health query from the listener gets true, whatever state the
		// server is in.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.filenet.pch.PCHcallable#processCustomMessage()
	 * This method does minimal processing of the received message.
	 */
	public void processCustomMessage(String msg)
	{
		System.out.println("Received message: " + msg);
	}
}
