package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBAnnotationView;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.regex.MatchResult;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

/**
 * Full-size view of one page of a page model, shown inside a JScrollPane. The page image comes
 * from the model at the model's scale and rotation; the view's size is the image size, and the
 * visible part of the viewport is kept in step with the model's current view rectangle.
 * Annotations are drawn and edited through the view's CMBAnnotationView. In select-area mode
 * (112) a drag marks a rectangle of the page; in select-text mode (113) a drag selects letters of
 * the page's text. Pages follow the model's current page unless a page number is set.
 */
class PFullSizePageView extends PFullSizeView
    implements CMBGenericDocStateChangedListener, ChangeListener, ComponentListener,
               MouseListener, MouseMotionListener, FocusListener
{
    /**
     * The image of the page shown, at the current scale and rotation. Null before the first
     * display or for a page that has no image.
     */
    Image currentPageImage;

    private CMBAnnotationView annotationView;

    /**
     * A fixed page to show; 0 means the model's current page.
     */
    private int pageNumber = 0;

    /**
     * A fit (1 width, 2 height, 3 window, 4 actual size) to apply at the next refit.
     */
    private int pendingFit = 0;

    private Rectangle selectAreaRect = new Rectangle(0, 0, 0, 0);
    private Point selectAreaStart;

    private int textDot = -1;
    private int textMark = -1;
    private Point textStart;

    private Hashtable popupMenus = new Hashtable();

    /**
     * Set while this view moves its viewport itself, so the viewport change is not written back
     * into the model.
     */
    private boolean settingViewPosition = false;

    /**
     * Page and scale of the image shown, so that a change of the view rectangle alone does not
     * load the image again.
     */
    private int displayedPage = -1;
    private double displayedScale = 0.0;

    PFullSizePageView(PSingleDocViewer viewer, PDocModel model)
    {
        super(viewer, model);
        setOpaque(true);
        setBackground(SystemColor.controlShadow);
        setFocusable(true);

        CMBAnnotationSet annoSet = model.getAnnotationSet();
        if (annoSet != null && annoSet.getAnnotationServices() != null)
        {
            annotationView = new CMBAnnotationView(annoSet);
            annotationView.setViewComponent(this);
        }

        addMouseListener(this);
        addMouseMotionListener(this);
        addFocusListener(this);
        model.addDocStateChangedListener(this);
    }

    void dispose()
    {
        if (getDocModel() != null)
        {
            getDocModel().removeDocStateChangedListener(this);
        }
        if (annotationView != null)
        {
            annotationView.dispose();
            annotationView = null;
        }
        currentPageImage = null;
        super.dispose();
    }

    CMBAnnotationView getAnnotationView()
    {
        return annotationView;
    }

    void setPageNumber(int pageNumber)
    {
        this.pageNumber = pageNumber;
    }

    /**
     * The fixed page if one is set, otherwise the model's current page (0 when there is none).
     */
    int getPageNumber()
    {
        if (pageNumber > 0)
        {
            return pageNumber;
        }
        PDocModel model = getDocModel();
        return model == null ? 0 : model.getCurrentPageNumber();
    }

    private PPageModel getPageModel()
    {
        PDocModel model = getDocModel();
        return (model instanceof PPageModel) ? (PPageModel)model : null;
    }

    public boolean isSelectedView()
    {
        return getViewer() != null && getViewer().getGdv().getSelectedView() == this;
    }

    /**
     * True when this view is not the selected view but shows the selected model; calls for the
     * other view are then left to the selected view, which moves the shared model.
     */
    private boolean sharesSelectedModel()
    {
        return getViewer() != null && !isSelectedView()
            && getViewer().getGdv().getSelectedModel() == getDocModel();
    }

    private JViewport getViewport()
    {
        Container parent = getParent();
        return (parent instanceof JViewport) ? (JViewport)parent : null;
    }

    // Paging, used on the other view while scrolling is locked
    //--------------------------------------------------------------------------

    void firstPage()
    {
        if (getPageModel() != null && !sharesSelectedModel())
            getPageModel().firstPage();
    }

    void lastPage()
    {
        if (getPageModel() != null && !sharesSelectedModel())
            getPageModel().lastPage();
    }

    void prevPage()
    {
        if (getPageModel() != null && !sharesSelectedModel())
            getPageModel().prevPage();
    }

    void nextPage()
    {
        if (getPageModel() != null && !sharesSelectedModel())
            getPageModel().nextPage();
    }

    // Fit and scale
    //--------------------------------------------------------------------------

    boolean canFitWidth()
    {
        return canScale();
    }

    boolean canFitHeight()
    {
        return canScale();
    }

    boolean canFitInWindow()
    {
        return canScale();
    }

    boolean canFitActualSize()
    {
        return canScale();
    }

    int getFit()
    {
        return getDocModel() == null ? 0 : getDocModel().getFit();
    }

    void fitWidth()
    {
        applyFit(1);
    }

    void fitHeight()
    {
        applyFit(2);
    }

    void fitInWindow()
    {
        applyFit(3);
    }

    void fitActualSize()
    {
        applyFit(4);
    }

    boolean canScale()
    {
        return getDocModel() != null && getDocModel().canScale();
    }

    boolean canZoomIn()
    {
        return canScale() && !getDocModel().isMaxZoomedIn();
    }

    boolean canZoomOut()
    {
        return canScale() && !getDocModel().isMaxZoomedOut();
    }

    void zoomIn()
    {
        getDocModel().zoomIn();
    }

    void zoomOut()
    {
        getDocModel().zoomOut();
    }

    double getScale()
    {
        return getDocModel() == null ? 1.0 : getDocModel().getScale();
    }

    void setScale(double newScale)
    {
        getDocModel().setScale(newScale);
    }

    /**
     * Sets the fit the next refit applies to this view.
     */
    void setViewFit(int fit)
    {
        if (!sharesSelectedModel())
            pendingFit = fit;
    }

    void setViewScale(double newScale)
    {
        if (!sharesSelectedModel())
            getDocModel().setScale(newScale);
    }

    void zoomInOtherView()
    {
        if (!sharesSelectedModel())
            getDocModel().zoomIn();
    }

    void zoomOutOtherView()
    {
        if (!sharesSelectedModel())
            getDocModel().zoomOut();
    }

    /**
     * Applies a fit set by setViewFit, or else the model's own fit again, to the size of the
     * scroll pane this view is in.
     */
    void refit()
    {
        int fit = pendingFit;
        pendingFit = 0;
        if (fit != 0)
        {
            applyFit(fit);
            return;
        }
        JScrollPane scrollPane = getScrollPane();
        if (scrollPane != null && getDocModel() != null)
        {
            refit(getWindowSize(scrollPane), scrollPane.getVerticalScrollBar().getPreferredSize().width,
                  scrollPane.getHorizontalScrollBar().getPreferredSize().height);
        }
    }

    private void applyFit(int fit)
    {
        PDocModel model = getDocModel();
        if (model == null)
            return;
        if (fit == 4)
        {
            model.fitActualSize();
            return;
        }
        JScrollPane scrollPane = getScrollPane();
        if (scrollPane == null)
            return;
        Dimension windowSize = getWindowSize(scrollPane);
        int vScrollBarWidth = scrollPane.getVerticalScrollBar().getPreferredSize().width;
        int hScrollBarHeight = scrollPane.getHorizontalScrollBar().getPreferredSize().height;
        if (fit == 1)
            model.fitWidth(windowSize, vScrollBarWidth, hScrollBarHeight);
        else if (fit == 2)
            model.fitHeight(windowSize, vScrollBarWidth, hScrollBarHeight);
        else if (fit == 3)
            model.fitInWindow(windowSize, vScrollBarWidth, hScrollBarHeight);
    }

    private JScrollPane getScrollPane()
    {
        JViewport viewport = getViewport();
        if (viewport != null && viewport.getParent() instanceof JScrollPane)
            return (JScrollPane)viewport.getParent();
        return null;
    }

    /**
     * The area a page can use in the scroll pane: its size less its border.
     */
    private Dimension getWindowSize(JScrollPane scrollPane)
    {
        Insets insets = scrollPane.getInsets();
        return new Dimension(scrollPane.getWidth() - insets.left - insets.right,
                             scrollPane.getHeight() - insets.top - insets.bottom);
    }

    // Display
    //--------------------------------------------------------------------------

    /**
     * The page is shown as soon as the view is part of a displayable window.
     */
    public void addNotify()
    {
        super.addNotify();
        display();
    }

    /**
     * Shows the current page: loads its image, sizes the view to it, sets the annotation view to
     * the page and scrolls to the model's view rectangle.
     */
    void display()
    {
        loadPageImage();
        displayedPage = getPageNumber();
        displayedScale = getScale();
        Dimension size = getImageSize();
        if (!size.equals(getPreferredSize()))
        {
            setPreferredSize(size);
            invalidate();
            JScrollPane scrollPane = getScrollPane();
            if (scrollPane != null)
            {
                // The new size is laid out at once, so callers can read the new viewport right
                // after a page change. The model's view rectangle stays the one to show.
                settingViewPosition = true;
                try
                {
                    scrollPane.validate();
                }
                finally
                {
                    settingViewPosition = false;
                }
            }
            else
            {
                revalidate();
            }
        }
        updateAnnotationView(size);
        applyViewRectangle();
        repaint();
    }

    private void loadPageImage()
    {
        String methodName = "loadPageImage";
        PPageModel model = getPageModel();
        int page = getPageNumber();
        currentPageImage = null;
        if (model == null || page <= 0 || model.getPage(page) == null)
            return;
        try
        {
            if (model.useDrawPage(page))
            {
                // Pages the engine draws are drawn once into an image of the page's size.
                Dimension size = getImageSize();
                if (size.width > 0 && size.height > 0)
                {
                    BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g2 = image.createGraphics();
                    g2.setColor(Color.white);
                    g2.fillRect(0, 0, size.width, size.height);
                    model.drawPage(page, g2);
                    g2.dispose();
                    currentPageImage = image;
                }
            }
            else
            {
                currentPageImage = model.getPageImage(page);
            }
        }
        catch (Exception e)
        {
            ViewerLogger.logError(this, methodName, e);
        }
    }

    /**
     * The size of the shown page in pixels: the image's size once it is known, otherwise the
     * page size at the display resolution, scale and rotation.
     */
    private Dimension getImageSize()
    {
        PPageModel model = getPageModel();
        int page = getPageNumber();
        if (model == null || page <= 0 || model.getPage(page) == null)
            return new Dimension(0, 0);
        Image image = currentPageImage;
        if (image != null)
        {
            int w = image.getWidth(this);
            int h = image.getHeight(this);
            if (w > 0 && h > 0)
                return new Dimension(w, h);
        }
        double factor = model.getDisplayResolution() * model.getScale(page);
        int w = (int)(model.getPageWidth(page) * factor);
        int h = (int)(model.getPageHeight(page) * factor);
        if (model.getPageRotation(page) % 2 == 1)
            return new Dimension(h, w);
        return new Dimension(w, h);
    }

    int getImageWidth()
    {
        return getImageSize().width;
    }

    int getImageHeight()
    {
        return getImageSize().height;
    }

    private void updateAnnotationView(Dimension size)
    {
        PPageModel model = getPageModel();
        int page = getPageNumber();
        if (annotationView == null || model == null || page <= 0 || model.getPage(page) == null)
            return;
        CMBAnnotationSet annoSet = annotationView.getModel();
        annotationView.setCurrentPage(page);
        double pageResolution = Math.max(model.getPageXResolution(page), model.getPageYResolution(page));
        annoSet.setScaleFactor(model.getDisplayResolution() / pageResolution);
        if (getScale() > 0.0)
            annotationView.setScale(getScale());
        if (size.width > 0 && size.height > 0)
            annoSet.setImageSize(size.width, size.height, page);
    }

    /**
     * Scrolls the viewport to the model's current view rectangle, kept inside the view.
     */
    private void applyViewRectangle()
    {
        PPageModel model = getPageModel();
        JViewport viewport = getViewport();
        if (model == null || viewport == null)
            return;
        Rectangle viewRect = model.getCurrentViewRectangle();
        if (viewRect == null)
            return;
        setViewPosition(viewport, viewRect.x, viewRect.y);
    }

    private void setViewPosition(JViewport viewport, int x, int y)
    {
        Dimension viewSize = viewport.getViewSize();
        Dimension extent = viewport.getExtentSize();
        x = Math.max(0, Math.min(x, viewSize.width - extent.width));
        y = Math.max(0, Math.min(y, viewSize.height - extent.height));
        Point position = new Point(x, y);
        if (!position.equals(viewport.getViewPosition()))
        {
            settingViewPosition = true;
            try
            {
                viewport.setViewPosition(position);
            }
            finally
            {
                settingViewPosition = false;
            }
        }
    }

    /**
     * Records the visible part of this view as the model's current view rectangle.
     */
    private void storeViewRectangle()
    {
        PPageModel model = getPageModel();
        JViewport viewport = getViewport();
        if (model != null && viewport != null && !sharesSelectedModel())
        {
            model.setCurrentViewRectangle(viewport.getViewRect());
        }
    }

    void setViewStateIntoModel()
    {
        storeViewRectangle();
    }

    /**
     * Moves the visible part of the page so that its upper left corner is at x, y.
     */
    void moveCurrentViewRect(int x, int y)
    {
        JViewport viewport = getViewport();
        if (viewport == null)
            return;
        setViewPosition(viewport, x, y);
        storeViewRectangle();
    }

    void setViewRectangleLocation(int x, int y)
    {
        if (!sharesSelectedModel())
            moveCurrentViewRect(x, y);
    }

    protected void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D)g;
        g2.setColor(getBackground());
        g2.fillRect(0, 0, getWidth(), getHeight());

        int page = getPageNumber();
        if (currentPageImage != null)
        {
            g2.drawImage(currentPageImage, 0, 0, this);
        }
        paintHitHighlight(g2, page);
        paintTextSelection(g2, page);
        if (annotationView != null && page > 0)
        {
            annotationView.paintAnnotations(g2, page, true);
        }
        if (!selectAreaRect.isEmpty())
        {
            Stroke oldStroke = g2.getStroke();
            g2.setColor(Color.black);
            g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
                                         new float[] { 4.0f, 4.0f }, 0.0f));
            g2.drawRect(selectAreaRect.x, selectAreaRect.y, selectAreaRect.width, selectAreaRect.height);
            g2.setStroke(oldStroke);
        }
    }

    /**
     * Marks the current find hit on this page: the text search result if the page has one,
     * otherwise the engine search hit kept by the model.
     */
    private void paintHitHighlight(Graphics2D g2, int page)
    {
        PPageModel model = getPageModel();
        if (model == null || page <= 0 || page != model.getCurrentPageNumber())
            return;
        Polygon highlight = null;
        CMBPage cmbPage = model.getPage(page);
        if (cmbPage != null && cmbPage.matchResults != null && cmbPage.getLetters() != null
            && cmbPage.hitIndex >= 0 && cmbPage.hitIndex < cmbPage.matchResults.size())
        {
            MatchResult result = (MatchResult)cmbPage.matchResults.get(cmbPage.hitIndex);
            highlight = model.getScaledPolygon(cmbPage.getLetters().getPolygonBounds(result.start(), result.end() - 1));
        }
        else
        {
            Rectangle hit = model.getHitHighlight(page);
            if (hit != null)
            {
                double scaleX = getScale() * model.getDisplayResolution() / model.getPageXResolution(page);
                double scaleY = getScale() * model.getDisplayResolution() / model.getPageYResolution(page);
                highlight = new Polygon();
                int x0 = (int)(hit.x * scaleX), y0 = (int)(hit.y * scaleY);
                int x1 = (int)((hit.x + hit.width) * scaleX), y1 = (int)((hit.y + hit.height) * scaleY);
                highlight.addPoint(x0, y0);
                highlight.addPoint(x1, y0);
                highlight.addPoint(x1, y1);
                highlight.addPoint(x0, y1);
            }
        }
        if (highlight != null)
            fillTranslucent(g2, highlight, Color.yellow);
    }

    private void paintTextSelection(Graphics2D g2, int page)
    {
        CMBLetters letters = getLetters();
        if (!isTextSelected() || letters == null || page != getPageModel().getCurrentPageNumber())
            return;
        fillTranslucent(g2, getPageModel().getScaledPolygon(letters.getPolygonBounds(textDot, textMark)),
                        SystemColor.textHighlight);
    }

    private void fillTranslucent(Graphics2D g2, Polygon polygon, Color color)
    {
        Composite oldComposite = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
        g2.setColor(color);
        g2.fillPolygon(polygon);
        g2.setComposite(oldComposite);
    }

    // Select area
    //--------------------------------------------------------------------------

    Rectangle getSelectAreaRectangle()
    {
        return new Rectangle(selectAreaRect);
    }

    void setSelectAreaRectangle(Rectangle r)
    {
        selectAreaRect = (r == null) ? new Rectangle(0, 0, 0, 0) : new Rectangle(r);
        repaint();
    }

    /**
     * The part of the page image inside the select area.
     */
    Image getSubImage() throws CMBViewerException
    {
        Rectangle area = getSelectAreaRectangle();
        if (area.isEmpty())
        {
            throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.invalidSelectAreaRectangle"));
        }
        Image image = currentPageImage;
        if (image == null)
        {
            loadPageImage();
            image = currentPageImage;
        }
        if (image == null)
        {
            return null;
        }
        // Waits until a toolkit image is completely loaded.
        image = new ImageIcon(image).getImage();
        area = area.intersection(new Rectangle(0, 0, image.getWidth(null), image.getHeight(null)));
        if (area.isEmpty())
        {
            throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.invalidSelectAreaRectangle"));
        }
        BufferedImage subImage = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = subImage.createGraphics();
        g2.drawImage(image, -area.x, -area.y, null);
        g2.dispose();
        return subImage;
    }

    private Point clampToImage(Point p)
    {
        Dimension size = getImageSize();
        return new Point(Math.max(0, Math.min(p.x, size.width)), Math.max(0, Math.min(p.y, size.height)));
    }

    // Text selection
    //--------------------------------------------------------------------------

    private CMBLetters getLetters()
    {
        PPageModel model = getPageModel();
        int page = getPageNumber();
        if (model == null || page <= 0)
            return null;
        CMBPage cmbPage = model.getPage(page);
        if (cmbPage == null)
            return null;
        CMBLetters letters = cmbPage.getLetters();
        if (letters == null || letters.getLetters() == null || letters.getLetters().length == 0)
            return null;
        return letters;
    }

    /**
     * Converts a view point into the page's own units, in which letters are placed.
     */
    private Point toPagePoint(Point p)
    {
        PPageModel model = getPageModel();
        int page = getPageNumber();
        double scaleX = getScale() * model.getDisplayResolution() / model.getPageXResolution(page);
        double scaleY = getScale() * model.getDisplayResolution() / model.getPageYResolution(page);
        return new Point((int)(p.x / scaleX), (int)(p.y / scaleY));
    }

    public boolean isTextSelected()
    {
        return textDot >= 0 && textMark >= 0 && getLetters() != null;
    }

    public void copyTextToClipboard()
    {
        String methodName = "copyTextToClipboard";
        CMBLetters letters = getLetters();
        if (!isTextSelected() || letters == null)
            return;
        try
        {
            String text = letters.getSelectedText(textDot, textMark);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        }
        catch (BadLocationException e)
        {
            ViewerLogger.logError(this, methodName, e);
        }
    }

    private void clearTextSelection()
    {
        textDot = -1;
        textMark = -1;
        textStart = null;
    }

    // Find
    //--------------------------------------------------------------------------

    boolean canFind()
    {
        return getPageModel() != null && getPageModel().canFind();
    }

    boolean find(String searchStr, boolean caseSensitive, boolean backwards)
    {
        return getPageModel().find(searchStr, caseSensitive, backwards);
    }

    // Annotation points
    //--------------------------------------------------------------------------

    /**
     * Converts a view point into annotation coordinates by removing the view scale.
     */
    void scalePoint(Point p)
    {
        double factor;
        if (annotationView != null)
        {
            factor = annotationView.getScale() * annotationView.getModel().getScaleFactor();
        }
        else
        {
            PPageModel model = getPageModel();
            int page = getPageNumber();
            factor = getScale() * model.getDisplayResolution()
                / Math.max(model.getPageXResolution(page), model.getPageYResolution(page));
        }
        p.x = (int)(p.x / factor);
        p.y = (int)(p.y / factor);
    }

    /**
     * Turns a point of the rotated page into unrotated page coordinates, for a box of the given
     * width and height placed at the point. Rotations count quarter turns.
     */
    void rotatePoint(Point p, int width, int height, int pageNumber)
    {
        PPageModel model = getPageModel();
        int rotation = model.getPageRotation(pageNumber);
        int pageWidth = (int)(model.getPageWidth(pageNumber) * model.getPageXResolution(pageNumber));
        int pageHeight = (int)(model.getPageHeight(pageNumber) * model.getPageYResolution(pageNumber));
        // width and height of the page as shown
        int imageWidth = (rotation % 2 == 1) ? pageHeight : pageWidth;
        int imageHeight = (rotation % 2 == 1) ? pageWidth : pageHeight;
        int oldx = p.x;
        int oldy = p.y;
        switch (rotation)
        {
            case 1:
                p.x = oldy;
                p.y = imageWidth - (oldx + width);
                break;
            case 2:
                p.x = imageWidth - (oldx + width);
                p.y = imageHeight - (oldy + height);
                break;
            case 3:
                p.x = imageHeight - (oldy + height);
                p.y = oldx;
                break;
            default:
                break;
        }
    }

    // Popup menus
    //--------------------------------------------------------------------------

    public void setPopupMenu(JPopupMenu pMenu, String name)
    {
        if (pMenu == null)
            popupMenus.remove(name.toLowerCase());
        else
            popupMenus.put(name.toLowerCase(), pMenu);
    }

    public JPopupMenu getPopupMenu(String name)
    {
        return (JPopupMenu)popupMenus.get(name.toLowerCase());
    }

    private int getCurrentMode()
    {
        return getViewer() == null ? 111 : getViewer().getGdv().getCurrentMode();
    }

    // Listeners
    //--------------------------------------------------------------------------

    public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt)
    {
        if (getDocModel() == null)
            return;
        switch (evt.getChangeType())
        {
            case 1:
                // another page: its selection and text selection do not carry over
                selectAreaRect = new Rectangle(0, 0, 0, 0);
                clearTextSelection();
                display();
                break;
            case 9:
                if (getPageNumber() == displayedPage && getScale() == displayedScale)
                {
                    // only the visible part of the page moved
                    applyViewRectangle();
                    repaint();
                }
                else
                {
                    display();
                }
                break;
            case 3:
            case 4:
            case 5:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
                display();
                break;
            default:
                repaint();
                break;
        }
    }

    /**
     * The viewport this view is in has scrolled or changed size.
     */
    public void stateChanged(ChangeEvent e)
    {
        if (!settingViewPosition && e.getSource() == getViewport())
        {
            storeViewRectangle();
        }
    }

    /**
     * The scroll pane this view is in has changed size: the fit is applied again.
     */
    public void componentResized(ComponentEvent e)
    {
        refit();
        storeViewRectangle();
    }

    public void componentMoved(ComponentEvent e)
    {
    }

    public void componentShown(ComponentEvent e)
    {
    }

    public void componentHidden(ComponentEvent e)
    {
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
        if (e.getSource() != this)
            return;
        requestFocusInWindow();
        if (!SwingUtilities.isLeftMouseButton(e))
            return;
        int mode = getCurrentMode();
        if (mode == 112)
        {
            selectAreaStart = clampToImage(e.getPoint());
            setSelectAreaRectangle(new Rectangle(selectAreaStart));
        }
        else if (mode == 113)
        {
            clearTextSelection();
            CMBLetters letters = getLetters();
            if (letters != null)
            {
                textStart = toPagePoint(e.getPoint());
                textDot = letters.indexOf(textStart);
            }
            repaint();
        }
    }

    public void mouseDragged(MouseEvent e)
    {
        if (e.getSource() != this || !SwingUtilities.isLeftMouseButton(e))
            return;
        int mode = getCurrentMode();
        if (mode == 112 && selectAreaStart != null)
        {
            Rectangle r = new Rectangle(selectAreaStart);
            r.add(clampToImage(e.getPoint()));
            setSelectAreaRectangle(r);
        }
        else if (mode == 113 && textStart != null)
        {
            CMBLetters letters = getLetters();
            if (letters != null)
            {
                Point p = toPagePoint(e.getPoint());
                boolean forward = p.y > textStart.y || (p.y == textStart.y && p.x >= textStart.x);
                Position.Bias bias = forward ? Position.Bias.Forward : Position.Bias.Backward;
                textMark = letters.indexOf(p, textStart, bias);
                if (textDot < 0)
                    textDot = letters.indexOf(textStart, textStart, bias);
                repaint();
            }
        }
    }

    public void mouseReleased(MouseEvent e)
    {
        if (e.getSource() != this)
        {
            // a click on the document tab (or the pane's document list) of the selected view
            if (SwingUtilities.isRightMouseButton(e) && isSelectedView())
            {
                if (e.getSource() instanceof JTabbedPane)
                {
                    JTabbedPane tabbedPane = (JTabbedPane)e.getSource();
                    if (tabbedPane.indexAtLocation(e.getX(), e.getY()) != tabbedPane.getSelectedIndex())
                        return;
                }
                JPopupMenu menu = getPopupMenu("doctabpopup");
                if (menu != null)
                    menu.show(e.getComponent(), e.getX(), e.getY());
            }
            return;
        }
        int mode = getCurrentMode();
        if (SwingUtilities.isLeftMouseButton(e))
        {
            if (mode == 112 && selectAreaStart != null)
            {
                selectAreaStart = null;
                // tells the viewer that the area changed, so copying follows it
                getDocModel().fireDocStateChangedEvent(11);
            }
            else if (mode == 113 && textStart != null)
            {
                getDocModel().fireDocStateChangedEvent(20);
            }
        }
        else if (SwingUtilities.isRightMouseButton(e))
        {
            // right clicks on an annotation belong to the annotation view
            if (annotationView != null && annotationView.isOverAnnotation(e.getPoint()))
                return;
            JPopupMenu menu;
            if (mode == 112 && selectAreaRect.contains(e.getPoint()))
                menu = getPopupMenu("selectareapopup");
            else
                menu = getPopupMenu("pagepopup");
            if (menu != null)
            {
                popupPoint = e.getPoint();
                menu.show(this, e.getX(), e.getY());
            }
        }
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mouseMoved(MouseEvent e)
    {
    }

    public void focusGained(FocusEvent e)
    {
    }

    public void focusLost(FocusEvent e)
    {
    }
}
