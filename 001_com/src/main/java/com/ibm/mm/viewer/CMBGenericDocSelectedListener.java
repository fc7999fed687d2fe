package com.ibm.mm.viewer;

import java.util.EventListener;

/** 
 * This listener can be registered with a CMBGenericDoc object. It is provided 
 * so that actions can be taken when a document is selected by
 * a user.
 * 
 *
 */
public interface CMBGenericDocSelectedListener extends EventListener
{
   /**
    * This method is broadcast when a document is selected.
    * 
    * @param e The CMBGenericDocSelectedEvent.
    */
   public void genericDocSelected(CMBGenericDocSelectedEvent e);
}
