package com.ibm.mm.viewer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JPanel;

/**
 * Preview Panel for pageable document
 */
 
class PrintPreviewPanel extends JPanel {
   private Pageable pageable;
   /**
    * Zero-based page index, kept within 0 to getNumberOfPages() - 1 by flipPage.
    */
   private int currentPage = 0;

   /**
    * Constructor method for PrintPreviewPanel Class. 
    * @param doc Pageable object
    */
   public PrintPreviewPanel(Pageable doc) {
      pageable = doc;
   }

   /**
    * Prints a page, depending on the graphics context's current view
    * @param g Graphics object
    */
   public void paintComponent(Graphics g) {
       super.paintComponent(g);
      Graphics2D g2 = (Graphics2D) g;
      PageFormat pageFormat = pageable.getPageFormat(currentPage);
      double pw = pageFormat.getWidth();
      double ph = pageFormat.getHeight();
      // One pixel less, so the outline's right and bottom edges stay inside the panel.
      double sw = getWidth() - 1.0;
      double sh = getHeight() - 1.0;
      double scale;
      double xoffset;
      double yoffset;
      // Compares aspect ratios. A 612x792 page in a 799x599 panel fits by height: scale is about
      // 0.756, and xoffset is about 168, which centres it.
      if (pw / ph < sw / sh) // scale by height
      {
         scale = sh / ph;
         xoffset = 0.5 * (sw - scale * pw);
         yoffset = 0.0;
      } else // scale by width
      {
         scale = sw / pw;
         xoffset = 0.0;
         yoffset = 0.5 * (sh - scale * ph);
      }
      g2.translate((float) xoffset, (float) yoffset);
      g2.scale(scale, scale);
      Rectangle2D page = new Rectangle2D.Double(0, 0, pw, ph);
      g2.setPaint(Color.white);
      g2.fill(page);
      g2.setPaint(Color.black);
      g2.draw(page);

      Printable printable = pageable.getPrintable(currentPage);
      System.out.println("printable:"+printable);
      try {
         printable.print(g2, pageFormat, currentPage);
      } catch (PrinterException e) {
         // When the page fails to print, an X across the page is drawn instead.
         g2.draw(new Line2D.Double(0, 0, pw, ph));
         g2.draw(new Line2D.Double(0, ph, pw, 0));
      }
   }

   /**
    * Advances Pages
    * @param diff Number of pages to move by
    */
   public void flipPage(int diff) {
      int newPage = currentPage + diff;
      // Moves outside the page range are ignored and nothing is repainted.
      if (0 <= newPage && newPage < pageable.getNumberOfPages()) {
         currentPage = newPage;
         repaint();
      }
   }
}
