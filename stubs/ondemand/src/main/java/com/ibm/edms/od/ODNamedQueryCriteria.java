// Stand-in for the archive client API (in-memory): one criterion of a saved (named) query.
package com.ibm.edms.od;

public class ODNamedQueryCriteria {
	private final String name;
	private final int operator;
	private final String[] values;

	ODNamedQueryCriteria(String name, int operator, String[] values) {
		this.name = name;
		this.operator = operator;
		this.values = values.clone();
	}

	public String getName() { return name; }

	public int getOperator() { return operator; }

	public String[] getSearchValues() { return values.clone(); }
}
