package com.ibm.ecm.mediator;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.p8.P8DocumentMediator;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Returns the Aspera Download Transfer Spec JSON specification mediator.
 */
public class AsperaDownloadMediator extends P8DocumentMediator {

	private static final long serialVersionUID = 1L;

	private String filePath;
	private String asperaFolderId;
    private JSONObject asperaResponse;


    /**
     * The constructor of AsperaDownloadMediator.
     * 
     * @param request The current http request.
     * @param messageResources The message resources.
     * @param locale The current locale.
     */
    public AsperaDownloadMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }

    /**
     * Stored as given and emitted under "filePath" by toJSONObject; a null value is still written
     * as a key.
     */
    public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
    public void setAsperaFolderId(String asperaFolderId) {
		this.asperaFolderId = asperaFolderId;
	}
    public void setTransferRequestJson(JSONObject jsonResponse) {
		this.asperaResponse = jsonResponse;
	}

	/* (non-Javadoc)
     * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
     */
    public JSONObject toJSONObject() {

        // Base properties come first, then the three keys below are added to the same object.
        JSONObject jsonObject = super.toJSONObject();
		jsonObject.put("filePath", filePath);
        jsonObject.put("asperaFolderId", asperaFolderId);
		
        // A null response is replaced by an empty object and kept in the field, so later calls
        // return that same object.
        if (asperaResponse == null) {
			asperaResponse = new JSONObject();
		} else {
	        // We need to manually set the authentication mode to token
			JSONObject transferSpec = (JSONObject) asperaResponse.get("transfer_spec");
			if (transferSpec != null) {
				transferSpec.put("authentication", "token");
			}
		}
		jsonObject.put("asperaResponse", asperaResponse);

		return jsonObject;
    }

}
