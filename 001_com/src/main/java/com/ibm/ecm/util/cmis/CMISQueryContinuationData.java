package com.ibm.ecm.util.cmis;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang.StringUtils;

public class CMISQueryContinuationData {

	private static final byte[] KEY = new byte[32];
	static {
		new SecureRandom().nextBytes(KEY);
	}

	public static final String SERVICE_OPEN_FOLDER = "openFolder";
	public static final String SERVICE_QUERY = "query";
	public static final String SERVICE_GET_CHECKED_OUT_ITEMS = "getCheckedOutItems";

	// fields used for all services
	public String serverName;
	public String documentSQL;
	public String folderSQL;
	public String typeId;
	public boolean returnOnlyFolders;

	// field used for openFolders calls
	public String folderId; 

	// service name and filter count
	public String service;
	public int filterCount=0;
	
	public boolean retrieveAllVersions;

	public boolean desc = false;

	/**
	 * Create continuation data for openFolder service (folder browsing)
	 * 
	 * @param folderId
	 * @param returnOnlyFolders
	 * @param serverName
	 */
	public CMISQueryContinuationData(String folderId, boolean returnOnlyFolders, String serverName) {
		this.service = SERVICE_OPEN_FOLDER;
		this.folderId = folderId;
		this.returnOnlyFolders = returnOnlyFolders;
		this.serverName = serverName;
	}

	/**
	 * Create continuation data for query (go to search template and filter
	 * features)
	 * 
	 * @param folderSQL - raw SQL for folders query
	 * @param documentSQL - raw SQL for documents query
	 * @param retrieveAllVersions - whether all versions are retrieved
	 * @param typeId - sql/expected server type id
	 */
	public CMISQueryContinuationData(String folderSQL, String documentSQL, boolean retrieveAllVersions, String typeId) {
		this.service = SERVICE_QUERY;
		this.folderSQL = folderSQL;
		this.documentSQL = documentSQL;
		this.retrieveAllVersions = retrieveAllVersions;
		this.typeId = typeId;
	}
	
	public CMISQueryContinuationData(String data) throws UnsupportedEncodingException {
		String[] parts = StringUtils.splitPreserveAllTokens(data, '*');
		int index = 0;
		documentSQL = dec(parts[index++]);
		folderSQL = dec(parts[index++]);
		typeId = dec(parts[index++]);
		returnOnlyFolders = decBool(parts[index++]);
		folderId = dec(parts[index++]);
		serverName = dec(parts[index++]);
		service = parts[index++];
		filterCount = Integer.valueOf(parts[index++]);
		retrieveAllVersions = decBool(parts[index++]);
		desc = decBool(parts[index++]);
		String checksum = parts[index++];
		String calculatedChecksum = calculateChecksum();
		if (!StringUtils.equals(checksum, calculatedChecksum)) {
			throw new RuntimeException("Invalid checksum!");
		}
	}

	public String saveToString() throws UnsupportedEncodingException {
		String checksum = calculateChecksum();
		List<String> parts = new ArrayList<String>();
		parts.add(enc(documentSQL));
		parts.add(enc(folderSQL));
		parts.add(enc(typeId));
		parts.add(enc(returnOnlyFolders));// true/false
		parts.add(enc(folderId));
		parts.add(enc(serverName));
		parts.add(service);
		parts.add(String.valueOf(filterCount));
		parts.add(enc(retrieveAllVersions));
		parts.add(enc(desc));// true/false
		parts.add(checksum);
		return StringUtils.join(parts, '*');
	}

	/**
	 * use a key that only this server holds and checksum the input sql's to make
	 * sure that no one is modifying them on the client side
	 * 
	 * @return the Base64 encoded HMAC-SHA-256 checksum
	 */
	private String calculateChecksum() {
		// just make sure these fields are real for the checksum
		if (documentSQL == null) {
			documentSQL = "";
		}
		if (folderSQL == null) {
			folderSQL = "";
		}
		String str = documentSQL.length() + ":" + documentSQL + folderSQL;
		byte[] checksumBytes = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, KEY).hmac(str);
		String checksumString = Base64.encodeBase64String(checksumBytes).trim();
		return checksumString;
	}

	private static String dec(String str) throws UnsupportedEncodingException {
		if (StringUtils.isEmpty(str)) {
			return "";
		}
		return new String(Base64.decodeBase64(str), "UTF-8");
	}

	private static boolean decBool(String str) {
		return StringUtils.equals(str, "1");
	}

	private static String enc(String str) throws UnsupportedEncodingException {
		if (StringUtils.isEmpty(str)) {
			return "";
		}
		return Base64.encodeBase64String(str.getBytes("UTF-8")).trim();
	}

	private static String enc(boolean bool) {
		return bool ? "1" : "0";
	}
}
