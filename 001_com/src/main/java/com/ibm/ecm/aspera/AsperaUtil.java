package com.ibm.ecm.aspera;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.NonServiceLogger;
import com.ibm.ecm.struts.actions.CheckinContentFromAsperaAction;
import com.ibm.ecm.struts.actions.p8.P8CheckinContentFromAsperaAction;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;

/**
 * Helpers for file transfers through the Aspera server configured in the settings (asperaServerUrl,
 * asperaUserName, asperaPassword). The server shares a folder with the web app (asperaFileLocation):
 * uploads land in a folder per transfer there before they are checked in, and downloads are staged
 * there (by AsperaThread) before the client fetches them.
 */
public class AsperaUtil {

	/**
	 * The transfer request for uploading the files into the folder of the transfer on the Aspera
	 * server: {"transfer_spec": {"direction": "send", "remote_host", "remote_user",
	 * "destination_root": "/{asperaFolderId}", "paths": [{"source", "destination"}]}}.
	 */
	public static JSONObject GetAsparaTransferRequest(HttpServletRequest request, JSONArray filePathsArray, String asperaFolderId)
			throws Exception {
		JSONObject transferSpec = createTransferSpec(request, "send");
		transferSpec.put("destination_root", "/" + asperaFolderId);
		JSONArray paths = new JSONArray();
		for (int i = 0; i < filePathsArray.size(); i++) {
			String source = (String) filePathsArray.get(i);
			JSONObject path = new JSONObject();
			path.put("source", source);
			path.put("destination", FilenameUtils.getName(source));
			paths.add(path);
		}
		transferSpec.put("paths", paths);

		JSONObject json = new JSONObject();
		json.put("transfer_spec", transferSpec);
		return json;
	}

	/**
	 * The transfer request for downloading a file staged on the Aspera server (asperaPath is
	 * relative to the shared folder): {"transfer_spec": {"direction": "receive", "remote_host",
	 * "remote_user", "paths": [{"source"}]}}.
	 */
	public static JSONObject GetAsparaTransferRequestForDwonload(HttpServletRequest request, String asperaPath) throws Exception {
		JSONObject transferSpec = createTransferSpec(request, "receive");
		JSONArray paths = new JSONArray();
		JSONObject path = new JSONObject();
		path.put("source", "/" + asperaPath);
		paths.add(path);
		transferSpec.put("paths", paths);

		JSONObject json = new JSONObject();
		json.put("transfer_spec", transferSpec);
		return json;
	}

	/**
	 * Checks the Aspera server: the HTTP status of a request to its URL with the user and password,
	 * or 0 when the server cannot be reached.
	 */
	public static int VerifyAsperaServer(HttpServletRequest request, String url, String userName, String password) {
		final String methodName = "VerifyAsperaServer";
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (userName != null && userName.length() > 0) {
				String credentials = userName + ":" + (password == null ? "" : password);
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			int responseCode = connection.getResponseCode();
			Logger.logDebug(AsperaUtil.class, methodName, request, "Aspera server " + url + " answered " + responseCode);
			return responseCode;
		} catch (IOException e) {
			Logger.logError(AsperaUtil.class, methodName, request, e);
			return 0;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Deletes the file staged for the download transfer (the transfer's folder in the shared
	 * folder). Returns 200 when it is gone, 404 when the transfer has no staged file, 500 when it
	 * cannot be deleted.
	 */
	public static int DeleteAsperaContent(HttpServletRequest request, String destinationRoot) {
		final String methodName = "DeleteAsperaContent";
		String filePath = destinationRoot == null ? null : AsperaThread.downloadFileMap.get(destinationRoot);
		if (filePath == null)
			return 404;
		File file = new File(filePath);
		boolean deleted = !file.exists() || file.delete();
		File folder = file.getParentFile();
		if (deleted && folder != null && folder.getName().equals(destinationRoot)) {
			String[] left = folder.list();
			if (left != null && left.length == 0)
				folder.delete();
		}
		Logger.logDebug(AsperaUtil.class, methodName, request, "Deleted " + filePath + ": " + deleted);
		return deleted ? 200 : 500;
	}

	/**
	 * Removes the download transfers whose staged file is done with: AsperaThread marks a finished
	 * file by backdating it a day and a failed one with time 0, so a staged file finished more than
	 * the checking period ago (or failed) is closed, deleted and forgotten.
	 */
	public static void cleanupAsperaOutputStreams(HttpServletRequest request) {
		final String methodName = "cleanupAsperaOutputStreams";
		long oldest = System.currentTimeMillis() - 86400000L - AsperaThread.CHECKING_PERIOD;
		List<String> transferIds;
		synchronized (AsperaThread.downloadFileMap) {
			transferIds = new ArrayList<String>(AsperaThread.downloadFileMap.keySet());
		}
		for (String transferId : transferIds) {
			String filePath = AsperaThread.downloadFileMap.get(transferId);
			File file = filePath == null ? null : new File(filePath);
			if (file != null && file.exists() && file.lastModified() >= oldest)
				continue;
			OutputStream stream = AsperaThread.downloadStreamMap.remove(transferId);
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				Logger.logError(AsperaUtil.class, methodName, request, e);
			}
			if (DeleteAsperaContent(request, transferId) != 500)
				AsperaThread.downloadFileMap.remove(transferId);
		}
	}

	/**
	 * Closes and forgets the upload input streams of check-ins from Aspera that were opened more
	 * than the checking period ago.
	 */
	public static void cleanupAsperaInputStreams() {
		cleanup(CheckinContentFromAsperaAction.growingFileInputstreamMap, CheckinContentFromAsperaAction.CHECKING_PERIOD);
		cleanup(P8CheckinContentFromAsperaAction.growingFileInputstreamMap, P8CheckinContentFromAsperaAction.CHECKING_PERIOD);
	}

	private static void cleanup(Map<String, GrowingFileInputstream> streams, long period) {
		final String methodName = "cleanupAsperaInputStreams";
		long oldest = System.currentTimeMillis() - period;
		synchronized (streams) {
			for (Iterator<Map.Entry<String, GrowingFileInputstream>> i = streams.entrySet().iterator(); i.hasNext();) {
				Map.Entry<String, GrowingFileInputstream> entry = i.next();
				GrowingFileInputstream stream = entry.getValue();
				if (stream == null || stream.getCreatedTime().getTime() < oldest) {
					try {
						if (stream != null)
							stream.close();
					} catch (IOException e) {
						NonServiceLogger.logError(AsperaUtil.class, methodName, e);
					}
					NonServiceLogger.logDebug(AsperaUtil.class, methodName, "Closed the Aspera input stream of " + entry.getKey());
					i.remove();
				}
			}
		}
	}

	/**
	 * A transfer spec for the configured Aspera server: the direction, the server's host and the
	 * user.
	 */
	private static JSONObject createTransferSpec(HttpServletRequest request, String direction) throws Exception {
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		ApplicationConfig applicationConfig = configInterface.getApplicationConfig(request);
		SettingsConfig settingsConfig = configInterface.getSettingsConfig(applicationConfig.getObjectId());
		String serverUrl = settingsConfig.getAsperaServerUrl();
		if (serverUrl == null || serverUrl.trim().length() == 0)
			throw new Exception("No Aspera server is configured");

		JSONObject transferSpec = new JSONObject();
		transferSpec.put("direction", direction);
		transferSpec.put("remote_host", new URL(serverUrl.trim()).getHost());
		transferSpec.put("remote_user", settingsConfig.getAsperaUserName());
		return transferSpec;
	}
}
