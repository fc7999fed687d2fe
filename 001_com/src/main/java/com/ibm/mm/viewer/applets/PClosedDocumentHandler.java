/*
 * Listens for documents closed in the viewer and, for documents without a lockedByUser value,
 * requests the document's unlock URL from the server. A wait cursor is shown during the request
 * and restored afterwards, and any failure is logged rather than thrown.
 */
package com.ibm.mm.viewer.applets;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.CMBDocument;
import com.ibm.mm.viewer.CMBGenericDocClosedEvent;
import com.ibm.mm.viewer.CMBGenericDocClosedListener;

import java.awt.Cursor;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class PClosedDocumentHandler implements CMBGenericDocClosedListener
{
    CMBDocumentViewerApplet applet;
    
    // ***** Constructors *****
    
    public PClosedDocumentHandler (CMBDocumentViewerApplet applet) {
        this.applet = applet;
    }
    
    
    // ***** Public Methods *****
    
    public void genericDocClosed (CMBGenericDocClosedEvent evt)
    {
        String methodName = "genericDocClosed";
        try {
            applet.getGenericDocViewer ().setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
            
            CMBDocument document = evt.getDocument ();
            // The document's item handle is the PDocumentInfo it was opened with, and its unlock
            // URL is resolved against the applet's code base.
            PDocumentInfo docInfo = (PDocumentInfo)applet.getStreamingDocServices ().getItemHandle (document);
            
            if (docInfo.lockedByUser == null) {
                // Request the document's unlock URL so the server releases its lock.
                URL unlockUrl = new URL (applet.getCodeBase (),
                    docInfo.documentUnlockUrl);
                URLConnection unlockUrlConn = unlockUrl.openConnection ();
                // Opening the input stream is what sends the request; the response body is never
                // read.
                InputStream unlockInputStream = unlockUrlConn.getInputStream ();
                unlockInputStream.close ();
            }
            
        }
        catch (Exception e) {
            ViewerLogger.logError (this, methodName, e);
        }
        finally {
            applet.getGenericDocViewer ().setCursor (Cursor.getDefaultCursor ());
        }
    }
}
