/*
 * Command-line tool that writes a task admin user id and its encrypted password into an existing
 * properties file, marks the task manager enabled, then reloads and prints the file to confirm
 * what was stored. Any failure, including a missing file, is rethrown as RuntimeException.
 */
package com.ibm.ecm.task.utils.security;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Encrypts the Task Manager admin password and updates the given configuration properties file.
 */
public class UpdateAdminInfo {

	static final String KEY_ADMIN_USER_ID   = "taskManager_admin_user";
	static final String KEY_ADMIN_PASSWORD  = "taskManager_admin_password";		
	
	public static void main(String[] args) {

		// With any count other than three arguments it prints usage and exits without touching the
		// file.
		if (args.length != 3)
		{
			String usage = "usage: UpdateUserInfo <config.properties file path> <task admin user id> <task admin password>";
	        System.err.println(usage);
	        return;
		}
		
		String configPropFileName = null;
		String taskAdminUserId = null;
		String taskAdminPassword = null;
		configPropFileName = args[0];
		taskAdminUserId = args[1];
		taskAdminPassword = args[2];
		
		encrypt(configPropFileName, taskAdminUserId, taskAdminPassword);		
	}
	
	public static void encrypt(String configPropertiesPath, String taskAdminUserId, String taskAdminPassword) {
        
		try {
			
			Properties configProp = new Properties();				
			try (FileInputStream fis = new FileInputStream(configPropertiesPath)) {
				configProp.load(fis);
			}

			//store admin info in the configuration properties
			configProp.setProperty(KEY_ADMIN_USER_ID, taskAdminUserId);
			// Only the password is encrypted; the user id is stored as plain text.
			String encryptedPassword = Cryption.encrypt(taskAdminPassword);
			configProp.setProperty(KEY_ADMIN_PASSWORD, encryptedPassword);
			configProp.setProperty("taskManager_enabled", "true");
						
			FileOutputStream fos = new FileOutputStream(configPropertiesPath);
			// store rewrites the whole file, so comment lines from the original are not kept.
			configProp.store(fos, "taskManager configuration parameters");	
			fos.close();
			
			// Reloading from disk shows the saved contents rather than the in-memory copy.
			configProp = new Properties();				
			try (FileInputStream fis = new FileInputStream(configPropertiesPath)) {
				configProp.load(fis);
			}
			
			System.out.println("Properties ==>");
			configProp.list(System.out);
			System.out.println("<==");
			System.out.println("\nUpdated!");
					
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
}
