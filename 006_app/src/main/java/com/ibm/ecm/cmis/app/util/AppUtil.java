package com.ibm.ecm.cmis.app.util;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.dal.CMISType;
import com.ibm.ecm.integration.common.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.oasis_open.docs.ns.cmis.core._200908.CmisTypeDefinitionType;
import org.w3._2005.atom.EntryType;

public class AppUtil {
	private static final String UTF8 = "UTF-8";

	/**
	 * Reads from an input stream and returns its content in a byte array.
	 * 
	 * @param in
	 *            Input stream
	 * @return Bytes read
	 * @throws IOException
	 */
	public static byte[] convertInputStreamToBytes(InputStream in)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		out.close();
		return out.toByteArray();
	}

	public static String dumpParams(Map params) {
		if (params == null)
			return "";
		StringBuilder buff = new StringBuilder();
		buff.append("param values are:");
		Iterator paramNames = params.keySet().iterator();
		while (paramNames.hasNext()) {
			String param = (String) paramNames.next();
			Object paramValues = params.get(param);
			if (paramValues instanceof String) {
				buff.append(param + " --> " + paramValues.toString());
			} else if (paramValues instanceof String[]) {
				buff.append(param + " --> ");
				String[] values = (String[]) paramValues;
				for (int i = 0; i < values.length; i++) {
					buff.append("    -> [" + i + "] " + values[i]);
				}
			}
		}
		return buff.toString();
	}

	/**
	 * This function determines the correct encoding to be used.
	 * 
	 * @param headers
	 *            list of headers from the current request
	 * @return returnedencoding , encoding to be used
	 */
	public static String getResponseEncoding(Map headers) {
		// Set default returnedEncoding to be UTF-8
		String acceptEncoding = "utf-8";
		String returnedEncoding = "utf-8";
		Iterator paramNames = headers.keySet().iterator();
		while (paramNames.hasNext()) {
			String paramName = (String) paramNames.next();
			String paramValues = (String) headers.get(paramName);
			if (paramName.equalsIgnoreCase("Accept-Charset")) {
				acceptEncoding = getResponseEncoding(paramValues);
			}
		} // end of while loop
		returnedEncoding = acceptEncoding;

		if (!returnedEncoding.equalsIgnoreCase("utf-16")
				&& !returnedEncoding.equalsIgnoreCase("utf-8")) {
			returnedEncoding = "utf-8";
		}
		return returnedEncoding;
	}

	/**
	 * Picks utf-16 or utf-8 from an Accept-Charset header value, defaulting
	 * to utf-8.
	 * 
	 * @param paramValues
	 *            the Accept-Charset header value
	 * @return the encoding to be used
	 */
	public static String getResponseEncoding(String paramValues) {
		// Set default acceptEncoding to be UTF-8
		String acceptEncoding = "utf-8";
		// ("Accept-Charset", "UTF-16, iso-8859-5")
		if (paramValues != null && !paramValues.equalsIgnoreCase("")) {
			if (paramValues.toLowerCase().indexOf("utf-8") != -1
					&& paramValues.toLowerCase().indexOf("utf-16") != -1) {
				acceptEncoding = "BOTH";
			} else if (paramValues.toLowerCase().indexOf("utf-16") != -1) {
				acceptEncoding = "utf-16";
			} else if (paramValues.toLowerCase().indexOf("utf-8") != -1) {
				acceptEncoding = "utf-8";
			} else {
				acceptEncoding = "utf-8";
			}
		} else {
			return acceptEncoding;
		}

		if (!acceptEncoding.equalsIgnoreCase("utf-16")
				&& !acceptEncoding.equalsIgnoreCase("utf-8")) {
			acceptEncoding = "utf-8";
		}

		return acceptEncoding;
	}

	public static String getParam(final String name, final Map params) {
		Object o = params.get(name);
		if (o instanceof String[]) {
			String[] values = (String[]) o;
			return (values != null && values.length > 0) ? values[0] : null;
		}
		if (o instanceof String) {
			String s = (String) o;
			return s;
		}
		return null;
	}

	/**
	 * Split <code>path</code> into two parts, the object store and the pathname
	 * relative to that object store.
	 * 
	 * @param path
	 *            a path
	 * @param result
	 *            will contain the two parts, object store and path.
	 */
	public static void splitPathInto2(String path, String[] result) {
		if (result == null || result.length < 2) {
			throw new IllegalArgumentException(
					"result must be non-null and of length >= 3");
		}

		if (path != null && path.startsWith("/")) {
			String[] split = Util.stringToArray(path, "/");
			result[0] = split[0];

			StringBuffer folderBuf = new StringBuffer();
			folderBuf.append("/");
			// skip the first token which is the object store
			for (int i = 1; i < split.length; i++) {
				folderBuf.append(split[i]);
				if (i < split.length - 1) {
					folderBuf.append("/");
				}
			}
			result[1] = folderBuf.toString();
		}

		if (result[0] == null || result[0].length() == 0) {
			throw new IllegalArgumentException(
					"Expected form /<object store>, got " + path);
		}
	}

	/**
	 * Split <code>path</code> into three parts, the object store, the pathname
	 * relative to that object store and the file.
	 * 
	 * @param path
	 *            a path
	 * @param result
	 *            will contain the three parts, object store, path and file.
	 */
	public static void splitPathInto3(String path, String[] result) {
		if (result == null || result.length < 3) {
			throw new IllegalArgumentException(
					"result must be non-null and of length >= 3");
		}

		if (path != null && path.startsWith("/")) {
			String[] split = Util.stringToArray(path, "/");
			result[0] = split[0];

			StringBuffer folderBuf = new StringBuffer();
			folderBuf.append("/");
			// skip the first token which is the object store
			for (int i = 1; i < split.length - 1; i++) {
				folderBuf.append(split[i]);
				if (i < split.length - 2) {
					folderBuf.append("/");
				}
			}
			result[1] = folderBuf.toString();

			if (split.length > 1) {
				result[2] = split[split.length - 1];
			}

		}

		if (result[0] == null || result[0].length() == 0) {
			throw new IllegalArgumentException(
					"Expected form /<object store>, got " + path);
		}

	}

	/**
	 * Get the max items: the smaller of the two values, where a value that is
	 * not positive counts as 50.
	 * 
	 * @param numItems
	 * @param userDefMaxItems
	 */
	public static int getMaxItems(int numItems, int userDefMaxItems) {
		int defaultMaxItems = 50;
		if (numItems <= 0) {
			numItems = defaultMaxItems;
		}

		if (userDefMaxItems <= 0) {
			userDefMaxItems = defaultMaxItems;
		}

		// the result is the smaller of the two values
		if (numItems > userDefMaxItems) {
			return userDefMaxItems;
		} else {
			return numItems;
		}

	}

	public static boolean isNeedAuthenticated(HttpServletRequest request) {
		final String methodName = "isNeedAuthenticated";

		String requestURI = request.getRequestURI();
		String requestMethod = request.getMethod();
		// the AtomPub resources are content, never a service description, whatever their names hold
		String resourcesPath = request.getContextPath() + "/resources/";

		// web service URLs (service endpoints, WSDL and schema files)
		String websvcURLPattern1 = "/services/"; 	
		
		String websvcURLPattern2 = "wsdl";
		String websvcURLPattern3 = ".xsd";
		String websvcURLPattern4 = ".XSD";

		boolean requireAuthenticate = true;
		
		if (   !requestURI.startsWith(resourcesPath) && (
			    (requestURI.indexOf(websvcURLPattern1) != - 1) 
			||  (requestURI.indexOf(websvcURLPattern2) != - 1) 
			||  (requestURI.indexOf(websvcURLPattern3) != - 1) 
			||  (requestURI.indexOf(websvcURLPattern4) != - 1)
		   ))  {
			// if any of the above matches and it's a GET then no need to
			// authenticate
			// otherwise needs to be authenticated
			if ("GET".equals(requestMethod)) {
				requireAuthenticate = false;
			} else {
				requireAuthenticate = true;
			}
		}

		return requireAuthenticate;
	}

	
	/**
	 * Hack for AppConstant.jaxbPackageList - eliminate compile time dependency
	 * by checking at runtime whether the P8 dal implementation package
	 * com.ibm.ecm.cmis.dal.p8 is present.
	 * 
	 * When it is, the implementation specific extension is returned as a
	 * suffix for the jaxb package list.
	 * 
	 * Otherwise an empty extension is returned.
	 */
	public static boolean HACK_IS_DALIMPL_P8 
		= hackExistsPackage("com.ibm.ecm.cmis.dal.p8");
	
	public static boolean hackExistsClass
										(final String packageQualifiedClassName) {
		Class dynamicClass = null;
		try {
			dynamicClass = Class
					.forName(packageQualifiedClassName);
		} catch (ClassNotFoundException exc) {
			dynamicClass = null;
		}
		
		return  (dynamicClass != null);
	}
	
	public static boolean hackExistsPackage
								(final String qualifiedPackageName) {
		Package dynamicPackage = null;
		try {
			dynamicPackage = Package.getPackage(qualifiedPackageName);
		} catch(Throwable exc) {
			dynamicPackage = null;
		}
		return  (dynamicPackage != null);
	}

	// The switch for the hack - ability to have multiple cmis impls.
	public static final String hackAppConstantsJaxbPackageList_getImplSpecificExtension(){
		String implSpecificExtension;
		
		if ( HACK_IS_DALIMPL_P8 ) {
			// implementation specific extension
			implSpecificExtension = ":com.ibm.xmlns.prod.ecm.cmis.p8extensions";
		} else {
			implSpecificExtension = "";
		}
		return implSpecificExtension;

	}
	
	public static EntryType createType(CMISRequestInfo rs, CMISType ct) {
		CmisTypeDefinitionType t = null;
		EntryType e = new EntryType();
		EntryTypeHelper wrapper = new EntryTypeHelper(e);
		wrapper.setType(t);
		return wrapper.getEntryType();
	}

	/**
	 * Functions to escape characters in an URL - like entryid
	 * 
	 * @param str
	 *            The target string with special characters 
	 */
	public static String escapeUrl(String str) {
		String s = null;
		// only spaces and curly braces are escaped
		s = str.replaceAll(" ", "%20");
		s = s.replaceAll("[{]", "%7B");
		s = s.replaceAll("[}]", "%7D");

		return s;
	}
}
