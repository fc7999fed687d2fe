/*
 * Prints a text file as a pageable job whose page data is this object, with one fixed monospaced
 * font. buildPages reads the file once, splits pages at form-feed bytes (0x0C), stores each page's
 * byte range, and tracks the widest line and the most lines on any page. When the print service
 * renders a page, the shared LinePrintable rereads only that page's range, splits it at newlines,
 * and scales the text so the widest line and the longest page fit the imageable area. buildPages
 * must run before printLineDoc, because the page list starts empty. The page read last is cached,
 * so repeated render calls for one index do not reopen the file.
 */
package com.ibm.ecm.applets.print;

import com.ibm.ecm.applets.AppletLogger;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Vector;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

public class PrintableLineDoc implements Pageable {

    // Number of bytes to be read from a file at a time
    private static final int BLOCK_SIZE = 33000;

    private final File dataFile;
    private final PrintRequestAttributeSet aset;
    private final PageFormat pageFormat;
    private final PrintService printSvc;
    /**
     * Page byte ranges in file order; a Vector index equals the pageIndex the print system passes
     * to the renderer.
     */
    private Vector<LineDataPage> pages;
    /**
     * The page whose lines were read last; getPageLines compares against it by identity.
     */
    private LineDataPage cachedPage;

    private Font font;
    /**
     * The largest count of newline bytes found on one page, used for the vertical scale.
     */
    private int maxPageLines;
    /**
     * Starts as a single space, because TextLayout rejects an empty string and buildPages and
     * print both build a layout from this value.
     */
    private String widestLine;

    /**
     * Zero in both factors means not yet computed; the first print call sets them and every later
     * page reuses them.
     */
    private double docScaleYFactor;
    private double docScaleXFactor;
	private LinePrintable renderer;

    /**
     * With the PAGEABLE service-formatted flavor, the print data is this object, and the service
     * calls getNumberOfPages, getPageFormat and getPrintable to render it.
     */
    private final DocFlavor flavor;
    {
        flavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
    }

    public PrintableLineDoc(File file, PrintService printSvc, PrintRequestAttributeSet aset, PageFormat pageFormat) {
    	final String methodName = "PrintableLineDoc";
        AppletLogger.logEntry(this, methodName);
        dataFile = file;
        this.printSvc = printSvc;
        this.aset = aset;
        this.pageFormat = pageFormat;
        // Measuring and drawing both use this one font, so the computed scale matches the glyphs
        // that are drawn.
        font = new Font("Monospaced", Font.BOLD, 14);
        maxPageLines = 0;
        widestLine = " ";
        pages = new Vector<LineDataPage>();
        cachedPage = null;
        docScaleYFactor = 0;
        docScaleXFactor = 0;
        renderer = new LinePrintable();
        AppletLogger.logExit(this, methodName);
    }

    public void buildPages(Graphics2D g2d) {
    	final String methodName = "buildPages";
        AppletLogger.logEntry(this, methodName);
        int numread = 0, lineCount=0, byteCount = 0, pageOffset = 0, total = 0, pageNum = 0;
        // b holds one block read from the file; bLine gathers the bytes of the current line,
        // leaving out newline and form-feed bytes.
        byte[] b = new byte[BLOCK_SIZE], bLine = new byte[BLOCK_SIZE];
        TextLayout widestLineLayout = g2d != null ? new TextLayout(widestLine, font, g2d.getFontRenderContext()) : null;

        FileInputStream fis = null;
        try {
            fis = getProtectedFileInputStream();
        } catch (PrivilegedActionException pe) {
            AppletLogger.logError(this, methodName, AppletLogger.getStackTraceAsString(pe));
            // nothing to build since the file was never opened
            return;
        }

        try {
            while ((numread = fis.read(b, 0, BLOCK_SIZE)) != -1) {
                for(int i = 0; i < numread; i++) {
                    if(b[i] == 0x0A) {
                        // bLine is zero-filled past byteCount, so the decoded string ends in NUL
                        // characters; trim removes them together with any carriage return before
                        // the newline and any surrounding spaces.
                        String line = new String(bLine, "UTF-8");
                        line = line.trim();
                        lineCount++;
                        byteCount=0;
                        bLine = new byte[BLOCK_SIZE];
                        if(g2d != null && line.length() > 0) { // without g2d, the widest line is the one with the most characters
                            TextLayout layout = new TextLayout(line, font, g2d.getFontRenderContext());
                            // if advance is greater then reset widest layout and update widest line
                            if(layout.getVisibleAdvance() > widestLineLayout.getVisibleAdvance()) {
                                widestLineLayout = layout;
                                widestLine = line;
                                AppletLogger.logDebug(this, methodName, "Widest line [" + widestLine + "]");
                            }
                        } 
                        else if(line.length() > widestLine.length()) {
                            widestLine = line;
                            AppletLogger.logDebug(this, methodName, "Widest line [" + widestLine + "]");
                        }
                    }
                    else if(b[i] == 0x0C) {
                        // total + i is the absolute file offset of the form feed, so the page ends
                        // one byte before it and the next page starts one byte after it; a form
                        // feed at offset 100 gives a page ending at 99 and a next start of 101.
                        LineDataPage p = new LineDataPage(pageOffset, total + i - 1, pageNum++);
                        pages.addElement(p);
                        // lineCount still holds this page's newlines here, before it is reset.
                        maxPageLines = Math.max(lineCount, maxPageLines);
                        pageOffset = total + i + 1;
                        lineCount=0;
                        byteCount=0;
                        bLine = new byte[BLOCK_SIZE];
                    }
                    else {
                        // Lines longer than the buffer double its capacity, for example from 33000
                        // to 66000 bytes, keeping the bytes already copied.
                        if(byteCount == bLine.length) {
                            bLine = Arrays.copyOf(bLine, bLine.length * 2);
                        }
                        bLine[byteCount++] = b[i];
                    }
                }
                // After this step total is the absolute offset of the next block's first byte,
                // which the offset arithmetic above relies on.
                total += numread;
            }
            // Text after the last form feed, or the whole file if it has none, becomes the final
            // page; when the file ends right after a form feed, pageOffset equals total and no
            // empty page is added, and an empty file yields zero pages.
            if(pageOffset < total) {
                LineDataPage p = new LineDataPage(pageOffset, total - 1, pageNum);
                pages.addElement(p);
                maxPageLines = Math.max(lineCount, maxPageLines);
            }
            fis.close();
            AppletLogger.logDebug(this, methodName, "Document completed with " + pages.size() + " pages");
            AppletLogger.logDebug(this, methodName, "Document completed with " + maxPageLines + " max lines on a page");
        } catch (IOException ioe) {
            AppletLogger.logError(this, methodName, AppletLogger.getStackTraceAsString(ioe));
            // Pages added before the read error stay in the list and remain printable.
            return;
        } finally {
            try {
                fis.close();
            } catch (IOException ioe) {
                AppletLogger.logError(this, methodName, AppletLogger.getStackTraceAsString(ioe));
            }
        }
        AppletLogger.logExit(this, methodName);
    }

    /**
     * Vector.elementAt throws for an index beyond the last page; the renderer turns that exception
     * into NO_SUCH_PAGE, which is how the print system learns where the document ends.
     */
    public Vector<String> getPageLines(int pageNum) throws Exception {        
	    FileInputStream fis = null;
	    LineDataPage page = pages.elementAt(pageNum);
	    Vector<String> vectLines = new Vector<String>();
	    byte[] b;
	    final String methodName = "getPageLines";

        // dont bother creating a new page if it's the same cached
	    if(page == cachedPage) {
	        vectLines = cachedPage.getLines();	 
	    }
	    else {
			int numRead = 0;
			int numToRead = 0;
			int numToSkip = 0;    
	        try {
	            fis = getProtectedFileInputStream();
	        } catch (PrivilegedActionException pe) {
	            AppletLogger.logError(this, methodName, AppletLogger.getStackTraceAsString(pe));
	            return null;
	        }
	        
	        // skip to the start position
	        while(numToSkip != page.getStartOffset()) {
	            numToSkip += fis.skip(page.getStartOffset() - numToSkip);
	        }
	    
	        // read till end of page
	        numToRead = (int)(page.getEndOffset() - page.getStartOffset()+ 1);
	        b = new byte[numToRead];
	        // read may return fewer bytes than requested, so the count is accumulated until the
	        // whole page is in the array.
	        while(numRead != numToRead) {
	            numRead += fis.read(b, numRead, (numToRead - numRead));
	        }        
			fis.close();
			
			// parse the page into lines
	        String tryThis = new String(b, "UTF-8");
	        // Unlike buildPages, no trim is applied here, so a carriage return before a newline
	        // stays in its line; String.split drops trailing empty strings, so blank lines at the
	        // end of a page are not drawn.
	        String[] lines = tryThis.split("\\n");
	        for(int i=0; i<lines.length; i++){
	            vectLines.addElement(lines[i]);
	        }
	        // Only one page is cached; reading another page replaces it, and the lines stay stored
	        // on the page object.
	        cachedPage = page;
	        cachedPage.setLines(vectLines);
	    }	    
        return vectLines;
	}

	/**
	 * Opening the file inside doPrivileged makes the file read depend on this code's own
	 * permissions rather than those of its callers; a FileNotFoundException arrives wrapped in
	 * PrivilegedActionException, which is logged and rethrown.
	 */
	private FileInputStream getProtectedFileInputStream() throws PrivilegedActionException {
	    final String methodName = "getProtectedFileInputStream";
	    FileInputStream fis = null;
        try {
            fis = (FileInputStream) 
                    AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                        public Object run() throws FileNotFoundException {
                            return new FileInputStream(dataFile);
                        }
                    });
        } catch (PrivilegedActionException pve) {
            AppletLogger.logError(this, methodName, "Unable to open file stream " + dataFile.getAbsolutePath() +
                 " for writing data");
            throw pve;    
        }
        return fis;
	}
    
    /**
     * Returns true once print returns without an exception; later job events reach only the
     * listener, which logs them.
     */
    public boolean printLineDoc(String docName) {
    	final String methodName = "printLineDoc";
        AppletLogger.logEntry(this, "printLineDoc");
        final Doc doc = new SimpleDoc(this, flavor, null);
        try {
            // The job name goes into the attribute set the caller supplied, replacing any JobName
            // already in it.
            aset.add(new JobName(docName, null));
            // execute the printing in a protection domain
            AccessController.doPrivileged(
                new PrivilegedExceptionAction<Object>() {
                    public Object run() throws PrintException {
                        DocPrintJob pj = printSvc.createPrintJob();
                        pj.addPrintJobListener(new LinePrintListener());
                        AppletLogger.logDebug(this, "printLineDoc", "Printing line document");
                        // A PrintException thrown here reaches the outer catch wrapped in
                        // PrivilegedActionException, and the method returns false.
                        pj.print(doc, aset);
                        return null;
                    }
                }
            );
        } catch (PrivilegedActionException pve) {
            AppletLogger.logError(this, "printLineDoc", AppletLogger.getStackTraceAsString(pve));
            return false;
        } 
        return true;
	}
   
	/**
	 * Returns the total number of pages.
	 * @return the total number of pages
	 */
    public int getNumberOfPages() {
        return pages.size();
    }	
    
	/**
	 * Gets the <code>PageFormat</code> for the specified page.
	 * @param pageIndex the page number index
	 * @return the page format of the document, the same for every page
	 */
    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
        return pageFormat;
    }
    
	/**
	 * Gets the <code>Printable</code> for the specified page.
	 * @param pageIndex the page number index
	 * @return the printable of the document, the same for every page
	 */
    public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
        // The one renderer serves every page because it picks the byte range from the pageIndex
        // that print receives.
        return renderer;
    }
    
    private class LinePrintable implements Printable {

        public LinePrintable( ) {
                   
        }

        public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
            Graphics2D g2d = (Graphics2D) graphics;
            FontRenderContext frc = g2d.getFontRenderContext();
            double scale = 0; // use either one scale for x and y
            final String methodName = "print";
            
            Vector<String> pageLines;
            try {
                pageLines = getPageLines(pageIndex);
            } catch (Exception ex) {
                AppletLogger.logError(this, methodName, AppletLogger.getStackTraceAsString(ex));
                return NO_SUCH_PAGE;
            }

            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON); 
            
            g2d.setColor(Color.black);
            g2d.setFont(font);
            // The origin moves to the imageable area's corner before scaling, so the margin offset
            // itself is not scaled.
            g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            
            // The bounds height is used as the line pitch; its Y is negative (space above the
            // baseline), so its absolute value places the first baseline so the tallest glyph
            // starts at the top.
            Rectangle2D maxCharBounds = g2d.getFontMetrics(font).getMaxCharBounds(g2d);
            float lineHeight = (float) maxCharBounds.getHeight();
            float verticalOffset = (float) Math.abs(maxCharBounds.getY());
            
            // compute the scale once so the widest line and the longest page fit the imageable area
             if(docScaleXFactor == 0.0 && docScaleYFactor == 0.0) {
                 TextLayout wideLayout = new TextLayout(widestLine, font, frc);
                 // Imageable height 648 with bounds height 20 and 60 lines gives 0.54; width 468
                 // with a widest advance of 900 gives 0.52, and the smaller, 0.52, scales both
                 // axes so glyph proportions hold. With maxPageLines at 0, the Y factor divides by
                 // zero and becomes infinity, so the X factor wins.
                 docScaleYFactor = pageFormat.getImageableHeight() / (maxCharBounds.getHeight() * maxPageLines);
                 docScaleXFactor = pageFormat.getImageableWidth() / wideLayout.getVisibleAdvance();
             }
             // take either the x or y scale
             scale = Math.min(docScaleXFactor, docScaleYFactor);
             g2d.scale(scale, scale);
             
             // print the lines of this page
             for(int i=0; i < pageLines.size(); i++) {
                 String pText = pageLines.elementAt(i);
                 // drawString places text at its baseline, and each line steps down by lineHeight
                 // in unscaled units, which the scale set above then shrinks or enlarges.
                 g2d.drawString(pText, 0, verticalOffset);
                 verticalOffset += lineHeight;
             }
             return PAGE_EXISTS;
        }    
    }
    
    /**
     * Only logs job events; nothing here affects printing or the value printLineDoc returns.
     */
    private class LinePrintListener implements PrintJobListener {
        
        public LinePrintListener() {                   
        }

        public void printDataTransferCompleted(PrintJobEvent pje) {      
            AppletLogger.logDebug(this, "printDataTransferCompleted", "Data Transfer complete");
        }

        public void printJobCanceled(PrintJobEvent pje) {
            AppletLogger.logDebug(this, "printJobCanceled", "Job Canceled");
        }

        public void printJobCompleted(PrintJobEvent pje) {
            AppletLogger.logDebug(this, "printJobCompleted", "Job Complete");
        }

        public void printJobFailed(PrintJobEvent pje) {
            AppletLogger.logDebug(this, "printJobFailed", "Job FAIL");
        }

        public void printJobNoMoreEvents(PrintJobEvent pje) {
            AppletLogger.logDebug(this, "printJobNoMoreEvents", "No More Events");
        }

        public void printJobRequiresAttention(PrintJobEvent pje) {
            AppletLogger.logDebug(this, "printJobRequiresAttention", "Job needs ATTENTION");
        }
    } 
    
    /**
     * One page as an inclusive range of absolute file offsets, plus the lines cached after its
     * first read.
     */
    private class LineDataPage {
        private long startOffset;
        private long endOffset;
        private int pageNumber;
        /**
         * Null until getPageLines reads this page and stores its lines.
         */
        private Vector<String> lines;

        public LineDataPage(long start, long end, int page) {
            startOffset = start; 
            endOffset = end;
            pageNumber = page;
        }

        public long getStartOffset() {
            return startOffset;
        }
        public void setStartOffset(long startOffset) {
            this.startOffset = startOffset;
        }
        public long getEndOffset() {
            return endOffset;
        }
        public void setEndOffset(long endOffset) {
            this.endOffset = endOffset;
        }
        public int getPageNumber() {
            return pageNumber;
        }
        public void setPageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
        }
        public void setLines(Vector<String> lines) {
            this.lines = lines;
        }
        public Vector<String> getLines() {
            return lines;
        }        
   } 
}
