/*
 * Runs a plain HTTP or HTTPS GET from inside the applet and records the request headers it sends
 * and the response headers it receives. getHttp hands the socket work to a JSListener, which runs
 * it on its own worker thread and blocks the caller until it finishes, using two single-byte pipe
 * queues as the handshake. Output goes both to the console and to the shared buffer sb, which
 * getHttp returns. init starts the listener thread; destroy closes its pipes so the thread's loop
 * ends.
 */
package com.ibm.ecm.applets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import netscape.javascript.JSObject;

/**
 * This java applet issues an HTTP GET request and reports the
 * request and response headers.
 */
public class ContentVerifyApplet extends JApplet {
	
	/**
	 * Static switch for trace(); trace lines go only to the console, never into the text that
	 * getHttp returns.
	 */
	public static boolean trace = false;
	
	/**
	 * Collects every println line; getHttp clears it and returns its contents, so it holds one
	 * call's log at a time.
	 */
	StringBuffer sb = new StringBuffer();
	
	private JSListener jsListener = null;
	private Thread jsListenerThread = null;

	/*
	 * Overrides the init() method to print a message
	 * to the Java Console marking the beginning of the plug-in execution
	 * @see java.applet.Applet#init()
	 */
	@Override
	public void init() {
		// Set up the JSListener and its thread
		initJSListener();
		// Goes through the instance println, so this line also sits in sb until the first getHttp
		// call clears it.
		println("ContentVerifyApplet X has started.");
	}
	
	@Override
	public void destroy() {
		// The null check keeps a second destroy from calling terminate on a listener that is
		// already gone.
		if (jsListener != null) {
			terminateJSListener();
		}
	}
	
	public static void setTrace(boolean trace) {
		ContentVerifyApplet.trace = trace;
	}
	
	
	public static void trace(String value) {
		if (trace) {
			System.out.println(value);
		}
	}
	
	
	public String getHttp(String url, final boolean forwardCookies) {
		final String rUrl = url;
		final boolean rForwardCookies = forwardCookies;
		// Cleared before the request so the returned text holds only this call's headers and
		// messages.
		sb.setLength(0);
		try {
			// Blocks until the listener thread has run the Runnable, or until SwingUtilities has
			// run it if the listener never became ready.
			jsListener.invokeAndWait(
					new Runnable() {
						public void run() {
							Socket socket = null;
							try {
								ContentVerifyApplet.this.println("\nGET: " + rUrl + "; forwardCookies == " + rForwardCookies);

								URL oUrl = new URL(rUrl);
								trace("URL Assigned.");

								String protocol = oUrl.getProtocol();
								trace("Protocol: " + protocol);

								String host = oUrl.getHost();
								trace("Host: " + host);

								int port = oUrl.getPort();
								trace("Port: " + port);

								String path = oUrl.getPath();
								trace("Path: " + path);

								String query = oUrl.getQuery();
								trace("Query: " + query);

								if (port < 0) {
									port = protocol.equalsIgnoreCase("https") ? 443 : 80;	
								}
								trace("Port fixed to: " + port);

								path = (path == null || path.length() == 0) ? "/" : path;
								if (query != null) {
									path = path + "?" + query;
								}
								trace("Path and query: " + path);

								trace("Callling InetAddress.getByName()");
								InetAddress ia = InetAddress.getByName(host);/*UnknownHostException*/
								trace("Returned from InetAddress.getByName()");

								println("Opening IP:  " + ia.getHostAddress() + ", port: " + port);
								if (protocol.equalsIgnoreCase("https")) {
									// The TLS socket is opened by host name, while the resolved
									// address ia is only logged here and used for the plain
									// socket.
									SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);/*IOException*/
									SSLParameters sslParams = sslSocket.getSSLParameters();
									// With the "HTTPS" algorithm set, the JSSE handshake checks
									// the server certificate against the host name and fails if
									// they do not match.
									sslParams.setEndpointIdentificationAlgorithm("HTTPS");
									sslSocket.setSSLParameters(sslParams);
									socket = sslSocket;
								} else {
									socket = new Socket(ia, port);/*Socket|IOException|Security*/
								}

								PrintWriter out = new PrintWriter(socket.getOutputStream(), true);/*IOException*/

								BufferedReader in = 
									new BufferedReader(
											new InputStreamReader(socket.getInputStream()));/*IOException*/

								println("REQUEST HEADERS:");

								// request GET
								sendHeader(out, "GET " + path + " HTTP/1.1");		

								// request HOST
								sendHeader(out, "Host: " + host + ":" + port);

								// request COOKIE(s)
								if (rForwardCookies) {
									// Reads the page's document.cookie through getCookie, so this
									// needs a browser page hosting the applet.
									sendHeader(out, "Cookie: " + getCookie());
								}

								// request CONNECTION
								sendHeader(out, "Connection: close");

								// request END
								out.println();
								println("== End of request headers ==");

								boolean loop = true;
								int timeout = 15000;
								int interval = 500;
								int totalTime = 0;
								// Polls every 500 ms for at most 15000 ms, that is 30 waits; if
								// nothing arrives, the "RESPONSE HEADERS:" label is printed with
								// no headers under it.
								while ((!in.ready()) && (totalTime < timeout)) {
									println("Waiting for response...");
									Thread.sleep(interval);/*InterruptedException*/
									totalTime += interval;
								}

								println("RESPONSE HEADERS:");
								if (in.ready()) {
									String line = in.readLine();/*IOException*/

									// Reads only the status line and headers; the first empty line
									// ends the headers, and the body is never read.
									while ((line != null) && (line.length() > 0)) {
										println(line);
										line = in.readLine();/*IOException*/
									} 
									println("== End of response headers ==\n");
								}
							} catch (Throwable t) {
								// Failures are printed to the console only, so the returned text
								// just stops at the last step that succeeded.
								t.printStackTrace();
							} finally {
								if (socket != null) {
									try {
										socket.close();
									} catch (IOException ioe) {
										ioe.printStackTrace();
									}
								}
							}
						}
					});
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Returned even after an exception, holding whatever was logged up to that point.
		return sb.toString();
	}
	
	/**
	 * Echoes each header into the log before writing it; the PrintWriter was built with
	 * auto-flush, so each println is sent at once.
	 */
	private void sendHeader (PrintWriter out, String header) {
		println(header);
		out.println(header);
	}

    private String getCookie() {
		// Reaches the hosting browser window through the Java-to-JavaScript bridge and returns the
		// document's cookie string.
		JSObject window = JSObject.getWindow(ContentVerifyApplet.this);
		JSObject document = (JSObject) window.getMember("document");
		return (String) document.getMember("cookie");
    }
    
    private void println(String value) {
    	sb.append(value).append("\n");
    	System.out.println(value);
    }
    
	private void initJSListener() {
		// The guard keeps a repeated init from starting a second listener thread.
		if (jsListenerThread == null && jsListener == null) {
			String methodName = "initJSListener()";
			trace("Start setting up JSListener");
			jsListener = new JSListener();
			trace("Starting jsListenerThread.");
			jsListenerThread = new Thread(jsListener);
			jsListenerThread.start();
	   	trace("Finished setting up JSListener");
		}
	}
	
	/**
	 * Drops the references after closing the pipes, so a later initJSListener call could build a
	 * fresh listener.
	 */
	private void terminateJSListener() {
		jsListener.terminate();
		jsListener = null;
		jsListenerThread = null;
	}
	
	
	/**
	 * Worker that runs one Runnable per request on its own thread; requests and replies pass as
	 * single bytes through two JSQueue pipes.
	 */
	private static class JSListener implements Runnable {

		/**
		 * Created by the listener thread inside run, so callers use waitForReady to poll until
		 * both queues are visible.
		 */
		private volatile JSQueue requestQueue = null;
		private volatile JSQueue responseQueue = null;
		
		/**
		 * Set by sendRequest before the request byte is sent, and read here once that byte is
		 * received.
		 */
		private Runnable runnable = null;
		
		public void run() {
			String methodName = "JSListener.run";
			trace("Entry: " + methodName);
			
			try {
				requestQueue = new JSQueue();
				responseQueue = new JSQueue();

				trace("Waiting for first request");
				int command = requestQueue.receive();
				// A -1 from receive means the request pipe was closed or failed, which ends the
				// loop and the thread.
				while (command != -1) {
					trace("Received request");
					if (runnable != null) {
						runnable.run();		
						
					}
					trace("Completed request");
					// The 0 reply unblocks the caller waiting in sendRequest.
					responseQueue.send(0);
					trace("Waiting for next request");
					command = requestQueue.receive();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			
			trace("Exit: " + methodName);
		}
		
		/**
		 * Waits at most 10 × 500 ms, about 5 seconds, for run to create both queues.
		 */
		private boolean waitForReady() throws InterruptedException {
			
			int sleepTime = 500;
			int retries = 0;
			
			while (retries < 10 && (requestQueue == null || responseQueue == null)) {
				trace("Listener not ready wait/retry: " + retries);
				Thread.sleep(sleepTime);
				retries++;
			}
			return (requestQueue != null && responseQueue != null);
		}
		
	
		/**
		 * Returns the byte the listener sent back (0), or 0 when the request falls back to Swing
		 * or the send fails.
		 */
		public int invokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException {
			String methodName = "sendRunnableRequest";
			trace("Entry: " + methodName);
			
			int result = 0;
			if (waitForReady()) {
				try {
					result = sendRequest(0, runnable);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				trace("Listener is not ready, falling back to SwingUtilities");
				// The fallback runs the Runnable on the Swing event thread instead of the listener
				// thread.
				SwingUtilities.invokeAndWait(runnable);
			}
			
			trace("Exit: " + methodName);	
			return result;
		}
		
		
		
		/**
		 * Closing the request pipe's writer makes the listener's pending receive return -1.
		 */
		public void terminate() {
			try {
				requestQueue.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			try {
				responseQueue.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		
		/**
		 * Synchronized so only one request is in flight at a time, since runnable and
		 * responseQueue are shared fields.
		 */
		private synchronized int sendRequest(int command, Runnable runnable) throws IOException {
			String methodName = "sendRequest";
			trace("Entry: " + methodName);
			
			this.runnable = runnable;
			// A new reply pipe is made for each request before the request byte goes out, so the
			// listener answers on this pipe.
			responseQueue = new JSQueue();
			requestQueue.send(command);
			trace("Waiting for response from request: " + command);
			int result = responseQueue.receive();
			
			trace("Exit: " + methodName);
			return result;
		}
		
	}

	
	
	
	
	
	/**
	 * One-way channel of single bytes built from a connected piped stream pair.
	 */
	private static class JSQueue {
		
		PipedInputStream is; 
		PipedOutputStream os;
		
		private JSQueue() throws IOException {
			is = new PipedInputStream();
			os = new PipedOutputStream(is);
		}
		
		/**
		 * write stores only the low 8 bits, so message values are 0–255.
		 */
		private void send(int message) {
			try {
				os.write(message);
			} catch (IOException ioe) {
				trace("Write pipe closed, or write did not complete.");
				ioe.printStackTrace();
			}
		}
		
		/**
		 * Returns 0–255 for a message, or -1 at end of stream or on a read error; -1 never matches
		 * a sent byte.
		 */
		private int receive() {
			int result = -1;
			try {
				result = is.read();
			} catch (IOException ioe) {
				result = -1;
				trace("Read pipe closed, or read did not complete");
				ioe.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Only the writer end is closed; the reader sees end of stream after draining any
		 * remaining bytes.
		 */
		private void close() throws IOException {
			os.close();
		}
	}

	
}
