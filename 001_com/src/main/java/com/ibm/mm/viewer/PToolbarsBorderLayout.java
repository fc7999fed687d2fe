/*
 * Lays out a container like BorderLayout but lets several components share one edge, placing them
 * in rows or columns that wrap when space runs out. Each added component is kept with its
 * constraint in an ordered list, with toolbars sorted by their order value. layoutContainer walks
 * that list once per side, in the order North, South, West, East, and shrinks the free rectangle
 * after each side. Center gets what is left, and getPosition reads a constraint back from the same
 * list.
 */
package com.ibm.mm.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;

class PToolbarsBorderLayout extends BorderLayout {

	/**
	 * Each entry is Object[]{constraint, component}, and list order is placement order within a
	 * side. BorderLayout itself keeps one component per region, so this list is what lets several
	 * components share a side.
	 */
	ArrayList components = new ArrayList();

	/**
	 * A toolbar is inserted before the first listed toolbar with a strictly larger order, so equal
	 * orders keep insertion order. Other components are appended. Constraints are later cast to
	 * String and matched against the position names.
	 */
	public void addLayoutComponent(Component comp, Object constraints) {
		super.addLayoutComponent(comp, constraints);
		
		if (comp instanceof CMBViewerToolbar) {
			int order = ((CMBViewerToolbar)comp).getOrder();
			for(int i = 0;i < components.size();i++) {
				Component c = (Component)((Object[])components.get(i))[1];
				if (c instanceof CMBViewerToolbar) {
					if (order < ((CMBViewerToolbar)c).getOrder()) {
						components.add(i, new Object[] {constraints, comp});
						return;
					}
				}
			}	
		}
		components.add(new Object[] {constraints, comp});
	}

	public void removeLayoutComponent(Component comp) {
		super.removeLayoutComponent(comp);
		
		for(int i = 0;i < components.size();i++) {
			Component c = (Component)((Object[])components.get(i))[1];
			if (c == comp) {
				components.remove(i);
				// Steps back so the entry shifted into slot i is also checked, which removes every
				// entry for comp.
				i--;
			}
		}
	}

	public void layoutContainer(Container target) {
		Insets insets = target.getInsets();
		
		int top = insets.top;
		int bottom = target.getHeight() - insets.bottom;
		int left = insets.left;
		int right = target.getWidth() - insets.right;

		int currentTop, currentLeft;

		target.getComponentOrientation().isLeftToRight();

		currentLeft = left;
		int nextTop = top;
		for(int i = 0;i < components.size();i++) {
			String position = (String)((Object[])components.get(i))[0];
			Component c = (Component)((Object[])components.get(i))[1];
			if (position.equals("North")) {
				c.setSize(right - left, c.getHeight());
				Dimension d = c.getPreferredSize();
				// Wrap example: with right 500, a 300-wide bar at 0 leaves currentLeft at 300. The
				// next 300-wide bar does not fit in the remaining 200, so the row restarts at
				// left, top moves to nextTop, and i-- retries the same bar. A bar at row start
				// never wraps, so the retry cannot loop.
				if (currentLeft != left && d.width > (right - currentLeft)) {
					currentLeft = left;
					top = nextTop;
					i--;
				} else {
					// A bar wider than the space left at row start is clipped to the remaining
					// width.
					if (d.width > (right - currentLeft)) {
						c.setBounds(currentLeft, top, (right - currentLeft), d.height);
						currentLeft += (right - currentLeft);
					} else {
						c.setBounds(currentLeft, top, d.width, d.height);
						currentLeft += d.width;
					}
					// nextTop tracks the lowest edge in the current row, so a row is as tall as
					// its tallest bar.
					nextTop = Math.max(nextTop, top + d.height);
				}
			}
		}
		// Everything below the North rows is free. South then stacks its rows upward from the
		// bottom inset.
		top = nextTop;

		currentLeft = left;
		int nextBottom = bottom;
		for(int i =0;i < components.size();i++) {
			String position = (String)((Object[])components.get(i))[0];
			Component c = (Component)((Object[])components.get(i))[1];
			if (position.equals("South")) {
				c.setSize(right - left, c.getHeight());
				Dimension d = c.getPreferredSize();
				if (currentLeft != left && d.width > (right - currentLeft)) {
					currentLeft = left;
					bottom = nextBottom;
					i--;
				} else {
					if (d.width > (right - currentLeft)) {
						c.setBounds(currentLeft, bottom - d.height, (right - currentLeft), d.height);
						currentLeft += (right - currentLeft);
					} else {
						c.setBounds(currentLeft, bottom - d.height, d.width, d.height);
						currentLeft += d.width;
					}
					nextBottom = Math.min(nextBottom, bottom - d.height);
				}
			}
		}
		bottom = nextBottom;
		
		currentTop = top;
		int nextLeft = left;
		// West columns run down between the North and South bands and wrap rightward. East mirrors
		// this from the right edge.
		for(int i =0;i < components.size();i++) {
			String position = (String)((Object[])components.get(i))[0];
			Component c = (Component)((Object[])components.get(i))[1];
			if (position.equals("West")) {
				c.setSize(right - left, c.getHeight());
				Dimension d = c.getPreferredSize();
				if (currentTop != top && d.height > (bottom - currentTop)) {
					currentTop = top;
					left = nextLeft;
					i--;
				} else {
					if (d.height > (bottom - currentTop)) {
						c.setBounds(left, currentTop, d.width, (bottom - currentTop));
						currentTop += (bottom - currentTop);
					} else {
						c.setBounds(left, currentTop, d.width, d.height);
						currentTop += d.height;
					}
					nextLeft = Math.max(nextLeft, left + d.width);
				}
			}
		}
		left = nextLeft;
		
		currentTop = top;
		int nextRight = right;
		for(int i =0;i < components.size();i++) {
			String position = (String)((Object[])components.get(i))[0];
			Component c = (Component)((Object[])components.get(i))[1];
			if (position.equals("East")) {
				c.setSize(right - left, c.getHeight());
				Dimension d = c.getPreferredSize();
				if (currentTop != top && d.height > (bottom - currentTop)) {
					currentTop = top;
					right = nextRight;
					i--;
				} else {
					if (d.height > (bottom - currentTop)) {
						c.setBounds(right - d.width, currentTop, d.width, (bottom - currentTop));
						currentTop += (bottom - currentTop);
					} else {
						c.setBounds(right - d.width, currentTop, d.width, d.height);
						currentTop += d.height;
					}
					nextRight = Math.min(nextRight, right - d.width);
				}
			}
		}
		right = nextRight;

		for(int i =0;i < components.size();i++) {
			String position = (String)((Object[])components.get(i))[0];
			Component c = (Component)((Object[])components.get(i))[1];
			if (position.equals("Center")) {
				// Center fills whatever rectangle the four sides left over.
				c.setBounds(left, top, (right - left), (bottom - top));
			}
		}
	}
	
	/**
	 * Returns the first constraint recorded for comp, or null if it was never added.
	 */
	public String getPosition(Component comp) {
		for(int i = 0;i < components.size();i++) {
			String position = (String)((Object[])components.get(i))[0];
			Component c = (Component)((Object[])components.get(i))[1];
			if (c == comp) return position;
		}
		return null;
	}
	
}
