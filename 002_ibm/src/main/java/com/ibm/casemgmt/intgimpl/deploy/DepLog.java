package com.ibm.casemgmt.intgimpl.deploy;

import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.messages.Message;

import org.apache.commons.logging.Log;

/**
 * This class offers a repository of constant strings for deployment messages.
 *
 */
public final class DepLog {

    /**
     * Each value is a key passed to Message by the methods below, which format it together with
     * its display key.
     */
    public static final String DEPLOY_BEGIN = "A0107I.DEPLOY_BEGIN";
    public static final String DEPLOY_END = "A0108I.DEPLOY_END";
    public static final String DEPLOY_CHK_PROP = "A0109I.DEPLOY_CHK_PROP";
    public static final String DEPLOY_PROP = "A0110I.DEPLOY_PROP";
    public static final String DEPLOY_CHK_CHOICELIST = "A0291I.DEPLOY_CHK_CHOICELIST";
    public static final String DEPLOY_CHLICELIST = "A0292I.DEPLOY_CHLICELIST";
    public static final String DEPLOY_CHK_DOC_TYPE = "A0111I.DEPLOY_CHK_DOC_TYPE";
    public static final String DEPLOY_DOC_TYPE = "A0112I.DEPLOY_DOC_TYPE";
    public static final String DEPLOY_CHK_CASE_TYPE = "A0113I.DEPLOY_CHK_CASE_TYPE";
    public static final String DEPLOY_CASE_TYPE = "A0114I.DEPLOY_CASE_TYPE";
    public static final String DEPLOY_CHK_PE_CONFIG = "A0115I.DEPLOY_CHK_PE_CONFIG";
    public static final String DEPLOY_PE_CONFIG = "A0116I.DEPLOY_CE_CONFIG";
    public static final String DEPLOY_CHK_XPDL = "A0117I.DEPLOY_CHK_XPDL";
    public static final String DEPLOY_XPDL = "A0118I.DEPLOY_XPDL";
    public static final String DEPLOY_CHK_PAGES = "A0119I.DEPLOY_CHK_PAGES";
    public static final String DEPLOY_PAGES = "A0120I.DEPLOY_PAGES";
    public static final String DEPLOY_CHK_INIT_DT = "A0121I.DEPLOY_CHK_INIT_DT";
    public static final String DEPLOY_INIT_DT = "A0122I.DEPLOY_INIT_DT";
    public static final String DEPLOY_CHK_CE_PROP_DEF = "A0123I.DEPLOY_CHK_CE_PROP_DEF";
    public static final String DEPLOY_CHK_SINGLE_CE_PROP_DEF = "A0124I.DEPLOY_CHK_SINGLE_CE_PROP_DEF";
    public static final String DEPLOY_TASK_CLASSES = "A0125I.DEPLOY_TASK_CLASSES";
    public static final String DEPLOY_CHK_SDF = "A0126I.DEPLOY_CHK_SDF";
    public static final String DEPLOY_SDF = "A0127I.DEPLOY_SDF";
    public static final String DEPLOY_SUBFOLDER_STRUCT = "A0041I.DEPLOY_SUBFOLDER_STRUCT";

    public static final String DELETE_SUBFOLDER_STRUCT = "A0190I.DELETE_SUBFOLDER_STRUCT";

    public static final String DELETE_SUBSCRIPTION = "A0191I.DELETE_SUBSCRIPTION";
    public static final String DEPLOY_SUBSCRIPTION = "A0192I.DEPLOY_SUBSCRIPTION";
    public static final String FOUND_SUBSCRIPTION = "A0193I.FOUND_SUBSCRIPTION";
    public static final String REUSE_DOCCLASS = "A0194I.REUSE_DOCCLASS";
    public static final String REDEPLOY_DOCCLASS = "A0195I.REDEPLOY_DOCCLASS";
    public static final String DEPLOY_CHOICELIST = "A0196I.DEPLOY_CHOICELIST";
    public static final String REDEPLOY_CHOICELIST = "A0197I.REDEPLOY_CHOICELIST";
    public static final String DEPLOY_TASK_CLASSES_WORKFLOW = "A0204I.DEPLOY_TASK_CLASSES_WORKFLOW";
    public static final String DEPLOY_TASK_CLASS = "A0205I.DEPLOY_TASK_CLASS";
    public static final String DEPLOY_TASK_CLASS_WORKFLOW = "A0206I.DEPLOY_TASK_CLASS_WORKFLOW";
    public static final String VALIDATE_PE_CONFIG = "A0207I.VALIDATE_PE_CONFIG";
    public static final String NO_PE_CONFIG_SPECIFIED = "A0218I.NO_PE_CONFIG_SPECIFIED";
    public static final String NO_XPDL_SPECIFIED = "A0220I.NO_XPDL_SPECIFIED";
    public static final String WARN_REUSE_PROP_FROM_BASE_CLS = "A0230I.WARN_REUSE_PROP_FROM_BASE_CLS";

    public static final String ERROR_DELETE_CASE_STRUCTURE_FOLDER = "A0558E.CASE_STRUCTURE_FOLDER_DELETE_ERROR";
    public static final String DEPLOY_VIEWS = "A0598I.DEPLOY_VIEWS";
    public static final String GENERATE_LOCALIZATION_RESOURCES_FILE = "A0620I.GENERATE_LOCALIZATION_RESOURCES_FILE";

    public static final String DEPLOY_RULES = "A0625I.DEPLOY_RULES";

    /**
     * This class only holds static members and cannot be instantiated.
     */
    private DepLog() {
        // prevent creation of instance of logger
    }

    /**
     * Log a message from a log key.
     *
     * @param logger
     *          instance of the log of the module which is calling this method. Will be used to trace-log the final
     *          message.
     * @param handlerCtx
     *          instance of a DeploymentHandlerContext in which to log the message.
     * @param key
     *          the key of the message
     */
    public static void detail(Log logger, DeploymentHandlerContext handlerCtx, String key) {
        // Text is formatted in the locale of the current UserContext, so that context decides the
        // language of the deployment log.
        Message msg = new Message(key);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        // The message goes to the trace-level Log and to the detail stream of the log files. This
        // level never marks errors or warnings.
        handlerCtx.getDeploymentLogger().detail(logger, msgTxt);
    }

    /**
     * Log a message from a log key with a single parameter.
     *
     * @param logger
     *          instance of the log of the module which is calling this method. Will be used to trace-log the final
     *          message.
     * @param handlerCtx
     *          instance of a DeploymentHandlerContext in which to log the message.
     * @param key
     *          the key of the message
     * @param p1
     *          the parameter with which to format the message text.
     */
    public static void detail(Log logger, DeploymentHandlerContext handlerCtx, String key, Object p1) {
        // With a null parameter the whole message is dropped, not just the parameter.
        if (p1 == null) {
            // Nothing is logged for a null parameter, so that
            // the string "null" never appears in the message.
            return;
        }
        // The parameters fill the message's placeholders in order.
        Message msg = new Message(key, p1);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        handlerCtx.getDeploymentLogger().detail(logger, msgTxt);
    }

    /**
     * Log a message from a log key with two parameters.
     *
     * @param logger
     *          instance of the log of the module which is calling this method. Will be used to trace-log the final
     *          message.
     * @param handlerCtx
     *          instance of a DeploymentHandlerContext in which to log the message.
     * @param key
     *          the key of the message
     * @param p1
     *          the first parameter with which to format the message text.
     * @param p2
     *          the second parameter with which to format the message text.
     */
    public static void detail(Log logger, DeploymentHandlerContext handlerCtx, String key, Object p1, Object p2) {
        // If either parameter is null, the message is dropped.
        if (p1 == null || p2 == null) {
            // Nothing is logged for a null parameter, so that
            // the string "null" never appears in the message.
            return;
        }
        Message msg = new Message(key, p1, p2);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        handlerCtx.getDeploymentLogger().detail(logger, msgTxt);
    }

    /**
     * Log a message from a log key.
     *
     * @param logger
     *          instance of the log of the module which is calling this method. Will be used to trace-log the final
     *          message.
     * @param handlerCtx
     *          instance of a DeploymentHandlerContext in which to log the message.
     * @param key
     *          the key of the message
     */
    public static void warn(Log logger, DeploymentHandlerContext handlerCtx, String key) {
        Message msg = new Message(key);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        // Logging goes through DeploymentLogger.warn, which also sets its warnings flag.
        handlerCtx.getDeploymentLogger().warn(logger, msgTxt);
    }

    /**
     *  Log a message from a log key with a single parameter.
     *
     * @param logger
     *          instance of the log of the module which is calling this method. Will be used to trace-log the final
     *          message.
     * @param handlerCtx
     *          instance of a DeploymentHandlerContext in which to log the message.
     * @param key
     *          the key of the message
     * @param p1
     *          the parameter with which to format the message text.
     */
    public static void warn(Log logger, DeploymentHandlerContext handlerCtx, String key, Object p1) {
        // A null parameter drops the warning entirely, so the warnings flag is not set either.
        if (p1 == null) {
            // Nothing is logged for a null parameter, so that
            // the string "null" never appears in the message.
            return;
        }
        Message msg = new Message(key, p1);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        handlerCtx.getDeploymentLogger().warn(logger, msgTxt);
    }

    /**
     * Log a message from a log key with two parameters.
     *
     * @param logger
     *          instance of the log of the module which is calling this method. Will be used to trace-log the final
     *          message.
     * @param handlerCtx
     *          instance of a DeploymentHandlerContext in which to log the message.
     * @param key
     *          the key of the message
     * @param p1
     *          the first parameter with which to format the message text.
     * @param p2
     *          the second parameter with which to format the message text.
     */
    public static void warn(Log logger, DeploymentHandlerContext handlerCtx, String key, Object p1, Object p2) {
        // If either parameter is null, the warning and its flag are both skipped.
        if (p1 == null || p2 == null) {
            // Nothing is logged for a null parameter, so that
            // the string "null" never appears in the message.
            return;
        }
        Message msg = new Message(key, p1, p2);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        handlerCtx.getDeploymentLogger().warn(logger, msgTxt);
    }

    /**
     * Log a message from a log key.
     *
     * @param logger
     *          instance of the log of the module which is calling this method. Will be used to trace-log the final
     *          message.
     * @param handlerCtx
     *          instance of a DeploymentHandlerContext in which to log the message.
     * @param key
     *          the key of the message
     */
    public static void err(Log logger, DeploymentHandlerContext handlerCtx, String key) {
        Message msg = new Message(key);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        // Logging goes through DeploymentLogger.error, which sets the flag read by
        // areAnyErrorsLogged.
        handlerCtx.getDeploymentLogger().error(logger, msgTxt);
    }

    /**
     * Log a message from a log key with a parameter.
     *
     * @param logger
     *          instance of the log of the module which is calling this method. Will be used to trace-log the final
     *          message.
     * @param handlerCtx
     *          instance of a DeploymentHandlerContext in which to log the message.
     * @param key
     *          the key of the message
     * @param p1
     *          the parameter with which to format the message text.
     */
    public static void err(Log logger, DeploymentHandlerContext handlerCtx, String key, Object p1) {
        // A skipped message leaves areAnyErrorsLogged unchanged. With a null parameter, the error
        // is neither written nor counted.
        if (p1 == null) {
            // Nothing is logged for a null parameter, so that
            // the string "null" never appears in the message.
            return;
        }
        Message msg = new Message(key, p1);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        handlerCtx.getDeploymentLogger().error(logger, msgTxt);
    }

    /**
     * Log a message from a log key with two parameters.
     *
     * @param logger
     *          instance of the log of the module which is calling this method. Will be used to trace-log the final
     *          message.
     * @param handlerCtx
     *          instance of a DeploymentHandlerContext in which to log the message.
     * @param key
     *          the key of the message
     * @param p1
     *          the first parameter with which to format the message text.
     * @param p2
     *          the second parameter with which to format the message text.
     */
    public static void err(Log logger, DeploymentHandlerContext handlerCtx, String key, Object p1, Object p2) {
        // This matches the single-parameter form: if either parameter is null, the error and its
        // flag are skipped.
        if (p1 == null || p2 == null) {
            // Nothing is logged for a null parameter, so that
            // the string "null" never appears in the message.
            return;
        }
        Message msg = new Message(key, p1, p2);
        String msgTxt = msg.getFormattedTextWithDisplayKey(UserContext.get().getLocale());
        handlerCtx.getDeploymentLogger().error(logger, msgTxt);
    }
    

}
