package com.ibm.ecm.util.office;

import com.ibm.ecm.util.cm.CMEditServiceUtil;

/**
 * Office Online helpers for Content Manager repositories. They are the edit service helpers of
 * CMEditServiceUtil, which this class joins: setDatatStore (the connection's datastore, taken
 * under the session lock), createRetriveOptions (retrieve options with attributes, parts, checkout
 * details and the latest version) and getCMTemplates (the templates of a type, which are the edit
 * service templates of that category).
 */
public class CMOfficeOnlineUtil extends CMEditServiceUtil {
}
