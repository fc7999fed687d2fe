package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.MenuTypeConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * MenuTypeMediator maps MenuType objects to JSON objects.
 */
public class MenuTypeMediator extends BaseMediator {
    static final long serialVersionUID = 1L;

    private List<MenuTypeConfig> menuTypes = null;
    
    /**
     * Constructor.
     * 
     * @param request
     *            The servlet request.
     * @param messageResources
     *            The message resources.
     * @param locale
     *            The locale.
     */
    public MenuTypeMediator(HttpServletRequest request, MessageResources messageResources, 
                    Locale locale) {
        super(request, messageResources, locale);
    }

    /**
     * Constructor. 
     * 
     * @param request
     *            The servlet request.
     * @param baseMediator
     *            The base mediator.
     */
    protected MenuTypeMediator(HttpServletRequest request, BaseMediator baseMediator) {
        super(request, baseMediator);
    }

    /**
     * Set the menu types
     * 
     * @param list
     *            list of MenuTypeConfigs
     */
    public void setMenuTypeConfigs(List<MenuTypeConfig> list) {
        menuTypes = list;
    }

    /**
     * Return the JSONObject for the menu types
     * 
     * @return JSONObject
     */
    @Override
    public JSONObject toJSONObject() {
        // The "menuTypes" key is put only after every config has converted. If any toJSON call
        // throws, the error is logged and the object is returned without that key.
        String methodName = "toJSONObject";
        JSONObject jsonObject = super.toJSONObject();
        try {
            // A null list, for example when setMenuTypeConfigs was never called, also leaves the
            // key out.
            if (menuTypes != null) {
                JSONArray jsonArray = new JSONArray();
                for (MenuTypeConfig config : menuTypes) {
                    jsonArray.add(config.toJSON());
                }
                jsonObject.put("menuTypes", jsonArray);
            }
        } catch(Exception e) {
            Logger.logError(this, methodName, request, e);
        }
        // The whole JSON is logged at debug level, so the log entry grows with the number of menu
        // types.
        Logger.logDebug(this, methodName, request, 
                        "Returning JSON:" + jsonObject.toString());
        return jsonObject;
    }
}
