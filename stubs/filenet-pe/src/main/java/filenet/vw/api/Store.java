/* Stand-in for the process-engine client API (filenet.vw.api): common part of queue, roster and log definitions
 * (exposed fields and indexes). */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps exposed fields and indexes in lists, looked up by name through Defn.find, and rejects a
 * duplicate name on create; read and write security are participant arrays, converted to and from
 * names by names and pxs, with null stored as an empty array.
 */
abstract class Store extends Defn {
	final List<VWExposedFieldDefinition> fields = new ArrayList<VWExposedFieldDefinition>();
	final List<VWIndexDefinition> indexes = new ArrayList<VWIndexDefinition>();
	VWParticipant[] readPx = new VWParticipant[0], writePx = new VWParticipant[0];

	public VWExposedFieldDefinition[] getFields() { return fields.toArray(new VWExposedFieldDefinition[0]); }
	public VWExposedFieldDefinition getField(String name) { return Defn.find(fields, name); }
	public VWIndexDefinition[] getIndexes() { return indexes.toArray(new VWIndexDefinition[0]); }
	public VWIndexDefinition getIndex(String name) { return Defn.find(indexes, name); }

	public VWExposedFieldDefinition createFieldDefinition(String name, int type, int length) {
		if (getField(name) != null) throw new VWException("vw.api.FieldExists", this.name + " already exposes a field " + name);
		VWExposedFieldDefinition f = new VWExposedFieldDefinition();
		f.name = name; f.type = type; f.length = length; f.system = name.startsWith("F_");
		fields.add(f);
		return f;
	}

	public void deleteFieldDefinition(String name) {
		VWExposedFieldDefinition f = getField(name);
		if (f == null) throw new VWException("vw.api.FieldNotFound", this.name + " exposes no field " + name);
		fields.remove(f);
	}

	public VWIndexDefinition createIndexDefinition(String name, String[] fieldNames) {
		if (getIndex(name) != null) throw new VWException("vw.api.IndexExists", this.name + " already has an index " + name);
		VWIndexDefinition i = new VWIndexDefinition();
		i.name = name; i.fieldNames = fieldNames;
		indexes.add(i);
		return i;
	}

	static String[] names(VWParticipant[] p) {
		String[] r = new String[p.length];
		for (int i = 0; i < p.length; i++) r[i] = p[i].getParticipantName();
		return r;
	}

	static VWParticipant[] pxs(String[] n) {
		VWParticipant[] r = new VWParticipant[n == null ? 0 : n.length];
		for (int i = 0; i < r.length; i++) r[i] = new VWParticipant(n[i]);
		return r;
	}

	/** The engine's own id for the store; this engine uses one server, id 0. */
	public int getServerId() { return 0; }
	public void setServerId(int v) { if (v != 0) throw new VWException("vw.api.ServerNotFound", "No server " + v); }

	public VWParticipant[] getReadSecurityPx() { return readPx; }
	public void setReadSecurityPx(VWParticipant[] v) { readPx = v == null ? new VWParticipant[0] : v; }
	public String[] getReadSecurity() { return names(readPx); }
	public void setReadSecurity(String[] v) { readPx = pxs(v); }
	public VWParticipant[] getWriteSecurityPx() { return writePx; }
	public void setWriteSecurityPx(VWParticipant[] v) { writePx = v == null ? new VWParticipant[0] : v; }
	public String[] getWriteSecurity() { return names(writePx); }
	public void setWriteSecurity(String[] v) { writePx = pxs(v); }
}
