// Stand-in for the application server's credential type (com.ibm.websphere.security.cred): the
// members the project's callers read. This container creates no such credentials.
package com.ibm.websphere.security.cred;

public interface WSCredential {

	String getSecurityName();

	String getRealmName();

	String getRealmSecurityName();

	String getRealmUniqueSecurityName();

	String getUniqueSecurityName();

	String getAccessId();

	String getPrimaryGroupId();

	String getOID();

	long getExpiration();

	byte[] getCredentialToken();

	boolean isBasicAuth();

	boolean isCurrent();

	boolean isDestroyed();

	boolean isForwardable();

	boolean isUnauthenticated();
}
