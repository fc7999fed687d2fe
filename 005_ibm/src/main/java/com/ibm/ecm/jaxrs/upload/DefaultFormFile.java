package com.ibm.ecm.jaxrs.upload;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;

/*
 * 
 * Implements the FormFile interface
 *
 */
public class DefaultFormFile implements FormFile {

    private FileItem fileItem;

    public DefaultFormFile(FileItem fileItem)
    {
    	this.fileItem = fileItem;
    }
   
    // Returns the content type of the form file
    public String getContentType()
    {
    	return fileItem.getContentType();
    }

    // Setting the content type is not supported
    public void setContentType(String contentType)
    {
    	throw new RuntimeException("Not supported");
    }    

    // Returns the size (in bytes) of the form file
    public int getFileSize() 
    {
    	return (int)fileItem.getSize();
    }

    // Setting the size is not supported
    public void setFileSize(int fileSize)
    {
    	throw new RuntimeException("Not supported");
    }

    // Returns the name of the form file
    public String getFileName()
    {
    	return fileItem.getName();
    }

    // Setting the name is not supported
    public void setFileName(String fileName) 
    {
    	throw new RuntimeException("Not supported");
    }

    // Returns the contents of the file in a byte array
    public byte[] getFileData() throws FileNotFoundException, IOException
    {
    	byte[] bytes = fileItem.get();
        return bytes;    
    }

    @Override
	public InputStream getInputStream() throws FileNotFoundException,
			IOException {
    	return fileItem.getInputStream() ;

	}
    
    public void destroy() 
    {
    }

}
