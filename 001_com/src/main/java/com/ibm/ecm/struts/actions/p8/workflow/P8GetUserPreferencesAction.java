/*
 * Reads the current user's workflow preferences through the user's workflow session and, in save
 * mode, updates them. For a save, readJSONRequest parses the posted body into the json_post
 * request attribute. executeAction then fetches the current user info, copies onto it the email
 * address, preferred locale, ten notification bits and proxy user from that JSON, and saves it.
 * Without save mode, the session is handed to a P8UserPreferencesMediator. Workflow calls run
 * while holding the connection's lock, exceptions become mediator errors, and the mediator is
 * written as JSON in every case.
 */
package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8UserPreferencesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Workflow;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWException;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWUserInfo;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

public class P8GetUserPreferencesAction extends P8BaseAction
{

    @Override
    protected void executeAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {

        // ///////////////////////////////
        // Pre-process the request and obtain needed parameters for P8 call
        // ///////////////////////////////

        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
        
        // Kept to translate the server-locale choice, which the client sends as localized text.
        final MessageResources messageResources = getResources(request);

        // The encoding only affects parameter decoding if it is set before the first getParameter
        // call, which is why it comes first.
        request.setCharacterEncoding("UTF-8");
        String repositoryId = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "repositoryId = "
                + repositoryId);
        
        //Save parameter when user perform a save operation
        String mode = request.getParameter("mode");		
        Logger.logDebug(this, methodName, request, "mode = "
                + mode);

        P8UserPreferencesMediator userPrefMediator = (P8UserPreferencesMediator) getMediator(request);

        try
        {

            // get the connection object from the user context
            P8Connection connection = getConnection(request);

            // Requests sharing this connection object run the block one at a time, so the session
            // and user info are not used concurrently here.
            synchronized (connection)
            {

                // get the vw session from the session user context
                VWSession vwSession = P8Workflow.getVWSession(connection,
                        request);

                // retrieve the user info data
                VWUserInfo vwUserInfo = vwSession.fetchCurrentUserInfo();

                // In read mode a null user info is simply left off the mediator.
                if (vwUserInfo != null)
                {
                    // add the user info value object to the mediator so we can
                    // retrieve via getter methods
                    userPrefMediator.setUserInfo(vwUserInfo);
                    
                    //return the user name
                    Logger.logDebug(this, methodName, request, "Retrieve user information: name = "
                            + vwUserInfo.getName());
                }

                // Only the exact lowercase value save triggers an update; any other value, or
                // none, is treated as a read.
                if (mode != null && mode.equals("save")) 
                {
                    //Get JSONObject from the request attribute.
                	userPrefMediator.setMode(mode);
                    // Checked before any field is changed, so a save without user info ends in the
                    // general error and modifies nothing.
                    if (vwUserInfo == null)
                    {
                        throw new Exception("No current user information is available to save.");
                    }
                    // The JSON is the object stored by readJSONRequest. It must hold every boolean
                    // key read below: a missing one fails on unboxing with a NullPointerException,
                    // which lands in the general handler before save is reached.
                    JSONObject jsonPost = (JSONObject)request.getAttribute("json_post");
                    
                    String emailAddress = (String) jsonPost.get("emailAddress");
                    if (emailAddress != null)
                    {
                        vwUserInfo.setEMailAddress(emailAddress);
                        
                        Logger.logDebug(this, methodName, request, "Retrieve user information: email = "
                                + emailAddress);
                    }
                    else
                    {
                    	// A null email clears the stored address instead of keeping the old one.
                    	vwUserInfo.setEMailAddress("");
                    }
                    
                    //Save the preferred locale
                    String preferredLocale = (String)jsonPost.get("preferredLocale");
                    // A missing preferredLocale leaves the user's locale unchanged.
                    if (preferredLocale != null){
                    	Logger.logDebug(this, methodName, request, "Preferred Locale = "
                                + preferredLocale);
                    	
                    	/* 
                    	 * If the localized "use server locale" choice was passed in, the server locale is used;
                    	 * otherwise the value is matched against the display names of the available locales
                    	 */  
                    	String useServerDefaultLocaleString = messageResources.getMessage(userPrefMediator.getLocale(), "process.user.info.server.locale");
                    	
                    	// The comparison uses the message in the mediator's locale, so the client
                    	// must send back exactly the text it was shown for the server-locale
                    	// choice.
                    	if (preferredLocale.equals(useServerDefaultLocaleString)){
                    		/* then set the preferred locale it to serverLocale*/
                    		Locale serverLocale = vwSession.fetchServerLocale();
                    		// If the server reports no locale, the user's preferred locale stays
                    		// as it was.
                    		if (serverLocale != null){
                    			Logger.logDebug(this, methodName, request, "Setting Preferred Locale to: Server Locale = "
                                        + serverLocale.toString());
                    			vwUserInfo.setPreferredLocale(serverLocale);
                    		}
                    	}else{                    	
                    		/* else loop thru all available locals, and match the text with the preferred locale passed in */
	                    	Locale[] supportedLocales = vwSession.fetchAvailableLocales();               
	                    	// Matching uses Locale.getDisplayName(), which renders names in the
	                    	// JVM's default locale, so the client value must be in that language.
	                    	// The first match wins, and no match leaves the locale unchanged.
	                    	if(supportedLocales != null && supportedLocales.length > 0){
	                    		for (int i = 0; i < supportedLocales.length; i++)
	                    		{
	                    			Locale supportedLocale = supportedLocales[i];
	                    			if (supportedLocale.getDisplayName().equals(preferredLocale)){
	                    				Logger.logDebug(this, methodName, request, "Setting Preferred Locale to: Supported Locale = "
	                                            + supportedLocale.toString());
	                    				vwUserInfo.setPreferredLocale(supportedLocale);
	                    				break;
	                    			}
	                    		}    
	                    	}else{
	                    		Logger.logDebug(this, methodName, request, "There are no Available Locales from the vwSession, no preferred local set.");
	                    	}
                    	}
                    }
                     
                    // set the flags based on values passed back
                    setNotificationFlag(
                            vwUserInfo,
                            1,
                            ((Boolean) jsonPost
                                    .get("stepNewAssignment"))
                                    .booleanValue());
                    // Like the call above, each of these calls maps one JSON key to its own
                    // single-bit mask (1, 2, 4, 8 up to 512, each used once), so the ten settings
                    // are independent and their order does not matter.
                    setNotificationFlag(
                            vwUserInfo,
                            2,
                            ((Boolean) jsonPost
                                    .get("expiredStepDeadline"))
                                    .booleanValue());
                    setNotificationFlag(
                            vwUserInfo,
                            4,
                            ((Boolean) jsonPost
                                    .get("stepReminders"))
                                    .booleanValue());
                    setNotificationFlag(
                            vwUserInfo,
                            512,
                            ((Boolean) jsonPost
                                    .get("stepMilestoneReached"))
                                    .booleanValue());
                    setNotificationFlag(
                            vwUserInfo,
                            32,
                            ((Boolean) jsonPost
                                    .get("trackerNewAssignment"))
                                    .booleanValue());
                    setNotificationFlag(
                            vwUserInfo,
                            64,
                            ((Boolean) jsonPost
                                    .get("trackerDeadlineReminders"))
                                    .booleanValue());
                    setNotificationFlag(
                            vwUserInfo,
                            16,
                            ((Boolean) jsonPost
                                    .get("trackerDeadlineExpired"))
                                    .booleanValue());
                    setNotificationFlag(
                            vwUserInfo,
                            8,
                            ((Boolean) jsonPost
                                    .get("trackerException"))
                                    .booleanValue());
                    setNotificationFlag(
                            vwUserInfo,
                            128,
                              ((Boolean) jsonPost
                                      .get("trackerExpiredDeadline")).booleanValue());
                    setNotificationFlag(
                            vwUserInfo,
                            256,
                              ((Boolean) jsonPost
                                      .get("trackerMilestoneReached")).booleanValue());
                    
                    //Save a proxy user                    
                    String proxy = (String)jsonPost.get("proxyUserShortName");
                    // A missing proxyUserShortName clears the proxy by saving an empty name.
                    if(null == proxy)
                    {
                    	//Unset the proxy user
                        proxy = "";
                    } 
                    vwUserInfo.setProxyUserName(proxy);
                    
                    //save changes to the userInfo
                    vwUserInfo.save();
                    // Added only after save() returns, so a failure during save leaves just the
                    // error message.
                    userPrefMediator.addMessage("process.pref.save.successful");
                }
                else
                {
                    // In read mode nothing is written; the mediator receives the session alongside
                    // the user info set above.
                    userPrefMediator.setVWSession(vwSession);
                }
            }
        } catch (VWException vwexc)
        {
            // Workflow exceptions are logged and reported without the logFDC call made for other
            // exceptions; both paths still reach writeJSONMediator.
            Logger.logError(P8UserPreferencesMediator.class, methodName,
                    request, vwexc);

            // add the error message to the mediator
            userPrefMediator.addError("error.exception.general",
                    vwexc.getMessage());
        } catch (Exception e)
        {
            // FDC
            logFDC(request, response, null, methodName);
            Logger.logError(P8UserPreferencesMediator.class, methodName,
                    request, e);

            // add the error message to the mediator
            userPrefMediator.addError("error.exception.general", e.getMessage());
        }

        // ///////////////////////////////
        // Send the response with JSON Mediator
        // ///////////////////////////////
        writeJSONMediator(request, response);

        // ///////////////////////////////
        // Log Exit
        // ///////////////////////////////
        Logger.logExit(this, methodName, request);
    }

    /**
     * Retrieve the notification flags for the passed in user info
     */
    public boolean getNotificationFlag(VWUserInfo vwUserInfo, int type)
    {

        // Returns true when any bit of the mask is set: flags 5 (binary 101) with type 4 give 5 &
        // 4 = 4, so true, while type 2 gives 0, so false.
        int notificationFlags = vwUserInfo.getNotificationFlags();
        return (notificationFlags & type) != 0;
    }

    /**
     * Set the notification flags for the passed in user info
     */
    public void setNotificationFlag(VWUserInfo vwUserInfo, int type,
            boolean flagSetting) throws Exception
    {

        // The current flags are read fresh on each call, so successive calls on the same user info
        // build on each other's changes.
        int notificationFlags = vwUserInfo.getNotificationFlags();

        if (flagSetting)
        {
            // Setting ORs the bit in and always writes back, even if the bit was already on; flags
            // 5 with type 2 become 7.
            notificationFlags |= type;
            vwUserInfo.setNotificationFlags(notificationFlags);
        } else
        {
            // Clearing XORs only after confirming the bit is on, since XOR alone would switch an
            // off bit on. Flags 7 with type 2 become 5, while flags 5 with type 2 are left
            // unwritten.
            if ((notificationFlags & type) != 0)
            {
                notificationFlags ^= type;
                vwUserInfo.setNotificationFlags(notificationFlags);
            }
        }
    }

    // **************************************************************************
    // Inherited/Abstract Methods
    // **************************************************************************

    @Override
    protected void logFDC(HttpServletRequest request,
            HttpServletResponse response, Object params, String methodName)
    {
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {

        P8UserPreferencesMediator userPreferencesMediator = new P8UserPreferencesMediator(
                request, getResources(request), request.getLocale());
        // Stored as the request attribute mediator so code holding only the request can reach it.
        request.setAttribute("mediator", userPreferencesMediator);
        return userPreferencesMediator;
    }

    @Override
    protected boolean validateRequest(HttpServletRequest request,
            HttpServletResponse response)
    {

        // Accepts every request; no parameter is required.
        return(true);
    }
    
    @Override
    public void readJSONRequest(HttpServletRequest request) throws IOException {
        // read the posted preferences when saving
        String mode = request.getParameter("mode");
        // The body is read only when mode is save, matched here without regard to case, and the
        // parsed object is stored as json_post for executeAction.
        if (mode != null && mode.equalsIgnoreCase("save")) {
        	String strJsonFormData = readJSON(request);
            // With no body, json_post is never set, and a save in executeAction then fails on the
            // missing JSON and ends in the general error.
            if(strJsonFormData != null)
            {
      	      JSONObject jsonObj = (JSONObject)JSONObject.parse(strJsonFormData);
      	      request.setAttribute("json_post", jsonObj);
            }
        }
    }

}
