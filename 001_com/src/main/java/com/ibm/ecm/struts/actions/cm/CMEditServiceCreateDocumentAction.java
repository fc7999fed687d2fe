package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.actions.office.NewDraftMediator;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMItemMediator;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.cm8.CM8SecurityService;
import com.ibm.ecm.security.cm8.CM8SecurityUtils;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.MD5HashCalculator;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMEditServiceUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKComponentTypeAttrGroupDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKFolder;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMEditServiceCreateDocumentAction extends CMBaseAction {

	private Map<String, String> defaultTemplatePathMap = new HashMap<String, String>();
	
	private Map<String, String> defaultTemplateMimeTypeMap = new HashMap<String, String>();
	
	private Map<String, String> defaultTemplateSizeMap = new HashMap<String, String>();
	
	private String defaultClassName = "Document";
	
	public CMEditServiceCreateDocumentAction() {
		defaultTemplatePathMap.put("Word", "/template-document.docx");
		defaultTemplatePathMap.put("PowerPoint", "/template-presentation.pptx");
		defaultTemplatePathMap.put("Excel", "/template-spreadsheet.xlsx");
		
		defaultTemplateMimeTypeMap.put("Word", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		defaultTemplateMimeTypeMap.put("PowerPoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		defaultTemplateMimeTypeMap.put("Excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		
		defaultTemplateSizeMap.put("Word", "11239");
		defaultTemplateSizeMap.put("PowerPoint", "29262");
		defaultTemplateSizeMap.put("Excel", "7633");
	}
	
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        NewDraftMediator mediator = new NewDraftMediator(request, getResources(request), request.getLocale());
        
        try{        	
        	
            CMConnection connection = getConnection(request);
            DKDatastoreICM ds = CMEditServiceUtil.setDatatStore(request, connection);
            
            // get the config info
            RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);

            // initialize the mediator
            request.setAttribute("mediator", mediator);
            mediator.setRepositoryConfig(repositoryConfig);
			
			
			String folderId = request.getParameter("folderId");
			String templateId = request.getParameter("editServiceTemplateId");
			String templateName = request.getParameter("editServiceTemplateName");
			String categoryId = request.getParameter("categoryId");
			String templatePath = defaultTemplatePathMap.get(categoryId);
			String mimeType = request.getParameter("mimetype");
			if (mimeType == null || mimeType.length() == 0)
				mimeType = defaultTemplateMimeTypeMap.get(categoryId);
			String className = defaultClassName;
			if (request.getParameter("className") != null)
	            className = request.getParameter("className");
			String documentTitle = request.getParameter("documentTitle");
			if (categoryId != null && (documentTitle == null || documentTitle.length() == 0))
			{				
				String [] strs = new String[0];
				if (templateName != null)
				{
					strs = templateName.split("\\.");
				}
	    		
				// use the template's file extension, if it has one
				StringBuffer extension = new StringBuffer("");
	    		if (strs.length > 1)
	    		{
	    			extension.append(".").append(strs[strs.length-1]);
	    		}
	    		StringBuffer name = new StringBuffer();
	    		name.append("New").append(categoryId).append("Document").append(extension);
	    		documentTitle = name.toString();
			}
			
			String data =  request.getParameter( "json_post" );
			JSONObject jsonobj = JSONObject.parse(data);
	    	JSONArray criteriasJsonArray = (JSONArray)jsonobj.get("criterias");
			JSONArray permissionsJson= (JSONArray)jsonobj.get("acl");			
			
			String documentName = documentTitle;
			synchronized (ds) {
				
				DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)ds.datastoreDef();
				DKComponentTypeDefICM compTypeDef = (DKComponentTypeDefICM)dsDefICM.retrieveEntity(className);
				DKItemTypeDefICM itemTypeDef;
				if (compTypeDef instanceof DKItemTypeDefICM)
				    itemTypeDef = (DKItemTypeDefICM)compTypeDef;
				else
					itemTypeDef = (DKItemTypeDefICM)dsDefICM.retrieveEntity(compTypeDef.getItemTypeName());
				
				InputStream templateStream = null;
				long partSize = defaultTemplateSizeMap.get(categoryId) != null ? Long.parseLong(defaultTemplateSizeMap.get(categoryId)) : 0;
				
				DKDDO tddo = null;
				if (templateId != null && templateId.length() > 0)
				{
					tddo = ds.createDDOFromPID(templateId);
					DKRetrieveOptionsICM dkRetrieveOptions = CMEditServiceUtil.createRetriveOptions(ds);
					tddo.retrieve(dkRetrieveOptions.dkNVPair());
					CMItem itemRef = new CMItem(request, connection, tddo, null);
					CMObject baseContent = itemRef.getContent(0);
					templateStream = baseContent.getDataStream();
					partSize = baseContent.getSize();
					mimeType = baseContent.getMimeType();
				}
				if (tddo==null){
					templateStream = CMEditServiceUtil.class.getResourceAsStream(templatePath);
				}
				
				// strip characters that are not allowed in file names
				String fileName = documentName;
				fileName = fileName.replaceAll("[\\u005C*/:<>?|\"]", "");
	
				DKDDO ddo = null;
				DKDDO parentFolderDDO = null;				
				
				if (folderId != null && !folderId.equals(""))
					parentFolderDDO = ds.createDDOFromPID(folderId);
				
				boolean hierarchicalItemType = itemTypeDef.isHierarchical();
				ddo = ds.createDDO(className, 1);
				
				short nameId = ddo.dataId("ICM$NAME");
	            if (nameId > 0){
	            	setDDOData(ddo, nameId, documentName);
	            }
	            
				String newAclName = createNewAcl(request,connection,ddo,permissionsJson);
				
				setSingleItemAttributesFromCriterias(request,itemTypeDef,criteriasJsonArray,ds,ddo,newAclName);
				
				templateStream = CMEditServiceUtil.setContent(request, ddo, ds, itemTypeDef, null, true, false, mimeType, fileName, templateStream, partSize);

				if(hierarchicalItemType){ // if itemType is hierarchical -> PARENT FOLDER is mandatory attribute
					if (parentFolderDDO == null){
						parentFolderDDO = ds.getRootFolder();
					}
					ddo.addProperty("PARENT_FOLDER", parentFolderDDO);						
					ds.addObject(ddo, 0);
				}
				else {
					ds.addObject(ddo, 0);
					if (parentFolderDDO != null)
						addItemToFolder(ds,parentFolderDDO, ddo, request);
				}
				
				DKDDO sddo = ds.createDDOFromPID(ddo.getPidObject().pidString());
				DKRetrieveOptionsICM dkRetrieveOptions = CMEditServiceUtil.createRetriveOptions(ds);
				sddo.retrieve(dkRetrieveOptions.dkNVPair());
				
				CMItem item = new CMItem(request, connection, sddo, null);
				
				if (item.getVersionControl() == CMItem.ITEM_TYPE_VERSION_CONTROL_BY_APPLICATION)
	                mediator.setVersionDefByApp(true);
				mediator.setItemTypeName(className);
				mediator.setDateFormats(getDateFormats());
				
				DKSequentialCollection compTypes = null;
				if (itemTypeDef != null) {
					mediator.setItemType(itemTypeDef);
					mediator.setItemTypeDescription(itemTypeDef.getDescription());
					DKSequentialCollection attrColl = (DKSequentialCollection)itemTypeDef.listAllAttributes();
					mediator.setAttrColl(attrColl);
					dkCollection referenceAttributes = itemTypeDef.listAttrGroups(99);
					mediator.setReferenceAttributes(referenceAttributes);
					compTypes = (DKSequentialCollection) itemTypeDef.listSubEntities();
					mediator.setChildComponents(compTypes);
				}
				else{
					mediator.addError("error.class.notfound");
				}
				
				// Get the current defined values for item's attributes
				java.util.Hashtable<String, Object> attrNameValuePairs = new java.util.Hashtable<String, Object>();
				String[] attrNames = item.getAttrName();
				Object[] attrValues = item.getAttrValues();
				for (int i = 0; i < attrNames.length; i++) 
					attrNameValuePairs.put(attrNames[i], attrValues[i]);
				
				
				dkCollection referenceAttributes = itemTypeDef.listAttrGroups(99);
				if (referenceAttributes != null) {
					dkIterator iter = referenceAttributes.createIterator();
					if (iter != null) {
						while (iter.more()) {
							DKComponentTypeAttrGroupDefICM attrGroup = (DKComponentTypeAttrGroupDefICM) iter.next();
							short dataidx = item.getDDO().dataId("ATTR", attrGroup.getName());
				            if (dataidx != 0)
				            {
								DKDDO kddo = (DKDDO)item.getDDO().getData(dataidx);
								DKPidICM referencePid = (kddo != null) ? (DKPidICM)kddo.getPidObject() : null;
								if (referencePid != null)
									attrNameValuePairs.put(attrGroup.getName(), referencePid.pidString());
				            }
						}
					}
				}
				
				dkIterator iter = compTypes.createIterator();
				while (iter.more()) {
				    DKComponentTypeDefICM compType = (DKComponentTypeDefICM) iter.next();
					Logger.logDebug(this, methodName, request, "     - " + compType.getName() + ":  " + compType.getDescription());
					CMItem[] childComponentInstances = item.getAttrItems(compType.getName());
					if (childComponentInstances != null && childComponentInstances.length > 0) {
					    attrNames = childComponentInstances[0].getAttrNames();
					    for (int i = 0; i < attrNames.length; i++) {
							String attrName = attrNames[i];
							short attrType = childComponentInstances[0].getAttrType(attrName);
							String childAttrName = compType.getName() + "@$" + attrName;
							Logger.logDebug(this, methodName, request, "     - add " + childAttrName);
							
							Object[] childAttrValues = new Object[childComponentInstances.length];
							for (int j = 0; j < childComponentInstances.length; j++) {
								if (attrType == 48) {
									try {
										CMItem[] items = childComponentInstances[j].getAttrItems(attrName);
										if (items.length > 0) {
											for (int ri = 0; ri < 1; ri ++) {
												CMItem refItem = items[ri];
												childAttrValues[j] = refItem.getPidString();
											}
										}
									} catch (Throwable t) {
										childAttrValues[j] = "";
									}
								}
								else childAttrValues[j] = childComponentInstances[j].getAttrValues()[i];
							}
							
							if (childAttrValues != null) {
								attrNameValuePairs.put(childAttrName, childAttrValues);
								Logger.logDebug(this, methodName, request, "     - added " + childAttrName);
							}
					    }
					}
				}
				
				mediator.setAttrNameValuePairs(attrNameValuePairs);
				mediator.setItem(item);
				mediator.setReservationId(sddo.getPidObject().pidString());			
	        }

        }
        catch (Exception e)
        {
            // log
            Logger.logError(this, methodName, request, e);
            
            // error
            mediator.addError("additem.error.failed");
        }
        finally { 
        	writeJSONMediator(request, response); 
        	Logger.logExit(this, methodName, request);
        }

        return;
    }

   
    public void addItemToFolder(DKDatastoreICM ds ,  DKDDO parentFolderDDO , DKDDO ddoObj, HttpServletRequest request) throws DKException, DKUsageError, Exception {
        String methodName = "addItemToFolder";
        Logger.logEntry(this, methodName, request);
        
        if (parentFolderDDO == null) return;
        
        DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(ds);
        dkRetrieveOptions.linksOutbound(true);
        dkRetrieveOptions.baseAttributes(true);
        dkRetrieveOptions.basePropertyAclName(true);
        dkRetrieveOptions.childAttributes(true);
        dkRetrieveOptions.childListOneLevel(true);
        dkRetrieveOptions.linksTypeFilter("DKFolder");
        dkRetrieveOptions.basePropertyCheckedOutDetails(true);
        DKPidICM pid = (DKPidICM) parentFolderDDO.getPidObject();
        if(pid.getVersionNumber().equals("0")){
            pid.setVersionNumber("1");
            dkRetrieveOptions.functionVersionLatest(true);
        }
        parentFolderDDO.retrieve(dkRetrieveOptions.dkNVPair());
        short data_id = 0;
        data_id = parentFolderDDO.dataId("ATTR","DKFolder");
        Logger.logInfo(this, methodName, request, "data id = " + data_id);
        
        if(data_id != 0) {
            DKFolder f = null;          
            f = (DKFolder) parentFolderDDO.getData(data_id);
            
            // Create a folder object if the EntityObj does not represent a folder already
            if (f==null){        
                f = new DKFolder();
                f.addElement(ddoObj);
                setDDOData(parentFolderDDO, data_id, f);
            }
            else {
                // already existing Folder, just add item to object collection 
                f.addElement(ddoObj);
            }
            
            String userid = null;
            try{
                userid = (String)parentFolderDDO.getPropertyByName("Checked_Out_UserID");
            } catch (DKUsageError ex) {
                Logger.logError(this, methodName, request, ex);
            }
            boolean wasCheckedOut = (userid != null);
            if(!wasCheckedOut) ds.checkOut(parentFolderDDO);
            
            try {
                parentFolderDDO.update();
            } catch(DKUsageError e) {
                String msg = e.getLocalizedMessage();
                if(e.getErrorId() ==3855 && msg != null && msg.indexOf("7274") >= 0) {
                    // this error is ignored
                }
                else
                {
                    throw e;
                }
            } finally {
                if(!wasCheckedOut) ds.checkIn(parentFolderDDO);
            }

        }

        Logger.logExit(this, methodName, request);
    }
	
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
    }
	
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
    	return true;
    }
    
    private String createNewAcl (HttpServletRequest request,CMConnection connection, DKDDO ddo, JSONArray permissionsJson) throws Exception{
    	String aclName=null;
    	if((permissionsJson !=null) && !permissionsJson.isEmpty()){
	    	CMEntity entity = connection.getEntity(CMBaseUtil._getEntityName(ddo.getPidObject().getObjectType()));
	    	boolean isItemTypeLevelSec = entity.isItemTypeLevelACL();
	    	if(!isItemTypeLevelSec){
	    		CM8SecurityService securityService = new CM8SecurityService(request, connection.getDatastore());
	    		AccessControlList secObjACL = CM8SecurityUtils.getPermissionsFromJSON(request, permissionsJson,connection.getDatastore(), SecurityConstants.AppPrivilegeSets.OWNER, false);
				aclName = UUID.randomUUID().toString();
				secObjACL.setName(MD5HashCalculator.calculateHash(new ByteArrayInputStream(aclName.getBytes())));
				secObjACL = securityService.setACL(secObjACL, ddo, false, false);
				if(secObjACL != null){
					aclName=secObjACL.getName();
				}else{
					aclName=null;
				}
	    	}
    	}
    	return aclName;
    }

    protected BaseMediator createMediator(HttpServletRequest request) {
        CMItemMediator itemMediator = new CMItemMediator(request, getResources(request), request.getLocale());
        request.setAttribute("mediator", itemMediator);
        return itemMediator;
    }
    
}
