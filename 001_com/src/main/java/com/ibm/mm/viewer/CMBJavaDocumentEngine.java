package com.ibm.mm.viewer;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Engine for single-page GIF and JPEG images rendered through AWT, and for "text/url" documents,
 * which it can write out as an HTML redirect page. Page sizes are reported at 150 pixels per inch.
 */
public class CMBJavaDocumentEngine extends CMBDocumentEngine
{
   private static final String copyright =
      "Licensed Materials - Property of Example Corp\n\ufffd Copyright Example Corp.  1998, 2006."
         + "  All Rights Reserved.\nUS Government Users Restricted Rights -"
         + "\nUse, duplication or disclosure restricted by GSA ADP Schedule"
         + "\nContract with Example Corporation\n";

   /**
    * Document handle returned by loadDocument; it holds the raw bytes and the page loaded last.
    */
   private class EngineDocument
   {
      public String mimeType;
      public byte[] data;
      /**
       * Set by loadPage; writeDocumentFromPages loads page 1 while this is still null.
       */
      EnginePage page;
   }

   /**
    * Page handle returned by loadPage, linked back to its document.
    */
   private class EnginePage
   {
      public EngineDocument document;
      public Image image;
   }

   private boolean _initialized = false;
   /**
    * This Panel is never shown; it serves as the image observer, the MediaTracker target and the
    * factory for filtered images.
    */
   private Component _mediaTrackingComponent = new Panel();

   /**
    *  This method initializes the engine.
    *
    * @param callbackInterface Callback implementation used by the engine.
    * @param engineInitParms Key-value pairs to configure the engine.
    */
   @Override
   public void initialize(CMBDocumentEngineCallbacks callbackInterface,
      Properties engineInitParms)
   {
      // The callbacks and parameters are ignored; initializing only sets the flag.
      _initialized = true;
   }

   /**
    *  This method terminates the engine.
    */
   @Override
   public void terminate()
   {
      _initialized = false;
   }

   /**
    *  This method queries whether the engine is initialized.
    *
    * @return <code>true</code> if engine is initialized
    */
   @Override
   public boolean isInitialized()
   {
      return _initialized;
   }

   /**
    *  This method queries whether a certain document type is supported.
    *
    * @param mimeType A constant identifying the document type whose support has to be
    *                 queried.
    * @return <code>true</code> if the document type is supported, <code>false
    *         </code> otherwise.
    */
   @Override
   public boolean canLoadDocument(String mimeType)
   {
      // Matching ignores case here, while canPaginate, canRotate, canInvert and the scale methods
      // compare exactly, so "image/jpg" or "IMAGE/JPEG" loads but matches none of those checks.
      return mimeType.equalsIgnoreCase("image/gif") ||
             mimeType.equalsIgnoreCase("image/jpeg") ||
             mimeType.equalsIgnoreCase("image/jpg") ||
             mimeType.equalsIgnoreCase("text/url");
   }

   /**
    *  This method loads a document into the engine. The engine will store all
    *  arguments together with any relevant meta-data. Any arguments which are
    *  not used by this particular engine are simply ignored.
    *
    * @param partStream The data stream used to load the document.
    * @param numberOfParts The number of data parts for multipart file.
    * @param mimeType The MIME type of the document.
    * @param annotationStream The data stream that provide the annotation.
    * @param resourceStream The data stream that provide the resources
    *                       required to render annotations.
    * @return An engine specific handle, which identifies this document.
    */
   @Override
   public Object loadDocument(InputStream partStream, int numberOfParts,
      String mimeType, InputStream annotationStream, InputStream resourceStream)
      throws IOException
   {
      EngineDocument document = new EngineDocument();
      document.mimeType = mimeType;

      // The whole stream is read into memory and is not closed here; numberOfParts,
      // annotationStream and resourceStream are ignored.
      ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream(32076);
      byte bytebuf[] = new byte[32767];

      int bytesRead = 0;
      // read returns -1 only at end of stream, which ends the loop; a read of 0 bytes writes
      // nothing and the loop goes on.
      while (bytesRead >= 0)
      {
         bytesRead = partStream.read(bytebuf);
         if (bytesRead >= 0)
         {
            byteArrayStream.write(bytebuf, 0, bytesRead);
         }
      }
      document.data = byteArrayStream.toByteArray();

      return document;
   }

   /**
    *  This method informs the engine that the specified document is no longer
    *  used and may be removed.
    *
    * @param hDocument The document handle returned by loadDocument().
    */
   @Override
   public void dropDocument(Object hDocument)
   {
      // We don't cache any data
   }

   /**
    *  This method queries whether a certain document type is supported.
    *
    * @param mimeType Type of document to test.
    * @param destMimeType The MIME type of the destination data or the MIME
    *                     type for file extension when output is written to a
    *                     file.
    * @return <code>true</code> if the document type can be written in the
    *         specified format, <code>false</code> otherwise.
    */
   @Override
   public boolean canWriteDocument(String mimeType, String destMimeType)
   {
      // Identical types are always writable because writeDocument then copies the stored bytes
      // unchanged; the comparison is case-sensitive.
      if (mimeType.equals(destMimeType))
      {
         return true;
      }
      else if (mimeType.equals("text/url") &&
         destMimeType.equals("text/html"))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    *  This method writes a certain document to the specified stream.
    *  The document is written in the format specified by MIME type
    *  <code>destMimeType</code>.
    *
    * @param hDocument The document handle returned by loadDocument().
    * @param destMimeType The MIME type of the destination data or the MIME
    *                     type for file extension when output is written to a
    *                     file.
    * @param output The data stream where to write the data.
    */
   @Override
   public void writeDocument(Object hDocument, String destMimeType,
      OutputStream output) throws IOException
   {
      EngineDocument document = (EngineDocument) hDocument;
      // Only the text/url to text/html pair is converted; every other pair writes the loaded bytes
      // unchanged, whatever destMimeType says.
      if (document.mimeType.equals("text/url") &&
         destMimeType.equals("text/html"))
      {
         // The escaped bytes are reused in the meta tag, the href and the link text, so quotes and
         // angle brackets in the URL stay inside the attribute values as entities.
         byte[] url = escapeHtml(document.data);

         // Create an HTML document with a meta refresh tag to load
         // the file from the given URL
         output.write("<html>\n".getBytes());

         output.write("  <head>\n".getBytes());
         // A refresh delay of 0 seconds makes a browser load the URL at once; the link in the body
         // is there for when the refresh is not followed.
         output.write(
            "    <meta http-equiv=\"Refresh\" content=\"0;URL=".getBytes());
         output.write(url);
         output.write("\">\n".getBytes());
         output.write("  </head>\n".getBytes());

         output.write("  <body>\n".getBytes());
         output.write("  <a href=\"".getBytes());
         output.write(url);
         output.write("\">".getBytes());
         output.write(url);
         output.write("</a>\n".getBytes());
         output.write("  </body>\n".getBytes());

         output.write("</html>".getBytes());
      }
      else
      {
         output.write(document.data);
      }
   }

   /**
    *  Escapes the characters that are special in HTML text and attributes.
    *
    * @param data The raw text.
    * @return The escaped text.
    */
   private static byte[] escapeHtml(byte[] data)
   {
      // Bytes are decoded and re-encoded with the platform default charset, so non-ASCII URLs come
      // back the same only if that charset can represent them.
      String text = new String(data);
      StringBuffer escaped = new StringBuffer(text.length());
      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         switch (c)
         {
            case '&':
               escaped.append("&amp;");
               break;
            case '<':
               escaped.append("&lt;");
               break;
            case '>':
               escaped.append("&gt;");
               break;
            case '"':
               escaped.append("&quot;");
               break;
            case '\'':
               escaped.append("&#39;");
               break;
            default:
               escaped.append(c);
         }
      }
      // For example "a?x=1&y=2" becomes "a?x=1&amp;y=2".
      return escaped.toString().getBytes();
   }

   /**
    *  Query if the engine supports pagination for the specified document type.
    *
    * @param mimeType A constant identifying the document type whose pagination support
    *                 has to be queried.
    * @return <code>true</code> if pagination for the document type is
    *         supported, <code>false</code> otherwise.
    */
   @Override
   public boolean canPaginate(String mimeType)
   {
      // Exact, case-sensitive match; "image/jpg" passes canLoadDocument but not this check.
      return mimeType.equals("image/jpeg") ||
             mimeType.equals("image/gif");
   }

   /**
    *  This method queries the total number of pages of a document.
    *
    * @param hDocument The document handle returned by loadDocument().
    * @return Total number of pages in the document.
    */
   @Override
   public int getNumberOfPages(Object hDocument)
   {
      // Every document counts as one page, text/url included.
      return 1;
   }

   /**
    *  This method retrieves a certain page of a document.
    *
    * @param hDocument The document handle returned by loadDocument().
    * @param pageNumber The page number to load.
    * @return The page handle or null on error.
    */
   @Override
   public Object loadPage(Object hDocument, int pageNumber)
   {
      EngineDocument document = (EngineDocument) hDocument;
      EnginePage page = new EnginePage();
      page.document = document;
      // The document keeps only the latest page; loading again replaces this link.
      document.page = page;

      try
      {
         // createImage returns before the data is decoded; the tracker below waits for decoding to
         // finish.
         page.image = Toolkit.getDefaultToolkit().createImage(document.data);
      }
      catch (Exception e)
      {
         return null;
      }

      // Wait for the image to be loaded.
      try
      {
         MediaTracker tracker = new MediaTracker(_mediaTrackingComponent);
         tracker.addImage(page.image, 0);
         // waitForID blocks until the image is loaded or has failed; an interrupt ends the wait
         // early and the width check below decides the result.
         tracker.waitForID(0);
      }
      catch (InterruptedException e)
      {
      }

      // Make sure that the image was loaded correctly
      if (page.image.getWidth(_mediaTrackingComponent) <= 0)
      {
         // A width of 0 or less means no usable pixels, so null reports the page as not loadable.
         return null;
      }

      return page;
   }

   /**
    *  This method informs the engine that the specified page is no longer in
    *  use and may be removed from cache.
    *
    * @param hPage The page handle returned by loadPage().
    */
   @Override
   public void dropPage(Object hPage)
   {
      EnginePage page = (EnginePage) hPage;
      // flush frees the decoded pixels; if the image is drawn again it is decoded again from its
      // source.
      page.image.flush();
   }

   /**
    *  This method retrieves the width of a document page.
    *
    * @param hPage The page handle returned by loadPage().
    * @return Width of the page in inches.
    */
   @Override
   public double getPageWidth(Object hPage)
   {
      EnginePage page = (EnginePage) hPage;
      // 150 pixels per inch: a 1500-pixel-wide image is reported as 10.0 inches.
      return page.image.getWidth(_mediaTrackingComponent) / 150.0;
   }

   /**
    *  This method retrieves the height of a document page.
    *
    * @param hPage The page handle returned by loadPage().
    * @return Height of the page in inches.
    */
   @Override
   public double getPageHeight(Object hPage)
   {
      EnginePage page = (EnginePage) hPage;
      return page.image.getHeight(_mediaTrackingComponent) / 150.0;
   }

   /**
    *  This method queries whether rotation is supported for the document.
    *  
    *  @param hDocument The document handle returned by loadDocument().
    *  @param destMimeType The MIME type of the destination data or the MIME 
    *                      type for file extension when output is written to a
    *                      file.
    *  @return <code>true</code> if rotation is supported, <code>false</code>
    *          otherwise.
    */
   @Override
   public boolean canRotate(Object hDocument, String destMimeType)
   {
      EngineDocument document = (EngineDocument) hDocument;
      return document.mimeType.equals("image/gif") ||
             document.mimeType.equals("image/jpeg");
   }

   /**
    *  This method retrieves the minimum scale supported for the document page.
    *  The minimum scale represents a reasonable minimum for ImageEditor.
    *
    * @param hDocument The document handle returned by loadDocument().
    * @param destMimeType The MIME type of the destination data or the MIME
    *                     type for file extension when output is written to a
    *                     file.
    * @return Minimum scale of the page.
    */
   public double getMinScale(Object hDocument, String destMimeType)
   {
      EngineDocument document = (EngineDocument) hDocument;
      // Image types allow scales from 1/80 (0.0125) up to 4.0; every other type is fixed at 1.0.
      return document.mimeType.equals("image/gif") ||
             document.mimeType.equals("image/jpeg") ? 1.0 / 80 : 1.0;
   }

   /**
    *  This method retrieves the maximum scale supported for the document page.
    *  The maximum scale represents a reasonable maximum for ImageEditor.
    *
    * @param hDocument The document handle returned by loadDocument().
    * @param destMimeType The MIME type of the destination data or the MIME
    *                     type for file extension when output is written to a
    *                     file.
    * @return Maximum scale of the page.
    */
   public double getMaxScale(Object hDocument, String destMimeType)
   {
      EngineDocument document = (EngineDocument) hDocument;
      return document.mimeType.equals("image/gif") ||
             document.mimeType.equals("image/jpeg") ? 4.0 : 1.0;
   }

   /**
    *  This method queries whether enhancement rendering is supported for a
    *  certain page or not.
    *
    * @param hDocument The document handle returned by loadDocument().
    * @param destMimeType The MIME type of the destination data or the MIME
    *                     type for file extension when output is written to a
    *                     file.
    * @return <code>true</code> if enhancement is supported, <code>false
    *         </code>otherwise.
    */
   @Override
   public boolean canEnhance(Object hDocument, String destMimeType)
   {
      return false;
   }

   /**
    *  This method queries whether inversion rendering is supported for a certain
    *  page or not.
    *
    * @param hDocument The document handle returned by loadDocument().
    * @param destMimeType The MIME type of the destination data or the MIME
    *                     type for file extension when output is written to a
    *                     file.
    * @return <code>true</code> if inversion is supported, <code>false</code>
    *         otherwise.
    */
   @Override
   public boolean canInvert(Object hDocument, String destMimeType)
   {
      EngineDocument document = (EngineDocument) hDocument;
      return document.mimeType.equals("image/gif") ||
             document.mimeType.equals("image/jpeg");
   }

   /**
    *  This method queries whether showing annotations over the document
    *  is supported for a certain page or not.
    *
    * @param hDocument The document handle returned by loadDocument().
    * @param destMimeType The MIME type of the destination data or the MIME
    *                     type for file extension when output is written to a
    *                     file.
    * @return <code>true</code> if showing annotations is supported, <code>false
    *         </code> otherwise.
    */
   @Override
   public boolean canShowAnnotations(Object hDocument, String destMimeType)
   {
      return false;
   }

   /**
    *  This method queries whether a certain page can be written in a
    *  specific format.
    *
    * @param sourceMimeType Type of document to test.
    * @param destMimeType The MIME type of the destination data or the MIME
    *                     type for file extension when output is written to a
    *                     file.
    * @return <code>true</code> if the document can be written in the specified
    *         format, <code>false</code> otherwise.
    */
   @Override
   public boolean canWritePage(String sourceMimeType, String destMimeType)
   {
      // Only JPEG output is offered, whatever the source type, because writePage always encodes
      // JPEG.
      if (destMimeType.equals("image/jpeg"))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    *  This method writes a certain page of a document as a JPEG image.
    *
    * @param hPage The page handle returned by loadPage().
    * @param rotation 0, 1, 2 or 3 for a rotation of 0, 90, 180 or 270 degrees.
    * @param scale The scale factor. The scale defines the ratio between the size of the screen
    *              image to the size of the printed or saved image.
    * @param enhance Enhancement is not supported; must be false.
    * @param invert If TRUE, will invert the page colors.
    * @param withAnnotations Annotations are not supported; must be false.
    * @param output The stream where to write the data.
    * @param destMimeType The MIME type of the destination data or the MIME
    *                     type for file extension when output is written to a
    *                     file.
    */
   @Override
   public void writePage(Object hPage, int rotation, double scale,
      boolean enhance, boolean invert, boolean withAnnotations,
      OutputStream output, String destMimeType) throws IOException
   {
      Image pageImage = getPageImage(hPage, rotation, scale, enhance, invert,
         withAnnotations);

      // Rotation by 90 or 270 degrees swaps width and height, so the buffer is sized from the
      // processed image, not the original page.
      int width = pageImage.getWidth(_mediaTrackingComponent);
      int height = pageImage.getHeight(_mediaTrackingComponent);
      // TYPE_INT_RGB has no alpha, so transparent pixels are drawn over the white background and
      // come out white in the JPEG.
      BufferedImage bufImage = new BufferedImage(width, height,
         BufferedImage.TYPE_INT_RGB);
      Graphics2D g2 = bufImage.createGraphics();
      g2.setClip(0, 0, width, height);
      g2.drawImage(pageImage, 0, 0, Color.white, _mediaTrackingComponent);
      g2.dispose();

      // destMimeType is not consulted here; the output is always JPEG, and the stream is left
      // open.
      JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(output);
      encoder.encode(bufImage);
   }

   /**
    *  This method queries whether writing a specified page range of a
    *  certain document into a new document in a specific format is supported
    *  or not.
    *
    * @param documentMimeType Type of document to test.
    * @param destMimeType The MIME type of the destination data or the MIME
    *                     type for file extension when output is written to a
    *                     file.
    * @return <code>true</code> if writing the document is supported, <code>false
    *         </code> otherwise.
    */
   @Override
   public boolean canWriteDocumentFromPages(String documentMimeType,
      String destMimeType)
   {
      return canWritePage(documentMimeType, destMimeType);
   }

   /**
    *  This method writes the page of the document into a new document.
    *  Only the single page of the document is written.
    *
    * @param hDocument The document handle returned by loadDocument().
    * @param startingPage First page to write.
    * @param endingPage Last page to write.
    * @param destMimeType The MIME type of the destination data or the MIME
    *                     type for file extension when output is written to a
    *                     file.
    * @param output The stream where to write the data.
    * @param withAnnotations Annotations are not supported; must be false.
    */
   @Override
   public void writeDocumentFromPages(Object hDocument, int startingPage,
      int endingPage, String destMimeType, OutputStream output,
      boolean withAnnotations) throws IOException
   {
      EngineDocument document = (EngineDocument) hDocument;
      // startingPage and endingPage are ignored; the single page is loaded on demand when loadPage
      // has not yet run.
      if (document.page == null || document.page.image == null
         || document.page.image.getWidth(_mediaTrackingComponent) <= 0)
      {
         if (this.loadPage(hDocument, 1) == null)
         {
            throw new IOException("The page could not be loaded");
         }
      }

      // The page is written at its own size, unrotated and uninverted.
      writePage(document.page, 0, 1.0, false, false, withAnnotations, output,
         destMimeType);
   }

   /**
    *  This method queries whether the rendering of the specified page
    *  is already supported.
    *
    * @param mimeType A constant identifying the document type whose
    *                 support has to be queried.
    * @return <code>true</code> if the document can be rendered as a
    *         Java Image, <code>false<code> otherwise.
    */
   @Override
   public boolean canProvidePageImage(String mimeType)
   {
      if (mimeType.equals("image/jpeg") ||
         mimeType.equals("image/gif"))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    *  This method renders a certain page of a document using the specified view
    *  information. The engine must create a Java image based on this data.
    *
    * @param hPage The page handle returned by loadPage().
    * @param rotation 0, 1, 2 or 3 for a rotation of 0, 90, 180 or 270 degrees.
    *                 Use 0 if no rotation shall occur.
    * @param scale The scale factor. The scale defines the ratio between the size of the screen
    *              image to the size of the printed or saved image.
    * @param enhance Enhancement is not supported; must be false.
    * @param invert If TRUE, will invert the page colors.
    * @param withAnnotations Annotations are not supported; must be false.
    * @return The Java image.
    */
   @Override
   public Image getPageImage(Object hPage, int rotation, double scale,
      boolean enhance, boolean invert, boolean withAnnotations)
   {
      EnginePage page = (EnginePage) hPage;

      Image image = page.image;

      int width = image.getWidth(_mediaTrackingComponent);
      int height = image.getHeight(_mediaTrackingComponent);

      // Enhancement is not supported
      if (enhance)
      {
         // This check comes before any image work, so enhance=true always fails with a
         // RuntimeException, whatever the other settings.
         throw new RuntimeException(
            PViewerUtilities.getMessage("DocumentEngine.enhanceNotSupported"));
      }

      // Annotations are not supported
      if (withAnnotations)
      {
         throw new RuntimeException(PViewerUtilities.getMessage(
            "DocumentEngine.annotationsNotSupported"));
      }

      // Apply scale
      if (scale != 1.0)
      {
         // Sizes truncate toward zero: scale 0.5 on a 101 x 75 image gives 50 x 37. Scaling comes
         // before rotation, so it uses the unrotated width and height.
         image = image.getScaledInstance(
            (int) (scale * width), (int) (scale * height), Image.SCALE_DEFAULT);
      }

      // Apply rotation
      if (rotation != ROTATE_0)
      {
         RotateFilter rotateFilter = new RotateFilter(rotation);
         // Each filter produces a new image, so rotation works on the scaled pixels and inversion
         // on the rotated ones.
         image = _mediaTrackingComponent.createImage(
            new FilteredImageSource(image.getSource(), rotateFilter));
      }

      // Apply inversion
      if (invert)
      {
         ImageFilter invertFilter = new InvertFilter();
         image = _mediaTrackingComponent.createImage(
            new FilteredImageSource(image.getSource(), invertFilter));
      }

      // Wait for the filtered image to be produced
      if (image != page.image)
      {
         try
         {
            // Filtered images are produced lazily; waiting here hands callers an image whose size
            // is already known. The unchanged page image was already loaded by loadPage.
            MediaTracker tracker = new MediaTracker(_mediaTrackingComponent);
            tracker.addImage(image, 0);
            tracker.waitForID(0);
         }
         catch (InterruptedException e)
         {
         }
      }

      return image;
   }

   /**
    * Rotates clockwise by quarter turns, 0 to 3 for 0, 90, 180 or 270 degrees. Pixels are gathered
    * in a buffer and sent to the consumer in one call at imageComplete.
    */
   class RotateFilter extends ImageFilter
   {
      int _rotation;
      int _width, _height;
      int _rwidth, _rheight;
      ColorModel _model;
      byte _bytePixels[];
      int _intPixels[];

      public RotateFilter(int rotation)
      {
         _rotation = rotation;
      }

      @Override
      public void setDimensions(int width, int height)
      {
         _width = width;
         _height = height;

         // 0 and 180 degrees keep the dimensions, 90 and 270 swap them
         if (_rotation == ROTATE_0 ||
            _rotation == ROTATE_180)
         {
            _rwidth = width;
            _rheight = height;
         }
         else
         {
            _rwidth = height;
            _rheight = width;
         }
         // The consumer must get the rotated size before any pixels arrive; the pixels come only
         // at imageComplete.
         consumer.setDimensions(_rwidth, _rheight);

         // Resetting the buffers lets each new image start empty; each buffer is allocated at the
         // first setPixels call of its pixel type.
         _bytePixels = null;
         _intPixels = null;
      }

      @Override
      public void setPixels(int x, int y, int w, int h, ColorModel model,
         byte[] pixels, int off, int scansize)
      {
         _model = model;

         if (_bytePixels == null)
         {
            _bytePixels = new byte[_rwidth * _rheight];
         }

         for (int i = 0; i < w * h; i++)
         {
            // With rotation 1, a 4 x 3 image becomes 3 x 4, and source pixel (0, 0) lands at (2,
            // 0), the top-right corner.
            int m = x + i % w;
            int n = y + i / w;

            int rm, rn;

            if (_rotation == ROTATE_0)
            {
               rm = m;
               rn = n;
            }
            else if (_rotation == ROTATE_90)
            {
               rm = _rwidth - n - 1;
               rn = m;
            }
            else if (_rotation == ROTATE_180)
            {
               rm = _rwidth - m - 1;
               rn = _rheight - n - 1;
            }
            else // 270 degrees
            {
               rm = n;
               rn = _rheight - m - 1;
            }

            // Buffer index is row-major in the rotated size: row rn, column rm.
            _bytePixels[_rwidth * rn + rm] = pixels[off + (i / w) * scansize + i % w];
         }
      }

      @Override
      public void setPixels(int x, int y, int w, int h, ColorModel model,
         int[] pixels, int off, int scansize)
      {
         _model = model;

         if (_intPixels == null)
         {
            _intPixels = new int[_rwidth * _rheight];
         }

         for (int i = 0; i < w * h; i++)
         {
            int m = x + i % w;
            int n = y + i / w;

            int rm, rn;

            if (_rotation == ROTATE_0)
            {
               rm = m;
               rn = n;
            }
            else if (_rotation == ROTATE_90)
            {
               rm = _rwidth - n - 1;
               rn = m;
            }
            else if (_rotation == ROTATE_180)
            {
               rm = _rwidth - m - 1;
               rn = _rheight - n - 1;
            }
            else // 270 degrees
            {
               rm = n;
               rn = _rheight - m - 1;
            }

            _intPixels[_rwidth * rn + rm] = pixels[off + (i / w) * scansize + i % w];
         }
      }

      @Override
      public void imageComplete(int status)
      {
         // If the producer used both pixel types, both buffers are sent; then completion is
         // reported.
         if (_bytePixels != null)
         {
            consumer.setPixels(
               0, 0, _rwidth, _rheight, _model, _bytePixels, 0, _rwidth);
         }
         if (_intPixels != null)
         {
            consumer.setPixels(
               0, 0, _rwidth, _rheight, _model, _intPixels, 0, _rwidth);
         }

         consumer.imageComplete(status);
      }

      /**
       * Left empty, so requests to resend pixels in top-down, left-right order are ignored.
       */
      @Override
      public void resendTopDownLeftRight(ImageProducer ip)
      {
      }
   }

   /**
    * Inverts red, green and blue and leaves alpha unchanged.
    */
   class InvertFilter extends RGBImageFilter
   {
      public InvertFilter()
      {
         // With an indexed color model, only the palette entries are filtered, not each pixel.
         canFilterIndexColorModel = true;
      }

      @Override
      public int filterRGB(int x, int y, int rgb)
      {
         // XOR with 0xffffff flips the 24 color bits: opaque red 0xffff0000 becomes 0xff00ffff,
         // which is cyan.
         return rgb ^ 0xffffff;
      }
   }
}
