// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.ArrayList;
import java.util.List;

/** A document routing process: its routes between work nodes, starting at START. */
public class DKProcessICM {
	final String name;
	final String description;
	final List<DKRouteListEntryICM> routes = new ArrayList<DKRouteListEntryICM>();

	DKProcessICM(String name, String description) { this.name = name; this.description = description; }

	public String getName() { return name; }
	public String getDescription() { return description; }
	public dkCollection getRoute() throws DKException { return StandInServer.collect(routes); }

	DKRouteListEntryICM route(String fromNode, String selection) {
		DKRouteListEntryICM only = null;
		int n = 0;
		for (DKRouteListEntryICM r : routes) if (r.from.name.equals(fromNode)) {
			if (selection != null && selection.equals(r.selection)) return r;
			only = r; n++;
		}
		return (selection == null || selection.isEmpty()) && n == 1 ? only : null;
	}
}
