/*
 * Keeps two temporary UTF-8 log files for a deployment: one receives every entry and the other
 * receives only error entries. Callers get an instance from the static factory, write error,
 * warning or detail messages, can reopen either file for reading, and finally close and clear it.
 * Each write goes through writeMessage, which builds localized, timestamped entries in
 * formatDetailAndErrorMessages and passes them to writeToTempFiles. A throwable adds one caused-by
 * entry for each level of its cause chain. The file, stream and writer fields are shared state:
 * close nulls the streams and writers, and clear also nulls the files.
 */
package com.ibm.casemgmt.intgimpl.deploy;

import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.messages.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A TemporaryLogFilePairWriter instance is used to write two temporary log files.
 * The "detail" log file receives every message, the "error" log file receives
 * only error messages.
 */
public final class TemporaryLogFilePairWriter {

	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	
	private static final String DETAIL_PREFIX = "solutionDetail";
	private static final String ERROR_PREFIX = "solutionError";
	private static final String SUFFIX = ".log";
	private static final String UTF8_ENCODING = "UTF-8";
	private static final String SPACE = " ";
	private static final String EMPTY = "";
	
	/**
	 * Localized once in the constructor; followed by a space, it starts error entries in the
	 * detail file only.
	 */
	private final String errorMessagePrefix;
	
	/**
	 * Localized once in the constructor and followed by a space at the start of warning entries,
	 * which only go to the detail file.
	 */
	private final String warningMessagePrefix;
	
	private File detailFile;
	private FileOutputStream detailFos;
	private OutputStreamWriter detailOsw;
	
	private File errorFile;
	private FileOutputStream errorFos;
	private OutputStreamWriter errorOsw;
	
	/**
	 * ERROR entries go to both files, while WARNING and DETAIL entries go only to the detail file.
	 */
	private enum MessageLevel { ERROR, WARNING, DETAIL };
	
	/**
	 * Creates both files and wraps each in a UTF-8 writer; an IOException at any step, including
	 * an unsupported encoding, becomes a CaseMgmtException.
	 */
	public static TemporaryLogFilePairWriter initializeTemporaryFilesAndFetchInstance()
	{
		File detailFile = null;
		File errorFile = null;
		FileOutputStream detailFos = null;
		FileOutputStream errorFos = null;
		OutputStreamWriter detailOsw = null;
		OutputStreamWriter errorOsw = null;
		
		try {
			detailFile = File.createTempFile(DETAIL_PREFIX, SUFFIX);
			// Marks the file for removal when the JVM exits, so it is removed even if clear is
			// never called.
			detailFile.deleteOnExit();
			CaseMgmtLogger.trace(logger, "Created temporary detail log file: " + detailFile.getAbsolutePath());
			detailFos = new FileOutputStream(detailFile);
			detailOsw = new OutputStreamWriter(detailFos, UTF8_ENCODING);
			
			errorFile = File.createTempFile(ERROR_PREFIX, SUFFIX);
			errorFile.deleteOnExit();
			CaseMgmtLogger.trace(logger, "Created temporary error log file: " + errorFile.getAbsolutePath());
			errorFos = new FileOutputStream(errorFile);
			errorOsw = new OutputStreamWriter(errorFos, UTF8_ENCODING);
			
			final TemporaryLogFilePairWriter instance = new TemporaryLogFilePairWriter(detailFile, detailFos, detailOsw,
																				   errorFile, errorFos, errorOsw);
			
			// Ownership now belongs to the instance, so the locals are nulled to keep the finally
			// block from closing and deleting them. If an exception occurred earlier, the locals
			// still point to whatever was opened, and finally releases it.
			detailFile = null;
			detailFos = null;
			detailOsw = null;
			errorFile = null;
			errorFos = null;
			errorOsw = null;
			
			return instance;
			
		} catch (IOException e) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0072E.FAIL_INITIALIZING_TEMPORARY_LOG_FILES", e);
		} finally {
			// On success every local is null and these calls do nothing. Writers close before
			// their streams so buffered text is flushed first.
			safeClose(detailOsw);
			safeClose(errorOsw);
			safeClose(detailFos);
			safeClose(errorFos);
			safeDelete(detailFile);
			safeDelete(errorFile);
		}
		
	}
	
	/**
	 * Any throwable is logged and swallowed so that cleanup inside a finally block cannot hide the
	 * exception that started it. The boolean result of delete is not used here.
	 */
	private static void safeDelete(File f)
	{
		if (f != null) {
			try {
				f.delete();
			} catch (Throwable t) {
				CaseMgmtLogger.error(logger, t.getLocalizedMessage(), t);
			}
		}
	}
	
	private static void safeClose(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (Throwable t) {
				CaseMgmtLogger.error(logger, t.getLocalizedMessage(), t);
			}
		}
	}
	
	private static void safeClose(Writer w) {
		if (w != null) {
			try {
				w.close();
			} catch (Throwable t) {
				CaseMgmtLogger.error(logger, t.getLocalizedMessage(), t);
			}
		}
	}
	
	/**
	 * Reads both severity prefixes once, in the locale of the current UserContext user at
	 * construction time.
	 */
	private TemporaryLogFilePairWriter(File detailFile, FileOutputStream detailFos, OutputStreamWriter detailOsw,
									   File errorFile, FileOutputStream errorFos, OutputStreamWriter errorOsw)
	{
		this.detailFile = detailFile;
		this.detailFos = detailFos;
		this.detailOsw = detailOsw;
		this.errorFile = errorFile;
		this.errorFos = errorFos;
		this.errorOsw = errorOsw;
		
		// use the locale of the UserContext user
		final Locale userLocale = UserContext.get().getLocale();
		Message msgBundle = null;
		msgBundle = new Message("A0061I.DEPLOYMENT_LOG_ERROR_PREFIX");
		errorMessagePrefix = msgBundle.getFormattedText(userLocale);
		msgBundle = new Message("A0062I.DEPLOYMENT_LOG_WARNING_PREFIX");
		warningMessagePrefix = msgBundle.getFormattedText(userLocale);
	}
	
	public void writeError(String msg)
	{
		writeMessage(msg, MessageLevel.ERROR, null);
	}
	
	public void writeError(String msg, Throwable t)
	{
		writeMessage(msg, MessageLevel.ERROR, t);
	}
	
	public void writeWarning(String msg)
	{
		writeMessage(msg, MessageLevel.WARNING, null);
	}
	
	public void writeWarning(String msg, Throwable t)
	{
		writeMessage(msg, MessageLevel.WARNING, t);
	}
	
	public void writeDetail(String msg)
	{
		writeMessage(msg, MessageLevel.DETAIL, null);
	}
	
	private void writeMessage(String msg, MessageLevel level, Throwable t)
	{
		// Both writers are null only after close, so writing is allowed only between creation and
		// close.
		if (detailOsw == null || errorOsw == null) {
			final IllegalStateException ise = new IllegalStateException();
			CaseMgmtLogger.throwing(logger, "Attempting to write an error message after writer is closed", ise);
			throw ise;
		}

		// One timestamp is shared by the main entry and every caused-by entry, so a message and
		// its causes carry the same time.
		final Date curTime = new Date();

		final StringBuffer sbDetail = new StringBuffer();
		StringBuffer sbError = null;
		
		// A null error buffer tells the helpers to skip the error file.
		if (level == MessageLevel.ERROR) {
			sbError = new StringBuffer();	// error messages appear in both Details and Error logs
		}
		
		// use the locale of the UserContext user
		final Locale userLocale = UserContext.get().getLocale();
		formatDetailAndErrorMessages(userLocale, curTime, msg, level, sbDetail, sbError);
		writeToTempFiles(sbDetail, sbError);

		// If t's message equals msg, ignoring case, t is skipped and the chain starts at its
		// cause. For example, msg "Save failed" with t saying "save failed" and a cause saying
		// "Timeout" gives one extra entry for "Timeout". If the messages differ, t itself becomes
		// the first caused-by entry.
		if (t != null) {
			Throwable cause = t;
			String causeMsg = CaseMgmtException.getEffectiveExceptionMessage(t);
			if (causeMsg.equalsIgnoreCase(msg)) {
				// no point in printing the same msg again, move on to 'cause'
				cause = t.getCause();
				if (cause != null) {
					causeMsg = CaseMgmtException.getEffectiveExceptionMessage(cause);
				}
			}
			
			// write a 'Caused by' log entry for every level of the cause chain
			while (cause != null) {
				Message msgBundle = new Message("A0093E.CAUSED_BY_ERROR", causeMsg);
				String causedByMsg = msgBundle.getFormattedTextWithDisplayKey(userLocale);
				// The buffers are reused for each cause, so they are emptied to keep the previous
				// entry from being written again.
				sbDetail.setLength(0);
				if (sbError != null) {
					sbError.setLength(0);
				}
				formatDetailAndErrorMessages(userLocale, curTime, causedByMsg, level, sbDetail, sbError);
				writeToTempFiles(sbDetail, sbError);
				
				cause = cause.getCause();
				if (cause != null) {
					causeMsg = CaseMgmtException.getEffectiveExceptionMessage(cause);
				}
			}
		}
		
	}

	private void formatDetailAndErrorMessages(Locale userLocale, Date curTime, String msg,
										      MessageLevel level, StringBuffer sbDetail, StringBuffer sbError)
	{
		final String severity;
		// For an error, severity is errorMessagePrefix plus a space; for a detail entry it is
		// empty, so the entry has no severity text.
		if (level == MessageLevel.ERROR || level == MessageLevel.WARNING) {
			severity = (level == MessageLevel.ERROR ? errorMessagePrefix : warningMessagePrefix) + SPACE;
		} else {
			severity = EMPTY;
		}

		// The same Date is passed twice to the entry pattern, along with severity and message.
		final Message detailEntryBundle = new Message("A0526I.DEPLOYMENT_LOG_ENTRY", curTime, curTime, severity, msg);
		final String detailEntry = detailEntryBundle.getFormattedText(userLocale);
		sbDetail.append(detailEntry);
		
		// The error file entry uses an empty severity, because that file already holds only
		// errors.
		if (level == MessageLevel.ERROR) {
			// error log entry should not contain the error prefix, Error: / Erreur: / etc.
			// that is conditionally prepended to a detail log entry.
			Message errorEntryBundle = new Message("A0526I.DEPLOYMENT_LOG_ENTRY",
												   curTime, curTime, "", msg);
			final String errorEntry = errorEntryBundle.getFormattedText(userLocale);
			sbError.append(errorEntry);
		}
	}

	private void writeToTempFiles(StringBuffer sbDetail, StringBuffer sbError)
	{
		String detailMsg = sbDetail.toString();
		String errorMsg = null;
		if (sbError != null) {
			errorMsg = sbError.toString();
		}

		// Records which file is being written, so a failure names the detail or the error file
		// correctly.
		File writeAttemptFile = null;

		try {
			writeAttemptFile = detailFile;
			detailOsw.write(detailMsg);
			
			if (errorMsg != null) {
				writeAttemptFile = errorFile;
				errorOsw.write(errorMsg);
			}
			
		} catch (IOException e) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0060E.TEMP_LOG_FILE_WRITE_FAILED", e, writeAttemptFile.getAbsolutePath());
		}
	}
	
	/**
	 * Nulls each writer and stream after closing it, so later writes throw IllegalStateException
	 * and a second close does nothing. The files stay on disk and can still be opened for reading.
	 */
	public void close()
	{
		safeClose(detailOsw);
		detailOsw = null;
		safeClose(detailFos);
		detailFos = null;
		safeClose(errorOsw);
		errorOsw = null;
		safeClose(errorFos);
		errorFos = null;
	}
	
	/**
	 * Closes first so the files are no longer held open, then deletes them. A failed deletion is
	 * only logged as a warning, and the nulled fields make later open calls throw
	 * IllegalStateException.
	 */
	public void clear()
	{
		close();
		
		File[] files = new File[]{ detailFile, errorFile };
		detailFile = null;
		errorFile = null;
		
		for (File f : files) {
			if (f != null) {
				final boolean deleted = f.delete();
				if (!deleted) {
					Message msgBundle = new Message("A0058E.TEMP_LOG_FILE_DELETION_FAILED", f.getAbsolutePath());
					logger.warn(msgBundle.getFormattedTextWithDisplayKey(UserContext.get().getLocale()));
				}
			}
		}
	}
	
	/**
	 * Pairs whose file or writer is null are skipped, so after close or clear this does nothing.
	 * The writer is flushed before its stream so that its buffered characters reach the file.
	 */
	public void flush()
	{
		OutputStreamWriter[] writers = new OutputStreamWriter[]{ detailOsw, errorOsw };
		FileOutputStream[] outputStreams = new FileOutputStream[] { detailFos, errorFos };
		File[] files = new File[]{ detailFile, errorFile };
		
		for (int i = 0; i < files.length; i++) {
			if (files[i] != null && writers[i] != null) {
				try {
					writers[i].flush();					
					if (outputStreams[i] != null) {
						outputStreams[i].flush();
					}
				} catch (IOException e) {
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0060E.TEMP_LOG_FILE_WRITE_FAILED", e,
							files[i].getAbsolutePath());
				}
			}
		}
	}
	
	/**
	 * Flushes first so the reader sees text still held in the writer buffers. This works after
	 * close but throws IllegalStateException after clear.
	 */
	public InputStream openDetailInputStream()
	{
		flush();
		
		if (detailFile == null) {
			final IllegalStateException ise = new IllegalStateException();
			CaseMgmtLogger.throwing(logger, "Attempting to open the temporary detail log file after it was cleared.", ise);
			throw ise;
		} else {
			try {
				final InputStream is = new FileInputStream(detailFile);
				return is;
			} catch (FileNotFoundException fnfe) {
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0059E.TEMP_LOG_FILE_OPEN_FAILED", fnfe, detailFile.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Same as openDetailInputStream but for the file that holds only error entries.
	 */
	public InputStream openErrorInputStream()
	{
		flush();
		
		if (errorFile == null) {
			final IllegalStateException ise = new IllegalStateException();
			CaseMgmtLogger.throwing(logger, "Attempting to open the temporary error log file after it was cleared.", ise);
			throw ise;
		} else {
			try {
				final InputStream is = new FileInputStream(errorFile);
				return is;
			} catch (FileNotFoundException fnfe) {
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0059E.TEMP_LOG_FILE_OPEN_FAILED", fnfe, errorFile.getAbsolutePath());
			}
		}
	}
}
