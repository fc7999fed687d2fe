/*
 * Detects and removes, case-insensitively, the markup fragments listed in safeless. isSafe only
 * reports whether any fragment occurs, while filterUnsafeMsg deletes them.
 */
package com.ibm.ecm.integration.common.util;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XSSUtil
{
	private static Log logger = LogFactory.getLog(XSSUtil.class);
	
	public static boolean isSafe(String str) {

		// Null or empty input counts as safe.
		if (str == null || str.length() == 0)
			return true;
		
		for (String s : safeless)
		{
			if(str.toLowerCase(Locale.ENGLISH).contains(s.toLowerCase()))
			{
				if(logger.isDebugEnabled())
					logger.debug("message contains unsafe string:"+s);
				
				return false;
			}
		}
		
		return true;
	}

	public static String filterUnsafeMsg(String str) {
		
		String returned = str;
		if (returned == null || returned.length() == 0)
			return returned;
		
		String previous;
		// Passes repeat until nothing changes, because a removal can join text into a new match.
		// For example, <scr<scriptipt becomes <script after one pass and the empty string after
		// the next.
		do {
		previous = returned;
		for (String s : safeless)
		{
			if(returned.toLowerCase(Locale.ENGLISH).contains(s.toLowerCase()))
			{
				if(logger.isDebugEnabled())
					logger.debug("remove unsafe string:"+s);
				returned=returned.replaceAll("(?i)"+s,"");
			}
		}
		} while (!returned.equals(previous));
		
		return returned;
	}

	/**
	 * In filterUnsafeMsg each entry is also used as a regular expression. Regex metacharacters in
	 * a new entry would therefore change what gets removed.
	 */
	public static String[] safeless = {"<script>","<script","</script>","</script","<A HREF","/A>"};	    
}
