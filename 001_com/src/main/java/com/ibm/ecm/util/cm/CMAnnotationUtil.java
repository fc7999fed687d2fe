/*
 * Derives annotation facts from a content item: one method hashes the annotation count and the
 * first annotation's last-changed time into an ETag, the other returns the first annotation or
 * null; both log any exception and fall back instead of throwing.
 */
package com.ibm.ecm.util.cm;

import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.serviceability.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Util Class for handling CM Annotations
 * 
 */
public class CMAnnotationUtil {

	public static String buildAnnotationETagValue(CMItem item, HttpServletRequest request)  {
		
		String methodName = "buildAnnotationETagValue";
		Logger.logEntry(CMAnnotationUtil.class, methodName, request);		
		
		// These defaults survive failures: if reading the count throws, the tag hashes 0:0; if
		// only the timestamp read throws, the real count is kept with timestamp 0.
		long timestamps = 0;
		CMObject annotation = null;
		long count = 0;
		
		try{			
			// Get the annotation count of the item
			count = item.getAnnotationCount();
			Logger.logDebug(CMAnnotationUtil.class, methodName, request, "Annotation count:"+count);			
			//If At least One annotation exists retrieve the last changed timestamp of the first one
			if(count > 0){
				
				annotation = item.getAnnotation(0);				
				timestamps = annotation.getLastChangedTimestamp().getTime();
				Logger.logDebug(CMAnnotationUtil.class, methodName, request, "timestamps:"+timestamps);
				
			}
		}
		catch(Exception ex){		
			Logger.logError(CMAnnotationUtil.class, methodName, request, ex);
		}	
		
		// The tag is Base64 of SHA-256 over "count:timestamp", e.g. "2:1000" for two annotations
		// whose first one changed at 1000 ms, so it shifts when either value does.
		Logger.logExit(CMAnnotationUtil.class, methodName, request);
		//Generate the etag based on the count : timestamp			
		return Base64.encodeBase64String(DigestUtils
				.sha256(count + ":" + timestamps)).trim(); 
	}
	
	
	public static CMObject reteriveAnnotation(HttpServletRequest request, CMItem item){
		
		String methodName = "reteriveAnnotation";	
		int partNum = 0;		
		try {
		//Retrieve annotation
		int annotationCount = item.getAnnotationCount();
		Logger.logDebug(CMAnnotationUtil.class, methodName, request, "annotationCount:"+annotationCount);
		if(annotationCount <= partNum){
			return null;
		}else{
			CMObject annotation = item.getAnnotation(partNum);
			return annotation;			
		}
		} catch (Exception e) {		
			Logger.logError(CMAnnotationUtil.class, methodName, request, e);
			return null;
		} 
		
	}

}
