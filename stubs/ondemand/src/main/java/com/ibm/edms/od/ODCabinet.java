// Stand-in for the archive client API (in-memory): a cabinet, a named list of folders.
package com.ibm.edms.od;

public class ODCabinet {
	private final String name;
	private final String description;
	final String[] folderNames;
	private boolean opened;

	ODCabinet(String name, String description, String[] folderNames) {
		this.name = name;
		this.description = description;
		this.folderNames = folderNames;
	}

	public String getName() { return name; }

	public String getDescription() { return description; }

	public void open() { opened = true; }

	public int getNumFolders() { return opened ? folderNames.length : 0; }

	public String[] getFolderNames() { return opened ? folderNames.clone() : new String[0]; }
}
