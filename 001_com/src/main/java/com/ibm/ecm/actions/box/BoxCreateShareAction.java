/*
 * Creates an open Box shared link for a document and emails the link to any listed recipients.
 * Request parameters supply the sharing options and email details. The Box connection comes from
 * the desktop's share repository, and a PUT to the file's endpoint carries a shared_link body. If
 * Box answers that PUT with 403, the body is sent once more without the expiration field.
 * validateRequest requires desktop, docid and senderEmail. The BoxShareStatusMediator built by
 * createMediator collects the success message or errors, and executeAction writes it as JSON at
 * the end whether or not the share worked.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxDateFormat;
import com.eclipsesource.json.JsonObject;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.ThemeConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxShareStatusMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.task.utils.MailSender;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.ShareEmail;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxContentUtil;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.json.java.JSONObject;

import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Action for creating a Box shared link for an item and sending
 * notification emails.
 */

public class BoxCreateShareAction extends BoxBaseAction
{
    /**
     * @param request
     * @param response
     * @param param
     * @param methodName
     * @see com.ibm.ecm.actions.box.BoxBaseAction#logFDC(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse, java.lang.Object,
     *      java.lang.String)
     */
    @Override
    protected void logFDC(HttpServletRequest request,
            HttpServletResponse response, Object param, String methodName)
    {
        // parameters
        String desktopName = request.getParameter("desktop");
        String docId = request.getParameter("docid");

        // Logs the raw docid parameter as sent, before the identity extraction that executeAction
        // applies to it.
        Logger.logInfo(this, methodName, request,
                "Request Parameter: desktopName = " + desktopName);
        Logger.logInfo(this, methodName, request,
                "Request Parameter: docId = " + docId);
    }

    /**
     * Handle the request.
     * 
     * @param request
     *            request
     * @param response
     *            response
     * @throws Exception
     */
    protected void executeAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // The encoding is set only when the client sent none. It must be set before the first
        // getParameter call, because the servlet container decodes parameters once and ignores a
        // later setCharacterEncoding.
        if (request.getCharacterEncoding() == null)
        {
            request.setCharacterEncoding("UTF-8");
        }

        // The cast expects the mediator to be the BoxShareStatusMediator built by createMediator
        // in this class.
        BoxShareStatusMediator shareStatusMediator = (BoxShareStatusMediator) this.getMediator(request);

        // Any exception inside this block is logged and turned into a general error on the
        // mediator, so the JSON response below is still written.
        try
        {
            // share repository of the desktop
            DesktopConfig desktopConfig = Config.getDesktopConfig(request);
            // The connection is opened for the desktop's share repository, not for a repository
            // named in the request.
            String shareRepositoryId = desktopConfig.getShareRepositoryId();

            // request parameters
            String desktopName = request.getParameter("desktop");
            Logger.logInfo(this, methodName, request,
                    "Request Parameter: desktopName = " + desktopName);
            String docId = request.getParameter("docid");
            // Only the identity part of docid is kept, because it becomes the last path segment of
            // the files URL.
            docId = BoxUtil.getObjectIdentity(docId);

            Logger.logInfo(this, methodName, request,
                    "Request Parameter: docId = " + docId);
            String repositoryType = request.getParameter("repositoryType");
            Logger.logInfo(this, methodName, request,
                    "Request Parameter: repositoryType = " + repositoryType);

            String password = request.getParameter("password");
            // Only whether a password arrived is logged; its value is never written to the log.
            if (password != null)
            {
                Logger.logInfo(this, methodName, request, "Password received");
            }
            else
            {
                Logger.logInfo(this, methodName, request,
                        "Password not received");
            }

            // A missing parameter, or any value other than "true" in any letter case, gives false.
            boolean canDownload = Boolean.parseBoolean(request.getParameter("canDownload"));
            Logger.logInfo(this, methodName, request,
                    "Request Parameter: canDownload = " + canDownload);

            String expirationDate = request.getParameter("expirationDate");
            Logger.logInfo(this, methodName, request,
                    "Request Parameter: expirationDate = " + expirationDate);

            String mimeType = request.getParameter("mimetype");
            Logger.logInfo(this, methodName, request,
                    "Request Parameter: mimeType = " + mimeType);

            // sender info and recipients
            String senderName = request.getParameter("senderName");
            Logger.logInfo(this, methodName, request,
                    "Request Parameter: senderName = " + senderName);
            String senderEmail = request.getParameter("senderEmail");
            Logger.logInfo(this, methodName, request,
                    "Request Parameter: senderEmail = " + senderEmail);
            
            // Reads every value of the "recepientEmails" parameter. The result is null when the
            // parameter is absent, which skips the email step entirely.
            String recipientEmails[] = request.getParameterValues("recepientEmails");
            Logger.logInfo(this, methodName, request,
                    "Request Parameter: recipientEmails = " + (recipientEmails != null ? StringUtils.join(recipientEmails) : null));
            String emailComment = request.getParameter("emailComment");
            Logger.logInfo(this, methodName, request,
                    "Request Parameter: emailComment = " + emailComment);

            // check password change
            boolean changedPassword = Boolean.parseBoolean(request.getParameter("changedPassword"));
            Logger.logInfo(this, methodName, request,
                    "Request Parameter: changedPassword = " + changedPassword);

            Date expirationDateValue = null;
            // A missing or empty expirationDate leaves the date null, so no formatted expiration
            // string is produced.
            if (expirationDate != null && expirationDate.length() > 0)
            {
                expirationDateValue = DateUtil.parseISODate(expirationDate,
                        false);
            }

            // Start time for the performance log that measures only the connection lookup.
            Date startTimeServerToken = new Date();
            BoxConnection boxConnection = BoxContentUtil.getRecoverBoxConnection(request,
                    shareRepositoryId);
            Logger.logPerf(this, methodName, request, startTimeServerToken,
                    "Time to get server token connection");

            BoxAPIConnection boxApiConnection = boxConnection.getConnection();

            // get URL
            StringBuilder urlBuilder = new StringBuilder(
                    boxApiConnection.getBaseURL());
            // The path is appended directly, so the base URL is expected to end with a separator.
            // For docId 123 the URL ends in files/123.
            urlBuilder.append("files/").append(docId);
            URL url = new URL(urlBuilder.toString());

            // build JSON shared link
            JsonObject jsonSharedLink = new JsonObject();
            JsonObject jsonSharedLinkParams = new JsonObject();

            // Access is always "open". The password and the expiration are the only restrictions
            // added.
            jsonSharedLinkParams.add("access", "open");
            String expirationDateString = null;
            if (expirationDateValue != null)
            {
                // convert date to string
                expirationDateString = BoxDateFormat.format(expirationDateValue);
            }
            // The key is added even when no expiration was parsed, with null as its value.
            jsonSharedLinkParams.add("unshared_at", expirationDateString);

            JsonObject jsonPermissions = new JsonObject();
            jsonSharedLinkParams.add("permissions", jsonPermissions);
            jsonPermissions.add("can_preview", Boolean.TRUE);
            jsonPermissions.add("can_download", canDownload);

            // When changedPassword is true, an empty or missing password is sent as null under
            // "password". When it is false, the key is left out, so the request carries no
            // password setting.
            if (changedPassword)
            {
                // add password
                String passwordValue = null;
                if (password != null && password.length() > 0)
                {
                    passwordValue = password;
                }
                jsonSharedLinkParams.add("password", passwordValue);
            }

            // The final body has the form {"shared_link": {access, unshared_at, permissions[,
            // password]}}.
            jsonSharedLink.add("shared_link", jsonSharedLinkParams);

            // call shared link API
            BoxAPIRequest boxRequest = new BoxAPIRequest(boxApiConnection, url,
                    "PUT");
            boxRequest.setBody(jsonSharedLink.toString());

            String fileName = null;
            String shareUrl = null;
            try
            {
                // The response must contain "name" and a "shared_link" object with "url". If
                // shared_link is missing, the cast result is null and the next get throws, which
                // the outer catch reports as a general error.
                JSONObject jsonResults = BoxUtil.getJsonBodyThenDisconnect(
                        boxRequest, request);

                JSONObject sharedLink = (JSONObject) jsonResults.get("shared_link");
                fileName = (String) jsonResults.get("name");
                shareUrl = (String) sharedLink.get("url");
                Logger.logInfo(this, methodName, request,
                        "Created share. Url is: " + shareUrl);
            }
            catch (BoxAPIException be)
            {
                // on a 403 error, retry without the unshared_at parameter
                if (be.getResponseCode() == 403)
                {
                    Logger.logDebug(this, methodName, request,
                            "Retrying share creation after 403 error");
                    // The retry body keeps access, permissions and any password, and drops only
                    // the expiration.
                    jsonSharedLinkParams.remove("unshared_at");

                    // try again to create the shared link
                    BoxAPIRequest boxRequestRetry = new BoxAPIRequest(
                            boxApiConnection, url, "PUT");
                    boxRequestRetry.setBody(jsonSharedLink.toString());

                    JSONObject jsonResults = BoxUtil.getJsonBodyThenDisconnect(
                            boxRequestRetry, request);

                    JSONObject sharedLink = (JSONObject) jsonResults.get("shared_link");
                    fileName = (String) jsonResults.get("name");
                    shareUrl = (String) sharedLink.get("url");
                    Logger.logInfo(this, methodName, request,
                            "Created share. Url is: " + shareUrl);
                }
                else
                {
                    // not retried, rethrow the original error
                    throw be;
                }
            }

            // notify recipients via email
            if (recipientEmails != null && recipientEmails.length > 0)
            {
                // get theme config
                ThemeConfig themeConfig = null;
                // Without a desktop theme, themeConfig stays null and ShareEmail is built with
                // null.
                String theme = desktopConfig != null ? desktopConfig.getTheme() : null;
                if (theme != null && !theme.isEmpty())
                {
                    // The application name used for the theme lookup defaults to "navigator" when
                    // the parameter is missing or empty.
                    String appName = request.getParameter("application");
                    if (appName == null || appName.isEmpty())
                    {
                        appName = "navigator";
                    }
                    try
                    {
                        themeConfig = GlobalConfigHelper.getConfigInterface(
                                request).getThemeConfig(appName, theme);
                    }
                    catch (Exception e)
                    {
                        Logger.logWarning(this, methodName, request,
                                "Unable to retrieve theme config: "
                                        + e.getMessage());
                    }
                }
                
                // Subject and content are built once and reused for every recipient.
                ShareEmail email = new ShareEmail(request, themeConfig);
                String subject = email.getSubject(senderName);
                MimeMultipart content = email.getContent(senderName, fileName,
                        mimeType, shareUrl, emailComment);
                // Each recipient gets a separate sendMail call addressed only to them. If one send
                // throws, earlier recipients have already been mailed, later ones are skipped, and
                // the success message is not added.
                for (String recipientEmail : recipientEmails)
                {
                    Logger.logDebug(this, methodName, request,
                            "recipientEmail: " + recipientEmail);
                    MailSender.sendMail(Arrays.asList(recipientEmail), subject, content, senderEmail);
                }
            }

            // Reached only when the share and every email send completed without an exception.
            shareStatusMediator.addMessage("share.success");
        }
        catch (Exception e)
        {
            Logger.logError(this, methodName, request, e);
            // The error shown to the client carries the exception's own message text.
            shareStatusMediator.addError("error.exception.general", e.getMessage());
        }

        // Runs after both the success path and the error path, so a JSON response is written
        // either way.
        writeJSONMediator(request, response);
        Logger.logExit(this, methodName, request);
    }

    /**
     * @param request
     * @return BaseMediator
     * @see com.ibm.ecm.actions.box.BoxBaseAction#createMediator(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        // Also stored under the request attribute "mediator", next to being returned.
        BoxShareStatusMediator shareStatusMediator = new BoxShareStatusMediator(
                request, this.getResources(request), request.getLocale());
        request.setAttribute("mediator", shareStatusMediator);
        return shareStatusMediator;
    }

    /**
     * @param request
     * @param response
     * @return boolean
     * @see com.ibm.ecm.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request,
            HttpServletResponse response)
    {
        // parameters
        String desktopName = request.getParameter("desktop");
        String docId = request.getParameter("docid");
        String senderEmail = request.getParameter("senderEmail");

        // Each parameter is checked on its own, so one response can report several missing
        // parameters together. Password, dates and recipients are not required.
        BaseMediator mediator = this.getMediator(request);

        Logger.logDebug(this, "validateRequest", request,
                "Request Parameter: desktopName = " + desktopName);
        if (!validateParam(desktopName))
        {
            mediator.addError("error.parm.null", "desktop");
            setRequestHasErrors(request, true);
        }

        Logger.logDebug(this, "validateRequest", request,
                "Request Parameter: docId = " + docId);
        if (!validateParam(docId))
        {
            mediator.addError("error.parm.null", "docid");
            setRequestHasErrors(request, true);
        }

        // senderEmail is used when sending emails to recipients
        Logger.logDebug(this, "validateRequest", request,
                "Request Parameter: senderEmail = " + senderEmail);
        if (!validateParam(senderEmail))
        {
            mediator.addError("error.parm.null", "senderEmail");
            setRequestHasErrors(request, true);
        }

        // Returns false when the error flag on the request is set.
        return !this.getRequestHasErrors(request);
    }

}
