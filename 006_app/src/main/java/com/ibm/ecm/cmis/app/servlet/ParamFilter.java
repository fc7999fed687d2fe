package com.ibm.ecm.cmis.app.servlet;

import com.ibm.ecm.integration.common.util.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class filters http parameters.
 */
public class ParamFilter {

	/**
	 * Also written verbatim on the usage page by Helper.printUsage.
	 */
	public static final String COPYRIGHT =
		"Licensed Materials - Property of Example Vendor " +
		"5724-R81, 5724-B19 " +
		"(c) Copyright 2008, 2011 Example Vendor. " +
		"U.S. Government Users Restricted Rights. Use, duplication or disclosure " +
		"restricted by GSA ADP Schedule Contract with Example Vendor.";

	private static Log logger = LogFactory.getLog(ParamFilter.class);
	
	public static final String REGEX_ANY = "*";

	/**
	 * map of names that are to be renamed for backwards compatibility
	 */
	protected Map nameMap = new HashMap(); // key: old name, value: new name (can be multi valued)
	/**
	 * set of names that are to be copied so that also the old value will be around for backwards compatibility
	 */
	protected Set copyList = new HashSet();
	/**
	 * map of regular expressions to be applied to values of matching parameters
	 */
	protected Map regexMap = new HashMap(); // key: name, value: regex
	/**
	 * optional set of ignored parameters (not unknown, just unused by CMIS)
	 */
	protected Set ignoreList = new HashSet();
	/**
	 * set of keys that are acceptable
	 */
	protected Set knownKeys = new HashSet();

	/**
	 * a cache of patterns that are ready to apply
	 */
	protected Map patternCache = new HashMap();
	/**
	 * a cache of Matchers that are ready to go
	 */
	protected Map matcherCache = new HashMap();
	
	/**
	 * error on unrecognized
	 */
	protected boolean isErrorOnUnrecognized = false;
	/**
	 * configure allowed parameters and their regular expression constraints
	 */
	public void configure(Map config) {
		// Configuration keys are "name.<param>", "copy.<param>", "regex.<param>", "ignore" and
		// "errorOnUnrecognized"; values are space-separated lists where applicable.
		Iterator entries = config.entrySet().iterator();
		while (entries.hasNext()) {	
			Map.Entry entry = (Map.Entry) entries.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			// indexOf(...) == 0 acts as a prefix test.
			if (key.indexOf("name.") == 0) {
				key = key.substring("name.".length());
				String[] values = Util.stringToArray(value, " ");
				nameMap.put(key, values);
			} else if (key.indexOf("copy.") == 0) {
				// same as name, but the original value stays as well
				key = key.substring("copy.".length());
				String[] values = Util.stringToArray(value, " ");
				// A copy entry is also stored in nameMap, so it renames like "name." and
				// additionally keeps the original key in filter.
				nameMap.put(key, values);
				copyList.add(key);
			} else if (key.indexOf("regex.") == 0) {
				key = key.substring("regex.".length());
				regexMap.put(key, value);
			} else if ("ignore".equals(key)) {
				String[] values = Util.stringToArray(value, " ");
				for (int i = 0; i < values.length; i++)
					ignoreList.add(values[i]);
			} else if ("errorOnUnrecognized".equals(key)) {
				isErrorOnUnrecognized = "true".equalsIgnoreCase(value);
			} else {
				// Any other key aborts configuration, but entries processed before it stay
				// applied.
				throw new IllegalArgumentException("Unrecognized configuration parameter " + key);
			}
		}
		// knownKeys is only added to, so calling configure repeatedly accumulates keys.
		knownKeys.addAll(ignoreList);
		knownKeys.addAll(nameMap.keySet());
		knownKeys.addAll(regexMap.keySet());
	}

	/**
	 * given a map of HTTP parameters, return a map that is filtered according to our
	 * filter rules.
	 */
	public Map filter(Map originalParams) {
		Map result = new HashMap();

		Iterator entries = originalParams.entrySet().iterator();
		while (entries.hasNext()) {	
			Map.Entry entry = (Map.Entry) entries.next();
			String key = (String) entry.getKey();
			
			// always drop this parameter
			if (key.equals("_p8cache")) {
				continue;
			}

			// Integer values are wrapped as strings. Any other non-String, non-String[] value
			// fails the String cast with ClassCastException.
			Object raw = entry.getValue();
			String[] values = null;
			if (raw instanceof String[]) 
				values = (String[]) raw;
			else if (raw instanceof Integer) {
				values = new String[] { String.valueOf((Integer) raw) };
			}
			else
				values = new String[] { (String) raw };

			// With errorOnUnrecognized, a parameter that no rule names is rejected.
			if (isErrorOnUnrecognized && !knownKeys.contains(key))
				throw new IllegalArgumentException("parameter " + key + " is not recognized");

			// Keys without a name mapping keep their own name, so other unconfigured parameters
			// pass through unchanged.
			String[] mappedKeys = getMappedNames(key);
			// Ignored parameters are left out of the result entirely.
			if (!isIgnored(key)) 
				{
				// validate the values against the configured regular expression ...
				validate(key, values);
				// .. and map keys in map of request params
				for (int i = 0; i < mappedKeys.length; i++) 
					result.put(mappedKeys[i], values);
				// only keep original key name if key is in copyList
				if (isCopiedKey(key))
					result.put(key, values);
			}
		}
				
		return result;
	}

	/**
	 * return the regular expression that serves as a whitelist for this parameter 
	 */
	protected String getAllowedRegex(String name) {
		return (String) regexMap.get(name);
	}

	/**
	 * return the (possibly renamed) keys for this parameter 
	 */
	protected String[] getMappedNames(String name) {
		String[] mapped = (String[]) nameMap.get(name);
		return mapped == null ? new String[] {name} : mapped;
	}

	/**
	 * return the matcher that is ready to use for this regexp 
	 */
	protected Matcher getMatcher(String regex, Pattern pattern) {
		// Cached per regex string. The matcher is first bound to the regex text itself, and
		// validate resets it to each value before matching.
		Matcher matcher = (Matcher) matcherCache.get(regex);
		if (matcher == null) {
			matcher = pattern.matcher(regex);
			matcherCache.put(regex, matcher);
		}
		return matcher;
	}

	/**
	 * return the pattern (ready to use) for this regexp 
	 */
	protected Pattern getPattern(String regex) {
		Pattern pattern = (Pattern) patternCache.get(regex);
		if (pattern == null) {
			// A bad regex throws PatternSyntaxException on first use in validate, not during
			// configure.
			pattern = Pattern.compile(regex);
			patternCache.put(regex, pattern);
		}
		return pattern;
	}

	/**
	 * determine if this key is in copyList 
	 */
	protected boolean isCopiedKey(String name) {
		return copyList.contains(name);
	}

	/**
	 * determine if this parameter is ignored 
	 */
	protected boolean isIgnored(String name) {
		return ignoreList.contains(name);
	}

	/**
	 * decode all values in the array
	 */
	protected void urlDecode(String[] values) {
		// Decodes in place, overwriting the caller's array; a null array is accepted and left
		// alone.
		for (int i = 0; values != null && i < values.length; i++) {
			if (logger.isDebugEnabled())
				logger.debug("urlDecode => " + values[i]);
			values[i] = Util.urlDecode(values[i]);
		}
	}

	/**
	 * validate this key/value pair
	 */
	protected void validate(String key, String value) {
		validate(key, new String[]{ value });
	}

	/**
	 * validate these key/value pairs
	 */
	protected void validate(String key, String[] values) {
		// Keys without a regex accept any value. matches() requires the whole value to match, and
		// one failing value rejects the parameter.
		String regex = (String) regexMap.get(key);
		if (regex != null) {
			Matcher matcher = getMatcher(regex, getPattern(regex));
			for (int i = 0; i < values.length; i++) {
				String value = values[i];
				matcher = matcher.reset(value);
				if (!matcher.matches())
					throw new IllegalArgumentException("parameter " + key + " has disallowed value " + value);				
			}
		}
	}
}
