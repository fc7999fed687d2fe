/*
 * Static helpers for the copy task: Box logon by token or by user id, password and auth code,
 * detection of the application server, P8 domain lookup, lookup of a Box subfolder by name, and
 * list chunking. getDomain picks its login path from the SSO flag and the server detection, and in
 * SSO mode it leaves the subject pushed on the current thread's P8 UserContext.
 */
package com.ibm.ecm.icntasks.copy;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxUser;
import com.filenet.api.core.Domain;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.icntasks.p8.P8TaskUtils;
import com.ibm.ecm.icntasks.util.ServerInfo;
import com.ibm.ecm.icntasks.util.TaskUtils;
import com.ibm.ecm.serviceability.NonServiceLogger;
import com.ibm.ecm.task.TaskLogger;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;

public class Utils {

	public static BoxAPIConnection logonWithToken(String token) {
		String methodName = "logonWithToken";
		BoxAPIConnection boxConnection = null;
		try {
			// Returns null only if the constructor throws; if only the user lookup fails, the
			// error is logged and the connection is still returned.
			boxConnection = new BoxAPIConnection(token);
			BoxUser.Info userInfo = BoxUser.getCurrentUser(boxConnection).getInfo();
			System.out.println("user name: " + userInfo.getName());
			TaskLogger.fine("Utils", "logonWithToken", "user name: " + userInfo.getName());
		} catch (Exception e) {
			TaskLogger.severe("Utils", "performTask", "Unknown", e);
		}
		return boxConnection;
	}

	/**
	 * Failures are logged and reported as a null return rather than thrown.
	 */
	public static BoxAPIConnection logonWithAuthCode(String userId, String password, String authCode) {
		String methodName = "logonWithToken";
		BoxAPIConnection boxConnection = null;
		try {
			boxConnection = new BoxAPIConnection(userId, password, authCode);
		} catch (Exception e) {
			NonServiceLogger.logError(Utils.class, methodName, e);
		}

		return boxConnection;
	}

	public static boolean isWAS() {

		// The probe uses the class loader of CopyToFolderTask, so the WebSphere class must be
		// visible to that loader.
		ClassLoader classLoader = CopyToFolderTask.class.getClassLoader();
		boolean isWAS = false;
		try {
			Class aClass = classLoader.loadClass("com.ibm.websphere.security.auth.WSSubject");
			TaskLogger.fine("P8UnfileDocumentsFromTeamSpace", "isWAS", "found WAS cloass: " + aClass.getName());
			isWAS = true;
		} catch (ClassNotFoundException e) {
		}

		return isWAS;
	}

	/**
	 * Any Throwable from the lookup, not just ClassNotFoundException, is treated as not running on
	 * WebLogic.
	 */
	public static boolean isWL() {
		boolean value = false;
		try {
			if (Class.forName("weblogic.security.Security") != null) {
				value = true;
			}
		} catch (Throwable e) {
		}
		return value;
	}

	/**
	 * Without SSO it returns the ServerInfo built from the user id and password. With SSO it
	 * builds a subject from the server's own login, fetches the domain with it, and wraps both.
	 * Every failure is logged and rethrown.
	 */
	public static ServerInfo getDomain(boolean useSSo, String userId, String password, String uri, String ltpaToken) throws Throwable {

		String methodName = "getDomain";

		Domain domain = null;
		Subject subject = null;
		ServerInfo serverInfo = null;
		try {

			TaskLogger.fine("Utils", methodName, "params.useSSO: " + useSSo);
			if (!useSSo) {
				TaskLogger.fine("Utils", methodName, "Connecting domain no SSO for user= " + userId + "...");
				serverInfo = P8TaskUtils.fetchP8Domain(uri, userId, password);

			} else {

				// Any server that is not WebLogic takes the LTPA path, even when WebSphere is not
				// detected.
				if (!isWL()) {
					TaskLogger.fine("Utils", methodName, "Process for WAS ");

					// no LTPA token given: on WAS, take it from the current subject
					if (ltpaToken == null || ltpaToken.length() == 0) {
						if (isWAS()) {
							ltpaToken = TaskUtils.getSubjectLTPAToken();
						}
					}

					TaskLogger.fine("Utils", methodName, "Connecting domain WS SSO for user= " + userId + "...");
					subject = TaskUtils.getSubjectForWAS(ltpaToken);
					domain = P8TaskUtils.fetchP8Domain(uri, subject);

				} else {
					TaskLogger.fine("Utils", methodName, "Connecting domain WL SSO for user= " + userId + "...");
					subject = TaskUtils.getSubjectForWL();
					TaskLogger.fine("Utils", methodName, "subject = " + subject);
					domain = P8TaskUtils.fetchP8Domain(uri, subject);

				}

				serverInfo = new ServerInfo(subject, domain);
				
				// set the security context;
				if (subject != null) {
					// The subject stays pushed on this thread's context after return, so later P8
					// calls on the same thread run as that subject.
					UserContext userCtx = UserContext.get();
					userCtx.pushSubject(subject);
				}

			}

			return serverInfo;

		} catch (Throwable e) {
			TaskLogger.severe("Utils", methodName, "error getting domain !", e);
			throw e;
		}

	}

	/**
	 * Walks the direct children of the folder and returns the first subfolder whose name matches
	 * without regard to case, or null if none matches; files are only logged.
	 */
	public static com.box.sdk.BoxFolder.Info getBoxFolder(BoxFolder folder, BoxAPIConnection boxConnection, String folderName) {
		String methodName = "getBoxFolder";
		BoxFolder.Info targetFolder = null;
		TaskLogger.fine("Utils", methodName, "Fething subfolder for = " + folder.getInfo().getName());
		for (BoxItem.Info itemInfo : folder) {

			if (itemInfo instanceof BoxFolder.Info) {
				BoxFolder.Info folderInfo = (BoxFolder.Info) itemInfo;
				TaskLogger.fine("Utils", methodName, "folderName = " + folderInfo.getName());
				TaskLogger.fine("Utils", methodName, "folderId = " + folderInfo.getID());
				TaskLogger.fine("Utils", methodName, "folderSize = " + folderInfo.getSize());
				TaskLogger.fine("Utils", methodName, folderInfo.toString());
				if (folderInfo.getName().equalsIgnoreCase(folderName)) {
					targetFolder = folderInfo;
					break;
				}

			} else if (itemInfo instanceof BoxFile.Info) {
				BoxFile.Info fileInfo = (BoxFile.Info) itemInfo;
				TaskLogger.fine("Utils", methodName, "Found a document");
				TaskLogger.fine("Utils", methodName, fileInfo.toString());
			}
		}

		return targetFolder;

	}
	
	/**
	 * Splits items into consecutive lists of the given size, with any remainder in a final shorter
	 * list: size 2 over [a,b,c] gives [[a,b],[c]]. An empty input gives an empty result, and a
	 * size of 0 gives one list holding every item.
	 */
	public static <T> List<List<T>> partition(Iterable<T> iterable, int size){
		List<List<T>> result = new ArrayList<List<T>>();
		List<T> segment = new ArrayList<T>(size);
		for(T item : iterable) {
			segment.add(item);
			if(segment.size() == size) {
				result.add(segment);
				segment = new ArrayList<T>(size);
			}
		}
		// Without this step the trailing partial segment would be lost.
		if(segment.size() > 0) result.add(segment);
		return result;
	}
}
