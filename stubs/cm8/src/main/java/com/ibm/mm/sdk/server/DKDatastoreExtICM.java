// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.ibm.mm.sdk.common.*;

/** Extended operations of a connection: check-out/check-in, privileges, folder filing, moves. */
public class DKDatastoreExtICM implements dkDatastoreExt {
	private static final List<String> SUPPORTED = Arrays.asList("checkIn", "checkOut", "isCheckedOut", "checkedOutUserid",
		"addToFolder", "removeFromFolder", "moveToFolder", "moveObject", "getCommonPrivilege", "getCommonItemPrivilege");
	private final DKDatastoreICM datastore;

	DKDatastoreExtICM(DKDatastoreICM datastore) { this.datastore = datastore; }

	private StandInServer.Session session() throws DKException { return datastore.session(); }

	public dkDatastore getDatastore() { return datastore; }
	public boolean isSupported(String function) { return SUPPORTED.contains(function); }

	public void checkOut(DKDDO ddo) throws DKException { datastore.checkOut(ddo); }
	public void checkIn(DKDDO ddo) throws DKException { datastore.checkIn(ddo); }
	public boolean isCheckedOut(DKDDO ddo) throws DKException { return session().isCheckedOut(ddo); }
	/** The user who holds the item checked out, or "" if nobody does. */
	public String checkedOutUserid(DKDDO ddo) throws DKException { return session().checkedOutUser(ddo); }

	public DKCommonPrivilege getCommonPrivilege() throws DKException { return session().generalPrivilege(); }
	public DKCommonPrivilege getCommonItemPrivilege(DKDDO ddo) throws DKException { return session().itemPrivilege(ddo); }
	public HashMap<DKDDO, DKCommonPrivilege> getCommonItemPrivilege(DKSequentialCollection ddos) throws DKException {
		HashMap<DKDDO, DKCommonPrivilege> r = new HashMap<DKDDO, DKCommonPrivilege>();
		for (dkIterator it = ddos.createIterator(); it.more();) { DKDDO d = (DKDDO) it.next(); r.put(d, session().itemPrivilege(d)); }
		return r;
	}
	public String getEffectiveACLName(DKDDO ddo) throws DKException { return session().effectiveAclName(ddo); }

	public void addToFolder(DKDDO folder, DKDDO item) throws DKException { session().addToFolder(folder, item); }
	public void removeFromFolder(DKDDO folder, DKDDO item) throws DKException { session().removeFromFolder(folder, item); }
	public void moveToFolder(DKDDO item, DKDDO fromFolder, DKDDO toFolder) throws DKException {
		session().addToFolder(toFolder, item);
		session().removeFromFolder(fromFolder, item);
	}
	public void moveToFolder(DKSequentialCollection items, DKDDO fromFolder, DKDDO toFolder) throws DKException {
		for (dkIterator it = items.createIterator(); it.more();) moveToFolder((DKDDO) it.next(), fromFolder, toFolder);
	}

	public void moveObject(DKDDO from, DKDDO to, int options) throws DKException { datastore.moveObject(from, to, options); }

	/** The resource item of the pid as a content object. */
	public dkXDO retrieveFormOverlay(String pidString) throws DKException, Exception {
		DKDDO d = datastore.createDDOFromPID(pidString);
		if (!(d instanceof dkXDO)) throw new DKUsageError(pidString + " is not a resource item");
		d.retrieve();
		return (dkXDO) d;
	}
}
