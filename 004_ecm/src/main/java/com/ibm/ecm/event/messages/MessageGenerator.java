/*
 * Defines how a forwarded event yields a typed message and the extra arguments for a handler
 * method.
 */
package com.ibm.ecm.event.messages;

import java.lang.reflect.Method;

public interface MessageGenerator<T> {

	public T message();

	public Object[] extraParameters(Method handlerMethod, boolean synchronous);
}
