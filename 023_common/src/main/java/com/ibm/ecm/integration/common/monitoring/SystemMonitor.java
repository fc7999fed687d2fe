package com.ibm.ecm.integration.common.monitoring;

import com.filenet.pch.Listener;
import com.ibm.ecm.integration.common.util.ProductInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemMonitor {

	private static Log logger = LogFactory.getLog(SystemMonitor.class);
	/**
	 * we want by default monitoring the system
	 */
	public static final boolean DEFAULT_ENABLE_MONITORING = true;

	/**
	 * singleton instance
	 */
	private static SystemMonitor monitor = null;

	/**
	 * add a PCH listener
	 */
	private Listener listener = null;

	/** 
	 * Static booleans to turn on PCH monitoring. If monitoring is turned off,
	 * we won't call into the PCH framework.
	 */
	public static boolean monitoring = DEFAULT_ENABLE_MONITORING;

	/**
	 * some predefined events and accumulators
	 */
	public static final String EVENT_ALL_REQUESTS = "AllRequests";
	public static final String ACCUMULATOR_ELAPSED_TIME = "ElapsedTime";
	public static final String ACCUMULATOR_ERROR_RESPONSE = "ErrorResponse";

	private SystemMonitor(boolean enable)
	{
		ProductInfo productInfo = new ProductInfo();
		listener = new Listener(productInfo.getShortName(), productInfo.getVersion(),
				new HeartBeat(), enable);
		// The static flag follows the instance actually built, so later calls to instance()
		// without an argument reuse this first choice.
		monitoring = enable;

		if ( logger.isInfoEnabled() )
		{
			if ( monitoring )
			{
				logger.info("************************************************");
				logger.info("* IBM CMIS System Monitor started monitoring ! *");
				logger.info("************************************************");
			}
			else
			{
				logger.info("*******************************************************");
				logger.info("* IBM CMIS System Monitor is started but not enabled! *");
				logger.info("*******************************************************");
			}
		}
	}

	/**
	 * get instance of this class
	 * @param enable
	 * @return the singleton instance of this class
	 */
	public static SystemMonitor instance(boolean enable)
	{
		if ( monitor == null )
		{
			// Only the first call's enable value counts; later calls with a different value get
			// the existing instance unchanged.
			monitor = new SystemMonitor(enable);
		}
		return monitor;
	}

	/**
	 * get instance of this class
	 * @return the singleton instance of this class
	 */
	public static SystemMonitor instance()
	{
		// Before any instance exists, this passes the static flag, which starts as
		// DEFAULT_ENABLE_MONITORING.
		return instance(monitoring);
	}

	/**
	 * return the monitoring listener used to define PCH accumulators and events
	 * @return the PCH listener
	 */
	public Listener getPCHListener()
	{
		return listener;
	}

	/**
	 * stop the monitoring
	 */
	public static void shutdown()
	{
		if ( logger.isInfoEnabled() )
		{
			logger.info("***************************************");
			logger.info("* IBM CMIS System Monitor is stopped! *");
			logger.info("***************************************");
		}
		// The listener is shut down only when monitoring is on; this reads monitor.listener, so
		// instance() must have run first.
		if ( monitoring )
		{
			monitor.listener.shutdown();
		}
	}

}
