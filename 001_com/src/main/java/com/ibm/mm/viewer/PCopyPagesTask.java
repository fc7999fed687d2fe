package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import javax.swing.JOptionPane;

/**
 * A copy pages task.
 */
class PCopyPagesTask extends PAbstractTask {
   private static final String copyright =
      "Licensed Materials - Property of Northwind Ltd.\n" +
      "\ufffd Copyright Northwind Ltd.  1998, 2006.  All Rights Reserved.\n" +
      "US Government Users Restricted Rights -\n" +
      "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
      "Contract with Northwind Ltd.\n";

   /**
    * The part viewer.
    */
   private CMBGenericDocViewer viewer = null;

   /**
    * The pages to copy.
    */
   private int[] pages;

   /**
    * The holder for the copied pages.
    */
   private PClippedPages clippedPages;

   /**
    * Constructor for a copy pages task.
    *
    * @param taskManager The task manager.
    * @param viewer The part viewer.
    * @param pages The pages to copy.
    */
   PCopyPagesTask(
      PTaskManager         taskManager,
      CMBGenericDocViewer  viewer,
      int[]                pages) {
      super(taskManager);

      this.viewer = viewer;
      this.pages = pages;

      // true runs the copy as soon as the task is created.
      getManager().invokeTask(this, true);
   }

   /**
    * The main part of the copy pages task.
    *
    * @return The switch that shows the undo capability.
    */
   public boolean doIt() {
      final String methodName = "doIt";

      try {
         PPageModel model =
            (PPageModel) viewer.getSelectedModel();

         // A new holder is built on every copy, so the clipboard never holds pages from an earlier
         // copy.
         clippedPages = new PClippedPages(viewer.getDocServices(), viewer.getAnnotationServices());

         clippedPages.setThumbnailSize(viewer.getThumbnailsSize());
         model.copyPages(pages, clippedPages);
         // The clipboard is set only after copyPages returns, so a failed copy leaves the previous
         // clipboard contents in place.
         viewer.localClipboard.setContents(clippedPages, null);
      }
      catch (Exception e) {
         // The error is logged and shown to the user but not rethrown, so doIt still returns
         // false.
         ViewerLogger.logError(this, methodName, e);

         JOptionPane.showMessageDialog(
            viewer,
            PViewerUtilities.getMessage(
               "DocumentViewer.pagesNotCopied",
               new String[]
               {
                  e.getMessage()
               }),
            PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"),
            JOptionPane.ERROR_MESSAGE,
            null);
      }

      return false;
   }

   /**
    * The undo copy pages task does nothing.
    *
    * @return The switch that shows undo capability.
    */
   public boolean undoIt() {
      // Undo does nothing, and the copied pages stay on the clipboard.
      return true;
   }

   /**
    * Returns a short description of this task.
    *
    * @return The short description of this task.
    */
   public String getDescription() {
      return PViewerUtilities.getMessage("copyPagesTask.description");
   }
}
