/*
 * Wraps the item datastore API to manage a hierarchy of folder items. getChildren loads a folder's
 * contents through its DKFolder data item, and getChild finds one named child by query. getParent
 * walks up through inbound folder-source links, and createFolder makes a new folder with a name
 * attribute and a parent property. deleteTree and printTree recurse depth-first over folders. The
 * three retrieve-option builders differ only in which links they load, and the other methods
 * choose among them to match what they read afterwards.
 */
package com.ibm.ecm.teamspace.cm8;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKFolder;
import com.ibm.mm.sdk.common.DKMimeTypeDefICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKResults;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.StringTokenizer;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

@SuppressWarnings("rawtypes")
public class CM8FolderUtils {

  /**
   * Name attribute that setHierarchicalAttrs writes on new items; getChild queries the same
   * attribute name, written out in its query string.
   */
  public final static String ITEM_NAME = "ICM$NAME";

  /**
   * Fills the folder's DKFolder collection in place and returns that same object, so the caller
   * and the DDO share one collection.
   */
  public static dkCollection getChildren(DKDatastoreICM dsICM, DKDDO folder, DKRetrieveOptionsICM retrieveOptions) throws Exception {

    // get the folder contents attribute and retrieve its children
    short id = folder.dataId("ATTR", "DKFolder");
    // A dataId of 0 means the DDO has no DKFolder data item, so the caller must retrieve the
    // folder with folder links before calling this.
    if (id == 0) {
      throw new Exception("No DKFolder Attribute Found!  DDO is either not a Folder or Folder Contents have not been explicitly retrieved.");
    }

    DKFolder dkFolder = (DKFolder)folder.getData(id);
    // The child DDOs are loaded here with the caller's options; getBasePlusChildrenRetrieveOptions
    // lets an empty folder come back without an error.
    dsICM.retrieveObjects(dkFolder, retrieveOptions.dkNVPair());
    return dkFolder;
  }

  /**
   * Iterates the children for a single item of a given name and returns it.
   */
  @SuppressWarnings("unchecked")
  public static DKDDO getChild(ServletRequest request,
                               DKDatastoreICM dsICM,
                               DKDDO parentFolder,
                               String childTypeName,
                               String childName)
    throws DKUsageError, Exception {

    final String methodName = "getChild";
    Logger.logEntry(CM8FolderUtils.class, methodName, request);

    // double any quotes so the name stays inside the string literal
    String escapedChildName = childName == null ? null : childName.replace("\"", "\"\"");
    // Example: type "Folder" and name My "A" give /Folder[@ICM$NAME="My ""A"""], so the quotes in
    // the name stay inside the literal.
    String queryString = "/" + childTypeName + "[@ICM$NAME=\"" + escapedChildName + "\"]";

    // MAX_RESULTS caps the query at one hit, and the array ends with an "End" pair to close the
    // option list.
    DKNVPair[] options = new DKNVPair[3];
    options[0] = new DKNVPair("MAX_RESULTS","1");
    options[1] = new DKNVPair("RETRIEVE_OPTION",getBasePlusChildrenNoLinkRetrieveOptions(dsICM));
    options[2] = new DKNVPair("End", null);

    DKResults results = (DKResults)dsICM.evaluate(queryString,(short)7, options);
    DKDDO ddo = null;

    Logger.logDebug(CM8FolderUtils.class, methodName, request, "child folders found: " + results.cardinality());
    // With no match the method returns null, not an exception, so callers must check for null.
    if (results.cardinality() > 0) {
      ddo = (DKDDO)results.createIterator().next();
    }
    else {
      Logger.logDebug(CM8FolderUtils.class, methodName, request, "no child folders found");
    }

    Logger.logExit(CM8FolderUtils.class, methodName, request);
    return ddo;
  }

  /**
   * Same as getBasePlusChildrenRetrieveOptions except that outbound links are off, so only base
   * attributes come back for the item.
   */
  public static DKRetrieveOptionsICM getBasePlusChildrenNoLinkRetrieveOptions(DKDatastoreICM dsICM)
    throws DKUsageError, Exception {

    DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
    dkRetrieveOptions.baseAttributes(true);
    dkRetrieveOptions.linksOutbound(false);
    dkRetrieveOptions.linksTypeFilter("DKFolder");
    dkRetrieveOptions.behaviorIgnoreNoneFoundError(true);
    return dkRetrieveOptions;
  }

  /*
   * Go up the tree to the parent, if item is root, return NULL
   */

  public static DKDDO getParent(HttpServletRequest request, DKDatastoreICM dsICM, DKDDO item) throws DKUsageError, Exception {

    final String methodName = "getParent";

    // The item is refreshed in place with inbound folder-source links, which fills the "folder
    // sources" property read below.
    dsICM.retrieveObject(item, getBasePlusParentRetrieveOptions(dsICM).dkNVPair());

    DKDDO parent = null;
    dkCollection parentFolderColl = null;
    // A propertyId of 0 or less means the property is absent, for example when the parent cannot
    // be read, and null is returned.
    short propId = item.propertyId("folder sources");
    if (propId > 0) {
      parentFolderColl = (dkCollection)item.getProperty(propId);
    }
    if (parentFolderColl != null) {
      Logger.logDebug(CM8FolderUtils.class, methodName, request, "  --> Found '" + parentFolderColl.cardinality() + "' parents.");
      if (parentFolderColl.cardinality() > 1) {
        Logger.logDebug(CM8FolderUtils.class, methodName, request, "      Multiple parent found, this indicates there are hierarchical and non-hierarcical parents.");
      }
      dkIterator iter = parentFolderColl.createIterator();
      // probably only one, get the last one
      while (iter.more()) {
        parent = (DKDDO)iter.next();
      }
    }
    else {
      Logger.logDebug(CM8FolderUtils.class, methodName, request, "  --> Parent not found.  Perhaps you do not have access to the parent.");
    }
    return parent;
  }

  /**
   * Maps a file name to a MIME type by matching its extension against the suffix lists of every
   * MIME type definition in the datastore.
   */
  private static String findMimeType(HttpServletRequest request, DKDatastoreICM dsICM, String name) 
    throws DKException, Exception {
    final String methodName = "findMimeType";
    Logger.logDebug(CM8FolderUtils.class, methodName, request, "  --> Look up mime type for file name: " + name + ".");
    String mimeType = null;
    // Only the text after the last dot counts: "report.final.pdf" gives "pdf", and a name with no
    // dot skips straight to the default.
    int extStart = name.lastIndexOf('.');
    if (extStart != -1) {
      // get the type of the document from the name/extension
      String ext = name.substring(extStart + 1);
      Logger.logDebug(CM8FolderUtils.class, methodName, request, "  --> Look up based on extension: [" + ext + "].");
      DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)dsICM.datastoreDef();
      dkCollection mimeTypesColl = dsDefICM.listMimeTypes();
      dkIterator mimeTypesIter = mimeTypesColl.createIterator();
      while (mimeTypesIter.more()) {
        DKMimeTypeDefICM mimeTypeDef = (DKMimeTypeDefICM)mimeTypesIter.next();
        String suffixes = mimeTypeDef.getSuffixes();
        if (suffixes == null) {
          // continue
        }
        else {
          // Suffixes are space-separated and compared case-sensitively; "report." gives an empty
          // extension, which no token can equal, so the default is used.
          StringTokenizer st = new StringTokenizer(suffixes, " ", false);
          while (st.hasMoreTokens()) {
            String suffix = st.nextToken();
            if (suffix.equals(ext)) {
              // The loop does not stop on a match, so if several definitions list the same suffix,
              // the last one listed wins.
              mimeType = mimeTypeDef.getMimeType();
            }
          }
        }
      }
    }
    // Both the no-extension case and the no-match case fall back to the generic binary type.
    if (mimeType == null) {
      Logger.logDebug(CM8FolderUtils.class, methodName, request, "  --> Mime type not found, using default...");
      mimeType = "application/octet-stream";
    }
    Logger.logDebug(CM8FolderUtils.class, methodName, request, "  --> Returning mime type: " + mimeType + ".");
    return mimeType;
  }

  /**
   * Creates the DDO, sets its name and parent in memory, and only then calls add(), which stores
   * the new item with those values.
   */
  public static DKDDO createFolder(DKDatastoreICM dsICM, String entityName, DKDDO parent, String name) throws DKException, Exception {
    DKDDO ddo = dsICM.createDDO(entityName, 2);
    setHierarchicalAttrs(ddo, parent, name);
    ddo.add();
    return ddo;
  }

  public static void setHierarchicalAttrs(DKDDO ddo, DKDDO parent, String name) throws DKUsageError {
    // The name is set only when the item type defines the name attribute; PARENT_FOLDER is always
    // added.
    short dataId = ddo.dataId(ITEM_NAME);
    if (dataId > 0) {
      ddo.setData(dataId, name);
    }
    ddo.addProperty("PARENT_FOLDER", parent);
  }

  public static void deleteTree(DKDatastoreICM dsICM, DKDDO folder) throws DKException, Exception {
    // retrieve the children
    // delete them if they are not folders
    // if they are folders, delete their contents first

    dsICM.retrieveObject(folder, getBasePlusChildrenRetrieveOptions(dsICM).dkNVPair());
    // Deletion is depth-first: subfolders are emptied and deleted through recursion, documents are
    // deleted directly, and the folder itself is deleted last.
    dkCollection children = getChildren(dsICM, folder, getBasePlusChildrenRetrieveOptions(dsICM));

    dkIterator it = children.createIterator();
    while (it.more()) {
      DKDDO child = (DKDDO)it.next();

      // check if folder or not
      short id = child.dataId("ATTR", "DKFolder");
      // A child counts as a folder only if its DKFolder data item was retrieved, which the
      // child-link options used above ask for.
      if (id != 0) {
        // folder
        deleteTree(dsICM, child);
      }
      else {
        // non-folder
        child.del();
      }
    }
    // delete the parent
    folder.del();
  }

  /**
   * Logs the tree under a folder at debug level, adding two spaces of indent per level and tagging
   * each entry as Folder or Doc.
   */
  private static void printTree(HttpServletRequest request, DKDatastoreICM dsICM, DKDDO folder, String indent)
    throws DKUsageError, Exception {
    final String methodName = "printTree";
    Logger.logDebug(CM8FolderUtils.class, methodName, request, indent + "--> " + dsICM.getName(folder) + " [Folder]");

    // retrieve the children
    String newIndent = indent + "  ";

    dkCollection children = getChildren(dsICM, folder, getBasePlusChildrenRetrieveOptions(dsICM));

    dkIterator it = children.createIterator();
    while (it.more()) {
      DKDDO child = (DKDDO)it.next();
      short id = child.dataId("ATTR", "DKFolder");
      if (id != 0) {
        printTree(request, dsICM, child, newIndent);
      }
      else {
        Logger.logDebug(CM8FolderUtils.class, methodName, request, newIndent + "--> " + dsICM.getName(child) + " [Doc]");
      }
    }
  }

  /**
   * Returns the attribute definition that the datastore definition holds under the given name.
   */
  static DKAttrDefICM getAttr(DKDatastoreDefICM dsDef, String name, short type, int size) throws DKException,
                                                                                         Exception {
    DKAttrDefICM attr = null;
    attr = (DKAttrDefICM)dsDef.retrieveAttr(name);
    return attr;
  }

  /**
   * Base attributes plus outbound folder links, which getChildren and the recursive walks need to
   * see each child's contents.
   */
  public static DKRetrieveOptionsICM getBasePlusChildrenRetrieveOptions(DKDatastoreICM dsICM) throws DKUsageError,
                                                                                              Exception {

    DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);

    dkRetrieveOptions.baseAttributes(true);
    dkRetrieveOptions.linksOutbound(true);
    dkRetrieveOptions.linksTypeFilter("DKFolder");
    dkRetrieveOptions.behaviorIgnoreNoneFoundError(true);

    return dkRetrieveOptions;
  }

  /**
   * Base attributes plus inbound folder-source links; getParent depends on these to find the
   * containing folder.
   */
  public static DKRetrieveOptionsICM getBasePlusParentRetrieveOptions(DKDatastoreICM dsICM) throws DKUsageError,
                                                                                            Exception {

    DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);

    dkRetrieveOptions.baseAttributes(true);
    dkRetrieveOptions.linksInbound(true);
    dkRetrieveOptions.linksInboundFolderSources(true);
    dkRetrieveOptions.linksTypeFilter("DKFolder");
    dkRetrieveOptions.behaviorIgnoreNoneFoundError(true);
    return dkRetrieveOptions;

  }

}
