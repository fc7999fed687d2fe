package com.valrinex.faspex.client.sdklite.data;

/**
 * Error info
 */
public class ErrorInfo {

    private String code;
    private String userMessage;
    private String internalMessage;

    /**
     * Leaves code and user message null, so toString uses the short form.
     */
    public ErrorInfo (String internalMessage) {
        this.internalMessage = internalMessage;
    }

    public ErrorInfo (String _code, String _userMessage, String _internalMessage) {
        this.code = _code;
        this.userMessage = _userMessage;
        this.internalMessage = _internalMessage;
    }


    /**
     * Returns error code, or null
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns message to user, or null
     */
    public String getUserMessage() {
        return userMessage;
    }


    /**
     * Returns an internal message for a JVM exception, or null
     */
    public String getInternalMessage() {
        return internalMessage;
    }

    @Override
    public String toString() {

        // The code and user-message lines appear only when at least one of them is set.
        if (code == null && userMessage == null) {
            return "Error!\r\n  Internal Message: " + internalMessage;
        } else {
            return "Error!\r\n  Code: " + code + "\r\n  User Message: " + userMessage + "\r\n  Internal Message: " + internalMessage;
        }

    }
}
