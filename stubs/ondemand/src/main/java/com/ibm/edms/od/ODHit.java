// Stand-in for the archive client API (in-memory): a stored document as a folder shows it (field values, content, notes, holds).
package com.ibm.edms.od;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class ODHit {
	final ODFolder folder;
	final ODApplicationGroup ag;
	final ODApplicationGroup.Doc doc;
	private String autoFindString;

	ODHit(ODFolder folder, ODApplicationGroup ag, ODApplicationGroup.Doc doc) {
		this.folder = folder;
		this.ag = ag;
		this.doc = doc;
	}

	public String getDocId() { return doc.id; }

	public String getFolderName() { return folder.getName(); }

	public String getApplGrpName() { return ag.name; }

	public String getApplName() { return doc.app.name; }

	/** The value of a folder field, formatted for display; "" when the document has none. */
	public String getDisplayValue(String criteriaName) {
		ODCriteria c = folder.getCriteria(criteriaName);
		synchronized (ODServer.LOCK) {
			return c == null ? "" : c.displayValue(ag, doc);
		}
	}

	/** The document's name: its first non-empty display value, else its id. */
	public String getDocumentName() {
		for (String n : folder.getDisplayOrder()) {
			String v = getDisplayValue(n);
			if (v.length() > 0) {
				return v;
			}
		}
		return doc.id;
	}

	public char getDocType() { return doc.app.docType; }

	public String getMimeType() { return doc.app.mimeType; }

	public String getViewMimeType() { return doc.app.docType == 'L' ? "text/plain" : doc.app.mimeType; }

	public String getFileExt() { return doc.app.ext; }

	public String getViewExt() { return doc.app.docType == 'L' ? "txt" : doc.app.ext; }

	public int getDocLocation() { return 1; }

	public long getDocumentSize() { return doc.content.length; }

	public boolean isLargeObject() { return false; }

	public int getNumPages() { return doc.pages; }

	/**
	 * In this stub every document is one segment, and retrieveSegment accepts only segment 0,
	 * whereas the real API can split large objects into several segments.
	 */
	public int getNumSegments() { return 1; }

	public int getNumPagesInSegment() { return doc.pages; }

	public int getNumPagesInLastSegment() { return doc.pages; }

	public ODHitProperties getProperties() { return new ODHitProperties(ag.id, doc.content.length, doc.loadName); }

	public String getResourceID() { return null; }

	public byte[] getResources() throws ODException {
		throw new ODException(2181, "Document " + doc.id + " has no resources");
	}

	// ---- content ----

	public byte[] retrieve(String transform) throws ODException {
		return content(0, transform);
	}

	public void retrieve(String transform, String fileName) throws ODException {
		write(retrieve(transform), fileName);
	}

	public byte[] retrieveSegment(int segment) throws ODException {
		return content(segment, ODConstant.NATIVE);
	}

	public void retrieveSegment(int segment, String fileName) throws ODException {
		write(retrieveSegment(segment), fileName);
	}

	private byte[] content(int segment, String transform) throws ODException {
		folder.server();
		if (segment != 0) {
			throw new ODException(2182, "Document " + doc.id + " has 1 segment, not " + (segment + 1));
		}
		boolean ascii = ODConstant.ASCII.equals(transform);
		// the plug-in transform hands AFP data as it is to the browser's AFP viewer
		boolean plugin = ODConstant.PLUGIN.equals(transform);
		if (!(transform == null || ODConstant.NATIVE.equals(transform) || (ascii && doc.app.docType == 'L') || (plugin && doc.app.docType == 'A'))) {
			throw new ODException(2180, "No " + transform + " transform is available for document type " + doc.app.docType);
		}
		return doc.content.clone();
	}

	private static void write(byte[] data, String fileName) throws ODException {
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new ODException(2183, "Cannot write " + fileName + ": " + e.getMessage());
		}
	}

	// ---- permissions ----

	public boolean hasPermToViewDoc() { return true; }
	/**
	 * In this stub these permission checks, like hasPermToViewDoc above, return true for every
	 * document and user; in the real API they reflect what the archive grants the signed-on user.
	 */
	public boolean hasPermToCopyFromDoc() { return true; }
	public boolean hasPermToPrintDoc() { return true; }
	public boolean hasPermToUpdateDoc() { return true; }
	public boolean hasPermToViewNotes() { return true; }
	public boolean hasPermToAddNotes() { return true; }

	// ---- notes ----

	public Vector<ODNote> getNotes() throws ODException {
		String user = folder.userId();
		ODUser u = folder.server().getUser();
		Vector<ODNote> notes = new Vector<ODNote>();
		synchronized (ODServer.LOCK) {
			for (ODNote n : doc.notes) {
				boolean inGroup = n.groupName != null && java.util.Arrays.asList(u.getGroupNames()).contains(n.groupName);
				if (n.isPublic || user.equals(n.userId) || inGroup) {
					notes.add(n.copy());
				}
			}
		}
		return notes;
	}

	public void addNote(ODNote note) throws ODException {
		ODNote n = note.copy();
		n.userId = folder.userId();
		n.dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		synchronized (ODServer.LOCK) {
			doc.notes.add(n);
		}
	}

	public int getNoteStatus() {
		synchronized (ODServer.LOCK) {
			return doc.notes.isEmpty() ? 0 : 1;
		}
	}

	// ---- holds ----

	public boolean isOnHold() {
		synchronized (ODServer.LOCK) {
			return !doc.holds.isEmpty();
		}
	}

	public boolean isImpliedHold() { return false; }

	public boolean canBeAddedToHold() { return true; }

	public Vector<ODHold> getHolds() {
		Vector<ODHold> v = new Vector<ODHold>();
		synchronized (ODServer.LOCK) {
			for (String h : doc.holds) {
				v.add(ODServer.holds.get(h));
			}
		}
		return v;
	}

	// ---- updates ----

	/** Sets folder fields (name -> value as displayed) on the stored document. */
	public void updateValuesForHit(Hashtable newValues) throws ODException {
		folder.server();
		Map<String, String> stored = new HashMap<String, String>();
		for (Object key : newValues.keySet()) {
			ODCriteria c = folder.getCriteria((String) key);
			ODApplicationGroupField f = c == null ? null : c.field(ag);
			if (f == null) {
				throw new ODException(2130, "Field " + key + " is not stored in application group " + ag.name);
			}
			if (!f.updateable) {
				throw new ODException(2133, "Field " + key + " cannot be updated");
			}
			stored.put(f.name, c.toStored(f, ag.name, (String) newValues.get(key), c.displayFmt));
		}
		synchronized (ODServer.LOCK) {
			doc.values.putAll(stored);
		}
	}

	/** Text search is not offered, so no hit carries highlights. */
	public Vector<Integer[]> getHighlightOffsetLength() { return null; }

	public void buildAutoFindStrForHit(String[] autofindInfo) {
		StringBuilder sb = new StringBuilder();
		for (String s : autofindInfo) {
			if (s != null) {
				sb.append(sb.length() > 0 ? ";" : "").append(s);
			}
		}
		autoFindString = sb.toString();
	}
}
