package com.ibm.mm.viewer;

import java.util.EventListener;

/** 
 * This listener can be registered with a CMBGenericDoc object. It is provided 
 * so that actions can be taken when a document is saved.
 * 
 */
public interface CMBGenericDocSaveListener extends EventListener
{
   /**
    * This method is called when a document is saved.
    * 
    * @param e The CMBGenericDocSaveEvent.
    */
   public void genericDocSave(CMBGenericDocSaveEvent e);
}
