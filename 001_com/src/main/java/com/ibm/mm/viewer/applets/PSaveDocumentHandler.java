/*
 * Writes a modified document, then a dirty annotation set, back to the locations recorded in the
 * document's PDocumentInfo when the generic document viewer raises a save event. Each target URL
 * is resolved against the applet code base; a file URL on the local host is written directly to
 * disk, and any other URL is sent with an HTTP PUT. The PDocumentInfo is fetched from the
 * streaming document services, so openDocument must have registered it with setItemHandle before a
 * save arrives. Document and annotation failures are caught separately, and the wait cursor is
 * held for the whole save.
 */
package com.ibm.mm.viewer.applets;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.CMBDocument;
import com.ibm.mm.viewer.CMBGenericDocSaveEvent;
import com.ibm.mm.viewer.CMBGenericDocSaveListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

import java.awt.Cursor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import javax.swing.JOptionPane;

class PSaveDocumentHandler implements CMBGenericDocSaveListener {

    /**
     * Supplies the code base for resolving relative URLs, the viewer whose cursor is changed, the
     * services holding each document's PDocumentInfo, and the parent component for dialogs.
     */
    CMBDocumentViewerApplet applet;

    /**
     * Constructor
     * 
     * @param applet
     */
    public PSaveDocumentHandler(CMBDocumentViewerApplet applet) {
        this.applet = applet;
    }

    /**
     * Saves the document or annotations when the GenericDocViewer is saving.
     * A modified document is written in place to a local file or via HTTP put;
     * if the document cannot be written, a dialog box is shown. Modified
     * annotations are written the same way to their location.
     * 
     * @param evt
     *            Details about the save event (document, annotations, save as
     *            flag)
     */
    public void genericDocSave(CMBGenericDocSaveEvent evt) {
        String methodName = "genericDocSave";

        try {
            applet.getGenericDocViewer().setCursor(
                    Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            CMBDocument document = evt.getDocument();
            // The handle set in openDocument carries the content and annotation URLs used below;
            // the first content part URL is the only one written back.
            PDocumentInfo docInfo = (PDocumentInfo) applet
                    .getStreamingDocServices().getItemHandle(document);

            File tempFile = null;

            // Any exception thrown while saving the document lands in the outer catch, so the
            // annotation section below is skipped as well.
            try {

                // =============================================
                // Save the document - in-place only
                // =============================================

                if (evt.getSaveAsNew() || document.isModified()) { // Document
                    // was
                    // modified

                    if (evt.getSaveAsNew()) { // Save as new support?
                        // A save-as-new request writes nothing at all: the return also skips the
                        // annotation save, and the outer finally still restores the cursor.
                        JOptionPane
                                .showMessageDialog(
                                        applet,
                                        PAppletUtilities
                                                .getMessage("Applets.saveAsNotSupported"));
                        return;
                    }

                    applet.getStreamingDocServices().setPreferredFormats(
                            new String[] { document.getMimeType() }); // Prevent
                                                                      // convert

                    if (document.getCanWrite()) { // Supports write from
                        // document?

                        URL url = new URL(applet.getCodeBase(),
                                docInfo.contentPartUrls[0]);
                        OutputStream out = null;
                        URLConnection urlCon = null;
                        String protocol = url.getProtocol();
                        String host = url.getHost();

                        if (protocol.equals("file") && // File URL pointing to
                                // local host?

                                (host == null || host.length() == 0 ||

                                host.equals("localhost"))) {
                            // The path is decoded as the file URL connection that read the
                            // document decodes it, so escapes such as %20 name the same file.
                            out = new FileOutputStream(new File(URLDecoder.decode(
                                    url.getPath().replace("+", "%2B"), "UTF-8")));

                            // The finally closes the file stream even when write throws, and the
                            // exception then reaches the document error dialog.
                            try {
                                document.write(out); // Save document to file
                            } finally {
                                out.close(); // Close stream
                            }
                        } else {

                            urlCon = url.openConnection(); // Open connection

                            urlCon.setDoInput(true);
                            urlCon.setDoOutput(true);
                            urlCon.setUseCaches(false);

                            // Any connection that is not HTTP fails this cast with a
                            // ClassCastException, which is reported through the document error
                            // dialog.
                            HttpURLConnection httpCon = (HttpURLConnection) urlCon;

                            httpCon.setRequestMethod("PUT");
                            // The write MIME type comes from the document and may differ from the
                            // type passed to setPreferredFormats above.
                            urlCon.setRequestProperty("Content-type", document
                                    .getWriteMimeType());

                            out = urlCon.getOutputStream(); // Get output stream

                            document.write(out); // Send document to server

                            out.close(); // Close stream
                            // Reading the response code sends the request and waits for the server
                            // status; only 200 counts as success, so a 201 or 204 also throws
                            // PHttpException.
                            if (httpCon.getResponseCode() != HttpURLConnection.HTTP_OK)
                                throw new PHttpException(
                                        httpCon.getResponseCode(),
                                        httpCon.getResponseMessage());

                        }
                        // These flags are cleared only after a successful write, so after a
                        // failure the document still reports itself as modified and a later save
                        // tries again.
                        document.setModified(false); // Document should not be
                        // modified
                        document.setNew(false);
                    } else {
                        JOptionPane
                                .showMessageDialog(
                                        applet,
                                        PAppletUtilities
                                                .getMessage(
                                                        "Applets.cannotSaveDocMimeType",
                                                        new Object[] { document
                                                                .getMimeType() }));
                        // Returning here also skips the annotation save when the document type
                        // cannot be written.
                        return;
                    }

                } // Document was modified

                // ================
                // Save annotations
                // ================

                try {
                    CMBAnnotationSet annoSet = evt.getAnnotationSet();
                    // Annotations are saved even when the document itself was unchanged, as long
                    // as the annotation set is dirty.
                    if (evt.getSaveAsNew() || annoSet.isDirty()) { // Save

                        URL url = new URL(applet.getCodeBase(),
                                docInfo.annotationPartUrls[0]);
                        OutputStream out = null;
                        URLConnection urlCon = null;
                        String protocol = url.getProtocol();
                        String host = url.getHost();

                        if (protocol.equals("file") && // File URL pointing to
                                // local host?

                                (host == null || host.length() == 0 ||

                                host.equals("localhost"))) {
                            out = new FileOutputStream(new File(url.getPath()));

                            try {
                                annoSet.write(out); // Save annotations to file
                            } finally {
                                out.close(); // Close stream
                            }
                        } else {

                            urlCon = url.openConnection(); // Open connection

                            urlCon.setDoInput(true);
                            urlCon.setDoOutput(true);
                            urlCon.setUseCaches(false);

                            HttpURLConnection httpCon = (HttpURLConnection) urlCon;

                            httpCon.setRequestMethod("PUT");
                            // The fixed type matches the MIME type that openDocument uses when it
                            // loads annotations.
                            urlCon.setRequestProperty("Content-type",
                                    "application/vnd.ibm.modcap");

                            out = urlCon.getOutputStream(); // Get output stream

                            annoSet.write(out); // Send annotations to server

                            out.close(); // Close stream
                            if (httpCon.getResponseCode() != HttpURLConnection.HTTP_OK)
                                throw new PHttpException(
                                        httpCon.getResponseCode(),
                                        httpCon.getResponseMessage());

                        }
                        // Cleared only after the file write or PUT succeeds, so a failed save
                        // leaves the set dirty.
                        annoSet.setDirty(false);
                    }
                } catch (Exception e) {
                    // Annotation errors are shown on their own, so a document that was already
                    // written stays saved and marked unmodified.
                    ViewerLogger.logError(this, methodName, e);
                    JOptionPane.showMessageDialog(applet, PAppletUtilities
                            .getMessage("Applets.errorOnSaveAnnotations")
                            + e.getMessage());
                }

            }
            catch (Exception e) {
                // Covers malformed URLs, I/O errors, failed casts and non-200 HTTP replies from
                // the document write; the exception message is appended to the localized text.
                ViewerLogger.logError(this, methodName, e);
                JOptionPane.showMessageDialog(applet, PAppletUtilities
                        .getMessage("Applets.errorOnSaveDocument")
                        + e.getMessage());
            } finally {
                if (tempFile != null)
                    tempFile.delete(); // Delete temporary file
            }
        } finally {
            // Runs on every exit path, including the early returns, so the viewer never keeps the
            // wait cursor.
            applet.getGenericDocViewer().setCursor(Cursor.getDefaultCursor());
        }
    }

}
