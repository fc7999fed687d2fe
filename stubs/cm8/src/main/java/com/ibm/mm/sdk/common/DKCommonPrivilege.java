// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The privileges a user holds, on one item or in general. checkAuthorization takes the client
 * action codes the web client asks about and answers 2 (allowed) or 0 (not allowed); each code
 * needs one named privilege (table below), any other code needs ItemSuperAccess.
 */
public class DKCommonPrivilege {
	static final Map<Integer, String> NEEDS = new HashMap<Integer, String>();
	static {
		Object[][] t = {
			{1, "ItemSQLSelect"}, {2, "ClientPrint"}, {4, "ItemAddPart"}, {7, "ClientReadAnnotation"},
			{8, "ClientModifyAnnotation"}, {27, "ItemDelete"}, {28, "ItemAdd"}, {29, "ClientExport"},
			{31, "ItemSetUserAttr"}, {32, "ItemMove"}, {33, "ItemCheckInOut"}, {34, "ItemRouteStart"},
			{35, "ItemRouteEnd"}, {38, "ItemAddLink"}, {39, "ItemRemoveLink"}, {44, "ItemGetWork"},
			{65, "ClientAddToNoteLog"}, {66, "ClientReadNoteLog"}, {67, "ClientModifyNoteLog"},
			{71, "ItemUpdateWork"}, {74, "ItemSuperAccess"}, {78, "ItemDeletePart"}, {80, "ItemAddLink"},
			{82, "ItemRemoveLink"}, {83, "ItemSetACL"}, {84, "ItemUpdatePart"}, {92, "UserACLOwner"} };
		for (Object[] r : t) NEEDS.put((Integer) r[0], (String) r[1]);
	}

	final Set<String> privileges;
	final boolean admin;

	DKCommonPrivilege(Set<String> privileges, boolean admin) { this.privileges = privileges; this.admin = admin; }

	public short checkAuthorization(int code) {
		String need = NEEDS.get(code);
		return (short) (privileges.contains(need != null ? need : "ItemSuperAccess") ? 2 : 0);
	}

	public boolean hasAdminPrivilege() { return admin; }

	boolean has(String privilege) { return privileges.contains(privilege); }
	public String toString() { return "DKCommonPrivilege" + privileges; }
}
