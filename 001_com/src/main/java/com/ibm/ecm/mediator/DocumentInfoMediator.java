package com.ibm.ecm.mediator;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * DocumentInfoMediator Mediator JSON object model
 */
public class DocumentInfoMediator extends BaseMediator
{
	public boolean hasErrors = false;
	public String documentId = null;
	/**
	 * An unset mediator reports one part; the other counts default to 0.
	 */
	public int partCount = 1;
	public int annotationPartCount = 0;
	public int notelogCount = 0;
	public int partNumber = 0;
	public long partSize = 0;
	public String mimeType;
	public String storedFileName;
	public boolean pdfConvertable;
	public String packagedContentCacheId = null;

	/**
	 * Constructor
	 * 
	 * @param request
	 *            The servlet request
	 * @param resources
	 *            The message resources
	 * @param locale
	 *            The locale
	 */
	public DocumentInfoMediator(HttpServletRequest request,
			MessageResources resources, Locale locale)
	{
		super(request, resources, locale);
	}

	/**
	 * Constructor
	 * 
	 * @param request
	 *            The servlet request
	 * @param baseMediator
	 *            The base mediator
	 */
	protected DocumentInfoMediator(HttpServletRequest request,
			BaseMediator baseMediator)
	{
		super(request, baseMediator);
	}

	/**
	 * Return the documentId
	 * 
	 * @return documentId
	 */
	public String getDocumentId()
	{
		return this.documentId;
	}

	/**
	 * Sets id
	 * 
	 * @param id
	 *            The document id.
	 */
	public void setDocumentId(String id)
	{
		documentId = id;
	}

	/**
	 * Return the numberOfParts
	 * 
	 * @return numberOfParts
	 */
	public int getPartCount()
	{
		return partCount;
	}

	/**
	 * Sets partCount
	 * 
	 * @param partCount
	 *            The document partCount.
	 */
	public void setPartCount(int partCount)
	{
		this.partCount = partCount;
	}

	/**
	 * Return the annotationPartCount
	 * 
	 * @return annotationPartCount
	 */
	public int getAnnotationPartCount()
	{
		return this.annotationPartCount;
	}

	/**
	 * Sets annotationPartCount
	 * 
	 * @param annotationPartCount
	 *            The document annotationPartCount.
	 */
	public void setAnnotationPartCount(int annotationPartCount)
	{
		this.annotationPartCount = annotationPartCount;
	}

	/**
	 * Return the notelog Count
	 * 
	 * @return notelogCount
	 */
	public int getNotelogCount()
	{
		return notelogCount;
	}

	/**
	 * Sets notelogCount
	 * 
	 * @param notelogCount
	 *            The document notelogCount.
	 */
	public void setNotelogCount(int notelogCount)
	{
		this.notelogCount = notelogCount;
	}

	/**
	 * Return the partNumber
	 * 
	 * @return partNumber
	 */
	public int getPartNumber()
	{
		return this.partNumber;
	}

	/**
	 * Sets partNumber
	 * 
	 * @param number
	 *            The document partNumber.
	 */
	public void setPartNumber(int number)
	{
		this.partNumber = number;
	}

	/**
	 * Get the partSize
	 * 
	 * @return partSize
	 */
	public long getPartSize()
	{
		return this.partSize;
	}

	/**
	 * Sets partSize
	 * 
	 * @param size
	 *            The document partSize.
	 */
	public void setPartSize(long size)
	{
		this.partSize = size;
	}

	/**
	 * Accessor to return the packaged content cache id.
	 * 
	 * @return packaged content cache id.
	 */
	public String getPackagedContentCacheId()
	{
		return packagedContentCacheId;
	}

	/**
	 * Accessor to set the packaged content cache id.
	 * 
	 * @param cacheId
	 *            The packaged content cache id to set.
	 */
	public void setPackagedContentCacheId(String cacheId)
	{
		packagedContentCacheId = cacheId;
	}

		/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	public JSONObject toJSONObject()
	{
		final String methodName = "toJSONObject";

		JSONObject jsonObject = super.toJSONObject();
		// docid and packagedContentCacheId are put even when null; the numeric values go through
		// JSONUtils.put.
		jsonObject.put("docid", getDocumentId());
		jsonObject.put("packagedContentCacheId", getPackagedContentCacheId());
		JSONUtils.put(jsonObject, "part_number", getPartNumber());
		JSONUtils.put(jsonObject, "partSize", getPartSize());
		JSONUtils.put(jsonObject, "part_count", getPartCount());
		JSONUtils.put(jsonObject, "anno_part_count", getAnnotationPartCount());
		JSONUtils.put(jsonObject, "notelog_part_count", getNotelogCount());
		jsonObject.put("mimetype", getMimeType());
		// fileName is written only when set and non-empty. getFromJSONString sets it under the
		// same rule, so an empty name is absent on both sides.
		if (getStoredFileName() != null
				&& !getStoredFileName().equals(""))
		{
			jsonObject.put("fileName", getStoredFileName());
		}
		JSONUtils.put(jsonObject, "pdfConvertable", isPDFConvertable());
		Logger.logDebug(this, methodName, request, new StringBuffer(
				"Returning JSON: ").append(jsonObject.toString()).toString());
		return jsonObject;
	}



	/**
	 * Method creates DocumentInfoMediator object from JSON string.
	 * 
	 * @param request
	 * @param stringJSON
	 * @param resources
	 * @param locale
	 * @return
	 * @throws IOException
	 */
	public static BaseMediator getFromJSONString(HttpServletRequest request,
			String stringJSON, MessageResources resources, Locale locale)
			throws IOException
	{
		// Reads the keys written by toJSONObject. If an "errors" array is present, only that is
		// read and no other field is set. Otherwise docid, part_count, anno_part_count,
		// notelog_part_count, part_number, partSize, mimetype and pdfConvertable must all be
		// present. A missing one throws NullPointerException and a non-numeric one
		// NumberFormatException; neither is an IOException.
		final String methodName = "getFromJSONString";

		DocumentInfoMediator thisObject = new DocumentInfoMediator(request,
				resources, locale);

		// convert string into json object
		JSONObject jsonObject = (JSONObject) JSONObject.parse(stringJSON);

		String sessionExpired = null;
		JSONArray jsonErrors = (JSONArray) jsonObject.get("errors");
		if (jsonErrors != null)
		{
			// Only the first error's text is kept, reported under the general exception key.
			JSONObject jsonError = (JSONObject) jsonErrors.get(0);
			String errorText = (String) jsonError.get("text");
			thisObject.addError("error.exception.general", errorText);
			Logger.logDebug(DocumentInfoMediator.class, methodName, request,
					"Session Expired Error");
			thisObject.setHasErrors(true);
		}
		else
		{
			Logger.logDebug(DocumentInfoMediator.class, methodName, request,
					"No errors found in mediator.");
			thisObject.setDocumentId(jsonObject.get("docid").toString());
			// Numbers are parsed from their string form, whatever type the parser produced. For
			// example, 3 becomes "3" and then 3. A value such as "3.0", or one outside int range,
			// throws NumberFormatException. partSize is parsed as a long, so "5000000000" is
			// accepted there.
			thisObject.setPartCount(new Integer(jsonObject.get("part_count")
					.toString()).intValue());
			thisObject.setAnnotationPartCount(new Integer(jsonObject.get(
					"anno_part_count").toString()).intValue());
			thisObject.setNotelogCount(new Integer(jsonObject.get(
					"notelog_part_count").toString()));
			thisObject.setPartNumber(new Integer(jsonObject.get("part_number")
					.toString()));
			thisObject.setPartSize(new Long(jsonObject.get("partSize")
					.toString()).longValue());

			thisObject.setMimeType(jsonObject.get("mimetype").toString());
			String fileName = null;
			if ((jsonObject.get("fileName") != null))
			{
				fileName = jsonObject.get("fileName").toString();
			}
			if (fileName != null && fileName.length() > 0)
			{
				thisObject.setStoredFileName(fileName);
			}
			// Boolean(String) is true only for "true", ignoring case; anything else, including
			// "1", gives false.
			thisObject.setPDFConvertable(new Boolean(jsonObject.get(
					"pdfConvertable").toString()));
			thisObject.setHasErrors(false);
		}

		return thisObject;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public String getStoredFileName()
	{
		return storedFileName;
	}

	public void setStoredFileName(String fileName)
	{
		this.storedFileName = fileName;
	}

	public boolean isPDFConvertable()
	{
		return pdfConvertable;
	}

	public void setPDFConvertable(boolean pdfConvertable)
	{
		this.pdfConvertable = pdfConvertable;
	}

	/**
	 * Reports the flag set by getFromJSONString, true when the source JSON carried an "errors"
	 * array.
	 */
	public boolean isErrors()
	{
		return hasErrors;
	}

	public void setHasErrors(boolean errors)
	{
		this.hasErrors = errors;
	}
}
