/*
 * Supplies the annotation services with callbacks for the applet: storing, reading and removing
 * annotation parts do nothing, and privilege checks are answered from the PDocumentInfo registered
 * as the annotation set's item handle.
 */
package com.ibm.mm.viewer.applets;

import com.ibm.mm.viewer.annotation.CMBAnnotationServicesCallbacks;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

import java.io.InputStream;
import java.io.Serializable;

class PAnnotationServicesCallbacks extends CMBAnnotationServicesCallbacks implements Serializable
{
    CMBDocumentViewerApplet applet;
    
    // ***** Constructors *****
    
    public PAnnotationServicesCallbacks (CMBDocumentViewerApplet applet) {
        this.applet = applet;
    }
    
    
    // ***** Public Methods *****
    
    public InputStream getAnnotationPart (CMBAnnotationSet annotationSet, int partIndex)
    {
        // No op in applet scenario.
        return null;
    }
    
    
    public boolean getPrivilege (CMBAnnotationSet annotationSet, int privilege)
    {
        // The item handle is cast to PDocumentInfo; when none is registered every privilege is
        // granted.
        PDocumentInfo docInfo = (PDocumentInfo)annotationSet.getAnnotationServices ().getItemHandle (annotationSet);
        if (docInfo == null) {
            return true;
        }
        // Privileges 8, 62 and 50 follow annotationEditPrivilege; 7 and every other value return
        // true, so only those three can be denied.
        if (privilege == 8) {
            return docInfo.annotationEditPrivilege;
        }
        else if (privilege == 62) {
            return docInfo.annotationEditPrivilege;
        }
        else if (privilege == 50) {
            return docInfo.annotationEditPrivilege;
        }
        else if (privilege == 7) {
            return true;
        }
        else {
            return true;
        }
    }
    
    
    /**
     * Nothing is stored; the returned part index is always 1.
     */
    public int addAnnotationPart (CMBAnnotationSet annotationSet, byte[] data)
    {
        // No op in applet scenario.
        return 1;
    }
    
    
    public void updateAnnotationPart (CMBAnnotationSet annotationSet, byte[] data, int partIndex)
    {
        // No op in applet scenario.
    }
    
    
    public void removeAnnotationPart (CMBAnnotationSet annotationSet, int partIndex)
    {
        // No op in applet scenario.
    }
    
    
    public boolean traceEnabled ()
    {
        return false;
    }
    
    
    /**
     * Writes to standard output with a fixed prefix, while traceEnabled here returns false.
     */
    public void trace (String message)
    {
        System.out.print ("PAnnotationServicesCallbacks.trace: ");
        System.out.println (message);
    }
    
}
