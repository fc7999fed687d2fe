/*
 * Describes one document to open: its name, the URLs and MIME types of its content and annotation
 * parts, lock and unlock URLs, and privilege flags. One constructor reads all of this from applet
 * parameters; the other builds a single-part document from explicit values and leaves the rest at
 * Java defaults.
 */
package com.ibm.mm.viewer.applets;

import com.ibm.ecm.servicability.ViewerLogger;

class PDocumentInfo
{
    public String documentName;
    /**
     * Stays at one part when no contentPartCount parameter is given or it fails to parse;
     * annotationPartCount likewise stays at zero.
     */
    public int contentPartCount = 1;
    public int annotationPartCount;
    public String[] contentPartUrls;
    public String[] annotationPartUrls;
    public String[] contentPartMimeTypes;
    public String[] annotationPartMimeTypes;
    public String documentLockUrl;
    public String documentUnlockUrl;
    public String documentResourceUrlPrefix;
    public boolean annotationEditPrivilege;
    public boolean contentEditPrivilege;
    public boolean exportPrivilege;
    public boolean printPrivilege;
    public String lockedByUser;
    
    public PDocumentInfo (CMBDocumentViewerApplet applet)
    {
        String methodName = "PDocumentInfo";
        String param = applet.getParameter ("contentPartCount");
        if (param != null) {
            try {
                contentPartCount = Integer.parseInt (param);
            }
            catch (NumberFormatException e) {
                ViewerLogger.logError (this, methodName, e);
            }
        }
        
        param = applet.getParameter ("annotationPartCount");
        if (param != null) {
            try {
                annotationPartCount = Integer.parseInt (param);
            }
            catch (NumberFormatException e) {
                ViewerLogger.logError (this, methodName, e);
            }
        }
        
        contentPartUrls = new String[contentPartCount];
        for (int i = 0; i < contentPartCount; ++i) {
            // Parameter names are numbered from 1, so a count of 2 reads contentPartUrl1 and
            // contentPartUrl2; a missing parameter leaves null in that slot.
            contentPartUrls[i] = applet.getParameter ("contentPartUrl" + (i+1));
        }
        
        documentName = applet.getParameter ("documentName");
        if (documentName == null) {
            try {
                // With a content part count of zero the index fails, the error is logged and
                // documentName stays null.
                documentName = contentPartUrls[0];
            }
            catch (Exception e) {
                ViewerLogger.logError (this, methodName, e);
            }
        }
        
        // The URL array always has at least one slot, so annotationPartUrl1 is read even when the
        // count is 0, while the MIME type array below uses the count as is and is then empty.
        annotationPartUrls = new String[Math.max (1, annotationPartCount)];
        for (int i = 0; i < Math.max (1, annotationPartCount); ++i) {
            annotationPartUrls[i] = applet.getParameter ("annotationPartUrl" + (i+1));
        }
        
        contentPartMimeTypes = new String[contentPartCount];
        for (int i = 0; i < contentPartCount; ++i) {
            contentPartMimeTypes[i] = applet.getParameter ("contentPartMimeType" + (i+1));
        }
        
        annotationPartMimeTypes = new String[annotationPartCount];
        for (int i = 0; i < annotationPartCount; ++i) {
            annotationPartMimeTypes[i] = applet.getParameter ("annotationPartMimeType" + (i+1));
        }
        
        documentLockUrl = applet.getParameter ("documentLockUrl");
        documentUnlockUrl = applet.getParameter ("documentUnlockUrl");
        documentResourceUrlPrefix = applet.getParameter ("documentResourceUrlPrefix");
        // When the parameter is absent, edit privileges default to false and export and print to
        // true.
        annotationEditPrivilege = PAppletUtils.getBooleanParameter (applet, "annotationEditPrivilege", false);
        contentEditPrivilege = PAppletUtils.getBooleanParameter (applet, "contentEditPrivilege", false);
        exportPrivilege = PAppletUtils.getBooleanParameter (applet, "exportPrivilege", true);
        printPrivilege = PAppletUtils.getBooleanParameter (applet, "printPrivilege", true);
        lockedByUser = applet.getParameter ("lockedByUser");
    }
    
    public PDocumentInfo (String documentName, String documentUrl,
            String documentMimeType)
    {
        this.documentName = documentName;
        // Annotation arrays, lock URLs and lockedByUser stay null and both edit privileges stay
        // false; only export and print are granted.
        contentPartCount = 1;
        contentPartUrls = new String[] {documentUrl};
        contentPartMimeTypes = new String[] {documentMimeType};
        exportPrivilege = true;
        printPrivilege = true;
    }
}
