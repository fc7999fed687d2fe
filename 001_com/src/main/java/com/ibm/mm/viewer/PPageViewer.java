package com.ibm.mm.viewer;

import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

/**
 * Single document viewer that shows the document as pages.
 *
 */
class PPageViewer extends PSingleDocViewer
{
    /**
     * Creates the page view.
	 * @param _gdv - Parent viewer
     * @param newDoc - Document model.
     * @param _anno - Annotation set.
     * @param docName - Document name.
     */
    public PPageViewer(CMBGenericDocViewer _gdv, CMBDocument newDoc, CMBAnnotationSet _anno, String docName)
    {
        super(_gdv, newDoc, _anno, docName);
    }

    
    public PFullSizeView createFullSizeView()
    {
    	// Each full-size view is recorded in fullSizeViews before it is returned.
    	PFullSizePageView view = new PFullSizePageView( this, getDocModel());
    	fullSizeViews.add( view );
        return view;
    }

    
	// Overriding base class createDocModel method.  
	// This overriding class creates a PageModel.
	protected PDocModel createDocModel(CMBDocument document, CMBAnnotationSet annotationSet) 
	{
	    return new PPageModel(document, annotationSet);
	}
	
	// overriding base class createThumbnailsView.  instead of creating a PThumbnailViews
	// we will create the PThumbnailListView class.
	protected PThumbnailsView createThumbnailsView()
	{
		PThumbnailListView v = new PThumbnailListView(this, getDocModel(), getGdv().getThumbnailsSize());
        // The thumbnail list view is registered on the parent viewer so it receives
        // document-selection events.
        getGdv().addDocSelectedListener(v);
        return v;
	}
}
