package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.Connection;
import com.filenet.api.core.ContentReference;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.EngineObject;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.query.RepositoryRow;
import com.filenet.api.security.User;
import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.jaxrs.actionsconfig.ActionMappings;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8InboundAnnotation;
import com.ibm.ecm.util.p8.P8Permission;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.ecm.util.viewone.ViewoneUtil;
import com.ibm.ecm.viewone.AnnotationUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * BaseAction
 * 
 * All P8 actions should extend this class
 */
public abstract class P8BaseAction extends BaseAction {

  /**
   * Defaults to no limit.
   */
  int maxFolders = Integer.MAX_VALUE;
  
  protected boolean showFieldHoverHelp = false;
  
  /**
   * initConfigInfo runs only for the first request on this instance that gets past the connection
   * checks, so the hover help flag reflects that request's desktop.
   */
  private boolean initialized = false;

  /**
   * Replaced per request in executeBaseAction; the value lives on the instance.
   */
  protected int pageSize = 200;
  
  protected WCDateFormat wcDateFormats = null;

  // the connection helper object.
  protected P8ActionHandler actionHandler = null;

  /**
   * Contructs a new instance
   */
  public P8BaseAction() {
    // decide which connection handler to use.
	    try {
	      // get connection handler for the repository type
		    String ahFullyQualifiedClassName = ActionMappings.getInstance(getServletContext()).getBaseActionHandler("p8");
		      
		    // The default class is built directly; any other configured name is loaded by
		    // reflection and needs a public no-argument constructor and must implement
		    // P8ActionHandler.
		    if ((ahFullyQualifiedClassName != null) && (!ahFullyQualifiedClassName.equals("com.ibm.ecm.struts.actions.p8.P8BaseActionHandler"))) {
		    // Any failure here, such as an unknown class or a failed cast, lands in the catch and
		    // falls back to the default handler.
		    actionHandler = (P8ActionHandler) Class.forName(ahFullyQualifiedClassName).newInstance();
		      } else {
		        // otherwise create default
		        actionHandler = new P8BaseActionHandler();
     }
      } catch (Exception e) {
        // create the default
        actionHandler = new P8BaseActionHandler();
      }
   }
    
  // NOTE: don't remove the resources, connection or mediator from the request
  // here
  // as validateRequest gets called after this method
  public void executeBaseAction(HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    String methodName = "executeBaseAction";
    Logger.logEntry(this, methodName, request);

    P8Connection connection = null;
    boolean pushedSubject = false;
    try {

      preUserExit(request);

      // Don't try to create a connection when logon action should be invoked
      String path = getActionPath();      

      // A null path is treated as empty so the suffix checks below fall through to the connection
      // branch.
      if (path == null) {
        path = "";
      }
      // These paths run without a connection; connection stays null, so no subject is pushed for
      // them.
      if (path.endsWith("/logon") 
   		  || path.endsWith("/changePassword") 
   		  || path.endsWith("/logoff") 
        || path.endsWith("/getProfile")
        ) {
        // don't try to create connection when login is attempted or we're
        // logging off...
      } else {

        // Retrieve the page size used by the query methods.
        this.pageSize = P8Util.getPageSize(request);
        
        // If there is no connection, then we cannot recover from here.
        // need to notify user.
        String serverName = request.getParameter("repositoryId");
        connection = actionHandler.getConnectionWithRecovery(request, response,
            getResources(request), serverName);
        if (connection == null) {
          // the connection was not found, an error might need to be returned.
          Logger.logError(this, methodName, request,
              "The connection object was not found!");
          // let's send an error message
          BaseMediator mediator = new BaseMediator(request,
              getResources(request), request.getLocale());
          mediator.addError("error.repository.connection.expired");
          // For getDocument, unless alt_output is JSON or ErrorsAsJSON (case-insensitive), the
          // error goes out as a plain error response instead of JSON.
          if (path.endsWith("/getDocument")) {
            String altOutput = request.getParameter("alt_output");
            if (altOutput == null || (!altOutput.equalsIgnoreCase("JSON") && !altOutput.equalsIgnoreCase("ErrorsAsJSON"))) {
              mediator.sendErrorResponse(response);
              return;
            }
          }
          // Returns before executeAction; pushedSubject is still false, so the finally block pops
          // nothing.
          request.setAttribute("mediator", mediator);
          writeJSONMediator(request, response);
          return;
        }
        // some users of the connection code may need this to be there.
        request.setAttribute("p8_server", connection);
        
        // with alt_output=JSON, answer with a JSON success message only
        if (path.endsWith("/getContentItems")) {
          // With alt_output=JSON, getContentItems answers with a success message only and
          // executeAction is not run.
          String altOutput = request.getParameter("alt_output");        
          if (altOutput != null && altOutput.equalsIgnoreCase("JSON")) {
            BaseMediator mediator = new BaseMediator(request,
                 getResources(request), request.getLocale());
            mediator.addMessage("properties.download.successful");
            request.setAttribute("mediator", mediator);        	
            writeJSONMediator(request, response);
            return ;
          }
        }
      }
        
      // Placed after the early returns, so requests that return early never trigger
      // initialization.
      if (!initialized) {
        initConfigInfo(request);
        initialized = true;
      }

      if (null != connection) {
    	  if(Logger.isDebugLogged()) {
    	      Logger.logDebug(this, "executeBaseAction", request, "Pushing Subject onto the UserContext. Subject=" + connection.getSubject());
    	  }      	  
    	  // Pushed only when a connection exists and popped in the finally block, so executeAction
    	  // and the user exits run as the connection's subject.
    	  UserContext.get().pushSubject(connection.getSubject());
        pushedSubject = true;
        UserContext.get().setLocale(request.getLocale());
      }
      
      executeAction(request, response);            
      
      // postUserExit runs only when executeAction returns normally.
      postUserExit(request);
      
    } catch (Exception e) {
        // The finally block pops the subject before the exception leaves this method.
        Logger.logError(this, methodName, request, e);   // Log the exception here and release the subject (below) before re-throwing.
        throw e;               
    }  finally {
      if (pushedSubject) {
        UserContext.get().popSubject();
        pushedSubject = false;
      }
    }
      
    // Not reached when an exception propagates.
    Logger.logExit(this, methodName, request);

  }
  
  /** 
   * Method that returns a collection of unique ClassDescription's. This is useful when a search
   * query is ran that searches multiple classes which means a query result could have instance objects 
   * from multiple classes. 
   *  
   * @param connection The connection used to execute the search (results)
   * @param results result objects from a search
   * @return Collection of unique ClassDescription's
   */
  protected static Collection<ClassDescription> findUniqueClassDescriptions( P8Connection connection, List results ) 
  {    
    Map<String, ClassDescription> mapOfCDs = new HashMap<String, ClassDescription>();
  
    // results must not be null; entries that are neither EngineObject nor RepositoryRow are
    // ignored.
    for (Object result : results)
    {
      ClassDescription cd = null;
      if (result instanceof EngineObject)
      {
        cd = ((EngineObject)result).get_ClassDescription();
      }
      // for repository rows the ClassDescription is read from the row properties
      else if (result instanceof RepositoryRow)
      {
        Properties props = ((RepositoryRow)result).getProperties();                    
        Property prop = props.get( "ClassDescription" );
        
        cd = (ClassDescription)prop.getObjectValue();
        
        if (cd != null)
        {
          // use the cached ClassDescription of the row's object store instead of the returned one
          ObjectStore os = P8Util.getObjectStore(connection, cd.getObjectReference().getObjectStoreIdentity().toString() ); 
          if( os != null )
          {
            cd = P8Util.getCachedCD( os, cd.get_SymbolicName() );
          }
        }
      }
      
      // A null ClassDescription from either branch is skipped.
      if (cd != null)
      {
        // Keyed as object store id, "/", class id, so one class seen in many rows is kept once
        // while the same class in two stores is kept twice.
        String id = cd.getObjectReference().getObjectStoreIdentity() + "/"+cd.getObjectReference().getObjectIdentity();
          
        mapOfCDs.put(id, cd);
      }
    }    
    // The returned collection is the map's values view.
    return mapOfCDs.values();   
  }   
  
  protected abstract void executeAction(HttpServletRequest request,
      HttpServletResponse response) throws Exception;

  // User Exit when the Action starts
  protected void preUserExit(HttpServletRequest request) {
  }

  // User Exit at the End of the Action
  protected void postUserExit(HttpServletRequest request) {
  }

  /**
   * get config info from ICN servlet context
   * 
   * @param request
   * @throws Exception
   */
  // Get any ICN config items that need to be set.
  public void getConfigInfo(HttpServletRequest request) throws Exception {
    ConfigInterface configInterface = GlobalConfigHelper
        .getConfigInterface(request);
    DesktopConfig desktopConfig = configInterface.getDesktopConfig(request);

    String repositoryId = request.getParameter("repositoryId");
    // When repositoryId is absent or not on the desktop, wcDateFormats keeps whatever an earlier
    // call on this instance set.
    if (repositoryId != null && desktopConfig.hasRepository(repositoryId)) {
      RepositoryConfig repositoryConfig = configInterface
          .getRepositoryConfig(request);
      if (repositoryConfig != null) {
        setDateFormats(WCDateFormat.getDateFormats(request, repositoryConfig));
      }
    }
  }

  // Save Date Formats from config for Date Formatter
  public void setDateFormats(WCDateFormat wcDateFormats) {
    this.wcDateFormats = wcDateFormats;
  }

  // Get the Date Formats for Date Formatter
  public WCDateFormat getDateFormats() {
    return this.wcDateFormats;
  }

  /**
   * gets the P8Connection for the given server from the action handler
   * 
   * @return - P8Connection
   */
  public P8Connection getConnection(HttpServletRequest request,
      String serverName) {

    return (P8Connection) actionHandler.getConnection(request,
        getResources(request), serverName);
  }

  /**
   * looks in the request to find the servername and gets the
   * P8Connection for it
   * 
   * @param request
   * @return P8Connection
   */
  protected P8Connection getConnection(HttpServletRequest request) {

    String methodName = "getConnection";
    Logger.logEntry(this, methodName, request);

    P8Connection connection = getConnection(request, request
        .getParameter("repositoryId"));
    Logger.logExit(this, methodName, request);
    return connection;

  }

  /**
   * creates an AccessPermissionList from a JSONArray
   * 
   * @param JSONArray
   * @param Connection
   * @return AccessPermissionList
   * @throws Exception
   */
  protected AccessPermissionList getPermissionsFromJSON(
          JSONArray jsonPermissions,
          Connection ceConnection,
          HttpServletRequest request,
          boolean canForceInheritable) throws Exception {
    // create an AccessPermission List from the json data
    AccessPermissionList permissions = null;
    // An empty array yields null, not an empty list.
    if (jsonPermissions.size() > 0) {
      Iterator i = jsonPermissions.iterator();
      User currentUser = null;
      while(i.hasNext()) {
        JSONObject jsonPermission = (JSONObject) i.next();
        // Every entry scanned must carry granteeName; a missing one makes toString throw.
        String granteeName = jsonPermission.get("granteeName").toString();
        // replace the creator-owner placeholder with the current user
        if (granteeName.equals("#CREATOR-OWNER")) {
          // Only the first #CREATOR-OWNER entry is replaced, in place in the passed JSON, because
          // of the break.
          currentUser = Factory.User.fetchCurrent(ceConnection, null);
          jsonPermission.put("granteeName", currentUser.get_Name());
          break;
        }
      }
      
      // Uses the request's P8Connection rather than the ceConnection argument.
      permissions = P8Permission.getPermissionsFromJSON(jsonPermissions, getConnection(request), canForceInheritable);
    }
    return permissions;
  }

  /**
   * removes the P8Connection object from the session/request
   * 
   * @param request
   */
  protected void removeConnection(HttpServletRequest request) {
    actionHandler.removeConnection(request);
  }

  /**
   * puts the P8Connection object in the session and the request
   * 
   * @param request
   * @param connection
   */
  protected void setConnection(HttpServletRequest request,
      P8Connection connection) {
    setConnection(request, connection, null);
  }

  /**
   * puts the P8Connection object in the session and the request
   * 
   * @param request
   * @param connection
   */
  public void setConnection(HttpServletRequest request,
      P8Connection connection, String repositoryId) {

    actionHandler.setConnection(request, connection, repositoryId);

  }

  /**
   * gets the config settings from the desktop configuration, specifically
   * whether field hover help is shown.
   * 
   * @param request
   * @throws Exception
   */
  public void initConfigInfo(HttpServletRequest request) throws Exception {

    String methodName = "initConfigInfo";
    // get the config items
    ConfigInterface configInterface = GlobalConfigHelper
        .getConfigInterface(request);
    DesktopConfig desktopConfig = configInterface.getDesktopConfig(request);

    setShowFieldHoverHelp(desktopConfig.isShowFieldHoverHelp());
    Logger.logDebug(this, methodName, request, "showFiledFieldHelp = "
        + this.getShowFieldHoverHelp());
  }

  /**
   * @return max number of folders
   */
  public int getMaxFolders() {
    return maxFolders;
  }

  public void setMaxFolders(int maxFolders) {
    this.maxFolders = maxFolders;
  }

  public boolean getShowFieldHoverHelp() {
    return showFieldHoverHelp;
  }

  public void setShowFieldHoverHelp(boolean showFieldHoverHelp) {
    this.showFieldHoverHelp = showFieldHoverHelp;
  }

  public int getPageSize() {
    return this.pageSize;
  }
  
  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }
  
  /**
   * Whether the request carries content from the viewer (the redactioncontent parameter that
   * setContent reads).
   */
  protected boolean isDaejaContentInfoSet(HttpServletRequest request) {
    String redactionContentStr = request.getParameter("redactioncontent");
    return redactionContentStr != null && redactionContentStr.length() > 0;
  }

  /**
   * Adds the annotations that the viewer sent with the request (FnAnnoSize, FnNumOfFields and the
   * FnAnnoData01... chunks, as for P8UpdateAnnotationsAction) to the batch as new annotations of the
   * document, so they are created together with the document or version. Annotations marked for
   * removal are skipped. Nothing is added when the request carries no annotations.
   */
  protected void addAnnotationsToBatch(HttpServletRequest request, P8Connection connection,
      UpdatingBatch ub, Document doc, String repositoryId) throws Exception {
    String methodName = "addAnnotationsToBatch";
    String numOfFields = request.getParameter("FnNumOfFields");
    if (numOfFields == null || Integer.parseInt(numOfFields) <= 0) {
      return;
    }
    Logger.logEntry(this, methodName, request);

    String theXml = AnnotationUtil.getAnnotationUpdateXml(request);
    Logger.logDebug(this, methodName, request, "Adding annotations in " + repositoryId + ": " + theXml);
    for (P8InboundAnnotation inboundAnnotation : P8InboundAnnotation.getInboundAnnotations(request, connection, theXml)) {
      if ("remove".equalsIgnoreCase(inboundAnnotation.getOperation())) {
        continue;
      }
      // the stored annotation xml carries the id of the new annotation
      Id annotationId = Id.createId();
      inboundAnnotation.setAnnotId(annotationId.toString());

      Annotation annotation = Factory.Annotation.createInstance(doc.getObjectStore(), "Annotation", annotationId);
      annotation.set_AnnotatedObject(doc);
      // the content element of a document that is not saved yet has no sequence number; the first is 0
      annotation.set_AnnotatedContentElement(0);
      ContentTransfer ct = Factory.ContentTransfer.createInstance();
      ct.setCaptureSource(inboundAnnotation.getXmlInputStream());
      ContentElementList cel = Factory.ContentElement.createList();
      cel.add(ct);
      annotation.set_ContentElements(cel);
      ub.add(annotation, null);
    }

    Logger.logExit(this, methodName, request);
  }

  public InputStream setContent(
      HttpServletRequest request, Document doc, String contentSourceType, ActionForm form)
      throws Exception
  {
    String methodName = "setContent";
    Logger.logEntry(this, methodName, request);
    
    InputStream is = null;
    
    ViewoneUtil.RedactionContentInfo redactionContentInfo = null;
    
    // ContentReference branch needs it
    String partFilePath = request.getParameter("parm_part_filename");
    
    // Any other contentSourceType leaves doc untouched and returns null.
    if (contentSourceType.equals("Document") || contentSourceType.equals("RepositoryDocument"))
    {
      // Redaction content if exists comes as request parameter
      String redactionContentStr = request.getParameter("redactioncontent");
      InputStream redactionContentStream = null;
      
      if ( redactionContentStr != null )
      {
        // Redaction content, when sent, takes precedence over every other source.
        redactionContentInfo = ViewoneUtil.retrieveRedactionContent(request, redactionContentStr);
        
        redactionContentStream = redactionContentInfo.getInputStream();
      }
      
      if (redactionContentStream != null)
      {
        is = redactionContentStream;
      }
      else
      {
        is = (InputStream) request.getAttribute("contentSourceInputStream");
        // Fallback order: request attribute, then the form's uploaded file, then the raw request
        // body.
        if (is != null) {
          Logger.logDebug(this, methodName, request,
              "Getting the content input stream from the request attribute contentSourceInputStream");  
        } else {
          FormFile ff = getFormFile(form);
          if (ff != null) {
            is = ff.getInputStream();
          } else {
            is = request.getInputStream();
          }                
        }
      }
      
      if (is != null)
      {
        ContentTransfer ct = Factory.ContentTransfer.createInstance();
        // The stream is returned open to the caller rather than closed here.
        ct.setCaptureSource(is);
        String partMimeType = request.getParameter("mimetype");
        String partFileName;
        // Without redaction, the name comes from the path and the MIME type from the extension
        // only when no mimetype parameter was sent, e.g. "report.final.pdf" gives extension "pdf".
        if ( redactionContentInfo == null )
        {
          partFileName = Util.getFileNameFromPath(request, partFilePath);
          Logger.logDebug(this, methodName, request, "file name of the new item is =" + partFileName);
          
          ct.set_RetrievalName(partFileName);
          
          if ((partMimeType == null || partMimeType.length() == 0)
              && partFileName != null && partFileName.length() > 0)
          {
            try
            {
              int index = partFileName.lastIndexOf(".");
              if (index != -1)
              {
                // determine the file extension based on the file name
                String fileExtension = partFileName.substring(index + 1,
                    partFileName.length());
                
                // look up the MIME type for the extension
                partMimeType = MimeTypeUtil.getMimeTypeNoDefault(fileExtension);
              }
              else
              {
                // A name without a dot leaves the type unset.
                partMimeType = null;
              }
            }
            catch (Exception e)
            {
              // Its Ok to not have MIME type extension
              Logger.logError(this, methodName, request, e);
            }
          }
      }
      else
      {
        // With redaction, the mimetype parameter wins over the redaction's own type, and the
        // name's extension is replaced to match the type, e.g. "scan.tif" with "pdf" becomes
        // "scan.pdf"; ext works with or without a leading dot.
        partFileName = partFilePath;
        
        if (partMimeType == null)
        {
          partMimeType = redactionContentInfo.getMimeType();
        }
        
        if (partMimeType != null)
        {
          String ext = MimeTypeUtil.getExtFromMimeType(partMimeType);
          if ( ext != null && ext.length() > 0 )
          {
            int index = partFileName.lastIndexOf(".");
            
            if (index != -1)
            {
              partFileName = partFileName.substring(0, index) + (ext.startsWith(".") ? ext : ("." + ext));
            }
            else
            {
              partFileName += (ext.startsWith(".") ? ext : ("." + ext));
            }
          }
        }
      }
      
        Logger.logDebug(this, methodName, request, "file name of the new item is =" + partFileName);
        
        ct.set_RetrievalName(partFileName);
        
        // An empty type is not set, leaving the Content Engine to determine it.
        if (partMimeType != null && partMimeType.length() > 0) {
          Logger.logDebug(this, methodName, request,
              "MIME type of the new document is = " + partMimeType);
          ct.set_ContentType(partMimeType);
        } else {
          Logger.logDebug(this, methodName, request,
              "MIME type of the new document is = <not provided - CE will determine the MIME type>");          
        }            
      
        ContentElementList cel = Factory.ContentElement.createList();
        cel.add(ct);
        // Replaces the document's content elements with this single element.
        doc.set_ContentElements(cel);
      }
    }
    else if (contentSourceType.equals("ExternalURL"))
    {
      ContentReference cr = Factory.ContentReference.createInstance();
      // External content is stored as a reference to the location in parm_part_filename; no stream
      // is read and null is returned.
      cr.set_ContentType("application/x-filenet-external");
      cr.set_ContentLocation(partFilePath);
      ContentElementList cel = Factory.ContentElement.createList();
      cel.add(cr);
      doc.set_ContentElements(cel);
    }    
    
    return is;
  }
}
