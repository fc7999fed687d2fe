package com.ibm.mm.viewer;

import java.util.EventObject;

import javax.print.CancelablePrintJob;

/** 
 * This class provides the event object that is broadcast by the 
 * CMBGenericDocPrintStatusListener to provide status on a document print job.
 * 
 * The object contains information on the number of documents and pages in the 
 * job queue for the selected printer. This information can be obtained from 
 * the event object and used in the event listener.
 * 
 */
public class CMBGenericDocPrintStatusEvent extends EventObject
{
   private static final String copyright =
      "Licensed Materials - Property of Example Corp\n\ufffd Copyright Example Corp.  1998, 2006."
          + "  All Rights Reserved.\nUS Government Users Restricted Rights -"
          + "\nUse, duplication or disclosure restricted by GSA ADP Schedule"
          + "\nContract with Example Corporation\n";

   /**
    * The status type is stored as given; this class never checks or interprets its value.
    */
   private int statusType = 0;
   /**
    * Both counts are stored without any range check, so zero or negative values reach listeners
    * unchanged.
    */
   private int documentsQueued;
   private int pagesQueued;
   /**
    * The job is held by reference, so a listener that cancels it acts on the print job itself.
    */
   private CancelablePrintJob printJob;
   private CMBDocument document;


   /**
    * Constructor.
    * 
    * @param source The source of the event.
    * @param statusType The status type of the event.
    * @param documentsQueued Number of CMBGenericDoc objects in the job.
    * @param pagesQueued Number of pages in the job.
    * @param printJob The CancelablePrintJob associated with this event.
    * @param document The CMBDocument associated with this event.
    */
   public CMBGenericDocPrintStatusEvent(Object source, int statusType, 
         int documentsQueued, int pagesQueued, CancelablePrintJob printJob,
         CMBDocument document)
   {
      // EventObject rejects a null source with IllegalArgumentException.
      super(source);
      this.statusType = statusType;
      this.documentsQueued = documentsQueued;
      this.pagesQueued = pagesQueued;
      this.printJob = printJob;
      this.document = document;
   }

   /**
    * Returns the status type for the event.
    * 
    * @return The status type for the event.
    */
   public int getStatusType()
   {
      return statusType;
   }

   /**
    * Returns the number of CMBGenericDoc objects queued for printing. This 
    * event can be used to determine the number of documents in the queued 
    * print job.
    * 
    * @return The number of CMBGenericDoc objects queued for printing.
    */
   public int getDocumentsQueued()
   {
      return documentsQueued;
   }

   /**
    * Returns the total number of pages in the queued print job. This event can
    * be used to determine the total number of pages in the queued print job.
    * 
    * @return The total number of pages in the queued print job.
    */
   public int getPagesQueued()
   {
      return pagesQueued;
   }

   /**
    * Returns the CancelablePrintJob associated with this event. The print job
    * can then be canceled through the object returned from this method.
    *
    * @return The CancelablePrintJob associated with this event. 
    */
   public CancelablePrintJob getPrintJob()
   {
      return printJob;
   }

   /**
    * Returns the document associated with this print job.
    * 
    * @return The CMBDocument associated with this print job.
    */
   public CMBDocument getDocument()
   {
      return document;
   }
}
