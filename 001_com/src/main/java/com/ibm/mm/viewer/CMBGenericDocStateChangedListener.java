package com.ibm.mm.viewer;

import java.util.EventListener;

/** 
 * This listener can be registered with a CMBGenericDoc object. It is provided 
 * so that actions can be taken when a document changes in some way, such as 
 * when the current page is changed.
 *
 */
public interface CMBGenericDocStateChangedListener extends EventListener
{
   /**
    * This method is broadcast when a viewer performs an operation that causes a
    * document to change.
    * 
    * @param e CMBGenericDocStateChangedEvent.
    */
   public void genericDocStateChanged(CMBGenericDocStateChangedEvent e);
}
