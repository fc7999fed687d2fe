// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** The members of a folder item; saving the folder item files exactly these members in it. */
public class DKFolder extends DKSequentialCollection {
	public DKFolder() {}

	/** Unfiles the member from the folder on the server and takes it out of this collection (matched by item id). */
	public void removeMember(DKDDO folder, DKDDO member) throws DKException {
		StandInServer.of(folder.getDatastore()).removeFromFolder(folder, member);
		String id = ((DKPidICM) member.getPidObject()).getItemId();
		for (int i = elements.size() - 1; i >= 0; i--) {
			Object o = elements.get(i);
			if (o == member || (o instanceof DKDDO && id != null && id.equals(((DKPidICM) ((DKDDO) o).getPidObject()).getItemId()))) elements.remove(i);
		}
	}
}
