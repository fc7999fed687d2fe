package com.ibm.ecm.icntasks.copy;

/**
 * A destination repository service of the copy-to-folder task: files the documents of a source
 * repository into its folders. The connection and folder objects are those of the repository
 * type concerned; the add methods return how many documents failed.
 */
public interface ExternalAddToFolderInterface {

	/**
	 * Adds the documents of the source repository (its type: p8, cm, od, box) to each of the
	 * folders.
	 */
	public void addFromExternalRepository(Object connection, String[] folderIds, String[] documentIds, String sourceServerType, String criteria) throws CopyException;

	public int addFromP8(Object connection, String[] documentIds, Object folder, String criteria) throws CopyException;

	public int addFromCM(Object connection, String[] documentIds, Object folder, String criteria) throws CopyException;

	public int addFromOD(Object connection, String[] documentIds, Object folder, String criteria) throws CopyException;

	public int addFromBox(Object connection, String[] documentIds, Object folder, String criteria) throws CopyException;
}
