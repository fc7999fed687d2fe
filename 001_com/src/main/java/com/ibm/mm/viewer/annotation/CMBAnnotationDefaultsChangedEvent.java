/*
 * Event carrying a source and a Class object, the latter returned unchanged by
 * getAnnotationClassName.
 */
package com.ibm.mm.viewer.annotation;

import java.util.EventObject;

public class CMBAnnotationDefaultsChangedEvent extends EventObject {
   
   private Class annotationClassName;

   public CMBAnnotationDefaultsChangedEvent(Object source,
                                            Class annotationClassName) {	
	   
       // A null source throws IllegalArgumentException.
       super(source);
	   this.annotationClassName = annotationClassName;
   }
   
   public Class getAnnotationClassName() {
       
	   return  this.annotationClassName;
   }
}
