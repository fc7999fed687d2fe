package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * The data object for the clipboard.
 */
class PClippedPages implements Transferable
{
   /**
    * getTransferData hands out this same object, so every receiver shares one clip document and
    * annotation set.
    */
   public static DataFlavor clippedPagesFlavor =
      new DataFlavor(PClippedPages.class, "Clipped Pages");

   /**
    * getTransferDataFlavors returns this array directly, and it is shared by all instances.
    */
   private static DataFlavor[] flavors =
   {
      clippedPagesFlavor
   };

   private CMBStreamingDocServices docServices;

   private CMBDocument clipDocument;

   private CMBDocument clipDocumentConverted;

   private CMBAnnotationServices annoServices;

   private CMBAnnotationSet clipAnnoSet;

   private Serializable relatedInfo;

   private Image[] thumbnailPageImages;

   private Dimension thumbnailSize;

   /**
    * Constructor for the data object.
    */
   public PClippedPages(CMBStreamingDocServices docServices, CMBAnnotationServices annoServices)
   {
      this.docServices = docServices;
      this.annoServices = annoServices;
   }

   /**
    * Moves the pages and corresponding annotations from the source
    * document model in a clipboard object.
    *
    * @param sourceDocument The source document.
    * @param sourceAnnoSet The annotatiosn used with the source document.
    * @param sourcePages The source pages for the move.
    *
    * @throws IOException An error reading or writing documents.
    * @throws CMBAnnotationEngineException An error accessing an annotation
    *                                      set.
    * @throws InstantiationException An error when creating a document.
    * @throws IllegalAccessException An error when creating a document.
    * @throws ClassNotFoundException An error when creating a document.
    */
   public void moveToClippedPages(
      CMBDocument         sourceDocument,
      CMBAnnotationSet    sourceAnnoSet,
      int[]               sourcePages)
      throws IOException, CMBAnnotationEngineException,
             InstantiationException, IllegalAccessException, ClassNotFoundException
   {
      // Any earlier clip document is dropped first, so a move replaces the clipboard contents
      // instead of adding to them.
      initializeClipDoc(sourceDocument, sourceAnnoSet);

      // Each move removes a page from the source, so later page numbers shift down by the number
      // already moved. sourcePages must be ascending. For example {2, 5, 7} is moved as 2, 4, 5.
      for (int i=0;i<sourcePages.length;i++)
         moveSinglePageToClippedPages(sourceDocument,sourceAnnoSet,sourcePages[i]-i);
   }

   /**
    * Both permission checks run before anything changes, so a refused page leaves that page and
    * the source untouched. Pages already moved earlier in the same call stay moved.
    */
   private void moveSinglePageToClippedPages(CMBDocument sourceDocument, CMBAnnotationSet sourceAnnoSet,
                                             int sourcePage )
      throws IOException, CMBAnnotationEngineException
   {
      // has this page any annotation which can not be deleted,
      // or a following page any annotation which can not be updated?
      for (int i = 0; i < sourceAnnoSet.getAnnotationCount(); i++)
      {
         CMBPageAnnotation annotation = sourceAnnoSet.getAnnotationAt(i);

         if ( annotation.getPageNumber() == sourcePage &&
            !annotation.canDelete()
            )
            throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.cannotDeleteAnnotations"));

         if ( annotation.getPageNumber() > sourcePage &&
            !annotation.canUpdate()
            )
            throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.cannotUpdateAnnotations"));
      }
      // Page data is read before the move, because afterwards sourcePage refers to
      // the following page.
      int brightness = sourceDocument.getPage(sourcePage).getBrightness();

      int contrast = sourceDocument.getPage(sourcePage).getContrast();

      CMBLetters letters = sourceDocument.getPage(sourcePage).letters;
      CMBOCRLetters ocrLetters = sourceDocument.getPage(sourcePage).ocrLetters;

      // move (delete) the page in the DocServices
      docServices.movePages(sourceDocument,  sourcePage, sourcePage,
                            clipDocument, clipDocument.getPageCount());

      // Pages are 1-based and the moved page was appended, so the new page count is its page
      // number.
      int clippedDocPageNumber = clipDocument.getPageCount();
      clipDocument.getPage(clippedDocPageNumber).letters = letters;

      // copy ocr information
      clipDocument.getPage(clippedDocPageNumber).ocrLetters = ocrLetters;

      // copy brightness and contrast information
      clipDocument.getPage(clippedDocPageNumber).setBrightness(brightness);
      clipDocument.getPage(clippedDocPageNumber).setContrast(contrast);

      // get the annotations of this page
      CMBPageAnnotation[] annotations =  sourceAnnoSet.getPageAnnotations(sourcePage);

      // delete and transfer the annotations from doc to clippedpages

      for (int i = 0; i < annotations.length; i++)
      {
         // The annotation objects themselves move to the clip set, not clones, so the source set
         // no longer holds them.
         CMBPageAnnotation pageAnnotation = annotations[i];

         pageAnnotation.setPageNumber(-1);

         sourceAnnoSet.removeAnnotation(pageAnnotation);

         pageAnnotation.setPageNumber(clippedDocPageNumber);

         clipAnnoSet.addAnnotation(pageAnnotation);
      }

      // correct the pageNumber of the other Annotations
      for (int i = 0; i < sourceAnnoSet.getAnnotationCount(); i++)
      {
         CMBPageAnnotation annotation = sourceAnnoSet.getAnnotationAt(i);

         // Annotations after the removed page move down one page to stay on their own page.
         if ( annotation.getPageNumber() > sourcePage )
         {
            annotation.setPageNumber(annotation.getPageNumber()-1);
            sourceAnnoSet.setDirty(true);
         }
      }
   }

   /**
    * Copies the pages and corresponding annotations from the source
    * document model in a clipboard object.
    *
    * @param sourceDocument The source document.
    * @param sourceAnnoSet The annotations used with the source document.
    * @param sourcePages The source pages for the copy.
    *
    * @throws IOException An error reading or writing documents.
    * @throws CMBAnnotationEngineException An error accessing an annotation
    *                                      set.
    * @throws InstantiationException An error when creating a document.
    * @throws IllegalAccessException An error when creating a document.
    * @throws ClassNotFoundException An error when creating a document.
    */
   public void copyToClippedPages(
      CMBDocument         sourceDocument,
      CMBAnnotationSet    sourceAnnoSet,
      int[]               sourcePages)
      throws IOException, CMBAnnotationEngineException,
             InstantiationException, IllegalAccessException, ClassNotFoundException
   {
      initializeClipDoc(sourceDocument, sourceAnnoSet);

      // Copying leaves the source unchanged, so page numbers need no adjustment here.
      for (int i=0;i<sourcePages.length;i++)
         copySinglePageToClippedPages(sourceDocument,sourceAnnoSet,sourcePages[i]);
   }

   /**
    * The check runs before the copy, so a refused page adds nothing to the clip document.
    */
   private void copySinglePageToClippedPages(CMBDocument sourceDocument, CMBAnnotationSet sourceAnnoSet,
                                             int sourcePage )
      throws IOException, CMBAnnotationEngineException
   {
      // Does this page have any annotations which may not be
      // created in the clipboard's annotation set?
      if (sourceAnnoSet != null)
         if (sourceAnnoSet.getPageAnnotations(sourcePage).length > 0)
            if (!clipAnnoSet.getPrivilege(8))
               throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.cannotCreateAnnotations"));

      // copy the page into the clip document
      docServices.copyPages(sourceDocument, sourcePage, sourcePage,
                    clipDocument, clipDocument.getPageCount());

      // create an annotation clone on the clipped page and
      // append it to the clipboard's annotation model
      if (sourceAnnoSet != null)
      {
         CMBPageAnnotation[] annotations = sourceAnnoSet.getPageAnnotations
                (sourcePage);

         // The page just appended is the last page, so the page count is its number.
         int clippedPage = clipDocument.getPageCount();
         for (int i = 0; i < annotations.length; i++)
         {
            // Clones are added so that the source annotations stay with the source set.
            CMBPageAnnotation annotation = (CMBPageAnnotation)
                annotations[i].clone();
            annotation.setPageNumber(clippedPage);
            clipAnnoSet.addAnnotation(annotation);
         }
      }


      CMBPage clippedPage = clipDocument.getPage(clipDocument.getPageCount());

      clippedPage.letters = sourceDocument.getPage(sourcePage).letters;
      // copy the ocr information
      clippedPage.ocrLetters = sourceDocument.getPage(sourcePage).ocrLetters;

      // copy the brightness and contrast information
      clippedPage.setBrightness(sourceDocument.getPage(sourcePage).getBrightness());
      clippedPage.setContrast(sourceDocument.getPage(sourcePage).getContrast());
   }

   /**
    * The clip document is written with its annotations in its own MIME type and reloaded. It is
    * then written in destMimetype and reloaded without annotations into clipDocumentConverted.
    * clipAnnoSet is not changed, so pasted annotations still come from it by page number.
    */
   private void convertClippedPages(String destMimetype)throws IOException, CMBAnnotationEngineException
   {
      final String methodName = "convertClippedPages";
      ViewerLogger.logEntry(this, methodName);

      ViewerLogger.logInfo(this, methodName, "destMimeType: " + destMimetype +  " orig mimetype: " + clipDocument.getMimeType());
      CMBDocument document = clipDocument;
      CMBAnnotationSet annoSet = clipAnnoSet;

      ByteArrayOutputStream annoStream = new ByteArrayOutputStream();
      ByteArrayOutputStream docStream = new ByteArrayOutputStream();

      document.write(false,true, docStream, document.getMimeType());
      docStream.close();
      annoSet.write(annoStream);
      annoStream.close();

      byte[] docbytes = docStream.toByteArray();
      byte[] annobytes = annoStream.toByteArray();
      ByteArrayInputStream annoInputStream = new ByteArrayInputStream(annobytes);
      ByteArrayInputStream docInputStream = new ByteArrayInputStream(docbytes);
      // On any of the three reflection exceptions below, the exception is rethrown as an
      // IOException and clipDocumentConverted stays null.
      if (clipDocumentConverted != null)
      {
         docServices.dropDocument(clipDocumentConverted);
         clipDocumentConverted = null;
      }
      try  {
         CMBDocument exportableDocument = docServices.loadDocument(docInputStream, 1, document.getMimeType(),
                                                                document.getMimeType(), annoInputStream, null, null);

         // then save with correct mimetype
             docStream = new ByteArrayOutputStream();

         try {
            exportableDocument.write(false,false, docStream, destMimetype);
         }
         finally {
            docServices.dropDocument(exportableDocument);
         }
         docStream.close();

         docbytes = docStream.toByteArray();

         docInputStream = new ByteArrayInputStream(docbytes);

         clipDocumentConverted = docServices.loadDocument(docInputStream, 1, destMimetype,
                                                                   destMimetype, null, null);

      }

      catch (ClassNotFoundException cnfex) {
         throw new IOException(cnfex.getMessage(), cnfex);
      }
      catch (IllegalAccessException iaex)  {
         throw new IOException(iaex.getMessage(), iaex);
      }
      catch (InstantiationException ie) {
         throw new IOException(ie.getMessage(), ie);
      }

      ViewerLogger.logExit(this, methodName);

   }
   /**
    * Transfers the pages and corresponding annotations to the target
    * document model from the clipboard object.
    *
    * @param destDocument The target document.
    * @param destAnnoSet The annotations used with the target document.
    * @param destPage The target page for the pastes.
    *
    * @throws IOException An error reading or writing documents.
    * @throws CMBAnnotationEngineException An error accessing an annotation
    *                                      set.
    */
   public void copyFromClippedPages(
      CMBDocument         destDocument,
      CMBAnnotationSet    destAnnoSet,
      int                 destPage)
      throws IOException, CMBAnnotationEngineException
   {
      final String methodName = "copyFromClippedPages";
      CMBDocument srcDocument = clipDocument;

      // Conversion happens only when the MIME types differ, and it is redone on every such paste.
      if (!destDocument.getMimeType().equals(clipDocument.getMimeType()))
      {
         ViewerLogger.logInfo(this, methodName, "src: " + clipDocument.getMimeType() +
                                                       " and dest: " + destDocument.getMimeType() + " mimetypes are different");
         this.convertClippedPages(destDocument.getMimeType());
         srcDocument = clipDocumentConverted;
      }
      int nClippedPages = srcDocument.getPageCount();

      // Clip pages are 1-based and each one is inserted after the previous insert. With destPage 3
      // and two clip pages, they become pages 4 and 5.
      for (int i = 0; i < nClippedPages; i++)
      {
         this.copySinglePageFromClippedPages(srcDocument, destDocument, destAnnoSet,
            i + 1, destPage + i);
      }
   }

   /**
    * Both checks run before the page is inserted. The annotation lookup uses clipAnnoSet even when
    * srcDocument is the converted document, so it relies on both numbering their pages alike.
    */
   private void copySinglePageFromClippedPages(CMBDocument srcDocument, CMBDocument destDocument,
                                              CMBAnnotationSet destAnnoSet, int clipPage,
                                              int destPage)
     throws IOException, CMBAnnotationEngineException
   {
      // Does this page have any annotations which may not be
      // created in the target's annotation set?
      if (clipAnnoSet != null)
         if (clipAnnoSet.getPageAnnotations(clipPage).length > 0)
            if (! destAnnoSet.getPrivilege(8))
               throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.cannotCreateAnnotations"));

      // Does a following page have any annotation which can not be updated?
      if (destAnnoSet != null)
         for (int i = 0; i < destAnnoSet.getAnnotationCount(); i++)
         {
            CMBPageAnnotation annotation = destAnnoSet.getAnnotationAt(i);

            if ( annotation.getPageNumber() > destPage &&
               !annotation.canUpdate()
               )
               throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.cannotUpdateAnnotations"));
         }

      // embed (copy) page in DocServices with docModel
      docServices.copyPages(srcDocument,  clipPage, clipPage,
                            destDocument, destPage);

      // correct the pageNumber of the Annotations
      if (destAnnoSet != null)
         for (int i = 0; i < destAnnoSet.getAnnotationCount(); i++)
         {
            CMBPageAnnotation annotation = destAnnoSet.getAnnotationAt(i);

            // The new page is inserted after destPage, so annotations on later pages move up one.
            // Shifting before the clones are added keeps the clones from being shifted.
            if ( annotation.getPageNumber() > destPage)
            {
                  annotation.setPageNumber(annotation.getPageNumber()+1);
                  destAnnoSet.setDirty(true);
            }
         }

      // create an annotation clone with pageNumber+1
      // and append it to the destinations's annotation model
      if (clipAnnoSet != null)
      {
         CMBPageAnnotation[] annotations =
            clipAnnoSet.getPageAnnotations(clipPage);

         for (int i = 0; i < annotations.length; i++)
         {
            CMBPageAnnotation annotation =
               (CMBPageAnnotation) annotations[i].clone();

            // The inserted page is destPage + 1, the page that receives the OCR and the brightness
            // and contrast values below.
            annotation.setPageNumber(destPage + 1);

            // Pasted copies get all four rights, whatever rights the clipped annotation had.
            annotation.setCanHide(true);
            annotation.setCanShow(true);
            annotation.setCanUpdate(true);
            annotation.setCanDelete(true);

            destAnnoSet.addAnnotation(annotation);
         }
      }

      // embed the ocr information
      CMBPage page = destDocument.getPage(destPage + 1);
      page.letters = srcDocument.getPage(clipPage).letters;

      page.ocrLetters = srcDocument.getPage(clipPage).ocrLetters;

      // OCR runs only when the destination keeps valid OCR data and the pasted page brought none.
      if (destDocument.isOCRValid())
      {
        System.out.println("PClippedPages:destDocument ocr is valid");
        if (page.getOCRLetters()==null) docServices.ocrPage(page, null);
      }

      // copy the brightness and contrast information
      page.setBrightness(srcDocument.getPage(
        clipPage).getBrightness());
      page.setContrast(srcDocument.getPage(
        clipPage).getContrast());
   }

   /**
    * Restores the pages and corresponding annotations to the source
    * document model from the clipboard object.
    *
    * @param destDocument The target document.
    * @param destAnnoSet The annotations used with the target document.
    * @param destPages The target pages for the pastes.
    *
    * @throws IOException An error reading or writing documents.
    * @throws CMBAnnotationEngineException An error accessing an annotation
    *                                      set.
    */
   public void restoreFromClippedPages(
      CMBDocument         destDocument,
      CMBAnnotationSet    destAnnoSet,
      int[]               destPages)
      throws IOException, CMBAnnotationEngineException
   {
      // destPages holds the pages' final numbers, so clip page i + 1 is inserted after page
      // destPages[i] - 1. destPages must be ascending, so each earlier insert already sits at its
      // final place. For example {2, 5} is inserted after 1 and then after 4.
      for (int i = 0; i < destPages.length; i++)
      {
         this.restoreSinglePageFromClippedPages(destDocument, destAnnoSet, i + 1, destPages[i] - 1);
      }
   }

   /**
    * Unlike copyFromClippedPages, this copies straight from the clip document with no MIME
    * conversion.
    */
   private void restoreSinglePageFromClippedPages(CMBDocument destDocument,
                                                  CMBAnnotationSet destAnnoSet,int clipPage,
                                                  int destPage)
      throws IOException, CMBAnnotationEngineException
   {

     // Does this page have any annotations which may not be
     // created in the target's annotation set?
      if ( clipAnnoSet != null )
        if ( clipAnnoSet.getPageAnnotations(clipPage).length > 0 )
           if (! destAnnoSet.getPrivilege(8))
            throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.cannotCreateAnnotations"));

     // Does a following page have any annotation which can not be updated?
      if (destAnnoSet != null)
         for (int i = 0; i < destAnnoSet.getAnnotationCount(); i++)
         {
            CMBPageAnnotation annotation = destAnnoSet.getAnnotationAt(i);

            if ( annotation.getPageNumber() > destPage &&
               !annotation.canUpdate()
               )
               throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.cannotUpdateAnnotations"));
         }

      // embed (copy) page in DocServices with docModel
      docServices.copyPages(clipDocument, clipPage, clipPage, destDocument, destPage);

      // correct the pageNumber of the other Annotations
      if (destAnnoSet != null)
        for (int i = 0; i < destAnnoSet.getAnnotationCount(); i++)
        {
          CMBPageAnnotation annotation = destAnnoSet.getAnnotationAt(i);

          // Annotations after destPage move up one page, as in copySinglePageFromClippedPages.
          if ( annotation.getPageNumber() > destPage)
          {
            annotation.setPageNumber(annotation.getPageNumber()+1);
               destAnnoSet.setDirty(true);
         }
      }

      // move the annotations to the target's annotation model,
      // keeping clones in the clipboard
      if (clipAnnoSet != null)
      {
         CMBPageAnnotation[] annotations = clipAnnoSet.getPageAnnotations(clipPage);

         for (int i = 0; i < annotations.length; i++)
         {
            // The original annotation goes back to the destination, and a clone takes its place in
            // the clip set, so the clipboard still holds the pages' annotations.
            CMBPageAnnotation oldAnnotation = annotations[i];
            CMBPageAnnotation newAnnotation = (CMBPageAnnotation)annotations[i].clone();

            // The page number is set before removal, so the object that reaches destAnnoSet
            // already carries its destination page.
            oldAnnotation.setPageNumber(destPage+1);

            clipAnnoSet.removeAnnotation(oldAnnotation);
            clipAnnoSet.addAnnotation(newAnnotation);

            destAnnoSet.addAnnotation(oldAnnotation);
         }
      }

      // embed the ocr information
      destDocument.getPage(destPage + 1).letters = clipDocument.getPage(clipPage).letters;

      destDocument.getPage(destPage + 1).ocrLetters = clipDocument.getPage(clipPage).ocrLetters;

      // copy the brightness and contrast information
      destDocument.getPage(destPage + 1).setBrightness(clipDocument.getPage(
         clipPage).getBrightness());
      destDocument.getPage(destPage + 1).setContrast(clipDocument.getPage(
         clipPage).getContrast());
   }

   /**
    * The old clip annotation set is dropped only when a clip document existed. The new set is
    * loaded empty in the source's format and position. When annoServices is set, sourceAnnoSet
    * must not be null.
    */
   private void initializeClipDoc(CMBDocument sourceDocument, CMBAnnotationSet sourceAnnoSet)
      throws CMBAnnotationEngineException, InstantiationException, IllegalAccessException, ClassNotFoundException
   {
      // drop clippDocuments if already there
      if ( clipDocument != null )
      {
         docServices.dropDocument(clipDocument);
         if ( annoServices != null )
            if ( clipAnnoSet != null )
               annoServices.dropAnnotationSet(clipAnnoSet);
      }

      clipDocument = docServices.createDocument(sourceDocument.getMimeType());

      // preserve the rotate enhance invert of the document
      clipDocument.setEnhance(sourceDocument.getEnhance());

      // Enhance, invert and rotation are copied so that clipped pages display as they did in the
      // source.
      clipDocument.setInvert(sourceDocument.getInvert());

      clipDocument.setRotation(sourceDocument.getRotation());

      if ( annoServices != null )
      {
         clipAnnoSet = annoServices.loadAnnotationSet(
                                null,
                                sourceAnnoSet.getAnnotationFormat(),
                                sourceAnnoSet.getAnnotationPosition(),
                                1,
                                0);
      }
   }

   /**
    * The clip document and annotation set are released only when this object is garbage collected.
    */
   protected void finalize() throws Throwable
   {
      docServices.dropDocument(clipDocument);
      docServices.dropDocument(clipDocumentConverted);
      if ( annoServices != null )
        annoServices.dropAnnotationSet(clipAnnoSet);
   }

   public int getPageCount()
   {
     // Returns 0 if the page count cannot be read.
     try {
      return clipDocument.getPageCount();
    }
    catch (IOException e) {

    }
   return 0;
   }

   public Serializable getRelatedInfo()
   {
      return relatedInfo;
   }

   public void setRelatedInfo(Serializable relatedInfo)
   {
      this.relatedInfo = relatedInfo;
   }

   // implements interface java.awt.datatransfer.Transferable
   public Object getTransferData(
      DataFlavor flavor)
         throws UnsupportedFlavorException, IOException
   {
      // This object is returned itself, not a copy.
      if ( flavor.equals(clippedPagesFlavor) )
         return this;
      else
         throw new UnsupportedFlavorException(flavor);
   }

   // implements interface java.awt.datatransfer.Transferable
   public DataFlavor[] getTransferDataFlavors()
   {
      return flavors;
   }

   // implements interface java.awt.datatransfer.Transferable
   public boolean isDataFlavorSupported(
      DataFlavor flavor)
   {
      return flavor.equals(clippedPagesFlavor);
   }
 /**
    * @return Returns the thumbnail page images.
    */
   public Image[] getThumbnailPageImages()
   {
      return thumbnailPageImages;
   }

   /**
    * @param thumbnailImages The thumbnail page images to set.
    */
   public void setThumbnailPageImages(Image[] thumbnailImages)
   {
      this.thumbnailPageImages = thumbnailImages;
   }

   /**
    * @return Returns the thumbnailSize.
    */
   public Dimension getThumbnailSize()
   {
      return thumbnailSize;
   }

   /**
    * @param thumbnailSize The thumbnailSize to set.
    */
   public void setThumbnailSize(Dimension thumbnailSize)
   {
      this.thumbnailSize = thumbnailSize;
   }
   /**
    * Returns the clip document.
    *
    * @return The clip document.
    */

   public CMBDocument getClipDocument()
   {
    return clipDocument;
   }

}
