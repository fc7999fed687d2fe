/*
 * Deploys a solution's process configuration to the workflow system. labelVersions resolves the
 * configuration's version series ID and fetches its document, and preProcessSDF opens that
 * document's first content element as a stream. validate checks that the session's isolated region
 * is initialized and bound to the target object store, and deployToPE imports and commits the
 * stream. Before committing, deploy rejects connector queues and creates or updates a step
 * processor for each step page in the solution's Pages folder; after committing, it records the
 * version, the role static pages and the roster name in the solution configuration. Workflow API
 * errors that match the listed tuples or message code are retried after a delay, and one shared
 * field counts all retries.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.pe;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.DocumentSet;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.admin.Page;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.designos.ConnectionDefinitionDocument;
import com.ibm.casemgmt.intgimpl.logging.ICMPerformanceLogger;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.xmlns.prod.ecm.acm.sdf.ContentType;
import com.ibm.xmlns.prod.ecm.acm.sdf.SolutionType;

import filenet.vw.api.VWAttributeInfo;
import filenet.vw.api.VWException;
import filenet.vw.api.VWGuid;
import filenet.vw.api.VWQueueDefinition;
import filenet.vw.api.VWRole;
import filenet.vw.api.VWRosterDefinition;
import filenet.vw.api.VWServerException;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepProcessorInfoDefinition;
import filenet.vw.api.VWSystemConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps state between the deployment phases: deployToPE does nothing unless preProcessSDF has
 * opened the stream, and preProcessSDF only opens it once labelVersions has set vsId.
 */
public final class PEConfigHandler extends PEDeploymentHandler {
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
  /**
   * Retry count shared by retryValidation and retryDeployment; it is only ever incremented, so
   * retries used during validation reduce those left for deployment.
   */
  private int numRetry = 0;

  /**
   * Context this handler must be built with: configureStepProcessorPages casts handlerCtx to it to
   * read the prefix added to step processor names.
   */
  public static abstract interface Context extends DeploymentHandlerContext {
    public abstract String getSolutionPrefix();
  }

  private final SolutionType solutionType;
  /**
   * Stream over the first content element of the configuration document; loadXMLStreams opens it
   * after closing any previous stream, and deployToPE closes it when done.
   */
  private InputStream PEconfigXML;
  /**
   * Version series ID from the solution definition; null or empty means there is no process
   * configuration to deploy.
   */
  private String vsId;
  /**
   * ID of the document fetched for vsId, recorded as the deployed configuration version after a
   * successful commit.
   */
  private String docId;
  /**
   * Cached document, so loadXMLStreams only fetches it when labelVersions did not.
   */
  private Document peCfgDoc;

  public PEConfigHandler(PEConfigHandler.Context handlerCtx, SolutionType solutionType) {
    super(handlerCtx);
    this.solutionType = solutionType;
    this.PEconfigXML = null;
  }

  public final void labelVersions() {
    // contentType is null when the solution definition has no process configuration, and then vsId
    // stays unset.
    ContentType contentType = solutionType.getProcessConfiguration();
    if (contentType != null) {
      String contId = contentType.getContentId();
      vsId = validateGUID(contId);
    }
    // Fetching here means a missing document is already reported, as a continuable failure, during
    // labeling.
    if( ( vsId != null ) && ( vsId.length() != 0 )){
      fetchPEConfigDocument();
    }
  }

  public void preProcessSDF() {
    // Either branch leaves PEconfigXML null when nothing is configured, and that makes deployToPE
    // return without doing anything.
    if( ( vsId == null ) || ( vsId.length() == 0 )){
      DepLog.detail(logger, this.handlerCtx, "A0218I.NO_PE_CONFIG_SPECIFIED");
    }else{
      DepLog.detail(logger, this.handlerCtx, "A0115I.DEPLOY_CHK_PE_CONFIG", vsId.toString());
      loadXMLStreams();
    }
  }

  private void loadXMLStreams() {
    try {
      if(peCfgDoc == null) {
        fetchPEConfigDocument();
      }
      ContentElementList docContentList = peCfgDoc.get_ContentElements();
      Iterator iter = docContentList.iterator();

      // Only the first content element is read; a document with none is a continuable step failure
      // at NEXT_ANY_STEP level.
      if (iter.hasNext() == false) {
        throw ContinuableStepException.createContinuableStepException(
          DeploymentContinuationLevel.NEXT_ANY_STEP, "A0219E.EMPTY_PE_CONFIG", vsId, this.handlerCtx.getSourceObjectStore());
      }

      Object obj = iter.next();
      if (obj instanceof ContentTransfer == false) {
        throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
          "A0063E.INVALID_CONTENT_ELEMENT", vsId, this.handlerCtx.getSourceObjectStore());
      }

      ContentTransfer ct = (ContentTransfer)obj;
      // Close the previous stream before replacing it, because deploy, checkQueueDefinitions and
      // recordRosterInfo each reload and import a fresh one.
      closePEconfigXML();
      PEconfigXML = ct.accessContentStream();
    } catch (CaseMgmtException acmEx) {
      throw acmEx;
    } catch (Exception ex) {
      throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
        "A0030E.PECONFIG_RETRIEVAL_FAILED", ex, new Object[] { vsId });
    }
  }

  private void closePEconfigXML() {
    // A close failure is only traced, and the field still refers to the closed stream.
    if (PEconfigXML != null) {
      try {
        PEconfigXML.close();
      } catch (IOException e) {
        CaseMgmtLogger.trace(logger, "Could not close the process configuration stream", e);
      }
    }
  }

  private void fetchPEConfigDocument() {
    try {
      // vsId is a version series ID, while docId receives the fetched document's own ID.
      peCfgDoc = CEObject.fetchVSDocument(this.handlerCtx.getSourceObjectStore(), new Id(vsId));
      docId = peCfgDoc.get_Id().toString();
    } catch (EngineRuntimeException e) {
      // A missing document is a continuable step failure; any other engine error becomes a plain
      // CaseMgmtException.
      if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
        throw ContinuableStepException.createContinuableStepException(
          DeploymentContinuationLevel.NEXT_ANY_STEP, "A0030E.PECONFIG_RETRIEVAL_FAILED", e, new Object[] { vsId });
      } else {
        throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
          "A0030E.PECONFIG_RETRIEVAL_FAILED", e, new Object[] { vsId });
      }
    }
  }
  
  public void validate() {
    DepLog.detail(logger, this.handlerCtx, "A0207I.VALIDATE_PE_CONFIG");
    validateConfig();
  }
  
  /**
   * Checks in order that the isolated region is initialized, that it has an object store ID, and
   * that this ID equals the target object store's ID; each failed check throws.
   */
  private void validateConfig(){
    try{
      VWSession session = this.handlerCtx.getVWSession();
      
      if(session.isRegionInitialized() ==  false)
      {
        throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0189E.REGION_NOT_INITIALIZED");
      }
      
      session.fetchSystemConfiguration();
      VWGuid regionObjStoreId = session.getObjectStoreId();
      
			if(logger.isTraceEnabled()){
				String strId = null;
				if(regionObjStoreId!=null)
					strId = regionObjStoreId.toString();
				CaseMgmtLogger.trace(logger, "Current object store ID set on isolated region: "+strId);
			}
			
			if(regionObjStoreId == null)
      {
        throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0188E.REGION_NOT_ASSOCIATED_WITH_TARGETOS");
      }

      Id objStoreId = TargetObjectStoreCallCache.getInstance(this.handlerCtx.getTargetObjectStore()).getId();
      // The CE Id is turned into its string form so it can be compared as a VWGuid with the
      // region's ID.
      VWGuid currentObjectStoreId = new VWGuid(objStoreId.toString());
      if(currentObjectStoreId.equals(regionObjStoreId) == false ){
        throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("", currentObjectStoreId.toString(), regionObjStoreId.toString());
      }
    }catch (VWException vwe) {
      retryValidation(vwe);
    } catch(CaseMgmtException acme){
      throw acme;
    }catch(Exception e){
      throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
        "A0032E.PECONFIG_DEPLOY_FAILED", e, new Object[] { e.getLocalizedMessage() });
    }
  }

  public void deployToPE() {
    ICMPerformanceLogger  perfLogger = ICMPerformanceLogger.getInstance();
    // When a stream is open, solutionType has a process configuration, because vsId, and so the
    // stream, only comes from it; the log call below relies on this.
    if(this.PEconfigXML == null){
      return;
    }

    DepLog.detail(logger, this.handlerCtx, "A0116I.DEPLOY_CE_CONFIG", solutionType.getProcessConfiguration().getContentId());
    try {
      deploy();
    } finally {
      closePEconfigXML();
    }
    String usageType = "PEConfigHandler.deployToPE()";
    perfLogger.log(50, usageType);
    perfLogger.logCPU(usageType);
  }

  private void deploy() {
    try {
      VWSession session = this.handlerCtx.getVWSession();
      VWSystemConfiguration sysconfig = session.fetchSystemConfiguration();
      // Importing into the session's system configuration reads the stream, so
      // checkQueueDefinitions reloads it for its own separate import.
      StringBuffer importLog = sysconfig.importConfig(this.PEconfigXML);
      CaseMgmtLogger.info(logger, importLog.toString());

      checkQueueDefinitions();
      ConnectionDefinitionDocument.Unmodifiable ummodConnDef = this.handlerCtx.getUnmodifiableConnectionDefinition();
      if (ummodConnDef  ==  null){
        throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0045E.NULL_CONNECTION_DEFINITION_CLASS");
      }
      //make sure a step processor exists for every step page of the solution
      configureStepProcessorPages(sysconfig);

      // commit returns null on success; returned messages are joined with leading spaces, so
      // {"a","b"} gives " a b", and reported as a continuable failure.
      String[] result = sysconfig.commit();
      if (result != null){
        StringBuffer resultMsg = new StringBuffer();
        for (int i = 0; i < result.length; i++) {
          resultMsg.append(" " + result[i]);
        }
        throw ContinuableStepException.createContinuableStepException(
          DeploymentContinuationLevel.NEXT_ANY_STEP, "A0032E.PECONFIG_DEPLOY_FAILED", resultMsg.toString());
      }
      
      //Record the deployed process configuration version in the solution configuration
      this.handlerCtx.getSolutionConfiguration().setProcessConfigVersionID(docId);
      // Static pages and roster are recorded only after the commit has succeeded.
      recordStaticPagesInfo();
      recordRosterInfo();
    } catch (VWException vwe) {
      // Workflow API errors go to retryDeployment, which can reload the stream and run this whole
      // method again.
      retryDeployment(vwe);
    } catch(CaseMgmtException acme){
      throw acme;
    } catch(Exception ex){
      throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
        "A0032E.PECONFIG_DEPLOY_FAILED", ex, new Object[] { ex.getLocalizedMessage() });
    }
  }

  /**
   * Imports the configuration into a new VWSystemConfiguration that is never committed here, only
   * to inspect its queues, and refuses any connector queue.
   */
  private void checkQueueDefinitions() throws Exception {
    if (PEconfigXML == null)
    {
      return;
    }
    
    // The earlier import has read the stream, so it is opened again from the document.
    loadXMLStreams();

    VWSystemConfiguration sysconfig = new VWSystemConfiguration();
    sysconfig.importConfig(this.PEconfigXML);
    VWQueueDefinition[] queueDefs = sysconfig.getQueueDefinitions();
    if (queueDefs != null)
    {
      for (int i = 0; i < queueDefs.length; i++)
      {
        VWQueueDefinition queueDef = queueDefs[i];
        if (queueDef.getIsConnectorQueue())
        {
          throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0663E.PE_CONFIG_COMPONENT_QUEUE");
        }
      }
    }
  }

  /**
   * For each step page, builds a URL and stores it, keyed by the web app ID, in the locations of
   * the step processor named prefix_page, creating that processor in sysconfig if absent; the
   * commit in deploy applies these changes.
   */
  private void configureStepProcessorPages(VWSystemConfiguration sysconfig)
    throws VWException
  {
    List<String> stepPages = getStepPages();
    if (stepPages != null)
    {
      ConnectionDefinitionDocument.Unmodifiable unmodConnDef = this.handlerCtx.getUnmodifiableConnectionDefinition();
      String mashupServerURI = unmodConnDef.getMashupServerURI();
      String desktopName = "";
      // The desktop name is everything after "desktop=", whose length is 8, so "...?desktop=icm"
      // yields "icm"; if the marker is missing or at position 0, an error is logged and the empty
      // name is used.
      if ((mashupServerURI != null) && (mashupServerURI.indexOf("desktop=") > 0))
      {
        desktopName = mashupServerURI.substring(mashupServerURI.indexOf("desktop=") + 8);
      } else {
    	CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0626E.MISSING_DESKTOP_URL");
        this.handlerCtx.getDeploymentLogger().error(logger, acme.getLocalizedMessage(), acme);
      }
      String targetOsName = this.handlerCtx.getTargetObjectStore().fetchCEObject().get_SymbolicName();
      String solutionPrefix = ((PEConfigHandler.Context)this.handlerCtx).getSolutionPrefix();
      
      for (Iterator i = stepPages.iterator(); i.hasNext(); )
      {
        // Example: desktop icm, target store TOS, prefix ABC and page ID P1 give
        // "desktop=icm&feature=Cases&tos=TOS&solution=ABC&pageReferenceName=P1".
        String stepURL = "desktop=" + desktopName + "&feature=Cases&tos=" + targetOsName + 
          "&solution=" + solutionPrefix;
        
        String name = (String)i.next();
        // Pages are looked up by their unprefixed name, and the page's ID becomes the reference
        // name appended to the URL.
        Page p = Page.fetchPage(this.handlerCtx.getSourceObjectStore(), this.handlerCtx.getUnmodifiableConnectionDefinition().getName(), this.handlerCtx.getSolutionName(), name);
        String referenceName = p.getPageId();
        stepURL += "&pageReferenceName="+referenceName;
        
        // Step processor names carry the solution prefix
        name = solutionPrefix + "_" + name;
        
        VWStepProcessorInfoDefinition stepProcessorDefinition = sysconfig.getStepProcessorInfoDefinition(name);
        // An existing processor is reused, so only its locations change.
        if (stepProcessorDefinition  ==  null)
        {
          stepProcessorDefinition = sysconfig.createStepProcessorInfoDefinition();
          stepProcessorDefinition.setName(name);
          stepProcessorDefinition.setProcessorType(8);
          stepProcessorDefinition.setAppType(32);
        }
        
        int webAppId = -1;
        String s_webAppId = unmodConnDef.getWebAppId();
        if (s_webAppId  !=  null){
          // A non-numeric web app ID throws NumberFormatException, which deploy wraps as a
          // deployment failure.
          webAppId = Integer.parseInt(s_webAppId);
        }
        if (s_webAppId != null)
        {
          // Other locations already on the processor are kept; only the entry for this web app ID
          // is replaced.
          Hashtable h = stepProcessorDefinition.getLocations();
          if (h  ==  null) {
            h = new Hashtable();
          }
          h.put(Integer.valueOf(webAppId), stepURL);
          stepProcessorDefinition.setLocations(h);
        }
        else {
      	// Without a web app ID the error is only logged, and the processor keeps its previous
      	// locations.
      	CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0182E.WEB_APP_ID_NOT_FOUND_ERROR", name);
          this.handlerCtx.getDeploymentLogger().error(logger, acme.getLocalizedMessage(), acme);
        }
      }
    }
  }
 
  /**
   * Retries up to five times, 10 seconds apart, for any of the listed tuples, the last one only
   * when checkException also matches. Otherwise, if the message contains the listed code and fewer
   * than two retries have been used, it waits 120 seconds and tries again. Each retry reruns
   * deploy, and a failure there is handled by a nested call to this method.
   */
  private void retryDeployment(VWException vwe) {
    boolean fExceptionFound = false;
    long errorTuple = getErrorTuple(vwe);
    if((errorTuple == -714276772L) || 
       (errorTuple == -714276846L ) ||
       (errorTuple == -714276860L ) ||
       ((errorTuple == -714276387L ) && checkException(vwe)) ){
       if(numRetry < 5){
        //have not retried too many times yet, so wait a little bit and then try to deploy again
        sleepWhileCheckingShouldStopAndUpdatingPeriodically(10000);
        numRetry++;
        // The failed attempt has read the stream, so a fresh one is loaded before deploying again.
        loadXMLStreams();
        deploy();
        fExceptionFound = true;
      }
    }
    // Tested only when the tuple branch did not retry; because numRetry is shared, this branch is
    // skipped once two retries of any kind have happened.
    if ((fExceptionFound == false) &&
        (vwe.getMessage() != null) &&
        (vwe.getMessage().indexOf("FNRPE2130670002E") >= 0) && 
        (numRetry < 2)){
        //wait a bit longer and then try it again
        sleepWhileCheckingShouldStopAndUpdatingPeriodically(120000);
        numRetry++;
        loadXMLStreams();
        deploy();
        fExceptionFound = true;
      }
    if (fExceptionFound == false)
    {
      String key = vwe.getKey();
      Throwable cause = vwe.getCause();
      // A transfer-in-progress key caused by a CORBA NO_RESPONSE gets its own ORB timeout message;
      // every other error that was not retried becomes a generic continuable deployment failure.
      if ((key != null) && (cause != null) && 
        (cause.getClass() != null) && (cause.getClass().getCanonicalName() != null) && 
        (key.equalsIgnoreCase("orb.session.TransferInProgress")) && 
        (cause.getClass().getCanonicalName().equalsIgnoreCase("org.omg.CORBA.NO_RESPONSE"))) {
        throw ContinuableStepException.createContinuableStepException(
          DeploymentContinuationLevel.NEXT_ANY_STEP, "A0530E.PECONFIG_DEPLOY_FAILED_ORB_TIMEOUT", 
          VWException.getStringFromKey(vwe.getKey()));
      }
      throw ContinuableStepException.createContinuableStepException(
        DeploymentContinuationLevel.NEXT_ANY_STEP, "A0032E.PECONFIG_DEPLOY_FAILED", 
        vwe, new Object[] { vwe.getLocalizedMessage() });
    }
  }

  /**
   * Follows the same retry rules as retryDeployment, but reruns validateConfig and has no ORB
   * timeout case.
   */
  private void retryValidation(VWException vwe){
    boolean fExceptionFound = false;
    long errorTuple = getErrorTuple(vwe);
    if((errorTuple == -714276772L) || 
       (errorTuple == -714276846L ) ||
       (errorTuple == -714276860L ) ||
       ((errorTuple == -714276387L ) && checkException(vwe)) ){
       if(numRetry < 5){
        //have not retried too many times yet, so wait a little bit and then try to validate again
        sleepWhileCheckingShouldStopAndUpdatingPeriodically(10000);
        numRetry++;
        validateConfig();
        fExceptionFound = true;
      }
    }
    if ((fExceptionFound == false) && 
        (vwe.getMessage() != null) && 
        (vwe.getMessage().indexOf("FNRPE2130670002E") >= 0) && 
        (numRetry < 2)){
        //wait a bit longer and then try it again
        sleepWhileCheckingShouldStopAndUpdatingPeriodically(120000);
        numRetry++;
        validateConfig();
        fExceptionFound = true;
      }
    if (fExceptionFound == false)
    {
      throw ContinuableStepException.createContinuableStepException(
        DeploymentContinuationLevel.NEXT_ANY_STEP, "A0032E.PECONFIG_DEPLOY_FAILED", 
        vwe, new Object[] { vwe.getLocalizedMessage() });
    }
  }
  
  /**
   * Walks the cause chain through nested VWExceptions and returns the tuple of the first
   * VWServerException found, or -1 if there is none.
   */
  private long getErrorTuple(VWException vwe) {
    long errorTuple = -1L;

    Throwable cause = vwe.getCause();
    if (cause != null) {
      if ((cause instanceof VWServerException)) {
        VWServerException vwse = (VWServerException)cause;
        errorTuple = vwse.getTuple();
      }
      else if ((cause instanceof VWException)) {
        errorTuple = getErrorTuple((VWException)cause);
      }
    }
    return errorTuple;
  }

  /**
   * Follows VWServerException causes down the chain and returns true when a cause that is not a
   * server exception has a message containing the listed code; the top exception's own message is
   * not checked.
   */
  private boolean checkException(VWException vwe) {
    boolean foundMatchingException = false;

    Throwable cause = vwe.getCause();

    if (cause != null) {
      if ((cause instanceof VWServerException)) {
        foundMatchingException = checkException((VWException)cause);
      }
      else if ((cause instanceof Exception)) {
        String message = cause.getMessage();
        if ((message != null) && (message.indexOf("FNRPE2131090018E") >= 0)) {
          return true;
        }

      }

    }

    return foundMatchingException;
  }
  /**
   * For each solution role with an ECM_StaticPages field, replaces each prefixed page name in that
   * array with the page's ID and stores the rewritten array under the role name.
   */
  private void recordStaticPagesInfo() {
    VWSession session = this.handlerCtx.getVWSession();
    String solutionName = this.handlerCtx.getSolutionName();

    
    String solutionPrefix = this.handlerCtx.getSolutionConfiguration().getSolutionPrefix();
    String[] roleNames = session.fetchRoleNames(handlerCtx.getSolutionName(), 2);
    if (roleNames != null) {
      for (int i = 0; i < roleNames.length; i++) {
        VWRole role = session.fetchRole(solutionName, roleNames[i], 1, 0);
        if (role != null) {
          VWAttributeInfo attributeInfo = role.getAttributeInfo();
          if (attributeInfo != null) {
            String[] staticPages = (String[])(String[])attributeInfo.getFieldValue("ECM_StaticPages");
            if (staticPages != null)
            {
              for (int j = 0; j < staticPages.length; j++) {
                // Strip the solution prefix to get the page name
                String updatedName = staticPages[j].substring(solutionPrefix.length()+1);
                // With prefix ABC, "ABC_Intake" becomes "Intake": the +1 skips the separator that
                // configureStepProcessorPages puts between prefix and name.
                Page staticPage  =  Page.fetchPage(this.handlerCtx.getSourceObjectStore(), this.handlerCtx.getUnmodifiableConnectionDefinition().getName(), solutionName, updatedName);
                String staticPageReferenceName  =  staticPage.getPageId();
                staticPages[j] = staticPageReferenceName;
              }
              this.handlerCtx.getSolutionConfiguration().setStaticPages(roleNames[i], staticPages);
            }
          }
        }
      }
    }
  }
  
  /**
   * Returns the solution's Pages folder, found at a fixed path in the source object store, or null
   * when it does not exist; other engine errors propagate.
   */
  private Folder getPagesFolder(){
    ObjectStore os = this.handlerCtx.getSourceObjectStore().getFetchlessCEObject();
    String pagesFolderPath = "/IBM Case Manager/Solutions/" + this.handlerCtx.getSolutionName() + "/" + "Pages";

    PropertyFilter pf = new PropertyFilter();
    pf.addIncludeProperty(new FilterElement(null, null, null, "Containees", null)); 
    try{
      Folder pagesFolder = Factory.Folder.fetchInstance(os, pagesFolderPath, null);
      return pagesFolder;
    } catch (EngineRuntimeException e) {
      if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
        return null;
      }
      throw e;
    }
  }
  /**
   * Collects the containment names of documents in the Pages folder whose CmAcmType is one of the
   * six step page types; documents without a type are skipped, and a missing folder yields an
   * empty list.
   */
  private List<String> getStepPages(){
    List<String> stepPages = new ArrayList<>();
    Folder pagesFolder = getPagesFolder();
    if(pagesFolder != null){
      DocumentSet Docset = pagesFolder.get_ContainedDocuments();
      Iterator i = Docset.iterator();
      while(i.hasNext()){
        Document d = (Document)i.next();
        Integer type = d.getProperties().getInteger32Value("CmAcmType");
        if(type != null){
          Page.Type pageType = Page.Type.fromIntValue(type);
          if((pageType == Page.Type.STEP_PAGE) || 
             (pageType == Page.Type.STEP_DEFAULT_PAGE) ||
             (pageType == Page.Type.STEP_LAUNCH_DEFAULT_PAGE) ||
             (pageType == Page.Type.STEP_LAUNCH_PAGE) ||
             (pageType == Page.Type.DYNAMIC_STEP_DEFAULT_PAGE) ||
             (pageType == Page.Type.DYNAMIC_STEP_PAGE)){
            // The name comes from the document's first container relationship.
            ReferentialContainmentRelationship rc = (ReferentialContainmentRelationship)d.get_Containers().iterator().next();
            String containmentName = (String)rc.get_ContainmentName();
            stepPages.add(containmentName);
          }
        }
      }
    }
    return stepPages;
  }
  /**
   * Reloads and imports the configuration again into a new VWSystemConfiguration just to read its
   * roster definitions.
   */
  private void recordRosterInfo(){
    loadXMLStreams();

    VWSystemConfiguration sysconfig = new VWSystemConfiguration();
    sysconfig.importConfig(this.PEconfigXML);
    VWRosterDefinition[] rosters = sysconfig.getRosterDefinitions();
    // Only the first roster is recorded
    for (VWRosterDefinition roster : rosters)
    {
      String name = roster.getName();
      this.handlerCtx.getSolutionConfiguration().setRosterName(name);
      break;
    }
  }
}
