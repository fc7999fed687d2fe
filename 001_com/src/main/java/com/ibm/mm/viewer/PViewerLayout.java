/*
 * Abstract contract for a viewer layout. A layout supplies the Swing component that shows
 * documents; it adds, activates, renames, marks and closes document views; and it controls the
 * thumbnails and find panels, tab placement, keyboard actions and cursor.
 */
package com.ibm.mm.viewer;

import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

import java.awt.Cursor;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

abstract class PViewerLayout
{
	public abstract int getViewType();
	
	public abstract JComponent getViewerComponent();
	
	public abstract void dispose();
	
	public abstract void registerKeyboardAction(Action action, KeyStroke key, int condition);
	
	public abstract void activateDocument(CMBDocument document);
	
	public abstract void closeDocument(CMBDocument document, boolean disposeMode);

	public abstract JPanel getThumbnailsPanel();
	
	public abstract void setThumbnailsPosition(String position);
	
	public abstract JPanel getFindPanel();
	
	public abstract void setTabPlacement(int tabPlacement);
	
	public abstract PFullSizeView getSelectedFullSizeView();
	
	/**
	 * The one method with a body returns null, for layouts with no second full-size view, so
	 * callers must check for null.
	 */
	public PFullSizeView getOtherFullSizeView() {
		return null;
	}
	
	public abstract void setDocName(CMBDocument document, String docName);
	
	public abstract void indicateDocument(CMBDocument document, boolean mode);
	
	public abstract void addDocView(CMBDocument document, CMBAnnotationSet annotationSet, String documentDesc, boolean autoindex);
	
	public abstract void showThumbnails(boolean mode);
	
	public abstract void showFindPanel(boolean mode);
	
	public abstract void suspendDocSelectedEvents(boolean mode);
	
	public abstract void setCursor(Cursor cursor);
}
