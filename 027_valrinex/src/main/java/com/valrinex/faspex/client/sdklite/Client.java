/*
 * Turns a transfer event plus a session snapshot into a readable progress message, either plain
 * text for the console or JSON. consoleOut asks getProgressDetails for a message and prints it
 * only when one is returned. getProgressDetails answers lifecycle events and the paused or stopped
 * flags itself, and only for PROGRESS or SESSION_STOP does it delegate to
 * getSessionProgressDetails. That method uses a file layout when both byte counters are set and a
 * shorter stream or remote layout otherwise, with getFormattedLongNum adding digit grouping in the
 * text form.
 */
package com.valrinex.faspex.client.sdklite;

import com.valrinex.faspex.client.sdklite.data.TransferSessionInfo;
import com.valrinex.faspex.client.sdklite.data.TransferType;
import com.valrinex.faspmanager.TransferEvent;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * Utilities used by Faspex Client
 */
public class Client {

    /**
     * Output transfer progress/ stats to the console in plain text format
     * @param te
     */
    public static void consoleOut(TransferEvent te, TransferSessionInfo tsi) {

        // A null result means the event is not reported, so nothing is printed.
        String details = getProgressDetails(te, tsi);
        if (details != null) {
            System.out.println(details);
        }
    }

    private static String getProgressDetails(TransferEvent te, TransferSessionInfo tsi) {

        // A null snapshot suppresses all output, and it also guards getSessionProgressDetails,
        // which reads tsi without checking it.
        if (tsi == null) {
            return null;
        }

        // Lifecycle events are tested first, so they are reported even when paused is set; paused
        // wins over stopped when both are true.
        if (te == TransferEvent.CONNECTING) {
            return "Connecting to FaspManager...";
        } else if (te == TransferEvent.SESSION_START) {
            return "Session started";
        } else if (te == TransferEvent.FILE_START) {
            return "Transfer started";
        } else if (tsi.paused) {
            return "Paused";
        } else if (tsi.stopped) {
            return "Stopped";
        } else if (te == TransferEvent.PROGRESS || te == TransferEvent.SESSION_STOP) {

            String text = getSessionProgressDetails(tsi, false);   // Plain text format

            // Null here means neither layout applied, for example a FILE session whose counters
            // are not yet set.
            if (text != null) {
                return text;
            }
        }

        return null;
    }

    /**
     * Get progress or statistics about an active transfer session.
     * @param tsi
     * @param printJsonFormat set to true for JSON format
     * @return
     */
    public static String getSessionProgressDetails(TransferSessionInfo tsi, boolean printJsonFormat) {

        // Having both counters selects this layout whatever the transfer type is; bytesTransferred
        // and microsendsElapsed must then also be non-null, because they are unboxed below for
        // arithmetic and formatting.
        if (tsi.bytesWritten != null && tsi.bytesTotal != null) { // File

            String text = "";

            if (printJsonFormat) {

                JSONObject json = new JSONObject();
                json.put("package", tsi.title);
                json.put("file", tsi.fileName);
                json.put("bytesWritten", tsi.bytesWritten);
                json.put("bytesTransferred", tsi.bytesTransferred);
                // Integer division truncates: 2,500,000 microseconds gives 2 seconds.
                json.put("secondsElapsed", tsi.microsendsElapsed / 1000000);
                json.put("minTargetRate", tsi.minTargetRate);
                json.put("targetRate", tsi.targetRate);
                json.put("rate", tsi.rate);

                // Totals and percentage are added only for FILE transfers; other types with
                // counters get the shorter field set.
                if (tsi.transferType == TransferType.FILE) { // File
                    json.put("bytesTotal", tsi.bytesTotal);
                    // Remaining is based on bytesTransferred, while the progress figure below uses
                    // bytesWritten.
                    json.put("bytesRemaining", tsi.bytesTotal - tsi.bytesTransferred);

                    // Casting to float before dividing avoids long division, which would give 0
                    // until the transfer is complete; 512 of 2048 gives 0.25.
                    float progress = (float) tsi.bytesWritten / tsi.bytesTotal;
                    // "#0.0" always shows one decimal and at least one integer digit, so 0.25
                    // becomes "25.0", stored as a string.
                    json.put("progress", new DecimalFormat("#0.0").format(progress * 100));
                }

                text = json.toString();

            } else {

                // Each field starts with CRLF, so the block begins on a fresh line and every field
                // sits on its own line.
                text = "\r\nPackage: " + tsi.title;
                text += "\r\nFile: " + tsi.fileName;
                text += "\r\nBytes Written: " + getFormattedLongNum(tsi.bytesWritten);
                text += "\r\nBytes Transferred: " + getFormattedLongNum(tsi.bytesTransferred);
                text += "\r\nSeconds Elapsed: " + getFormattedLongNum(tsi.microsendsElapsed / 1000000);
                text += "\r\nMin Target Rate (kbps): " + getFormattedLongNum(tsi.minTargetRate);
                text += "\r\nTarget Rate (kbps): " + getFormattedLongNum(tsi.targetRate);
                // rate is already a string and is printed unformatted.
                text += "\r\nRate: " + tsi.rate;

                if (tsi.transferType == TransferType.FILE) {
                    text += "\r\nBytes Total: " + getFormattedLongNum(tsi.bytesTotal);
                    text += "\r\nBytes Remaining: " + getFormattedLongNum(tsi.bytesTotal - tsi.bytesTransferred);

                    float progress = (float) tsi.bytesWritten / tsi.bytesTotal;
                    text += "\r\nProgress: " + new DecimalFormat("#0.0").format(progress * 100) + "%";
                }
            }

            return text;

        } else if (tsi.transferType == TransferType.STREAM || tsi.transferType == TransferType.REMOTE) { // Web or Local stream

            String text = "";

            if (printJsonFormat) {

                JSONObject json = new JSONObject();

                json.put("package", tsi.title);
                json.put("bytesTransferred", tsi.bytesTransferred);
                // progress is an int that is already a percentage, so 42 becomes "42.0".
                json.put("progress", new DecimalFormat("#0.0").format(tsi.progress));

                text = json.toString();

            } else {
                text = "\r\nPackage: " + tsi.title;
                text += "\r\nBytes Transferred: " + getFormattedLongNum(tsi.bytesTransferred);
                text += "\r\nProgress: " + new DecimalFormat("#0.0").format(tsi.progress) + "%";
            }

            return text;
        }

        // Reached by FILE sessions that lack a byte counter, which makes consoleOut print nothing.
        return null;
    }

    /**
     * @returns the number argument formatted in a readable way with commas
     * for every three digits. Examples:
     * given 1234 returns 1,234
     * given 1000000 returns 1,000,000
     */
    private static String getFormattedLongNum(long num) {

        if (num == 0) {
            return "0";
        }

        // The grouping separator comes from the default locale; for example, 1234567 gives
        // "1,234,567" and -1234 gives "-1,234" in an English locale.
        DecimalFormat formatter = new DecimalFormat("#,###");
        return formatter.format(num);
    }

}
