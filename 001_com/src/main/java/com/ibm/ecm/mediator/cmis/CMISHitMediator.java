/*
 * Turns one CMIS document or folder into a result row and answers privilege questions about it.
 * setHit must run first: it stores the object, reads its allowable actions (refreshing once if
 * they are missing, otherwise using an empty set), and caches privilege and check-out state in
 * fields. toJSONObject builds the row from the object's name, type, MIME type, content length,
 * version and folder data and the maps given to the constructor. buildAttributes maps each visible
 * property to a JSON array of value and data type, and the can* methods answer from the cached
 * flags, the action set or fixed values.
 */
package com.ibm.ecm.mediator.cmis;

import com.ibm.ecm.mediator.HitMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.EncodingUtil;
import com.ibm.ecm.util.cmis.CMISConnection;
import com.ibm.ecm.util.cmis.CMISPropertiesUtils;
import com.ibm.ecm.util.cmis.CMISUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumPropertiesBase;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumPropertiesDocument;
import org.apache.struts.util.MessageResources;

public class CMISHitMediator extends HitMediator {
  
  private static final long serialVersionUID = 1L;

  CMISConnection connection = null;
  CmisObject hit = null;
  /**
   * Maps a current doc id to its original doc id; toJSONObject calls containsKey on it with no
   * null check, so it must be non-null by then.
   */
  private HashMap<?,?> updatedDocIds = null;
  /**
   * Keyed by folder object id; may be null, in which case no containmentName is added.
   */
  private Map<?,?> containmentNames = null;  
  private Map<?,?> fullPathNames = null;
  /**
   * Filled by setHit; canMoveToFolder, canAddToFolder and canRemoveFromFolder read it directly, so
   * setHit must run before them.
   */
  private Set<Action> actions;
  private boolean privViewDoc;
  private boolean privEditDoc;
  private boolean privEditProp;
  private boolean canCreateDocOrFolder;
  private boolean privDelete;
  private boolean privCheckOut;
  private boolean privCheckIn;
  private boolean privCancelCheckOut;
  private boolean isCheckedOut;
  private String checkedOutBy;

  
  public CMISHitMediator(HttpServletRequest request, MessageResources messageResources, Locale locale,
      CMISConnection connection, HashMap<?,?> updatedDocIds, Map<?,?> containmentNames, Map<?,?> fullPathNames) {
    super(request, messageResources, locale);
    this.connection = connection;
    this.updatedDocIds = updatedDocIds;
    this.containmentNames = containmentNames;
    this.fullPathNames = fullPathNames;
  }
  
  @Override
  public void addError(String propertyName, Object... objects)
  {
	  // Each argument is cast to String and replaced in the caller's array with its HTML-decoded
	  // form before the base class formats the error.
	  for( int i = 0; i < objects.length; ++i )
	  {
		  objects[i] = EncodingUtil.decodeHTML((String)objects[i]);
	  }
	  
	  super.addError(propertyName, objects);
  }

  public void setHit(CmisObject hit) throws UnsupportedEncodingException {
	this.hit = hit;
    AllowableActions aa = hit.getAllowableActions();
    if( aa != null) {
    	this.actions = aa.getAllowableActions();
    } else {
    	// The allowable actions may not be found, so refresh and try again.
    	hit.refresh();
    	aa = hit.getAllowableActions();
    	if( aa != null) {
        	this.actions = aa.getAllowableActions();
    	} else {
        	// When neither attempt yields actions, an empty set makes every action-based privilege
        	// false instead of leaving actions null.
        	this.actions = new HashSet<Action>();    		
    	}
    }
    privViewDoc = actions.contains(Action.CAN_GET_CONTENT_STREAM);
    privEditDoc = actions.contains(Action.CAN_CHECK_IN); // the only privilege for edit is checkin (new doc version)
    privEditProp = actions.contains(Action.CAN_UPDATE_PROPERTIES);
    // canAddItem, canAddToFolder, canRemoveFromFolder and canAddLink use this flag for objects
    // that are not documents.
    canCreateDocOrFolder = (actions.contains(Action.CAN_CREATE_DOCUMENT) || actions.contains(Action.CAN_CREATE_FOLDER));
    privDelete = actions.contains(Action.CAN_DELETE_OBJECT);
    privCheckOut = actions.contains(Action.CAN_CHECK_OUT); 
    privCheckIn = actions.contains(Action.CAN_CHECK_IN); 
    privCancelCheckOut = actions.contains(Action.CAN_CANCEL_CHECK_OUT); 
	
    String noUser = "";
    if (hit instanceof Document) {
        Document document = (Document)hit;
        // The cast assumes a Document's type definition is a DocumentTypeDefinition, which is
        // needed to ask whether it is versionable.
        DocumentTypeDefinition type = (DocumentTypeDefinition)hit.getType();
        boolean isVersionable = type.isVersionable();

        // isVersionSeriesCheckedOut returns a Boolean that may be null; null counts as not checked
        // out, and a non-versionable type is never checked out.
        isCheckedOut = (isVersionable ? (document.isVersionSeriesCheckedOut() != null && document.isVersionSeriesCheckedOut()) : false);
        checkedOutBy = isCheckedOut ? document.getVersionSeriesCheckedOutBy() : noUser;
        
        // A checked-out document with no checked-out-by value gets the empty user, so checkedOutBy
        // is never null after setHit.
        if( checkedOutBy == null ) {
        	checkedOutBy = noUser;        	
        }
    }
    else {
        isCheckedOut = false;
        checkedOutBy = noUser;
    }
  }
  
  @Override
  public JSONObject toJSONObject() {
    String methodName = "toJSONObject";
    Logger.logEntry(this, methodName, request);
    
    JSONObject row = super.toJSONObject();
    
    // putColumnSize has an empty body in this class, so these calls record nothing.
    putColumnSize("icon", 12);
    putColumnSize("mimeTypeIcon", 12);
    
    String hitName;
    // The root folder is shown under the localized "folder.root.name" message instead of its
    // repository name, and the row is flagged rootfolder.
    boolean rootFolder = (hit instanceof Folder) && ((Folder)hit).isRootFolder();
    if (rootFolder) {
      hitName = messageResources.getMessage(getLocale(), "folder.root.name");
      row.put("rootfolder", true);      
    } else {
      hitName = hit.getName();
    }
    row.put("name", hitName);

    String docid = CMISUtil.getDocId(hit);
    // A row whose doc id is a key in updatedDocIds also carries the original id, e.g. key "B"
    // mapped to "A" adds origdocid "A".
    if (updatedDocIds.containsKey(docid)) {
    	String origdocid = (String) updatedDocIds.get(docid);
    	row.put("origdocid", origdocid);
    }

    row.put("template", hit.getType().getId());

    // Folders get "folder"; documents without a MIME type, and objects of any other kind, get the
    // empty string.
    final String DEFAULT_MIME_TYPE = "";
    String mimeType;
    Long contentSize = null;

    if (hit instanceof Folder) {
      mimeType = "folder";
    } else if (hit instanceof Document) {
      Document d = (Document)hit;
      mimeType = d.getContentStreamMimeType();
      if (mimeType == null || mimeType.length() == 0) {
        mimeType = DEFAULT_MIME_TYPE;
      }
    } else {
      mimeType = DEFAULT_MIME_TYPE;
    }
    row.put("mimetype", mimeType.trim());

    for (Property<?> property: hit.getProperties()){
	String id = property.getId();
	// Only the first cmis:contentStreamLength property is read; its value is cast to BigInteger
	// and written only when positive, so 2048 adds contentSize 2048 while 0 or null adds nothing.
	if (id.equals("cmis:contentStreamLength")) {
	    Object value = property.getValue();
	    if (value != null) {
          BigInteger bi = (BigInteger)value;
          contentSize = Long.valueOf(bi.longValue());
          if (contentSize.longValue() > 0L) {
            row.put("contentSize", contentSize);
          }
	    }	    
	    break;
	}
    }
    
    if (hit instanceof Document) {
      Document document = (Document)hit;
      String vsId = document.getVersionSeriesId();
      if (vsId != null) {
        row.put("vsId", vsId);
      }
      
      // The check-out state was cached by setHit, so locked, lockedUser and
      // showCheckoutForReservation appear only for a checked-out document.
      if (isCheckedOut) {
        // add lock flag
        row.put("locked", isCheckedOut);        
        row.put("lockedUser", checkedOutBy);
        // if document checked out, we always show the check in / check out menu
        row.put("showCheckoutForReservation", isCheckedOut);
      }
      // The latest version gets currentVersion; otherwise a latest major version gets
      // versionStatusInt 1; any other version gets neither key.
      if (document.isLatestVersion() != null && document.isLatestVersion()) {
        row.put("currentVersion", true);
      }
      else if (document.isLatestMajorVersion() != null && document.isLatestMajorVersion()) {
        row.put("versionStatusInt", 1);
      }
    }
    else if( hit instanceof Folder )
    {
    	// Both lookups use the folder's object id, and each map may be null.
    	if( containmentNames != null && containmentNames.containsKey(hit.getId())) {
    		row.put("containmentName", (String)containmentNames.get(hit.getId()));
    	}
    	if( fullPathNames != null && fullPathNames.containsKey(hit.getId())) {
    		row.put("PathName", (String)fullPathNames.get(hit.getId()));
    	}
    }

    String user = "";
    if (this.connection != null) {
    	user = connection.getUserId();
    }
    // Note, hold and permission info is always reported as false.
    row.put("hasNote", false);
    row.put("hasHold", false);
    row.put("modifyPermissions", false);

    return row;
  }
  
  // Column sizes are not tracked for CMIS hits.
  public void putColumnSize(String propertyId, int length) {
	  
  }

  @Override
  public String getItemId() throws Exception {
    String docId = CMISUtil.getDocId(hit);
    return docId;
  }
  

  @Override
  public String getItemName() throws Exception {
    return hit.getName();
  }
 
  


	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public JSONObject buildAttributes() throws Exception {
		String methodName = "buildAttributes";
		Logger.logEntry(this, methodName, request);
		
		JSONObject jsonAttributes = new JSONObject();

		String propDefId;
		boolean isHidden;

		List<Property<?>> properties = hit.getProperties();
		Logger.logDebug(this, methodName, request, "properties count: " + properties.size());

		for (Property<?> property : properties) {

			// Properties without a definition, or whose definition is hidden, are left out of the
			// attributes.
			PropertyDefinition<?> pd = CMISUtil.getPropertyDescription(property);
			isHidden = CMISUtil.isPropertyHidden(pd);
			if (pd != null && !isHidden) {
				JSONArray jsonAttributeInfo = new JSONArray();
				propDefId = pd.getId();
				Object value = CMISPropertiesUtils.getValue(property);

				// Multi-valued properties are spread into the array as separate elements, so the
				// data type always follows the last value.
				if (value instanceof Object[]) {
					this.addValueArrayToJSONArray(jsonAttributeInfo, (Object[]) value);
				} else {
					jsonAttributeInfo.add(value);
				}
				
				String dataType;
				dataType = CMISUtil.getDataType(pd);
				jsonAttributeInfo.add(dataType);
				// The content length entry gets a third marker element "fileSize" after its data
				// type.
				if (property.getId().equals(EnumPropertiesDocument.CMIS_CONTENT_STREAM_LENGTH.value()) )
					jsonAttributeInfo.add("fileSize");
				
				Logger.logDebug(this, "processProperty", request, "row.put(" + propDefId + ',' + value
									+ ")");

				// adding time zone offsets to the Hit JSON attributes.
				DateUtil.populateTimeZoneOffsetsToHitAttributeJson(jsonAttributeInfo, this.request);
				jsonAttributes.put(propDefId, jsonAttributeInfo);
				
				// The length is measured from the value's string form, with 0 for null, but
				// putColumnSize ignores it here.
				int lengthOfDispValue = (value == null ? 0 : value.toString().length());
				putColumnSize(propDefId, lengthOfDispValue);

				// when the property is NAME we need to save the value also with {NAME} key
				if (propDefId.equals(EnumPropertiesBase.CMIS_NAME.value())) {
					String dispValue = "";
					if( value != null) {
						dispValue = value.toString();
					}
					jsonAttributeInfo = new JSONArray();
					jsonAttributeInfo.add(dispValue);
					jsonAttributeInfo.add("xs:string");
					jsonAttributes.put("{NAME}", jsonAttributeInfo);
				}
			}
		}

		Logger.logExit(this, methodName, request);
		return jsonAttributes;
	}


	@Override
	public boolean canEditProperties() throws Exception {
		return privEditProp;
	}


	@Override
	public boolean canEditDoc() throws Exception {
		// For a document, editing means checking in a new version; for other objects it falls back
		// to updating properties.
		if( this.hit instanceof Document ) {
			return privEditDoc;
		} else {
			return privEditProp;
		}
	}


	@Override
	public boolean canViewNotes() throws Exception {
	    return false;
	}


	@Override
	public boolean canAddDoc() throws Exception {
		return false;
	}


	@Override
	public boolean canAddItem() throws Exception {
		// Adding an item is never allowed on a document; other objects need create-document or
		// create-folder rights.
		if( this.hit instanceof Document ) {
			return false;
		} else {
			return canCreateDocOrFolder;
		}
	}


	@Override
	public boolean canEmailDoc() throws Exception {
		return privViewDoc;
	}


	@Override
	public boolean canExport() throws Exception {
		return privViewDoc;
	}


	@Override
	public boolean canAddToFolder() throws Exception {
		// Documents use the add-to-folder action, while other objects use the create rights cached
		// by setHit.
		if( this.hit instanceof Document ) {
			return actions.contains(Action.CAN_ADD_OBJECT_TO_FOLDER);
		} else {
			return canCreateDocOrFolder;
		}
	}


	@Override
	public boolean canRemoveFromFolder() throws Exception {
		// Documents use the remove-from-folder action, while other objects use the create rights
		// cached by setHit.
		if( this.hit instanceof Document ) {
			return actions.contains(Action.CAN_REMOVE_OBJECT_FROM_FOLDER);
		} else {
			return canCreateDocOrFolder;
		}
	}


	@Override
	public boolean canAddLink() throws Exception {
		if( this.hit instanceof Document ) {
			return false;
		} else {
			return canCreateDocOrFolder;
		}
	}


	@Override
	public boolean canRemoveLink() throws Exception {
		return false;
	}


	@Override
	public boolean canAddNotes() throws Exception {
		return false;
	}


	@Override
	public boolean canModifyNotes() throws Exception {
		return false;
	}


	@Override
	public boolean canPrintNotes() throws Exception {
		return false;
	}


	@Override
	public boolean canPrintDoc() throws Exception {
		return privViewDoc;
	}

	@Override
	public boolean canCheckInOutDoc() throws Exception {
		// Both check-in answers follow the cached check-out state rather than the CAN_CHECK_IN
		// action.
		return this.isCheckedOut;
	}

	@Override
	public boolean canCheckInDoc() throws Exception {
		return this.isCheckedOut;
	}

	@Override
	public boolean canCheckOutDoc() throws Exception {
		// The cached CAN_CHECK_OUT action from setHit decides this answer.
		return privCheckOut;
	}

	@Override
	public boolean canCancelCheckOutDoc() throws Exception {
		return privCancelCheckOut;
	}

	@Override
	public boolean canViewAnnotations() throws Exception {
		return false;
	}

	@Override
	public boolean canEditAnnotations() throws Exception {
		return false;
	}

	@Override
	public boolean canViewDoc() throws Exception {
		return this.privViewDoc;
	}

	@Override
	public boolean canDelete() throws Exception {
		return privDelete;
	}

	@Override
	public boolean canStartWorkflow() throws Exception {
		return false;
	}

	@Override
	public boolean canHold() throws Exception {
		return false;
	}

	@Override
	public boolean canMoveToFolder() throws Exception {
		// Reads the action set directly, so it needs setHit to have run first.
		return actions.contains(Action.CAN_MOVE_OBJECT);
	}

	@Override
	public boolean canChangeClass() throws Exception {
		return false;
	}


	@Override
	public boolean canMajorVersion() throws Exception {
		// Major versioning is always allowed, while canMinorVersion below always returns false.
		return true;
	}

	@Override
	public boolean canMinorVersion() throws Exception {
		return false;
	}

	@Override
	public boolean canDeclare() throws Exception {
		return false;
	}

	@Override
	public boolean canModifyPermissions() throws Exception {
		return false;
	}



}
