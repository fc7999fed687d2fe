package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionObject;
import com.filenet.api.security.SecurityPolicy;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8AttributesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SecurityPolicy;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

/**
 * Opens one or more repository classes, or the $common pseudo class, and writes their property
 * descriptions to the response as JSON through a P8AttributesMediator.
 */
public class P8OpenClassAction extends P8BaseAction
{
  /**
   * Required method which should instantiate a BaseMediator subclass.
   * 
   * @param request
   *          HttpServletRequest
   * @return BaseMediator
   */
  @Override
  protected BaseMediator createMediator(HttpServletRequest request)
  {
    P8AttributesMediator mediator = new P8AttributesMediator(request, getResources(request), request.getLocale());
    return mediator;
  }

  /**
   * This will sub class hotspot the logging of the FDC.
   * <p>
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   * @param object
   *          Object
   * @param method
   *          String
   */
  @Override
  protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object object, String method)
  {
    String serverName = request.getParameter("repositoryId");
    Logger.logInfo(this, method, request, "serverName = " + serverName);
    String folderName = request.getParameter("template_name");
    Logger.logInfo(this, method, request, "folderName = " + folderName);
  }

  /**
   * This will do the request validation.
   * <p>
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   * @return boolean
   */
  @Override
  protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
  {
    // Always passes; required parameters are checked in executeAction instead.
    return true;
  }

  /**
   * This will execute an open class request.
   * <p>
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  @Override
  public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    final String METHOD = "executeAction";

    Logger.logEntry(this, METHOD, request);

    String charEnc = request.getCharacterEncoding();
    // Defaults to UTF-8 only when the client sent no encoding, before any parameter is read.
    if (charEnc == null) request.setCharacterEncoding("UTF-8");

    MessageResources resources = this.getResources(request);
    P8Connection p8 = getConnection(request);
    ClassDescription classDesc = null;
    P8AttributesMediator mediator = (P8AttributesMediator) getMediator(request);
    String serverName = request.getParameter("repositoryId");
    Logger.logDebug(this, METHOD, request, "serverName = " + serverName);

    String className = request.getParameter("template_name");
    Logger.logDebug(this, METHOD, request, "className = " + className);
    String[] classNameArray;
    // Several class names may be given, separated by commas
    if (className != null && className.contains(","))
    {
      // "A,B" yields two names, each looked up separately; trailing empty segments are dropped by
      // split.
      classNameArray = className.split(",");
    }
    else
    {
      classNameArray = new String[] { className };
    }
    boolean pseudoClass = getBooleanRequestParameter(request, "pseudo_class", false);
    Logger.logDebug(this, METHOD, request, "pseudoClass = " + pseudoClass);
    boolean isIncludeSubClasses = getBooleanRequestParameter(request, "include_subclass_definitions", false);
    Logger.logDebug(this, METHOD, request, "includeSubclasses = " + isIncludeSubClasses);
    String filterType = request.getParameter("filter_type");
    // Null or any value other than "searches" (any case) means authoring mode.
    boolean isForSearches = filterType != null && filterType.equalsIgnoreCase("searches");

    // Make sure the necessary parameters are present
    // A missing repositoryId is reported by the else branch below.
    if (serverName != null && serverName.trim().length() < 1) mediator.addError("error.parm.null", "repositoryId");
    if (className == null || className.trim().length() < 1) mediator.addError("error.parm.null", "template_name");

    try
    {
      if (serverName != null)
      {
        mediator.setServerName(serverName);
        // Return value is discarded; it is called only for its effect on the connection.
        getConnection(request).getCEConnection();
        mediator.setShowFieldHoverHelp(getShowFieldHoverHelp());

        // Mediator setup and every object store lookup for this request hold the connection's
        // lock, so concurrent requests sharing it are serialized.
        synchronized (p8)
        {
          mediator.setPseudoClass(pseudoClass);
          ObjectStore os = P8Util.getObjectStore(request, p8, null);
          mediator.setObjectStore(os);

          if (!mediator.isPseudoClass)
          {
            // Null before the first class; each later class narrows it through
            // intersectProperties, so with several classes only properties they all share remain.
            List<PropertyDescription> pdList = null; // combined property
                                                     // descriptions, starting
                                                     // point

            for (int ii = 0; ii < classNameArray.length; ii++)
            {
              // Get the cached class description
              classDesc = P8Util.getCachedCD(os, classNameArray[ii]);

              List<PropertyDescription> pdList2 = fetchClassProperties(request, classDesc, isIncludeSubClasses,
                  mediator, isForSearches, p8);
              
              // Intersect the previous property collection with the new lookup
              pdList = mediator.intersectProperties(pdList, pdList2, os);

              // save the class definition
              mediator.addClassDescription(classDesc);
              // remember the symbolic names of the base class properties
              if (isIncludeSubClasses && ii == 0) // top level entry only
              {
                PropertyDescriptionList lpdlist = classDesc.get_PropertyDescriptions();
                Set<String> basePropDefSet = new java.util.HashSet<String>();
                for (int k = 0; k < lpdlist.size(); k++)
                {
                  PropertyDescription propDesc = (PropertyDescription) lpdlist.get(k);
                  basePropDefSet.add(propDesc.get_SymbolicName());
                }
                mediator.setBaseClassPropertyDescriptionNameSet(basePropDefSet);
              }
            } // end for : (ii = 0

            // Finally, save the complete collection as a datamember of the
            // mediator
            mediator.setPropertyDescriptionList(pdList);
            // Authoring attributes are left out when the list is meant for searches.
            mediator.setIncludeAuthoringAttributes(!isForSearches);
          }
          else
          {
            // The only supported pseudo class is $common
            mediator.setClassId(className);
            // Compared case-insensitively after setClassId; any other pseudo class throws, and the
            // catch below reports it as error.exception.openclass.
            if (!mediator.getClassDisplayName().equalsIgnoreCase("$common")) { throw new Exception("Invalid pseudoClass"); }
            // Get Document Class
            ClassDescription docClassDescription = P8Util.getCachedCD(os, "Document");
            List<PropertyDescription> docClassPropertiesList = P8Util.getPropertyDescriptions(docClassDescription,
                false, true, false, false, true);
            // Get Folder Class
            ClassDescription folderClassDescription = P8Util.getCachedCD(os, "Folder");
            List<PropertyDescription> folderClassPropertiesList = P8Util.getPropertyDescriptions(folderClassDescription,
                false, true, false, false, true);
            Set<String> docSymNames = new HashSet<String>();
            for (Iterator iterator = docClassPropertiesList.iterator(); iterator.hasNext();)
            {
              PropertyDescription propDesc = (PropertyDescription) iterator.next();
              String docSymName = propDesc.get_SymbolicName();
              docSymNames.add(docSymName);
            }
            // Get only the common attributes from Folder Class
            List<PropertyDescription> commonFolderClassPropertiesList = new ArrayList<PropertyDescription>();
            // Keeps the Folder's descriptions, in Folder order, whose symbolic name also appears
            // on Document. Example: Document {DocumentTitle, Creator} and Folder {FolderName,
            // Creator} keep only Creator.
            for (Iterator iterator = folderClassPropertiesList.iterator(); iterator.hasNext();)
            {
              PropertyDescription propDesc = (PropertyDescription) iterator.next();
              String folderSymName = propDesc.get_SymbolicName();
              if (docSymNames.contains(folderSymName))
              {
                commonFolderClassPropertiesList.add(propDesc);
              }
            }
            // Setting the property List
            mediator.setPropertyDescriptionList(commonFolderClassPropertiesList);
            // Setting the Folder Description
            mediator.setFolderDescription("Pseudo Class :" + className);
          }
        } // end synchronized

        String message = resources.getMessage(request.getLocale(), "class.open.successful", new Object[] { className });
        Logger.logDebug(this, METHOD, request, message);
      }
      else
      {
        logFDC(request, response, null, METHOD);
        mediator.addError("error.parm.null", "repositoryId");
      }
    }
    catch (Exception e)
    {
      // Failures are not rethrown; they become a mediator error naming the requested class so the
      // JSON response still carries them.
      logFDC(request, response, null, METHOD);
      Logger.logError(this, METHOD, request, e);
      mediator.addError("error.exception.openclass", className);
    }
    finally
    {
      synchronized (p8)
      {
        // Runs in finally, so a response is written in every case, including parameter errors and
        // caught exceptions; it locks the same connection as the lookup block.
        writeJSONMediator(request, response);
      }
    }

    Logger.logExit(this, METHOD, request);
  }

  /**
   * This will parse the class definition and return property definition list.
   * <p>
   * Note: this method is only used by this Action.
   * <p>
   * 
   * @param request
   * @param classDesc
   * @param isIncludeSubClasses
   * @param mediator
   * @param isForSearches
   * @param p8Connection
   * @return List<PropertyDescription>
   */
  private List<PropertyDescription> fetchClassProperties(HttpServletRequest request, ClassDescription classDesc,
      boolean isIncludeSubClasses, P8AttributesMediator mediator, boolean isForSearches, P8Connection p8Connection)
  {

    final String METHOD = "fetchClassProperties";
    Logger.logEntry(this, METHOD, request);

    PropertyDescription namePropDesc = null;
    List<PropertyDescription> pdList = null;

    // Null when the class has no name property; the list is then returned in its original order.
    Integer i = classDesc.get_NamePropertyIndex();
    if (i != null)
    {
      // The index refers to the class's own property descriptions, not to the list fetched below.
      namePropDesc = (PropertyDescription) classDesc.get_PropertyDescriptions().get(i);
    }

    pdList = P8Util.getPropertyDescriptions(classDesc, isIncludeSubClasses, false,
        false,
        false, true, true, p8Connection);

    if (namePropDesc != null)
    {
      // Move the "name" property to the beginning of the property definition
      // list and copy the rest of the list
      List<PropertyDescription> newList = new ArrayList<PropertyDescription>();
      newList.add(namePropDesc);
      // Puts the name property first and drops its later copy by exact symbolic name. Example: [A,
      // Name, B] becomes [Name, A, B].
      for (int j = 0; j < pdList.size(); j++)
      {
        PropertyDescription propDesc = pdList.get(j);
        if (!propDesc.get_SymbolicName().equals(namePropDesc.get_SymbolicName()))
        {
          newList.add(propDesc);
        }
        // The default security policy is recorded only in authoring mode and only when the class
        // has a name property, keyed by the class's symbolic name.
        if (!isForSearches && propDesc.get_SymbolicName().equalsIgnoreCase("SecurityPolicy"))
        {
          PropertyDescriptionObject pdesco = (PropertyDescriptionObject) propDesc;
          IndependentObject defSecurityPolicy = pdesco.get_PropertyDefaultObject();
          if (defSecurityPolicy != null)
          {
            P8SecurityPolicy p8sp = new P8SecurityPolicy(p8Connection, (SecurityPolicy) defSecurityPolicy);
            mediator.addSecurityPolicy(classDesc.get_SymbolicName(), p8sp);
          }
        }
      }
      pdList = newList;
    }
    Logger.logExit(this, METHOD, request);
    return pdList;
  }
}
