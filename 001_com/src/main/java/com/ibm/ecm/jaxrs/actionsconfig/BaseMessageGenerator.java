package com.ibm.ecm.jaxrs.actionsconfig;

import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.util.PluginUtil;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

/**
 * The base class for all message generators.
 */
public abstract class BaseMessageGenerator {
  private final HttpServletRequest request;

  /**
   * Constructor.
   *
   * @param request The request that made the listener registration.
   */
  public BaseMessageGenerator(HttpServletRequest request) {
    this.request = request;
  }

  /**
   * Gets the extra parameters for an event handler method. In addition to the message object, event handler methods may
   * take additional parameters, such as the HTTP request or plug-in service callbacks. The returned array has one entry
   * for each parameter after the first. Any unsupported types (only {@link HttpServletRequest} and
   * {@link PluginServiceCallbacks} are supported) are null. The request and callbacks are only provided when the listener
   * registration is synchronous.
   *
   * @param handlerMethod The event handler method.
   * @param synchronous Whether the listener registration is synchronous or not.
   * @return The values for the handler method's parameters after the message parameter.
   */
  public Object[] extraParameters(Method handlerMethod, boolean synchronous) {
    // The plug-in ID is looked up once per call and reused for every parameter. When it is null,
    // any PluginServiceCallbacks parameter is left null.
    String pluginId = PluginUtil.eventHandlerPluginId(handlerMethod.getDeclaringClass());
    // The first parameter is the message object, so it is skipped. A handler that takes only the
    // message gets an empty array.
    return Arrays.stream(handlerMethod.getParameterTypes()).skip(1).map(t -> {
      // Asynchronous registrations get null for every extra parameter, so the array length still
      // equals the parameter count minus one.
      if (!synchronous) {
        return null;
      }
      if (t == HttpServletRequest.class) {
        return request;
      }
      if (t == PluginServiceCallbacks.class) {
        if (pluginId != null) {
          // A new callbacks object is built for each matching parameter.
          return new PluginServiceCallbacks(request, PluginUtil.getPlugin(request, pluginId));
        }
      }
      return null;
    }).toArray(Object[]::new);
  }
}
