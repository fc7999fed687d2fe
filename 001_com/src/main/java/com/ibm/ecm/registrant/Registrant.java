/*
 * Relays messages between in-process clients and a registry over ZeroMQ on one background thread.
 * start creates a context and runs a MessageHandler on its own thread. The handler binds an inproc
 * ROUTER for clients, connects a DEALER to the registry and a SUB socket to the registry port plus
 * one, then polls them in a loop. It forwards client frames to the registry and replies back, and
 * sends heartbeats on a timer. When the registry stays silent past the failover timeout it
 * rebinds, toggling to the backup address if one is set. shutdown and changeSenderId only set
 * flags that the loop reads.
 */
package com.ibm.ecm.registrant;

import com.ibm.ecm.serviceability.NonServiceLogger;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQ.Poller;
import org.zeromq.ZMQ.Socket;
import org.zeromq.ZMsg;

/**
 * Singleton class that sets up the registry listener (dealer) for a CIWeb instance.
 */
public class Registrant {

	private static Registrant instance = null;
	private ZContext mqContext;
	private MessageHandler handler;
	private Thread handlerThread;
	
	/**
	 * Must run before shutdown, changeSenderId or getLastRegistryHeartbeat, which all dereference
	 * the handler created here.
	 */
	void start(Parameters parameters, String senderId) {
		final String methodName = "start";
		NonServiceLogger.logEntry(Registrant.class, methodName);
		this.mqContext = new ZContext();
		this.handler = new MessageHandler(parameters, mqContext, senderId);
		this.handlerThread = new Thread(handler);
		this.handlerThread.start();
		NonServiceLogger.logExit(Registrant.class, methodName);
	}
	
	void shutdown() {
		final String methodName = "shutdown";
		NonServiceLogger.logEntry(Registrant.class, methodName);
		try {
			// close only sets a flag, so the loop notices it after at most one poll interval; join
			// then waits for the handler to close its sockets before the context is closed below.
			handler.close();
			handlerThread.join();
		} catch (InterruptedException e) {
			NonServiceLogger.logError(Registrant.class, methodName, "Problem shutting down registrant listener", e);
		}
		mqContext.close();
		NonServiceLogger.logExit(Registrant.class, methodName);
	}
	
	void changeSenderId(String senderId) {
		final String methodName = "changeSenderId";
		NonServiceLogger.logEntry(Registrant.class, methodName);
		handler.changeSenderId(senderId);
		NonServiceLogger.logExit(Registrant.class, methodName);
	}
	
	protected long getLastRegistryHeartbeat() {
		return handler.lastRegistryHeartbeat;
	}
	
	public ZContext getContext() {
		return mqContext;
	}

	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls share one object.
	 */
	public static synchronized Registrant getInstance() {
		if (instance == null) {
			instance = new Registrant();
		}
		return instance;
	}
	
	private static class MessageHandler implements Runnable {
		
		/**
		 * Once failoverTries exceeds this, a timeout no longer switches registries until a client
		 * message resets the count.
		 */
		private static final int FAILOVER_MAX_NUM_RETRIES = 10;
		
		private Parameters parameters;
		private ZContext mqContext;
		private Socket routerMQ;
		private Socket dealerMQ;
		private Socket subscriberMQ;
		private Poller poller;
		private volatile String senderId;
		/**
		 * 0 selects the primary registry address, 1 the backup.
		 */
		private int registryIdx;
		/**
		 * Time of the last traffic from the registry; bind resets it, so a fresh connection gets a
		 * full timeout.
		 */
		private long lastRegistryHeartbeat;
		private volatile boolean closed;
		private volatile boolean reconnect;
		private int failoverTries = 0;
		
		private MessageHandler(Parameters parameters, ZContext ctx, String senderId) {
			this.parameters = parameters;
			this.mqContext = ctx;
			this.senderId = senderId;	
			this.registryIdx = 0;
			this.lastRegistryHeartbeat = System.currentTimeMillis();
		}
		
		public void run() {
			
			final String methodName = "run";
			NonServiceLogger.logEntry(MessageHandler.class, methodName);
			
			bind();
			
			Message msg;
			long heartbeatTime = System.currentTimeMillis() + parameters.icnRegistrantHeartbeatInterval();
			
			while (!closed && !Thread.currentThread().isInterrupted()) {
				// Checked on every iteration, so failover can start up to one poll interval after
				// the timeout expires.
				if (System.currentTimeMillis() - lastRegistryHeartbeat > parameters.icnRegistryFailoverTimeout()) {
					switchRegistry();
				}
				if (reconnect) {
					bind();
				}
				// -1 signals a poll error, such as a terminated context, and ends the loop; the
				// poll timeout also bounds how quickly the closed flag is seen.
				if (poller.poll(parameters.icnRegistrantPollInterval()) == -1) {
					NonServiceLogger.logInfo(MessageHandler.class, methodName, "Handler did not poll; exiting");
					break;
				}
				// Indices follow registration order in bind: 0 router, 1 dealer, 2 subscriber; the
				// else-if chain serves one socket per iteration.
				if (poller.pollin(0)) {
					// forward from client to registry
					msg = new Message(ZMsg.recvMsg(routerMQ));
					NonServiceLogger.logDebug(MessageHandler.class, methodName, "Dealer received new message from Client: " + msg);
					try {
						msg.send(dealerMQ);
					} finally {
						msg.destroy();
					}
					// With the limit at 10, the 11th timeout only resets the heartbeat time; the
					// next client message zeroes the count, so the following timeout switches
					// again.
					if (failoverTries > FAILOVER_MAX_NUM_RETRIES) {
						// retry limit was exceeded; start counting again
						failoverTries = 0;
					}				
				} else if (poller.pollin(1)) {
					// forward from registry to client
					msg = new Message(ZMsg.recvMsg(dealerMQ));
					NonServiceLogger.logDebug(MessageHandler.class, methodName, "Dealer received new message from registry: " + msg);
					// Any reply from the registry counts as proof that it is alive.
					lastRegistryHeartbeat = System.currentTimeMillis();
					try {
						msg.send(routerMQ);
					} finally {
						msg.destroy();
					}	
				} else if (poller.pollin(2)) {
					// subscription coming from registry
					Topic t = new Topic(ZMsg.recvMsg(subscriberMQ));
					if (t.type() == com.ibm.ecm.registrant.Message.Type.BEAT) {
						long elapsedTime = System.currentTimeMillis() - lastRegistryHeartbeat;
						NonServiceLogger.logDebug(MessageHandler.class, methodName, "Subscriber received new heartbeat from registry after " + elapsedTime + "ms");
					} else {
						NonServiceLogger.logWarning(MessageHandler.class, methodName, "Subscriber received an unknown event");
					}
					// Every subscriber event, of any type, triggers the expired-session cleanup
					// and counts as a heartbeat.
					LocalRegistry.getInstance().deregisterExpiredSessions();
					lastRegistryHeartbeat = System.currentTimeMillis();
					failoverTries = 0;
					t.destroy();
				}
				
				// Heartbeats are checked after polling, so one may be sent up to a poll interval
				// late.
				if (System.currentTimeMillis() >= heartbeatTime) {
					msg = new com.ibm.ecm.registrant.Message(null, null, com.ibm.ecm.registrant.Message.Type.BEAT, null, null, null);
					NonServiceLogger.logDebug(MessageHandler.class, methodName, "Dealer sending heartbeat to registry: " + msg);
					try {
						msg.send(dealerMQ);
					} finally {
						msg.destroy();
					}
					heartbeatTime = System.currentTimeMillis() + parameters.icnRegistrantHeartbeatInterval();
				}
				
			}
			closeResources();
			NonServiceLogger.logExit(MessageHandler.class, methodName);
		}
		
		public void close() {
			this.closed = true;
		}
		
		private void bind() {
			final String methodName = "bind";
			NonServiceLogger.logEntry(MessageHandler.class, methodName);
			// Cleared first so that a sender id change made during this bind still causes another
			// rebind.
			this.reconnect = false;
			if (mqContext == null) {
				mqContext = new ZContext();
			}
			if (routerMQ == null) {
				routerMQ = mqContext.createSocket(SocketType.ROUTER);
				routerMQ.setRouterMandatory(true);
				routerMQ.bind("inproc://client");
				NonServiceLogger.logInfo(MessageHandler.class, methodName, "Router bound to " + "inproc://client");
			}
			if (poller != null) {
				poller.close();
			}
			if (dealerMQ != null) {
				dealerMQ.close();
			}
			if (subscriberMQ != null) {
				subscriberMQ.close();
			}
			String ip = registryIdx == 0 ? parameters.icnRegistryIP() : parameters.icnRegistryBackupIP();
			String addr = ip + ":" + parameters.icnRegistryPort();
			dealerMQ = mqContext.createSocket(SocketType.DEALER);
			// The identity is set before connect because ZeroMQ applies it only to later
			// connections.
			if (senderId != null) {
				dealerMQ.setIdentity( senderId.getBytes(ZMQ.CHARSET) );
			}
			dealerMQ.connect("tcp://" + addr);
			NonServiceLogger.logInfo(MessageHandler.class, methodName, "Dealer connected to " + addr);
			// Events come from the next port, e.g. registry port 5555 gives subscriber port 5556.
			addr = ip + ":" + (parameters.icnRegistryPort() + 1);
			subscriberMQ = mqContext.createSocket(SocketType.SUB);
			subscriberMQ.connect("tcp://" + addr);
			subscriberMQ.subscribe(ZMQ.SUBSCRIPTION_ALL);
			NonServiceLogger.logInfo(MessageHandler.class, methodName, "Subscriber connected to " + addr);
			poller = mqContext.createPoller(3);
			poller.register(routerMQ, Poller.POLLIN);
			poller.register(dealerMQ, Poller.POLLIN);
			poller.register(subscriberMQ, Poller.POLLIN);
			this.lastRegistryHeartbeat = System.currentTimeMillis();
			NonServiceLogger.logExit(MessageHandler.class, methodName);

		}
		
		/**
		 * Counts a failed attempt. Past the limit with a backup set, it only restarts the timer.
		 * Otherwise it toggles to the backup if one exists, rebinds, and re-registers.
		 */
		private void switchRegistry() {
			
			final String methodName = "switchRegistry";
			NonServiceLogger.logEntry(MessageHandler.class, methodName);
			long elapsedTime = System.currentTimeMillis() - lastRegistryHeartbeat;
			failoverTries++;
			NonServiceLogger.logInfo(Registrant.class, methodName, "Lost connection with registry, heartbeat not received after " + elapsedTime + "ms / " + failoverTries + " tries out of " + FAILOVER_MAX_NUM_RETRIES);
			// With a backup set and the limit 10, tries 1 to 10 toggle the address and the 11th
			// does not.
			if (parameters.icnRegistryBackupIP() != null && failoverTries > FAILOVER_MAX_NUM_RETRIES) {
				lastRegistryHeartbeat = System.currentTimeMillis();
				NonServiceLogger.logInfo(Registrant.class, methodName, "Maximum number of failovers reached. Will try to switch upon the next client request");
			} else {
				if (parameters.icnRegistryBackupIP() == null) {
					NonServiceLogger.logInfo(Registrant.class, methodName, "No ip defined for backup registry, keep main registry running");
				} else {
					registryIdx = (registryIdx + 1) % 2;
				}
				bind();
				// Re-registration runs on its own thread so the polling loop keeps forwarding, and
				// its errors are only logged.
				new Thread(() -> {
					LocalRegistry reg = LocalRegistry.getInstance();
					try {
						reg.registerServer();
						reg.discoverCapabilities(false);
					} catch (Exception e) {
						NonServiceLogger.logError(Registrant.class, methodName, e);
					}
				}).start();
			}
			NonServiceLogger.logExit(MessageHandler.class, methodName);

		}
		
		/**
		 * Ignored when the id is null or before the first bind. The stored id is reused by every
		 * later bind; the handler thread rebinds to apply it.
		 */
		private void changeSenderId(String senderId) {
			final String methodName = "changeSenderId";
			NonServiceLogger.logEntry(MessageHandler.class, methodName);
			if (senderId != null && dealerMQ != null) {				
				this.senderId = senderId;
				this.reconnect = true;
			}
			NonServiceLogger.logExit(MessageHandler.class, methodName);
		}
		
		/**
		 * Runs on the handler thread after the loop; it assumes bind has created all four
		 * resources.
		 */
		private void closeResources() {
			final String methodName = "close";
			NonServiceLogger.logEntry(MessageHandler.class, methodName);
			poller.close();
			poller = null;
			routerMQ.close();
			routerMQ = null;
			dealerMQ.close();
			dealerMQ = null;
			subscriberMQ.close();
			subscriberMQ = null;
			NonServiceLogger.logExit(MessageHandler.class, methodName);
		}

	}

}
