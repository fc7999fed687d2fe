/*
 * Loads the native library cmbafpwbjni and declares native entry points for viewing AFP files
 * through an int handle. initialize must run first, because calling any native method before the
 * library is loaded throws UnsatisfiedLinkError.
 */
package com.ibm.mm.viewer;

import java.awt.Component;

/**
 *  Native methods for viewing AFP files.
 * 
 */
class PAFPWorkbenchJNI
{
   private CMBAFPWorkbenchEngine engine;
   public PAFPWorkbenchJNI(CMBAFPWorkbenchEngine parent)
   {
      engine = parent;
   }

   public void initialize()
   {
      // The name maps to a platform file, such as cmbafpwbjni.dll or libcmbafpwbjni.so.
      System.loadLibrary("cmbafpwbjni");
   }

   /**
    * Returns the int handle that each vs method takes as its first argument; deleteViewServ
    * releases it.
    */
   public native int getViewServ(Component awtComp);
   public native void deleteViewServ(int viewServ);
   public native void vsInit(int viewServ, String str1, String str2);
   public native short vsSetAppScrolling(int viewServ, boolean flag);
   public native int vsDocStart(int viewServ, String str1, String str2, String str3, Component awtComp);
   public native void vsDocEnd(int viewServ, int docID);
   public native void vsSetPageSize(int viewServ, short width, short height);
   public native short vsGetNumPages(int viewServ);
   public native short vsSetCurrentPage(int viewServ, int pageNumber);
   public native void vsSetWindowSize(int viewServ, int width, int height);
   public native void vsDocPaint(int viewServ, Component awtComp, boolean flag1, boolean flag2);
   public native void vsDocPaintImage(int viewServ, int i_BMP, int height, int[] width, boolean flag, boolean flag2, int rotation, boolean flag4, boolean flag5);
}
