/* Stand-in for the process-engine client API (filenet.vw.api): an in-basket of a role: its queue's items that pass the
 * in-basket filter and the user's filter values, sorted by a column and read in batches. */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.List;

public class VWWorkBasket {
	private final VWSession session;
	private final VWWorkBasketDefinition def;

	VWWorkBasket(VWSession session, VWWorkBasketDefinition def) { this.session = session; this.def = def; }

	public String getName() { return def.name; }
	public String getAuthoredName() { return def.name; }
	public String getDescription() { return def.description; }
	public VWAttributeInfo getAttributeInfo() { return def.attributes; }
	public String getQueueName() { return def.queueName; }
	public boolean isShowWorkForAllUsers() { return def.allUsers; }
	public VWQueue getQueue() { return session.getQueue(def.queueName); }

	public Column[] getColumns() {
		Column[] r = new Column[def.columns.length];
		for (int i = 0; i < r.length; i++) r[i] = new Column(def.columns[i]);
		return r;
	}

	public Filter[] getFilters() {
		Filter[] r = new Filter[def.filters.length];
		for (int i = 0; i < r.length; i++) r[i] = new Filter(def.filters[i]);
		return r;
	}

	private List<PEServer.WorkObj> items() {
		String q = def.allUsers ? def.queueName + "(0)" : def.queueName;
		return session.loggedOnServer().select(q, null, session.user);
	}

	public int fetchCount() {
		synchronized (session.server) { return PEServer.query(items(), null, null, null, null, 1, def.queryFilter, null, session.user, null).size(); }
	}

	public QueryResults fetchNextBatch(int flags, int size, String sortColumn, String[] filterNames, Object[] filterValues, String lastRecord, int fetchType) {
		return fetchFilteredBatch(flags, size, sortColumn, filterNames, filterValues, null, null, lastRecord, fetchType);
	}

	/** As fetchNextBatch, with a further filter expression and its substitution values. */
	public QueryResults fetchFilteredBatch(int flags, int size, String sortColumn, String[] filterNames, Object[] filterValues,
			String filter, Object[] subs, String lastRecord, int fetchType) {
		StringBuilder f = new StringBuilder(def.queryFilter == null || def.queryFilter.trim().length() == 0 ? "true" : "(" + def.queryFilter + ")");
		if (filter != null && filter.trim().length() > 0) f.append(" and (").append(filter).append(')');
		List<Object> vals = new ArrayList<Object>(PEServer.list(subs));
		for (int i = 0; filterNames != null && i < filterNames.length; i++) {
			Object v = filterValues == null || i >= filterValues.length ? null : filterValues[i];
			if (v == null || "".equals(v)) continue;
			VWWorkBasketFilterDefinition fd = Defn.find(PEServer.list(def.filters), filterNames[i]);
			String field = fd != null && fd.searchField != null ? fd.searchField.name : filterNames[i];
			int op = fd == null ? 0 : fd.operator;
			String[] ops = { "=", "<>", ">", ">=", "<", "<=", "like", "not like" };
			f.append(" and ").append(field).append(' ').append(ops[op < 0 || op > 7 ? 0 : op]).append(" :V").append(vals.size());
			vals.add(v);
		}
		String expr = f.toString();
		for (int i = vals.size() - 1; i >= 0; i--) expr = expr.replace(":V" + i, ":" + (char) ('A' + i));
		List<PEServer.WorkObj> found;
		synchronized (session.server) {
			found = PEServer.query(items(), null, null, null, null, flags | 1, expr, vals.toArray(), session.user, sortColumn);
		}
		int start = 0;
		String after = lastWob(lastRecord);
		for (int i = 0; after != null && i < found.size(); i++) if (found.get(i).wob.equals(after)) start = i + 1;
		List<PEServer.WorkObj> page = found.subList(Math.min(start, found.size()), Math.min(found.size(), start + Math.max(size, 1)));
		Object[] out = fetchType == 5 ? new VWStepElement[page.size()] : fetchType == 3 ? new VWQueueElement[page.size()] : new VWWorkObject[page.size()];
		for (int i = 0; i < out.length; i++) out[i] = VWQueueQuery.element(session, page.get(i), fetchType);
		String last = page.isEmpty() ? lastRecord : "<WR><FLD N=\"F_WobNum\" S=\"true\" T=\"2\" V=\"" + page.get(page.size() - 1).wob + "\"/></WR>";
		return new QueryResults(out, last);
	}

	/** The work object number a last-record string names. */
	static String lastWob(String rec) {
		if (rec == null) return null;
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("N=\"F_WobNum\"[^>]*?V=\"([^\"]+)\"").matcher(rec);
		return m.find() ? PEServer.norm(m.group(1)) : null;
	}

	public static class QueryResults {
		private final Object[] items;
		private final String last;

		QueryResults(Object[] items, String last) { this.items = items; this.last = last; }

		public Object[] getWorkObjects() { return items; }
		public String getLastRecord() { return last; }
	}

	public static class Column {
		private final VWWorkBasketColumnDefinition definition;

		Column(VWWorkBasketColumnDefinition definition) { this.definition = definition; }

		private String field() { return definition.column != null ? definition.column.name : definition.name; }
		public String getName() { return field(); }
		public String getAuthoredName() { return field(); }
		public String getPrompt() { return definition.prompt != null ? definition.prompt : definition.column != null && definition.column.prompt != null ? definition.column.prompt : field(); }
		public boolean isSortable() { return definition.sortable; }
		public int getType() { return definition.column != null ? definition.column.type : 2; }
		public VWAttributeInfo getAttributeInfo() { return definition.attributes; }
	}

	public static class Filter {
		private final VWWorkBasketFilterDefinition definition;

		Filter(VWWorkBasketFilterDefinition definition) { this.definition = definition; }

		public String getName() { return definition.name; }
		public String getPrompt() { return definition.prompt != null ? definition.prompt : definition.name; }
		public String getDescription() { return definition.description; }
		public int getOperator() { return definition.operator; }
		public int getType() { return definition.searchField != null ? definition.searchField.type : 2; }
		public String getSearchFieldName() { return definition.searchField != null ? definition.searchField.name : null; }
	}
}
