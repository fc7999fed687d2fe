package com.ibm.mm.viewer.annotation;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.viewone.AnnotationUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Converts between ViewOne's INI-style annotation text and a JSON set shaped as
 * {"annotations":[{"type":"[NOTE]","properties":{...}}]}. In the text form, each "[TYPE]" section
 * header is followed by "key = value" lines.
 */
public class CMBViewOneAnnotationUtil {

	
	/*
	 * JSON type string that defines stream being sent to viewOne to be in Viewonejson annotation formatted stream
	 */
	public static final String VIEWONE_ANNOTATION_JSON_MIMETYPE = "application/vnd.ibm.v1json"; //$NON-NLS-1$

	/*
	 * valid inbound annotation types
	 */
	private static final Set<String> iniTypes = Collections
			.unmodifiableSet(new HashSet<String>(Arrays.asList("[ARROW]", //$NON-NLS-1$
																"[CUSTOM]", //$NON-NLS-1$
																"[FREEHAND]", //$NON-NLS-1$
																"[HIGHLIGHTPOLYGON]", //$NON-NLS-1$
																"[HIGHLIGHT]", //$NON-NLS-1$
																"[LINE]", //$NON-NLS-1$
																"[NOTE]", //$NON-NLS-1$
																"[OPENPOLYGON]", //$NON-NLS-1$
																"[OVAL]", //$NON-NLS-1$
																"[POLYGON]", //$NON-NLS-1$
																"[RECTANGLE]", //$NON-NLS-1$
																"[REDACTPOLYGON]", //$NON-NLS-1$
																"[REDACT]", //$NON-NLS-1$
																"[STAMP]", //$NON-NLS-1$
																"[TEXT]"))); //$NON-NLS-1$
	
	
	/**
	 * write the annotation json to an annotation stream that can be consumed by viewone
	 * @param request
	 * @param os
	 * @param annotationSet
	 */
	public static boolean writeAnnotationStream(HttpServletRequest request, OutputStream os, JSONObject annotationSet) {
		String methodName = "writeAnnotationStream"; //$NON-NLS-1$
		// Stays true when annotationSet is null, in which case nothing is written.
		boolean succeeded=true;
		
		if (annotationSet!=null) {
			OutputStreamWriter osw = null;			
			JSONArray annotations = (JSONArray)annotationSet.get("annotations"); //$NON-NLS-1$
			
			try {
				osw = new OutputStreamWriter(os, "UTF-8"); //$NON-NLS-1$
	
				Iterator i = annotations.iterator();
				while(i.hasNext()) {
					
					JSONObject annoJson = (JSONObject)i.next();
					String type = (String)annoJson.get("type"); //$NON-NLS-1$
					// An entry without a type is skipped whole, including its properties.
					if (type!=null) {
						osw.write(type+"\n"); //$NON-NLS-1$
						JSONObject annoPropsJson = (JSONObject)annoJson.get("properties"); //$NON-NLS-1$
						if (annoPropsJson!=null) {
							Iterator j = annoPropsJson.keySet().iterator();
							while(j.hasNext()) {
								String key = (String)j.next();
								// Property values must be strings, or this cast fails.
								String value = (String)annoPropsJson.get(key);
								osw.write(key+ " = "+value +"\n"); //$NON-NLS-1$ //$NON-NLS-2$
							}
						}
						// A blank line closes each section, e.g. "[NOTE]\nTEXT = hi\n\n".
						osw.write("\n"); //$NON-NLS-1$
					}
				}
				
				osw.flush();
				// Closing the writer also closes os, so the caller cannot write to it afterwards.
				osw.close();
			} catch (IOException e) {
				succeeded=false;
				Logger.logError(AnnotationUtil.class, methodName, request, e);
			}
		}
		
		return succeeded;
	}
	


	/**
	 * convert incoming data with data0x carrying the annotation information into a json object
	 * @param request
	 * @return
	 */
	public static JSONObject getInboundAnnotationJSON(HttpServletRequest request) {
		String methodName = "getInboundAnnotationJSON"; //$NON-NLS-1$
		Logger.logEntry(AnnotationUtil.class, methodName,request);
		
		String annotationData = getAnnotationData(request);
		
		JSONObject annotationSet = new JSONObject();
		JSONArray annotations = new JSONArray();
		annotationSet.put("annotations", annotations); //$NON-NLS-1$
		
		if (annotationData!=null) {
			int offset =0;
			try {
				BufferedReader br = new BufferedReader(new StringReader(annotationData));
				
				String line;
				CMBPageAnnotation annotation=null;

				JSONObject annoJson=null;
				JSONObject annoPropsJson=null;
				
				int linenumber = 0;
				
				while ((line = br.readLine()) != null) {
					Logger.logDebug(AnnotationUtil.class, methodName, request, "line : "+(linenumber++)+" "+line); //$NON-NLS-1$ //$NON-NLS-2$
					if (line.length()>0) {
						line = line.trim();
						// Clearing annoPropsJson first means properties under an unrecognized
						// section are dropped instead of being added to the previous annotation.
						if (line.startsWith("[")&&line.endsWith("]")) { //$NON-NLS-1$ //$NON-NLS-2$
							annoPropsJson = null;
							if (iniTypes.contains(line.trim())) {
								annoJson = new JSONObject();
								annoJson.put("type", line.trim()); //$NON-NLS-1$
								annoPropsJson = new JSONObject();
								annoJson.put("properties", annoPropsJson); //$NON-NLS-1$
								annotations.add(annoJson);
							} else {
								Logger.logDebug(AnnotationUtil.class, methodName, request, "Annotation section not recognized: "+line); //$NON-NLS-1$
							}
						} else if (line.contains("=")){ //$NON-NLS-1$
							if (!saveProperty(annoPropsJson, line))
								Logger.logDebug(AnnotationUtil.class, methodName, request, "key/value was not saved: "+line); //$NON-NLS-1$
						}
					}
				}				
				Logger.logDebug(AnnotationUtil.class, methodName, request, "annotation size: "+annotations.size()); //$NON-NLS-1$				
			} catch (IOException e) {
				if (Logger.isDebugLogged())
					Logger.logError(AnnotationUtil.class, methodName, request, e);
			}
		}
		Logger.logDebug(AnnotationUtil.class, methodName, request, "Completed parsing of annotations.  "+annotations.size()+" annotation objects generated."); //$NON-NLS-1$ //$NON-NLS-2$
		return annotationSet;
	}
	
	/**
	 * Joins parameters data01, data02 ... data10 ... in order, up to numdata of them. Returns null when numdata is
	 * missing or not an integer, and an empty string when numdata is zero or less.
	 */
	private static String getAnnotationData(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		
		String numdataParam = request.getParameter("numdata"); //$NON-NLS-1$
		if (numdataParam == null)
			return null;
		
		int numdata;
		try {
			numdata = Integer.parseInt(numdataParam);
		} catch (NumberFormatException e) {
			return null;
		}
		
		for (int i=1; i<=numdata;i++) {
			// Names below 10 get a leading zero: 1 reads "data01", 12 reads "data12".
			String s = request.getParameter((i < 10 ? "data0" : "data")+i); //$NON-NLS-1$
			// Stops at the first missing chunk, so later chunks are never read.
			if (s == null)
				break;
			// Chunks are joined with no separator, so one line may span two parameters.
			sb.append(s);
		}
		
		return sb.toString();
	}

	/**
	 * add a key and value to a json object
	 * @param annoJson
	 * @param line
	 * @return
	 */
	private static boolean saveProperty(JSONObject annoJson, String line) {
		// Splits at the first '=' only, so "TEXT = a=b" gives key "TEXT" and value "a=b".
		int epos = line.indexOf("="); //$NON-NLS-1$
		
    	String key=null;
    	String value=null;
    	if (epos>=0)
    		key = line.substring(0,epos);
    	// A trailing '=' yields an empty value rather than null.
    	if (epos+1 < line.length())
    		value=line.substring(epos+1);
    	else 
    		value=""; //$NON-NLS-1$
    	
    	// With an '=' present this is false only when no recognized section is open.
    	boolean keyValueFound = annoJson!=null && key!=null && value!=null;
    	
    	if (keyValueFound)
    		annoJson.put(key.trim(), value.trim());

		return keyValueFound;
	}

}
