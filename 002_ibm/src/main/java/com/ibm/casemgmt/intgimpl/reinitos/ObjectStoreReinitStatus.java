package com.ibm.casemgmt.intgimpl.reinitos;

import com.filenet.api.collection.AnnotationSet;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.Document;
import com.filenet.api.core.Folder;
import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.ContentElementHelper;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.messages.Message;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class to get status of reinit object store
 */
public final class ObjectStoreReinitStatus
{
	// Log levels

	final static int LOG_LEVEL_INFO	 = 0;
	final static int LOG_LEVEL_WARN  = 1;
	final static int LOG_LEVEL_ERROR = 2;

    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	private ObjectStoreReference designObjectStore = null;
	private String connectionDefinition = "";
	private boolean reinitSucceeded = false;
	private boolean reinitCompleted = false;

	private Document statusDoc = null;
	/**
	 * Null until setStatusDoc or the first getReinitObjectStoreStatus call finds the status
	 * document.
	 */
	Document getStatusDoc() { return statusDoc; }

	/**
	 * Both flags stay false until getStatusAll has read a success or failure entry; nothing clears
	 * them once set.
	 */
	public boolean reinitSucceeded() { return reinitSucceeded; }
	public boolean reinitCompleted() { return reinitCompleted; }

	public ObjectStoreReinitStatus(ObjectStoreReference designObjStore, String connectionDefinition)
	{
		this.designObjectStore = designObjStore;
		this.connectionDefinition = connectionDefinition;
	}

	public void setStatusDoc(Document sDoc)
	{
		statusDoc = sDoc;
	}

	/**
	 * "Initiated" is also returned when getStatusAll has never run on this instance.
	 */
	public String getReinitObjectStoreStatusResponse()
	{
		if (!reinitCompleted)
		{
			return "Initiated";
		}
		
		if (reinitSucceeded)
		{
			return "Succeeded";
		}
		
		return "Failed";
	}

	public String getReinitObjectStoreMessage()
	{
		return getReinitObjectStoreStatus(true);
	}

	/**
	 * Returns status of current isolated region initialization process
	 * 
	 * @param allStatuses whether to return all status entries or only the latest one
	 * @return the status text, or an empty string if no connection definition is set
	 */
	public String getReinitObjectStoreStatus(boolean allStatuses)
	{
		String status = "";

		// No connection definition means no status folder can be named, so an empty string comes
		// back.
		if (connectionDefinition.length()==0)
		{
			return status;
		}

		String connProfileFolder = "/IBM Case Manager/Datasets/DevEnvReinitInfo/" + this.connectionDefinition;
		Folder reinitFolder = CEObject.findExistingFolder(designObjectStore, connProfileFolder);

		if (reinitFolder==null) 
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0100E.REINIT_MISSING_STATUS_OBJECT", 
					ErrorCategory.REINIT_STATUS_NOT_FOUND, connProfileFolder);
		}

		// Get latest status from reinit status document
		//
		if (statusDoc==null)
		{
			// Looked up once and then reused, so a document created after the first lookup is not
			// seen by this instance.
			statusDoc = CEObject.getDocument(designObjectStore, reinitFolder, "DevEnvReinitStatus");
		}

		if (statusDoc==null) 
		{
			return (Message.getText("A0301I.REINIT_STATUS_NOT_AVAILABLE", UserContext.get().getLocale())); // reinit hasn't started
		}
		else if (allStatuses)
		{
			status = getStatusAll();
		}
		else
		{
			status = getStatus();
		}

		return status;
	}

	/**
	 * Returns status of current isolated region initialization process
	 * 
	 * @return the localized text of the newest status entry
	 */

	public String getStatus()
	{
		String status = "";

		try
		{
			// lastDate is used for comparing the date of an annotation in order to determine which was newer
			// 
			Date dateLast = new Date(0);
			Annotation annoLast = null;

			Document doc = statusDoc;
			// While the document is checked out, new entries sit on the reservation, so read from
			// there.
			if ( statusDoc.get_IsReserved() )
			{
				doc = (Document) statusDoc.get_Reservation();
			}

			// Iterate over the annotations inside the document
			// Obtains the last annotation based on its date
			// 
			AnnotationSet annoSet = doc.get_Annotations();
			Iterator<AnnotationSet> iter = annoSet.iterator();
			while ( iter.hasNext() ) 
			{
				Annotation anno = (Annotation) iter.next();
				Date dateAnno = anno.get_DateCreated();

				// Keep track of the last (i.e. newest) annotation
				// 
				if( dateAnno.compareTo(dateLast) > 0 )
				{
					dateLast = dateAnno;		  
					annoLast = anno;
				}
			}

			if (annoLast!=null)
			{
				status = getLocalizedStatus( annoLast.get_DescriptiveText() );
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0101E.FAILED_RETRIEVE_REINIT_STATUS", e, e.getLocalizedMessage());
		}

		return status;
	}

	/**
	 * Returns status of all reinit steps
	 * 
	 * @return the localized status entries, one per line, in date order
	 */

	public String getStatusAll()
	{
		StringBuffer status = new StringBuffer();

		try
		{
			Document doc = statusDoc;
			if ( statusDoc.get_IsReserved() )
			{
				doc = (Document) statusDoc.get_Reservation();
			}

			// Iterate over the annotations inside the document
			// Obtain the status notes for the reinit run
			// 
			SortedMap<Long, String> mapAnno = new TreeMap<Long, String>(); // sorted annotations

			AnnotationSet annoSet = doc.get_Annotations();
			Iterator<AnnotationSet> iter = annoSet.iterator();
			while ( iter.hasNext() ) 
			{
				Annotation anno = (Annotation) iter.next();
				Date dateAnno = anno.get_DateCreated();
				String text = anno.get_DescriptiveText();

				// Completion is detected either by message code or by the literal English text; a
				// later failure entry does not clear a success already seen.
				if ( text.contains("A0440I.REINIT_SUCCEEDED") || 
						text.compareTo("Reinitialization succeeded") == 0)  // No need i18n, internal purpose only
				{
					reinitSucceeded = true;
					reinitCompleted = true;
				}
				else if ( text.contains("A0441I.REINIT_FAILED")    || 
						  text.compareTo("Reinitialization failed") == 0)     // No need i18n, internal purpose only
				{
					reinitCompleted = true;
				}
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(dateAnno);
				Long millis = Long.valueOf(cal.getTimeInMillis());
				
				// Keyed by creation millisecond, so entries sharing one collapse to the last one
				// iterated; the TreeMap gives ascending time order.
				mapAnno.put(millis, text);
			}
			
			if (!mapAnno.isEmpty())
			{
				Iterator<Map.Entry<Long, String>> iterSet = mapAnno.entrySet().iterator();
				while (iterSet.hasNext())
				{
					Map.Entry<Long,String> entry = iterSet.next();

					String mssg = getLocalizedStatus(entry.getValue()); // status note
					Date entryDate = new Date(entry.getKey());
					Locale userLocale = UserContext.get().getLocale();
					Message msg = new Message("A0526I.DEPLOYMENT_LOG_ENTRY", entryDate, entryDate, "", mssg);
					
					mssg = msg.getFormattedText(userLocale); // Localize the message
					status.append(mssg + "\n");								
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0101E.FAILED_RETRIEVE_REINIT_STATUS", e, e.getLocalizedMessage());
		}

		return status.toString();
	}

	/**
	 * Method for checking if reinitialization still in progress
	 * 
	 * @return true if the reserved status document's folder was modified during a short wait
	 */
	public boolean isReinitInProgress()
	{
		boolean inProgress = false;		

		if (connectionDefinition.length()==0)
		{
			return false;
		}

		String connProfileFolder = "/IBM Case Manager/Datasets/DevEnvReinitInfo/" + this.connectionDefinition;
		Folder reinitFolder = CEObject.findExistingFolder(designObjectStore, connProfileFolder);

		if (reinitFolder==null) 
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0100E.REINIT_MISSING_STATUS_OBJECT", 
					ErrorCategory.REINIT_STATUS_NOT_FOUND, connProfileFolder);
		}

		Document doc = CEObject.getDocument(designObjectStore, reinitFolder, "DevEnvReinitStatus");

		if (doc != null)
		{
			// If status doc is reserved do a small test to see if the checked out copy is being modified
			//
			if (doc.get_IsReserved()==true)
			{
				// Folder modification time is taken as the sign of activity, read once before and
				// once after the wait.
				String propValue1 = reinitFolder.getProperties().getDateTimeValue("DateLastModified").toString();
				try
				{
					// Blocks the caller for 10 seconds; an interrupt only logs a warning and the
					// comparison still runs.
					Thread.sleep(10 * 1000);
				}
				catch (InterruptedException e)
				{
					CaseMgmtLogger.warn(logger, CaseMgmtException.getEffectiveExceptionMessage(e), e);
				}

				reinitFolder.refresh();
				String propValue2 = reinitFolder.getProperties().getDateTimeValue("DateLastModified").toString();

				if (propValue1.equals(propValue2)==false)
				{
					inProgress = true;
				}
			}
		}

		return inProgress;
	}
	
	/**
	 * Returns localized status of reinit step
	 * 
	 * @return the localized message, or the annotation text itself if it holds no message code
	 */
	private String getLocalizedStatus(String annoText)
	{
		// Splits at the first colon, e.g. "A0439I.REINIT_SAVING_DATASET_CONTENT: /tmp" gives that
		// code and "/tmp"; text with no colon, or one at position 0, is returned unchanged.
		int startParam = annoText.indexOf(":");

		if (startParam <= 0)
		{
			return annoText;
		}
		
		// Split the error message code from the parameter
		// 
		String code = annoText.substring(0, startParam);
		String param = annoText.substring(startParam+1, annoText.length());
		param = param.trim();
		
		// Get the message using the server locale
		// For logging purpose.
		//
		String status = Message.getMessageFromKey(code, param);
		// The server-locale text goes only to the trace log; the caller gets the user-locale text.
		CaseMgmtLogger.trace(logger, status);

		// Get the message using the user locale (localized for GUI)
		//
		status = Message.getMessageFromKey(code, UserContext.get().getLocale(), new Object[] {param});
		
		return status;
	}
	
	/**
	 * The server log entry is always written; the annotation only when both the object store and
	 * the status document are set.
	 */
	public void logStatusCode(int logLevel, String errorCode, String param)
	{
		if (designObjectStore!=null)
		{
			if (statusDoc != null)
			{
				try
				{
					// Spaces annotation creation times apart so getStatusAll and getStatus keep
					// consecutive entries distinct and ordered; an interrupt is ignored.
					Thread.sleep(500);			
				}
				catch (Exception e) {}

				String status = formatStatusEntry(errorCode, param);

				// add reinit status annotation
				//
				CEObject.createDocAnnotation(designObjectStore,
						statusDoc,
						"Annotation",
						status);
			}
		}

		// Log to server log
		//
		String status = "";
		if ( param != null )
		{
			status = Message.getMessageFromKey(errorCode, param);
		}
		else
		{
			status = Message.getMessageFromKey(errorCode);
		}
		
		// A level outside the three constants writes no server log entry, though the annotation
		// was still added.
		switch (logLevel)
		{
		case LOG_LEVEL_INFO:
			CaseMgmtLogger.info(logger, status);
			break;
			
		case LOG_LEVEL_WARN:
			CaseMgmtLogger.warn(logger, status);
			break;
			
		case LOG_LEVEL_ERROR:
			CaseMgmtLogger.error(logger, status);
			break;
		}
	}

	/**
	 * Requires statusDoc to be set; the content is built from getStatusAll before checkin, so it
	 * holds every entry and the completion flags get updated.
	 */
	public void saveStatusDoc()
	{
		// Save annotations to status document
		//
		ContentElementList cel = statusDoc.get_ContentElements();

		// getBytes uses the platform default charset.
		ByteArrayInputStream content = new ByteArrayInputStream(this.getStatusAll().getBytes());

		cel = ContentElementHelper.createContentElement(cel, "Status", "text/plain", content);
		statusDoc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);

		// Checkin only stages the new version; save commits it and refreshes statusDoc.
		statusDoc.save(RefreshMode.REFRESH);
	}

	/**
	 * Adds a new entry to reinit status log
	 * 
	 * @param status
	 */
	public void addToStatusLog(String status)
	{
		if (designObjectStore!=null)
		{
			if (statusDoc != null)
			{

				// add reinit status annotation
				CEObject.createDocAnnotation(designObjectStore,
						statusDoc,
						"Annotation",
						status);
			}
		}
	}

	/**
	 *  Used internally to persist reinit status.
	 *  
	 * @param errorCode
	 * @param param
	 * @return A formatted annotation string to place in the annotations.
	 */
	public static String formatStatusEntry(String errorCode, String param)
	{
		// A null param gives a trailing "code: ", which getLocalizedStatus reads back as an empty
		// parameter; colons inside param survive because only the first colon splits.
		return errorCode + ": " + ((param != null) ? param : "");
	}	


}
