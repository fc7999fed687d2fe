package com.ibm.ecm.struts.actions;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.MD5HashCalculator;
import com.ibm.json.java.JSONObject;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

/**
 * Gets the JNI signature
 * 
 */
public class GetJNISignatureAction extends BaseAction {

	private class JNISignatureMediator extends BaseMediator {

		String signature;

		private JNISignatureMediator(HttpServletRequest request, MessageResources resources, Locale locale) {

			super(request, resources, locale);
		}

		private void setSignature(String signature) {

			this.signature = signature;
		}

		public JSONObject toJSONObject() {

			// toJSONObject() from the base class includes any errors
			JSONObject json = super.toJSONObject(); 

			json.put("signature", this.signature);

			return json;
		}
	}

	/**
	 * Hash per platform, shared by all requests and kept for the life of the class. A concurrent
	 * map is used because many request threads read and fill it at once. Keys are only "Win32" or
	 * "Win64", because validatePlatform maps everything else to "Win32".
	 */
	private static Map<String, String> signatureMap = new ConcurrentHashMap<String, String>();

	/**
	 * Initializes the mediator. Called from the base action
	 * 
	 * @param request
	 *            The request
	 * @return A new mediator
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {

		// Create object
		JNISignatureMediator jniHashMediator = new JNISignatureMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", jniHashMediator); // Save

		return jniHashMediator;
	}

	/**
	 * Validates the inputs, called from the base action.
	 * 
	 * @param request
	 *            The HttpServletRequest object
	 * @param response
	 *            The HtpServletResponse object
	 * @return True if valid
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {

		String platform = request.getParameter("platform");
			
		// Only the exact, case-sensitive values "Win32" and "Win64" pass. A missing parameter
		// fails validation.
		return (platform != null && (platform.equals("Win32") || platform.equals("Win64")));
	}

	/**
	 * Log method parameters
	 * 
	 * @param request
	 *            The HttpServletRequest object
	 * @param response
	 *            The HtpServletResponse object
	 * @param methodName
	 *            The name of the method executing
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {

		String platform = request.getParameter("platform");
	    Logger.logInfo(this, methodName, request, "platform = " + platform);
	}
	
	/**
	 * Validate the platform and if not validate, return the default platform
	 * @param platform  The platform to validate
	 * @return The platform
	 */
	private String validatePlatform(String platform)
	{
		// Anything except exactly "Win64" falls back to "Win32", including null and "win64".
		if(platform == null || !(platform.equals("Win64")))
			platform = "Win32";
		
		return platform;
	}
	
	/**
	 * Executes the action, called from the base action
	 * 
	 * @param request
	 *            The request object
	 * @param response
	 *            The response object
	 * @throws Exception
	 */
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String methodName = "executeBaseAction";
		Logger.logEntry(this, methodName, request);

		// Get parameters
		String platform = validatePlatform(request.getParameter("platform"));
	
		// Two first requests can both miss and both compute the hash. The later put simply
		// replaces the earlier entry.
		String signature = signatureMap.get(platform);
		
		if(signature == null)
		{
			// Get jni jar file
			StringBuffer jniJarPath = new StringBuffer();
			// For example, "Win64" gives "/applets/cmboutsideinWin64.jar".
			jniJarPath.append("/applets/cmboutsidein").append(platform).append(".jar");
			
			ServletContext servletContext = request.getSession().getServletContext();
			InputStream jniInputStream = servletContext.getResourceAsStream(jniJarPath.toString());
			
			// If the jar is not in the web application, nothing is cached and signature stays
			// null. The response then carries a null signature, and the next request looks for the
			// jar again.
			if (jniInputStream != null) {
				
				JarInputStream jniJarStream = null;
				try {
				jniJarStream = new JarInputStream(jniInputStream); 
				JarEntry entry = (JarEntry)jniJarStream.getNextEntry();
				
				InputStream jniDllStream = null;
				// Stops at the first entry named cmboutsideinjni.dll. The JarInputStream is then
				// positioned at that entry, so reading from it yields only that entry's bytes.
				while(entry != null && jniDllStream == null)
				{
					String entryName = entry.getName();
					// The whole entry name is compared, so the DLL must sit at the root of the
					// jar.
					if(entryName.equals("cmboutsideinjni.dll"))
						jniDllStream = jniJarStream;
					else
						entry = (JarEntry)jniJarStream.getNextEntry();
					
				}
				
				signature = MD5HashCalculator.calculateHash(jniDllStream);
				signatureMap.put(platform, signature); 
				} finally {
					if (jniJarStream != null)
						jniJarStream.close();
					jniInputStream.close();
				}
			}
		}
		
		// Get the mediator and set its attributes with the values
		JNISignatureMediator jniSignatureMediator = (JNISignatureMediator) getMediator(request);
		jniSignatureMediator.setSignature(signature);

		// Output the mediator
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}

}
