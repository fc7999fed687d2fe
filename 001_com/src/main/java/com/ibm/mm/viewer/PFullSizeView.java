package com.ibm.mm.viewer;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Superclass for the view of a model containing a FullSizePage object. 
 */
abstract class PFullSizeView extends PDocView
{
    /**
     * Creates a new PFullSizeView that is associated with the specified viewer and of the specified model type.
     * @param viewer The PSingleDocViewer that is associated with this PDocView, or null.
     * @param model The PDocModel representing this PDocView.
     */
    protected PFullSizeView(PSingleDocViewer viewer, PDocModel model)
    {
        super(viewer, model);
    }

    // View layout actions
    //--------------------------------------------------------------------------

    boolean canFitWidth()
    {
        // Every fit query reports false and the fit actions below do nothing, so this view never
        // changes its layout through fitting.
        return false;
    }

    boolean canFitHeight()
    {
        return false;
    }

    boolean canFitInWindow()
    {
        return false;
    }

    boolean canFitActualSize()
    {
        return false;
    }

    int getFit()
    {
        return 0;
    }

    void fitWidth()
    {
    }

    void fitHeight()
    {
    }

    void fitInWindow()
    {
    }

    void fitActualSize()
    {
    }

    void refit(Dimension viewDim, int vScrollBarWidth, int hScrollBarHeight)
    {
        // Refit is the one layout action that does work here: it passes the view size and both
        // scroll bar sizes on to the model.
        getDocModel().refit(viewDim, vScrollBarWidth, hScrollBarHeight);
    }

    // Scale actions
    //--------------------------------------------------------------------------

    boolean canScale()
    {
        // Scaling is fixed: the zoom queries report false, zoomIn, zoomOut and setScale ignore
        // their input, and getScale always returns 1.0.
        return false;
    }

    boolean canZoomIn()
    {
        return false;
    }

    boolean canZoomOut()
    {
        return false;
    }

    void zoomIn()
    {
    }

    void zoomOut()
    {
    }

    double getScale()
    {
        return 1.0;
    }

    void setScale(double newScale)
    {
    }

    abstract Rectangle getSelectAreaRectangle();

    abstract void setSelectAreaRectangle(Rectangle r);

    /**
     * Returns an image containing a portion of this view.
     * @return The image of the portion.
     */
    abstract Image getSubImage() throws CMBViewerException;

    /**
     * Stores the state of this view into its model.
     */
    abstract void setViewStateIntoModel();

    /**
     * Returns the <code>true</code> if find has been implemented for this
     * particular view and <code>false</code> otherwise.
     * @return <code>true</code> if the the find action has been implemented.
     */
    boolean canFind()
    {
        return false;
    }

    /**
     * Not supported by the <code>PFullSizeView</code>.
     */
    boolean find(String searchStr, boolean caseSensitive, boolean backwards)
    {
        // Callers are expected to check canFind(), which is always false here, before calling
        // find.
        throw new UnsupportedOperationException();
    }

    /**
     * Always false.
     */
    public boolean isTextSelected()
    {
        return false;
    }

    /**
     * Not supportd by the <code>PFullSizeView</code>.
     */
    public void copyTextToClipboard()
    {
        // isTextSelected() is always false, so callers that check it first never reach this.
        throw new UnsupportedOperationException();
    }
}
