package com.ibm.mm.viewer;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;
import javax.swing.JCheckBox;

/**
 * This class is the base class for other printable/pageable objects in the document viewer.
 * It provides centralized printing support for the document viewer for the cases of custom
 * (non-document) print output. Objects such as the print books and covers, among others, are 
 * derived from it.
 * 
 */
public abstract class CMBCustomPageablePrintable extends JCheckBox implements Pageable, Printable
	{
	// The bookmark start index.
	int bookStartIndex=0;
	
	// Whether to print this pageable to the middle of the print page.
	boolean centerOnPage=true;

	// Format of the pageable specifying landscape versus portrait page.
	PageFormat pageFormat=new PageFormat();
	
	// The printer job associated with this pageable.
	PrinterJob printerJob=null;
	
	// Handle to the CMBDocument object associated with this Pageable.
	CMBDocument document=null;
	
	// Print request attributes.
	PrintRequestAttributeSet aset=null;
	
	// Handle to the document viewer object.
	CMBGenericDocViewer viewer=null;

	/**
	 * Constructor for the super class of printable items
	 * 
	 * @param name Name of the printable object
	 * @param state Render state of the checkbox
	 */
	public CMBCustomPageablePrintable(String name, boolean state)
		{
		// Extends JCheckBox so each custom print item can be shown as a selectable option. The
		// name is its label, and state is whether it starts checked.
		super(name,state);
		}
	
	/**
	 * Reports the page as printed to the document viewer.
	 */
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
		{
		// aset and viewer must be set before printing. pageIndex is 0-based, so it is made 1-based
		// before being mapped through the requested page ranges for the status event.
		PageRanges pageRanges=(PageRanges)aset.get(PageRanges.class);
		viewer.fireCMBDocPrintStatusEvent(4, 1, PPagePrintable.getPageNumberFromPageRange(pageRanges, pageIndex + 1), null, document);
		// This draws nothing itself and reports PAGE_EXISTS for every index. When printed as a
		// Pageable, the single page comes from getNumberOfPages.
		return Printable.PAGE_EXISTS;
		}
	
	/**
	 * Gets the number of pages.
	 */
	public int getNumberOfPages()
		{
		return(1);  // Only a single custom page is supported.
		}
	
	/**
	 * Gets the page format of the specified page.
	 */
	public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException
		{
		// Every index gets the same format, since only one page is supported.
		return(pageFormat);
		}
	
	/**
	 * Gets the printable of the specified page.
	 */
	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException
		{
		// Every index is printed by this same object.
		return(this);
		}
	
	/**
	 * Gets the bookmark start index.
	 */
	public int getBookStartIndex()
		{
		return(bookStartIndex);
		}
	
	/**
	 * Sets the bookmark start index.
	 */
	void setBookStartIndex(int bookMarkStartIndex)
		{
		this.bookStartIndex=bookMarkStartIndex;
		}
	
	/**
	 * Gets whether this pageable should be centered on the print page.
	 */
	public boolean isCenterOnPage()
		{
		return(centerOnPage);
		}
	
	/**
	 * Sets whether this pageable should be centered on the print page.
	 */
	void setCenterOnPage(boolean centerOnPage)
		{
		this.centerOnPage=centerOnPage;
		}
	
	/**
	 * Gets the printer job used for printing.
	 * @return printer job for the pageable
	 */
	public PrinterJob getPrinterJob()
		{
		return(printerJob);
		}
	
	/**
	 * Returns if it is a watermark object
	 * @return true if it is a watermark, false otherwise
	 */
	public boolean isWatermark()
		{
		return false;
		}
	
	/**
	 * Sets the printer job used for printing.
	 * @param printerJob the printer job
	 */
	void setPrinterJob(PrinterJob printerJob)
		{
		this.printerJob=printerJob;
		}
	
	/**
	 * Gets the CMBDocument associated with this pageable if there is one.
	 * @return document if there is one associated, null otherwise
	 */
	public CMBDocument getDocument()
		{
		return(document);
		}
	
	/**
	 * Sets the CMBDocument associated with this pageable.
	 * @param document the document to associate with this pageable
	 */
	void setDocument(CMBDocument document)
		{
		this.document=document;
		}
	}
