/*
 * Runs CompressionFilter with "/download" excluded and checks both outcomes. A client that accepts
 * gzip gets gzip Content-Encoding, no Content-Length, and a body that inflates back to the text
 * written. An excluded path, or a client without gzip, has the original response object passed
 * straight to the chain.
 */
package com.ibm.ecm.integration.common.compression;

import static com.ibm.ecm.integration.common.ServletFakes.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ibm.ecm.integration.common.ServletFakes;
import com.ibm.ecm.integration.common.ServletFakes.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class CompressionFilterTest {

	private static CompressionFilter filter() throws Exception {
		CompressionFilter filter = new CompressionFilter();
		// The second test expects this pattern to exclude /app/download/file even though that URI
		// begins with /app.
		filter.init(ServletFakes.config("excludePathPatterns", "/download"));
		return filter;
	}

	/**
	 * Reads until -1. A gzip stream without its end throws EOFException here, so a passing read
	 * also shows the compressed data was finished.
	 */
	private static String gunzip(byte[] data) throws Exception {
		InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;)
			out.write(b);
		return out.toString("UTF-8");
	}

	@Test
	public void gzipClientsGetACompressedBodyWithoutTheOriginalLength() throws Exception {
		Response resp = new Response();
		// gzip is accepted even when it is listed after another encoding.
		filter().doFilter(request("/app/page", null, null, "Accept-Encoding", "deflate, gzip"), resp.proxy, (q, r) -> {
			((HttpServletResponse) r).setHeader("Content-Length", "5");
			r.getWriter().write("hello");
		});
		assertEquals("gzip", resp.headers.get("Content-Encoding"));
		assertNull(resp.headers.get("Content-Length"));
		assertEquals("hello", gunzip(resp.body.toByteArray()));
	}

	@Test
	public void excludedPathsAndClientsWithoutGzipPassThroughUncompressed() throws Exception {
		String[][] cases = { { "/app/download/file", "gzip" }, { "/app/page", "deflate" } };
		for (String[] c : cases) {
			final Response resp = new Response();
			final ServletResponse[] passed = new ServletResponse[1];
			filter().doFilter(request(c[0], null, null, "Accept-Encoding", c[1]), resp.proxy, (q, r) -> passed[0] = r);
			// assertSame demands no wrapper at all, not merely an uncompressed one.
			assertSame(resp.proxy, passed[0]);
			assertNull(resp.headers.get("Content-Encoding"));
		}
	}
}
