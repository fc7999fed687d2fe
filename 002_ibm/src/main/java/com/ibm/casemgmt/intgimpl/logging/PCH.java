/*
 * Bridges the application to an external monitoring listener API that is reached only through
 * reflection, so that API is optional at run time. A static block loads the listener, container,
 * event, meter, accumulator and duration classes, caches their methods and constants, and builds
 * one listener instance; isRunning becomes true only if every step succeeds. Each public record,
 * meter and duration method does nothing unless isRunning is set. Each one walks listener, then
 * named container, then group container, then event, and acts on the result. Reflection errors
 * during a call go through handlerException, which can switch PCH off for the rest of the class's
 * life.
 */
package com.ibm.casemgmt.intgimpl.logging;

import com.filenet.api.util.Id;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PCH {
	
	/**
	 * Messages are logged under the API's log category rather than under this class's name.
	 */
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api"); //$NON-NLS-1$
	
	private static final String APPNAME = "IBM Case Manager"; //$NON-NLS-1$
	
	/**
	 * Passed as the application id only when the six-argument listener constructor is available.
	 */
	private static final String APPGUID = "0615a3d7-1526-4a7a-a710-a650af92796a"; //$NON-NLS-1$
	 
	private static final String CLASSNAME_PCH_LISTENER = "com.filenet.pch.Listener";//$NON-NLS-1$
	private static final String CLASSNAME_PCH_PCHCALLABLE = "com.filenet.pch.PCHcallable";//$NON-NLS-1$
	private static final String CLASSNAME_DEFAULT_CALLABLE = "com.filenet.pch.defaultCallable";//$NON-NLS-1$
	private static final String CLASSNAME_PCH_CONTAINER = "com.filenet.pch.Container";//$NON-NLS-1$
	private static final String CLASSNAME_PCH_ACCUMULATOR = "com.filenet.pch.Accumulator";//$NON-NLS-1$
	private static final String CLASSNAME_PCH_DURATION = "com.filenet.pch.Duration";//$NON-NLS-1$
	private static final String CLASSNAME_PCH_EVENT = "com.filenet.pch.Event";//$NON-NLS-1$
	private static final String CLASSNAME_PCH_METER = "com.filenet.pch.Meter";//$NON-NLS-1$
	private static final String CLASSNAME_PCH_PCHEVENTCLASS = "com.filenet.pch.PCHeventClass";//$NON-NLS-1$
	private static final String CLASSNAME_ICM_API_CASE = "com.ibm.casemgmt.api.Case";
	
	/**
	 * Accumulator name used for every duration recorded by the startRecord methods.
	 */
	private static final String Duration = "Duration"; //$NON-NLS-1$
	
	/**
	 * Set true only at the end of a fully successful static block; set false by stopPchListener or
	 * by reflection failures in handlerException, after which every public method becomes a no-op.
	 */
	private static boolean isRunning = false;
	private static Object listener;

	/**
	 * Event class constants read from the USER and RPC static fields; they choose which event
	 * class a lookupEvent call targets.
	 */
	private static Object pcheventclass_rpc;
	private static Object pcheventclass_user;
	
	/**
	 * Value of the listener's CRITICAL field, passed as the int level of recordCustomMessage.
	 */
	private static Object listenerclass_critical;
	private static Class listenerClass;
	private static Class containerClass;
	private static Class accumulatorClass;
	private static Class durationClass;
	private static Class eventClass;
	private static Class meterClass;
	private static Class pcheventClass;

	private static Method listenerLookupContainerMethod;
	private static Method containerLookupContainerMethod;
	private static Method eventRecordEventMethod;
	private static Method containerLookupEventMethod;
	private static Method eventLookupEventMethod;
	private static Method eventLookupAccumulatorMethod; 
	private static Method listenerRecordCustomMessageMethod;
	private static Method listenerDurationFactoryMethod;
	private static Method meterSetValueMethod;
	private static Method eventRecordEventWithCountMethod;
	private static Method eventLookupMeterMethod;
	private static Method meterIncrementValueMethod;



	static {
		// Any missing class, field, method or constructor lands in the outer catch, which logs a
		// warning and leaves isRunning false.
		try {
			listenerClass = Class.forName(CLASSNAME_PCH_LISTENER);
			containerClass = Class.forName(CLASSNAME_PCH_CONTAINER);
			accumulatorClass = Class.forName(CLASSNAME_PCH_ACCUMULATOR);
			durationClass = Class.forName(CLASSNAME_PCH_DURATION);	
			eventClass = Class.forName(CLASSNAME_PCH_EVENT);
			meterClass = Class.forName(CLASSNAME_PCH_METER);
			pcheventClass = Class.forName(CLASSNAME_PCH_PCHEVENTCLASS);
			
			pcheventclass_user = pcheventClass.getField("USER").get(null);
			pcheventclass_rpc = pcheventClass.getField("RPC").get(null);
			listenerclass_critical = listenerClass.getField("CRITICAL").get(null);
		
			listenerLookupContainerMethod = listenerClass.getMethod("lookupContainer",
					new Class[] {String.class }); //$NON-NLS-1$
			containerLookupContainerMethod = containerClass.getMethod("lookupContainer",
					new Class[] {String.class }); //$NON-NLS-1$
			eventRecordEventMethod = eventClass.getMethod("recordEvent",
					new Class[0]); //$NON-NLS-1$
			eventRecordEventWithCountMethod = eventClass.getMethod("recordEvent",
					new Class[] {int.class}); //$NON-NLS-1$
			containerLookupEventMethod = containerClass.getMethod("lookupEvent",
					new Class[] {pcheventClass, String.class }); //$NON-NLS-1$
			eventLookupAccumulatorMethod = eventClass.getMethod("lookupAccumulator",
					new Class[] {String.class }); //$NON-NLS-1$
			listenerRecordCustomMessageMethod = listenerClass.getMethod("recordCustomMessage",
					new Class[] {String.class, int.class}); //$NON-NLS-1$
			listenerDurationFactoryMethod = listenerClass.getMethod("durationFactory",
					new Class[] {accumulatorClass}); //$NON-NLS-1$
			meterSetValueMethod = meterClass.getMethod("setValue",
					new Class[] {long.class}); //$NON-NLS-1$		
			eventLookupEventMethod = eventClass.getMethod("lookupEvent",
					new Class[] {String.class }); //$NON-NLS-1$	
			eventLookupMeterMethod = eventClass.getMethod("lookupMeter",
					new Class[] {String.class }); //$NON-NLS-1$
			meterIncrementValueMethod = meterClass.getMethod("incrementValue",
					new Class[] {long.class}); //$NON-NLS-1$
			
			
			Class pchCallableClass = Class.forName(CLASSNAME_PCH_PCHCALLABLE);
			Constructor listenerClassConstructor;
			boolean isExtendedConstructor = false;
			// The six-argument constructor is tried first; if it is absent, the three-argument
			// constructor is required, and its absence fails the whole initialization.
			try{
				listenerClassConstructor = listenerClass.getConstructor(new Class[]{String.class, String.class, String.class, String.class, pchCallableClass, boolean.class});
				isExtendedConstructor = true;
			}catch(Throwable t){
				listenerClassConstructor = listenerClass.getConstructor(new Class[]{String.class, String.class, pchCallableClass});
			}
			
			String appName = lookupAppName();
			String appVersion = lookupAppVersion();
			// A fresh id is generated each time this class is loaded; only the extended
			// constructor receives it.
			String instanceId = Id.createId().toString();
			
			// The three-argument constructor needs a callable, so a default callable is
			// instantiated by reflection; the extended path passes null for the callable and true
			// for its boolean.
			if(false == isExtendedConstructor){
				Class defaultCallableClass = Class.forName(CLASSNAME_DEFAULT_CALLABLE);	
				listener = listenerClassConstructor.newInstance(new Object[]{appName, appVersion, defaultCallableClass.newInstance()});
			}else{
				listener = listenerClassConstructor.newInstance(new Object[]{appName, appVersion, lookupAppId(), instanceId, null, true});
			
			}
			isRunning = true;
			logger.info("PCH successfully initialized.");
		} catch (Throwable t) {
			logger.warn("Failed to initialize PCH.", t);
			isRunning = false;
		}
	}

	/**
	 * Wraps a duration object produced by the listener's durationFactory; instances come only from
	 * lookupDurationByNameAndGroup and are started before they are returned to callers.
	 */
	public static class DurationRecorder {
		
		private Object durationObj;
		
		private DurationRecorder(Object d){
			this.durationObj = d;
		}
		
		/**
		 * The method is looked up on every call; a failure goes to handlerException and may stop
		 * PCH, and the recorder then stays unstarted.
		 */
		void start(){
			try{
				Method startMethod = durationClass.getMethod("start", new Class[] {}); //$NON-NLS-1$
				invokeMethod(startMethod, durationObj);
			}catch(Exception e){
				handlerException(e);
			}
		}
		
		public void stop(){
			try{
			Method stopMethod = durationClass.getMethod("stop", new Class[] {}); //$NON-NLS-1$
			invokeMethod(stopMethod, durationObj);
			}catch(Exception e){
				handlerException(e);
			}
		}	
	}

	/**
	 * isRunning is cleared even when shutdown throws, so no further calls reach a listener that
	 * may be half shut down.
	 */
	public static void stopPchListener(){
		if(isRunning){
			try{
				logger.info("Stopping PCH listener.");
				Method listenerShutdownMethod = listenerClass.getMethod("shutdown",
						new Class[0]); //$NON-NLS-1$
				invokeMethod(listenerShutdownMethod, listener);
			}catch(Exception e){
				logger.warn("Error while stopping PCH listener.", e);
			}
			isRunning = false;
		}
	}
	
	/**
	 * Resolves listener container name, then group, then the USER event named counterName, and
	 * records one occurrence on it.
	 */
	public static void recordUserEvent(String name, String group, String counterName){
		if(isRunning){
			try{
				Object eventObj = lookupEventByNameAndGroup(pcheventclass_user, name, group, counterName);
				invokeMethod(eventRecordEventMethod, eventObj);
			}catch(Exception e){
				handlerException(e);
			}
		}
	}
	/**
	 * The meter hangs off an item event inside the group, not off the group itself; value is added
	 * to its current reading.
	 */
	public static void increaseUserMeterValue(String name, String group, String itemName,String counterName, long value){
		if(isRunning){
			try{
				Object meterObj = lookupMetertByItemName(pcheventclass_user, name, group, itemName, counterName);
				invokeMethod(meterIncrementValueMethod, meterObj, value);	
			}catch(Exception e){
				handlerException(e);
			}
		}
	}
	public static void increaseRPCMeterValue(String name, String group, String itemName,String counterName, long value ){
		if(isRunning){
			try{
				Object meterObj = lookupMetertByItemName(pcheventclass_rpc, name, group, itemName, counterName);
				invokeMethod(meterIncrementValueMethod, meterObj, value);					
			}catch(Exception e){
				handlerException(e);
			}
		}		
	}
	/**
	 * Resets by setting the meter to 0 through setValue, unlike the increase methods, which add to
	 * it.
	 */
	public static void resetUserMeter(String name, String group, String itemName,String counterName){
		if(isRunning){
			try{
				Object meterObj = lookupMetertByItemName(pcheventclass_user, name, group, itemName, counterName);
				invokeMethod(meterSetValueMethod, meterObj, 0);		
			}catch(Exception e){
				handlerException(e);
			}
		}
	}
	public static void resetRPCMeter(String name, String group, String itemName,String counterName){
		if(isRunning){
			try{
				Object meterObj = lookupMetertByItemName(pcheventclass_rpc, name, group, itemName, counterName);
				invokeMethod(meterSetValueMethod, meterObj, 0);		
			}catch(Exception e){
				handlerException(e);
			}
		}
	}
	public static void recordRPCEvent(String name, String group, String counterName){
		if(isRunning){
			try{
				Object eventObj = lookupEventByNameAndGroup(pcheventclass_rpc, name, group, counterName);
				invokeMethod(eventRecordEventMethod, eventObj);			
			}catch(Exception e){
				handlerException(e);
			}
		}
	}
	
	/**
	 * Returns null when PCH is not running or the lookup fails; callers pass the result to
	 * stopRecordDuration, which accepts null.
	 */
	public static DurationRecorder startRecordUserDuration(String name, String group, String counterName){
		if(isRunning){
			try{
				DurationRecorder recorder = lookupDurationByNameAndGroup(pcheventclass_user, name, group, counterName, Duration);
				recorder.start();
				return recorder;
			}catch(Exception e){
				handlerException(e);
			}
		}
		return null;
	}
	
	public static DurationRecorder startRecordRPCDuration(String name, String group, String counterName){
		if(isRunning){
			try{
				DurationRecorder recorder = lookupDurationByNameAndGroup(pcheventclass_rpc, name, group, counterName, Duration);
				recorder.start();
				return recorder;
			}catch(Exception e){
				handlerException(e);
			}
		}
		return null;
	}
	
	/**
	 * A recorder started before PCH was stopped is not stopped once isRunning is false.
	 */
	public static void stopRecordDuration(DurationRecorder durationRecorder){
		if(isRunning ){
			if(durationRecorder != null)
				durationRecorder.stop();
		}
	}
	
	/**
	 * Sets an absolute value, always on a USER-class event; see lookupMeterByNameAndGroup for how
	 * the meter is found.
	 */
	public static void updateMeter(String name, String group, String counterName, long value){
		if(isRunning){
			try{
				Object meterObj = lookupMeterByNameAndGroup(name, group, counterName);
				invokeMethod(meterSetValueMethod, meterObj, value);
			}catch(Exception e){
				handlerException(e);
			}
		}
	}

	/**
	 * Sends the message straight to the listener at the CRITICAL level, with no container lookup.
	 */
	public static void recordCriticalMessage(String msg){
		if(isRunning){
			try{
				invokeMethod(listenerRecordCustomMessageMethod, listener, msg, listenerclass_critical);
			}
			catch(Exception e){
				handlerException(e);	
			}
		}
	}
	
	/**
	 * eventClass here is a USER or RPC constant object, not a java.lang.Class; each step's result
	 * is the target of the next reflective call.
	 */
	private static Object lookupEventByNameAndGroup(Object eventClass, String name, String groupName, String counterName) throws Exception{
		Object containerObj = invokeMethod(listenerLookupContainerMethod, listener, name);
		Object groupContainer = invokeMethod(containerLookupContainerMethod, containerObj, groupName);
		return invokeMethod(containerLookupEventMethod, groupContainer, eventClass, counterName);	
	}
	
	/**
	 * Same container path as lookupEventByNameAndGroup, then the event named itemName, then the
	 * meter named meterName on that event.
	 */
	private static Object lookupMetertByItemName(Object eventClass, String name, String groupName,String itemName,String meterName) throws Exception{
		Object containerObj = invokeMethod(listenerLookupContainerMethod, listener, name);
		Object groupContainer = invokeMethod(containerLookupContainerMethod, containerObj, groupName);
		Object ItemEvent = invokeMethod(containerLookupEventMethod,groupContainer,eventClass, itemName);
		return invokeMethod(eventLookupMeterMethod, ItemEvent, meterName);
		
	}
	
	/**
	 * counterName names both the event and its meter, e.g. counterName "Queue" finds event "Queue"
	 * in the group and then meter "Queue" on it.
	 */
	private static Object lookupMeterByNameAndGroup(String name, String groupName, String counterName) throws Exception{
		Object containerObj = invokeMethod(listenerLookupContainerMethod, listener, name);
		Object groupContainer = invokeMethod(containerLookupContainerMethod, containerObj, groupName);
		Object counterEvent = invokeMethod(containerLookupEventMethod, groupContainer, pcheventclass_user, counterName);
		return invokeMethod(eventLookupMeterMethod, counterEvent, counterName);
	}
	
	/**
	 * Finds the parent event, takes its accumulator named counterName (always Duration from the
	 * public callers), and asks the listener for a duration bound to that accumulator.
	 */
	private static DurationRecorder lookupDurationByNameAndGroup(Object eventClass, String name, String groupName, String parentEventName, String counterName) throws Exception{
		Object parentEventObj = lookupEventByNameAndGroup(eventClass, name, groupName, parentEventName);
		Object accumObj = invokeMethod(eventLookupAccumulatorMethod, parentEventObj, counterName);
		return new DurationRecorder(invokeMethod(listenerDurationFactoryMethod, listener, accumObj));

	}
	
	/**
	 * Only reflection lookup or invocation failures stop PCH, and each is logged; any other
	 * exception is dropped silently and PCH keeps running.
	 */
	private static void handlerException(Throwable t){
		if (t instanceof java.lang.NoSuchMethodException
				|| t instanceof java.lang.SecurityException) {
			logger.warn("Exception thrown while trying to get method using reflection. Stop PCH logging!", t); //$NON-NLS-1$
			isRunning = false;
		} else if (t instanceof java.lang.IllegalAccessException
				|| t instanceof java.lang.IllegalArgumentException
				|| t instanceof InvocationTargetException) {
			logger.warn(
					"Exception thrown while trying to invoke method using reflection. Stop PCH logging!", t); //$NON-NLS-1$
			isRunning = false;
		}
	}
	
	/**
	 * An exception thrown inside the target method arrives wrapped in InvocationTargetException,
	 * which handlerException treats as fatal for PCH.
	 */
	private static Object invokeMethod(Method method, Object obj, Object... parameters) throws Exception{
		return method.invoke(obj, parameters);   
	}
	
	private static String lookupAppName() {
			return APPNAME;
    }     
	
	private static String lookupAppId(){
		return APPGUID;
	}
	
	/**
	 * Reads Implementation-Version from the manifest of the archive that holds the API Case class;
	 * returns null if the class is missing, the archive cannot be opened, or it has no manifest.
	 */
	private static String lookupAppVersion(){
		String buildInfo=null;
		Class apiCaseClass = null;
		try {
			apiCaseClass = Class.forName(CLASSNAME_ICM_API_CASE);
		} catch (Throwable e) {
			// ICM API not available, so no version can be reported.
			return null;
		}
		
		try{
			String fpath = apiCaseClass.getProtectionDomain().getCodeSource().getLocation().getFile();
			// The code-source location is URL-encoded, so escaped spaces must be restored before
			// opening, e.g. /lib/my%20dir/api.jar becomes /lib/my dir/api.jar.
			fpath = fpath.replaceAll("%20", " "); //$NON-NLS-1$ //$NON-NLS-2$
			JarFile jf = new JarFile(fpath);
			try {
				Manifest mf = jf.getManifest();
				
				if (mf != null) {
					Attributes attr = mf.getMainAttributes();
					buildInfo = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
				} 
			} finally {
				// The archive is closed even when reading the manifest fails; any exception then
				// yields a null version.
				jf.close();
			}
			
		}catch(Exception ex){
			buildInfo = null;
		}	
		return buildInfo;
	}
}
