package com.ibm.ecm.util.office;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.core.Document;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.office.proofkey.KeyInfo;
import com.ibm.ecm.util.office.proofkey.ProofKeyHelper;
import com.ibm.ecm.util.office.proofkey.ProofKeyValidationInput;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.ecm.util.p8.P8EditServiceUtil;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Office Online (WOPI) helpers for the web app as WOPI host: the action URL that opens a document
 * in the Office Online server, the check of the proof the server signs its requests with, P8
 * checkouts for editing, and the Office templates and new documents of P8 repositories (which are
 * the edit service templates and documents of P8EditServiceUtil, whose helpers this class joins).
 * <p>
 * The Office Online server is the one configured in the settings (officeOnlineServiceURL). Its
 * discovery document (/hosting/discovery) lists the action URLs per file extension and the proof
 * keys.
 */
public class OfficeOnlineUtil extends P8EditServiceUtil {

	/** How long a discovery document is used before it is read again, in milliseconds. */
	private static final long DISCOVERY_LIFETIME = 60L * 60L * 1000L;

	private static final Map<String, Discovery> discoveries = new HashMap<String, Discovery>();

	/**
	 * The parts of the Office Online server's discovery document the host uses.
	 */
	private static class Discovery {
		long read;
		/** "action/extension" -> urlsrc */
		final Map<String, String> actions = new HashMap<String, String>();
		KeyInfo currentKey;
		KeyInfo oldKey;
	}

	/**
	 * True if co-authoring (collaborative editing) is allowed on the desktop, so documents are
	 * checked out with a collaborative reservation that several users may edit.
	 */
	public static boolean IsCoAuthoringEnabled(String desktopId) throws Exception {
		return Config.getDesktopConfig("navigator", desktopId).getAllowCollaborativeEditing();
	}

	/**
	 * Checks out the P8 document for editing in Office Online, as the user of the repository's
	 * connection: with a collaborative reservation when co-authoring is enabled on the desktop,
	 * else an exclusive one.
	 */
	public static void checkoutDocument(HttpServletRequest request, String repositoryId, Document document, String desktopId)
			throws Exception {
		ReservationType type = IsCoAuthoringEnabled(desktopId) ? ReservationType.COLLABORATIVE : ReservationType.EXCLUSIVE;
		Logger.logDebug(OfficeOnlineUtil.class, "checkoutDocument", request, "Checking out " + document.get_Id() + " (" + type + ")");
		P8Connection connection = P8Util.getConnection(request, repositoryId);
		if (connection != null)
			UserContext.get().pushSubject(connection.getSubject());
		try {
			document.checkout(type, null, null, null);
			document.save(RefreshMode.REFRESH);
		} finally {
			if (connection != null)
				UserContext.get().popSubject();
		}
	}

	/**
	 * Creates a new document from the template (or the default template at templatePath) and files
	 * it in the folder. The document is not checked in, so it is created as a reservation that
	 * Office Online edits; the document name is also the name of its content.
	 */
	public static IndependentlyPersistableObject createNewReservation(HttpServletRequest request, P8Connection connection,
			String className, String mimeType, String documentName, String folderId, String securityPolicyId,
			String setSecurityParent, JSONObject jsonObj, String templateId, String vsId, String templatePath) throws Exception {
		return createNewDocument(request, connection, className, mimeType, documentName, folderId, securityPolicyId,
				setSecurityParent, jsonObj, templateId, vsId, templatePath, documentName);
	}

	/**
	 * The URL that opens the document in the Office Online server for the action (e.g. view or
	 * edit): the server's action URL for the document's file extension, with the WOPI source of the
	 * document on this host (.../wopi/files/{file id}).
	 * 
	 * @throws Exception if Office Online is not enabled or offers no such action for the document
	 */
	public static String getActionUrl(HttpServletRequest request, String desktopId, String repositoryId, String docId,
			String repoType, String action) throws Exception {
		final String methodName = "getActionUrl";
		SettingsConfig settings = Config.getSettingsConfig(request);
		String serviceUrl = settings.getOfficeOnlineServiceURL();
		if (!settings.getOfficeOnlineEnabled() || serviceUrl == null || serviceUrl.trim().length() == 0)
			throw new Exception("Office Online is not enabled");

		String extension = getFileExtension(request, repositoryId, docId, repoType);
		Discovery discovery = getDiscovery(serviceUrl.trim());
		String urlsrc = discovery.actions.get(action + "/" + extension);
		if (urlsrc == null)
			throw new Exception("Office Online offers no " + action + " action for ." + extension + " files");

		// drop the optional placeholders, e.g. <ui=UI_LLCC&>
		String url = urlsrc.replaceAll("<[^>]*>", "");
		String base = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
		String wopiSrc = base + "/wopi/files/" + new OfficeOnlineFileId(desktopId, repositoryId, docId, repoType).toString();
		if (!url.endsWith("?") && !url.endsWith("&"))
			url += url.indexOf('?') < 0 ? "?" : "&";
		url += "WOPISrc=" + URLEncoder.encode(wopiSrc, "UTF-8");
		Logger.logDebug(OfficeOnlineUtil.class, methodName, request, "action URL: " + url);
		return url;
	}

	/**
	 * Checks that a WOPI request comes from the configured Office Online server: the X-WOPI-Proof
	 * (or X-WOPI-ProofOld) header must be the server's signature of the access token, the request
	 * URL and the X-WOPI-TimeStamp. Checked only when the settings ask for it
	 * (officeOnlineServiceVerify is true).
	 * 
	 * @throws OfficeOnlineException (500) if the proof does not match
	 */
	public static void verifyProofKey(HttpServletRequest request) throws Exception {
		final String methodName = "verifyProofKey";
		SettingsConfig settings = Config.getSettingsConfig(request);
		if (!"true".equalsIgnoreCase(settings.getOfficeOnlineServiceVerifyL()))
			return;

		Discovery discovery = getDiscovery(settings.getOfficeOnlineServiceURL().trim());
		String url = request.getRequestURL().toString();
		if (request.getQueryString() != null)
			url += "?" + request.getQueryString();
		String timestamp = request.getHeader("X-WOPI-TimeStamp");
		ProofKeyValidationInput input = new ProofKeyValidationInput(request.getParameter("access_token"),
				timestamp == null ? 0L : Long.parseLong(timestamp.trim()), url, request.getHeader("X-WOPI-Proof"),
				request.getHeader("X-WOPI-ProofOld"));
		if (discovery.currentKey == null
				|| !new ProofKeyHelper(discovery.currentKey, discovery.oldKey).Validate(input, request)) {
			Logger.logDebug(OfficeOnlineUtil.class, methodName, request, "Proof key validation failed for " + url);
			throw new OfficeOnlineException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Proof key validation failed");
		}
	}

	/**
	 * Decodes a UTF-7 (RFC 2152) string, as WOPI sends requested file names: "+...-" runs are
	 * modified Base64 of UTF-16 text, "+-" is a plus sign, every other character stands for
	 * itself.
	 */
	public static String convertUTF7ToUTF8(String value) {
		if (value == null)
			return null;
		final String base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < value.length()) {
			char ch = value.charAt(i++);
			if (ch != '+') {
				out.append(ch);
				continue;
			}
			if (i < value.length() && value.charAt(i) == '-') {
				out.append('+');
				i++;
				continue;
			}
			// a Base64 run up to the first character that is not Base64; a '-' ending it is dropped
			int bits = 0, bitCount = 0;
			while (i < value.length() && base64.indexOf(value.charAt(i)) >= 0) {
				bits = (bits << 6) | base64.indexOf(value.charAt(i++));
				bitCount += 6;
				if (bitCount >= 16) {
					bitCount -= 16;
					out.append((char) ((bits >> bitCount) & 0xFFFF));
				}
			}
			if (i < value.length() && value.charAt(i) == '-')
				i++;
		}
		return out.toString();
	}

	/**
	 * The file extension of the document's content, from its file name or else its MIME type.
	 */
	private static String getFileExtension(HttpServletRequest request, String repositoryId, String docId, String repoType)
			throws Exception {
		String fileName;
		String mimeType;
		if ("p8".equals(repoType)) {
			P8Connection connection = P8Util.getConnection(request, repositoryId);
			Document document = P8Util.getDocumentByVersionSeries(request, connection, docId);
			PluginDocumentContent content = P8ContentUtil.retrieveContent(connection, document, 0);
			fileName = content.getFileName();
			mimeType = document.get_MimeType();
		} else {
			CMConnection connection = CMBaseAction.getConnection(request, repositoryId);
			DKDatastoreICM ds = CMOfficeOnlineUtil.setDatatStore(request, connection);
			synchronized (ds) {
				DKDDO ddo = ds.createDDOFromPID(docId);
				ddo.retrieve(CMOfficeOnlineUtil.createRetriveOptions(ds).dkNVPair());
				CMItem item = new CMItem(request, connection, ddo, null);
				CMObject part = item.getContent(item.getBaseContentPartNumber());
				fileName = part.getOriginalFileName();
				mimeType = part.getMimeType();
			}
		}
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		String extension = dot >= 0 ? fileName.substring(dot + 1) : MimeTypeUtil.getExtFromMimeType(mimeType);
		if (extension == null)
			return "";
		return (extension.startsWith(".") ? extension.substring(1) : extension).toLowerCase();
	}

	/**
	 * The discovery document of the Office Online server, read again when older than an hour.
	 */
	private static Discovery getDiscovery(String serviceUrl) throws Exception {
		synchronized (discoveries) {
			Discovery discovery = discoveries.get(serviceUrl);
			if (discovery != null && System.currentTimeMillis() - discovery.read < DISCOVERY_LIFETIME)
				return discovery;

			String url = serviceUrl.endsWith("/") ? serviceUrl + "hosting/discovery" : serviceUrl + "/hosting/discovery";
			URLConnection connection = new URL(url).openConnection();
			byte[] xml;
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					bytes.write(buffer, 0, n);
				xml = bytes.toByteArray();
			} finally {
				in.close();
			}

			discovery = new Discovery();
			org.w3c.dom.Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new java.io.ByteArrayInputStream(xml));
			NodeList actions = document.getElementsByTagName("action");
			for (int i = 0; i < actions.getLength(); i++) {
				Element action = (Element) actions.item(i);
				String key = action.getAttribute("name") + "/" + action.getAttribute("ext").toLowerCase();
				if (!discovery.actions.containsKey(key))
					discovery.actions.put(key, action.getAttribute("urlsrc"));
			}
			NodeList proofKeys = document.getElementsByTagName("proof-key");
			if (proofKeys.getLength() > 0) {
				Element proofKey = (Element) proofKeys.item(0);
				discovery.currentKey = new KeyInfo(proofKey.getAttribute("value"), proofKey.getAttribute("modulus"),
						proofKey.getAttribute("exponent"));
				discovery.oldKey = new KeyInfo(proofKey.getAttribute("oldvalue"), proofKey.getAttribute("oldmodulus"),
						proofKey.getAttribute("oldexponent"));
			}
			discovery.read = System.currentTimeMillis();
			discoveries.put(serviceUrl, discovery);
			return discovery;
		}
	}
}
