package com.ibm.ecm.cmis.nls;

/**
 * Shorthand for the localized CMIS messages: the static getLocalizedString methods of the common
 * NLSStrings, which format the text of a MessageIds.MessageIdEnum id from the bundle
 * com.ibm.ecm.cmis.nls.messages.cmiscommon in the locale of the client.
 */
public class NLSStrings extends com.ibm.ecm.integration.common.nls.NLSStrings
{
}
