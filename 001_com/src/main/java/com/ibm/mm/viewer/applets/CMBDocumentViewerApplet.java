/*
 * Hosts a generic document viewer in a Swing applet: init loads configuration properties, builds
 * the streaming document and annotation services from them, places the viewer in the content pane
 * and then queues opening of the document described by the applet parameters. Both services are
 * created lazily by their getters and cached, so the viewer and the callback handlers share the
 * same instances through this applet. Save and close handlers are registered on the viewer, and
 * needsSave reports whether any annotation set or document has unsaved changes.
 */
package com.ibm.mm.viewer.applets;

import com.ibm.mm.viewer.CMBDocument;
import com.ibm.mm.viewer.CMBGenericDocViewer;
import com.ibm.mm.viewer.CMBStreamingDocServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class CMBDocumentViewerApplet extends JApplet
{
	static final long serialVersionUID = 0L;

    // ***** Member Variables *****
    private Properties currConfigProperties = null;
    private CMBStreamingDocServices docServices;
    private CMBAnnotationServices annoServices;
    private CMBGenericDocViewer gdv;
    private Hashtable           docToURL = new Hashtable ();
    
    
    // ***** Public Methods *****
    
    // ***** public void init () *****
    public void init ()
    {
        try {
            // A failure to install the platform look and feel is ignored, leaving Swing's default
            // in place.
            UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName ());
        }
        catch (Exception ex) {
            // Do nothing.
        }
        
        getRootPane ().putClientProperty ("defeatSystemEventQueueCheck", Boolean.TRUE);
		
        getContentPane ().setLayout (new BorderLayout ());
		
        URL configURL = null;
        URLConnection configURLConn = null;
        InputStream configInputStream = null;
		
        currConfigProperties = new Properties ();
		
        try {
            String configPropertiesFile = getParameter ("propertiesFile");
            // Without a propertiesFile parameter the bundled defaults are read from the class
            // path; otherwise the name is resolved against the applet's code base, so a relative
            // name loads from the server directory the applet came from.
            if (configPropertiesFile == null) {
                InputStream defaultConfigStream = getClass ().getClassLoader ().getResourceAsStream ("com/ibm/mm/viewer/applets/CMBDocumentViewerApplet.properties");
                try {
                    currConfigProperties.load (defaultConfigStream);
                }
                finally {
                    if (defaultConfigStream != null)
                        defaultConfigStream.close ();
                }
            }
            else {
                configURL = new URL (getCodeBase (), configPropertiesFile);
                configURLConn = configURL.openConnection ();
                configInputStream = configURLConn.getInputStream ();
                currConfigProperties.load (configInputStream);
            }
        }
        catch (MalformedURLException e) {
          // Load errors are only printed; init continues and builds the viewer with whatever
          // properties were read, possibly none.
          System.out.println (PAppletUtilities.getMessage ("Applets.incorrectConfigURL"));
          System.out.println (e);
        }
        catch (IOException e) {
          System.out.println (PAppletUtilities.getMessage ("Applets.ioErrorLoadingConfiguration"));
          System.out.println (e);
        }
        finally {
          if (configInputStream != null) {
            try {
              configInputStream.close ();
            }
            catch (IOException e) {
              // Do nothing.
            }
          }
        }
		
        // Must follow the load above, because getStreamingDocServices adds to currConfigProperties
        // and hands it to the services, and the same object goes to the viewer.
        gdv = new CMBGenericDocViewer (getStreamingDocServices (),
                                       getAnnotationServices (),
                                       currConfigProperties);
        getContentPane ().add (gdv, BorderLayout.CENTER);
		
	gdv.setBackground(Color.white);
		
        gdv.addDocSaveListener (new PSaveDocumentHandler (this));
        gdv.addDocClosedListener (new PClosedDocumentHandler (this));
		
        // open the initial document later on the event dispatch thread
        SwingUtilities.invokeLater (new Runnable ()  {
            public void run () {
                // This constructor builds the document description from the applet's own
                // parameters, and true is passed as the activate flag.
                PDocumentInfo docinfo = new PDocumentInfo (CMBDocumentViewerApplet.this);
                POpenDocumentAction.openDocument (CMBDocumentViewerApplet.this, docinfo, true);
            }
        });
    }
    
    
    // ***** public void destroy () *****
    public void destroy () {
        gdv.terminate (false);
    }
    
    
    public boolean needsSave ()
    {
        // Annotation sets are checked before documents; the first dirty set or modified document
        // ends the scan with true, and false needs both arrays to be clean, which includes both
        // being empty.
        CMBAnnotationSet[] annotationSets = annoServices.getAllAnnotationSets ();
        for (int i = 0; i < annotationSets.length; ++i) {
            if (annotationSets[i].isDirty ()) {
                return true;
            }
        }
        CMBDocument[] documents = docServices.getDocuments ();
        for (int i = 0; i < documents.length; ++i) {
            if (documents[i].isModified ()) {
                return true;
            }
        }
        return false;
    }
    
    
    public void closeAllDocuments ()
    {
        gdv.closeAllDocuments ();
    }
    
    
    public CMBGenericDocViewer getGenericDocViewer ()
    {
        return gdv;
    }
    
    
    public void openDocument (final String docName,
                              final String docUrl,
                              final String strMime,
                              final boolean activate)
    {
        // The open is posted to the event dispatch thread, so callers on other threads do not
        // touch Swing directly; the final parameters are captured by the Runnable.
        SwingUtilities.invokeLater (new Runnable () {
            public void run () {
                PDocumentInfo docinfo = new PDocumentInfo (docName, docUrl, strMime);
                POpenDocumentAction.openDocument (CMBDocumentViewerApplet.this, docinfo, activate);
            }
        });
    }
    
    
    public CMBStreamingDocServices getStreamingDocServices ()
    {
        if (docServices == null) {
            // Only the first call copies documentResourceUrlPrefix into the configuration as
            // overlayPath, and the cached instance is returned afterwards; currConfigProperties
            // must already exist, which init ensures before building the viewer.
            String resourceUrlPrefix = getParameter ("documentResourceUrlPrefix");
            if (resourceUrlPrefix != null)
                currConfigProperties.put ("overlayPath", getParameter ("documentResourceUrlPrefix"));
            docServices = new CMBStreamingDocServices (new PStreamingDocServicesCallbacks (this),
                                                       currConfigProperties);
        }
        return docServices;
    }
    
    
    public CMBAnnotationServices getAnnotationServices ()
    {
        if (annoServices == null) {
            annoServices = new CMBAnnotationServices (new PAnnotationServicesCallbacks (this));
        }
        return annoServices;
    }
    
}
