/*
 * Runs submitted tasks on the thread that executes run, while each caller blocks until its task
 * finishes. Two pipe-backed queues carry one byte each way: a caller posts a command on the
 * request queue and waits on the response queue. The listener loop runs the stored task and
 * replies with 0. If the queues have not been created yet, the caller falls back to running the
 * task on the Swing event thread. terminate closes the pipes, which ends the loop.
 */
package com.ibm.ecm.applets.viewer;

import com.ibm.ecm.applets.AppletLogger;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

class JSListener implements Runnable
{
   /**
    * Volatile so that callers on other threads see the queues once run has created them.
    */
   private volatile JSQueue requestQueue = null;
   private volatile JSQueue responseQueue = null;
   private Runnable runnable = null;

   public void run()
   {
      String method = "JSListener.run";
      AppletLogger.logEntry(this, method);
      try
      {
         requestQueue = new JSQueue();
         responseQueue = new JSQueue();
         AppletLogger.logDebug(this, method, "Waiting for first request");
         // receive returns -1 once the writing side is closed or a read fails, which ends the
         // loop; any other byte, always 0 here, means run the stored task.
         for (int command = requestQueue.receive(); command != -1; command = requestQueue.receive())
         {
            AppletLogger.logDebug(this, method, "Received request");
            if (runnable != null)
            {
               try
               {
                  runnable.run();
               }
               catch (RuntimeException re)
               {
                  AppletLogger.logError(this, method, re);
               }
            }
            AppletLogger.logDebug(this, method, "Completed request");
            // The reply is sent even when no task was set, which releases the waiting caller.
            responseQueue.send(0);
            AppletLogger.logDebug(this, method, "Waiting for next request");
         }
      }
      catch (IOException ioe)
      {
         AppletLogger.logError(this, method, ioe);
      }
      AppletLogger.logExit(this, method);
   }

   private boolean waitForReady() throws InterruptedException
   {
      // Polls up to 10 times at 500 ms, about 5 seconds in all, waiting for run to create both
      // queues.
      int sleepTime = 500;
      for (int retries = 0; retries < 10 && (requestQueue == null || responseQueue == null); retries++)
      {
         AppletLogger.logInfo(this, "waitForReady", "Listener not ready wait/retry: " + retries);
         Thread.sleep(sleepTime);
      }
      return (requestQueue != null && responseQueue != null);
   }

   public int invokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException
   {
      String method = "sendRunnableRequest";
      AppletLogger.logEntry(this, method);
      int result = 0;
      if (waitForReady())
      {
         try
         {
            // The result is the listener's reply byte; if the pipe fails, the error is logged and
            // 0 is returned.
            result = sendRequest(0, runnable);
         }
         catch (IOException ioe)
         {
            AppletLogger.logError(this, method, ioe);
         }
      }
      else
      {
         AppletLogger.logInfo(this, method, "Listener is not ready, falling back to SwingUtilities");
         SwingUtilities.invokeAndWait(runnable);
      }
      AppletLogger.logExit(this, method);
      return result;
   }
   
   /**
    * Closing the write ends makes blocked reads return -1, which stops the listener loop and
    * releases any waiting caller.
    */
   public void terminate()
   {
      try {
         requestQueue.close();
      } catch (IOException ioe) {
         AppletLogger.logError(this, "terminate", ioe);
      }
      try {
         responseQueue.close();
      } catch (IOException ioe) {
         AppletLogger.logError(this, "terminate", ioe);
      }
   }

   /**
    * Send a request to the listener thread and wait for its response.
    */
   private synchronized int sendRequest(int command, Runnable runnable) throws IOException
   {
      String method = "sendRequest";
      AppletLogger.logEntry(this, method);
      // Synchronized so that only one request is in flight: the runnable field and the fresh
      // response queue belong to this call until its reply is read.
      this.runnable = runnable;
      responseQueue = new JSQueue();
      requestQueue.send(command);
      AppletLogger.logDebug(this, method, "Waiting for response from request: " + command);
      int result = responseQueue.receive();
      AppletLogger.logExit(this, method);
      return result;
   }

   /**
    * Simulate a message queue.
    */
   private static class JSQueue
   {
      PipedInputStream is = new PipedInputStream();
      /**
       * Connecting the output to the input when the fields are set up is what makes each queue
       * usable, and it is why the constructor can throw IOException.
       */
      PipedOutputStream os = new PipedOutputStream(is);

      private JSQueue() throws IOException
      {
      }

      private void send(int message)
      {
         try
         {
            // Only the low 8 bits are written, so a command must fit in 0–255 for receive to
            // return it unchanged.
            os.write(message);
         }
         catch (IOException ioe)
         {
            AppletLogger.logInfo(this, "send", "Write pipe closed, or write did not complete.");
            if (AppletLogger.isDebugLogged())
               AppletLogger.logError(this, "send", ioe);
         }
      }

      private int receive()
      {
         int result = -1;
         try
         {
            result = is.read();
         }
         catch (IOException ioe)
         {
            result = -1;
            AppletLogger.logInfo(this, "read", "Read pipe closed, or read did not complete");
            if (AppletLogger.isDebugLogged())
               AppletLogger.logError(this, "send", ioe);
         }
         return result;
      }
      private void close() throws IOException
      {
         os.close();
      }
   }

}
