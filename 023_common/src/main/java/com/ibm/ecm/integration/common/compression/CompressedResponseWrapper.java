package com.ibm.ecm.integration.common.compression;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper that gzip-compresses what is written to the response body. The
 * Content-Encoding header is set when the body is first opened; a content length set by the
 * application is dropped, since it is the length before compression. finishResponse() must be
 * called once the application is done, to write the end of the compressed data.
 */
public class CompressedResponseWrapper extends HttpServletResponseWrapper {

	private final HttpServletResponse origResponse;
	private GzipOutputStream stream = null;
	private PrintWriter writer = null;

	public CompressedResponseWrapper(HttpServletResponse response) {
		super(response);
		origResponse = response;
	}

	private GzipOutputStream createOutputStream() throws IOException {
		origResponse.setHeader("Content-Encoding", "gzip");
		origResponse.addHeader("Vary", "Accept-Encoding");
		return new GzipOutputStream(origResponse.getOutputStream());
	}

	public ServletOutputStream getOutputStream() throws IOException {
		if (writer != null)
			throw new IllegalStateException("getWriter() has already been called for this response");
		if (stream == null)
			stream = createOutputStream();
		return stream;
	}

	public PrintWriter getWriter() throws IOException {
		if (writer != null)
			return writer;
		if (stream != null)
			throw new IllegalStateException("getOutputStream() has already been called for this response");
		stream = createOutputStream();
		writer = new PrintWriter(new OutputStreamWriter(stream, origResponse.getCharacterEncoding()));
		return writer;
	}

	public void flushBuffer() throws IOException {
		if (writer != null)
			writer.flush();
		else if (stream != null)
			stream.flush();
		super.flushBuffer();
	}

	public void setContentLength(int len) {
	}

	public void setContentLengthLong(long len) {
	}

	public void setHeader(String name, String value) {
		if (!"Content-Length".equalsIgnoreCase(name))
			super.setHeader(name, value);
	}

	public void addHeader(String name, String value) {
		if (!"Content-Length".equalsIgnoreCase(name))
			super.addHeader(name, value);
	}

	public void setIntHeader(String name, int value) {
		if (!"Content-Length".equalsIgnoreCase(name))
			super.setIntHeader(name, value);
	}

	public void addIntHeader(String name, int value) {
		if (!"Content-Length".equalsIgnoreCase(name))
			super.addIntHeader(name, value);
	}

	/**
	 * Writes the end of the compressed data. Nothing happens when the body was never opened.
	 */
	public void finishResponse() throws IOException {
		if (writer != null)
			writer.close();
		else if (stream != null)
			stream.close();
	}

	/**
	 * Servlet output stream that compresses into the response's own output stream.
	 */
	private static class GzipOutputStream extends ServletOutputStream {

		private final ServletOutputStream out;
		private final GZIPOutputStream gzip;
		private boolean closed = false;

		GzipOutputStream(ServletOutputStream out) throws IOException {
			this.out = out;
			this.gzip = new GZIPOutputStream(out);
		}

		public void write(int b) throws IOException {
			gzip.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			gzip.write(b, off, len);
		}

		public void flush() throws IOException {
			if (!closed)
				gzip.flush();
		}

		public void close() throws IOException {
			if (!closed) {
				closed = true;
				gzip.close();
			}
		}

		public boolean isReady() {
			return out.isReady();
		}

		public void setWriteListener(WriteListener writeListener) {
			out.setWriteListener(writeListener);
		}
	}
}
