/*
 * Builds the JSON that a client receives for one FileNet repository object: a document, folder,
 * custom object, link or attachment. The JSON holds class details, property entries with
 * constraints and values, privileges, the caller's own recommendation and ACL entries. Callers set
 * the hit, connection, object store, repository configuration and, as needed, the ACL and security
 * policy before calling toJSONObject, which holds the connection's monitor for the whole build.
 * toJSONObject picks the configured system property names for the item's kind, createPropertyLists
 * splits the item's properties and any social summary properties into two lists kept in fields,
 * and createJSONForProperties turns each list into entries under "criterias" and
 * "systemProperties". A failure is logged once through hasErrors, and the result falls back to the
 * base mediator's JSON with an error added.
 */
package com.ibm.ecm.mediator.p8;

import com.filenet.api.collection.BinaryList;
import com.filenet.api.collection.BooleanList;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.DateTimeList;
import com.filenet.api.collection.DependentObjectList;
import com.filenet.api.collection.Float64List;
import com.filenet.api.collection.IdList;
import com.filenet.api.collection.Integer32List;
import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.collection.StringList;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.Containable;
import com.filenet.api.core.ContentElement;
import com.filenet.api.core.ContentReference;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Document;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.Link;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionBinary;
import com.filenet.api.meta.PropertyDescriptionBoolean;
import com.filenet.api.meta.PropertyDescriptionDateTime;
import com.filenet.api.meta.PropertyDescriptionFloat64;
import com.filenet.api.meta.PropertyDescriptionId;
import com.filenet.api.meta.PropertyDescriptionInteger32;
import com.filenet.api.meta.PropertyDescriptionObject;
import com.filenet.api.meta.PropertyDescriptionString;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.DocumentInfoMediator;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.AccessControlListData;
import com.ibm.ecm.security.User;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.SocialDatum;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.p8.Attachment;
import com.ibm.ecm.util.p8.P8ChoiceListUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8MarkingSetUtil;
import com.ibm.ecm.util.p8.P8SecurityPolicy;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8ItemMediator extends DocumentInfoMediator {

    /**
     * Only read and written through getCriterias and setCriterias; the JSON built in this class
     * takes its "criterias" entries from nonSystemProperties instead.
     */
    protected Enumeration criterias = null; // attributes
    /**
     * The public constructor sets "edit" and the protected one leaves it null, so getFormType then
     * reports "search". Only "edit" makes createJSONForProperties treat properties whose
     * settability value is 2 as read-only.
     */
    public String formType = null;
    public String serverDisplayName = null;
    public String docID = null;
    /**
     * The object being described; toJSONObject reads it through getHit, and when it is null
     * returns only the base JSON plus the hover-help flag.
     */
    IndependentlyPersistableObject hit = null;
    private AccessControlList acl = null;
    private P8SecurityPolicy sp = null;
    /**
     * When true, object-valued properties holding a Containable get a nested "objectValues" entry
     * built by a child P8HitMediator, which is created with this flag turned off.
     */
    private boolean loadAttributeItems = false;
    /**
     * Must be set before toJSONObject: it is the lock for the whole build, and a null lock makes
     * the synchronized statement throw NullPointerException. It also retrieves the social summary
     * and user details and answers which social features the object store supports.
     */
    private P8Connection connection = null;
    /**
     * Social summary object for the current Document. toJSONObject fetches it lazily and keeps it
     * across calls until setHit clears it. When present, its four Clb properties join the property
     * lists, and its class description resolves their descriptions in createJSONForProperties.
     */
    private IndependentObject summaryData = null;
    public boolean showFieldHoverHelp = false;

    /**
     * Passed to choice-list and marking-set lookups and to the connection's social-feature checks;
     * it is set separately from the hit rather than derived from it.
     */
    private ObjectStore objectStore;
    private RepositoryConfig repositoryConfig = null;
    /**
     * Filled together by createPropertyLists and read by createJSONForProperties within the same
     * toJSONObject call. nonSystemProperties keeps the item's iteration order with social
     * properties last, while systemProperties follows the configured order.
     */
    private List<Property> nonSystemProperties = null;
    private List<Property> systemProperties = null;

    /**
     * Starts in "edit" form; whether nested object values get loaded is read from the request
     * through P8HitMediator.initializeLoadAttributeItems.
     */
    public P8ItemMediator(
    		HttpServletRequest request,
            MessageResources messageResources, Locale locale) {
        super(request,messageResources, locale);
        formType = "edit";
        loadAttributeItems = P8HitMediator.initializeLoadAttributeItems(request);
    }

    /**
     * Leaves formType null, so getFormType answers "search" unless setFormType is called; the
     * nested-load flag is still read from the request.
     */
    protected P8ItemMediator(HttpServletRequest request, BaseMediator baseMediator) {
    	super(request, baseMediator);
        loadAttributeItems = P8HitMediator.initializeLoadAttributeItems(request);
    }
    
    public IndependentlyPersistableObject getHit() {
        return hit;
    }
    
    public String getDocID() {
        return docID;
    }
    
    public void setDocID(String docID) {
        this.docID = docID; 
    }

    /**
     * Clearing summaryData makes the next toJSONObject for a Document fetch social data for the
     * new hit instead of reusing the previous item's counts and tags.
     */
    public void setHit(IndependentlyPersistableObject hit) {
        this.hit = hit;
        summaryData = null; // force lookup of summary data
    }
    
    public void setLoadAttributeItems(boolean loadAttributeItems) {
        this.loadAttributeItems = loadAttributeItems;
    }

    public AccessControlList getAcl() {
        return acl;
    }

    public void setAcl(AccessControlList acl) {
        this.acl = acl;
    }

    public P8SecurityPolicy getSecurityPolicy() {
        return sp;
    }

    public void setSecurityPolicy(P8SecurityPolicy sp) {
        this.sp = sp;
    }

    /**
     * A null form type is replaced with "search" and kept; a later setFormType call still takes
     * effect.
     */
    public String getFormType() {
        if (formType == null)
            formType = "search";

        return formType;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    public Enumeration getCriterias() {
        return criterias;
    }

    public void setCriterias(Enumeration criterias) {
        this.criterias = criterias;
    }

    public RepositoryConfig getRepositoryConfig() {
        return repositoryConfig;
    }

    public void setRepositoryConfig(RepositoryConfig repositoryConfig) {
        this.repositoryConfig = repositoryConfig;
    }

    public ObjectStore getObjectStore() {
        return objectStore;
    }

    public void setObjectStore(ObjectStore objectStore) {
        this.objectStore = objectStore;
    }

    public void setConnection(P8Connection connection) {
        this.connection = connection;
    }
    
    /**
     * Only system-owned properties can count as configured system properties; a custom property
     * whose name appears in the configured list still goes to the non-system list.
     */
    private boolean isConfiguredSystemProperty(PropertyDescription propertyDescription, String[] configuredSystemProperties) {
        if (propertyDescription.get_IsSystemOwned()) {
            return isConfiguredSystemProperty(propertyDescription.get_SymbolicName(), configuredSystemProperties);
        }
        return false;
    }
    
    /**
     * Case-insensitive linear search, so "datecreated" matches a configured "DateCreated", and an
     * empty array yields false. Social summary properties are checked with this overload directly,
     * which skips the system-owned test.
     */
    private boolean isConfiguredSystemProperty(String propertyName, String[] configuredSystemProperties) {
        for (int i = 0; i < configuredSystemProperties.length; i++) {
            if (propertyName.equalsIgnoreCase(configuredSystemProperties[i])) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sets the system properties list in the same order defined in the configuration.
     */
    private void setSystemPropertiesOrder(ClassDescription classDescription, String[] configuredSystemProperties) {
        // The outer loop walks the configured names, so the result follows configuration order.
        // For configured ["DateCreated","Creator"] and found [Creator, DateCreated] the result is
        // [DateCreated, Creator]. A name listed twice in the configuration adds its property
        // twice. Reads this.systemProperties, so that field must be assigned first.
        List<Property> systemProperties=new ArrayList<Property>();
        for(int i=0; i < configuredSystemProperties.length; i++) {
            for (Iterator iterator = this.systemProperties.iterator(); iterator.hasNext();) {
                Property property = (Property) iterator.next();
                if(property.getPropertyName().equalsIgnoreCase(configuredSystemProperties[i])) {
                    systemProperties.add(property);
                }
            }
        }

        this.systemProperties = systemProperties;
    }

    /**
     * Uses the configured system properties to split the given list into
     * two lists: criterias and system properties
     * @param classDescription the class description  
     * @param properties the properties to create the lists from 
     * @param configuredSystemProperties the configured system property names
     */
    private void createPropertyLists(ClassDescription classDescription, Properties properties, String[] configuredSystemProperties) throws Exception {
        // Properties that have no description on the class are left out of both lists. A null
        // configured array becomes empty, so every remaining property is then non-system. Social
        // summary properties are appended after the item's own only when summaryData was
        // retrieved. Both fields are replaced only at the end, so an exception earlier leaves the
        // previous lists in place.
        String methodName = "createPropertyLists"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);
        List<Property> nonSystemProperties=new ArrayList<Property>();
        List<Property> systemProperties=new ArrayList<Property>();
        if (configuredSystemProperties == null) {
            configuredSystemProperties = new String[0];
        }

        for (Iterator iterator = properties.iterator(); iterator.hasNext();) {
            Property property = (Property) iterator.next();
            PropertyDescription propertyDescription = P8Util.getPropertyDescription(classDescription, property);
            if (propertyDescription != null) {// properties without a description are ignored
                if(isConfiguredSystemProperty(propertyDescription, configuredSystemProperties)) {
                    systemProperties.add(property);
                } else {
                    nonSystemProperties.add(property);
                }
            }
        }        

        if (summaryData != null) {
            createSummaryProperty("ClbDownloadCount", nonSystemProperties, systemProperties, configuredSystemProperties);
            createSummaryProperty("ClbCommentCount", nonSystemProperties, systemProperties, configuredSystemProperties);
            createSummaryProperty("ClbRecommendationCount", nonSystemProperties, systemProperties, configuredSystemProperties);
            createSummaryProperty("ClbTags", nonSystemProperties, systemProperties, configuredSystemProperties);
        }	   
        
        // The unordered list goes into the field first because setSystemPropertiesOrder reads it
        // from there and writes the reordered list back.
        this.systemProperties = systemProperties;        
        setSystemPropertiesOrder(classDescription, configuredSystemProperties);
        this.nonSystemProperties = nonSystemProperties;
    }
    
    /**
     * Requires summaryData to be non-null; a property that the summary object returns as null is
     * skipped. The name alone decides the list, with no system-owned check.
     */
    private void createSummaryProperty(String propertyName, List<Property> nonSystemProperties, List<Property> systemProperties, String[] configuredSystemProperties) {
        Property prop = summaryData.getProperties().get(propertyName);
    	if (prop != null) {
            if(isConfiguredSystemProperty(propertyName, configuredSystemProperties)) {
                systemProperties.add(prop);
    		} else {
                nonSystemProperties.add(prop);
    		}
    	}    	
    }
    
    /**
     * Builds the full item JSON under the connection's lock. It handles the item kind and
     * configured system properties first, then the two property lists, social placeholders,
     * privileges, the caller's recommendation and ACL entries. On any error it logs, records an
     * error message and returns the base JSON without the item data.
     */
    @Override
    public JSONObject toJSONObject() {
        String methodName = "toJSONObject"; //$NON-NLS-1$
        Logger.logEntry(this, "toJSONObject", request); //$NON-NLS-1$
        JSONObject jsonObject;
        // Every build sharing this connection runs one at a time, including the nested mediator
        // calls below that are given the same connection on this thread.
        synchronized (connection) {
	        // The base JSON is built inside the lock, and the outer catch rebuilds it from
	        // scratch, discarding everything added below.
	        jsonObject = super.toJSONObject();
	        jsonObject.put("showFieldHoverHelp", new Boolean(getShowFieldHoverHelp()));
	        String mimeType = ""; //$NON-NLS-1$
	        // Stays null for an item of no recognised kind; createPropertyLists then treats it as
	        // empty, and every described property lands in "criterias".
	        String[] configuredSystemProperties = null;
	        
	        IndependentlyPersistableObject item = getHit();
	        
	        if (item != null) {
	            try {
	                ClassDescription classDescription = item.get_ClassDescription();
	                jsonObject.put("template_name", item.getClassName()); //$NON-NLS-1$
	                jsonObject.put("template_label", classDescription.get_DisplayName()); //$NON-NLS-1$
	
	                jsonObject.put("template_desc", classDescription.get_DescriptiveText()); //$NON-NLS-1$
	                jsonObject.put("template_hidden", classDescription.get_IsHidden()); //$NON-NLS-1$
	                if (item instanceof CustomObject || item instanceof Link) {
	                    // custom objects and links don't have a name property 
	                }
	                else {
	                    // if search class, use the document title property instead
	                    String namePropertyName = P8Util.isSearchClass(classDescription.get_SymbolicName()) ? "DocumentTitle" : P8Util.getNameProperty(request, item instanceof Folder);
	                    // The name entry uses DocumentTitle for search classes and otherwise the
	                    // configured name property for a folder or a document; custom objects and
	                    // links get no "name" entry.
	                    Property nameProperty = item.getProperties().get(namePropertyName);
	                    if (nameProperty != null) {
	                    	jsonObject.put("name", P8Util.getValue(nameProperty));
	                        }
	                }
	
	                if (item instanceof Document) {
	                    // The social summary is fetched only when none is cached, so repeated
	                    // calls for the same hit reuse it. repositoryConfig must be set for
	                    // documents, folders and attachments; otherwise the resulting exception
	                    // sends the build to the outer catch.
	                    configuredSystemProperties = repositoryConfig.getDocumentSystemProperties();
	                    Document document = (Document) item;
	                    if (summaryData == null) {
	                    	summaryData = P8SocialCollaborationProxy.retrieveSocialSummaryData(connection, document);
	                    }
	                    // Documents report their id, stored MIME type and document name; a
	                    // security policy is added only when one was set.
	                    jsonObject.put("docid", document.get_Id().toString());
	                    mimeType = document.get_MimeType();
	                    jsonObject.put("file_ext", document.get_Name());
		                if(sp != null) {
		                	jsonObject.put("parm_securitypolicy", sp.toJSONObject());
					}
	                } else if (item instanceof Folder) {
	                    // Each configured folder system property is debug-logged numbered from 1,
	                    // for example "1:DateCreated".
	                    configuredSystemProperties = repositoryConfig.getFolderSystemProperties();
	                    if (configuredSystemProperties != null) {
		                    for (int i = 0; i < configuredSystemProperties.length; i++) {
		                    	Logger.logDebug(this, methodName, request, (i + 1) + ":" + configuredSystemProperties[i]); //$NON-NLS-1$
		                    }
	                    }
					Folder folder = (Folder) item;
					// Folders report their id, "folder" as MIME type and the folder name under
					// "file_ext".
					jsonObject.put("docid", folder.get_Id().toString());
					mimeType = "folder";
					jsonObject.put("file_ext", folder.get_FolderName());
				} else if (hit instanceof Attachment) {		
	                // Attachments set only the MIME type and the configured names. A "folder" type
	                // uses the folder list; any other type is treated as "application/binary" with
	                // the document list. No "docid" or "file_ext" is written.
	                Attachment attachment = (Attachment) hit;
	                if (attachment.getType().equals("folder")) {
	                    mimeType = "folder";
	                    configuredSystemProperties = repositoryConfig.getFolderSystemProperties();
	                } else {
	                    mimeType = "application/binary";
	                    configuredSystemProperties = repositoryConfig.getDocumentSystemProperties();
	                }
	                } else if (item instanceof CustomObject) {
	                    // Custom objects have no configured list, so every visible system-owned
	                    // property of the class counts as configured, in class description order;
	                    // a null description list gives an empty array.
	                    ArrayList<String> systemProps = new ArrayList<String>();
	                    PropertyDescriptionList pdl = classDescription.get_PropertyDescriptions();
	                    if (pdl != null) {
	                        for (Iterator pdlIterator = pdl.iterator(); pdlIterator.hasNext();) {
	                            PropertyDescription propDesc = (PropertyDescription) pdlIterator.next();
	                            if(!propDesc.get_IsHidden() && propDesc.get_IsSystemOwned()) {
	                                systemProps.add(propDesc.get_SymbolicName());
	                            }
	                        }
	                    }
	                    configuredSystemProperties = new String[systemProps.size()]; 
	                    systemProps.toArray(configuredSystemProperties);
	                    CustomObject object = (CustomObject) item;
	                    jsonObject.put("docid", object.get_Id().toString());
	                    mimeType = "application/binary";
	                    jsonObject.put("file_ext", object.get_Name());
	                } else if (item instanceof Link) {
	                    // Links use the same rule as custom objects: the visible system-owned
	                    // properties of the class stand in for the configured names.
	                    ArrayList<String> systemProps = new ArrayList<String>();
	                    PropertyDescriptionList pdl = classDescription.get_PropertyDescriptions();
	                    if (pdl != null) {
	                        for (Iterator pdlIterator = pdl.iterator(); pdlIterator.hasNext();) {
	                            PropertyDescription propDesc = (PropertyDescription) pdlIterator.next();
	                            if(!propDesc.get_IsHidden() && propDesc.get_IsSystemOwned()) {
	                                systemProps.add(propDesc.get_SymbolicName());
	                            }
	                        }
	                    }
	                    configuredSystemProperties = new String[systemProps.size()]; 
	                    systemProps.toArray(configuredSystemProperties);
	                    Link object = (Link) item;
	                    jsonObject.put("docid", object.get_Id().toString());
	                    mimeType = "application/binary";
	                    jsonObject.put("file_ext", object.get_Name());
	                }
	
	                // May later be overwritten with "application/x-searchtemplate.automatic" by
	                // createJSONForProperties when a search's IcnAutoRun value is true.
	                jsonObject.put("mimetype", mimeType); //$NON-NLS-1$
	                Properties properties = item.getProperties();
	                try {
		                // add the item-specific props
	                	createPropertyLists(classDescription, properties, configuredSystemProperties);
	                	// createPropertyLists fills the two fields these calls read, so it must
	                	// run first. The system list gets no {NAME} duplicate and uses
	                	// system-property labels.
	                	createJSONForProperties(jsonObject, nonSystemProperties, "criterias");
		 	           // add the list of configured system properties to be shown in a summary
	                	createJSONForProperties(jsonObject, systemProperties, "systemProperties");
	                	                	
 	            		// add the summary social properties not yet added to criterias or systemProperties
	    	           	if (summaryData == null && item instanceof Document) {
	    	           		// Reached only when a Document has no social summary. For each feature
	    	           		// the object store supports, a placeholder goes into "criterias" and,
	    	           		// when configured, also into "systemProperties". Counts start at 0 and
	    	           		// tags at an empty string.
	    	           		if (connection.isDownloadCountSupported(objectStore)) {
	 	               			JSONObject jsonCriteria = createSocialCountPropertyJson("ClbDownloadCount");
	 	               			JSONUtils.accumulate(jsonObject, "criterias", jsonCriteria);
	 	               			if(isConfiguredSystemProperty("ClbDownloadCount", configuredSystemProperties)) {
	 	               				JSONUtils.accumulate(jsonObject, "systemProperties", jsonCriteria);
	 	               			}
	 	               		}
	    	           		if (connection.isDocumentCommentSupported(objectStore)) {
	 	               			JSONObject jsonCriteria = createSocialCountPropertyJson("ClbCommentCount");
		               			JSONUtils.accumulate(jsonObject, "criterias", jsonCriteria);
	 	               			if(isConfiguredSystemProperty("ClbCommentCount", configuredSystemProperties)) {
	 	               				JSONUtils.accumulate(jsonObject, "systemProperties", jsonCriteria);
	 	               			}
	 	               		}
	    	           		if (connection.isRecommendationSupported(objectStore)) {
	 	               			JSONObject jsonCriteria = createSocialCountPropertyJson("ClbRecommendationCount");
		               			JSONUtils.accumulate(jsonObject, "criterias", jsonCriteria);
	 	               			if(isConfiguredSystemProperty("ClbRecommendationCount", configuredSystemProperties)) {
	 	               				JSONUtils.accumulate(jsonObject, "systemProperties", jsonCriteria);
	 	               			}
		               		}
	    	           		if (connection.isTagSupported(objectStore)) {
	 	               			// Tags get an inline entry because, unlike the counts, they are a
	 	               			// string LIST rather than an integer.
	 	               			JSONObject jsonCriteria = new JSONObject();
	                            jsonCriteria.put("name", "ClbTags");
	                            String socialLabel = P8SocialCollaborationProxy.getSocialSummaryPropertyLabel("ClbTags", request, locale);
	                            if (socialLabel != null){
	                            	jsonCriteria.put("label", socialLabel);
	                            }	 	               	    
	                            jsonCriteria.put("dataType", "xs:string");
	                            jsonCriteria.put("cardinality", "LIST");
	                            jsonCriteria.put("values", "");
	 	               			JSONUtils.accumulate(jsonObject, "criterias", jsonCriteria);
	 	               			if(isConfiguredSystemProperty("ClbTags", configuredSystemProperties)) {
	 	               				JSONUtils.accumulate(jsonObject, "systemProperties", jsonCriteria);
	 	               			}
	    	           		}
	    	           	}
	                } catch (Throwable e) {
	                    // Logs only the first failure, guarded by hasErrors, and rethrows so the
	                    // outer catch replaces the JSON. The outer catch then skips logging
	                    // because hasErrors is already set.
	                    if (!hasErrors) {
	                        hasErrors = true;
	                        Logger.logError(this, "toJSONObject", request, "Error creating JSON for properties", e); //$NON-NLS-1$ //$NON-NLS-2$
	                    }
	      	            throw e;
	                }
			
	                // add privileges
	                P8HitMediator hitMediator = new P8HitMediator(request,
	                        getMessageResources(), request.getLocale(),
	                        false, null, null, null, true, null, null, null);
	                // A throwaway P8HitMediator on the same connection and item computes
	                // privileges. Any failure here is only debug-logged, and keys already put stay
	                // in the JSON.
	                hitMediator.setConnection(connection);
	                hitMediator.setHit(item);
	                try {
		    			jsonObject.put("privileges", hitMediator.getPrivileges());
		    			// Masks the allowed access with 0x40000; for example, an allowed value of
		    			// 0x40001 gives true and 0x00001 gives false.
		    			boolean privModifyPermissions = (item.getAccessAllowed()
		    					.intValue() & 0x40000) > 0;
		    			jsonObject.put("modifyPermissions", privModifyPermissions);
			            // "accessMask" is added only when the helper reports that it did retrieve
			            // the mask.
			            if (!hitMediator.getAccessMaskNotRetrieved()) {
			            	jsonObject.put("accessMask", hitMediator.getAccessMask());
			            }
	                }
	                catch (Throwable e) {
	                	Logger.logDebug(this, "toJSONObject", request, "Failed to get privileges: " + e.getMessage());
	                }
	
	    		    // "mySocialData" is written for documents only and holds zero or one entry:
	    		    // the caller's own recommendation when one exists.
	    		    if (item instanceof Document) {
	    		    	JSONArray dataJson = new JSONArray();
	    				SocialDatum mine = P8SocialCollaborationProxy.retrieveMyRecommendation(connection, (Document)item, request);
	    				if (mine != null) {
	    					dataJson.add(mine.toJSONObject());
	    				}
	                	jsonObject.put("mySocialData", dataJson);
	                }
	    		    // True only for custom objects; documents, folders, links and attachments
	    		    // report false.
	    		    jsonObject.put("dataObject", (item instanceof CustomObject));
	                // add acl information
	                JSONArray jsonAccessControlArray = new JSONArray();
	                // The "acl" key is always present. Without an ACL it stays an empty array;
	                // otherwise it holds one entry per ACL data entry, in the order getAclData
	                // returns them.
	                jsonObject.put("acl", jsonAccessControlArray);
	                if (acl != null) {
	                    for (AccessControlListData aclDataEntry : acl.getAclData()) {
	                        JSONObject jsonAccessControlObject = aclDataEntry.toJSON();
	                        jsonAccessControlArray.add(jsonAccessControlObject);
	                    }
	                }
	            }
	            catch (Throwable e) {
	                // Logs only if nothing was logged yet, records the message as a general error
	                // and discards all item data by rebuilding the base JSON.
	                if (!hasErrors) {
	                    hasErrors = true;
	                    Logger.logError(this, "toJSONObject", request, "Error creating JSON for item", e); //$NON-NLS-1$ //$NON-NLS-2$
	                }
	                addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
	                jsonObject = super.toJSONObject();
	            }
	        }
        }
	
        // Logged outside the lock with the complete JSON text, so the debug output grows with the
        // number of properties.
        Logger.logDebug(this, "toJSONObject", request,"Returning JSON: " + jsonObject.toString()); //$NON-NLS-1$ //$NON-NLS-2$

        Logger.logExit(this, "toJSONObject", request); //$NON-NLS-1$
        return jsonObject;
    }
    
    /**
     * Placeholder for a social count that has no retrieved summary: an integer with value 0,
     * labelled only when the social proxy supplies a label.
     */
    private JSONObject createSocialCountPropertyJson(String symbolicName) {
    	JSONObject json = new JSONObject();
    	json.put("name", symbolicName);
        String socialLabel = P8SocialCollaborationProxy.getSocialSummaryPropertyLabel(symbolicName, request, locale);
        if (socialLabel != null){
        	json.put("label", socialLabel);
        }	 	               	    
        json.put("dataType", "xs:integer");
        json.put("values", 0);
		return json;
    }
    
    /**
     * @param jsonObject the json object to add the properties to
     * @param properties the properties to add
     * @param jsonKey the key in the json object to add the properties as
     */
    private void createJSONForProperties(JSONObject jsonObject, List<Property> properties, String jsonKey) throws Throwable {
        // Emits one entry per property under jsonKey. Each entry has name, label, data type,
        // cardinality, read-only and required flags, bounds, maximum length, valid values, choice
        // list, marking set and current values. Properties resolve against the item's class, or
        // against the summary object's class for social properties. A failure on any property is
        // logged and rethrown, stopping the whole list. It may also write top-level "filename" and
        // "mimetype" keys on jsonObject.
        String methodName = "createJSONForProperties"; //$NON-NLS-1$
        boolean editMode = true;
        String criteriaFormat = null;
        String maxEntry = ""; //$NON-NLS-1$
        String minValue = ""; //$NON-NLS-1$
        String maxValue = ""; //$NON-NLS-1$
        String[] validValues = new String[0];
        // Selects system-property labels and suppresses the {NAME} duplicate when building the
        // "systemProperties" list.
        boolean forSystemPropeties = jsonKey.equals("systemProperties");
        IndependentlyPersistableObject item = getHit();
        ClassDescription classDescription = item.get_ClassDescription();
        ClassDescription summaryDataClassDesc = null;
        
        if(summaryData != null) {
            summaryDataClassDesc = summaryData.get_ClassDescription();
        }
        
		// Descriptions are gathered for all properties first, so loadChoiceLists sees the whole
		// list before the loop calls addChoiceList for each property.
		List<PropertyDescription> pds = new ArrayList<PropertyDescription>(properties.size());
		for(Property p : properties) {
		    PropertyDescription pd = P8Util.getPropertyDescription(classDescription, p);
		    if (pd != null) {
		        pds.add(pd);
		    }
		}
		P8ChoiceListUtil.loadChoiceLists(request, pds, objectStore);

        boolean isSearch = P8Util.isSearchClass(classDescription.get_SymbolicName());
        // the name property is only duplicated as {NAME} for non-system properties
        String nameProperty = "";
        // The name property is compared with each entry below; an empty string disables the {NAME}
        // duplicate.
        if (!forSystemPropeties) {
            nameProperty = isSearch ? "DocumentTitle" : P8Util.getNameProperty(request, item instanceof Folder);
        }
        // Declared outside the loop so the catch can name the property that failed; null is
        // reported as "{unknown}".
        PropertyDescription propertyDescription = null;
  
        for (Iterator<Property> iterator = properties.iterator(); iterator.hasNext();) {
        	try {
	            Property property = iterator.next();
	            // Social summary properties belong to the summary object's class, so they are
	            // looked up there; all others come from the item's class.
	            if (P8SocialCollaborationProxy.isSocialSummaryProperty(property.getPropertyName())) {
	                propertyDescription = P8Util.getPropertyDescription(summaryDataClassDesc, property);
	            }
	            else {
	                propertyDescription = P8Util.getPropertyDescription(classDescription, property);
	            }
	            JSONObject jsonCriteria = new JSONObject();
                // Binary properties produce no entry at all.
                if (propertyDescription.get_DataType() == TypeID.BINARY) {
                	Logger.logDebug(this, methodName, request, "name: " + propertyDescription.get_Name() + "  is Binary"); //$NON-NLS-1$ //$NON-NLS-2$
                    continue;
                }
                // remove compound doc properties
                else if (item instanceof Document &&
                	(propertyDescription.get_SymbolicName().equals("SourceDocument") ||
                	 propertyDescription.get_SymbolicName().equals("DestinationDocuments") ||
                	 propertyDescription.get_SymbolicName().equals("CompoundDocumentState") ||
                     propertyDescription.get_SymbolicName().equals("RecordInformation"))) {
                    continue;
                }
                // Reset for every property so bounds and selections from the previous property
                // never carry over.
                maxEntry = ""; //$NON-NLS-1$
                minValue = ""; //$NON-NLS-1$
                maxValue = ""; //$NON-NLS-1$
                validValues = new String[0];
                // Date bounds and selections are formatted for the request with WCDateFormat;
                // missing bounds stay empty strings.
                if (propertyDescription instanceof PropertyDescriptionDateTime) {
                    PropertyDescriptionDateTime pdDateTime = (PropertyDescriptionDateTime) propertyDescription;
                    java.util.Date date = pdDateTime.get_PropertyMinimumDateTime();
                    if (date != null)
                        minValue = WCDateFormat.getDateString(request, date.getTime(), false);
                    date = pdDateTime.get_PropertyMaximumDateTime();
                    if (date != null)
                        maxValue = WCDateFormat.getDateString(request, date.getTime(), false);
                    date = pdDateTime.get_PropertyDefaultDateTime();
                    DateTimeList dtList = pdDateTime.get_PropertySelectionsDateTime();
                    if (dtList.size() > 0) {
                        validValues = new String[dtList.size()];
                        for (int i = 0; i < dtList.size(); i++) {
                            validValues[i] = WCDateFormat.getDateString(request, ((Date)dtList.get(i)).getTime(), false);
                        }
                    }
                }
                else if (propertyDescription instanceof PropertyDescriptionFloat64) {
                    // Missing bounds fall back to the full double range, so an unbounded property
                    // reports minValue "-1.7976931348623157E308" and maxValue
                    // "1.7976931348623157E308".
                    PropertyDescriptionFloat64 pdFloat64 = (PropertyDescriptionFloat64) propertyDescription;
                    if (pdFloat64.get_PropertyMinimumFloat64() != null)
                        minValue = pdFloat64.get_PropertyMinimumFloat64().toString();
                    else
                        minValue = String.valueOf(-(Double.MAX_VALUE)); 
                    if (pdFloat64.get_PropertyMaximumFloat64() != null)
                        maxValue = pdFloat64.get_PropertyMaximumFloat64().toString();
                    else 
                        maxValue = String.valueOf(Double.MAX_VALUE);                        
                    if (pdFloat64.get_PropertyDefaultFloat64() != null) {
                    }
                    Float64List fList = pdFloat64.get_PropertySelectionsFloat64();
                    if (fList.size() > 0) {
                        validValues = new String[fList.size()];
                        for (int i = 0; i < fList.size(); i++) {
                            validValues[i] = fList.get(i).toString();
                        }
                    }
                }
                else if (propertyDescription instanceof PropertyDescriptionInteger32) {
                    // Missing bounds fall back to the full int range: "-2147483648" and
                    // "2147483647".
                    PropertyDescriptionInteger32 pdInteger32 = (PropertyDescriptionInteger32) propertyDescription;
                    if (pdInteger32.get_PropertyMinimumInteger32() != null)
                        minValue = pdInteger32.get_PropertyMinimumInteger32().toString();
                    else
                        minValue = String.valueOf(Integer.MIN_VALUE);
                    if (pdInteger32.get_PropertyMaximumInteger32() != null) 
                        maxValue = pdInteger32.get_PropertyMaximumInteger32().toString();
                    else
                        maxValue = String.valueOf(Integer.MAX_VALUE);
                    if (pdInteger32.get_PropertyDefaultInteger32() != null) {
                    }
                    Integer32List iList = pdInteger32.get_PropertySelectionsInteger32();
                    if (iList.size() > 0) {
                        validValues = new String[iList.size()];
                        for (int i = 0; i < iList.size(); i++) {
                            validValues[i] = iList.get(i).toString();
                        }
                    }
                }
                else if (propertyDescription instanceof PropertyDescriptionString) {
                    // Strings report only a maximum length, through maxEntry; minValue and
                    // maxValue stay empty.
                    PropertyDescriptionString pdString = (PropertyDescriptionString) propertyDescription;
                    if (pdString.get_MaximumLengthString() != null)
                        maxEntry = pdString.get_MaximumLengthString().toString();
                    if (pdString.get_PropertyDefaultString() != null) {
                    }
                    StringList sList = pdString.get_PropertySelectionsString();
                    if (sList.size() > 0) {
                        validValues = new String[sList.size()];
                        for (int i = 0; i < sList.size(); i++) {
                            validValues[i] = sList.get(i).toString();
                        }
                    }
                }
                else if (propertyDescription instanceof PropertyDescriptionBinary) {
                    PropertyDescriptionBinary pdBinary = (PropertyDescriptionBinary) propertyDescription;
                    if (pdBinary.get_MaximumLengthBinary() != null)
                        maxEntry = pdBinary.get_MaximumLengthBinary().toString();
                    if (pdBinary.get_PropertyDefaultBinary() != null) {
                    }
                    BinaryList bList = pdBinary.get_PropertySelectionBinary();
                    if (bList.size() > 0) {
                        validValues = new String[bList.size()];
                        for (int i = 0; i < bList.size(); i++) {
                            validValues[i] = bList.get(i).toString();
                        }
                    }
                }
                else if (propertyDescription instanceof PropertyDescriptionId) {
                    // Ids, like booleans below, report only their selection list.
                    PropertyDescriptionId pdId = (PropertyDescriptionId) propertyDescription;
                    if (pdId.get_PropertyDefaultId() != null) {
                    }
                    IdList idList = pdId.get_PropertySelectionsId();
                    if (idList.size() > 0) {
                        validValues = new String[idList.size()];
                        for (int i = 0; i < idList.size(); i++) {
                            validValues[i] = idList.get(i).toString();
                        }
                    }
                }
                else if (propertyDescription instanceof PropertyDescriptionBoolean) {
                    PropertyDescriptionBoolean pdBoolean = (PropertyDescriptionBoolean) propertyDescription;
                    if (pdBoolean.get_PropertyDefaultBoolean() != null) {
                    }           
                    BooleanList bList = pdBoolean.get_PropertySelectionsBoolean();
                    if (bList.size() > 0) {
                        validValues = new String[bList.size()];
                        for (int i = 0; i < bList.size(); i++) {
                            validValues[i] = bList.get(i).toString();
                        }
                    }           
                }
                else if(propertyDescription instanceof PropertyDescriptionObject) {
                    // Object-valued properties list their selections by toString. Unless the
                    // property is VersionSeries, a Containable value adds its name as
                    // "displayValue". With loadAttributeItems on, it also adds a one-element
                    // "objectValues" array built by a nested P8HitMediator.
                    PropertyDescriptionObject pdObject = (PropertyDescriptionObject) propertyDescription;
                    DependentObjectList oList = pdObject.get_PropertySelectionsObject();
                    if (oList.size() > 0) {
                        validValues = new String[oList.size()];
                        for (int i = 0; i < oList.size(); i++) {
                            validValues[i] = oList.get(i).toString();
                        }
                    }           
                    if(!propertyDescription.get_SymbolicName().equals("VersionSeries")) {
                        Object objectValue = P8Util.getValue(property, true);
                        if(objectValue != null && objectValue instanceof Containable) {
                            if(loadAttributeItems) {
                                P8HitMediator hitMediator = new P8HitMediator(request, messageResources, locale, false,
                                        (Set) null, P8Util.getNameProperty(request, false),
                                        P8Util.getNameProperty(request, true), true, null, null, new HashMap());
                                // The nested mediator takes its connection from the request
                                // through P8Util.getConnection; this local shadows the connection
                                // field inside this block.
                                P8Connection connection = P8Util.getConnection(request);
                                hitMediator.setConnection(connection);
                                hitMediator.setLoadAttributeItems(false);
                                hitMediator.setHit(objectValue);
        						JSONArray objectValues = new JSONArray();
        						objectValues.add(hitMediator.toJSONObject());
                                jsonCriteria.put("objectValues", objectValues);
                            }
                            Containable containableObject = (Containable) objectValue;
                            jsonCriteria.put("displayValue",containableObject.get_Name());
                        }
                    }
                }
                // Choice list and marking set details come from helper lookups against objectStore
                // and are added to the entry before the common keys.
                P8ChoiceListUtil.addChoiceList(request, propertyDescription, objectStore, jsonCriteria);
                P8MarkingSetUtil.addMarkingSet(request, propertyDescription, objectStore, jsonCriteria);
                String symName = propertyDescription.get_SymbolicName();
                jsonCriteria.put("cardinality", propertyDescription.get_Cardinality().toString());
                jsonCriteria.put("name", symName);
                jsonCriteria.put("dataType", P8Util.getDataType(propertyDescription));
                // Read-only combines three sources: the description's flag, settability value 2 in
                // the "edit" form, and the property's own isSettable. For example, in "search"
                // form a property with settability 2 stays writable unless isSettable is false.
                boolean readOnly = propertyDescription.get_IsReadOnly();
                
                // in edit mode, a property with settability value 2 is treated as read-only
                if (getFormType().equals("edit") && !readOnly && //$NON-NLS-1$
                    propertyDescription.get_Settability().getValue()  == 2) {
                    readOnly = true;
                }
                // also honour the settability of the property itself
                if(!readOnly){
                	readOnly = !property.isSettable();
                }
                jsonCriteria.put("readOnly", readOnly);
                jsonCriteria.put("required", propertyDescription.get_IsValueRequired());
                String propertyLabel = propertyDescription.get_DisplayName();
                // Only system-list entries get special labels. Social properties take the proxy's
                // label, and ClbTags is forced to a string LIST. Others take the custom label
                // "sys_<name>", then the message "systemp8.<name>.defaultLabel" when
                // P8Util.isDefaultLabel allows it, else the display name. For DateCreated the keys
                // tried are "sys_DateCreated" and then "systemp8.DateCreated.defaultLabel".
                if(forSystemPropeties) {
                    if(P8SocialCollaborationProxy.isSocialSummaryProperty(symName)) {
                        String socialLabel = P8SocialCollaborationProxy.getSocialSummaryPropertyLabel(symName, request, locale);
                        if (socialLabel != null){
                        	propertyLabel = socialLabel;
                        }
                        if (symName.equals("ClbTags")) {
                            jsonCriteria.put("dataType", "xs:string");
                            jsonCriteria.put("cardinality", "LIST");
                        }                      
                    } else {
                        String customLabelID = "sys_"+symName;
                        String customLabel = BaseUtil.getCustomLabelValue(request, customLabelID);
                        if(customLabel != null) {
                            propertyLabel = customLabel;
                        } else if (P8Util.isDefaultLabel(symName)) {
                            String messageKey = "systemp8." + symName + ".defaultLabel"; //$NON-NLS-1$ //$NON-NLS-2$ $NON-NLS-3$
                            propertyLabel = MessageUtil.getMessage(getLocale(), messageKey);
                        }                       
                    }
                }
                jsonCriteria.put("label", propertyLabel);
                jsonCriteria.put("minValue", minValue);
                jsonCriteria.put("maxValue", maxValue);
                jsonCriteria.put("maxEntry", maxEntry);
                // validValues is always written, as an empty array when the property has no
                // selections.
                putValueArrayInJSONObject(jsonCriteria, "validValues", validValues);

                // get the values for this criterias
                Object value = P8Util.getValue(property);
                // if a principal then need to look up more details as a User object
                if ((propertyDescription.get_SymbolicName().equals("Creator") ||
                	propertyDescription.get_SymbolicName().equals("LastModifier")) &&
                	value != null && !value.toString().isEmpty()) {
                    // Creator and LastModifier hold a principal name. A non-empty one is looked
                    // up, so "values" shows the display name (or the raw name when the user has
                    // none) and "userInfo" carries the details. If the lookup returns null, the
                    // raw name is used.
                    User userInfo = connection.retrieveUserInfo(value.toString());
                    if (userInfo != null ) {
                    	jsonCriteria.put("values", (userInfo.getDisplayName() != null) ? userInfo.getDisplayName() : value.toString());
                    	jsonCriteria.put("userInfo", userInfo.toJSON());
                    }
                    else {
                    	jsonCriteria.put("values", value.toString());
                    }
                }
                // use the given array of values
                else if (value != null && value.getClass().isArray()) {
                    // Multi-valued properties arrive as arrays and are written element by element.
                    putValueArrayInJSONObject(jsonCriteria, "values", (Object[])value);
                } else { 
                    // for "versionStatus" properties, add a "displayValue" attribute which
                    // contains the value to show in the UI
                	if (propertyDescription.get_SymbolicName().equals("VersionStatus"))
                	{
                        // The raw status stays in "values", and the UI text comes from the message
                        // key "versionstatus" plus the value; for example, value 1 looks up
                        // "versionstatus1".
                        jsonCriteria.put("displayValue",getMessageResources().getMessage(request.getLocale(), "versionstatus" + value));
                    }
                    // content size is read from the document; a negative size is returned as null
		    else if(propertyDescription.get_SymbolicName().equals("ContentSize")) {
		        // The property's own value is discarded: documents report get_ContentSize, and
		        // anything else reports null.
		        value = null;
		        // also keep track of whether or not we have a ContentElement for
		        // this document so we can pass down the MIME-type
		        boolean hasContentElement = false;
		        // if a document, add additional info
		        if (item instanceof Document) {
		            Document document = (Document) item;
		            String filename = null;
		            
		            value = document.get_ContentSize();
		            
		            // if we have a filename in the elements, we need to pass that as well
		            ContentElementList cel = document.get_ContentElements();
		            if (cel != null && !cel.isEmpty()) {
		                // Only the first content element is inspected. A ContentTransfer supplies
		                // the type and retrieval name; a ContentReference supplies the type and
		                // its content location as the file name.
		                ContentElement ce = (ContentElement)cel.get(0);
		                if (ce instanceof ContentTransfer) {
		                    ContentTransfer ct = (ContentTransfer)ce;
		                    mimeType = ct.get_ContentType();
		                    // just because we don't have a mimetype, doesn't mean we don't have a content element 
		                    hasContentElement = true;
		                    
		                    String retrievalName = ct.get_RetrievalName();
		                    // the retrieval name may hold a full path, keep only the file name
		                    if (retrievalName != null && retrievalName.length() > 0) {
		                        filename = Util.getFileNameFromPath(request, retrievalName);
		                    }
		                }
		                else if (ce instanceof ContentReference) {
		                    ContentReference cr = (ContentReference)ce;
		                    mimeType = cr.get_ContentType();
		                    // ContentReference does not provide a retrieval name, so use the content location instead
		                    filename = cr.get_ContentLocation();
		                }
		            }
		            
		            if (filename != null && filename.length() > 0) {
		                // The file name goes on the top-level object, not on the ContentSize
		                // entry, and only when non-empty.
		                jsonObject.put("filename", filename);
		            }
		        }
		        // should not be negative, if it is, set content size to be null 
		        if (value != null) {
					// A negative size, such as -1, becomes null. For a non-negative size, a
					// content transfer with no MIME type falls back to "application/binary".
					if ((Double) value < 0)
						value = null;
					// if we have a content element, but no mimetype, then set to be binary 
					else if (hasContentElement && (mimeType==null || mimeType.isEmpty()))
						mimeType = "application/binary";
		        }
		    }
                    // Written for every branch above, including VersionStatus and ContentSize,
                    // after their adjustments.
                    jsonCriteria.put("values", value);
                }
                
                // if we are looking at a search, and we have the Attribute: IcnAutoRun set to "true", then indicate this to the client
                // by changing the mime type to be "application/x-searchtemplate.automatic"
                if (isSearch && propertyDescription.get_SymbolicName().equals("IcnAutoRun")) {
                    // For a search class whose IcnAutoRun value is true, the top-level "mimetype"
                    // is replaced so the client runs the search automatically.
                    value = P8Util.getValue(property);
                    if (value != null && (Boolean)value == true) {
                        jsonObject.put("mimetype", "application/x-searchtemplate.automatic");
                        Logger.logDebug(this, methodName, request,"Search configured to run automatically, set mimeType to: " + mimeType);
                    }
                }

                // Entries are added in property order; the {NAME} copy, when made, follows
                // directly after the name property's entry.
                JSONUtils.accumulate(jsonObject, jsonKey, jsonCriteria);
                //Add a {NAME} entry duplicating the name property
                if(!nameProperty.isEmpty() && propertyDescription.get_SymbolicName().equals(nameProperty)) {
                	try {
                		// Round-tripping through text gives an independent copy, so renaming it to
                		// "{NAME}" and relabelling it leave the original entry unchanged. A parse
                		// IOException just skips the copy.
                		JSONObject jsonCriteriaName = (JSONObject) JSONObject.parse(jsonCriteria.toString());
						jsonCriteriaName.put("name", "{NAME}");
                		// override the label with "Name" since there is no prop def for "{NAME}"
						String nameDisplayName = messageResources.getMessage(getLocale(), "name"); //$NON-NLS-1$
						jsonCriteriaName.put("label", nameDisplayName);
						JSONUtils.accumulate(jsonObject, jsonKey, jsonCriteriaName);
					} catch (IOException e) {}
                }
                jsonCriteria = null;
	        } catch (Throwable t) {
	            // hasErrors is set here, so the catch in toJSONObject does not log the same
	            // failure again; rethrowing abandons the remaining properties.
	            hasErrors = true;
	            Logger.logError(this, methodName, request, "Error creating JSON for property: " + (propertyDescription != null ?
	            		(propertyDescription.get_SymbolicName() + ", " + propertyDescription.get_DisplayName()) : "{unknown}"), t);
	            throw t;
	        }
        }
        // Time zone offsets are added to the finished array under jsonKey once all entries exist.
        DateUtil.populateTimeZoneOffsetsToItemAttributesJson((JSONArray)jsonObject.get(jsonKey), request);
    }
    
 	/**
 	 * Read by toJSONObject into the "showFieldHoverHelp" key.
 	 */
 	public boolean getShowFieldHoverHelp() {
 		return showFieldHoverHelp;
 	}

 	public void setShowFieldHoverHelp(boolean showFieldHoverHelp) {
 		this.showFieldHoverHelp = showFieldHoverHelp;
 	}

}
