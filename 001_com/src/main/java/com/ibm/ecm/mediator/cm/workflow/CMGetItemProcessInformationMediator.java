/*
 * Turns a list of content-manager work packages into a workflow grid result set. Before
 * toJSONObject is called, setWorkPkgList must supply a non-null list, because toJSONObject reads
 * its size. buildTableColumns and buildTableRows must agree on field keys such as process,
 * processStep and processResumeDate. Each cell's value is read under the key named by its column's
 * field. Column labels and the active or suspended text come from the message resources for the
 * current locale. Every timestamp goes through getTimeValue, so missing dates become empty strings
 * rather than nulls.
 */
package com.ibm.ecm.mediator.cm.workflow;

import com.ibm.ecm.mediator.HitMediator;
import com.ibm.ecm.mediator.ResultSetMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.JSONTableView;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKTimestamp;
import com.ibm.mm.sdk.common.DKWorkPackageICM;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/*
 * Mediator that will convert a list of DKWorkPackageICM objects to a JSON object.
 */
public class CMGetItemProcessInformationMediator extends ResultSetMediator {
    
    // the list of results to be converted to JSON
    private List<DKWorkPackageICM> workpkgList = null;
    
    /**
     * set the workpkglist object
     * 
     * @param wpglist
     *            - the list of work packages
     */
    public void setWorkPkgList(List<DKWorkPackageICM> wpglist) {
        // The list is kept as given and is read later by both toJSONObject and buildTableRows.
        workpkgList = wpglist;
    }

    /**
     * Constructor.
     * 
     * @param request
     *            The request.
     * @param messageResources
     *            The message resources.
     * @param locale
     *            The locale.
     */
    public CMGetItemProcessInformationMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
     */    
    public JSONObject toJSONObject() {
        JSONObject jsonobj = super.toJSONObject();        
        // The count is the list size, so three work packages give num_results 3; a null list
        // throws here.
        jsonobj.put("num_results", workpkgList.size()); // total items //$NON-NLS-1$
        // The sort direction is fixed at 1, the grid type is always workflow and an empty dates
        // object is added, whatever the list holds.
        jsonobj.put("sortDirection", 1);////$NON-NLS-1$
        jsonobj.put("grid_type", "workflow");////$NON-NLS-1$
        jsonobj.put("dates", new JSONObject());////$NON-NLS-1$
        return jsonobj;
    }
    
    /**
     * A null timestamp returns an empty string. Otherwise DateUtil renders the timestamp as an ISO
     * date string, passing the flag true.
     */
    private String getTimeValue(DKTimestamp timestamp) {
        String datevalue = null;
        if (timestamp != null) {
            datevalue = DateUtil.getISODateString(timestamp, true);
        }
        else{
            // Returning early keeps nulls out of the row and attribute values built from this
            // result.
            return "";
        }
        return datevalue;
    }
    
    // Builds the headers for the grid
    protected JSONObject buildTableColumns() throws Exception {
        final String methodName = "buildTableColums"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);
        // Columns appear in the order they are added below. The second argument, true, is passed
        // for every column.
        JSONTableView tableBuilder = new JSONTableView();  
        JSONTableView.ColumnSet sourceCols = tableBuilder.createColumnSet(); 
        
        // Each third argument is the field key that buildTableRows writes into every row, so
        // renaming one on only one side leaves that column empty.
        sourceCols.addColumnProperty(buildColumnProperty("desktop.workList.view.workflow", "13.0em", "process", null, false), true); //$NON-NLS-1$ //$NON-NLS-2$
        sourceCols.addColumnProperty(buildColumnProperty("desktop.workList.view.step", "13.0em", "processStep", null, false), true); //$NON-NLS-1$ //$NON-NLS-2$
        sourceCols.addColumnProperty(buildColumnProperty("desktop.workList.view.priority", "5.4em", "process_priority", null, false), true); //$NON-NLS-1$ //$NON-NLS-2$
        // Status, resume date, notified date and last-moved-by pass removeSorting true, so those
        // four columns are marked nosort and unsortable.
        sourceCols.addColumnProperty(buildColumnProperty("desktop.workList.view.status", "8.0em", "processSuspendState", null, true), true); //$NON-NLS-1$ //$NON-NLS-2$
        sourceCols.addColumnProperty(buildColumnProperty("desktop.workList.view.resume", "12.0em", "processResumeDate", null, true), true); //$NON-NLS-1$ //$NON-NLS-2$
        sourceCols.addColumnProperty(buildColumnProperty("desktop.workList.view.owner", "8.0em", "process_owner", null, false  ), true); //$NON-NLS-1$ //$NON-NLS-2$
        sourceCols.addColumnProperty(buildColumnProperty("desktop.workList.view.notified", "12.0em", "processNotifyDate", null, true), true); //$NON-NLS-1$ //$NON-NLS-2$
        sourceCols.addColumnProperty(buildColumnProperty("desktop.workList.view.lastmoveddate", "12.0em", "processLastMovedDate", null, false), true); //$NON-NLS-1$ //$NON-NLS-2$       
        sourceCols.addColumnProperty(buildColumnProperty("desktop.workList.view.lastmovedby", "8.0em", "processLastMovedBy", null, true), true); //$NON-NLS-1$ //$NON-NLS-2$
        Logger.logExit(this, methodName, request);
        return tableBuilder.toJson();
    }
    
    /**
     * Builds the columns for the magazine view.
     * 
     * (non-Javadoc)
     * 
     * @see com.ibm.ecm.mediator.ResultSetMediator#buildMagazineViewColumns(com.ibm.json.java.JSONObject)
     */
    protected JSONArray buildMagazineViewColumns(JSONObject detailsStructure) {
        // Exactly four fields are returned. Thumbnail and content are visible, while label and
        // repositoryName are hidden with zero width and display none.
        JSONArray fields = new JSONArray();

        // Thumbnail Column
        JSONObject thumbnail = new JSONObject();
        thumbnail.put("field", "thumbnail"); //$NON-NLS-1$ //$NON-NLS-2$
        thumbnail.put("name", ""); //$NON-NLS-1$ //$NON-NLS-2$
        thumbnail.put("width", "60px"); //$NON-NLS-1$ //$NON-NLS-2$
        thumbnail.put("decorator","MagazineViewDecorator.thumbnailDecorator"); //$NON-NLS-1$ //$NON-NLS-2$
        thumbnail.put("filterable", false); //$NON-NLS-1$
        fields.add(thumbnail);

        // Content Column
        JSONObject content = new JSONObject();
        content.put("field", "content"); //$NON-NLS-1$ //$NON-NLS-2$
        content.put("name", ""); //$NON-NLS-1$ //$NON-NLS-2$
        content.put("decorator","MagazineViewDecorator.contentCellDecoratorFavorite"); //$NON-NLS-1$ //$NON-NLS-2$
        content.put("filterable", false); //$NON-NLS-1$
        fields.add(content);

        JSONObject titleName = new JSONObject();
        titleName.put("field", "label"); //$NON-NLS-1$ //$NON-NLS-2$
        titleName.put("width", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        titleName.put("style","display: none;"); //$NON-NLS-1$ //$NON-NLS-2$
        // The hidden label column still gets a localized name taken from the "name" message key.
        titleName.put("name", messageResources.getMessage(getLocale(), "name")); //$NON-NLS-1$
        fields.add(titleName);


        // A custom label set for app_repository wins. A null or empty value falls back to the
        // localized "repository" message.
        String repoLabel = BaseUtil.getCustomLabelValue(request, "app_repository"); //$NON-NLS-1$
        if (repoLabel == null || repoLabel.length()==0) {
            repoLabel = messageResources.getMessage(getLocale(), "repository"); //$NON-NLS-1$
        }
        JSONObject repoName = new JSONObject();
        repoName.put("field", "repositoryName"); //$NON-NLS-1$ //$NON-NLS-2$
        repoName.put("width", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        repoName.put("style","display: none"); //$NON-NLS-1$ //$NON-NLS-2$
        repoName.put("name", repoLabel); //$NON-NLS-1$
        fields.add(repoName);
        return fields;
    }

    // Build the rows for the grid
    protected JSONArray buildTableRows() throws Exception {
        // One JSON object is built per work package, in list order.
        JSONArray jsonarr = new JSONArray();

        // A null list yields an empty array instead of throwing, unlike toJSONObject.
        if (workpkgList != null) {
            for (int i = 0; i < workpkgList.size(); i++) {
                DKWorkPackageICM workpackge = workpkgList.get(i);
                JSONObject processinfo = new JSONObject();
                processinfo.put("id", workpackge.getPidString()); //$NON-NLS-1$
                processinfo.put("process", workpackge.getProcessName()); //$NON-NLS-1$
                processinfo.put("processStep", workpackge.getWorkNodeName()); //$NON-NLS-1$
                processinfo.put("process_priority", workpackge.getPriority()); //$NON-NLS-1$
                // Any nonzero suspend state counts as suspended and zero as active. For example,
                // state 1 shows the suspended message.
                String suspendvalue = messageResources.getMessage(locale, "desktop.workList.view.active"); //$NON-NLS-1$
                if (workpackge.getSuspendState() != 0) {
                    suspendvalue = messageResources.getMessage(locale, "desktop.workList.view.suspended"); //$NON-NLS-1$
                }

                processinfo.put("processSuspendState", suspendvalue); //$NON-NLS-1$
                // A work package with no resume time gets an empty string here, not null.
                processinfo.put("processResumeDate", getTimeValue(workpackge.getResumeTime())); //$NON-NLS-1$
                // process_notifystate goes into the row but has no grid column; it is also
                // repeated in the attributes below.
                processinfo.put("process_notifystate", workpackge.getNotifyState()); //$NON-NLS-1$
                processinfo.put("process_owner", workpackge.getOwner()); //$NON-NLS-1$
                processinfo.put("processNotifyDate", getTimeValue(workpackge.getNotifyTime())); //$NON-NLS-1$
                processinfo.put("processLastMovedDate", getTimeValue(workpackge.getTimeLastMoved())); //$NON-NLS-1$
                processinfo.put("processLastMovedBy", workpackge.getUserLastMoved()); //$NON-NLS-1$
                
                // The attributes object repeats the row values through HitMediator.addAttribute.
                // Numbers are made strings by appending an empty string, so priority 5 becomes
                // "5".
                JSONObject attributesJSON = new JSONObject();
                HitMediator.addAttribute(attributesJSON,"process",workpackge.getProcessName()); //$NON-NLS-1$
                HitMediator.addAttribute(attributesJSON,"processStep",workpackge.getWorkNodeName()); //$NON-NLS-1$
                HitMediator.addAttribute(attributesJSON,"process_priority",workpackge.getPriority()+""); //$NON-NLS-1$ //$NON-NLS-2$
                HitMediator.addAttribute(attributesJSON,"processSuspendState",suspendvalue); //$NON-NLS-1$
                // The three date attributes are tagged xs:timestamp, and each takes either the ISO
                // string or an empty string from getTimeValue.
                HitMediator.addAttribute(attributesJSON,"processResumeDate",getTimeValue(workpackge.getResumeTime()),  //$NON-NLS-1$
                        "xs:timestamp"); //$NON-NLS-1$
                HitMediator.addAttribute(attributesJSON,"process_notifystate",workpackge.getNotifyState()+""); //$NON-NLS-1$ //$NON-NLS-2$
                HitMediator.addAttribute(attributesJSON,"process_owner",workpackge.getOwner()); //$NON-NLS-1$
                HitMediator.addAttribute(attributesJSON,"processNotifyDate",getTimeValue(workpackge.getNotifyTime()),  //$NON-NLS-1$
                        "xs:timestamp"); //$NON-NLS-1$
                
                HitMediator.addAttribute(attributesJSON,"processLastMovedDate",getTimeValue(workpackge.getTimeLastMoved()),  //$NON-NLS-1$
                        "xs:timestamp"); //$NON-NLS-1$
                
                HitMediator.addAttribute(attributesJSON,"processLastMovedBy",workpackge.getUserLastMoved()); //$NON-NLS-1$
                                
                // Each row carries its values twice: flat for the grid columns and nested under
                // attributes.
                processinfo.put("attributes", attributesJSON); //$NON-NLS-1$                
                jsonarr.add(processinfo);
            }

        }
        return jsonarr;
    }

    /**
     * Prepares properties for an individual column used in the grid
     * 
     * @param name
     * @param width
     * @param symbolicName
     * @param styles
     * @param removeSorting
     * @return the column properties
     */
     private Map buildColumnProperty(String name, String width, String symbolicName,String styles,Boolean removeSorting) {
         // This builds the map one column needs, with name, width and field plus optional styles
         // and nosort.
         Map m = new HashMap();
         String lvalue = null;
         // The name is a message key resolved for the current locale. A null key leaves the column
         // name null.
         if (name != null)
             lvalue = messageResources.getMessage(locale, name);
         else
             lvalue = name;
         m.put("name", lvalue); //$NON-NLS-1$
         m.put("width", width); //$NON-NLS-1$
         m.put("field", symbolicName); //$NON-NLS-1$
         // Styles are added only when non-null, and every current caller passes null.
         if (styles != null)
             m.put("styles", styles); //$NON-NLS-1$

         // removeSorting is unboxed here, so a null argument would throw NullPointerException.
         // Passing true adds nosort true and sortable false, while false omits nosort and sets
         // sortable true.
         if (removeSorting)
             m.put("nosort", removeSorting); //$NON-NLS-1$
         m.put("sortable", !removeSorting); // sortable unless sorting is removed //$NON-NLS-1$
         return m;
    }
}
