package com.ibm.mm.viewer.annotation;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This is the object to which the drawing routines send all display information
 * and requests. When the user creates an annotation via the UI, this object
 * places a CMBPageAnnotation (or one of it's children) object in the model.
 * This is the class encapsulating the UI callbacks.
 * 
 * @see CMBAnnotationSet
 * @see CMBAnnotationServices
 */
public class CMBAnnotationView implements CMBAnnotationPropertiesListener, CMBAnnotationCreatedListener,
        CMBAnnotationReorderedListener, CMBAnnotationDeletedListener, CMBAnnotationSelectedListener,
        CMBSelectedAnnotationToolChangedListener
{

    /** The component that contains us and displays our data. */
    private JComponent owner = null;

    /** Model of this view. */
    private CMBAnnotationSet model = null;

    /** Service object for setting and getting annotation state on behalf of this view. */
    private CMBAnnotationServices services = null;

    /** Active pen tool temporary strokes. */
    private Vector penStrokes = null;

    /** Flag to determine whether or not to draw a pen annotation. */
    private boolean isPenBeingDrawn = false;

    /** Current active color of pen. */
    private Color penColor;

    /** Current active stroke/linewidth of pen. */
    private Stroke penStroke;

    /** Current active page number of pen annotation. */
    private int penPageNumber = -1;

    /** Current page number of displayed image. */
    private int currentPage = -1;

    /** Last mouse position. */
    private Point oldPoint;

    /** Original point at mouse click. */
    private Point originalPoint;

    /** Original annotation drawing rect location when the click occured. */
    private Point originalAnnotationLocation;

    /** Cursor saved while the pointer is over the image. */
    private Cursor oldCursor = Cursor.getDefaultCursor();

    /** Current selection drag rect. */
    private Rectangle dragRect;

    /** Pen strokes collected while drawing with the pen tool. */
    private Vector tempStrokes;

    /** Flag to show when we are currently creating a rect, oval, or line so that we know if we should resize the
     * annotation or move it with the cursor. */
    private boolean createState = false;

    /** For directly editing note annotations. */
    private JTextArea noteArea = null;

    /** For directly editing note annotations. */
    private JScrollPane noteScroll = null;

    /**
     * True after a direct edit area has been opened, before it has been committed.
     */
    private boolean directEditing = false;

    /** True while a note annotation is being created (not just edited or moved). */
    private boolean creatingNoteAnnotation = false;

    /** A set of new KeyActions to be made available for all annotation types. */
    KeyBinding[] commonCreateBindings = null;

    /** A set of KeyActions to be made available for all annotation types. */
    KeyBinding[] commonEditBindings = null;

    /** Action that shows the popup menu for the selected annotation. */
    private Action annoPopupAction = null;

    /** Keystroke to trigger the popup action (Shift+F10). */
    private KeyStroke commonPopupKey = KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK, false);

    /** Text editor for text annotations. */
    private JTextField textField;

    /** Mouse handler for this view. */
    private final AnnotationViewMouseHandler mouseHandler = new AnnotationViewMouseHandler();

    /** Focus listener for this view. */
    private final AnnotationViewFocusHandler focusHandler = new AnnotationViewFocusHandler();

    /** Magnification of this view of the annotation set. */
    double scale = 1.0;

    /** ctor for CMBAnnotationView object. */
    public CMBAnnotationView(CMBAnnotationSet model)
    {
        this();
        this.model = model;
        this.services = model.getAnnotationServices();
        this.model.addAnnSelectedListener(this);
        this.model.getAnnotationServices().addAnnotationToolListener(this);
        this.model.addView(this);
        // The model keeps the scale as an int in thousandths. Example: 1500 gives 1.5, and 1.3337
        // stored as 1333 comes back as 1.333.
        this.scale = (double) this.model.getScale() / 1000.0;
    }

    public CMBAnnotationView()
    {
        tempStrokes = new Vector();
    }

    /**
     * Assigns this view to a model.
     * 
     * @param newModel
     *            new annotation set
     */
    public void setModel(CMBAnnotationSet newModel)
    {
        // If we're in pen mode, put the pen annotation in the OLD set.
        if ((services != null) && (services.getSelectedAnnotationTool() == 6))
        {
            // Pending pen strokes go into the old set before the switch, because
            // createPenAnnotation adds to the current model.
            createPenAnnotation();
        }

        // Commit the text field if it is open.
        if ((directEditing) && (textField != null) && textField.isVisible())
        {
            // directEditing is cleared first, so the focus listener doesn't commit the same text
            // again when the field goes away.
            directEditing = false;
            textField.postActionEvent();
        }

        if (model != null)
        {
            // Carry the current scale over to the new set
            if (scale > 0.0)
            {
                // The current scale is written into the new set first, so reading it back below
                // keeps the view's magnification.
                newModel.setScale((int) (scale * 1000.0));
            }
            model.removeAnnSelectedListener(this);
            model.removeView(this);
        }

        model = newModel;
        services = model.getAnnotationServices();
        model.addAnnSelectedListener(this);
        model.addView(this);

        this.scale = (double) this.model.getScale() / 1000.0;

        // A selection from the previous set is cleared.
        resetSelectedAnnotation();

        if (newModel.isEditable())
        {
            setActionsEnabled(true);
        }
        else
        {
            setActionsEnabled(false);
        }
    }

    /** Retrieves model of this view. */
    public CMBAnnotationSet getModel()
    {
        return model;
    }

    /**
     * Sets the viewing component that this view will display on.
     */
    public void setViewComponent(JComponent view)
    {
        if (owner != null)
        {
            // Handlers are removed from the old component, so one view never gets the same mouse
            // or focus event twice.
            owner.removeMouseListener(mouseHandler);
            owner.removeMouseMotionListener(mouseHandler);
            owner.removeFocusListener(focusHandler);
        }
        owner = view;
        if (owner != null)
        {
            owner.addMouseListener(mouseHandler);
            owner.addMouseMotionListener(mouseHandler);
            owner.addFocusListener(focusHandler);
            // Creates the actions and the common binding arrays. annoPopupAction and both binding
            // arrays stay null until a component is set.
            registerKeyActions();
        }
    }

    /**
     * Returns viewing component that this view will display on.
     */
    public JComponent getViewComponent()
    {
        return owner;
    }

    /**
     * Paint all annotations over all pages.
     * 
     * @param g2 The graphics context.
     * @param scale Flag indicating that we must scale the annotation drawing rectangle first.
     */
    public void paintAll(Graphics2D g2, boolean scale)
    {
        // Page -1 gives every page's annotations. Only those on currentPage are painted, unless
        // currentPage is -1.
        Iterator i = model.getReverseIterator(-1);

        AffineTransform oldTransform = g2.getTransform();

        if (scale)
        {
            scaleGraphics(g2);
        }

        while (i.hasNext())
        {
            // paint if annotation is on the displayed page OR
            // no page is set
            CMBPageAnnotation a = (CMBPageAnnotation) i.next();
            if (currentPage == -1 || currentPage == a.getPageNumber())
            {
                a.draw(g2);
            }
        }

        drawPenStrokes(g2);

        g2.setTransform(oldTransform);
    }

    /**
     * Paint annotations for one page.
     * 
     * @param g2
     *            The graphics context.
     * @param pageNum
     *            The page number.
     * @param scale
     *            Flag indicating that we must scale the annotation drawing rectangle first.
     */
    public void paintAnnotations(Graphics2D g2, int pageNum, boolean scale)
    {
        Iterator i = model.getReverseIterator(pageNum);

        AffineTransform oldTransform = g2.getTransform();

        if (scale)
        {
            if (this.scale == 0.0)
            {
                // A zero scale paints nothing.
                return;
            }
            scaleGraphics(g2);
        }

        while (i.hasNext())
        {
            CMBPageAnnotation a = (CMBPageAnnotation) i.next();
            a.draw(g2);
        }

        // draw pen strokes if they are in our page
        if (penPageNumber == pageNum)
        {
            drawPenStrokes(g2);
        }

        g2.setTransform(oldTransform);
    }

    /**
     * Paint those annotations in a given rectangle.
     * 
     * @param r
     *            rectangle to paint
     * @param pageNumber
     *            page whose annotations are painted
     */
    public void paintThoseInRect(Rectangle r, int pageNumber)
    {
        // Sanity.
        if (owner == null)
        {
            return;
        }

        // For each annotation, if it intersects the given rectangle, draw it.
        Iterator i = model.getReverseIterator(pageNumber);
        // Paints straight onto the component outside a paint cycle. The graphics is disposed here,
        // after the transform is restored.
        Graphics2D g2 = (Graphics2D) owner.getGraphics();
        AffineTransform oldTransform = g2.getTransform();
        scaleGraphics(g2);
        while (i.hasNext())
        {
            CMBPageAnnotation a = (CMBPageAnnotation) i.next();
            // if currentPage == -1 then draw annotations of every page
            if (currentPage == -1 || currentPage == a.getPageNumber())
            {
                java.awt.Rectangle bnds = a.getRefreshRect();
                if (bnds.intersects(r))
                {
                    a.draw(g2);
                }
            }
        }
        // Pen strokes are drawn only when they belong to the page being painted and that page is
        // shown.
        if ((currentPage == -1 || currentPage == penPageNumber) && penPageNumber == pageNumber)
        {
            drawPenStrokes(g2);
        }
        g2.setTransform(oldTransform);
        g2.dispose();
    }

    /** Refresh all the visual annotations. */
    public void drawAllAnnotations()
    {
        // Sanity.
        if (owner == null)
            return;
        Graphics2D g2 = (Graphics2D) owner.getGraphics();
        drawAllAnnotations(g2);
        g2.dispose(); // clean up g2
    }

    /** like the above except we already have a graphics context */
    public void drawAllAnnotations(Graphics2D g2)
    {
        Iterator i = model.getReverseIterator(-1);
        AffineTransform oldTransform = g2.getTransform();

        scaleGraphics(g2);

        // iterate and paint all annotations
        while (i.hasNext())
        {
            CMBPageAnnotation a = (CMBPageAnnotation) i.next();
            if (currentPage == -1 || currentPage == a.getPageNumber())
            {
                a.draw(g2);
            }
        }
        if (currentPage == -1 || currentPage == penPageNumber)
        {
            drawPenStrokes(g2);
        }

        g2.setTransform(oldTransform);
    }

    /**
     * Draw given annotation.
     * 
     * @param a
     *            Annotation to draw
     */
    public void drawAnnotation(CMBPageAnnotation a)
    {
        // Sanity.
        if (owner == null)
            return;

        if (currentPage == -1 || currentPage == a.getPageNumber())
        {
            Graphics2D g2 = (Graphics2D) owner.getGraphics();
            AffineTransform oldTransform = g2.getTransform();

            scaleGraphics(g2);

            a.draw(g2);

            g2.setTransform(oldTransform);

            g2.dispose();
        }
    }

    /** Sets the pen strokes to draw and their properties. */
    void setPenStrokes(Vector strokes, boolean drawPen, Color color, Stroke stroke, int page)
    {
        // A page of -1 keeps the current pen page.
        isPenBeingDrawn = drawPen;
        penStrokes = strokes;
        penColor = color;
        penStroke = stroke;
        // -1 keeps the current pen page.
        if (page != -1)
        {
            penPageNumber = page;
        }
    }

    /**
     * -1 until a pen stroke sets a page.
     */
    int getPenPageNumber()
    {
        return penPageNumber;
    }

    void drawPenStrokes(Graphics2D g2)
    {
        // Strokes are drawn only while the pen is active and strokes are set. The colour and
        // stroke are put back afterwards.
        if (isPenBeingDrawn && penStrokes != null)
        {
            Color oldColor = g2.getColor();
            Stroke oldStroke = g2.getStroke();
            g2.setColor(penColor);
            g2.setStroke(penStroke);
            int nStrokes = penStrokes.size();
            for (int i = 0; i < nStrokes; i++)
            {
                CMBPenStroke s = (CMBPenStroke) penStrokes.elementAt(i);
                g2.drawLine(s.from.x, s.from.y, s.to.x, s.to.y);
            }
            g2.setColor(oldColor);
            g2.setStroke(oldStroke);
        }
    }

    /**
     * Draw this stroke on the screen.
     * 
     * @param s
     *            Stroke to draw.
     * @param penColor
     *            Color to draw stroke in.
     * @param penStroke
     *            Width of stroke to draw.
     */
    void drawStroke(CMBPenStroke s, Color penColor, Stroke penStroke)
    {
        if (owner == null)
        {
            return;
        }
        Graphics2D g2 = (Graphics2D) owner.getGraphics();
        AffineTransform oldTransform = g2.getTransform();
        Object oldAliasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        // Antialiasing is on only for this segment; the previous hint is put back.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        scaleGraphics(g2);
        Color oldColor = g2.getColor();
        Stroke oldStroke = g2.getStroke();
        g2.setColor(penColor);
        g2.setStroke(penStroke);
        g2.drawLine(s.from.x, s.from.y, s.to.x, s.to.y);
        g2.setTransform(oldTransform);
        g2.setColor(oldColor);
        g2.setStroke(oldStroke);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAliasing);
        g2.dispose();
    }

    /** Refresh the rect in the screen. */
    public void refreshRect(java.awt.Rectangle r)
    {
        if (owner != null)
        {
            owner.repaint(r);
        }
    }

    public void refreshEntireDrawArea()
    {
        if (owner != null)
        {
            owner.repaint();
        }
    }

    /** Refresh the rect in the screen. */
    public void refreshSlightlyBiggerRect(java.awt.Rectangle r)
    {
        Rectangle bigger_r = new Rectangle(r);
        // Grows by 2 on every side. Example: (10,10,20,20) becomes (8,8,24,24), so handles and
        // borders at the edge are repainted too.
        bigger_r.grow(2, 2);
        refreshRect(bigger_r);
    }

    /** Erase an annotation from the screen. */
    public void eraseAnnotationFromScreen(CMBPageAnnotation a)
    {
        // Sanity.
        if (owner == null)
        {
            return;
        }

        if (currentPage == -1 || currentPage == a.getPageNumber())
        {
            // Hidden while paintImmediately repaints its area, so the area is redrawn without it.
            // It is then marked drawable again.
            a.dontDraw();
            Rectangle annRect = new Rectangle(a.getRefreshRect());
            annRect.grow(2, 2);
            owner.paintImmediately(annRect);
            a.pleaseDraw();
        }
    }

    /**
     * Draw given annotation in XOR.
     * 
     * @param a
     *            Annotation to draw
     */
    public void drawAnnotationInXOR(CMBPageAnnotation a)
    {
        // Sanity.
        if (owner == null)
            return;

        if (currentPage == -1 || currentPage == a.getPageNumber())
        {
            Graphics2D g2 = (Graphics2D) owner.getGraphics();
            AffineTransform oldTransform = g2.getTransform();

            scaleGraphics(g2);

            // XOR with white: drawing the same annotation twice restores the pixels beneath it.
            g2.setXORMode(Color.white);
            a.draw(g2);
            g2.setPaintMode();
            g2.setTransform(oldTransform);
            g2.dispose();
        }
    }

    /**
     * Draw given rect in XOR (dragging state).
     * 
     * @param r
     *            The rect to draw
     */
    public void drawRectInXOR(java.awt.Rectangle r)
    {
        // Sanity.
        if (owner == null)
            return;
        Graphics2D g2 = (Graphics2D) owner.getGraphics();
        AffineTransform oldTransform = g2.getTransform();

        scaleGraphics(g2);

        g2.setXORMode(Color.white);
        g2.draw(r);
        g2.setPaintMode();
        g2.setTransform(oldTransform);
        g2.dispose();
    }

    void drawRect(java.awt.Rectangle r)
    {
        // Sanity.
        if (owner == null)
            return;
        Graphics2D g2 = (Graphics2D) owner.getGraphics();
        AffineTransform oldTransform = g2.getTransform();

        scaleGraphics(g2);

        g2.draw(r);
        g2.setTransform(oldTransform);
        g2.dispose();
    }

    /** Retrieve the frame that owns the component that owns the graphics of this view. */
    public java.awt.Frame getOwningFrame()
    {
        if (owner == null)
            return null;
        // Walks the parents starting above the component itself. Returns null when no Frame
        // encloses it or no component is set.
        Component c = owner.getParent();
        while (c != null)
        {
            if (c instanceof java.awt.Frame)
            {
                return (java.awt.Frame) c;
            }
            c = c.getParent();
        }
        return null;
    }

    public void handleAnnPropWillChangeEvent(CMBPageAnnotation a)
    {
        refreshSlightlyBiggerRect(a.getRefreshRect());
    }

    public void handleAnnPropChangedEvent(CMBPageAnnotation a)
    {
        refreshSlightlyBiggerRect(a.getRefreshRect());
    }

    public double getScale()
    {
        return scale;
    }

    /** Sets the magnification of this view; zero is rejected. */
    public void setScale(double scale)
    {
        // Zero is rejected because scalePoint and scale divide by the scale. Negative values are
        // not checked.
        if (scale == 0.0)
        {
            throw new IllegalArgumentException(PAnnotationUtilities.getMessage("Annotation.invalidScale"));
        }
        this.scale = scale;
        model.setScale((int) (scale * 1000.0));
    }

    /** Applies the view magnification and the model scale factor to the graphics context. */
    private void scaleGraphics(Graphics2D g2)
    {
        // Also writes the scale back into the model in thousandths, so the model scale factor read
        // next matches this view.
        model.setScale((int) (scale * 1000.0));
        g2.scale(scale * model.getScaleFactor(), scale * model.getScaleFactor());
    }

    public void setCurrentPage(int page)
    {
        currentPage = page;
    }

    public int getCurrentPage()
    {
        return currentPage;
    }

    /** Mouse handler for all annotation interaction. */
    private class AnnotationViewMouseHandler implements MouseListener, MouseMotionListener
    {
        /**
         * Handles all mouse gestures. The mode in the services decides what each press, drag and
         * release does.
         */
        private CMBPageAnnotation lastCreatedAnnotation;

        public void mouseClicked(MouseEvent e)
        {
            final String methodName = "mouseclicked";

            if (e.isConsumed())
            {
                return;
            }

            if (((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK)
                    && (services.getMode() == 5))
            {
                Point p = e.getPoint();
                scalePoint(p);
                CMBPageAnnotation a = findAnnotationFromPoint(p);
                if (a == null)
                    return;

                // In mode 5 a click removes any annotation except a pen one. Pen annotations are
                // erased segment by segment while dragging.
                if (!(a instanceof CMBPenAnnotation))
                    try
                    {
                        model.removeAnnotation(a);
                    }
                    catch (CMBAnnotationEngineException aee)
                    {
                        ViewerLogger.logError(this, methodName, aee);
                    }
            }
            else if ((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK)
            {
                // right-click selects the annotation under the mouse and shows the popup menu
                Point p = e.getPoint();
                scalePoint(p);
                CMBPageAnnotation a = findAnnotationFromPoint(p);
                if (a == null)
                {
                    return;
                }
                setSelectedAnnotation(a);
                if (services.getPopupMenu() != null)
                {

                    // show the popup at the mouse position
                    services.getPopupMenu().show(e.getComponent(), e.getX(), e.getY());

                }
                else
                {

                    services.changeAnnotationProperties(a);
                }
            }

            // A double click edits only an editable selected annotation: type 5 opens the note
            // editor and type 9 the text editor.
            if (e.getClickCount() == 2)
            {
                if (getSelectedAnnotation() == null || !getSelectedAnnotation().canUpdate() || !model.isEditable())
                {

                    return;
                }

                if (getSelectedAnnotation().getType() == 5)
                {
                    editNoteAnnotation(false);
                }
                else if (getSelectedAnnotation().getType() == 9)
                {
                    editTextAnnotation(e.getPoint(), false);
                }
            }

            if (services.getMode() == 112)
            {
                // In mode 112 a click leaves that mode. If an annotation is under the mouse, the
                // click selects it and returns, so the pen is not committed.
                services.setIdleDrawingMode();

                Point p = e.getPoint();
                scalePoint(p);
                CMBPageAnnotation annoFromPoint = findAnnotationFromPoint(p);

                if (annoFromPoint != null)
                {
                    setSelectedAnnotation(annoFromPoint);
                    return;
                }
            }
            // Every other click commits pending pen strokes and goes back to idle, or to creation
            // mode for sticky tools.
            services.commitPen();
            setIdleMode();
        }

        public void mouseEntered(MouseEvent e)
        {
        }

        public void mouseExited(MouseEvent e)
        {
        }

        public void mousePressed(MouseEvent e)
        {
            final String methodName = "mousePressed";

            if ((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK)
            {
                return; // Button3 is handled in mouseClicked.
            }

            // First, record position of click for later reference.
            oldPoint = e.getPoint();
            // originalPoint is a separate copy. Both points are then turned into annotation
            // coordinates, and originalPoint stays fixed for the whole gesture while oldPoint
            // follows the drag.
            originalPoint = new Point(oldPoint);
            scalePoint(originalPoint);
            scalePoint(oldPoint);

            switch (services.getMode())
            {
                case 1:
                case 2:
                case 3:

                    // In these modes, a mouse press means that we might be clicking on
                    // an existent annotation. Go through all annotations, and see if we started our
                    // operation with a click on an annotation. If so, we might be either resizing
                    // the annotation (by clicking on the handle), or moving the annotation (if click
                    // not on the handle).
                    clickedOnAnnotation(oldPoint);
                    if (getSelectedAnnotation() != null)
                    {
                        originalAnnotationLocation = getSelectedAnnotation().getAnnoDrawRect().getLocation();
                    }
                    else
                    {
                        originalAnnotationLocation = null;
                    }
                    break;
                case 4:

                    // Give up if we are out of bounds.
                    if ((oldPoint.x < 0) || (oldPoint.x > model.getImageWidth()))
                    {
                        oldPoint = null;
                        dragRect = null;
                        return;
                    }
                    if ((oldPoint.y < 0) || (oldPoint.y > model.getImageHeight()))
                    {
                        oldPoint = null;
                        dragRect = null;
                        return;
                    }
                    // If we can't edit, bye.
                    if (!model.isEditable())
                    {
                        return;
                    }

                    // scale(0) is always 0, so the new rectangle starts with no size and the drag
                    // gives it its size.
                    int scaledInitialWidth = scale(0);
                    int scaledInitialHeight = scale(0);

                    Point createPoint = new Point(oldPoint.x, oldPoint.y);
                    // Rotate the press point into image coordinates.
                    rotatePoint(createPoint, 0, 0);
                    createPoint.x -= scaledInitialWidth;
                    createPoint.y -= scaledInitialHeight;

                    Rectangle newRect = new Rectangle(createPoint.x, createPoint.y, scaledInitialWidth,
                            scaledInitialHeight);
                    dragRect = (Rectangle) newRect.clone();
                    // If we're here, this is the start of an annotation creation.
                    createState = true;
                    CMBPageAnnotation a = null;

                    switch (services.getSelectedAnnotationTool())
                    {
                        case 1:
                            a = new CMBArrowAnnotation(newRect, currentPage);
                            if (a != null)
                            {
                                createAnnotation(a, oldPoint);
                            }
                            break;

                        case 2:
                            a = new CMBCircleAnnotation(newRect, currentPage);
                            if (a != null)
                            {
                                createAnnotation(a, oldPoint);
                            }
                            break;

                        case 3:
                            a = new CMBHighlightAnnotation(newRect, currentPage);
                            if (a != null)
                            {
                                createAnnotation(a, oldPoint);
                            }
                            break;

                        case 4:
                            a = new CMBLineAnnotation(newRect, currentPage);
                            if (a != null)
                            {
                                createAnnotation(a, oldPoint);
                            }
                            break;

                        case 5:
                            a = new CMBNoteAnnotation(newRect, "", currentPage);
                            if (a != null)
                            {
                                createAnnotation(a, oldPoint);
                            }
                            creatingNoteAnnotation = true;
                            break;

                        case 6:
                            // Mark a pen annotation as pending.
                            model.setPenPending(true);
                            break;

                        case 7:
                            a = new CMBRectAnnotation(newRect, currentPage);
                            if (a != null)
                            {
                                createAnnotation(a, oldPoint);
                            }
                            break;
                        case 8:
                            services.setMode(3);
                            // Stamps and text get the raw view point. createStampAnnotation turns
                            // it into annotation coordinates itself, and the text field is placed
                            // in view coordinates.
                            createStampAnnotation(e.getPoint(), currentPage);
                            break;
                        case 9:
                            services.setMode(3);
                            editTextAnnotation(e.getPoint(), true);
                            break;
                        default:
                            // Tools below 100 are not custom annotations.
                            if (services.getSelectedAnnotationTool() < 100)
                            {
                                // Unknown tools below 100 create nothing.
                                return;
                            }
                            // Try to create a custom annotation.
                            String className = services.getCustomAnnoClassName();
                            // The custom class needs a public constructor taking (Rectangle, int).
                            // Any failure is logged and no annotation is created.
                            try
                            {
                                // Get my constructor.
                                Class newAnnoClass = Class.forName(className);
                                Class[] params = { Class.forName("java.awt.Rectangle"), Integer.TYPE };
                                Constructor con = newAnnoClass.getConstructor(params);
                                Object[] initargs = new Object[2];
                                initargs[0] = newRect;
                                initargs[1] = new Integer(currentPage);
                                a = (CMBPageAnnotation) con.newInstance(initargs);
                                if (a != null)
                                {
                                    createAnnotation(a, oldPoint);
                                }
                            }
                            catch (Exception ex)
                            {
                                ViewerLogger.logError(this, methodName, "Unable to create custom annotation:"
                                        + className, ex);
                            }
                    }
                    // Null when nothing was created, for example for the pen or a failed custom
                    // class.
                    lastCreatedAnnotation = a;
                    break;
                case 112:
                    // If there is currently an annotation selected, clear the selection.
                    // Don't consume this event.
                    if (getSelectedAnnotation() != null)
                    {
                        setSelectedAnnotation(null);
                    }
                    break;
                default:
                    break;
            }
        }

        public void mouseReleased(MouseEvent e)
        {
            // The annotation made by the last press is only kept for the drags before this
            // release.
            lastCreatedAnnotation = null;
            if (getSelectedAnnotation() == null)
            {
                return;
            }

            // An annotation that can't be updated, or a read-only set, ends the gesture here. No
            // move or resize event is fired, and the mode goes to 3.
            if (!getSelectedAnnotation().canUpdate() || !model.isEditable())
            {
                getSelectedAnnotation().setInMotion(false);
                services.setMode(3);
                createState = false;
                return;
            }

            Point currentPoint = e.getPoint();
            scalePoint(currentPoint);

            // If we're in move or resize mode, and there is a selected anno, we want
            // to set the action completed, and give the anno a chance to record
            // its motion.
            if ((services.getMode() == 2)
                    || (services.getMode() == 1))
            {
                if (getSelectedAnnotation() != null)
                {
                    Rectangle oldrefRect = getSelectedAnnotation().getRefreshRect();
                    getSelectedAnnotation().setInMotion(false);

                    // Fire an event so that someone else can do any necessary adjusting
                    // as a result of a resize or a move operation.
                    if (services.getMode() == 2)
                    {
                        // No move event when the mouse came back to where it was pressed.
                        if (!currentPoint.equals(originalPoint))
                        {
                            model.fireCMBAnnMovedEvent(CMBAnnotationView.this, getSelectedAnnotation(), currentPoint,
                                    originalPoint);
                        }
                    }
                    else if ((services.getMode() == 1) && !createState)
                    {
                        // No resize event while the annotation is being created.
                        if (!currentPoint.equals(originalPoint))
                        {
                            model.fireCMBAnnResizedEvent(CMBAnnotationView.this, getSelectedAnnotation(), currentPoint,
                                    originalPoint);
                        }
                    }
                    Rectangle refRect = getSelectedAnnotation().getRefreshRect();
                    // Both the old and the new areas are repainted, so the spot the annotation
                    // left is cleared.
                    owner.repaint(oldrefRect.x, oldrefRect.y, oldrefRect.width, oldrefRect.height);
                    owner.repaint(refRect.x, refRect.y, refRect.width, refRect.height);
                }

                if (creatingNoteAnnotation)
                {
                    // Make sure the note is big enough.
                    creatingNoteAnnotation = false;
                    int annoWidth = getSelectedAnnotation().getDrawRect().width;
                    int annoHeight = getSelectedAnnotation().getDrawRect().height;
                    // A new note is grown to at least 250 by 100 before its editor opens. Example:
                    // a 180x60 drag grows by (70,40); a 300x40 drag grows by (0,60).
                    if ((annoWidth < 250) || (annoHeight < 100))
                    {
                        int newWidth = Math.max(annoWidth, 250);
                        int newHeight = Math.max(annoHeight, 100);
                        getSelectedAnnotation().growBy(newWidth - annoWidth, newHeight - annoHeight);
                    }

                    editNoteAnnotation(true);
                }
                else if ((noteScroll != null) && (noteScroll.isVisible()))
                {
                    // The resize handles grabbed the focus away from the text area.
                    // We need to get it back so that the keystrokes can still go to the
                    // text area after the note has been both created and resized.
                    noteArea.requestFocus();
                }

                setIdleMode();
            }
        }

        public void mouseDragged(MouseEvent e)
        {
            final String methodName = "mouseDragged";

            if (!model.isEditable())
            {
                return;
            }

            Point newPoint = e.getPoint();
            scalePoint(newPoint);

            switch (services.getMode())
            {
                case 1:
                case 2:

                    // The annotation made by the press is reselected if the selection was cleared
                    // before the first drag.
                    if ((lastCreatedAnnotation != null) && getSelectedAnnotation() == null)
                    {
                        setSelectedAnnotation(lastCreatedAnnotation);
                    }

                    // If we are currently moving or resizing an annotation, just perform
                    // the operation.
                    if ((getSelectedAnnotation() != null) && getSelectedAnnotation().canUpdate())
                    {
                        Rectangle originalRefRect = getSelectedAnnotation().getRefreshRect();
                        if (services.getMode() == 2)
                        {
                            Point currentAnnotationLocation = getSelectedAnnotation().getAnnoDrawRect().getLocation();
                            // Moves by the distance still missing between the annotation's current
                            // location and its press location plus the total mouse offset, so
                            // rounding never adds up over a drag. Example: pressed at (100,100)
                            // with the annotation at (40,40), now at (130,95) and the annotation
                            // at (65,40), it moves by (5,-5) to (70,35).
                            getSelectedAnnotation().translateBy(
                                    originalAnnotationLocation.x + (newPoint.x - originalPoint.x)
                                            - currentAnnotationLocation.x,
                                    originalAnnotationLocation.y + (newPoint.y - originalPoint.y)
                                            - currentAnnotationLocation.y);
                        }
                        else
                        {
                            // Resizing grows by the change since the previous drag event, because
                            // oldPoint is overwritten with the newest point at the end of every
                            // drag.
                            getSelectedAnnotation().growBy(newPoint.x - oldPoint.x, newPoint.y - oldPoint.y);
                        }
                        if (directEditing)
                        {
                            positionNoteAnnotationEditor();
                        }

                        // Refresh.
                        Rectangle newRefRect = getSelectedAnnotation().getRefreshRect();
                        Rectangle unionRefRect = newRefRect.union(originalRefRect);
                        owner.repaint(unionRefRect);
                    }
                    break;

                case 4:
                    // If there was no original press, return
                    if (oldPoint == null)
                    {
                        return;
                    }

                    // If the current tool is the pen, draw a line.
                    // Otherwise, the current tool is one of the creation tools,
                    // so refresh the drag rectangle while creating the annotation.
                    switch (services.getSelectedAnnotationTool())
                    {
                        case 6:
                            // Draw the points from the old point to the new point.
                            CMBPenStroke s = new CMBPenStroke(oldPoint, newPoint);
                            // Each drag event adds one segment from the previous point to this
                            // one. The segment is drawn at once instead of waiting for a repaint.
                            tempStrokes.addElement(s);
                            // Temporary pen properties setting
                            Color penColor = CMBPenAnnotation.defaultBorderColor;
                            Stroke penStroke = new BasicStroke(CMBPenAnnotation.defaultWidth);
                            setPenStrokes(tempStrokes, true, penColor, penStroke, currentPage);
                            drawStroke(s, penColor, penStroke);
                            break;
                        default:
                            // Refresh the drag rect from the original point to the current point.
                            if (dragRect != null)
                            {
                                refreshRect(dragRect);
                                // The rectangle keeps its press corner and follows the mouse. It
                                // is repainted before and after the size change, so both the old
                                // and the new outline areas are redrawn.
                                dragRect.setSize(newPoint.x - oldPoint.x, newPoint.y - oldPoint.y);
                                refreshRect(dragRect);
                            }
                            break;
                    }
                    break;

                case 5:
                    // If we are currently in erase mode, erase the pen segment under the point.
                    CMBPageAnnotation a = findAnnotationFromPoint(newPoint);
                    if (a == null)
                    {
                        return;
                    }
                    if (a instanceof CMBPenAnnotation)
                    {
                        // Only fire an UPDATED event when a segment was actually erased.
                        CMBPageAnnotation oldProps = (CMBPageAnnotation) a.clone();
                        ((CMBPenAnnotation) a).eraseSegment(newPoint);
                        CMBPageAnnotation newProps = (CMBPageAnnotation) a.clone();

                        // Erasing works on a copy taken before and after. The update event fires
                        // only when a segment was actually removed, judged by the stroke count.
                        int oldSize = ((CMBPenAnnotation) oldProps).getPenStrokes().size();
                        int newSize = ((CMBPenAnnotation) newProps).getPenStrokes().size();
                        if (oldSize != newSize)
                        {
                            model.fireCMBAnnPropertiesUpdatedEvent(CMBAnnotationView.this, a, oldProps, newProps);
                        }

                        // A pen annotation with no segments left is removed from the set.
                        if (newSize == 0)
                        {
                            try
                            {
                                model.removeAnnotation(a);
                            }
                            catch (CMBAnnotationEngineException aaee)
                            {
                                ViewerLogger.logError(this, methodName, aaee);

                            }
                            setIdleMode();
                        }
                        refreshRect(a.getRefreshRect());
                    }
                    break;

                default:
                    break;
            }
            // Save the old point for the next drag.
            if (oldPoint == null)
            {
                oldPoint = new Point();
            }
            // Updated in place. The press created it, or a new one is made when the press returned
            // early.
            oldPoint.x = newPoint.x;
            oldPoint.y = newPoint.y;
        }

        public void mouseMoved(MouseEvent e)
        {
            if (services.getMode() == 3)
            {
                // Set correct cursor (default).

                if ((getSelectedAnnotation() != null) && getSelectedAnnotation().canUpdate() && model.isEditable()
                        && model.isActive())
                {
                    // Scale.
                    Point newPoint = e.getPoint();
                    scalePoint(newPoint);
                    // Cursor choice: the handle's own cursor over a handle, cursor 8 inside the
                    // annotation, and cursor 9 elsewhere.
                    if (getSelectedAnnotation().pointInHandle(newPoint))
                    {
                        int handleType = getSelectedAnnotation().getCurrentHandleCursorType(
                                getSelectedAnnotation().getCurrentHandleType());
                        owner.setCursor(getModel().getAnnotationServices().getHandleCursor(handleType));
                    }
                    else if (getSelectedAnnotation().contains(newPoint))
                    {
                        owner.setCursor(getModel().getAnnotationServices().getHandleCursor(8));
                    }
                    else
                    {
                        owner.setCursor(getModel().getAnnotationServices().getHandleCursor(9));
                    }
                }
                else
                {
                    owner.setCursor(getModel().getAnnotationServices().getHandleCursor(9));
                }
            }
            else if (services.getMode() != 112)
            {

                Point oldPoint = e.getPoint();
                scalePoint(oldPoint);

                // Restore the saved cursor inside the image, show the default cursor outside.
                // Save the current cursor unless it is already the default one.
                if (!owner.getCursor().equals(getModel().getAnnotationServices().getHandleCursor(9)))
                {
                    // The cursor is saved only when it is not handle cursor 9, so moving out of
                    // the image and back in restores the tool cursor.
                    oldCursor = owner.getCursor();
                }

                // Handle cursor 9 is shown outside the image; inside, including its edges, the
                // saved cursor is used.
                if ((oldPoint.x >= 0) && (oldPoint.x <= model.getImageWidth()))
                {
                    if ((oldPoint.y >= 0) && (oldPoint.y <= model.getImageHeight()))
                    {
                        owner.setCursor(oldCursor);
                    }
                    else
                    {
                        owner.setCursor(getModel().getAnnotationServices().getHandleCursor(9));
                    }
                }
                else
                {
                    owner.setCursor(getModel().getAnnotationServices().getHandleCursor(9));
                }
            }
        }
    }

    /** Respond to tool change by setting handlers. */
    public void annotationToolChanged(CMBSelectedAnnotationToolChangedEvent e)
    {
        // A tool change turns any pending pen strokes into a pen annotation first.
        if ((penStrokes != null) && (penStrokes.size() > 0))
        {
            createPenAnnotation();
        }

        if ((e.getAnnotationTool() == 0) && (owner != null))
        {
            owner.setCursor(getModel().getAnnotationServices().getHandleCursor(9));
        }

        // Any tool other than 0 and 21 gets both the create and the edit bindings. Tool 0 gets
        // only the edit bindings, and only while an annotation is selected.
        if ((e.getAnnotationTool() != 0)
                && (e.getAnnotationTool() != 21))
        {
            registerCommonKeyBindings(commonCreateBindings);
            registerCommonKeyBindings(commonEditBindings);
        }
        if ((e.getAnnotationTool() == 0) && (getSelectedAnnotation() != null))
        {
            registerCommonKeyBindings(commonEditBindings);
        }
    }

    /** Respond to annotation creation event. */
    public void annotationCreated(CMBAnnotationCreatedEvent evt)
    {
        if (evt.getAnnotation().getPageNumber() == currentPage)
        {
            refreshSlightlyBiggerRect(evt.getAnnotation().getRefreshRect());
        }
    }

    /** Respond to annotation reorder event. */
    public void annotationReordered(CMBAnnotationReorderedEvent evt)
    {
        if (evt.getAnnotation().getPageNumber() == currentPage)
        {
            refreshEntireDrawArea();
        }
    }

    /** Respond to annotation deletion event. */
    public void annotationDeleted(CMBAnnotationDeletedEvent evt)
    {
        if (evt.getAnnotation().getPageNumber() == currentPage)
        {
            refreshEntireDrawArea();
        }
    }

    /** Respond to annotation selection event. */
    public void annotationSelected(CMBAnnotationSelectedEvent evt)
    {
        // Deselection
        CMBPageAnnotation[] previousSelection = evt.getPreviousSelection();
        for (int i = 0; i < previousSelection.length; i++)
        {
            refreshSlightlyBiggerRect(previousSelection[i].getRefreshRect());
        }

        // New selection
        CMBPageAnnotation[] selectedAnnotations = evt.getSelectedAnnotations();
        for (int i = 0; i < selectedAnnotations.length; i++)
        {
            refreshSlightlyBiggerRect(selectedAnnotations[i].getRefreshRect());
        }

        // Popup key support
        if (selectedAnnotations.length > 0)
        {
            // The Shift+F10 popup binding is installed once something is selected. A non-null
            // owner means registerKeyActions has already set annoPopupAction.
            if (owner != null)
            {
                owner.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(commonPopupKey,
                        annoPopupAction.getValue(Action.NAME));
                owner.getInputMap(JComponent.WHEN_FOCUSED).put(commonPopupKey, annoPopupAction.getValue(Action.NAME));
                owner.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(commonPopupKey,
                        annoPopupAction.getValue(Action.NAME));
                owner.getActionMap().put(annoPopupAction.getValue(Action.NAME), annoPopupAction);
            }
        }
    }

    /**
     * Set selected annotation to null.
     * 
     */
    private void resetSelectedAnnotation()
    {
        setSelectedAnnotation(null);
    }

    /** Register key actions with various keystrokes. */
    private void registerKeyActions()
    {
        /** delete annotation */
        Action deleteAction = new AbstractAction("deleteAction")
        {
            public void actionPerformed(ActionEvent e)
            {

                final String methodName = "registerKeyActions:actionperformed";

                if (getSelectedAnnotation() != null)
                {
                    try
                    {
                        model.removeAnnotation(getSelectedAnnotation());
                    }
                    catch (CMBAnnotationEngineException aee)
                    {
                        ViewerLogger.logError(this, methodName, aee);
                    }
                }
                setIdleMode();
            }
        };

        KeyStroke deleteKey;

        deleteKey = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, false);

        updateMaps(deleteAction, deleteKey);

        /** Moves the current annotation up */
        Action moveUpAction = new AbstractAction("moveUpAction")
        {
            public void actionPerformed(ActionEvent e)
            {
                final String methodName = "moveUpAction:actionPerformed";
                if (getSelectedAnnotation() != null)
                {
                    try
                    {
                        moveAnnotation(getSelectedAnnotation(), "up", 5);
                    }
                    catch (CMBAnnotationEngineException aee)
                    {
                        ViewerLogger.logError(this, methodName, aee);
                    }
                }
                setIdleMode();
            }
        };

        /** Moves the current annotation down */
        Action moveDownAction = new AbstractAction("moveDownAction")
        {
            public void actionPerformed(ActionEvent e)
            {
                final String methodName = "moveDownAction:actionPerformed";
                if (getSelectedAnnotation() != null)
                {
                    try
                    {
                        moveAnnotation(getSelectedAnnotation(), "down", 5);
                    }
                    catch (CMBAnnotationEngineException aee)
                    {
                        ViewerLogger.logError(this, methodName, aee);
                    }
                }
                setIdleMode();
            }
        };

        /** Moves the current annotation right */
        Action moveRightAction = new AbstractAction("moveRightAction")
        {
            public void actionPerformed(ActionEvent e)
            {
                final String methodName = "moveRightAction:actionPerformed";
                if (getSelectedAnnotation() != null)
                {
                    try
                    {
                        moveAnnotation(getSelectedAnnotation(), "right", 5);
                    }
                    catch (CMBAnnotationEngineException aee)
                    {
                        ViewerLogger.logError(this, methodName, aee);
                    }
                }
                setIdleMode();
            }
        };

        /** Moves the current annotation left */
        Action moveLeftAction = new AbstractAction("moveLeftAction")
        {
            public void actionPerformed(ActionEvent e)
            {
                final String methodName = "moveLeftAction:actionPerformed";
                if (getSelectedAnnotation() != null)
                {
                    try
                    {
                        moveAnnotation(getSelectedAnnotation(), "left", 5);
                    }
                    catch (CMBAnnotationEngineException aee)
                    {
                        ViewerLogger.logError(this, methodName, aee);
                    }
                }
                setIdleMode();
            }
        };

        /** Resize the current annotation up */
        Action resizeUpAction = new AbstractAction("resizeUpAction")
        {
            public void actionPerformed(ActionEvent e)
            {
                final String methodName = "resizeUpAction:actionPerformed";
                if (getSelectedAnnotation() != null)
                {
                    try
                    {
                        resizeAnnotation(getSelectedAnnotation(), "up", 5);
                    }
                    catch (CMBAnnotationEngineException aee)
                    {
                        ViewerLogger.logError(this, methodName, aee);
                    }
                }
                setIdleMode();
            }
        };

        /** Resize the current annotation down */
        Action resizeDownAction = new AbstractAction("resizeDownAction")
        {
            public void actionPerformed(ActionEvent e)
            {
                final String methodName = "resizeDownAction:actionPerformed";
                if (getSelectedAnnotation() != null)
                {
                    try
                    {
                        resizeAnnotation(getSelectedAnnotation(), "down", 5);
                    }
                    catch (CMBAnnotationEngineException aee)
                    {
                        ViewerLogger.logError(this, methodName, aee);
                    }
                }
                setIdleMode();
            }
        };

        /** Resize the current annotation right */
        Action resizeRightAction = new AbstractAction("resizeRightAction")
        {
            public void actionPerformed(ActionEvent e)
            {
                final String methodName = "resizeRightAction:actionPerformed";
                if (getSelectedAnnotation() != null)
                {
                    try
                    {
                        resizeAnnotation(getSelectedAnnotation(), "right", 5);
                    }
                    catch (CMBAnnotationEngineException aee)
                    {
                        ViewerLogger.logError(this, methodName, aee);
                    }
                }
                setIdleMode();
            }
        };

        /** Resize the current annotation left */
        Action resizeLeftAction = new AbstractAction("resizeLeftAction")
        {
            public void actionPerformed(ActionEvent e)
            {
                final String methodName = "resizeLeftAction:actionPerformed";
                if (getSelectedAnnotation() != null)
                {
                    try
                    {
                        resizeAnnotation(getSelectedAnnotation(), "left", 5);
                    }
                    catch (CMBAnnotationEngineException aee)
                    {
                        ViewerLogger.logError(this, methodName, aee);
                    }
                }
                setIdleMode();
            }
        };

        /** Deselect the current annotation */
        Action deselectAction = new AbstractAction("deselectAction")
        {
            public void actionPerformed(ActionEvent e)
            {
                if (getSelectedAnnotation() != null)
                {
                    setSelectedAnnotation(null);
                }
                setIdleMode();
            }
        };

        Action navigationAction = new AbstractAction("navigationAction")
        {
            public void actionPerformed(ActionEvent e)
            {

                if (model.getAnnotationCount() >= 1)
                {

                    // Select the annotation after the current one on this page,
                    // wrapping around to the first one.

                    int matchIndex = 0;
                    Vector allAnnotations = new Vector();

                    CMBPageAnnotation[] pageAnnotations = model.getPageAnnotations(currentPage);

                    if (pageAnnotations.length > 0)
                    {
                        for (int i = 0; i < pageAnnotations.length; i++)
                        {
                            CMBPageAnnotation a = pageAnnotations[i];
                            allAnnotations.add(a);
                            if (a == getSelectedAnnotation())
                            {
                                // The annotation after the selected one is chosen, wrapping from
                                // the last to the first. With nothing selected on this page, the
                                // first one is chosen.
                                if (i < pageAnnotations.length - 1)
                                {
                                    matchIndex = i + 1;
                                }
                                else
                                {
                                    matchIndex = 0;
                                }
                            }
                        }
                        CMBPageAnnotation currAnnotation = pageAnnotations[matchIndex];
                        setSelectedAnnotation(currAnnotation);
                    }
                }
            }
        };

        annoPopupAction = new AbstractAction("popupAction")
        {
            public void actionPerformed(ActionEvent e)
            {
                if (getSelectedAnnotation() != null)
                {
                    invokePopupMenu();
                    setIdleMode();
                }
            }
        };

        /** Edit the current annotation */
        Action editAction = new AbstractAction("editAction")
        {
            public void actionPerformed(ActionEvent e)
            {
                if (getSelectedAnnotation() != null)
                {
                    // Simulate a double click followed by a release.
                    MouseEvent editEvent = new MouseEvent(owner, 500, 0, 0, 0, 0, 2, false);
                    // A synthetic MOUSE_CLICKED with click count 2 and no button bits opens the
                    // editor for the selected note or text annotation.
                    mouseHandler.mouseClicked(editEvent);

                    // A synthetic MOUSE_RELEASED then finishes the gesture as a real release
                    // would.
                    MouseEvent editReleaseEvent = new MouseEvent(owner, 502, 0, 0, 0, 0, 1, false);
                    mouseHandler.mouseReleased(editReleaseEvent);

                }
                setIdleMode();

            }
        };
        KeyStroke editKey;

        editKey = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, false);
        updateMaps(editAction, editKey);

        /** Create annotation of default type */
        Action createAnnotationAction = new AbstractAction("createAction")
        {
            public void actionPerformed(ActionEvent e)
            {

                // If in select mode, don't create new annotation
                if (!services.isSelectAreaMode() && services.getSelectedAnnotationTool() != 0)
                {
                    // Creation with the keyboard: a synthetic press and release 25 pixels inside
                    // the visible area, in mode 4, create an annotation of the current tool with
                    // no drag.
                    services.setMode(4);

                    Rectangle vRect = new Rectangle(0, 0, 0, 0);
                    if (owner != null)
                    {
                        vRect = owner.getVisibleRect();
                    }

                    MouseEvent createEvent = new MouseEvent(owner, MouseEvent.MOUSE_PRESSED, 0, // when
                            0, // mod
                            vRect.x + 25, // x
                            vRect.y + 25, // y
                            1, // clickcount
                            false);
                    mouseHandler.mousePressed(createEvent);

                    MouseEvent createReleaseEvent = new MouseEvent(owner, MouseEvent.MOUSE_RELEASED, 0, // when
                            0, // mod
                            vRect.x + 25, // x
                            vRect.y + 25, // y
                            1, // clickcount
                            false);
                    mouseHandler.mouseReleased(createReleaseEvent);
                    setIdleMode();
                }
            }
        };

        KeyStroke createAnnotationKey;

        createAnnotationKey = KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.ALT_MASK, false);

        updateMaps(createAnnotationAction, createAnnotationKey);

        updateMaps(deselectAction, KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK, false));

        /** Navigate between all annotations on the current page */
        updateMaps(navigationAction, KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.CTRL_MASK, false));

        /** Alt + arrow keys move the selected annotation */
        updateMaps(moveUpAction, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_MASK, false));
        updateMaps(moveDownAction, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_MASK, false));
        updateMaps(moveRightAction, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_MASK, false));
        updateMaps(moveLeftAction, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_MASK, false));

        // New KeyActions for resizing annotations

        updateMaps(resizeUpAction, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_MASK, false));
        updateMaps(resizeDownAction, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK, false));
        updateMaps(resizeRightAction, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK, false));
        updateMaps(resizeLeftAction, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK, false));

        // create the set of keyaction bindings which are available for all annotations
        KeyBinding[] bindings = { new KeyBinding(createAnnotationAction, createAnnotationKey) };
        // Installed again by annotationToolChanged, because tool changes need these keys
        // available.
        commonCreateBindings = bindings;

        KeyBinding[] bindings2 = {

                new KeyBinding(moveRightAction, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_MASK, false)),
                new KeyBinding(moveLeftAction, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_MASK, false)),
                new KeyBinding(moveUpAction, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_MASK, false)),
                new KeyBinding(moveDownAction, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_MASK, false)),

                new KeyBinding(resizeRightAction,
                        KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK, false)),
                new KeyBinding(resizeLeftAction, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK, false)),
                new KeyBinding(resizeUpAction, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_MASK, false)),
                new KeyBinding(resizeDownAction, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK, false)), };
        commonEditBindings = bindings2;
    }

    /**
     * registerCommonKeyBindings make an array of keyactions bindings available for all annotation types
     * 
     */
    private void registerCommonKeyBindings(KeyBinding[] bindings)
    {
        if (owner == null)
        {
            return;
        }
        // Place the key action on to the input and action maps so that key events work.
        for (KeyBinding binding : bindings)
        {
            // The same two input maps as updateMaps, so keys work whether the focus is in the
            // owner, one of its children, or elsewhere in the window.
            owner.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(binding.key,
                    binding.action.getValue(Action.NAME));
            owner.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(binding.key, binding.action.getValue(Action.NAME));
            owner.getActionMap().put(binding.action.getValue(Action.NAME), binding.action);
        }
    }

    /** Updates keyboard shortcut bindings for easy key commands */
    private void updateMaps(Action action, KeyStroke ks)
    {
        if (owner != null)
        {
            owner.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, action.getValue(Action.NAME));
            owner.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, action.getValue(Action.NAME));
            owner.getActionMap().put(action.getValue(Action.NAME), action);
        }
    }

    void setActionEnabled(String key, boolean enable)
    {
        if (owner == null)
        {
            return;
        }
        Action a = owner.getActionMap().get(key);
        if (a != null)
        {
            a.setEnabled(enable);
        }
    }

    /** Enable/Disable the annotation actions */
    void setActionsEnabled(boolean enable)
    {
        if ((owner == null) || (owner.getActionMap() == null))
        {
            return;
        }

        // popupAction, navigationAction and deselectAction are not in this list, so they stay
        // enabled on read-only sets.
        setActionEnabled("deleteAction", enable);
        setActionEnabled("editAction", enable);
        setActionEnabled("createAction", enable);
        setActionEnabled("moveUpAction", enable);
        setActionEnabled("moveDownAction", enable);
        setActionEnabled("moveLeftAction", enable);
        setActionEnabled("moveRightAction", enable);
        setActionEnabled("resizeUpAction", enable);
        setActionEnabled("resizeDownAction", enable);
        setActionEnabled("resizeLeftAction", enable);
        setActionEnabled("resizeRightAction", enable);
    }

    /**
     * Creates a stamp from the selected stamp in the services object and adds it to the model.
     */
    private void createStampAnnotation(Point stampPoint, int page)
    {
        int scaledInitialWidth = scale(0);
        int scaledInitialHeight = scale(0);

        scalePoint(stampPoint);
        // The point goes to annotation coordinates first, then is rotated with the stamp's size.
        // Both sizes are 0 here, because scale(0) is 0.
        rotatePoint(stampPoint, scaledInitialWidth, scaledInitialHeight);

        Rectangle rect = new Rectangle(stampPoint.x, stampPoint.y, scaledInitialWidth, scaledInitialHeight);

        CMBStampAnnotation realStamp = (CMBStampAnnotation) (services.getSelectedStamp().clone());

        realStamp.setPageNumber(page);
        realStamp.setApplyNow(false);
        // The stamp is a copy of the selected stamp, moved from its own location by the press
        // point, so the services' stamp is not moved.
        realStamp.translateBy(rect.x, rect.y);

        createAnnotation(realStamp);
    }

    /** Set the idle mode according to the sticky bit. */
    private void setIdleMode()
    {
        // Sticky tools stay ready for the next creation, except notes, text,
        // select and tool 20.
        if (services.isAnnotationToolSticky()
                && (services.getSelectedAnnotationTool() != 5)
                && (services.getSelectedAnnotationTool() != 9)
                && (services.getSelectedAnnotationTool() != 0)
                && (services.getSelectedAnnotationTool() != 20))
        {
            // Sticky tools go back to creation mode 4. Tools 5, 9, 0 and 20 always go back to the
            // idle drawing mode.
            createState = false;
            services.setMode(4);
        }
        else
        {
            // The "normal" case.
            services.setIdleDrawingMode();
            createState = false;
        }
    }

    /**
     * Move the current selected anno by the given distance. We'll notify appropriate
     * containers of the move.
     */
    private void moveAnnotation(CMBPageAnnotation anno, String direction, int distance)
            throws CMBAnnotationEngineException
    {
        final String methodName = "moveAnnotation";

        if (anno == null || !anno.canUpdate() || !model.isEditable())
        {
            return;
        }

        // Reuses the oldPoint field, so a keyboard move also resets the drag's last point.
        oldPoint = new Point(anno.getDrawRect().x, anno.getDrawRect().y);
        Point newPoint = new Point(oldPoint);

        // Scale the point.
        scalePoint(newPoint);
        scalePoint(oldPoint);

        // Both points are scaled before the offset is added, so the annotation moves by exactly
        // the given distance in annotation units: 5 for the arrow-key actions.
        if (direction.equalsIgnoreCase("up"))
        {
            newPoint.y -= distance;
            ViewerLogger.logDebug(this, methodName, "Moving annotation up from " + oldPoint.y + " to " + newPoint.y);
        }
        else if (direction.equalsIgnoreCase("down"))
        {
            newPoint.y += distance;
            ViewerLogger.logDebug(this, methodName, "Moving annotation down from " + oldPoint.y + " to " + newPoint.y);
        }
        else if (direction.equalsIgnoreCase("left"))
        {
            newPoint.x -= distance;
            ViewerLogger.logDebug(this, methodName, "Moving annotation left from " + oldPoint.x + " to " + newPoint.x);
        }
        else if (direction.equalsIgnoreCase("right"))
        {
            newPoint.x += distance;
            ViewerLogger.logDebug(this, methodName, "Moving annotation right from " + oldPoint.x + " to " + newPoint.x);
        }

        ViewerLogger.logDebug(this, methodName, "Moving annotation from " + oldPoint.x + ", " + oldPoint.y + " to "
                + newPoint.x + ", " + newPoint.y);

        // Declare we are in move mode
        services.setMode(2);

        // Mark the annotation as in motion while it is translated.
        getSelectedAnnotation().setInMotion(true);
        Rectangle oldRefreshRect = getSelectedAnnotation().getRefreshRect();

        // Acts on the selected annotation; callers pass that same annotation.
        getSelectedAnnotation().translateBy(newPoint.x - oldPoint.x, newPoint.y - oldPoint.y);

        // We are done with one operation. No more in move.
        getSelectedAnnotation().setInMotion(false);
        // Fire moved event.
        model.fireCMBAnnMovedEvent(this, getSelectedAnnotation(), newPoint, oldPoint);

        // Refresh the screen.
        if (owner != null)
        {
            owner.repaint(oldRefreshRect);
            owner.repaint(getSelectedAnnotation().getRefreshRect());
        }

        createState = false;

        setIdleMode();

        // Update edit field.
        if ((noteScroll != null) && (noteScroll.isVisible()))
        {
            positionNoteAnnotationEditor();
        }
    }

    /**
     * Resize the current selected anno by the given distance.
     */
    private void resizeAnnotation(CMBPageAnnotation anno, String direction, int distance)
            throws CMBAnnotationEngineException
    {
        final String methodName = "resizeAnnotation";

        if (anno == null || !anno.canUpdate() || !model.isEditable())
        {
            return;
        }

        oldPoint = new Point(anno.getDrawRect().x, anno.getDrawRect().y);
        Point newPoint = new Point(oldPoint);

        // Scale the point.
        scalePoint(newPoint);
        scalePoint(oldPoint);

        if (direction.equalsIgnoreCase("down"))
        {
            newPoint.y += distance;
            ViewerLogger.logDebug(this, methodName, "Growing annotation vertically from " + oldPoint.y + " to "
                    + newPoint.y);
        }
        else if (direction.equalsIgnoreCase("up"))
        {
            newPoint.y -= distance;
            ViewerLogger.logDebug(this, methodName, "Shrinking annotation vertically from " + oldPoint.y + " to "
                    + newPoint.y);
        }
        else if (direction.equalsIgnoreCase("right"))
        {
            newPoint.x += distance;
            ViewerLogger.logDebug(this, methodName, "Growing annotation horizontally from " + oldPoint.x + " to "
                    + newPoint.x);
        }
        else if (direction.equalsIgnoreCase("left"))
        {
            newPoint.x -= distance;
            ViewerLogger.logDebug(this, methodName, "Shrinking annotation horizontally from " + oldPoint.x + " to "
                    + newPoint.x);
        }

        ViewerLogger.logDebug(this, methodName, "Resizing annotation from " + oldPoint.x + ", " + oldPoint.y + " to "
                + newPoint.x + ", " + newPoint.y);

        services.setMode(1);

        // Mark the annotation as in motion while it is resized.
        getSelectedAnnotation().setInMotion(true);
        // Handle type 3 is used for every keyboard resize, so "up" and "left" shrink by the
        // distance and "down" and "right" grow by it.
        Rectangle oldRefreshRect = getSelectedAnnotation().getRefreshRect();

        // Resize from the handle type 3.
        getSelectedAnnotation().setCurrentHandleType(3);
        getSelectedAnnotation().growBy(newPoint.x - oldPoint.x, newPoint.y - oldPoint.y);

        // We are done with one operation. No more in motion.
        getSelectedAnnotation().setInMotion(false);
        // Fire resized event.
        model.fireCMBAnnResizedEvent(this, getSelectedAnnotation(), newPoint, oldPoint);

        // Refresh the screen.
        if (owner != null)
        {
            owner.repaint(oldRefreshRect);
            owner.repaint(getSelectedAnnotation().getRefreshRect());
        }

        createState = false;

        setIdleMode();

        // Update edit field.
        if ((noteScroll != null) && (noteScroll.isVisible()))
        {
            positionNoteAnnotationEditor();
        }
    }

    /**
     * This is used by MouseListener and MouseMotionListener. Find the first topmost annotation from point p.
     */
    CMBPageAnnotation findAnnotationFromPoint(Point p)
    {
        // Hit testing goes front to back while painting goes back to front, so the annotation
        // painted last on top is found first. Hidden annotations are skipped.
        Iterator i = model.getIterator(currentPage);
        while (i.hasNext())
        {
            CMBPageAnnotation a = (CMBPageAnnotation) i.next();
            if (a.isShowing())
            {
                if (a.contains(p))
                {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * Get the first selected annotation.
     * 
     */
    private CMBPageAnnotation getSelectedAnnotation()
    {

        // With several annotations selected, only the first one is used.
        CMBPageAnnotation[] selectedAnnotations = model.getSelectedAnnotations();
        if ((selectedAnnotations != null) && (selectedAnnotations.length != 0))
        {
            return selectedAnnotations[0];
        }
        else
        {
            return null;
        }

    }

    /** Process click on annotation. */
    private void clickedOnAnnotation(Point p)
    {

        setSelectedAnnotation(findAnnotationFromPoint(p));
        if (getSelectedAnnotation() == null)
        {
            return;
        }
        refreshSlightlyBiggerRect(getSelectedAnnotation().getRefreshRect());
        if (getSelectedAnnotation().pointInHandle(p))
        {
            services.setMode(1);
        }
        else
        {
            services.setMode(2);
        }
        getSelectedAnnotation().setInMotion(true);
    }

    /**
     * Sets the selected annotation; null clears the selection.
     * 
     * @param sa
     *            selected annotation
     */
    private void setSelectedAnnotation(CMBPageAnnotation sa)
    {

        // The selection is replaced with an empty array or a single annotation, never null.
        if (sa == null)
        {
            model.setSelectedAnnotations(new CMBPageAnnotation[0]);
            return;
        }

        model.setSelectedAnnotations(new CMBPageAnnotation[] { sa });

    }

    /** Calls the popup menu for selected annotations. */
    private void invokePopupMenu()
    {
        CMBPageAnnotation a = getSelectedAnnotation();

        if (a != null)
        {
            Rectangle refRect = a.getRefreshRect();
            if (services.getPopupMenu() != null)
            {
                // The popup opens at the centre of the annotation's refresh area. Example:
                // (100,40,60,20) gives (130,50).
                services.getPopupMenu().show(owner, refRect.x + refRect.width / 2, refRect.y + refRect.height / 2);
            }
            else
            {
                services.changeAnnotationProperties(a);
            }

        }
    }

    /**
     * Creates a custom bitmapped cursor.
     * 
     * @param cursorStr
     *            cursor icon name
     * @param hotSpot
     *            the pointer's hot spot
     */
    Cursor createCustomCursor(String cursorStr, Point hotSpot)
    {
        final String methodName = "createCustomCursor";

        Toolkit tk = Toolkit.getDefaultToolkit();

        try
        {
            // A MediaTracker waits until the image has loaded, because createCustomCursor needs
            // the image's size.
            MediaTracker tracker = new MediaTracker(new Frame());
            URL cursorUrl = getClass().getClassLoader().getResource(cursorStr);

            if (cursorUrl == null)
            {
                ViewerLogger.logError(this, methodName, "Loading of cursor image for  " + cursorStr
                        + "failed. Using default cursor.");
                return null;

            }
            Image cursor = tk.getImage(cursorUrl); // Get the image
            tracker.addImage(cursor, 0);
            try
            {
                // After an interruption the cursor is still made from whatever has loaded.
                tracker.waitForID(0);
            }
            catch (InterruptedException ie)
            {
                // Thread interrupted while waiting for image loading
                ViewerLogger.logError(this, methodName, ie);
            }
            catch (Exception ex)
            {
                // Use default cursor if image loading failed
                ViewerLogger.logError(this, methodName, "Loading of cursor image for " + cursorStr
                        + " failed. Using default cursor.", ex);
                return null;
            }
            // Null on any failure; the caller is expected to fall back to its default cursor.
            Cursor cr = null;
            cr = tk.createCustomCursor(cursor, hotSpot, "custom cursor");
            return cr;

        }
        catch (Exception e)
        {
            // Just in case - use default cursor
            ViewerLogger.logError(this, methodName, "Creating custom cursors failed. Using default cursors.", e);
            return null;
        }

    }

    /**
     * Converts a view point into annotation coordinates by removing the view scale.
     * 
     * @param p
     *            Point to scale
     */
    private void scalePoint(Point p)
    {
        // Divides out both the view scale and the model scale factor, truncating toward zero.
        // Example: scale 2.0, factor 1.0 and view point (301,150) give (150,75).
        double scaler = 1.0 / (getScale() * model.getScaleFactor());
        p.x = (int) (p.x * scaler);
        p.y = (int) (p.y * scaler);
    }

    /**
     * Scales a single dimension and returns that number.
     * 
     * @param p
     *            dimension to scale
     */
    private int scale(int p)
    {

        // Divides by scale times factor. Example: scale 0.5 and factor 1.0 turn 20 into 40. With p
        // = 0 the result is always 0.
        double scaler = 1.0 / (getScale() * model.getScaleFactor());
        return (int) (p * scaler);

    }

    /**
     * Reverse scales a single dimension and returns that number.
     * 
     * @param p
     *            dimension to scale
     */
    private int reverseScale(int p)
    {

        // The inverse of scale(int). Example: scale 0.5 and factor 1.0 turn 20 into 10.
        double scaler = getScale() * model.getScaleFactor();
        return (int) (p * scaler);

    }

    /**
     * Set up the image width and height data to take care of rotiation... modifies point - no temp point allocation
     * 
     * @param p
     *            point to translate
     * @param height
     *            height of rect to locate
     * @param width
     *            width of rect to locate
     */
    private void rotatePoint(Point p, int width, int height)
    {
        // save the endpoint coordinates
        int oldx = p.x;
        int oldy = p.y;
        // Turns a point into unrotated image coordinates for rotations 1, 2 and 3, using the width
        // and height of the box placed at the point. Other rotation values leave the point as it
        // is. Example: rotation 1, image width 1000, point (100,200), width 0 gives (200,900).
        switch (model.getRotation())
        {
            case 1:
                p.x = oldy;
                p.y = model.getImageWidth() - (oldx + width);
                break;

            case 2:
                p.x = model.getImageWidth() - (oldx + width);
                p.y = model.getImageHeight() - (oldy + height);
                break;

            case 3:
                p.x = model.getImageHeight() - (oldy + height);
                p.y = oldx;
                break;
        }
    }

    /**
     * Rotates every pending stroke end in place, for pen annotations that rotate with the image.
     */
    private void rotatePenStrokes()
    {
        int size = tempStrokes.size();
        CMBPenStroke s = null;
        for (int i = 0; i < size; i++)
        {
            s = (CMBPenStroke) tempStrokes.elementAt(i);
            rotatePoint(s.from, 0, 0);
            rotatePoint(s.to, 0, 0);
        }
    }

    private void translatePenStrokes()
    {
        int size = tempStrokes.size();
        // No strokes, no bounding box; nothing is moved.
        if (size == 0)
        {
            return;
        }
        CMBPenStroke firstStroke = (CMBPenStroke) tempStrokes.elementAt(0);
        int minx = firstStroke.from.x, miny = firstStroke.from.y, maxx = firstStroke.from.x, maxy = firstStroke.from.y;
        for (int i = 0; i < size; i++)
        {
            CMBPenStroke s = (CMBPenStroke) tempStrokes.elementAt(i);
            if (s.from.x < minx)
            {
                minx = s.from.x;
            }
            if (s.from.x > maxx)
            {
                maxx = s.from.x;
            }
            if (s.from.y < miny)
            {
                miny = s.from.y;
            }
            if (s.from.y > maxy)
            {
                maxy = s.from.y;
            }

            if (s.to.x < minx)
            {
                minx = s.to.x;
            }
            if (s.to.x > maxx)
            {
                maxx = s.to.x;
            }
            if (s.to.y < miny)
            {
                miny = s.to.y;
            }
            if (s.to.y > maxy)
            {
                maxy = s.to.y;
            }
        }
        // Centre of the strokes' bounding box. Example: x from 10 to 50 and y from 20 to 40 gives
        // (30,30).
        Point oldCenter = new Point((maxx - minx) / 2 + minx, (maxy - miny) / 2 + miny);
        Point newCenter = (Point) oldCenter.clone();
        // Only the centre is rotated, then every stroke is shifted by the same amount. The drawing
        // keeps its own orientation but lands where the rotated image puts it.
        rotatePoint(newCenter, 0, 0);
        for (int i = 0; i < size; i++)
        {
            CMBPenStroke s = (CMBPenStroke) tempStrokes.elementAt(i);
            s.from.translate(newCenter.x - oldCenter.x, newCenter.y - oldCenter.y);
            s.to.translate(newCenter.x - oldCenter.x, newCenter.y - oldCenter.y);
        }
    }

    /** Create a new pen annotation in the model. */
    private void createPenAnnotation()
    {
        // Nothing to create without pen strokes.
        if (tempStrokes.size() <= 0)
            return;

        // Copy the pen properties to the to-be-created pen annotation.
        CMBPenAnnotation pa = new CMBPenAnnotation();

        pa.setPageNumber(getPenPageNumber());
        pa.setInMotion(false);

        // The annotation is added before its strokes are set. The strokes are changed in place by
        // the rotation or translation, then handed over.
        createAnnotation(pa);
        // Modifies tempStrokes
        if (pa.getRotateWithImage())
        {
            rotatePenStrokes();
        }
        else
        {
            translatePenStrokes();
        }
        pa.setPenStrokes(tempStrokes);
        tempStrokes.clear();
        // Page -1 keeps penPageNumber, so only the strokes, colour and flag are reset.
        setPenStrokes(null, false, null, null, -1);

        setSelectedAnnotation(pa);
        if (getSelectedAnnotation() != null)
        {
            getSelectedAnnotation().showHandles(true);
            refreshSlightlyBiggerRect(getSelectedAnnotation().getRefreshRect());
        }
    }

    /**
     * Creates the annotation and then processes a click on it at the given point, so it is selected.
     */
    private void createAnnotation(CMBPageAnnotation a, Point endPoint)
    {
        createAnnotation(a);
        clickedOnAnnotation(endPoint);
    }

    /**
     * Create a new text annotation to put into the model.
     * 
     * @param textRect
     *            containing rectangle of the text anno
     * @param text
     *            text string of the text anno
     * @param pageNumber
     *            page number
     * @param select
     *            if true, select the new annotation
     */
    private void createTextAnnotation(Rectangle textRect, String text, int pageNumber, boolean select)
    {
        // select is false when the commit came from a focus loss.
        CMBTextAnnotation a = new CMBTextAnnotation(textRect, text, pageNumber);
        if (a != null)
        {
            createAnnotation(a, select);
        }
    }

    /**
     * Creates an annotation and adds it to the model, selecting it.
     * 
     * @param anno
     *            the annotation to create
     */
    private void createAnnotation(CMBPageAnnotation anno)
    {
        createAnnotation(anno, true);
    }

    /**
     * Creates an annotation and adds it to the model.
     * 
     * @param anno
     *            the annotation to create
     * @param select
     *            if true, select the new annotation
     */
    private void createAnnotation(CMBPageAnnotation anno, boolean select)
    {
        final String methodName = "createAnnotation";

        // Hidden while rotation and image size are set and while it is added to the set. It is
        // drawn only afterwards.
        anno.dontDraw();
        anno.addAnnotationPropertiesListener(this);
        anno.setRotation(model.getRotation());
        anno.setImageHeight(model.getImageHeight());
        anno.setImageWidth(model.getImageWidth());
        anno.setAnnotationRotation(0);
        try
        {
            // If the model rejects it, the error is only logged; the annotation is still made
            // drawable and repainted.
            model.addAnnotation(anno, select);
        }
        catch (CMBAnnotationEngineException aee)
        {
            ViewerLogger.logError(this, methodName, aee);
        }
        anno.pleaseDraw();
        if (owner != null)
        {
            owner.repaint(anno.getRefreshRect());
        }
    }

    /**
     * True only while a commit triggered by a focus loss is running.
     */
    private boolean infocuslost = false;

    /**
     * Edits the text property of a text annotation. If the annotation has not been created, saves it once it is edited.
     * 
     * @param createPoint
     *            Point to create new rectangle at if newly created.
     * @param newlyCreated
     *            Flag = true if annotation is newly created.
     */
    private void editTextAnnotation(Point createPoint, boolean newlyCreated)
    {
        if (owner == null)
        {
            return;
        }

        // Each call makes a new field. The old one is not reused.
        textField = new JTextField() {
            @Override
            protected void processKeyEvent(KeyEvent e)
            {
                boolean pressed = (e.getID() == KeyEvent.KEY_PRESSED);
                // Check if the key event is a registered action.
                KeyStroke ks;
                if (e.getID() == KeyEvent.KEY_TYPED)
                {
                    ks = KeyStroke.getKeyStroke(e.getKeyChar());
                }
                else
                {
                    ks = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers(), !pressed);
                }
                Object action = null;
                // First check if THIS text pane has this key.
                if (getActionForKeyStroke(ks) == null)
                {
                    // Not in local component. Run through parents and see if SOMEONE
                    // along the way has a binding.
                    Component component = owner;
                    while (component != null && component instanceof JComponent && action == null)
                    {
                        action = ((JComponent) component).getActionForKeyStroke(ks);
                        component = component.getParent();
                    }
                }
                // A key that the owner or one of its ancestors binds commits the field before the
                // key is processed. The commit event has a command, so the field is hidden and
                // removed from the owner.
                if (action != null)
                {
                    // A parent binds this key: commit the edit first.
                    getActionListeners()[0].actionPerformed(new ActionEvent(this, 0, getText()));
                }
                // Let the text field process the key as usual.
                super.processKeyEvent(e);
            }
        };

        // No text field border; it eats too much space.
        textField.setBorder(BorderFactory.createEmptyBorder());
        // Right-to-left locales get a right-to-left run direction and orientation.
        if (!PAnnotationUtilities.isLeftToRight())
        {
            // Make JTextField (textField) RTL style
            textField.getDocument().putProperty(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
            textField.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
        // Keeps the model's scale factor current before fonts are sized from it.
        model.setScale((int) (scale * 1000.0));
        if (newlyCreated)
        {
            owner.add(textField);
            // Set the colors to the default color specified in the properties.
            // We have to reconstitute the color from RGB to drop the alpha value.
            textField.setForeground(new Color(CMBTextAnnotation.defaultTextColor.getRGB(), false));

            // Filled annotation support
            textField.setBackground(new Color(CMBTextAnnotation.defaultFillColor.getRGB(), false));
            // Now set the fonts as well as getting rid of the border.
            Font annoFont = CMBTextAnnotation.defaultFont;
            double scale = getScale() * getModel().getScaleFactor();

            // The font is sized in view pixels. Example: 12 pt at scale 1.5 and factor 1.0 gives
            // 18; the int cast truncates 13.5 to 13.
            Font scaledFont = new Font(annoFont.getName(), annoFont.getStyle(), (int) (annoFont.getSize() * scale));
            textField.setFont(scaledFont);
            FontRenderContext frc = new FontRenderContext(null, false, false);
            TextLayout layout = new TextLayout(CMBTextAnnotation.defaultText, CMBTextAnnotation.defaultFont, frc);
            // The border is empty, so its insets are 0 and the field starts 5 pixels wide. The
            // document listener widens it as text is typed.
            Point p = createPoint;

            // Leave a few pixels for the right and left offsets.
            int width = textField.getBorder().getBorderInsets(textField).left
                    + textField.getBorder().getBorderInsets(textField).right + 5;
            // Height is one line of the default text in the default font, including twice the
            // leading, converted to view pixels.
            int height = reverseScale((int) (layout.getAscent() + layout.getDescent() + layout.getLeading() + layout
                    .getLeading())); // inexact
            final Rectangle tRect = new Rectangle(p.x, p.y, width, height);
            // Don't forget to make a copy because p could be the same ref.
            final Point tPoint = new Point(createPoint);
            textField.setBounds(tRect);
            textField.setVisible(true);
            textField.grabFocus();
            owner.revalidate();

            // Captured now, so a page change during editing still puts the text on the page where
            // it was started.
            final int originalPageNumber = currentPage;

            // <ESC> and <ENTER> both commit the edit.
            Action commitAction = new AbstractAction("commitAction")
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Empty text creates nothing; only the area is repainted.
                    if (textField.getText().length() > 0)
                    {
                        FontRenderContext frc = new FontRenderContext(null, false, false);
                        TextLayout layout = new TextLayout(textField.getText(), CMBTextAnnotation.defaultFont, frc);
                        int w = (int) layout.getBounds().getWidth();
                        int h = (int) (layout.getBounds().getHeight() + layout.getAscent());
                        // The box is rotated around its centre, not its corner. Shift the corner
                        // by half the size, rotate that centre point with a zero size, then shift
                        // back. Example: corner (100,50) with a 60x20 text gives centre (130,60);
                        // with rotation 1 and image width 1000 that centre becomes (60,870) and
                        // the corner (30,860).
                        int halfW = w / 2;
                        int halfH = h / 2;
                        scalePoint(tPoint);
                        tPoint.translate(halfW, halfH);
                        rotatePoint(tPoint, 0, 0);
                        tPoint.translate(-halfW, -halfH);
                        Rectangle textRect = new Rectangle(tPoint, new Dimension(w, h));
                        createTextAnnotation(textRect, textField.getText(), originalPageNumber, !infocuslost);
                        directEditing = false;
                        // postActionEvent, the Enter key and the commit from processKeyEvent give a
                        // non-null command, so the field is hidden and removed.
                        if ((textField != null) && (e.getActionCommand() != null))
                        {
                            textField.setVisible(false);
                            owner.remove(textField);
                        }
                        if (infocuslost == false)
                        {
                            owner.requestFocus();
                        }
                    }
                    else
                    {
                        if ((textField != null) && (e.getActionCommand() != null))
                        {
                            textField.setVisible(false);
                            owner.remove(textField);
                        }
                        refreshSlightlyBiggerRect(tRect);
                        if (infocuslost == false)
                        {
                            owner.requestFocus();
                        }
                    }
                    directEditing = false;
                    // Text creation is a one-shot tool; after any commit the tool goes back to 0.
                    services.setSelectedAnnotationTool(0);
                }
            };
            KeyStroke commitKey;

            commitKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);

            textField.getInputMap(JComponent.WHEN_FOCUSED).put(commitKey, commitAction.getValue(Action.NAME));
            textField.getActionMap().put(commitAction.getValue(Action.NAME), commitAction);
            textField.addActionListener(commitAction);
        }
        else
        {
            // Editing an existing text needs a selected CMBTextAnnotation. The double-click path
            // checks for type 9.
            final CMBTextAnnotation ta = (CMBTextAnnotation) getSelectedAnnotation();

            // Having a selected annotation, we are in edit mode.
            // This is where we update the annotation.
            final CMBPageAnnotation oldProps = (CMBPageAnnotation) ta.clone();
            // The old properties are copied before any change, for the update event.
            textField.setText(ta.getTextLine());
            final String originalText = textField.getText();
            // Hidden while the field covers it.
            ta.dontDraw();

            Rectangle refRect = ta.getRefreshRect();
            // Set the attributes of the text field. We have to reconstitute the
            // color because getBorderColor() returns alpha, which we don't want
            // to render with.
            textField.setForeground(new Color(ta.getBorderColor().getRGB(), false));

            // Filled annotation support
            textField.setBackground(new Color(ta.getFillColor().getRGB(), false));

            // Now set the fonts as well as getting rid of the border.
            Font annoFont = ta.getFont();
            double scale = getScale() * getModel().getScaleFactor();

            Font scaledFont = new Font(annoFont.getName(), annoFont.getStyle(), (int) (annoFont.getSize() * scale));
            textField.setFont(scaledFont);

            // Text field is same size and location as the CMBTextAnnotation.
            textField.setLocation(refRect.x, refRect.y);
            textField.setSize(refRect.width, refRect.height);

            // Put the JTextField on the top of the view.
            owner.add(textField);
            ta.showHandles(false);
            refreshSlightlyBiggerRect(refRect);
            textField.setVisible(true);
            textField.selectAll();
            textField.grabFocus();

            // <ESC> and <ENTER> both commit the edit.
            Action commitAction;

            KeyStroke commitKey;

            commitKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);

            commitAction = new AbstractAction("commitAction")
            {
                public void actionPerformed(ActionEvent e)
                {
                    final String methodName = "commitAction:actionPerformed";

                    if (textField.getText().length() > 0)
                    {
                        String newText = textField.getText();
                        // No update event when the text was not changed.
                        if (!newText.equals(originalText))
                        {
                            ta.setTextLine(newText);
                            CMBPageAnnotation newProps = (CMBPageAnnotation) ta.clone();
                            model.fireCMBAnnPropertiesUpdatedEvent(CMBAnnotationView.this, ta, oldProps, newProps);
                        }
                        if ((textField != null) && (e.getActionCommand() != null))
                        {
                            textField.setVisible(false);
                            owner.remove(textField);
                        }
                        ta.pleaseDraw();
                        // Handles come back only if the annotation is still the selected one.
                        if (getSelectedAnnotation() == ta)
                        {
                            ta.showHandles(true);
                        }
                        refreshSlightlyBiggerRect(refRect);
                        refreshSlightlyBiggerRect(ta.getRefreshRect());
                        if (infocuslost == false)
                        {
                            owner.requestFocus();
                        }
                    }
                    else
                    {
                        // Empty text removes the annotation.
                        ta.pleaseDraw();
                        // Committing an empty text removes the annotation.
                        try
                        {
                            model.removeAnnotation(ta);
                        }
                        catch (CMBAnnotationEngineException aee)
                        {
                            ViewerLogger.logError(this, methodName, aee);
                        }
                        if ((textField != null) && (e.getActionCommand() != null))
                        {
                            textField.setVisible(false);
                            owner.remove(textField);
                        }
                        if (infocuslost == false)
                        {
                            owner.requestFocus();
                        }
                    }
                    directEditing = false; // must be after the whole thing happens.
                }
            };
            textField.getInputMap(JComponent.WHEN_FOCUSED).put(commitKey, commitAction.getValue(Action.NAME));
            textField.getActionMap().put(commitAction.getValue(Action.NAME), commitAction);
            textField.addActionListener(commitAction);
        }
        // On focus loss, commit the edit if still editing, otherwise just hide the field.
        textField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event)
            {
                // With no edit running, losing focus only hides and removes the field.
                if (!directEditing)
                {
                    if ((textField != null) && (textField.isVisible()))
                    {
                        textField.setVisible(false);
                        owner.remove(textField);
                    }
                }
                else
                {
                    directEditing = false;
                    if (textField.isVisible())
                    {
                        // With this flag set, the commit neither selects the new annotation nor
                        // pulls the focus back to the owner, so the component that gained the
                        // focus keeps it.
                        infocuslost = true; // the commit comes from a focus loss
                        textField.postActionEvent();
                        infocuslost = false;
                    }
                }
            }
        });
        textField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e)
            {
                changed();
            }

            public void removeUpdate(DocumentEvent e)
            {
                changed();
            }

            public void changedUpdate(DocumentEvent e)
            {
                changed();
            }

            private void changed()
            {
                // Width is the text width plus the insets plus 5, so the field grows and shrinks
                // with the text.
                int width = textField.getFontMetrics(textField.getFont()).stringWidth(textField.getText())
                        + textField.getBorder().getBorderInsets(textField).left
                        + textField.getBorder().getBorderInsets(textField).right + 5;
                textField.setSize(width, textField.getHeight());
            }
        });

        // Set last, after all listeners are in place. The focus listener commits only while this
        // is true, and every commit path clears it first, so a commit cannot start another commit.
        directEditing = true; // very important for avoiding recursion.
    }

    /**
     * Edits a note annotation.
     * 
     * @param newlyCreated
     *            if true, the annotation has been newly created and no update event is fired
     */
    private void editNoteAnnotation(boolean newlyCreated)
    {
        if (owner == null)
        {
            return;
        }

        // Needs a selected CMBNoteAnnotation.
        final CMBNoteAnnotation na = (CMBNoteAnnotation) getSelectedAnnotation();

        // Having a selected annotation, we are in edit mode.
        // This is where we update the annotation.
        final CMBNoteAnnotation noteAnnotation = (CMBNoteAnnotation) getSelectedAnnotation();
        final CMBPageAnnotation oldProps = (CMBPageAnnotation) na.clone();
        String text = na.getText();
        // A null text or a single space opens the editor empty.
        if ((text == null) || (text.equals(" ")))
        {
            text = "";
        }

        // We use the NoteArea instance variable.

        noteArea = new JTextArea(text, 1, 1) {
            protected void processKeyEvent(KeyEvent e)
            {
                boolean pressed = (e.getID() == KeyEvent.KEY_PRESSED);
                // Check if the key event is a registered action.
                KeyStroke ks;
                if (e.getID() == KeyEvent.KEY_TYPED)
                {
                    ks = KeyStroke.getKeyStroke(e.getKeyChar());
                }
                else
                {
                    ks = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers(), !pressed);
                }
                Object action = null;
                // First check if THIS text pane has this key.
                if (getActionForKeyStroke(ks) == null)
                {
                    // Not in local component. Run through parents and see if SOMEONE
                    // along the way has a binding.
                    Component component = owner;
                    while (component != null && component instanceof JComponent && action == null)
                    {
                        action = ((JComponent) component).getActionForKeyStroke(ks);
                        component = component.getParent();
                    }
                }
                // A key bound by the owner or an ancestor ends the edit: the text is stored, an
                // update event is fired only for existing notes, and the editor is hidden before
                // the key runs.
                if (action != null)
                {
                    // A parent binds this key: commit the edit and hide the editor.
                    if (noteArea.isVisible())
                    {
                        directEditing = false;
                        noteAnnotation.setText(noteArea.getText());
                        // For a new note, no update event is fired; creating it was the event.
                        if (!newlyCreated)
                        {
                            CMBPageAnnotation newProps = (CMBPageAnnotation) noteAnnotation.clone();
                            model.fireCMBAnnPropertiesUpdatedEvent(CMBAnnotationView.this, noteAnnotation, oldProps,
                                    newProps);
                        }
                        noteScroll.setVisible(false);
                        owner.grabFocus();
                    }
                }
                // Let the text area process the key as usual.
                super.processKeyEvent(e);
            }
        };

        // No text field border; it eats too much space.
        noteArea.setBorder(BorderFactory.createEmptyBorder());

        // Actually set the text in the window.
        noteArea.setText(text);
        // Set whether or not word wrap is enabled.
        if (((CMBNoteAnnotation) getSelectedAnnotation()).getWordWrap())
        {
            noteArea.setWrapStyleWord(true);
            noteArea.setLineWrap(true);
        }
        else
        {
            noteArea.setWrapStyleWord(false);
            noteArea.setLineWrap(false);
        }
        noteArea.setForeground(new Color(getSelectedAnnotation().getBorderColor().getRGB(), false));

        // Filled annotation support
        noteArea.setBackground(new Color(getSelectedAnnotation().getFillColor().getRGB(), false));

        // Now set the fonts as well as getting rid of the border.
        Font annoFont = getSelectedAnnotation().getFont();
        // Keeps the model's scale factor current before the font is sized from it.
        model.setScale((int) (this.scale * 1000.0));
        double scale = getScale() * getModel().getScaleFactor();

        Font scaledFont = new Font(annoFont.getName(), annoFont.getStyle(), (int) (annoFont.getSize() * scale));
        noteArea.setFont(scaledFont);
        if (!PAnnotationUtilities.isLeftToRight())
        {
            // Make JTextArea (NoteArea) RTL style
            noteArea.getDocument().putProperty(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
            noteArea.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }

        // Put the scroll pane with the text area on top of the view.
        if (noteScroll != null)
        {
            // Only one note editor is on the owner at a time.
            owner.remove(noteScroll);
        }
        noteScroll = new JScrollPane(noteArea);
        noteScroll.setBorder(BorderFactory.createEmptyBorder());
        owner.add(noteScroll);
        noteScroll.setVisible(true);
        noteScroll.validate();

        positionNoteAnnotationEditor();

        noteArea.grabFocus();
        directEditing = true;

        // <ESC> commits the edit.
        Action commitAction = new AbstractAction("commitAction")
        {
            public void actionPerformed(ActionEvent e)
            {
                if (noteArea.isVisible())
                {
                    directEditing = false;
                    noteAnnotation.setText(noteArea.getText());
                    if (!newlyCreated)
                    {
                        CMBPageAnnotation newProps = (CMBPageAnnotation) noteAnnotation.clone();
                        model.fireCMBAnnPropertiesUpdatedEvent(CMBAnnotationView.this, noteAnnotation, oldProps,
                                newProps);
                    }
                    noteScroll.setVisible(false);
                    owner.grabFocus();
                }
            }
        };
        KeyStroke commitKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);

        // ESC commits even when the focus is elsewhere in the window.
        noteArea.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(commitKey,
                commitAction.getValue(Action.NAME));
        noteArea.getActionMap().put(commitAction.getValue(Action.NAME), commitAction);

        // On focus loss, commit the edit unless the focus went to the owner
        // while this note is still selected.
        noteArea.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event)
            {
                if (noteArea.isVisible())
                {
                    // Clicking the note, for example on a resize handle, moves the focus to the
                    // owner while the note stays selected. The editor takes the focus back instead
                    // of committing.
                    if ((event.getOppositeComponent() == owner) && (getSelectedAnnotation() == noteAnnotation))
                    {
                        // Clicking on the note (e.g. a resize handle) moves the focus to the owner; take it back.
                        noteArea.grabFocus();
                    }
                    else
                    {
                        if (directEditing)
                        {
                            directEditing = false;
                            noteAnnotation.setText(noteArea.getText());
                            if (!newlyCreated)
                            {
                                CMBPageAnnotation newProps = (CMBPageAnnotation) noteAnnotation.clone();
                                model.fireCMBAnnPropertiesUpdatedEvent(CMBAnnotationView.this, noteAnnotation,
                                        oldProps, newProps);
                            }
                        }
                        noteScroll.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Adjusts edit field to where the annotation resides.
     */
    private void positionNoteAnnotationEditor()
    {
        // Does nothing unless a note is selected.
        if (!(getSelectedAnnotation() instanceof CMBNoteAnnotation))
        {
            return;
        }

        CMBNoteAnnotation na = (CMBNoteAnnotation) getSelectedAnnotation();
        // The editor sits inside the note slip: 11 pixels in from the left and top and 18 smaller
        // in each direction. Example: (100,50,250,100) gives (111,61,232,82).
        Rectangle refRect = na.getRefreshRect();

        // this is the field in the note slip
        noteScroll.setBounds(refRect.x + 5 + 6, refRect.y + 5 + 6, refRect.width - 10 - 8,
                refRect.height - 10 - 8);
        noteScroll.validate();
    }

    public void updateComponentUI()
    {
        if (noteArea != null)
        {
            SwingUtilities.updateComponentTreeUI(noteArea);
        }
    }

    public void finalize()
    {
        dispose();
    }

    public void dispose()
    {
        // Detaches from the model and services, so they no longer call back into this view.
        if (model != null)
        {
            if (model.getAnnotationServices() != null)
            {
                model.getAnnotationServices().removeAnnotationToolListener(this);
            }
            model.removeView(this);
            model.removeAnnSelectedListener(this);
        }

        // The services' active view is cleared only if it is this view.
        if (services != null && services.getActiveAnnotationView() == this)
        {
            services.setActiveAnnotationView(null);
        }

        model = null;
        services = null;
        setViewComponent(null);
        owner = null;
        oldPoint = null;
        originalPoint = null;
        dragRect = null;
        noteArea = null;

        if (tempStrokes != null)
        {
            tempStrokes.clear();
        }
    }

    /**
     * Only losing focus matters to this view.
     */
    private class AnnotationViewFocusHandler implements FocusListener
    {

        public void focusGained(FocusEvent e)
        {
        }

        public void focusLost(FocusEvent e)
        {
            // Losing focus with pending strokes commits them. A pending pen with the pen tool also
            // marks the set as changed.
            if (tempStrokes.size() > 0)
            {
                if (model.isPenPending() && services.getSelectedAnnotationTool() == 6)
                {
                    // A pen annotation is pending; mark the set as changed.
                    model.setDirty(true);
                }
                services.commitPen();
            }
        }
    }

    /**
     * Pairs a keystroke with the action it triggers, so bindings can be installed again later.
     */
    class KeyBinding
    {

        public KeyStroke key;
        public Action action;

        public KeyBinding(Action action, KeyStroke key)
        {
            this.key = key;
            this.action = action;
        }

        public String toString()
        {
            return super.toString() + "key: " + key.toString() + " action: " + action.getValue(Action.NAME);
        }
    }

    public boolean isOverAnnotation(Point p)
    {
        // Works on a copy, so the caller's point is not changed.
        Point scaledPoint = (Point) p.clone();
        scalePoint(scaledPoint);

        CMBPageAnnotation annotation = findAnnotationFromPoint(scaledPoint);

        return annotation != null;
    }
}
