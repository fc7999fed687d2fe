/*
 * Switches teamspace security in a FileNet Content Engine object store so that it suits the engine
 * version. main reads the connection arguments and calls fixSecurity. fixSecurity logs in with a
 * JAAS subject, fetches the object store and stops early unless the user holds both of two access
 * bits. On 5.2 or later, it clears InheritParentPermissions on teamspaces. Before 5.2,
 * removeInheritance first changes the /ClbTeamspaces root, year and month folders, and then the
 * same flag is set to true instead. Marker folders under /ClbTeamspaces record finished runs, and
 * the shared stats and updatingNames fields carry counts and names across these calls.
 */
package com.ibm.ecm.teamspace;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.constants.PermissionSource;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.SecurityPrincipalType;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.teamspace.plugin.LoginException;
import com.ibm.ecm.teamspace.plugin.Stats;
import com.ibm.ecm.util.p8.P8Util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

import javax.security.auth.Subject;

public class UpgradeTeamspaces
{
	/**
	 * Holds one label for each teamspace queued in the current batch; dumpFailures prints the
	 * labels and empties the list when a batch fails.
	 */
	Vector<String> updatingNames = new Vector<String>();

	/**
	 * These names are used as child folder names under /ClbTeamspaces; hasBeenUpdated treats an
	 * existing folder of that name as a finished run.
	 */
	public static final String UPDATE_INDICATOR = "ClbUpdateComplete";
	public static final String UPDATE_INHERITANCE_INDICATOR = "ClbUpdateInheritanceComplete";
	/**
	 * Counters filled by upgrade and removeFullInheritance; fixSecurity returns this object to
	 * main.
	 */
	private Stats stats = new Stats();

	/**
	 * Remove full inheritance on the permissions of the given folder
	 * @param objectStore
	 * @param folder
	 */
	private void removeFullInheritance(final ObjectStore objectStore, final String folder)
	{
		try {
			// A fetch that finds no folder, such as a month folder that does not exist yet, is
			// caught below and only printed. The caller moves on to the next folder.
			final Folder teamspaceFolder = Factory.Folder.fetchInstance(objectStore, folder, null);
			System.out.println("Retrieved folder: " + folder);
			// The entries are changed in place on this list, and the same list is then written
			// back to the folder.
			AccessPermissionList apl = teamspaceFolder.get_Permissions();

			if (apl != null && apl.size() > 0)
			{
				final Iterator i = apl.iterator();

				while (i.hasNext())
				{
					final AccessPermission permission = (AccessPermission)i.next();

					// Entries whose grantee type is UNKNOWN are left as they are.
					if (permission.get_GranteeType() != SecurityPrincipalType.UNKNOWN)
					{
						// A depth of -1 passes the entry down to every level below; setting it to
						// 0 keeps the entry on this folder only.
						if (permission.get_InheritableDepth() == -1)
						{
							System.out.println(permission.get_GranteeName() + " has inheritance set to " + permission.get_InheritableDepth());
							permission.set_InheritableDepth(0);	
							stats.setUpdatedParentFolders(true);
						}
					}
				}
			}

			// The permissions are saved even when no entry changed.
			teamspaceFolder.set_Permissions(apl);
			teamspaceFolder.save(RefreshMode.NO_REFRESH, null);
		}
		catch (final Exception e) {
			e.printStackTrace();
			// Only a not-found error is swallowed. Any other failure is rethrown wrapped, which
			// ends removeInheritance before it writes its marker.
			if (!(e instanceof EngineRuntimeException)
				|| ((EngineRuntimeException)e).getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
				throw new RuntimeException(e);
			}
		}

	}
	
	/**
	 * Remove full inheritance on the teamspace parent folders
	 * @param objectStore
	 */
	public void removeInheritance(final ObjectStore objectStore)
	{
		try {
			// Check if this utility has already been ran before...
			// If has been updated, skip this method
			if (hasBeenUpdated(objectStore, UPDATE_INHERITANCE_INDICATOR))
			{
				System.out.println("The update utility has already been ran before.");
				return;
			}
			
			// Calendar.MONTH counts from zero, so one is added and the result padded to two
			// digits: a month index of 2 becomes "03".
			GregorianCalendar currentDate = new GregorianCalendar();
			String year = String.valueOf(currentDate.get(Calendar.YEAR));
			System.out.println("Year is : " + year);
			String month = String.format("%02d", currentDate.get(Calendar.MONTH) + 1);
			System.out.println("Month is : " + month);
			
			
			String yearFolderPath = "/ClbTeamspaces/" + year;
			String monthFolderPath = "/ClbTeamspaces/" + year + "/" + month;
			// The month folder may not exist yet...
			removeFullInheritance(objectStore, "/ClbTeamspaces");
			removeFullInheritance(objectStore, yearFolderPath);
			removeFullInheritance(objectStore, monthFolderPath);
			
			// Copy the parent folders' access control onto the dated folders
			copySecurityFromParentFolder(objectStore, year, month);
			
			
			// Flag the object store so this isn't run again
			addUpdateFlag(objectStore, UPDATE_INHERITANCE_INDICATOR);
			
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * If the current month folder exists, copy the root folder's direct permissions
	 * onto the year folder and the year folder's direct permissions onto the month folder.
	 * @param objectStore
	 * @param year
	 * @param month
	 */
	private Folder copySecurityFromParentFolder(final ObjectStore objectStore, final String year, final String month)
	{
		// The month folder may or may not exist yet...
		Folder parentFolder = null;
		final String monthFolderPath = "/ClbTeamspaces/" + year + "/" + month;
		try {
			System.out.println("Attempting to retrieve parent folder: " + monthFolderPath);
			// The month folder is fetched first as an existence check; if it is not found,
			// parentFolder stays null and nothing is copied.
			parentFolder = Factory.Folder.fetchInstance(objectStore, monthFolderPath, null);
		}
		catch (final EngineRuntimeException e) {
			System.out.println("Parent folder not found: " + monthFolderPath);
			if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
				throw e;
			}
		}
		
		if (parentFolder != null) {
			final String yearFolderPath = "/ClbTeamspaces/" + year;
			Folder yearFolder = null;
			try {
				System.out.println("Attempting to retrieve year folder: " + yearFolderPath);
				yearFolder = Factory.Folder.fetchInstance(objectStore, yearFolderPath, null);
			}
			catch (final EngineRuntimeException e) {
				System.out.println("Year folder not found: " + yearFolderPath);
				if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
					throw e;
				}
			}
			
			if (yearFolder != null)
			{
				// The root folder is fetched only when the year folder exists. Its direct entries
				// are then added to the year folder.
				final Folder rootFolder = Factory.Folder.fetchInstance(objectStore, "/ClbTeamspaces", null);
				
				System.out.println("Copying parent security to year folder: " + year);
				copyFolderAcl(rootFolder, yearFolder);
			}
		
			System.out.println("Fetching month folder: " + month);
			try {
				// The month folder is fetched again after the year folder may have been saved. If
				// this fetch fails, only a message is printed and the earlier instance is kept.
				parentFolder = Factory.Folder.fetchInstance(objectStore, monthFolderPath, null);
			}
			catch (final Exception e)
			{
				System.out.println("Did not find the month folder ");
			}
			
			System.out.println("Copying year security to month folder: " + month);
			copyFolderAcl(yearFolder, parentFolder);
					
			
		}
		
		return parentFolder;
	}
	
	/**
	 * Builds a new list for the child in two steps. First it keeps the child's own entries whose
	 * grantee type is not UNKNOWN. Then it adds a new copy of each parent entry whose source is
	 * direct, copying the mask, access type, grantee and depth. Parent entries that the parent
	 * inherited itself are not copied. The child is saved only if the new list is not empty.
	 */
	public void copyFolderAcl(final Folder parent, final Folder child) {
		System.out.println("Getting permissions...");
		AccessPermissionList parentPermissions = parent.get_Permissions();
		AccessPermissionList childPermissions = child.get_Permissions();
		AccessPermissionList newChildPermissions = Factory.AccessPermission.createList();
		
		// Keep the child's permissions, leaving out "UNKNOWN" grantees
		for (Iterator<?> iterator = childPermissions.iterator(); iterator.hasNext();) 
		{
			AccessPermission permission = (AccessPermission) iterator.next();
			if (permission.get_GranteeType() != SecurityPrincipalType.UNKNOWN) 
				newChildPermissions.add(permission);
		}
		
		for (Iterator<?> iterator = parentPermissions.iterator(); iterator.hasNext();) 
		{
			AccessPermission parentPermission = (AccessPermission) iterator.next();
			
			if (parentPermission.get_GranteeType() == SecurityPrincipalType.UNKNOWN) continue;
			
			PermissionSource permSource = parentPermission.get_PermissionSource();
			// Only entries set directly on the parent are copied; inherited ones are left out.
			if (permSource == PermissionSource.SOURCE_DIRECT) {
				
				System.out.println("Adding permission to child permission list: " + parentPermission.get_GranteeName());
				
				AccessPermission childPermission = Factory.AccessPermission.createInstance();
				childPermission.set_AccessMask(parentPermission.get_AccessMask());
				childPermission.set_AccessType(parentPermission.get_AccessType());
				childPermission.set_GranteeName(parentPermission.get_GranteeName());
				childPermission.set_InheritableDepth(parentPermission.get_InheritableDepth());
				newChildPermissions.add(childPermission);
			}
		}
		
		if (!newChildPermissions.isEmpty()) {
			System.out.println("Saving new child folder with new permissions...");
			
			child.set_Permissions(newChildPermissions);
			// The child is saved with refresh, so the folder object holds the stored permissions
			// afterwards.
			child.save(RefreshMode.REFRESH);
		}
	}
	
	/**
	 * Run the class like so:
	 * java UpgradeTeamspaces <uri> <userid> <password> <object store name> [<JAAS Stanza>]
	 * @param args
	 */
	public static void main(final String[] args)
	{

		final String usageString = "Usage:  Java UpgradeTeamspaces <uri> <userid> <password> <object store name> <JAAS Stanza> \n"
			+ "where: \n" + "uri  = the WSI uri to connect to the FileNet Content Engine \n" + "userid  = FileNet CE Admin ID \n"
			+ "password  = FileNet CE Admin Password \n" + "object store name= The symbolic name of the object store containing the teamspaces \n"
			+ "JAAS optional JAAS stanza name.";

		String uri = null;
		String userName = null;
		String password = null;
		String jaasStanzaName = "FileNetP8WSI";
		String objectStoreName = null;

		// With fewer than four arguments, the usage text is printed and the program exits with
		// status 0. A fifth argument replaces the default JAAS stanza name.
		if (args.length < 4)
		{
			System.out.println(usageString);
			System.exit(0);
		}
		else
		{
			if (args.length > 0)
			{
				uri = args[0];
			}
			if (args.length > 1)
			{
				userName = args[1];
			}
			if (args.length > 2)
			{
				password = args[2];
			}

			if (args.length > 3)
			{
				objectStoreName = args[3];
			}

			if (args.length > 4)
			{
				jaasStanzaName = args[4];
			}
		}

		final UpgradeTeamspaces ut = new UpgradeTeamspaces();
		try {
			// Any exception, including LoginException, is only printed here, and the summary is
			// then skipped.
			final Stats stats = ut.fixSecurity(uri, userName, password, objectStoreName, jaasStanzaName);

			System.out.println("*********  Upgrade is complete ************");
			System.out.println("count = " + stats.getTotalCount());
			System.out.println("batchErrors = " + stats.getBatchFailures());
			System.out.println("totalProcessed = " + stats.getTotalProcessed());
			System.out.println("skipped = " + stats.getSkipped());
			System.out.println("totalBatches = " + stats.getCurrentBatch());
			System.out.println("batchSize = 100");
			System.out.println("********************************************");
			
		}
		catch (final Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Login to the content engine and retrieve all teamspaces.
	 * @param uri
	 * @param userName
	 * @param password
	 * @param objectStoreName
	 * @param StanzaName
	 * @throws Exception
	 * @return
	 */
	public Stats fixSecurity(final String uri, final String userName, final String password, final String objectStoreName, final String StanzaName) throws Exception
	{
		System.out.println("Logging into FileNet CE at URI: " + uri);
		System.out.println("userName: " + userName);
		// The context is captured before the subject is pushed, so that the finally block can pop
		// the same subject.
		final UserContext uc = UserContext.get();

		final Connection ceConnection = Factory.Connection.getConnection(uri);
		Domain domain = null;

		System.out.println("ceConnection: " + ceConnection.toString());

		System.out.println("connectionType: " + ceConnection.getConnectionType());

		Subject subject = null;
		try {
			subject = UserContext.createSubject(ceConnection, userName, password, StanzaName);
		}
		catch (final Exception e1) {
			e1.printStackTrace();
			// The cause is printed here and is not passed on with the thrown LoginException.
			throw new LoginException();
		}
		UserContext.get().pushSubject(subject);
		ObjectStore objectStore = null;
		try {
			// The braces are a plain block that fills the filter. It limits the domain fetch to
			// the object store list and its id and name properties, and a recursion of 2 lets
			// those properties come back for each store in the list.
			final PropertyFilter domainOSIdAndNamesOnlyFilter = new PropertyFilter(); {
				domainOSIdAndNamesOnlyFilter.addIncludeProperty(new FilterElement(null, null, null, "ObjectStores", null));
				domainOSIdAndNamesOnlyFilter.addIncludeProperty(new FilterElement(null, null, null, "Id", null));
				domainOSIdAndNamesOnlyFilter.addIncludeProperty(new FilterElement(null, null, null, "Name", null));
				domainOSIdAndNamesOnlyFilter.addIncludeProperty(new FilterElement(null, null, null, "SymbolicName", null));

				domainOSIdAndNamesOnlyFilter.setMaxRecursion(2);
			}
			System.out.println("Fetching an instance of object store: " + objectStoreName);
			domain = Factory.Domain.fetchInstance(ceConnection, null, domainOSIdAndNamesOnlyFilter);
			 objectStore = Factory.ObjectStore.fetchInstance(domain, objectStoreName, null);	

			final boolean CE5_2 = P8Util.ifCE52OrAbove(objectStore);
			
			final boolean isAdmin = isOSAdmin(objectStore);
            // A user without both rights gets stats marked as non-admin and no changes; the
            // finally block still pops the subject.
            if(isAdmin == false)
            {
                stats.setAdmin(false);
                return stats;
            }
			
			// Both 5.2 branches call upgrade the same way, so on 5.2 the marker changes only the
			// message that is printed.
			if (CE5_2 && hasBeenUpdated(objectStore, UPDATE_INDICATOR))
			{
				System.out.println("The update utility has already been ran before on this 5.2 system");
				upgrade(objectStore, domain, true);

			}
			else if (CE5_2)
			{
				upgrade(objectStore, domain, true);
			}
			else if (!CE5_2)
			{
				// Remove inheritance prior to toggle the teamspace folders
				removeInheritance(objectStore);
				upgrade(objectStore, domain, false);
			}

			
		}
		catch (final Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			uc.popSubject();
			System.out.println("Done!");
		}

		return stats;
	}
	/*
	 * Toggle InheritParentPermissions on all teamspaces to suit the CE version,
	 * saving them in batches of 100.
	 */
	private void upgrade(final ObjectStore objectStore, final Domain domain, final boolean CE5_2)
	{

		final SearchSQL sqlObject = new SearchSQL();
		sqlObject.setSelectList("e.ID, e.ClbTeamspaceName, e.InheritParentPermissions");

		// The false argument leaves subclasses of ClbTeamspace out of the query.
		sqlObject.setFromClauseInitialValue("ClbTeamspace", "e", false);

		System.out.println("Query to retrieve teamspaces=" + sqlObject.toString());			
				
		final SearchScope search = new SearchScope(objectStore);
		// Results come in pages of 200. The continuable flag lets the iterator page through the
		// whole result set.
		final IndependentObjectSet myObjects = search.fetchObjects(sqlObject, 200, null, new Boolean(true));

		final Iterator iter = myObjects.iterator();
		int batchCount = 0;
		// The batch collects pending saves until updateBatch sends them together. A new batch
		// object is created after each execute.
		UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.NO_REFRESH);
		while (iter.hasNext())
		{
			final IndependentlyPersistableObject ipo = (IndependentlyPersistableObject)iter.next();
			//
			// Perform the batch update
			//
			if (batchCount == 99)
			{

				System.out.println("Updating a batch of 100 teamspaces...");
				batchCount = 0;
				try {
					if (ub.hasPendingExecute())
					{
						System.out.println("Updating a batch of 100 teamspaces...");
						ub.updateBatch();
						System.out.println("Done Updating a batch of 100 teamspaces...");
						ub = UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.NO_REFRESH);
					}
					else
					{
						System.out.println("No items to update in this batch");
					}

				}
				catch (final Exception e) {
					// On failure, the queued names are printed and cleared, and a new batch is
					// started. Those teamspaces stay unchanged for this run.
					System.out.println("Batch update failed for batch number " + stats.getCurrentBatch());
					e.printStackTrace();
					stats.updateBatchFailures();
					dumpFailures(updatingNames);
					ub = UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.NO_REFRESH);
				}
				
				// The batch counter advances whether the execute worked or failed.
				stats.updateCurrentBatch();

			}

			final Properties props = ipo.getProperties();

			// Rules: on 5.2, true becomes false; before 5.2, false becomes true. Any other pair is
			// skipped. For example, a pre-5.2 teamspace already set to true only adds to the
			// skipped count.
			final boolean value = props.getBooleanValue("InheritParentPermissions");

			if (value && CE5_2)
			{
				// Toggle the value
				try {
					props.putValue("InheritParentPermissions", false);

					ub.add(ipo, null);
					// The label number is the total count before this object is counted at the end
					// of the loop.
					updatingNames.add("Item number: " + stats.getTotalCount() + " name = "
						+ props.getStringValue("ClbTeamspaceName"));
					batchCount++;
					stats.updateTotalProcessed();
					
				}catch (final Exception e) {
					System.out.println("The following teamspace has an error: Name="
						+ props.getStringValue("ClbTeamspaceName"));
					
				}
			}
			else if (!CE5_2 && !value)
			{
				// Toggle the value
				try {
					props.putValue("InheritParentPermissions", true);

					ub.add(ipo, null);
					updatingNames.add("Item number: " + stats.getTotalCount() + " name = "
						+ props.getStringValue("ClbTeamspaceName"));
					batchCount++;
					stats.updateTotalProcessed();
				}
				catch (final Exception e) {
					System.out.println("The following teamspace has an error: Name="
						+ props.getStringValue("ClbTeamspaceName"));
					
				}

			}
			else
			{
				stats.updateSkipped();
			}
			stats.updateTotalCount();
		}
		try {
			// Sends the remainder that did not reach the threshold inside the loop.
			if (ub.hasPendingExecute())
			{
				System.out.println("Updating teamspaces in batch");
				ub.updateBatch();
				System.out.println("Finished updating teamspaces in batch");
				stats.updateCurrentBatch();
			}
			else
			{
				System.out.println("No items to update in this batch");
			}
		}
		catch (final Exception e) {
			System.out.println("Batch update failed for batch number " + stats.getCurrentBatch());
			e.printStackTrace();
			stats.updateBatchFailures();
			dumpFailures(updatingNames);
		}
		// The marker is written even when a batch failed, so the marker shows only that the loop
		// finished.
		addUpdateFlag(objectStore, UPDATE_INDICATOR);
		
	}
	
	private void dumpFailures(final Vector<String> updatingNames)
	{
		System.out.println("A batch update of teamspaces failed.");
		String name;
		for(Iterator<String> interator = updatingNames.iterator(); interator.hasNext(); )
			{
				name = interator.next();
				System.out.println("Teamspace name: " + name);
			}
		// Clearing here starts the list empty for the next batch.
		updatingNames.clear();
	}
	/**
	 * Add an update flag so that we don't run this utility again
	 * The flag is a folder named after the given update string
	 */
	private void addUpdateFlag(final ObjectStore objectStore, final String updateString)
	{
		// If has been updated, skip this method
		if (!hasBeenUpdated(objectStore, updateString))
		{
			final Folder teamspaceFolder = Factory.Folder.fetchInstance(objectStore, "/ClbTeamspaces", null);
			final Folder folder = Factory.Folder.createInstance(objectStore, "Folder");
			folder.set_FolderName(updateString);
			folder.set_Parent(teamspaceFolder);
			folder.save(RefreshMode.REFRESH, null);
		}
	}

	/**
	 * Check if this utility has been ran previously
	 */
	private boolean hasBeenUpdated(final ObjectStore objectStore, final String updateString)
	{
		// Try to retrieve the folder
		
		// Compose the folder path
		final String folderPath = "/ClbTeamspaces/" + updateString;

		// Fetch the folder
		try {
			final Folder teamspaceFolder = Factory.Folder.fetchInstance(objectStore, folderPath, null);
			// When fetchInstance cannot find a path, it throws rather than returning null, so the
			// catch below handles a missing folder.
			if (teamspaceFolder == null)
			{
				return false;
			}

			return true;
		}
		catch (final Exception e) {
			// Any exception counts as not updated, including errors other than not-found.
			System.out.println("Did not find update flag");

			// Our folder didn't exist
			return false;
		}
	}

    /**
     * Determine whether the user is a OS administrator.
     * @param objectStore The object store object to be tested.
     * @return true if the user is an object store admin else false;
     */
    private boolean isOSAdmin(final ObjectStore objectStore) 
    {
	    int accessAllowed = objectStore.getAccessAllowed();
	    // Owner and change-permissions rights bits
	    boolean bOwner = (accessAllowed & 0x1000000) > 0;
	    boolean bPermissions = (accessAllowed & 0x40000) > 0;
	    // Both bits must be set for the user to count as an administrator; either one alone
	    // returns false.
	    if( bPermissions && bOwner )
	    {
	    	return true;
	    }	    
	    return false;
    }
}
