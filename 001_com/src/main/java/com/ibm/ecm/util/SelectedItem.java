/*
 * Holds the display attributes of one selected document, mostly as plain getter and setter pairs.
 * Each numeric size setter also writes a matching display string in kilobytes, rounded up and
 * digit-grouped by the item's own DecimalFormat. The numeric and string forms therefore stay in
 * step unless a string setter later overrides one of them. String fields start as empty strings
 * and counts as zero, so an unset item reads as blank rather than null.
 */
package com.ibm.ecm.util;

import java.text.DecimalFormat;

public class SelectedItem {

	String mimetype = "";
    String mimeTypeDescription = "";
    String filename = "";
    String fileExtension = "";
    String docId = "";
    long basePartSize = 0;
    long allPartsSize = 0;
    String allPartsSizeStr = "";
    String basePartSizeStr = "";
    String iconFileName = "";
    /**
     * The pattern groups digits in threes using the default locale's separators. Each item gets
     * its own instance because DecimalFormat keeps internal state and is not meant for shared
     * concurrent use.
     */
    java.text.DecimalFormat fileSizeFormat = new java.text.DecimalFormat("###,###,###");

    int partCount;
	int annoPartCount;
	int notelogCount;
	
    boolean pdfConvertable;

    /**
     * @return the fileExtension
     */
    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * @param fileExtension the fileExtension to set
     */
    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    /**
     * @return the filename
     */
    public String getFilename() {
        return filename;
    }

    /**
     * @param filename the filename to set
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * @return the iconFileName
     */
    public String getIconFileName() {
        return iconFileName;
    }

    /**
     * @param iconFileName the iconFileName to set
     */
    public void setIconFileName(String iconFileName) {
        this.iconFileName = iconFileName;
    }

    /**
     * @return the mimetype
     */
    public String getMimetype() {
        return mimetype;
    }

    /**
     * @param mimetype the mimetype to set
     */
    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    /**
     * @return the mimeTypeDescription
     */
    public String getMimeTypeDescription() {
        return mimeTypeDescription;
    }

    /**
     * @param mimeTypeDescription the mimeTypeDescription to set
     */
    public void setMimeTypeDescription(String mimeTypeDescription) {
        this.mimeTypeDescription = mimeTypeDescription;
    }

    /**
     * Reports the total across all parts, not the base part alone; getBasePartSize returns the
     * base part's size.
     */
    public long getFileSize() {
    	return this.allPartsSize;
    }

    public void setAllPartsSize(long totalSize) {
    	this.allPartsSize = totalSize;
    	
    	// Rounds up to whole kilobytes: 0 bytes gives 0, 1 byte gives 1, 1025 bytes gives 2, and
    	// 2,000,000 bytes gives 1954, which is shown as "1,954" in an English locale.
    	long size = (totalSize + 1023) / 1024;
    	this.allPartsSizeStr = fileSizeFormat.format(size);	

     }
    
    public long getBasePartSize() {
    	return this.basePartSize;
    }
    
    public void setBasePartSize(long partSize) {
    	this.basePartSize = partSize;
    	
    	// Applies the same round-up-to-kilobytes rule as setAllPartsSize, but to the base part
    	// only.
    	long size = (basePartSize + 1023) / 1024;
    	this.basePartSizeStr = fileSizeFormat.format(size);	
    }

    public String getBasePartSizeStr () {
		return this.basePartSizeStr;
	}
    
    /**
     * Replaces only the display string and leaves basePartSize as it was, so the two can disagree
     * after this call.
     */
    public void setBasePartSizeStr(String fileSizeStr) {
		this.basePartSizeStr = fileSizeStr;
	}

    public String getAllPartsSizeStr () {
		return this.allPartsSizeStr;
	}
	/**
	 * Like setBasePartSizeStr, this leaves allPartsSize untouched.
	 */
	public void setAllPartsSizeStr(String fileSizeStr) {
		this.allPartsSizeStr =fileSizeStr;
	}

	public int getPartCount () {
    	return partCount;
    }
    
    public void setPartCount (int partCount) {
    	this.partCount = partCount;
    }

	public int getAnnoPartCount() {
		return annoPartCount;
	}

	public void setAnnoPartCount(int annoPartCount) {
		this.annoPartCount = annoPartCount;
	}

	public int getNotelogCount() {
		return notelogCount;
	}

	public void setNotelogCount(int notelogCount) {
		this.notelogCount = notelogCount;
	}

    public boolean isPDFConvertable () {
		return pdfConvertable;
	}

	public void setPDFConvertable(boolean pdfConvertable) {
		this.pdfConvertable = pdfConvertable;
	}
	
	public String getDocId() {
		return this.docId;
	}
	
	public void setDocId(String docId) {
		this.docId = docId;
	}
    
}
