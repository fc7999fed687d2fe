package com.ibm.ecm.mediator.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/*
 * Mediator that will get the Edit Step parameters for a step in the specific workflow
 */
public class CMEditStepParametersMediator extends BaseMediator {
    
    // Work Item Id
    private String workPackageId = "";
   
   /**
    * Set the Work Item Id; null is ignored.
    * 
    * @param workid
    *            The work item id.
    */
    public void setWorkPackageId(String workid) {
        // A null id keeps the previous value, so the id is never null and stays "" if no id was
        // ever given.
        if (workid != null) {
            workPackageId = workid;
        }
    }

    /**
     * Constructor.
     * 
     * @param request
     *            The request.
     * @param messageResources
     *            The message resources.
     * @param locale
     *            The locale.
     */
    public CMEditStepParametersMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
     */
    public JSONObject toJSONObject() {
        
        // Only workItemId is added to the base JSON; it is "" when no non-null id was set.
        JSONObject json = super.toJSONObject();
        // build results JSON with data      
        json.put("workItemId", workPackageId);          
        return json;
    }  
}
