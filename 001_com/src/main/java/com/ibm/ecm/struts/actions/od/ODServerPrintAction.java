/*
 * Sends one or more repository documents to a server-side printer and answers with a JSON status.
 * executeAction reads and checks the request parameters, recording each problem as an error in an
 * ODServerPrinterMediator. Only when every check passes does it take the connection, open the
 * folder, rebuild the hits from their ids, apply printer-type data and user print settings, and
 * print. The server object serves as a lock around both the print work and the later writing of
 * the response and closing of the folder. Whatever happened, the mediator's JSON is written back,
 * so errors reach the client as data rather than as an HTTP failure.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODServerPrinterMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODServer;
import com.ibm.edms.od.ODUser;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * validateRequest always accepts and createMediator gives null; the mediator is built inside
 * executeAction instead.
 */
public class ODServerPrintAction extends ODBaseAction
{
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// The default encoding has to be set before any parameter is read, because the container
		// decodes parameters on first access; an encoding the client supplied is kept.
		if(request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}
		
		request.getSession(false);
		getResources(request);
		ODServer server = null;
		ODFolder folder = null;
		Object synchObject = new Object();
			
		// Collects errors and the success message, and its JSON becomes the whole response body,
		// so it is created before any check can fail.
		ODServerPrinterMediator serverPrinterMediator = new ODServerPrinterMediator(request, getResources(request), request.getLocale());

		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: " + "repositoryId = " + repositoryId);
		String folderName = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "Request Parameter: " + "folderName = " + folderName);
		String[] documentID = request.getParameterValues("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: " + "documentID = " + documentID);
		String printerName = request.getParameter("printer");
		Logger.logDebug(this, methodName, request, "Request Parameter: " + "transform = " + printerName);
		String printerType = request.getParameter("printerType");
		Logger.logDebug(this, methodName, request, "Request Parameter: " + "printerType = " + printerType);
		
		String printClass = request.getParameter("user_printclass");
		Logger.logDebug(this, methodName, request, "Request Parameter: " + "printClass = " + printClass);
		String printRouting = request.getParameter("user_printrouting");
		Logger.logDebug(this, methodName, request, "Request Parameter: " + "printRouting = " + printRouting);
		String printPageDef = request.getParameter("user_printpagedef");
		Logger.logDebug(this, methodName, request, "Request Parameter: " + "printPageDef = " + printPageDef);
		String printNode = request.getParameter("user_printnode");
		Logger.logDebug(this, methodName, request, "Request Parameter: " + "printNode = " + printNode);
		String printWriter = request.getParameter("user_printwriter");
		Logger.logDebug(this, methodName, request, "Request Parameter: " + "printWriter = " + printWriter);
		String printFormDef = request.getParameter("user_printformdef");
		Logger.logDebug(this, methodName, request, "Request Parameter: " + "printFormDef = " + printFormDef);
		String printerID = request.getParameter("user_printerid");
		Logger.logDebug(this, methodName, request, "Request Parameter: " + "printerID = " + printerID);
		String printForms= request.getParameter("user_printforms");
		Logger.logDebug(this, methodName, request, "Request Parameter: " + "printForms = " + printForms);
		String printBanner = request.getParameter("user_printbanner");
		Logger.logDebug(this, methodName, request, "Request Parameter: " + "printBanner = " + printBanner);

		// Integer.parseInt throws NumberFormatException for null as well as for non-numbers, so a
		// missing or bad value such as "abc" leaves copies at 1, while "3" gives 3; zero or
		// negative values pass through unchanged.
		String printCopies = request.getParameter("printCopies");
		int copies = 1;
		try{
			copies = Integer.parseInt(printCopies);
		}catch(NumberFormatException nfe){}
		Logger.logDebug(this, methodName, request, "Request Parameter: " + "printCopies = " + copies);

		String saveServerPrintOptions = request.getParameter("saveServerPrintOptions");
		Logger.logDebug(this, methodName, request, "Request Parameter: " + "server print options = " + saveServerPrintOptions);
		boolean saveOptions = false;
		// Only the exact, case-sensitive value "on" turns saving on; a missing parameter or "ON"
		// leaves it off.
		if(saveServerPrintOptions != null && saveServerPrintOptions.equals("on"))
			saveOptions = true;
		
		// These checks add errors to the mediator and mark the request invalid, so nothing is printed.
		boolean invalid = false;
		// A missing repositoryId is not flagged here, only an empty or blank one; the null case is
		// reported by the else branch after the print block, so it does not stop the other checks
		// from running.
		if(repositoryId != null && repositoryId.trim().length() < 1) {
			serverPrinterMediator.addError("error.parm.null", "repositoryId");
			invalid = true;
		}
		if(folderName == null || folderName.trim().length() < 1) {
			serverPrinterMediator.addError("error.parm.null", "template_name");
			invalid = true;
		}
		if(printerName == null || printerName.trim().length() < 1) {
			serverPrinterMediator.addError("error.parm.null", "printer");
			invalid = true;
		}
		if(printerType == null || printerType.trim().length() < 1 || 
		        (!printerType.equalsIgnoreCase("P") && !printerType.equalsIgnoreCase("I") && !printerType.equalsIgnoreCase("F"))) {
			serverPrinterMediator.addError("error.parm.null", "printerType");
			invalid = true;
		}
		if(documentID == null || documentID.length <= 0) {
			serverPrinterMediator.addError("error.parm.null", "docid");
			invalid = true;
		}

		try 
		{
			// Nothing is fetched or printed when any check failed; the errors already in the
			// mediator become the response.
			if (repositoryId != null && !invalid)
			{
				server = getConnection(request);
				// When the connection exists it is the lock, so requests that get the same server
				// object print one at a time; otherwise a fresh object is used that no other
				// thread shares.
				synchObject = (server == null? new Object() : server);
								
				synchronized( synchObject )
				{
					Logger.logDebug(this, methodName, request, "Entering code area...");
			
					folder = openFolder(request, server, folderName);
					Logger.logDebug(this, methodName, request, "Opened folder: "+folderName);
					
					// Null and empty ids are skipped, so the hit count can be smaller than the
					// number of ids: for docid values "a", "", "b" two hits are rebuilt and two
					// are reported as printed.
					Vector vectorHits = new Vector(documentID.length);
		            for (int iHitCounter = 0; iHitCounter < documentID.length; iHitCounter++)
		            {
			            if (documentID[iHitCounter] != null && documentID[iHitCounter].length() > 0 )
					    {
			                vectorHits.add(folder.recreateHit(documentID[iHitCounter]));
					    }
		            }
					Logger.logDebug(this, methodName, request,	"Recreated "+vectorHits.size()+" hit(s). "+folderName);
					
				    if (printerType.equalsIgnoreCase("I") )
				    {
			            folder.setServerPrinterData(12, request.getParameter("infoTo"));
			            folder.setServerPrinterData(11, request.getParameter("infoFrom"));
				    }
				    else if (printerType.equalsIgnoreCase("F") )
				    {
				        folder.setServerPrinterData(10, request.getParameter("faxNotes"));
				        folder.setServerPrinterData(2, request.getParameter("faxToCompany"));
				        folder.setServerPrinterData(3, request.getParameter("faxToNumber"));
				        folder.setServerPrinterData(1, request.getParameter("faxToName"));
				        folder.setServerPrinterData(5, request.getParameter("faxSenderCompany"));
				        folder.setServerPrinterData(8, request.getParameter("faxCoverPage"));
				        folder.setServerPrinterData(6, request.getParameter("faxSenderTelNumber"));
				        folder.setServerPrinterData(4, request.getParameter("faxSenderName"));
				        folder.setServerPrinterData(7, request.getParameter("faxSenderNumber"));
				        folder.setServerPrinterData(9, request.getParameter("faxSubject"));
				    }

			        // Only settings that were sent overwrite the user's print options; an empty
			        // string still overwrites, since only null is skipped.
			        ODUser user = server.getUser();
					if ( user != null )
					{
						if(printClass != null)
							user.setPrintClass(printClass);
						if(printRouting != null)
							user.setPrintRouting(printRouting);
						if(printPageDef != null)
							user.setPrintPageDef(printPageDef);
						if(printNode != null)
							user.setPrintNode(printNode);
						if(printWriter != null)
							user.setPrintWriter(printWriter);
						if(printFormDef != null)
							user.setPrintFormDef(printFormDef);
						if(printerID != null)
							user.setPrinterID(printerID);
						if(printForms != null)
							user.setPrintForms(printForms);
						if(printBanner != null)
							user.setPrintBanner(printBanner);
						
						// save print options
						if(saveOptions)
							user.updateUserPrintOpts();
					}
					
					// A success message with the hit count and printer name is added only when
					// printing returns without an exception.
					folder.printDocuments(vectorHits, printerName, copies);
	
		            serverPrinterMediator.addMessage("print.successful", Integer.valueOf(vectorHits.size()), printerName);
				}						
			}
			else if (repositoryId == null)
				serverPrinterMediator.addError("error.parm.null", "repositoryId");
		}
		catch(ODException ode) 
		{
			// Both handlers log the request parameters and the error, then add an error to the
			// mediator instead of rethrowing, so the JSON response is still written.
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, ode);
			// Only the low 16 bits of the error id are reported; an id of 0x00020005 yields 5.
			serverPrinterMediator.addError("error.exception.ondemand", ode.getErrorMsg(),
				new Integer(ode.getErrorId() & 0x0000FFFF));
		} 
		catch (Exception e) 
		{
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			serverPrinterMediator.addError("error.exception.general", e.getMessage());
		}
		
		// return the JSON 
		response.setContentType("text/json");
		OutputStream os = null;
		try 
		{
			// Takes the same lock as the print step, so writing the reply and closing the folder
			// do not overlap other work on the same server object; when no connection was taken
			// this is a private object.
			synchronized( synchObject )
			{
				try
				{
					os = response.getOutputStream();
					os.write(serverPrinterMediator.toJSONString().getBytes("UTF8"));
				}
				finally
				{
					// The folder is closed even when writing the response fails, and only if it
					// was opened; the stream is then closed by the outer finally.
					if(folder != null)
						folder.close();
				}
			}
		}
		finally
		{
			if (os != null)
				os.close();
		}
		
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Always accepts; the parameter checks happen in executeAction.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}

	protected BaseMediator createMediator(HttpServletRequest request) {
		//not needed for this action
		return null;
	}

	/**
	 * Called when an exception is caught; re-reads the request parameters and logs them at info
	 * level, showing docid values in full through Arrays.toString and copies with the same
	 * fallback to 1. The param argument is not used.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: " + "repositoryId = " + repositoryId);
		String folderName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "Request Parameter: " + "folderName = " + folderName);
		String[] documentID = request.getParameterValues("docid");
		Logger.logInfo(this, methodName, request, "Request Parameter: " + "documentID = " + Arrays.toString(documentID));
		String printerName = request.getParameter("printer");
		Logger.logInfo(this, methodName, request, "Request Parameter: " + "transform = " + printerName);
		String printerType = request.getParameter("printerType");
		Logger.logInfo(this, methodName, request, "Request Parameter: " + "printerType = " + printerType);		
		
		String printClass = request.getParameter("user_printclass");
		Logger.logInfo(this, methodName, request, "Request Parameter: " + "printClass = " + printClass);
		String printRouting = request.getParameter("user_printrouting");
		Logger.logInfo(this, methodName, request, "Request Parameter: " + "printRouting = " + printRouting);
		String printPageDef = request.getParameter("user_printpagedef");
		Logger.logInfo(this, methodName, request, "Request Parameter: " + "printPageDef = " + printPageDef);
		String printNode = request.getParameter("user_printnode");
		Logger.logInfo(this, methodName, request, "Request Parameter: " + "printNode = " + printNode);
		String printWriter = request.getParameter("user_printwriter");
		Logger.logInfo(this, methodName, request, "Request Parameter: " + "printWriter = " + printWriter);
		String printFormDef = request.getParameter("user_printformdef");
		Logger.logInfo(this, methodName, request, "Request Parameter: " + "printFormDef = " + printFormDef);
		String printerID = request.getParameter("user_printerid");
		Logger.logInfo(this, methodName, request, "Request Parameter: " + "printerID = " + printerID);
		String printForms = request.getParameter("user_printforms");
		Logger.logInfo(this, methodName, request, "Request Parameter: " + "printForms = " + printForms);
		
		String printCopies = request.getParameter("printCopies");
		int copies = 1;
		try{
			copies = Integer.parseInt(printCopies);
		}catch(NumberFormatException nfe){}
		Logger.logInfo(this, methodName, request, "Request Parameter: " + "printCopies = " + copies);
	}

}
