/*
 * Provides a viewer action that asks the applet to edit the selected document. It listens for
 * documents being opened, closed and selected, and after each of these events it works out again
 * whether the action is enabled, based on the current selection. Running the action shows a wait
 * cursor and checks once more that the document is not already editable. It then calls the
 * applet's editDocument.
 */
package com.ibm.ecm.applets.viewer;

import com.ibm.ecm.applets.AppletLogger;
import com.ibm.mm.viewer.CMBDocument;
import com.ibm.mm.viewer.CMBGenericDocClosedEvent;
import com.ibm.mm.viewer.CMBGenericDocClosedListener;
import com.ibm.mm.viewer.CMBGenericDocOpenedEvent;
import com.ibm.mm.viewer.CMBGenericDocOpenedListener;
import com.ibm.mm.viewer.CMBGenericDocSelectedEvent;
import com.ibm.mm.viewer.CMBGenericDocSelectedListener;
import com.ibm.mm.viewer.CMBGenericDocViewer;
import com.ibm.mm.viewer.CMBViewerAction;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

/**
 * This class defines the Edit action for the document viewer. It asks the
 * viewer applet to edit the selected document.
 */
public class EditAction extends CMBViewerAction implements
   CMBGenericDocClosedListener, CMBGenericDocOpenedListener,
   CMBGenericDocSelectedListener
{
   CMBGenericDocViewer gdv;

   /**
    * Construct a new edit action for use with the document viewer.
    */
   public EditAction(CMBGenericDocViewer gdv, String name)
   {
      super(gdv, name);
      this.gdv = gdv;
      // Registering for all three events keeps the enabled state in step with the viewer; the
      // initial updateToolState covers a document that is already selected when the action is
      // created.
      gdv.addDocSelectedListener(this);
      gdv.addDocClosedListener(this);
      gdv.addDocOpenedListener(this);
      updateToolState();
   }

   /**
    * Performs the edit action through the viewer applet.
    * 
    * @param event
    *           the triggering action event
    */
   @Override
   public void actionPerformed(ActionEvent event)
   {
     String method = "actionPerformed";
     AppletLogger.logEntry(this, method);
     
     // The finally block restores the default cursor even when the applet call throws.
     gdv.setCursor(new Cursor(Cursor.WAIT_CURSOR));
     try
     {

      CMBDocument doc = gdv.getSelectedDocument();
      gdv.getSelectedAnnotationSet();
      if (!ViewerApplet.isDocumentEditable(doc))
      {
         // Assumes the viewer sits exactly four containers below the ViewerApplet; with any other
         // nesting this cast fails with a ClassCastException.
         ViewerApplet applet = (((ViewerApplet)gdv.getParent().getParent().getParent().getParent()));
         applet.editDocument();
      }
     }
     finally
     {
        gdv.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
     }
      AppletLogger.logExit(this, method);
   }

   public void genericDocClosed(CMBGenericDocClosedEvent evt)
   {
     AppletLogger.logEntry(this, "genericDocClosed");
     updateToolState();
     AppletLogger.logExit(this, "genericDocClosed");
   }

   public void genericDocOpened(CMBGenericDocOpenedEvent evt)
   {
     AppletLogger.logEntry(this, "genericDocOpened");
     updateToolState();
     AppletLogger.logExit(this, "genericDocOpened");
   }

   public void genericDocSelected(CMBGenericDocSelectedEvent evt)
   {
     AppletLogger.logEntry(this, "genericDocSelected");
     updateToolState();
     AppletLogger.logExit(this, "genericDocSelected");
   }

   /**
    * Enables the action only when a document is selected, the document is not yet editable, its
    * selected annotation set is not editable, and the edit-annotations privilege is granted; the
    * first check that fails disables the action and returns.
    */
   private void updateToolState()
   {

      if (gdv.getSelectedDocument() == null)
      {
         this.setEnabled(false);
         return;
      }
      if (ViewerApplet.isDocumentEditable(gdv.getSelectedDocument()))
      {
         this.setEnabled(false);
         return;
      }
      if (ViewerApplet.areAnnotationsEditable(gdv.getSelectedAnnotationSet()))
      {
         this.setEnabled(false);
         return;
      }
      
      if (ViewerApplet.getEditAnnotationsPrivilege(gdv.getSelectedDocument()))
      {
        this.setEnabled(true);
      }
      else
      {
        this.setEnabled(false);
      }
   }
}
