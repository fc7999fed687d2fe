/*
 * Static helpers turn a message key and optional arguments into localized text and pass it to the
 * audit configuration logger held by an AuditHandlerContext. The text is formatted by Message,
 * with its display key, in the locale of the current UserContext. The detail, warn and err
 * families differ only in which logger method receives the text: detail, warn or error. Each
 * overload that takes arguments returns without logging anything when any of its arguments is
 * null. The class keeps no state, so calls need no set-up or order.
 */
package com.ibm.casemgmt.intgimpl.audconfig;

import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.intgimpl.messages.Message;

import org.apache.commons.logging.Log;

/**
 * Internal Class Only. - Class for audit configuration of properties logs
 */
public class AuditConfigLog
{
    /**
     * Message keys for the start and end of a configure-audit run; callers pass these constants as
     * the key argument below, and Message resolves them to text.
     */
    public static final String APPLY_AUDIT_BEGIN =  "A0697I.CONFIGURE_AUDIT_BEGIN"; 
    public static final String APPLY_AUDIT_END =  "A0698I.CONFIGURE_AUDIT_END"; 
    
    public static final String UPDATE_EVENT_TABLE =  "A0699I.UPDATING_EVENT_TABLE"; 

    /**
     * Keys for loading the audit configuration properties and for reading the OOTB property set.
     */
    public static final String LOADING_AUDITCONFIG_PROPS =  "A0700I.LOADING_AUDITCONFIG_PROPS"; 
    public static final String OOTB_PROPERTIES_READ =  "A0701I.OOTB_PROPERTIES_READ"; 
    
    public static final String SET_AUDITING_FOR_AUDIT_ENTRY_PROPS =  "A0702I.SET_AUDITING_FOR_AUDIT_ENTRY_PROPS"; 
    public static final String FIELDS_ADDED_TO_PE_EVENTLOG =  "A0703I.FIELDS_ADDED_TO_PE_EVENTLOG"; 
    
    public static final String EXISTING_AUDITED_PROPS_REMOVED_FROM_BEING_AUDITED =  "A0704I.EXISTING_AUDITED_PROPS_REMOVED_FROM_BEING_AUDITED"; 
    public static final String COMPLETE_SET_AUDIT_FOR_TYPE =  "A0705I.COMPLETE_SET_AUDIT_FOR_TYPE";  
    
    public static final String EXECUTE_AUDIT_BATCH_COMPLETE =  "A0706I.EXECUTE_AUDIT_BATCH_COMPLETE";
    
    /**
     * Key for a failed fetch of the audit manifest document; pass it to err so the entry reaches
     * the error level.
     */
    public static final String FETCH_AUDIT_MANIFEST_DOC_FAILED  =  "A0707E.FETCH_AUDIT_MANIFEST_DOC_FAILED";
 
    public static final String EXECUTE_AUDIT_PE  =  "A0723I.EXECUTE_AUDIT_PE";

    public static final String SET_AUDITAS  =  "A0724I.SET_AUDITAS";
    
    public static final String ADD_FIELD_TO_EVENTLOG  =  "A0725I.ADD_FIELD_TO_EVENTLOG";

    /**
     * Keys that report a run's GUID and version number; with the one-argument overloads, a null
     * value means no entry is written.
     */
    public static final String APPLY_AUDIT_GUID =  "A0735I.CONFIGURE_AUDIT_GUID"; 
    public static final String APPLY_AUDIT_VERSION_NUMBER =  "A0736I.CONFIGURE_AUDIT_VERSION_NUMBER"; 
            
    /**
     * Private so the class cannot be instantiated; all access is through the static methods.
     */
    private AuditConfigLog()
    {
    }
    
    /**
     * Key-only form; with no argument to check, it always formats and logs the message.
     */
    public static void detail(final Log logger, final AuditHandlerContext handlerCtx, 
            final String key)
    {
        Message msg = new Message(key);
        // The locale comes from UserContext.get(), so the language follows the current user
        // context rather than a fixed server setting.
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        handlerCtx.getAuditConfigurationLogger().detail(logger, msgTxt);
    }
    
    /**
     * A null arg1 drops the entry entirely rather than logging the message with an empty
     * placeholder.
     */
    public static void detail(final Log logger, final AuditHandlerContext handlerCtx, 
            final String key, final Object arg1)
    {
        if (arg1 == null)
            return;
        
        Message msg = new Message(key, arg1);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        handlerCtx.getAuditConfigurationLogger().detail(logger, msgTxt);
    }
 
    public static void detail(final Log logger, final AuditHandlerContext handlerCtx, 
            final String key, final Object arg1, final Object arg2)
    {
        // If either argument is null, nothing is logged; for example detail(log, ctx, SET_AUDITAS,
        // "x", null) writes no line at all.
        if (arg1 == null || arg2 == null)
            return;
        
        Message msg = new Message(key, arg1, arg2);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        handlerCtx.getAuditConfigurationLogger().detail(logger, msgTxt);
    }
    
    /**
     * Three-argument form with the same rule: any single null among arg1, arg2 or arg3 suppresses
     * the entry.
     */
    public static void detail(final Log logger, final AuditHandlerContext handlerCtx, 
            final String key, final Object arg1, final Object arg2, final Object arg3)
    {
        if (arg1 == null || arg2 == null || arg3 == null)
            return;
        
        Message msg = new Message(key, arg1, arg2, arg3);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        handlerCtx.getAuditConfigurationLogger().detail(logger, msgTxt);
    }
    
    /**
     * The warn overloads mirror detail but route the formatted text to the audit configuration
     * logger's warn method.
     */
    public static void warn(final Log logger, final AuditHandlerContext handlerCtx, 
            final String key)
    {
        Message msg = new Message(key);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        handlerCtx.getAuditConfigurationLogger().warn(logger, msgTxt);
    }
    
    public static void warn(final Log logger, final AuditHandlerContext handlerCtx, 
            final String key, final Object arg1)
    {
        if (arg1 == null)
            return;
        
        Message msg = new Message(key, arg1);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        handlerCtx.getAuditConfigurationLogger().warn(logger, msgTxt);
    }


    /**
     * Two-argument warn; a null in either position skips the warning.
     */
    public static void warn(final Log logger, final AuditHandlerContext handlerCtx, 
            final String key, final Object arg1, final Object arg2)
    {
        if (arg1 == null || arg2 == null)
            return;
        
        Message msg = new Message(key, arg1, arg2);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        handlerCtx.getAuditConfigurationLogger().warn(logger, msgTxt);
    }
    
    /**
     * The err overloads send the text to the logger's error method; like the others, they skip the
     * entry when an argument is null.
     */
    public static void err(final Log logger, final AuditHandlerContext handlerCtx, 
            final String key)
    {
        Message msg = new Message(key);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        handlerCtx.getAuditConfigurationLogger().error(logger, msgTxt);
    }
    
    public static void err(final Log logger, final AuditHandlerContext handlerCtx, 
            final String key, final Object arg1)
    {
        if (arg1 == null)
            return;
        
        Message msg = new Message(key, arg1);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        handlerCtx.getAuditConfigurationLogger().error(logger, msgTxt);
    }
    
    public static void err(final Log logger, final AuditHandlerContext handlerCtx, 
            final String key, final Object arg1, final Object arg2)
    {
        // A null in either argument means the error entry is not recorded at all.
        if (arg1 == null || arg2 == null)
            return;
        
        Message msg = new Message(key, arg1, arg2);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        handlerCtx.getAuditConfigurationLogger().error(logger, msgTxt);
    }
    
}
