/*
 * Presents a Base64 string as a Struts upload FormFile by decoding it once in the constructor and
 * serving the decoded bytes, their length, or one stream over them. The file name and content type
 * start at fixed defaults until their setters replace them. The size setter has no effect, because
 * the size is always read from the decoded array.
 */
package com.ibm.ecm.util;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.struts.upload.FormFile;

public class Base64FormFileItem implements FormFile
{
	private String name = "dummy_name";
	private String contentType = "application/octet-stream";
	private byte[] content;
	private ByteArrayInputStream contentInputStream;

	public Base64FormFileItem(String base64string) throws IOException
	{
		content = Base64.decodeBase64(base64string);
		// The stream is built once, so every getInputStream call returns this same instance, and
		// bytes already read through it are not seen by a later caller.
		contentInputStream = new ByteArrayInputStream(content);
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public String getContentType()
	{
		return this.contentType;
	}

	@Override
	public byte[] getFileData() throws FileNotFoundException, IOException
	{
		return content;
	}

	@Override
	public String getFileName()
	{
		return this.name;
	}

	@Override
	public int getFileSize()
	{
		return content.length;
	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException, IOException
	{
		return this.contentInputStream;
	}

	@Override
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	@Override
	public void setFileName(String fileName)
	{
		this.name = fileName;
	}

	@Override
	public void setFileSize(int fileSize)
	{
		// ignore
	}
}
