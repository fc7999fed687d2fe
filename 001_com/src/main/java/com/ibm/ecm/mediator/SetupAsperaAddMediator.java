package com.ibm.ecm.mediator;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Returns the Aspera Setup Transfer Spec JSON specification mediator.
 */
public class SetupAsperaAddMediator extends BaseMediator {

	private static final long serialVersionUID = 1L;

    private JSONObject asperaResponse;


    /**
     * The constructor of SetupAsperaAddMediator.
     * 
     * @param request The current http request.
     * @param messageResources The message resources.
     * @param locale The current locale.
     */
    public SetupAsperaAddMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }

    public void setTransferRequestJson(JSONObject jsonResponse) {
		this.asperaResponse = jsonResponse;
	}

	/* (non-Javadoc)
     * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
     */
    public JSONObject toJSONObject() {

		if (asperaResponse == null) {
			asperaResponse = new JSONObject();
		} else {
	        // We need to manually set the authentication mode to token
			JSONObject transferSpec = (JSONObject) asperaResponse.get("transfer_spec");
			if (transferSpec != null) {
				transferSpec.put("authentication", "token");
			}
		}

		return asperaResponse;
    }

}
