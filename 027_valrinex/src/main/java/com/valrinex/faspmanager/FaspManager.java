package com.valrinex.faspmanager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs transfers with the ascp program. Each transfer is an ascp process launched through
 * commons-exec; ascp connects back to the management port this manager listens on (localhost) and
 * reports its progress there as management messages, which the session of that transfer turns
 * into events for its listeners. Commands (cancel, rate, added sources, stream data) go back over
 * the same connection. Sessions are named by the id returned from {@link #startTransfer}.
 */
public class FaspManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(FaspManager.class);

	/**
	 * Decides whether ascp may go on with a transfer when it asks for authorization.
	 */
	public interface Authorizer {
		boolean authorizationRequest(SessionStats stats);
	}

	private static FaspManager singleton;

	private final ServerSocketChannel server;

	private final int mgmtPort;

	/**
	 * Every session by id; ended sessions stay, so that calls on them report that they ended.
	 */
	private final Map<String, FileTransferSession> sessions = new ConcurrentHashMap<String, FileTransferSession>();

	/**
	 * Launched sessions that have not ended yet, watched for an ascp that exits without reporting.
	 */
	private final Set<FileTransferSession> running = ConcurrentHashMap.newKeySet();

	private volatile boolean destroyed = false;

	private volatile boolean faspDebug = false;

	private boolean authorizationEnabled = false;

	private Authorizer authorizer = null;

	private FaspManager() throws IOException {
		server = ServerSocketChannel.open();
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		mgmtPort = ((InetSocketAddress) server.getLocalAddress()).getPort();
		LOGGER.info("FaspManager listening on management port {}", mgmtPort);
		startThread("FaspManager-accept", new Runnable() {
			@Override
			public void run() {
				acceptConnections();
			}
		});
		startThread("FaspManager-monitor", new Runnable() {
			@Override
			public void run() {
				monitorSessions();
			}
		});
	}

	/**
	 * @return the transfer manager, created on first use (and again after {@link #destroy()})
	 * @throws InitializationException when the management port cannot be opened
	 */
	public static synchronized FaspManager getSingleton() throws InitializationException {
		if (singleton == null) {
			try {
				singleton = new FaspManager();
			} catch (IOException e) {
				throw new InitializationException("Unable to open the management port: " + e.getLocalizedMessage(), e);
			}
		}
		return singleton;
	}

	/**
	 * Stops the manager: cancels the sessions still running and closes the management port.
	 */
	public void destroy() {
		synchronized (FaspManager.class) {
			if (singleton == this) {
				singleton = null;
			}
		}
		destroyed = true;
		for (FileTransferSession session : sessions.values()) {
			if (!session.isFinished()) {
				try {
					session.cancel();
				} catch (ControlException e) {
					LOGGER.warn("{} - unable to cancel session: {}", session.getId(), e.getLocalizedMessage());
				}
			}
		}
		sessions.clear();
		running.clear();
		try {
			server.close();
		} catch (IOException e) {
			LOGGER.warn("Error closing the management port", e);
		}
	}

	/**
	 * Launches ascp with extra debug output from now on.
	 */
	public void setFaspDebug(boolean faspDebug) {
		this.faspDebug = faspDebug;
	}

	boolean isAuthorizationEnabled() {
		return authorizationEnabled;
	}

	Authorizer getAuthorizer() {
		return authorizer;
	}

	/**
	 * Starts a transfer.
	 *
	 * @return the id of the new session
	 */
	public String startTransfer(TransferOrder order) throws ValidationException, LaunchException {
		return startTransfer(order, null);
	}

	/**
	 * Starts a transfer with a listener that hears all of its events from the first one on.
	 *
	 * @return the id of the new session
	 */
	public String startTransfer(TransferOrder order, TransferListener listener) throws ValidationException, LaunchException {
		order.validate();
		FileTransferSession session = new FileTransferSession(order);
		session.setXferId(UUID.randomUUID());
		session.setXferRetry(0);
		if (listener != null) {
			session.addListener(listener);
		}
		sessions.put(session.getId(), session);
		try {
			session.start(mgmtPort, faspDebug);
		} catch (LaunchException e) {
			sessions.remove(session.getId());
			throw e;
		}
		running.add(session);
		LOGGER.info("{} - transfer started", session.getId());
		return session.getId();
	}

	public void addSessionListener(String sessionId, TransferListener listener) throws InvalidOperationException {
		getSession(sessionId).addListener(listener);
	}

	/**
	 * Adds a file to a running persistent session.
	 */
	public void addSource(String sessionId, String source, String destination)
			throws InvalidOperationException, StateException, ControlException {
		getSession(sessionId).addSource(source, destination, 0, 0);
	}

	/**
	 * Streams the data of the input stream to a destination file of a running streaming session.
	 */
	public void addSource(String sessionId, InputStream source, String destination)
			throws InvalidOperationException, StateException, ControlException {
		getSession(sessionId).addSource(source, destination);
	}

	/**
	 * Lets a persistent or streaming session end once it has transferred what it was given.
	 */
	public void lockPersistentSession(String sessionId) throws InvalidOperationException, ControlException {
		getSession(sessionId).stopWhenIdle();
	}

	public void cancelTransfer(String sessionId) throws InvalidOperationException, ControlException {
		getSession(sessionId).cancel();
	}

	/**
	 * Changes the rates of a running session.
	 *
	 * @return false when the session has ended or is not connected yet
	 */
	public boolean setRate(String sessionId, int targetRateKbps, int minimumRateKbps, Policy policy)
			throws InvalidOperationException, ControlException {
		return getSession(sessionId).setRate(targetRateKbps, minimumRateKbps, policy);
	}

	private FileTransferSession getSession(String sessionId) throws InvalidOperationException {
		FileTransferSession session = sessionId == null ? null : sessions.get(sessionId);
		if (session == null) {
			throw new InvalidOperationException("No transfer session with id " + sessionId);
		}
		return session;
	}

	private static void startThread(String name, Runnable runnable) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.start();
	}

	private void acceptConnections() {
		while (!destroyed) {
			try {
				final SocketChannel channel = server.accept();
				startThread("FaspManager-session", new Runnable() {
					@Override
					public void run() {
						readMessages(channel);
					}
				});
			} catch (ClosedChannelException e) {
				return;
			} catch (IOException e) {
				if (!destroyed) {
					LOGGER.error("Error accepting a management connection", e);
				}
			}
		}
	}

	/**
	 * Reads the management messages of one ascp process and hands them to its session. The
	 * session is found by the user string (its id) that ascp was launched with; a connection of
	 * an ascp this manager did not launch gets a session of its own.
	 */
	private void readMessages(SocketChannel channel) {
		FileTransferSession session = null;
		ByteBuffer buffer = ByteBuffer.allocate(16 * 1024);
		byte[] data = new byte[16 * 1024];
		int length = 0;
		try {
			while (true) {
				buffer.clear();
				int n = channel.read(buffer);
				if (n < 0) {
					break;
				}
				for (int i = 0; i < n; i++) {
					byte b = buffer.get(i);
					if (b == '\r') {
						continue;
					}
					if (length == data.length) {
						byte[] bigger = new byte[data.length * 2];
						System.arraycopy(data, 0, bigger, 0, length);
						data = bigger;
					}
					data[length++] = b;
				}
				int start = 0;
				for (int i = 1; i < length; i++) {
					if (data[i] == '\n' && data[i - 1] == '\n') {
						String text = new String(data, start, i - start, StandardCharsets.UTF_8);
						start = i + 1;
						FaspMessage message = FaspMessage.parse(text);
						if (message == null) {
							continue;
						}
						if (session == null) {
							session = findSession(message);
							session.setChannel(channel);
						}
						LOGGER.debug("{} - received {}", session.getId(), message.getType());
						session.processMgmtMessage(message);
					}
				}
				System.arraycopy(data, start, data, 0, length - start);
				length -= start;
			}
		} catch (IOException e) {
			if (session == null || !session.isFinished()) {
				LOGGER.warn("Management connection error: {}", e.getLocalizedMessage());
			}
		} catch (RuntimeException e) {
			LOGGER.error("Error processing a management message", e);
		}
		if (session != null) {
			running.remove(session);
			if (!session.isFinished()) {
				session.handleInternalError("ascp closed the management connection before the end of the session");
				session.invokeListeners(TransferEvent.SESSION_ERROR);
			}
		}
		try {
			channel.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private FileTransferSession findSession(FaspMessage message) {
		FileTransferSession session = sessions.get(message.getUserStr());
		if (session == null) {
			session = new FileTransferSession();
			sessions.put(session.getId(), session);
			LOGGER.info("{} - session started by another party", session.getId());
		}
		return session;
	}

	/**
	 * Ends, with a SESSION_ERROR, the sessions whose ascp exited without ever connecting to the
	 * management port (seen on two checks in a row, so that a connection being read is not
	 * mistaken for none).
	 */
	private void monitorSessions() {
		Set<FileTransferSession> suspects = ConcurrentHashMap.newKeySet();
		while (!destroyed) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			for (FileTransferSession session : running) {
				if (session.isFinished()) {
					running.remove(session);
					suspects.remove(session);
				} else if (session.resultHandler != null && session.ascpExited() && session.getChannel() == null) {
					if (!suspects.add(session)) {
						running.remove(session);
						suspects.remove(session);
						LOGGER.error("{} - ascp exited without connecting to the management port", session.getId());
						if (session.resultHandler.getException() != null) {
							session.startAscpTimeoutCleanup();
						} else {
							session.handleInternalError("ascp exited without connecting to the management port");
							session.invokeListeners(TransferEvent.SESSION_ERROR);
						}
					}
				}
			}
		}
	}
}
