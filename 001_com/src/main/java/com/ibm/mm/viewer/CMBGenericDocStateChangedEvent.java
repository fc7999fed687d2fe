package com.ibm.mm.viewer;

import java.awt.Dimension;
import java.awt.Image;
import java.io.Serializable;
import java.util.EventObject;

/**
 * This class provides the event object that is broadcast by the 
 * CMBGenericDocStateChangedListener when a document has a state change, such
 * as current page number changed. This event can have more specific information
 * about the state change in the related info object.
 *
 */
public class CMBGenericDocStateChangedEvent extends EventObject
{
   private static final String copyright =
      "Licensed Materials - Property of Example Corp\n\ufffd Copyright Example Corp.  1998, 2006."
         + "  All Rights Reserved.\nUS Government Users Restricted Rights -"
         + "\nUse, duplication or disclosure restricted by GSA ADP Schedule"
         + "\nContract with Example Corporation\n";

   private CMBDocument document = null;
   /**
    * Every constructor overwrites these page-1 defaults.
    */
   private int currentPageNumber = 1;
   private int[] pageNumbers = new int[] {1};
   /**
    * 0 is what the single-page constructor sets; other values come from callers and are never
    * checked here.
    */
   private int changeType = 0;
   private Serializable relatedInfo;
   /**
    * The thumbnail fields are set only through setThumbnailsInfo; until then they stay null, false
    * and 0.
    */
   private Image[] pageThumbnails;
   private Dimension thumbnailsSize;
   private boolean thumbnailsInverted;
   private boolean thumbnailsEnhanced;
   private int thumbnailsRotation;

   /**
    * Constructor.
    *
    * @param source The event source object.
    * @param document The changed document.
    * @param currentPageNumber The changed page.
    */
   public CMBGenericDocStateChangedEvent(Object source, CMBDocument document,
      int currentPageNumber)
   {
      super(source);
      this.document = document;
      this.currentPageNumber = currentPageNumber;
      // Wrapping the page in a one-element array keeps getPageNumbers non-null, with its first
      // element equal to the current page.
      this.pageNumbers = new int[] {currentPageNumber};
      changeType = 0;
   }

   /**
    * Constructor.
    *
    * @param source The event source object.
    * @param document The changed document.
    * @param pageNumbers array containing numbers of changed pages. The current
    *        page number is the first element of the array.
    * @param changeType Identifies the changed property.
    */
   public CMBGenericDocStateChangedEvent(Object source, CMBDocument document,
      int[] pageNumbers, int changeType)
   {
      super(source);
      this.document = document;
      this.changeType = changeType;
      // The array is kept by reference, not copied, so later changes to it by the caller show
      // through getPageNumbers.
      this.pageNumbers = pageNumbers;
      // Reading element 0 throws NullPointerException for a null array and
      // ArrayIndexOutOfBoundsException for an empty one; {4, 5, 6} makes 4 the current page.
      this.currentPageNumber = pageNumbers[0];
   }

   /**
    * Constructor.
    *
    * @param source The event source object.
    * @param document The changed document.
    * @param pageNumbers array containing numbers of changed pages.
    * @param currentPageNumber The changed page.
    * @param changeType Identifies the changed property.
    */
   CMBGenericDocStateChangedEvent(Object source, CMBDocument document,
      int[] pageNumbers, int currentPageNumber, int changeType)
   {
      super(source);
      this.document = document;
      this.changeType = changeType;
      this.pageNumbers = pageNumbers;
      // Here the current page need not be the first element or even appear in the array; {4, 5}
      // with 7 is accepted.
      this.currentPageNumber = currentPageNumber;
   }

   /**
    * This method returns the document associated with the state changed event.
    * 
    * @return The document associated with the state changed event.
    */
   public CMBDocument getDocument()
   {
      return document;
   }

   /**
    * This method returns the current page of the document associated with the
    * state changed event.
    *
    * @return The current page of the document associated with the state changed
    *         event.
    */
   public int getCurrentPageNumber()
   {
      return currentPageNumber;
   }

   /**
    * This gets the list of pages involved with this event.
    *
    * @return The pages involved with this event.
    */
   public int[] getPageNumbers()
   {
      // The stored array itself is returned, so a listener that modifies it changes it for every
      // other holder of this event.
      return pageNumbers;
   }

   /**
    * This gets the change type for this event.
    * 
    * @return The change type for this event.
    */
   public int getChangeType()
   {
      return changeType;
   }

   /**
    * This gets any additional information associated with the event.
    * 
    * @return Any additional information associated with the event.
    */
   public Serializable getRelatedInfo()
   {
      return relatedInfo;
   }

   /**
    * Used to pass back to the listener method the information that may be useful
    * for a state changed event.
    *
    * @param relatedInfo Related information.
    */
   public void setRelatedInfo(Serializable relatedInfo)
   {
      this.relatedInfo = relatedInfo;
   }

   /**
    * Technical method used to retrieve page thumbnails.
    * 
    * @return Page thumbnails.
    */
   Image[] getPageThumbnails()
   {
      return pageThumbnails;
   }

   /**
    * Technical method used to store page thumbnails.
    * 
    * @param pageThumbnails Page thumbnails.
    */
   private void setPageThumbnails(Image[] pageThumbnails)
   {
      // Private, so thumbnails can only be stored together with their size and view settings
      // through setThumbnailsInfo.
      this.pageThumbnails = pageThumbnails;
   }

   /**
    * Technical method used to store information about page thumbnails.
    * 
    * @param pageThumbnails Page thumbnails.
    * @param thumbnailsSize Size of page thumbnails.
    * @param sourceDocument Source document, from which thumbnails were
    *                       generated. Information about enhancement, inversion
    *                       and rotation will be taken for this document.
    */
   void setThumbnailsInfo(Image[] pageThumbnails, Dimension thumbnailsSize,
      CMBDocument sourceDocument)
   {
      setPageThumbnails(pageThumbnails);
      this.thumbnailsSize = thumbnailsSize;
      // These flags are copied as values once, so they keep describing how the thumbnails were
      // drawn even if the document's settings change later; sourceDocument must not be null.
      this.thumbnailsEnhanced = sourceDocument.getEnhance();
      this.thumbnailsInverted = sourceDocument.getInvert();
      this.thumbnailsRotation = sourceDocument.getRotation();
   }

   /**
    * Technical method used to get information about thumbnails size.
    * 
    * @return Size of the thumbnails.
    */
   Dimension getThumbnailsSize()
   {
      return thumbnailsSize;
   }

   /**
    * Technical method used to query information about enhancement mode of
    * thumbnails.
    * 
    * @return <code>true</code> if the thumbnails are enhanced;
    *         <code>false</code> otherwise.
    */
   boolean areThumbnailsEnhanced()
   {
      return thumbnailsEnhanced;
   }

   /**
    * Technical method used to query information about inversion mode of
    * thumbnails.
    * 
    * @return <code>true</code> if the thumbnails are inverted;
    *         <code>false</code> otherwise.
    */
   boolean areThumbnailsInverted()
   {
      return thumbnailsInverted;
   }

   /**
    * Technical method used to query information about rotation mode of
    * thumbnails.
    * 
    * @return value of rotation applied to the thumbnails.
    */
   int getThumbnailsRotation()
   {
      return thumbnailsRotation;
   }
}
