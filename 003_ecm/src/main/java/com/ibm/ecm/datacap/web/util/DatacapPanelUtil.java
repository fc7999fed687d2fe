package com.ibm.ecm.datacap.web.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Keeps the verify panels of a repository on the server file system, one JSON file per panel
 * named after the panel: dcpanels/{repositoryId}/{panel_name}.json under the web application
 * root.
 */
public class DatacapPanelUtil {

	/**
	 * Folder of the panels of the current repository. The panel services set it from the web
	 * application root and the repository id before calling the file methods below.
	 */
	public static String DC_PANELS_ROOT_PATH = null;

	private static final String PANEL_FILE_SUFFIX = ".json";

	private DatacapPanelUtil() {
	}

	/**
	 * Reads all panels of the repository under path/repositoryId and returns them as
	 * {"panelArray":[...]}, in file name order. Returns null when the repository has no panel
	 * folder yet.
	 */
	public static String readPanelsFromFile(String path, String repositoryId) throws Exception {
		File folder = new File(path, repositoryId);
		if (!folder.isDirectory()) {
			return null;
		}
		File[] files = folder.listFiles();
		if (files == null) {
			return null;
		}
		Arrays.sort(files);
		JSONArray panelArray = new JSONArray();
		for (File file : files) {
			if (file.isFile() && file.getName().endsWith(PANEL_FILE_SUFFIX)) {
				InputStream in = new FileInputStream(file);
				try {
					panelArray.add(JSONObject.parse(in));
				} finally {
					in.close();
				}
			}
		}
		JSONObject panels = new JSONObject();
		panels.put("panelArray", panelArray);
		return panels.serialize();
	}

	/**
	 * Writes one panel to rootPath/{panel_name}.json, replacing a panel of the same name.
	 */
	public static void savePanelsToFile(String rootPath, JSONObject jsonPanel, String repositoryId) throws Exception {
		File folder = new File(rootPath);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create the panel folder " + folder.getPath() + " of repository " + repositoryId);
		}
		OutputStream out = new FileOutputStream(new File(folder, jsonPanel.get("panel_name") + PANEL_FILE_SUFFIX));
		try {
			out.write(jsonPanel.serialize().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Whether the panel file fileName.json exists in the panel folder of repositoryId.
	 */
	public static boolean isExistingFile(String fileName, String repositoryId) {
		return getPanelFile(fileName, repositoryId).isFile();
	}

	/**
	 * Deletes the panel file fileName.json from the panel folder of repositoryId. Returns false when it could
	 * not be deleted or did not exist.
	 */
	public static boolean deleteFile(String fileName, String repositoryId) {
		return getPanelFile(fileName, repositoryId).delete();
	}

	private static File getPanelFile(String fileName, String repositoryId) {
		File panelsFolder = new File(DC_PANELS_ROOT_PATH).getParentFile();
		return new File(new File(panelsFolder, repositoryId), fileName + PANEL_FILE_SUFFIX);
	}
}
