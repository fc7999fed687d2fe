// Stand-in for the archive client API (in-memory): an application group, its fields, applications and stored documents.
package com.ibm.edms.od;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ODApplicationGroup {
	final String name;
	final long id;
	final Map<String, ODApplicationGroupField> fields = new LinkedHashMap<String, ODApplicationGroupField>();
	final Map<String, App> apps = new LinkedHashMap<String, App>();
	final List<Doc> docs = new ArrayList<Doc>();
	int docCount;
	int loadCount;

	/** An application: how the documents it loads are typed and viewed. */
	static class App {
		final String name;
		final char docType;
		final String mimeType;
		final String ext;

		App(String name, char docType, String mimeType, String ext) {
			this.name = name;
			this.docType = docType;
			this.mimeType = mimeType;
			this.ext = ext;
		}
	}

	/** A stored document: its field values (keyed by field name, in stored form), content and notes. */
	static class Doc {
		final String id;
		final App app;
		final Map<String, String> values;
		final byte[] content;
		final int pages;
		final String loadName;
		final List<ODNote> notes = new ArrayList<ODNote>();
		final Set<String> holds = new HashSet<String>();

		Doc(String id, App app, Map<String, String> values, byte[] content, int pages, String loadName) {
			this.id = id;
			this.app = app;
			this.values = values;
			this.content = content;
			this.pages = pages;
			this.loadName = loadName;
		}
	}

	ODApplicationGroup(String name, long id) {
		this.name = name;
		this.id = id;
	}

	void addField(String field, char type, long mask, boolean updateable) {
		fields.put(field, new ODApplicationGroupField(field, type, mask, updateable));
	}

	void addApp(String app, char docType, String mimeType, String ext) {
		apps.put(app, new App(app, docType, mimeType, ext));
	}

	Doc findDoc(String docId) {
		for (Doc d : docs) {
			if (d.id.equals(docId)) {
				return d;
			}
		}
		return null;
	}

	public ODApplicationGroupField getField(String fieldName) throws ODException {
		ODApplicationGroupField f = fields.get(fieldName);
		if (f == null) {
			throw new ODException(2131, "Application group " + name + " has no field " + fieldName);
		}
		return f;
	}
}
