// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.query;

/** The SQL text of a search, given whole or built from its clauses. */
public class SearchSQL {

	private String queryString;
	private String selectList = "*";
	private String fromClause;
	private String whereClause;
	private String orderByClause;
	private Integer maxRecords;

	public SearchSQL() {
	}

	public SearchSQL(String queryString) {
		this.queryString = queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public void setSelectList(String selectList) {
		this.selectList = selectList;
	}

	public void setFromClauseInitialValue(String className, String alias, boolean includeSubclasses) {
		fromClause = "[" + className + "]" + (alias == null ? "" : " " + alias)
				+ (includeSubclasses ? "" : " WITH EXCLUDESUBCLASSES");
	}

	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}

	public void setOrderByClause(String orderByClause) {
		this.orderByClause = orderByClause;
	}

	public void setMaxRecords(int maxRecords) {
		this.maxRecords = maxRecords;
	}

	@Override
	public String toString() {
		if (queryString != null)
			return queryString;
		return "SELECT " + (maxRecords == null ? "" : "TOP " + maxRecords + " ") + selectList + " FROM " + fromClause
				+ (whereClause == null || whereClause.trim().isEmpty() ? "" : " WHERE " + whereClause)
				+ (orderByClause == null || orderByClause.trim().isEmpty() ? "" : " ORDER BY " + orderByClause);
	}
}
