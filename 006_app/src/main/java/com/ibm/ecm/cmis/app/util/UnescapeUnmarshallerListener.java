/*
 * Passes each object JAXB finishes unmarshalling to CMISUtil.unescapeProperty, once its content
 * has been filled in.
 */
package com.ibm.ecm.cmis.app.util;

import com.ibm.ecm.cmis.util.CMISUtil;

import javax.xml.bind.Unmarshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnescapeUnmarshallerListener extends Unmarshaller.Listener {
	private static Log logger = LogFactory
	.getLog("com.ibm.ecm.cmis.util.UnescapeUnmarshallerListener");  
	
	public void afterUnmarshal(Object target, Object parent) {
		if (logger.isDebugEnabled()) {
			logger.debug("afterUnmarshal () is called");
		}
		
		// This runs after the object's children are set, so the property values are present to
		// unescape.
		CMISUtil.unescapeProperty(target);
			
		super.afterUnmarshal (target, parent);
	}
}
