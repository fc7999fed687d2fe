/*
 * Caches, for one design object store and connection definition name, the fetched connection
 * definition document and a reference to the object store of the workflow region the definition
 * points to. getInstance looks the cache up in the context's call cache registry and, on a miss,
 * creates one, initializes it and registers it under the "connectiondefinition" type key.
 * Initialization fetches the document, opens a VW session at its connection point, reads the
 * region's object store id, and retries on one server error. The unmodifiable view is built lazily
 * from the document, and reset re-runs initialization and then drops that view.
 */
package com.ibm.casemgmt.intgimpl.callcache;

import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.IntegrationType;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.DomainReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.apibridge.context.CaseMgmtContextInstanceBridge;
import com.ibm.casemgmt.intgimpl.designos.ConnectionDefinitionDocument;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import filenet.vw.api.VWException;
import filenet.vw.api.VWGuid;
import filenet.vw.api.VWServerException;
import filenet.vw.api.VWSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ConnectionDefinitionCallCache
	implements CallCache
{
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	private static final String TYPE_KEY = "connectiondefinition";

	private final ObjectStoreReference designOS;
	private final String connectionDefinitionName;

	private ConnectionDefinitionDocument.Unmodifiable unmodConnectionDef;
	private ConnectionDefinitionDocument connectionDefinitionDoc;
	private ObjectStoreReference targetOS;
	
	/**
	 * Only ever incremented, so the limit of five retries spans every initialize call on this
	 * instance, including those made by reset.
	 */
	private int numRetry = 0;


	public static ConnectionDefinitionCallCache getInstance(
		ObjectStoreReference designOS, String connectionDefinitionName)
	{
		CaseMgmtContextInstanceBridge ctxBridge = ApiBridge.getCaseMgmtContextInstanceBridge(
			CaseMgmtContext.get());
		CallCacheRegistry cacheReg = ctxBridge.getCallCacheRegistry();

		// The registry lower-cases the type key, the object key and the object store identity, so
		// names that differ only in case find the same cache.
		ConnectionDefinitionCallCache cache = (ConnectionDefinitionCallCache)
									cacheReg.getObjectStoreHeldTypeCache(designOS,
										TYPE_KEY, connectionDefinitionName);
		if (cache == null)
		{
			cache = new ConnectionDefinitionCallCache(designOS, connectionDefinitionName);
			// Initialization runs before registration, so if it throws, nothing is registered and
			// the next getInstance call tries again.
			cache.initialize();
			
			cacheReg.putObjectStoreHeldTypeCache(designOS, TYPE_KEY, connectionDefinitionName, cache); 
		}

		return cache;
	}
	
	private ConnectionDefinitionCallCache(ObjectStoreReference designOS, String connectionDefinitionName)
	{
		this.designOS = designOS;
		this.connectionDefinitionName = connectionDefinitionName;
	}
	
	private void initialize()
	{
		connectionDefinitionDoc = ConnectionDefinitionDocument.fetchDefinition(
			designOS, connectionDefinitionName);
		
		// This URI selects the VW session and also becomes the domain of the target object store
		// reference.
		String ceURI = designOS.getFetchlessCEObject().getConnection().getURI();

		VWSession vws = CaseMgmtContext.get().getVWSessionCache().getVWSession(
			ceURI, connectionDefinitionDoc.getConnectionPoint());
		
		try
		{
			// Any VWException from fetching the configuration or reading the object store id goes
			// to the retry path below.
			vws.fetchSystemConfiguration();
			
			VWGuid regionObjStoreId = vws.getObjectStoreId();
			// When no id is returned, targetOS keeps its previous value, which is null on the
			// first initialization.
			if (regionObjStoreId != null)
			{
				targetOS = new ObjectStoreReference(
					new DomainReference(ceURI), new Id(regionObjStoreId.toString()));
			}
		}
		catch (VWException vwe)
		{
			try
			{
				retryInitialization(vwe);
			}
			catch (VWException e)
			{
				CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0087E.UNEXPECTED_ERROR", e, new Object[0]);
				CaseMgmtLogger.throwing(logger, "A0087E.UNEXPECTED_ERROR", acme);
				throw acme;
			}
		}
	}
	
	private void retryInitialization(VWException vwe) throws VWException
	{
		// The tuple is -1 when the cause chain holds no VWServerException, so the retry check
		// fails. Example: a matching tuple with numRetry at 0 pauses, sets numRetry to 1 and
		// initializes again.
		long errorTuple = getErrorTuple(vwe);		
		// -- retry up to 5 times for this one server error tuple
		if (errorTuple != -1 && errorTuple == -714276846L
			&& numRetry < 5)
		{
			try
			{
				Thread.sleep(10000); // 10 seconds
			}
			catch (InterruptedException ie)
			{
				// An interrupted pause is logged, the interrupt status is restored and the error
				// is rethrown without retrying.
				CaseMgmtLogger.warn(logger, 
					CaseMgmtException.getEffectiveExceptionMessage(ie), ie);
				Thread.currentThread().interrupt();
				throw vwe;
			}

			numRetry++;
			// Each nested call handles its own failure; after five retries the sixth failure is
			// rethrown and wrapped as A0087E.UNEXPECTED_ERROR by the innermost initialize, then
			// passes out through the outer calls.
			initialize();
		}
		else
		{
			throw vwe;
		}
	}
	
	/*
	 * Walks the cause chain and returns the tuple of the first VWServerException found, or -1.
	 */
	private long getErrorTuple(VWException vwe)
	{
		long errorTuple = -1;
		
		// Only causes are examined, so the outermost exception's own type is never checked for a
		// tuple.
		Throwable cause = vwe.getCause();
		if (cause != null)
		{
			if (cause instanceof VWServerException)
			{
				errorTuple = ((VWServerException) cause).getTuple();
			}
			else if (cause instanceof VWException)
			{
				errorTuple = getErrorTuple((VWException) cause);
			}
		}
		
		return errorTuple;
	}
	
	public String getName()
	{
		return connectionDefinitionName;
	}
	
	public ConnectionDefinitionDocument.Unmodifiable getUnmodifiableConnectionDefinition()
	{
		if (unmodConnectionDef == null)
		{
			CaseMgmtLogger.trace(logger, "DeployedSolutionCallCache"
				+", caching unmodifiable solution configuration for solution "+getName());

			unmodConnectionDef = connectionDefinitionDoc.getUnmodifiable();
		}
		return unmodConnectionDef;
	}

	public ObjectStoreReference getTargetObjectStoreReference()
	{
		return targetOS;
	}

	public IntegrationType getIntegrationType()
	{
		// Called only so that unmodConnectionDef is filled before it is read.
		getUnmodifiableConnectionDefinition();
		return unmodConnectionDef.getIntegrationType();
	}
	
	public String getConnectionPoint()
	{
		getUnmodifiableConnectionDefinition();
		return unmodConnectionDef.getConnectionPoint();
	}
	
	public ConnectionDefinitionDocument getConnectionDefinitionDocument()
	{
		return connectionDefinitionDoc;
	}
	
	/**
	 * The document is refetched first; if that throws, the old unmodifiable view is kept.
	 */
	public void reset()
	{
		// -- force a re-init if they reference the OS
		initialize();
		// -- force a re-init if they reference the persisted document
		unmodConnectionDef = null;
	}
}
