/*
 * Holds P8 class names, property names, a privilege bit, security masks and the codes stored in
 * the sensitive-content flag, for code that builds or reads redaction objects.
 */
package com.ibm.ecm.redaction;

/**
 * Redaction constants used when working with P8.
 */
public class P8RedactionConstants {

    /**
     * This bit is set in the viewer mask below (0x00020801 has 0x800 set) but not in the editor
     * mask (0x00030083 has 0x800 clear).
     */
    public static final int REDACTION_VIEWER_PRIVILEGE = 0x00000800;

    // Security masks for redaction viewers and editors.
    public static final int REDACTION_VIEWER_SECURITY_MASK = 0x00020801;
    public static final int REDACTION_EDITOR_SECURITY_MASK = 0x00030083;

    // Object class names
    public static final String REDACTION_SECURITY_PARENT_CLASS 	= "ClbRedactionSecurityParent";
    public static final String REDACTION_ROLE_CLASS 			= "ClbRedactionRole";
    public static final String REDACTION_SECURITY_ADAPTER_CLASS = "ClbRedactionSecurityAdapter";
    public static final String REDACTION_POLICY_CLASS           = "ClbRedactionPolicy";
    public static final String ROLE_BASED_REDACTION_CLASS       = "ClbRoleBasedRedaction";
    public static final String REDACTION_REASON_SECURITY_ADAPTER_CLASS = "ClbRedactionReasonSecurityAdapter";
    
    /**
     * The policy name is read from a Clb-prefixed property, while the description uses the plain
     * Description property.
     */
    public static final String NAME_PROPERTY                 = "ClbRedactionPolicyName";
	public static final String TYPE_PROPERTY                 = "ClbRedactionType";
	public static final String DESCRIPTION_PROPERTY			 = "Description";
	public static final String REDACTION_REASON_PROPERTY     = "ClbRedactionReason";
	public static final String REDACTION_REASONS_PROPERTY    = "ClbRedactionReasons";
	public static final String SECURITY_ADAPTER_PROPERTY     = "ClbSecurityAdapter";

	public static final String SENSITIVE_CONTENT_PROPERTY    = "ClbSensitiveContent";
	
	// values for sensitive content flag (ClbSensitiveContent)
	public static final int HAS_NO_SENSITIVE_CONTENT 		= 0;
	public static final int HAS_SENSITIVE_CONTENT			= 1;
	public static final int PENDING_SCAN_FOR_SENSITIVE_CONTENT = 2;
	public static final int MAY_HAVE_SENSITIVE_CONTENT		= 3;

}
