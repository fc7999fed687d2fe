package com.ibm.mm.viewer;

import java.util.EventObject;

/** 
 * This class provides the event object that is broadcast by the 
 * CMBGenericDocSelectedListener when a document is selected. The selected
 * document can be obtained from the event object and used in the event 
 * listener. 
 * 
 *
 */
public class CMBGenericDocSelectedEvent extends EventObject
{
   private static final String copyright =
      "Licensed Materials - Property of Example Corp\n\ufffd Copyright Example Corp.  1998, 2006."
         + "  All Rights Reserved.\nUS Government Users Restricted Rights -"
         + "\nUse, duplication or disclosure restricted by GSA ADP Schedule"
         + "\nContract with Example Corporation\n";

   private CMBDocument document = null;

   /**
    * Constructor.
    *
    * @param source The source of the event.
    * @param document The document for this event.
    */
   public CMBGenericDocSelectedEvent(Object source, CMBDocument document)
   {
      // EventObject throws IllegalArgumentException for a null source, so a selection event always
      // needs a source.
      super(source);
      // Null is stored as given, so listeners must allow for a null document.
      this.document = document;
   }

   /**
    * Returns the document that was selected.
    * 
    * @return The selected document.
    */
   public CMBDocument getDocument()
   {
      return document;
   }
}
