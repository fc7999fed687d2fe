package com.ibm.ecm.integration.common.util;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static performance logger. An operation is logged only after configure has enabled it.
 */
public class PerfLog {
   private static Log logger = LogFactory.getLog(PerfLog.class);
  
   public static final String LOGGER_NAME = "icomp.perf";
   private PerfLog() {
   }
   
   
   // hashmap of operation name and format
   static Map formatMap = new HashMap();
   // simple hashmap to indicate if operation is turned on (provide operation name as key)
   static Map activateMap = new HashMap();
   // default format for perf log of an operation. 
   // arguments are: operation name, date, elapsed time
   static String defaultFormat = "TEST {0} {1,date,yyyy-MM-dd'T'HH:mm:ssZ} {2,number,#}ms";

   /**
    * A key "com.ibm.ecm.cmis.util.PerfLog.<op>" enables op, and "<prefix>.<op>.format" sets its
    * MessageFormat pattern. The maps are only added to, so repeated calls keep earlier entries.
    */
   public static void configure(Properties props) {
      // load operation names and format attribute from property
      String prefix = "com.ibm.ecm.cmis.util.PerfLog";
      Iterator iter = props.entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry entry = (Map.Entry)iter.next();
         String key = entry.getKey().toString();
         if (key.startsWith(prefix)) {
            // remove the prefix and ".";
            key = key.substring(prefix.length() + 1);
            // see if the key ends with .format
            String op = key;
            if (op.endsWith(".format")) {
               String format = (String)entry.getValue();
               int dotIndex = op.indexOf(".format");
               op = key.substring(0, dotIndex);
               formatMap.put(op, format);
               logger.info("PerfLog logging " + op + " with format " + format);
            }
            else {
               // The value is never read; stop only checks whether the key is present.
               activateMap.put(op, "true");  // set dummy value for op
            }
         }
      }
      
      defaultFormat = props.getProperty(prefix + ".defaultFormat", defaultFormat);
   }
   
   public static long start() {
      return System.currentTimeMillis();
   }
   
   public static Object[] stop(String op, long startTime, Object[] args) {
      Object[] result = null;
      // For a disabled operation, nothing is logged and null is returned.
      if (activateMap.get(op) != null) {
         int numDefaultArgs = 3;
         long elapsed = System.currentTimeMillis() - startTime;
         // Caller arguments follow the three defaults as {3}, {4} and so on; two arguments give a
         // five-element array.
         Object[] myArgs = new Object[(args == null) ? numDefaultArgs: (args.length + numDefaultArgs)];
         myArgs[0] = op;
         myArgs[1] = new Date(startTime);
         myArgs[2] = new Long(elapsed);
         if (args != null) {
            System.arraycopy(args, 0, myArgs, numDefaultArgs, args.length);
         }
         String format = (String)formatMap.get(op);
         if (format == null) {
            format = defaultFormat;
         }
         // A malformed pattern makes MessageFormat throw IllegalArgumentException.
         String message = MessageFormat.format(format, myArgs);
         logger.info(message);
         result = myArgs;
      }
      return result;
   }
}
