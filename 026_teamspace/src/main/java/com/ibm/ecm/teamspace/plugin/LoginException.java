/*
 * Checked exception with no members of its own; execute reports it as a repository login error.
 */
package com.ibm.ecm.teamspace.plugin;

public class LoginException extends Exception {

}
