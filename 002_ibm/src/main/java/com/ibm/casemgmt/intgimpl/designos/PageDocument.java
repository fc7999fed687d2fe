package com.ibm.casemgmt.intgimpl.designos;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.FolderSet;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.jaxb.JAXBSingleton;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.xmlns.prod.ecm.acm.sdf.SolutionType;

import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a Java abstraction of a Page document in IBM P8 once it is
 * created so it can be used for various purposes.
 * 
 */
public final class PageDocument {
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api"); //$NON-NLS-1$

    private final String name;
    private final int type;
    private final String solutionName;
    private final String solutionPrefix;
    /**
     * doc is null only in the empty page object that fetchPage returns when returnEmptyPageObject
     * is set; remove() then does nothing.
     */
    private final Document doc;
    private final String description;

    private PageDocument(String name, int type, String solutionName, String solutionPrefix, Document doc, String description)
    {
        this.name = name;
        this.type = type;
        this.solutionName = solutionName;
        this.solutionPrefix = solutionPrefix;
        this.doc = doc;
        this.description = description;
    }
    
    /**
     * Creates a page document of the specified type, or reuses an existing
     * page document of the same name and type.
     * 
     * @param sourceOS Specifies the target object store.
     * @param pagename Specifies which page we are operating on.
     * @param type Specifies the page type.
     * @param solutionName Specifies the solution the page belongs to.
     * @param description Specifies the page description.
     * @return page object representing the page that was created.
     * @throws CaseMgmtException if a case management specific error occurred
     *         while processing this request. Error code embedded in the 
     *         exception specifies the type of error.
     */
    public static PageDocument createPage(ObjectStoreReference sourceOS, String pagename, int type,
            String solutionName, String description)
    {
        Document doc = null;
        
        String solutionPath = "/IBM Case Manager/Solutions/" + solutionName; //$NON-NLS-1$
        String pagesPath = solutionPath + "/" + "Pages"; //$NON-NLS-1$ //$NON-NLS-2$
        
        try {
            // The existing-page lookup runs before any write. Only E_OBJECT_NOT_FOUND is
            // tolerated, which leaves doc null so a new page is created below. Any other engine
            // error is rethrown, and the outer catch wraps it as A0075E.
            try {
                doc = Factory.Document.fetchInstance(sourceOS.getFetchlessCEObject(), 
                        pagesPath + "/" + pagename, null);  //$NON-NLS-1$
            } catch (EngineRuntimeException e) {
                // Look for previous page of same name
                if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
                    //If the page doesn't exist, then proceed ahead.
                } else {
                    CaseMgmtLogger.throwing(logger, e.getLocalizedMessage(), e);
                    throw e;
                }
            }
            
            ObjectStore os = sourceOS.fetchCEObject();
            // The domain property is fetched explicitly so get_Domain reads a cached value; the
            // updating batch has to be created against the domain.
            os.fetchProperty("Domain", null); //$NON-NLS-1$
            Domain d = os.get_Domain();
            
            UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(d, RefreshMode.REFRESH);
            
            Folder solutionFolder;
            // A missing solution folder is fatal, so pages are never created outside an existing
            // solution. The Pages folder below is different: it is created on demand.
            try {
                solutionFolder = Factory.Folder.fetchInstance(os, solutionPath, null);
            }
            catch (EngineRuntimeException e) {
                if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
                    CaseMgmtLogger.throwing(logger, e.getLocalizedMessage(), e);
                    throw e;
                } else {
                    throw ApiBridge.getCaseMgmtExceptionClassBridge()
                        .createException("A0282E.SOLUTION_FOLDER_NOT_FOUND", e, //$NON-NLS-1$
                                ErrorCategory.SOLUTION_FOLDER_NOT_FOUND, new Object[] { solutionPath });
                }
            }
                        
            Folder pagesFolder;
            try {
                pagesFolder = Factory.Folder.fetchInstance(os, pagesPath, null);
            }
            catch (EngineRuntimeException e) {
                if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
                    CaseMgmtLogger.throwing(logger, e.getLocalizedMessage(), e);
                    throw e;
                } else {
                    //Create folder if it does not exist.
                    pagesFolder = solutionFolder.createSubFolder(
                            "Pages"); //$NON-NLS-1$
                }
            }

            pagesFolder.getProperties().putValue("FolderName", //$NON-NLS-1$
                    "Pages"); //$NON-NLS-1$

            // The Pages folder goes into the batch before the document and its containment
            // relationship, so a newly created folder is saved before the page is filed in it.
            ub.add(pagesFolder, null);
            
            boolean newDoc = false;
            if (doc == null)
            {  
                newDoc = true;
                doc = Factory.Document.createInstance(os, "CmAcmPage"); //$NON-NLS-1$
            }
            else
            {
                // A reused page must have the requested type. A page with no CmAcmType value is
                // accepted, and its type is not rewritten on reuse.
                Integer iType = doc.getProperties().getInteger32Value("CmAcmType"); //$NON-NLS-1$
                if (iType != null && iType.intValue() != type)
                {
                    throw ApiBridge.getCaseMgmtExceptionClassBridge()
                        .createException("A0074E.PAGE_NAME_ALREADY_EXIST_EXCEPTION", //$NON-NLS-1$
                                ErrorCategory.BAD_REQUEST, new Object[] { pagename, solutionName });
                }
            }
            
            // Title and description are overwritten on both paths, so reusing a page replaces its
            // description, also with null.
            doc.getProperties().putValue("DocumentTitle", pagename); //$NON-NLS-1$
            doc.getProperties().putValue("Description", description); //$NON-NLS-1$

            ReferentialContainmentRelationship rcr = null;
            if (newDoc)
            {
                // Set the type property first, then check in the document.
                doc.getProperties().putValue("CmAcmType", type); //$NON-NLS-1$

                // Check-in and filing of the new document stay pending until updateBatch, so the
                // folder, the document and the filing are committed in one call.
                doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
                                
                // NOT_AUTO_UNIQUE makes a name clash in the Pages folder fail the batch instead of
                // renaming the page. The Pages folder becomes the page's security parent.
                rcr = pagesFolder.file(doc, AutoUniqueName.NOT_AUTO_UNIQUE, pagename, 
                        DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE);
            }
            // An existing document is only saved again with its new title and description; it is
            // not filed again.
            ub.add(doc, null);
            if (newDoc)
                ub.add(rcr, null);
            ub.updateBatch();           

            if (logger.isTraceEnabled())
            {
                if (newDoc) {
                    CaseMgmtLogger.trace(logger, "Created page document: " + doc.get_Id());
                    // rcr is set only on the new-document path, and this branch is reached only on
                    // that path.
                    CaseMgmtLogger.trace(logger, "Filed rcr: " + rcr.get_Name());
                } else {
                    CaseMgmtLogger.trace(logger, "Instead of creating, reused page document: " + doc.get_Id());                
                }
            }
           
            // Get the solution prefix.
            String solutionPrefix = getSolutionPrefix(sourceOS, solutionName);
            
            // The prefix is read after the batch has committed. A missing or unreadable Solution
            // Definition therefore fails the call even though the page is already saved.
            return new PageDocument(pagename, type, solutionName, solutionPrefix, doc, description);
        } catch (CaseMgmtException acmEx) {
            // Case management errors pass through unchanged, including the solution-not-found and
            // name-clash errors above. Anything else, engine errors included, is wrapped as
            // A0075E.
            throw acmEx;
        } catch (Exception ex) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge()
                .createException("A0075E.PAGE_CREATION_EXCEPTION", ErrorCategory.NOT_FOUND, new Object[] { ex, ex.getLocalizedMessage() }); //$NON-NLS-1$
        }
    }

    /**
     * Fetches the page object for the case system design that is
     * identified by the supplied logical name.
     * 
     * @param sourceOS Specifies the target object store.
     * @param pagename Specifies which page we are operating on.
     * @param solutionName Specifies the solution the page belongs to.
     * @return Page object or null if page does not exist.
     * @throws CaseMgmtException if a case management specific error occurred
     *         while processing this request. Error code embedded in the 
     *         exception specifies the type of error.
     */
    public static PageDocument fetchPage(ObjectStoreReference sourceOS, String pagename, String solutionName) {
        return fetchPage(sourceOS, pagename, solutionName, false);
    }
    
    /**
     * Fetches the page object for the case system design that is
     * identified by the supplied logical name.
     * 
     * @param sourceOS Specifies the target object store.
     * @param pagename Specifies which page we are operating on.
     * @param solutionName Specifies the solution the page belongs to.
     * @param returnEmptyPageObject If true, a page object without a document
     *        is returned when the page does not exist.
     * @return Page object, or null if page does not exist and
     *         returnEmptyPageObject is false.
     * @throws CaseMgmtException if a case management specific error occurred
     *         while processing this request. Error code embedded in the 
     *         exception specifies the type of error.
     */
    public static PageDocument fetchPage(ObjectStoreReference sourceOS, String pagename, String solutionName,
            boolean returnEmptyPageObject)
    {
        Document doc = null;
        String solutionPath = "/IBM Case Manager/Solutions/" + solutionName; //$NON-NLS-1$
        String pagesPath = solutionPath + "/" + "Pages"; //$NON-NLS-1$ //$NON-NLS-2$
        
        try
        {
            try {
                doc = Factory.Document.fetchInstance(sourceOS.getFetchlessCEObject(),
                        pagesPath + "/" + pagename, null); //$NON-NLS-1$
            } catch (EngineRuntimeException e) {
                //If the page does not exist, verify that the solution folder exists.
                if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
                	sourceOS.fetchCEObject();
                	try {
                		// The solution folder is probed only to tell a missing solution (A0282E)
                		// from a missing page. If the folder exists, doc stays null.
                		Factory.Folder.fetchInstance(sourceOS.getFetchlessCEObject(), solutionPath, null);
                	}
                    catch (EngineRuntimeException ere) {
                        if (ere.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
                            CaseMgmtLogger.throwing(logger, ere.getLocalizedMessage(), ere);
                            throw ere;
                        } else {
                        	//Case Management throws Not Found Exception here.
                            throw ApiBridge.getCaseMgmtExceptionClassBridge()
                                .createException("A0282E.SOLUTION_FOLDER_NOT_FOUND", ere, //$NON-NLS-1$
                                        ErrorCategory.SOLUTION_FOLDER_NOT_FOUND, new Object[] { solutionPath });
                        }
                    }
                } else {
                    CaseMgmtLogger.throwing(logger, e.getLocalizedMessage(), e);
                    throw e;
                }
            }

            // Get the solution prefix.
            String solutionPrefix = getSolutionPrefix(sourceOS, solutionName);
            // Defaults for the empty page object: type 0 and an empty description.
            int type = 0;
            String description = "";

            if(doc != null){
                Integer iType = doc.getProperties().getInteger32Value("CmAcmType"); //$NON-NLS-1$
                if (iType != null) {
                    type = iType.intValue();
                }
                description = doc.getProperties().getStringValue("Description"); //$NON-NLS-1$
            }
            
            // Without a document the result is null unless returnEmptyPageObject is set. The
            // prefix lookup above still runs and can throw in either case.
            if(doc != null || returnEmptyPageObject){
                return new PageDocument(pagename, type, solutionName, solutionPrefix, doc, description);
            }
            
        } catch (CaseMgmtException acmEx) {
            throw acmEx;
        } catch (Exception ex) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge()
                .createException("A0088E.FETCHING_PAGE_EXCEPTION", ex, new Object[] { pagename, ex.getLocalizedMessage() }); //$NON-NLS-1$
        }
        return null;
    }
    
    /**
     * Unfiles the page from all folders it is filed in.
     */
    public void remove()
    {
        // An empty page object has no document, so nothing is removed.
        if (doc != null)
        {
            ObjectStore objStore = doc.getObjectStore();
            objStore.fetchProperty("Domain", null); //$NON-NLS-1$
            Domain d = objStore.get_Domain();
            
            UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(d, RefreshMode.REFRESH);
            
            // The document and every unfiling go into one batch, so all removals commit together.
            // The document itself is not deleted.
            ub.add(doc, null);
            
            FolderSet fs = doc.get_FoldersFiledIn();
            
            Iterator<Folder> i = fs.iterator();
            while (i.hasNext())
            {
                Folder f = i.next();
                // unfile returns the relationship to delete, and the deletion takes effect only
                // when the batch commits.
                ReferentialContainmentRelationship rcr = f.unfile(doc);
                ub.add(rcr, null);
                f.getProperties().putValue("FolderName", //$NON-NLS-1$
                        "Pages"); //$NON-NLS-1$
                ub.add(f, null);
            }
            
            // Commit the batched changes
            ub.updateBatch();   
        }
    }

    /**
     * Returns the logical name for the page.
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * Returns the type for the page.
     */
    public int getType() {
        return this.type;
    }
    
    /**
     * Returns the solution name for the page.
     */
    public String getSolutionName() {
        return this.solutionName;
    }
    
    /**
     * Returns the prefix for the solution.
     */
    public String getSolutionPrefix() {
        return this.solutionPrefix;
    }

    /**
     * Returns the description for the page.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Gets the prefix for the specified solution from its solution definition document.
     */
    private static String getSolutionPrefix(ObjectStoreReference sourceOS, String solutionName)
    {
        String solutionPath = "/IBM Case Manager/Solutions/" + solutionName; //$NON-NLS-1$

        // A missing Solution Definition document surfaces as an engine exception from this fetch,
        // and the calling methods wrap it.
        Document sdfDoc = Factory.Document.fetchInstance(sourceOS.getFetchlessCEObject(),
                solutionPath + "/" + "Solution Definition", null); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Get content stream
        InputStream sdfStream = null;
        ContentElementList docContentList = sdfDoc.get_ContentElements();
        Iterator iter = docContentList.iterator();
        // Only the first content element is read; any further elements are ignored.
        if (iter.hasNext())
        {
            Object obj = iter.next(); 
            if (!(obj instanceof ContentTransfer))
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge()
                    .createException("A0063E.INVALID_CONTENT_ELEMENT", //$NON-NLS-1$
                            "Solution Definition", sourceOS); //$NON-NLS-1$
            }
            ContentTransfer ct = (ContentTransfer) obj;
            sdfStream = ct.accessContentStream();
        }
        
        // A document with no content elements leaves the stream null.
        if (sdfStream == null) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge()
                .createException("A0038E.EMPTY_SDF_DOCUMENT", //$NON-NLS-1$
                        "Solution Definition", sourceOS); //$NON-NLS-1$
        }
        
        // Deserialize into SolutionType
        JAXBSingleton js = JAXBSingleton.getSingleton();
        Object o;
        try {
            o = js.deserializeStream(sdfStream);
        } finally {
            IOUtils.closeQuietly(sdfStream);
        }
        // Any root object other than a SolutionType is rejected rather than returned as a null
        // prefix.
        if (o instanceof SolutionType)
        {
            SolutionType st = (SolutionType) o;
            return st.getPrefix();
        }
        else {
            throw ApiBridge.getCaseMgmtExceptionClassBridge()
                .createException("A0039E.INVALID_SDF_DOCUMENT", //$NON-NLS-1$
                        "Solution Definition", sourceOS); //$NON-NLS-1$
        }
    }
}
