package com.ibm.mm.viewer;

import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

import java.util.EventObject;

/** 
 * This class provides the event object that is broadcast by the 
 * CMBGenericDocSaveListener when a document is saved. The saved document 
 * can be obtained from the event object and used in the event listener.
 *  
 * 
 */
public class CMBGenericDocSaveEvent extends EventObject
{

   private static final String copyright =
      "Licensed Materials - Property of Example Corp\n\ufffd Copyright Example Corp.  1998, 2006."
         + "  All Rights Reserved.\nUS Government Users Restricted Rights -"
         + "\nUse, duplication or disclosure restricted by GSA ADP Schedule"
         + "\nContract with Example Corporation\n";

   private CMBDocument document = null;
   private CMBAnnotationSet annoSet = null;
   /**
    * saveAsNew and actionName have package access, so classes in this package can change them
    * after construction, and the getters return the changed values.
    */
   boolean saveAsNew = false;
   /**
    * The four-argument constructor writes this same default, so an event built without an action
    * name always reports "ActionUnknown".
    */
   String actionName = "ActionUnknown";

   /**
    * @param source The source of the event.
    * @param document The generic document for this event.
    * @param annoSet The annotation set for this event
    * @param saveAsNew True if the Save was from the SaveAs menu item.
    * 
    * Constructor.
    */
   public CMBGenericDocSaveEvent(
      Object source,
      CMBDocument document,
      CMBAnnotationSet annoSet,
      boolean saveAsNew)
   {
      // EventObject rejects a null source with IllegalArgumentException.
      super(source);
      this.document = document;
      this.annoSet = annoSet;
      this.saveAsNew = saveAsNew;
      this.actionName = "ActionUnknown";
   }

   /**
    * @param source The source of the event.
    * @param document The generic document for this event.
    * @param annoSet The annotation set for this event
    * @param saveAsNew True if the Save was from the SaveAs menu item.
    * @param actionName Name of the action that caused the save.
    *
    * Constructor.
    */
   public CMBGenericDocSaveEvent(
      Object source,
      CMBDocument document,
      CMBAnnotationSet annoSet,
      boolean saveAsNew,
      String actionName)
   {
      super(source);
      this.document = document;
      this.annoSet = annoSet;
      this.saveAsNew = saveAsNew;
      // Stored as given, so passing null here makes getActionName return null rather than
      // "ActionUnknown".
      this.actionName = actionName;
   }

   /**
    * @return The saved document.
    * 
    * Returns the document that was saved.
    */
   public CMBDocument getDocument()
   {
      return document;
   }

   /**
    * @return The current annotation set.
    * 
    * Returns the current annotation set.
    */
   public CMBAnnotationSet getAnnotationSet()
   {
      return annoSet;
   }
   
   /**
    * @return True if the Save was from the SaveAs menu item.
    * 
    * Returns true if the Save was from the SaveAs menu item.
    */
   public boolean getSaveAsNew()
   {
      return saveAsNew;
   }

   /**
    * Returns the name of the action that caused the save.
    * 
    * @return the name of the action that caused the save.
    */
   public String getActionName()
   {
      return actionName;
   }
}
