/*
 * Streams a CSV file download built by the mediator from the requested columns and rows.
 * validateRequest reports a request valid only when alt_output is "CSV" in any case and both
 * exportColumns and exportRows are non-empty. createMediator builds the
 * ExportSearchResultsMediator and also stores it as the request attribute "mediator".
 * executeBaseAction sets the download headers and writes a UTF-8 byte order mark followed by the
 * CSV bytes. On any exception it logs the error, lets logFDC record the three parameters, adds an
 * error to the mediator and marks the request as having errors.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ExportSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Exports the requested columns and rows of a search result set as a CSV
 * file.
 */
public class ExportSearchResultsAction extends BaseAction {

   private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor Example Vendor DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) Example Vendor DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) Example Vendor DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright Example Vendor 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor";

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet.http
    * .HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override
   public void executeBaseAction(HttpServletRequest request,
         HttpServletResponse response) throws Exception {
      // Tag passed to every Logger call and to logFDC, so log entries from this method can be
      // grouped.
      final String methodName = "executeBaseAction"; //$NON-NLS-1$

      Logger.logEntry(this, methodName, request);

      // get mediator
      ExportSearchResultsMediator exportSearchResultsMediator = (ExportSearchResultsMediator) getMediator(request);

      // alt_output is only logged here; the check that it equals CSV lives in validateRequest.
      String altOutput = request.getParameter("alt_output"); //$NON-NLS-1$
      Logger.logDebug(this, methodName, request,
            "Request Parameter: altOutput = " + altOutput); //$NON-NLS-1$

      String exportColumns = request.getParameter("exportColumns"); //$NON-NLS-1$
      Logger.logDebug(this, methodName, request,
            "Request Parameter: exportColumns = " + exportColumns); //$NON-NLS-1$

      String exportRows = request.getParameter("exportRows"); //$NON-NLS-1$
      Logger.logDebug(this, methodName, request,
            "Request Parameter: exportRows = " + exportRows); //$NON-NLS-1$

      try {

         OutputStream os = response.getOutputStream();

         // Provide the file to download...
         exportSearchResultsMediator
               .addMessage("properties.download.successful");

         // The charset header and the byte order mark written below both declare UTF-8, so a
         // reader that ignores the header can still detect the encoding.
         response.setContentType("text/csv");

         response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$

         // deliver the content as a file download
         response.setHeader("Content-Disposition", "attachment;filename="//$NON-NLS-1$ //$NON-NLS-2$
               + "properties.csv");

         // write the UTF-8 byte order mark
         os.write(0xef);
         os.write(0xbb);
         os.write(0xbf);

         // The whole CSV is built as one String before writing, then encoded with Java's "UTF8"
         // alias so the bytes match the byte order mark and the declared charset.
         os.write(exportSearchResultsMediator.toCSVString(exportColumns,
               exportRows).getBytes("UTF8")); //$NON-NLS-1$

         // Flushing pushes any buffered bytes to the client; closing ends the body, so nothing
         // later in this request can add to the download.
         os.flush();
         os.close();

      } catch (Exception e) {

         // FDC log
         Logger.logError(this, methodName, request, "Unexpected Exception:" //$NON-NLS-1$
               + e);
         // Passes null params; this class's logFDC ignores params and reads the three request
         // parameters again itself.
         logFDC(request, response, null, methodName);
         Logger.logError(this, methodName, request, e);

         // report the error to the user
         exportSearchResultsMediator.addError("error.exception.general",
               e.getMessage());
         // The catch does not rethrow, so the request ends normally with its error state recorded
         // on the mediator and the request.
         setRequestHasErrors(request, true);
      }

      // Reached on both the success and the failure path, because the exception is handled above.
      Logger.logExit(this, methodName, request);
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.http
    * .HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override
   protected boolean validateRequest(HttpServletRequest request,
         HttpServletResponse response) {
      final String methodName = "validateRequest"; //$NON-NLS-1$
      Logger.logEntry(this, methodName, request);
      // Starts true and each check is combined with &=, so every parameter is still read and
      // logged after an earlier check fails.
      boolean isValid = true;

      String altOutput = request.getParameter("alt_output"); //$NON-NLS-1$
      Logger.logInfo(this, methodName, request,
            "Request Parameter: altOutput = " + altOutput); //$NON-NLS-1$
      // Calling equalsIgnoreCase on the literal makes a missing parameter give false, not an
      // exception; for example "csv" passes and "xml" fails.
      isValid &= "CSV".equalsIgnoreCase(altOutput);

      String exportColumns = request.getParameter("exportColumns"); //$NON-NLS-1$
      // Null and empty strings both fail; a single space passes, because only the length is
      // tested.
      isValid &= exportColumns != null && exportColumns.length() > 0;
      Logger.logInfo(this, methodName, request,
            "Request Parameter: exportColumns = " + exportColumns); //$NON-NLS-1$

      String exportRows = request.getParameter("exportRows"); //$NON-NLS-1$
      isValid &= exportRows != null && exportRows.length() > 0;
      Logger.logInfo(this, methodName, request,
            "Request Parameter: exportRows = " + exportRows); //$NON-NLS-1$

      Logger.logExit(this, methodName, request);

      return isValid;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http
    * .HttpServletRequest)
    */
   @Override
   protected BaseMediator createMediator(HttpServletRequest request) {
      final String methodName = "createMediator"; //$NON-NLS-1$
      Logger.logEntry(this, methodName, request);

      ExportSearchResultsMediator exportSearchResultsMediator = new ExportSearchResultsMediator(
            request, getResources(request), request.getLocale());
      // Exposes the mediator to other code that reads the request under the attribute name
      // "mediator".
      request.setAttribute("mediator", exportSearchResultsMediator); //$NON-NLS-1$

      Logger.logExit(this, methodName, request);

      return exportSearchResultsMediator;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest
    * , javax.servlet.http.HttpServletResponse, java.lang.Object,
    * java.lang.String)
    */
   @Override
   protected void logFDC(HttpServletRequest request,
         HttpServletResponse response, Object params, String methodName) {
      // Only logs the three parameters at info level; response and params are not used.
      String altOutput = request.getParameter("alt_output"); //$NON-NLS-1$
      Logger.logInfo(this, methodName, request,
            "Request Parameter: altOutput = " + altOutput); //$NON-NLS-1$
      String exportColumns = request.getParameter("exportColumns"); //$NON-NLS-1$
      Logger.logInfo(this, methodName, request,
            "Request Parameter: exportColumns = " + exportColumns); //$NON-NLS-1$
      String exportRows = request.getParameter("exportRows"); //$NON-NLS-1$
      Logger.logInfo(this, methodName, request,
            "Request Parameter: exportRows = " + exportRows); //$NON-NLS-1$
   }
}
