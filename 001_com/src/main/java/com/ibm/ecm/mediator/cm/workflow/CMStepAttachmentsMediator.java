/*
 * Builds a one-row result set that stands for a work item's attachment, either a document or a
 * folder, together with fixed result-set view settings. The setters store the work item,
 * repository and document ids and the folder flag; buildTableRows and toJSONObject read these
 * fields, so they need to be set first. Unset ids stay empty strings and the folder flag stays
 * false. The magazine view gets a thumbnail column and a content column, and the content column
 * lists the last modifier and last modified date.
 */
package com.ibm.ecm.mediator.cm.workflow;

import com.ibm.ecm.mediator.ResultSetMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator class to handle attachments for a step
 * 
 * 
 */
public class CMStepAttachmentsMediator extends ResultSetMediator
{

    private static final long serialVersionUID = 204908396629321424L;

    /**
     * These ids default to empty strings rather than null, so the id strings built below never
     * contain "null" when a setter was skipped.
     */
    private String workItemId = "";
    private String repositoryId = "";
    private String docId = "";
    private boolean isFolder = false;

    /**
     * Sets the work item id
     * 
     * @param id
     *            the id
     */
    public void setWorkItemId(String id)
    {
        this.workItemId = id;
    }

    /**
     * Sets the repository id
     * 
     * @param id
     *            the id
     */
    public void setRepositoryId(String id)
    {
        this.repositoryId = id;
    }

    /**
     * Sets the document id
     * 
     * @param id
     *            the id
     */
    public void setDocId(String id)
    {
        this.docId = id;
    }
    
    /**
     * The folder flag switches the prompt message, the authored name and the cardinality used in
     * buildTableRows.
     */
    public void setAttachmentsIsFolder(boolean isFolder){
        this.isFolder = isFolder;
    }
    
    /**
     * Constructor
     * 
     * @param request
     *            the request
     * @param messageResources
     *            the resources
     * @param locale
     *            the locale
     */
    public CMStepAttachmentsMediator(HttpServletRequest request, MessageResources messageResources,
            Locale locale)
    {
        super(request, messageResources, locale);
    }

    @Override
    public JSONObject toJSONObject()
    {
        String methodName = "toJSONObject";
        Logger.logEntry(this, "toJSONObject", request);
        JSONObject jsonObject = super.toJSONObject();
        // The repository id and the fixed view settings are added on top of the JSON built by the
        // superclass.
        jsonObject.put("repositoryId", repositoryId);
        // Add Fields for the ResultSetView
        jsonObject.put("template_name", null);
        jsonObject.put("template_label", null);
        jsonObject.put("templates", null);
        // num_results is fixed at 1, which matches the single row that buildTableRows adds.
        jsonObject.put("num_results", 1);
        // The page size, sort direction and sort index are stored as strings.
        jsonObject.put("pageSize", "200");
        jsonObject.put("sortDirection", "0");
        jsonObject.put("sortIndex", "-1");
        jsonObject.put("showLocation", "false");
        Logger.logExit(this, "toJSONObject", request, "Returning JSON: " + jsonObject.toString());
        return jsonObject;
    }

    @Override
    protected JSONObject buildTableColumns() throws Exception
    {
        // Returns null, so this mediator supplies no table column structure of its own.
        return null;
    }

    @Override
    protected JSONArray buildMagazineViewColumns(JSONObject detailsStructure)
    {

        // initialize table columns
        JSONArray columns = new JSONArray();

        // thumbnail column
        JSONObject thumbnail = new JSONObject();
        // The thumbnail column has a fixed width of 60px; the content column has no width set.
        thumbnail.put("field", "thumbnail");
        thumbnail.put("name", "");
        thumbnail.put("width", "60px");
        thumbnail.put("decorator", "MagazineViewDecorator.thumbnailDecorator");
        columns.add(thumbnail);

        // content column
        JSONObject content = new JSONObject();
        content.put("field", "content");
        content.put("name", "");
        content.put("decorator", "MagazineViewDecorator.contentCellDecorator");
        content.put("setCellValue", "MagazineViewDecorator.contentCellValue");
        // let clicks events bubble (needed for selection and favorites)
        content.put("allowEventBubble", true);
        // widgets will be placed into the cell (needed for buttons)
        content.put("widgetsInCell", true);
        columns.add(content);

        // add any fields that should be displayed
        JSONArray fieldList = buildDefaultMagazineColumns(detailsStructure, "LastModifier", "DateLastModified");
        // fieldsToDisplay is set after the content column has been added to the array. This still
        // works because the array holds the same JSONObject reference.
        content.put("fieldsToDisplay", fieldList);

        return columns;
    }

    @Override
    protected JSONArray buildTableRows() throws Exception
    {
        String methodName = "buildTableRows";
        Logger.logEntry(this, methodName, request);
        // initialize results
        JSONArray jsonRows = new JSONArray();
        try{
                //Create a JSON Object to Return to the Client
                JSONObject jsonRow = new JSONObject();
                // The document prompt and the DocumentWorkItem name are the defaults; both are
                // replaced when the folder flag is set.
                String prompt = messageResources.getMessage(
                    locale,
                    "process.attachment.documentForReview");
                String authoredName = "DocumentWorkItem";
                if(isFolder){
                    prompt = messageResources.getMessage(
                        locale,
                        "process.attachment.folderForReview");
                    authoredName = "FolderWorkItem";
                }
                jsonRow.put("Name", prompt);
                jsonRow.put("authoredName", authoredName);
                // The id joins a prefix, the work item id and the authored name with commas. For
                // example, work item W1 as a document gives "Attachment,W1,DocumentWorkItem".
                String id = "Attachment,"+workItemId+","+authoredName;
                jsonRow.put("wobNum",id);
                jsonRow.put("id", id);
                jsonRow.put("docid",docId);
                
                String attachment = messageResources.getMessage(
                        locale,
                        "process.attachment");

                // The mimetype field holds the localized "process.attachment" message text rather
                // than a real MIME type.
                jsonRow.put("mimetype", attachment);
                jsonRow.put("name", prompt);
                jsonRow.put("template", "");
                if(isFolder){
                    // A folder attachment is marked LIST and a document attachment is marked
                    // SINGLE.
                    jsonRow.put("cardinality", "LIST");
                }else{
                    jsonRow.put("cardinality", "SINGLE");
                }
                
                jsonRow.put("readOnly", new Boolean(true));
                // The row is added only after all its fields are set, so an exception earlier
                // leaves the returned array empty.
                jsonRows.add(jsonRow);
            
        }catch(Exception e){
            // Any exception is logged and then swallowed, and the method still returns the array.
            Logger.logError(CMStepAttachmentsMediator.class, methodName, request, e);
        }
        
        Logger.logExit(this, methodName, request);
        return jsonRows;
    } 
}
