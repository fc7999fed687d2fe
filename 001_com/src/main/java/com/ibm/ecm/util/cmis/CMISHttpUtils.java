/*
 * Writes every request parameter to the debug log twice. The first pass walks the parameter names
 * and logs one value per name. The second pass walks the parameter map, which holds each name's
 * full array of values. Together the two passes show both the single value and every value of a
 * parameter that was sent more than once.
 */
package com.ibm.ecm.util.cmis;

import com.ibm.ecm.serviceability.Logger;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Common utility functions for CMIS.
 * 
 */
public class CMISHttpUtils
{

	public final static void printRequestParameters(HttpServletRequest request)
	{
        String methodName = "printRequestParameters";
		// getParameter returns only the first value for a name, so a query such as a=1&a=2 logs
		// here as a=1.
		for (Enumeration names = request.getParameterNames(); names.hasMoreElements();)
		{
			final String name = (String) names.nextElement();
			Logger.logDebug(CMISHttpUtils.class, methodName, request, name + "=" + request.getParameter(name));
		}
		// This map pass reports the same names again with all their values, e.g. a=[1, 2].
		if (request.getParameterMap() != null)
		{
            Logger.logDebug(CMISHttpUtils.class, methodName, request, "request.getParameterMap()");
            for (@SuppressWarnings("unchecked")
			Iterator iter= request.getParameterMap().entrySet().iterator(); iter.hasNext(); )
            {
                @SuppressWarnings("unchecked")
				Map.Entry<String,Object> s = (Map.Entry)iter.next();
                // Map values are String arrays, so their elements are logged
                // rather than the array reference.
                Logger.logDebug(CMISHttpUtils.class, methodName, request, s.getKey() + "=" + (s.getValue() instanceof Object[] ? Arrays.toString((Object[]) s.getValue()) : s.getValue()));
            }
		}
	}	
	
}
