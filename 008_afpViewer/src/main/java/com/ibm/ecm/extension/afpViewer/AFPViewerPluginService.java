package com.ibm.ecm.extension.afpViewer;

import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.util.Util;

import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Provides a plugin service for the AFP Viewer Plugin by extending 
 * the Plugin Service base class, and overriding the execute function.
 *
 */
public class AFPViewerPluginService extends PluginService {

   
    /**
     * Class constructor.
     */
    public AFPViewerPluginService() {
        
    }
    
    /**
     * Returns the ID of the service.
     */
    public String getId() {
        // Must match the action= value in the viewer's launch URL.
        return "AFPViewerService"; //$NON-NLS-1$
    }
    
    // Define supported APIs
    public static final String OPEN_VIEWER = "openViewer";

    
    /**
     * Executes the plugin service. This implementation checks the value of the API parameter
     * in the request object and calls the corresponding internal method to process the request.
     * 
     */
    @Override
    public void execute(PluginServiceCallbacks callbacks, 
                        HttpServletRequest request, 
                        HttpServletResponse response) throws Exception {
         
        PluginLogger logger = callbacks.getLogger();
        final String methodName = "execute";
        logger.logEntry(this, methodName);
        
        // Any other or absent api value writes nothing to the response.
        String api = request.getParameter("api");   
        if (OPEN_VIEWER.equals(api)) {
            logger.logDebug(this, methodName, "Executing api = " + OPEN_VIEWER + ".");
            executeOpenViewer(callbacks, request, response);
        } else {
            logger.logDebug(this, methodName, "No matching api parameter found.");
        }
        logger.logExit(this, methodName);
    }
        
    /**
     * Executes the internal openViewer method for the plugin service. This method
     * writes an HTML form that posts the docUrl parameters to the document location.
     * 
     * @param callbacks the PluginServiceCallbacks object to pass back to the plugin service
     * @param request the request object that contains the download parameters
     * @param response the response object to return
     * 
     */
    private void executeOpenViewer(PluginServiceCallbacks callbacks, 
                                   HttpServletRequest request, 
                                   HttpServletResponse response) throws Exception {
        
        PluginLogger logger = callbacks.getLogger();
        final String methodName = "executeOpenViewer";
        logger.logEntry(this, methodName);
                           
        String docUrl = request.getParameter("docUrl");
        String security_token = request.getParameter("security_token");
    
        // The map is read from the full URL before its query is cut off, so the query parameters
        // become POST fields rather than part of the form action.
        Map<String, String> docUrlMap = Util.getParameterMap(docUrl);
        // For "/path/doc?id=7&x=1" the action becomes "/path/doc" and id and x are posted.
        int queryStart = docUrl.indexOf("?");
        if (queryStart > -1) {
            docUrl = docUrl.substring(0, queryStart);
        }

        // Checked on the URL without its query, so only scheme and host decide.
        if (!isSameServerUrl(request, docUrl)) {
            logger.logDebug(this, methodName, "The docUrl parameter does not refer to this server.");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            logger.logExit(this, methodName);
            return;
        }

        // Add the transform parameter with plugin as the value.
        docUrlMap.put("transform", "plugin");     
        // Replaces any security_token carried in the docUrl query; when the request has none, the
        // one from the query is kept.
        if (security_token != null) {
            docUrlMap.put("security_token", URLEncoder.encode(security_token, "UTF-8"));  
        }
        
        logger.logDebug(this, methodName, "Calling getUrlForm");       
        String urlForm = getUrlForm("_afpViewerForm", docUrl, docUrlMap);
        // Return an HTML form that posts the parameters to the document URL
        response.setContentType("text/html");
        logger.logDebug(this, methodName, "Writing urlForm:");
        // The content type is set before getWriter because the servlet writer takes its charset
        // from the type at that point.
        Writer writer = response.getWriter();
        writer.write(urlForm);
        writer.flush();
        logger.logExit(this, methodName);
    }
    
    /**
     * Returns an HTML form that sends the parameters to the specified resource via POST data
     * 
     * @param formId
     *            the form ID for the resulting form
     * @param location
     *            the URL to the resource
     * @param parameters
     *            parameters to send via POST data
     * @return the HTML form and submitting script
     * @throws UnsupportedEncodingException 
     */
    private static boolean isSameServerUrl(HttpServletRequest request, String url) {
        try {
            URI uri = new URI(url);
            // A relative URL has neither scheme nor authority and resolves against this server, so
            // it passes; "//host/x" has an authority and goes on to the host check.
            if (uri.getScheme() == null && uri.getRawAuthority() == null) {
                return true;
            }
            String scheme = uri.getScheme();
            // Only http and https, in any case, may name a host; every other scheme is rejected.
            if (scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return false;
            }
            String host = uri.getHost();
            // Only the host name is compared, case-insensitively; the port is not matched against
            // the request.
            return host != null && host.equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException e) {
            // A URL that cannot be parsed counts as another server.
            return false;
        }
    }

    private String getUrlForm(String formId, String location, Map<String, String> parameters) throws UnsupportedEncodingException {
        // generate a form
        URLForm link = new URLForm(formId);
        link.setAction(location);
        link.addParameters(parameters);

        return link.toString();
    }

    /**
     * Helper class that assists in the generation of form parameters
     */
    private static class URLForm {
        /** the buffer that contains the form parameters */
        StringBuffer parameterBuf = new StringBuffer();
        /** the form ID to apply to the form */
        String formId;
        /** the relative or full URL of this form */
        String action = ""; //$NON-NLS-1$

        /**
         * Creates the form with the specified form ID
         * 
         * @param formId
         *            the ID to apply to the form
         */
        public URLForm(String formId) {
            this.formId = formId;
        }

        /**
         * Sets the relative or full URL of this form
         * 
         * @param action
         *            the URL of this form
         */
        public void setAction(String action) {
            this.action = action;
        }

        /**
         * Adds the parameters to the form
         * 
         * @param parameters
         *            the map of parameters to add
         */
        public void addParameters(Map<String, String> parameters) throws UnsupportedEncodingException {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // Values are URL-decoded here and HTML-escaped in addParameter, so "a%26b" is
                // posted as "a&b".
                String value = URLDecoder.decode(entry.getValue(), "UTF-8");
                addParameter(entry.getKey(), value);
            }
        }

        /**
         * Add a parameter to the form
         * 
         * @param key
         *            the parameter key
         * @param value
         *            the parameter value
         */
        public void addParameter(String key, String value) {
            parameterBuf.append("<input type=\"hidden\" name=\""); //$NON-NLS-1$
            // Key and value are escaped so quotes or angle brackets cannot end the attribute
            // early.
            parameterBuf.append(StringEscapeUtils.escapeHtml(key));
            parameterBuf.append("\" value=\""); //$NON-NLS-1$
            parameterBuf.append(StringEscapeUtils.escapeHtml(value));
            parameterBuf.append("\">"); //$NON-NLS-1$
        }

        @Override
        /**
         * Convert the form information to a string
         */
        public String toString() {
            StringBuffer urlFormBuf = new StringBuffer();
            // With no parameters the form is left out and the script finds no element;
            // executeOpenViewer always adds transform, so the buffer is never empty there.
            if (parameterBuf.length() > 0) {
                urlFormBuf.append("<form id=\""); //$NON-NLS-1$
                urlFormBuf.append(formId);
                urlFormBuf.append("\" "); //$NON-NLS-1$
                urlFormBuf.append("action=\""); //$NON-NLS-1$
                urlFormBuf.append(StringEscapeUtils.escapeHtml(action));
                urlFormBuf.append("\" method=\"POST\">"); //$NON-NLS-1$
                urlFormBuf.append(parameterBuf);
                urlFormBuf.append("</form>"); //$NON-NLS-1$
            }
            // The script submits the form as soon as it is parsed, so the browser posts straight
            // to the document URL.
            urlFormBuf.append("\n<script>"); //$NON-NLS-1$
            urlFormBuf.append("var form = document.getElementById(\"");
            urlFormBuf.append(formId);
            urlFormBuf.append("\"); if ( form != null ) { form.submit(); }");
            urlFormBuf.append("</script>"); //$NON-NLS-1$
            return urlFormBuf.toString();
        }
    }
}
