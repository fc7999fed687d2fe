/*
 * Gives plugin code access to Content Manager OnDemand for the current HTTP request: the server
 * handle, documents by id and template, privilege masks for hits, and adding or reading notes.
 * Connections are resolved through ODPluginServiceUtil, and document and note work goes through
 * ODContentUtil. Entry and exit are logged for the note calls. Only classes in this package can
 * construct it.
 */
package com.ibm.ecm.extension;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.od.ODAnnotationMediator;
import com.ibm.ecm.mediator.od.ODHitMediator;
import com.ibm.ecm.util.od.ODConnection;
import com.ibm.ecm.util.od.ODContentUtil;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODServer;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class ODPluginServiceCallbacks {
	private HttpServletRequest request = null;
	private PluginLogger pluginLogger = null;
	private MessageResources navigatorResources = null;

	ODPluginServiceCallbacks(HttpServletRequest request, PluginLogger pluginLogger,
			MessageResources navigatorResources) {
		this.request = request;
		this.pluginLogger = pluginLogger;
		this.navigatorResources = navigatorResources;
	}

	/**
	 * Returns null when no OnDemand connection is registered for the repository id.
	 */
	public ODServer getODServer(String repositoryId) {
		ODConnection odConnection;
		ODServer odServer = null;

		odConnection = ODPluginServiceUtil.getODServer(request, repositoryId);
		if (odConnection != null) {
			odServer = odConnection.getODServer();
		}
		return odServer;
	}
	
	public ODHit getODDocument(String repositoryId, String documentId, String templateName) throws java.lang.Exception {
		return ODContentUtil.retrieveDocument(request, repositoryId, documentId, templateName);
	}
	
	/**
	 * Returns null for a blank repository id, an empty or null list, or a missing connection. One
	 * mediator is set to the folder once and then reused for each hit, so each mask is read right
	 * after its own setHit. A hit that appears twice in the list keeps one entry, and the map size
	 * can be smaller than the list.
	 */
	public HashMap<ODHit, Long> getODPrivilegeMasks(String repositoryId, ODFolder folder, List<ODHit> items) throws java.lang.Exception {
		ODConnection connection;
		ODHitMediator hitMediator;
		HashMap<ODHit, Long> privMasks;
		
		if (repositoryId == null || repositoryId.isEmpty())
		{
			return null;
		}
		
		if (items == null || items.size() == 0)
		{
			return null;
		}
		
		connection = ODPluginServiceUtil.getODServer(request, repositoryId);
		if (connection == null)
		{
			return null;
		}
		
		hitMediator = new ODHitMediator(request, navigatorResources, request.getLocale());
		hitMediator.setFolder(folder);
		privMasks = new HashMap<ODHit, Long>(items.size());
		for (ODHit item : items)
		{
			hitMediator.setHit(item);
			privMasks.put(item,  hitMediator.getPrivileges());
		}	
		return privMasks;
	}
	
	/**
	 * Passes the note settings through to ODContentUtil.addNote and returns the mediator it
	 * produces. No exception is declared, so failures surface only as runtime exceptions.
	 */
	public ODAnnotationMediator addODNote(String repositoryId, String documentId, String templateName, String noteGroupName,
			String noteText, boolean noteIsOKToCopy, boolean noteIsPublic) {
		ODAnnotationMediator mediator;
		String methodName = "addODNote";

		pluginLogger.logEntry(this, methodName, request);
		mediator = ODContentUtil.addNote(request, navigatorResources, repositoryId, documentId, templateName, noteGroupName, noteText, noteIsOKToCopy, noteIsPublic);
		pluginLogger.logExit(this, methodName, request);
		return mediator;
	}
	
	/**
	 * Returns the Vector array from ODContentUtil.retrieveNativeAnnotations unchanged; if that
	 * call throws, the exit is not logged.
	 */
	public Vector[] getODNotes(String repositoryId, String documentId, String templateName) throws java.lang.Exception {
		String methodName = "getODNotes";
		Vector[] hitAndNotes;
		
		pluginLogger.logEntry(this, methodName, request);
		hitAndNotes = ODContentUtil.retrieveNativeAnnotations(request, repositoryId, documentId, templateName);
		pluginLogger.logExit(this, methodName, request);
		return hitAndNotes;
	}	
}
