/*
 * Holds dotted string keys that identify error messages. As interface fields they are implicitly
 * public, static and final, so every user shares one spelling of each key.
 */
package com.ibm.ecm;

/**
 * Provides access to messsage keys.
 */
public interface MessageConstants
{
	/**
	 * Each trailing NON-NLS marker tells Eclipse's string-externalization check that the literal
	 * is a key, not text to translate.
	 */
	String ERROR_SESSION_EXPIRED = "error.session.expired"; //$NON-NLS-1$
	String ERROR_REPOSITORY_CONNECTION_EXPIRED = "error.repository.connection.expired"; //$NON-NLS-1$
	String ERROR_PASSWORD_EXPIRED = "error.password.expired"; //$NON-NLS-1$
	String ERROR_BAD_USERID_PASSWORD = "error.bad.userid.password"; //$NON-NLS-1$
	String ERROR_SERVER_UNAVAILABLE = "error.server.unavailable"; //$NON-NLS-1$
	String ERROR_PARAMETER_MISSING = "error.parameter.missing"; //$NON-NLS-1$
	String ERROR_USERID_LOCKED = "error.userid.locked"; //$NON-NLS-1$
	String ERROR_DESKTOP_NO_ACCESS = "error.desktop.no.access"; //$NON-NLS-1$
	String ERROR_APPLICATION_NO_ADMIN_ACCESS = "error.application.no.admin.access"; //$NON-NLS-1$
	String ERROR_BAD_WORKING_DIRECTORY = "error.bad.working.directory"; //$NON-NLS-1$
	
	/**
	 * These values spell accessrole as one word, unlike the constant names, so any lookup must
	 * match the literal exactly.
	 */
	String ERROR_ACCESS_ROLE_NO_READ_RIGHT = "error.accessrole.no.read.right"; //$NON-NLS-1$
	String ERROR_ACCESS_ROLE_NO_CREATE_RIGHT = "error.accessrole.no.create.right"; //$NON-NLS-1$
	String ERROR_ACCESS_ROLE_NO_MODIFY_RIGHT = "error.accessrole.no.modify.right"; //$NON-NLS-1$
	String ERROR_ACCESS_ROLE_NO_DELETE_RIGHT = "error.accessrole.no.delete.right"; //$NON-NLS-1$
}
