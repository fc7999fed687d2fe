/*
 * Holds an uploaded file for a form and also accepts a file sent as a Base64 string. setFileBase64
 * decodes the string into a Base64FormFileItem and adds it to the multipart handler's file-element
 * and all-element maps, keyed by the item's file name. When there is no handler the string is
 * ignored. An IOException is logged and nothing is registered.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Base64FormFileItem;

import java.io.IOException;

import com.ibm.ecm.jaxrs.action.ActionForm;
import com.ibm.ecm.jaxrs.upload.FormFile;
import org.apache.struts.upload.MultipartRequestHandler;

public class FileUploadActionForm extends ActionForm {
	
	private static final long serialVersionUID = -1824397020290593296L;

	private FormFile uploadFile;

    public void setUploadFile(FormFile file) {
        uploadFile = file;
    }
    
    public void setFileBase64(String fileBase64Str) {
        MultipartRequestHandler handler = getMultipartRequestHandler();
        if (handler != null) {
            Base64FormFileItem formItem = null;
            try {
                formItem = new Base64FormFileItem(fileBase64Str);
                // register the decoded file with the multipart handler like a regular uploaded file
                handler.getFileElements().put(formItem.getFileName() ,formItem);
                // Both maps use the same file-name key, so a second item with the same name
                // replaces the first.
                handler.getAllElements().put(formItem.getFileName(), formItem);

            } catch (IOException e) {
            	Logger.logError(this, "setFileBase64", e.getMessage(), e);
            }
        }
    }

    public FormFile getUploadFile() {
        return uploadFile;
    }


}
