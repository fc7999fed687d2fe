package com.ibm.ecm.cmis.nls;

import com.ibm.ecm.integration.common.nls.MessageId;

/**
 * The message ids of the CMIS server. They are the ids of the common library (MessageId and its
 * MessageIdEnum, whose texts BasicStringProvider reads from the bundle
 * com.ibm.ecm.cmis.nls.messages.cmiscommon); this class makes them available under the name the
 * CMIS code uses, so that MessageIds.MessageIdEnum is the common MessageIdEnum.
 */
public class MessageIds extends MessageId
{
}
