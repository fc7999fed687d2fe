package com.ibm.casemgmt.intgimpl.context;

import java.util.HashMap;
import java.util.Map;

/**
 * A static class to perform the merging of the DynamicClientContext values.
 *
 */
public final class DynamicClientContextHelper
{

   private DynamicClientContextHelper() {
      // private constructor to prevent instantiation
   }

   /**
    * Merges values in global context with the dynamic.  In this case, values in the dynamic context
    * override ones present in the global context.
    * 
    * The global context may be <code>null</code>.
    * 
    */
   public static Map<String, Object> mergeDynamicClientContext(Map<String, Object> globalCtx, Map<String, Object> dynCtx)
   {
      // A fresh map is built, so neither input is modified. Example: global {a=1, b=2} and dynamic
      // {b=3} give {a=1, b=3}.
      Map<String, Object> mergedCtx = new HashMap<String, Object>();
      if (globalCtx != null)
      {
         mergedCtx.putAll(globalCtx);
      }
      // The dynamic map is copied second so its values win. dynCtx must not be null, since putAll
      // on null throws NullPointerException.
      mergedCtx.putAll(dynCtx);

      return mergedCtx;
   }
}
