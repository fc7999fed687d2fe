/*
 * Lets a sub-servlet's response body be read as an InputStream by another thread, through a pipe.
 * It also records the status, headers, content type, encoding and length locally so the reader can
 * query them. The reader calls waitForHeader first. This blocks until the servlet sets a status,
 * sends an error, or writes, flushes or closes the output. After that the reader consumes
 * getInputStream. Writer and reader must run on different threads, because a full pipe blocks the
 * writer until data is read.
 */
package com.ibm.ecm.beans.viewer;

import com.ibm.ecm.serviceability.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * SubResponse -- a special wrapper for a sub-servlet to allow it to write to an
 * input stream.
 * <p>
 * It also intercepts the setStatus, sendError and output stream calls. This is
 * so that we can tell when the headers have been written, since it will not be
 * possible to read the content until that time.
 */


public class SubResponse extends HttpServletResponseWrapper {
	/**
	 * Internal class, which pipes the output from one thread, into the input of
	 * another.
	 */
	private class SubServletOutputStream extends ServletOutputStream {
		PipedOutputStream pipedOutputStream;

		PipedInputStream pipedInputStream;

		public SubServletOutputStream() throws IOException {
			pipedOutputStream = new PipedOutputStream();
			// The pipe has the standard PipedInputStream buffer of 1024 bytes; a write blocks once
			// that is full until the reading side drains it.
			pipedInputStream = new PipedInputStream(pipedOutputStream);
		}

		public void write(int i) throws IOException {
			// Each write, flush and close signals the header first, so a reader blocked in
			// waitForHeader is released before the first body byte is in the pipe.
			notifyHeaderWritten();
			pipedOutputStream.write(i);
		}

		public InputStream getInputStream() {
			return pipedInputStream;
		}

		/** The pipe takes writes at any time (blocking when full). */
		public boolean isReady() {
			return true;
		}

		/** Writes are blocking; a listener is told at once that it may write. */
		public void setWriteListener(javax.servlet.WriteListener writeListener) {
			// The listener is called back on the calling thread at once instead of asynchronously,
			// and an IOException it throws is passed to its onError.
			try {
				writeListener.onWritePossible();
			} catch (IOException e) {
				writeListener.onError(e);
			}
		}

		public void close() throws IOException {
			notifyHeaderWritten();
			pipedOutputStream.close();
		}

		public void flush() throws IOException {
			notifyHeaderWritten();
			pipedOutputStream.flush();
		}

		public void write(byte[] b, int off, int len) throws IOException {
			notifyHeaderWritten();
			pipedOutputStream.write(b, off, len);
		}

		public void write(byte[] b) throws IOException {
			notifyHeaderWritten();
			pipedOutputStream.write(b);
		}
	}

	/**
	 * Set only inside notifyHeaderWritten while holding headerWait, and never cleared, so the
	 * header wait happens at most once per response.
	 */
	private boolean headerWritten;

	private Object headerWait = new Object();

	/**
	 * Holds the header values returned by getHeader. setHeader, setIntHeader and setDateHeader
	 * overwrite, while addHeader keeps the first value. A null name or value makes Hashtable.put
	 * throw NullPointerException.
	 */
	private Hashtable headerHash = new Hashtable();

	private SubServletOutputStream outputStream;

	private String contentType;

	private String characterEncoding;

	private String responseMsg;

	/**
	 * Defaults to 200, so a servlet that writes a body without calling setStatus is reported as
	 * OK.
	 */
	private int responseCode = HttpServletResponse.SC_OK;

	private int contentLength;

	public SubResponse(final HttpServletResponse response) throws IOException {
		super(response);
		outputStream = new SubServletOutputStream();
	}

	public PrintWriter getWriter() throws IOException {
		// A new writer is built on each call. It encodes with characterEncoding when one was set
		// and with the platform default otherwise, and text reaches the pipe only when the writer
		// is flushed.
		if (characterEncoding != null)
			return new PrintWriter(new OutputStreamWriter(outputStream, characterEncoding));
		return new PrintWriter(outputStream);
	}

	public ServletOutputStream getOutputStream() throws IOException {
		return outputStream;
	}

	public InputStream getInputStream() {
		return outputStream.getInputStream();
	}

	public void sendError(final int sc, final String msg) throws IOException {
		// Only recorded and signalled; the wrapped response is not told of the error, so the
		// reader must check getResponseCode.
		responseCode = sc;
		responseMsg = msg;

		notifyHeaderWritten();
	}

	public void sendError(final int sc) throws IOException {
		responseCode = sc;
		notifyHeaderWritten();
	}

	public void setStatus(final int sc, final String sm) {
		responseCode = sc;
		responseMsg = sm;
		notifyHeaderWritten();
	}

	public void setStatus(final int sc) {
		responseCode = sc;
		notifyHeaderWritten();
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMsg;
	}

	public void setContentType(final String type) {
		super.setContentType(type);
		Logger.logDebug(this, "setContentType", (HttpServletRequest) null, type);
		contentType = type;
	}

	public String getContentType() {
		return contentType;
	}

	public void setCharacterEncoding(final String encoding) {
		super.setCharacterEncoding(encoding);
		Logger.logDebug(this, "setCharacterEncoding", (HttpServletRequest) null,
				encoding);
		characterEncoding = encoding;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setHeader(final String name, final String value) {
		headerHash.put(name, value);
		super.setHeader(name, value);
	}

	public void addHeader(final String name, final String value) {
		// After addHeader("X", "a") and addHeader("X", "b"), getHeader("X") returns "a", while the
		// wrapped response receives both values.
		if (!headerHash.containsKey(name))
			headerHash.put(name, value);
		super.addHeader(name, value);
	}

	public void setIntHeader(final String name, final int value) {
		headerHash.put(name, String.valueOf(value));
		super.setIntHeader(name, value);
	}

	public void setDateHeader(final String name, final long date) {
		headerHash.put(name, formatDate(date));
		super.setDateHeader(name, date);
	}

	private static String formatDate(final long date) {
		// A fresh formatter per call, since SimpleDateFormat is not thread-safe. It renders the
		// time in GMT with US day and month names.
		final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(date));
	}

	public String getHeader(final String name) {
		return (String) headerHash.get(name);
	}

	public void setContentLength(final int contentLength) {
		this.contentLength = contentLength;
		super.setContentLength(contentLength);
	}

	public int getContentLength() {
		return contentLength;
	}

	/**
	 * The unsynchronized check lets callers return at once after the header is signalled. An
	 * InterruptedException ends the wait early without headerWritten being true, and the interrupt
	 * status is not restored.
	 */
	public void waitForHeader() {
		if (!headerWritten)
			synchronized (headerWait) {
				try {
					while (!headerWritten)
						headerWait.wait();
				} catch (final InterruptedException ie) {
				}
			}
	}

	private void notifyHeaderWritten() {
		// The outer check avoids taking the lock on every write. The inner check under the lock
		// ensures that only the first caller sets the flag and calls notify, which wakes a single
		// waiting thread.
		if (!headerWritten)
			synchronized (headerWait) {
				if (!headerWritten) {
					headerWritten = true;
					headerWait.notify();
				}
			}
	}
}
