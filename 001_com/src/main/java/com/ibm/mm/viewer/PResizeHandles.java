/*
 * Shows a selection rectangle as a see-through component with a dashed XOR outline and eight
 * square handles. The user can move or resize it with the mouse or with Alt and Shift arrow keys.
 * Every change goes through setSelectedRect, which clamps the size, recomputes the handles and
 * sets the component bounds to the selection grown by 2 pixels per side. Because of this, paint
 * and hit-testing work in local coordinates. A press records the handle under the mouse and a copy
 * of the selection, and each drag rebuilds the rectangle from that copy plus the mouse delta in
 * screen coordinates.
 */
package com.ibm.mm.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.MouseInputListener;

/**
 * A panel that draws resize handles.  A user drags the drag handles to resize the 
 * component.
 */
final class PResizeHandles extends JComponent
{
	/**
	 * Handles are 5x5 pixels; paint derives the 3x3 white fill from these sizes minus 2.
	 */
	private static final int HANDLE_WIDTH = 5;
	private static final int HANDLE_HEIGHT = 5;
	/**
	 * Pixels moved or resized per keystroke in registerKeystrokes.
	 */
	private static final int DISTANCE = 5;	// for keystrokes

	// width and height of rect is always >= 1
	Rectangle selectedRect;
	/**
	 * Handle rectangles are in this component's own coordinates and are updated in place by
	 * calculateHandleRects. MouseInputHandler compares against them by identity, so they must stay
	 * the same objects.
	 */
	Rectangle upperLeftHandle = new Rectangle();
	Rectangle upperMiddleHandle = new Rectangle();
	Rectangle upperRightHandle = new Rectangle();
	Rectangle middleRightHandle = new Rectangle();
	Rectangle lowerRightHandle = new Rectangle();
	Rectangle lowerMiddleHandle = new Rectangle();
	Rectangle lowerLeftHandle = new Rectangle();
	Rectangle middleLeftHandle = new Rectangle();

	/**
	 * Null means no menu. Press, release and Shift+F10 each check for null before showing it.
	 */
	JPopupMenu popupMenu = null;

	/**
	 * Set when a press opens the menu. The next release that is not a popup trigger clears it
	 * instead of applying a drag, so the click that opened the menu does not move the selection.
	 */
	private boolean popupMenuVisible;

	public PResizeHandles(int x, int y, int width, int height)
	{
		// Not opaque, so the content under the selection shows through everywhere except the
		// outline and handles.
		setOpaque(false);
		// This also sets the bounds, so the component is placed before the listeners are attached.
		setSelectedRect(new Rectangle(x, y, width, height));
		
		MouseInputHandler mouseHandler = new MouseInputHandler();
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
		registerKeystrokes();
	}
	
	public Rectangle getSelectedRect()
	{
		// Returns a copy, so callers cannot change the selection without going through
		// setSelectedRect.
		return (Rectangle) selectedRect.clone();
	}
	
	public void setSelectedRect(Rectangle rect)
	{
		// Cloned so later changes to the caller's rectangle do not move the selection.
		selectedRect = (Rectangle) rect.clone();
		// A width or height below 1 becomes 1. For example, dragging the right edge past the left
		// edge leaves a 1-pixel-wide selection at the same x.
		selectedRect.setSize(Math.max(selectedRect.width, 1), Math.max(selectedRect.height, 1));
		
		Rectangle newBounds = (Rectangle) selectedRect.clone();
		// For example, a 100x50 selection at (10,10) gives bounds (8,8,104,54), which leaves room
		// for handles to straddle the outline.
		newBounds.grow(2, 2);
		calculateHandleRects(newBounds);

		setBounds(newBounds);
		repaint();
	}

	public void setPopupMenu(JPopupMenu popupMenu)
	{
		this.popupMenu = popupMenu;
	}
	
	/**
	 * Make sure our focus is granted on mouse clicks etc.
	 */
	@Override
	public boolean isFocusTraversable()
	{
		return true;
	}

	@Override
	public void paint(Graphics graphics)
	{
		// Relies on Swing passing a Graphics2D.
		Graphics2D g = (Graphics2D) graphics;
		Color oldColor = g.getColor();
		Stroke oldStroke = g.getStroke();

		// draw dashed line
		g.setColor(Color.black);
		// A 1-pixel line drawn 4 pixels on, 4 pixels off.
		g.setStroke(
			new BasicStroke(
				1,
				BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_ROUND,
				1,
				new float[] { 4, 4 },
				0));
		// XOR against white keeps the dashes visible over both light and dark content.
		g.setXORMode(Color.white);
		// The offset of 2 matches grow(2, 2) in setSelectedRect, so the outline lies on the
		// selection. drawRect covers width+1 pixels, hence the -1.
		g.drawRect(2, 2, selectedRect.width - 1, selectedRect.height - 1);
		// Back to normal mode so the handles draw as solid black and white.
		g.setPaintMode();

		// draw handles
		g.setStroke(new BasicStroke());
		g.setColor(Color.black);
		g.draw(upperLeftHandle);
		g.draw(upperMiddleHandle);
		g.draw(upperRightHandle);
		g.draw(middleRightHandle);
		g.draw(lowerRightHandle);
		g.draw(lowerMiddleHandle);
		g.draw(lowerLeftHandle);
		g.draw(middleLeftHandle);
		// The white fill is inset by 1 pixel on each side inside the black handle border.
		g.setColor(Color.white);
		int fillWidth = HANDLE_WIDTH - 2;
		int fillHeight = HANDLE_HEIGHT - 2;
		g.fillRect(upperLeftHandle.x + 1, upperLeftHandle.y + 1, fillWidth, fillHeight);
		g.fillRect(upperMiddleHandle.x + 1, upperMiddleHandle.y + 1, fillWidth, fillHeight);
		g.fillRect(upperRightHandle.x + 1, upperRightHandle.y + 1, fillWidth, fillHeight);
		g.fillRect(middleRightHandle.x + 1, middleRightHandle.y + 1, fillWidth, fillHeight);
		g.fillRect(lowerRightHandle.x + 1, lowerRightHandle.y + 1, fillWidth, fillHeight);
		g.fillRect(lowerMiddleHandle.x + 1, lowerLeftHandle.y + 1, fillWidth, fillHeight);
		g.fillRect(lowerLeftHandle.x + 1, lowerLeftHandle.y + 1, fillWidth, fillHeight);
		g.fillRect(middleLeftHandle.x + 1, middleLeftHandle.y + 1, fillWidth, fillHeight);

		// Restores the stroke and colour so later painting with this Graphics is unaffected.
		g.setStroke(oldStroke);
		g.setColor(oldColor);
	}

	/**
	 * Only the width and height of the grown bounds are used. With width 104 and height 54, the
	 * midpoints are 50 and 25, and the right and bottom handles start at 98 and 48.
	 */
	private void calculateHandleRects(Rectangle bounds)
	{
		int width = bounds.width;
		int height = bounds.height;
		int xmidpoint = width / 2 - HANDLE_WIDTH / 2;
		int ymidpoint = height / 2 - HANDLE_HEIGHT / 2;
		
		upperLeftHandle.setBounds(0, 0, HANDLE_WIDTH, HANDLE_HEIGHT);
		upperMiddleHandle.setBounds(xmidpoint, 0, HANDLE_WIDTH, HANDLE_HEIGHT);
		upperRightHandle.setBounds(width - HANDLE_WIDTH - 1, 0, HANDLE_WIDTH, HANDLE_HEIGHT);
		middleRightHandle.setBounds(width - HANDLE_WIDTH - 1, ymidpoint, HANDLE_WIDTH, HANDLE_HEIGHT);
		lowerRightHandle.setBounds(
			width - HANDLE_WIDTH - 1,
			height - HANDLE_HEIGHT - 1,
			HANDLE_WIDTH,
			HANDLE_HEIGHT);
		lowerMiddleHandle.setBounds(xmidpoint, height - HANDLE_HEIGHT - 1, HANDLE_WIDTH, HANDLE_HEIGHT);
		lowerLeftHandle.setBounds(0, height - HANDLE_HEIGHT - 1, HANDLE_WIDTH, HANDLE_HEIGHT);
		middleLeftHandle.setBounds(0, ymidpoint, HANDLE_WIDTH, HANDLE_HEIGHT);
	}

	/**
	 * Corners are tested before edges, so a corner wins where handles overlap on a small
	 * selection. This order matches mousePressed, so the cursor shown agrees with what a drag will
	 * do.
	 */
	private void displayAppropriateCursor(Point p)
	{
		if (lowerRightHandle.contains(p))
		{
			setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
		}
		else if (upperRightHandle.contains(p))
		{
			setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
		}
		else if (lowerLeftHandle.contains(p))
		{
			setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
		}
		else if (upperLeftHandle.contains(p))
		{
			setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
		}
		else if (middleRightHandle.contains(p))
		{
			setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
		}
		else if (lowerMiddleHandle.contains(p))
		{
			setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
		}
		else if (upperMiddleHandle.contains(p))
		{
			setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
		}
		else if (middleLeftHandle.contains(p))
		{
			setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
		}
		else
		{
			setCursor(new Cursor(Cursor.MOVE_CURSOR));
		}
	}

	private class MouseInputHandler implements MouseInputListener
	{
		/**
		 * The press point is kept in screen coordinates because the component itself moves while
		 * dragging. Local coordinates would shift under the mouse.
		 */
		private int pressedX;
		private int pressedY;

		/**
		 * One of the eight handle objects, or null to move the whole rectangle.
		 */
		Rectangle pressedHandle;
		/**
		 * The selection as it was at press time. Every drag starts from it, so deltas do not
		 * accumulate across drag events.
		 */
		Rectangle originalSelectedRect;

		public void mouseClicked(MouseEvent e)
		{
			// Focus is needed for the WHEN_FOCUSED keystrokes to fire.
			requestFocus();
		}
		public void mouseEntered(MouseEvent e)
		{
			displayAppropriateCursor(e.getPoint());
		}

		public void mouseExited(MouseEvent e)
		{
		}

		public void mousePressed(MouseEvent e)
		{
			// The popup trigger is checked both here and on release because platforms differ on
			// which event carries it. The press still records a handle below.
			if(e.isPopupTrigger() && popupMenu != null)
			{
				popupMenu.show(PResizeHandles.this, e.getX(), e.getY());
				popupMenuVisible = true;
			}

			Point locationOnScreen = getLocationOnScreen();
			Point p = e.getPoint();
			pressedX = locationOnScreen.x + p.x;
			pressedY = locationOnScreen.y + p.y;

			if (lowerRightHandle.contains(p))
			{
				pressedHandle = lowerRightHandle;
			}
			else if (upperRightHandle.contains(p))
			{
				pressedHandle = upperRightHandle;
			}
			else if (lowerLeftHandle.contains(p))
			{
				pressedHandle = lowerLeftHandle;
			}
			else if (upperLeftHandle.contains(p))
			{
				pressedHandle = upperLeftHandle;
			}
			else if (middleRightHandle.contains(p))
			{
				pressedHandle = middleRightHandle;
			}
			else if (lowerMiddleHandle.contains(p))
			{
				pressedHandle = lowerMiddleHandle;
			}
			else if (upperMiddleHandle.contains(p))
			{
				pressedHandle = upperMiddleHandle;
			}
			else if (middleLeftHandle.contains(p))
			{
				pressedHandle = middleLeftHandle;
			}
			else
			{
				pressedHandle = null;
			}

			// Taken after the handle is chosen, as the base for every drag until the next press.
			originalSelectedRect = getSelectedRect();
		}

		public void mouseReleased(MouseEvent e)
		{
			if(e.isPopupTrigger())
			{
				if(popupMenu != null)
				{
					popupMenu.show(PResizeHandles.this, e.getX(), e.getY());
				}
			}
			else if(! popupMenuVisible)
			{
				// Applies the release position, so the final mouse location counts even without a
				// preceding drag event.
				drag(e);
			}
			else
			{
				popupMenuVisible = false;
			}
		}

		public void mouseDragged(MouseEvent e)
		{
			drag(e);
		}

		public void mouseMoved(MouseEvent e)
		{
			displayAppropriateCursor(e.getPoint());
		}

		/**
		 * Each handle moves only its own edges and keeps the opposite ones fixed. For example,
		 * upper-left on (10,10,100,50) with a delta of (+5,+3) gives (15,13,95,47).
		 */
		private void drag(MouseEvent e)
		{
			Point locationOnScreen = getLocationOnScreen();
			Point p = e.getPoint();
			int currentX = locationOnScreen.x + p.x;
			int currentY = locationOnScreen.y + p.y;

			int deltaX = currentX - pressedX;
			int deltaY = currentY - pressedY;

			Rectangle newRect;
			if (pressedHandle == upperLeftHandle)
			{
				// The left and top edges follow the mouse, and the width and height shrink by the
				// same delta.
				newRect =
					new Rectangle(
						originalSelectedRect.x + deltaX,
						originalSelectedRect.y + deltaY,
						originalSelectedRect.width - deltaX,
						originalSelectedRect.height - deltaY);
			}
			else if (pressedHandle == upperMiddleHandle)
			{
				newRect =
					new Rectangle(
						originalSelectedRect.x,
						originalSelectedRect.y + deltaY,
						originalSelectedRect.width,
						originalSelectedRect.height - deltaY);
			}
			else if (pressedHandle == upperRightHandle)
			{
				newRect =
					new Rectangle(
						originalSelectedRect.x,
						originalSelectedRect.y + deltaY,
						originalSelectedRect.width + deltaX,
						originalSelectedRect.height - deltaY);
			}
			else if (pressedHandle == middleRightHandle)
			{
				newRect =
					new Rectangle(
						originalSelectedRect.x,
						originalSelectedRect.y,
						originalSelectedRect.width + deltaX,
						originalSelectedRect.height);
			}
			else if (pressedHandle == lowerRightHandle)
			{
				newRect =
					new Rectangle(
						originalSelectedRect.x,
						originalSelectedRect.y,
						originalSelectedRect.width + deltaX,
						originalSelectedRect.height + deltaY);
			}
			else if (pressedHandle == lowerMiddleHandle)
			{
				newRect =
					new Rectangle(
						originalSelectedRect.x,
						originalSelectedRect.y,
						originalSelectedRect.width,
						originalSelectedRect.height + deltaY);
			}
			else if (pressedHandle == lowerLeftHandle)
			{
				newRect =
					new Rectangle(
						originalSelectedRect.x + deltaX,
						originalSelectedRect.y,
						originalSelectedRect.width - deltaX,
						originalSelectedRect.height + deltaY);
			}
			else if (pressedHandle == middleLeftHandle)
			{
				newRect =
					new Rectangle(
						originalSelectedRect.x + deltaX,
						originalSelectedRect.y,
						originalSelectedRect.width - deltaX,
						originalSelectedRect.height);
			}
			else // drag the whole rectangle
			{
				// When no handle was pressed, the rectangle is translated and its size is
				// unchanged.
				newRect =
					new Rectangle(
						originalSelectedRect.x + deltaX,
						originalSelectedRect.y + deltaY,
						originalSelectedRect.width,
						originalSelectedRect.height);
			}

			// Routed through setSelectedRect so the clamping, handles, bounds and repaint all
			// follow.
			setSelectedRect(newRect);
		}
	}

	/**
	 * Provide keystroke support in case a keyboard user cannot use the mouse 
	 * (or does not want to).
	 */
	private void registerKeystrokes()
	{
		// Alt+arrow moves the selection by DISTANCE and keeps its size.
		registerKeyboardAction(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Rectangle rect = getSelectedRect();
					rect.translate(0, -DISTANCE);
					setSelectedRect(rect);
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK, false),
			JComponent.WHEN_FOCUSED);

		registerKeyboardAction(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Rectangle rect = getSelectedRect();
					rect.translate(0, DISTANCE);
					setSelectedRect(rect);
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK, false),
			JComponent.WHEN_FOCUSED);

		registerKeyboardAction(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Rectangle rect = getSelectedRect();
					rect.translate(-DISTANCE, 0);
					setSelectedRect(rect);
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK, false),
			JComponent.WHEN_FOCUSED);

		registerKeyboardAction(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Rectangle rect = getSelectedRect();
					rect.translate(DISTANCE, 0);
					setSelectedRect(rect);
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK, false),
			JComponent.WHEN_FOCUSED);

		// Shift+arrow resizes from the bottom-right while the top-left stays put. Shrinking below
		// 1 is clamped to 1 by setSelectedRect.
		registerKeyboardAction(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Rectangle rect = getSelectedRect();
					rect.setSize(rect.width, rect.height - DISTANCE);
					setSelectedRect(rect);
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK, false),
			JComponent.WHEN_FOCUSED);

		registerKeyboardAction(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Rectangle rect = getSelectedRect();
					rect.setSize(rect.width, rect.height + DISTANCE);
					setSelectedRect(rect);
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK, false),
			JComponent.WHEN_FOCUSED);

		registerKeyboardAction(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Rectangle rect = getSelectedRect();
					rect.setSize(rect.width - DISTANCE, rect.height);
					setSelectedRect(rect);
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK, false),
			JComponent.WHEN_FOCUSED);

		registerKeyboardAction(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Rectangle rect = getSelectedRect();
					rect.setSize(rect.width + DISTANCE, rect.height);
					setSelectedRect(rect);
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK, false),
			JComponent.WHEN_FOCUSED);

		// Shift+F10 is the keyboard way to open the menu, shown at the component's centre.
		registerKeyboardAction(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(popupMenu != null)
					{
						Dimension size = getSize();
						popupMenu.show(
							PResizeHandles.this,
							size.width / 2,
							size.height / 2);
					}
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_DOWN_MASK, false),
			JComponent.WHEN_FOCUSED);
	}
}
