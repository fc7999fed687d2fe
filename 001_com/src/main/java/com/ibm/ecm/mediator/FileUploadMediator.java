package com.ibm.ecm.mediator;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Returns the file path from a file upload.
 */
public class FileUploadMediator extends BaseMediator {

    static final long serialVersionUID = 1L;

    /**
     * Public fields are read directly by toJSONObject. Unset fields are written out as null values
     * rather than being left out.
     */
    public String filePath;
    public String fileName;

    /**
     * The constructor of FileUploadMediator.
     * 
     * @param request The current http request.
     * @param messageResources The message resources.
     * @param locale The current locale.
     */
    public FileUploadMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }

    /* (non-Javadoc)
     * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
     */
    public JSONObject toJSONObject() {
        final String METHOD_NAME = "toJSONObject";
        Logger.logEntry(this, METHOD_NAME, request);

        JSONObject jsonObject = super.toJSONObject();

        jsonObject.put("filePath", filePath);
        jsonObject.put("fileName", fileName);

        // The full response, including the file path, is written to the debug log.
        Logger.logDebug(this, METHOD_NAME, request, "Returning JSON:" + jsonObject.toString());

        Logger.logExit(this, METHOD_NAME, request);

        return jsonObject;
    }
}
