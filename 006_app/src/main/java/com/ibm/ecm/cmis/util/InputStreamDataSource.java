package com.ibm.ecm.cmis.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only data source over a stream that has already been opened, so that content received in
 * a request or read from the repository can be handed on in a DataHandler without copying it. The
 * stream can be read once; every call of getInputStream returns the same stream.
 */
public class InputStreamDataSource implements DataSource
{
	private final InputStream inputStream;
	private final String contentType;

	public InputStreamDataSource(InputStream inputStream, String contentType)
	{
		this.inputStream = inputStream;
		this.contentType = contentType;
	}

	public InputStream getInputStream() throws IOException
	{
		if (inputStream == null)
		{
			throw new IOException("no content stream");
		}
		return inputStream;
	}

	public OutputStream getOutputStream() throws IOException
	{
		throw new IOException("InputStreamDataSource is read-only");
	}

	public String getContentType()
	{
		return contentType == null ? "application/octet-stream" : contentType;
	}

	public String getName()
	{
		return "InputStreamDataSource";
	}
}
