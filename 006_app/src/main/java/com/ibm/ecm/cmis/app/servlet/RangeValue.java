/*
 * Holds one parsed byte range, with UNDEFINED (-1) standing for a missing end (open range) or a
 * missing start (suffix range), and answers whether it fits within, or spans all of, content of a
 * given length.
 */
package com.ibm.ecm.cmis.app.servlet;

public class RangeValue {
	
	public static final long UNDEFINED = -1;
	
	long startPos;
	long endPos;
	
	public RangeValue(long _startPos) {
		this.startPos = _startPos;
		this.endPos = UNDEFINED;
	}
	
	public RangeValue(long _startPos, long _endPos) {
		this.startPos = _startPos;
		this.endPos = _endPos;
	}
	
	public long getStartPos() {
		return startPos;
	}
	
	public long getEndPos() {
		return endPos;
	}
	
	public boolean isRangeSatisfiable(long contentLength) {
		//  the range is satisfiable if it starts before the end of the content
		return startPos < contentLength;
	}
	
	/**
	 * For a content length of 100, both 0-99 and a suffix of 100 (start UNDEFINED, end 100) count
	 * as full, as does 0 with no end.
	 */
	public boolean isFullRange(long contentLength) {
		boolean ret = false;
		
		if (startPos == 0) {
			if (endPos >= contentLength-1 || endPos == UNDEFINED) {
				ret = true;
			}
		} else if (startPos == UNDEFINED) {
			if (endPos >= contentLength || endPos == UNDEFINED) {
				ret = true;
			}
		}
		
		return ret;
	}
}
