/*
 * Uploads one local file to a server URL as an HTTP POST body, either as a check-in of an existing
 * part or as a new document, and reports the result by calling JavaScript functions in the hosting
 * page. doInit starts a worker thread that runs doRun, which polls the bImportDocuments flag.
 * startImportDocuments sets that flag, doRun switches the state code from 1 to 3 and calls
 * importDocuments, and the bCreateNewPart setting picks the path. Before starting, callers set
 * partFileName, queryString and updateBasePartURL, plus partMimeType for check-in. Per-file
 * failure messages are gathered in a Hashtable and joined into one callback argument.
 */
package com.ibm.ecm.applets.versioning;

import com.ibm.ecm.applets.AppletLogger;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.json.java.JSONObject;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JOptionPane;

public class ImportApplet extends BaseApplet {

    protected Thread thread;
    /**
     * State code read and written through getThreadState and setThreadState. This class uses 1 for
     * idle polling and 3 for running an import, and doRun's default branch ignores any other
     * value.
     */
    protected byte threadState = 1;
    /**
     * Set by startImportDocuments and cleared by doRun after an import, by cancel and by
     * pauseImportDocument. The import loop condition and the final JavaScript report both test it,
     * so clearing it during an import suppresses every callback for that import.
     */
    private boolean bImportDocuments;
    /**
     * Chooses importNewDocuments when true and the check-in path importDocuments when false. It
     * starts from the applet parameter read in doInit and can be changed later through
     * setCreateNewParts.
     */
    private boolean bCreateNewPart;
    /**
     * Reset to true at the start of each import. Every failure path sets it to false, and the
     * finally block then reports failure instead of success.
     */
    private boolean bImportSuccess;
    /**
     * Set by cancel and reset to false when an import begins. While it is true the import loop
     * will not start another iteration.
     */
    private boolean bPause;
    private String partFileName;
    private String queryString;
    private String updateBasePartURL;
    private String partMimeType;
    /**
     * Created by the first import and reused by later ones; only its title, message and visibility
     * change between runs.
     */
    protected ProgressDialog progressDialog = null;
    /**
     * Maps a file name to its failure message. It is created lazily and set back to null after a
     * failure has been reported, so each import starts with no messages.
     */
    private Hashtable importFailureMessages = null;

    /**
     * Names of JavaScript functions in the hosting page, passed to AppletUtils.execJavaScript when
     * an import ends.
     */
    private String jsCheckinSuccess = "checkinSuccess";
    private String jsCheckinFailed = "checkinFailed";
    private String jsImportNewSuccess = "addDocumentSuccess";
    private String jsImportNewFailed = "addDocumentFailed";
    private String jsImportSessionExpired = "importSessionExpired";

    public void doInit() {
        // Starts the worker thread before reading the mode parameter. The applet_create_new_part
        // parameter must be present because its value is dereferenced. Only the exact text "true"
        // selects new-document mode; any other value, including "TRUE", selects check-in.
        final String methodName = "doInit";
        setThreadState((byte) 1);
        getThread().start();
        String createNew = getParameter("applet_create_new_part");
        bCreateNewPart = createNew.equals("true") ? true : false;
        AppletLogger.logInfo(this, methodName, "Creating new parts set to " + bCreateNewPart);
    }

    public void doRun() {
        // Runs until isAppletAlive reports false. In state 1 it sleeps 100 ms per pass, so a
        // request made by startImportDocuments is picked up within about that time. In state 3 it
        // runs at most one import and then drops back to state 1.
        final String methodName = " doRun";
        int iPauseSleep = 100;
        while (isAppletAlive()) {
            switch (getThreadState()) {
            case 1:
                try {
                    Thread.sleep(iPauseSleep);
                } catch (InterruptedException ie) {}

                // The state changes only here, so the import itself always runs on this worker
                // thread and never on the caller's thread.
                if (bImportDocuments)
                    setThreadState((byte) 3);
                continue;

            case 3:
                if (bImportDocuments) {
                    importDocuments(bCreateNewPart);
                    // Clearing the flag after the import lets the next startImportDocuments call
                    // trigger a fresh run instead of repeating this one. The import has already
                    // used the flag to decide whether to report.
                    bImportDocuments = false;
                    AppletLogger.logInfo(this, " doRun", "import docs after -" + bImportDocuments);
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ie) {
                    AppletLogger.logError(this, " doRun", ie);
                }
                // Going back to state 1 resumes the cheap polling sleep until another import is
                // requested.
                setThreadState((byte) 1);
                AppletLogger.logInfo(this, " doRun", "thread state set to pause");
                continue;

            default:
                continue;
            }
        }
    }

    public boolean testImpApp() {
        // Lets page script check that this applet has loaded. It always returns true.
        final String methodName = "testImpApp";
        AppletLogger.logInfo(this, methodName, "Import Applet detected");
        return true;
    }

    /**
     * Cancel the import
     */
    public void cancel() {
        // bPause stops the loop before another iteration, and clearing bImportDocuments makes the
        // import's finally block skip all JavaScript callbacks. An upload already streaming is not
        // interrupted.
        bPause = true;
        bImportSuccess = false;
        bImportDocuments = false;
        setThreadState((byte) 1);
    }

    /**
     * Show the file selection dialog box
     */
    public String getSelectedFile(String currFile) {
        // Opens a modal AWT load dialog, preset to currFile, and blocks until the user closes it.
        // The result is the chosen directory concatenated with the file name.
        final String methodName = "getSelectedFile";

        AppletLogger.logEntry(this, "getSelectedFile");
        Frame f = new Frame();
        FileDialog fd = new FileDialog(f, "Please select the file to check in", FileDialog.LOAD);
        fd.setFile(currFile);
        fd.setVisible(true);
        String selectedFile = "";
        // If the user cancels, getFile returns null and the method returns an empty string, not
        // null.
        if (fd.getDirectory() != null && fd.getFile() != null) {
            selectedFile = fd.getDirectory() + fd.getFile();
        }
        // The temporary Frame only serves as the dialog's owner and is disposed once the choice is
        // read.
        f.dispose();
        AppletLogger.logInfo(this, "getSelectedFile", "Selected file is =" + selectedFile);
        AppletLogger.logExit(this, "getSelectedFile");
        return selectedFile;
    }

    /**
     * @return Returns the partMimeType.
     */
    public String getPartMimeType() {
        return partMimeType;
    }

    /**
     * @param partMimeType
     *            The partMimeType to set.
     */
    public void setPartMimeType(String partMimeType) {
        this.partMimeType = partMimeType;
    }

    /**
     * @return Returns the queryString.
     */
    public String getQueryString() {
        return queryString;
    }

    /**
     * @param queryString
     *            The queryString to set.
     */
    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /**
     * @return Returns the updateBasePartURL.
     */
    public String getUpdateBasePartURL() {
        return updateBasePartURL;
    }

    /**
     * @param updateBasePartURL
     *            The updateBasePartURL to set.
     */
    public void setUpdateBasePartURL(String updateBasePartURL) {
        this.updateBasePartURL = updateBasePartURL;
    }

    /**
     * Appends a parameter to the query string, separated by '&'.
     */
    public void appendQueryString(String param) {
        // setQueryString should be called first. For example, a queryString of "a=1" with param
        // "mimetype=text/plain" becomes "a=1&mimetype=text/plain".
        this.queryString = this.queryString + "&" + param;
    }

    /**
     * @return Returns the partFileName.
     */
    public String getPartFileName() {
        return partFileName;
    }

    /**
     * @param partFileName
     *            The partFileName to set.
     */
    public void setPartFileName(String partFileName) {
        this.partFileName = partFileName;
    }

    /**
     * Show an error message dialog. Includes setting state (start/stop) of
     * progress dialog timers.
     *
     * @param message
     *            the error message to display
     */
    private void showErrorMessageDialog(String message) {
        // stop the timer while the message is shown.
        if (progressDialog != null) {
            progressDialog.stopTimer();
        }

        // show the message dialog
        JOptionPane.showMessageDialog(progressDialog, message, getMessage("importApplet_title"), JOptionPane.ERROR_MESSAGE);

        // start the timer if there is still a progress dialog.
        if (progressDialog != null) {
            progressDialog.startTimer();
        }
    }

    /**
     * Show an info message dialog. Includes setting state (start/stop) of
     * progress dialog timers.
     *
     * @param message
     *            the message to display
     */
    private void showMessageDialog(String message) {
        // stop the timer while the message is shown.
        if (progressDialog != null) {
            progressDialog.stopTimer();
        }

        // show the message dialog
        JOptionPane.showMessageDialog(progressDialog, message);

        // start the timer if there is still a progress dialog.
        if (progressDialog != null) {
            progressDialog.startTimer();
        }
    }

    /**
     * Flag the running thread to start importing documents
     */
    public void startImportDocuments() {
        // Only raises the flag and returns at once. The upload runs later on the worker thread,
        // and the caller learns the outcome from the JavaScript callbacks.
        final String methodName = "startImportDocuments";
        bImportDocuments = true;
        AppletLogger.logInfo(this, methodName, "import applet thread is starting");
    }

    private void createExportFailureMessageHolder() {
        // Lazy creation, because importFailureMessages is set back to null after each failure
        // report.
        if (importFailureMessages == null) {
            importFailureMessages = new Hashtable();
        }
    }

    private void addFileToFailureList(String filename, String message) {
        createExportFailureMessageHolder();
        // Because the key is the file name, a second failure for the same file replaces the first
        // message instead of adding another.
        importFailureMessages.put(filename, message);
    }

    private String getAllErrorMessages() {
        // Appends each stored message followed by a blank line. Two messages "A" and "B" give
        // "A\n\nB\n\n", in the Hashtable's enumeration order, which is not insertion order. It
        // returns "" when there are no failures.
        String errorMessage = "";
        if (importFailureMessages != null) {
            for (Enumeration errMesgs = importFailureMessages.elements(); errMesgs.hasMoreElements(); errorMessage = errorMessage + errMesgs.nextElement().toString() + "\n\n")
                ;
        }
        return errorMessage;
    }

    private void importDocuments(boolean createNew) {
        // Dispatches on the mode flag captured in doRun.
        if (createNew)
            importNewDocuments();
        else
            importDocuments();
    }

    /**
     * Start importing the document
     */
    private void importDocuments() {
        // Check-in path. numItems is 1, so at most one file, partFileName, is sent. The steps are:
        // show progress, derive a mime type, append it to the query string, POST the file, check
        // the status, parse the JSON reply, then report success or the collected errors to the
        // page.
        final String methodName = "importDocuments";

        AppletLogger.logEntry(this, "importDocuments");
        bPause = false;
        bImportSuccess = true;
        int numItems = 1;
        int i = 0;
        String baseFileName = "";
        boolean bImportSessionExpired = false; // indicates if import
        // session timed out

        JSONObject resultJSON = new JSONObject();
        try {
            // The flags are checked before the single iteration, so a cancel that arrives before
            // this point skips the upload entirely.
            for (i = 0; bImportDocuments && bPause == false && i < numItems; i++) {
                baseFileName = getPartFileName();
                AppletLogger.logInfo(this, methodName, "FileName = " + baseFileName);
                int delay = 200;
                // create the progress dialog, if none exists
                if (progressDialog == null) {
                    // create a new dialog
                    progressDialog = new ProgressDialog(this.getFrame(), delay, this, "importApplet_title");

                    // make it resizable
                    progressDialog.setResizable(true);
                    Dimension d1 = progressDialog.getSize();
                    progressDialog.setBounds(500, 400, d1.width, d1.height);
                }

                AppletLogger.logInfo(this, methodName, "Setting title = " + getMessage("importApplet_title"));
                progressDialog.setTitle(getMessage("importApplet_title"));
                progressDialog.setVisible(true);

                // init the dialog
                progressDialog.init("importApplet_preparing_for_checkin");
                progressDialog.startTimer();

                AppletLogger.logInfo(this, methodName, "update base part url =" + getUpdateBasePartURL());

                // The extension comes after the last dot. "report.v2.pdf" gives "pdf", and a name
                // with no dot falls back to "dat".
                int extIndex = baseFileName.lastIndexOf('.');
                String ext = "dat";
                if (extIndex != -1) {
                    ext = baseFileName.substring(extIndex + 1);
                    AppletLogger.logInfo(this, methodName, "File extension is " + ext);
                }
                String newMimeType = MimeTypeUtil.getMimeType(ext);

                AppletLogger.logInfo(this, methodName, "New mime type from ext = " + newMimeType);

                String originalMimeType = getPartMimeType();
                AppletLogger.logInfo(this, methodName, "Original mime type of the part = " + originalMimeType);
                // If the extension maps to the generic application/binary type, the part keeps its
                // original mime type. MimeTypeUtil.getMimeType must not return null here.
                if (newMimeType.equalsIgnoreCase("application/binary") && !newMimeType.equals(originalMimeType)) {
                    newMimeType = originalMimeType;
                }
                // For these MPEG extensions the original mime type of the part is always kept,
                // whatever the extension table says.
                if (ext.equals("mpeg") || ext.equals("mpg") || ext.equals("m1s") || ext.equals("m1a") || ext.equals("mp2")) {
                    // Set this to the original mime type. User needs to
                    // make sure it is set correctly before checkin
                    newMimeType = originalMimeType;
                    AppletLogger.logInfo(this, methodName, "Using original mime type for these type of formats...");
                }
                AppletLogger.logInfo(this, methodName, "New mimetype set for first base part = " + newMimeType);
                String mimeTypeParam = "mimetype=" + newMimeType;
                // The parameter is appended to the queryString field itself, so every import adds
                // one more mimetype entry to whatever the field already holds.
                appendQueryString(mimeTypeParam);
                AppletLogger.logInfo(this, methodName, "query String = " + getQueryString());
                // The request URL is the base URL, a "?", then the query string. For example,
                // "upd" with "a=1&mimetype=application/pdf" becomes
                // "upd?a=1&mimetype=application/pdf".
                URLConnection connection = getConnection(getUpdateBasePartURL() + "?" + getQueryString());

                AppletLogger.logInfo(this, methodName, connection.getURL().toString());

                // stream the file to the server
                progressDialog.update("importApplet_progress_checkin", baseFileName);

                // streamFile writes the whole request body. getResponseCode then completes the
                // exchange and reads the server's status.
                streamFile(connection, baseFileName);
                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection httpDocUrlConnection = (HttpURLConnection) connection;
                    // Any status other than 200 becomes an HttpException, which the catch below
                    // records. That catch also turns status 408 into a session-expired notice.
                    if (httpDocUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // failure
                        throw new HttpException(httpDocUrlConnection.getResponseCode(), httpDocUrlConnection.getResponseMessage());
                    }
                }
                boolean jsonErrorsFound = false;

                // get the resulting JSON object
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream resBytes = new ByteArrayOutputStream();
                byte buf[] = new byte[1024];
                try {
                    int len = is.read(buf);
                    while (len > 0) {
                        resBytes.write(buf, 0, len);
                        len = is.read(buf);
                    }
                } finally {
                    is.close();
                }
                // The reply is decoded as UTF-8 and must be a JSON object at the top level. Any
                // other shape makes the cast fail, and the generic catch records a check-in
                // failure.
                resultJSON = (JSONObject) JSONObject.parse(resBytes.toString("UTF-8"));
                AppletLogger.logInfo(this, methodName, "JSON object=" + resultJSON.toString());
                if (resultJSON.containsKey("errors")) {
                    AppletLogger.logError(this, methodName, "Errors found");
                    jsonErrorsFound = true;
                }

                String errorMessage = "";
                // Non-200 statuses have already thrown, so this branch is entered through the JSON
                // "errors" key.
                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection httpAnnoURLConn = (HttpURLConnection) connection;
                    int responseCode = httpAnnoURLConn.getResponseCode();
                    AppletLogger.logInfo(this, methodName, "Http response code: " + responseCode);
                    errorMessage = "";
                    if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST || jsonErrorsFound) {
                        // Expects "errors" to hold an object with a "globals" entry, which is
                        // re-parsed from its text form. For example, {"errors":{"globals":"Item
                        // locked"}} records "Item locked" for this file.
                        String errors = resultJSON.get("errors").toString();
                        AppletLogger.logError(this, methodName, "errors=" + errors.toString());
                        JSONObject errObject = (JSONObject) JSONObject.parse(errors);
                        errorMessage = errObject.get("globals").toString();
                        AppletLogger.logError(this, methodName, "globals=" + errorMessage);
                        bImportSuccess = false;
                        addFileToFailureList(baseFileName, errorMessage);
                    }
                }
            } // end of for

        } catch (FileNotFoundException fnfe) {
            AppletLogger.logError(this, methodName, fnfe);
            bImportSuccess = false;
            String message = getMessage("exportApplet_filenotfound_error", new String[] { baseFileName });
            addFileToFailureList(baseFileName, message);
        } catch (HttpException he) {
            AppletLogger.logError(this, methodName, he);
            bImportSuccess = false;
            addFileToFailureList(baseFileName, he.getMessage());

            // if HTTP_CLIENT_TIMEOUT, then session has been expired
            if (he.getStatusCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                bImportSessionExpired = true;
            }
        } catch (Exception e) {
            AppletLogger.logError(this, methodName, e);
            bImportSuccess = false;
            addFileToFailureList(baseFileName, getMessage("importApplet_checkinFailed"));
        } finally {

            // hide progress dialog
            if (progressDialog != null) {
                progressDialog.setVisible(false);
                progressDialog.stopTimer();
            }

            // indicate if the check in succeeded or not
            if (bImportDocuments) {
                if (bImportSuccess) {
                    // On success the page receives the server's JSON reply as text. If the reply
                    // was never parsed, it receives an empty JSON object.
                    AppletUtils.execJavaScript(this, jsCheckinSuccess, new String[] { resultJSON.toString() });
                    AppletLogger.logInfo(this, methodName, "checkin failed with error:  import success !!!");
                } else {
                    // get all the error messages -- may be more than one
                    String errorMessage = getAllErrorMessages();
                    AppletLogger.logError(this, methodName, "checkin failed with error: " + errorMessage);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AppletUtils.execJavaScript(this, jsCheckinFailed, new String[] { errorMessage });
                    }
                    importFailureMessages = null;

                    if (bImportSessionExpired)
                        AppletUtils.execJavaScript(this, jsImportSessionExpired, null);
                }
            }
        }

        AppletLogger.logExit(this, "importDocuments");
    }

    /**
     * New-document path. It follows the same steps as importDocuments but uses different title and
     * progress keys, always sends the extension-derived mime type without falling back to
     * partMimeType, and calls the addDocument callbacks. It is synchronized, so two calls on the
     * same applet cannot overlap.
     */
    private synchronized void importNewDocuments() {
        final String methodName = "importNewDocuments";

        AppletLogger.logEntry(this, "importNewDocuments");
        bPause = false;
        bImportSuccess = true;
        int numItems = 1;
        int i = 0;
        String baseFileName = "";
        boolean bImportSessionExpired = false; // indicates if import
        // session timed out

        JSONObject resultJSON = new JSONObject();
        try {
            // The single iteration runs only if no cancel or pause has cleared the flags.
            for (i = 0; bImportDocuments && bPause == false && i < numItems; i++) {
                baseFileName = getPartFileName();
                AppletLogger.logInfo(this, methodName, "FileName = " + baseFileName);
                int delay = 200;
                // create the progress dialog, if none exists
                if (progressDialog == null) {
                    // create a new dialog
                    progressDialog = new ProgressDialog(this.getFrame(), delay, this, "importApplet_import_title");

                    // make it resizable
                    progressDialog.setResizable(true);
                    Dimension d1 = progressDialog.getSize();
                    progressDialog.setBounds(500, 400, d1.width, d1.height);
                }

                AppletLogger.logInfo(this, methodName, "Setting title = " + getMessage("importApplet_import_title"));
                progressDialog.setTitle(getMessage("importApplet_import_title"));
                progressDialog.setVisible(true);

                // init the dialog
                progressDialog.init("importApplet_preparing_for_import");
                progressDialog.startTimer();

                AppletLogger.logInfo(this, methodName, "update base part url =" + getUpdateBasePartURL());

                // The extension is derived as in check-in: text after the last dot, or "dat" when
                // there is none.
                int extIndex = baseFileName.lastIndexOf('.');
                String ext = "dat";
                if (extIndex != -1) {
                    ext = baseFileName.substring(extIndex + 1);
                    AppletLogger.logInfo(this, methodName, "File extension is " + ext);
                }
                String newMimeType = MimeTypeUtil.getMimeType(ext);

                AppletLogger.logInfo(this, methodName, "New mime type from ext = " + newMimeType);

                String mimeTypeParam = "mimetype=" + newMimeType;
                // As in check-in, the mimetype parameter is appended to the queryString field.
                appendQueryString(mimeTypeParam);
                AppletLogger.logInfo(this, methodName, "query String = " + getQueryString());
                URLConnection connection = getConnection(getUpdateBasePartURL() + "?" + getQueryString());

                AppletLogger.logInfo(this, methodName, connection.getURL().toString());

                // stream the file to the server
                progressDialog.update("importApplet_progress_import", baseFileName);

                streamFile(connection, baseFileName);

                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection httpDocUrlConnection = (HttpURLConnection) connection;
                    // A non-200 status throws HttpException. A 408 later triggers the
                    // session-expired callback.
                    if (httpDocUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // failure
                        throw new HttpException(httpDocUrlConnection.getResponseCode(), httpDocUrlConnection.getResponseMessage());
                    }
                }
                boolean jsonErrorsFound = false;

                // get the resulting JSON object
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream resBytes = new ByteArrayOutputStream();
                byte buf[] = new byte[1024];
                try {
                    int len = is.read(buf);
                    while (len > 0) {
                        resBytes.write(buf, 0, len);
                        len = is.read(buf);
                    }
                } finally {
                    is.close();
                }
                // The reply must be a top-level JSON object. Any other shape is caught by the
                // generic handler and reported with importApplet_importFailed.
                resultJSON = (JSONObject) JSONObject.parse(resBytes.toString("UTF-8"));
                AppletLogger.logInfo(this, methodName, "JSON object=" + resultJSON.toString());
                if (resultJSON != null && resultJSON.containsKey("errors")) {
                    AppletLogger.logError(this, methodName, "errors found");
                    jsonErrorsFound = true;
                }

                String errorMessage = "";
                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection httpAnnoURLConn = (HttpURLConnection) connection;
                    int responseCode = httpAnnoURLConn.getResponseCode();
                    AppletLogger.logInfo(this, methodName, "Http response code: " + responseCode);
                    errorMessage = "";
                    if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST || jsonErrorsFound) {
                        // Reads the message from errors.globals, for example "Item locked" from
                        // {"errors":{"globals":"Item locked"}}.
                        String errors = resultJSON.get("errors").toString();
                        AppletLogger.logError(this, methodName, "errors=" + errors.toString());
                        JSONObject errObject = (JSONObject) JSONObject.parse(errors);
                        errorMessage = errObject.get("globals").toString();
                        AppletLogger.logError(this, methodName, "globals=" + errorMessage);
                        bImportSuccess = false;
                        addFileToFailureList(baseFileName, errorMessage);
                    }
                }
            } // end of for

        } catch (FileNotFoundException fnfe) {
            AppletLogger.logError(this, methodName, fnfe);
            bImportSuccess = false;
            String message = getMessage("exportApplet_filenotfound_error", new String[] { baseFileName });
            addFileToFailureList(baseFileName, message);
        } catch (HttpException he) {
            AppletLogger.logError(this, methodName, he);
            bImportSuccess = false;
            addFileToFailureList(baseFileName, he.getMessage());

            // if HTTP_CLIENT_TIMEOUT, then session has been expired
            if (he.getStatusCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                bImportSessionExpired = true;
            }
        } catch (Exception e) {
            AppletLogger.logError(this, methodName, e);
            bImportSuccess = false;
            addFileToFailureList(baseFileName, getMessage("importApplet_importFailed"));
        } finally {
            // hide progress dialog
            if (progressDialog != null) {
                progressDialog.setVisible(false);
                progressDialog.stopTimer();
            }

            // indicate if the import succeeded or not
            if (bImportDocuments) {
                if (bImportSuccess) {
                    // The page receives the server reply as JSON text on success.
                    AppletUtils.execJavaScript(this, jsImportNewSuccess, new String[] { resultJSON.toString() });
                    AppletLogger.logInfo(this, methodName, " add document succeeded !!");
                } else {
                    // get all the error messages -- may be more than one
                    String errorMessage = getAllErrorMessages();
                    AppletLogger.logInfo(this, methodName, "add document failed with error: " + errorMessage);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AppletUtils.execJavaScript(this, jsImportNewFailed, new String[] { errorMessage });
                    }
                    importFailureMessages = null;
                    if (bImportSessionExpired)
                        AppletUtils.execJavaScript(this, jsImportSessionExpired, null);
                }
            }
        }

        AppletLogger.logExit(this, "importNewDocuments");
    }

    /**
     * Stream a file to the server
     *
     * @param connection
     *            the url connection
     * @param baseFileName
     *            the name of the file to send
     * @throws Exception
     */
    private void streamFile(URLConnection connection, String baseFileName) throws Exception {
        // Prepares a POST on an HttpURLConnection and copies the file into the request body in
        // 4096-byte chunks. Any other connection type throws. The fixed-length streaming mode is
        // set through reflection, and a runtime without that method falls back to the connection's
        // default mode. Errors such as a missing file propagate to the caller.
        final String methodName = "streamFile";
        // create the File object from the filename passed in
        File fileToUpload = new File(baseFileName);

        connection.setDoOutput(true);

        // make sure we have an HTTP connection
        if (connection instanceof HttpURLConnection) {
            AppletLogger.logInfo(this, methodName, "This is HttpURLConnection");
            // set request method
            ((HttpURLConnection) connection).setRequestMethod("POST");
        } else {
            throw new Exception("Connection is not of type HttpURLConnection");
        }

        // the fixed length streaming mode takes an int, so larger files fail
        if (fileToUpload.length() < Integer.MAX_VALUE) {
            // the size of the file can be set -- use it
            try {
                // call setFixedLengthStreamingMode through reflection, only if
                // the JVM provides it
                Class httpURLConnectionClass = connection.getClass();

                // our arguments need to be objects -- we use Integer instead of int
                httpURLConnectionClass.getMethod("setFixedLengthStreamingMode", new Class[] { int.class }).invoke(connection, new Object[] { new Integer((int) fileToUpload.length()) });
            } catch (NoSuchMethodException nsme) {
                // version of jvm is < 1.5.0
                AppletLogger.logInfo(this, methodName, "HttpURLConnection does not support method setFixedLengthStreamingMode(). JVM must be version < 1.5.0.");
            }

            // The length header repeats the value given to the fixed-length mode, so the body
            // written below must be exactly that many bytes.
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Content-Length", String.valueOf(fileToUpload.length()));

            // set the current locale
            String language = getLocale().getLanguage();
            String country = getLocale().getCountry();

            // if we got a country, use it
            if (country != null && country.length() > 0)
                language += "-" + country;

            // set the accept language property of the connection
            connection.setRequestProperty("Accept-Language", language);

            // set up streams
            int totalBytesRead = 0;
            int bytesReadIn = 0;
            // The input file is closed in the finally block even when writing to the connection
            // fails.
            BufferedInputStream bufferedIS = new BufferedInputStream(new FileInputStream(fileToUpload));
            try {
                OutputStream os = connection.getOutputStream();

                // read and write chunks at a time
                byte[] fileBuffer = new byte[4096];
                // read returns -1 at end of file. totalBytesRead cannot overflow because the file
                // length was checked above.
                while ((bytesReadIn = bufferedIS.read(fileBuffer)) != -1) {
                    totalBytesRead += bytesReadIn;
                    os.write(fileBuffer, 0, bytesReadIn);
                }

                AppletLogger.logInfo(this, methodName, "Total bytes read = " + totalBytesRead);
            } finally {
                bufferedIS.close();
            }
        } else {
            throw new Exception("File size is larger than " + Integer.MAX_VALUE + " bytes.");
        }
    }

    public void doDestroy() {
    }

    /**
     * Returns fixed license text as the applet information string.
     */
    protected String doGetAppletInfo() {
        return "Licensed Materials - Property of Example Corp\n(C) Copyright Example Corp. 1994, 2005. All Rights Reserved.\n\nUS Government Users Restricted Rights\nUse, duplication or disclosure restricted by GSA ADP Schedule\nContract with Example Corp.\n\nDISCLAIMER OF WARRANTIES :\n\nPermission is granted to copy and modify this Sample code, and to\ndistribute modified versions provided that both the copyright\nnotice and this permission notice and warranty disclaimer\nappear in all copies and modified versions.\n\nTHIS SAMPLE CODE IS LICENSED TO YOU AS-IS.\nEXAMPLE CORP AND ITS SUPPLIERS AND LICENSORS DISCLAIM\nALL WARRANTIES, EITHER EXPRESS OR IMPLIED, IN SUCH SAMPLE CODE,\nINCLUDING THE WARRANTY OF NON-INFRINGEMENT AND THE IMPLIED WARRANTIES\nOF MERCHANTABILITY OR FITNESS FOR A PARTICULAR PURPOSE. IN NO EVENT\nWILL EXAMPLE CORP OR ITS LICENSORS OR SUPPLIERS BE LIABLE FOR ANY DAMAGES\nARISING OUT OF THE USE OF OR INABILITY TO USE THE SAMPLE CODE,\nDISTRIBUTION OF THE SAMPLE CODE, OR COMBINATION OF THE SAMPLE CODE\nWITH ANY OTHER CODE. IN NO EVENT SHALL EXAMPLE CORP OR ITS LICENSORS AND\nSUPPLIERS BE LIABLE FOR ANY LOST REVENUE, LOST PROFITS OR DATA, OR\nFOR DIRECT, INDIRECT, SPECIAL, CONSEQUENTIAL, INCIDENTAL OR PUNITIVE\nDAMAGES, HOWEVER CAUSED AND REGARDLESS OF THE THEORY OF LIABILITY,\nEVEN IF EXAMPLE CORP OR ITS LICENSORS OR SUPPLIERS HAVE BEEN ADVISED OF THE\nPOSSIBILITY OF SUCH DAMAGES.";
    }

    protected String[][] doGetParameterInfo() {
        // No parameter descriptions are published.
        return (String[][]) null;
    }

    protected void doStart() {}

    protected void doStop() {}

    // internal http exception class
    private class HttpException extends Exception {
        /**
         * Keeps the HTTP status so the import methods can recognise 408 as an expired session.
         */
        int statusCode;

        HttpException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    public void pauseImportDocument() {
        // Clears only the run flag. Unlike cancel, it leaves bPause and the thread state alone,
        // but the cleared flag still suppresses the callbacks of a running import.
        bImportDocuments = false;
    }

    public boolean isCreateNewParts() {
        return this.bCreateNewPart;
    }

    /**
     * Overrides the mode read from the applet parameter in doInit. The new value takes effect at
     * the next import dispatched by doRun.
     */
    public void setCreateNewParts(boolean createNewParts) {
        final String methodName = "setCreateNewParts";
        AppletLogger.logInfo(this, methodName, "create new part = " + bCreateNewPart);
        this.bCreateNewPart = createNewParts;

    }
}
