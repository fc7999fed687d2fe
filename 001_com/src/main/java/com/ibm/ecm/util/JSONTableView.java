package com.ibm.ecm.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * Builds the column structure of a result set for the client's grid: {"cells": [[column, ...],
 * ...]}, one inner array per column set (row of header cells).
 */
public class JSONTableView {

	private final List<ColumnSet> columnSets = new ArrayList<ColumnSet>();

	/**
	 * One row of column definitions.
	 */
	public class ColumnSet {

		private final JSONArray columns = new JSONArray();

		/**
		 * Adds a column with the given properties ("name", "field", "width", ...).
		 */
		public void addColumnProperty(Map properties) {
			addColumnProperty(properties, false);
		}

		/**
		 * Adds a column with the given properties. The flag is accepted for the callers that pass
		 * it; the column is added the same way.
		 */
		@SuppressWarnings("unchecked")
		public void addColumnProperty(Map properties, boolean flag) {
			JSONObject column = new JSONObject();
			if (properties != null) {
				column.putAll(properties);
			}
			columns.add(column);
		}

		/**
		 * Adds a column from rows of { property, value } pairs.
		 */
		public void addColumnProperty(String[][] properties) {
			addColumnProperty(JSONUtils.arrayToMap(properties));
		}
	}

	/**
	 * Starts a new column set; the sets appear in the order they were created.
	 */
	public ColumnSet createColumnSet() {
		ColumnSet columnSet = new ColumnSet();
		columnSets.add(columnSet);
		return columnSet;
	}

	/**
	 * The column structure as {"cells": [[column, ...], ...]}.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject toJson() {
		JSONArray cells = new JSONArray();
		for (ColumnSet columnSet : columnSets) {
			cells.add(columnSet.columns);
		}
		JSONObject json = new JSONObject();
		json.put("cells", cells); //$NON-NLS-1$
		return json;
	}
}
