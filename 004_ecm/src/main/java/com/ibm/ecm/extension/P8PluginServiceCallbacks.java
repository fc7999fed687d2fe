package com.ibm.ecm.extension;

import com.filenet.api.collection.AnnotationSet;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.property.PropertyFilter;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.p8.P8HitMediator;
import com.ibm.ecm.search.p8.P8Query;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWSession;

import java.util.HashMap;
import java.util.List;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

/**
 * Callbacks for the plug-in service to connect to P8.
 */
public class P8PluginServiceCallbacks {

	/**
	 * Holds the request of one plug-in service call. Every lookup below finds its P8 connection
	 * through this request, so an instance serves only that call.
	 */
	private HttpServletRequest request;
	private PluginLogger pluginLogger;
	private MessageResources navigatorResources;

	/**
	 * Package-private, so only classes in this package build the callbacks. The three arguments
	 * are kept as given.
	 */
	P8PluginServiceCallbacks(HttpServletRequest request, PluginLogger pluginLogger, MessageResources navigatorResources) {
		this.request = request;
		this.pluginLogger = pluginLogger;
		this.navigatorResources = navigatorResources;
	}

	/**
	 * Get the connection corresponding to this P8 Repository.
	 * 
	 * @param repositoryId
	 * @return The P8 Connection (or null if there has not been a connection established for this repository yet).
	 */
	public Connection getP8Connection(String repositoryId) {
		Connection ceConnection = null;
		// Returns null when no P8 connection is stored on the request for this repository id. The
		// getters below all return null in that case.
		P8Connection p8Connection = P8PluginServiceUtil.getP8Connection(request, repositoryId);
		if (p8Connection != null) {
			ceConnection = p8Connection.getCEConnection();
		}
		return ceConnection;
	}

	/**
	 * Get the P8Connection object (to be passed into the P8Utility methods)
	 * 
	 * @param repositoryId
	 * @return The P8Connection object
	 */
	public P8Connection getP8ConnectionObject(String repositoryId) {
		// Same lookup as getP8Connection, but returns the wrapper that the P8Util and
		// P8ContentUtil helpers take rather than the bare connection.
		P8Connection p8Connection = P8PluginServiceUtil.getP8Connection(request, repositoryId);
		return p8Connection;
	}

	/*
	 * Get a Workflow session for the repository and connection point, or null if no P8 connection has been
	 * established yet.
	 */
	public VWSession getVWSession(String repositoryId, String connectionPoint) throws Exception {
		String methodName = "getVWSession";
		pluginLogger.logEntry(this, methodName, this.request);
		VWSession vwSession = null;
		try {
			P8Connection p8Connection = P8PluginServiceUtil.getP8Connection(request, repositoryId);
			// With no connection the session stays null and only a debug message is written; no
			// exception is raised.
			if (p8Connection != null) {
				vwSession = P8Workflow.getVWSessionUsingConnection(p8Connection, repositoryId, connectionPoint, true,
						request);
			} else {
				pluginLogger.logDebug(this, methodName, this.request,
						"No P8Connection has been established with the repository.");
			}
		} catch (Exception e) {
			// The error is logged and rethrown unchanged, so on this path no exit message is
			// written.
			pluginLogger.logError(this, methodName, request, e);
			throw e;
		}
		pluginLogger.logExit(this, methodName, this.request);
		return vwSession;
	}

	/**
	 * Get the ObjectStore corresponding to this P8 Repository.
	 * 
	 * @param repositoryId
	 * @return The ObjectStore (or null if there has not been a connection established for this repository yet).
	 */
	public ObjectStore getP8ObjectStore(String repositoryId) {
		ObjectStore objectStore = null;
		P8Connection p8Connection = P8PluginServiceUtil.getP8Connection(request, repositoryId);
		if (p8Connection != null) {
			objectStore = p8Connection.getObjectStore();
		}
		return objectStore;
	}

	/**
	 * Get the Domain corresponding to this P8 Repository.
	 * 
	 * @param repositoryId
	 * @return The Domain (or null if there has not been a connection established for this repository yet).
	 */
	public Domain getP8Domain(String repositoryId) {
		String methodName = "getP8Domain";
		Domain domain = null;
		P8Connection p8Connection = P8PluginServiceUtil.getP8Connection(request, repositoryId);
		if (p8Connection != null) {
			domain = p8Connection.getDomain();
			try {
				// If the cached domain lacks its object stores, properties or connection points,
				// it is fetched again. That costs a server round trip, so a domain that already
				// carries all three is returned as is.
				if (domain.get_ObjectStores() == null || domain.getProperties() == null
						|| domain.get_PEConnectionPoints() == null) {
					pluginLogger.logDebug(this, methodName, this.request, "Loading the full domain object");
					domain.refresh();
				} else {
					pluginLogger.logDebug(this, methodName, this.request, "using domain object from cache");
				}

			} catch (Exception e) {
				// Any failure while reading the cached values is treated like missing values and
				// the domain is refreshed instead. A failure in refresh itself still propagates.
				pluginLogger.logDebug(this, methodName, this.request, "Loading the full domain object");
				domain.refresh();
			}
		}
		return domain;
	}

	/**
	 * Get the Domain corresponding to this P8 Repository.
	 * 
	 * @param repositoryId
	 * @param filter
	 *            Filter to limit the properties retrieved
	 * @return The Domain (or null if there has not been a connection established for this repository yet).
	 */
	public Domain getP8Domain(String repositoryId, PropertyFilter filter) {
		Domain domain = null;
		P8Connection p8Connection = P8PluginServiceUtil.getP8Connection(request, repositoryId);
		if (p8Connection != null) {
			domain = p8Connection.getDomain();
			// This overload always refreshes with the caller's filter, even when a cached domain
			// exists.
			domain.refresh(filter);
		}
		return domain;
	}

	/**
	 * Get the Subject corresponding to this P8 Repository.
	 * 
	 * @param repositoryId
	 * @return The Subject (or null if there has not been a connection established for this repository yet).
	 */
	public Subject getP8Subject(String repositoryId) {
		Subject subject = null;
		P8Connection p8Connection = P8PluginServiceUtil.getP8Connection(request, repositoryId);
		if (p8Connection != null) {
			subject = p8Connection.getSubject();
		}
		return subject;
	}

	/**
	 * Get a P8 Document.
	 * 
	 * @param repositoryId
	 * @param documentId
	 * @param vsId
	 * @param version
	 * @return document
	 */
	public Document getP8Document(String repositoryId, String documentId, String vsId, String version) {
		// The lookup goes through this request's connection; documentId, vsId and version are
		// passed through as given.
		return P8ContentUtil.retrieveDocument(request, repositoryId, documentId, vsId, version);
	}

	/**
	 * Get the PropertyFilter for the P8 Document properties
	 * 
	 * @return PropertyFilter
	 */
	public PropertyFilter getP8DocumentResultsPropertyFilter() {
		return P8Query.getDocumentPropertyFilter();
	}

	/**
	 * Get the PropertyFilter for the P8 Folder properties
	 * 
	 * @return PropertyFilter
	 */
	public PropertyFilter getP8FolderResultsPropertyFilter() {
		return P8Query.getFolderPropertyFilter();
	}

	/**
	 * Get the privilege masks from P8.
	 * 
	 * @return results
	 */
	public HashMap<Object, Long> getP8PrivilegeMasks(String repositoryId, List<Object> hits) throws Exception {

		// no repository ID then bail
		if (repositoryId == null || repositoryId.isEmpty()) {
			// The early exits return null, never an empty map, so callers must check for null.
			return null;
		}

		// no objects, all done
		if (hits == null || hits.size() == 0) {
			// An empty or null list also gives null rather than an empty map.
			return null;
		}

		// lookup connection
		P8Connection p8connection = P8PluginServiceUtil.getP8Connection(request, repositoryId);
		if (p8connection == null) {
			return null;
		}

		// get property names
		String docNamePropName = P8Util.getNameProperty(request, false);
		// The first lookup is for documents (false) and this one is for folders (true); the
		// mediator takes them in that order.
		String folderNamePropName = P8Util.getNameProperty(request, true);

		// create hit mediator and set values
		P8HitMediator p8HitMediator = new P8HitMediator(request, this.navigatorResources, this.request.getLocale(),
				false, null, docNamePropName, folderNamePropName, true, null, null, null);
		// One mediator is built and reused for every hit, and it needs the connection before the
		// loop so getPrivileges can reach the repository.
		p8HitMediator.setConnection(p8connection);
		// Sized for one entry per hit. Equal hits collapse into one key, so the map can hold fewer
		// entries than the list.
		HashMap<Object, Long> returnMap = new HashMap<Object, Long>(hits.size());
		for (Object hit : hits) {
			// setHit must come before getPrivileges, because the mediator reports the privileges
			// of the hit it currently holds.
			p8HitMediator.setHit(hit);
			Long mask = p8HitMediator.getPrivileges();
			returnMap.put(hit, mask);
		}

		return returnMap;
	}

	/**
	 * Get the annotations for the document.
	 * 
	 * @param doc
	 *            The FileNet document
	 * @param repositoryId
	 * @param properties
	 * @return annotations
	 */
	public AnnotationSet getP8Annotations(Document doc, String repositoryId, String[] properties) {
		String methodName = "getP8Annotations";
		pluginLogger.logEntry(this, methodName, this.request);

		AnnotationSet annotationSet = P8ContentUtil.retrieveNativeAnnotations(this.request, repositoryId, doc,
				properties);
		pluginLogger.logExit(this, methodName, this.request);

		return annotationSet;
	}

	/**
	 * Gets the annotations as XML.
	 * 
	 * @param doc
	 *            The document
	 * @param repositoryId
	 * @return annotations as XML
	 */
	public String getP8AnnotationsXML(Document doc, String repositoryId) throws Exception {
		String methodName = "getP8AnnotationsXML";
		pluginLogger.logEntry(this, methodName, this.request);
		String annotationXml = null;
		annotationXml = P8ContentUtil.retrieveAnnotationsXml(this.request, doc, repositoryId);
		pluginLogger.logExit(this, methodName, this.request);

		return annotationXml;
	}

	/**
	 * Gets the burn in redactions from a document.
	 * 
	 * @param doc
	 * @param repositoryId
	 * @return burn in redactions xml
	 */
	public String getP8BurnInRedactionsXML(Document doc, String repositoryId) throws Exception {
		String methodName = "getP8BurnInRedactionsXML";
		pluginLogger.logEntry(this, methodName, this.request);
		String burnInRedactionsXml = null;
		// The false flag is passed unchanged to the content utility.
		burnInRedactionsXml = P8ContentUtil.retrieveBurnInRedactionsXml(this.request, doc, repositoryId);
		pluginLogger.logExit(this, methodName, this.request);

		return burnInRedactionsXml;
	}

}
