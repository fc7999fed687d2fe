package com.ibm.ecm.teamspace.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.constants.PermissionSource;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.SecurityPrincipalType;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.Properties;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.security.AccessPermission;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.UpgradeStats;
import com.ibm.ecm.util.p8.P8Connection;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * This is a utility class for changing teamspaces by toggling the inheritParentPermissions flag
 * 
 *
 */
public class UpgradeTeamspaces
{
	public static final String UPDATE_INDICATOR = "ClbUpdateComplete";
	public static final String UPDATE_INHERITANCE_INDICATOR = "ClbUpdateInheritanceComplete";

	/**
	 * Counters live on the instance, so repeated calls on one object add to the same totals.
	 */
	private UpgradeStats stats = new UpgradeStats();

	/**
	 * Removes full inheritance from the a folder.
	 * 
	 * @param request
	 *          HTTPServletRequest
	 * @param conn
	 *          a P8Connection
	 * @param folder
	 *          the folder path
	 */
	@SuppressWarnings("unchecked")
	private void removeFullInheritance(HttpServletRequest request,
			P8Connection conn, String folder)
	{
		String methodName = "removeFullInheritance";
		try
		{

			Folder teamspaceFolder = Factory.Folder.fetchInstance(
					conn.getObjectStore(), folder, null);
			Logger.logInfo(this, methodName, request, "Retrieved folder: " + folder);
			AccessPermissionList apl = teamspaceFolder.get_Permissions();
			if (apl != null && apl.size() > 0)
			{
				Iterator i = apl.iterator();
				// limit permissions with unlimited inheritance (-1) to this folder only
				while (i.hasNext())
				{
					AccessPermission permission = (AccessPermission) i.next();
					// print out the inheritance values
					if (permission.get_GranteeType() != SecurityPrincipalType.UNKNOWN && permission.get_InheritableDepth()
							.intValue() == -1)
					{
						
						System.out.println(permission.get_GranteeName() + " has inheritance set to " + permission.get_InheritableDepth());
						// Only grantees of known type with unlimited depth change. Entries with
						// any other depth, and UNKNOWN grantees, keep their values.
						permission.set_InheritableDepth(0);
					}
				}
			}
			
			teamspaceFolder.set_Permissions(apl);
			
			teamspaceFolder.save(RefreshMode.NO_REFRESH, null);
		}
		catch (Exception e)
		{
			// A missing folder is logged and skipped, so removeInheritance goes on with the
			// remaining folders; any other failure stops it before the flag is written.
			Logger.logError(this, methodName, request, e);
			if (!(e instanceof EngineRuntimeException)
				|| ((EngineRuntimeException) e).getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Utility for removing full inheritance from the teamspaces root folder and
	 * the current year and month folders.
	 * 
	 * @param request
	 *          HttpServletRequest
	 * @param conn
	 *          a P8Connection to a configured Object Store
	 * @return UpgradeStats
	 */
	public UpgradeStats removeInheritance(HttpServletRequest request,
			P8Connection conn)
	{

		String methodName = "removeInheritance";
		try
		{
			ObjectStore objectStore = conn.getObjectStore();

			// check to see that the update utility has permissions
			boolean isAdmin = isOSAdmin(objectStore);
			if (!isAdmin)
			{
				stats.setAdmin(false);
				System.out.println("The user is not a OS admin");
				// Returns before any change, with the admin flag cleared.
				return stats;
			}

			//check to see that the update utility has not been ran before
			if (hasBeenUpdated(objectStore, UPDATE_INHERITANCE_INDICATOR))
			{
				System.out.println("The update utility has already been ran before.");
				// Returns the stats unchanged, so repeat calls make no changes.
				return stats;
			}

			// Uses the server's current date, so only the current year and month folders under
			// /ClbTeamspaces are changed.
			GregorianCalendar currentDate = new GregorianCalendar();
			String year = String.valueOf(currentDate.get(Calendar.YEAR));

			Logger.logDebug(this, methodName, request, "Year is : " + year);

			// Calendar.MONTH is zero based, so one is added. Padding gives a two digit name, so
			// month index 2 becomes "03".
			String month = String.format("%02d", currentDate.get(Calendar.MONTH) + 1);
			System.out.println("Month is : " + month);
			StringBuilder yearFolderPath = new StringBuilder("/ClbTeamspaces");
			yearFolderPath.append("/");
			yearFolderPath.append(year);

			StringBuilder monthFolderPath = new StringBuilder("/ClbTeamspaces");
			monthFolderPath.append("/");
			monthFolderPath.append(year);
			monthFolderPath.append("/");
			monthFolderPath.append(month);

			// remove the full inheritance
			removeFullInheritance(request, conn, "/ClbTeamspaces");
			removeFullInheritance(request, conn, yearFolderPath.toString());
			removeFullInheritance(request, conn, monthFolderPath.toString());

			// Called with the store as fetched again from the connection.
			copySecurityFromParentFolder(request, conn.getObjectStore(), year, month);

			addUpdateFlag(objectStore, UPDATE_INHERITANCE_INDICATOR);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.logError(this, methodName, request, e);
		}
		return stats;
	}

	/**
	 * Copies the root folder's security to the year folder and the year
	 * folder's security to the month folder.
	 * 
	 * @param year
	 *          the year folder name
	 * @param month
	 *          the month folder name
	 * @return Folder the month folder, or null if it was not found.
	 */
	private Folder copySecurityFromParentFolder(HttpServletRequest request,
			ObjectStore objectStore, String year, String month)
	{
		String methodName = "copySecurityFromParentFolder";
		Logger.logEntry(this, methodName, request);

		Folder parentFolder = null;

		StringBuilder monthFolderPath = new StringBuilder("/ClbTeamspaces");
		monthFolderPath.append("/");
		monthFolderPath.append(year);
		monthFolderPath.append("/");
		monthFolderPath.append(month);

		try
		{
			// get the parent folder
			System.out.println("Attempting to retrieve parent folder: "
							+ monthFolderPath.toString());
			parentFolder = Factory.Folder.fetchInstance(objectStore, monthFolderPath
					.toString()/* full pathname */, null);
		}
		catch (EngineRuntimeException e)
		{
			System.out.println("Parent folder not found: "
							+ monthFolderPath.toString());
			// Only a missing folder is tolerated. Any other engine error leaves this method and is
			// caught by the caller.
			if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
			{
				throw e;
			}
		}

		// A null here means the month folder was not found. Nothing is copied and null is
		// returned.
		if (parentFolder != null)
		{
			Folder yearFolder = null;
			StringBuilder yearFolderPath = new StringBuilder("/ClbTeamspaces");
			yearFolderPath.append("/");
			yearFolderPath.append(year);
			try
			{
				// get the year folder
				System.out.println("Attempting to retrieve year folder: "
								+ yearFolderPath.toString());
				yearFolder = Factory.Folder.fetchInstance(objectStore, yearFolderPath
						.toString()/* full pathname */, null);
			}
			catch (EngineRuntimeException e)
			{
				System.out.println("Year folder not found: "
								+ monthFolderPath.toString());
				if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
				{
					throw e;
				}
			}

			if (yearFolder != null)
			{
				Folder rootFolder = Factory.Folder.fetchInstance(objectStore, "/ClbTeamspaces", null);
				// copy the parent folder's permissions (the root folder)
				System.out.println("Copying parent security to year folder: " + year);
				copyFolderAcl(request, rootFolder, yearFolder);
			}
				
			System.out.println("Fetching month folder: " + month);
			try {
				parentFolder = Factory.Folder.fetchInstance(objectStore, monthFolderPath.toString(), null);
			} catch (Exception e) {
				System.out.println("Did not find the month folder ");
			}
			// copy the month folder's permissions (the year folder)
			System.out.println("Copying year security to month folder: " + month);
			copyFolderAcl(request, yearFolder, parentFolder);
		}
		Logger.logExit(this, methodName, request);
		return parentFolder;
	}

	/**
	 * Copy the permissions from the parent folder to the sub folder
	 * 
	 * @param parent
	 *          parent folder whose permissions are copied
	 * @param child
	 *          Child folder, to be assigned a copy of the parent's permissions
	 */
	@SuppressWarnings("unchecked")
	public void copyFolderAcl(HttpServletRequest request, Folder parent,
			Folder child)
	{
		String methodName = "copyFolderAcl";
		Logger.logEntry(this, methodName, request);

		System.out.println("Getting permissions...");
		AccessPermissionList parentAcl = parent.get_Permissions();
		AccessPermissionList childAcl = child.get_Permissions();

		AccessPermissionList acl = Factory.AccessPermission.createList();

		// add all sub aces except "unknown" which is not valid folder ACE entry.
		Iterator it = childAcl.iterator();
		while (it.hasNext())
		{
			AccessPermission ace = (AccessPermission) it.next();
			if ( !( ace.get_GranteeType() == SecurityPrincipalType.UNKNOWN ) )
			{
				acl.add(ace);
			}
		}

		it = parentAcl.iterator();
		while (it.hasNext())
		{
			AccessPermission parentAce = (AccessPermission) it.next();
			if (parentAce.get_GranteeType() == SecurityPrincipalType.UNKNOWN)
			{
				continue;
			}

			// don't copy inherited permissions
			PermissionSource permSource = parentAce.get_PermissionSource();
			// Only entries set directly on the parent are copied. Mask, access type, grantee and
			// inheritable depth go onto a new entry.
			if (permSource == PermissionSource.SOURCE_DIRECT)
			{
				System.out.println("Adding permission to child permission list: " + parentAce.get_GranteeName());
				// A new entry is built rather than adding parentAce itself to the child's list.
				AccessPermission childAce = Factory.AccessPermission.createInstance();
				childAce.set_AccessMask(parentAce.get_AccessMask());
				childAce.set_AccessType(parentAce.get_AccessType());
				childAce.set_GranteeName(parentAce.get_GranteeName());
				childAce.set_InheritableDepth(parentAce.get_InheritableDepth());
				acl.add(childAce);
			}
		}
        
		// Set the assigned ACEs.
		if (!acl.isEmpty())
		{
			System.out.println("Saving new child folder with new permissions...");
            child.set_Permissions(acl);
            child.save(RefreshMode.REFRESH);
		}
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Utility for updating the InheritParentPermissions property of all
	 * teamspaces.
	 */
	public UpgradeStats runUpgrade(HttpServletRequest request,
			P8Connection conn, boolean CE5_2)
	{

		String methodName = "runUpgrade";

		// store the names of the teamspaces being updated in a temporary vector
		Vector<String> updatingNames = new Vector<String>();

		try
		{
			Domain domain = conn.getDomain();
			ObjectStore objectStore = conn.getObjectStore();

			// check to see that the update utility has permissions
			boolean isAdmin = isOSAdmin(objectStore);
			if (!isAdmin)
			{
				stats.setAdmin(false);
				Logger.logInfo(this, methodName, request, "The user is not a OS admin");
				return stats;
			}
			
			//check to see that the update utility has not been ran before
			if (hasBeenUpdated(objectStore, UPDATE_INDICATOR))
			{
				Logger.logInfo(this, methodName, request, "The update utility has already been ran before.");
				return stats;
			}

			SearchSQL sqlObject = new SearchSQL();
			// below is the query that needs to be run. Find all Teamspaces
			sqlObject.setSelectList("e.ID, e.ClbTeamspaceName, e.InheritParentPermissions");
			// The false flag leaves subclasses of ClbTeamspace out of the search.
			sqlObject.setFromClauseInitialValue("ClbTeamspace", "e", false);
			Logger.logInfo(this, methodName, request, "Query to retrieve teamspaces=" + sqlObject.toString());
			SearchScope search = new SearchScope(objectStore);
			IndependentObjectSet myObjects = search.fetchObjects(
					sqlObject, // SearchSQL
					Integer.valueOf(200), // maxRecords
					null, // PropertyFilter
					new Boolean(true)); // continueOnError
			Iterator iter = myObjects.iterator();

			// keep batch count. Only update 100 records at a time
			int batchCount = 0;

			// the updating batch. Try to do 100 updates at a time.
			UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(
					domain, RefreshMode.NO_REFRESH);
			while (iter.hasNext())
			{
				IndependentlyPersistableObject ipo = (IndependentlyPersistableObject) iter
						.next();

				// see if we've done 100
				if (batchCount == 99)
				{
					Logger.logInfo(this, methodName, request, "Updating a batch of 100 teamspaces...");

					// check to see if there was a batch update failure
					batchCount = 0;
					try
					{
						if (ub.hasPendingExecute())
						{
							ub.updateBatch();
							updatingNames.clear();
							Logger.logInfo(this, methodName, request, "Done updating a batch of 100 teamspaces");
							// A fresh batch holds no pending items, so teamspaces already sent are
							// not sent again with the next batch.
							ub = UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.NO_REFRESH);
						}
						else
						{
							Logger.logInfo(this, methodName, request, "No items to update in this batch");
						}

					}
					catch (Exception e)
					{
						Logger.logError(this, methodName, request, "Batch update failed for batch number "
								+ stats.getCurrentBatch());
						Logger.logError(this, methodName, request, e);
						stats.updateBatchFailures();

						// dump out the teamspaces that failed to update
						dumpFailures(request, updatingNames);
						ub = UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.NO_REFRESH);
					}
					stats.updateCurrentBatch();
				}

				Properties props = ipo.getProperties();

				// CE5_2 true switches teamspaces from inheriting to not inheriting, and false does
				// the reverse. A teamspace already in the target state is only counted as skipped.
				// The total count is bumped after the name is recorded, so item numbers in the
				// failure dump start at zero.
				boolean value = props.getBooleanValue("InheritParentPermissions");
				if (value && CE5_2)
				{
					// update InheritParentPermissions to false if it is set to true
					props.putValue("InheritParentPermissions", false);
					ub.add(ipo, null);

					// temporarily store the name
					updatingNames.add("Item number: " + stats.getTotalCount()
									+ " name = "
									+ props.getStringValue("ClbTeamspaceName"));

					batchCount++;

					stats.updateTotalProcessed();
				}
				else if (!CE5_2 && !value)
				{

					// update InheritParentPermissions to true if it is set to false
					props.putValue("InheritParentPermissions", true);
					ub.add(ipo, null);

					// temporarily store the name
					updatingNames.add("Item number: " + stats.getTotalCount()
									+ " name = "
									+ props.getStringValue("ClbTeamspaceName"));

					batchCount++;

					stats.updateTotalProcessed();
				}
				else
				{
					stats.updateSkipped();
				}

				stats.updateTotalCount();

			}

			// see if we've got anything left to do and apply it
			// check to see if there was a batch update failure
			try
			{
				// Sends the remainder that never reached the in-loop threshold. With no matching
				// teamspaces, nothing is pending and no batch runs.
				if (ub.hasPendingExecute())
				{
					Logger.logInfo(this, methodName, request, "Updating teamspaces in batch");
					batchCount = 0;
					ub.updateBatch();
					stats.updateCurrentBatch();

				}
				else
				{
					Logger.logInfo(this, methodName, request, "No items to update in this batch");
				}

			}
			catch (Exception e)
			{
				Logger.logInfo(this, methodName, request, "Batch update failed for batch number "
								+ stats.getCurrentBatch());
				e.printStackTrace();

				Logger.logError(this, methodName, request, e);
				stats.updateBatchFailures();

				// dump out the teamspaces that failed to update
				dumpFailures(request, updatingNames);
			}
			
			// Reached even when a batch failed, because batch failures are caught above. Only an
			// exception outside those catches skips writing the flag, which leaves the upgrade
			// runnable again.
			addUpdateFlag(objectStore, UPDATE_INDICATOR);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			System.out.println("********** Update Teamspaces ***************");
			System.out.println("Batch Failures: " + stats.getBatchFailures());
			System.out.println("Count: " + stats.getTotalCount());
			System.out.println("Skipped: " + stats.getSkipped());
			System.out.println("Updated: " + stats.getTotalProcessed());
			System.out.println("Batch Size: 100");
		}

		Logger.logInfo(this, methodName, request, "Finished updating teamspaces");

		return stats;
	}
	
	/**
	 * The marker is a subfolder of /ClbTeamspaces named after the indicator. Any fetch error, not
	 * just a missing folder, is read as not yet updated.
	 */
	private boolean hasBeenUpdated(ObjectStore objectStore, String updateString)
	{
		String folderPath = "/ClbTeamspaces/" + updateString;
		try
		{
			Folder teamspaceFolder = Factory.Folder.fetchInstance(
					objectStore, folderPath, null);
			
			if (teamspaceFolder == null)
			{
				return false;
			} 
			else 
			{
				return true;
			}
			
		} 
		catch (Exception e)
		{
			System.out.println("Did not find update flag");
			return false;
		}
	}
	
	/**
	 * Rechecks the marker so that a second call does not try to create a folder with the same name
	 * under /ClbTeamspaces.
	 */
	private void addUpdateFlag(ObjectStore objectStore, String updateString)
	{
		if (!hasBeenUpdated(objectStore, updateString))
		{
			Folder teamspaceFolder = Factory.Folder.fetchInstance(
					objectStore, "/ClbTeamspaces", null);

			Folder folder = Factory.Folder.createInstance(objectStore, "Folder");
			folder.set_FolderName(updateString);
			folder.set_Parent(teamspaceFolder);
			folder.save(RefreshMode.REFRESH, null);
		}
	}

	/**
	 * Dump out the teamspaces that failed to update.
	 * 
	 * @param request
	 * @param updatingNames
	 */
	private void dumpFailures(HttpServletRequest request,
			Vector<String> updatingNames)
	{
		Logger.logError(this, "FailedBatchUpdate", request,
				"A batch update of teamspaces failed.");
		Iterator<String> interator = updatingNames.iterator();
		while (interator.hasNext())
		{
			String name = interator.next();
			Logger.logError(this, "FailedBatchUpdate", request, "Teamspace name: "
					+ name);
		}
		// Cleared so the same names are not logged again by a later dump.
		updatingNames.clear();
	}

	/**
	 * Utility used to make sure the current session has permission to change
	 * the owner and the permissions in the given object store.
	 * 
	 * @param objectStore
	 *          the object store to check
	 * @return boolean true if the object store has admin permissions.
	 */
	private boolean isOSAdmin(ObjectStore objectStore)
	{

		boolean canChangeOwner = false;
		boolean canChangePermissions = false;

		int accessAllowed = objectStore.getAccessAllowed();
		// change owner and change permissions object store rights
		canChangeOwner = ((accessAllowed & 0x1000000) > 0);
		canChangePermissions = ((accessAllowed & 0x40000) > 0);

		if (canChangePermissions && canChangeOwner)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
