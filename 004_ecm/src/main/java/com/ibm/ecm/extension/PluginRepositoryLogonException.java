package com.ibm.ecm.extension;

/**
 * Exception describing an unsuccessful logon to a plug-in repository.
 *
 */
@SuppressWarnings("serial")
public class PluginRepositoryLogonException extends Exception {

    /** Failure reason. */
    private int logonFailure;

    /** The connection to the server was unsuccessful. */
    public static final int LOGON_FAILURE_SERVER = 0;

    /** The server is currently unavailable. */
    public static final int LOGON_FAILURE_SERVER_UNAVAILABLE = 1;

    /** The user id or the password are wrong. */
    public static final int LOGON_FAILURE_BAD_USERID_OR_PASSWORD = 2;

    /** The password of the user has expired. */
    public static final int LOGON_FAILURE_PASSWORD_EXPIRED = 3;

    /** The user id is locked. */
    public static final int LOGON_FAILURE_USERID_LOCKED = 4;

    /** The user does not have sufficient privileges to work with a repository. */
    public static final int LOGON_FAILURE_NO_PERMISSIONS = 5;

    /**
     * Constructs a new {@link PluginRepositoryLogonException} with the reason to be shown
     * to the user.
     * 
     * @param logonFailure Failure reason to be shown to the user, one of the
     *        LOGON_FAILURE_* constants
     */
    public PluginRepositoryLogonException(int logonFailure) {
        // Any int is accepted unchecked, and no message or cause is set.
        this.logonFailure = logonFailure;
    }

    /**
     * Constructs a new {@link PluginRepositoryLogonException} with logon failure
     * {@link #LOGON_FAILURE_SERVER}.
     * 
     * @param cause
     *            Cause of the exception.
     */
    public PluginRepositoryLogonException(Throwable cause) {
        // logonFailure keeps its int default of 0, which equals LOGON_FAILURE_SERVER, so
        // cause-only exceptions report a server failure.
        super(cause);
    }

    /**
     * Gets the reason for the failure, one of the LOGON_FAILURE_* constants.
     * 
     * @return failure reason.
     */
    public int getLogonFailure() {
        // Values 0 to 5 correspond to the LOGON_FAILURE_* constants; other values can appear
        // through the int constructor.
        return logonFailure;
    }
}
