package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationPropertiesListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBAnnotationView;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

/**
 * A change annotation properties task.
 *
 * @see     CMBPageAnnotation
 */
class PChangeAnnotationPropertiesTask extends PAbstractTask implements CMBAnnotationPropertiesListener
{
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
    * The annotation set model.
    */
   private CMBAnnotationSet annoModel = null;

   /**
    * The annotation view.
    */
   private CMBAnnotationView annView = null;

   /**
    * The annotation or its children.
    */
   private CMBPageAnnotation annotation = null;

   /**
    * The old or the unchanged properties of a page annotation.
    */
   private CMBPageAnnotation oldProps = null;

   /**
    * The new or the changed properties of a page annotation.
    */
   private CMBPageAnnotation newProps = null;

   /**
    * The index for the unselected annotation.
    */
   private int index;

   /**
    * Constructor for a change a page annotation properties task.
    *
    * @param taskManager The task manager.
    * @param viewer The part viewer.
    * @param annoModel The annotation set model.
    * @param annView The annotation view.
    * @param annotation The annotation or its children.
    * @param oldProps The old or the unchanged properties of a page annotation.
    * @param newProps The new or the changed properties of a page annotation.
    * @param doItNow The switch to change the properties now or not.
    */
   PChangeAnnotationPropertiesTask(
      PTaskManager         taskManager,
      CMBGenericDocViewer  viewer,
      CMBAnnotationSet     annoModel,
      CMBAnnotationView    annView,
      CMBPageAnnotation    annotation,
      CMBPageAnnotation    oldProps,
      CMBPageAnnotation    newProps,
      boolean              doItNow)
   {
      super(taskManager);

      this.viewer     = viewer;
      this.annoModel  = annoModel;
      this.annView    = annView;
      this.annotation = annotation;
      this.oldProps   = oldProps;
      this.newProps   = newProps;
      // The index is read once, when the task is built, before doIt or undoIt changes anything.
      this.index      = annotation.getCurrentIndex();

      // The task is handed to the manager only after every field is set, because the manager may
      // call doIt from this call.
      getManager().invokeTask(this, doItNow);
   }

   /**
    * The main part of the change annotation properties task.
    *
    * @return The switch that shows the undo capability.
    */
   public boolean doIt()
   {
      final String methodName = "doIt";

      try
      {
         // Each call swaps the two property sets and then applies the one now in newProps. doIt
         // applies the constructor's oldProps and undoIt the constructor's newProps, so the two
         // calls must alternate.
         CMBPageAnnotation props = newProps;

         newProps = oldProps;
         oldProps = props;
         annotation.updatePropertiesFrom(newProps);
         // If the bounds changed, the area the annotation left is repainted as well. Otherwise the
         // single refresh below covers both states.
         if (!oldProps.getRefreshRect().equals(
            annotation.getRefreshRect()))
            {
               annView.refreshSlightlyBiggerRect(oldProps.getRefreshRect());
            }
         annView.refreshSlightlyBiggerRect(annotation.getRefreshRect());

         // The thumbnail also shows annotations, so it is repainted after the change.
         viewer.getSelectedThumbnailView().repaint();
      }
      catch (Exception e)
      {
         // Errors are logged and not rethrown, so the manager always gets the normal return value.
         ViewerLogger.logError(this, methodName, e);
      }

      return true;
   }

   /**
    * The main part of the undo change annotation properties task.
    *
    * @return The switch that shows undo capability.
    */
   public boolean undoIt()
   {
      final String methodName = "undoIt";

      try
      {
         CMBPageAnnotation props = oldProps;

         oldProps = newProps;
         newProps = props;
         annotation.updatePropertiesFrom(newProps);
         if (!oldProps.getRefreshRect().equals(
            annotation.getRefreshRect()))
            {
               annView.refreshSlightlyBiggerRect(oldProps.getRefreshRect());
            }
         annView.refreshSlightlyBiggerRect(annotation.getRefreshRect());

         viewer.getSelectedThumbnailView().repaint();
      }
      catch (Exception e)
      {
         ViewerLogger.logError(this, methodName, e);
      }

      return true;
   }

   /**
    * This event method is invoked before the annotation properties change.
    *
    * @param anno The annotation.
    */
   public void handleAnnPropWillChangeEvent(CMBPageAnnotation anno)
   {
      // Nothing to do.
   }

   /**
    * This event method is invoked after the annotation properties change.
    *
    * @param anno The annotation.
    */
   public void handleAnnPropChangedEvent(CMBPageAnnotation anno)
   {
      // Nothing to do.
   }

   /**
    * Returns a short description of this task.
    *
    * @return The short description of this task.
    */
   public String getDescription()
   {
      return PViewerUtilities.getMessage("changeAnnotationPropertiesTask.description");
   }
}
