package com.ibm.mm.viewer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * Scroll action for a full size page view. direction is used as -1 or +1: it multiplies the
 * increment, and its sign picks the previous or next page. block selects a block step rather than
 * a unit step.
 */
class PFullSizeViewScrollAction extends AbstractAction
{
    protected int                   orientation;
    protected int                   direction;
    private   boolean               block;
    private   CMBGenericDocViewer   gdv;

    protected PFullSizeViewScrollAction(CMBGenericDocViewer gdv, String name,
        int orientation, int direction, boolean block)
    {
        super(name);
        this.gdv = gdv;
        this.orientation = orientation;
        this.direction = direction;
        this.block = block;
    }
 /**
 * Checks if it is the end of the page during a
 * virtual page scroll.  If the user is scrolling up, we go to the
 * bottom of the previous page when they hit the top of the current page.
 * Conversely when we scroll down the user goes to
 * the top of the next page when they are at the bottom of the current page.
 *
 * @return true if the page changed
 */
boolean scroll(PDocView docView, boolean canPage)
{
    boolean    pageChanged = false;
    // Expects the view to sit in a viewport inside a JScrollPane two parents up; any other parent
    // makes this cast throw ClassCastException.
    JScrollPane scrollpane = (JScrollPane)(docView.getParent().getParent());
    JViewport  vp = scrollpane.getViewport();
    Component  view;
    int        amount;

    if ((vp != null) && ((view = vp.getView()) != null))
    {
        Rectangle visRect = vp.getViewRect();
        Dimension vSize = view.getSize();

        if (view instanceof Scrollable)
        {
            if (block)
            {
                amount = ((Scrollable)view).getScrollableBlockIncrement(
                    visRect, orientation, direction);
            }
            else
            {
                amount = ((Scrollable)view).getScrollableUnitIncrement(
                    visRect, orientation, direction);
            }
        }
        else
        {
            if (block)
            {
                // Without Scrollable, a vertical block step is one viewport height, a horizontal
                // block step is 0 and a unit step is 10 pixels.
                if (orientation == JScrollBar.VERTICAL)
                    amount = visRect.height;
                else
                    amount = 0;
            }
            else
            {
                amount = 10;
            }
        }

        // Only the vertical case moves the rectangle.
        if (orientation == JScrollBar.VERTICAL)
        {
            visRect.y += amount * direction;

            // Clamp to the bottom first and the top second, so a view shorter than the viewport
            // ends at y = 0. Example: view 500 high, viewport 600: the bottom clamp gives -100,
            // the top clamp gives 0.
            if ((visRect.y + visRect.height) > vSize.height)
                visRect.y = (vSize.height - visRect.height);

            if (visRect.y < 0)
                visRect.y = 0;
        }

        Point oldViewPosition  = vp.getViewPosition();

        // An unchanged position after clamping means the view is already at its top or bottom
        // edge, so the scroll becomes a page change when paging is allowed.
        if ((oldViewPosition.y == visRect.y) && canPage) // virtual page
        {
            //----------------------------------------------------------
            // Scrolling a 'virtual' page up or down
            //----------------------------------------------------------
            if (direction < 0) // up
            {
                //------------------------------------------------------
                // We scroll to the end of the previous page
                //------------------------------------------------------
                if (gdv.canPrevPage())
                {
                    gdv.prevPage();
                    pageChanged = true;
                    // Goto the end of the new page
                    visRect = vp.getViewRect();
                    // Bottom of the page: view height minus viewport height.
                    visRect.y = (vp.getView().getSize().height - visRect.height);
                    ((PFullSizePageView)docView).scrollRectToVisible(visRect);
                }
            }
            else // down
            {
                //------------------------------------------------------
                // We scroll to the start (top) of the next page
                //------------------------------------------------------
                if (gdv.canNextPage())
                {
                    // Goto the top of the window of the current page
                    visRect.y = 0 ;
                    ((PFullSizePageView)docView).scrollRectToVisible(visRect);

                    // Goto the top of the window of the new page
                    gdv.nextPage();
                    pageChanged = true;
                    // Read the rectangle again after the page change, because the viewport may
                    // differ for the new page.
                    visRect = vp.getViewRect();
                    visRect.y = 0;
                    ((PFullSizePageView)docView).scrollRectToVisible(visRect);
                }
            }
        }                                                   // end PAGE scrolling
        else  // the scrolling is within the same page
        {
            ((PFullSizePageView)docView).scrollRectToVisible(visRect);
            vp.revalidate();
        }                                                      // end SAME page scrolling
    }                                                               // end vp != null

    return pageChanged;
}

public void actionPerformed(ActionEvent e)
{
    PDocView docView = gdv.getSelectedView();
    // Only the selected view may turn pages; the mirrored scroll below passes false.
    boolean pageChanged = scroll(docView, true);

    if (gdv.isScrollingLocked())
    {
        if (pageChanged)
        {
            // After a page change the other view copies the selected view's visible rectangle
            // instead of repeating the step, which keeps the two views aligned.
            Rectangle visRect = gdv.getSelectedView().getVisibleRect();
            docView = gdv.getOtherView();
            ((PFullSizePageView)docView).scrollRectToVisible(visRect);
        }
        else // do the same scroll
        {
            docView = gdv.getOtherView();
            // The temporary flag is set only around the mirrored scroll of the other view.
            gdv.setSelectedViewTemporary(true);
            scroll(docView, false);
            gdv.setSelectedViewTemporary(false);
        }
    }
}
}
