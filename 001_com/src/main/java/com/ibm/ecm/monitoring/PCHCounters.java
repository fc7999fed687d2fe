/*
 * Builds and caches PCH listener objects (events, containers and "Duration" accumulators) keyed by
 * slash-separated RPC action names, so callers can time operations. initializeListener must run
 * first: it reads the release from a properties resource, creates the listener and the caches, and
 * sets enabled only if every step succeeds. While disabled, the getters and creators return null.
 * createRPCActionDurationAccumulator resolves a name through getEvent, which walks the path
 * segments to find or create the matching event. For repository-prefixed names it also records a
 * parent accumulator, so one timing can be counted against both the specific action and the
 * generic one. The caches are shared static maps; methods that add entries are synchronized, while
 * plain reads are not.
 */
package com.ibm.ecm.monitoring;

import com.filenet.pch.Accumulator;
import com.filenet.pch.Container;
import com.filenet.pch.Duration;
import com.filenet.pch.Event;
import com.filenet.pch.Listener;
import com.filenet.pch.PCHeventClass;
import com.ibm.ecm.serviceability.Logger;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper class used to bind PCH objects with the IBM Content Navigator performance counters.
 */
public class PCHCounters {

	/**
	 * First path segment that getEvent treats as the plugins container, whose next segment names a
	 * per-plugin sub-container.
	 */
	public static String PCH_PLUGINS = "plugins";

	private static Listener pchListener;

	/**
	 * Guarded by the synchronized initializeListener and set before any work, so a failed
	 * initialization is never retried.
	 */
	private static boolean initialized = false;

	/**
	 * Volatile because unsynchronized methods read it; it is written after all maps are assigned,
	 * so a thread that sees true also sees the maps.
	 */
	private static volatile boolean enabled = false;

	/**
	 * Holds events under the full action name and also under parent names: a bare segment such as
	 * "search", or "admin/search" for container-scoped parents.
	 */
	private static ConcurrentMap<String, Event> events;
	/**
	 * Keyed both by full action names (via createRPCActionDurationAccumulator) and by parent event
	 * names (via getEvent).
	 */
	private static ConcurrentMap<String, Accumulator> durationAccumulators;
	private static ConcurrentMap<String, Container> containers;
	/**
	 * The accumulator that PchRpcMonitoringCounter.start times against, keyed by full action name.
	 */
	private static ConcurrentMap<String, Accumulator> actionDurationAccumulators;
	/**
	 * Filled only by getEvent for repository-prefixed names; it maps the full action name to the
	 * generic parent's accumulator, which stop also feeds.
	 */
	private static ConcurrentMap<String, Accumulator> parentActionDurationAccumulators;

	//Duration
	public static String DURATION_ACCUMULATOR = "Duration";
	
	//Counters
	public static String ADD_DOCUMENT = "Add Document";
	
	public static String ADD_FOLDER = "Add Folder";
	
	public static String ADD_CUSTOM_OBJECT = "Add Custom Object";
	
	public static String CHECKOUT_DOCUMENT = "Checkout";
	
	public static String CHECKIN_DOCUMENT = "Checkin";
	
	public static String DOWNLOAD = "Download as Original";
	
	public static String DOWNLOAD_PDF = "Download as PDF";
	
	public static String CANCEL_CHECKOUT = "Cancel Checkout";

	public static String DELETE_ITEM = "Delete Item";

	public static String MODIFY_PROPERTIES = "Modify Properties";

	public static String SEARCH = "Search";
	
	public static String PREVIEW = "Preview";
	
	public static String THUMBNAIL = "Generate Thumbnail";
	
	public static String OPEN_PAGE_SNOWBOUND = "Display Page (Snowbound)";

	public static String OPEN_PAGE_OUTSIDE_IN = "Display Page (Outside In)";

	public static String ADD_TEAMSPACE = "Add Teamspace";
	
	public static String LIST_TEAMSPACES = "Retrieve Teamspaces";
	
	public static String LIST_ROLES = "Retrieve Roles";

	public static String GET_ACTIONS = "Get Actions";

	public static String DESKTOP_PREFIX = "ICN Desktop - ";

	public static String LISTFAVORITE_ACTIONS = "List Favorite";

	public static String GETDESKTOP_ACTIONS = "Get Desktop";

	public static String USER_ACTIONS = "User";

	public static String GETPREPARED_ACTIONS = "Get Prepared";

	public static String GETCONVERTEDDOCUMENT_ACTIONS = "Get Converted Document";

	public static String LOGON_ACTIONS = "Log On";

	public static String GET_FILE_NAMES = "Get File Names";

	public static String DELETE_SHARE = "Delete Share";

	public static String DELETE_SHARE_BOX = "Delete Share - Box";

	public static String DELETE_SHARE_P8 = "Delete Share - P8";

	public static String DELETE_SHARE_CM8 = "Delete Share - CM8";

	public static String GET_SHARE_STATUS = "Get Share Status";

	public static String GET_SHARE_STATUS_BOX = "Get Share Status - Box";

	public static String GET_SHARE_STATUS_P8 = "Get Share Status - P8";

	public static String GET_SHARE_STATUS_CM8 = "Get Share Status - CM8";

	public static String GET_NEXT_WORKITEM = "Get Next Workitem - P8";

	public static String LIST_REDACTION_POLICIES = "Retrieve Redaction Policies";

	/**
	 * Synchronized so that concurrent first requests create only one listener; the request is used
	 * only for error logging.
	 */
	public static synchronized void initializeListener(HttpServletRequest request) {
		if (!initialized) {
			try {		
				//We are initialized even if we fail because we dont want to keep trying to initialize for every request
				initialized = true;
				
				// If the resource is missing, getResourceAsStream yields null and Properties.load
				// throws, which lands in the catch and leaves enabled false.
				Properties installProperties = loadFile("wcversion.properties");
				// A missing "version" key passes a null release to the listener.
				String release = (String)installProperties.get("version");

				pchListener = new Listener("IBM Content Navigator", release);
				events = new ConcurrentHashMap<String, Event>();
				durationAccumulators = new ConcurrentHashMap<String, Accumulator>();
				containers = new ConcurrentHashMap<String, Container>();
				actionDurationAccumulators = new ConcurrentHashMap<String, Accumulator>();
				// Every map is created before enabled is set, because the getters dereference them
				// as soon as enabled is true.
				parentActionDurationAccumulators = new ConcurrentHashMap<String, Accumulator>();

				//Everything worked fine
				enabled = true;
				
				//PCH Listener initalized
				System.out.println("PCH Listener initalized.");
			} catch (Exception e) {
				//We failed to initialize, put something in the system output and log an error
				System.out.println("Problem initialzing PCH Listener. See log for details.");
				Logger.logError(PCHCounters.class,  "initializeListener", request, e);
			}
		}
	}

	/**
	 * Callers check this before touching the listener, since pchListener is null until
	 * initialization succeeds.
	 */
	protected static boolean isEnabled() {
		return enabled;	
	}

	protected static Listener getListener() {
		return pchListener;
	}
	
	/**
	 * Unsynchronized fast path: null means either disabled or not yet created, and the caller then
	 * falls back to createRPCActionDurationAccumulator.
	 */
	protected static Accumulator getRPCActionDurationAccumulator(String fullActionName) {
		Accumulator durationAccumulator = null;
		if (enabled) {
			durationAccumulator = actionDurationAccumulators.get(fullActionName);
		}
		return durationAccumulator;
	}

	/**
	 * Returns null for names without a repository prefix (for example "/search" or "container/x"),
	 * because getEvent adds no parent entry for them.
	 */
	protected static Accumulator getRPCParentActionDurationAccumulator(String fullActionName) {
		Accumulator durationAccumulator = null;
		if (enabled) {
			durationAccumulator = parentActionDurationAccumulators.get(fullActionName);
		}
		return durationAccumulator;
	}
	
	/**
	 * Re-checks the map under the lock, so two threads that both missed the fast path create the
	 * accumulator only once.
	 */
	protected static synchronized Accumulator createRPCActionDurationAccumulator(String fullActionName) {
		Accumulator durationAccumulator = null;
		if (enabled) {
			durationAccumulator = actionDurationAccumulators.get(fullActionName);
			if (durationAccumulator == null) {
				Event event = getEvent(fullActionName);
				if (event != null) {
					// Null stays the result if getEvent cannot map the name, so no accumulator is
					// cached and the resolution is retried on the next call.
					durationAccumulator = event.lookupAccumulator(DURATION_ACCUMULATOR);
					durationAccumulators.putIfAbsent(fullActionName, durationAccumulator);
					actionDurationAccumulators.putIfAbsent(fullActionName, durationAccumulator);
				}
			}
		}
		return durationAccumulator;
	}

	/**
	 * Each call asks the listener for a new Duration, so concurrent timings on one accumulator do
	 * not share start state.
	 */
	protected static Duration getDuration(Accumulator durationAccumulator) {
		Duration duration = null;
		if (enabled) {
			duration = pchListener.durationFactory(durationAccumulator);
		}
		return duration;
	}

	/**
	 * Called only from synchronized methods. A leading slash makes split produce an empty first
	 * element, which is skipped: "/p8/search" gives ["", "p8", "search"], so firstIndex is 1 and
	 * the two-segment branch applies.
	 */
	private static synchronized Event getEvent(String eventName) {
		Event event = null;
		if (enabled) {
			event = events.get(eventName);
			if (event == null) {
				String[] actionNameParts = eventName.split("/");
				int firstIndex = 0;
				if (actionNameParts[0].length() == 0) {
					firstIndex = 1;
				}
				
				// One segment, as in "search": a top-level RPC event on the listener.
				if (firstIndex + 1 == actionNameParts.length) {
					event = pchListener.lookupEvent(PCHeventClass.RPC, actionNameParts[firstIndex]);					
				}
				else if (firstIndex + 2 == actionNameParts.length) {
					// Repository prefix, as in "p8/search": the parent "search" is fetched or
					// created at top level and cached under its bare name, then "p8" becomes a
					// sub-event of it. The same cache key serves a plain "/search" action.
					if (actionNameParts[firstIndex].equalsIgnoreCase("p8") ||
						actionNameParts[firstIndex].equalsIgnoreCase("cm")	||
						actionNameParts[firstIndex].equalsIgnoreCase("od")  ||
						actionNameParts[firstIndex].equalsIgnoreCase("cmis")||
						actionNameParts[firstIndex].equalsIgnoreCase("box") ) {
						Event parentEvent = events.get(actionNameParts[firstIndex + 1]);
						if (parentEvent == null) {
							parentEvent = pchListener.lookupEvent(PCHeventClass.RPC, actionNameParts[firstIndex + 1]);
						}
						if (parentEvent != null) {
							events.putIfAbsent(actionNameParts[firstIndex + 1], parentEvent);
							event = parentEvent.lookupEvent(actionNameParts[firstIndex], true);
						}
						// The parent's accumulator is linked to the full name so that stop records
						// the elapsed time under "search" as well as under "p8/search".
						Accumulator parentDurationAccumulator = durationAccumulators.get(actionNameParts[firstIndex + 1]);
						if (parentDurationAccumulator == null && parentEvent != null) {
							parentDurationAccumulator = parentEvent.lookupAccumulator(DURATION_ACCUMULATOR);
							durationAccumulators.putIfAbsent(actionNameParts[firstIndex + 1], parentDurationAccumulator);
						}
						if (parentDurationAccumulator != null) {
							parentActionDurationAccumulators.putIfAbsent(eventName, parentDurationAccumulator);
						}
					}
					else if (actionNameParts[firstIndex].equalsIgnoreCase("container") ||
							actionNameParts[firstIndex].equalsIgnoreCase("applets") ||
							actionNameParts[firstIndex].equalsIgnoreCase("admin") ||
							actionNameParts[firstIndex].equalsIgnoreCase("sync") ||
							actionNameParts[firstIndex].equalsIgnoreCase("v1")) {
						// Container prefix, as in "admin/users": the event lives in the container
						// named by the first segment, and that container is cached under that
						// name.
						Container container = containers.get(actionNameParts[firstIndex]);
						if (container == null) {
							container = pchListener.lookupContainer(actionNameParts[firstIndex]);
							if (container != null) {
								containers.putIfAbsent(actionNameParts[firstIndex], container);
							}
						}
						if (container != null) {
							event = container.lookupEvent(PCHeventClass.RPC, actionNameParts[firstIndex + 1]);
						}
					}
				}				
				else if (firstIndex + 3 == actionNameParts.length) {
					// "admin/p8/search": the parent "search" is taken from the "admin" container
					// and cached as "admin/search", which keeps it apart from the top-level
					// "search". "p8" then becomes its sub-event.
					if (actionNameParts[firstIndex].equalsIgnoreCase("admin") ||
						actionNameParts[firstIndex].equalsIgnoreCase("sync")	) {
						Container container = containers.get(actionNameParts[firstIndex]);
						if (container == null) {
							container = pchListener.lookupContainer(actionNameParts[firstIndex]);
							if (container != null) {
								containers.putIfAbsent(actionNameParts[firstIndex], container);
							}
						}
						if (container != null) {
							if (actionNameParts[firstIndex + 1].equalsIgnoreCase("p8") ||
								actionNameParts[firstIndex + 1].equalsIgnoreCase("cm")	||
								actionNameParts[firstIndex + 1].equalsIgnoreCase("od")  ||
								actionNameParts[firstIndex + 1].equalsIgnoreCase("cmis")||
								actionNameParts[firstIndex + 1].equalsIgnoreCase("box") ) {
								StringBuilder parentEventLookup = new StringBuilder();
								parentEventLookup.append(actionNameParts[firstIndex]);
								parentEventLookup.append("/");
								parentEventLookup.append(actionNameParts[firstIndex + 2]);
								Event parentEvent = events.get(parentEventLookup.toString());
								if (parentEvent == null) {
									parentEvent = container.lookupEvent(PCHeventClass.RPC, actionNameParts[firstIndex + 2]);
									if (parentEvent != null)
										events.putIfAbsent(parentEventLookup.toString(),  parentEvent);
								}
								if (parentEvent != null) {								
									event = parentEvent.lookupEvent(actionNameParts[firstIndex + 1], true);
								}
								Accumulator parentDurationAccumulator = durationAccumulators.get(parentEventLookup.toString());
								if (parentDurationAccumulator == null && parentEvent != null) {
									parentDurationAccumulator = parentEvent.lookupAccumulator(DURATION_ACCUMULATOR);
									durationAccumulators.putIfAbsent(parentEventLookup.toString(), parentDurationAccumulator);
								}
								if (parentDurationAccumulator != null) {
									parentActionDurationAccumulators.putIfAbsent(eventName, parentDurationAccumulator);
								}
							}
						}
					}
					else if (actionNameParts[firstIndex].equalsIgnoreCase(PCH_PLUGINS)) {
						// "plugins/X/action": the shared "plugins" container and its sub-container
						// X (cached as "plugins/X") are resolved, then the RPC event is looked up
						// inside X.
						StringBuilder containerName = new StringBuilder();
						containerName.append(actionNameParts[firstIndex]);
						containerName.append("/");
						containerName.append(actionNameParts[firstIndex + 1]);
						Container container = containers.get(containerName.toString());
						if (container == null) {
							Container pluginContainer = containers.get(actionNameParts[firstIndex]);
							if (pluginContainer == null) {
								pluginContainer = pchListener.lookupContainer(actionNameParts[firstIndex]);
								if (pluginContainer != null)
									containers.put(actionNameParts[firstIndex], pluginContainer);
							}
							if (pluginContainer != null) {
								container = pluginContainer.lookupContainer(actionNameParts[firstIndex + 1]);
								if (container != null) {
									containers.put(containerName.toString(), container);
								}
							}
						}
						if (container != null) {
							event = container.lookupEvent(PCHeventClass.RPC, actionNameParts[firstIndex + 2]);
						}
					}
					else if (actionNameParts[firstIndex].equalsIgnoreCase("p8") ||
							actionNameParts[firstIndex].equalsIgnoreCase("cm")	||
							actionNameParts[firstIndex].equalsIgnoreCase("od")  ||
							actionNameParts[firstIndex].equalsIgnoreCase("cmis")||
							actionNameParts[firstIndex].equalsIgnoreCase("box")	) {
						// "p8/x/search" builds the chain search, then x, then p8, with search
						// cached under its bare name. The time is also recorded against "search".
						Event parentEvent = events.get(actionNameParts[firstIndex + 2]);
						if (parentEvent == null) {
							parentEvent = pchListener.lookupEvent(PCHeventClass.RPC, actionNameParts[firstIndex + 2]);
						}
						Event subEvent = null;
						if (parentEvent != null) {
							events.putIfAbsent(actionNameParts[firstIndex + 2], parentEvent);
							subEvent = parentEvent.lookupEvent(actionNameParts[firstIndex + 1], true);
						}
						// The event stays null when no parent could be found, so nothing is cached
						// for the full name.
						if (subEvent != null) {
							event = subEvent.lookupEvent(actionNameParts[firstIndex], true);
						}
						Accumulator parentDurationAccumulator = durationAccumulators.get(actionNameParts[firstIndex + 2]);
						if (parentDurationAccumulator == null && parentEvent != null) {
							parentDurationAccumulator = parentEvent.lookupAccumulator(DURATION_ACCUMULATOR);
							durationAccumulators.putIfAbsent(actionNameParts[firstIndex + 2], parentDurationAccumulator);
						}
						if (parentDurationAccumulator != null) {
							parentActionDurationAccumulators.putIfAbsent(eventName, parentDurationAccumulator);
						}
					}				
				}
				// Only resolved names are cached. Unmatched shapes, such as four segments or an
				// unknown prefix, return null and are parsed again on each call.
				if (event != null) {
					events.putIfAbsent(eventName, event);
				}
			}
		}
		return event;
	}

	/**
	 * Resolves the name through this class's class loader, so the file must be on the same
	 * classpath; any failure propagates to initializeListener.
	 */
	private static Properties loadFile(String fileName)  throws Exception {		
		ClassLoader cl = PCHCounters.class.getClassLoader();
		InputStream is = cl.getResourceAsStream(fileName);
		Properties rawMap = new Properties();
		rawMap.load(is);
		is.close();		
		return rawMap;
	}
}
