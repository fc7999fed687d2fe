/*
 * Builds the default value string for a new workflow data field from a numeric field type and an
 * array flag; WorkItemParameter passes the result to createFieldUsingString. Array forms wrap the
 * scalar form in braces, so type 1 gives "0" or "{0}".
 */
package com.ibm.casemgmt.api.tasks.flows;

import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWException;
import filenet.vw.api.VWGuid;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkflowUtils {

    private static final Log log = LogFactory.getLog("com.ibm.casemgmt.api");

    /**
     * Any type not listed in the switch, such as 256, falls through and returns the empty string.
     */
    public static String getDefaultValue(int nFieldType, boolean bIsArray)
    {
        String strNewValue = "";
        switch(nFieldType)
        {
            // Type 4 is the code getParameterType uses for boolean.
            case 4:
                if ( bIsArray )
                    strNewValue = "{false}";
                else
                    strNewValue = "false";
                break;
            // String (2), workflow group (64) and 128 all default to a quoted empty string,
            // written as two quote characters.
            case 2:
            case 64:
            case 128:
                if ( bIsArray )
                    strNewValue = "{\"\"}";
                else
                    strNewValue = "\"\"";
                break;
            case 1:
                if ( bIsArray )
                    strNewValue = "{0}";
                else
                    strNewValue = "0";
                break;
            case 8:
                if ( bIsArray )
                    strNewValue = "{0.0}";
                else
                    strNewValue = "0.0";
                break;
            case 16:
                if ( bIsArray )
                    strNewValue = "{null(time)}";
                else
                    strNewValue = "null(time)";
                break;
            // The attachment default is the string form of a newly built VWAttachment, wrapped in
            // quotes.
            case 32:
                VWAttachment vwAtt = new VWAttachment();
                if ( bIsArray )
                    strNewValue = "{\"" + vwAtt.toString() + "\"}";
                else
                    strNewValue = "\"" + vwAtt.toString() + "\"";
                break;
            // If building the VWGuid fails, the error is logged and the integer default "0" or
            // "{0}" is returned instead, so the caller still gets a value.
            case 512:
                try
                {
                    VWGuid vwGuid = new VWGuid();
                    if ( bIsArray )
                        strNewValue = "{\"" + vwGuid.toString() + "\"}";
                    else
                        strNewValue = "\"" + vwGuid.toString() + "\"";
                }
                catch (VWException e)
                {
                    CaseMgmtLogger.error(log, e.getLocalizedMessage(), e);
                    // fall back to the integer default
                    if ( bIsArray )
                        strNewValue = "{0}";
                    else
                        strNewValue = "0";
                }
                break;
        }
        return strNewValue;
    }
}
