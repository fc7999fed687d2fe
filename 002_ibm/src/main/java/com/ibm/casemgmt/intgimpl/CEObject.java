package com.ibm.casemgmt.intgimpl;

import com.filenet.api.admin.ChoiceList;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.core.Versionable;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.RepositoryRow;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.DomainReference;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.callcache.ConnectionDefinitionCallCache;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import filenet.vw.api.VWException;
import filenet.vw.api.VWGuid;
import filenet.vw.api.VWSession;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class containing methods that operate on P8 (Content Engine) objects.
 * Handles using internal implementation details of the public API.
 *
 */
public final class CEObject 
{
	private static final Log logger = LogFactory.getLog(CaseMgmtConstants.LOGGER_API);
	
    /**
     * Static helpers only; no instances.
     */
    private CEObject() {}

    /**
     * Returns an object store reference for the object store associated with the given
     * isolated region record. This object represents the object store that contains objects
     * involved in case management.
     */
    public static ObjectStoreReference getTargetObjectStoreReference( 
            DomainReference p8Domain, 
            VWSession vwSession )
    {
        try 
        {
            // The isolated region's object store id comes from the session. A null or undefined id
            // raises A0188E.
            VWGuid regionObjStoreId = vwSession.getObjectStoreId();
            if (regionObjStoreId == null || regionObjStoreId.isUndefined())
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0188E.REGION_NOT_ASSOCIATED_WITH_TARGETOS" );
            }
            // The VWGuid's string form is parsed into a CE Id.
            ObjectStoreReference targetOSRef = new ObjectStoreReference( p8Domain, new Id(regionObjStoreId.toString()) );
            return targetOSRef;
        }
        catch (VWException vwe)
        {
            // Any VW failure becomes the generic A0087E with the VWException as its cause.
            CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0087E.UNEXPECTED_ERROR", vwe, new Object[0] );    // just internal error
            CaseMgmtLogger.throwing(logger, "VWException occurred while trying to obtain target object store from isolated region.", acme);
            throw acme;
        }
    }
    
    /**
     * Find specified folder in supplied object store.
     * Returns null if the folder does not exist.
     */
    public static final Folder findExistingFolder(ObjectStoreReference objStore, String folderPath) {
        return new FolderReference(objStore, folderPath).fetchOptionalCEObject();
    }
    
    /** 
     * Fetch the P8 domain using the cached connection for the given URI.
     * @param ceUri  The specified URI of the domain to fetch.
     */
    public static Domain fetchP8Domain( String ceUri ) 
    {
        // Uses the connection cache of the CaseMgmtContext set on the current thread, so a context
        // must already be in place.
        Connection p8Connection = CaseMgmtContext.get().getP8ConnectionCache().getP8Connection(ceUri);
        Domain p8Domain = Factory.Domain.fetchInstance(p8Connection, null, null);
        return p8Domain;
    }
    
    /**
     * Linear, case-insensitive search; the first match wins. Returns null on an empty list or when
     * no name matches.
     */
    public static PropertyDescription findOptionalPropertyDescription(
            PropertyDescriptionList pdlist, String symbolicName)
    {
        PropertyDescription foundPd = null;
        Iterator pdIt = pdlist.iterator(); 
        while (pdIt.hasNext())
        {
            PropertyDescription pd = (PropertyDescription)pdIt.next();
            // A null symbolicName never matches, because equalsIgnoreCase(null) is false.
            if (pd.get_SymbolicName().equalsIgnoreCase(symbolicName))
            {
                foundPd = pd;
                break;
            }
        }
        return foundPd;
    }
    
    /**
     * Same search, but a miss is logged with the name and raised as A0087E.
     */
    public static PropertyDescription findRequiredPropertyDescription(
            PropertyDescriptionList pdlist, String symbolicName)
    {
        PropertyDescription foundPd = findOptionalPropertyDescription( pdlist, symbolicName );
        if (foundPd == null)
        {
            CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0087E.UNEXPECTED_ERROR" );
            CaseMgmtLogger.throwing(logger, "An expected property description was not found in the class description: " + symbolicName, acme);
            throw acme;
        }
        return foundPd;
    }
    
    /**
     * Case-insensitive match on the property name; the first match wins, and the result is null if
     * none matches.
     */
    public static Property findOptionalProperty(
            Properties props,
            String symbolicName)
    {
        Property foundProp = null;
        Iterator<?> propsIt = props.iterator(); 
        while (propsIt.hasNext())
        {
            Property prop = (Property) propsIt.next();
            if (prop.getPropertyName().equalsIgnoreCase(symbolicName)) 
            {
                foundProp = prop;
                break;
            }
        }
        return foundProp;
    }
    
    /**
     * A miss is logged with the name and raised as A0087E.
     */
    public static Property findRequiredProperty(
            Properties props,
            String symbolicName)
    {
        Property foundProp = findOptionalProperty( props, symbolicName );
        if (foundProp == null)
        {
            CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0087E.UNEXPECTED_ERROR" );
            CaseMgmtLogger.throwing(logger, "An expected property object was not found in an object: " + symbolicName, acme);
            throw acme;
        }
        return foundProp;
    }
   
    /**
     * Fetch the Current Version of a Document using its Version Series Id
     * @param objStore
     * @param vsId
     * @return the current version document
     */
    
    public static Document fetchVSDocument(ObjectStoreReference objStore, Id vsId){
    	//Fetch current version of contents if any
        PropertyFilter pf = new PropertyFilter();
        // Only CurrentVersion is requested, keeping the fetch to the one property used.
        pf.addIncludeProperty( new FilterElement( null, null, null, "CurrentVersion", null));
    	// The fetchless object store avoids a separate round trip just to resolve the store.
    	VersionSeries verSeries = Factory.VersionSeries.fetchInstance(objStore.getFetchlessCEObject(), vsId, pf);
    	Versionable version =verSeries.get_CurrentVersion();
    	Document doc = (Document)version;
    
    	return doc;
    }
    
    /**
     * Create CaseMgmtDatasets Connection Definition
     * @param objStore
     * @param connectionDefinition
     */
    public static void createDatasetConnDefinition(ObjectStore objStore, String connectionDefinition){

	    //Fetch the existing DevEnvReinitInfo folder
	    Folder fldr = (Folder) objStore.fetchObject(
	        "Folder",
	        "/IBM Case Manager/Datasets/DevEnvReinitInfo",
	        null);
	    
	    // The new subfolder exists only in memory until its own save below.
	    Folder subFldr = fldr.createSubFolder(connectionDefinition);
	    
	    fldr.save(RefreshMode.REFRESH);
	    subFldr.save(RefreshMode.REFRESH);
	    
	    //create document
	    createDocument(objStore, subFldr, "Document", "DeployDataset");
	    
    }

    /**
     * Creates A CE document and attaches it to a folder
     * 
     * @param objStore
     * @param folder
     * @param className
     * @param docName
     * @return Document
     */
    public	static Document createDocument(ObjectStore objStore, Folder folder, String className, String docName){
    	
    	Document verDoc = null;
		// Loads Domain into the store's property cache so get_Domain can read it.
		objStore.fetchProperty( "Domain", null );
		Domain d = objStore.get_Domain();
		// The document and its containment relationship are sent in one batch, so both are
		// persisted or neither is.
		UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(d, RefreshMode.REFRESH);
		verDoc = Factory.Document.createInstance(objStore, className);
		// On a new document, checkin makes the first save create it as a major version; nothing is
		// stored until updateBatch.
		verDoc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
		
		//Set Properties
		verDoc.getProperties().putValue("DocumentTitle", docName);
		
		// NOT_AUTO_UNIQUE: if docName is already filed in the folder, the batch fails rather than
		// renaming.
		ReferentialContainmentRelationship rcr = folder.file(verDoc, AutoUniqueName.NOT_AUTO_UNIQUE, docName, DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
        
        ub.add(verDoc, null);
        ub.add(rcr, null);
        ub.updateBatch();
        
        return verDoc;
	}
    /**
    * Creates A CE document and attaches it to a folder and inherits the security
    * parentage of the folder
    * 
    * @param objStore
    * @param folder
    * @param className
    * @param docName
    * @return Document
    */
   public	static Document createDocumentInheritPerms(ObjectStoreReference objStore, Folder folder, String className, String docName){
   	
   	Document verDoc = null;
		// fetchCEObject costs a round trip; the domain is needed to build the batch.
		Domain d = objStore.fetchCEObject().get_Domain();
		UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(d, RefreshMode.REFRESH);
		verDoc = Factory.Document.createInstance(objStore.getFetchlessCEObject(), className);
		
		//Set Security Parentage to the parent folder
		verDoc.set_SecurityFolder(folder);
		
		// Security is inherited through set_SecurityFolder. The filing below deliberately does not
		// define security parentage.
		verDoc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
		
		//Set Properties
		verDoc.getProperties().putValue("DocumentTitle", docName);
		
		ReferentialContainmentRelationship rcr = folder.file(verDoc, AutoUniqueName.NOT_AUTO_UNIQUE, docName, DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
       
       ub.add(verDoc, null);
       ub.add(rcr, null);
       ub.updateBatch();
       
       return verDoc;
	}
    
    public	static Document getDocument(ObjectStoreReference objStore, Folder folder, String documentName){
    	
    	Document doc = null;
    	
    	try{
    		// For example, folder "/A/B" and name "doc" give "/A/B/doc".
    		String path = folder.get_PathName()+"/"+documentName;

    		doc = Factory.Document.fetchInstance(objStore.getFetchlessCEObject(), path, null);
    		
    		return doc;
    		
    	}catch (Exception e){
    		
    		if(e instanceof EngineRuntimeException){
    			EngineRuntimeException ere = (EngineRuntimeException)e;
    			// Only a missing document becomes null. Every other failure is logged and raised
    			// as A0087E without the original cause.
    			if(ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND){
    				return null;
    			}
    		}
    		CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge()
    				.createException("A0087E.UNEXPECTED_ERROR");
    		CaseMgmtLogger.throwing(logger, "getDocument failed: "+documentName, acme);
    		throw acme;
    	}
	}
    
    public	static Document getDocument(ObjectStoreReference objStore, String versionSeriesId){
    	
    	Document doc = null;
    	PropertyFilter pf = new PropertyFilter();
    	try{
    		pf.addIncludeProperty(new FilterElement(null, null, null, "CurrentVersion", null));
    		VersionSeries verSeries = Factory.VersionSeries.fetchInstance(objStore.getFetchlessCEObject(), new Id(versionSeriesId), pf);

    		doc = (Document)verSeries.get_CurrentVersion();
    		return doc;
    	}catch (Exception e){
    		
    		if(e instanceof EngineRuntimeException){
    			EngineRuntimeException ere = (EngineRuntimeException)e;
    			// As above, only E_OBJECT_NOT_FOUND maps to null; anything else, including a
    			// failure building the Id, becomes A0087E.
    			if(ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND){
    				return null;
    			}
    		}
    		CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge()
    				.createException("A0087E.UNEXPECTED_ERROR");
    		CaseMgmtLogger.throwing(logger, "getDocument failed: "+versionSeriesId, acme);
    		throw acme;
    	}
	}
    
    public static RepositoryRowSet searchGetRowSet(ObjectStore objStore, String sqlStatement){
    	
    	SearchScope ss = new SearchScope(objStore);
    	SearchSQL sql = new SearchSQL(sqlStatement);
    	// Continuable paging with the default page size and no property filter.
    	RepositoryRowSet rrs = ss.fetchRows(sql, null, null, Boolean.TRUE);
    	
    	return rrs;
    }

    /*
     * Escape a value for use inside a single-quoted CE SQL string literal.
     */
    private static String escapeSqlLiteral(String value) {
        // Doubles each quote, so "it's" becomes "it''s"; null stays null.
        return value == null ? null : value.replace("'", "''");
    }
       
    public	static void checkInContentElement(Document doc, StringBuffer contentData, String retrievalName, String mimeType){
    	
    	// An empty buffer leaves the document untouched, with no checkout and no new version.
    	if(contentData.length() > 0){
    		//checkout document to add new contentElement to the ContentElementList
    		doc.checkout(ReservationType.EXCLUSIVE, null, null, null);
    		// Saving the checkout creates the reservation; the new content goes onto the
    		// reservation, not the original.
    		doc.save(RefreshMode.REFRESH);
    		doc = (Document)doc.get_Reservation();
    		
    		ContentElementList cel= doc.get_ContentElements();
    		
    		//Put data into a input stream and create a content element and add to content element list
	       	String data = new String(contentData);
	    	// getBytes() with no charset uses the JVM default encoding.
	    	ByteArrayInputStream content = new ByteArrayInputStream(data.getBytes( ));	
			cel = ContentElementHelper.createContentElement(cel, retrievalName, mimeType, content);
		
			//Checkin and save the document to persist content and load contents
			doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
			// Checkin and save turn the reservation into a new major version carrying the content.
			doc.save(RefreshMode.REFRESH);
    	}
     }
    
    /**
     * create a document annotation object for document.
     * @param os
     * @param doc
     * @param annoClass
     * @param commentText
     * @return true if successful; an exception is thrown otherwise.
     */
    public	static boolean createDocAnnotation (ObjectStoreReference os, Document doc, String annoClass, String commentText){
    	
    	boolean success = false;
    	try {
    		// Text longer than this is logged in full and then cut before being set.
    		final int MAX_ANNO_DESCRIP_LEN = 255;
	    	Annotation annotation = Factory.Annotation.createInstance(os.getFetchlessCEObject(), annoClass);
	    	annotation.set_AnnotatedObject(doc);
	    	// A null commentText fails here and is reported through the catch as A0087E.
	    	if (commentText.length() > MAX_ANNO_DESCRIP_LEN) {
	    		CaseMgmtLogger.error(logger, "Annotation DescriptiveText exceeds max allowed length ("+MAX_ANNO_DESCRIP_LEN+"), truncating.");
	    		CaseMgmtLogger.error(logger, "DescriptiveText: "+commentText);
	    		annotation.set_DescriptiveText(commentText.substring(0,MAX_ANNO_DESCRIP_LEN));
	    	}
	    	else
	    		annotation.set_DescriptiveText(commentText);
	    	//assume the save will commit and refresh any properties still in memory.
	    	annotation.save(RefreshMode.REFRESH);
	    	
			success = true;
	    }
	    catch (Exception e) {
	    	// Any failure is logged with its cause and rethrown as A0087E without it.
	    	CaseMgmtLogger.error(logger, "An error occurred creating a document annotation", e);
	    	throw ApiBridge.getCaseMgmtExceptionClassBridge()
	    			.createException("A0087E.UNEXPECTED_ERROR");
	    }
    	
    	// Always true when reached; failure is signalled only by the exception.
    	return success;
    }
    
    public static Document createNewDocVersion(Document doc){
    	    	
		// Checks out and immediately checks in the reservation, producing a new major version with
		// unchanged content. The reservation is returned; doc stays the previous version.
		doc.checkout(ReservationType.EXCLUSIVE, null, null, null);
		doc.save(RefreshMode.REFRESH);
		Document docRes = (Document)doc.get_Reservation();
		
        docRes.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
        docRes.save(RefreshMode.REFRESH);
        
        return docRes;
    }
    /**
     * fetch a property template object given its name.
     * @param os
     * @param symbolicName
     * @return PropertyTemplate or null if not found.
     */
    public static PropertyTemplate fetchPropertyTemplate(ObjectStore os, String symbolicName) {
    	PropertyTemplate pt = null;
		// The name is quote-escaped for the literal. When several rows match, the first returned
		// is used; with no row the result is null.
		String qryStr = "SELECT [Id] FROM [PropertyTemplate] WHERE [SymbolicName] = '"+escapeSqlLiteral(symbolicName)+"'";
		RepositoryRowSet rs = CEObject.searchGetRowSet(os, qryStr);
		if (rs != null) {
			Iterator it = rs.iterator();
			if (it.hasNext()) {
				RepositoryRow row = (RepositoryRow) it.next();
				Id ptId = row.getProperties().getIdValue( "Id");
				pt = (PropertyTemplate)os.fetchObject("PropertyTemplate", ptId, null);
			}
		}
	
		return pt;
    }
    
    /**
     * Fetch a ChoiceList object give its display name
     * @param os - Object store 
     * @param symbolicName - choice list display name
     * @return ChoiceList or null if not found.
     */
    public static ChoiceList fetchChoiceList(ObjectStore os, String symbolicName) {
    	
        // Helper method to obtain the existing CE choice list.
    	ChoiceList ceChoiceList = null;
    	
		// Matches on DisplayName, not SymbolicName. The first matching row is used.
		String qryStr = "SELECT [Id] FROM [ChoiceList] WHERE [DisplayName] = '"+escapeSqlLiteral(symbolicName)+"'";
		RepositoryRowSet rs = CEObject.searchGetRowSet(os, qryStr);
		if (rs != null) {
			Iterator it = rs.iterator();
			if (it.hasNext()) {
				RepositoryRow row = (RepositoryRow) it.next();
				Id choiceListId = row.getProperties().getIdValue( "Id");
				ceChoiceList = (ChoiceList)os.fetchObject("ChoiceList", choiceListId, null);
			}
		}
        return ceChoiceList;
    }
    
    /**
     * Get the solution name given the path name to a case type (ctFolder)
     * 
     * @param ctFolder for case type folder
     * 
     * @return solution name
     */
    
    public static String getSolutionNameFromCaseType(Folder ctFolder){
    	
    	// Split gives a leading empty element. For "/IBM Case Manager/Solution Deployments/S/Case
    	// Types/CT", index 3 is "S".
    	int OS_NODE_IDX = 3;
    	String solName = null;
    	String fullPathName = ctFolder.get_PathName();

    	String pathNodes[] = fullPathName.split("/");
    	//get solution name
    	if(pathNodes.length > OS_NODE_IDX)
    		solName = pathNodes[OS_NODE_IDX];
    	
    	if(solName == null || solName.isEmpty()){
			CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge()
					.createException("A0087E.UNEXPECTED_ERROR");
			CaseMgmtLogger.throwing(logger, "An expected solution name was not found in this path name of this case type: "+fullPathName, acme);
			throw acme;
		}
    	return solName;
    }
    
    /**
     * Create and save a sub folder of the given folder.
     * @param parentFolder
     * @param folderName
     * @return the new sub folder
     */
    public static Folder createFolder(Folder parentFolder, String folderName) {
        // The subfolder is only in memory until this save.
        Folder subFolder = parentFolder.createSubFolder(folderName);
        subFolder.save(RefreshMode.REFRESH);
        
        return subFolder;
    }
    
    /**
     * Return the object's name property or its ID if a name is not set or not accessible
     */
    public static String safeGetEffectiveName(IndependentObject engObj) 
    {
        String effectiveName;
        // Consults only properties already loaded on the object; no fetch is made, so an unloaded
        // Name falls back to the object identity.
        if (engObj.getProperties().isPropertyPresent( "Name"))
        {
            effectiveName = engObj.getProperties().getStringValue( "Name");
        }
        else
        {
            effectiveName = engObj.getObjectReference().getObjectIdentity();
        }
        return effectiveName;
    }    
    
    public static ObjectStoreReference getTargetObjectStoreReference(
            String ceURI,
            String designObjStore,
            String connDef) {
        DomainReference domain = new DomainReference(ceURI);
        ObjectStoreReference designOS = new ObjectStoreReference(domain, designObjStore);
         // The target store is resolved through the connection definition in the design object
         // store, via its call cache.
         ConnectionDefinitionCallCache cdCacheCall = ConnectionDefinitionCallCache.getInstance(designOS, connDef);
        return cdCacheCall.getTargetObjectStoreReference();
    }

    /**
     * Utility method to retrieve the target object store of the isolated region behind a connection point.
     */
    public static ObjectStoreReference getTargetObjectStoreReference(
            String ceURI,
            String connectionPoint) 
    {
        // Get the session for the connection point.
        DomainReference domain = new DomainReference(ceURI);
        // The session comes from the current thread's CaseMgmtContext cache.
        VWSession vwSess = CaseMgmtContext.get().getVWSessionCache().getVWSession(ceURI, connectionPoint);
        return CEObject.getTargetObjectStoreReference(domain, vwSess);
    }
    
    /**
     * Look up a CM8 proxy document by its Item Id and return its pid
     * @param objStore
     * @param itemId
     * @return the pid, or null if not found
     */
    public static String getPidFromItemId(ObjectStore objStore, String itemId){
    	String pid = null;
	    
	    // The item id is quote-escaped. When several proxy documents match, the first row's pid is
	    // returned.
	    String sql = "SELECT [CmAcmPID],[CmAcmItemId] FROM [CmAcmCM8ProxyDocument] WHERE [CmAcmItemId] = '"+escapeSqlLiteral(itemId)+"'";
	    RepositoryRowSet rrs = searchGetRowSet(objStore, sql);
	    
		if(rrs != null){
	        Iterator it = rrs.iterator();
	        if(it.hasNext()){
	        	RepositoryRow row = (RepositoryRow)it.next();
	        	pid = row.getProperties().getStringValue("CmAcmPID");
	        }
		}
	    return pid;
    }
}
