package com.ibm.casemgmt.intgimpl.callcache;

import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides the registry/lookup mechanism for call cache classes, at either the domain
 * or the object store scope.
 * <p>
 * All keys are lower-cased before use, so lookups are case-insensitive.
 */
public final class CallCacheRegistry
{
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	/**
	 * Joins type and object parts, so type "ConnectionDefinition" with object "Conn1" gives
	 * "connectiondefinition::conn1".
	 */
	private static final String KEY_SEPARATOR = "::";
    /**
     * Keyed by lower-cased domain URI.
     */
    private final Map<String, DomainRegistry> domainRegistries = new HashMap<String, DomainRegistry>();

    
    /**
     * Associates a call cache to a type/object key stored at the domain level, using a key of
     * "[typeKey]::[objectKey]".
     * 
     * @param domainURI Domain URI on which to store the held cache
     * @param typeKey type of the data held by this cache
     * @param objectKey object held by this cache; each object is given its own cache for the same type
     * @param cache the cache to register
     * @throws IllegalArgumentException if the specified domainURI, typeKey, objectKey, or cache is null
     *      or a key is empty
     */
	void putDomainHeldTypeCache(String domainURI, String typeKey, String objectKey,
    	CallCache cache)
    {
		CaseMgmtLogger.trace(logger, CallCacheRegistry.class.getSimpleName()+", registering a cache for "+
				  					 "domain "+domainURI+"; cache type "+typeKey+"; object "+objectKey);
    	
		// -- verify class instance key
    	verifyValidKeys(domainURI, typeKey, objectKey);
    	if (cache == null) throw new IllegalArgumentException();
    	
    	DomainRegistry domReg = getDomainRegistry(domainURI, true);
    	
    	// Any cache already stored under the same type/object key is replaced.
    	domReg.domainLevelCaches.put(generateKey(normalizeIdentity(typeKey), normalizeIdentity(objectKey)), cache);
    }
    
    /**
     * Returns the (domain scoped) identified call cache, if previously registered.
     * 
     * @param domainURI Domain URI on which the held cache is stored
     * @param typeKey type of the data held by the cache
     * @param objectKey object held by the cache
     * @return the registered cache, or null if none was registered for the specified type/object
     * @throws IllegalArgumentException if the specified domainURI, typeKey, or objectKey is null
     *      or empty
     */
	CallCache getDomainHeldTypeCache(String domainURI, String typeKey, String objectKey)
	{
		// -- verify class instance key
		verifyValidKeys(domainURI, typeKey, objectKey);

		CallCache rtnCache = null;

		// -- if a cache isn't found at the domain level, default to null
		DomainRegistry domReg = getDomainRegistry(domainURI, false);
		// A lookup never creates a domain registry; an unknown domain yields null.
		if (domReg != null) {
			rtnCache = domReg.domainLevelCaches.get(
				generateKey(normalizeIdentity(typeKey), normalizeIdentity(objectKey)));
		}

		// The message is built only when tracing is enabled.
		if (logger.isTraceEnabled() && rtnCache == null) {
			CaseMgmtLogger.trace(logger, "CaseMgmtLogger, cache not "+
										 "registered for domain "+domainURI+"; cache type "+typeKey+
										 "; object "+objectKey);
		}
		
		return rtnCache;
	}

    /**
     * Associates a call cache to a type/object key stored at the object store level, using a key of
     * "[typeKey]::[objectKey]". If the object store is not yet registered, it is fetched and
     * registered under its Id, symbolic name and display name.
     * 
     * @param objStoreRef Object store on which to store the held cache
     * @param typeKey type of the data held by this cache
     * @param objectKey object held by this cache
     * @param cache the cache to register
     * @throws IllegalArgumentException if the specified objStoreRef, typeKey, objectKey, or cache is null
     *      or a key is empty
     */
    void putObjectStoreHeldTypeCache(ObjectStoreReference objStoreRef, String typeKey, String objectKey,
    	CallCache cache)
    {
    	// A null reference or cache throws IllegalArgumentException in the else branch. The keys
    	// are checked only after the trace message is written.
    	if ((objStoreRef != null) && (cache != null))
    	{
    		CaseMgmtLogger.trace(logger, CallCacheRegistry.class.getSimpleName()+", registering a cache for "+
    									 "object store "+objStoreRef.getObjectStoreIdentity()+
    									 "; cache type "+typeKey+"; object "+objectKey);

    		// -- verify object-store held key
    		verifyValidKeys(typeKey, objectKey);
    		
    		// Object stores reached through the same domain URI share one domain registry.
    		String domainURI = objStoreRef.getParentObjectReference().getConnection().getURI();
    		DomainRegistry domReg = getDomainRegistry(domainURI, true);
    		
    		String normObjStoreIdent = normalizeIdentity(objStoreRef.getObjectStoreIdentity());
    		
    		// The reference may carry the Id, symbolic name or display name; each of these is
    		// registered below as a key.
    		ObjectStoreRegistry objStoreReg = domReg.objectStoreRegistries.get(normObjStoreIdent);
	        if (objStoreReg == null)
	        {
	        	objStoreReg = new ObjectStoreRegistry();
	        	
    			ObjectStore objStore;
	        	try
	        	{
	        		// Fetches only the three values needed as registry keys.
	        		PropertyFilter pf = new PropertyFilter();
	        		pf.addIncludeProperty(new FilterElement(0, null, 
				        					Boolean.FALSE, "Id", null));
	        		pf.addIncludeProperty(new FilterElement(0, null, 
				        					Boolean.FALSE, "SymbolicName", null));
	        		pf.addIncludeProperty(new FilterElement(0, null, 
				        					Boolean.FALSE, "DisplayName", null));
	        		
	        		objStore = objStoreRef.fetchCEObject(pf);
	        	}
	        	catch (EngineRuntimeException ere)
	        	{
	        		// A missing object store becomes A0233E carrying the requested identity. Any
	        		// other engine error propagates unchanged.
	        		if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
	        		{
	        			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
	        				"A0233E.INVALID_OBJECT_STORE", ere, 
	        				ErrorCategory.OBJECT_STORE_NOT_FOUND, 
	        				new Object[] { objStoreRef.getObjectStoreIdentity() });
	        		}
	        		else
	        		{
	        			throw ere;
	        		}
	        	}
    			
        		String normObjStoreId = normalizeIdentity(objStore.get_Id().toString());
        		String normObjStoreSymName = normalizeIdentity(objStore.get_SymbolicName());
        		String normObjStoreDispName = normalizeIdentity(objStore.get_DisplayName());

	        	// -- register under the Id, symbolic name and display name
	        	domReg.objectStoreRegistries.put(normObjStoreId, objStoreReg);
	        	domReg.objectStoreRegistries.put(normObjStoreSymName, objStoreReg);
	        	// All three keys point at the same registry object, so a cache put through one
	        	// identity is found through the others.
	        	domReg.objectStoreRegistries.put(normObjStoreDispName, objStoreReg);
	        }

    		objStoreReg.objectStoreLevelCaches.put(
    			generateKey(normalizeIdentity(typeKey), normalizeIdentity(objectKey)), cache);
    	}
    	else
    	{
    		throw new IllegalArgumentException();
    	}
    }

    /**
     * Returns the (object-store scoped) identified call cache, if previously registered.
     * 
     * @param objStoreRef Object store on which the held cache is stored
     * @param typeKey type of the data held by the cache
     * @param objectKey object held by the cache
     * @return the registered cache, or null if none was registered for the specified type/object
     * @throws IllegalArgumentException if the specified objStoreRef, typeKey, or objectKey is null
     *      or a key is empty
     */
	CallCache getObjectStoreHeldTypeCache(ObjectStoreReference objStoreRef, String typeKey, String objectKey)
    {
		// -- verify object-store held key
    	verifyValidKeys(typeKey, objectKey);
    	if (objStoreRef == null) throw new IllegalArgumentException();
    	
    	CallCache rtnCache = null;
    	
    	String domainURI = objStoreRef.getParentObjectReference().getConnection().getURI();
		DomainRegistry domReg = getDomainRegistry(domainURI, false);
		if (domReg != null)
		{
    		String normObjStoreIdent = normalizeIdentity(objStoreRef.getObjectStoreIdentity());
    		
	        ObjectStoreRegistry objStoreReg = domReg.objectStoreRegistries.get(normObjStoreIdent);
	        if (objStoreReg != null)
	        {
	            rtnCache = objStoreReg.objectStoreLevelCaches.get(generateKey(
	            							normalizeIdentity(typeKey), normalizeIdentity(objectKey)));
	        }
		}
		
		if (logger.isTraceEnabled() && rtnCache == null) {
			CaseMgmtLogger.trace(logger, CallCacheRegistry.class.getSimpleName()+
										 ", cache not registered for object store "+
										 objStoreRef.getObjectStoreIdentity()+
						  				 "; cache type "+typeKey+"; object "+objectKey);
		}
		
		return rtnCache;
    }

    /**
     * Registers a cache under the type key for the object store with the given Id and names,
     * without fetching the object store. A new object store registry is created unless the Id and
     * both names are already registered.
     */
    void putObjectStoreTypeCache(String domainURI, Id objStoreId, 
    	String objStoreSymName, String objStoreDispName, String typeKey, CallCache cache)
    {
		CaseMgmtLogger.trace(logger, CallCacheRegistry.class.getSimpleName()+", registering a cache for "+
				 					 "object store "+objStoreSymName+ "; cache type "+typeKey);
		
		// A null Id or cache is rejected first. The domain URI, both names and the type key must
		// then be non-empty.
		if ((objStoreId == null) || (cache == null))
		{
			throw new IllegalArgumentException();
		}

		// -- verify object-store held key
		verifyValidKeys(domainURI, objStoreSymName, objStoreDispName, typeKey);
		
		DomainRegistry domReg = getDomainRegistry(domainURI, true);
		
		String normObjStoreId = normalizeIdentity(objStoreId.toString());
		String normObjStoreSymName = normalizeIdentity(objStoreSymName);
		String normObjStoreDispName = normalizeIdentity(objStoreDispName);

		ObjectStoreRegistry objStoreReg = domReg.objectStoreRegistries.get(normObjStoreId);
        // A new, empty registry is created unless all three keys are already present. Caches held
        // by a registry that was previously under these keys are then no longer reachable through
        // them.
        if ((objStoreReg == null) || 
        	!domReg.objectStoreRegistries.containsKey(normObjStoreSymName) ||
        	!domReg.objectStoreRegistries.containsKey(normObjStoreDispName))
        {		        	
        	objStoreReg = new ObjectStoreRegistry();
        	
        	// -- register under the Id, symbolic name and display name
        	domReg.objectStoreRegistries.put(normObjStoreId, objStoreReg);
        	domReg.objectStoreRegistries.put(normObjStoreSymName, objStoreReg);
        	domReg.objectStoreRegistries.put(normObjStoreDispName, objStoreReg);
        }

		// Keyed by the type alone, without "::", in the same map that holds type/object keys.
		objStoreReg.objectStoreLevelCaches.put(
			normalizeIdentity(typeKey), cache); 
    }
    
    /**
     * Returns the cache registered under the type key for the object store identified by the
     * reference, or null if none is registered.
     */
	CallCache getObjectStoreTypeCache(ObjectStoreReference objStoreRef, String typeKey)
    {
		// -- verify object-store held key
    	verifyValidKeys(typeKey);
    	if (objStoreRef == null) throw new IllegalArgumentException();
    	
    	CallCache rtnCache = null;
    	String domainURI = objStoreRef.getParentObjectReference().getConnection().getURI();
		DomainRegistry domReg = getDomainRegistry(domainURI, false);
		if (domReg != null)
		{
    		String normObjStoreIdent = normalizeIdentity(objStoreRef.getObjectStoreIdentity());
    		
	        ObjectStoreRegistry objStoreReg = domReg.objectStoreRegistries.get(normObjStoreIdent);
	        if (objStoreReg != null)
	        {
	            // Reads the type-only key written by putObjectStoreTypeCache.
	            rtnCache = objStoreReg.objectStoreLevelCaches.get(normalizeIdentity(typeKey));
	        }
		}
		if (logger.isTraceEnabled() && rtnCache == null) {
			CaseMgmtLogger.trace(logger, CallCacheRegistry.class.getSimpleName()+
										 ", cache not registered for object store "+
										 objStoreRef.getObjectStoreIdentity()+
						  				 "; cache type "+typeKey);
		}
		return rtnCache;
    }

    /**
     * Returns the registry for the lower-cased URI. A new one is created and stored only when
     * initNew is true; otherwise an unknown domain gives null.
     */
    private DomainRegistry getDomainRegistry(String domainURI, boolean initNew)
    {
    	DomainRegistry domReg = null;
    	
		String normDomainURI = normalizeIdentity(domainURI);
    	if ((domReg = domainRegistries.get(normDomainURI)) == null && initNew)
	    {
			CaseMgmtLogger.trace(logger, CallCacheRegistry.class.getSimpleName()+", "+
										 "first time registering a cache for domain: "+domainURI);
			
	    	domReg = new DomainRegistry();
    		// A single-part key is the part itself, so this stores under the same key read above.
    		domainRegistries.put(generateKey(normDomainURI), domReg);
	    }
	    
    	return domReg;
    }

    /**
     * Every key must be non-null and non-empty. Callers run this before lower-casing their keys.
     */
    private void verifyValidKeys(String...keys)
    {
		for (String key : keys)
		{
			if (key == null || key.length() == 0)
			{
				throw new IllegalArgumentException();
			}
		}
    }
    
    /**
     * Lower-cases an identity so that keys built from it compare case-insensitively.
     */
	private String normalizeIdentity(String identity)
	{
		return identity.toLowerCase();
	}
	
	/**
	 * Parts are joined with "::", so ("a", "b") gives "a::b". A single part is returned unchanged.
	 */
	private String generateKey(String...keyParts)
	{
		String key = null;
		
		if (keyParts.length == 1)
		{
			key = keyParts[0];
		}
		else
		{
			StringBuffer sb = new StringBuffer();
			
			for (String keyPart : keyParts) 
			{
				if (sb.length() > 0)
				{
					sb.append(KEY_SEPARATOR);
				}
				
				sb.append(keyPart);
			}
			
			key = sb.toString();
		}
			
		return key;
	}
	
	/**
	 * Holds the domain-level caches and the object-store registries of one domain. An object-store
	 * registry may be reachable under several keys (Id, symbolic name, display name).
	 */
	private static class DomainRegistry {
		final Map<String, CallCache> domainLevelCaches = new HashMap<String, CallCache>();
		final Map<String, ObjectStoreRegistry> objectStoreRegistries = 
									new HashMap<String, ObjectStoreRegistry>();
	}

	/**
	 * Holds the caches of one object store.
	 */
	private static class ObjectStoreRegistry
	{
		final Map<String, CallCache> objectStoreLevelCaches = new HashMap<String, CallCache>();
	}
}
