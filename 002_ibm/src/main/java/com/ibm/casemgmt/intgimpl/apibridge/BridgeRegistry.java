package com.ibm.casemgmt.intgimpl.apibridge;

import java.util.HashMap;
import java.util.Map;

/**
 * Holder for bridge extractors registered by data type class name.
 * Internal use only.
 */
public final class BridgeRegistry {

    /**
     * Accessed only inside the class-level synchronized methods.
     */
    private static final Map<String, BridgeExtractor> registry = new HashMap<String, BridgeExtractor>();

    private BridgeRegistry() {
    }

    /**
     * Tries to add an extractor for the given class name to the registry of extractors.
     *
     * @param typeClassName   a data type class name
     * @param extractor a bridge extractor to be associated with the given class name
     */
    public static synchronized void addExtractor(final String typeClassName, final BridgeExtractor extractor) {
        // One extractor per name. A second registration throws and never replaces the first.
        if (registry.containsKey(typeClassName)) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
        }
        registry.put(typeClassName, extractor);
    }

    /**
     * Throws for an unknown name, so callers never receive null.
     */
    static synchronized BridgeExtractor getExtractor(final String typeClassName) {
        if (!registry.containsKey(typeClassName)) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
        }
        return registry.get(typeClassName);
    }

}
