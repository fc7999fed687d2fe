package com.ibm.ecm.util.cmis;

import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Tree;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * Util class to handle the cases where a delete could fail in a variety of ways.
 */
public class DeleteUtils {
	
	/**
	 * The numbers in the comments follow declaration order, matching each constant's ordinal.
	 */
	public enum DeleteCode {
		SUCCESSFUL,						//=0 delete call completed and succeeded
		DELETE_OBJECT_FAILED,			//=1 normal delete fails
		DELETE_TREE_UNFILE_NOT_SUPPORTED,	//=2 if we're attempting to delete a non-empty folder and a deleteTree(UNFILE) is not allowed, the extra delete
											// is gracefully rejected so returning a different code for this scenario.
											// client is free to decide how to handle this.
		DELETE_FOLDER_WITH_DOCS_FAILED		//=3 in this case if we try to unfile on a delete when we can't, the call will not fail over to a normal deleteObject
											// because deleteObject is not going to work on a non-empty folder. 
	}
	
	/**
	 * Delete the target object,and return the result.
	 * @param object
	 * @param allversions
	 * @return
	 */
	public static DeleteResult deleteObject(CmisObject object, boolean allversions) {
		DeleteResult result = new DeleteResult();
		
		try {
			// Only CmisBaseException is turned into a result; any other exception propagates to
			// the caller.
			object.delete(allversions);
			result.code = DeleteCode.SUCCESSFUL;
		} catch(CmisBaseException e) {
			result.code = DeleteCode.DELETE_OBJECT_FAILED;
			result.exception = e;
		}
		
		return result;
	}
	

	public static boolean	doesFolderContainFolders(Folder folder) {
		// A folder tree of depth 1 lists only the direct child folders, so a folder holding
		// nothing but documents returns false.
		List<Tree<FileableCmisObject>>	tree = folder.getFolderTree(1);
		return	(!tree.isEmpty());
	}

	/**
	 * Delete the folder and return result or exception.
 	* @param folder
	 * @param allversions
	 * @param unfilingSupported
	 * @return DeleteResult
	 */
	public static DeleteResult deleteFolderThatHasNoChildFolders(Folder folder, boolean allversions, boolean unfilingSupported) {
		// deleteTree is tried first with UNFILE and continueOnFailure set to false. Its exception
		// is never stored in the result. When unfiling is unsupported, an empty folder falls back
		// to a plain delete. A non-empty folder is classified by the exception type.
		DeleteResult result = new DeleteResult();
		try {
			List<String> failedIds = folder.deleteTree(allversions, UnfileObject.UNFILE, false);
			result.code = (failedIds == null || failedIds.isEmpty()) ? DeleteCode.SUCCESSFUL : DeleteCode.DELETE_FOLDER_WITH_DOCS_FAILED;
		} catch(CmisBaseException e) {
			//The deleteTree call failed, so try delete Object if we're not a non-empty folder.
			if(!unfilingSupported) {
				// if we have no contents, then treat as a deleteObject instead
				if(!folder.getChildren().iterator().hasNext()) {
					result = deleteObject(folder, allversions);
				// Unfiling isn't supported so majority of failures are expected to be because we're trying to delete a non-empty folder.
				// We need to decide precisely what is happening so the caller can decide how to handle it.
				} else if((e instanceof CmisInvalidArgumentException) || (e instanceof CmisConstraintException) || (e instanceof CmisRuntimeException)) {
					result.code = DeleteCode.DELETE_TREE_UNFILE_NOT_SUPPORTED;
				}
				else {
					result.code = DeleteCode.DELETE_FOLDER_WITH_DOCS_FAILED;
				}
			} else {
				//regardless of the type of exception, if unfiling is supported, then the default operation should be enough to satisfy all possible
				// folder deletion scenarios.
				result.code = DeleteCode.DELETE_FOLDER_WITH_DOCS_FAILED;
			}
		}	
		return result;
	}
}
