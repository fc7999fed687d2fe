package com.ibm.ecm.applets.versioning;

import com.ibm.ecm.applets.AppletLogger;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * This class defines the logic/methods called for exporting Items displayed in various UI locations........
 * This is a model class which maintains the model information
 */
public class ExportItemsModel implements Serializable
{
	/** Hastable storing all items identified by ItemKeyIDs. */
	private Hashtable pidStrings = new Hashtable();

	/** Hastable storing 	all filenames needed for export */
	private Hashtable fileNames = new Hashtable();

	/** Hashtable storing 	all mimetypes of the items */
	private Hashtable mimeTypes = new Hashtable();

	/** Hashtable storing 	all file extensions needed for export */
	private Hashtable fileExtensions = new Hashtable();

	/** Hashtable storing 	all partcounts of the items */
	private Hashtable partCount = new Hashtable();

	/** Hashtable storing 	all annotation partcounts of the items */
	private Hashtable annopartCount = new Hashtable();
	
	/** Hashtable storing 	all notelog part count for the items */
	private Hashtable notelogCount = new Hashtable();
	
	/** Hashtable storing a checked out flag for each item */
	private Hashtable isCheckedOut = new Hashtable();
	
	/** Number of Items being exported */
	private int itemCount;
	
	/** Destination path for the export */
	private String destinationPath;
	
	/** Flag for whether to check out documents */
	boolean bCheckOut;
	
	/** Flag for whether to export notelogs */
	boolean bExportNotelog;
	
	/** Flag for whether to export annotations */
	boolean bExportAnnotation;
	
	/** Flag for whether to export metadata */
	boolean bExportMetaData;
	
	/** Flag for whether to export basepart only */
	boolean bExportBasePartOnly;
	
	
	/** Hashtable to store whether PDF conversion is needed on the doc*/
	private Hashtable pdfConvert = new Hashtable();
	
	/** Define Class name */
	String className = this.getClass().getName();
	
	private final ExportApplet exportApplet;
	
	/** Constructor of the model class */
	public ExportItemsModel(HttpServletRequest request, ExportApplet exportApplet)
	{
		// An itemCount of 0 means not set; getItemCount then derives it from the pid count.
		itemCount = 0;
		bCheckOut = false; //by default it is set to false
		bExportNotelog = false; //by default it is set to false
		bExportAnnotation = false; //by default it is set to false
		bExportMetaData = false; //by default it is set to false 
		bExportBasePartOnly = false; //by default it is set to false
	this.exportApplet = exportApplet;
	}
	
	/**	Method to set the pid Strings.
	 * @param key the key used to reference a certain export item
	 * @param value The value of the key is set as a value for reference	ie the stringpid is the value and the
	 *  name of the document is the key...uniquely identifying the document....
	 * @return none
	 */	
	public void setPid(Object key, Object value)
	{
		String methodName = "setPid(Object key, Object value)";
		// All maps are Hashtables keyed by the same item key, so a null key or value throws
		// NullPointerException. Putting an existing key replaces its pid, so the pid count counts
		// distinct keys.
		pidStrings.put(key, value);
		AppletLogger.logInfo(this, methodName, " pid set to " +  key + "=" + value);	
	}

	/**	Method to get the pid string of a given key
	 * @param key  key associated with a specific item to be exported
	 * @return string pid of the item
	 */	
	public String getPid(Object key)
	{
		String pid = (String)pidStrings.get(key);
		return pid;
	}

	/**	Method to get the number of pids in the model..which is used for the item count
	 * @return int number of pids in the model
	 */	
	public int getPidCount()
	{
		int size = pidStrings.size();
		return size;
	}

	/**	Method to return the pidStrings stored in the model
	 * @return enumeration 0f pidStrings
	 */	
	public  Enumeration getPidValues()
	{
		// Hashtable enumerations have no defined order.
		return pidStrings.elements();
	}
	
	/**	Method to return the keys  stored in the model
	 * @return enumeration of keys
	 */	
	public  Enumeration getKeys()
	{
		return pidStrings.keys();
	}	 

	/**	Method to set file name of a given key
	 * @return none
	 */	 
	public void setFileName(Object key, Object value)
	{
		String methodName = "setFileName";
		AppletLogger.logEntry(this, "setFileName");
		fileNames.put(key, value);
		AppletLogger.logInfo(this, "setFileName", " file name set to " +  key + "=" + value);
		AppletLogger.logExit(this, "setFileName");
	}

	/**	Method to get file name of a given key
	 * @return String file name of the given key
	 */		
	public String getFileName(Object key)
	{
		String methodName = "getFileName";
		AppletLogger.logInfo(this, "getFileName", "get File Name key = " +  key);
		AppletLogger.logInfo(this, "getFileName", "get file name value = " +  fileNames.get(key));
		// Throws NullPointerException when no file name was set for the key. Values must be
		// Strings or the cast fails; the result is trimmed.
		return ((String)fileNames.get(key)).trim();
	}	

	/**	Method to get all file names stored in the model
	 * @return enumeration
	 */		
	public  Enumeration getFileNameValues()
	{
		return fileNames.elements();
	}		

	/**	Method to set mimetype of a given key
	 * @return none
	 */		
	public void setMimeType(Object key, Object value)
	{
		String methodName = "setFileName";
		AppletLogger.logInfo(this, "setFileName", " mime type set to " +  key + "=" + value);
		mimeTypes.put(key, value);
	}	
	
	/**	Method to get mimetype of a given key value
	 * @return mimetype of the item as string
	 */		
	public String getMimeType(Object key)
	{
		String methodName = "getMimeType";
		AppletLogger.logInfo(this, "getMimeType", "get mimetype key = " +  key);
		AppletLogger.logInfo(this, "getMimeType", "get mimetype value = " +  mimeTypes.get(key));
		// Same contract as getFileName: an unknown key throws, and the result is trimmed.
		return ((String)mimeTypes.get(key)).trim();
	}	
	
	/**	Method to set corresponding key value pair in modelDB
	 * @return none
	 */		
	public void setPartCount(Object key, Object value)
	{
		String methodName = "setPartCount";
		AppletLogger.logInfo(this, "setPartCount", " part count for " +  key + "=" + value);
		partCount.put(key, value);
	}
	
	/**	Method to get partCount of a given key
	 * @return part count of the item
	 */		
	public Integer getPartCount(Object key)
	{
		String methodName = "getPartCount";
		AppletLogger.logInfo(this, "getPartCount", "get  part count key = " +  key);
		AppletLogger.logInfo(this, "getPartCount", "get part count value = " +  partCount.get(key));
		// Setters accept any Object, but this getter casts to Integer, so a non-Integer value
		// throws ClassCastException. An unknown key returns null.
		return (Integer)partCount.get(key);
	}

	public void setAnnoPartCount(Object key, Object value)
	{
		String methodName = "setAnnoPartCount";
		AppletLogger.logInfo(this, "setAnnoPartCount", " anno part count for " +  key + "=" + value);
		annopartCount.put(key, value);
	}
	

	public Integer getAnnoPartCount(Object key)
	{
		String methodName = "getAnnoPartCount";
		AppletLogger.logInfo(this, methodName, "get anno part count key = " +  key);
		AppletLogger.logInfo(this, methodName, "get anno part count value = " +  annopartCount.get(key));
		return (Integer)annopartCount.get(key);
	}
	
	/**	Method to set corresponding key value pair in modelDB
	 * @return none
	 */		
	public void setNotelogCount(Object key, Object value)
	{
		String methodName = "setNotelogCount";
		notelogCount.put(key, value);
		AppletLogger.logInfo(this, methodName, " anno part count for " +  key + "=" + value);
	}
	

	/**	Method to get notelogCount of a given key
	 * @return notelog count of the item
	 */		
	public Integer getNotelogCount(Object key)
	{
		return (Integer)notelogCount.get(key);
	}	

	
	/**	Method to get the itemCount...for the number of items to be exported...
	 * @return the number of items
	 */	 
	public int getItemCount()
	{
		// Any value of 0 or less is replaced by the current pid count on each call, e.g. after
		// setItemCount(0) with 3 pids this returns 3. A positive value is kept even when pids are
		// added later.
		if (itemCount > 0) return itemCount;
		setItemCount();
		return itemCount;
	}
	
	/**	Method to set the itemCount..for the number of items in the model
	 * @return none
	 */	 	
	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
	
	/**	Method to set the itemCount..for the number of items in the model
	 * @return none
	 */	 	
	public void setItemCount()
	{
		String methodName = "setItemCount";
		//get the count info from the pidCount
		itemCount = getPidCount();
		AppletLogger.logInfo(this, methodName, " pid count set as item count " +  itemCount);
	}

	/**	Method to get the destination path for export 
	 * @return String destination path
	 */	 	 
	public String getDestinationPath()
	{
		return destinationPath;
	}	
	
	
	/**	Method to set the destination path for export 
	 * @param destPath destination path 
	 * @return none
	 */	 
	public void setDestinationPath(String destPath)
	{
		destinationPath = destPath;
	}	
	
	/**
	 * Method to return the value of the check out flag for check out
	 * @return The value of the check out flag for doing a check out after export
	 */
	public boolean getCheckOut()
	{
		String methodName = "getCheckOut";
		return bCheckOut;
	}
	
	/**
	 * Method to set the value of the check out flag for check out
	 * @param checkOut the checkout flag for doing a check out
	 */	
	public void setCheckOut(boolean checkOut)
	{
		bCheckOut = checkOut;
	}

	/**
	 * Method to return the value of the export notelog flag for exporting notelog
	 * @return The value of the export notelog flag for exporting notelog
	 */
	public boolean getExportNotelog()
	{
		return bExportNotelog;
	}
	
	/**
	 * Method to set the value of the export notelog flag for exporting notelog
	 * @param exportNotelog the export notelog flag for exporting notelog
	 */	
	public void setExportNotelog(boolean exportNotelog)
	{
		bExportNotelog = exportNotelog;
	}

	/**
	 * Method to return the value of the export annotation flag for exporting annotation
	 * @return The value of the export annotation flag for exporting annotation
	 */
	public boolean getExportAnnotation()
	{
		return bExportAnnotation;
	}
	
	/**
	 * Method to set the value of the export annotation flag for exporting annotation
	 * @param exportAnnotation the export annotation flag for exporting annotation
	 */	
	public void setExportAnnotation(boolean exportAnnotation)
	{
		bExportAnnotation = exportAnnotation;
	}	

	/**
	 * Method to return the value of the export metadata flag for exporting metadata
	 * @return The value of the export metadata flag for exporting metadata
	 */
	public boolean getExportMetaData()
	{
		return bExportMetaData;
	}
	
	/**
	 * Method to set the value of the export metadata flag for exporting metadata
	 * @param exportMetaData the export metadata flag for exporting metadata
	 */	
	public void setExportMetaData(boolean exportMetaData)
	{
		bExportMetaData = exportMetaData;
	}

	/**
	 * Method to return the value of the export basepart only flag for exporting basepart only
	 * @return The value of the export basepart only flag
	 */
	public boolean getExportBasePartOnly()
	{
		return bExportBasePartOnly;
	}
	
	/**
	 * Method to set the value of the exportBasePartOnly flag for exporting basepart only
	 * @param exportBasePartOnly the export basepart only flag for exporting basepart only
	 */	
	public void setExportBasePartOnly(boolean exportBasePartOnly)
	{
		bExportBasePartOnly = exportBasePartOnly;
	}

	/**	Method to set corresponding identifier in modelDB as checked out for this item
	 * @param key
	 * @param value
	 */	
	public void setIsCheckedOut(Object key, Boolean value)
	{
		isCheckedOut.put(key, value);	
	}	

	/**	Method to return if the doc has been checked out
	 * @param key
	 * @return boolean checked out = true, otherwise false
	 */	
	public boolean getIsCheckedOut(Object key)
	{
		// Unboxing an absent entry throws NullPointerException, so a flag must be set for every
		// key before it is read.
		return ((Boolean)isCheckedOut.get(key)).booleanValue();
	}	

	/**	Method to set the dc is marked as convert to pdf
	 * @param key
	 * @param value
	 */	
	public void setPDFConvert(Object key, Boolean value)
	{
		pdfConvert.put(key, value);	
	}
	
	/**	Method to return if this doc is to be converted to pdf
	 * @param key
	 * @return boolean PDF Convert = true, otherwise false
	 */	
	public boolean isPDFConvert(Object key)
	{
		// As with getIsCheckedOut, a key never passed to setPDFConvert throws
		// NullPointerException.
		return ((Boolean)pdfConvert.get(key)).booleanValue();
	}	
	
	
	/**	Method to clear the DB*/	
	public void clearItems()
	{
		//clear all copies of the same filenames/mimetypes for the same doc
		for (Enumeration en = this.getKeys(); en.hasMoreElements();)
		{
			// Per-key removals use the pid keys, so file names and PDF flags stored under keys
			// without a pid stay behind; those two maps are never cleared wholesale.
			Object key = en.nextElement();
			fileNames.remove(key);
			notelogCount.remove(key);
			mimeTypes.remove(key);
			pdfConvert.remove(key);
		}
		//so on clear, clear all models...
		pidStrings.clear();
		// Left untouched by clearItems: isCheckedOut, fileExtensions and the export flags.
		// itemCount is reset to 0, so getItemCount derives it again from the pid count.
		itemCount = 0;
		partCount.clear();
		annopartCount.clear();
		notelogCount.clear();
		// Reset to an empty string, not null.
		destinationPath = "";
		mimeTypes.clear();
	}
}
