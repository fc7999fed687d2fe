package com.ibm.mm.viewer.annotation;

/**
 * Constants of a page annotation: the annotation constants plus the image rotations a page
 * annotation follows. Rotations count quarter turns, as in CMBViewerConstants, so ROTATE_270 is 3.
 */
public interface CMBPageAnnotationInterface extends CMBAnnotationConstants {
	public static final int ROTATE_0   = 0;
	public static final int ROTATE_90  = 1;
	public static final int ROTATE_180 = 2;
	public static final int ROTATE_270 = 3;
}
