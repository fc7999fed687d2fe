/*
 * Wraps a ServletOutputStream and forwards each overridden call to it unchanged, so writes,
 * prints, flush, close and the non-blocking hooks act on the wrapped stream directly. Nothing is
 * buffered or altered along the way.
 */
package com.ibm.owasp.esapi.waf.internal;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class InterceptingServletOutputStream extends ServletOutputStream {

	/**
	 * Wrapped stream; every override delegates to it, so a null here fails on the first call.
	 */
	ServletOutputStream oOut;
	
	public InterceptingServletOutputStream(ServletOutputStream out) {
		oOut=out;
	}
	
	/**
	 * Byte writes go straight through; the array overloads at the end forward too, instead of
	 * inheriting the default that loops over this method.
	 */
	@Override
	public void write(int b) throws IOException {
		
		oOut.write(b);
	}

	@Override
	public void close() throws IOException {
		oOut.close();
	}

	@Override
	public boolean equals(Object obj) {
		return oOut.equals(obj);
	}

	@Override
	public void flush() throws IOException {
		oOut.flush();
	}

	/**
	 * Readiness and the write listener belong to the wrapped stream, so non-blocking callbacks
	 * follow its state.
	 */
	@Override
	public boolean isReady() {
		return oOut.isReady();
	}

	@Override
	public void setWriteListener(javax.servlet.WriteListener writeListener) {
		oOut.setWriteListener(writeListener);
	}

	@Override
	public int hashCode() {
		return oOut.hashCode();
	}

	/**
	 * The print and println overloads are forwarded rather than inherited, so the wrapped stream's
	 * own conversion of values to bytes applies.
	 */
	@Override
	public void print(boolean arg0) throws IOException {
		oOut.print(arg0);
	}

	@Override
	public void print(char c) throws IOException {
		oOut.print(c);
	}

	@Override
	public void print(double d) throws IOException {
		oOut.print(d);
	}

	@Override
	public void print(float f) throws IOException {
		oOut.print(f);
	}

	@Override
	public void print(int i) throws IOException {
		oOut.print(i);
	}

	@Override
	public void print(long l) throws IOException {
		oOut.print(l);
	}

	@Override
	public void print(String arg0) throws IOException {
		oOut.print(arg0);
	}

	@Override
	public void println() throws IOException {
		oOut.println();
	}

	@Override
	public void println(boolean b) throws IOException {
		oOut.println(b);
	}

	@Override
	public void println(char c) throws IOException {
		oOut.println(c);
	}

	@Override
	public void println(double d) throws IOException {
		oOut.println(d);
	}

	@Override
	public void println(float f) throws IOException {
		oOut.println(f);
	}

	@Override
	public void println(int i) throws IOException {
		oOut.println(i);
	}

	@Override
	public void println(long l) throws IOException {
		oOut.println(l);
	}

	@Override
	public void println(String s) throws IOException {
		oOut.println(s);
	}

	@Override
	public String toString() {
		return oOut.toString();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		oOut.write(b, off, len);
	}

	@Override
	public void write(byte[] b) throws IOException {
		oOut.write(b);
	}

}
