package com.valrinex.faspmanager.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.exec.PumpStreamHandler;

/**
 * Collects what the ascp process writes to its standard output and standard error, so it can be
 * reported when the process fails.
 */
public class ErrorStreamHandler extends PumpStreamHandler {
	private final ByteArrayOutputStream out;

	private final ByteArrayOutputStream err;

	public ErrorStreamHandler() {
		this(new ByteArrayOutputStream(), new ByteArrayOutputStream());
	}

	private ErrorStreamHandler(ByteArrayOutputStream out, ByteArrayOutputStream err) {
		super(out, err);
		this.out = out;
		this.err = err;
	}

	public String getStandardOutput() {
		return text(out);
	}

	public String getErrorOutput() {
		return text(err);
	}

	private static String text(ByteArrayOutputStream stream) {
		try {
			return stream.toString("UTF-8").trim();
		} catch (UnsupportedEncodingException e) {
			return stream.toString().trim();
		}
	}
}
