package com.ibm.casemgmt.intgimpl.callcache;

import com.filenet.api.admin.PEConnectionPoint;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.core.Domain;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.events.EventAction;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.constants.IntegrationType;
import com.ibm.casemgmt.api.constants.TargetEnvironmentType;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.targetos.TargetOSConfig;
import com.ibm.casemgmt.onebpm.OneBPMConnectionInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Per target object store cache held in the registry of the current CaseMgmtContext under the
 * type key "targetobjectstore", registered under the Id, symbolic name and display name of the
 * store. The identity of the store is fetched when the cache is created; its configuration, the
 * CM8 and IBM BPM integration settings, PE connection points and event actions are read on first
 * use and then kept.
 */
public final class TargetObjectStoreCallCache implements CallCache
{
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	private static final String TYPE_KEY = "targetobjectstore";

	private final ObjectStoreReference objStoreRef;
	private final Id id;
	private final String symbolicName;
	private final String displayName;

	private TargetOSConfig targetOSConfig;
	private CM8HostConfigurationCallCache cm8HostConfigCache;
	private OneBPMConnectionInfo oneBPMConnectionInfo;
	private final Map<String, PEConnectionPoint> peConnectionPoints = new HashMap<String, PEConnectionPoint>();
	private final Map<String, EventAction> eventActions = new HashMap<String, EventAction>();

	public static TargetObjectStoreCallCache getInstance(ObjectStoreReference objStoreRef)
	{
		CallCacheRegistry cacheReg = ApiBridge.getCaseMgmtContextInstanceBridge(CaseMgmtContext.get())
				.getCallCacheRegistry();

		TargetObjectStoreCallCache cache = (TargetObjectStoreCallCache) cacheReg.getObjectStoreTypeCache(objStoreRef, TYPE_KEY);
		if (cache == null)
		{
			ObjectStore os;
			try
			{
				PropertyFilter pf = new PropertyFilter();
				pf.addIncludeProperty(new FilterElement(0, null, Boolean.FALSE, "Id", null));
				pf.addIncludeProperty(new FilterElement(0, null, Boolean.FALSE, "SymbolicName", null));
				pf.addIncludeProperty(new FilterElement(0, null, Boolean.FALSE, "DisplayName", null));
				os = objStoreRef.fetchCEObject(pf);
			}
			catch (EngineRuntimeException ere)
			{
				if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
				{
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0233E.INVALID_OBJECT_STORE", ere,
							ErrorCategory.OBJECT_STORE_NOT_FOUND, new Object[] { objStoreRef.getObjectStoreIdentity() });
				}
				throw ere;
			}

			cache = new TargetObjectStoreCallCache(objStoreRef, os.get_Id(), os.get_SymbolicName(), os.get_DisplayName());
			String domainURI = objStoreRef.getParentObjectReference().getConnection().getURI();
			cacheReg.putObjectStoreTypeCache(domainURI, cache.id, cache.symbolicName, cache.displayName, TYPE_KEY, cache);
		}
		return cache;
	}

	private TargetObjectStoreCallCache(ObjectStoreReference objStoreRef, Id id, String symbolicName, String displayName)
	{
		this.objStoreRef = objStoreRef;
		this.id = id;
		this.symbolicName = symbolicName;
		this.displayName = displayName;
	}

	public String getName()
	{
		return symbolicName;
	}

	public Id getId()
	{
		return id;
	}

	public String getSymbolicName()
	{
		return symbolicName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public IntegrationType getIntegrationType()
	{
		return getTargetOSConfig().getIntegrationType();
	}

	public TargetEnvironmentType getTargetEnvironmentType()
	{
		return getTargetOSConfig().getTargetEnvironmentType();
	}

	public Date getLastConfiguredDate()
	{
		return getTargetOSConfig().getLastConfiguredDate();
	}

	/**
	 * The CM8 host configuration of this store; its settings are read on the first getter call.
	 */
	public CM8HostConfigurationCallCache getCM8HostConfigurationCallCache()
	{
		if (cm8HostConfigCache == null)
		{
			cm8HostConfigCache = new CM8HostConfigurationCallCache(objStoreRef, symbolicName);
		}
		return cm8HostConfigCache;
	}

	/**
	 * The IBM BPM connection of this store, read from its integration data on the first call.
	 * 
	 * @throws CaseMgmtException A0496W when the store has no IBM BPM integration data
	 */
	public OneBPMConnectionInfo getOneBPMConnectionInfo()
	{
		if (oneBPMConnectionInfo == null)
		{
			OneBPMConnectionInfo info = new OneBPMConnectionInfo();
			try
			{
				info.getOneBPMConnectionObject(objStoreRef);
			}
			catch (CaseMgmtException cme)
			{
				throw cme;
			}
			catch (Exception e)
			{
				CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException(
						"A0087E.UNEXPECTED_ERROR", e, new Object[0]);
				CaseMgmtLogger.throwing(logger, "Reading the IBM BPM integration data of " + symbolicName + " failed", acme);
				throw acme;
			}
			oneBPMConnectionInfo = info;
		}
		return oneBPMConnectionInfo;
	}

	/**
	 * @return the PE connection point of the domain with this name (ignoring case), null if none
	 */
	public PEConnectionPoint getPEConnectionPoint(String connectionPointName)
	{
		String key = connectionPointName.toLowerCase();
		PEConnectionPoint cp = peConnectionPoints.get(key);
		if (cp == null)
		{
			Domain domain = objStoreRef.getParentObjectReference().getFetchlessCEObject();
			domain.fetchProperty("PEConnectionPoints", null);
			Iterator<?> it = domain.get_PEConnectionPoints().iterator();
			while (it.hasNext())
			{
				PEConnectionPoint candidate = (PEConnectionPoint) it.next();
				if (connectionPointName.equalsIgnoreCase(candidate.get_Name()))
				{
					cp = candidate;
					peConnectionPoints.put(key, cp);
					break;
				}
			}
		}
		return cp;
	}

	/**
	 * @return the event action of this store with this display name, null if none
	 */
	public EventAction getEventAction(String eventActionName)
	{
		EventAction action = eventActions.get(eventActionName);
		if (action == null)
		{
			SearchSQL sql = new SearchSQL("SELECT [This], [DisplayName] FROM [EventAction] WHERE [DisplayName] = '"
					+ eventActionName.replace("'", "''") + "'");
			IndependentObjectSet set = new SearchScope(objStoreRef.getFetchlessCEObject()).fetchObjects(sql, null, null, Boolean.FALSE);
			Iterator<?> it = set.iterator();
			if (it.hasNext())
			{
				action = (EventAction) it.next();
				eventActions.put(eventActionName, action);
			}
		}
		return action;
	}

	private TargetOSConfig getTargetOSConfig()
	{
		if (targetOSConfig == null)
		{
			targetOSConfig = new TargetOSConfig(objStoreRef);
		}
		return targetOSConfig;
	}
}
