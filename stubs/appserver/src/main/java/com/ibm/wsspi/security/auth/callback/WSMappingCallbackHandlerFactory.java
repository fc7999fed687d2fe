// Stand-in for the application server's principal-mapping callback handler factory
// (com.ibm.wsspi.security.auth.callback). This container holds no authentication-data aliases, so
// the handler it makes rejects every callback.
package com.ibm.wsspi.security.auth.callback;

import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class WSMappingCallbackHandlerFactory {

	private static final WSMappingCallbackHandlerFactory INSTANCE = new WSMappingCallbackHandlerFactory();

	protected WSMappingCallbackHandlerFactory() {
	}

	public static WSMappingCallbackHandlerFactory getInstance() {
		return INSTANCE;
	}

	public CallbackHandler getCallbackHandler(Map mappingProperties, Object connectionFactory) {
		return new CallbackHandler() {
			public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
				if (callbacks.length > 0)
					throw new UnsupportedCallbackException(callbacks[0]);
			}
		};
	}
}
