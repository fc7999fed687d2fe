package com.ibm.casemgmt.api.box;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxGroup;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxJSONResponse;
import com.box.sdk.BoxUser;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles Box connection and administration functions.
 */
public final class BoxAdministration
{

    /**
     * One logger category shared across the API package.
     */
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    /*
     * Connection information for the Box request execution.
     */
    private transient BoxAPIConnection boxAPIConnection = null;

    /**
     * Constructs a new box administrator object using the provided connection.
     * 
     * @param boxConnection
     *            The initialized box connection to use.
     * @throws CaseManagementException
     *             If the box connection is null.
     */
    public BoxAdministration(BoxAPIConnection boxConnection)
    {
        // A null connection is rejected here, so no other method checks it.
        if (boxConnection == null)
        {
            throw ApiBridge.getCaseMgmtExceptionClassBridge()
                    .createException("A0792E.BOX_INVALID_CONNECTION_TOKEN_ERROR");
        }
        this.boxAPIConnection = boxConnection;
    }

    /**
     * Searches for users registered in Box.
     * 
     * @param searchFilter
     *            The search criteria.
     * @param limit
     *            The total number of users, if any found, to return.
     * @throws Exception
     *             If the box operation fails.
     * @return The Box Collaborator objects matching the search criteria.
     */
    @SuppressWarnings("unchecked")
    public List<Collaborator> searchBoxUsers(String searchFilter, int limit) throws Exception
    {
        List<Collaborator> users = new ArrayList<Collaborator>();
        // The base URL is used as a prefix without a separator, so it must end with "/".
        StringBuilder strBuilder = new StringBuilder(this.boxAPIConnection.getBaseURL()).append("users?");

        // Zero or a negative limit requests 1000 users.
        if (limit > 0)
        {
            strBuilder.append("limit=").append(limit);
        }
        else
        {
            strBuilder.append("limit=").append("1000");
        }
        // URLEncoder writes spaces as "+", which are turned into %20. Example: "John Smith"
        // becomes John%20Smith. A literal "+" in the filter is already %2B, so it is not affected.
        strBuilder.append("&filter_term=").append(URLEncoder.encode(searchFilter, "UTF-8").replaceAll("\\+", "%20"));

        URL url = new URL(strBuilder.toString());
        BoxAPIRequest boxRequest = new BoxAPIRequest(boxAPIConnection, url, BoxConstants.GET_REQUEST);
        BoxJSONResponse response = (BoxJSONResponse) boxRequest.send();
        JSONObject jsonSearchReturned = OrderedJSONObject.parse(response.getJSON());

        // total_count must be present and parse as a Long. When it is zero, the entries array is
        // not read.
        if ((Long) (jsonSearchReturned.get(BoxConstants.JSON_TOTAL_COUNT)) > 0l)
        {
            JSONArray fldrs = (JSONArray) jsonSearchReturned.get(BoxConstants.JSON_ENTRIES);
            int len = fldrs.size();
            for (int i = 0; i < len; i++)
            {
                JSONObject jsonUser = (JSONObject) fldrs.get(i);
                // Mark the entry as a user, not a group.
                jsonUser.put(BoxConstants.JSON_ISGROUP, false);
                Collaborator user = Collaborator.createfromJson(jsonUser);
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Searches for groups registered in Box.
     * 
     * @param searchFilter
     *            The search criteria.
     * @param limit
     *            The total number of groups, if any found, to return.
     * @throws Exception
     *             If the box operation fails.
     * @return The box collborator objects matching the search criteria.
     */
    public List<Collaborator> searchBoxGroups(String searchFilter, int limit) throws Exception
    {
        List<Collaborator> groups = new ArrayList<Collaborator>();

        // Every group is fetched and then filtered here by a case-insensitive prefix match, so an
        // empty filter matches all groups.
        Iterator<BoxGroup.Info> iter = BoxGroup.getAllGroups(this.boxAPIConnection).iterator();
        while (iter.hasNext())
        {
            BoxGroup.Info groupInfo = iter.next();
            if (groupInfo.getName().toUpperCase().startsWith(searchFilter.toUpperCase()))
            {
                Collaborator group = Collaborator.createfromBoxGroup(groupInfo);
                groups.add(group);
            }
        }

        if (groups.size() == 0)
        {
            return groups;
        }

        // All groups are retrieved, so extract the requested results locally.
        int end = groups.size();
        if (limit > 0)
        {
            // Example: 12 matches with limit 5 returns the first 5. A limit of 0 or less returns
            // all 12.
            end = (limit < groups.size() ? limit : groups.size());
        }

        // subList returns a view backed by the local list, not a copy.
        return groups.subList(0, end);
    }

    /**
     * Returns a Box Collaborator instance.
     * 
     * @param boxUid
     *            The Box user ID.
     * @return A newly created Box Collaborator instance populated with information retrieved about the Box user.
     * @throws Exception
     *             If the connection fails.
     */
    public Collaborator retrieveBoxUser(String boxUid) throws Exception
    {
        Collaborator user = null;
        BoxUser boxUser = new BoxUser(this.boxAPIConnection, boxUid);
        try
        {
            // Only a 404 is turned into a placeholder. Every other Box error is rethrown.
            user = Collaborator.createfromBoxUser(boxUser.getInfo(BoxUser.ALL_FIELDS));
        }
        catch (BoxAPIException boxEx)
        {
            // If the user does not exist, create a collaborator with
            // the http status code set.
            if (boxEx.getResponseCode() != BoxConstants.BOX_NOTFOUND_ERROR)
            {
                throw boxEx;
            }

            // Create a JSON object for the Collaborator creation factory.
            JSONObject jsonUser = new JSONObject();
            // The placeholder carries just the requested ID, with null email and name, and is
            // marked as a user.
            jsonUser.put(BoxConstants.JSON_ID, boxUid);
            jsonUser.put(BoxConstants.JSON_EMAILID, null);
            jsonUser.put(BoxConstants.JSON_NAME, null);
            jsonUser.put(BoxConstants.JSON_ISGROUP, false);

            user = Collaborator.createfromJson(jsonUser);
            // The 404 status code is what lets callers tell a placeholder from a real user.
            user.setStatusCode(BoxConstants.BOX_NOTFOUND_ERROR);
        }

        return user;
    }

    /**
     * Creates the ICM metadata template in Box, if it does not exist yet, and returns its key.
     * 
     * @return A string containing the ICM metadata template name.
     * @throws Exception
     *             If the box operation fails.
     */
    public String createMetadataTemplate() throws Exception
    {

        StringBuilder strBuilder = new StringBuilder(this.boxAPIConnection.getBaseURL());
        strBuilder.append(BoxConstants.URL_METADATA_TEMPLATES);
        strBuilder.append(BoxConstants.URL_FORWARD_SLASH).append(BoxConstants.URL_SCHEMA);
        URL url = new URL(strBuilder.toString());
        // Posts to <base>metadata_templates/schema. The body is the enterprise-scoped template
        // with a single string field.
        BoxAPIRequest boxRequest = new BoxAPIRequest(this.boxAPIConnection, url, BoxConstants.POST_REQUEST);

        JSONObject jsonMetadatTemplateParam = new JSONObject();
        jsonMetadatTemplateParam.put(BoxConstants.BOX_TEMPLATE_SCOPE_FIELD,
                BoxConstants.BOX_TEMPLATE_SCOPE_ENTERPRISE_VALUE);
        jsonMetadatTemplateParam.put(BoxConstants.BOX_TEMPLATE_TEMPLATEKEY_FIELD,
                BoxConstants.BOX_TEMPLATE_TEMPLATEKEY_VALUE);
        jsonMetadatTemplateParam.put(BoxConstants.BOX_TEMPLATE_DISPLAYNAME_FIELD,
                BoxConstants.BOX_TEMPLATE_DISPLAYNAME_VALUE);

        // Create our first field properties to be CmAcmCaseIdentifier.
        JSONObject jsonTemplateCaseIdProp = new JSONObject();
        jsonTemplateCaseIdProp.put(BoxConstants.BOX_TEMPLATE_METADATA_FIELD_TYPE,
                BoxConstants.BOX_TEMPLATE_METADATA_FIELD_STR_TYPE);
        jsonTemplateCaseIdProp.put(BoxConstants.BOX_TEMPLATE_METADATA_FIELD_KEY,
                BoxConstants.BOX_TEMPLATE_METADATA_FIELD_NAME);
        jsonTemplateCaseIdProp.put(BoxConstants.BOX_TEMPLATE_DISPLAYNAME_FIELD,
                BoxConstants.BOX_TEMPLATE_METADATA_FIELD_DISPLAYNAME);
        // Add the fields to properties.
        JSONArray templateFields = new JSONArray();
        templateFields.add(jsonTemplateCaseIdProp);
        jsonMetadatTemplateParam.put("fields", templateFields);

        // Set json as body parameter
        boxRequest.setBody(jsonMetadatTemplateParam.toString());

        try
        {
            // A 409 means a template with this key already exists. That counts as success, so
            // repeated calls still return the same key.
            BoxJSONResponse response = (BoxJSONResponse) boxRequest.send();

            JSONObject jsonTemplateReturned = OrderedJSONObject.parse(response.getJSON());
            logger.debug("Returned new template:" + jsonTemplateReturned.toString());
        }
        catch (BoxAPIException boxEx)
        {
            if (boxEx.getResponseCode() != BoxConstants.BOX_DUPLICATE_ERROR)
            { // Ok if duplication then template already exists.
                throw boxEx;
            }
            else
            {
                logger.debug("ICM Template already exists:" + BoxConstants.BOX_TEMPLATE_TEMPLATEKEY_VALUE);
            }
        }

        // Return the template key, to be used by collaboration.
        return BoxConstants.BOX_TEMPLATE_TEMPLATEKEY_VALUE;
    }

    /**
     * Creates the ICM root folder in Box
     * 
     * @return The ID of the ICM root folder in Box, or null if it already exists but cannot be found.
     * @throws Exception
     *             If the box operation fails.
     */
    public String createICMFolderStructure() throws Exception
    {

        String icmRootFolderId = null;
        BoxFolder rootFolder = BoxFolder.getRootFolder(this.boxAPIConnection);
        try
        {
            // Created directly under the account's root folder.
            BoxFolder.Info icmFolderInfo = rootFolder.createFolder(BoxConstants.ICM_ROOT_FOLDER);
            icmRootFolderId = icmFolderInfo.getID();
        }
        catch (BoxAPIException boxEx)
        {
            if (boxEx.getResponseCode() != BoxConstants.BOX_DUPLICATE_ERROR)
            {
                throw boxEx;
            }
            else
            {
                logger.debug("ICM root folder already exists:" + BoxConstants.ICM_ROOT_FOLDER);
                // Search results can include partial name matches, so the name is compared
                // exactly, ignoring case, and the first match wins. If nothing matches, the ID
                // stays null.
                Iterable<BoxItem.Info> content = rootFolder.search(BoxConstants.ICM_ROOT_FOLDER);
                Iterator<BoxItem.Info> iter = content.iterator();
                while (iter.hasNext())
                {
                    BoxItem.Info f = iter.next();
                    if (f.getName().equalsIgnoreCase(BoxConstants.ICM_ROOT_FOLDER))
                    {
                        logger.debug("Found root folder:" + BoxConstants.ICM_ROOT_FOLDER);
                        icmRootFolderId = f.getID();
                        break;
                    }
                }
            }
        }

        // Null only when creation reported a duplicate but the search found no folder with the
        // exact name.
        return icmRootFolderId;

    }

    /**
     * Utility function to retrieve current user Box global identifier
     * 
     * @return Box Global user id
     * @throws Exception
     *             If the box operation fails.
     */
    protected String getUserId() throws Exception
    {
        String id = null;
        // users/me resolves to the user the connection is authenticated as.
        String urlStr = this.boxAPIConnection.getBaseURL() + "users/me";
        URL url = new URL(urlStr);
        BoxAPIRequest boxRequest = new BoxAPIRequest(this.boxAPIConnection, url, BoxConstants.GET_REQUEST);
        BoxJSONResponse response = (BoxJSONResponse) boxRequest.send();
        JSONObject jsonUserReturned = OrderedJSONObject.parse(response.getJSON());
        // toString makes the result a string whether the JSON id is numeric or textual.
        id = jsonUserReturned.get(BoxConstants.JSON_ID).toString();
        return id;
    }

}
