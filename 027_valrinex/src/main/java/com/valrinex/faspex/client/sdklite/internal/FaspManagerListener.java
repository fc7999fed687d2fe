/*
 * Turns transfer-manager callbacks into a running TransferSessionInfo and passes it on. Each
 * fileSessionEvent first records the session id and current file name, then stops early while the
 * session is paused or stopped. Otherwise it updates sizes, byte counts, rates and upload progress
 * according to the event type, and records error details. It also sets the failure and stopped
 * flags, which callers read through isTransferFailure and isSessionStopped. The updated info then
 * goes to the PackageTransferListener, or to the console when none was given, and rates are
 * formatted by rateOf and stringFromRate.
 */
package com.valrinex.faspex.client.sdklite.internal;

import com.valrinex.faspex.client.sdklite.Client;
import com.valrinex.faspex.client.sdklite.PackageTransferListener;
import com.valrinex.faspex.client.sdklite.data.ErrorInfo;
import com.valrinex.faspex.client.sdklite.data.TransferSessionInfo;
import com.valrinex.faspmanager.FileInfo;
import com.valrinex.faspmanager.FileState;
import com.valrinex.faspmanager.SessionState;
import com.valrinex.faspmanager.SessionStats;
import com.valrinex.faspmanager.TransferEvent;
import com.valrinex.faspmanager.TransferListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FaspManagerListener implements TransferListener {

    private TransferSessionInfo sessionInfo = null;
    private PackageTransferListener transferListener = null;
    private boolean transferFailure = false;
    private boolean sessionStopped = false;

    /**
     * The listener given here is shared state: callbacks on it are made while holding its lock, so
     * several instances can share one listener.
     */
    public FaspManagerListener(TransferSessionInfo sessionInfo, PackageTransferListener transferListener) {
        this.sessionInfo = sessionInfo;
        this.transferListener = transferListener;
    }

    /**
     * With no PackageTransferListener, each event is printed through Client.consoleOut instead.
     */
    public FaspManagerListener(TransferSessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public TransferSessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public boolean isSessionStopped() {
        return sessionStopped;
    }

    public boolean isTransferFailure() {
        return transferFailure;
    }

    // updates the session info for each incoming event and forwards the event to the listener, or to the console if there is none
    @Override
    public synchronized void fileSessionEvent(TransferEvent event, SessionStats session, FileInfo currFileInfo) {
        if (sessionInfo == null) {
            return;
        }

        sessionInfo.sessionId = session.getId();

        // update current file name, if there is one
        if (currFileInfo != null)
            sessionInfo.fileName = currFileInfo.getName();

        // The session id and file name are still updated while paused or stopped, but every other
        // field is left alone, the flags are not set and nobody is told of the event, including
        // SESSION_STOP.
        if (sessionInfo.paused || sessionInfo.stopped) {
            return;
        }

        switch (event) {
            case FILE_START:
                // get file size
                if (currFileInfo != null) {
                    // FILE_START with no file info falls back to the session's precalculated
                    // total, so fileSize then holds the size of the whole session.
                    sessionInfo.fileSize = currFileInfo.getSizeBytes() + "";
                } else {
                    sessionInfo.fileSize = session.getPreCalcTotalBytes() + "";
                }
                break;
            case PROGRESS:
                sessionInfo.bytesWritten = session.getTotalWrittenBytes();
                sessionInfo.bytesTotal = session.getPreCalcTotalBytes();
                sessionInfo.bytesTransferred = session.getTotalTransferredBytes();
                sessionInfo.targetRate = session.getTargetRateKbps();
                sessionInfo.minTargetRate = session.getMinRateKbps();
                sessionInfo.microsendsElapsed = session.getElapsedUSec();
                sessionInfo.rate = rateOf(session);

                // Progress is computed only for uploads, as written bytes over the precalculated
                // total. For example, 250 of 1000 bytes gives 0.25 * 100 = 25.
                if (!sessionInfo.download)
                    sessionInfo.progress = (int) (((float) sessionInfo.bytesWritten / (float) sessionInfo.bytesTotal.longValue()) * 100);
                break;
        }

        // This message can be replaced further down: by a failed file's error on most events, or
        // by the event description on SESSION_ERROR.
        if (session.getState() == SessionState.FAILED) {
            sessionInfo.errorDetails = session.getErrorDescription() + " (" + session.getErrorCode() + ")";
        }

        if (event == TransferEvent.RATE_MODIFICATION) {
            // Only positive rates are copied, so a zero or negative report keeps the last known
            // target and minimum rates.
            if (session.getTargetRateKbps() > 0)
                sessionInfo.targetRate = session.getTargetRateKbps();
            if (session.getMinRateKbps() > 0)
                sessionInfo.minTargetRate = session.getMinRateKbps();
        }

        // record a failure of the current file, if there is one
        if (currFileInfo != null) {
            // A file failure is only recorded on events other than stop, rate change and session
            // error, and it is what sets transferFailure outside SESSION_ERROR.
            if (event != TransferEvent.SESSION_STOP && event != TransferEvent.RATE_MODIFICATION && event != TransferEvent.SESSION_ERROR && currFileInfo.getState() == FileState.FAILED) {
                sessionInfo.errorDetails = currFileInfo.getErrDescription() + " (" + currFileInfo.getErrCode() + ")";
                transferFailure = true;
            }
        }

        // mark the session as stopped
        if (event == TransferEvent.SESSION_STOP) {
            sessionStopped = true;
        }

        // now update the session info at the end of a session
        if (event == TransferEvent.SESSION_STOP || event == TransferEvent.SESSION_ERROR) {
            sessionInfo.rate = rateOf(session);

            // set time and status messages
            if (event == TransferEvent.SESSION_STOP) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Calendar cal = Calendar.getInstance();
                sessionInfo.uploadDate = dateFormat.format(cal.getTime());
                // At stop, the written bytes are set to the precalculated total and progress to
                // 100, so the final report reads as complete whatever the last PROGRESS event
                // showed.
                sessionInfo.bytesWritten = session.getPreCalcTotalBytes();
                sessionInfo.bytesTotal = session.getPreCalcTotalBytes();
                sessionInfo.bytesTransferred = session.getTotalTransferredBytes();
                sessionInfo.microsendsElapsed = session.getElapsedUSec();
                sessionInfo.progress = 100;
            } else if (event == TransferEvent.SESSION_ERROR) {
                // On SESSION_ERROR the event's own description replaces any earlier file or
                // session error text, and that text becomes the ErrorInfo passed to onError below.
                sessionInfo.errorDetails = event.getDescription();
                transferFailure = true;
            }
        }

        if (transferListener != null) {
            // The method already locks this instance, and this lock also orders callbacks from
            // different instances that share the same listener.
            synchronized (transferListener) {
                // SESSION_ERROR goes only to onError, and every other event goes to
                // onTransferEvent with the updated session info.
                if (event == TransferEvent.SESSION_ERROR) {
                	ErrorInfo errorInfo = new ErrorInfo(sessionInfo.errorDetails);
                	transferListener.onError(errorInfo);
                }
                else {
                	transferListener.onTransferEvent(event, sessionInfo);
                }
            }

        } else {
            Client.consoleOut(event, sessionInfo);
        }
    }

    /**
     * Bits divided by elapsed seconds, taken from the elapsed microseconds; with no elapsed time
     * the rate is zero. For example, 10,000,000 bytes in 4,000,000 µs gives 80,000,000 / 4 =
     * 20,000,000 b/s, shown as "20.0 Mb/s".
     */
    private String rateOf(SessionStats session){
        return stringFromRate(session.getElapsedUSec() > 0 ? (long) ((float) (session.getTotalTransferredBytes() * 8) * 1000000f / session.getElapsedUSec()) : 0);
    }

    private String stringFromRate(long bps){
        char[] prefixes={' ','K','M','G','T','P' };

        // Starting at index 1 means values below one million are shown in K. For example, 500,000
        // gives "500.0 Kb/s", and the loop stops dividing at P (index 5).
        int i = 1;
        while(bps >= 1000000 && i < 5){
            bps /= 1000;
            i++;
        }

        // One decimal digit is kept, truncated and not rounded. For example, 1,234,567 becomes
        // 1,234 at M, which prints as "1.2 Mb/s".
        return  "" + (int) bps / 1000 + "." + (int) ((bps % 1000) * 10 / 1000) + " " + prefixes[i] + "b/s";
    }
}
