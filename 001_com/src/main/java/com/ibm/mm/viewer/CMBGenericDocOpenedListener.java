package com.ibm.mm.viewer;

import java.util.EventListener;

/** 
 * This listener can be registered with a CMBGenericDoc object. It is provided 
 * so that actions can be taken when a document is opened in the viewer.
 *
 */
public interface CMBGenericDocOpenedListener extends EventListener
{
   /**
    *  This method is called when a document is opened.
    * 
    * @param e The CMBGenericDocOpenedEvent.
    */
   public void genericDocOpened(CMBGenericDocOpenedEvent e);
}
