/*
 * Saves one uploaded file from the action form into the folder named by the application's settings
 * file path, then reports the outcome as JSON through a FileUploadMediator. The "action" request
 * parameter picks the target: "uploadPlugin" needs a .jar and writes to a "plugins" subfolder,
 * "uploadMimeTypeFile" needs a .json and writes to a "mimeTypeFile" subfolder, and any other value
 * writes straight into the settings folder with no extension check. Each failed check adds an
 * error to the mediator and stops the upload, but the JSON response is still written afterwards.
 */
package com.ibm.ecm.struts.actions.admin;

import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.jaxrs.upload.FormFile;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.FileUploadMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

public class UploadFileAction extends AdminBaseAction {
	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) {
		processUpload(request, response);
		
		writeJSONMediator(request, response);
	}
	
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		FileUploadMediator fileUploadMediator = new FileUploadMediator(request, getResources(request), request.getLocale());
		
		request.setAttribute("mediator", fileUploadMediator);
		
		return fileUploadMediator;
    }
	
	private void processUpload(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "processUpload";
		
		// Obtain the mediator from the request
		FileUploadMediator mediator = (FileUploadMediator) getMediator(request);
		
		String action = Util.getParamFromRequest(request, "action");
		
		boolean uploadPlugin = false;
		boolean uploadMimeTypeFile = false;
		// The action name is compared without regard to case, so "UPLOADPLUGIN" also selects the
		// plugin upload.
		if (action.equalsIgnoreCase("uploadPlugin")) {
			// upload plugin file
			uploadPlugin = true;
		} else if (action.equalsIgnoreCase("uploadMimeTypeFile")) {
			// upload mime type file
			uploadMimeTypeFile = true;
		}
		
		List<FormFile> formFileList = getFormFileList(getActionForm());
		
		// Both zero files and several files are rejected, so exactly one file is ever processed.
		if (formFileList.size() != 1) {
			Logger.logError(this, methodName, request, "Upload file quantity should be ONE");
			
			mediator.addError("error.file.upload.onefile");
			
			return;
		}
		
		FormFile file = formFileList.get(0);
		
		String fileName = file.getFileName();
		
		Logger.logDebug(this, methodName, request, "fileName:" + fileName);
		
		// strip any path from the client-supplied file name
		String fixedFileName = FilenameUtils.getName(fileName);
		
		// Takes the text after the last dot. "viewer.jar" gives "jar", while a name with no dot,
		// such as "README", has lastIndexOf -1, so the whole name becomes the suffix and fails
		// both extension checks.
		String suffix = fixedFileName.substring(fixedFileName.lastIndexOf(".") + 1);
		
		Logger.logDebug(this, methodName, request, "fixed fileName:" + fixedFileName);
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface();
		
		String appName = Util.getParamFromRequest(request, "application");
		SettingsConfig settingsConfig = null;		
		try {
			settingsConfig = configInterface.getSettingsConfig(appName);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			
			mediator.addError("error.file.upload");
		}
		
		if (settingsConfig == null) {
			Logger.logError(this, methodName, request, "Setting config cannot be null");
			
			mediator.addError("error.file.upload.settingConfig");

			return;
		}
		
		if (!suffix.equalsIgnoreCase("jar") && uploadPlugin) {
			Logger.logError(this, methodName, request, "Plugin file must be a jar file");
			
			mediator.addError("error.plugin.upload.jarFile");

			return;
		}
		
		if (!suffix.equalsIgnoreCase("json") && uploadMimeTypeFile) {
			Logger.logError(this, methodName, request, "Mime type extension file must be a json file");
			
			mediator.addError("error.mimeTypeFile.upload.jsonFile");

			return;
		}
		
		String filePath = settingsConfig.getFilePath();
		 
		Logger.logDebug(this, methodName, request, "filePath from settings:" + filePath);
		
		// A null path or a one-character path such as "/" is treated as unset. For example,
		// "/data" with uploadPlugin becomes "/data/plugins/" and then "/data/plugins/viewer.jar".
		if (filePath != null && filePath.length() > 1) {
			if (!filePath.endsWith(File.separator)) {
				filePath += File.separator;
			}
			
			if (uploadPlugin) {
				filePath += "plugins";
				filePath += File.separator;
			}
			
			if (uploadMimeTypeFile) {
				filePath += "mimeTypeFile";
				filePath += File.separator;
			}
			
			// Only the last folder level is created, and any failure to create it is not checked
			// here; a missing folder shows up later as a save error.
			File folder = new File(filePath);
			if (!folder.exists() || !folder.isDirectory()) {
				folder.mkdir();
			}
			
			filePath += fixedFileName;
			
			Logger.logDebug(this, methodName, request, "final filePath" + filePath);
			
			try {
				saveFile(file, filePath);
				
				// The name and path are set on the mediator only after saveFile returns normally,
				// so a failed save leaves them unset.
				mediator.fileName = fixedFileName;
				mediator.filePath = filePath;
				
				mediator.addMessage("file.upload.succeed");
			} catch (Exception e) {
				Logger.logError(this, methodName, request, e);
				
				mediator.addError("error.file.upload.save", filePath);
			}
			
		} else {
			Logger.logError(this, methodName, request, "File path in settings is empty or invalid: " + filePath);
			
			mediator.addError("error.file.upload");
		}
	}
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns 0 or -1. The finally block closes
	 * the output first and the input second. An existing file at filePath is overwritten.
	 */
	private void saveFile(FormFile file, String filePath) throws FileNotFoundException, IOException {
		OutputStream ops = new FileOutputStream(new File(filePath));
		
		InputStream is = file.getInputStream();
		
		try {
			byte[] buffer = new byte[1024];
			
			int len = -1;
			
			while ((len = is.read(buffer)) > 0) {
				ops.write(buffer, 0, len);
			}
			
		} finally {
			if (ops != null) {
				ops.close();
			}
			
			if (is != null) {
				is.close();
			}
		}
	}
}
