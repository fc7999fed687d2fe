package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKWorkPackageICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Supporting Struts Action for Suspend Process
 */
public class CMSuspendProcessAction extends CMBaseAction
{

	/**
	 * One hundred years in minutes: 100 * 365 * 24 * 60 = 52,560,000, which fits in an int.
	 */
	public static final int SUSPEND_FOREVER = 52560000; //  suspend for 100 years approx.

	protected void logFDC( HttpServletRequest request,HttpServletResponse response,Object object1,String methodName ){ return; }

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {return true;}

	protected BaseMediator createMediator(HttpServletRequest request)
	{
		BaseMediator baseMediator = new BaseMediator( request, getResources(request), request.getLocale() );
		request.setAttribute("mediator", baseMediator); //$NON-NLS-1$
		return baseMediator;
	}

	public void executeAction(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction"; //$NON-NLS-1$

		Logger.logEntry(this, methodName, request);
		
		BaseMediator mediator = getMediator(request);
		
        // Serialize access to the datastore
		DKDatastoreICM dsICM = getDataStore(request);
		synchronized (dsICM)
		{
			try
			{
				Vector pidStrings = new Vector();

				int i = 0;
				// Work item ids arrive as workItemId0, workItemId1, ... and are read until the
				// first missing index; they are used as given, without URL-decoding.
				String pidString = request.getParameter("workItemId" + i);  //$NON-NLS-1$
				while (pidString != null)
				{  
					pidStrings.add(pidString);
					i++;
					Logger.logDebug(this, methodName, request, "PID" + i + ">" + pidString); //$NON-NLS-1$ //$NON-NLS-2$
					pidString = request.getParameter("workItemId" + i);    //$NON-NLS-1$
				}
			
				// Computed before any routing call, so a missing radioSuspend or a non-numeric
				// count fails here and nothing is suspended.
				String suspendTimeInMinsString = String.valueOf(getSuspendTimeInMins(request));
				Logger.logDebug(this, methodName, request, "Suspend Time In Mins = " + suspendTimeInMinsString); //$NON-NLS-1$
                
				getDataStore(request);
				DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);
				dkDocRoutingServiceICM.getDocRoutingServiceMgmt();
				getConnection(request);
        
				
				// Only the first work item's document is checked for a lock; an empty id list
				// throws here and is reported as a general error.
				DKWorkPackageICM workPackage = (DKWorkPackageICM)dkDocRoutingServiceICM.retrieveWorkPackage(pidStrings.get(0).toString(), false);
				String docId = workPackage.getItemPidString();
				if(docId != null && docId.length() > 0)
				{
					DKDatastoreExtICM dsExt = getDataStoreExt(request);

					if(dsICM != null && dsICM.isConnected() && dsExt.isSupported( "checkIn" )) //$NON-NLS-1$
					{
						DKDDO icmddo = (DKDDO)dsICM.createDDOFromPID(docId);
						if (dsExt.isCheckedOut(icmddo))
						{
							String checkedOutUserid = dsExt.checkedOutUserid(icmddo);
							String loggedOnUserid = dsExt.getDatastore().userName();
							// User ids compare ignoring case; a lock held by another user stops
							// the whole batch before any item is suspended.
							if (checkedOutUserid.equalsIgnoreCase(loggedOnUserid)==false)
							{
								//Document is checked out by a user other than the user currently logged on, cannot perform actions on the task document
								mediator.addError("process.error.exception.taskislockedby", checkedOutUserid); //$NON-NLS-1$
								writeJSONMediator(request,response);
								return;
							}
						}
						else
						{
							Logger.logDebug(this, methodName, request, "item not checked out"); //$NON-NLS-1$
							Logger.logDebug(this, methodName, request, "user name currently logged on=" + dsExt.getDatastore().userName()); //$NON-NLS-1$
						}
					}
				}
				
				int suspendTimeInMins = Integer.parseInt(suspendTimeInMinsString);
				Logger.logDebug(this, methodName, request, "Suspend time in minutes = " + suspendTimeInMins); //$NON-NLS-1$
				
				dkCollection ids = null;
				
				if(ids == null || ids.cardinality() <= 0)
				{
					// Items are suspended one at a time; a failure leaves earlier items suspended
					// and reports a general error.
					for(int j = 0; j < pidStrings.size(); j++)
					{
						String pid = (String)pidStrings.elementAt(j);
						dkDocRoutingServiceICM.suspendProcess(pid, suspendTimeInMins, null);
                	}
				}			
			}
			catch (Exception e)
			{
				logFDC(request,response,null,methodName);
				Logger.logError( this,methodName,request, e );
				mediator.addError("error.exception.general", e.getLocalizedMessage()); //$NON-NLS-1$
			}
						
			// The success message is added only when no error was recorded, so the JSON carries
			// either the errors or the success text.
			if (mediator.getErrors()==null || (mediator.getErrors()!=null && mediator.getErrors().isEmpty()))
				mediator.addMessage( "worklist.suspendworkflow.successful" ); //$NON-NLS-1$

			writeJSONMediator(request,response);
		}
	
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Returns SUSPEND_FOREVER unless radioSuspend is "Until" with a date or "For" with a count,
	 * compared ignoring case. radioSuspend must be present; a null value throws
	 * NullPointerException.
	 */
	private int getSuspendTimeInMins(HttpServletRequest request)
	{
		String methodName = "getSuspendTimeInMins"; //$NON-NLS-1$
        
		Logger.logEntry(this,methodName,request);
		
		int suspendTimeInMins; 
		
		suspendTimeInMins = SUSPEND_FOREVER; // suspend forever by default
		String suspendOption = request.getParameter("radioSuspend"); //$NON-NLS-1$
		if (suspendOption.equalsIgnoreCase("Until")) //$NON-NLS-1$
		{
			String suspendUntilDate = request.getParameter("suspendUntilDate");  //$NON-NLS-1$
			Logger.logDebug(this,methodName,request,"Suspend Until Date: " + suspendUntilDate);  //$NON-NLS-1$

			if (suspendUntilDate != null && ! suspendUntilDate.equals("")) //$NON-NLS-1$
			{
				suspendTimeInMins = getSuspendTimeInMinutes(suspendUntilDate);
			}
		}
		else if (suspendOption.equalsIgnoreCase("For")) //$NON-NLS-1$
		{
			String suspendForCount = request.getParameter("suspendForCount"); //$NON-NLS-1$
			String suspendForUnits = request.getParameter("suspendForUnits"); //$NON-NLS-1$
			Logger.logDebug(this,methodName,request,"Suspend For Count: " + suspendForCount); //$NON-NLS-1$
			Logger.logDebug(this,methodName,request,"Suspend For Units: " + suspendForUnits); //$NON-NLS-1$
			
			if (suspendForCount != null && ! suspendForCount.equals("")) //$NON-NLS-1$
			{
				// A non-numeric count throws NumberFormatException, which executeAction catches
				// and reports.
				suspendTimeInMins = getSuspendTimeInMinutes(Integer.valueOf(suspendForCount).intValue(), suspendForUnits);
			}
		}

		Logger.logExit(this,methodName,request);
        
		return suspendTimeInMins;
	}
	 
	/**
	 * Get the minutes until the next iteration or timeperiod
	 *
	 * @param int suspendValue - the numeric amount before the next time
	 * @param String unit - the unit measure. ("HOURS", "DAYS", "WEEKS", "MONTHS", "YEARS")
	 *
	 * @return int = the minutes until the next trigger expectance.
	 */
	public static int getSuspendTimeInMinutes(int suspendValue, String unit)
	{
		// find the offset time relative now.
		int suspendTimeInMins = SUSPEND_FOREVER;
		// Unit names match case-sensitively; any other unit, including null, leaves
		// SUSPEND_FOREVER. Products use int arithmetic: 2 DAYS gives 2 * 60 * 24 = 2880, while
		// counts above about 4085 YEARS pass Integer.MAX_VALUE and wrap.
		if ("HOURS".equals(unit)) //$NON-NLS-1$
		{
			suspendTimeInMins = suspendValue*60;
		}
		else if ("DAYS".equals(unit)) //$NON-NLS-1$
		{
			suspendTimeInMins = suspendValue*60*24;
		}	
		else if ("WEEKS".equals(unit)) //$NON-NLS-1$
		{
			suspendTimeInMins = suspendValue*60*24*7;
		}	
		else if ("MONTHS".equals(unit)) //$NON-NLS-1$
		{
			suspendTimeInMins = suspendValue*60*24*30; // a month is approximated as 30 days
		}	
		else if ("YEARS".equals(unit)) //$NON-NLS-1$
		{
			suspendTimeInMins = suspendValue*60*24*365; // a year is approximated as 365 days
		}	
		return suspendTimeInMins;
	}
	
	/**
	 * Get the minutes until the next iteration or timeperiod
	 *
	 * @param date String in the format of YYYY-MM-DD
	 * @return int = the minutes until the next trigger expectance.
	 */
	public static int getSuspendTimeInMinutes(String date)
	{
		// Expects YYYY-MM-DD; a non-numeric part returns 0, while fewer than three parts throws
		// NoSuchElementException from the tokenizer.
		int originalYear, originalMonth, originalDay;
		// parse the "originals"
		try
		{
			StringTokenizer tk = new StringTokenizer(date, "-"); //$NON-NLS-1$
			originalYear = Integer.parseInt(tk.nextToken());
			originalMonth = Integer.parseInt(tk.nextToken());
			originalDay = Integer.parseInt(tk.nextToken());
		}
		catch (NumberFormatException nfe)
		{
			return 0;
		}

		Calendar till = Calendar.getInstance();
		long thisTime = till.getTime().getTime();
        
		// Calendar months are zero-based, hence the -1. Hour and minute become local midnight, but
		// seconds and milliseconds keep their current values, so the difference below is a whole
		// number of minutes.
		till.set(originalYear, originalMonth-1, originalDay, 0, 0);
	
		// translate milliseconds into minutes
		long suspendTime = till.getTime().getTime() - thisTime;
		// A target one day and 30 minutes ahead gives 88,200,000 ms / 60000 = 1470. A date already
		// past yields a negative count.
		suspendTime /= 60000;
        
		int suspendTimeInMins = Math.round(suspendTime);
        
		return suspendTimeInMins;
	}    
	
}
