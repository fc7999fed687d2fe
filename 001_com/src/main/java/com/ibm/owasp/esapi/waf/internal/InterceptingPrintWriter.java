/*
 * Wraps a PrintWriter, writing through it via super and keeping it in oWriter.
 */
package com.ibm.owasp.esapi.waf.internal;

import java.io.PrintWriter;

public class InterceptingPrintWriter extends PrintWriter {

	PrintWriter oWriter;

	
	public InterceptingPrintWriter(PrintWriter out) {
		super(out);

		this.oWriter = out;
	}

}
