/*
 * Validates client-supplied relative file paths and URLs before use. validateRelativeFilePath
 * throws IllegalArgumentException when isValidRelativeFilePath rejects the path, which it does
 * when normalizing the path would change it. validateInternalURL accepts relative URLs and rejects
 * an absolute URL unless its host is one that the request names and that resolves to an address of
 * this server. requestHostNames gathers the candidate hosts, and isServerHost filters them.
 */
package com.ibm.ecm.util;

import com.hcl.security.annotation.ValidatorMethod;
import com.ibm.ecm.serviceability.NonServiceLogger;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class InputValidationUtil {

	@ValidatorMethod
	public static void validateRelativeFilePath(String path) {
		if(!isValidRelativeFilePath(path)) {
			throw new IllegalArgumentException();
		}
	}

	@ValidatorMethod
	public static boolean isValidRelativeFilePath(String path) {
		// Null, empty, or absolute paths that start with a slash or backslash after trimming are
		// rejected before any path parsing.
		if(path == null || path.isEmpty() || path.trim().startsWith("/") || path.trim().startsWith("\\")) {
			return false;
		}

		NonServiceLogger.logDebug(InputValidationUtil.class, "isValidRelativeFilePath", "path: " + path);
		String test = path.replace("/", File.separator).replace("\\", File.separator);
		// Both separators are unified and the path is placed under a fixed root, so ".." segments
		// stay visible to normalize. A leading "./" is dropped because normalize would remove it
		// and cause a mismatch. Example: "a/../b" becomes "/test/a/../b", which normalizes to
		// "/test/b", so the path is rejected. "docs/x.txt" is unchanged by normalize, so it is
		// accepted.
		test = File.separator + "test" + File.separator + (test.startsWith("." + File.separator) ? test.substring(2) : test);
		// One trailing separator is removed, so "dir/" is tested as "/test/dir".
		if(test.endsWith(File.separator)) {
			test = test.substring(0, test.length() - 1);
		}
		
		NonServiceLogger.logDebug(InputValidationUtil.class, "isValidRelativeFilePath", "test: " + test);

		Path testPath = Paths.get(test);
		NonServiceLogger.logDebug(InputValidationUtil.class, "isValidRelativeFilePath", "testPath: " + testPath);
		Path normalizedPath = testPath.normalize();
		NonServiceLogger.logDebug(InputValidationUtil.class, "isValidRelativeFilePath", "normalizedPath: " + normalizedPath);
		
		try {
			// The paths are equal only when normalize removed no "." or ".." segment.
			return testPath.equals(normalizedPath);
		}
		catch(Exception e) {
			NonServiceLogger.logError(InputValidationUtil.class, "isValidRelativeFilePath", e);
		}

		return false;	
	}

	@ValidatorMethod
	public static void validateInternalURL(HttpServletRequest request, String url) {
		// A URL without "://" that does not start with "//" counts as relative and is accepted.
		// For example, "/navigator/x" passes.
		if(!url.contains("://") && !url.startsWith("//")) {
			// is a relative URL
			return;
		}
		String urlHost;
		try {
			// A protocol-relative URL such as "//host/x" has no protocol, so the URL constructor
			// throws and it is rejected as malformed.
			urlHost = new URL(url).getHost().toLowerCase();
			NonServiceLogger.logDebug(InputValidationUtil.class, "validateInternalURL", request, "url host: " + urlHost);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Cannot connect to a malformed URL");
		}
		List<String> hostNames = requestHostNames(request);
		// The host is lowercased on both sides, so matching ignores case.
		if (!hostNames.contains(urlHost)) {
			throw new IllegalArgumentException("Cannot connect to an external host");
		}
	}

	private static List<String> requestHostNames(HttpServletRequest request) {
		List<String> hosts = new ArrayList<>();
		try {
			// The host the request was addressed to is the first candidate. If it cannot be
			// parsed, only the header hosts below remain.
			hosts.add(new URL(request.getRequestURL().toString()).getHost().toLowerCase());
		} catch (MalformedURLException e) {
			NonServiceLogger.logDebug(InputValidationUtil.class, "requestHostNames", request, "failed to get url host" + e);
		}
		// allow the client request host as a valid host
		String clientHost = request.getHeader("Navigator-Client-Host");
		if(clientHost != null && !clientHost.isEmpty()) {
			hosts.add(clientHost.toLowerCase());
		}
		// allow the client forwarded host as a valid host
		String forwardedHost = request.getHeader("X-Forwarded-Host");
		if(forwardedHost != null && !forwardedHost.isEmpty()) {
			hosts.add(forwardedHost.toLowerCase());
		}
		// the client sends these hosts: keep only those that name this server itself
		hosts.removeIf(host -> !isServerHost(request, host));
		NonServiceLogger.logDebug(InputValidationUtil.class, "requestHostNames", request, "request hosts: " + hosts);
		return hosts;
	}

	private static boolean isServerHost(HttpServletRequest request, String host) {
		try {
			// A host passes when any of its resolved addresses is loopback, the wildcard address,
			// or bound to a local network interface. A name that cannot be resolved, or a failed
			// interface lookup, leaves the result false, so that host is dropped.
			for (InetAddress address : InetAddress.getAllByName(host)) {
				if (address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null) {
					return true;
				}
			}
		} catch (IOException e) {
			NonServiceLogger.logDebug(InputValidationUtil.class, "isServerHost", request, "failed to resolve host " + host + ": " + e);
		}
		return false;
	}

}
