package com.ibm.casemgmt.intgimpl.deploy.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of the handler implementations for the various deployment steps, so that they are available
 * to be invoked at the appropriate time during the deployment processing.
 * <p>
 * Some very simple invariants are enforced during registration.
 */
public class DeploymentHandlerRegistry {

    private final Map<String, SolutionDeploymentHandler> handlersBySymName = new HashMap<String, SolutionDeploymentHandler>();

    public DeploymentHandlerRegistry() {
        // NOP
    }

    public SolutionDeploymentHandler lookupHandler(final String key) {
        SolutionDeploymentHandler hdlr = handlersBySymName.get(key);
        return hdlr;
    }

    /**
     * A key already bound to a handler keeps its first handler. A null handler is not
     * registered. Each refusal is thrown as a continuable step exception.
     */
    public void registerHandler(final String key, final SolutionDeploymentHandler hdlr) {
        if (handlersBySymName.get(key) != null) {
            // The existing handler is kept.
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_ANY_STEP, "A0043E.DUPLICATE_HANDLER_FOUND", key);
        }
        else {
            if (hdlr == null) {
                // No entry is registered for the null handler.
                throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_ANY_STEP, "A0044E.NULL_HANDLER_FOUND");
            }
            else {
                handlersBySymName.put(key, hdlr);
            }
        }
    }

    /**
     * Returns a new list, so changing it does not touch the registry. The order follows the
     * HashMap, not the order of registration.
     */
    public List<String> getHandlerKeys() {
        return getKeysListFromSet(handlersBySymName.keySet());
    }

    private List<String> getKeysListFromSet(final Set<String> keysSet) {
        List<String> keys = new ArrayList<String>(keysSet.size());
        keys.addAll(keysSet);
        return keys;
    }

    /**
     * Removes every entry, handlers included, not just the keys. Afterwards lookupHandler returns
     * null for every key.
     */
    public void resetHandlerKeys() {
        Iterator<String> keyIt = handlersBySymName.keySet().iterator();
        while (keyIt.hasNext()) {
            keyIt.next();
            keyIt.remove();
        }
    }

}
