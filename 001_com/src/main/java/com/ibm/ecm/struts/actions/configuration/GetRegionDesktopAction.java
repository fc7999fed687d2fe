/*
 * Picks one desktop configuration for a client-supplied region and returns it as JSON.
 * executeBaseAction first checks the view right for desktops. It then loads the requested
 * configuration, gets its list of the requested type, and sorts it by name if asked. It walks that
 * list for the first desktop that supports workflow notification and whose default P8 repository
 * has a connection point ending in a colon plus the requested isoRegion. If no desktop matches,
 * the desktop flagged as default is returned instead; with neither, the mediator gets null.
 * Failures are logged and reported as a configuration error, and the mediator from createMediator
 * is written out on every path.
 */
package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class GetRegionDesktopAction extends AbstractConfigurationAction {

	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// Get any parameters for this request
		String appName = request.getParameter("application");
		Logger.logDebug(this, methodName, request, "appName = " + appName);
		String configName = request.getParameter("configuration");
		Logger.logDebug(this, methodName, request, "configName = " + configName);
		String id = request.getParameter("id");
		Logger.logDebug(this, methodName, request, "id = " + id);
		String isoRegion = request.getParameter("isoRegion");
		Logger.logDebug(this, methodName, request, "isoRegion = " + isoRegion);
		String listType = request.getParameter("type");
		Logger.logDebug(this, methodName, request, "listType = " + listType);
		String sorted = request.getParameter("sorted"); // the list is sorted by name only when this is "true"
		Logger.logDebug(this, methodName, request, "sorted = " + sorted);

		// Create the configuration mediator
		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);

		// Check that the user is allowed to do this
		if (!checkViewRight(request, configMediator, "desktop")) {
			writeJSONMediator(request, response);
			Logger.logExit(this, methodName, request);
			return;
		}

		try {
			// Get the full configuration
			ConfigurationObject config = getConfiguration(appName, configName, id, request, configMediator);

			// The list for listType is cast to desktops without a check. A null from getList makes
			// addAll throw, and the catch below turns that into desktop.configError.
			Collection<DesktopConfig> collectionDesktops = (Collection<DesktopConfig>)config.getList(listType, appName, request);
			ArrayList<DesktopConfig> listDesktops = new ArrayList<DesktopConfig>();
			listDesktops.addAll(collectionDesktops);

			if(sorted !=null && sorted.equalsIgnoreCase("true") && collectionDesktops != null){
				Collections.sort(listDesktops, new Comparator<DesktopConfig>() {

					@Override
					public int compare(DesktopConfig item1, DesktopConfig item2) {
						// Returns 0 when an item or name is null. Otherwise String.compareTo
						// orders by character code, so "Zeta" sorts before "alpha".
						if( item1 != null && item2 != null && item1.getName() != null && item2.getName() != null){
							return item1.getName().compareTo(item2.getName());
						}
						return 0;
					}
				});
			}

			DesktopConfig defaultDesktop = null;
			DesktopConfig desktopConfig = null;
			Iterator<DesktopConfig> it = listDesktops.iterator();
			while (it.hasNext()) {
				desktopConfig = it.next();
				// Only the exact string "Yes" marks a default. If several desktops carry it, the
				// last one seen before the loop ends or breaks is kept.
				String isDefault = desktopConfig.getDefault();
				if (isDefault != null && isDefault.equals("Yes")) {
					defaultDesktop = desktopConfig;
				}
				// To be compared by region, a desktop needs a default repository id, and that id
				// must resolve to a repository of type "p8" with a non-empty connection point.
				if (desktopConfig.getSupportWorkflowNotification()) {
					Logger.logDebug(this, methodName, request, "Desktop supports workflow notification, name = " + desktopConfig.getName());
					String defaultRepositoryId = desktopConfig.getDefaultRepositoryId();
					if (defaultRepositoryId != null) {
						Logger.logDebug(this, methodName, request, "Default repository Id = " + defaultRepositoryId);
						RepositoryConfig defaultRepoConfig = desktopConfig.getRepository(defaultRepositoryId);
						if (defaultRepoConfig != null && defaultRepoConfig.getType().equals("p8")) {
							// If the desktop and server have the same connection point and isoRegion, then return the desktop
							String connectionPoint = defaultRepoConfig.getConnectionPoint();
							if (connectionPoint != null && connectionPoint.length() > 0) {
								Logger.logDebug(this, methodName, request, "Repository connection point = " + connectionPoint);
								// the isoRegion is the part after the last colon of the connection point
								int index = connectionPoint.lastIndexOf(':', connectionPoint.length());
								if (index != -1) {
									String currentIsoRegion = connectionPoint.substring(index + 1);
									// A missing isoRegion parameter never matches, because
									// equals(null) is false.
									if (currentIsoRegion != null && currentIsoRegion.equals(isoRegion)) {
										Logger.logDebug(this, methodName, request, "Repository id: " + defaultRepositoryId);
										Logger.logDebug(this, methodName, request, "Connection point: " + connectionPoint);
										// Breaking leaves desktopConfig pointing at the match and
										// skips the reset to null at the bottom of the loop.
										break;
									}
								}
							}
						}
					}
				}
				// Reset desktopConfig to null as we did not find a desktop with the matching connection point
				desktopConfig = null;
			}
			// desktopConfig is non-null here only if the loop broke on a match. The default
			// desktop is therefore a fallback, and with no default either, null is set on the
			// mediator.
			if (desktopConfig == null && defaultDesktop != null) {
				desktopConfig = defaultDesktop;
				Logger.logDebug(this, methodName, request, "Could not locate a desktop and repository with workflow notification and matching connection point.");
				Logger.logDebug(this, methodName, request, "Returning default repository: " + desktopConfig.getDefaultRepositoryId());
			}		
			configMediator.setConfigurationObject(desktopConfig);
		}
		catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			// Every failure, from loading through the scan, is reported with this single key and
			// without the exception message.
			configMediator.addError("desktop.configError");
		}
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Create the mediator.
	 * @param request The request
	 * @return a base mediator
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {

		final String methodName = "createMediator";
		Logger.logEntry(this, methodName, request);

		ConfigurationMediator configurationMediator = new ConfigurationMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", configurationMediator);

		Logger.logExit(this, methodName, request);
		return configurationMediator;
	}

	/**
	 * Accepts every request without looking at it. Within this class, the view-right check in
	 * executeBaseAction is the only gate.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {

		return true;
	}

	/**
	 * Left empty, so nothing extra is recorded for logFDC.
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {

	}
}
