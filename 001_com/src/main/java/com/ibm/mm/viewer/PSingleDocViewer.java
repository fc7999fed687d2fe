/*
 * Ties one document to its model, a thumbnails view built on first request, and a list of
 * full-size views, leaving subclasses to create each of them. The model is created and named in
 * the constructor. dispose tears down the views, then the thumbnails, then the model.
 */
package com.ibm.mm.viewer;

import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

import java.awt.Container;
import java.util.ArrayList;

abstract class PSingleDocViewer
{
    /**
     * Counted, fetched, removed and disposed here; nothing in this class adds to it.
     */
    ArrayList fullSizeViews = new ArrayList();
    private PDocModel docModel;
    private PThumbnailsView thumbnailsView;
    private CMBGenericDocViewer gdv;

    /**
     * Being private, it leaves the protected constructor as the only one subclasses can call.
     */
    @SuppressWarnings("unused")
	private PSingleDocViewer()
    {
    }

    protected PSingleDocViewer(CMBGenericDocViewer gdv, CMBDocument doc, CMBAnnotationSet ca, String docName)
    {
        this.gdv = gdv;
        // createDocModel runs inside this constructor, so a subclass override sees its own fields
        // not yet initialized; it must not return null, or setDocName throws.
        docModel = createDocModel(doc, ca);
        docModel.setDocName(docName);
    }

    public CMBGenericDocViewer getGdv()
    {
        return gdv;
    }

    public abstract PFullSizeView createFullSizeView();

    /**
     * Detaches the view from its container and revalidates so the layout refreshes before the view
     * is disposed.
     */
    public void destroyFullSizeView(PFullSizeView view)
    {
        fullSizeViews.remove(view);
        Container parent = view.getParent();
        if(parent != null)
        {
            parent.remove(view);
            parent.validate();
        }
        view.dispose();
    }

    public int getFullSizeViewCount()
    {
        return fullSizeViews.size();
    }

    public PFullSizeView getFullSizeView(int i)
    {
        return (PFullSizeView)fullSizeViews.get(i);
    }

    protected abstract PDocModel createDocModel(CMBDocument doc, CMBAnnotationSet ca);

    public PDocModel getDocModel()
    {
        return docModel;
    }

    protected abstract PThumbnailsView createThumbnailsView();

    /**
     * Built once and then reused; after dispose the model is null, so this returns null.
     */
    public PThumbnailsView getThumbnailsView()
    {
        if(thumbnailsView == null && docModel != null)
        {
            thumbnailsView = createThumbnailsView();
        }
        return thumbnailsView;
    }

    public void dispose()
    {
        int i;
        for(i = 0; i < fullSizeViews.size(); i++)
        {
            PFullSizeView view = (PFullSizeView)fullSizeViews.get(i);
            Container parent = view.getParent();
            if(parent != null)
            {
                parent.remove(view);
                parent.validate();
            }
            view.dispose();
        }
        fullSizeViews.clear();
        if(thumbnailsView != null)
        {
            thumbnailsView.dispose();
            thumbnailsView = null;
        }
        if(docModel != null)
        {
            docModel.dispose();
            docModel = null;
        }
    }
}
