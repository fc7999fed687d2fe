package com.ibm.ecm.applets.viewer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a document stream through and reports on the status bar how much of it has been read.
 * With a known content length the progress is the share of bytes read; with a length of 0 or
 * less it is shown as indeterminate. The end of the stream or close marks the progress complete.
 */
class ProgressMonitoringStream extends FilterInputStream
{
	private StatusBar statusBar;
	private int contentLength;
	private long bytesRead;
	private int lastPercentage = -1;
	private boolean complete;

	ProgressMonitoringStream(InputStream in, StatusBar statusBar, int contentLength)
	{
		super(in);
		this.statusBar = statusBar;
		this.contentLength = contentLength;
		if (contentLength <= 0)
			statusBar.setProgressIndeterminate();
	}

	public int read() throws IOException
	{
		int b = super.read();
		progress(b < 0 ? -1 : 1);
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = super.read(b, off, len);
		progress(n);
		return n;
	}

	public long skip(long n) throws IOException
	{
		long skipped = super.skip(n);
		if (skipped > 0)
			progress((int) skipped);
		return skipped;
	}

	public void close() throws IOException
	{
		try {
			super.close();
		} finally {
			progressComplete();
		}
	}

	private void progress(int count)
	{
		if (count < 0) {
			progressComplete();
			return;
		}
		bytesRead += count;
		if (contentLength > 0) {
			// The status bar is updated only when the whole percentage changes.
			int percentage = (int) Math.min(100, (bytesRead * 100) / contentLength);
			if (percentage != lastPercentage) {
				lastPercentage = percentage;
				statusBar.setProgress(percentage / 100.0);
			}
		}
	}

	private void progressComplete()
	{
		if (!complete) {
			complete = true;
			statusBar.setProgressComplete();
		}
	}
}
