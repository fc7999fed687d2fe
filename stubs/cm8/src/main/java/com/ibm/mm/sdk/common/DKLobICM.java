// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A content object: a part of a document or a resource item, with its content bytes. */
public class DKLobICM extends DKDDO implements dkXDO {
	byte[] content;
	InputStream pendingStream;
	String mimeType;
	String orgFileName;
	int affiliatedType;
	int partNumber;
	int rmCode = 1;
	int collCode = 1;
	long size;
	boolean contentChanged;
	boolean newVersion;
	boolean changeSMSRequested;

	public DKLobICM() {}

	public short protocol() { return 13; }

	public DKPid getPid() { return getPidObject(); }
	public dkXDO getResourceObject() { return this; }

	public byte[] getContent() throws DKException, Exception {
		if (content == null && pendingStream == null && getPidObject() != null && datastore != null) retrieve(1);
		StandInServer.readPending(this);
		return content;
	}
	public void setContent(byte[] content) {
		this.content = content;
		this.pendingStream = null;
		this.size = content == null ? 0 : content.length;
		this.contentChanged = true;
	}
	public boolean isNull() { return content == null && pendingStream == null; }
	public void setNull() { content = null; pendingStream = null; size = 0; contentChanged = true; }

	public InputStream getInputStream(int offset, int length, int options) throws DKException, Exception {
		byte[] c = getContent();
		if (c == null) c = new byte[0];
		int from = Math.max(0, offset);
		int len = length < 0 ? c.length - from : Math.min(length, c.length - from);
		return new ByteArrayInputStream(c, from, Math.max(0, len));
	}

	public InputStream getInputStream(DKNVPair[] options, long offset, long length) throws DKException, Exception {
		return getInputStream((int) offset, (int) length, 0);
	}

	/** The content written to a temporary file; the URL points at that file. */
	public String getContentURL(int options, int offset, int length) throws DKException, Exception {
		// Unlike the real API, which gives a URL served by the resource manager, this stub copies
		// the content into a temporary local file and returns a file URL to it. The file is
		// deleted when the JVM exits.
		byte[] c = getContent();
		String suffix = orgFileName != null && orgFileName.lastIndexOf('.') > 0 ? orgFileName.substring(orgFileName.lastIndexOf('.')) : ".bin";
		File f = File.createTempFile("cm8-part-", suffix);
		f.deleteOnExit();
		OutputStream os = new FileOutputStream(f);
		try { if (c != null) os.write(c); } finally { os.close(); }
		return f.toURI().toURL().toString();
	}

	/** Content is taken from the STREAM (and LENGTH) pairs when the item is stored. */
	public void setAddLocation(DKNVPair[] location) throws DKException { takeStream(location); }
	public void setUpdateLocation(DKNVPair[] location) throws DKException { takeStream(location); contentChanged = true; }
	private void takeStream(DKNVPair[] location) throws DKUsageError {
		if (location == null) return;
		for (DKNVPair p : location) {
			if (p == null) continue;
			if ("STREAM".equals(p.getName()) && p.getValue() instanceof InputStream) { pendingStream = (InputStream) p.getValue(); content = null; contentChanged = true; }
			else if ("LENGTH".equals(p.getName()) && p.getValue() instanceof Number) size = ((Number) p.getValue()).longValue();
			else if ("FILENAME".equals(p.getName()) && p.getValue() != null) {
				try { pendingStream = new java.io.FileInputStream(p.getValue().toString()); contentChanged = true; }
				catch (IOException e) { throw new DKUsageError("cannot read " + p.getValue()); }
			}
		}
	}

	public String getMimeType() { return mimeType; }
	public void setMimeType(String mimeType) { this.mimeType = mimeType; }
	public String getOrgFileName() { return orgFileName; }
	public void setOrgFileName(String name) { orgFileName = name; }
	public int getAffiliatedType() { return affiliatedType; }
	public void setAffiliatedType(int t) { affiliatedType = t; }
	public void setPartNumber(int n) { partNumber = n; }
	public long getSize() { return content != null ? content.length : size; }
	public boolean isContentChanged() { return contentChanged; }
	public void setContentChanged(boolean b) { contentChanged = b; }
	public void setNewVersion(boolean b) { newVersion = b; }
	public int getRMCode() { return rmCode; }
	public int getCollCode() { return collCode; }
	public void setCollCode(int code) { collCode = code; }
	public void setChangeSMSRequested(boolean b) { changeSMSRequested = b; }

	/** Moves the stored content to the collection set on this object. */
	public void changeStorage() throws DKException, Exception { StandInServer.of(datastore).changeStorage(this); }

	public Object getExtension(String name) throws DKException {
		if ("DKStorageManageInfoICM".equals(name)) return new DKStorageManageInfoICM(this);
		throw new DKUsageError("no extension " + name);
	}
}
