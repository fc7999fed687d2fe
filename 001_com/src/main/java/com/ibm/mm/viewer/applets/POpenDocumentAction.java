package com.ibm.mm.viewer.applets;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.CMBDocument;
import com.ibm.mm.viewer.CMBGenericDocViewer;
import com.ibm.mm.viewer.CMBViewerAction;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class POpenDocumentAction extends CMBViewerAction {

    CMBGenericDocViewer gdv;

    /**
     * Constructor for POpenDocumentAction
     */
    public POpenDocumentAction(CMBGenericDocViewer gdv, String name) {
        super(gdv, name);
        this.gdv = gdv;
    }

    /**
     * Invoked when "Open Document..." menu item is selected by the user. We
     * create a file chooser GUI element and ask the user to choose the file to
     * open and then call L{openDocument} to do the work of actually retrieving
     * document, creating an annotation set, etc.
     * 
     * @param e
     *            An ActionEvent object describing the event.
     */
    public void actionPerformed(ActionEvent e) {
        // Bring up file chooser as we open file from file system
        JFileChooser fileChooser = new JFileChooser();
        if (fileChooser.showOpenDialog(gdv) == JFileChooser.APPROVE_OPTION) {
            // Build pseudo document info structure from chosen file
            // We run this trough openDocument just as if we had gotten
            // document & annotation URLs from the server
            File file = fileChooser.getSelectedFile();
            String docUrlString = file.toURI().toString();
            String mimeType = PAppletUtils.getMimeType(PAppletUtils
                    .getExtension(file.getAbsolutePath()));
            PDocumentInfo docInfo = new PDocumentInfo(file.getAbsolutePath(),
                    docUrlString, mimeType);

            POpenDocumentAction.openDocument(
                    (CMBDocumentViewerApplet) gdv.getParent().getParent()
                            .getParent().getParent(), docInfo, true);
        }

    }

    /**
     * Opens document, creates annotation set, performs initial document display
     * and sets initial state of menus and toolbar buttons based on access
     * rights :
     * <UL>
     * <LI>Loads document data and creates <CODE>document</CODE> object
     * <LI>Loads annotations and creates <CODE>annotationSet</CODE> object
     * <LI>If the document was locked by another user, present a message dialog
     * indicating who has the document locked.
     * <LI>Sets the document privileges based on what kind of writing
     * the current user is allowed (comment, annotate, modify).
     * </UL>
     * Since the above actions may take a while, the GUI would become
     * nonresponsive until all of the above actions have completed (even by
     * switching the cursor to a watch image to let the user know we're busy).
     * To avoid that, we call <CODE>CMBGenericDocViewer.showDocument</CODE>
     * within an L{SwingUtilities#invokeLater} call, which allows the calling
     * thread to continue execution, and executes the
     * L{CMBGenericDocViewer#showDocument} call when Java is ready to do so.
     * <p>
     * A generic document object (CMBDocument subclass) is created as a result
     * of the open call. This document object is subsequently used as a
     * parameter to list subsequent IBM Content Manager GDV operations.
     * </p>
     * 
     * @param applet
     *            The applet whose L{CMBGenericDocViewer} will be used to
     *            display the document.
     * @param docInfo
     *            A PDocumentInfo object containing the location of the
     *            document and annotation to be opened.
     * @param activate
     *            Set to true if the document should come to the top where it
     *            already exists, and set to false otherwise.
     */
    static public void openDocument(final CMBDocumentViewerApplet applet,
            final PDocumentInfo docInfo, final boolean activate) {
        final String methodName = "openDocument";

        CMBGenericDocViewer gdv = applet.getGenericDocViewer();

        String docUrlString = docInfo.contentPartUrls[0];
        String strMime = docInfo.contentPartMimeTypes[0];
        final String documentName = docInfo.documentName;
        final int partCount = docInfo.contentPartCount;
        URL docURL = null;
        URLConnection docURLConn = null;
        InputStream docInputStream = null;

        try {
            docURL = new URL(applet.getCodeBase(), docUrlString);
        } catch (MalformedURLException e) {
            ViewerLogger.logWarning(
                    POpenDocumentAction.class,
                    methodName,
                    PAppletUtilities
                            .getMessage("Applets.incorrectDocURL"));
            ViewerLogger.logError(POpenDocumentAction.class,
                    methodName, e);
            return;
        }

        try {
            docURLConn = docURL.openConnection();

            if (docURLConn instanceof HttpURLConnection) {
                // Connect HTTP connections before opening the input stream
                HttpURLConnection httpURLConn = (HttpURLConnection) docURLConn;
                httpURLConn.connect();
            }

            docInputStream = docURLConn.getInputStream();
            if (strMime == null)
                strMime = docURLConn.getContentType();
            String charset = docURLConn.getContentEncoding();

            final CMBDocument document1 = applet.getStreamingDocServices()
                    .loadDocument(docInputStream, partCount, strMime, strMime,
                            null, null, charset);

            int annotationPosition = document1.getAnnotationPosition();

            applet.getStreamingDocServices().setItemHandle(document1, docInfo);

            InputStream annis = null;

            if (docInfo.annotationPartCount > 0) {
                try {
                    URL annFileURL = new URL(applet.getCodeBase(),
                            docInfo.annotationPartUrls[0]);
                    URLConnection annFileURLConn = annFileURL.openConnection();
                    annis = annFileURLConn.getInputStream();
                } catch (Exception e) {
                    ViewerLogger.logWarning(
                            POpenDocumentAction.class,
                            methodName,
                            PAppletUtilities
                                    .getMessage("Applets.incorrectAnnotationURL"));
                    ViewerLogger.logError(POpenDocumentAction.class,
                            methodName, e);
                    annis = null;
                }
            }

            if (annis == null)
                annis = new ByteArrayInputStream(new byte[0]);

            // Annotations are always loaded with the mime type
            // 'application/vnd.ibm.modcap', also when no annotations exist.
            final CMBAnnotationSet annSet1 = null;
            CMBAnnotationSet annSet;

            try {
                annSet = applet.getGenericDocViewer().loadAnnotations(annis,
                        "application/vnd.ibm.modcap", annotationPosition, 1, 0);
                applet.getAnnotationServices().setItemHandle(annSet, docInfo);
            } catch (Exception e) {
                ViewerLogger.logError(
                        POpenDocumentAction.class,
                        methodName,
                        PAppletUtilities
                                .getMessage("Applets.errorLoadingAnnotations"));
                ViewerLogger.logError(POpenDocumentAction.class,
                        methodName, e);
                return;
            }
            // let's check for null here so that the viewer doesn't get an
            // exception to deal with
            if (document1 != null) {
                final String finalDocFileName = docUrlString;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            gdv.setCursor(Cursor
                                    .getPredefinedCursor(Cursor.WAIT_CURSOR));
                            gdv.showDocument(document1, annSet, documentName,
                                    activate);
                            // Apply the access rights of the document
                            gdv.setPrivilege(document1, 7,
                                    docInfo.exportPrivilege);
                            gdv.setPrivilege(document1, 6,
                                    docInfo.printPrivilege);
                            gdv.setPrivilege(document1, 1, false);
                            gdv.setPrivilege(document1, 3,
                                    docInfo.contentEditPrivilege);
                            gdv.setPrivilege(document1, 2,
                                    docInfo.contentEditPrivilege);
                            gdv.setPrivilege(document1, 5,
                                    docInfo.contentEditPrivilege);
                            gdv.setPrivilege(document1, 4,
                                    docInfo.contentEditPrivilege);

                            if (docInfo.lockedByUser != null) {
                                JOptionPane
                                        .showMessageDialog(gdv,
                                                PAppletUtilities
                                                        .getMessage(
                                                                "Applets.documentLocked",
                                                                new Object[] { docInfo.lockedByUser }),
                                                "Document Locked",
                                                JOptionPane.INFORMATION_MESSAGE);
                            }

                        } finally {
                            gdv.setCursor(Cursor.getDefaultCursor());
                        }
                    }
                });
            } else {
                ViewerLogger
                        .logWarning(POpenDocumentAction.class, methodName,
                                "DocViewerApplet.openDocument() - currDocument is null");
            }
        } catch (Throwable e) {
            ViewerLogger.logError(POpenDocumentAction.class,
                    methodName, e);
        }
    }
}
