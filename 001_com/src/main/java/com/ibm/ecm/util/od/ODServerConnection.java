package com.ibm.ecm.util.od;

import com.ibm.edms.od.ODConfig;
import com.ibm.edms.od.ODServer;

/**
  * Subclass of ODServer that keeps the user id while not connected.
  */
public class ODServerConnection extends ODServer {   

  /**
   * Starts connected, so getUserId() reads from ODServer until setConnected(false) is called.
   */
  private boolean connected = true;
  
  private String userId = null;
  /**
   * Default constructor.
   */
  public ODServerConnection() {
    super();
  }

  /**
   * Constructor with an ODConfig.
   */
  public ODServerConnection(ODConfig odConfig) {
    super(odConfig);
  }
  
  public boolean isConnected()
  {
	  return connected;  
  }

  public void setConnected(boolean connected)
  {
	this.connected = connected;  
  }
  
  @Override
  public String getUserId()
  {   
	if (isConnected())
	{
	    return super.getUserId(); 		
	}
	else
	{
		return userId;
	}
  }
  
  @Override
  public void setUserId(String userId)
  {   
	  super.setUserId(userId);
	  // Kept locally so getUserId() can answer from this copy while not connected.
	  this.userId = userId;
  }
}
