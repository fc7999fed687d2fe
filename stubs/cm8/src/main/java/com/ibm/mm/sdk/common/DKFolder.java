// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** The members of a folder item; saving the folder item files exactly these members in it. */
public class DKFolder extends DKSequentialCollection {
	public DKFolder() {}

	/** Takes a member out of this folder collection (matched by item id); the change is kept when the folder is updated. */
	public void removeMember(DKDDO folder, DKDDO member) throws DKException {
		String id = ((DKPidICM) member.getPidObject()).getItemId();
		for (int i = elements.size() - 1; i >= 0; i--) {
			Object o = elements.get(i);
			if (o == member || (o instanceof DKDDO && id != null && id.equals(((DKPidICM) ((DKDDO) o).getPidObject()).getItemId()))) elements.remove(i);
		}
	}
}
