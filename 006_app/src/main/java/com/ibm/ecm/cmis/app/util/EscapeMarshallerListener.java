package com.ibm.ecm.cmis.app.util;

import com.ibm.ecm.cmis.util.CMISUtil;

import javax.xml.bind.Marshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code> EscapeMarshallerListener </code>
 * <p>
 * Description: Escapes the properties of each object before it is marshalled
 * <p>
 *
 */

public class EscapeMarshallerListener extends Marshaller.Listener {
    /**
     * The logger is named by a string, so logging configuration addresses it under
     * com.ibm.ecm.cmis.util.
     */
    private static Log logger = LogFactory.getLog( "com.ibm.ecm.cmis.util.EscapeMarshallerListener" );
 
 
    /**
     * JAXB calls this for each object just before marshalling it, so escaping happens before any
     * of its properties are written.
     */
    @Override
    public void beforeMarshal(Object source) {
        if (logger.isDebugEnabled()){
            logger.debug("beforeMarshal() properties");
        }
        
        CMISUtil.escapeProperty(source);
        super.beforeMarshal(source);
    }

}
