/*
 * Collects item-type entities and turns them into a content-class response. toJSONObject loads
 * privileges for the whole list in one call, then builds one data-store item per entity, up to
 * maxItemTypes. The properties of each item come from itemTypeSettingsToJSONMap, which translates
 * classification, version control, attribute and sub-entity markers and privilege checks into a
 * map. Each lookup there is wrapped so that a failure gives a default value instead of an error.
 * The two remaining helpers convert between the entity list and JSON strings.
 */
package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.beans.cm.CMAttributeDef;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.json.JSONContentClassesResponse;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONItem;
import com.ibm.ecm.util.JSONStore;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKCommonPrivilege;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class CMItemTypesMediator extends BaseMediator {

	/**
	 * Public and created lazily by getEntities, so readers go through that getter to avoid seeing
	 * null.
	 */
	public Vector<CMEntity> entities = null;
    /**
     * Caps how many entities are written. As an int field it starts at 0, so unless
     * setMaxItemTypes is called, no items are output.
     */
    int maxItemTypes;
 
	/**
	 * @param request
	 * @param resources
	 */
	public CMItemTypesMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}

	/**
	 * Goes through getEntities so the first add creates the vector.
	 */
	public void addEntity(CMEntity entity) {
		this.getEntities().add(entity);
	}

	/**
	 * @return the entities
	 */
	public Vector getEntities() {
		// Lazy creation ensures that size() and elementAt() calls elsewhere never see a null
		// vector.
		if(entities == null) {
			entities = new Vector(0);
		}
		return entities;
	}

	/**
	 * @param entities the entities to set
	 */
	public void setEntities(Vector entities) {
		this.entities = entities;
	}
	
	/**
     * @return the maxItemTypes
     */
    public int getMaxItemTypes() {
        return maxItemTypes;
    }

    /**
     * @param maxItemTypes the maxItemTypes to set
     */
    public void setMaxItemTypes(int maxItemTypes) {
        this.maxItemTypes = maxItemTypes;
    }
	
    /**
     * Returns the property map for one entity. It always holds the classification, content,
     * version and flag keys plus a "privileges" object; the three "supports..." keys appear only
     * when their marker is found.
     */
    public static Map<String, Object> itemTypeSettingsToJSONMap(CMEntity entity) {
        Map<String, Object> properties = new HashMap<String, Object>();
        
        // Translate the classification
        String classification;
        boolean storesContent;
        
        // 0 maps to ITEM, 1 to RESOURCE, 2 to DOCUMENT and 3 to DOCUMENT_PART; only RESOURCE
        // always stores content, and DOCUMENT decides from its part types.
        switch (entity.getClassification()) {
        case 0:
            classification="ITEM";
            storesContent = false;
            break;
        case 1:
            classification="RESOURCE";
            storesContent = true;
            break;
        case 2:
            classification="DOCUMENT";
            try {
                String []partTypeNames = entity.getPartTypes();
                int numParts = 0;
                // Annotation and note-log parts do not count as content. For example, three part
                // types that include ICMANNOTATION and ICMNOTELOG give 3 - 2 = 1, so storesContent
                // is true, while only those two give 0 and false. A null or empty array also gives
                // 0.
                if( partTypeNames!=null && partTypeNames.length>0 ) {
                    numParts = partTypeNames.length;
                    for(String partTypeName: partTypeNames) {
                        if( partTypeName.equals("ICMANNOTATION") || 
                            partTypeName.equals("ICMNOTELOG") ) {
                            numParts--;
                        }
                    }
                }
                storesContent = numParts > 0;
            }
            catch(Exception ex) {
                storesContent = false;
            }
            break;
        case 3:
            classification="DOCUMENT_PART";
            storesContent = false;
            break;
        // An unknown classification becomes an empty string with no content.
        default:
            classification = "";
            storesContent = false;
        }
        
        // Translate the version control field
        short versionControlVal = 0;
        // If the version-control lookup throws, the value stays 0 and maps to NEVER below.
        try {
            versionControlVal = entity.getVersionControl();
        } catch (Exception ex){
          // no-op
        }
        String versionControl;
        // 1 gives ALWAYS, 2 gives OPTIONAL, and every other value, including 0, gives NEVER.
        switch (versionControlVal) {
        case 1:
        	versionControl = "ALWAYS";
            break;
        case 2:
        	versionControl = "OPTIONAL";
            break;
        default:
        	versionControl = "NEVER";
        }

        // Copy the single-valued properties
        properties.put("template_desc", entity.getDisplayName()); 
        properties.put("classification", classification);        
        properties.put("storesContent", storesContent);
        properties.put("versionControl", versionControl);        
        properties.put("textSearchable", entity.isTextSearchable());
        properties.put("item_type_acl", entity.isItemTypeLevelACL());
        properties.put("hierarchical", entity.isHierarchical());
        properties.put("forFoldersOnly", entity.isForFoldersOnly());
        properties.put("notForFolders", entity.isNotForFolders());
        properties.put("inheritSecurityFromParentFolder", entity.inheritSecurityFromParentFolder());
        properties.put("defaultSecurityFromClass", entity.isDefaultACLFromItemType());
        
        //If the item type has a clbShareId property set the supportsBoxShareTracking
        // flag to true.
        try {
            // The key is added only when an attribute named clbShareId exists; it is never written
            // as false, and a failure while reading attributes leaves it out.
            CMAttributeDef[] attrDefs = 
                                               entity.getAttributes();
            for(CMAttributeDef attrDef: attrDefs) {
                 if(attrDef.getName().equals("clbShareId")) {
                     properties.put("supportsBoxShareTracking", true);
                     break;
                 }
            }
        } catch(Exception e) {
            //just continue
        }
        
        //If the item type has a EntryTemplateId property set the supportsEntryTemplateTracking
        // flag to true.
        try {
            // Attributes are read again here, and the same rule applies: the key is present only
            // when EntryTemplateId is found.
            CMAttributeDef[] attrDefs = 
                                               entity.getAttributes();
            for(CMAttributeDef attrDef: attrDefs) {
                 if(attrDef.getName().equals("EntryTemplateId")) {
                     properties.put("supportsEntryTemplateTracking", true);
                     break;
                 }
            }
        } catch(Exception e) {
            //just continue
        }
        
        //If the item type has a ICMAssociatedET sub-entity set the
        // supportsEntryTemplateFolderAssociations flag to true.
        try {
            CMEntity[] subEntities = entity.getSubEntities();
            for(CMEntity subEntity: subEntities) {
                // A prefix match, so any sub-entity whose name starts with ICMAssociatedET sets
                // the flag.
                if( subEntity.getName().startsWith("ICMAssociatedET") ) {
                    properties.put("supportsEntryTemplateFolderAssociations", true);
                    break;
               }
            }
        } catch (Exception e) {
          // no-op
        }
        
        // Translate the privileges to a JSONObject
        boolean privAddItem = false;
        boolean privAddContent = false;
        boolean privAddDoc = false;
        boolean privChangeClass = false;

        try	{
        	// Each check has its own try, so one failure leaves only that flag false; a failure in
        	// getPrivilege itself leaves all four false.
        	DKCommonPrivilege privs = entity.getPrivilege();
        	try	{
        		privAddItem = CMBaseUtil.checkAuthorization(privs, 28);
        	}catch (Exception ex)	{
        	}
        	try	{
        		privAddContent = CMBaseUtil.checkAuthorization(privs, 4);
        	}catch (Exception ex)	{
        	}
        	try	{
        		// A derived flag: true only when both checks above passed, e.g. add item true and
        		// add content false gives false.
        		privAddDoc = privAddItem && privAddContent;
        	}catch (Exception ex)	{
        	}
        	try	{
        		privChangeClass = CMBaseUtil.checkAuthorization(privs, 32);
        	}catch (Exception ex)	{
        	}
        }catch (Exception ex)	{
        }
        
        // The privileges object is always present with all four keys, even when every lookup
        // failed.
        JSONObject privsJson = new JSONObject();
        privsJson.put("privAddItem", privAddItem);
        privsJson.put("privAddContent", privAddContent);
        privsJson.put("privAddDoc", privAddDoc);
        privsJson.put("privChangeClass", privChangeClass);
        properties.put("privileges", privsJson);
        
        return properties;
    }
    
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, this.request);
		// The base fields are written into this response object by the call on the next line,
		// before the store is added.
		JSONContentClassesResponse jsonObject = new JSONContentClassesResponse();
		super.toJSONObject(jsonObject);
		// Counts every entity, not just the capped ones: 50 entities with maxItemTypes 20 give
		// num_templates 50 but only 20 items.
		JSONUtils.put(jsonObject, "num_templates", this.getEntities().size());
		
		JSONStore DataStore = new JSONStore("template_name", "template_label", this.locale);

		// entities is not null here because getEntities ran just above.
		if (entities.size() > 0) {
			// Privileges are requested for the whole vector once, before itemTypeSettingsToJSONMap
			// reads each entity's getPrivilege.
			CMEntity.retrievePrivileges(this.entities);
			
			// Stops at whichever is smaller, the entity count or maxItemTypes.
			for(int i = 0; i < entities.size() && i < this.getMaxItemTypes(); i++){
				CMEntity entity = (CMEntity)this.getEntities().elementAt(i);
				JSONItem DataItem = DataStore.createDataItem(entity.getName(), entity.getDisplayName());
				Map<String, Object> properties = itemTypeSettingsToJSONMap(entity);
				DataItem.setProperties(properties);
				
				DataStore.addItem(DataItem);
			}

		}

		jsonObject
				.put("datastore", DataStore.toJson());

		Logger.logExit(this, methodName, this.request);
		return jsonObject;
	}

	/**
	 * Adds a name/label/description object under the category key for each entity up to
	 * maxItemTypes. It adds them either to the object parsed from jsonString or, when that is
	 * null, to a new object, and returns the result as a string. A parse failure is thrown to the
	 * caller.
	 */
	protected String toJSONFromVectorForEntities(String jsonString, String category) throws Exception
	{
		String methodName = "toJSONFromVectorForEntities";
		Logger.logEntry(this, methodName, this.request);
		
		String myString = new String();
		JSONObject jsonObject = null;
		if (jsonString != null)
		{
			jsonObject = JSONObject.parse(jsonString);
		}
		else
		{
			jsonObject = new JSONObject();
		}
		
		JSONObject tempObject = null;
		
			Logger.logDebug(this, methodName, this.request, "this.getEntities().size(): " + this.getEntities().size());
			Logger.logDebug(this, methodName, this.request, "this.getMaxItemTypes(): " + this.getMaxItemTypes());
			for (int i = 0; i < this.getEntities().size() && i < this.getMaxItemTypes(); i++)
			{
				CMEntity entity = (CMEntity)this.getEntities().elementAt(i);
				tempObject = new JSONObject();
				tempObject.put("template_name", entity.getName());
				tempObject.put("template_label", entity.getDisplayName());
				// The description repeats the display name, as it does in
				// itemTypeSettingsToJSONMap.
				tempObject.put("template_desc", entity.getDisplayName());
				JSONUtils.accumulate(jsonObject, category, tempObject);
			}
			
		myString = jsonObject.toString();
		
		Logger.logExit(this, methodName, this.request);

		return myString;
	}

	/**
	 * Flattens a JSON array of objects into one map sorted by key, with each value stored as its
	 * toString() text. When objects repeat a key, the later one wins: [{"a":1},{"a":2,"b":true}]
	 * gives {a="2", b="true"}.
	 */
	protected static Map toMapFromJSONForEntities(String jsonStringArray) throws IOException
	{
		TreeMap newVector = new TreeMap();
		String myString = new String();
		
		JSONArray jsonArray = JSONArray.parse(jsonStringArray);
		JSONObject jsonObject = null;
		
		for (int iArrayItemCounter = 0; iArrayItemCounter < jsonArray.size(); iArrayItemCounter++)
		{
			jsonObject = (JSONObject)jsonArray.get(iArrayItemCounter);
			//Once we get an object, we need to see what it contains.
			Iterator iterJSONKeys = jsonObject.keySet().iterator();
			while (iterJSONKeys.hasNext())
			{
				String keyName = (String)iterJSONKeys.next();
				String value= (jsonObject.get(keyName)).toString();
				newVector.put(keyName, value);
			}
		
		
		}
		return newVector;
	}

}
