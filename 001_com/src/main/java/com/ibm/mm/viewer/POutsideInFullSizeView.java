package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

class POutsideInFullSizeView
extends PFullSizeView
implements CMBGenericDocStateChangedListener
{
    /**
     * Gap in pixels the native viewer draws around and between pages.
     */
    static final int STELLENT_BORDER_WIDTH = 18;
    /**
     * A page is laid out as 8.5 × 11 at 120 px, so 1020 × 1320 px at scale 1.
     */
    static final int DISPLAY_RESOLUTION = 120;
    static final double PAGE_WIDTH = 8.5;
    static final double PAGE_HEIGHT = 11.0;
    /**
     * Zoom in and out clamp to this range. setScale and the fit methods do not.
     */
    static final double MAX_SCALE = 2.0;
    static final double MIN_SCALE = 0.1;

    private ParentCanvas parentCanvas;
    private JScrollBar vscrollbar;
    private JScrollBar hscrollbar;
    private POutsideInJNI stellentJni;
    private long nativeViewerHandle;
    private int hScrollRangeMin;
    private int hScrollRangeMax;
    private int hScrollPosition;
    private int hScrollPageSize;
    private int vScrollRangeMin;
    private int vScrollRangeMax;
    private int vScrollPosition;
    private int vScrollPageSize;
    private boolean settingPagePosition;
    private AnnotationCanvas annotationCanvas;

    private String lastSearchText;
    private boolean lastMatchCase;

    private boolean withinPaint;


    private javax.swing.JPopupMenu pagePopupMenu;
    private javax.swing.JPopupMenu doctabPopupMenu;
    private javax.swing.JPopupMenu selectAreaPopupMenu;


    /**
     * 0 is a manual scale, 1 is fit width, 2 fit height, 3 fit in window and 4 actual size, as
     * mapped in refit.
     */
    int fit = 0;

    public POutsideInFullSizeView(PSingleDocViewer viewer, PDocModel model, POutsideInJNI stellentJni, long nativeWindowHandle)
    {
        super(viewer, model);

        // Turn off lightweight popups so they don't get hidden by our canvas
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

        this.stellentJni = stellentJni;
        this.nativeViewerHandle = nativeWindowHandle;

        setLayout(new BorderLayout());
        this.parentCanvas = new ParentCanvas();
        add(this.parentCanvas, BorderLayout.CENTER);
        this.vscrollbar = new VScrollBar();
        add(this.vscrollbar, BorderLayout.AFTER_LINE_ENDS);
        this.hscrollbar = new HScrollBar();
        add(this.hscrollbar, BorderLayout.SOUTH);

        model.addDocStateChangedListener(this);
    }

    public void dispose()
    {
        // Nulling the scrollbars makes every queued or later scroll callback skip its Swing
        // update.
        this.vscrollbar = null;
        this.hscrollbar = null;

        if (getDocModel() != null)
        {
            getDocModel().removeDocStateChangedListener(this);
        }
        super.dispose();
    }

    /**
     * Sets the cursor for the component.
     */
    public void setCursor(Cursor c)
    {
        // Forwards to the overlay canvas, which is created when the parent canvas is first added
        // to a displayable hierarchy.
        this.annotationCanvas.setCursor(c);
    }

    /**
     * Returns a subImage of the current image, if one is selected.
     */
    Image getSubImage() throws CMBViewerException
    {
        return this.annotationCanvas.getSubImage();
    }

    private double oldScale = 1.0;

    /**
     * Returns true if the PSingleDocViewer can find text.
     */
    public boolean canFind()
    {
        return true;
    }

    /**
     * Find the specified text in the current document.
     * @param reverse If true, do a reverse search
     */
    public boolean find(String text, boolean matchCase, boolean reverse)
    {
        long result;

        // The same text with the same case setting continues the previous search, and the
        // direction may change between calls. Changing the text or the case setting starts a new
        // search.
        if (text.equals(this.lastSearchText) && this.lastMatchCase == matchCase)
        {
            result = this.stellentJni.searchNext(this.nativeViewerHandle, reverse);
        }
        else
        {
            result = this.stellentJni.search(this.nativeViewerHandle, text, matchCase, reverse);
            this.lastSearchText = text;
            this.lastMatchCase = matchCase;
        }
        return result == 0; // STELLENT treats returning 0 as successful
    }

    /**
     * Returns a component that can be used for displaying a full-sized view of annotations.
     */
    public JComponent getAnnotationComponent()
    {
        return null;
    }

    /**
     * Horizontal scroll units per page plus one border. At scale 1 the page is 8.5 × 120 = 1020 px
     * and the total is 1056 px. With a range of 528, that is 2 px per unit, so (1020 + 18) / 2 =
     * 519 units.
     */
    private double getHScrollPerPage( )
    {
        // Total size of document horizontally
        double pageWidthPixels = PAGE_WIDTH * DISPLAY_RESOLUTION * getScale();
        double totalSizePixels =  pageWidthPixels + (2 * STELLENT_BORDER_WIDTH);

        // Total scrollbar size
        double scrollRange = this.hScrollRangeMax - this.hScrollRangeMin;
        // Before the native viewer reports a range, the component width stands in so the division
        // does not divide by zero.
        if (scrollRange == 0)
        {
            scrollRange = getWidth();
        }

        // Pixels per scroll
        double pixelsPerScroll = totalSizePixels / scrollRange;

        // Size of a page including space between pages
        double pixelsPerPage = pageWidthPixels + STELLENT_BORDER_WIDTH;

        // Pages per scroll
        double scrollPerPage = pixelsPerPage / pixelsPerScroll;

        return scrollPerPage;
    }


    /**
     * Vertical scroll units per page. At scale 1, 3 pages take 3 × 1320 + 4 × 18 = 4032 px. With a
     * range of 2016, that is 2 px per unit, giving (1320 + 18) / 2 = 669 units.
     */
    private double getVScrollPerPage()
    {
        POutsideInDocModel docModel = (POutsideInDocModel)getDocModel();
        int pageCount = docModel.getPageCount();

        // Returns 0 when there are no pages, and callers must not divide by it then.
        if (pageCount <= 0)
        {
            return 0;
        }


        // Total size of document vertically
        double pageHeightPixels = PAGE_HEIGHT * DISPLAY_RESOLUTION * getScale();
        double actualSizePixels =  pageHeightPixels * pageCount + STELLENT_BORDER_WIDTH * (pageCount + 1);

        // Total scrollbar size
        double scrollRange = this.vScrollRangeMax - this.vScrollRangeMin;
        if (scrollRange == 0)
        {
            scrollRange = getHeight();
        }

        // Pixels per scroll
        double pixelsPerScroll = actualSizePixels / scrollRange;

        // Size of a page including space between pages
        double pixelsPerPage = pageHeightPixels + STELLENT_BORDER_WIDTH;

        // Pages per scroll
        double scrollPerPage = pixelsPerPage / pixelsPerScroll;

        return scrollPerPage;
    }


    /**
     * Gets the current scale of the document.
     */
    double getScale()
    {
        return getDocModel().getScale();
    }


    private class ParentCanvas extends Panel implements ComponentListener
    {
        public ParentCanvas()
        {
            System.getProperty("Background");

            setBackground(SystemColor.controlShadow);

            setLayout(new BorderLayout());
            setFocusable(false);
            // A zero preferred size lets the centre slot take whatever space the scrollbars leave.
            setPreferredSize(new Dimension(0,0));
            addComponentListener(this);
        }

        public void addNotify()
        {
            // The peer is created first, because the native viewer is attached to this canvas
            // right after.
            super.addNotify();
            stellentJni.setDWordOption(nativeViewerHandle, 0x52A34, 0x09);

            // The native window is sized before it is attached, so it starts at the canvas size.
            stellentJni.resizeViewerWindow(nativeViewerHandle, getWidth(), getHeight());
            stellentJni.parentViewerWindow(nativeViewerHandle, this);

            // Add an annotation overlay canvas
            if (annotationCanvas == null)
            {
                annotationCanvas = new AnnotationCanvas();
            }
            add(annotationCanvas, BorderLayout.CENTER);
            // Walks from the overlay up to the root and turns off double buffering on every
            // JComponent ancestor. The overlay itself is a Panel and is not affected.
            noDoubleBuffering(annotationCanvas);
            stellentJni.makeTransparent(POutsideInFullSizeView.this.annotationCanvas);
        }

        public void removeNotify()
        {
            // The native viewer is detached before the overlay is removed and before the peer is
            // destroyed.
            stellentJni.parentViewerWindow(nativeViewerHandle, null);
            remove(annotationCanvas);
            super.removeNotify();
        }

        private void noDoubleBuffering(Component c)
        {
            while (c != null)
            {
                if (c instanceof JComponent)
                {
                    ((JComponent)c).setDoubleBuffered(false);
                }
                c = c.getParent();
            }
        }

        public void componentHidden(ComponentEvent e)
        {
        }
        public void componentMoved(ComponentEvent e)
        {
        }
        /**
         * The native window is resized before refit, so fit scales are computed against the new
         * size.
         */
        public void componentResized(ComponentEvent e)
        {
            stellentJni.resizeViewerWindow(nativeViewerHandle, getWidth(), getHeight());
            refit();
        }

        public void componentShown(ComponentEvent e)
        {
        }

        public void paint(Graphics g)
        {
            // The native viewer paints this area itself
        }
        /**
         * Calls paint directly instead of the default update, which would clear the area first.
         */
        public void update(Graphics g)
        {
            paint(g);
        }
    }

    void onPaint(Rectangle r)
    {
        // Paints that this view requested itself are not echoed back as overlay repaints.
        if (!this.withinPaint)
        {
            // Repaint the annotation overlay for the area the native viewer painted
            annotationCanvas.repaint(r.x, r.y, r.width, r.height);
        }
    }

    void onVScrollPageSizeChanged(final int pageSize)
    {
        this.vScrollPageSize = pageSize;
        if (this.vscrollbar != null)
        {
            // Native callbacks store their value at once, but Swing components are only touched
            // inside invokeLater. The null check inside the runnable covers a dispose that happens
            // before the runnable runs.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (POutsideInFullSizeView.this.annotationCanvas != null)
                    {
                        // Adjust annotation view scales
                        POutsideInFullSizeView.this.annotationCanvas.updateAnnotationViewScales();
                    }

                    if (POutsideInFullSizeView.this.vscrollbar != null)
                    {
                        POutsideInFullSizeView.this.vscrollbar.setVisibleAmount(pageSize);
                        POutsideInFullSizeView.this.vscrollbar.setBlockIncrement(pageSize);
                    }
                }
            });
        }
    }

    void onVScrollPositionChanged(final int position)
    {
        this.vScrollPosition = position;
        if (this.vscrollbar != null)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // Compute the page position
                    POutsideInDocModel docModel = (POutsideInDocModel)getDocModel();

                    if (docModel != null)
                    {
                        int pageCount = docModel.getPageCount();
                        if (pageCount > 0)
                        {
                            // Converts the native vertical position into a 1-based page position.
                            // With 1338 units per page, position 1400 gives 1400 / 1338 + 1 = 2.
                            // The units-per-page value is truncated to an int before the division.
                            int newPagePosition = POutsideInFullSizeView.this.vScrollPosition / (int)getVScrollPerPage() + 1;
                            if (docModel.getCurrentPagePosition() != newPagePosition)
                            {
                                // While this flag is set, genericDocStateChanged does not compute
                                // and send scroll positions back to the native viewer, so the page
                                // change reported here does not scroll the view a second time.
                                settingPagePosition = true;
                                docModel.setCurrentPagePosition(newPagePosition);
                                settingPagePosition = false;
                            }
                        }
                    }


                    // The scrollbar value is not pushed while the scrollbar's own adjustment
                    // handler is running.
                    if (POutsideInFullSizeView.this.vscrollbar != null &&
                        !POutsideInFullSizeView.this.vscrolling)
                    {
                        // prevent scroll adjustment from feeding back in
                        POutsideInFullSizeView.this.inScrollCallback = true;
                        // setValue fires adjustmentValueChanged synchronously. With
                        // inScrollCallback set, that handler skips vScroll, so a position that
                        // came from the native viewer is never sent back to it.
                        POutsideInFullSizeView.this.vscrollbar.setValue(position);
                        POutsideInFullSizeView.this.inScrollCallback = false;
                    }
                }
            });
        }
    }

    void onVScrollMaxChanged(int maxPosition)
    {
        // Keeps the stored minimum, because the bounds are always applied as a pair.
        onVScrollRangeChanged(this.vScrollRangeMin, maxPosition);
    }

    void onVScrollMinChanged(int minPosition)
    {
        onVScrollRangeChanged(minPosition, this.vScrollRangeMax);
    }

    void onVScrollRangeChanged(final int minPosition, final int maxPosition)
    {
        this.vScrollRangeMin = minPosition;
        this.vScrollRangeMax = maxPosition;
        if (this.vscrollbar != null)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (POutsideInFullSizeView.this.vscrollbar != null)
                    {
                        // The fields are read when the runnable runs, not when it is queued, so
                        // the most recent minimum and maximum are applied even if several range
                        // changes were queued.
                        POutsideInFullSizeView.this.vscrollbar.setMinimum(POutsideInFullSizeView.this.vScrollRangeMin);
                        POutsideInFullSizeView.this.vscrollbar.setMaximum(POutsideInFullSizeView.this.vScrollRangeMax);
                    }
                }
            });
        }
    }

    void onVScrollStateChanged(final boolean enabled)
    {
        if (this.vscrollbar != null)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (POutsideInFullSizeView.this.vscrollbar != null)
                    {
                        POutsideInFullSizeView.this.vscrollbar.setEnabled(enabled);
                    }
                }
            });
        }
    }

    private class VScrollBar
    extends JScrollBar
    implements AdjustmentListener
    {
        public VScrollBar()
        {
            setFocusable(false);
            addAdjustmentListener(this);
            setUnitIncrement(50);
        }

        public void adjustmentValueChanged(AdjustmentEvent e)
        {
            // The flag is held only for the duration of this handler. The panels are repositioned
            // even when the change came from the native viewer, so the overlay follows every
            // scroll.
            POutsideInFullSizeView.this.vscrolling = true;
            if (!POutsideInFullSizeView.this.inScrollCallback)
            {
                POutsideInFullSizeView.this.stellentJni.vScroll(nativeViewerHandle, 7, e.getValue());
            }
            annotationCanvas.positionAnnotationPanels();
            POutsideInFullSizeView.this.vscrolling = false;
        }
    }

    void onHScrollPageSizeChanged(final int pageSize)
    {
        this.hScrollPageSize = pageSize;
        if (this.hscrollbar != null)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (POutsideInFullSizeView.this.hscrollbar != null)
                    {
                        POutsideInFullSizeView.this.hscrollbar.setVisibleAmount(pageSize);
                        POutsideInFullSizeView.this.hscrollbar.setBlockIncrement(pageSize);
                    }
                }
            });
        }
    }

    void onHScrollPositionChanged(final int position)
    {
        this.hScrollPosition = position;

        POutsideInDocModel docModel = (POutsideInDocModel)getDocModel();

        // hscrolling is checked when the callback arrives, before the update is queued.
        if (this.hscrollbar != null && !this.hscrolling)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (POutsideInFullSizeView.this.hscrollbar != null)
                    {
                        // prevent scroll adjustment from feeding back in
                        POutsideInFullSizeView.this.inScrollCallback = true;
                        POutsideInFullSizeView.this.hscrollbar.setValue(position);
                        POutsideInFullSizeView.this.inScrollCallback = false;
                    }
                }
            });
        }
    }

    void onHScrollRangeChanged(final int minPosition, final int maxPosition)
    {
        this.hScrollRangeMin = minPosition;
        this.hScrollRangeMax = maxPosition;
        if (this.hscrollbar != null)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (POutsideInFullSizeView.this.hscrollbar != null)
                    {
                        // Unlike the vertical case, the values captured at call time are applied,
                        // so each queued runnable sets its own pair.
                        POutsideInFullSizeView.this.hscrollbar.setMinimum(minPosition);
                        POutsideInFullSizeView.this.hscrollbar.setMaximum(maxPosition);
                    }
                }
            });
        }
    }

    void onHScrollStateChanged(final boolean enabled)
    {
        if (this.hscrollbar != null)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (POutsideInFullSizeView.this.hscrollbar != null)
                    {
                        POutsideInFullSizeView.this.hscrollbar.setEnabled(enabled);
                    }
                }
            });
        }
    }

    private class HScrollBar
    extends JScrollBar
    implements AdjustmentListener
    {
        public HScrollBar()
        {
            super(JScrollBar.HORIZONTAL);
            setFocusable(false);
            addAdjustmentListener(this);
            setUnitIncrement(50);
        }

        public void adjustmentValueChanged(AdjustmentEvent e)
        {
            POutsideInFullSizeView.this.hscrolling = true;
            if (!POutsideInFullSizeView.this.inScrollCallback)
            {
                POutsideInFullSizeView.this.stellentJni.hScroll(nativeViewerHandle, 7, e.getValue());
            }
            annotationCanvas.positionAnnotationPanels();
            POutsideInFullSizeView.this.hscrolling = false;
        }
    }

    /**
     * The annotation canvas holds all the annotation panels and paints
     * the native view with the annotations over it.
     */
    private class AnnotationCanvas
    extends Panel
    implements ComponentListener
    {
        /**
         * Page panels are keyed by page number and created on first use.
         */
        Hashtable annotationPanels = new Hashtable();

        public AnnotationCanvas()
        {
            setFocusable(false);
            setBackground(SystemColor.controlShadow);
            // No layout manager: positionAnnotationPanels sets every bound.
            setLayout(null);
            addComponentListener(this);
            positionAnnotationPanels();
        }

        public void paint(Graphics g)
        {
            Graphics2D g2 = (Graphics2D)g;

            // Paint regular view
            POutsideInFullSizeView.this.withinPaint = true;
            // The whole native view is painted before any annotation, so annotations always end up
            // on top.
            POutsideInFullSizeView.this.stellentJni.repaint(nativeViewerHandle, 0, 0, getWidth(), getHeight());
            POutsideInFullSizeView.this.withinPaint = false;

            // Paint annotations over view
            int pageCount = getDocModel().getPageCount();
            // This loop also creates any missing page panels.
            for (int pageNum = 1; pageNum <= pageCount; pageNum++)
            {
                AnnotationPanel annotationPanel = getAnnotationPanel(pageNum);
                AffineTransform oldTransform = g2.getTransform();
                g.translate(annotationPanel.getX(), annotationPanel.getY());
                // setClip replaces the clip rather than intersecting it. The transform is restored
                // after each page.
                g.setClip(0, 0, annotationPanel.getWidth(), annotationPanel.getHeight());
                annotationPanel.paint(g);
                g2.setTransform(oldTransform);
            }
        }

        public void update(Graphics g)
        {
            paint(g);
        }

        public void componentHidden(ComponentEvent e)
        {
        }

        public void componentMoved(ComponentEvent e)
        {
        }

        public void componentResized(ComponentEvent e)
        {
            positionAnnotationPanels();
        }

        public void componentShown(ComponentEvent e)
        {
        }

        private AnnotationPanel getAnnotationPanel(int page)
        {
            Integer pageKey = new Integer(page);
            AnnotationPanel annotationPanel;
            if (this.annotationPanels.containsKey(pageKey))
            {
                annotationPanel = (AnnotationPanel)this.annotationPanels.get(pageKey);
            }
            else
            {
                annotationPanel = new AnnotationPanel(getViewer(), getDocModel(), page);
                this.annotationPanels.put(pageKey, annotationPanel);
                add(annotationPanel);
            }

            return annotationPanel;
        }

        /**
         * Positions all the annotation panels in the annotation canvas
         * based on the scroll bar positions.
         */
        public void positionAnnotationPanels()
        {
            if (getDocModel() == null)
            {
                return;
            }

            int pageCount = getDocModel().getPageCount();
            for (int pageNum = 1; pageNum <= pageCount; pageNum++)
            {
                double hPageOffset, vPageOffset;
                if (getDocModel() == null)
                {
                    hPageOffset = 0;
                    vPageOffset = 0;
                }
                else
                {
                    double hScrollPositionPageLeft  = 0;
                    double hScrollPosition = POutsideInFullSizeView.this.hscrollbar.getValue();
                    double hScrollOffset = hScrollPositionPageLeft - hScrollPosition;
                    hPageOffset = hScrollOffset/ getHScrollPerPage();

                    // vPageOffset is (pageNum − 1) minus the scroll in pages. Page 2 with 1338
                    // units per page, scrolled to 669, gives an offset of 0.5.
                    double vScrollPositionPageTop     = (pageNum - 1) * getVScrollPerPage();
                    double vScrollPosition = POutsideInFullSizeView.this.vscrollbar.getValue();
                    double vScrollOffset = vScrollPositionPageTop - vScrollPosition;
                    vPageOffset = vScrollOffset / getVScrollPerPage();
                }

                // Example at scale 1 with that offset: y = 18 + 0.5 × 1320 = 678, and the panel is
                // 1038 × 1338.
                getAnnotationPanel(pageNum).setBounds(
                    (int)(STELLENT_BORDER_WIDTH + hPageOffset * DISPLAY_RESOLUTION * PAGE_WIDTH * getScale()),
                    (int)(STELLENT_BORDER_WIDTH + vPageOffset * DISPLAY_RESOLUTION * PAGE_HEIGHT * getScale()),
                    (int)(PAGE_WIDTH * DISPLAY_RESOLUTION * getScale() + STELLENT_BORDER_WIDTH),
                    (int)(PAGE_HEIGHT * DISPLAY_RESOLUTION * getScale() + STELLENT_BORDER_WIDTH));

                // If this is the current page, set the view rectangle
                Rectangle b = getAnnotationPanel(pageNum).getBounds();
                // The current page's view rectangle is the canvas area in page coordinates. A
                // panel at (18, −660) gives an origin of (−18, 660).
                if (pageNum == getDocModel().getCurrentPageNumber())
                {
                    // Get the current view rectangle
                    PPageModel pm = (PPageModel)getDocModel();
                    Rectangle vr = pm.getCurrentViewRectangle();

                    // Update it with the new view rectangle
                    vr = new Rectangle(-b.x, -b.y, getWidth(), getHeight());

                    // Set the new view rectangle into the page model
                    POutsideInFullSizeView.this.settingViewRectangle = true;
                    pm.setCurrentViewRectangle(vr);
                    POutsideInFullSizeView.this.settingViewRectangle = false;
                }
            }
        }

        /**
         * Updates the view scale for all the annotation views based on the current scale.
         */
        public void updateAnnotationViewScales()
        {
            if (getDocModel() == null)
            {
                return;
            }

            int pageCount = getDocModel().getPageCount();
            for (int pageNum = 1; pageNum <= pageCount; pageNum++)
            {
                getAnnotationPanel(pageNum).updateAnnotationViewScale();
            }
        }

        /**
         * Gets the first page that has a select area, or 0 if none has one.
         */
        private int getSelectAreaPage()
        {
            if (getDocModel() == null)
            {
                return 0;
            }

            int pageCount = getDocModel().getPageCount();
            for (int pageNum = 1; pageNum <= pageCount; pageNum++)
            {
                Rectangle selectAreaRectangle = getAnnotationPanel(pageNum).getSelectAreaRectangle();
                // A select area counts only when its width is greater than 0. The first such page
                // wins.
                if (selectAreaRectangle.width > 0)
                {
                    return pageNum;
                }
            }

            return 0;
        }

        /**
         * Gets the Select area rectangle of the current document page.
         */
        Rectangle getSelectAreaRectangle()
        {
            if (getDocModel() == null)
            {
                return new Rectangle(0, 0, 0, 0);
            }
            int page = getSelectAreaPage();
            if (page < 1)
            {
                return new Rectangle(0, 0, 0, 0);
            }

            AnnotationPanel annotationPanel = getAnnotationPanel(page);
            Rectangle selectAreaRectangle = annotationPanel.getSelectAreaRectangle();
            return selectAreaRectangle;
        }

        /**
         * Sets the given select area rectangle into the select area panel of the current document
         * page and clears all other pages' select area rectangle panels.
         */
        void setSelectAreaRectangle(Rectangle rect)
        {
            if (getDocModel() == null)
            {
                return;
            }

            int pageCount = getDocModel().getPageCount();
            for (int pageNum = 1; pageNum <= pageCount; pageNum++)
            {
                // Every page is cleared first, so at most one select area exists afterwards. The
                // new one always goes on the current page number.
                getAnnotationPanel(pageNum).setSelectAreaRectangle(new Rectangle(0, 0, 0, 0));
            }

            AnnotationPanel annotationPanel = getAnnotationPanel(getDocModel().getCurrentPageNumber());
            annotationPanel.setSelectAreaRectangle(rect);
        }

        /**
         * Returns a subImage of the current page's image, if a selectArea rectangle is set.
         */
        public Image getSubImage()
        {
            int page = getSelectAreaPage();
            if (page < 1)
            {
                // Thrown when no page has a select area.
                throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.invalidSelectAreaRectangle"));
            }
            AnnotationPanel annotationPanel = getAnnotationPanel(page);
            annotationPanel.display();
            Image subimage = annotationPanel.getSubImage();
            // The page image is dropped after cutting, so it is not kept alive.
            annotationPanel.currentPageImage = null;
            return subimage;
        }

        public void setCursor(Cursor c)
        {
            super.setCursor(c);
            // Page panels cover the canvas, so each one needs the cursor too.
            int pageCount = getDocModel().getPageCount();
            for (int pageNum = 1; pageNum <= pageCount; pageNum++)
            {
                getAnnotationPanel(pageNum).setCursor(c);
            }
        }
    }

    private class AnnotationPanel
    extends PFullSizePageView
    implements KeyListener
    {
        /**
         * True only between a press that was forwarded to the native viewer and its release.
         */
        boolean pressedSentToOI;

        public AnnotationPanel(PSingleDocViewer viewer, PDocModel model, int pageNum)
        {
            super(viewer, model);
            setLayout(null);
            setPageNumber(pageNum);
            // The select-area menu is taken when the panel is built. Panels built before
            // setPopupMenu keep the earlier value.
            setPopupMenu(POutsideInFullSizeView.this.selectAreaPopupMenu, "selectAreaPopup");

            // Set up the annotation view for just this panel
            if (getDocModel().getAnnotationSet() != null)
            {
                CMBAnnotationView annotationView = getAnnotationView();
                annotationView.setCurrentPage(pageNum);
                annotationView.setViewComponent(this);

                // Determine the image transformations so annotations paint properly
                try
                {
                    // Any failure leaves this page's annotation scale and image size unset.
                    // Construction still continues.
                    CMBDocument document = getDocModel().getDocument();
                    CMBPage page = document.getPage(pageNum);
                    // find the values to calculate the scaling factor for the image
                    double displayResolution = document.getDisplayResolution();
                    double pageXResolution = page.getPageXResolution();
                    double pageYResolution = page.getPageYResolution();
                    double pageResolution = Math.max(pageXResolution, pageYResolution);
                    // Each size is multiplied by its resolution below, so a resolution of 300 and
                    // a width of 8.5 give 2550.
                    double pageWidth = page.getWidth();
                    double pageHeight = page.getHeight();
                    double aspectRatio = pageXResolution / pageYResolution;

                    // Example: a display resolution of 120 and page resolutions of 300 by 200 give
                    // 120 / 300 = 0.4.
                    annotationView.getModel().setScaleFactor(displayResolution / pageResolution );

                    // Set the image size (resolution times page size) into the annotation set, so that
                    // converting to and from page coordinates will be computed properly by the annotation view object.
                    getDocModel().getAnnotationSet().setImageSize(
                        (int)(pageXResolution * pageWidth),
                        (int)(pageYResolution * pageHeight), pageNum);
                }
                catch (Exception e)
                {
                }
            }

            setDoubleBuffered(false);
            // Not opaque, so the native rendering shows through between annotations.
            setOpaque(false);
            setBackground(SystemColor.controlShadow);
            setFocusable(true);
            // Traversal keys are disabled so TAB reaches keyPressed.
            setFocusTraversalKeysEnabled(false);
            addKeyListener(this);
        }

        /**
         * Updates this PFullSizePageView's size or view rectangle.
         */
        void refit()
        {
        }

        /**
         * Displays the current page image.
         */
        protected void display()
        {
        }

        public void paint(Graphics g)
        {
            // Set for the whole paint, so native repaints triggered here do not repaint the
            // overlay again.
            POutsideInFullSizeView.this.withinPaint = true;
            Rectangle r = g.getClipBounds();
            if (r == null)
            {
                POutsideInFullSizeView.this.stellentJni.repaint(nativeViewerHandle, 0, 0, getWidth(), getHeight());
            }
            else
            {
                // Repaint only what has been hidden by annotations
                r.translate(getX(), getY());
                // The clip is in panel coordinates, and the native viewer works in canvas
                // coordinates, hence the translate.
                POutsideInFullSizeView.this.stellentJni.repaint(nativeViewerHandle,
                    r.x, r.y, r.width, r.height);
            }
            if (getAnnotationView() != null)
            {
                getAnnotationView().drawAllAnnotations((Graphics2D)g);
            }
            paintChildren(g);
            POutsideInFullSizeView.this.withinPaint = false;
        }

        public void update(Graphics g)
        {
            paint(g);
        }

        public void mouseClicked(MouseEvent e)
        {
            super.mouseClicked(e);

            if (e.isConsumed())
            {
                return;
            }

            // Double clicks on an annotation stay with the annotation view.
            if (e.getClickCount() >= 2 &&
                (getAnnotationView() == null || !getAnnotationView().isOverAnnotation(e.getPoint())))
            {
                Point p = SwingUtilities.convertPoint(this, e.getPoint(), parentCanvas);
                stellentJni.sendMouseLButtonDblClk(nativeViewerHandle, p.x, p.y);
            }
        }

        public void mousePressed(MouseEvent e)
        {
            super.mousePressed(e);

            if (e.isConsumed())
            {
                // Every early return clears the flag, so a later release or drag is not forwarded.
                this.pressedSentToOI = false;
                return;
            }

            // Only pass the press on to the native viewer when the select tool is active
            if (getAnnotationView() != null &&
                getAnnotationView().getModel().getAnnotationServices().getSelectedAnnotationTool() != 0)
            {
                this.pressedSentToOI = false;
                return;
            }

            // AWT reports right-button presses with META_MASK set.
            if ((e.getModifiers() & e.META_MASK) == e.META_MASK)
            {
                // we pressed the right mouse button
                this.pressedSentToOI = false;
                return;
            }

            // Request that this panel get the keyboard focus when the mouse is pressed
            if (getAnnotationView() == null ||
                getAnnotationView().getModel().getAnnotationServices().getSelectedAnnotationTool() == 0)
            {
                requestFocus();
            }

            if (getAnnotationView() != null && getAnnotationView().isOverAnnotation(e.getPoint()))
            {
                // We're over an annotation, don't send to the native viewer
                this.pressedSentToOI = false;
            }
            else
            {
                // We're not over an annotation
                this.pressedSentToOI = true;
                Point p = SwingUtilities.convertPoint(this, e.getPoint(), parentCanvas);
                // Points are converted to parent canvas coordinates, the same space the native
                // window uses.
                stellentJni.sendMouseLButtonDown(nativeViewerHandle, p.x, p.y);
            }
        }

        public void mouseReleased(MouseEvent e)
        {
            // If we sent the mouse press to STELLENT, send it the mouse release so that it knows how to handle it.
            if (this.pressedSentToOI)
            {
                // A release is sent only for a press that was forwarded, so native down and up
                // events stay paired.
                this.pressedSentToOI = false;
                Point p = SwingUtilities.convertPoint(this, e.getPoint(), parentCanvas);
                stellentJni.sendMouseLButtonUp(nativeViewerHandle, p.x, p.y);
                getDocModel().fireDocStateChangedEvent(20);
            }

            // check for right mouse click
            else if ((e.getModifiers() & e.META_MASK) == e.META_MASK)
            {
                // The page menu opens on release, not on press.
                if (POutsideInFullSizeView.this.pagePopupMenu != null)
                {
                    // show the popup menu
                    POutsideInFullSizeView.this.pagePopupMenu.show(this, e.getX(), e.getY());
                }
            }

            // else send the event to the annotation view so it knows what to do
            else
            {
                super.mouseReleased(e);
            }
        }

        public void mouseDragged(MouseEvent e)
        {
            // If we sent the mouse press to STELLENT, send it the mouse drags so it knows how to handle it.
            if (this.pressedSentToOI)
            {
                // Drags go to the native viewer only while a forwarded press is active.
                Point p = SwingUtilities.convertPoint(this, e.getPoint(), parentCanvas);
                stellentJni.sendMouseLDrag(nativeViewerHandle, p.x, p.y);
            }

            // else send the event to the annotation view drawing annotations
            else
            {
                super.mouseDragged(e);
            }
        }

        public void updateAnnotationViewScale()
        {
            if (getAnnotationView() != null)
            {
                getAnnotationView().setScale(getScale());
            }
        }

        public void keyPressed(KeyEvent e)
        {
            if (e.getKeyCode() == KeyEvent.VK_TAB)
            {
                // Handle the TAB key to move focus past the page panels
                Container rootAncestor = getFocusCycleRootAncestor();
                FocusTraversalPolicy policy = rootAncestor.getFocusTraversalPolicy();
                Component comp = this;
                // Only plain Shift counts as backward. Other modifier combinations move forward.
                if (e.getModifiers() == InputEvent.SHIFT_MASK)
                {
                    // For shift+TAB, step back until a component other than a page panel is found
                    while (comp instanceof AnnotationPanel)
                    {
                        comp = policy.getComponentBefore(rootAncestor, comp);
                        // Stops if traversal wraps back to this panel, which happens when only
                        // page panels are focusable.
                        if (comp == this) break;
                    }
                }
                else
                {
                    // For TAB, step forward until a component other than a page panel is found
                    while (comp instanceof AnnotationPanel)
                    {
                        comp = policy.getComponentAfter(rootAncestor, comp);
                        if (comp == this) break;
                    }
                }
                comp.requestFocus();
                return;
            }

            // Every key other than TAB is forwarded and followed by a state change event.
            POutsideInFullSizeView.this.stellentJni.sendKeyDown(nativeViewerHandle, e.getKeyCode());
            getDocModel().fireDocStateChangedEvent(20);
        }

        public void keyReleased(KeyEvent e)
        {
            POutsideInFullSizeView.this.stellentJni.sendKeyUp(nativeViewerHandle, e.getKeyCode());
        }

        public void keyTyped(KeyEvent e)
        {
        }

        public void componentResized(ComponentEvent e)
        {
            // Ignore resize event
        }

        public void focusGained(FocusEvent event)
        {
            super.focusGained(event);

            // Send activate message to viewer to activate this page
            stellentJni.sendActivate(nativeViewerHandle);
        }

        public void focusLost(FocusEvent event)
        {
            super.focusLost(event);

            // Send deactivate message to viewer to deactivate this page
            stellentJni.sendDeactivate(nativeViewerHandle);
        }

        public boolean isSelectedView()
        {
            return true;
        }

        /**
         * Notifies this view class about the generic document state changes.
         * @param evt The generic document state changed event
         */
        public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt)
        {
            super.genericDocStateChanged(evt);
            if (evt.getChangeType() == 1)
            {
                CMBAnnotationView annotationView = getAnnotationView();
                if (annotationView != null)
                {
                    annotationView.setCurrentPage(getPageNumber());
                }
            }
        }
    }

    private boolean vscrolling;
    private boolean hscrolling;
    private boolean settingViewRectangle;
    private boolean firstFit = true;
    private boolean inSetScale;
    private boolean inScrollCallback;
    private boolean inGenericDocStateChanged;

    /**
     * Changes the size of this PFullSizePageView and updates any visible component to reflect
     * any new size or view rectangle for the document.
     */
    public void refit()
    {
        // Check if fit settings have been set into the doc model
        if (this.firstFit)
        {
            // The fit mode is read from the model only on the first refit. After that, this view's
            // own field decides.
            this.fit = ((PPageModel)getDocModel()).getFit();
            this.firstFit = false;
        }

        if (this.fit == 4)
        {
            fitActualSize();
        }
        else if (this.fit == 2)
        {
            fitHeight();
        }
        else if (this.fit == 3)
        {
            fitInWindow();
        }
        else if (this.fit == 1)
        {
            fitWidth();
        }
        else
        {
            // With no fit mode, the model's scale is reapplied. That call is ignored while a scale
            // is already being applied.
            setScale(getDocModel().getScale());
        }
    }

    /**
     * Changes the size of this PFullSizePageView and updates any visible component to reflect
     * any new size or view rectangle for the document.
     */
    void refit(Dimension viewDim, int vScrollBarWidth, int hScrollBarHeight)
    {
        getDocModel().refit(viewDim, vScrollBarWidth, hScrollBarHeight);
        refit();
    }

    /**
     * Determines if the document can be fit to height.
     */
    boolean canFitHeight()
    {
        return true;
    }

    /**
     * Determines if the document can be fit in window.
     */
    boolean canFitInWindow()
    {
        return true;
    }

    /**
     * Determines if the document can be fit to width.
     */
    boolean canFitWidth()
    {
        return true;
    }

    /**
     * Determines if the document can be fit to actual size.
     */
    boolean canFitActualSize()
    {
        return true;
    }

    /**
     * Fits the image to the viewing area's height.
     */
    void fitHeight()
    {
        this.fit = 2;
        double actualSizeHeightPixels = PAGE_HEIGHT * DISPLAY_RESOLUTION;
        // Only one border is subtracted vertically. Example: a height of 678 gives (678 − 18) /
        // 1320 = 0.5.
        double currentHeightPixels = annotationCanvas.getHeight() - STELLENT_BORDER_WIDTH;
        double scale = currentHeightPixels / actualSizeHeightPixels;
        _setScale(scale);
    }

    /**
     * Fits the image to the viewing area's width and height.
     */
    void fitInWindow()
    {
        this.fit = 3;
        double actualSizeWidthPixels = PAGE_WIDTH * DISPLAY_RESOLUTION;
        double actualSizeHeightPixels = PAGE_HEIGHT * DISPLAY_RESOLUTION;
        // Two borders are subtracted horizontally. The smaller of the two scales is used so the
        // whole page fits.
        double currentWidthPixels = annotationCanvas.getWidth() - (2 * STELLENT_BORDER_WIDTH);
        double widthScale = currentWidthPixels / actualSizeWidthPixels;
        double currentHeightPixels = annotationCanvas.getHeight() - STELLENT_BORDER_WIDTH;
        double heightScale = currentHeightPixels / actualSizeHeightPixels;
        double scale = Math.min(widthScale, heightScale);
        _setScale(scale);
    }

    /**
     * Fits the image to the viewing area's width.
     */
    void fitWidth()
    {
        this.fit = 1;
        double actualSizeWidthPixels = PAGE_WIDTH * DISPLAY_RESOLUTION;
        double currentWidthPixels = annotationCanvas.getWidth() - (2 * STELLENT_BORDER_WIDTH);
        // Example: a width of 546 gives (546 − 36) / 1020 = 0.5.
        double scale = currentWidthPixels / actualSizeWidthPixels;
        _setScale(scale);
    }

    /**
     * Fits the image to actual size.
     */
    void fitActualSize()
    {
        this.fit = 4;
        _setScale(1.0);
    }

    /**
     * Retrieves the document's fit.
     */
    int getFit()
    {
        return this.fit;
    }

    /**
     * Determines if the document can be zoomed in.
     */
    boolean canZoomIn()
    {
        if (getDocModel().getScale() < MAX_SCALE)
        {
            return true;
        }
        return false;
    }

    /**
     * Determines if the document can be zoomed out.
     */
    boolean canZoomOut()
    {
        if (getDocModel().getScale() > MIN_SCALE)
        {
            return true;
        }
        return false;
    }

    /**
     * Zooms in the view.
     */
    void zoomIn()
    {
        double newScale = getDocModel().getScale() * (1.0 + getDocModel().getZoomFactor());
        // A factor of 0.25 turns 1.0 into 1.25. Starting from 1.8, the result 2.25 is clamped to
        // 2.0.
        if (newScale > MAX_SCALE)
        {
            newScale = MAX_SCALE;
        }
        this.fit = 0;

        _setScale(newScale);
    }

    /**
     * Zooms out the view.
     */
    void zoomOut()
    {
        double newScale = getDocModel().getScale() * (1.0 - getDocModel().getZoomFactor());
        // A factor of 0.25 turns 0.12 into 0.09, which is raised to 0.1.
        if (newScale < MIN_SCALE)
        {
            newScale = MIN_SCALE;
        }
        this.fit = 0;

        _setScale(newScale);
    }

    /**
     * Changes the scale for the document.
     * @param newScale The scale for the document display.
     */
    void setScale(double newScale)
        throws UnsupportedOperationException
    {
        // Ignore calls made while a scale is being applied
        if (this.inSetScale)
        {
            return;
        }

        // An explicit scale ends any fit mode.
        this.fit = 0;
        _setScale(newScale);
    }

    private void _setScale(double newScale)
    {
        this.inSetScale = true;

        // note - this is one of the few occasions where there is a potential problem with
        // precision. Sometimes a scale could be "1.0000001" instead of "1."
        int s = (int)(newScale * 100);
        // The percentage is truncated, so 1.5 becomes 150 and 0.4999 becomes 49. The native viewer
        // is updated before the model.
        this.stellentJni.setDWordOption(nativeViewerHandle, 0x527DE, 0x05);
        this.stellentJni.setZoomOption(nativeViewerHandle, 0x527DD, s, 100, s, 100);

        getDocModel().setScale(newScale);

        this.inSetScale = false;
    }

    /**
     * Gets the pop up menu with the given type name.
     */
    public javax.swing.JPopupMenu getPopupMenu(String menuName)
    {
        // Names are matched ignoring case. An unknown name returns null, and in setPopupMenu it is
        // ignored.
        if (menuName.equalsIgnoreCase("pagepopup"))
        {
            return this.pagePopupMenu;
        }
        else if (menuName.equalsIgnoreCase("docTabPopup"))
        {
            return this.doctabPopupMenu;
        }
        else if (menuName.equalsIgnoreCase("selectAreaPopup"))
        {
            return this.selectAreaPopupMenu;
        }
        return null;
    }

    /**
     * Sets the pop up menu with the given type name.
     */
    public void setPopupMenu(javax.swing.JPopupMenu pMenu, String menuName)
    {
        if (menuName.equalsIgnoreCase("pagepopup"))
        {
            this.pagePopupMenu = pMenu;
        }
        else if (menuName.equalsIgnoreCase("docTabPopup"))
        {
            this.doctabPopupMenu = pMenu;
        }
        else if (menuName.equalsIgnoreCase("selectAreaPopup"))
        {
            this.selectAreaPopupMenu = pMenu;
        }
    }

    /**
     * Determines if any document text is selected.
     */
    public boolean isTextSelected()
    {
        long status = this.stellentJni.getClipInfo(nativeViewerHandle);
        // Only the lowest bit of the status is tested.
        if ((status & 0x1) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Copies any selected text to the clipboard.
     */
    public void copyTextToClipboard()
    {
        this.stellentJni.copyToClip(nativeViewerHandle);
    }

    /**
     * Called after a document has been removed from the view to allow the view
     * to store its state in the document.
     */
    public void setViewStateIntoModel()
    {
    }

    public boolean isSelectedView()
    {
        if (this == getViewer().getGdv().getSelectedView())
        {
            return true;
        }
        return false;
    }

    public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt)
    {
        String methodName = "genericDocStateChanged";

        // Track scrolling and scaling of the plugin by the user to compute the view rectangle
        // for the docmodel.
        // Only process events if this view is the selected view or for certain change types.
        if ((isSelectedView() ||
             evt.getChangeType() == 3 ||
             evt.getChangeType() == 5 ||
             evt.getChangeType() == 4 ||
             evt.getChangeType() == 15 ||
             evt.getChangeType() == 14 ||
             evt.getChangeType() == 16) &&
            (!this.inGenericDocStateChanged))
        {
            // Nested events raised while this handler runs are dropped, since refit and setScale
            // both change the model. The finally block clears the flag even after an error is
            // reported.
            this.inGenericDocStateChanged = true;

            try
            {
                // Currently displayed and generating a non ignore event
                if (isDisplayNeeded() &&
                    evt.getChangeType() != 2 &&
                    evt.getChangeType() != 10)
                {
                    // Only these change types trigger refit. Scroll synchronisation below runs for
                    // every handled type.
                    if (evt.getChangeType() == 3 ||
                        evt.getChangeType() == 1 ||
                        evt.getChangeType() == 15 ||
                        evt.getChangeType() == 14 ||
                        evt.getChangeType() == 16)
                    {
                        refit();
                        this.oldScale = getScale();
                    }

                    if (!this.settingPagePosition)
                    {
                        POutsideInDocModel docModel = (POutsideInDocModel)getDocModel();
                        int currentPagePosition = docModel.getCurrentPagePosition();

                        int pageCount = docModel.getPageCount();
                        // With no pages there is nothing to scroll.
                        if (pageCount > 0)
                        {
                            // Compute the scroll positions
                            Rectangle vr = docModel.getCurrentViewRectangle();
                            // A missing view rectangle is treated as one at the origin, which
                            // still gives a one-border offset.
                            if (vr == null)
                            {
                                vr = new Rectangle();
                            }

                            // Translate the view rectangle number into numbers based on
                            // pages since STELLENT scrolls through pages/documents differently.

                            // When scrolling horizontally, hscrollbar doesn't know about
                            // border in STELLENT_BORDER_WIDTH.
                            double xOffset = ((double)(vr.x + STELLENT_BORDER_WIDTH) * getHScrollPerPage()) /
                                (PAGE_WIDTH * DISPLAY_RESOLUTION * getScale() + 2 * STELLENT_BORDER_WIDTH);
                            // Both offsets shift the view rectangle origin by one border and
                            // convert it from pixels into scroll units. At scale 1 with 1338 units
                            // per page and vr.y = 0, the result is 18 × 1338 / (1320 + 36) ≈
                            // 17.76.
                            double yOffset = ((double)(vr.y + STELLENT_BORDER_WIDTH) * getVScrollPerPage()) /
                                (PAGE_HEIGHT * DISPLAY_RESOLUTION * getScale() + 2 * STELLENT_BORDER_WIDTH);

                            // A view rectangle above the page top would otherwise scroll into the
                            // previous page.
                            if (yOffset < 0)
                            {
                                yOffset = 0;
                            }

                            // Skipped while positionAnnotationPanels is writing a view rectangle
                            // derived from the scrollbars, so that rectangle is not turned back
                            // into native scroll calls.
                            if (!this.settingViewRectangle)
                            {
                                // When the scale changes, set the scale back into STELLENT
                                if (this.oldScale != getScale())
                                {
                                    // Going through setScale also resets fit to 0. oldScale makes
                                    // sure each new model scale is pushed to the native viewer
                                    // only once.
                                    setScale(getScale());
                                    this.oldScale = getScale();
                                }

                                // ensure to clear after use
                                this.settingPagePosition = true;

                                // Set new scroll thumb positions for horizontal and vertical
                                int newhScrollPosition = (int)xOffset;

                                // yOffset is already page based since we use the page number and the page fraction offset
                                int newvScrollPosition = (int)(((currentPagePosition - 1) * getVScrollPerPage()) + yOffset);

                                // Adjust scroll thumb position in STELLENT
                                // But don't waste its effort to do so if the change is rather insignificant
                                if (Math.abs(this.hScrollPosition - newhScrollPosition) > 16)
                                {
                                    this.stellentJni.hScroll
                                        (this.nativeViewerHandle, 0x07, newhScrollPosition);
                                    // The cached position is updated only when a scroll is
                                    // actually sent, so it can differ from the computed value by
                                    // up to 16.
                                    this.hScrollPosition = newhScrollPosition;
                                }
                                // Changes of 16 units or less are not sent. Example: page position
                                // 2, 1338 units per page and yOffset 17.76 give (2 − 1) × 1338 +
                                // 17.76, truncated to 1355.
                                if (Math.abs(this.vScrollPosition - newvScrollPosition) > 16)
                                {
                                    this.stellentJni.vScroll
                                        (this.nativeViewerHandle, 0x07, newvScrollPosition);
                                    this.vScrollPosition = newvScrollPosition;
                                }

                                // clear var after used
                                this.settingPagePosition = false;
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                ViewerLogger.logError(this, methodName, e);
                JOptionPane.showMessageDialog(this,
                    PViewerUtilities.getMessage("DocumentViewer.unexpectedError"),
                    PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"),
                    JOptionPane.ERROR_MESSAGE);
            }
            finally
            {
                this.inGenericDocStateChanged = false;
            }
        }
    }

    /**
     * Gets the Select area rectangle of the current document page.
     */
    Rectangle getSelectAreaRectangle()
    {
        return this.annotationCanvas.getSelectAreaRectangle();
    }

    /**
     * Sets the given select area rectangle into the select area panel of the current document
     * page and clears all other pages' select area rectangle panels.
     */
    void setSelectAreaRectangle(Rectangle rect)
    {
        this.annotationCanvas.setSelectAreaRectangle(rect);
    }
}
