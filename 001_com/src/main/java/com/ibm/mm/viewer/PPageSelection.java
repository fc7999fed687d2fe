package com.ibm.mm.viewer;

import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class has the Page Selection Flavor used when DnD is 
 * used to transfer pages between viewers.  PPageSelection supports
 * serialization and Transferable so it can work with JVM Drag and Drop.
 *
 * Process for using this:
 * <ul>
 * <li>Create PPageSelection with Selection Info for the docs and pages
 * <li>Do the DnD using the supported flavors
 * <li>If flavor is remote that triggers the copy of the selected pages into byte arrays
 * <li>If flavor is local you don't have to wait for any copy
 * <li>Get the document using this group of calls:
 * <p>
 * <code>CMBDocument doc = ps.getSelectedDoc();</code>
 * <p>
 * <code>CMBAnnotationSet anno = ps.getSelectedAnno();</code>
 * <p>
 * <code>int pageNumbers[] = ps.getPageNumbers();</code>
 * </ul>
 */
class PPageSelection implements Transferable, Serializable {


    // Flavor necessary to tell DnD we want a local Java object
    public static DataFlavor localPageSelectionFlavor =
                      new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType +
                      ";class=com.ibm.mm.viewer.PPageSelection", "Local Page Selection");

    // Flavor necessary to get around local boundaries.  Requires CMBStreamingDocServices
    public static DataFlavor remotePageSelectionFlavor =
                      new DataFlavor(DataFlavor.javaSerializedObjectMimeType +
                      ";class=com.ibm.mm.viewer.PPageSelection", "Page Selection Stream");

    private static DataFlavor[] dataFlavors = {localPageSelectionFlavor,
                                               remotePageSelectionFlavor};

    private transient CMBStreamingDocServices docServices;
    private transient CMBAnnotationServices annoServices;

    private transient CMBDocument _selectedDoc;
    private transient CMBAnnotationSet _selectedAnno;
    private int[] _pageNumbers;
    private byte _docByteArray[];
    private byte _annoByteArray[];
    private transient PPageModel _selectedModel;
    private String _mimeType;
    private String _format;
    private transient Serializable _relatedInfo;
    private byte _relatedInfoByteArray[];

    /**
     * Default Constructor
     */
    public PPageSelection() {
    }


    /**
     * Used to select pages in a document for DnD.
     *
     * @param doc       A CMBDocument instance to be selected for DnD
     * @param anno      A CMBAnnotationSet instance to be selected for DnD
     * @param selectedPageNumbers
     *                  The int pageNumbers[] which indicates which pages
     *                  are selected.
     */

    public PPageSelection( CMBDocument doc, CMBAnnotationSet anno, int[] selectedPageNumbers ) {
        _selectedDoc = doc;
        _selectedAnno = anno;
        _pageNumbers = selectedPageNumbers;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return dataFlavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        if( flavor.equals(localPageSelectionFlavor) ||
            flavor.equals(remotePageSelectionFlavor) ) {
            return true;
        }
        else {
            return false;
        }
    }

    public Object getTransferData(DataFlavor flavor)
    throws UnsupportedFlavorException, IOException {

        if(!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }

        if(flavor.equals(localPageSelectionFlavor)) {
            return this;
        }
        else if(flavor.equals(remotePageSelectionFlavor)) {
            writeDocumentToByteArray();
            return this;
        }
        else {
            return null;
        }
        
    }

    private void writeDocumentToByteArray() {
        
        ByteArrayOutputStream docOutStream = new ByteArrayOutputStream();
        ByteArrayOutputStream annoOutStream = new ByteArrayOutputStream();

        try {
            _mimeType = _selectedDoc.getMimeType();
            _format = _selectedAnno.getAnnotationFormat();
            CMBDocument transferDoc = docServices.createDocument( _mimeType );
            CMBAnnotationSet transferAnno = annoServices.loadAnnotationSet(
                null, _selectedAnno.getAnnotationFormat(),
                transferDoc.getAnnotationPosition(), 1, 0);

            for (int pageIndex = 0; pageIndex < _pageNumbers.length; pageIndex++) {
                docServices.copyPages( _selectedDoc, _pageNumbers[pageIndex], _pageNumbers[pageIndex], transferDoc, pageIndex );

                CMBPageAnnotation[] annotations = _selectedAnno.getPageAnnotations( _pageNumbers[pageIndex]);
                for (int i = 0; i < annotations.length; i++) {
                    CMBPageAnnotation annotation = (CMBPageAnnotation)annotations[i].clone();
                    annotation.setPageNumber(pageIndex+1);
                    annotation.setCanHide(true);
                    annotation.setCanShow(true);
                    annotation.setCanUpdate(true);
                    annotation.setCanDelete(true);
                    try {
                        transferAnno.addAnnotation(annotation);
                    }
                    catch (Exception e) {
                    }
                }
            }
            transferDoc.write( docOutStream );
            transferAnno.write( annoOutStream );
        }
        catch( Exception e ) {
            throw new IllegalStateException("Unable to copy selected pages", e);
        }

        _docByteArray = docOutStream.toByteArray();
        _annoByteArray = annoOutStream.toByteArray();

        // Right now we will only serialize related info automatically for remote flavor
        if( _relatedInfo != null) {
            ByteArrayOutputStream relatedInfoOutStream = new ByteArrayOutputStream();
            try {
                ObjectOutputStream objectStream = new ObjectOutputStream(relatedInfoOutStream);
                objectStream.writeObject(_relatedInfo);
            }
            catch (IOException e) {
                throw new IllegalStateException("Unable to serialize related info", e);
            }
            _relatedInfoByteArray = relatedInfoOutStream.toByteArray();
        }

    }

    protected void readDocumentFromByteArray() {
        try {
            ByteArrayInputStream docInStream = new ByteArrayInputStream(_docByteArray);
            ByteArrayInputStream annoInStream = new ByteArrayInputStream(_annoByteArray);

            _selectedDoc = docServices.loadDocument(docInStream, 1, _mimeType, _mimeType, annoInStream, null);
            _selectedAnno = annoServices.loadAnnotationSet( annoInStream, _format, (_selectedDoc).getAnnotationPosition(), 1, 0 );
            _pageNumbers = new int[_selectedDoc.getPageCount()];
            for (int i = 0; i < _pageNumbers.length; i++) {
                _pageNumbers[i] = i+1;
            }

            // Read the related Info if necessary
            if( _relatedInfoByteArray != null) {
                ByteArrayInputStream relatedInfoInStream = new ByteArrayInputStream(_relatedInfoByteArray);
                ObjectInputStream objectStream = new ObjectInputStream(relatedInfoInStream);
                _relatedInfo = (Serializable)objectStream.readObject();
            }
        }
        catch (Exception e) {
            throw new IllegalStateException("Unable to load transferred pages", e);
        }
    }

    public int[] getPageNumbers() {
        return _pageNumbers;
    }

    public CMBDocument getSelectedDoc() {
        return _selectedDoc;
    }

    public CMBAnnotationSet getSelectedAnno() {
        return _selectedAnno;
    }

    public void setSelectedAnno(CMBAnnotationSet selectedAnno) {
        _selectedAnno = selectedAnno;
    }
    public PPageModel getSelectedModel() {
        return _selectedModel;
    }

    public void setSelectedModel(PPageModel selectedModel) {
        _selectedModel = selectedModel;
    }

    public CMBAnnotationServices getAnnoServices() {
        return annoServices;
    }

    public CMBStreamingDocServices getDocServices() {
        return docServices;
    }

    public void setAnnoServices(CMBAnnotationServices annoServices) {
        this.annoServices = annoServices;
    }

    public void setDocServices(CMBStreamingDocServices docServices) {
        this.docServices = docServices;
    }

    public Serializable getRelatedInfo() {
        return _relatedInfo;
    }

    public void setRelatedInfo(Serializable relatedInfo) {
        _relatedInfo = relatedInfo;
    }
}
