package com.ibm.mm.viewer;

import java.util.EventObject;

/** 
 * This class provides the event object that is broadcast by the 
 * CMBGenericDocOpenedListener when a document is opened. The opened document 
 * can be obtained from the event object and used in the event listener.
 * 
 */
public class CMBGenericDocOpenedEvent extends EventObject
{
   private static final String copyright =
      "Licensed Materials - Property of Example Corp\n\ufffd Copyright Example Corp.  1998, 2006."
         + "  All Rights Reserved.\nUS Government Users Restricted Rights -"
         + "\nUse, duplication or disclosure restricted by GSA ADP Schedule"
         + "\nContract with Example Corporation\n";

   /**
    * The constructor stores whatever it receives, null included, so getDocument can return null.
    */
   private CMBDocument document = null;

   /**
    * Constructor.
    *
    * @param source The source of the event.
    * @param document The document for this event.
    */
   public CMBGenericDocOpenedEvent(Object source, CMBDocument document)
   {
      // EventObject throws IllegalArgumentException for a null source, so an opened event cannot
      // be built without a source.
      super(source);
      this.document = document;
   }

   /**
    * Returns the document that was opened.
    * 
    * @return The opened document.
    */
   public CMBDocument getDocument()
   {
      return document;
   }
}
