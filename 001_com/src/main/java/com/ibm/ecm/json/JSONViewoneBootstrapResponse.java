package com.ibm.ecm.json;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RedactionReasonConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The response to a viewone-bootstrap request for ViewOne
 * 
 * Example:
 * 
 * <pre>
 *    {
 *       viewOneBootstrap : {
 *          viewOneParameters : { ... },
 *          getContentUrl : ...,
 *          versionCheckoutAvailable : false
 *       }
 *    }
 * </pre>
 * 
 * viewone-bootstrap allows the viewer to bootstrap directly for ViewOne
 * NOTE:
 * call setViewOneParameter(String name, String value) to set the other parameters
 */
public class JSONViewoneBootstrapResponse extends JSONResponse {

    /**
     * These objects exist before initialize runs and are attached only once, so later setters
     * change them in place and the changes show up in the response.
     */
    protected JSONObject viewOneBootstrap = new JSONObject();
    protected JSONObject viewOneParameters = new JSONObject();
    protected String currentSecurityToken;

    /**
     * Constructor
     * 
     * Deprecated; logs an error when called. Use the constructor that takes a request instead.
     */
    public JSONViewoneBootstrapResponse() {
        // With a null request the response is built without a security token.
        initialize(null);
        Logger.logError(
            this,
            "JSONViewoneBootstrapResponse()",
            "The deprecated JSONViewoneBootstrapResponse constructor was called.",
            null);
    }

    /**
     * Constructor
     * 
     * @param request the HttpServletRequest used to generate the security token added to the
     *            URLs of this response.
     */
    public JSONViewoneBootstrapResponse(HttpServletRequest request) {
        initialize(request);
    }

    private void initialize(HttpServletRequest request) {
        // Without a request there is no token, and every URL setter then stores its URL as given.
        currentSecurityToken = (request != null) ? new SecurityTokenManager()
            .generateToken(request) : null;
        viewOneBootstrap.put("viewOneParameters", viewOneParameters);
        put("viewOneBootstrap", viewOneBootstrap);

        // Written here so versionCheckoutAvailable is always present, false until a caller changes
        // it.
        setVersionCheckoutAvailable(false);
    }

    /**
     * URL used to get annotations
     * 
     * @param getAnnotationUrl
     */
    public void setGetAnnotationUrl(String getAnnotationUrl) {
        // A null result leaves any earlier value in place.
        setIfNotNull("getAnnotationUrl", refreshSecurityToken(getAnnotationUrl));
    }

    /**
     * URL used to update annotations
     * 
     * @param updateAnnotationUrl
     */
    public void setUpdateAnnotationUrl(String updateAnnotationUrl) {
        setIfNotNull("updateAnnotationUrl", refreshSecurityToken(updateAnnotationUrl));
    }

    /**
     * URL used to get the content
     * 
     * @param getContentUrl
     */
    public void setGetContentUrl(String getContentUrl) {
        // Unlike the other URL setters, this one stores the value even when it is null, replacing
        // any earlier one.
        viewOneBootstrap.put("getContentUrl", refreshSecurityToken(getContentUrl));
    }

    /**
     * Get the URL used to get the content
     * 
     * @return The content URL
     */
    public String getGetContentUrl() {
        return (String) viewOneBootstrap.get("getContentUrl");
    }

    /**
     * Set the virtualViewerId
     * 
     * @param viewerId
     */
    public void setVirtualViewerId(String viewerId) {
        viewOneBootstrap.put("viewerId", viewerId);
    }

    /**
     * Get the virtualViewerId
     * 
     * @return The virtual viewer id.
     */
    public String getVirtualViewerId() {
        return (String) viewOneBootstrap.get("viewerId");
    }

    /**
     * Set the edit redaction reasons.
     * 
     * @param editRedactionReasonList list of redaction reason
     * @throws Exception if an unexpected error occurs.
     */
    public void setEditRedactionReasons(List<RedactionReasonConfig> editRedactionReasonList)
            throws Exception {
        // Each call replaces the whole list. A missing name becomes "unknown (" + id + ")" and a
        // missing description an empty string, so every entry has all three keys. An empty list
        // yields an empty array, and a null list throws.
        JSONArray editRedactionReasons = new JSONArray();
        for (RedactionReasonConfig redactionReasonConfig : editRedactionReasonList) {
            JSONObject redactionReason = new JSONObject();
            String id = redactionReasonConfig.getObjectId();
            String name = redactionReasonConfig.getName();
            String description = redactionReasonConfig.getDescription();
            redactionReason.put("id", Config.idToGuid(id));
            redactionReason.put("name", (name != null) ? name : "unknown (" + id + ")");
            redactionReason.put("description", (description != null) ? description : "");
            editRedactionReasons.add(redactionReason);
        }
        viewOneBootstrap.put("editRedactionReasons", editRedactionReasons);
    }

    /**
     * Set the user display name map
     * 
     * @param userDisplayNameMap A map of user IDs to user display names.
     */
    public void setUserDisplayNameMap(Map<String, String> userDisplayNameMap) {
        JSONObject userDisplayNames = new JSONObject();
        // Entries are copied into a new object, so later changes to the map are not seen. Each
        // call replaces the earlier names.
        for (String userId : userDisplayNameMap.keySet()) {
            userDisplayNames.put(userId, userDisplayNameMap.get(userId));
        }

        viewOneBootstrap.put("userDisplayNames", userDisplayNames);
    }

    /**
     * Set the content element sequences
     * 
     * @param contentElementList A list of content element sequence numbers.
     */
    public void setContentElementList(List<Integer> contentElementList) {
        // Sequence numbers keep the list's order. Each call replaces the earlier array, and a null
        // list throws.
        JSONArray contentElements = new JSONArray();
        for (Integer contentElement : contentElementList) {
            contentElements.add(contentElement);
        }

        viewOneBootstrap.put("contentElements", contentElements);
    }

    /**
     * URL to use for cold templates
     * 
     * @param coldTemplateUrl
     */
    public void setColdTemplateUrl(String coldTemplateUrl) {
        setIfNotNull("coldTemplateUrl", refreshSecurityToken(coldTemplateUrl));
    }

    /**
     * Sets the ViewOne annotationHideButtons parameter
     * 
     * @param annotationHideButtons
     */
    public void setAnnotationHideButtons(String annotationHideButtons) {
        setV1IfNotNull("annotationHideButtons", annotationHideButtons);
    }

    /**
     * Sets the ViewOne annotationHideContextButtons parameter
     * 
     * @param annotationHideContextButtons
     */
    public void setAnnotationHideContextButtons(String annotationHideContextButtons) {
        setV1IfNotNull("annotationHideContextButtons", annotationHideContextButtons);
    }

    /**
     * Sets the ViewOne annotationHideContextButtonIds parameter
     * 
     * @param annotationHideContextButtonIds
     */
    public void setAnnotationHideContextButtonIds(String annotationHideContextButtonIds) {
        setV1IfNotNull("annotationHideContextButtonIds", annotationHideContextButtonIds);
    }

    /**
     * Sets the ViewOne filenetSystem parameter; values outside 0 to 4 are ignored.
     * 
     * @param value 0, 1, 2, 3, 4
     */
    public void setFilenetSystem(int value) {
        // The value is stored as a string, like the other ViewOne parameters. A value that is out
        // of range leaves any earlier setting unchanged.
        if ((value >= 0) && (value <= 4)) {
            viewOneParameters.put("filenetSystem", String.valueOf(value));
        }
    }

    /**
     * Sets the ViewOne fileNetUG parameter
     * 
     * @param fileNetUG
     */
    public void setFileNetUG(String fileNetUG) {
        setV1IfNotNull("fileNetUG", fileNetUG);
    }

    /**
     * Sets the ViewOne fnSecURL parameter
     * 
     * @param fnSecURL
     */
    public void setFnSecURL(String fnSecURL) {
        // fnSecURL is the only ViewOne parameter that gets the security token.
        setV1IfNotNull("fnSecURL", refreshSecurityToken(fnSecURL));
    }

    /**
     * Specify custom tool tip implementation for annotations
     * 
     * @param customAnnotationToolTip
     */
    public void setCustomAnnotationToolTip(String customAnnotationToolTip) {
        setV1IfNotNull("customAnnotationToolTip", customAnnotationToolTip);
    }

    /**
     * One token is generated per response and reused for every URL. When there is no token the URL
     * passes through unchanged.
     */
    private String refreshSecurityToken(String url) {
        return (currentSecurityToken != null) ?
            new SecurityTokenManager().refreshSecurityToken(currentSecurityToken, url) : url;
    }

    /**
     * Specifies whether version checkout should be allowed
     * 
     * @param value If true version checkout will be allowed.
     */
    public void setVersionCheckoutAvailable(boolean value) {
        viewOneBootstrap.put("versionCheckoutAvailable", value);
    }

    /**
     * Specifies whether versioning should be allowed
     * 
     * @param value If true versioning will be allowed.
     */
    public void setVersioningAvailable(boolean value) {
        viewOneBootstrap.put("versioningAvailable", value);
    }

    /**
     * Sets the ViewOne part file name.
     * 
     * @param value The file name.
     */
    public void setPartFileName(String value) {
        viewOneBootstrap.put("partFileName", value);
    }

    /**
     * Sets the redaction save mode.
     * 
     * @param value The redaction save mode.
     */
    public void setRedactionSaveMode(String value) {
        viewOneBootstrap.put("redactionSaveMode", value);
    }

    /**
     * Sets the redaction add document mode.
     * 
     * @param value The redaction add document mode.
     */
    public void setRedactionAddDocumentMode(String value) {
        viewOneBootstrap.put("redactionAddDocumentMode", value);
    }

    /**
     * Set this flag to true to indicate to the viewer that it should not apply a custom
     * tooltip.
     * 
     * @param value - must be true to indicate that a custom tooltip should not be applied
     */
    public void setSkipCustomTooltip(boolean value) {
        viewOneBootstrap.put("skipCustomTooltip", value);
    }

    /**
     * Any ViewOne parameter can be specified using this generic setter; null values are ignored.
     * 
     * @param parameter Parameter name
     * @param value Parameter value
     */
    public void setViewOneParameter(String parameter, String value) {
        // Any name is accepted, including one a dedicated setter also writes, so the last call
        // wins.
        setV1IfNotNull(parameter, value);
    }

    /**
     * This writes to the top-level bootstrap object, while setV1IfNotNull writes into the nested
     * viewOneParameters. In both, null leaves the earlier value, so neither can clear a key.
     */
    protected void setIfNotNull(String key, String value) {
        if (value != null) {
            viewOneBootstrap.put(key, value);
        }
    }

    protected void setV1IfNotNull(String key, String value) {
        if (value != null) {
            viewOneParameters.put(key, value);
        }
    }

}
