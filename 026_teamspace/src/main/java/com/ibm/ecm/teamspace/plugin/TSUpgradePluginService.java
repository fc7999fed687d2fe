/*
 * Handles the upgrade request: it reads credentials, server and object store names from the
 * request, runs UpgradeTeamspaces.fixSecurity, and turns the returned Stats into a JSON reply. A
 * non-admin result returns only the isAdmin flag; otherwise every counter is included. Any failure
 * becomes an errorMessage instead of counts. The finally block always adds the elapsed duration
 * and writes the response, so the client gets a reply on success and on any caught exception.
 */
package com.ibm.ecm.teamspace.plugin;

import com.ibm.ecm.extension.PluginResponseUtil;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.teamspace.UpgradeTeamspaces;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TSUpgradePluginService extends PluginService {

	@Override
	public String getId() {
		return "TSUpgradePluginService";
	}

	@Override
	public void execute(PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		
		final String methodName= "execute";
		long start = System.currentTimeMillis();
		System.out.println("TSUpgradePluginService.execute started");
		callbacks.getLogger();
		// Parameters are passed through unchecked; a missing one arrives as null.
		String userId = request.getParameter("userId");
		String password = request.getParameter("password");
		String objNameParam = request.getParameter("objectStoreName");
		String serviceUrl = request.getParameter("serverName");
		
		
		System.out.println("TSUpgradePluginService.execute userId = " +   userId);
		System.out.println("TSUpgradePluginService.execute uri = " +   serviceUrl);
		System.out.println("TSUpgradePluginService.execute objectStoreName = " +   objNameParam);
	
		JSONResponse jsonResponse = new JSONResponse();
		try{
			
			UpgradeTeamspaces ut = new UpgradeTeamspaces();
			
			callbacks.getLogger().logPerf(this, methodName, request, "Start upgrade");
			Stats s = ut.fixSecurity(serviceUrl, userId, password  , objNameParam, "Navigator");		
			callbacks.getLogger().logPerf(this, methodName, request, "End upgrade");
			
			// Counts are sent only when the run was administrative.
			if (!s.isAdmin()){
				jsonResponse.put("isAdmin", false);				
			}else {
				jsonResponse.put("isAdmin", true);	
				jsonResponse.put("count", s.getTotalCount());
				jsonResponse.put("batchErrors", s.getBatchFailures());
				jsonResponse.put("totalProcessed", s.getTotalProcessed());
				jsonResponse.put("skipped", s.getSkipped());
				jsonResponse.put("totalBatches", s.getCurrentBatch());
				// Sent as a fixed string; it does not come from Stats.
				jsonResponse.put("batchSize", "100");
				jsonResponse.put("updatedFolders", s.getUpdatedParentFolders());
			}


			System.out.println("*********  Upgrade is complete ************");

			System.out.println("count = " + s.getTotalCount());
			System.out.println("batchErrors = " + s.getBatchFailures());
			System.out.println("totalProcessed = " + s.getTotalProcessed());
			System.out.println("skipped = " + s.getSkipped());
			System.out.println("totalBatches = " + s.getCurrentBatch());
			System.out.println("batchSize = 100");
			System.out.println("********************************************");

		}
		catch(LoginException le)
		{
			jsonResponse.put("errorMessage", "Error connecting to the repository.  Make sure the userid and password are correct.");
		}			
		catch(Exception e)
		{
			e.printStackTrace();
			jsonResponse.put("errorMessage", "An error occured during the update.  Please check the logs.");
		}
		finally {
			long end = System.currentTimeMillis();
			addDuration(start, end, jsonResponse);
			PluginResponseUtil.writeJSONResponse(request, response, jsonResponse, callbacks, "TSUpgradePluginService");
		}
		System.out.println("TSUpgradePluginService.execute completed");	
	}
	
	/**
	 * Formats the elapsed milliseconds as hours:minutes:seconds followed by the raw millisecond
	 * total. For 3,725,500 ms: 3725 s % 60 = 5, 62 min % 60 = 2, 1 h % 24 = 1, giving
	 * "01:02:05:3725500". Hours wrap at 24, so whole days are dropped from the first three fields.
	 */
	public void addDuration( long startDate, long endDate, JSONResponse jsonResponse ){
		long difference = endDate - startDate;

		Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(difference);
        
        long second =  (difference / 1000) % 60;
        long minute =  (difference / (60 * 1000)) % 60;
        long hour =  (difference / (60 * 60 * 1000)) % 24;
        
        String time = String.format("%02d:%02d:%02d:%d", hour, minute, second,difference);
        System.out.println("time: " + time);
		jsonResponse.put("duration", time);
	}

}
