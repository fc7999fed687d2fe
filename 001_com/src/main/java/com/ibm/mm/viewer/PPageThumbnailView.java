package com.ibm.mm.viewer;

import com.ibm.mm.viewer.annotation.CMBAnnotationView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Grid of page thumbnails for one document. The images are built on a low-priority builder thread
 * and painted on the event thread. A red rectangle on the current page's thumbnail shows the
 * visible part of the page and can be dragged or resized.
 */
class PPageThumbnailView extends PThumbnailsView implements MouseListener, MouseMotionListener
{
    // private variables for this class
    private static boolean _trace = false; // turn this false when you dont want trace messages
    private CMBAnnotationView thumbAnnView;

    private Dimension thumbnailSize;
    private Dimension thumbnailOffsets;

    private int thumbnailsCount = 0;
    /**
     * -1 while the model does not know the page count.
     */
    private int pageCountFromModel = -1;

    /**
     * Images keyed by page number minus 1. The builder thread writes them and paint reads them.
     */
    private Hashtable thumbnails;
    /**
     * Scale of each thumbnail, indexed by page number minus 1. paint, scaleRedRectangle and
     * setCurrentViewRect read it.
     */
    private Vector thumbImageScale;
    private boolean bGotoSelected = false;
    private MediaTracker tracker = new MediaTracker(this);
    private thumbnailBuilder currThumbnailBuilder = null;

    // constants for Thumbnail thread states
    private static final byte TS_STOP = 0;
    private static final byte TS_PAUSE = 1;
    private static final byte TS_RUN = 2;
    private static final byte TS_INIT = 3;
    private static final byte TS_RESET = 4;
    private static final byte TS_JUMPTO = 5;

    private Rectangle currImageRect = null;
    private Rectangle redRectangle = null;
    private Rectangle redRectangleHandle = null;
    private boolean redRectClicked = false;
    private boolean scalingRedRect = false;
    private Point ptInRedRect;
    private Point ptInRedRectHandle;
    private Point ptRedRectTopDisplacement = null;
    private float redRectAspect;

    private JPopupMenu thumbPopupMenu = null;

    // constants for Thumbnail view pixel offsets
    private static final int WD_OFFSET = 30;
    private static final int HT_OFFSET = 30;

    private static final int STD_THUMBNAIL_WIDTH = 60;
    private static final int STD_THUMBNAIL_HEIGHT = 100;

    private boolean bMultiSelectAllowed = false;

    /**
     * Anchor for Shift range selection; positions start at 1.
     */
    private int lastClickedPagePosition = 1;

    /**
     * constructor for the thumbnail view for single doc
     * @param   viewer doc viewer client
     * @param   model document view model
     */
    PPageThumbnailView(PSingleDocViewer viewer, PDocModel model)
    {
        super(viewer, model);

        // Intialize thumbnail UI members
        thumbnailSize = new Dimension(STD_THUMBNAIL_WIDTH, STD_THUMBNAIL_HEIGHT);
        thumbnailOffsets = new Dimension(WD_OFFSET, HT_OFFSET);

        // Initialize internal members
        thumbnails = new Hashtable();

        // make the border of the thumbnail raised
        Border border = BorderFactory.createRaisedBevelBorder();
        setBorder(border);

        // reset the insets of this thumbnailView
        Insets borderInsets = border.getBorderInsets(this);

        setPreferredSize(
            new Dimension(
                thumbnailSize.width + thumbnailOffsets.width + borderInsets.left + borderInsets.right,
                thumbnailSize.height + thumbnailOffsets.height + borderInsets.top + borderInsets.bottom));

        // add mouse listener event to the thumbnailView component
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    /**
     * setAnnotationView() - Set the annotation view that the paint method should use
     * @param annView - an annotation view to use
     */
    void setAnnotationView(CMBAnnotationView annView)
    {
        thumbAnnView = annView;
    }
    /**
     * setThumbnailSize - sets the size used for the thumbnails.
     * @param       size defines the width and height for the thumbnail
     * @see         #getThumbnailSize
     */
    @Override
    void setThumbnailSize(Dimension size)
    {
        // Applied at the next display(). Thumbnails already built keep their old scale.
        thumbnailSize = size;
    }

    /**
     * setThumbnailSize - sets the size used for the thumbnails.
     * @param       iWidth defines the width for the thumbnail
     * @param       iHeight defines the height for the thumbnail
     * @see         #getThumbnailSize
     */
    @Override
    void setThumbnailSize(int iWidth, int iHeight)
    {
        thumbnailSize = new Dimension();
        thumbnailSize.width = iWidth;
        thumbnailSize.height = iHeight;
    }
    /**
     * getThumbnailSize - returns the size used for the thumbnails.
     * @return      size previously set will be sent back.
     * @see         #setThumbnailSize
     */
    @Override
    Dimension getThumbnailSize()
    {
        return thumbnailSize;
    }

    /**
     * getThumbnailOffsets - gives the offset used by renderer for inbetween thumbnail offsets.
     * @return      offsets previously set will be sent back.
     * @see         #setThumbnailOffsets
     */
    @Override
    Dimension getThumbnailOffsets()
    {
        return thumbnailOffsets;
    }

    /**
     * setThumbnailOffsets - sets the spacing to be given between thumbnails.
     * @param       offsets defines the spacing between the thumbnails
     * @see         #getThumbnailOffsets
     */
    @Override
    void setThumbnailOffsets(Dimension offsets)
    {
        thumbnailOffsets = offsets;
    }

    /**
     * isMultiSelectAllowed() - Returns if thumbnail view is multi select
     *                          enabled
     * @return boolean true for multiselect enabled else false
     * @see setMultiSelectAllowed
     */
    @Override
    public boolean isMultiSelectAllowed()
    {
        return bMultiSelectAllowed;
    }

    /**
     * setMultiSelectAllowed() - sets the multi select state of the component
     * @param bMultiSelectAllowed boolean variable to set multiselect option on or off
     * @see isMultiSelectAllowed
     */
    @Override
    public void setMultiSelectAllowed(boolean bMultiSelectAllowed)
    {
        this.bMultiSelectAllowed = bMultiSelectAllowed;
    }

    /**
     * getPopupMenu() - to get the popupmenu for specified menuname.
     * @param menuName Specified menuname string to get the menu
     * @return JPopupMenu- menu item instance
     * @see setPopupMenu
     */
    @Override
    public JPopupMenu getPopupMenu(String menuName)
    {
        // menuName must not be null. Only "thumbPopup" is known, in any case; other names give
        // null.
        if (menuName.equalsIgnoreCase("thumbPopup"))
        {
            return thumbPopupMenu;
        }
        return null;
    }

    /**
     * setPopupMenu() - to set the popupmenu for specified menuname.
     * @param pMenu new menu item to be added
     * @param menuName Specified menuname string to set the menu
     * @see getPopupMenu
     */
    @Override
    public void setPopupMenu(JPopupMenu pMenu, String menuName)
    {
        if (menuName.equalsIgnoreCase("thumbPopup"))
        {
            setThumbPopupMenu(pMenu);
        }
    }

    /**
     * setThumbPopupMenu() - to set the popup menu for thumbnail view
     * @param popupMenu JPopupMenu new menu item to be added
     * @see setPopupMenu
     */
    void setThumbPopupMenu(JPopupMenu popupMenu)
    {
        thumbPopupMenu = popupMenu;
    }

    /**
     * Creates a new thumbnailbuilder thread which runs at a lower priority than the
     * default. Thumbnail builder thread is set to the init state, so that the thumbnails
     * are created according to the requirement for display.
     * The thread is created as a daemon.
     */
    @Override
    void buildThumbnails() throws IOException, CMBDocumentEngineException
    {
        // No builder yet, a finished builder (replaced, because a Thread cannot be started twice),
        // or a live one that is redirected instead of duplicated.
        if (currThumbnailBuilder == null)
        {
            currThumbnailBuilder = new thumbnailBuilder("ThumbnailBuilder");
            currThumbnailBuilder.setPriority(Thread.MIN_PRIORITY);
            currThumbnailBuilder.byCurrThreadState = TS_INIT;
            try
            {
                currThumbnailBuilder.setDaemon(true);
            }
            catch (SecurityException se)
            {/* do nothing */
            }

            currThumbnailBuilder.start();
        }
        else if (!currThumbnailBuilder.isAlive())
        {
            currThumbnailBuilder = new thumbnailBuilder("ThumbnailBuilder");
            traceOut("in buildThumbnails THREAD " + currThumbnailBuilder.getName() + " is not alive, starting it now");
            currThumbnailBuilder.byCurrThreadState = TS_INIT;
            currThumbnailBuilder.setPriority(Thread.MIN_PRIORITY);
            currThumbnailBuilder.start();
        }
        else
        {
            // A running builder builds the current page next. paint calls this for every missing
            // thumbnail, so the current page is built early.
            if (currThumbnailBuilder.byCurrThreadState == TS_RUN)
            {
                PPageModel thePageModel = (PPageModel) getDocModel();
                currThumbnailBuilder.jumpPagePosition = thePageModel.getCurrentPagePosition();
                currThumbnailBuilder.byCurrThreadState = TS_JUMPTO;
            }

            // Wake up a paused thread
            if (currThumbnailBuilder.byCurrThreadState == TS_PAUSE)
            {
                currThumbnailBuilder.byCurrThreadState = TS_RUN;
            }
        }
    }

    /**
     * display() reasonably sizes the width and height dimensions of the thumbnails, sets it as the preferredSize.
     * Also causes the thumbnails in the viewport to become revalid and be repainted.
     */
    void display()
    {
        // reset thumbnailsCount from model
        PPageModel thePageModel = (PPageModel) getDocModel();
        pageCountFromModel = thePageModel.getPageCount();
        // -1 means the model does not yet know the count, so the count grown by the builder is
        // kept.
        if (pageCountFromModel != -1)
        {
            thumbnailsCount = pageCountFromModel;
        }

        // reasonably set the width and height, so that the thumbnails wrap around
        Insets borderInsets = getBorder().getBorderInsets(this);
        // Vertical means one column. Example: default 60x100 size, 30 offsets and 10 pages give 90
        // + insets wide and 1300 + insets tall.
        if (getOrientation() == SwingConstants.VERTICAL)
        {
            setPreferredSize(
                new Dimension(
                    thumbnailSize.width + thumbnailOffsets.width + borderInsets.left + borderInsets.right,
                    ((thumbnailSize.height + thumbnailOffsets.height) * thumbnailsCount
                        + borderInsets.top
                        + borderInsets.bottom)));
        }
        else
        {
            setPreferredSize(
                new Dimension(
                    ((thumbnailSize.width + thumbnailOffsets.width) * thumbnailsCount
                        + borderInsets.left
                        + borderInsets.right),
                    thumbnailSize.height + thumbnailOffsets.height + borderInsets.top + borderInsets.bottom));
        }

        // The next paint scrolls the current page into view and re-places the red rectangle. This
        // also happens after every page the builder finishes.
        bGotoSelected = true;
        revalidate();
        repaint();
    }

    /**
     * updateThumbnails() - resets the particular range of thumbnails and resets the builder thread
     *
     * @param       startPage first page position to update
     * @param       endPage last page position to update
     */
    @Override
    void updateThumbnails(int startPage, int endPage)
    {
        int currPagePosition = ((PPageModel) getDocModel()).getCurrentPagePosition();

        // (0, 0) means the current page only, and (0, -1) means all pages. Positions start at 1.
        if (startPage == 0 && endPage == 0)
        {
            startPage = currPagePosition;
            endPage = currPagePosition;
        }

        if (startPage == 0 && endPage == -1)
        {
            startPage = 1;
            endPage = thumbnailsCount;
        }

        // The current page's thumbnail is always dropped, even outside the range.
        if (currPagePosition < startPage || currPagePosition > endPage)
        {
            int currPageNumber = ((PPageModel) getDocModel()).getCurrentPageNumber();

            thumbnails.remove(new Integer(currPageNumber - 1));
        }

        for (int index = startPage - 1; index < endPage; index++)
        {
            // Keys are page number minus 1, so positions go through the model first.
            int pageNumber = ((PPageModel) getDocModel()).getPageNumber(index + 1) - 1;

            thumbnails.remove(new Integer(pageNumber));
        }

        // While null, the mouse handlers ignore the rectangle until scaleRedRectangle recreates
        // it.
        redRectangle = null;
        redRectangleHandle = null;

        if (currThumbnailBuilder != null && currThumbnailBuilder.isAlive())
        {
            traceOut(
                "In updateThumbnails THREAD "
                    + currThumbnailBuilder.getName()
                    + " is alive, in state "
                    + currThumbnailBuilder.byCurrThreadState);
            // A live builder clears everything and restarts. Without one, paint rebuilds the
            // removed pages because it calls buildThumbnails for each missing image.
            currThumbnailBuilder.setState(TS_RESET);
        }
        else
        {
            currThumbnailBuilder = null;
        }
    }

    /**
     * Always false for the thumbnail view.
     */
    boolean canFitHeight()
    {
        return false;
    }

    /**
     * Always false for the thumbnail view.
     */
    boolean canFitInWindow()
    {
        return false;
    }

    /**
     * Always false for the thumbnail view.
     */
    boolean canFitWidth()
    {
        return false;
    }

    /**
     * Does nothing here.
     */
    void fitHeight()
    {
    }

    /**
     * Does nothing here.
     */
    void fitInWindow()
    {
    }

    /**
     * Does nothing here.
     */
    void fitWidth()
    {
    }

    private void scaleRedRectangle(Rectangle viewRect)
    {
        double thumbScale = 0.0;

        // Both rectangles are created even when viewRect is null, so callers can always use them
        // afterwards.
        if (redRectangle == null)
        {
            redRectangle = new Rectangle();
            redRectangleHandle = new Rectangle();
        }

        if (viewRect == null)
        {
            return;
        }

        int currPagePosition = ((PPageModel) getDocModel()).getCurrentPagePosition();
        int currPageNumber = ((PPageModel) getDocModel()).getCurrentPageNumber();
        thumbScale = ((Float) thumbImageScale.elementAt(currPageNumber - 1)).floatValue();
        traceOut("scaleRedRectangle() - thumbnail scale set to :" + thumbScale);

        double scale = getDocModel().getScale();

        // Maps the view rectangle from display pixels at the model scale to thumbnail pixels,
        // relative to the thumbnail image's top-left. Example: thumbScale 0.1 and scale 2.0 map x
        // = 400 to 400 * 0.1 / 2.0 = 20. paint then shifts the result by the image's position in
        // the component.
        int newX = (int) (viewRect.x * thumbScale / scale);
        int newY = (int) (viewRect.y * thumbScale / scale);
        int newWidth = (int) (viewRect.width * thumbScale / scale);
        int newHeight = (int) (viewRect.height * thumbScale / scale);

        redRectangle.setBounds(newX, newY, newWidth, newHeight);
        // The 5x5 handle lies inside the rectangle's bottom-right corner, which is why
        // mousePressed tests it before the rectangle.
        redRectangleHandle.setBounds(newX + newWidth - 5, newY + newHeight - 5, 5, 5);
    }

    void setCurrentViewRect()
    {
        int currPagePosition = ((PPageModel) getDocModel()).getCurrentPagePosition();
        int currPageNumber = ((PPageModel) getDocModel()).getCurrentPageNumber();
        double docScale = getDocModel().getScale();

        // Works on a copy so the model's rectangle changes only through setCurrentViewRectangle.
        Rectangle modelRect = new Rectangle(((PPageModel) getDocModel()).getCurrentViewRectangle());

        double thumbScale = ((Float) thumbImageScale.elementAt(currPageNumber - 1)).floatValue();

        if (redRectClicked == true)
        {
            // Inverse of scaleRedRectangle: subtract the image's top-left in the component, divide
            // by the thumbnail scale and multiply by the model scale. Example:
            // rectangle x 65, image at x 45, thumbScale 0.1, docScale 1.0 gives 200.
            int newX = (int) ((redRectangle.x - ptRedRectTopDisplacement.x) / thumbScale * docScale);
            int newY = (int) ((redRectangle.y - ptRedRectTopDisplacement.y) / thumbScale * docScale);
            modelRect.setLocation(newX, newY);
        }
        // A resize only changes the model scale, using the smaller of the width and height ratios
        // between the view rectangle and the dragged area in page units. Example: a 20 px wide
        // rectangle at thumbScale 0.1 is 200 units, so an 800 px view rectangle gives 4.0. The
        // location is not applied.
        if (scalingRedRect == true)
        {
            double newWidth = redRectangle.width / thumbScale;
            double newHeight = redRectangle.height / thumbScale;

            double widthScale = modelRect.width / newWidth;
            double heightScale = modelRect.height / newHeight;

            double newScale = Math.min(widthScale, heightScale);
            ((PPageModel) getDocModel()).setScale(newScale);
            return;
        }

        int currPageImageWidth = (int) (currImageRect.width / thumbScale);
        int currPageImageHeight = (int) (currImageRect.height / thumbScale);

        ((PPageModel) getDocModel()).setCurrentViewRectangle(modelRect);
    }
    /**
     * @see     Component#paint
     */
    @Override
    public void paint(Graphics g)
    {
        int x = 15;
        int y = 15;
        int pageNumY = getHeight() - thumbnailOffsets.width;
        int currImgWidth = 0, currImgHeight = 0;
        int currPagePosition = ((PPageModel) getDocModel()).getCurrentPagePosition();
        Image thumbImage = null, offScreenImage = null;

        // The parent must be a JViewport; any other parent makes this cast throw.
        JViewport currViewPort = (JViewport) getParent();
        Point viewTopLeft = currViewPort.getViewPosition();
        Dimension viewExtent = currViewPort.getExtentSize();
        Rectangle viewRect = new Rectangle(viewTopLeft, viewExtent);

        int newXpos = 0;

        Font currFont = g.getFont();
        PPageModel thePageModel = (PPageModel) getDocModel();

        for (int i = 0; i < thumbnailsCount; ++i)
        {
            int thumbImageLeft = x;
            int thumbImageTop = y + 15; // 15 for page number below the border
            int pageNum = thePageModel.getPageNumber(i + 1);

            // check if current page position is same as this page number
            if (currPagePosition == (i + 1))
            {
                // Display a big border around the selected thumbnail
                g.setColor(SystemColor.textHighlight);
                // Current page: four nested outlines for q = 7 down to 4, each 2 px larger all
                // round. Other selected pages get two (r = 6, 5).
                for (int q = 7; q > 3; q--)
                {
                    g.drawRect(thumbImageLeft - q, thumbImageTop - q, (thumbnailSize.width + 1) + 2 * (q - 1), (thumbnailSize.height + 1) + 2 * (q - 1));
                }
                // if goto has been requested scroll to currpage in the display
                if (bGotoSelected
                    && viewRect.contains(x - 1, y + 14, thumbnailSize.width, thumbnailSize.height) == false)
                {
                    if (x <= viewTopLeft.x)
                        newXpos = (x - 15);
                    else if ((x + thumbnailSize.width) >= (viewTopLeft.x + viewExtent.width))
                        newXpos = ((x + thumbnailSize.width + 10) - viewExtent.width);

                    currViewPort.setViewPosition(new Point(newXpos, (y - 15)));
                }

                // Fill a region around the page number
                g.fillRect(x + thumbnailSize.width / 2 - 15, y - 5, 30, 15);
                g.setColor(SystemColor.textHighlightText);
            }
            else if (thePageModel.isPageSelected(pageNum) == true)
            {
                g.setColor(SystemColor.textHighlight);
                for (int r = 6; r > 4; r--)
                {
                    g.drawRect(thumbImageLeft - r, thumbImageTop - r, (thumbnailSize.width + 1) + 2 * (r - 1), (thumbnailSize.height + 1) + 2 * (r - 1));
                }
            }

            // Display the page number
            String strPageNum = "0";
            // Single digits are padded: page 5 shows "05".
            if (pageNum < 10)
                strPageNum = strPageNum + String.valueOf(pageNum);
            else
                strPageNum = String.valueOf(pageNum);
            Font newFont = new Font(currFont.getName(), Font.BOLD, 15);
            g.setFont(newFont);
            g.drawString(strPageNum, x + thumbnailSize.width / 2 - 5, y + 10);
            g.setFont(currFont);

            g.setColor(Color.gray);
            g.fillRect(thumbImageLeft - 1, thumbImageTop - 1, (thumbnailSize.width + 1), (thumbnailSize.height + 1));

            // display the borders
            g.setColor(Color.black);
            g.drawRect(thumbImageLeft - 1, thumbImageTop - 1, (thumbnailSize.width + 1), (thumbnailSize.height + 1));

            thumbImage = (Image) thumbnails.get(new Integer(pageNum - 1));
            if (thumbImage != null)
            {
                currImgWidth = thumbImage.getWidth(this);
                currImgHeight = thumbImage.getHeight(this);

                // Centres the image in the cell. Example: 40 px wide in a 60 px cell gives ptX 10.
                int ptX = (thumbnailSize.width - currImgWidth) / 2;
                int ptY = (thumbnailSize.height - currImgHeight) / 2;

                double docScale = getDocModel().getDocument().getPreferredScale();

                // Width or height is -1 while unknown. Such an image is drawn directly, without
                // annotations.
                if (currImgWidth > 0 && currImgHeight > 0)
                {
                    if (offScreenImage != null)
                    {
                        offScreenImage.flush();
                    }
                    // Annotations go into a fresh copy, so the cached thumbnail stays free of
                    // them. The copy is scaled from page resolution to thumbnail pixels, using the
                    // X resolution for both axes.
                    offScreenImage = this.createImage(currImgWidth, currImgHeight);
                    Graphics2D thumbGraphics = (Graphics2D) offScreenImage.getGraphics();
                    thumbGraphics.drawImage(thumbImage, 0, 0, this);
                    double thumbScale = 0.0;

                    thumbScale = ((Float) thumbImageScale.elementAt(pageNum - 1)).floatValue();

                    CMBDocument document = getDocModel().getDocument();
                    CMBPage page = ((PPageModel) getDocModel()).getPage(pageNum);
                    thumbGraphics.scale(
                        thumbScale / page.getPageXResolution() * document.getDisplayResolution(),
                        thumbScale / page.getPageXResolution() * document.getDisplayResolution());
                    if (thumbAnnView != null)
                    {
                        // Adjust annotation view for the scaled thumbnail and paint it here for the scaled thumbnail
                        thumbAnnView.paintAnnotations(thumbGraphics, pageNum, false);
                    }

                    g.drawImage(offScreenImage, (x + ptX), (y + 15 + ptY), this);
                }
                else
                {
                    g.drawImage(thumbImage, (x + ptX), (y + 15 + ptY), this);
                }
                // The red rectangle is drawn only on the current page.
                if (currPagePosition == (i + 1))
                {
                    currImageRect = new Rectangle(x + ptX, y + 15 + ptY, currImgWidth, currImgHeight);

                    // Placed after a goto or when missing; otherwise it keeps its dragged position.
                    if (bGotoSelected || redRectangle == null)
                    {
                        Rectangle currViewRect = ((PPageModel) getDocModel()).getCurrentViewRectangle();

                        scaleRedRectangle(currViewRect);

                        ptRedRectTopDisplacement = new Point(x + ptX, y + 15 + ptY);
                        redRectangle.setLocation(redRectangle.x + x + ptX, redRectangle.y + y + 15 + ptY);
                        bGotoSelected = false;
                    }

                    // Clipped to the image.
                    if (currImageRect.contains(redRectangle) == false)
                    {
                        // Get intersection
                        redRectangle = (Rectangle) currImageRect.createIntersection(redRectangle);
                    }

                    redRectangleHandle.setBounds(redRectangle.x + redRectangle.width - 5, redRectangle.y + redRectangle.height - 5, 5, 5);

                    Stroke oldStroke = ((Graphics2D) g).getStroke();
                    ((Graphics2D) g).setStroke(new BasicStroke(1.0f));
                    ((Graphics2D) g).setColor(Color.cyan);
                    Rectangle InnerRectHandle =
                        new Rectangle(
                            redRectangleHandle.x - 1,
                            redRectangleHandle.y - 1,
                            redRectangleHandle.width,
                            redRectangleHandle.height);

                    Rectangle InnerRectangle =
                        new Rectangle(
                            redRectangle.x + 1,
                            redRectangle.y + 1,
                            redRectangle.width,
                            redRectangle.height);

                    ((Graphics2D) g).fill(redRectangleHandle);
                    ((Graphics2D) g).draw(InnerRectangle);
                    ((Graphics2D) g).setColor(Color.red);
                    ((Graphics2D) g).setStroke(new BasicStroke(2.0f));
                    ((Graphics2D) g).draw(redRectangle);
                    ((Graphics2D) g).draw(InnerRectHandle);
                    ((Graphics2D) g).setStroke(oldStroke);
                }
            }
            else
            {
                try
                {
                    // Exceptions are printed and painting continues with the next cell. A stopped
                    // builder is not restarted here; updateThumbnails clears it so paint can.
                    if (currThumbnailBuilder == null || currThumbnailBuilder.byCurrThreadState != TS_STOP)
                    {
                        buildThumbnails();
                    }
                }
                catch (Exception e)
                {
                    System.out.println("Thumbnails not built. Caught exception :" + e);
                }
            }

            super.paint(g);
            x += (thumbnailSize.width + thumbnailOffsets.width);
            // Wraps when the next cell plus half an offset of margin would not fit. x then returns
            // to offsets.width / 2, which equals the starting 15 only with the default 30 offset.
            // Example: on a 200 px view x goes 15, 105, then 195 + 60 + 15 > 200 wraps, giving the
            // two columns getPagePositionFromPoint expects.
            if ((x + thumbnailSize.width + thumbnailOffsets.width / 2) > getWidth())
            {
                x = thumbnailOffsets.width / 2;
                y += (thumbnailSize.height + thumbnailOffsets.height);
            }
        }
        // Shown while the last page is not built and the builder is not stopped. With an unknown
        // count the key is -2, which never exists, so the message stays until the count is known.
        if (thumbnails.containsKey(new Integer(pageCountFromModel - 1)) == false
            && currThumbnailBuilder != null
            && currThumbnailBuilder.byCurrThreadState != TS_STOP)
        {
            String loadingMesg = PViewerUtilities.getMessage("DocumentViewer.LoadingThumbnails");
            g.setColor(SystemColor.textText);

            FontRenderContext fRenderContext = ((Graphics2D) g).getFontRenderContext();
            Rectangle2D loadingMesgBounds = currFont.getStringBounds(loadingMesg, fRenderContext);

            // Show a message that says "Loading Thumbnails" near the bottom of the visible area
            int line = 1;
            int margin = 5;
            StringBuffer sb = new StringBuffer();
            FontMetrics fm = g.getFontMetrics();
            // Starts two lines above the bottom of the visible area. Words are added while the
            // line fits the component width, and each line is right-aligned 5 px from the visible
            // right edge.
            line = (viewTopLeft.y + viewExtent.height) / fm.getHeight() - 2;
            StringTokenizer st = new StringTokenizer(loadingMesg);
            while (st.hasMoreTokens())
            {
                String nextword = st.nextToken();
                if (fm.stringWidth(sb.toString() + nextword) + margin < getSize().width)
                {
                    sb.append(nextword);
                    sb.append(' ');
                }
                else
                {
                    if (sb.length() == 0) // a single word rendered too long
                    {
                        g.drawString(nextword,
                            viewTopLeft.x + viewExtent.width - fm.stringWidth(nextword) - 5,
                            line * fm.getHeight());
                        line++;
                    }
                    else // single word or sub-phrase rendered OK
                    {
                        g.drawString(sb.toString(),
                            viewTopLeft.x + viewExtent.width - fm.stringWidth(sb.toString()) - 5,
                            line * fm.getHeight());
                        sb = new StringBuffer(nextword + " ");
                        line++;
                    }
                }
            } // Done processing string
            if (sb.length() > 0)
            {
                // Draw whatever is left
                g.drawString(sb.toString(),
                    viewTopLeft.x + viewExtent.width - fm.stringWidth(sb.toString()) - 5,
                    line * fm.getHeight());
                line++;
            }
        }
    }

    /**
     * dispose() - dispose the thread if any and also release the reference of hashtable.
     */
    @Override
    void dispose()
    {
        // Waits for the builder to leave its loop before the tables it writes are released.
        // Afterwards thumbnails is null, so the view must not be painted or rebuilt.
        if (currThumbnailBuilder != null && currThumbnailBuilder.isAlive())
        {
            currThumbnailBuilder.setState(TS_STOP);
            try
            {
                currThumbnailBuilder.join();
            }
            catch (InterruptedException ie)
            {/* do nothing */
            }
            currThumbnailBuilder = null;
        }

        redRectangle = null;
        redRectangleHandle = null;
        thumbPopupMenu = null;
        currImageRect = null;
        thumbAnnView = null;
        thumbImageScale = null;
        thumbnails.clear();
        thumbnails = null;
    }

    /**
     * showPopupMenu() - Method to show the popup menu for Thumbnail view.
     * @param e MouseEvent event for which the popup menu will be shown
     * @see isPopupTrigger
     */
    private void showPopupMenu(MouseEvent e)
    {
        if (thumbPopupMenu != null)
        {
            thumbPopupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * traceOut() - useful for displaying trace messages during development.
     * @param message Message to be traced
     */
    private void traceOut(String message)
    {
        if (_trace)
        {
            System.out.println(message);
        }
    }

    /**
     * The thread which generates the thumbnails for the given document
     */
    private class thumbnailBuilder extends Thread
    {
        /**
         * These fields are written from the event thread and read by run().
         */
        public int currPagePosition = 0;
        public int jumpPagePosition = 0;
        public volatile byte byCurrThreadState = TS_PAUSE;

        /**
         * Constructor for thumbnailBuilder
         * @param   threadName name of the thread
         */
        public thumbnailBuilder(String threadName)
        {
            super(threadName);
        }

        /**
         * Sets the state under the builder's lock.
         */
        private synchronized void setState(byte newState)
        {
            byCurrThreadState = newState;
        }

        /**
         * Moves to newState only while the state is still expected, so a stop or reset written by
         * another thread is kept.
         */
        private synchronized void changeState(byte expected, byte newState)
        {
            if (byCurrThreadState == expected)
            {
                byCurrThreadState = newState;
            }
        }

        /**
         * run() - Method invoked when the thread is started. Builds the thumbnails
         *         page by page until the thread is stopped.
         */
        @Override
        public void run()
        {
            PPageModel thePageModel = (PPageModel) getDocModel();
            Image thumbImage = null;
            int currPageNumber;
            double currScale;

            // loop till the thumbnails are built or the thread is stopped
            while (byCurrThreadState != TS_STOP)
            {
                // Inside this switch, "continue" restarts the while loop and "break" leaves only
                // the switch. Either way the state is read again before the next step. That is how
                // other threads redirect the builder: they write byCurrThreadState between pages.
                switch (byCurrThreadState)
                {
                    // Falls through into TS_RUN with position 1.
                    case TS_INIT :
                        thumbImage = null;
                        if (pageCountFromModel <= 0)
                        {
                            thumbnailsCount = 0;
                        }
                        else
                        {
                            thumbnailsCount = pageCountFromModel;
                        }

                        if (thumbImageScale == null)
                        {
                            thumbImageScale = new Vector();
                        }

                        currPagePosition = 1;
                        byCurrThreadState = TS_RUN;
                        // flow should continue into TS_RUN ... therefore no break

                    case TS_RUN :

                        currPageNumber = ((PPageModel) getDocModel()).getPageNumber(currPagePosition);
                        // Stops once the position passes a known page count. With an unknown count
                        // (-1) it runs until the model returns no image.
                        if (currPagePosition < 1
                            || (pageCountFromModel != -1 && currPagePosition > pageCountFromModel))
                        {
                            byCurrThreadState = TS_STOP;
                            break;
                        }

                        try
                        {
                            // Pages already in the table are skipped, so after a reset or a jump
                            // only missing pages are built.
                            if (thumbnails.containsKey(new Integer(currPageNumber - 1)))
                            {
                                // If we already have a thumbnail for this page, we should
                                // skip this page, increment the page count and carry on
                                currPagePosition++;
                                continue;
                            }
                            else
                            {
                                // get scale to fit this page into the thumbnail size
                                currScale = thePageModel.getScaleToFit(currPageNumber, thumbnailSize, 0, 0, 3);
                                // Lets other threads, such as the event thread, run between the
                                // costly model calls.
                                Thread.yield();

                                thumbImage = thePageModel.getThumbnailImage(currPagePosition, currScale);
                                // Keeps one scale per page, indexed by page number minus 1. The
                                // new value is inserted in front of any old one, which moves to
                                // the next index and is removed just below. Example: with 5
                                // entries, rebuilding page 3 inserts at index 2 (6 entries), then
                                // removes the old value now at index 3. An index past the current
                                // size makes insertElementAt throw, and the catch below turns that
                                // into TS_STOP.
                                thumbImageScale.insertElementAt(new Float(currScale), currPageNumber - 1);
                                if (currPageNumber < thumbImageScale.size())
                                {
                                    thumbImageScale.remove(currPageNumber);
                                }
                                try
                                {
                                    tracker.addImage(thumbImage, 0);
                                    // Blocks until the image is loaded, so paint gets real sizes
                                    // from getWidth and getHeight. Every image uses ID 0 and stays
                                    // registered with the tracker.
                                    tracker.waitForID(0);
                                }
                                catch (InterruptedException ie)
                                {/* do nothing */
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            byCurrThreadState = TS_STOP;
                            break;
                        }

                        catch (OutOfMemoryError memError)
                        {
                            System.out.println("Getting pageImage:" + memError);
                            // The page is skipped, and TS_PAUSE turns straight back into TS_RUN at
                            // the next page.
                            currPagePosition++;
                            byCurrThreadState = TS_PAUSE;
                            break;
                        }

                        if (thumbImage != null)
                        {
                            thumbnails.put(new Integer(currPageNumber - 1), thumbImage);
                            // With an unknown page count, the displayed count grows by one for
                            // each newly built page.
                            if (pageCountFromModel == -1)
                            {
                                if (thumbnailsCount < currPagePosition)
                                {
                                    thumbnailsCount++;
                                }
                            }

                            // Each new image schedules display() on the event thread, which
                            // resizes the view and repaints.
                            SwingUtilities.invokeLater(new thumbnailPainter());
                        }
                        currPagePosition++;

                        // A null image marks the end when the page count is unknown, so the count
                        // is read again from the model.
                        if ((thumbImage == null)
                            || (pageCountFromModel != -1 && currPagePosition > pageCountFromModel))
                        {
                            if (pageCountFromModel == -1)
                            {
                                pageCountFromModel = thePageModel.getPageCount();
                                if (pageCountFromModel != -1)
                                    thumbnailsCount = pageCountFromModel;
                            }

                            byCurrThreadState = TS_STOP;
                            break;
                        }

                        continue;

                    // Does not wait; it resumes at once. It is also the state a new builder starts
                    // in.
                    case TS_PAUSE :

                        byCurrThreadState = TS_RUN;
                        continue;

                    // Clears every thumbnail, not just the range updateThumbnails removed, and
                    // rebuilds from page 1.
                    case TS_RESET :
                        // drop all thumbnails and start again from the first page
                        thumbnails.clear();
                        currPagePosition = 1;
                        byCurrThreadState = TS_PAUSE;
                        continue;

                    // Builds the requested page out of order, then returns to TS_RUN at the
                    // unchanged currPagePosition.
                    case TS_JUMPTO :
                        int jumpPageNumber = ((PPageModel) getDocModel()).getPageNumber(jumpPagePosition);

                        // Build the thumbnail of the requested page first
                        try
                        {
                            if (thumbnails.containsKey(new Integer(jumpPageNumber - 1)))
                            {
                                // break out here and go into TS_RUN state
                                changeState(TS_JUMPTO, TS_RUN);
                                continue;
                            }
                            else
                            {
                                // get scale to fit this page into the thumbnail size
                                currScale = thePageModel.getScaleToFit(jumpPageNumber, thumbnailSize, 0, 0, 3);
                                Thread.yield();

                                thumbImage = thePageModel.getThumbnailImage(jumpPagePosition, currScale);
                                // Same one-entry-per-page replacement as in TS_RUN. Missing lower
                                // entries are first padded with null, so the index is never past
                                // the current size.
                                if (thumbImageScale.size() < jumpPageNumber - 1)
                                {
                                    thumbImageScale.setSize(jumpPageNumber - 1);
                                }
                                thumbImageScale.insertElementAt(new Float(currScale), jumpPageNumber - 1);
                                if (jumpPageNumber < thumbImageScale.size())

                                {
                                    thumbImageScale.remove(jumpPageNumber);
                                }

                                try
                                {
                                    tracker.addImage(thumbImage, 0);
                                    tracker.waitForID(0);
                                }
                                catch (InterruptedException ie)
                                {/* do nothing */
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // trap exception
                        }
                        catch (OutOfMemoryError memError)
                        {
                            System.out.println("Getting pageImage:" + memError);
                            changeState(TS_JUMPTO, TS_PAUSE);
                            break;
                        }

                        if (thumbImage != null)
                        {
                            thumbnails.put(new Integer(jumpPageNumber - 1), thumbImage);

                            SwingUtilities.invokeLater(new thumbnailPainter());
                        }

                        // break out here and go into TS_RUN state
                        changeState(TS_JUMPTO, TS_RUN);
                        continue;
                } // end Switch
            } // end while

            // Stopped painting thumbnails - paint once to get "Loading thumbnails"
            // message removed
            SwingUtilities.invokeLater(new thumbnailPainter());
            System.gc();
        }
    }

    /**
     * The thumbnail painter is scheduled to be invoked when the event
     * dispatch thread is idle and has time to paint the thumbnails
     *
     * @see javax.swing.SwingUtilities#invokeLater
     */
    private class thumbnailPainter implements Runnable
    {
        /**
         * For the AWT EventThread to call when its idle
         */
        public void run()
        {
            // Runs on the event thread. display() recomputes the preferred size and sets
            // bGotoSelected.
            PPageThumbnailView.this.display();
        }
    }
    //----------------------------------------------------------------
    // implementing MouseListener interface so as to get mouse events
    //----------------------------------------------------------------

    /**
     * Implements MouseListener method.
     */
    public void mouseClicked(MouseEvent event)
    {
        if (isShowing())
        {
            MouseEvent mEvent = SwingUtilities.convertMouseEvent((JComponent) event.getSource(), event, this);
            Point ptClick = mEvent.getPoint();
            // Platforms differ in which event carries the popup trigger, so press, release and
            // click all check it.
            if (mEvent.isPopupTrigger() == true)
            {
                showPopupMenu(mEvent);
            }
        }
    }

    /**
     * Implements MouseListener method.
     */
    public void mouseEntered(MouseEvent event)
    {
    }

    /**
     * Implements MouseListener method.
     */
    public void mouseExited(MouseEvent mEvent)
    {
    }
    //------------------------------------------------------------------------------------------------
    // implementing MouseMotionListener interface so as to get mouse drag etc. events from mouse
    //------------------------------------------------------------------------------------------------

    /**
     * mouse event responder when mouse is dragged.
     */
    public void mouseDragged(MouseEvent event)
    {
        if (isShowing())
        {
            MouseEvent mEvent = SwingUtilities.convertMouseEvent((JComponent) event.getSource(), event, this);
            Point ptClick = mEvent.getPoint();

            // Dragging only acts with button 1.
            if ((mEvent.getModifiers() & mEvent.BUTTON1_MASK) == mEvent.BUTTON1_MASK)
            {
                if (scalingRedRect == true)
                {
                    int xDelta = ptClick.x - ptInRedRectHandle.x;
                    int yDelta = ptClick.y - ptInRedRectHandle.y;

                    if (xDelta != 0 || yDelta != 0)
                    {
                        ptInRedRectHandle.x = ptClick.x;
                        ptInRedRectHandle.y = ptClick.y;

                        int newWidth = redRectangle.width + xDelta;
                        int newHeight = redRectangle.height + yDelta;

                        // Minimum 7x7, clamped to the image's right and bottom edges, then the
                        // aspect taken at press time is restored. Example: aspect 0.5 with width
                        // 20 gives height 40; aspect 2.0 with height 15 gives width 30.
                        if (newWidth < 7)
                            newWidth = 7;
                        if (newHeight < 7)
                            newHeight = 7;

                        if (redRectangle.x + newWidth > currImageRect.x + currImageRect.width)
                        {
                            newWidth = (currImageRect.x + currImageRect.width) - redRectangle.x;
                        }
                        if (redRectangle.y + newHeight > currImageRect.y + currImageRect.height)
                        {
                            newHeight = (currImageRect.y + currImageRect.height) - redRectangle.y;
                        }

                        if ((float) newWidth / (float) newHeight != redRectAspect)
                        {
                            if (redRectAspect < 1.0)
                            {
                                newHeight = (int) ((float) newWidth / redRectAspect);

                            }
                            else
                            {
                                newWidth = (int) ((float) newHeight * redRectAspect);
                            }
                        }

                        redRectangle.setSize(newWidth, newHeight);

                        redRectangleHandle.setLocation(redRectangle.x + redRectangle.width - 5, redRectangle.y + redRectangle.height - 5);
                        repaint();
                    }
                }
                if (redRectClicked == true)
                {
                    int xDelta = ptClick.x - ptInRedRect.x;
                    int yDelta = ptClick.y - ptInRedRect.y;
                    //Calculate new rectangle based upon xDelta and yDelta
                    if (xDelta != 0 || yDelta != 0)
                    {
                        ptInRedRect.x = ptClick.x;
                        ptInRedRect.y = ptClick.y;

                        int newX = redRectangle.x + xDelta;
                        int newY = redRectangle.y + yDelta;

                        // Keeps the rectangle inside the image, one pixel in from the right and
                        // bottom edges.
                        if (newX < currImageRect.x)
                            newX = currImageRect.x;
                        if (newY < currImageRect.y)
                            newY = currImageRect.y;

                        if (newX + redRectangle.width > currImageRect.x + currImageRect.width)
                        {
                            newX = (currImageRect.x + currImageRect.width) - (redRectangle.width) - 1;
                        }
                        if (newY + redRectangle.height > currImageRect.y + currImageRect.height)
                        {
                            newY = (currImageRect.y + currImageRect.height) - (redRectangle.height) - 1;
                        }
                        redRectangle.setLocation(newX, newY);
                        redRectangleHandle.setLocation(redRectangle.x + redRectangle.width - 5, redRectangle.y + redRectangle.height - 5);
                        repaint();
                    }

                }
            }
        }
    }

    /**
     * mouse event responder when mouse is moved.
     */
    public void mouseMoved(MouseEvent event)
    {
        if (isShowing())
        {
            MouseEvent mEvent = SwingUtilities.convertMouseEvent((JComponent) event.getSource(), event, this);
            Point ptClick = mEvent.getPoint();

            // Null before the current page is first painted and after updateThumbnails.
            if (redRectangle == null)
                return;
            if (redRectangleHandle.contains(ptClick) == true)
            {

                setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
            }
            else
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }

        }
    }

    /**
     * implements MouseListener method.
     */
    public void mousePressed(MouseEvent event)
    {
        if (isShowing())
        {
            // convert the coordinates of mouseEvent from the event source, so as to map them on this view component
            MouseEvent mEvent = SwingUtilities.convertMouseEvent((JComponent) event.getSource(), event, this);
            Point ptClick = mEvent.getPoint();

            boolean leftButtonPressed = (mEvent.getModifiers() & mEvent.BUTTON1_MASK) == mEvent.BUTTON1_MASK;
            boolean rightButtonPressed = (mEvent.getModifiers() & mEvent.BUTTON3_MASK) == mEvent.BUTTON3_MASK;
            if (mEvent.isPopupTrigger() == true)
            {
                showPopupMenu(mEvent);
            }
            if (leftButtonPressed || rightButtonPressed)
            {
                // The handle is tested first because it lies inside the rectangle's corner. The
                // aspect ratio is fixed here for the whole drag.
                if (leftButtonPressed && redRectangle != null)
                {
                    if (redRectangleHandle.contains(ptClick) == true)
                    {
                        setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                        ptInRedRectHandle = ptClick;
                        scalingRedRect = true;
                        redRectAspect = (float) redRectangle.width / (float) redRectangle.height;
                        return;
                    }
                    if (redRectangle.contains(ptClick) == true)
                    {

                        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        ptInRedRect = ptClick;
                        redRectClicked = true;
                        return;
                    }
                }
                // get the page position from this point on the view component
                int pagePosition = getPagePositionFromPoint(ptClick);

                // Ignores 0 (a gap) and positions past the last thumbnail.
                if (pagePosition >= 1 && pagePosition <= thumbnailsCount)
                {
                    PPageModel thePageModel = (PPageModel) getDocModel();
                    int pageNumber = thePageModel.getPageNumber(pagePosition);

                    int selectedPages[] = null;

                    // Selects the range from lastClickedPagePosition, which Shift clicks do not
                    // move. Invalid pages leave 0 in the array.
                    if (bMultiSelectAllowed == true && (mEvent.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK)
                    {
                        // select all pages between startpage and current page selected
                        int startPosition = Math.min(pagePosition, lastClickedPagePosition);
                        int endPosition = Math.max(pagePosition, lastClickedPagePosition);
                        int multiPage[] = new int[endPosition - startPosition + 1];
                        for (int i = 0; i <= endPosition - startPosition; i++)
                        {
                            int selectedPageNumber = thePageModel.getPageNumber(startPosition + i);
                            if (thePageModel.isPageValid(selectedPageNumber) == true)
                            {
                                multiPage[i] = selectedPageNumber;
                            }
                        }
                        thePageModel.setSelectedPages(multiPage);
                    }
                    // if multi select is allowed and CTRL key is pressed then toggle this page in
                    // the list of selected pages
                    else if ( bMultiSelectAllowed == true && (mEvent.getModifiersEx() & InputEvent.CTRL_DOWN_MASK ) == InputEvent.CTRL_DOWN_MASK )
                    {
                        if ( !thePageModel.isPageSelected(pageNumber) )
                        {
                            thePageModel.addToSelectedPages(new int[]{ pageNumber });
                        }
                        else
                        {
                            thePageModel.removeFromSelectedPages(new int[]{ pageNumber });
                        }
                        lastClickedPagePosition = pagePosition;
                    }
                    else
                    {
                        // A plain click makes this the current page and the new anchor for Shift
                        // ranges.
                        thePageModel.setCurrentPagePosition(pagePosition);
                        lastClickedPagePosition = pagePosition;
                    }


                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
                else
                {
                    return;
                }

            }
        }
    }

    /**
     * Implements MouseListener method.
     */
    public void mouseReleased(MouseEvent event)
    {
        if (isShowing())
        {
            // convert the event coordinates to the coordinates of this view component
            MouseEvent mEvent = SwingUtilities.convertMouseEvent((JComponent) event.getSource(), event, this);
            Point ptClick = mEvent.getPoint();

            if (mEvent.isPopupTrigger() == true)
            {
                showPopupMenu(mEvent);
            }

            boolean leftButtonPressed = (mEvent.getModifiers() & mEvent.BUTTON1_MASK) == mEvent.BUTTON1_MASK;

            if (leftButtonPressed && (redRectClicked == true || scalingRedRect == true))
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                // The drag reaches the model only on release.
                setCurrentViewRect();

                if ( currThumbnailBuilder != null
                     && currThumbnailBuilder.isAlive()
                     && (currThumbnailBuilder.byCurrThreadState == TS_RUN ) )
                {
                    // Only a running builder is reset here; it drops all thumbnails and restarts.
                    updateThumbnails(0, 0);
                }
                redRectClicked = false;
                scalingRedRect = false;

                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    //
    //	HELPER FUNCTION FOR MOUSE PRESSED
    //

    /**
     * Returns the page position of the point clicked in a thumbnail view
     * A value of 0 is returned if the click occurred in empty space
     */
    private int getPagePositionFromPoint(Point ptClick)
    {
        // Hit test mirrors the grid drawn by paint: cells are (width + offset) by (height +
        // offset) from 0, with at least one column. Example with the default 60x100 size and 30
        // offsets on a 200 px wide view: 2 columns of 90 px, rows of 130 px. A click at (110, 200)
        // is column 1, row 1, position 1 * 2 + 1 + 1 = 4.
        int numColumns = this.getWidth() / (thumbnailSize.width + thumbnailOffsets.width);

        if (numColumns == 0)
            numColumns = 1;

        int pageColumnIndex = ptClick.x / (thumbnailSize.width + thumbnailOffsets.width);
        int pageRowIndex = ptClick.y / (thumbnailSize.height + thumbnailOffsets.height);

        // row times the number of columns plus the column, plus 1 because positions start at 1
        int pagePosition = ((pageRowIndex * numColumns) + pageColumnIndex) + 1;

        // test to see if user clicked on the image -- clicks over the separating
        // whitespace around the thumbnails are not associated with a page
        int remainingYpixels = ptClick.y % (thumbnailSize.height + thumbnailOffsets.height);

        // The image band starts thumbnailOffsets.width pixels into the row. That matches paint's
        // 15 px start plus 15 px for the page number only while the offsets are 30. For the click
        // above, 200 % 130 = 70 lies between 30 and 130, and 110 % 90 = 20 lies between 15 and 75,
        // so 4 is returned. Clicks in the gaps return 0. The result can still exceed
        // thumbnailsCount, so callers range-check it.
        if ((remainingYpixels > (thumbnailOffsets.width))
            && (remainingYpixels < ((thumbnailOffsets.width) + (thumbnailSize.height))))
        {
            // y value is valid for thumbnail selection, now test x value
            int remainingXpixels = ptClick.x % (thumbnailSize.width + thumbnailOffsets.width);
            PPageModel thePageModel = (PPageModel) getDocModel();
            int pageNumber = thePageModel.getPageNumber(pagePosition);
            int selectedPages[] = null;
            if (remainingXpixels > ((thumbnailOffsets.width / 2))
                && (remainingXpixels < ((thumbnailOffsets.width / 2) + (thumbnailSize.width))))
            {
                return pagePosition;
            }
        }

        return 0;
    }
}
