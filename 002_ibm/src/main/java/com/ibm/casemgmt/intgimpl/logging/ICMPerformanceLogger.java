/*
 * Reports elapsed wall-clock time and CPU time to an external usage auditor that is reached only
 * through reflection, so the code runs whether or not that auditor is on the classpath. A static
 * block resolves the auditor class and its methods once, and the class-wide isEnabled flag records
 * whether that worked. getInstance captures the start time and start CPU time, and each later log
 * or logCPU call reports the time elapsed since then. All reflective calls swallow their failures,
 * so logging never throws to callers.
 */
package com.ibm.casemgmt.intgimpl.logging;

import java.lang.reflect.Method;

public class ICMPerformanceLogger {
	/**
	 * Class names tried in this order; the first one that loads is used, and if neither loads,
	 * logging is disabled for the whole class.
	 */
	protected static final String CLASS_USAGE_AUDITOR_52 = "com.filenet.ecm.wcm.utils.uAudit.UsageAuditor"; //$NON-NLS-1$
	protected static final String CLASS_USAGE_AUDITOR_521 ="com.filenet.apiimpl.perflog.Perflog";//$NON-NLS-1$

	/**
	 * Level codes passed to the auditor's leveled countIn; logCPU always uses LOGGING_CPU, and
	 * log(-1, ...) selects the countIn overload without a level.
	 */
	public static final int LOGGING_HANDLER = 30;
	public static final int LOGGING_CASE_HISTORY = 40;
	public static final int LOGGING_SOLUTION_DEPLOYMENT = 50;
	public static final int LOGGING_CPU = 10;
	
	private long t1;
	private long startCpuTime;
	/**
	 * Per-instance switch combined with the static isEnabled; only the protected constructor can
	 * set it to false.
	 */
	private boolean isConfigured = true;

	/**
	 * Assigned once in the static block; when isEnabled is false, every Method field below is
	 * null.
	 */
	protected static final boolean isEnabled;
	protected static final Method usageAuditorInstanceMethod;
	protected static final Method usageAuditorCountInMethod;
	protected static final Method usageAuditorGetCpuTImeMethod;
	protected static final Method usageAuditorCountInNoLevelMethod;

	static {
		boolean localIsEnabled = true;
		Class usageAuditorClass = null;
		// usage auditor class is located under different package starting with
		// FileNet 5.2.1
		try {
			usageAuditorClass = Class.forName(CLASS_USAGE_AUDITOR_52);
		} catch (ClassNotFoundException e) {
			try {
				usageAuditorClass = Class.forName(CLASS_USAGE_AUDITOR_521);
			} catch (ClassNotFoundException e1) {
				// FileNet version does not have performance auditor
			}
		}

		Method localUsageAuditorInstanceMethod;
		Method localUsageAuditorGetCpuTImeMethod;
		Method localUsageAuditorCountInMethod;
		Method localUsageusageAuditorCountInNoLevelMethod;

		// All four signatures must resolve; if any lookup fails, every method reference is nulled
		// and logging is disabled, so a partly resolved auditor is never used.
		if (usageAuditorClass != null) {
			try {
				localUsageAuditorInstanceMethod = usageAuditorClass.getMethod("Instance"); //$NON-NLS-1$
				localUsageAuditorGetCpuTImeMethod = usageAuditorClass.getMethod("getCpuTime"); //$NON-NLS-1$
				localUsageAuditorCountInMethod = usageAuditorClass.getMethod("countIn", new Class[] {int.class, String.class, long.class, boolean.class}); //$NON-NLS-1$
				localUsageusageAuditorCountInNoLevelMethod = usageAuditorClass.getMethod("countIn", new Class[] {String.class, long.class, boolean.class}); //$NON-NLS-1$

			} catch (Throwable t) {
				localIsEnabled = false;
				localUsageAuditorInstanceMethod = null;
				localUsageAuditorGetCpuTImeMethod = null;
				localUsageAuditorCountInMethod = null;
				localUsageusageAuditorCountInNoLevelMethod = null;
			}
		} else {
			localIsEnabled = false;
			localUsageAuditorInstanceMethod = null;
			localUsageAuditorGetCpuTImeMethod = null;
			localUsageAuditorCountInMethod = null;
			localUsageusageAuditorCountInNoLevelMethod = null;
		}
		
		isEnabled = localIsEnabled;
		usageAuditorInstanceMethod = localUsageAuditorInstanceMethod;
		usageAuditorGetCpuTImeMethod = localUsageAuditorGetCpuTImeMethod;
		usageAuditorCountInMethod = localUsageAuditorCountInMethod;
		usageAuditorCountInNoLevelMethod = localUsageusageAuditorCountInNoLevelMethod;
	}

	protected ICMPerformanceLogger() {

	}
	protected ICMPerformanceLogger(boolean isConfigured) {
		this.isConfigured = isConfigured;
	}
	/**
	 * Start values are captured only when the auditor is available, otherwise t1 and startCpuTime
	 * stay 0; a subclass created through a protected constructor must call this itself before
	 * logging.
	 */
	protected static void initialize(ICMPerformanceLogger newInstance) {
		if (true == isEnabled) {
			newInstance.t1=System.currentTimeMillis();
			newInstance.startCpuTime = invokeGetCputime();
		}
	}
	public static ICMPerformanceLogger getInstance() {
		ICMPerformanceLogger newInstance = new ICMPerformanceLogger();
		initialize(newInstance);
		return newInstance;
	}

	protected boolean isEnabled() {
		return (true == isEnabled && true == this.isConfigured);
	}

	public void log(String type) {

		if (true == isEnabled()) {
			log(-1, type, true);

		}

	}

	public void log(int level, String type) {
		if (true == isEnabled()) {
			log(level, type, true);

		}

	}

	/**
	 * Elapsed time is measured from the t1 set in initialize, e.g. t1 = 1000 and currentTime =
	 * 1250 reports 250; level -1 routes to the overload without a level.
	 */
	public void log(int level, String type, boolean success) {

		if (true == isEnabled()) {
			long currentTime=System.currentTimeMillis();

			if (level!=-1) {
				invokePerfLogCountIn(level, type, currentTime-t1,success);
			}else {				
				invokePerfLogCountIn(type, currentTime-t1,success);		
			}
		}
	}
	public void logCPU(String type) {

		if (true == isEnabled()) {
			logCPU(type, true);
		}

	}

	/**
	 * Reports CPU time consumed since initialize under the type suffixed with ":CPU", e.g. "Save"
	 * becomes "Save:CPU" at level 10.
	 */
	public void logCPU(String type, boolean success) {

		if (true == isEnabled()) {	

			invokePerfLogCountIn(LOGGING_CPU,type+":CPU", invokeGetCputime()-startCpuTime, success); //$NON-NLS-1$

		}
	}

	/**
	 * The auditor singleton is fetched through the static Instance method on every call; any
	 * reflective failure is dropped so the caller is unaffected.
	 */
	private static void invokePerfLogCountIn(int level, String type, long time, boolean successful) {		
		Object usageAuditorInst;
		try {
			usageAuditorInst = usageAuditorInstanceMethod.invoke(null);
			usageAuditorCountInMethod.invoke(usageAuditorInst, level, type, time, successful);
		} catch (Throwable t) {
			// do nothing
		}

	}

	private static void invokePerfLogCountIn(String type, long time, boolean successful) {		

		Object usageAuditorInst;

		try {
			usageAuditorInst = usageAuditorInstanceMethod.invoke(null);
			usageAuditorCountInNoLevelMethod.invoke(usageAuditorInst, type, time, successful);
		} catch (Throwable t) {
			// do nothing
		}
	}
	/**
	 * getCpuTime is invoked with no target, so it is treated as static; any failure returns 0.
	 */
	private static long invokeGetCputime(){
		long res = 0;
		try {
			res = (Long)usageAuditorGetCpuTImeMethod.invoke(null);
		} catch (Throwable t) {
			// do nothing
		}
		return res;
	}
}
