package com.ibm.mm.viewer;

import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

/**
 * Single-document viewer whose full size view draws through the given POutsideInJNI into the given
 * native window handle.
 */
class POutsideInDocViewer extends PSingleDocViewer {
	private CMBDocument document;
	private CMBAnnotationSet annotationSet;
    private POutsideInFullSizeView fullSizeView;
    private PThumbnailsView thumbnailsView;
    private POutsideInDocModel docModel;
    private POutsideInJNI stellentJni;
    private long nativeWindowHandle;
    
    public POutsideInDocViewer(CMBGenericDocViewer gdv, CMBDocument document, CMBAnnotationSet annoSet, String docName, 
			POutsideInJNI stellentJni, long nativeWindowHandle)
    {
        super(gdv, document, annoSet, docName);
        this.stellentJni = stellentJni;
        this.document = document;
        this.annotationSet = annoSet;
        this.nativeWindowHandle = nativeWindowHandle;
    }
    
    /**
     * Creates a viewer dependant fullSizeView.
     * This method is intended to be overwritten by subclasses to create their viewer specific fullSizeView.
     *
     * @return the created fullSizeView.
     */
    public PFullSizeView createFullSizeView()
    {
        // Built once and reused, so every call returns the same instance.
        if (fullSizeView == null)
          fullSizeView = new POutsideInFullSizeView(this, getDocModel(), stellentJni, nativeWindowHandle);
        fullSizeViews.add(fullSizeView);
        return fullSizeView;
    }
    
    /**
     * Creates a viewer dependant thumbnailsView.
     * This method is intended to be overwritten by subclasses to create their viewer specific thumbnailsView.
     *
     * @return the created thumbnailsView.
     */
    protected PThumbnailsView createThumbnailsView()
    {
        // A new generic thumbnail list view on each call, sized by the generic viewer's thumbnail
        // setting.
        PThumbnailsView thumbnailsView = new PThumbnailListView(this, getDocModel(), getGdv().getThumbnailsSize());
        thumbnailsView.setDoubleBuffered(true);

        return thumbnailsView;
    }
    
    protected PDocModel createDocModel(CMBDocument document, CMBAnnotationSet annoSet)
    {
        // Supplies the model whose enhance, balance and rotate checks are always false.
        return new POutsideInDocModel(document, annoSet);
    }
    
    public void dispose()
    {    
        super.dispose();        
    }
}
