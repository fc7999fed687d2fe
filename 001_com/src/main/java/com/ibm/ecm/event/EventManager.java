package com.ibm.ecm.event;

import com.ibm.ecm.event.annotations.Observes;
import com.ibm.ecm.event.annotations.ObservesAsync;
import com.ibm.ecm.event.annotations.Timeout;
import com.ibm.ecm.event.messages.MessageGenerator;
import com.ibm.ecm.serviceability.NonServiceLogger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * An event manager to deliver an event(message) to event handlers.<br>
 * <br>
 * Registration of handlers<br>
 * <br>
 * Before you may register a handler class, it should comply with:<br>
 * <br>
 * - It should have a public no-arg constructor.<br>
 * - It should define at least one public method with a parameter annotated with @Observes or @ObservesAsync.<br>
 * <br>
 * Handler methods in a registered handler class<br>
 * <br>
 * Handler methods annotated with {@link ObservesAsync} are executed on a different thread, not in the same thread as
 * event delivery. Handler methods annotated with {@link Observes} are executed synchronously.<br>
 * <br>
 * You may specify a timeout of an asynchronous handler method. After timeout the method gets cancelled. Refer to {@link Timeout}.<br>
 * <br>
 * Delivering a message(event)<br>
 * <br>
 * You may provide a message object to be delivered to the registered handler methods. The type of message should match the
 * parameter type in the methods.<br>
 * Also, you may provide qualifiers(standard annotations, not {@link Observes} or {@link ObservesAsync})in order
 * to qualify the message, and each of those handler methods is invoked when all the qualifiers annotating the parameter
 * of the method are found among the specified qualifiers.
 */
public class EventManager {
    /**
     * One entry per registered class. Every access that iterates or replaces entries synchronizes
     * on this list, so registration and delivery never overlap.
     */
    private static final List<EventHandler> handlers = Collections.synchronizedList(new ArrayList<>());
    private static ExecutorService threadExecutor = Executors.newCachedThreadPool();
    private static ScheduledExecutorService timeoutScheduler = Executors.newScheduledThreadPool(0);

    /**
     * Registers an event handler
     * @param handlerClass the event handler class
     * @return true if the handler class is registered, false otherwise
     */
    public static boolean registerHandler(Class<?> handlerClass) {
        // Recreates the executors if shutdown() stopped them, so a handler can be registered again
        // after a shutdown.
        startup();
        List<Method> methods = handlerMethods(handlerClass);
        if (methods == null || methods.size() == 0) {
            NonServiceLogger.logInfo(EventManager.class, "registerHandler", "skip registering the invalid event handler class: " + handlerClass.getName());
            return false;
        }
        synchronized(handlers) {
            try {
                // Handlers are matched by class name, not by Class identity. A class with the same
                // name from another class loader replaces the existing entry.
                if(handlers.stream().anyMatch(h -> h.handler.getClass().getName().equals(handlerClass.getName()))) {
                    NonServiceLogger.logInfo(EventManager.class, "registerHandler", "remove the existing event handlers: " + handlerClass.getName());
                    // Re-entering the handlers lock is allowed because the same thread already
                    // holds it. The old entry is removed before the new instance is built. If
                    // construction then fails, the class ends up unregistered and this returns
                    // false.
                    unregisterHandler(handlerClass);
                }
                // The public no-arg constructor is called once per registration. That single
                // instance serves every later delivery.
                handlers.add(new EventHandler(handlerClass.getConstructor().newInstance(), methods));
                NonServiceLogger.logInfo(EventManager.class, "registerHandler", "registered: " + handlerClass.getName());
                return true;
            } catch (Exception e) {
                NonServiceLogger.logError(EventManager.class, "registerHandler", "failed to register: " + handlerClass.getName(), e);
                return false;
            }
        }
    }
    
    private static synchronized void startup() {
        if (threadExecutor == null || threadExecutor.isTerminated() || threadExecutor.isShutdown()) {
            threadExecutor = Executors.newCachedThreadPool();
        }
        if (timeoutScheduler == null || timeoutScheduler.isTerminated() || timeoutScheduler.isShutdown()) {
            timeoutScheduler = Executors.newScheduledThreadPool(0);
        }
    }
    
    // returns handler methods on successful validation test, null otherwise
    private static List<Method> handlerMethods(Class<?> handlerClass) {
        try {
            // The class is rejected only when neither the class nor its no-arg constructor is
            // public. A missing no-arg constructor throws and is rejected below.
            if (!Modifier.isPublic(handlerClass.getModifiers()) && !Modifier.isPublic(handlerClass.getConstructor().getModifiers())) {
                return null; // the class is not proper
            }
        } catch (Exception e) {
            return null; // the class is not proper
        }
        // Only methods declared on the class itself are scanned. Inherited handler methods are not
        // picked up.
        return Arrays.stream(handlerClass.getDeclaredMethods()).filter(EventManager::methodSubscribed).collect(Collectors.toList());
    }
    
    private static boolean methodSubscribed(Method method) {
        if (!Modifier.isPublic(method.getModifiers())) {
            return false; // filter out not public methods
        }
        Class<?>[] types = method.getParameterTypes();
        if (types.length == 0) {
            return false;
        }
        // Only the first parameter is inspected. It carries the message and the qualifier
        // annotations; any further parameters are extras filled by the generator.
        return Arrays.stream(method.getParameterAnnotations()[0]).anyMatch(a -> a.annotationType() == Observes.class || a.annotationType() == ObservesAsync.class);
    }

    /**
     * Unregisters an event handler
     * @param handlerClass the event handler class
     * @return true if handlers are unregistered, false otherwise
     */
    public static boolean unregisterHandler(Class<?> handlerClass) {
        synchronized(handlers) {
            NonServiceLogger.logInfo(EventManager.class, "unregisterHandler", "unregister: " + handlerClass.getName());
            // Matches by class name, the same rule registerHandler uses to find duplicates.
            boolean unregistered = handlers.removeIf(h -> h.handler.getClass().getName().equals(handlerClass.getName()));
            NonServiceLogger.logInfo(EventManager.class, "unregisterHandler", "unregistered: " + unregistered);
            return unregistered;
        }
    }

    /**
     * Unregisters all event handlers
     */
    public static void unregisterHandlers() {
        synchronized(handlers) {
            handlers.clear();
            NonServiceLogger.logInfo(EventManager.class, "unregisterHandlers", "unregistered all handlers");
        }
    }

    /**
     * Make the handlers be ready for a new application instance until next startup.
     */
    public static synchronized void shutdown() {
        unregisterHandlers();
        if (threadExecutor != null) {
            shutdownExecutor(threadExecutor);
        }
        // Set to null so that the next startup() creates a fresh pool.
        threadExecutor = null;
        // shutdownNow drops every pending timeout task. Asynchronous calls already running are no
        // longer cancelled by a timeout.
        if (timeoutScheduler != null) {
            timeoutScheduler.shutdownNow();
        }
        timeoutScheduler = null;
    }
    
    private static void shutdownExecutor(ExecutorService executor) {
        executor.shutdown();
        try {
            // Running handlers get up to 5 seconds to finish before they are interrupted.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
    }
    
    /**
     * Delivers a simple message object to the registered event handlers.
     * Handler methods annotated with @ObservesAsync will be run on an asynchronous thread which is managed by the event manager. 
     * Those asynchronous handler methods will be cancelled after @Timeout value or 5 seconds of default timeout.<br>
     * The type of argument object provided will be checked against handler methods' parameter type and be delivered 
     * to those methods on matching.<br>
     * The qualifiers provided will be checked against the handler methods' parameter annotations and be delivered
     * to those methods whose parameter annotations are all found among the qualifiers.<br>
     * <br>
     * In order to qualify a handler method, the following rules are applied:<br>
     * <br>
     * - If the provided argument object type is not matched, the method won't be invoked(or delivered the argument object).<br>
     * <br>
     * - If the handler method parameter annotations are not all found in the provided qualifiers, the method won't be invoked.<br>
     * <br>
     * - If handler method parameter annotations have value, the provided qualifiers need to hold pairs
     * of the annotations being the same types and values.<br>
     * @param message the message object
     * @param qualifiers event qualifiers
     */
    public static <T> void deliverMessage(T message, Annotation... qualifiers) {
        deliverMessage(
            new MessageGenerator<T>(){
                @Override
                public T message() { return message; }
    
                @Override
                public Object[] extraParameters(Method handlerMethod, boolean synchronous) { return new Object[0]; }
            },
            qualifiers == null ? null : Arrays.stream(qualifiers).collect(Collectors.toSet()));
    }

    /**
     * Delivers a message(event data) object to the registered event handlers.
     * Handler methods annotated with @ObservesAsync will be run on an asynchronous thread which is managed by the event manager. 
     * Those asynchronous handler methods will be cancelled after @Timeout value or 5 seconds of default timeout.<br>
     * The type of the message provided will be checked against handler methods' parameter type and be delivered 
     * to those methods on matching.<br>
     * The qualifiers provided will be checked against the handler methods' parameter annotations and be delivered
     * to those methods whose parameter annotations are all found among the qualifiers.<br>
     * <br>
     * In order to qualify a handler method, the following rules are applied:<br>
     * <br>
     * - If the provided argument type is not matched, the method won't be invoked.<br>
     * <br>
     * - If the handler method parameter annotations are not all found in the provided qualifiers, the method won't be invoked.<br>
     * <br>
     * - If handler method parameter annotations have value, the provided qualifiers need to hold pairs
     * of the annotations being the same types and values.<br>
     * @param messageGenerator the message and extra parameters generator
     * @param qualifiers event qualifiers
     */
    public static <T> void deliverMessage(MessageGenerator<T> messageGenerator, Annotation... qualifiers) {
        deliverMessage(messageGenerator, qualifiers == null ? null : Arrays.stream(qualifiers).collect(Collectors.toSet()));
    }
    
    public static <T> void deliverMessage(MessageGenerator<T> messageGenerator, Set<Annotation> qualifiers) {
        synchronized(handlers) {
            try {
                // Synchronous handlers run while the handlers lock is held. A slow handler delays
                // registration and other deliveries until it returns.
                handlers.forEach(h -> h.invokeHandler(messageGenerator, qualifiers));
            } catch (Exception e) {
                NonServiceLogger.logError(EventManager.class, "handleEvent", "an error occurred while invoking handlers", e);
            }
        }
    }
    
    private static class EventHandler {
        private Object handler;
        private List<HandlerMethod> methods;
        
        private EventHandler(Object handler, List<Method> methods) {
            this.handler = handler;
            // Index 0 is safe because methodSubscribed accepted only methods with at least one
            // parameter. HandlerMethod removes the Observes, ObservesAsync and Timeout entries
            // from each collected set.
            this.methods = methods.stream().map(m -> new HandlerMethod(m, m.getParameterTypes()[0],
                    Arrays.stream(m.getParameterAnnotations()[0]).collect(Collectors.toSet()))).collect(Collectors.toList());
            NonServiceLogger.logInfo(EventManager.class, "EventHandler", "handler methods count: " + methods.size());
        }
        
        private <T> void invokeHandler(MessageGenerator<T> messageGenerator, Set<Annotation> qualifiers) {
            NonServiceLogger.logEntry(this, "handleEvent", "handler: " + handler.getClass().getName() + ", qualifiers: " + qualifiers);
            methods.forEach(m -> m.invoke(handler, messageGenerator, qualifiers));
            NonServiceLogger.logExit(this, "handleEvent");
        }
    }
    
    private static class HandlerMethod {
        private Method method;
        private Class<?> messageType;
        private Set<Annotation> annotations;
        private Set<Annotation> valueAnnotations;
        private boolean synchronous;
        private int timeout = 5;
        
        private HandlerMethod(Method method, Class<?> messageType, Set<Annotation> annotations) {
            this.method = method;
            this.messageType = messageType;
            this.synchronous = !annotations.removeIf(a -> a.annotationType() == ObservesAsync.class);
            this.synchronous = annotations.removeIf(a -> a.annotationType() == Observes.class);
            // @Timeout is read from the message parameter and then removed, so it never has to
            // appear among the event qualifiers.
            Timeout timeout = (Timeout) annotations.stream().filter(a -> a.annotationType() == Timeout.class).findFirst().orElse(null);
            if (timeout != null) {
                this.timeout = timeout.value();
                annotations.removeIf(a -> a.annotationType() == Timeout.class);
            }
            this.annotations = annotations;
            // Annotations with a value() element are also compared by value; the rest are matched
            // by type only.
            this.valueAnnotations = filterValueAnnotations(annotations);
            NonServiceLogger.logInfo(EventManager.class, "HandlerMethod", toString());
        }
        
        private Set<Annotation> filterValueAnnotations(Set<Annotation> annotations) {
            if (annotations == null) {
                return new HashSet<>();
            }
            return annotations.stream().filter(a -> {
                try {
                    return a.getClass().getDeclaredMethod("value") != null;
                } catch (NoSuchMethodException e) {
                    return false;
                }
            }).collect(Collectors.toSet());
        }
        
        private boolean qualifies(Set<Annotation> qualifiers) {
            // A method without qualifier annotations accepts every event, whether or not
            // qualifiers are given. When null reaches the stream below, annotations is empty, so
            // allMatch never touches it.
            if ((qualifiers == null || qualifiers.isEmpty()) && !annotations.isEmpty()) {
                return false; // this case is considered as no candidates
            }
            boolean qualifies = annotations.stream().allMatch(a -> qualifiers.stream().anyMatch(q -> (q.annotationType() == a.annotationType())));
            Set<Annotation> valueQualifiers = filterValueAnnotations(qualifiers);
            if (qualifies && !valueAnnotations.isEmpty()) {
                // Each value annotation needs some qualifier with an equal value(). For example, a
                // parameter annotated with the value "A" accepts a qualifier holding "A" but not
                // one holding "B".
                qualifies = valueAnnotations.stream().allMatch(a -> valueQualifiers.stream().anyMatch(q -> q.annotationType() == a.annotationType() && annotationValueMatch(a, q)));
            }
            return qualifies;
        }
        
        private static boolean annotationValueMatch(Annotation annotation1, Annotation annotation2) {
            try {
                return Objects.equals(annotation1.getClass().getDeclaredMethod("value").invoke(annotation1),
                                      annotation2.getClass().getDeclaredMethod("value").invoke(annotation2));
            } catch (Exception e) {
                return false;
            }
        }
        
        private <T> void invoke(Object handler, MessageGenerator<T> messageGenerator, Set<Annotation> qualifiers) { // qualifiers are from the event
            NonServiceLogger.logEntry(this, "invoke", "method: " + method.getName());
            if (!qualifies(qualifiers)) {
                NonServiceLogger.logDebug(this, "invoke", "method is not qualified");
                return; // not a match
            }
            if (this.synchronous) {
                invokeNow(handler, messageGenerator, true);
            } else {
                // The timeout is counted from submission, one schedule per qualified call.
                // cancel(true) interrupts the worker thread, but work the handler already started
                // is not rolled back.
                Future<?> future = threadExecutor.submit(() -> { invokeNow(handler, messageGenerator, false); });
                timeoutScheduler.schedule(() -> {
                    if (!future.isDone() && !future.isCancelled()) {
                        future.cancel(true); // force to cancel, no way to untie the initiated ops though
                    }
                }, timeout, TimeUnit.SECONDS);
            }
            NonServiceLogger.logExit(this, "invoke");
        }
        
        private <T> void invokeNow(Object handler, MessageGenerator<T> messageGenerator, boolean synchronous) {
            try {
                // message() is called again for every qualified method. For asynchronous methods
                // it is called on the worker thread.
                T message = messageGenerator.message();
                // The type check runs only after the qualifier check, at call time. A null message
                // throws here, and the exception is logged below.
                if (!messageType .isAssignableFrom(message.getClass())) {
                    NonServiceLogger.logDebug(this, "invokeNow", "message type is not qualified: " + message.getClass());
                    return; // not a match
                }
                method.invoke(handler, prepareParameters(message, messageGenerator, synchronous));
                NonServiceLogger.logDebug(this, "invokeNow", "invoked: " + method.getName());
            } catch (Exception e) {
                // Failures are logged, not rethrown, so one failing method does not stop delivery
                // to the others.
                NonServiceLogger.logError(this, "invokeNow", "failed to invoke the method", e);
            }
        }
        
        // values for extra parameters are retrieved from the generator with method signature and context
        private <T> Object[] prepareParameters(T message, MessageGenerator<T> messageGenerator, boolean synchronous) {
            Object[] params = new Object[method.getParameterCount()];
            params[0] = message;
            if (params.length > 1) { // extra parameters are specified
                Object[] extraParams = messageGenerator.extraParameters(method, synchronous);
                for (int i = 1; i < params.length; ++i) {
                    // Missing extras become null. For example, with 3 parameters and extras of
                    // length 1, the parameters are message, extras[0], null.
                    params[i] = extraParams == null || extraParams.length < i ? null : extraParams[i - 1];
                }
            }
            return params;
        }
        
        @Override
        public String toString() {
            return "{" +
                    "method: " + method + 
                    ", messageType: " + messageType + 
                    ", annotations: " + annotations + 
                    ", synchronous: " + synchronous + 
                    ", timeout: " + timeout +
                    "}";
        }
    }
    
}
