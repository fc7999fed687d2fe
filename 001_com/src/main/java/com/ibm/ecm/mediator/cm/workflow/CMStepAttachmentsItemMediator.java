/*
 * Builds the JSON table rows for the items attached to a workflow step, one row per search-result
 * item. It first prepares one shared CMHitMediator with the attributes needed by the display
 * columns, the magazine columns and, in workflow mode, the process attributes. It then fetches the
 * privileges for every item's DDO in a single batch call. Each item is turned into JSON by the hit
 * mediator and then given lock, version, record, workflow-privilege and attachment fields. If the
 * privilege lookup fails, an error is recorded and an empty array is returned; otherwise the rows
 * may be sorted after the loop.
 */
package com.ibm.ecm.mediator.cm.workflow;

import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.mediator.cm.CMHitMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKCommonPrivilege;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator class to handle attachments for a step
 * 
 * 
 */
public class CMStepAttachmentsItemMediator extends CMSearchResultsMediator
{
    /**
     * Constructor
     * @param request
     * @param messageResources
     * @param locale
     */
    public CMStepAttachmentsItemMediator(HttpServletRequest request, MessageResources messageResources,
            Locale locale)
    {
        super(request, messageResources, locale);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected JSONArray buildTableRows() throws Exception
    {
        String methodName = "buildTableRows";
        Logger.logEntry(this, methodName, request);
        JSONArray jsonRows = new JSONArray();
        // control results
        if (getSearchResults() != null && getSearchResults().getCount() > 0)
        {
            // The same hit mediator is reused for every item, so setHit and setDKCommonPrivilege
            // must run before each toJSONObject call.
            CMItem[] tempHitList = getSearchResults().getItems();
            CMHitMediator hitMediator = new CMHitMediator(request, messageResources, locale);
            hitMediator.setDesktopConfig(getDesktopConfig());

            DKDatastoreICM dsICM = connection.getDatastore();
            DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)dsICM.datastoreDef();
            dkCollection attrColl = getResultAttributes();
            // When no result attributes are configured, the ICM$NAME attribute definition is added
            // so the collection holds at least one attribute.
            if (attrColl.cardinality() == 0)
            {
                DKAttrDefICM attr = (DKAttrDefICM)dsDefICM.retrieveAttr("ICM$NAME");
                attrColl.addElement(attr);
            }
            // check to see if any columns are required for display
            if (displayColumns != null)
            {
                // populate set with attributes to be displayed
                HashSet requiredAttributes = new HashSet();
                // The required-attribute set is built and passed to the hit mediator only when
                // displayColumns is non-null; the magazine and workflow attributes are added only
                // inside this branch.
                for (int i = 0; i < displayColumns.length; i++)
                {
                    requiredAttributes.add(displayColumns[i]);
                }

                // add any attributes required only for magazine view
                if (magazineDisplayColumns != null)
                {
                    for (int i = 0; i < magazineDisplayColumns.length; i++)
                    {
                        // check to see if already in set
                        if (!requiredAttributes.contains(magazineDisplayColumns[i]))
                        {
                            // not in set, so add to set
                            requiredAttributes.add(magazineDisplayColumns[i]);
                        }
                    }
                }

                // add any attributes required for workflow information
                if (workflowMode)
                {
                    // In workflow mode the process attribute names are added as well, so that the
                    // hit mediator has the workflow data for each row.
                    String[] attributeNames = getProcessAttrNames();
                    for (int i = 0; i < attributeNames.length; i++)
                    {
                        requiredAttributes.add(attributeNames[i]);
                    }
                }

                // set attributes
                hitMediator.setRequiredAttributes(requiredAttributes);
            }

            boolean elementsAdded = false;

            // Every hit's DDO is gathered so that privileges can be fetched in one call instead of
            // one call per item.
            DKSequentialCollection ddoColl = new DKSequentialCollection();
            for (int iHitCounter = 0; iHitCounter < tempHitList.length; iHitCounter++)
            {
                ddoColl.addElement(tempHitList[iHitCounter].getDDO());
            }

            HashMap<DKDDO, DKCommonPrivilege> privilegeMap = null;
            try
            {
                DKDatastoreExtICM ext = (DKDatastoreExtICM)dsICM
                        .getExtension("DATASTORE_EXTENSION");

                // The returned map is keyed by DDO, and the loop below looks up each hit by the
                // same getDDO() object.
                privilegeMap = (HashMap<DKDDO, DKCommonPrivilege>)ext.getCommonItemPrivilege(ddoColl);
            }
            catch (DKUsageError error)
            {
                // A DKUsageError with id 392 gets the attachment-specific message; any other usage
                // error is reported with its own message text.
                if (error.getErrorId() == 392)
                {
                    addError("process.error.exception.attachmentitemfailed");
                }
                else
                {
                    addError("error.exception.general", error.getMessage());
                }

                // Returns the still-empty array, so the per-item loop and the sort step are both
                // skipped.
                return jsonRows;
            }

            for (int iHitCounter = 0; iHitCounter < tempHitList.length; iHitCounter++)
            {
                // An item counts as an older version when versions are shown and its index is not
                // the current-version index. With a current version hit of 2, hits 0 and 1 are
                // older; a null or -1 value marks every hit as older.
                CMItem tempHit = tempHitList[iHitCounter];

                // check to see if viewing an older version
                boolean isOlderVersion = isShowVersions() && (getCurrentVersionHit() == null 
                                                                || getCurrentVersionHit().intValue() == -1
                                                                || getCurrentVersionHit().intValue() != iHitCounter);

                // set hit
                hitMediator.setHit(tempHit, workflowMode, isOlderVersion, true);
                hitMediator.setDKCommonPrivilege(privilegeMap.get(tempHit.getDDO()));

                // use the mediator to build the JSON
                JSONObject jsonHit = hitMediator.toJSONObject();

                String itemTypeName = tempHit.getEntityName();
                // The entity helper for the item's type is used further down only to report
                // whether that item type is hierarchical.
                CMEntity itemTypeHelper = connection.getEntity(itemTypeName);
                tempHit.setDateFormats(getDateFormats());
                // Set the privileges based on the item's privileges
                setPrivileges(privilegeMap.get(tempHit.getDDO()));

                boolean isCheckedOut = tempHit.isCheckedOut();
                String checkedOutBy = tempHit.getCheckedOutUserid();

                // If this is an old version then turn off the work flow privilege
                // Old versions users should not be able to work on the workflow
                if (isShowVersions() && (getCurrentVersionHit() == null
                                            || getCurrentVersionHit().intValue() == -1 
                                            || getCurrentVersionHit().intValue() != iHitCounter))
                {
                    // This is the same older-version test as above. It turns off the
                    // continue-workflow privilege that is written into the workflow fields below,
                    // so older versions cannot continue the workflow.
                    privContinueWF = false;
                }

                if (workflowMode)
                {
                    // A suspend state of exactly 1 counts as suspended; any other value gives
                    // false.
                    boolean isSuspended = tempHit.getWorkPackage()
                            .getSuspendState() == 1 ? true : false;

                    // The workflow privilege fields, the work item id (the work package PID) and
                    // the item's own PID are added only in workflow mode.
                    jsonHit.put("privContinueWF", privContinueWF);
                    jsonHit.put("privEditWF", privEditWF);
                    jsonHit.put("privRemoveWF", privRemoveWF);
                    jsonHit.put("privSuspendWF", privSuspendWF);
                    jsonHit.put("privResumeWF", privResumeWF);
                    jsonHit.put("privViewWFVariables", privViewWFVariables);
                    jsonHit.put("privViewWF", privViewWF);
                    jsonHit.put("privRefreshInbasket", privRefreshWorkflow);
                    jsonHit.put("workItemId", tempHit.getWorkPackage().getPidString());
                    jsonHit.put("isSuspended", isSuspended);
                    jsonHit.put("docid", tempHit.getPidString());
                }

                // get the name

                String namePropValue = null;
                if (namePropValue == null)
                {
                    // namePropValue is still null at this point, so the name always comes from
                    // getName().
                    namePropValue = tempHit.getName();
                }

                // check if the item is the root folder item or the sys default folder
                boolean rootFolder = false;
                // rootfolder is true only for the two system folder names, matched exactly.
                if(namePropValue.equals("ICMROOTFOLDER") || namePropValue.equals("ICMSYSDEFAULTFOLDER")) {
                    rootFolder = true;
                }
                jsonHit.put("rootfolder", rootFolder);
                
                // if the item has notes attatched
                jsonHit.put("hasNote", false);

                // if the item is locked
                jsonHit.put("locked", isCheckedOut);
                jsonHit.put("lockedUser", checkedOutBy);

                // The attachment version and id are read as attribute values of the hit and copied
                // into the row unchanged.
                Object attachment_version = tempHit.getAttrValue("_attachment_version");
                Object attachment_id = tempHit.getAttrValue("_attachment_id");

                jsonHit.put("_attachment_version", attachment_version);
                jsonHit.put("_attachment_id", attachment_id);

                // add the original docid of the item if one was recorded for it
                if (tempHit.getPidString() != null && updatedDocIds != null)
                {
                    // updatedDocIds maps an item's current PID string to its original doc id;
                    // origdocid is added only when a mapping exists for this PID.
                    Object origDocIdObject = updatedDocIds.get(tempHit.getPidString());
                    if (origDocIdObject != null)
                    {
                        jsonHit.put("origdocid", origDocIdObject.toString());
                    }
                }

                // place items template into the JSON object for the table
                jsonHit.put("template", tempHit.getEntityName());
                jsonHit.put("isVersionControlByApp", tempHit.getVersionControlByApp());
                jsonHit.put("isFirstPartVersionControlByApp", tempHit.getFirstPartVersionControlByApp());
                jsonHit.put("hasBookmarks", tempHit.hasBookmarks());

                // add mimetype and content size
                String mimeType = hitMediator.getMimeType();
                jsonHit.put("mimetype", mimeType);

                // The content size is added only when the hit mediator's mime type contains a
                // slash. For example, "text/plain" gets contentSize, while a value with no slash
                // does not.
                if (mimeType.contains("/"))
                {
                    jsonHit.put("contentSize", hitMediator.getContentSize());
                }

                // add version control information
                jsonHit.put("versionControl", tempHit.getVersionControl() == 0 ? false : true);

                // add item permissions if any
                if (aclJSON != null)
                {
                    // modifyPermissions comes from aclJSON, which is not specific to this item, so
                    // every row gets the same value.
                    jsonHit.put("modifyPermissions", aclJSON.get("modifyPermissions"));
                }
                // Determine if item is Declared as a Record
                String declarePropertyValue = null;

                DKDDO ddo = tempHit.getDDO();
                // A non-zero property id is treated as meaning the managed-record property exists
                // on the DDO; only then is its value read.
                short dataId = ddo.propertyId("SYSROOTATTRS.ICMMANAGEDRECORD");

                if (dataId != 0)
                {
                    Object obj = ddo.getPropertyByName("SYSROOTATTRS.ICMMANAGEDRECORD");
                    declarePropertyValue = obj.toString();
                }
                // An item counts as declared as a record only when the property's string value is
                // exactly "1". A missing property or any other value gives false.
                boolean isDeclaredAsRecord = (declarePropertyValue != null) && declarePropertyValue.equals("1") ? true
                        : false;
                jsonHit.put("declaredAsRecord", isDeclaredAsRecord);

                if (getParentDocID() != null)
                {
                    jsonHit.put("parentDocid", getParentDocID());
                }

                // add if item type is hierarchical
                jsonHit.put("isHierarchicalItemType", itemTypeHelper.getIsHierarchical());
                
                // add if item is the current version if viewing versions
                if (getCurrentVersionHit() != null) {
                    // The currentVersion flag is true only for the row whose index equals the
                    // current version hit; a value of -1 makes it false for every row.
                    jsonHit.put("currentVersion", 
                            (getCurrentVersionHit().intValue() != -1) 
                            && (getCurrentVersionHit().intValue() == iHitCounter));
                }
                
                // add JSON object to array
                jsonRows.add(jsonHit);
            }
        }

        // if sort after query, sort the array
        if (searchSortType == 1)
        {
            // When searchSortType is 1, the finished rows are sorted in place by the
            // sort-after-query property, with sortAscending and foldersFirst deciding the order.
            sortSearchResultsByProperty(jsonRows, sortAfterQueryProperty, sortAscending, foldersFirst);
        }
        Logger.logExit(this, methodName, request);
        return jsonRows;
    }
}
