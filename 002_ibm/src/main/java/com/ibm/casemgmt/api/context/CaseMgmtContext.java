package com.ibm.casemgmt.api.context;

import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeExtractor;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeInitializer;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeRegistry;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.InstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.context.CaseMgmtContextClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.context.CaseMgmtContextInstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.objectref.DomainReferenceClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.objectref.DomainReferenceContext;
import com.ibm.casemgmt.intgimpl.callcache.CallCacheRegistry;
import com.ibm.casemgmt.intgimpl.context.AuthenticationContext;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * Provides access to the caches of Content Platform Engine and
 * Workflow Manager connections.
 * <p>
 * See the documentation for <code>{@link VWSessionCache}</code> and 
 * <code>{@link P8ConnectionCache}</code> for more information.
 */
public final class
CaseMgmtContext
{    
    // The TL holding the current CaseMgmtContext
    private static final
    ThreadLocal<CaseMgmtContext> tl = 
        new ThreadLocal<CaseMgmtContext>();
    
    // Extractor implementation
    private static final
    BridgeExtractor extractorImpl = new BridgeExtractorImpl();
    
    // DomainReferenceContext implementation
    private static final
    DomainReferenceContext domainRefCtxImpl = new DomainReferenceContextImpl();
    
    // ClassBridge implementation
    private static final
    ClassBridge classBridgeImpl = new ClassBridgeImpl();
    
    /**
     * Runs once, when the class is first initialized. It relies on the static fields above already
     * being assigned, which Java guarantees only because they are declared before this block;
     * moving it above them would register nulls.
     */
    static 
    {
        // Install the extractor
        BridgeRegistry.addExtractor(CaseMgmtContext.class.getName(), extractorImpl);
        
        // Other initialization...
        BridgeInitializer.initialize();
        
        // Register the domain reference context
        DomainReferenceClassBridge domainRefBridge = 
            ApiBridge.getDomainReferenceClassBridge();
        // The registered context does not capture a cache now; it looks up the calling thread's
        // current context on each call.
        domainRefBridge.setDomainReferenceContext(domainRefCtxImpl);
    }
    
    /**
     * Sets the current CaseMgmtContext for this thread to the 
     * given value, and returns the old value of the context.
     * <p>
     * <b>The client must ensure that a non-null context is set</b>
     * <b>before making any Case Management API calls, and must restore</b>
     * <b>the old context after the API calls are complete.</b>
     * 
     * @param       ctx
     *                The new CaseMgmtContext
     * @return      
     *               The old CaseMgmtContext (which may be null)
     */
    public static CaseMgmtContext
    set(
        final CaseMgmtContext ctx)
    {
        // The previous value is returned so callers can restore it, typically in a finally block.
        // Passing null clears the context. Because the value is per thread, a context left set on
        // a pooled thread stays visible to later work on that thread.
        CaseMgmtContext curCtx = tl.get();
        tl.set(ctx);
        return curCtx;
    }
    
    /**
     * Gets the current CaseMgmtContext for this thread.
     * <p>
     * <b>The client must ensure that a non-null context is set</b>
     * <b>before making any Case Management API calls, and must restore</b>
     * <b>the old context after the API calls are complete.</b>
     * See {@link CaseMgmtContext#set(CaseMgmtContext)}.
     * 
     * @return      
     *               The current CaseMgmtContext (cannot be null)
     */
    public static CaseMgmtContext
    get()
    {
        CaseMgmtContext ctx = tl.get();
        if ( ctx == null ) {
            // Thrown without a message whenever set has not been called on this thread, or was
            // last called with null.
            throw new IllegalStateException();
        }
        return ctx;
    }
    
    /**
     * Returns true if a non-null CaseMgmtContext has been set for
     * this thread, and false otherwise.
     * 
     * @return
     *           Whether a context has been set.
     */
    public static boolean
    isContextSpecified()
    {
        // Lets callers test for a context without catching the IllegalStateException from get.
        return tl.get() != null;
    }
    
    // The VWSessionCache specified in the constructor
    private final VWSessionCache vwSessCache;
    
    // The P8ConnectionCache specified in the constructor
    private final P8ConnectionCache p8ConnectionCache;
    
    // The AuthenticationContext to use, or null if none was set in the constructor
    private final AuthenticationContext authContext;
    
    // The CallCacheRegistry
    private final CallCacheRegistry callCacheRegistry = new CallCacheRegistry();
    
    // The Bridge
    private final InstanceBridge instanceBridgeImpl = new InstanceBridgeImpl();
    
    // The client context map, or null if none is set
    private Map<String, Object> clientCtxMap;
    
    // The dynamic client context provider, or null if none is set
    private DynamicClientContextProvider dynamicClientContextProvider;
    
    // The Accept-Language header, or null if none is set
    private String acceptLanguageHeader;
    
    /**
     * Constructor.
     * 
     * @param    vwSessCache
     *             The VWSessionCache.  Must not be null.
     * @param    p8ConnectionCache
     *             The P8ConnectionCache.  Must not be null.
     */
    public
    CaseMgmtContext(
        final VWSessionCache vwSessCache,
        final P8ConnectionCache p8ConnectionCache)
    {
        // Contexts built this way never have an authentication context; only
        // ClassBridgeImpl.newInstance can supply one.
        this(vwSessCache, p8ConnectionCache, null);
    }
    
   /**
     * Constructor.
     * 
     * @param    vwSessCache
     *             The VWSessionCache.  Must not be null.
     * @param    p8ConnectionCache
     *             The P8ConnectionCache.  Must not be null.
     * @param    authCtx
     *             The authentication context, or null for no authentication context.
     */
    private
    CaseMgmtContext(
        final VWSessionCache vwSessCache,
        final P8ConnectionCache p8ConnectionCache,
        final AuthenticationContext authCtx)
    {
        // Both caches are checked before any field is assigned, and a null is reported as a
        // CaseMgmtException naming the argument.
        if ( vwSessCache == null ) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                "A0004E.ARGUMENT_INVALID_VALUE", "vwSessCache", null);
        }
        
        if ( p8ConnectionCache == null ) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                "A0004E.ARGUMENT_INVALID_VALUE", "p8ConnectionCache", null);
        }
        
        this.vwSessCache = vwSessCache;
        this.p8ConnectionCache = p8ConnectionCache;
        this.authContext = authCtx;
    }
    
    /**
     * Gets the VWSessionCache specified when this CaseMgmtContext
     * was constructed.
     * 
     * @return
     *             The VWSessionCache.
     */
    public VWSessionCache
    getVWSessionCache()
    {
        return vwSessCache;
    }

    /**
     * Gets the P8ConnectionCache specified when this CaseMgmtContext
     * was constructed.
     * 
     * @return
     *             The P8ConnectionCache.
     */    
    public P8ConnectionCache
    getP8ConnectionCache()
    {
        return p8ConnectionCache;
    }

    /**
     * Sets the client context map.  The values are limited 
     * to <code>String</code>, <code>Number</code>, <code>Boolean</code>
     * or <code>null</code>.
     * <p>
     * It is up to code in server-side extension points and customizations
     * to know how to interpret client context values.
     * 
     * @param    clientCtxMap
     *             The client context map to set, or <code>null</code> to clear it.
     * @return
     *             The previously-set client context map, or <code>null</code> if
     *             none was set.
     * @exception IllegalStateException 
     *             If the specified map contains values of invalid type.
     */
    public Map<String, Object>
    setClientContext(
        final Map<String, Object> clientCtxMap)
    {
        // All values are validated before any state changes, so if an invalid value is found the
        // previously set map stays in place.
        Map<String, Object> unmodClientCtxMap = null;
        if ( clientCtxMap != null ) {
            // Validate proposed client context and treat values as read-only
            for (Iterator<Map.Entry<String,Object>> entriesIt = clientCtxMap.entrySet().iterator(); entriesIt.hasNext();) {
                Map.Entry<String,Object> entry = entriesIt.next();
                Object value = entry.getValue();
                // Only values are checked, not keys. Null is accepted, and any Number subtype
                // passes, for example Integer, Long or BigDecimal.
                if ( value == null || 
                     value instanceof String || 
                     value instanceof Number || 
                     value instanceof Boolean )
                {
                	// valid
                } else {
                    throw new IllegalStateException();
                }
            }
            // unmodifiableMap is a read-only view, not a copy. Later changes the caller makes to
            // the original map show through here and are not revalidated.
            unmodClientCtxMap = Collections.unmodifiableMap(clientCtxMap);
        }
        
        // Set the new map
        Map<String, Object> curClientCtxMap = this.clientCtxMap;
        this.clientCtxMap = unmodClientCtxMap;
        // This is the previous read-only view, or null, so a caller can restore it later.
        return curClientCtxMap;
    }
    
    /**
     * Gets the client context map.
     * <p> 
     * See also <code>{@link #setClientContext(Map)}</code>.
     * 
     * @return
     *          The read-only client context map, or <code>null</code> if it
     *          has not been set.  The values in the map are limited to
     *          <code>String</code>, <code>Number</code>, <code>Boolean</code>,
     *          and <code>null</code> objects.
     */
    public Map<String, Object>
    getClientContext()
    {
        return clientCtxMap;
    }
    
    /**
     * Sets the dynamic client context provider.
     * This can be used to fill in dynamic context according
     * to the current work item, launch step, or just system 
     * state (e.g. current date and time).
     * <p>
     * See also <code>{@link #setClientContext(Map)}</code>.
     * and <code>{@link DynamicClientContextProvider}</code>.
     * 
     * @param   provider
     *               The dynamic client context provider, or <code>null</code> to clear it.
     * @return   
     *              The previously-set dynamic client context provider, or <code>null</code> if
     *            none was set.            
     */
    public DynamicClientContextProvider
    setDynamicClientContextProvider(
        final DynamicClientContextProvider provider)
    {
        DynamicClientContextProvider curProvider = dynamicClientContextProvider;
        // No validation is done here; null clears the provider.
        dynamicClientContextProvider = provider;
        return curProvider;
    }
    
    /**
     * Gets the dynamic client context provider.
     * <p> 
     * See also <code>{@link #setDynamicClientContextProvider(DynamicClientContextProvider)}</code>.
     * 
     * @return   
     *            The dynamic client context provider, or <code>null</code> if 
     *            one has not been set.
     */
    public DynamicClientContextProvider
    getDynamicClientContextProvider()
    {
        return dynamicClientContextProvider;
    }

    /**
     * Gets the {@link com.ibm.casemgmt.intgimpl.context.AuthenticationContext} associated
     * with this CaseMgmtContext, or throws IllegalStateException if there is no authentication
     * context specified.
     * 
     * @return   
     *            The {@link com.ibm.casemgmt.intgimpl.context.AuthenticationContext} 
     * @exception IllegalStateException 
     *            If no AuthenticationContext is specified
     */
    AuthenticationContext
    getAuthenticationContext()
    {
        if ( authContext == null ) {
            // This is always the case for contexts created through the public constructor.
            throw new IllegalStateException();
        }
        return authContext;
    }

    /**
     * Return true if this CaseMgmtContext specifies a non-null
     * {@link com.ibm.casemgmt.intgimpl.context.AuthenticationContext}, and
     * false otherwise.
     * 
     * @return   
     *            Whether an AuthenticationContext is specified
     */
    boolean
    isAuthenticationContextSpecified()
    {
        return authContext != null;
    }
    
    /**
     * Sets the value to use for the "Accept-Language" header for this
     * connection, or null for none.
     * Returns the old value of the header.
     * 
     * @param   header
     *               The value to set.
     * @return
     *               The old value of the header, or null for none.
     */
    String
    setAcceptLanguageHeader(
        final String header)
    {
        // This setter is package-private and is reached from outside only through
        // InstanceBridgeImpl.
        String curHeader = this.acceptLanguageHeader;
        this.acceptLanguageHeader = header;
        return curHeader;
    }
    
    /**
     * Gets the value to use for the "Accept-Language" header for this
     * connection, or null for none.
     * 
     * @return
     *               The value of the header, if set, or <code>null</code>.
     */
    String
    getAcceptLanguageHeader()
    {
        return acceptLanguageHeader;
    }

    /**
     * Gets the CallCacheRegistry.
     * 
     * @return
     *            The CallCacheRegistry.
     */
    CallCacheRegistry
    getCallCacheRegistry()
    {
        return callCacheRegistry;
    }
    
    /**
     * Extractor implementation
     */
    private static class
    BridgeExtractorImpl
        implements BridgeExtractor
    {
        /**
         * Constructor
         */
        public BridgeExtractorImpl()
        {
        }

        @Override
		public ClassBridge
        getClassBridge()
        {
            // A single ClassBridgeImpl instance is shared by all contexts.
            return classBridgeImpl;
        }

        @Override
		public InstanceBridge
        getInstanceBridge(
            Object instance)
        {
            // A ClassCastException is raised if the instance is not a CaseMgmtContext.
            CaseMgmtContext ctx = (CaseMgmtContext)instance;
            return ctx.instanceBridgeImpl;
        }
    }
    
    /**
     * Implementation of DomainReferenceContext
     */
    private static class
    DomainReferenceContextImpl
        implements DomainReferenceContext
    {
        /**
         * Constructor
         */
        public DomainReferenceContextImpl()
        {
        }

        /**
         * Gets the {@link P8ConnectionCache}.
         * 
         * @return
         *            The {@link P8ConnectionCache}
         *             
         * @exception IllegalStateException
         *             If there is no current CaseMgmtContext set.
         */
        @Override
		public P8ConnectionCache
        getP8ConnectionCache()
        {
            // The current thread's context is resolved on every call, so this throws
            // IllegalStateException when no context is set on the calling thread.
            return CaseMgmtContext.get().getP8ConnectionCache();
        }
    }
    
    /**
     * Provides the ability to set up a CaseMgmtContext object
     * using Bridge methods only.
     */
    private static class
    ClassBridgeImpl
        implements CaseMgmtContextClassBridge
    {                
        /**
         * Constructor
         */
        public ClassBridgeImpl()
        {
        }

        @Override
		public CaseMgmtContext
        newInstance(
            final VWSessionCache vwSessCache,
            final P8ConnectionCache p8ConnectionCache,
            final AuthenticationContext authCtx)
        {
            // This is the only path that can attach an AuthenticationContext.
            return new CaseMgmtContext(vwSessCache, p8ConnectionCache, authCtx);
        }
    }
    
    /*
     * Provides the ability to get data within a CaseMgmtContext object
     * using Bridge methods only.
     */
    private class
    InstanceBridgeImpl
        implements CaseMgmtContextInstanceBridge
    {
        /**
         * Constructor
         */
        public InstanceBridgeImpl()
        {
        }

        @Override
		public CallCacheRegistry
        getCallCacheRegistry()
        {
            // The inner class is non-static, so each bridge is bound to the context instance whose
            // field initializer created it.
            return CaseMgmtContext.this.getCallCacheRegistry();
        }

        @Override
		public AuthenticationContext
        getAuthenticationContext()
        {
            return CaseMgmtContext.this.getAuthenticationContext();
        }

        @Override
		public boolean
        isAuthenticationContextSpecified()
        {
            return CaseMgmtContext.this.isAuthenticationContextSpecified();
        }

        @Override
		public String
        setAcceptLanguageHeader(
            final String header)
        {
            return CaseMgmtContext.this.setAcceptLanguageHeader(header);
        }

        @Override
		public String
        getAcceptLanguageHeader()
        {
            return CaseMgmtContext.this.getAcceptLanguageHeader();
        }
    }
}
