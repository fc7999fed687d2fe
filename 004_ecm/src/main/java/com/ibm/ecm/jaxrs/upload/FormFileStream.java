package com.ibm.ecm.jaxrs.upload;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItemStream;

/**
 * Read-only view over a file part of a streamed multipart request. The content is not stored:
 * it can be read once, from the stream of the part. Every setter throws.
 */
public class FormFileStream implements FormFile {

	private final FileItemStream fileItem;
	private InputStream inputStream;

	/**
	 * Creates a new instance.
	 * 
	 * @param fileItem the file part
	 */
	public FormFileStream(FileItemStream fileItem) {
		this.fileItem = fileItem;
	}

	@Override
	public String getFieldName() {
		return fileItem.getFieldName();
	}

	@Override
	public String getContentType() {
		return fileItem.getContentType();
	}

	@Override
	public void setContentType(String contentType) {
		throw new RuntimeException("Not supported"); //$NON-NLS-1$
	}

	/**
	 * @return -1, as the size of a streamed part is not known before it is read
	 */
	@Override
	public int getFileSize() {
		return -1;
	}

	@Override
	public void setFileSize(int fileSize) {
		throw new RuntimeException("Not supported"); //$NON-NLS-1$
	}

	@Override
	public String getFileName() {
		return fileItem.getName();
	}

	@Override
	public void setFileName(String fileName) {
		throw new RuntimeException("Not supported"); //$NON-NLS-1$
	}

	/**
	 * Reads the rest of the part into memory.
	 */
	@Override
	public byte[] getFileData() throws FileNotFoundException, IOException {
		InputStream in = getInputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			data.write(buffer, 0, n);
		}
		return data.toByteArray();
	}

	/**
	 * The stream of the part; every call gives the same stream, as a part can be opened once.
	 */
	@Override
	public synchronized InputStream getInputStream() throws FileNotFoundException, IOException {
		if (inputStream == null) {
			inputStream = fileItem.openStream();
		}
		return inputStream;
	}

	/**
	 * Closes the stream of the part, if it was opened.
	 */
	@Override
	public synchronized void destroy() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				// nothing more to release
			}
		}
	}
}
