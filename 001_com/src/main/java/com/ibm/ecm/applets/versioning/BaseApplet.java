package com.ibm.ecm.applets.versioning;

import com.ibm.ecm.applets.AppletLogger;

import java.awt.Container;
import java.awt.Frame;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.swing.JApplet;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * The container superclass for all the applets
 * 
 * 
 * 
 */
public abstract class BaseApplet extends JApplet implements Runnable
{
	protected String className = "WCBaseApplet";
	/**
	 * Starts paused. Once TS_STOP is reached it cannot be left (see setThreadState).
	 */
	protected byte threadState = AppletConstants.TS_PAUSE;
	/**
	 * Created in init but never started by this class. destroy waits on whatever thread this field
	 * holds.
	 */
	protected Thread thread;

	/** Holds the Http Servet Request object */
	protected HttpServletRequest request = null;

	/**
	 * Order matters: the locale is set before any message lookup and the look and feel before
	 * doInit, so subclass components are built with both.
	 */
	@Override
	public void init()
	{
		//Central place to make sure that the Gui doesnt slow down the applet...
		getRootPane().putClientProperty("defeatSystemEventQueueCheck", Boolean.TRUE);

		//Setup all the applet parameters ..look for key ones...
		getAppletUtils().setAppletLocale(this);

		// logLevel must be an integer. If it is missing or not numeric, parseInt throws
		// NumberFormatException, nothing catches it, and init stops before the thread and doInit.
		String logLevel = getParameter("logLevel");

		//set the logger properties
		AppletLogger.setLogLevel(Integer.parseInt(logLevel));

		/* enable JDK GUI look & feel */
		try
		{
			//IE5 issue, the Win XP font issue, setting this property to false can resolve it
			//set use system font setting will have impact on fondsetting when first time in FileDialog in XP
			System.setProperty("swing.useSystemFontSettings", "false");
			// Any failure to load the system look and feel is ignored and the current one stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (UnsupportedLookAndFeelException e)
		{
		}
		catch (IllegalAccessException e)
		{
		}
		catch (ClassNotFoundException e)
		{
		}
		catch (InstantiationException e)
		{		  
		}

		// create a thread to control the process
		thread = new Thread(this);		
				

		// handle the differences between inherting classes
		doInit();
	}

	/**
	 * Create the applets components
	 * 
	 * @return none
	 */

	protected abstract void doInit();

	/**
	 * The run method...
	 * 
	 *  
	 */

	public void run()
	{
		doRun();
	}

	/**
	 * Base doRun method...
	 * 
	 *  
	 */

	protected abstract void doRun();

	//All major APPLET classes need these utility method
	private AppletUtils appletUtils;

	/** Get the LifeCycle AppletUtils object */
	protected AppletUtils getAppletUtils()
	{
		// Created lazily on first use without synchronization, so two threads racing here could
		// each create an instance.
		if (appletUtils == null)
			appletUtils = new AppletUtils();
		return appletUtils;
	}

	/**
	 * Get the message associated with the string ID
	 * 
	 * @param key
	 *            - ID to get the message for
	 * @return the message, or the key if it could not be found
	 */
	String getMessage(String key)
	{
		String methodName = "getMessage";
		String message = "";
		try
		{
			// getString throws MissingResourceException rather than returning null, so an unknown
			// key or missing bundle returns the key itself.
			ResourceBundle resources = AppletUtils.getResourceBundle(getLocale());
			message = resources.getString(key);
		}
		catch (Exception e)
		{
			AppletLogger.logError(BaseApplet.class, methodName, e);
			return key;
		}

		return message;
	}

	/**
	 * Get the message associated with the string ID..Also replaces inserts as necessary
	 * 
	 * @param key
	 *            - ID to get the message for
	 * @param inserts
	 *            - array of Strings to insert into the message
	 * @return the String with the substituted tokens
	 */
	String getMessage(String key, String[] inserts)
	{
		String methodName = "getMessageReplaceTokens";
		String message = "";
		try
		{
			ResourceBundle resources = AppletUtils.getResourceBundle(getLocale());
			message = resources.getString(key);
			if (message == null)
				message = key;
			else
			{
				// Only the first occurrence of each {i} is replaced, in index order. Example:
				// "Exported {0} of {1}" with {"3","5"} gives "Exported 3 of 5". An insert
				// containing a later token such as "{1}" is itself replaced on a later pass. A
				// null array or element fails, and the key is returned.
				for (int i = 0; i < inserts.length; i++)
				{
					String token = "{" + i + "}";
					int index = message.indexOf(token);
					StringBuffer buffer = new StringBuffer(message);
					if (index >= 0)
						message = buffer.replace(index, index + (token).length(), inserts[i]).toString();
				}
			}
		}
		catch (Exception e)
		{
			AppletLogger.logError(BaseApplet.class, methodName, e);
			message = key;
		}

		return message;
	}

	/**
	 * Method to make a URLConnection and return the URL connection
	 * 
	 * @param docURL
	 *            = URL, relative to the code base, to be connected by applets
	 * @return the URLConnection to the given URL, or null if it could not be opened
	 */
	protected URLConnection getConnection(String docURL)
	{
		String methodName = "getConnection";
		AppletLogger.logEntry(this, methodName);
		URLConnection urlConnect = null;
		URL urlServlet = null;
		try
		{
			urlServlet = new URL(getCodeBase(), docURL);
			AppletLogger.logDebug(this, methodName, " doc url in get Connection = " + urlServlet );
			urlConnect = urlServlet.openConnection();
		}
		catch (MalformedURLException mue)
		{
			AppletLogger.logError(this, methodName, mue);
		}
		catch (IOException ioe)
		{
			AppletLogger.logError(this, methodName, ioe);
			urlConnect = null;
		}

		AppletLogger.logExit(this, methodName);
		return urlConnect;
	}

	/**
	 * This method is called by the Container class when this class is being destroyed...Do the necessary resource clean-up here;
	 * 
	 * @return none
	 */
	public void destroy()
	{
		String methodName = "destroy";
		// Stop first so a run loop polling isAppletAlive can exit, then wait in 50 ms slices until
		// the thread ends. An interrupt is logged and waiting continues, so destroy blocks until
		// doRun returns. A thread that was never started is not alive, so the loop is skipped.
		setThreadState(AppletConstants.TS_STOP);
		while (thread.isAlive())
		{
			try
			{
				thread.join(50);
			}
			catch (InterruptedException ie)
			{
				AppletLogger.logError(this, methodName, ie);
			}
		}
		//All subclasses must implement the destroy method
		doDestroy();
	}

	/**
	 * Stops process with the applet subclass...
	 *  
	 */

	protected abstract void doDestroy();

	/**
	 * @return Returns the threadState.
	 */
	public byte getThreadState()
	{
		return threadState;
	}

	/**
	 * @param tState
	 *            The threadState to set.
	 */
	protected void setThreadState(byte tState)
	{
		//dont let any state chnage occur if the thread is stopping...
		if (AppletConstants.TS_STOP != threadState)
			threadState = tState;
	}

	/**
	 * @return Return the thread.
	 */
	protected Thread getThread()
	{
		return thread;
	}

	protected void setThread(Thread threadData)
	{
		// Replacing the thread changes which thread destroy waits for.
		thread = threadData;
	}

	/**
	 * @return boolean
	 */
	protected boolean isAppletAlive()
	{
		return AppletConstants.TS_STOP != threadState;
	}
	
	public void showStatus(String strStatus)
	{
		super.showStatus(strStatus);
	}

	/**
	 * Return the Frame window that this applet belongs to
	 * 
	 * @return the Frame window this applet belongs to
	 */
	public Frame getFrame() {
		Frame result = null;
		Container c = this;
	
		// Walks up the parents until a Frame is found; returns null if there is none.
		while (result == null && c != null) {
			if (c instanceof Frame)
				result = (Frame)c;
			else
				c = c.getParent();
		}
	  	return result;
	}

	public void start()
	{
		doStart();
	}

	/**
	 * All subclasses should use this method to start the applet...
	 * 
	 *  
	 */

	protected abstract void doStart();

	public void stop()
	{
		doStop();
	}

	/**
	 * All subclasses should use this method to stop the applet...
	 * 
	 *  
	 */

	protected abstract void doStop();

	/**
	 * Information from the Container class is displayed in the applets status bar
	 * 
	 * @return String -- displayed info from all java.lang.String properties
	 */
	public String getAppletInfo()
	{
		return doGetAppletInfo();
	}

	/**
	 * Create the applet status information and return it...
	 * 
	 * @return the applet information
	 */

	protected abstract String doGetAppletInfo();

	/** Get the currently loaded applet parameters from the PARAM HTML tags */
	public String[][] getParameterInfo()
	{
		return doGetParameterInfo();
	}

	/**
	 * Get the parameters that this applet is going to use...
	 * 
	 * @return the parameter information
	 */

	protected abstract String[][] doGetParameterInfo();	
}
