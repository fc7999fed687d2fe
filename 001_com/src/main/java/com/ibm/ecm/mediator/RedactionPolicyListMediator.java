/*
 * Collects redaction policies and emits them as a "policies" JSON array beside the base mediator's
 * fields; each entry is the policy's own toJSON output. Either setter replaces the held sequence,
 * and toJSONObject iterates it once per call.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.redaction.RedactionPolicy;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class RedactionPolicyListMediator extends BaseMediator 
{
    private Iterable<RedactionPolicy> policies;

    public void setPolicies(RedactionPolicy... policies) {
        // Arrays.asList wraps the given array without copying, so later changes to that array show
        // up in the output. Calling with no arguments gives an empty list, which still produces
        // "policies": [].
        this.policies = Arrays.asList(policies);
    }

    public void setPolicies(Iterable<RedactionPolicy> policies) {
        this.policies = policies;
    }

    /**
     * @param request
     * @param messages
     * @param locale
     */
    public RedactionPolicyListMediator(HttpServletRequest request, MessageResources messages, Locale locale) {
        super(request, messages, locale);
    }

    /**
     * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
     */
    @Override
    public JSONObject toJSONObject() 
    {
        final String methodName = "toJSONObject";
        Logger.logEntry(this, methodName, request);
        JSONObject jsonObject = super.toJSONObject();

        JSONArray jsonPolicies = new JSONArray();
        // When no policies were set, both the "policies" key and the debug dump are left out. Null
        // entries are skipped with a debug message instead of adding null to the array.
        if (policies != null) {
            for (RedactionPolicy policy : policies) {
                if (policy != null) {
                    JSONObject json = policy.toJSON();
                    jsonPolicies.add(json);
                }
                else {
                    Logger.logDebug(this, methodName, request, "policies IterableSet returned a null pointer.");
                }
            }
            jsonObject.put("policies", jsonPolicies);
            
            Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());
        }
        Logger.logExit(this, methodName, request);
        return jsonObject;
    }
}
