package com.ibm.ecm.beans.cm;

import com.ibm.mm.sdk.common.DKLobICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKTextICM;
import com.ibm.mm.sdk.common.dkXDO;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Encapsulates the traditional ICM data objects
 */
public class CMObject {
	// note, the ICM object will either be DKTextICM or DKLobICM
	private DKLobICM xdo;
	/**
	 * Only the InputStream and dkXDO constructors and setXDO set this, so getDataStream returns
	 * null for objects built from a byte array.
	 */
	private boolean isStream = false;
    private HashMap _encodingMap = null;

	/**
	 * Create a CMObject from binary data
	 */
	public CMObject(byte content[], String mimeType) throws Exception {
		// Plain binary content always uses DKLobICM, so getEncoding returns null for objects built
		// here.
		xdo = new DKLobICM();
		xdo.setContent(content);
		xdo.setMimeType(mimeType);
	}

	/**
	 * Create a CMObject from byte data and part type
	 */
	public CMObject(byte[] content, String mimeType, String partType)
		throws Exception {
		// A null partType throws NullPointerException. Only "ICMNOTELOG" (any case) yields a
		// DKTextICM, which is the one type getEncoding can map.
		if (partType.equalsIgnoreCase("ICMNOTELOG"))
			xdo = new DKTextICM();
		else
			xdo = new DKLobICM();
		xdo.setContent(content);
		xdo.setMimeType(mimeType);
	}

	/**
	 * Create a CMObject from an InputStream
	 */
	public CMObject(InputStream inputStream, long length, String mimeType)
		throws Exception {
		// Content is supplied later from the STREAM/LENGTH add location, so setContent(null)
		// leaves no byte copy in memory.
		xdo = new DKLobICM();
		DKNVPair[] dknv = new DKNVPair[2];
		dknv[0] = new DKNVPair("STREAM", inputStream);
		dknv[1] = new DKNVPair("LENGTH", new Long(length));
		xdo.setAddLocation(dknv);
		xdo.setContent(null);
		xdo.setMimeType(mimeType);
		isStream = true;
	}

	/**
	 * Create a CMObject from ICM xdo
	 */
	public CMObject(dkXDO xdo) {
		// Throws ClassCastException unless the argument is a DKLobICM or subclass.
		this.xdo = (DKLobICM) xdo;
		isStream = true;
	}

	public dkXDO getXDO() {
		return xdo;
	}

	/**
	 * The time the object was last changed (system attribute LASTCHANGEDTS), or null when it is not
	 * known.
	 */
	public java.sql.Timestamp getLastChangedTimestamp() {
		try {
			short propID = xdo.propertyId("SYSROOTATTRS.LASTCHANGEDTS");
			return propID != 0 ? (java.sql.Timestamp) xdo.getProperty(propID) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public void setXDO(dkXDO xdo) {
		this.xdo = (DKLobICM) xdo;
		isStream = true;
	}

	private byte[] getByteArrayFromInputStream(InputStream is)
		throws Exception {
		byte content[] = null;

		// ensures the object has been retrieved
		getSize();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads 4096-byte chunks until read returns -1; an empty stream yields a zero-length
		// array.
		int nBytes = is.read(buf);
		while (nBytes > -1) {
			baos.write(buf, 0, nBytes);
			nBytes = is.read(buf);
		}
		content = baos.toByteArray();

		return content;
	}

	public byte[] getByteArrayData() throws Exception {
		// A null MIME type is taken as the sign the object has not been retrieved yet; every
		// getter below repeats this check before reading.
		if (xdo.getMimeType() == null)
			xdo.retrieve(1);

		byte[] content = xdo.getContent();
		// Byte-array objects return their content here; only stream-backed ones fall through to
		// the stream copy.
		if (content == null) {
			// The content may only be available as a stream
			InputStream is = this.getDataStream();
			if (is != null) {
				try {
					content = getByteArrayFromInputStream(is);
				} finally {
					is.close();
				}
			}
		}
		return content;
	}

	public InputStream getDataStream() throws Exception {
		// Data is not a stream, return nothing for a stream
		if (!isStream)
			return null;

		if (xdo.getMimeType() == null)
			xdo.retrieve(1);
		InputStream stream = xdo.getInputStream(-1, -1, -1);
		return stream;
	}

	public String getOriginalFileName() throws Exception {
		if (xdo.getMimeType() == null)
			xdo.retrieve(1);
		return (xdo.getOrgFileName());
	}

	public long getSize() throws Exception {
		if (xdo.getMimeType() == null)
			xdo.retrieve(1);
		return xdo.getSize();
	}

	public String getMimeType() throws Exception {
		if (xdo.getMimeType() == null)
			xdo.retrieve(1);
		return xdo.getMimeType();
	}

	public URL getContentURL() throws Exception {
		if (xdo.getMimeType() == null)
			xdo.retrieve(1);
		String urlString = xdo.getContentURL(256, -1, -1);
		// Throws MalformedURLException if the returned string is not a valid URL.
		URL contentUrl = new URL(urlString);
		return contentUrl;
	}

	public int getCCSID() {
		// Throws ClassCastException unless the object is a DKTextICM, and does no retrieval first.
		return ((DKTextICM) xdo).getCCSID();
	}

	public String getEncoding() throws Exception {
		if (xdo.getMimeType() == null)
			xdo.retrieve(1);
		if (xdo instanceof DKTextICM) {
			int ccsid = ((DKTextICM) xdo).getCCSID();

			// Built lazily once per instance, on the first text object asked for its encoding.
			if (_encodingMap == null) {
				// Map IBM codesets to Java codesets
				_encodingMap = new HashMap(40);
				
				// Common ones with aliases
				_encodingMap.put(1089, "ISO-8859-6"); // alias Arabic
				_encodingMap.put(1256, "windows-1256"); // alias Arabic Windows
				_encodingMap.put(914, "ISO-8859-4"); // alias Baltic
				_encodingMap.put(921, "ISO-8859-13"); // alias Baltic
				_encodingMap.put(1257, "windows-1257"); // alias Baltic Windows
				_encodingMap.put(1392, "GB18030");
				_encodingMap.put(936, "windows-936"); // alias Chinese Windows
				_encodingMap.put(1382, "EUC-CN"); // alias Chinese (Simplified)
				_encodingMap.put(947, "Big5");
				_encodingMap.put(950, "windows-950"); // alias Chinese Windows (Big5)
				_encodingMap.put(960, "EUC-TW"); // alias Chinese (Traditional)
				_encodingMap.put(1250, "windows-1250"); // alias Central Europe Windows
				_encodingMap.put(912, "ISO-8859-2"); // alias Central European
				_encodingMap.put(1251, "windows-1251"); // alias Cyrillic Windows
				_encodingMap.put(915, "ISO-8859-5"); // alias Cyrillic
				_encodingMap.put(878, "KOI8-R"); // alias Cyrillic (KOI8-R)
				_encodingMap.put(813, "ISO-8859-7"); // alias Greek
				_encodingMap.put(1253, "windows-1253"); // alias Greek Windows
				_encodingMap.put(916, "ISO-8859-8"); // alias Hebrew
				_encodingMap.put(1255, "windows-1255"); // alias Hebrew Windows
				_encodingMap.put(952, "EUC-JP"); // alias Japanese (EUC)
				_encodingMap.put(932, "Shift_JIS"); // alias Japanese Windows
				_encodingMap.put(949, "windows-949"); // alias Korean Windows
				_encodingMap.put(970, "EUC-KR"); // alias Korean (EUC)
				_encodingMap.put(913, "ISO-8859-3"); // alias Latin-3
				_encodingMap.put(874, "windows-874"); // alias Thai Windows
				_encodingMap.put(920, "ISO-8859-9"); // alias Turkish
				_encodingMap.put(1254, "windows-1254"); // alias Turkish Windows
				_encodingMap.put(1200, "UTF-16"); // alias Unicode
				_encodingMap.put(1208, "UTF-8"); // alias Unicode (UTF-8)
				_encodingMap.put(367, "US-ASCII"); // alias Latin 1 (US ASCII)
				_encodingMap.put(1258, "windows-1258"); // alias Vietnamese Windows
				
				// Other fairly common ones
				_encodingMap.put(819, "ISO-8859-1"); // alias Latin-1
				_encodingMap.put(923, "ISO-8859-15"); //alias Latin-9 (Euro)
				_encodingMap.put(1252, "windows-1252"); // alias Latin 1 Western Europe
			}

			// An unmapped CCSID returns null, the same as a non-text object.
			String encoding = (String)_encodingMap.get(ccsid);
			return encoding;
		} else {
			return null; // There is no encoding
		}
	}

	public String getPartType() {
		return xdo.getPidObject().getObjectType();
	}

	public void setPartType(String partType) throws Exception {
		xdo.setObjectType(partType);
	}

	public String getObjectType() {
		return xdo.getObjectType();
	}

}
