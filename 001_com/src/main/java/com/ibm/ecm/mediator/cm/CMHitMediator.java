package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.mediator.HitMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKChildCollection;
import com.ibm.mm.sdk.common.DKCommonPrivilege;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKWorkPackageICM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * 
 * class CMHitMediator wraps the logic of converting between a CM hit object and
 * a hit object.
 * 
 **/

public class CMHitMediator extends HitMediator
{
	private static final long serialVersionUID = -5362804105558436673L;
	
	/**
	 * Hit attributes with these names always pass the filter in buildAttributes, whatever
	 * requiredAttributes holds.
	 */
	private static Set<String> ADDITIONAL_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] {"clbSearchType", "clbAutoRun", "clbShowInTree", "clbSearchingRepositories" })));
	
	/**
	 * The fields below describe the current hit and are filled by setHit. The permission checks
	 * also need the privilege set passed to setDKCommonPrivilege.
	 */
	CMItem hit;
	DKCommonPrivilege dkCommonPrivilege;
	boolean isWorkItem;
	boolean isSpecificVersion;
	boolean includeMimeTypes;
	Set<String> requiredAttributes;
	String itemTypeName;
	CMEntity itemTypeHelper;
	String mimeType;
	long contentSize = 0;
	boolean hasContent;
	boolean isCheckedOut;
	boolean isHeld;
	boolean isNoContentItem;
	boolean isItemTypeLevelACL;
	private boolean isFavorite=false;

	public boolean isItemTypeLevelACL() {
		return isItemTypeLevelACL;
	}

	/**
	 * setHit overwrites this flag from the item type, so a value set before setHit does not last.
	 */
	public void setItemTypeLevelACL(boolean isItemTypeLevelACL) {
		this.isItemTypeLevelACL = isItemTypeLevelACL;
	}

	String checkedOutBy;	
	/**
	 * gets isFavorite property
	 * 
	 * @return boolean
	 */
	public boolean isFavorite() {
		return isFavorite;
	}

	/**
	 * sets isFavorite property
	 * 
	 * @param isFavorite
	 */
	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}
	
	public CMHitMediator(HttpServletRequest request,
			MessageResources resources, Locale locale)
	{
		super(request, resources, locale);
	}

	/**
	 * sets CMItem
	 * 
	 * @param CMItem
	 *            hit
	 * @param boolean
	 *            isWorkItem
	 * @param boolean
	 *            isSpecificVersion
	 * @param boolean
	 *            includeMimeTypes
	 */
	public void setHit(CMItem hit, boolean isWorkItem,
			boolean isSpecificVersion, boolean includeMimeTypes)
			throws Exception
	{
		// This must run before toJSONObject, buildAttributes or any can* method, because they all
		// read the fields set here. includeMimeTypes is consulted only in the non-content branch
		// below.
		this.hit = hit;
		this.isWorkItem = isWorkItem;
		this.isSpecificVersion = isSpecificVersion;

		itemTypeName = hit.getEntityName();
		itemTypeHelper = hit.getConnection().getEntity(itemTypeName);
		mimeType = hit.getMimeType();
		contentSize = hit.getContentSize();
		isNoContentItem = hit.isNoContentItem();
		isItemTypeLevelACL = itemTypeHelper.isItemTypeLevelACL();
		// Items whose mime type is "item" (in any case) have no content part. Search and entry
		// template item types are the exception: they always count as having content and get a
		// mime type made up below.
		if ((!mimeType.equalsIgnoreCase("item") || itemTypeName
				.equals("ICMSearch"))
				|| itemTypeName.equals("ICMEntryTemplate"))
		{
			hasContent = true;

			if (itemTypeName.equals("ICMSearch") /* .searchtemplate */)
			{
				Object attrValue = hit.getAttrValue("clbSearchType");
				// equals against an Integer matches only an Integer value of 1. The unified search
				// type takes precedence over the auto-run flag.
				if (attrValue != null && attrValue.equals(new Integer(1)))
				{
					mimeType = "application/x-unifiedsearchtemplate";
				}
				else
				{
					attrValue = hit.getAttrValue("clbAutoRun");
					mimeType = (attrValue != null && attrValue
							.equals(new Integer(1))) ? "application/x-searchtemplate.automatic"
							: "application/x-searchtemplate";
				}
			}
			else if (itemTypeName.equals("ICMEntryTemplate") /*
															 * .docentrytemplate
															 * or
															 * .folentrytemplate
															 */)
			{
				Object attrValue = hit.getAttrValue("clbETType");
				// If clbETType is null, or is neither "document" nor "folder", the mime type stays
				// as the hit reported it.
				if (attrValue != null)
				{
					if (attrValue.equals("document"))
						mimeType = "application/x-icn-documententrytemplate";
					else if (attrValue.equals("folder"))
						mimeType = "application/x-icn-folderentrytemplate";
				}
			}

		}
		else
		{
			// With includeMimeTypes set, every item without content keeps the mime type "item" and
			// hasContent false. buildAttributes then reports an empty mime type, because "item"
			// has no slash.
			if (includeMimeTypes)
			{
				// Need to ensure folders show up with an empty mime type
				hasContent = false;
			}
			else
			{
				int iClassification = itemTypeHelper
						.getItemTypeClassification();
				// classification 2: document item type
				if (iClassification == 2)
				{
					// need to set the mime type as unknown for text items
					hasContent = true;
					// This value contains a slash, so buildAttributes reports it as the mime type.
					mimeType = "unknown/unknown";
				}
				else
				{
					// Need to ensure folders show up with an empty mime type
					hasContent = false;
				}
			}
		}

		isCheckedOut = hit.isCheckedOut();
		checkedOutBy = hit.getCheckedOutUserid();
		isHeld = hit.hasHold();
		// The favourite flag is reset on every setHit, so a reused mediator does not carry the
		// previous hit's value. Call setFavorite after setHit.
		isFavorite=false;
	}

	/**
	 * gets the mime type of the hit item
	 * 
	 * @return string
	 */
	public String getMimeType()
	{
		return mimeType;
	}

	/**
	 * gets the content size of the hit item
	 * 
	 * @return long
	 */
	public long getContentSize()
	{
		return contentSize;
	}

	/**
	 * sets requiredAttributes attribute, that auxiliary attributes are not
	 * included
	 * 
	 * @param Set<String>
	 *            requiredAttributes
	 */
	public void setRequiredAttributes(Set<String> requiredAttributes)
	{
		// Null means every attribute. The set is kept by reference, not copied.
		this.requiredAttributes = requiredAttributes;
	}

	/**
	 * sets the DKCommonPrivilege
	 * 
	 * @param DKCommonPrivilege
	 *            privilege
	 */
	public void setDKCommonPrivilege(DKCommonPrivilege privilege)
	{
		// Every can* check passes this privilege set to CMBaseUtil.checkAuthorization, so it must
		// be set first.
		this.dkCommonPrivilege = privilege;
	}

	/**
	 * generate json for the object
	 * 
	 * @return JSONObject
	 */
	public JSONObject toJSONObject()
	{
		JSONObject json = super.toJSONObject();

		// dataObject carries the no-content flag captured in setHit.
		json.put("dataObject", isNoContentItem);
		json.put("itemId", hit.getItemIdString());
		json.put("isFavorite", isFavorite);
		
		// Any exception from the lookup leaves entryTemplateId out rather than failing the hit. A
		// null or empty value is also omitted.
		try
		{
			Object etId = hit.getAttrValue("EntryTemplateId");
			if (etId != null) {
			    String etIdAsString = etId.toString();
			    if (!etIdAsString.isEmpty()) {
				json.put("entryTemplateId",  etId.toString());				
			    }
			}
			
		}
		catch (Exception e)
		{
		}
		
		// The key is omitted only when the hit has no clbShareId attribute.
		JSONArray boxShareRecords = getBoxCollaborationRecords();
		if (boxShareRecords != null) {
			json.put("boxShareRecords",  boxShareRecords);			
		}


		return json;
	}
	
	/**
	 * clbShareId holds a JSON object keyed by client id, and each value is an object read for "b",
	 * "v" and "o". For example, {"c1":{"b":"f9","v":"2","o":"u1"}} yields one record with
	 * boxClientId c1, boxFileId f9, itemVersion 2 and originator u1. The result is null when the
	 * attribute is absent. The array exists before parsing, so a parse or cast failure returns an
	 * empty or partly built array instead.
	 */
	private JSONArray getBoxCollaborationRecords() {
		JSONArray boxShareRecords = null;
		try
		{
			Object clbShareId = hit.getAttrValue("clbShareId");
			if (clbShareId != null) {
				boxShareRecords = new JSONArray();
				JSONObject shareAttributeJson = JSONObject.parse(clbShareId.toString());
				
				// Get all the keys
				List<String> boxClientIds = new ArrayList<String>();					
				boxClientIds.addAll(shareAttributeJson.keySet());
				
				for(String boxClientId : boxClientIds){
					JSONObject shareAttributeItemJson = (JSONObject) shareAttributeJson.get(boxClientId);
					
					JSONObject boxShareRecord = new JSONObject();
					// The record is added before it is filled. An exception in a later step
					// therefore leaves a partly populated record in the returned array.
					boxShareRecords.add(boxShareRecord);
					
					// Each attribute is a [value, type] pair, the same shape buildAttributes
					// produces for hit attributes.
					boxShareRecord.put("deletable", false);
					boxShareRecord.put("editable", false);
					boxShareRecord.put("type", "boxcollaboration");
					
					// attributes
					JSONObject attributes = new JSONObject();
					boxShareRecord.put("attributes", attributes);						
							
					// boxClientId
					JSONArray idValue = new JSONArray();
					attributes.put("boxClientId", idValue);
					idValue.add(boxClientId);
					idValue.add("xs:string");
					
					// boxFileId
					JSONArray boxFile = new JSONArray();
					attributes.put("boxFileId", boxFile);
					boxFile.add(shareAttributeItemJson.get("b"));
					boxFile.add("xs:string");
					
					// collaborationType
					JSONArray collabType = new JSONArray();
					attributes.put("collaborationType", collabType);
					collabType.add("share");
					collabType.add("xs:string");
							
					// itemVersion
					JSONArray itemVersion = new JSONArray();
					attributes.put("itemVersion", itemVersion);
					itemVersion.add(shareAttributeItemJson.get("v"));
					itemVersion.add("xs:string");
					
					// itemId
					JSONArray itemid = new JSONArray();
					attributes.put("itemId", itemid);
					// Every record carries the same item id, the hit's pid. It is not taken from
					// the share data.
					itemid.add(hit.getPidString());
					itemid.add("xs:string");
					
					// originator
					JSONArray originator = new JSONArray();
					attributes.put("originator", originator);
					originator.add(shareAttributeItemJson.get("o"));
					originator.add("xs:string");					
					
				}
		
			}
				
			
		}
		catch (Exception e)
		{
		}
		
		return boxShareRecords;
	}

	/**
	 * gets the item id from the hit
	 * 
	 * @return string
	 */
	public String getItemId()
	{
		// For a work item the id is the work package pid rather than the document pid.
		if (isWorkItem)
		{
			// work item from WorkPackage
			return hit.getWorkPackage().getPidString();
		}
		else
		{
			return hit.getPidString();
		}
	}

	/**
	 * gets the item name from the hit
	 * 
	 * @return string
	 */
	public String getItemName() throws Exception
	{
		String name = hit.getName();
		// Only these exact, case-sensitive names are replaced by localized labels. Any other name
		// is returned as stored.
		if (name.equals("ICMROOTFOLDER"))
		{
			name = messageResources.getMessage(getLocale(),
					"folder.root.name");
		}
		else if (name.equals("ICMSYSDEFAULTFOLDER"))
		{
			name = messageResources.getMessage(getLocale(),
					"folder.sysdefault.name");
		}
		return name;
	}

	/**
	 * generate json attribute for the object
	 * 
	 * @return JSONObject
	 */
	public JSONObject buildAttributes() throws Exception
	{
		// Each value is a JSONArray of [value, criteria type]. Some arrays also carry a format
		// object or time-zone offsets. A null requiredAttributes includes every attribute.
		JSONObject json = new JSONObject();

		for (int i = 0; i < hit.getAttrCount(); i++)
		{
			String name = hit.getAttrName(i);
			// Add the attribute if no requested attributes were specified or
			// the name attribute is specifically requested
			if (requiredAttributes == null || requiredAttributes.contains(name) || ADDITIONAL_ATTRIBUTES.contains(name) )
			{
				short type = hit.getAttrType(name);
                                // The listed type codes follow the comment below. A type that is
                                // not listed here, and is not 48 or 1072, is left out of the
                                // result without notice.
                                if(type==3 || type==4 || type==10 || type==5 || type==6 || type==7 || type==8 || type==9 || type== 2 || type==1) {
					// string, multi-string, integer, multi-integer, float,
					// multi-float, time, multi-time, mchar, short
                                	JSONArray array = new JSONArray();  
					Object value = hit.getAttrValue(name);
					if (type == 6)
					{
						// Type 6 goes out as a string and gets a third element: the attribute's
						// decimal format, added below.
						array.add(value != null ? value.toString() : null); //already formatted correctly
					}
					else
					{
						array.add(value);
					}
                                        String dataType = CMUtil.getCriteriaType(type);
					array.add(dataType);
					if (type == 6)
					{
						String format = hit.getDecimalFormat(name); //get the attribute level decimal format (with override if required)
						array.add(format);
					}
					// A null value still yields a [null, type] entry but records no column size.
					if (value != null)
						putColumnSize(name, value.toString().length()); //strings just get their length
					// Among these types only type 9 gets time-zone offset data added to its array.
					if(type== 9) {	
						DateUtil.populateTimeZoneOffsetsToHitAttributeJson(array,request);
					}
					json.put(name, array);
				}
				else if (type == 48)
				{
					// Reference: use the pid of the referenced item
					JSONArray array = new JSONArray();
					// The value defaults to the empty string when there is no reference data, no
					// referenced item or no pid, so the entry is always present.
					String attrValue = "";

					DKDDO ddo = (hit.getDDO());
					// A data id of 0 is treated as meaning the attribute has no stored data.
					short dataid = ddo.dataId("ATTR",
							name);
					// get only the first one.
					if (dataid != 0)
					{
						DKDDO refChild = (DKDDO) ddo.getData(dataid);
						if (refChild != null)
						{
							DKPidICM pid = (refChild != null) ? (DKPidICM) refChild
									.getPidObject() : null;
							if (pid != null)
								attrValue = pid.pidString(); // set pid
						}

					}
					array.add(attrValue);
					String dataType = CMUtil.getCriteriaType(type);
					array.add(dataType);
					putColumnSize(name, attrValue.length());
					json.put(name, array);
				}
				else if (type == 1072)
				{
					// Child component
					JSONArray array = new JSONArray();
					// The marker is written only for a non-empty child collection. For example,
					// name "Addr" with two children gives "@Child{'Addr'}", and with none gives
					// "".
					String attrValue = "";

					DKDDO ddo = (hit.getDDO());
					short dataid = ddo.dataId("CHILD",
							name);
					// get only the first one.
					if (dataid != 0)
					{
						DKChildCollection refChild = (DKChildCollection) ddo
								.getData(dataid);
						if (refChild != null && refChild.cardinality() > 0)
							attrValue = "@Child{'" + name + "'}";
					}
					array.add(attrValue);
					String dataType = CMUtil.getCriteriaType(type);
					array.add(dataType);
					putColumnSize(name, attrValue.length());
					json.put(name, array);
				}
			}
		}

		// the hidden name attribute is always included
		JSONArray itemName = new JSONArray();
		itemName.add(getItemName());
		itemName.add(CMUtil.getCriteriaType(hit.getNameType()));
		json.put("{NAME}", itemName);

		if (requiredAttributes == null || requiredAttributes.contains(CMSearchConstants.SystemAttribute.itemID.toString()))
		{
			JSONArray itemId = new JSONArray();
			// itemID is always the hit's own pid, even for work items, unlike getItemId.
			itemId.add(hit.getPidString());
			itemId.add(CMSearchConstants.SystemAttribute.itemID.getDataType());
			json.put(CMSearchConstants.SystemAttribute.itemID.toString(), itemId);
		}

		if (requiredAttributes == null || requiredAttributes.contains(CMSearchConstants.SystemAttribute.icn_sys_version.toString()))
		{
			JSONArray version = new JSONArray();
			version.add(hit.getVersion());
			version.add(CMSearchConstants.SystemAttribute.icn_sys_version.getDataType());
			json.put(CMSearchConstants.SystemAttribute.icn_sys_version.toString(), version);
		}

		if (requiredAttributes == null || requiredAttributes.contains(CMSearchConstants.SystemAttribute.modifiedBy.toString()))
		{
			JSONArray lastModifiedBy = new JSONArray();
			// Null user ids, dates and ACL names become "" so every entry keeps the [value, type]
			// shape.
			String strLastModifiedBy = "";
			if (hit.getLastChangedUserid() != null)
				strLastModifiedBy = hit.getLastChangedUserid();
			lastModifiedBy.add(strLastModifiedBy);
			lastModifiedBy.add(CMSearchConstants.SystemAttribute.modifiedBy.getDataType());
			json.put(CMSearchConstants.SystemAttribute.modifiedBy.toString(),
					lastModifiedBy);
		}

		if (requiredAttributes == null || requiredAttributes.contains(CMSearchConstants.SystemAttribute.modifiedTimestamp.toString()))
		{
			JSONArray modified = new JSONArray();
			String strModified = "";
			if (hit.getLastChangedTimestamp() != null)
				strModified = WCDateFormat.getDateString(request, hit
						.getLastChangedTimestamp().getTime(), false);
			modified.add(strModified);
			modified.add(CMSearchConstants.SystemAttribute.modifiedTimestamp.getDataType());
			DateUtil.populateTimeZoneOffsetsToHitAttributeJson(modified,request);
			json.put(CMSearchConstants.SystemAttribute.modifiedTimestamp.toString(),
					modified);
		}

		if (requiredAttributes == null || requiredAttributes.contains(CMSearchConstants.SystemAttribute.aclName.toString()))
		{
			JSONArray aclName = new JSONArray();
			String strAclName = "";
			if (hit.getAclName() != null)
				strAclName = hit.getAclName();
			aclName.add(strAclName);
			aclName.add(CMSearchConstants.SystemAttribute.aclName.getDataType());
			json.put(CMSearchConstants.SystemAttribute.aclName.toString(), aclName);
		}

		if (requiredAttributes == null || requiredAttributes.contains(CMSearchConstants.SystemAttribute.semanticType.toString()))
		{
			JSONArray semanticType = new JSONArray();
			Integer intSemanticType = hit.getSemanticType();
			semanticType.add(intSemanticType);
			semanticType.add(CMSearchConstants.SystemAttribute.semanticType.getDataType());
			json.put(CMSearchConstants.SystemAttribute.semanticType.toString(), semanticType);
		}

		if (requiredAttributes == null || requiredAttributes.contains(CMSearchConstants.SystemAttribute.createdTimestamp.toString()))
		{
			JSONArray created = new JSONArray();
			String strCreated = "";
			if (hit.getCreateTimestamp() != null)
				strCreated = WCDateFormat.getDateString(request, hit
						.getCreateTimestamp().getTime(), false);
			
			created.add(strCreated);
			created.add(CMSearchConstants.SystemAttribute.createdTimestamp.getDataType());
			DateUtil.populateTimeZoneOffsetsToHitAttributeJson(created,request);
			json.put(CMSearchConstants.SystemAttribute.createdTimestamp.toString(),
					created);
		}

		if (requiredAttributes == null || requiredAttributes.contains(CMSearchConstants.SystemAttribute.createdBy.toString()))
		{
			JSONArray createdBy = new JSONArray();
			String strCreatedBy = "";
			if (hit.getCreateUserid() != null)
				strCreatedBy = hit.getCreateUserid();
			createdBy.add(strCreatedBy);
			createdBy.add(CMSearchConstants.SystemAttribute.createdBy.getDataType());
			json.put(CMSearchConstants.SystemAttribute.createdBy.toString(), createdBy);
		}

		if (requiredAttributes == null || requiredAttributes.contains(CMSearchConstants.SystemAttribute.mimeType.toString()))
		{
			JSONArray mimeType = new JSONArray();
			String strMimeType = "";
			// Only a mime type containing "/" is reported. For example, "item" comes out as ""
			// while "unknown/unknown" and the made-up template types pass through unchanged.
			if (this.mimeType.contains("/"))
				strMimeType = this.mimeType;
			mimeType.add(strMimeType);
			mimeType.add(CMSearchConstants.SystemAttribute.mimeType.getDataType());
			json.put(CMSearchConstants.SystemAttribute.mimeType.toString(), mimeType);
		}

		if (requiredAttributes == null || requiredAttributes.contains(CMSearchConstants.SystemAttribute.contentSize.toString()))
		{
			JSONArray size = new JSONArray();
			String strSize = "";
			// A size of 0 or less is reported as ""; 2048 becomes "2048". The third element is the
			// size format.
			if (contentSize > 0)
				strSize = Long.toString(contentSize);
			size.add(strSize);
			size.add(CMSearchConstants.SystemAttribute.contentSize.getDataType());
			size.add(CMSearchConstants.SystemAttribute.contentSize.getFormat());
			json.put(CMSearchConstants.SystemAttribute.contentSize.toString(), size);
		}

		// Work package attributes are added only for work items. For these, hit.getWorkPackage()
		// must return a package.
		if (isWorkItem)
		{
			// work item attributes from WorkPackage
			DKWorkPackageICM workPackage = hit.getWorkPackage();

			if (requiredAttributes == null || requiredAttributes.contains("process_name"))
			{
				JSONArray name = new JSONArray();
				name.add(workPackage.getProcessName());
				name.add("xs:string");
				json.put("process_name", name);
			}

			if (requiredAttributes == null || requiredAttributes.contains("processStep"))
			{
				JSONArray currentStep = new JSONArray();
				currentStep.add(workPackage.getWorkNodeName());
				currentStep.add("xs:string");
				json.put("processStep", currentStep);
			}

			if (requiredAttributes == null || requiredAttributes.contains("process_priority"))
			{
				JSONArray priority = new JSONArray();
				priority.add(Integer.valueOf(workPackage.getPriority()));
				priority.add("xs:integer");
				json.put("process_priority", priority);
			}

			if (requiredAttributes == null || requiredAttributes.contains("processSuspendState"))
			{
				JSONArray status = new JSONArray();
				String statusString = MessageUtil.getMessage(locale,
						"desktop.workList.view.active");
				// suspend state 1: suspended
				if (workPackage.getSuspendState() == 1)
				{
					statusString = MessageUtil.getMessage(locale,
							"desktop.workList.view.suspended");
				}
				status.add(statusString);
				status.add("xs:string");
				json.put("processSuspendState", status);
			}

			if (requiredAttributes == null || requiredAttributes.contains("processNotifyDate"))
			{
				JSONArray notifyDate = new JSONArray();
				String strNotifyDate = "";
				if (workPackage.getNotifyTime() != null)
				{
					strNotifyDate = WCDateFormat.getDateString(request,
							workPackage.getNotifyTime().getTime(), false);
				}
				notifyDate.add(strNotifyDate);
				notifyDate.add("xs:timestamp");
				DateUtil.populateTimeZoneOffsetsToHitAttributeJson(notifyDate,request);
				json.put("processNotifyDate", notifyDate);
			}

			if (requiredAttributes == null || requiredAttributes.contains("process_owner"))
			{
				JSONArray creator = new JSONArray();
				creator.add(workPackage.getOwner());
				creator.add("xs:string");
				json.put("process_owner", creator);
			}

			if (requiredAttributes == null || requiredAttributes.contains("processLastMovedBy"))
			{
				JSONArray lastMovedBy = new JSONArray();
				lastMovedBy.add(workPackage.getUserLastMoved());
				lastMovedBy.add("xs:string");
				json.put("processLastMovedBy", lastMovedBy);
			}

			if (requiredAttributes == null || requiredAttributes.contains("processLastMovedDate"))
			{
				JSONArray lastMovedDate = new JSONArray();
				String strLastMovedDate = "";
				if (workPackage.getTimeLastMoved() != null)
				{
					strLastMovedDate = WCDateFormat.getDateString(request,
							workPackage.getTimeLastMoved().getTime(), false);
				}
				lastMovedDate.add(strLastMovedDate);
				lastMovedDate.add("xs:timestamp");
				DateUtil.populateTimeZoneOffsetsToHitAttributeJson(lastMovedDate,request);
				json.put("processLastMovedDate", lastMovedDate);
			}

			if (requiredAttributes == null || requiredAttributes.contains("processResumeDate"))
			{
				JSONArray resumeDate = new JSONArray();
				String strResumeDate = "";
				if (workPackage.getResumeTime() != null)
				{
					strResumeDate = WCDateFormat.getDateString(request,
							workPackage.getResumeTime().getTime(), false);
				}
				resumeDate.add(strResumeDate);
				resumeDate.add("xs:timestamp");
				DateUtil.populateTimeZoneOffsetsToHitAttributeJson(resumeDate,request);
				json.put("processResumeDate", resumeDate);
			}
		}

		return json;
	}

	/**
	 * This hands the value, its pattern, and the GMT and JVM default zones to
	 * CMUtil.changeTimeZone. A null input returns null without that call.
	 */
	private String changeTimeZone(String oldTimeValue)
	{
		String TIMESTAMP_FORMAT = "yyyy-MM-dd-HH.mm.ss.SSSSSS";
		String newTimeValue = null;
		TimeZone tz = TimeZone.getTimeZone("GMT");
		TimeZone tz1 = Calendar.getInstance().getTimeZone();
		if (oldTimeValue != null)
		{
			newTimeValue = CMUtil.changeTimeZone(oldTimeValue,
					TIMESTAMP_FORMAT, tz, tz1);
		}
		return newTimeValue;
	}

	/**
	 * hook for recording column sizes; does nothing here
	 * 
	 */
	public void putColumnSize(String attributeName, int size)
	{
	}

	/**
	 * gets the edit properties flag
	 * 
	 * @return boolean
	 */
	public boolean canEditProperties() throws Exception
	{
		// The user id comparison ignores case. If the item is checked out and checkedOutBy is
		// null, equalsIgnoreCase returns false and editing is refused.
		if (isCheckedOut && !hit.getConnection().getUserId().equalsIgnoreCase(checkedOutBy))
        {
            Logger.logDebug(this, "canEditProperties", request, "false - checked out by other: " + checkedOutBy);
            return false; // cannot edit when checked out by another user
        }
		return CMBaseUtil.checkAuthorization(dkCommonPrivilege,
				31);
	}

	/**
	 * gets the edit document flag
	 * 
	 * @return boolean
	 */
	public boolean canEditDoc() throws Exception
	{
		if (isSpecificVersion)
		{
			// do not allow checkin on a specific version
			return false;
		}
		// items without content do not have documents.
		if (!hasContent || hit.getItemType() == 2)
			return false;

		if (isCheckedOut && !hit.getConnection().getUserId().equalsIgnoreCase(checkedOutBy))
        {
            Logger.logDebug(this, "canEditDoc", request, "false - checked out by other: " + checkedOutBy);
            return false; // cannot edit when checked out by another user
        }

		// checkin requires update of content part and view document privilege.
		boolean privViewDoc = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 1);
		boolean privUpdatePart = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 84);
		return privViewDoc && privUpdatePart;
	}

	/**
	 * gets the view notes flag
	 * 
	 * @return boolean
	 */
	public boolean canViewNotes() throws Exception
	{
		boolean privViewNotes = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 66);
		if (privViewNotes)
		{
			// folders and item types without a notelog part have no notes
			if (hit.getItemType() == 4
					|| !(itemTypeHelper.getHasNotelogpart())
					|| itemTypeHelper.getItemTypeClassification() == 1)
			{
				privViewNotes = false;
			}
		}
		return privViewNotes;
	}

	/**
	 * gets the add document flag
	 * 
	 * @return boolean
	 */
	public boolean canAddDoc() throws Exception
	{
		boolean privAddItem = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 28);

		boolean privAddContent = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 4);

		return privAddItem && privAddContent;
	}
	
	/**
	 * gets the add item flag
	 * 
	 * @return boolean
	 */
	@Override
	public boolean canAddItem() throws Exception {
		boolean privAddItem = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 28);

		return privAddItem;
	}

	/**
	 * gets the email document flag
	 * 
	 * @return boolean
	 */
	public boolean canEmailDoc() throws Exception
	{
		if (!hasContent || hit.getItemType() == 2)
		{
			// items without content have no emailable document
			return false;
		}
		boolean privViewDoc = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 1);
		// Privilege 29 is checked only after view passes. canEmailDoc and canExport therefore
		// return the same value for the same state.
		boolean privExport = false;
		if (privViewDoc)
		{
			privExport = CMBaseUtil.checkAuthorization(dkCommonPrivilege,
					29);
		}
		return privViewDoc && privExport;
	}

	/**
	 * gets the export flag
	 * 
	 * @return boolean
	 */
	public boolean canExport() throws Exception
	{
		if (!hasContent || hit.getItemType() == 2)
		{
			// items without content have no exportable document
			return false;
		}
		boolean privViewDoc = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 1);
		boolean privExport = false;
		if (privViewDoc)
		{
			privExport = CMBaseUtil.checkAuthorization(dkCommonPrivilege,
					29);
		}
		return privExport;
	}

	/**
	 * gets the add to folder flag
	 * 
	 * @return boolean
	 */
	public boolean canAddToFolder() throws Exception
	{
		boolean privAddToFolder = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 38);

		return privAddToFolder;
	}

	/**
	 * gets the remove from folder flag
	 * 
	 * @return boolean
	 */
	public boolean canRemoveFromFolder() throws Exception
	{
		boolean privRemoveFromFolder = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 39);
		Logger.logInfo(this, "canRemoveFromFolder", request, "privRemoveFromFolder: "
				+ privRemoveFromFolder);
		return privRemoveFromFolder;
	}

	/**
	 * gets the add link flag
	 * 
	 * @return boolean
	 */
	public boolean canAddLink() throws Exception
	{
		boolean privAddLink = CMBaseUtil.checkAuthorization(dkCommonPrivilege,
				80);
		Logger.logInfo(this, "canAddLink", request, "privAddLink: " + privAddLink);
		return privAddLink;
	}

	/**
	 * gets the remove link flag
	 * 
	 * @return boolean
	 */
	public boolean canRemoveLink() throws Exception
	{
		boolean privRemoveLink = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 82);
		Logger.logInfo(this, "canRemoveLink", request, "privRemoveLink: " + privRemoveLink);
		return privRemoveLink;
	}

	/**
	 * gets the add note flag
	 * 
	 * @return boolean
	 */
	public boolean canAddNotes() throws Exception
	{
		boolean privAddNotes = CMBaseUtil.checkAuthorization(dkCommonPrivilege,
				65);
		if (privAddNotes)
		{
			// folders and item types without a notelog part have no notes
			if (hit.getItemType() == 4
					|| !(itemTypeHelper.getHasNotelogpart())
					|| itemTypeHelper.getItemTypeClassification() == 1)
			{
				privAddNotes = false;
			}
		}
		return privAddNotes;
	}

	/**
	 * gets the modify notes flag
	 * 
	 * @return boolean
	 */
	public boolean canModifyNotes() throws Exception
	{
		boolean privEditNotes = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 67);
		if (privEditNotes)
		{
			// folders and item types without a notelog part have no notes
			if (hit.getItemType() == 4
					|| !(itemTypeHelper.getHasNotelogpart())
					|| itemTypeHelper.getItemTypeClassification() == 1)
			{
				privEditNotes = false;
			}
		}
		return privEditNotes;
	}

	/**
	 * gets the print notes flag
	 * 
	 * @return boolean
	 */
	public boolean canPrintNotes() throws Exception
	{
		// Unlike the other note checks, this applies no folder or notelog exclusion. It uses the
		// same privilege code as canPrintDoc.
		boolean privPrintNotes = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 2);

		return privPrintNotes;
	}

	/**
	 * gets the print document flag
	 * 
	 * @return boolean
	 */
	public boolean canPrintDoc() throws Exception
	{
		if (!hasContent || hit.getItemType() == 2)
		{
			// items without content have no printable document
			return false;
		}

		boolean privViewDoc = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 1);
		boolean privPrintDoc = false;
		if (privViewDoc)
		{
			privPrintDoc = CMBaseUtil.checkAuthorization(dkCommonPrivilege,
					2);
		}

		return privPrintDoc;
	}

	/**
	 * gets the check in / out document flag
	 * 
	 * @return boolean
	 */
	public boolean canCheckInOutDoc() throws Exception
	{

		if (isSpecificVersion)
		{
			// do not allow checkin on a specific version
			return false;
		}

		boolean privCheckinDocAdmin = CMBaseUtil.checkAuthorization(dkCommonPrivilege, 74);
		// Holders of privilege 74 get past the lock held by another user, and they are granted
		// this flag even without privilege 33. The user id comparison ignores case. If the item is
		// checked out but checkedOutBy is null, equalsIgnoreCase(null) is false, so a user without
		// 74 is refused.
		if (isCheckedOut && (!privCheckinDocAdmin) && !hit.getConnection().getUserId().equalsIgnoreCase(checkedOutBy))
        {
            Logger.logDebug(this, "canCheckInOutDoc", request, "false - checked out by other: " + checkedOutBy);
            return false; // cannot edit when checked out by another user
        }

		boolean privCheckInOutDoc = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 33);
		
		if(privCheckinDocAdmin){
			privCheckInOutDoc = true;
		}
		return privCheckInOutDoc;
	}

	/**
	 * gets the check in document flag
	 * 
	 * @return boolean
	 */
	public boolean canCheckInDoc() throws Exception
	{
		if (isSpecificVersion)
		{
			// do not allow checkin on a specific version
			return false;
		}

		boolean privCheckInOutDoc = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 33);

		// This also requires canEditDoc. A checkout by another user, a hit without content, or
		// missing privilege 1 or 84 therefore blocks checkin, even with privilege 74.
		return privCheckInOutDoc && canEditDoc();
	}

	/**
	 * gets the check out document flag
	 * 
	 * @return boolean
	 */
	public boolean canCheckOutDoc() throws Exception
	{
		if (isSpecificVersion)
		{
			// do not allow checkout on a specific version
			return false;
		}
		boolean privCheckInOutDoc = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 33);
		
		// Checkout looks only at privilege 33. It does not consider checkout state or content.
		boolean privCheckoutDoc = privCheckInOutDoc;
		return privCheckoutDoc;
		
	}

	/**
	 * gets the cancel check out document flag
	 * 
	 * @return boolean
	 */
	public boolean canCancelCheckOutDoc() throws Exception
	{

		if (isSpecificVersion)
		{
			// do not allow cancel checkout on a specific version
			return false;
		}
		
		boolean privCheckinDocAdmin = CMBaseUtil.checkAuthorization(dkCommonPrivilege, 74);
		// This applies the same privilege 74 bypass as canCheckInOutDoc. Privilege 74 both skips
		// the lock held by another user and stands in for privilege 33.
		if (isCheckedOut && (!privCheckinDocAdmin) && !hit.getConnection().getUserId().equalsIgnoreCase(checkedOutBy))
		{
			Logger.logDebug(this, "canCancelCheckOutDoc", request, "false - checked out by other: " + checkedOutBy);
			return false; // cannot edit when checked out by another user
		}

		boolean privCheckInOutDoc = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 33);

		if(privCheckinDocAdmin){
			privCheckInOutDoc = true;
		}
		return privCheckInOutDoc;
	}

	/**
	 * gets the view annotations flag
	 * 
	 * @return boolean
	 */
	public boolean canViewAnnotations() throws Exception
	{
		// folders and item types without an annotation part have no
		// annotations
		if (hit.getItemType() == 4
				|| !(itemTypeHelper.getHasAnnotationpart())
				|| itemTypeHelper.getItemTypeClassification() == 1)
		{
			return false;
		}

		boolean privViewAnnotations = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 7);

		return privViewAnnotations;
	}

	/**
	 * gets the edit annotations flag
	 * 
	 * @return boolean
	 */
	public boolean canEditAnnotations() throws Exception
	{
		// Editing annotations is refused on a specific version; viewing them is not.
		if (isSpecificVersion)
		{
			// do not allow edit of annotations on a specific version
			return false;
		}

		// folders and item types without an annotation part have no
		// annotations
		if (hit.getItemType() == 4
				|| !(itemTypeHelper.getHasAnnotationpart())
				|| itemTypeHelper.getItemTypeClassification() == 1)
		{
			return false;
		}

		boolean privEditAnnotations = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 8);

		return privEditAnnotations;
	}

	/**
	 * gets the view document flag
	 * 
	 * @return boolean
	 */
	public boolean canViewDoc() throws Exception
	{
		if (!hasContent || hit.getItemType() == 2)
		{
			return false;
		}

		boolean privViewDoc = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 1);

		return privViewDoc;
	}

	/**
	 * gets the delete flag
	 * 
	 * @return boolean
	 */
	public boolean canDelete() throws Exception
	{
		boolean privDeletePart = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 78);
		boolean privDeleteItem = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 27);

		boolean _privDelete = privDeleteItem && privDeletePart;
		// Items without content need only the item delete privilege. A hold overrides both cases.
		if (!hasContent || hit.getItemType() == 2)
			_privDelete = privDeleteItem; // items without content have no parts to delete

		// A hit can't be deleted if it holds
		if (isHeld)
		{
			_privDelete = false;
		}
		return _privDelete;
	}

	/**
	 * gets the start workflow flag
	 * 
	 * @return boolean
	 */
	public boolean canStartWorkflow() throws Exception
	{
		if (isSpecificVersion)
		{
			// do not allow workflow on a specific version
			return false;
		}
		boolean privStartWorkflow = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 34);

		return privStartWorkflow;
	}

	/**
	 * gets the put on hold flag
	 * 
	 * @return boolean
	 */
	public boolean canHold()
	{
		// hold is not offered for CM hits
		return false;
	}

	/**
	 * gets the move to folder flag
	 * 
	 * @return boolean
	 */
	public boolean canMoveToFolder() throws Exception
	{
		// move to folder requires both add and remove link access
		boolean privMoveToFolder = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 80)
				&& canRemoveLink();
		// Because && short-circuits, canRemoveLink runs, and logs, only when privilege 80 is
		// granted.
		return privMoveToFolder;
	}

	/**
	 * gets the change class flag
	 * 
	 * @return boolean
	 */
	public boolean canChangeClass() throws Exception
	{
		// cannot change type of searches or entry templates
		if (itemTypeName.equals("ICMSearch")
				|| itemTypeName.equals("ICMEntryTemplate"))
		{
			return false;
		}

		boolean privChangeClass = CMBaseUtil.checkAuthorization(
				dkCommonPrivilege, 32);

		return privChangeClass;
	}

	/**
	 * gets the major version flag
	 * 
	 * @return boolean
	 */
	public boolean canMajorVersion()
	{
		return false;
	}

	/**
	 * gets the minor version flag
	 * 
	 * @return boolean
	 */
	public boolean canMinorVersion()
	{
		return false;
	}

	/**
	 * gets the declare as record flag
	 * 
	 * @return boolean
	 */
	public boolean canDeclare()
	{
		return false;
	}

	/**
	 * gets isDocOwner flag
	 * 
	 * @return boolean
	 */
	public boolean isDocOwner() throws Exception
	{
		// && stops at the first false check. A specific version, or an item without content, fails
		// through canEditDoc and so is never an owner.
		if (canEditProperties() && canAddItem() && canEditDoc()
				&& canMoveToFolder() && canDelete() && canViewDoc()
				&& canCancelCheckOutDoc() && canCheckInOutDoc())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * gets the modify permission flag
	 * 
	 * @return boolean
	 */
	@Override
	public boolean canModifyPermissions() throws Exception {
		// An ACL set at item type level blocks permission changes regardless of privileges.
		// Otherwise both 83 and 92 are required.
		if (isItemTypeLevelACL) {
			return false;
		}

		boolean privSetAcl = CMBaseUtil.checkAuthorization(dkCommonPrivilege,
				83);
		boolean privUserAclOwner = CMBaseUtil.checkAuthorization(dkCommonPrivilege,
				92);

		return privSetAcl && privUserAclOwner;
	}

}
