/*
 * Reads the navigator application's repository configuration through a mock request. For each
 * repository whose type is "box" and which has a share admin refresh token, it runs a synced Box
 * call to get a connection. A private call subclass only captures the connection it is given. A
 * non-null capture after executeSyncedCall is logged as success; otherwise a warning is logged. If
 * the config interface, application config or repository list is missing, the run just logs that
 * at fine level and exits.
 */
package com.ibm.icntasks.box;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.icntasks.util.MockHttpServletRequest;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.commonj.work.BaseTask;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxSyncedCall;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;

/**
 * This class performs tasks that refresh tokens for admin users configured for collaboration
 * to allow re-authentication by the Box SDK.
 */
public class ShareAdminRefreshTask extends BaseTask {
	public static final String CLASS_NAME = "ShareAdminRefreshTask";

	/**
	 * Constructor.
	 *
	 * @param task
	 *            Task element from configuration file.
	 * @param taskLogFolder
	 *            This is the folder that will contain the log file for this task.
	 */
	public ShareAdminRefreshTask(Task task, File taskLogFolder) throws IOException {
		super(task, taskLogFolder);
		getLogger().logp(Level.FINE, CLASS_NAME, "Constuctor", "Task created.");
	}

	@Override
	public void performTask() {
		final String mName = "performTask";
		TaskLogger.fine(CLASS_NAME, mName, "Entry");

		// Use a mock request for the navigator application to obtain its configuration.
		MockHttpServletRequest mockRequest = new MockHttpServletRequest();
		mockRequest.addParameter("application", "navigator");
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(mockRequest);
		if (configInterface != null) {
			ApplicationConfig appConfig = configInterface.getApplicationConfig(mockRequest);
			if (appConfig != null) {
				Collection<RepositoryConfig> list = appConfig.getRepositoriesList();
				if (list != null) {
					// found is set for every box-typed repository, including those without a
					// token, so the closing info message appears only when no repository has type
					// "box".
					boolean found = false;
					for (RepositoryConfig repo : list) {
						String type = repo.getType();
						// The match is exact and case-sensitive, and a repository with a null type
						// is skipped.
						if (type != null && type.equals("box")) {
							String repoId = repo.getObjectId();
							boolean adminRefreshTokenIsPresent = repo.hasShareAdminRefreshToken();
							found = true;
							TaskLogger.fine(CLASS_NAME, mName, "Box repository " + repoId + " found.");

							if (adminRefreshTokenIsPresent) {
								BoxRefreshCall call = new BoxRefreshCall(repo);
								call.executeSyncedCall();
								// connection stays null unless syncedCall ran with a non-null
								// argument, so null here means no connection was supplied during
								// the call.
								if (call.connection != null) {
									TaskLogger.fine(CLASS_NAME, mName,
											"Repository share admin token refresh for repository " + repoId
													+ " succeeded.");
								} else {
									TaskLogger.warning(CLASS_NAME, mName,
											"Repository share admin token refresh for repository " + repoId
													+ " could not be completed.");
								}
							} else {
								TaskLogger.fine(CLASS_NAME, mName,
										"Box repository " + repoId + " does not have a share admin specified.");
							}
						}
					}

					if (!found) {
						TaskLogger.info(CLASS_NAME, mName, "There are no Box repositories configured.");
					}
				} else {
					TaskLogger.fine(CLASS_NAME, mName, "RepositoriesList could not be obtained");
				}
			} else {
				TaskLogger.fine(CLASS_NAME, mName, "ApplicationConfig for navigator could not be obtained.");
			}
		} else {
			TaskLogger.fine(CLASS_NAME, mName, "ConfigInterface could not be obtained.");
		}

		TaskLogger.fine(CLASS_NAME, mName, "Exit");
	}

	// Basic class to return a BoxConnection.
	private static class BoxRefreshCall extends BoxSyncedCall {
		/**
		 * Starts as null and is written only by syncedCall; performTask reads this private field
		 * directly from the enclosing class after executeSyncedCall returns.
		 */
		private BoxConnection connection = null;

		public BoxRefreshCall(RepositoryConfig repoConfig) {
			super(repoConfig);
		}

		@Override
		public void syncedCall(BoxConnection conn) {
			// Only stores the connection for the caller to inspect; no Box request is made with it
			// here.
			this.connection = conn;
		}

	}

}
