/*
 * Draws one page's thumbnail in a focusable component and lets the user move or resize a rectangle
 * over it that mirrors, and drives, the main view's visible area. buildThumbnails asks the
 * PPageModel for a scaled image and caches it either in _thumbImage or behind _thumbImageRef,
 * depending on _bUseSoftReference. getThumbImage, clearThumbnail, dispose and setUseSoftReference
 * each pick the holder by that flag. paint draws the cell, the frames, the page number, the image
 * with annotations, the red view rectangle and an OCR icon, while the inner PSingleThumbnailViewer
 * edits _redRect from mouse events and writes it back to the model.
 */
package com.ibm.mm.viewer;

import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.ref.SoftReference;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.border.Border;

/**
 * Thumbnail view of a single page. Rebuilding the thumbnail calls the
 * rotated annotation method of PPageModel so annotations match the rotation.
 */
class PSingleThumbnailView extends PThumbnailsView {
    
    /**
     * Page shown here; compared with the model's current page to decide highlighting, red
     * rectangle and mouse handling, and changed through setPageNumber so the accessible name
     * follows.
     */
    private int _pageNumber = 0;
    /**
     * One property name serves both firePropertyChange in setPageNumber and the listener added in
     * the constructor, so the two must stay identical.
     */
    private final String ELEMENT_PAGENUMBER_PROPERTY = "Page Number"; //$NON-NLS-1$

    /**
     * Pixel box the scaled page image is fitted into; it sizes the gray cell, feeds getScaleToFit
     * and centres the image in paint and getViewPoint.
     */
    private Dimension _thumbnailSize;
    /**
     * Invert flag and rotation captured from the model when the image is built, or taken from
     * setThumbnailInfo.
     */
    private boolean _thumbnailInverted;
    private int _thumbnailRotation;
    /**
     * Padding around the box: half of each dimension is placed before the box in paint and
     * getViewPoint, and the full amount is added in getPreferredSize.
     */
    private Dimension _thumbnailOffsets;
    /**
     * Strong holder, used only while soft-reference mode is off; setUseSoftReference moves the
     * image between this field and _thumbImageRef.
     */
    private Image _thumbImage;

    //Used in the use soft reference mode for image
    private SoftReference _thumbImageRef;

    /**
     * Selects the image holder; change it through setUseSoftReference, which also moves any
     * existing image to the other holder.
     */
    private boolean _bUseSoftReference = false;

    /**
     * Ratio from page pixels to thumbnail pixels, as returned by getScaleToFit. Zero means not yet
     * computed, and paint and getRedRectangle then compute it on demand.
     */
    private double _thumbScale;

    /**
     * Component-space bounds of the drawn image, replaced on each successful paint; drags clamp
     * the red rectangle to it and getRedRectangle results are shifted by its origin.
     */
    private Rectangle _currImageRect;
    /**
     * Visible-area rectangle in component pixels; null until first computed, or when the model
     * reports no view rectangle.
     */
    private Rectangle _redRect = null;
    private boolean hasFocus = false;

    private boolean pageNumberDisplayed = true;
    private boolean redRectangleDisplayed = true;
    private boolean borderDisplayed = false;
    private boolean panAsDragged = true; //default
    private boolean scaleAsDragged = true; //default

    /**
     * When true, the next paint re-reads _redRect from the model's view rectangle; it stays true
     * while the thumbnail is dirty, and display and every user edit set it again.
     */
    private boolean _updateRedRectFromModel = true;
    /**
     * Whether the pointer is over the red rectangle or its handle, kept in step with the cursor by
     * the mouse handlers.
     */
    private boolean _inRedRect = false;
    /**
     * When true, buildThumbnails discards the cached image before looking it up, forcing a
     * rebuild.
     */
    private boolean _isDirty = false;
    /**
     * Insertion-bar flags set by updateDropFlags; paint draws a leading bar only when _firstThumb
     * is also set, and draws nothing unless a page drag is active and _validDrop is true.
     */
    private boolean _dropBefore = false;
    private boolean _dropAfter = false;
    private boolean _firstThumb = false;
    private boolean _validDrop;
    /**
     * Confidence level read by setIndicator; paint shows the icon only when it is above zero and
     * an icon has been chosen.
     */
    private int ocrConfidentLevel = 0;
    private ImageIcon ocrConfidentIcon = null;

    /**
     * Vertical gap in pixels between the page-number label and the image box.
     */
    static final int BORDERGAP = 3;
    static final int LINETHICKNESS_ACTIVEBORDER = 4;
    static final int LINETHICKNESS_SELECTEDBORDER = 2;
    static final int LINETHICKNESS_DROPCURSOR = 2;
    /**
     * Side in pixels of the square resize handle at the red rectangle's bottom-right corner.
     */
    static final int REDRECTHANDLE_SIDE = 5;

    /**
     * Single listener for mouse, motion and focus events; setThumbViewer only reassigns this
     * field, the instance added in the constructor stays registered.
     */
    private PSingleThumbnailViewer _thumbViewer;

    /**
     * Sets a 60x78 box with 20x20 padding and a placeholder image rectangle, registers the inner
     * listener for three kinds of events, and hooks listeners that refresh the accessible name and
     * the OCR indicator.
     */
    PSingleThumbnailView(PSingleDocViewer docViewer, PDocModel docModel) {
        super(docViewer, docModel);
        
        //   Default size and offset settings    
        _thumbnailSize = new Dimension(60, 78);
        _thumbnailOffsets = new Dimension(20, 20);

        //addMouseListener
        _thumbViewer = new PSingleThumbnailViewer();
        // Placeholder bounds so drag clamping and getViewPoint have a rectangle before the first
        // paint replaces it.
        _currImageRect = new Rectangle(_thumbnailOffsets.width,
                _thumbnailOffsets.height, _thumbnailSize.width,
                _thumbnailSize.height);
        addMouseListener(_thumbViewer);
        addMouseMotionListener(_thumbViewer);
        addFocusListener(_thumbViewer);
        // Without focusability the component could not gain focus, and the focus frame drawn in
        // paint would never appear.
        setFocusable(true);
        
        // keep the accessible name and the OCR indicator current
        getDocModel().addDocStateChangedListener(new CMBGenericDocStateChangedListener() {
            public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt) {
                // Change type 2 rebuilds the accessible name from this page number and the
                // document's page count; types 23 and 26 only refresh the OCR indicator.
                if (evt.getChangeType() == 2) {
                    String msg = PViewerUtilities.getMessage("DocumentViewer.singleThumbnailAltText", //$NON-NLS-1$
                            new Object[]{new Integer(_pageNumber), new Integer(
                                    getDocModel().getNumberOfPages())});
                    getAccessibleContext().setAccessibleName(msg);
                } else if (evt.getChangeType() == 23) { 
                    // Both the page number and the document identity must match, so thumbnails of
                    // other pages or documents ignore the event.
                    if (evt.getCurrentPageNumber() == _pageNumber && evt.getDocument() == getDocModel().getDocument()) {
                        setIndicator();
                    }
                } else if (evt.getChangeType() == 26) { 
                    if (evt.getCurrentPageNumber() == _pageNumber && evt.getDocument() == getDocModel().getDocument()) {
                        setIndicator();
                    }
                }
            }
        });
        
        // update the accessible name when the page number changes
        addPropertyChangeListener(ELEMENT_PAGENUMBER_PROPERTY, new PropertyChangeListener() {
			// Component.firePropertyChange with int values skips equal old and new values, so the
			// name is rebuilt only when the page number really changes.
			public void propertyChange(PropertyChangeEvent evt) {
                String msg = PViewerUtilities.getMessage("DocumentViewer.singleThumbnailAltText", //$NON-NLS-1$
                        new Object[]{new Integer(_pageNumber), new Integer(
                                getDocModel().getNumberOfPages())});
                getAccessibleContext().setAccessibleName(msg);

			}
        });
        
    }
    
    /**
     * Reads the page's confidence level and chooses the high icon for 2 and the low icon for 1;
     * any other level leaves ocrConfidentIcon as it was. Assumes the doc model is a PPageModel.
     */
    void setIndicator() {
        PPageModel thePageModel = (PPageModel) getDocModel();        
        CMBPage page = thePageModel.getPage(getPageNumber());        
        ocrConfidentLevel = page.getConfidenceLevel();
        if(ocrConfidentLevel == 2 )
        {
        	ocrConfidentIcon = getViewer().getGdv().getImageIcon("OcrConfidenceHigh.png"); //$NON-NLS-1$
        }
        if(ocrConfidentLevel == 1 )
        {
        	ocrConfidentIcon = getViewer().getGdv().getImageIcon("OcrConfidenceLow.png"); //$NON-NLS-1$
        }
    }
    
    /**
     * Builds the thumbnail image, holding it through a SoftReference
     * when the soft reference mode is on.
     */
    @Override
    void buildThumbnails() throws IOException, CMBDocumentEngineException {

        // Clearing first empties the active holder, so the lookup below finds nothing and a fresh
        // image is built.
        if (isDirty()) {
            clearThumbnail();
        }

        Image thumbImage = null;

        // Reads from the active holder only; a soft reference whose image was collected yields
        // null and leads to the rebuild branch.
        if (_bUseSoftReference) {
            if (_thumbImageRef != null) {
                Object obj = _thumbImageRef.get();
                if (obj instanceof Image) {
                    thumbImage = (Image) obj;
                }
            }
        } else {
            thumbImage = _thumbImage;
        }

        if (thumbImage == null) {
            PPageModel thePageModel = (PPageModel) getDocModel();
            // Captures invert and rotation and has the model rotate this page's annotations before
            // the image is requested, so the overlay painted later matches the rotated image.
            if (thePageModel != null && thePageModel.getDocument() != null) {
                _thumbnailInverted = thePageModel.isInvert();
                _thumbnailRotation = thePageModel.getRotation();
                //Build the thumbnail with the annotations rotated to match the main view
                thePageModel.updateAnnoForRotation(_pageNumber);
            }

            int pagePosition = thePageModel.getPagePosition(_pageNumber);
            // The fitted scale is kept in _thumbScale, which paint, getRedRectangle, getViewPoint
            // and setCurrentViewRect use to convert between page and thumbnail pixels.
            _thumbScale = thePageModel.getScaleToFit(_pageNumber, _thumbnailSize, 0, 0, 3);
            thumbImage = thePageModel.getThumbnailImage(pagePosition, _thumbScale);

            try {
                // Blocks until the image has loaded, so its width and height are known before it
                // is cached; if the wait is interrupted nothing is cached and the dirty flag is
                // left unchanged, so the next call retries.
                MediaTracker tracker = new MediaTracker(this);
                tracker.addImage(thumbImage,0);                            
                tracker.waitForID(0);
                    
                // use SR mode
                if (_bUseSoftReference){
                    _thumbImageRef = new SoftReference(thumbImage);
                }  else {
                    _thumbImage = thumbImage;
                }
                setIsDirty(false);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    void updateThumbnails(int startPage, int endPage) {
        // Accepts only a range that starts or ends at this page: with page 4, (4, 9) is accepted
        // but (2, 9) throws even though it contains 4. The image is then always discarded and
        // rebuilt, and build exceptions are dropped.
        if ((startPage != _pageNumber) && (endPage != _pageNumber)) {
            throw new IllegalArgumentException();
        }

        clearThumbnail();

        try {
            buildThumbnails();
        } catch (Exception e) {
        }
    }

    /**
     * Flushes the image's pixel data and drops the reference in the holder of the current mode; an
     * image left in the other holder is not touched.
     */
    void clearThumbnail() {
        if (_bUseSoftReference) {
            Image thumbImage = null;
            if (_thumbImageRef != null){
                Object obj = _thumbImageRef.get();
                if (obj instanceof Image) {
                    thumbImage = (Image) obj;
                }
                _thumbImageRef.clear();
            }
            if (thumbImage != null){
            	thumbImage.flush();
            }
            thumbImage = null;
            _thumbImageRef = null;
        } else {
            if (_thumbImage != null){
            	_thumbImage.flush();
            }
            _thumbImage = null;
        }
    }

    @Override
    void setThumbnailSize(int width, int height) {
        setThumbnailSize(new Dimension(width, height));
    }

    @Override
    void setThumbnailSize(Dimension size) {
        // Stores the caller's Dimension object itself and does not rebuild the image; the new size
        // is used by the next paint and by the next build.
        _thumbnailSize = size;
    }

    @Override
    Dimension getThumbnailSize() {
        return _thumbnailSize;
    }

    @Override
    void setThumbnailOffsets(Dimension offsets) {
        _thumbnailOffsets = offsets;
    }

    @Override
    Dimension getThumbnailOffsets() {
        return _thumbnailOffsets;
    }

    @Override
    boolean isMultiSelectAllowed() {
        return false;
    }

    @Override
    void setMultiSelectAllowed(boolean bMultiSelectAllowed) {
    }

    @Override
    boolean isDragDropAllowed() {
        return false;
    }

    @Override
    void setDragDropAllowed(boolean bDragDropAlloded) {
    }

    /**
     * Get the isDirty status of this single thumbnail
     *
     * @return boolean isDirty status for this single thumbnail
     */
    boolean isDirty() {
        return _isDirty;
    }

    /**
     * Set the isDirty status of this single thumbnail
     * for know that the thumbnail image has changed.
     *
     * @param isDirty The isDirty status of this single thumbnail
     */
    void setIsDirty(boolean isDirty) {
        _isDirty = isDirty;
    }

    /**
     * Forces the next paint to re-read the red rectangle from the model's current view rectangle.
     */
    void display() {
        _updateRedRectFromModel = true;
        repaint();
    }

	/**
	 * Flush the thumbnail image and clear its soft reference before disposing.
	 */
    @Override
    void dispose() {
        // Releases the image like clearThumbnail but leaves the fields set, then lets the
        // superclass dispose.
        if (_bUseSoftReference) {
            Image thumbImage = null;
            if (_thumbImageRef != null){
                Object obj = _thumbImageRef.get();
                if (obj instanceof Image) {
                    thumbImage = (Image) obj;
                }
                _thumbImageRef.clear();
            }
            if (thumbImage != null){
            	thumbImage.flush();
            }
        } else {
            if (_thumbImage != null){
            	_thumbImage.flush();
            }
        }
        super.dispose();
    }

    @Override
    public void paint(Graphics g) {
        int currImgWidth = 0;
        int currImgHeight = 0;
        int ptX, ptY;
        Image offScreenImage = null;
        Font currFont = g.getFont();
        Insets borderInsets = getInsets();
        Dimension pageNumStringBounds = getPageNumberStringBounds(_pageNumber);
        // Four-pixel padding around the page-number label; getPreferredSize and getViewPoint use
        // the same value, so layout, painting and hit-testing agree.
        Dimension _pageNumStringOffset = new Dimension(4, 4);

        // Top-left corner of the image box. Example: no insets, 20x20 padding and a label 18
        // pixels high give left 10 and top 10 + 18 + 4 = 32.
        int thumbRectLeft = borderInsets.left + _thumbnailOffsets.width / 2;
        int thumbRectTop = borderInsets.top + _thumbnailOffsets.height / 2 +
                pageNumStringBounds.height + _pageNumStringOffset.height;

        //We never want any borders around the thumbnails
        setBorder(BorderFactory.createEmptyBorder());

        // Draw the cell outline
        g.setColor(Color.gray);
        // Gray fill and black outline one pixel larger than the box, so any area the centred image
        // leaves uncovered shows gray.
        g.fillRect(thumbRectLeft - 1, thumbRectTop - 1, _thumbnailSize.width + 1,
                _thumbnailSize.height + 1);
        g.setColor(Color.black);
        g.drawRect(thumbRectLeft - 1, thumbRectTop - 1, _thumbnailSize.width + 1,
                _thumbnailSize.height + 1);

        try {
            PPageModel thePageModel = (PPageModel) getDocModel();
            int currPageNumber = thePageModel.getCurrentPageNumber();
            g.setColor(SystemColor.textText);
            // Current page: four highlight frames at offsets 7 down to 4, each growing by twice
            // its offset, e.g. offset 7 starts 7 pixels left of the box and is width + 13 wide.
            if (_pageNumber == currPageNumber) {
                g.setColor(SystemColor.textHighlight);
                for (int offset = 7; offset > 3; offset--) {
                    g.drawRect(thumbRectLeft - offset, thumbRectTop - offset, _thumbnailSize.width + 1 + (2 * (offset - 1)), _thumbnailSize.height + 1 + (2 * (offset - 1)));
                }

                // A highlight band behind the label, then the text colour switches so the page
                // number stays readable on it.
                if (pageNumberDisplayed) {
                    g.fillRect(thumbRectLeft + _thumbnailSize.width / 2 - (pageNumStringBounds.width / 2 + _pageNumStringOffset.width),
                            thumbRectTop - BORDERGAP - pageNumStringBounds.height - _pageNumStringOffset.height,
                            pageNumStringBounds.width + _pageNumStringOffset.width * 2,
                            pageNumStringBounds.height + _pageNumStringOffset.height);
                    g.setColor(SystemColor.textHighlightText);
                }
            } else if (thePageModel.isPageSelected(_pageNumber)) {
                g.setColor(SystemColor.textHighlight);
                for (int offset = 5; offset > 3; offset--) {
                    g.drawRect(thumbRectLeft - offset, thumbRectTop - offset, _thumbnailSize.width + 1 + (2 * (offset - 1)), _thumbnailSize.height + 1 + (2 * (offset - 1)));
                }
            } else if (hasFocus && borderDisplayed) {
                Rectangle boundsRect = getBounds();
                g.setColor(Color.BLACK);
                g.drawRect(0, 0, boundsRect.width - 1, boundsRect.height - 1);
            }

            // With orientation 0 the bar is vertical at the left or right edge beside the image
            // box; otherwise it is horizontal at the top or bottom edge above or below it.
            if (PPageTransferHandler.isDragging() && _validDrop) {
                Rectangle boundsRect = getBounds();
                Color savedColor = g.getColor();
                g.setColor(SystemColor.textHighlight);
                if (_dropBefore && _firstThumb) {
                    if (getOrientation() == 0) {
                        g.fillRect(0, thumbRectTop, LINETHICKNESS_DROPCURSOR, _thumbnailSize.height);
                    } else {
                        g.fillRect(thumbRectLeft, 0, _thumbnailSize.width, LINETHICKNESS_DROPCURSOR);
                    }
                }
                if (_dropAfter) {
                    if (getOrientation() == 0) {
                        g.fillRect(boundsRect.width - LINETHICKNESS_DROPCURSOR - 1, thumbRectTop, LINETHICKNESS_DROPCURSOR, _thumbnailSize.height);
                    } else {
                        g.fillRect(thumbRectLeft, boundsRect.height - LINETHICKNESS_DROPCURSOR - 1, _thumbnailSize.width, LINETHICKNESS_DROPCURSOR);
                    }
                }
                // Restores the colour chosen above so the page number is drawn in the text or
                // highlight-text colour.
                g.setColor(savedColor);
            }

            // The number is padded to two digits, so 7 prints as "07" and 12 as "12", in bold
            // 15-point type of the current font family, centred over the box; the original font is
            // restored afterwards.
            if (pageNumberDisplayed) {
                String strPageNum = "0"; //$NON-NLS-1$
                if (_pageNumber < 10) {
                    strPageNum += String.valueOf(_pageNumber);
                } else {
                    strPageNum = String.valueOf(_pageNumber);
                }
                Font newFont = new Font(currFont.getName(), Font.BOLD, 15);
                g.setFont(newFont);
                g.drawString(strPageNum, thumbRectLeft + _thumbnailSize.width / 2 - pageNumStringBounds.width / 2,
                        thumbRectTop - BORDERGAP - _pageNumStringOffset.height - 1);
                g.setFont(currFont);
            }

            // The local name hides the field and reads the active holder; with no image nothing
            // below is drawn. Centring example: box 60x78 and image 60x45 give ptX 0 and ptY 16.
            Image _thumbImage = getThumbImage();
            if (_thumbImage != null) {
                currImgWidth = _thumbImage.getWidth(this);
                currImgHeight = _thumbImage.getHeight(this);
                ptX = (_thumbnailSize.width - currImgWidth) / 2;
                ptY = (_thumbnailSize.height - currImgHeight) / 2;

                // Only create image/graphics if data is valid
                if ((currImgWidth > 0) && (currImgHeight > 0)) {
					if (offScreenImage != null) {
						// flush previous double buffered image
						offScreenImage.flush();
					}

                    // Composes into a separate buffer so annotations are drawn on a copy and the
                    // cached thumbnail stays unannotated.
                    offScreenImage = createImage(currImgWidth, currImgHeight);
                    Graphics2D thumbGraphics = (Graphics2D) offScreenImage.getGraphics();
                    thumbGraphics.drawImage(_thumbImage, 0, 0, this);
                    CMBDocument document = getDocModel().getDocument();
                    CMBPage page = thePageModel.getPage(_pageNumber);
                    
                    // scale for thumbnail image display
                    if (_thumbScale == 0) {
                        try {
                            _thumbScale = thePageModel.getScaleToFit(_pageNumber,
                                _thumbnailSize, 0, 0, 3);
                        } catch (IOException e) {
                            // eat
                        }
                    }

                    // Maps annotation coordinates onto thumbnail pixels: scale divided by the
                    // larger page resolution, times the display resolution. Example: 0.1 / 300 *
                    // 96 = 0.032.
                    thumbGraphics.scale(
                        _thumbScale /
                            Math.max(page.getPageXResolution(), page.getPageYResolution())
                                * document.getDisplayResolution(),
                        _thumbScale /
                            Math.max(page.getPageXResolution(), page.getPageYResolution())
                                * document.getDisplayResolution());

                    CMBAnnotationSet annoSet = thePageModel.getAnnotationSet();
                    if (annoSet != null) {
                        CMBPageAnnotation annotations[] = annoSet.getPageAnnotations(_pageNumber);

                        // Walks from last to first, so the annotation at index 0 is drawn on top;
                        // each one's handle and in-motion state is turned off for the draw and
                        // then restored, keeping the main view's state intact.
                        for (int i = annotations.length - 1; i >= 0; i--) {
                            boolean handlesShowing = annotations[i].handlesShowing();
                            boolean isInMotion = annotations[i].getInMotion();
                            annotations[i].showHandles(false);
                            annotations[i].setInMotion(false);
                            annotations[i].draw(thumbGraphics);
                            annotations[i].showHandles(handlesShowing);
                            annotations[i].setInMotion(isInMotion);
                        }
                    }
                    thumbGraphics.dispose();

                    // paint the thumbnail image
                    g.drawImage(offScreenImage, thumbRectLeft + ptX, thumbRectTop + ptY, this);
                } else {
                    //Or if not paint just the thumbnail image
                    g.drawImage(_thumbImage, thumbRectLeft + ptX, thumbRectTop + ptY, this);
                }

                // Records where the image landed; drag clamping and the red-rectangle offset
                // depend on this value.
                _currImageRect = new Rectangle(thumbRectLeft + ptX, thumbRectTop + ptY, currImgWidth, currImgHeight);

                // The red rectangle is drawn only on the current page. It is recomputed when
                // missing or flagged, converted by getRedRectangle and shifted by the image
                // origin; the flag stays set while the thumbnail is dirty.
                if ((_pageNumber == currPageNumber) && redRectangleDisplayed) {
					if (_redRect == null || _updateRedRectFromModel) {
                        _redRect = getRedRectangle(thePageModel.getCurrentViewRectangle());
                        //shift it to the upper left corner of _currImageRect
                        if (_redRect != null){
                            _redRect.translate(_currImageRect.x, _currImageRect.y);
                        }
                        if (!_isDirty){
                            _updateRedRectFromModel = false;
                        }
                    }

                    if (_redRect != null) {
						// A rectangle reaching past the image is cut down to the visible part.
						if (!_currImageRect.contains(_redRect)) {
                            _redRect = (Rectangle) _currImageRect.createIntersection(_redRect);
                        }

                        Rectangle redRectHandle = new Rectangle(_redRect.x + _redRect.width - REDRECTHANDLE_SIDE,
                                _redRect.y + _redRect.height - REDRECTHANDLE_SIDE,
                                REDRECTHANDLE_SIDE, REDRECTHANDLE_SIDE);
						Stroke oldStroke = ((Graphics2D) g).getStroke();
						((Graphics2D) g).setStroke(new BasicStroke(1.0f));
                        ((Graphics2D) g).setColor(Color.cyan);

                        // Cyan one-pixel outline shifted one pixel down-right plus a filled cyan
                        // handle, then two-pixel red outlines of the rectangle and a handle
                        // shifted one pixel up-left, giving a two-tone edge; the original stroke
                        // is restored.
                        Rectangle InnerRectHandle = new Rectangle(redRectHandle.x - 1,
                                redRectHandle.y - 1, redRectHandle.width,
                                redRectHandle.height);
                        Rectangle InnerRectangle = new Rectangle(_redRect.x + 1,
                                _redRect.y + 1, _redRect.width, _redRect.height);
                        ((Graphics2D) g).fill(redRectHandle);
						((Graphics2D) g).draw(InnerRectangle);

                        ((Graphics2D) g).setColor(Color.red);
						((Graphics2D) g).setStroke(new BasicStroke(2.0f));
                        ((Graphics2D) g).draw(_redRect);
                        ((Graphics2D) g).draw(InnerRectHandle);
						((Graphics2D) g).setStroke(oldStroke);
                    }
                }
                
                // display icon indicator on thumbnails
                if ((ocrConfidentLevel > 0) && (ocrConfidentIcon != null)) {
                    // The 16x16 icon sits in the bottom-right corner of the box, not of the image.
                    Rectangle ocrRect = new Rectangle(thumbRectLeft,
                        thumbRectTop, _thumbnailSize.width, _thumbnailSize.height);
                   g.drawImage(ocrConfidentIcon.getImage(), (int)ocrRect.getMaxX() - 16, (int)ocrRect.getMaxY() - 16, 16, 16, this);
                }

            }
        } catch (Exception e) {
        }

        // Exceptions thrown while painting are discarded, and the superclass paints afterwards in
        // every case.
        super.paint(g);
    }

    public double getThumbScale() {
		return _thumbScale;
    }

    /**
     * Setting zero makes paint and getRedRectangle recompute the scale from the model on their
     * next use.
     */
    public void setThumbScale(double _thumbScale) {
		this._thumbScale = _thumbScale;
    }

    /**
     * @return Invert of Thumbnail Image
     */
    boolean isThumbnailInverted() {
		return _thumbnailInverted;
    }

	/**
	 * Get rotation of Thumbnail Image
	 * 
	 * @return int of rotation
	 */
    int getThumbnailRotation() {
		return _thumbnailRotation;
	}
	
    /**
     * Returns the image from the active holder; null when nothing was built, it was cleared, or a
     * soft reference lost its image.
     */
    public Image getThumbImage() {
		Image thumbImage = null;
		
        if (_bUseSoftReference) {
            if (_thumbImageRef != null){
                Object obj = _thumbImageRef.get();
                if (obj instanceof Image) {
                    thumbImage = (Image) obj;
                }
            }
        } else {
            thumbImage = _thumbImage;
        }
        return thumbImage;
    }

    /**
     * In soft mode the old reference is cleared before the new image is wrapped; the old image is
     * not flushed here.
     */
    private void setThumbImage(Image thumbImage) {
        if (_bUseSoftReference) {
            if (_thumbImageRef != null){
                _thumbImageRef.clear();
            }
            _thumbImageRef = new SoftReference(thumbImage);
        } else {
            _thumbImage = thumbImage;
        }
    }

    /**
     * Installs an image built elsewhere together with its box size and orientation; _thumbScale
     * and the dirty flag are left as they are.
     */
    public void setThumbnailInfo(Image thumbImage, Dimension thumbSize,
						boolean inverted, int rotation) {
        setThumbImage(thumbImage);
        setThumbnailSize(thumbSize);
        _thumbnailInverted = inverted;
        _thumbnailRotation = rotation;
    }

	public int getPageNumber() {
		return _pageNumber;
	}

	/**
	 * Firing the change runs the constructor's listener, which rebuilds the accessible name.
	 */
	public void setPageNumber(int _pageNumber) {
        int oldPageNumber = this._pageNumber;
		this._pageNumber = _pageNumber;
        firePropertyChange(ELEMENT_PAGENUMBER_PROPERTY,
            oldPageNumber, _pageNumber);
	}

    public boolean isBorderDisplayed() {
        return borderDisplayed;
    }

    public boolean isPageNumberDisplayed() {
        return pageNumberDisplayed;
    }

    public boolean isRedRectangleDisplayed() {
        return redRectangleDisplayed;
    }

    public void setBorderDisplayed(boolean _displayBorder) {
        borderDisplayed = _displayBorder;
    }

    public void setPageNumberDisplayed(boolean _displayPageNumber) {
        pageNumberDisplayed = _displayPageNumber;
    }

    public void setRedRectangleDisplayed(boolean _displayRedRectangle) {
        redRectangleDisplayed = _displayRedRectangle;
    }

    public PSingleThumbnailViewer getThumbViewer() {
        return _thumbViewer;
    }

    public void setThumbViewer(PSingleThumbnailViewer thumbViewer) {
        _thumbViewer = thumbViewer;
    }

    public boolean isInRedRect() {
        return _inRedRect;
    }

    public boolean isPanAsDragged() {
        return panAsDragged;
    }

    public boolean isScaleAsDragged() {
        return scaleAsDragged;
    }

    /**
     * When true, each drag movement updates the model's view; when false, only the thumbnail
     * repaints until the mouse is released.
     */
    public void setPanAsDragged(boolean panningRT) {
        panAsDragged = panningRT;
    }

    public void setScaleAsDragged(boolean scalingRT) {
        scaleAsDragged = scalingRT;
    }

    public boolean isHasFocus() {
        return hasFocus;
    }

    public void setHasFocus(boolean hasFocus) {
		this.hasFocus = hasFocus;
    }

	public boolean isUseSoftReference() {
		return _bUseSoftReference;
    }

    /**
     *
     * Switch useSR mode, the thumbnail image reference is
     *  transferred accordingly.
     *
     * @param useSR true for useSR mode.
     */
    public void setUseSoftReference(boolean useSR) {
        // Switching on wraps the current strong image in a SoftReference, then flushes it so its
        // pixel data must be recreated on next use. Switching off pulls the image back, possibly
        // null if collected, and drops the reference. With nothing stored in the old holder, only
        // the flag changes.
        _bUseSoftReference = useSR;
        Image thumbImage = null;

        if (_bUseSoftReference) {
            if (_thumbImage != null){
                thumbImage = _thumbImage;
                _thumbImageRef = new SoftReference(thumbImage);
                _thumbImage.flush();
                _thumbImage = null;
            }
        } else {
            if (_thumbImageRef != null){
                Object obj = _thumbImageRef.get();
                if (obj instanceof Image) {
                    thumbImage = (Image) obj;
                }
                _thumbImage = thumbImage;
                _thumbImageRef.clear();
                _thumbImageRef = null;
            }
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // A black line border is installed when borders are enabled and none exists; when a border
        // is present its insets replace the component's.
        Border border = getBorder();

        if (borderDisplayed) {
            setBorder(border != null ? border : BorderFactory.createLineBorder(Color.black));
        }

        Insets borderInsets = getInsets();

        if (border != null) {
            borderInsets = border.getBorderInsets(this);
        }

        Dimension stringBounds = getPageNumberStringBounds(_pageNumber);
        Dimension _pageNumStringOffset = new Dimension(4, 4);

        // Box plus padding plus insets, with the label height and 4 pixels added vertically.
        // Example: 60x78 box, 20x20 padding, no insets, label 18 high gives 80 x 120.
        int compWidth = (_thumbnailSize.width + _thumbnailOffsets.width + borderInsets.left + borderInsets.right);
        int compHeight = (_thumbnailSize.height + _thumbnailOffsets.height + borderInsets.top + borderInsets.bottom +
                stringBounds.height + _pageNumStringOffset.height);

        return new Dimension(compWidth, compHeight);
    }

    /**
     * For orientation 0 the x coordinate decides and the preferred width w splits the range:
     * [-w/2, w/2) sets before and [w/2, 3w/2) sets after. Example with w = 80: x 30 gives before
     * only, x 50 after only, x 130 neither. Otherwise y and the height are used.
     */
    public void updateDropFlags(Point p) {
        Dimension d = getPreferredSize();
        if (getOrientation() == 0){
            if (p.getX() >= (-d.width/2) && (p.getX() < d.width/2)){
                _dropBefore = true;
            } else {
                _dropBefore = false;
            }
            if (p.getX() >= (d.width/2) && (p.getX() < d.width + d.width/2)){
                _dropAfter = true;
            } else {
                _dropAfter = false;
            }
        } else { //vertical
            if (p.getY() >= (-d.height/2) && (p.getY() < d.height/2)){
                _dropBefore = true;
            } else {
                _dropBefore = false;
            }
            if (p.getY() >= (d.height/2) && (p.getY() < d.height + d.height/2)){
                _dropAfter = true;
            } else {
                _dropAfter = false;
            }            
        }
    }
    
    public void clearDropFlags() {
        _dropBefore = false;
        _dropAfter = false;
    }
    
    public boolean getDropBefore() {
        return _dropBefore;
    }
    
    public boolean getDropAfter() {
        return _dropAfter;
    }
    
    public void setFirstThumb(boolean first) {
        _firstThumb = first;
    }
 
    public void setValidDrop(boolean validDrop) {
        _validDrop = validDrop;
    }

    /**
     * Converts the model's view rectangle into thumbnail pixels relative to the image's top-left
     * corner by multiplying by thumbnail scale over document scale. Example: x 400 at document
     * scale 2.0 with thumbnail scale 0.1 gives 20. Returns null when there is no view rectangle.
     */
    private Rectangle getRedRectangle(Rectangle viewRect) {
        Rectangle redRectangle = null;

        if (redRectangle == null) {
            redRectangle = new Rectangle();
        }

        if (viewRect == null) {
            return null;
        }

        double scale = getDocModel().getScale();

        if (_thumbScale == 0) {
            PPageModel thePageModel = (PPageModel) getDocModel();
            try {
                _thumbScale = thePageModel.getScaleToFit(_pageNumber, _thumbnailSize,
                                                         0, 0, 3);
            } catch (IOException ie){ /* eat */ }
        }
        int newX = (int) (viewRect.x * _thumbScale / scale);
        int newY = (int) (viewRect.y * _thumbScale / scale);
        int newWidth = (int) (viewRect.width * _thumbScale / scale);
        int newHeight = (int) (viewRect.height * _thumbScale / scale);

        redRectangle.setBounds(newX, newY, newWidth, newHeight);

        return redRectangle;
    }

    /**
     * Inverse of the paint mapping: removes the box and centring offsets, then multiplies by page
     * scale over thumbnail scale. Example: point (50, 60) with image origin (10, 40) becomes (40,
     * 20), and with scales 1.0 and 0.1 gives (400, 200).
     */
    Point getViewPoint(Point tPoint) {
        // XXX: logic repeated from paint.  need to find
        // a better way to access this.

        Dimension pageNumStringBounds = getPageNumberStringBounds(_pageNumber);
        Dimension _pageNumStringOffset = new Dimension(4, 4);
        Insets borderInsets = getInsets();

        // Falls back to the last painted image size when no image is cached, so the centring
        // offsets still match what was drawn.
        int currImgWidth = _currImageRect.width;
        int currImgHeight = _currImageRect.height;
        Image _thumbImage = getThumbImage();
        if (_thumbImage != null) {
            currImgWidth = _thumbImage.getWidth(this);
            currImgHeight = _thumbImage.getHeight(this);
        }
        int ptX = (_thumbnailSize.width - currImgWidth) / 2;
        int ptY = (_thumbnailSize.height - currImgHeight) / 2;

        int thumbRectLeft = borderInsets.left + _thumbnailOffsets.width / 2;
        int thumbRectTop = borderInsets.top + _thumbnailOffsets.height / 2 + pageNumStringBounds.height + _pageNumStringOffset.height;

        Point vPoint = new Point(tPoint);
        vPoint.translate(-thumbRectLeft - ptX,
                -thumbRectTop - ptY);

        PPageModel thePageModel = (PPageModel) getDocModel();

        thePageModel.getPage(_pageNumber);
        double vScale = ((PPageModel) getDocModel()).getScale(_pageNumber);
        double tScale = _thumbScale;
        vPoint.x = (int) (vPoint.x * vScale / tScale);
        vPoint.y = (int) (vPoint.y * vScale / tScale);

        return vPoint;
    }

    /**
     * Holds one drag gesture: the press point, a copy of the rectangle at press time, and whether
     * the press hit the resize handle (scaling) or the interior (moving). Both flags are cleared
     * on button-1 release.
     */
    class PSingleThumbnailViewer implements FocusListener, MouseListener,
                                            MouseMotionListener {
        private Point ptInRedRect;
        private boolean scalingRedRect,// scaling red rect dragged larger or smaller
                redRectClicked;
        private Rectangle RedRectAtDragStart;

        public void mouseClicked(MouseEvent mEvent) {
        }

        public void mouseEntered(MouseEvent mEvent) {
        }

        public void mouseExited(MouseEvent mEvent) {
            // Leaving the component resets the hover state and cursor.
            _inRedRect = false;
            PSingleThumbnailView.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        /**
         * Acts only on the current page with the rectangle shown and button 1 down. The rectangle
         * is re-read from the model, so any clipped version from paint is replaced; the handle is
         * tested before the interior so a corner press resizes rather than moves.
         */
        public void mousePressed(MouseEvent mEvent) {
            PPageModel thePageModel = (PPageModel) getDocModel();
            int currPageNumber = thePageModel.getCurrentPageNumber();

            if ((currPageNumber == _pageNumber) && redRectangleDisplayed) {
                Point p = mEvent.getPoint();
                
                if ((mEvent.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
                    _redRect = getRedRectangle(thePageModel.getCurrentViewRectangle());

                    if (_redRect != null) {
                        if (_currImageRect != null){
                            _redRect.setLocation(_redRect.x + _currImageRect.x,
                                                 _redRect.y + _currImageRect.y);

                        }

                        Rectangle redRectHandle = new Rectangle(_redRect.x + _redRect.width - REDRECTHANDLE_SIDE, _redRect.y + _redRect.height - REDRECTHANDLE_SIDE,
                                                                REDRECTHANDLE_SIDE, REDRECTHANDLE_SIDE);

                        ptInRedRect = p;
                        RedRectAtDragStart = new Rectangle(_redRect);

                        if (redRectHandle.contains(p)) {
                            PSingleThumbnailView.this.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));

                            scalingRedRect = true;
                            _inRedRect = true;
                        } else if (_redRect.contains(p)) {
                            PSingleThumbnailView.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

                            redRectClicked = true;
                            _inRedRect = true;
                        } else {
                            PSingleThumbnailView.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            _inRedRect = false;
                        }
                    }
                }
            }
        }

        /**
         * Applies the final delta with the same limits as dragging and pushes the result into the
         * model, then picks the cursor for the release point and ends the gesture.
         */
        public void mouseReleased(MouseEvent mEvent) {
            PPageModel thePageModel = (PPageModel) getDocModel();
            int currPageNumber = thePageModel.getCurrentPageNumber();

            if ((currPageNumber == _pageNumber) && redRectangleDisplayed) {
                Point p = mEvent.getPoint();

                if ((mEvent.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
                    if (redRectClicked || scalingRedRect) {
                        // The wait cursor stays until the cursor chosen below replaces it, which
                        // happens only when _redRect is not null.
                        PSingleThumbnailView.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));


                        int xDelta = p.x - ptInRedRect.x;
                        int yDelta = p.y - ptInRedRect.y;

                        //Scale the red rectangle
                        if (scalingRedRect) {
                            // Resizing keeps at least 7 pixels per side and stops at the image's
                            // right and bottom edges. Example: image right edge 70, rectangle at x
                            // 40 and width 20, drag +20: 40 + 40 = 80 exceeds 70, so the width
                            // becomes 30.
                            int newWidth = RedRectAtDragStart.width + xDelta;
                            int newHeight = RedRectAtDragStart.height + yDelta;

                            if (newWidth < 7) { // Don't let red rect get too small
                                newWidth = 7;
                            }
                            if (newHeight < 7) {
                                newHeight = 7;
                            }

                            // Don't let the red rect go outside the image
                            if (RedRectAtDragStart.x + newWidth > (_currImageRect.x + _currImageRect.width)) {
                                newWidth = (_currImageRect.x + _currImageRect.width) - RedRectAtDragStart.x;
                            }

                            if (RedRectAtDragStart.y + newHeight > (_currImageRect.y + _currImageRect.height)) {
                                newHeight = (_currImageRect.y + _currImageRect.height) - RedRectAtDragStart.y;
                            }
                            _redRect.setSize(newWidth, newHeight);
                        //Move the red rectangle
                        } else if (redRectClicked) {
                            // Moving clamps left and top to the image origin and right and bottom
                            // one pixel inside the far edge. Example: image x 10, width 60,
                            // rectangle width 20, new x 55: 55 + 20 > 70, so x becomes 70 - 20 - 1
                            // = 49.
                            int newX = RedRectAtDragStart.x + xDelta;
                            int newY = RedRectAtDragStart.y + yDelta;

                            //Keep the moved red rect inside the image
                            if (newX < _currImageRect.x) {
                                newX = _currImageRect.x;
                            }
                            if (newY < _currImageRect.y) {
                                newY = _currImageRect.y;
                            }

                            if ((newX + RedRectAtDragStart.width) > _currImageRect.x +
                                    _currImageRect.width) {
                                newX = (_currImageRect.x + _currImageRect.width) -
                                       RedRectAtDragStart.width - 1;
                            }

                            if ((newY + RedRectAtDragStart.height) > _currImageRect.y +
                                    _currImageRect.height) {
                                newY = (_currImageRect.y + _currImageRect.height) -
                                       RedRectAtDragStart.height - 1;
                            }
                            _redRect.setLocation(newX, newY);
                        }

			            // Flags the next paint to re-read the rectangle from the model, which
			            // setCurrentViewRect has just updated.
			            _updateRedRectFromModel = true;
                        setCurrentViewRect();
                    }

                    if (_redRect != null) {
                        //Update the cursor so that moving or sizing cursor
                        //matches the mouse location
                        Rectangle redRectHandle = new Rectangle(_redRect.x + _redRect.width - REDRECTHANDLE_SIDE, _redRect.y + _redRect.height - REDRECTHANDLE_SIDE,
                                                                REDRECTHANDLE_SIDE, REDRECTHANDLE_SIDE);

                        if (redRectHandle.contains(p)) {
                            PSingleThumbnailView.this.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                            _inRedRect = true;
                        } else if (_redRect.contains(p)) {
                            PSingleThumbnailView.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                            _inRedRect = true;
                        } else {
                            PSingleThumbnailView.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            _inRedRect = false;
                        }
                    }
                    redRectClicked = false;
                    scalingRedRect = false;
                }
            }
        }

        /**
         * Same limits as on release, but applied on every movement. The model is updated only when
         * the matching live option is on, otherwise only the thumbnail repaints. Movements with
         * zero delta are ignored, and off the current page the cursor is reset.
         */
        public void mouseDragged(MouseEvent mEvent) {
            PPageModel thePageModel = (PPageModel) getDocModel();
            int currPageNumber = thePageModel.getCurrentPageNumber();

            if ((currPageNumber == _pageNumber) && redRectangleDisplayed) {
                Point p = mEvent.getPoint();

                if ((mEvent.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
                    if (scalingRedRect){ //Scale
                        PSingleThumbnailView.this.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));

                        int xDelta = p.x - ptInRedRect.x;
                        int yDelta = p.y - ptInRedRect.y;

                        if (!(xDelta == 0 && yDelta == 0)) {
                            float redRectAspect = (float) RedRectAtDragStart.width / (float) RedRectAtDragStart.height; //Save aspect ratio
                            int newWidth = RedRectAtDragStart.width + xDelta;
                            int newHeight = RedRectAtDragStart.height + yDelta;

                            if (newWidth < 7) { // Don't let red rect get too small
                                newWidth = 7;
                            }
                            if (newHeight < 7) {
                                newHeight = 7;
                            }

                            // Don't let the red rect go outside the image
                            if (RedRectAtDragStart.x + newWidth > (_currImageRect.x + _currImageRect.width)) {
                                newWidth = (_currImageRect.x + _currImageRect.width) - RedRectAtDragStart.x;
                            }

                            if (RedRectAtDragStart.y + newHeight > (_currImageRect.y + _currImageRect.height)) {
                                newHeight = (_currImageRect.y + _currImageRect.height) - RedRectAtDragStart.y;
                            }

                            //Set the new size
                            _redRect.setSize(newWidth, newHeight);

                            if (scaleAsDragged) {
									_updateRedRectFromModel = true;
                                setCurrentViewRect();
                            } else if (isShowing()) {
                                repaint();
                            }
                        }
                    } else if (redRectClicked) {
                        PSingleThumbnailView.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

                        int xDelta = p.x - ptInRedRect.x;
                        int yDelta = p.y - ptInRedRect.y;

                        if (!(xDelta == 0 && yDelta == 0)) {
                            int newX = RedRectAtDragStart.x + xDelta;
                            int newY = RedRectAtDragStart.y + yDelta;

                            //Keep the moved red rect inside the image
                            if (newX < _currImageRect.x) {
                                newX = _currImageRect.x;
                            }
                            if (newY < _currImageRect.y) {
                                newY = _currImageRect.y;
                            }

                            if ((newX + RedRectAtDragStart.width) > _currImageRect.x + _currImageRect.width) {
                                newX = (_currImageRect.x + _currImageRect.width) - RedRectAtDragStart.width - 1;
                            }

                            if ((newY + RedRectAtDragStart.height) > _currImageRect.y + _currImageRect.height) {
                                newY = (_currImageRect.y + _currImageRect.height) - RedRectAtDragStart.height - 1;
                            }

                            _redRect.setLocation(newX, newY);

                            if (panAsDragged) {
									_updateRedRectFromModel = true;
                                setCurrentViewRect();
                            } else if (isShowing()) {
                                repaint();
                            }
                        }
                    }
                }
            } else {
                PSingleThumbnailView.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }

        /**
         * Cursor feedback only: handle first, then interior, then default; with no rectangle yet
         * the cursor stays default.
         */
        public void mouseMoved(MouseEvent mEvent) {
            PPageModel thePageModel = (PPageModel) getDocModel();
            int currPageNumber = thePageModel.getCurrentPageNumber();
            Point p = mEvent.getPoint();

            if ((currPageNumber == _pageNumber) && redRectangleDisplayed) {

                if (_redRect == null) {
                    PSingleThumbnailView.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    _inRedRect = false;

                    return;
                }

                Rectangle redRectHandle = new Rectangle(_redRect.x + _redRect.width - REDRECTHANDLE_SIDE, _redRect.y + _redRect.height - REDRECTHANDLE_SIDE,
                                                        REDRECTHANDLE_SIDE, REDRECTHANDLE_SIDE);

                if (redRectHandle.contains(p)) {
                    PSingleThumbnailView.this.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                    _inRedRect = true;
                } else if (_redRect.contains(p)) {
                    PSingleThumbnailView.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    _inRedRect = true;
                } else {
                    PSingleThumbnailView.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    _inRedRect = false;
                }
            } else {
                PSingleThumbnailView.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                _inRedRect = false;
            }
        }

        /**
         * Repaints so the focus frame drawn in paint appears or disappears at once.
         */
        public void focusGained(FocusEvent focusEvent) {
			PSingleThumbnailView.this.hasFocus = true;
			PSingleThumbnailView.this.repaint();
        }

        public void focusLost(FocusEvent focusEvent) {
			PSingleThumbnailView.this.hasFocus = false;
			PSingleThumbnailView.this.repaint();
        }

        /**
         * Turns the edited rectangle back into model state; it reads the gesture flags, so it must
         * run before mouseReleased clears them. Resizing changes only the scale and moving changes
         * only the position.
         */
        private void setCurrentViewRect() {
            PPageModel thePageModel = (PPageModel) getDocModel();
            double docScale = PSingleThumbnailView.this.getDocModel().getScale();
            Rectangle modelRect = new Rectangle(thePageModel.getCurrentViewRectangle());

            if (scalingRedRect) {
                //Scale: resize model view rectangle

                //Compute thumbnail scale factor (unscaled red rectangle width)
                double newWidth = _redRect.width / _thumbScale;
                double newHeight = _redRect.height / _thumbScale;

                //Compute the scale necessary to match modelRect to the red rectangle
                double widthScale = modelRect.width / newWidth;
                double heightScale = modelRect.height / newHeight;

                //Choose the smaller of the two as new scale
                double newScale = Math.min(widthScale, heightScale);

                thePageModel.setScale(newScale);
            } else if (redRectClicked) { //Translation
                int newX, newY;
                //Compute the location of the redRectangle relative to currImageRect in unscaled coordinates
                newX = (int) ((_redRect.x - _currImageRect.x) / _thumbScale * docScale);
                newY = (int) ((_redRect.y - _currImageRect.y) / _thumbScale * docScale);
                if (newX < 0) {
                    newX = 0;
                }
                if (newY < 0) {
                    newY = 0;
                }

                // Set modelRect offsets
                modelRect.setLocation(newX, newY);
                thePageModel.setCurrentViewRectangle(modelRect);
            }
        }
    }

    @Override
    public AccessibleContext getAccessibleContext() {
        // Created on first request and then reused; it reports the thumbnail to assistive tools as
        // a list item.
        if (accessibleContext == null) {
            accessibleContext = new AccessibleSingleThumbnailView();
        }
        return accessibleContext;
    }

    protected class AccessibleSingleThumbnailView extends PDocView.AccessiblePDocView {

        protected AccessibleSingleThumbnailView() {
            super();
        }

        @Override
        public AccessibleRole getAccessibleRole() {
            return AccessibleRole.LIST_ITEM;
        }
    }

}
