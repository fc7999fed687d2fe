// Stand-in for the archive client API (in-memory): a saved (named) query of a folder.
package com.ibm.edms.od;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class ODNamedQuery {
	private final String name;
	private final boolean isPublic;
	final String owner;
	private final Map<String, ODNamedQueryCriteria> criteria = new LinkedHashMap<String, ODNamedQueryCriteria>();

	ODNamedQuery(String name, boolean isPublic, String owner, Enumeration<?> odCriteria) {
		this.name = name;
		this.isPublic = isPublic;
		this.owner = owner;
		while (odCriteria.hasMoreElements()) {
			ODCriteria c = (ODCriteria) odCriteria.nextElement();
			criteria.put(c.getName(), new ODNamedQueryCriteria(c.getName(), c.getOperator(), c.getSearchValues()));
		}
	}

	public String getName() { return name; }

	public String getInternalName() { return name; }

	public boolean isPublic() { return isPublic; }

	public Enumeration<ODNamedQueryCriteria> getCriteria() {
		return java.util.Collections.enumeration(criteria.values());
	}

	public ODNamedQueryCriteria getCriteria(String criteriaName) {
		return criteria.get(criteriaName);
	}
}
