/*
 * Holds a document's page count, viewing capabilities and allowed zoom range, as passed to the
 * constructor, and prints them in toString. pageCount, canRotate and canEnhance are private and
 * can only be set through the constructor. The remaining fields are public, so code holding an
 * instance can change them, and those changes show up in the getters and in toString.
 */
package com.ibm.ecm.beans.viewer;

import java.io.Serializable;

/**
 * Holder class for ViewServices information
 * 
 */
public class ViewServicesInfo implements Serializable {

	/**
	 * Constructor for ViewServicesInfo
	 * 
	 * @param pageCount
	 * @param canRotate
	 * @param canEnhance
	 * @param canInvert
	 * @param canShowAnnotations
	 * @param canBalance
	 * @param canPrint
	 * @param canManipulatePages
	 * @param minScale
	 * @param maxScale
	 */
	public ViewServicesInfo(
			int pageCount,
			boolean canRotate,
			boolean canEnhance,
			boolean canInvert,
			boolean canShowAnnotations,
			boolean canBalance,
			boolean canPrint,
			boolean canManipulatePages,
			double minScale,
			double maxScale)
	{
			// The values are stored unchecked: a negative page count, or a minScale larger than
			// maxScale, is kept as given.
			this.pageCount = pageCount;
			this.canRotate = canRotate;
			this.canEnhance = canEnhance;
			this.canInvert = canInvert;
			this.canShowAnnotations = canShowAnnotations;
			this.canBalance = canBalance;
			this.canPrint = canPrint;
			this.canManipulatePages = canManipulatePages;
			this.minScale = minScale;
			this.maxScale = maxScale;
	}

	
	public int getPageCount() {
		return pageCount;
	}

	public boolean canRotate() {
		return canRotate;
	}

	public boolean canEnhance() {
		return canEnhance;
	}

	public boolean canInvert() {
		return canInvert;
	}

	public boolean canShowAnnotations() {
		return canShowAnnotations;
	}

	public boolean canBalance() {
		return canBalance;
	}

	public double getMinScale() {
		return minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	public boolean canPrint() {
		return canPrint;
	}
	
	public boolean canManipulatePages(){
		return canManipulatePages;
	}



	private int pageCount;

	private boolean canRotate;

	private boolean canEnhance;
	/**
	 * From here on the fields are public, unlike the three above, so a direct assignment changes
	 * what canInvert(), getMinScale() and the other getters return.
	 */
	public boolean canInvert;

	public boolean canShowAnnotations;
	public boolean canBalance;
	public double minScale;
	public double maxScale;
	public boolean canPrint;
	public boolean canManipulatePages;

	/**
	 * Fields are listed by label in alphabetical order rather than constructor order, with
	 * maxScale printed under the label "getMaxScale"; pageCount 3 ends the text with "pageCount:
	 * 3}".
	 */
	public String toString(){
		return "{canBalance: "+this.canBalance+" canEnhance: "+this.canEnhance+" canInvert: "+this.canInvert
		+" canManipulatePages: "+this.canManipulatePages+" canPrint: "+this.canPrint+" canRotate: "+this.canRotate
		+" canShowAnnotations: "+this.canShowAnnotations+" getMaxScale: "+this.maxScale+" minScale: "+this.minScale
		+" pageCount: "+this.pageCount+"}";
	}
}
