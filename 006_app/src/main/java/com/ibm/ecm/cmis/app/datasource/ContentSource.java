package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.util.AtomUtil;
import com.ibm.ecm.cmis.app.util.EntryTypeHelper;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.dal.CMISDocument;
import com.ibm.ecm.cmis.dal.CMISFolder;
import com.ibm.ecm.cmis.dal.CMISPagingInfo;
import com.ibm.ecm.cmis.dal.CMISRepository;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CMISType;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.dal.util.CMISPropertyBagHelper;
import com.ibm.ecm.cmis.dal.util.JaxbPropertyHelper;
import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.cmis.exceptions.ConstraintViolationException;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.ObjectNotFoundException;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;
import com.ibm.ecm.cmis.nls.NLSStrings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.Holder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisAccessControlListType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisObjectType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertiesType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumBaseObjectTypeIds;
import org.oasis_open.docs.ns.cmis.core._200908.EnumIncludeRelationships;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertiesBase;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertiesDocument;
import org.oasis_open.docs.ns.cmis.core._200908.EnumUnfileObject;
import org.oasis_open.docs.ns.cmis.core._200908.EnumVersioningState;
import org.oasis_open.docs.ns.cmis.messaging._200908.CmisContentStreamType;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumReturnVersion;
import org.w3._2005.atom.Content;
import org.w3._2005.atom.EntryType;

/**
 * @see com.ibm.ecm.cmis.dal.CMISRepositoryObject
 * @see CMISRepository
 */
public class ContentSource extends CMISPathBasedSource
{
  private static Log logger = LogFactory.getLog(ContentSource.class);

  /**
   * Determine whether collection represents a folder tree
   * @param collection
   * @return true if collection represents a folder tree
   */
  private static final boolean isTreeCollection(BaseCollection collection)
  {
    // Both conditions must hold. A TREE list mode on another noun, or folder children in another
    // mode, is not treated as a tree.
    return (collection.getListMode()==EnumListMode.TREE&&collection.getCmisNoun()==EnumCmisNoun.FOLDERCHILDREN);
  } // isTreeCollection
  
  // ======================
  // Read related methods
  // ======================

  /**
   * Retrieve base CmisObject (folder or document referenced in uri).
   * @param collection
   * @return Folder object matching the path (uri) of the request (i.e. the folder which is the parent of the feed).
   */
  @Override
  public CMISRepositoryObject getBaseObject(BaseCollection collection)
  {
    if (logger.isTraceEnabled()) logger.trace("entry");

    CMISRequestInfo rs = collection.getRequestInfo();

    // Process includeAllowableActions and includeACLs flags
    boolean includeACL=false;
    // A missing includeACL argument leaves the flag false, and the same applies to
    // includeAllowableActions below.
    Boolean ina = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ACL);
    if (ina != null)
      includeACL = ina.booleanValue();
    // else if null, defaults to false

    boolean includeAllowableActions=false;

    Boolean inaa = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ALLOWABLE_ACTIONS);
    if (inaa != null)
      includeAllowableActions = inaa.booleanValue();
    // else if null, defaults to false

    CMISRepository rp = getRepository(rs.get_RepositoryId());
    
    if (rs.isRoot())
    {
      // At the root, a tree collection uses the plain root folder instead of getFolderTree. The
      // depth check therefore does not run for root tree requests.
      if (isTreeCollection(collection))
        baseObject = rp.getRootFolder(includeACL,includeAllowableActions);
      else
      {
        // With no path parameter, a root request resolves to the root folder itself.
        if (rs.getParam("path") == null)
          baseObject = rp.getRootFolder(includeACL,includeAllowableActions);  // root template case
        else
        {
          String path = rs.getParam("path");
          baseObject = rp.getObjectByPath(path, false, includeACL, includeAllowableActions);  // in case of a path instead of an id, getObjectByPath will retreive object by path if "path" is set to false.
        }
      }
    }
    else
    {
      CmisId objectId = rs.getObjectId();
      if (objectId != null)
      {
        // A tree collection with an object id loads the nested hierarchy up to the requested
        // depth, not a single folder.
        if (isTreeCollection(collection))
          baseObject = getFolderTree(collection,rs,rp);
        else
          baseObject = rp.getObjectById(null, rs.getObjectId(), includeACL, includeAllowableActions);
      }
      else
      {
        String path = rs.getObjectPath();
        baseObject = rp.getObjectByPath(path, false, includeACL, includeAllowableActions);  // in case of a path instead of an id, getObjectByPath will retreive object by path if "path" is set to false.
        // A path that resolves to nothing fails at once with that path in the message.
        if (baseObject==null)
          throw new ObjectNotFoundException(MessageIdEnum.OBJECT_NOT_FOUND_1, new Object[]{path});
      }

      // Deal with returnVersion
      EnumReturnVersion eReturnVersion = null;
      // returnVersion is honoured only for non-root requests, and only when the resolved object is
      // a document.
      String sReturnVersion = rs.getCMISArgumentAsString(EnumArguments.RETURN_VERSION,false);
      if (sReturnVersion != null)
      {
        try
        {
          eReturnVersion = EnumReturnVersion.fromValue(sReturnVersion);
        }
        catch (IllegalArgumentException e)
        {
          // Any value outside this, latest and latestmajor is rejected rather than ignored.
          throw new InvalidArgumentException(MessageIdEnum.INVALID_ARG_VALUE_OUT_OF_RANGE_3,new Object[]{ "returnVersion",
              sReturnVersion, "this, latest, latestmajor" });
        }
        if (!(baseObject instanceof CMISDocument))
          throw new InvalidArgumentException(NLSStrings
              .getLocalizedString(MessageIdEnum.OBJECT_PATH_IS_NOT_DOCUMENT_1, rs.getObjectPath()));

        CMISDocument d = (CMISDocument)baseObject;
        // getVersion may yield null. That case is reported as not found by the check below.
        baseObject = d.getVersion(eReturnVersion);
      }
    }

    if (baseObject == null)
      throw new ObjectNotFoundException(MessageIdEnum.OBJECT_NOT_FOUND_1, new Object[]{rs.getObjectPath()});

    if (logger.isTraceEnabled()) logger.trace("exit");

    return baseObject;
  } // getBaseObject

  private static CMISFolder getFolderTree(BaseCollection collection,CMISRequestInfo rs,CMISRepository rp)
  {
    int depth = collection.getRequestInfo().get_Depth();

    // Only depth 0 is rejected here. The message lists -1 and values of 1 or more as the accepted
    // range.
    if (depth == 0)
      throw new InvalidArgumentException(MessageIdEnum.INVALID_ARG_VALUE_OUT_OF_RANGE_3, new Object[]{
          "depth", depth, "-1, >=1" });

    // Get includeDocuments parameter (supported for tree only)
    boolean includeDocuments = true;// default true
    String sIncludeDocuments = rs.getCMISArgumentAsString("includeDocuments",true);
    // includeDocuments is turned off only by "false" (case-insensitive). Any other value, or none,
    // keeps documents in the tree.
    if (sIncludeDocuments!=null&&sIncludeDocuments.equalsIgnoreCase("FALSE"))
      includeDocuments = false;

    // -- retrieve overloaded depth that fabricates (abitlity to fetch nested
    // hierarchies)
    return rp.getFolderTree(rs.getObjectId(),depth,includeDocuments);
  }

  /**
   * Retrieve children aka data sub-elements of Folder object content by
   * ListMode passed to provider
   * @param collection
   */
  @Override
  public List<CMISRepositoryObject> getData(BaseCollection collection)
  {
    if (logger.isTraceEnabled()) logger.trace("entry");

    CMISRequestInfo rs = collection.getRequestInfo();
    EnumListMode listMode = collection.getListMode();

    // baseObject is kept on the instance, so a base object set by an earlier call (getBaseObject,
    // a write method) is reused here and the request is not resolved again.
    if (baseObject == null)
      baseObject = getBaseObject(collection);

    // If 'single entry get' then we aren't concerned with underlying data
    // elements (just headers).
    if (EnumListMode.SINGLE.equals(listMode))
    {
      // A single-entry GET returns only the base object's entry, so no child list is produced.
      data = null;
      rs.setMimeType("application/atom+xml;type=entry");
    }
    // Retrieve a flattened hierarchy of folder contents
    else if (EnumListMode.FLAT.equals(listMode))
    {
      CMISFolder f = null;
      if (baseObject instanceof CMISFolder)
        f = (CMISFolder)baseObject;

      if (f == null)
        throw new InvalidArgumentException(MessageIdEnum.OBJECT_PATH_IS_NOT_FOLDER_1, new Object[]{
            rs.getObjectPath() });

      // Use all paging info supplied
      List<CMISDataObject> children = f.getChildren(true, false, EnumIncludeRelationships.NONE, false,
          false, rs.get_IncludePathSegment(), rs.getOrderBy(), rs.getPagingInfo());

      data = new ArrayList<CMISRepositoryObject>();
      data.addAll(children);
      rs.setMimeType("application/atom+xml;type=feed");
    }
    // Retrieve a flattened hierarchy of folder (sub-) folders
    else if (EnumListMode.TREE.equals(listMode))
    {
      CMISFolder f = null;
      if (baseObject instanceof CMISFolder)
        f = (CMISFolder)baseObject;

      if (f == null)
        throw new InvalidArgumentException(MessageIdEnum.OBJECT_PATH_IS_NOT_FOLDER_1, new Object[]{
            rs.getObjectPath() });

      // Get includeDocuments parameter (supported for tree only)
      boolean includeDocuments = true;// default true
      String sIncludeDocuments = rs.getCMISArgumentAsString("includeDocuments",true);
      if (sIncludeDocuments!=null&&sIncludeDocuments.equalsIgnoreCase("FALSE"))
        includeDocuments = false;

      // Turn off paging for trees - no ability to designate folders as
      // single nodes that can be paged by any view
      CMISPagingInfo noPaging = new CMISPagingInfo();

      // -- retrieve overloaded depth that fabricates (abitlity to fetch
      // nested hierarchies)
      List<CMISDataObject> children = f.getChildren(includeDocuments, false,
          EnumIncludeRelationships.NONE, false, false, rs.get_IncludePathSegment(), rs.getOrderBy(),
          noPaging);

      data = new ArrayList<CMISRepositoryObject>();
      data.addAll(children);
      // Set the mimetype here since we need to know if we can retrieve
      // relationships
      // vs. if we're retrieving data below.
      rs.setMimeType("application/cmistree+xml");
    }

    if (logger.isTraceEnabled()) logger.trace("exit");

    return data;
  } // getData

  // ======================
  // Write related methods
  // ======================

  /**
   * Check in an object
   * @param collection
   * @param entry
   * @return
   */
  public CMISDataObject checkIn(BaseCollection collection,EntryType entry)
  {
    if (logger.isTraceEnabled()) logger.trace("entry");

    CMISRequestInfo rs = collection.getRequestInfo();
    boolean isCheckin = false;
    boolean isMajor = true;

    CMISDataObject io = null;
    String checkInComment = null;
    String checkInVal = null;

    if (entry==null)
    {
      checkInVal = rs.getCMISArgumentAsString(EnumArguments.CHECKIN,false);
      if (checkInVal!=null&&checkInVal.equalsIgnoreCase("true"))
      {
        isCheckin = true;
        String strIsMajor = rs.getCMISArgumentAsString(EnumArguments.MAJOR,false);
        if (strIsMajor!=null&&strIsMajor.equalsIgnoreCase("false"))
          isMajor = false;

        checkInComment = rs.getCMISArgumentAsString(EnumArguments.CHECKIN_COMMENT,false);

        // Need to open the source object
        CmisId id = rs.getObjectId();
        io = getRepository(rs.get_RepositoryId()).getObjectById(null, id, false, false);
        if (io instanceof CMISDocument)
        {
          CMISDocument d = (CMISDocument)io;

          CmisAccessControlListType cmisAcl = null;
          // Check-in returns the id of the new version. The object is then reopened by that id, so
          // the caller gets the checked-in version rather than the working copy.
          CmisId newId = d.checkIn(isMajor,new CmisPropertiesType(),null,checkInComment,cmisAcl,null);
          io = getRepository().getObjectById(null, newId, false, false);
        }
      }
      else
      {
        // Only "true" or "false" (case-insensitive) are accepted for checkin. A missing value
        // means no check-in, and any other value is rejected.
        if (checkInVal!=null&&!checkInVal.equalsIgnoreCase("false"))
        {
          throw new InvalidArgumentException(MessageIdEnum.INVALID_ARG_INVALID_VALUE_2, new Object[]{
              EnumArguments.CHECKIN.value(), checkInVal });
        }
        // checkInVal is FALSE / null so no checkin action requested
      }
    }
    else
    {
      isCheckin = false;
      isMajor = true;
      checkInComment = null;
      checkInVal = rs.getCMISArgumentAsString(EnumArguments.CHECKIN,false);
      if (checkInVal!=null&&checkInVal.equalsIgnoreCase("true"))
      {
        isCheckin = true;
        String strIsMajor = rs.getCMISArgumentAsString(EnumArguments.MAJOR,false);
        if (strIsMajor!=null&&strIsMajor.equalsIgnoreCase("false"))
          isMajor = false;

        checkInComment = rs.getCMISArgumentAsString(EnumArguments.CHECKIN_COMMENT,false);
      }
      else
      {
        // checkInVal is FALSE or null so no checkin action requested -> default processing will be done below
      }

      EntryTypeHelper et = new EntryTypeHelper(entry);

      String AtomTitle = et.getTitleFromEntry();// Atom title

      if (et != null)
      {
        if (logger.isDebugEnabled())
          logger.debug("Entry successfully retrieved.");

        // Need to open the source object

        CmisId id = rs.getObjectId();
        io = getRepository(rs.get_RepositoryId()).getObjectById(null, id, false, false);

        // Get the type
        io.getType(1, null).getIdObject();

        // Update the other property values
        CmisPropertiesType props = null;
        // Missing object or properties fall back to an empty property set, so the update or
        // check-in receives a non-null bag.
        if (et.getObject() != null)
        {
          props = et.getObject().getProperties();
          if (props == null)
            props = new CmisPropertiesType();
        }
        else
          props = new CmisPropertiesType();

        // Set the name
        if (AtomTitle != null)
        {
          // Update the name property
          JaxbPropertyHelper.setPropertyString(props,
              EnumPropertiesBase.CMIS_NAME.value(), AtomTitle);
        }

        // The change token from the request is handed to updateProperties with the properties.
        Holder<String> changeToken = new Holder<String>(rs.getChangeToken());
        if (io instanceof CMISDocument)
        {
          CMISDocument d = (CMISDocument)io;
          if (isCheckin)
          {
            // Determine the filename to use for content -> needs to come
            // from somewhere other than content stream
            String fileName = "";
            // Filename precedence for check-in content is the chemistry:filename extension, then
            // the Slug header, then the Atom title.
            if (AtomUtil.containsChemistryFilename(et))
            {
              fileName = AtomUtil.getChemistryFilename(et);
            }
            else
            {
              String slug = rs.getHeader("Slug",false);
              if (slug == null)
                slug = AtomTitle;
              fileName = slug;
            }
            CmisContentStreamType cs = AtomUtil.createContentStreamType(et,fileName);

            CmisAccessControlListType cmisAcl = null;
            CmisId newId = d.checkIn(isMajor,props,cs,checkInComment,cmisAcl,null);
            io = getRepository().getObjectById(null, newId, false, false);
          }
          else
            io.updateProperties(props,changeToken);
        }
        else
          io.updateProperties(props,changeToken);
      }

    }
    
    // On the no-entry path without check-in, io stays null and baseObject is set to null.
    baseObject = io;
    
    if (logger.isTraceEnabled()) logger.trace("exit");

    return io;
  } // checkIn


  /**
   * Add an object to a folder or multi-file/move from one folder to another
   * Only move if removeFromFolderId exists - otherwise it is assumed to be a
   * simple "file" operation. Deliberate absence of a docBase type because
   * folders cannot be filed relationally but instead a direct parent/child
   * relationship exists. This is a two step process: 1) verify createNew was
   * called (thus the entry was properly created) - if it wasn't, then we need
   * to create the entry as well as file it. 2) file into target folder
   * @param collection
   * @param et
   * @param objToFile
   * @param removeFromFolderId
   * @return
   */
  public CMISDataObject addToFolder(BaseCollection collection,EntryTypeHelper et,CMISDataObject objToFile,
      CmisId removeFromFolderId)
  {
    if (logger.isTraceEnabled()) logger.trace("entry");

    CMISRequestInfo rs = collection.getRequestInfo();

    String AtomTitle = null;

    CmisId targetPath = rs.getObjectId();

    AtomTitle = et.getTitleFromEntry();

    if (et != null && objToFile != null)
    {
      EnumBaseObjectTypeIds baseType = null;

      if (objToFile != null)
      {
        if (objToFile instanceof CMISDocument)
          baseType = EnumBaseObjectTypeIds.CMIS_DOCUMENT;
        else if (objToFile instanceof CMISFolder)
          baseType = EnumBaseObjectTypeIds.CMIS_FOLDER;
      }
      else
        baseType = et.getP8BaseTypeFromDocumentEntry();

      CMISFolder fTargetFolder = null;
      // The target folder is the root folder for root requests. Otherwise it is the folder named
      // by the request's object id.
      if (rs.isRoot())
        fTargetFolder = getRepository(rs.get_RepositoryId()).getRootFolder(false,false);
      else
        fTargetFolder = getRepository(rs.get_RepositoryId()).getFolder(targetPath,false,false);

      // Name check to get something to use (even invalid) for verification:
      // Only throws error when removeFromFolderId is passed
      String name = AtomTitle;
      if (name == null)
        name = "name";

      switch (baseType)
      {
        case CMIS_DOCUMENT:
          // File new document
          {

            // Was a folder passed
            if (removeFromFolderId != null)
            {
              // Get DataEntity for folder
              CMISFolder f = getRepository(rs.get_RepositoryId()).getFolder(removeFromFolderId,false,false);

              if (logger.isDebugEnabled())
                logger.debug("removeFromFolderId == "+removeFromFolderId);

              // -- verify removeFromFolderId was not bogus
              if (f == null)
                throw new InvalidArgumentException(MessageIdEnum.INVALID_ARG_INVALID_VALUE_2, new Object[]{
                    EnumArguments.SOURCE_FOLDER_ID.value(), removeFromFolderId });

              // With a source folder, the document is moved out of that folder. Without one, it is
              // filed into the target as well (multi-filing).
              objToFile.move(fTargetFolder,f);
            }
            else
            {
              // No "source folder ID"
              // File the object to the given folder
              // This requires a direct parent/child relationship to be created
              // rather than a referrential one(IRelationalEntity)
              fTargetFolder.addObject(objToFile);
            }
            baseObject = objToFile;
          }
          break;

        case CMIS_FOLDER:
          {

            /* Move the folder */
            CMISFolder removFromFolder = null;

            if (removeFromFolderId != null)
            {
              removFromFolder = getRepository(rs.get_RepositoryId()).getFolder(removeFromFolderId,false,false);

              if (logger.isDebugEnabled())
                logger.debug("removeFromFolderId == "+removeFromFolderId);

              // -- verify removeFromFolderId was not bogus (the folder is not null)
              if (removFromFolder == null)
                throw new InvalidArgumentException(MessageIdEnum.INVALID_ARG_INVALID_VALUE_2, new Object[]{
                    EnumArguments.SOURCE_FOLDER_ID.value(), removeFromFolderId });
            }

            // A folder is always moved, because it has a single parent. removFromFolder is null
            // when no source folder id was given.
            objToFile.move(fTargetFolder,removFromFolder);
            
            baseObject = objToFile;
          }
          break;

      }
    }
    
    if (logger.isTraceEnabled()) logger.trace("exit");

    // The result comes from baseObject. When the opening guard fails, nothing in this method
    // assigns it, so whatever an earlier call left there is returned.
    return (CMISDataObject)baseObject;
  } // addToFolder

  /**
   * Creates an object on service POST (including creating through POSTing of a
   * new document onto a previously created folder) ContentType: the value for
   * the repository property defaultContentType I think CMS core handles that at
   * AE level only, and that there would have to be value for the property
   * ContainerName A name for the physical file to be persisted to internal
   * filesystem
   * @param collection
   * @param et
   * @return
   */
  public CMISDataObject createNew(BaseCollection collection,EntryTypeHelper et)
  {
    if (logger.isTraceEnabled()) logger.trace("entry");

    CMISRequestInfo rs = collection.getRequestInfo();
    CMISDataObject ioNew = null;
    CmisId id = null;
    String name = null;
    CMISPropertyBagHelper propBagStrings = null;

    if (et != null)
    {

      // Save the name for later use
      name = et.getTitleFromEntry();
      // A plain Atom entry with no CMIS object gets a synthetic one whose objectTypeId is
      // cmis:document. This lets the rest of the method follow the same property-bag path as a
      // real CMIS entry, so such a post always creates a document.
      if (et.getObject()==null)
      {
        logger.warn("ATOM (no CMIS object) posted. "+
          " Will create a Document type.");

        Content testContent = et.getContent();
        if (testContent != null)
        {
          logger.warn("entry posted without cmis object but had ATOM content. Name:"+name);
        }
        
        // Create a CMIS object so we have a similar structure done below in the real
        // CMIS case
        CmisObjectType cot = new CmisObjectType();
        CmisPropertiesType props = new CmisPropertiesType();
        // Just assume Document for now
        JaxbPropertyHelper.setPropertyString(props,EnumPropertiesBase.CMIS_OBJECT_TYPE_ID.value(),EnumBaseObjectTypeIds.CMIS_DOCUMENT.value());
        cot.setProperties(props);
        // Add new object to entry
        et.setObject(cot);
      }

      boolean hasProperty = false;
      // First we need to determine whether we got enough information to create
      if (et.getObject().getProperties()!=null)
      {
        // Get the object type
        propBagStrings = new CMISPropertyBagHelper(et.getObject().getProperties().getProperty());
        String propName = EnumPropertiesBase.CMIS_OBJECT_TYPE_ID.value();
        hasProperty = propBagStrings.containsProperty(propName);
      }
      // Without a cmis:objectTypeId property nothing is created. ioNew stays null, and baseObject
      // is cleared to null at the end.
      if (hasProperty)
      {
        String objectType = propBagStrings.getStringValue(EnumPropertiesBase.CMIS_OBJECT_TYPE_ID.value());

        if (logger.isDebugEnabled())
          logger.debug("Object type to create is:"+objectType);

        // Get the id given and resolve to a DataEntity
        id = rs.getObjectId();

        CMISRepository rep = getRepository(rs.get_RepositoryId());

        // Get the type object
        CMISType type = rep.getType(objectType,rs.get_Depth(),rs.get_PropertyDefWhereClause());

        // An unknown typeId is reported as a constraint violation, not as an invalid argument.
        if (type == null)
          throw new ConstraintViolationException(MessageIdEnum.INVALID_ARG_INVALID_VALUE_2, new Object[]{
              "typeId", objectType });

        EnumBaseObjectTypeIds baseType = type.getBaseType();

        switch (baseType)
        {
          case CMIS_DOCUMENT:
          {

            if (logger.isDebugEnabled())
            {
              logger.debug("Processing post request to create a document.");
            }

            // Set the name on the properties
            if (name != null)
              JaxbPropertyHelper.setPropertyString(et.getObject().getProperties(), EnumPropertiesBase.CMIS_NAME.value(), name);

            // The name of the file when we persist it
            String fileName = propBagStrings
                .getStringValue(EnumPropertiesDocument.CMIS_CONTENT_STREAM_FILE_NAME.value());

            // Filename precedence is the cmis:contentStreamFileName property, then the
            // chemistry:filename extension, then the Slug header, then the Atom title. For
            // example, with no property and no extension, a Slug of "a.txt" wins over a title of
            // "Report".
            if (fileName == null)
            {
              // "chemistry:filename" custom extension
              if (AtomUtil.containsChemistryFilename(et))
              {
                fileName = AtomUtil.getChemistryFilename(et);
              }
              else
              {
                // Consider title as filename (or filename)
                fileName = rs.getHeader("Slug",false);
                if (fileName == null)
                  fileName = name;
              }
            }

            // Get a handle to the content stream
            CmisContentStreamType cs = AtomUtil.createContentStreamType(et,fileName);

            CMISFolder f = rep.getFolder(id,false,false);
            
            //get versioningState enum if it exists in the request
            String versioningState = rs.getCMISArgumentAsString(EnumArguments.VERSIONING_STATE,false);
            EnumVersioningState vState = EnumVersioningState.MAJOR;
            if (versioningState != null)
            {
              if (logger.isDebugEnabled())
                logger.debug("+++ Found versioningState of "+versioningState);
              // An unknown versioningState is rejected as an invalid argument. When no argument
              // is given, the state stays MAJOR.
              try
              {
                vState = EnumVersioningState.fromValue(versioningState);
              }
              catch (IllegalArgumentException e)
              {
                throw new InvalidArgumentException(MessageIdEnum.INVALID_ARG_INVALID_VALUE_2, new Object[]{
                    EnumArguments.VERSIONING_STATE.value(), versioningState });
              }
            }
            
            CmisAccessControlListType aclToSave = null;
            CMISDocument d = rep.newDocument(type,et.getObject().getProperties(),cs,f,vState,aclToSave,null);  // Let DAL pick default policies and no ACL
            ioNew = d;
          }
            break;
          case CMIS_FOLDER:
          {
            if (logger.isDebugEnabled())
              logger.debug("Processing post request to create a folder in '"+id+"'");

            if (name != null)
            {
              // Update the name on the properties object.
              JaxbPropertyHelper.setPropertyString(et.getObject().getProperties(),
                  EnumPropertiesBase.CMIS_NAME.value(), name);
            }

            // Get the folder (or root folder in the event of a null id)
            if (id == null)
              id = rep.getCachedRootFolderID();
            CMISFolder folder = rep.getFolder(id,false,false);

            // Create the folder
            // Pick default policies and no ACL for content server
            CmisAccessControlListType aclToSave = null;
            CMISFolder newFolder = rep.newFolder(folder,type,et.getObject().getProperties(),aclToSave,null);
            ioNew = newFolder;
          }
          break;
          // Only document and folder base types can be created. Any other base type of a known
          // type is rejected as unsupported.
          default: {
            throw new OperationNotSupportedException(MessageIdEnum.TYPE_CREATION_NOT_SUPPORTED_1, new Object[]{baseType});
          }
        }
      }
      
    }
    
    baseObject = ioNew;
    
    if (logger.isTraceEnabled()) logger.trace("exit");

    return ioNew;
  } // createNew

  /**
   * Creates an object on service POST (including creating through POSTing of a
   * new document onto a previously created folder) ContentType: the value for
   * the repository property defaultContentType I think CMS core handles that at
   * AE level only, and that there would have to be value for the property
   * ContainerName A name for the physical file to be persisted to internal
   * filesystem
   * @param collection
   * @param postData
   * @return CMISDataObject being added to this entry. otherwise. This field is set by POST web module.
   */
  public CMISDataObject createNewOrMove(BaseCollection collection,InputStream postData)
  {
    if (logger.isTraceEnabled()) logger.trace("entry");

    CMISRequestInfo rs = collection.getRequestInfo();
    // add the object to the target folder
    // File the source document to the target folder
    CmisId removeFromFolder = rs.getCMISArgumentAsId(EnumArguments.REMOVE_FROM);
    // The removeFrom argument takes precedence. sourceFolderId is read only when removeFrom is
    // absent. If both are absent, the object is filed without being taken out of any folder.
    if (removeFromFolder == null)
      removeFromFolder = rs.getCMISArgumentAsId(EnumArguments.SOURCE_FOLDER_ID.value());

    CMISDataObject retObj = null;

    /*
     * This should always be one AtomEntry POST (which may include multiple, already serialized, CMIS entries)
     */
    EntryType entry = AtomUtil.deserializeEntryType(postData);

    if (entry == null)
      throw new CMISRuntimeException(MessageIdEnum.INVALID_CMIS_ENTRY_ON_POST_0, new Object[0]);
    else
    {
      EntryTypeHelper et = new EntryTypeHelper(entry);

      /*
       * O.K. we know we have a valid Atom entry. Determine whether or not we are to create or file the target document.
       */
      String targetPath = rs.getObjectPath();

      // If the posted entry names an object that already exists, it is filed or moved into the
      // target folder. Otherwise a new object is built from the entry.
      CMISDataObject objToMove = et.getContainableIfItExists(collection);

      if (objToMove == null)
        retObj = createNew(collection,et);
      else
        retObj = addToFolder(collection,et,objToMove,removeFromFolder);
      
      baseObject = retObj;
    }
    
    if (logger.isTraceEnabled()) logger.trace("exit");

    return retObj;
  } // createNewOrMove

  // -------------------------------------------------------------------- //
  /**
   * Delete the specified object tree.
   * @param collection
   * @return list of paths that could not be deleted.
   */
  public List<String> deleteTree(BaseCollection collection)
  {
    if (logger.isTraceEnabled()) logger.trace("entry");

    CMISRequestInfo rs = collection.getRequestInfo();

    String objectPath = rs.getObjectPath();

    // getBaseObject already throws ObjectNotFoundException when nothing resolves, and it also
    // honours returnVersion and the tree mode of the collection.
    CMISRepositoryObject cro = getBaseObject(collection);

    if (cro == null)
      throw new ObjectNotFoundException(MessageIdEnum.OBJECT_NOT_FOUND_1, new Object[]{objectPath});

    CMISDataObject cdo = (CMISDataObject)cro;

    List<String> failedToDelete = null;

    // FIXME: Need to pick up a set of known type IDs to shortcut this comparison
    switch (cdo.getBaseType())
    {
      case CMIS_FOLDER:
      {
        // An unfileObjects value that is missing or not one of the enum values falls back to
        // DELETE. An invalid value is only logged, not rejected.
        EnumUnfileObject unfileObj = EnumUnfileObject.DELETE;
        
        String deleteType = rs.getCMISArgumentAsString(EnumArguments.UNFILE_OBJECTS,false);
        if (logger.isDebugEnabled())
          logger.debug("Param Unfile objects = "+deleteType);
        if (deleteType != null)
        {
          try
          {
            unfileObj = EnumUnfileObject.fromValue(deleteType);
          }
          catch (IllegalArgumentException e)
          {
            // Invalid argument was passed - keep the default value
            if (logger.isWarnEnabled())
              logger.warn("Invalid value of UnfileObject, set it to default", e);
            unfileObj = EnumUnfileObject.DELETE;
          }
        }
        else
        {
          // keep the default value
          unfileObj = EnumUnfileObject.DELETE;
        }
        String cof = rs.getCMISArgumentAsString(EnumArguments.CONTINUE_ON_FAILURE,false);
        if (logger.isDebugEnabled())
          logger.debug("Param continueOnFailure = "+cof);
        boolean continueOnFailure = false;
        // continueOnFailure is enabled only by "true" (case-insensitive). Any other or missing
        // value stops at the first failure.
        if ("true".equalsIgnoreCase(cof))
          continueOnFailure = true;
        String allv = rs.getCMISArgumentAsString("allVersions",false);
        if (logger.isDebugEnabled())
          logger.debug("Param allVersions = "+allv);
        boolean allVersions = true;
        // allVersions defaults to true. Only "false" (case-insensitive) restricts the delete.
        if ("false".equalsIgnoreCase(allv))
          allVersions = false;
        CMISFolder f = (CMISFolder)cro;
        failedToDelete = f.deleteTree(unfileObj,continueOnFailure,allVersions);
        
        // A sop for the server module that uses this.data to determine if this is a DELETE tree request
        data = failedToDelete;
      }
      break;
      
      //XXX : Others unsupported for now
      default:
        if (logger.isErrorEnabled())
          logger.error("Delete tree is not supported on objects of type other than folder.");
        // Only folders support tree deletion. Any other base type is rejected with the object's
        // id.
        throw new InvalidArgumentException(MessageIdEnum.OBJECT_PATH_IS_NOT_FOLDER_1, new Object[]{cdo.getId()});
    } // end switch

    if (logger.isTraceEnabled()) logger.trace("exit");

    return failedToDelete;
  } // deleteTree

  // -------------------------------------------------------------------- //

  // -------------------------------------------------------------------- //
  /**
   * Delete this object (note that this operation is not implemented at the
   * collection level yet it ends up here via an inconsistent route)
   */
  public void delete(BaseCollection collection)
  {
    if (logger.isTraceEnabled()) logger.trace("entry");

    CMISRequestInfo rs = collection.getRequestInfo();

    CMISRepository repository = getRepository(rs.get_RepositoryId());

    CMISDataObject data = repository.getObjectById(null, rs.getObjectId(),false,false);
    
    // The base type is taken from the object's type, not from its Java class, before the document
    // cast below.
    EnumBaseObjectTypeIds baseType = data.getType(1, null).getBaseType();

    switch (baseType)
    {
      case CMIS_DOCUMENT:
      {
        CMISDocument doc = (CMISDocument)data;

        // -- see if the current version is checked out.
        CMISDocument res_doc = doc.getPrivateWorkingCopy();

        // -- the check delete action of last version of checked out doc only
        if (res_doc == null)
        {
          if (rs.get_AllVersions())
            doc.deleteAllVersions();
          else
            doc.delete();
        }
        else if (doc.getIdObject().equals(res_doc.getIdObject()))
        {
          doc.delete();
        }
        else if (rs.get_AllVersions())
          doc.deleteAllVersions();
        else
          doc.delete();

      }
      break;
      default: {data.delete();}
    }

    if (logger.isTraceEnabled()) logger.trace("exit");

  } // delete


};
