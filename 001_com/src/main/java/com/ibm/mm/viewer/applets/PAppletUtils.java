/*
 * Provides static helpers for reading boolean applet parameters and for splitting file names into
 * base name, path-and-name and extension, plus a fixed table from extension to MIME type.
 */
package com.ibm.mm.viewer.applets;

import com.ibm.ecm.servicability.ViewerLogger;

import java.io.File;

import javax.swing.JApplet;

class PAppletUtils
{
	public static boolean getBooleanParameter (JApplet applet, String paramName, boolean defaultValue)
	{
		String methodName = "getBooleanParameter";
		// A missing parameter yields the default; any present value goes through Boolean.valueOf,
		// which is true only for "true" in any case, so "yes" or "1" yields false rather than the
		// default.
		String param = applet.getParameter (paramName);
		if (param == null) {
			return defaultValue;
		}
		try {
			return Boolean.valueOf(param).booleanValue ();
		}
		catch (NumberFormatException e) {
			ViewerLogger.logError (PAppletUtils.class, methodName, e);
			return defaultValue;
		}
	}
	
	public static String getName (String filename)
	{
		// Strips everything up to the last File.separator and everything from the last dot. With /
		// as separator, "docs/scan.tif" gives "scan"; when the last dot lies before the separator,
		// as in "v1.2/readme", the whole input is returned, path included.
		int extIndex = filename.lastIndexOf ('.');
		int separatorIndex = filename.lastIndexOf (File.separator) + 1;
		String partName;
		if (extIndex != -1 && extIndex >= separatorIndex) {
			partName = filename.substring (separatorIndex, extIndex);
		}
		else {
			partName = filename;
		}
		return partName;
	}
	
	public static String getFileNameWithPath (String filename)
	{
		// Only the part from the last dot on is removed, so "docs/report.pdf" gives "docs/report";
		// a name with no dot comes back unchanged.
		int extIndex = filename.lastIndexOf ('.');
		String partName;
		if (extIndex != -1) {
			partName = filename.substring (0, extIndex);
		}
		else {
			partName = filename;
		}
		return partName;
	}
	
	public static String getExtension (String filename)
	{
		if (filename == null) {
			return null;
		}
		
		// Returns the text after the last dot: "a.tar.gz" gives "gz", a trailing dot gives "", and
		// no dot at all gives "".
		int extIndex = filename.lastIndexOf ('.');
		String extension;
		if (extIndex != -1) {
			extension = filename.substring (extIndex + 1, filename.length ());
		}
		else {
			extension = "";
		}
		return extension;
	}
	
	public static String getMimeType (String extension)
	{
		if (extension == null) {
			return "application/binary";
		}
		
		// Matching is case-insensitive, so "TIFF" maps to image/tiff; null and unlisted extensions
		// fall back to application/binary.
		extension = extension.toLowerCase ();
		
		if (extension.equals ("gif")) {
			return "image/gif";
		}
		else if (extension.equals ("jpg") || extension.equals ("jpeg")) {
			return "image/jpeg";
		}
		else if (extension.equals ("tif") || extension.equals ("tiff")) {
			return "image/tiff";
		}
		else if (extension.equals ("pdf")) {
			return "application/pdf";
		}
		else if (extension.equals ("mda")) {
			return "application/vnd.ibm.modcap";
		}
		else if (extension.equals ("afp")) {
			return "application/afp";
		}
		else if (extension.equals ("txt")) {
			return "text/plain";
		}
		else if (extension.equals ("htm") || extension.equals ("html")) {
			return "text/html";
		}
		else if (extension.equals ("rtf")) {
			return "text/richtext";
		}
		else if (extension.equals ("doc")) {
			return "application/msword";
		}
		else if (extension.equals ("ppt")) {
			return "application/vnd.ms-powerpoint";
		}
		else if (extension.equals ("lwp")) {
			return "application/vnd.lotus-wordpro";
		}
		else if (extension.equals ("123")) {
			return "application/vnd.lotus-1-2-3";
		}
		else if (extension.equals ("prz")) {
			return "application/vnd.lotus-freelance";
		}
		else if (extension.equals ("xls")) {
			return "application/vnd.ms-excel";
		}
		else if (extension.equals ("wp")) {
			return "application/wordperfect5.1";
		}
		else if (extension.equals ("bmp")) {
			return "image/bmp";
		}
		else if (extension.equals ("pcx")) {
			return "image/pcx";
		}
		else if (extension.equals ("dcx")) {
			return "image/dcx";
		}
		else if (extension.equals ("xml")) {
			return "text/xml";
		}
		else if (extension.equals ("lin")) {
			return "application/line";
		}
		else if (extension.equals ("ras")) {
			return "image/cals";
		}
		else if (extension.equals ("dcm")) {
			return "application/dicom";
		}
		else {
			return "application/binary";
		}
	}
	
}
