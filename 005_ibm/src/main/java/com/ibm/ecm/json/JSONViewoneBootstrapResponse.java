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
 * Class representing a JSONViewoneBootstrapResponse.
 * 
 */
public class JSONViewoneBootstrapResponse extends JSONResponse
{
    protected JSONObject viewOneBootstrap = new JSONObject();
    protected JSONObject viewOneParameters = new JSONObject();
    protected String currentSecurityToken;

    /**
     * @deprecated
     * Use the constructor that takes a request parameter to initialize security tokens.
     */
    public JSONViewoneBootstrapResponse()
    {
        // Without a request no token is generated, so URLs set later are stored unchanged.
        initialize(null);
        // Logged on every use of this constructor.
        Logger.logError(this, "JSONViewoneBootstrapResponse()", "The deprecated JSONViewoneBootstrapResponse constructor was called.", null);
    }
    
    /**
     * @param request
     *            the request used to generate the security token
     */
    public JSONViewoneBootstrapResponse(HttpServletRequest request) {
        initialize(request);
    }
    
    private void initialize(HttpServletRequest request){
        // The token is generated once per response and reused for every URL passed through
        // refreshSecurityToken().
        this.currentSecurityToken = request != null ? new SecurityTokenManager().generateToken(request) : null;
        // The parameters object is nested by reference before the bootstrap is added to the
        // response, so values put into either object later still appear in the output.
        this.viewOneBootstrap.put("viewOneParameters", this.viewOneParameters);
        this.put("viewOneBootstrap", this.viewOneBootstrap);
        // Starts as false; callers set it again after construction to change it.
        this.setVersionCheckoutAvailable(false);
    }
    
    public void setGetAnnotationUrl(String getAnnotationUrl){
        this.setIfNotNull("getAnnotationUrl", this.refreshSecurityToken(getAnnotationUrl));
    }

    public void setUpdateAnnotationUrl(String updateAnnotationUrl){
        this.setIfNotNull("updateAnnotationUrl", this.refreshSecurityToken(updateAnnotationUrl));
    }

    public void setGetContentUrl(String getContentUrl){
        // Stored even when null, unlike the setters that go through setIfNotNull.
        this.viewOneBootstrap.put("getContentUrl", this.refreshSecurityToken(getContentUrl));
    }

    /**
     * @return the get content URL
     */
    public String getGetContentUrl(){
        return (String) this.viewOneBootstrap.get("getContentUrl");
    }

    public void setVirtualViewerId(String viewerId){
        this.viewOneBootstrap.put("viewerId", viewerId);
    }

    /**
     * @return the viewer ID
     */
    public String getVirtualViewerId(){
        return (String) this.viewOneBootstrap.get("viewerId");
    }

    /**
     * Set the redaction reasons available for the document being viewed.
     * @param editRedactionReasonList
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
    public void setEditRedactionReasons(List<RedactionReasonConfig> editRedactionReasonList) throws Exception
    {
        JSONArray editRedactionReasons = new JSONArray();
        // A null list throws NullPointerException and an empty list yields an empty array. Each
        // call replaces the previous array.
        for (RedactionReasonConfig redactionReasonConfig : editRedactionReasonList)
        {
            JSONObject redactionReason = new JSONObject();
            String id = redactionReasonConfig.getObjectId();
            String name = redactionReasonConfig.getName();
            String description = redactionReasonConfig.getDescription();
            // Ids are converted with Config.idToGuid before being sent.
            redactionReason.put("id", Config.idToGuid(id));
            // A missing name becomes, for example, "unknown (123)" so the viewer still has a
            // label; a missing description becomes "".
            redactionReason.put("name", name != null ? name : "unknown (" + id + ")");
            redactionReason.put("description", description != null ? description : "");
            editRedactionReasons.add(redactionReason);
        }
        this.viewOneBootstrap.put("editRedactionReasons", editRedactionReasons);
    }

    /**
     * Set a map of user IDs to their display names for displaying in the viewer.
     * @param userDisplayNameMap
     */
    @SuppressWarnings("unchecked")
    public void setUserDisplayNameMap(Map<String,String> userDisplayNameMap)
    {
        JSONObject userDisplayNames = new JSONObject();
        // Copies the entries into a new object; a null map throws NullPointerException.
        for (String userId : userDisplayNameMap.keySet())
        {
            userDisplayNames.put(userId, userDisplayNameMap.get(userId));
        }
        this.viewOneBootstrap.put("userDisplayNames", userDisplayNames);
    }
    
    /**
     * Set the list of content element IDs associated with the document being viewed.
     * @param contentElementList
     */
    @SuppressWarnings("unchecked")
    public void setContentElementList(List<Integer> contentElementList)
    {
        JSONArray contentElements = new JSONArray();
        for (Integer contentElement : contentElementList)
        {
            contentElements.add(contentElement);
        }
        this.viewOneBootstrap.put("contentElements", contentElements);
    }

    public void setColdTemplateUrl(String coldTemplateUrl){
        this.setIfNotNull("coldTemplateUrl", this.refreshSecurityToken(coldTemplateUrl));
    }

    public void setAnnotationHideButtons(String annotationHideButtons){
        this.setV1IfNotNull("annotationHideButtons", annotationHideButtons);
    }

    public void setAnnotationHideContextButtons(String annotationHideContextButtons){
        this.setV1IfNotNull("annotationHideContextButtons", annotationHideContextButtons);
    }

    public void setAnnotationHideContextButtonIds(String annotationHideContextButtonIds){
        this.setV1IfNotNull("annotationHideContextButtonIds", annotationHideContextButtonIds);
    }

    /**
     * @param value
     *            the FileNet system, ignored unless between 0 and 4
     */
    public void setFilenetSystem(int value){
        // Values outside 0 to 4 are ignored and leave any earlier value in place. Valid ones are
        // stored as strings, so 3 becomes "3".
        if (value >= 0 && value <= 4) {
            this.viewOneParameters.put("filenetSystem", String.valueOf(value));
        }
    }

    public void setFileNetUG(String fileNetUG){
        this.setV1IfNotNull("fileNetUG", fileNetUG);
    }

    public void setFnSecURL(String fnSecURL){
        // Goes into viewOneParameters rather than the bootstrap, but still gets the security token
        // refresh.
        this.setV1IfNotNull("fnSecURL", this.refreshSecurityToken(fnSecURL));
    }

    public void setCustomAnnotationToolTip(String customAnnotationToolTip){
        this.setV1IfNotNull("customAnnotationToolTip", customAnnotationToolTip);
    }

    private String refreshSecurityToken(String url){
        // With no token the URL is returned as given.
        return this.currentSecurityToken != null ? new SecurityTokenManager().refreshSecurityToken(this.currentSecurityToken, url) : url;
    }

    /**
     * Set to true if version check out is available for the document being viewed.
     * 
     * @param value
     *            true or false
     */
    public void setVersionCheckoutAvailable(boolean value) {
        this.viewOneBootstrap.put("versionCheckoutAvailable", value);
    }

    /**
     * Set to true if versioning is available for the document being viewed.
     * 
     * @param value
     *            true or false
     */
    public void setVersioningAvailable(boolean value) {
        this.viewOneBootstrap.put("versioningAvailable", value);
    }

    /**
     * The default document name.
     * 
     * @param value
     *            The file name string
     */
    public void setPartFileName(String value) {
        this.viewOneBootstrap.put("partFileName", value);
    }

    /**
     * The way to redact page data during the save or check-in of a document.
     * 
     * @param value
     *            The number string
     */
    public void setRedactionSaveMode(String value) {
        this.viewOneBootstrap.put("redactionSaveMode", value);
    }

    /**
     * The way to add a document.
     * 
     * @param value
     *            The number string
     */
    public void setDocumentAddMode(String value) {
        this.viewOneBootstrap.put("documentAddMode", value);
    }

    /**
     * Indicates whether the custom tooltip is skipped.
     * 
     * @param value true or false
     */
    public void setSkipCustomTooltip(boolean value) {
        viewOneBootstrap.put("skipCustomTooltip", value);
    }
    
    /**
     * The generic get/set for parameters not specific to this object.
     * WARNING: The parameter and value are not checked for valid values.
     * Use this method with caution and prefer one of the specific get/set methods if available.
     * 
     * @param parameter
     *            the parameter name
     * @param value
     *            the parameter value
     */
    public void setViewOneParameter(String parameter, String value) {
        // Goes into viewOneParameters; a null value is ignored and leaves any earlier value.
        this.setV1IfNotNull(parameter, value);
    }

    /*
     * Internal implementation.
     */
    
    protected void setIfNotNull(String key, String string){
        // Writes to the bootstrap object, while setV1IfNotNull writes to the nested
        // viewOneParameters.
        if(string != null){
            this.viewOneBootstrap.put(key, string);
        }
    }

    protected void setV1IfNotNull(String key, String string){
        if(string != null){
            this.viewOneParameters.put(key, string);
        }
    }
}
