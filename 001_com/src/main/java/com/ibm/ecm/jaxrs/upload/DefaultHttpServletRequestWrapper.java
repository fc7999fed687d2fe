/*
 * Overlays extra request parameters on a wrapped servlet request, so values added through
 * setParameter, such as form fields parsed from a multipart body, can be read through the normal
 * parameter getters. For a name present in both sources, the extra values take precedence over the
 * wrapped request's values in every getter.
 */
package com.ibm.ecm.jaxrs.upload;

import com.ibm.ecm.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class DefaultHttpServletRequestWrapper extends HttpServletRequestWrapper {
	
	/**
	 * Maps a name to the values added through setParameter; the array grows by one on each call.
	 */
	protected Map<String, String[]> extraParameters = new HashMap<String, String[]>();
	
	//Create a new request wrapper that will merge additional parameters into the request object
    public DefaultHttpServletRequestWrapper(HttpServletRequest originalRequest) {
        super(originalRequest);
    }
    
    @Override
    public Locale getLocale() {
    	return Util.getLocale((HttpServletRequest)getRequest());
    }

    @Override
    public String getParameter(String name) {
       // An extra value wins: with extra a=["x"] and original a=y this returns "x"; the original
       // is used only when no extra value exists.
       String superValue = super.getParameter(name);
       String value = null;
       
        // look into the extra parameters, if not there, then check super
        String[] values = (String[])extraParameters.get(name);
        if (values != null && values.length > 0) {
            value = values[0];
         }
        
        if (value == null) {
            value = superValue;
         }
        
        return value;
    }
    
    @Override
    public Map<String, String[]> getParameterMap() {
        // Copies the original map so the wrapped request's map is left unchanged; putAll then
        // replaces whole arrays, so extra a=["x"] hides original a=["y"] rather than combining
        // with it.
        Map<String, String[]> results = new HashMap<String, String[]>(super.getParameterMap());
        results.putAll(extraParameters);
        return results;
     }
     
    @Override
    public Enumeration<String> getParameterNames() {
        List<String> names = new ArrayList<String>();

        Enumeration<String> enumx = super.getParameterNames();
        while (enumx.hasMoreElements()) {
          names.add(enumx.nextElement());
        }
              
        //now add in names from extraParameters
        Set<String> extraNames = extraParameters.keySet();
        // Skips names already listed, so a name found in both sources is returned once.
        for (String extraName : extraNames) {
            if (!names.contains(extraName)) {
                names.add(extraName);
            }
        }

        return Collections.enumeration(names);
     }

    @Override
    public String[] getParameterValues(String name) {

        String[] values = (String[])extraParameters.get(name);
        // An empty extra array is treated as absent, and the original values are returned instead.
        if (values == null || values.length <= 0) {
            values = super.getParameterValues(name);
         }
        
        return values;
     }

    public void setParameter(String name, String value) {
        String[] values = (String[])extraParameters.get(name);
         if (values == null) {
             values = new String[0];
         }
         // Copies into an array one longer: calling ("a","x") then ("a","y") leaves a=["x","y"].
         String[] newValue = new String[values.length + 1];
         System.arraycopy(values,0,newValue,0,values.length);
         newValue[values.length] = value;
         extraParameters.put(name, newValue);
    }
}
