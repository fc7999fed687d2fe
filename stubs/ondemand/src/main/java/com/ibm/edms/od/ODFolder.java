// Stand-in for the archive client API (in-memory): a folder, its criteria, the application groups it searches, saved queries and holds.
package com.ibm.edms.od;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Searches, sorts, named queries and holds all run in this process, under ODServer.LOCK, over
 * ODServer's static maps, and each search scans every stored document of each listed application
 * group; the real API sends these requests to the archive server instead.
 */
public class ODFolder {
	final String name;
	final String description;
	/** criteria in query order */
	final List<ODCriteria> criteria = new ArrayList<ODCriteria>();
	/** application group name -> the applications of that group that this folder shows */
	final Map<String, String[]> appGroups = new LinkedHashMap<String, String[]>();
	final Map<String, ODNamedQuery> namedQueries;
	int permissions = 0xE0; // view, private and public named queries

	private ODServer server;
	private int maxHits = -1;
	private boolean orSearch;
	private char sortLocation = 'S';
	private String searchMessage;
	private String[] autofindInfo;
	private final Map<Integer, String> printerData = new HashMap<Integer, String>();

	ODFolder(String name, String description) {
		this.name = name;
		this.description = description;
		this.namedQueries = new LinkedHashMap<String, ODNamedQuery>();
	}

	private ODFolder(ODFolder def, ODServer server) {
		this.name = def.name;
		this.description = def.description;
		this.namedQueries = def.namedQueries;
		this.permissions = def.permissions;
		this.appGroups.putAll(def.appGroups);
		for (ODCriteria c : def.criteria) {
			criteria.add(c.copy());
		}
		this.server = server;
		this.maxHits = server.maxHits();
	}

	/** The folder as one session works with it: its own criteria values, sort and hit limit. */
	ODFolder open(ODServer session) {
		return new ODFolder(this, session);
	}

	public String getName() { return name; }

	public String getDescription() { return description; }

	public int getPermissions() { return permissions; }

	public void close() {
		server = null;
	}

	private ODServer session() throws ODException {
		if (server == null) {
			throw new ODException(2101, "Folder " + name + " is closed");
		}
		return server;
	}

	public int getNumCriteria() { return criteria.size(); }

	public Enumeration<ODCriteria> getCriteria() { return Collections.enumeration(criteria); }

	public ODCriteria getCriteria(String criteriaName) {
		for (ODCriteria c : criteria) {
			if (c.name.equals(criteriaName)) {
				return c;
			}
		}
		return null;
	}

	public String[] getQueryOrder() {
		List<String> names = new ArrayList<String>();
		for (ODCriteria c : criteria) {
			if (c.query) {
				names.add(c.name);
			}
		}
		return names.toArray(new String[0]);
	}

	public String[] getDisplayOrder() {
		List<String> names = new ArrayList<String>();
		for (ODCriteria c : getCriteriaDisplayOrder()) {
			names.add(c.name);
		}
		return names.toArray(new String[0]);
	}

	public ArrayList<ODCriteria> getCriteriaDisplayOrder() {
		ArrayList<ODCriteria> list = new ArrayList<ODCriteria>();
		for (ODCriteria c : criteria) {
			if (c.display) {
				list.add(c);
			}
		}
		return list;
	}

	public ArrayList<ODCriteria> getFolderSortOrder() {
		ArrayList<ODCriteria> list = new ArrayList<ODCriteria>();
		for (ODCriteria c : criteria) {
			if (c.getSortOrder() > 0) {
				list.add(c);
			}
		}
		Collections.sort(list, new Comparator<ODCriteria>() {
			public int compare(ODCriteria a, ODCriteria b) {
				return a.getSortOrder() - b.getSortOrder();
			}
		});
		return list;
	}

	public String[] getApplGroupNames() { return appGroups.keySet().toArray(new String[0]); }

	public String[] getApplNames(String agName) {
		String[] apps = appGroups.get(agName);
		return apps == null ? new String[0] : apps.clone();
	}

	public int getMaxHits() { return maxHits; }

	public void setMaxHits(int maxHits) { this.maxHits = maxHits <= 0 ? -1 : maxHits; }

	public void setOrSearchCriteria(boolean or) { this.orSearch = or; }

	public char getSortLocation() { return sortLocation; }

	public void setSortLocation(char location) { this.sortLocation = location; }

	public String getSearchMessage() { return searchMessage; }

	// ---- search ----

	public Vector<ODHit> search() throws ODException {
		ODServer s = session();
		List<ODCriteria> active = new ArrayList<ODCriteria>();
		List<String> autofind = new ArrayList<String>();
		for (ODCriteria c : criteria) {
			if (c.active()) {
				active.add(c);
				autofind.add(c.name + "=" + c.getSearchValues()[0]);
			} else if (c.required) {
				throw new ODException(2116, "A value is required for " + c.name);
			}
		}
		final List<ODCriteria> sort = getFolderSortOrder();
		List<ODHit> hits = new ArrayList<ODHit>();
		synchronized (ODServer.LOCK) {
			for (String agName : appGroups.keySet()) {
				ODApplicationGroup ag = ODServer.appGroups.get(agName);
				List<String> apps = java.util.Arrays.asList(appGroups.get(agName));
				for (ODApplicationGroup.Doc doc : ag.docs) {
					if (!apps.contains(doc.app.name)) {
						continue;
					}
					boolean match = !orSearch || active.isEmpty();
					for (ODCriteria c : active) {
						boolean m = c.matches(ag, doc, s.inDelimiter());
						match = orSearch ? match || m : match && m;
					}
					if (match) {
						hits.add(new ODHit(this, ag, doc));
					}
				}
			}
		}
		Collections.sort(hits, new Comparator<ODHit>() {
			public int compare(ODHit a, ODHit b) {
				for (ODCriteria c : sort) {
					ODApplicationGroupField fa = c.field(a.ag), fb = c.field(b.ag);
					String va = fa == null ? "" : nvl(a.doc.values.get(fa.name));
					String vb = fb == null ? "" : nvl(b.doc.values.get(fb.name));
					int r = ODCriteria.compare(fa == null ? 'S' : fa.type, va, vb);
					if (r != 0) {
						return c.getAscending() ? r : -r;
					}
				}
				return 0;
			}
		});
		searchMessage = null;
		if (maxHits > 0 && hits.size() > maxHits) {
			searchMessage = hits.size() + " documents match; only the first " + maxHits + " are returned";
			hits = hits.subList(0, maxHits);
		}
		autofindInfo = autofind.toArray(new String[0]);
		return new Vector<ODHit>(hits);
	}

	private static String nvl(String v) { return v == null ? "" : v; }

	public String[] setSearchInfoForAutofind() { return autofindInfo == null ? null : autofindInfo.clone(); }

	public ODHit recreateHit(String docId) throws ODException {
		session();
		synchronized (ODServer.LOCK) {
			for (String agName : appGroups.keySet()) {
				ODApplicationGroup ag = ODServer.appGroups.get(agName);
				ODApplicationGroup.Doc doc = ag.findDoc(docId);
				if (doc != null) {
					return new ODHit(this, ag, doc);
				}
			}
		}
		throw new ODException(2144, "Document " + docId + " is not in folder " + name);
	}

	String userId() throws ODException { return session().getUserId(); }

	ODServer server() throws ODException { return session(); }

	// ---- loading ----

	/** Rows of {application group field, folder field} for storing a document in the group. */
	public Object[][] getStoreDocFields(String agName, String appName) throws ODException {
		if (!appGroups.containsKey(agName)) {
			throw new ODException(2130, "Folder " + name + " does not search application group " + agName);
		}
		if (appName != null && appName.length() > 0 && !java.util.Arrays.asList(appGroups.get(agName)).contains(appName)) {
			throw new ODException(2132, "Application group " + agName + " has no application " + appName);
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		for (ODCriteria c : criteria) {
			String[] fields = c.dbFields.get(agName);
			if (fields != null) {
				rows.add(new Object[] { fields[0], c.name });
			}
		}
		return rows.toArray(new Object[0][]);
	}

	// ---- named queries ----

	public Enumeration<String> getNamedQueryNames() throws ODException {
		String user = userId();
		List<String> names = new ArrayList<String>();
		synchronized (ODServer.LOCK) {
			for (ODNamedQuery q : namedQueries.values()) {
				if (q.isPublic() || q.owner.equals(user)) {
					names.add(q.getName());
				}
			}
		}
		return Collections.enumeration(names);
	}

	public ODNamedQuery getNamedQuery(String queryName) throws ODException {
		String user = userId();
		synchronized (ODServer.LOCK) {
			ODNamedQuery q = namedQueries.get(queryName);
			return q != null && (q.isPublic() || q.owner.equals(user)) ? q : null;
		}
	}

	public ODNamedQuery saveNamedQuery(String queryName, boolean isPublic, Enumeration odCriteria, boolean replace)
			throws ODException {
		String user = userId();
		if (queryName == null || queryName.trim().length() == 0) {
			throw new ODException(2160, "A named query needs a name");
		}
		if ((permissions & (isPublic ? 0x20 : 0x40)) == 0) {
			throw new ODException(2161, "Not allowed to save a " + (isPublic ? "public" : "private") + " named query");
		}
		synchronized (ODServer.LOCK) {
			ODNamedQuery old = namedQueries.get(queryName);
			if (old != null && (!replace || !(old.isPublic() || old.owner.equals(user)))) {
				throw new ODException(2162, "A named query " + queryName + " already exists");
			}
			ODNamedQuery q = new ODNamedQuery(queryName, isPublic, user, odCriteria);
			namedQueries.put(queryName, q);
			return q;
		}
	}

	public void deleteNamedQuery(String queryName) throws ODException {
		if (getNamedQuery(queryName) == null) {
			throw new ODException(2163, "There is no named query " + queryName);
		}
		synchronized (ODServer.LOCK) {
			namedQueries.remove(queryName);
		}
	}

	// ---- holds ----

	public void HoldAddHits(Vector hits, ODHold hold) throws ODException {
		hold(hits, hold, true);
	}

	public void HoldReleaseHits(Vector hits, ODHold hold) throws ODException {
		hold(hits, hold, false);
	}

	private void hold(Vector hits, ODHold hold, boolean add) throws ODException {
		session();
		synchronized (ODServer.LOCK) {
			if (hold == null || ODServer.holds.get(hold.getName()) == null) {
				throw new ODException(2140, "There is no such hold");
			}
			for (Object o : hits) {
				ODHit hit = (ODHit) o;
				if (add) {
					hit.doc.holds.add(hold.getName());
				} else {
					hit.doc.holds.remove(hold.getName());
				}
			}
		}
	}

	// ---- server printing ----

	public void setServerPrinterData(int key, String value) {
		printerData.put(Integer.valueOf(key), value);
	}

	public void printDocuments(Vector hits, String printerName, int copies) throws ODException {
		ODServer s = session();
		s.print(printerName, hits, copies, new HashMap<Integer, String>(printerData));
		printerData.clear();
	}
}
