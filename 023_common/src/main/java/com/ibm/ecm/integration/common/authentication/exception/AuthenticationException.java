/*
 * Marker type that lets callers recognize authentication failures with instanceof.
 */
package com.ibm.ecm.integration.common.authentication.exception;

public interface AuthenticationException {

}
