/*
 * Pops every subject still left on the current thread's UserContext stack when a servlet request
 * ends, so no identity carries over to the next request that the same container thread serves.
 */
package com.ibm.ecm.servlets;

import com.filenet.api.util.UserContext;
import com.ibm.ecm.serviceability.Logger;

import javax.security.auth.Subject;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.annotation.WebListener;

@WebListener
public class CleanUpRequestListener implements ServletRequestListener {

	public CleanUpRequestListener() {
	}

	public void requestDestroyed( ServletRequestEvent event )
	{
		Subject sub;
		// Repeats until popSubject returns null, which means the stack is empty.
		do
		{
			sub = UserContext.get().popSubject();
			if(sub != null)
			{
				// The user was not popped off in the thread handling the request
				Logger.logDebug(this, "requestDestroyed", event.getServletRequest(), "Popped subject from UserContext - Public Credentials: " + sub.getPublicCredentials());
			}
		} while (sub != null);
		
	}

	public void requestInitialized( ServletRequestEvent event )
	{
	}
}
