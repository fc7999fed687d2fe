package com.ibm.casemgmt.intgimpl.apibridge;

/**
 * Extraction support for bridge pattern. Provides class and instance bridges for given type of data classes / objects.
 * Internal use only.
 */
public interface BridgeExtractor {

    /**
     * Obtains the {@link ClassBridge} instance for given type of data.
     *
     * @return a class bridge
     */
    ClassBridge getClassBridge();

    /**
     * Obtains the {@link InstanceBridge} instance for given type of data and the actual data instance.
     *
     * @param instance a data instance
     * @return an instance bridge for the given data instance
     */
    InstanceBridge getInstanceBridge(Object instance);
}
