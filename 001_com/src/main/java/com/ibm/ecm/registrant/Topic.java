/*
 * Reads a type frame and an optional data frame, then frees the message.
 */
package com.ibm.ecm.registrant;

import org.zeromq.ZMsg;

public class Topic extends Message {
	
	Topic(ZMsg msg) {
		type = msg.pop();
		if (msg.size() > 0) {
			data = msg.pop();
		}
		msg.destroy();
	}

}
