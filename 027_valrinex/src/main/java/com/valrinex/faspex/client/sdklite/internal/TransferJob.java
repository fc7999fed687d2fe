package com.valrinex.faspex.client.sdklite.internal;

import com.valrinex.faspmanager.FaspManager;
import com.valrinex.faspmanager.FileInfo;
import com.valrinex.faspmanager.LocalLocation;
import com.valrinex.faspmanager.Policy;
import com.valrinex.faspmanager.RemoteLocation;
import com.valrinex.faspmanager.Resume;
import com.valrinex.faspmanager.SessionStats;
import com.valrinex.faspmanager.TransferEvent;
import com.valrinex.faspmanager.TransferListener;
import com.valrinex.faspmanager.TransferOrder;
import com.valrinex.faspmanager.XferParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads what a fasp:// link points to (e.g. a package link with its token,
 * fasp://user@host:33001/path?port=22&amp;token=...) into a local folder, reporting the events of
 * the transfer to a FaspManagerListener.
 */
public class TransferJob {

    private final String host;
    private final String user;
    private final String remotePath;
    /**
     * Holds the link's query parameters with decoded values; startTransfer reads only the keys it
     * knows and ignores the rest.
     */
    private final Map<String, String> query = new HashMap<String, String>();
    /**
     * 0 when the link gives no port after the host, in which case no UDP port is set on the
     * transfer.
     */
    private final int udpPort;
    private final String downloadPath;
    private final String privateKeyPath;
    private final FaspManagerListener listener;

    /**
     * errorCode stays -1 until a run finishes, so calling getErrorCode before any run returns -1.
     */
    private boolean finished;
    private int errorCode = -1;

    /**
     * Forwards every event to the listener, then records the end of the session.
     */
    private final TransferListener monitor = new TransferListener() {
        @Override
        public void fileSessionEvent(TransferEvent event, SessionStats stats, FileInfo fileInfo) {
            listener.fileSessionEvent(event, stats, fileInfo);
            // Only these two events end a session; the listener has already seen the event when
            // isTransferFailure is asked.
            if (event == TransferEvent.SESSION_STOP || event == TransferEvent.SESSION_ERROR) {
                int code = 0;
                if (event == TransferEvent.SESSION_ERROR || listener.isTransferFailure()) {
                    // An error event, or a stop that the listener counts as a failure, takes the
                    // session's error code, or -1 when that code is 0, so a failed run never
                    // reports 0.
                    code = stats.getErrorCode() != 0 ? stats.getErrorCode() : -1;
                }
                finish(code);
            }
        }
    };

    /**
     * @param faspUrl        the fasp:// link of what to download
     * @param downloadPath   the local folder to download into
     * @param privateKeyPath the SSH private key for the login, or null
     * @param listener       receives the events of the transfer
     */
    public TransferJob(String faspUrl, String downloadPath, String privateKeyPath, FaspManagerListener listener) throws Exception {
        this.downloadPath = downloadPath;
        this.privateKeyPath = privateKeyPath;
        this.listener = listener;

        if (faspUrl == null || !faspUrl.startsWith("fasp://")) {
            throw new Exception("Not a fasp link: " + faspUrl);
        }
        String rest = faspUrl.substring("fasp://".length());

        int pos = rest.indexOf('?');
        if (pos != -1) {
            // Each pair is split at its first equals sign, so values may contain further ones;
            // pairs with an empty name or no equals sign, such as "=x" or "flag", are dropped.
            for (String pair : rest.substring(pos + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    // A parameter given twice (e.g. an appended token) takes its last value.
                    query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
            // Removing the query first keeps a slash or an at sign inside a parameter value out of
            // the path and user parsing.
            rest = rest.substring(0, pos);
        }

        pos = rest.indexOf('/');
        String authority = pos == -1 ? rest : rest.substring(0, pos);
        // Without a path the remote path is "/"; a given path keeps its leading slash.
        remotePath = pos == -1 ? "/" : decode(rest.substring(pos));

        // lastIndexOf means an unencoded at sign inside the user part stays in the user:
        // "a@b@host" gives user "a@b" and host "host".
        pos = authority.lastIndexOf('@');
        user = pos == -1 ? null : decode(authority.substring(0, pos));
        // With no at sign pos is -1, so the whole authority becomes hostPort and user stays null.
        String hostPort = authority.substring(pos + 1);

        pos = hostPort.lastIndexOf(':');
        // The last colon counts as the port separator only when it comes after any closing
        // bracket. For a bracketed host followed by :33001 the bracket comes first and the port is
        // 33001; for a bracketed host alone the last colon lies inside the brackets and the whole
        // text is the host. A non-numeric port throws out of the constructor.
        if (pos != -1 && hostPort.indexOf(']') < pos) {
            host = hostPort.substring(0, pos);
            udpPort = Integer.parseInt(hostPort.substring(pos + 1));
        } else {
            host = hostPort;
            udpPort = 0;
        }
        // A link whose authority is only a user and an at sign, or only a colon and a port, leaves
        // an empty host and is refused here.
        if (host.length() == 0) {
            throw new Exception("No host in fasp link: " + faspUrl);
        }
    }

    private static String decode(String value) throws UnsupportedEncodingException {
        // URLDecoder turns a plus into a space, so a literal plus is escaped first: a token a+b
        // stays a+b instead of becoming "a b", while percent escapes are still decoded.
        return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
    }

    /**
     * Starts the download; its end is awaited with monitorTransfer.
     */
    public void startTransfer() throws Exception {
        synchronized (this) {
            // Reset before the order starts, so monitorTransfer waits for this run instead of
            // returning on the end of an earlier one.
            finished = false;
            errorCode = -1;
        }

        try {
            XferParams params = new XferParams();
            // Without a port in the link, params.udpPort keeps whatever XferParams starts with.
            if (udpPort > 0) {
                params.udpPort = udpPort;
            }
            if (query.containsKey("port")) {
                // A non-numeric port, targetrate or minrate value throws here and goes through the
                // catch below like any other start failure.
                params.tcpPort = Integer.parseInt(query.get("port"));
            }
            if (query.containsKey("token")) {
                params.token = query.get("token");
            }
            if (query.containsKey("cookie")) {
                params.cookie = query.get("cookie");
            }
            if (query.containsKey("targetrate")) {
                params.targetRateKbps = Integer.parseInt(query.get("targetrate"));
            }
            if (query.containsKey("minrate")) {
                params.minimumRateKbps = Integer.parseInt(query.get("minrate"));
            }
            if (query.containsKey("policy")) {
                params.policy = Policy.fromMgmtValue(query.get("policy"));
            }
            if (query.containsKey("sshfp")) {
                params.checkSshFingerprint = query.get("sshfp");
            }
            params.createPath = true;
            params.resumeCheck = Resume.SPARSE_CHECKSUM;

            RemoteLocation source = new RemoteLocation(host, user, privateKeyPath, null);
            source.addPath(remotePath);
            LocalLocation destination = new LocalLocation();
            destination.addPath(downloadPath);

            // monitor receives this transfer's events, and its stop or error event is what ends
            // monitorTransfer.
            FaspManager.getSingleton().startTransfer(new TransferOrder(source, destination, params), monitor);
        } catch (Exception e) {
            // Marks the run as ended with -1 so that a later or concurrent monitorTransfer does
            // not wait forever, then rethrows the failure.
            finish(-1);
            throw e;
        }
    }

    /**
     * Waits until the download started last has ended.
     */
    public synchronized void monitorTransfer() {
        while (!finished) {
            try {
                // wait releases the lock so finish can run; the 500 ms timeout rechecks the flag
                // even if a notification is missed.
                wait(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns before the transfer has ended, so
                // errorCode may still be -1.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Returns 0 when the last download succeeded, else its error code (-1 when there is none)
     */
    public synchronized int getErrorCode() {
        return errorCode;
    }

    private synchronized void finish(int code) {
        errorCode = code;
        finished = true;
        // Wakes every thread blocked in monitorTransfer; notifyAll needs the lock, which the
        // synchronized method holds.
        notifyAll();
    }
}
