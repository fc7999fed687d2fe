// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A foreign key: source attributes of a component type whose values must be values of the
 * same-named attributes of the items of a target component type.
 */
public class DKForeignKeyDefICM {
	final dkDatastore datastore;
	final String constraintName;
	final String targetCompTypeName;
	final String[] attrNames;

	DKForeignKeyDefICM(dkDatastore datastore, String constraintName, String targetCompTypeName, String[] attrNames) {
		this.datastore = datastore;
		this.constraintName = constraintName;
		this.targetCompTypeName = targetCompTypeName;
		this.attrNames = attrNames;
	}

	public String getConstraintName() { return constraintName; }
	public String getTargetCompTypeName() { return targetCompTypeName; }
	public String getTargetSchemaName() { return ""; }
	public String[] listSourceAttrNames() { return attrNames.clone(); }
	public String[] listTargetAttrNames() { return attrNames.clone(); }
	public boolean getDisplayFlag(int columnSequence) { return columnSequence >= 1 && columnSequence <= attrNames.length; }

	/** One String[] {column sequence, source attribute, target attribute} per column. */
	public Vector<String[]> listForeignKeyAttrInfo() {
		Vector<String[]> v = new Vector<String[]>();
		for (int i = 0; i < attrNames.length; i++) v.add(new String[] { String.valueOf(i + 1), attrNames[i], attrNames[i] });
		return v;
	}

	/**
	 * The distinct values of each requested column among the stored target items whose attributes
	 * equal the given name/value pairs; one String[] per column.
	 */
	public ArrayList<String[]> getSpecificAttrsForForeignKey(DKNVPair[] conditions, String[] columns) throws DKException {
		List<java.util.Map<String, Object>> rows = StandInServer.of(datastore).server.attributeRows(targetCompTypeName);
		ArrayList<String[]> result = new ArrayList<String[]>();
		for (String col : columns) {
			TreeSet<String> values = new TreeSet<String>();
			for (java.util.Map<String, Object> row : rows) {
				boolean match = true;
				if (conditions != null) for (DKNVPair c : conditions) {
					Object v = row.get(c.getName());
					if (v == null || !String.valueOf(v).equals(String.valueOf(c.getValue()))) match = false;
				}
				if (match && row.get(col) != null) values.add(String.valueOf(row.get(col)));
			}
			result.add(values.toArray(new String[values.size()]));
		}
		return result;
	}
}
