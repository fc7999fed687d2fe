/*
 * Copies case design artifacts (documents, and folders one level deep) into the object store held
 * by this instance, and checks beforehand that a design folder holds only base-class folders and
 * documents. copyDoc creates a document of the chosen class in that store, copies its title, MIME
 * type and kind-specific properties, and saves it. It then adds content and a major-version
 * check-in, plus filing in the destination folder, to one updating batch that is committed at the
 * end. For page and view documents, each zipped content element is rebuilt in memory, and old name
 * prefixes in its .html entries are replaced with a new prefix.
 */
package com.ibm.casemgmt.intgimpl.designos;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.DocumentSet;
import com.filenet.api.collection.FolderSet;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ContentReference;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.UpdatingBatch;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Utility class for copying case design objects between different folders and object stores.
 * 
 */
public final class CEArtifactCopier {

   /**
    * Used only to log I/O failures while zipped page or view content is rebuilt.
    */
   private final static Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

   /**
    * Target store for every document created by copyDoc; it is used through fetchless objects, so
    * the store is not fetched here.
    */
   ObjectStoreReference objectStore;
   public CEArtifactCopier(ObjectStoreReference objStore ) {
      objectStore = objStore;
   }
   /**
    * Validates the folder structure under the current design folder
    * 
    * @param parentFldr - current design folder
    * @param bfromPromoteOp - true if validation called from promote operation, false if called
    *        from download operation.
    * @return a message key if a validation error is found, null if all subFolders are valid.
    *         If <b>bfromPromoteOp</b> is <b>true</b>, a validation error throws an exception instead.
    */
   public String validateSubFolders(Folder parentFldr, boolean bfromPromoteOp) {
      // Only the direct subfolders are checked, and the method stops at the first invalid one;
      // documents filed directly in parentFldr are not examined here.
      FolderSet sFldrs = parentFldr.get_SubFolders();
      if (sFldrs != null) {
         Iterator fldrIter = sFldrs.iterator();
         while (fldrIter.hasNext()) {
            Folder aFolder = (Folder) fldrIter.next();
            String folderName = aFolder.get_Name();
            // Pages, Views and Rules folders are not validated here.
            if (folderName.equalsIgnoreCase("Pages") || folderName.equalsIgnoreCase("Views")
               || folderName.equalsIgnoreCase("Rules"))
               continue;

            // Only the base class named Folder passes; a folder of any subclass counts as custom.
            String folderClsName = aFolder.get_ClassDescription().get_SymbolicName();
            if (!folderClsName.equals("Folder")) {
               // The promote path throws one exception key for both custom folders and custom
               // documents; only the download path returns distinct message keys.
               if (bfromPromoteOp)
                  throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                     "A0260E.NO_PROMOTE_CUSTOM_DOC"); // throw exception if invoked from
                                                      // promote case
               return "Messages.NO_COPY_CUSTOM_FOLDER";
            }

            //else check folder content
            if (!validateDocs(new FolderReference(aFolder), false)) {
               // Documents are checked with btopLevelFolder false, so inside subfolders the
               // Solution Definition, PE Configuration and WorkflowDefinition exemptions do not
               // apply.
               if (bfromPromoteOp)
                  throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                     "A0260E.NO_PROMOTE_CUSTOM_DOC");  // throw exception if invoked from promote case
               return "Messages.NO_COPY_CUSTOM_DOC";
            }
         }
      }
      // Also reached when the folder has no subfolders, or when all of them are skipped by name.
      return null;
   }

   /**
    * Returns true when every contained document is of the base class Document and false at the
    * first one that is not. At top level, documents titled Solution Definition or PE Configuration
    * (in any case), and any WorkflowDefinition document, are skipped rather than rejected.
    */
   public boolean validateDocs(FolderReference parentFldrRef, boolean btopLevelFolder) {
      DocumentSet docs = parentFldrRef.fetchCEObject().get_ContainedDocuments();
      if (docs != null) {
         Iterator docIter = docs.iterator();
         while (docIter.hasNext()) {
            Document adoc = (Document) docIter.next();
            String docTitle = adoc.getProperties().getStringValue("DocumentTitle");
            String docClsName = adoc.get_ClassDescription().get_SymbolicName();

            if (btopLevelFolder) {

               // Example: a WorkflowDefinition document passes at top level, but in a subfolder
               // its class is not Document, so the method returns false.
               if (docTitle.equalsIgnoreCase("Solution Definition") || docTitle
                  .equalsIgnoreCase("PE Configuration") || docClsName.equals("WorkflowDefinition"))
                  continue;
            }

            if (!docClsName.equals("Document")) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Copies as a plain Document with no kind-specific properties; content is copied without
    * rewriting.
    */
   public Document copyDoc(Document originalDoc, FolderReference destFolder) {
      return this.copyDoc(originalDoc, destFolder, "Document", false, false, false, null, null);
   }

   public Document copyDoc(Document originalDoc, FolderReference destFolder, String docClassName) {
      return this.copyDoc(originalDoc, destFolder, docClassName, false, false, false, null, null);
   }

   /**
    * Page copy: the class is forced to CmAcmPage, and .html lines in zipped content get oldPrefix
    * replaced with newPrefix.
    */
   public Document copyPageDoc(Document originalDoc, FolderReference destFolder, String oldPrefix,
      String newPrefix) {
      return this.copyDoc(originalDoc, destFolder, "CmAcmPage", true, false, false, oldPrefix,
         newPrefix);
   }

   /**
    * Rule copy: rule properties are carried over, and content is copied unchanged, since no
    * prefixes are passed.
    */
   public Document copyRuleDoc(Document originalDoc, FolderReference destFolder) {
      return this.copyDoc(originalDoc, destFolder, "CmAcmRule", false, true, false, null, null);
   }

   /**
    * View copy: if preserverIds or reuseProperties is true, .html lines keep their text and only
    * their line endings are rewritten.
    */
   public Document copyViewDoc(Document originalDoc, FolderReference destFolder, String oldPrefix,
      String newPrefix, boolean preserverIds, boolean reuseProperties) {
      return this.copyDoc(originalDoc, destFolder, "CmAcmView", false, false, true, oldPrefix,
         newPrefix, preserverIds, reuseProperties);
   }

   /**
    * Defaults both preserverIds and reuseProperties to false, so view prefixes are rewritten.
    */
   public Document copyDoc(Document originalDoc, FolderReference destFolder, String docClassName,
      boolean bPageObj, boolean bRuleObj, boolean bViewObj, String oldPrefix, String newPrefix) {
      return this.copyDoc(originalDoc, destFolder, docClassName, bPageObj, bRuleObj, bViewObj,
         oldPrefix, newPrefix, false, false);
   }

   /**
    * The new document is saved first. Its content and check-in, plus its filing when destFolder is
    * given, are then queued in one batch that updateBatch commits. Any failure is rethrown wrapped
    * under A0279E with the cause's localized message.
    */
   public Document copyDoc(Document originalDoc, FolderReference destFolder, String docClassName,
      boolean bPageObj, boolean bRuleObj, boolean bViewObj, String oldPrefix, String newPrefix,
      boolean preserverIds, boolean reuseProperties) {

      Document newDoc = null;

      try {

         String mimeType = originalDoc.get_MimeType();
         String docTitle = originalDoc.get_Name();
         // The containment name comes from the source's first container. A source filed in no
         // folder makes next() throw, and that is reported as a copy failure.
         String containmentName =
            ((ReferentialContainmentRelationship) originalDoc.get_Containers().iterator().next())
               .get_ContainmentName();

         // Page documents always use the page class.
         if (bPageObj)
            docClassName = "CmAcmPage";

         // The document is created in this copier's store, not the source's, which is what lets a
         // copy cross object stores.
         newDoc =
            Factory.Document.createInstance(objectStore.getFetchlessCEObject(), docClassName);

         if (mimeType != null) {
            newDoc.set_MimeType(mimeType);
         }

         // The source's Name value becomes the new DocumentTitle.
         newDoc.getProperties().putValue("DocumentTitle", docTitle);

         // Set Page object required and optional props
         if (bPageObj) {
            // Page type is read as a 32-bit integer and copied only when the source has it.
            Integer pageType = originalDoc.getProperties().getInteger32Value("CmAcmType");
            // Page type and description are copied only when present; the reference name is always
            // written, as an empty string if the source has none.
            if (pageType != null)
               newDoc.getProperties().putValue("CmAcmType", pageType);

            String pageDesc = originalDoc.getProperties().getStringValue("Description");
            if (pageDesc != null)
               newDoc.getProperties().putValue("Description", pageDesc);

            String referenceName = originalDoc.getProperties().getStringValue("CmAcmReferenceName");
            if (referenceName == null)
               referenceName = "";
            newDoc.getProperties().putValue("CmAcmReferenceName", referenceName);
         }
         else if (bRuleObj) {
            // Rule type is copied only when the source has the property. Parameters definition,
            // reference name and description are always written, with null turned into an empty
            // string.
            if (originalDoc.getProperties().isPropertyPresent("CmAcmRuleType")) {
               int ruleType = originalDoc.getProperties().getInteger32Value("CmAcmRuleType");
               newDoc.getProperties().putValue("CmAcmRuleType", ruleType);
            }

            String paramtersDefinition =
               originalDoc.getProperties().getStringValue("CmAcmParametersDefinition");
            if (paramtersDefinition == null)
               paramtersDefinition = "";
            newDoc.getProperties().putValue("CmAcmParametersDefinition", paramtersDefinition);

            String referenceName = originalDoc.getProperties().getStringValue("CmAcmReferenceName");
            if (referenceName == null)
               referenceName = "";
            newDoc.getProperties().putValue("CmAcmReferenceName", referenceName);

            String description = originalDoc.getProperties().getStringValue("Description");
            if (description == null)
               description = "";
            newDoc.getProperties().putValue("Description", description);
         }
         else if (bViewObj) {
            // Views carry only reference name and description, each defaulting to an empty string.
            String referenceName = originalDoc.getProperties().getStringValue("CmAcmReferenceName");
            if (referenceName == null)
               referenceName = "";
            newDoc.getProperties().putValue("CmAcmReferenceName", referenceName);

            String description = originalDoc.getProperties().getStringValue("Description");
            if (description == null)
               description = "";
            newDoc.getProperties().putValue("Description", description);
         }

         // Saving persists the new document and its properties before content and check-in are
         // added through the batch; REFRESH reloads its properties from the server.
         newDoc.save(RefreshMode.REFRESH);

         // copy the content elements
         ObjectStore os = newDoc.getObjectStore();
         // The Domain property is fetched explicitly so get_Domain has a value to build the batch
         // against.
         os.fetchProperty("Domain", null);
         Domain d = os.get_Domain();
         // Check-in and filing are collected here so that one updateBatch call commits them
         // together.
         UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(d, RefreshMode.REFRESH);
         copyContent(originalDoc, newDoc, ub, bViewObj, bPageObj, oldPrefix, newPrefix,
            preserverIds, reuseProperties);

         // With a null destination, the document is still created and checked in, but it is filed
         // nowhere.
         if (destFolder != null) {
            // File the new document in the destination folder
            ReferentialContainmentRelationship rcr =
               destFolder.getFetchlessCEObject().file(newDoc, AutoUniqueName.AUTO_UNIQUE,
                  containmentName, DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE);
            ub.add(rcr, null);
         }
         ub.updateBatch();

      }
      catch (Exception e) {
         // Every exception is wrapped, including the A0279E exception already thrown by the zip
         // rewriting, which then appears nested under the same code.
         throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
            "A0279E.FAILED_COPY_DOCUMENT", e,
            new Object[] {e.getLocalizedMessage()});
      }
      return newDoc;
   }
   /**
    * Content is added to the new document's reservation, which is then checked in as a major
    * version. If there is no content, newDoc itself is checked in. In both cases the check-in is
    * only queued in ub, so the caller must run updateBatch for anything to be committed.
    */
   public void copyContent(Document originalDoc, Document newDoc, UpdatingBatch ub,
      boolean bViewObj, boolean bPageObj, String oldPrefix, String newPrefix,
      boolean preserverIds, boolean reuseProperties) {
      // copy the content elements
      ContentElementList docContentList = originalDoc.get_ContentElements();
      Document reservedDoc = null;
      ContentElementList cel = null;
      // A null list and an empty list both take the no-content branch.
      if (docContentList != null && docContentList.size() > 0) {
         // content is added to the reservation, which is then checked in
         reservedDoc = (Document) newDoc.get_Reservation();
         // New elements are added by changing the reservation's own content list.
         cel = reservedDoc.get_ContentElements();
         Iterator iter = docContentList.iterator();
         while (iter.hasNext()) {
            Object contentObj = iter.next();
            Object newContentObj =null;
            if (contentObj instanceof ContentTransfer) {
               // Object is a ContentTransfer.
               ContentTransfer ct = (ContentTransfer)contentObj;

               // For views and pages, this stream is read fully and replaced by a rebuilt zip in
               // memory. For other kinds, the source stream itself becomes the capture source.
               InputStream stream = ct.accessContentStream();
               InputStream newStream = stream;
               // The view flag is checked first, so if both flags are set the content is treated
               // as a view.
               if(bViewObj)
                  newStream = updateViewContent(stream, oldPrefix, newPrefix, preserverIds, reuseProperties);
               else if(bPageObj){
                  newStream = updatePageContent(stream, oldPrefix, newPrefix);
               }
               
               ContentTransfer ctNew = Factory.ContentTransfer.createInstance();
               ctNew.setCaptureSource(newStream);
               ctNew.set_ContentType(ct.get_ContentType());
               // Retrieval name is copied only when the source has one.
               if (ct.get_RetrievalName() != null)
                  ctNew.set_RetrievalName(ct.get_RetrievalName());
               newContentObj = ctNew;
            }
            else {
               // Object is a ContentReference.
               ContentReference cRef = (ContentReference)contentObj;
               // Only content type and location are copied, so the new element points at the same
               // external location as the source.
               String cLoc = cRef.get_ContentLocation();

               ContentReference cRefNew = Factory.ContentReference.createInstance();
               cRefNew.set_ContentType(cRef.get_ContentType());
               cRefNew.set_ContentLocation(cLoc);
               newContentObj = cRefNew;
            }
            // The index is the current list length, so each element is appended and source order
            // is kept; for example, after two elements the next goes at index 2.
            int index = getIterSize(cel.iterator());
            cel.add(index,newContentObj);
         }
         // Check-in marks the copy as a major version, and no auto-classification is run on the
         // content.
         reservedDoc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
         ub.add(reservedDoc, null);
      }
      else {
         // No content: check in the new document directly.
         newDoc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
         ub.add(newDoc, null);
      }
   }
   /**
    * Each entry is written under a new ZipEntry that carries only the entry name. Lines of .html
    * entries are decoded as UTF-8, and each is written with the platform line ending, so every
    * line, including the last, ends with that ending. All other entries are copied byte by byte.
    * The whole rebuilt archive is held in memory.
    */
   private InputStream updateViewContent(InputStream stream, String oldPrefix, String newPrefix, boolean preserverIds, boolean reuseProperties) {
      // Copy the zipped view content. Unless ids are preserved or properties are reused,
      // binding prefixes in .html entries are replaced with the new prefix.
      String eol = getPlatformEOL();
      InputStream newStream = null;
      BufferedInputStream bis = new BufferedInputStream(stream);
      ZipInputStream zis = new ZipInputStream(bis);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ZipOutputStream zos = new ZipOutputStream(bos);
      try {
         ZipEntry entry;
         while ((entry = zis.getNextEntry()) != null) {
            zos.putNextEntry(new ZipEntry(entry.getName()));
            // The suffix test is case-sensitive: an entry ending in .HTML or .htm is copied as raw
            // bytes.
            if (!entry.isDirectory() && entry.getName().endsWith(".html")) {
               //Read in as text and then prefix
               BufferedReader br = new BufferedReader(new InputStreamReader(zis, "UTF-8"));
               String line = br.readLine();
               while (line != null) {
                  String updatedString = line + eol;
                  // If either flag is set, the text is kept and only the line ending changes.
                  if(!preserverIds && !reuseProperties){
                     updatedString = replaceViewPrefix(line, oldPrefix, newPrefix) + eol;
                  }
                  zos.write(updatedString.getBytes("UTF-8"));
                  line = br.readLine();
               }
            }
            else {
               // Copy the input as is
               int i;
               while ((i = zis.read()) != -1) {
                  zos.write(i);
               }
            }
            zos.closeEntry();
         }
         // Closing zos writes the zip directory, so bos holds a complete archive before
         // toByteArray is called; closing zis also closes the source stream.
         zos.close();
         zis.close();
         newStream = new ByteArrayInputStream(bos.toByteArray());
      }
      catch (IOException e) {
         // The I/O error is logged before being wrapped, and the wrapped exception reaches
         // copyDoc, which wraps it again.
         CaseMgmtLogger.error(logger, e.getMessage(), e);
         throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
            "A0279E.FAILED_COPY_DOCUMENT", e,
            new Object[] {e.getLocalizedMessage()});
      }
      // An exception is thrown if the zip could not be read or written.
      return newStream;
   }



   /**
    * Each call replaces the first occurrence of the highest-priority pattern found and recurses
    * until none remain. The qualified case-folder, task, workflow-field and to-do bindings are
    * tried before the plain binding. Example: old ABC, new XYZ turns
    * binding:'F_CaseTask.ABC_Status' into binding:'F_CaseTask.XYZ_Status', and the next call finds
    * nothing more and returns.
    */
   private String replaceViewPrefix(String stringToUpdate, String oldPrefix, String newPrefix) {
      // Replace prefixed bindings of F_CaseFolder, F_CaseTask, F_WorkflowField and F_CaseTodo
      // properties first, then plain prefixed bindings.
      if(oldPrefix.equalsIgnoreCase(newPrefix))
         return stringToUpdate;
      
      String newString = stringToUpdate;
      String patternToMatch = "binding:'" + oldPrefix + "_";
      String casePropPatternToMatch = "binding:'F_CaseFolder." + oldPrefix + "_";
      String taskPropPatternToMatch = "binding:'F_CaseTask." + oldPrefix + "_";
      String wfFieldPatternToMatch = "binding:'F_WorkflowField." + oldPrefix + "_";
      String todoPropPatternToMatch = "binding:'F_CaseTodo." + oldPrefix + "_";
        
      if(stringToUpdate.indexOf(casePropPatternToMatch) > 0){
         newString = stringToUpdate.substring(0,stringToUpdate.indexOf(casePropPatternToMatch));
         newString = newString + "binding:'F_CaseFolder." + newPrefix + "_";
         newString = newString +  stringToUpdate.substring(stringToUpdate.indexOf(casePropPatternToMatch)+casePropPatternToMatch.length());
         //Back through here to process possible additional occurences
         return replaceViewPrefix(newString, oldPrefix, newPrefix);            
      } else if(stringToUpdate.indexOf(taskPropPatternToMatch) > 0){
         newString = stringToUpdate.substring(0,stringToUpdate.indexOf(taskPropPatternToMatch));
         newString = newString + "binding:'F_CaseTask." + newPrefix + "_";
         newString = newString +  stringToUpdate.substring(stringToUpdate.indexOf(taskPropPatternToMatch)+taskPropPatternToMatch.length());
         //Back through here to process possible additional occurences
         return replaceViewPrefix(newString, oldPrefix, newPrefix); 
      } else if(stringToUpdate.indexOf(wfFieldPatternToMatch) > 0){
         newString = stringToUpdate.substring(0,stringToUpdate.indexOf(wfFieldPatternToMatch));
         newString = newString + "binding:'F_WorkflowField." + newPrefix + "_";
         newString = newString +  stringToUpdate.substring(stringToUpdate.indexOf(wfFieldPatternToMatch)+wfFieldPatternToMatch.length());
         //Back through here to process possible additional occurences
         return replaceViewPrefix(newString, oldPrefix, newPrefix); 
      }else if(stringToUpdate.indexOf(todoPropPatternToMatch) > 0){
         newString = stringToUpdate.substring(0,stringToUpdate.indexOf(todoPropPatternToMatch));
         newString = newString + "binding:'F_CaseTodo." + newPrefix + "_";
         newString = newString +  stringToUpdate.substring(stringToUpdate.indexOf(todoPropPatternToMatch)+todoPropPatternToMatch.length());
         //Back through here to process possible additional occurences
         return replaceViewPrefix(newString, oldPrefix, newPrefix); 
      }
      else if(stringToUpdate.indexOf(patternToMatch) > 0){
         newString = stringToUpdate.substring(0,stringToUpdate.indexOf(patternToMatch));
         newString = newString + "binding:'"+newPrefix + "_";
         newString = newString + stringToUpdate.substring(stringToUpdate.indexOf(patternToMatch)+patternToMatch.length());
         //Back through here to process possible additional occurences
         return replaceViewPrefix(newString, oldPrefix, newPrefix);  
      }
      // No pattern matched, so the line is returned as it came in.
      return newString;
   }

   /**
    * Same archive rebuild as for views, except that every .html line is always passed through
    * replacePagePrefix.
    */
   private InputStream updatePageContent(InputStream stream, String oldPrefix, String newPrefix) {
      // Copy and update the input stream provided by the ContentElement.  Replace any
      // existing references to the oldPrefix with the newPrefix.
      String eol = getPlatformEOL();
      InputStream newStream = null;
      BufferedInputStream bis = new BufferedInputStream(stream);
      ZipInputStream zis = new ZipInputStream(bis);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ZipOutputStream zos = new ZipOutputStream(bos);
      try {
         ZipEntry entry;
         while ((entry = zis.getNextEntry()) != null) {
            zos.putNextEntry(new ZipEntry(entry.getName()));
            if (!entry.isDirectory() && entry.getName().endsWith(".html")) {
               //Read in as text and then prefix
               BufferedReader br = new BufferedReader(new InputStreamReader(zis, "UTF-8"));
               String line = br.readLine();
               while (line != null) {
                  String updatedString = replacePagePrefix(line, oldPrefix, newPrefix) + eol;
                  zos.write(updatedString.getBytes("UTF-8"));
                  line = br.readLine();
               }
            }
            else {
               // Copy the input as is
               int i;
               while ((i = zis.read()) != -1) {
                  zos.write(i);
               }
            }
            zos.closeEntry();
         }
         zos.close();
         zis.close();
         newStream = new ByteArrayInputStream(bos.toByteArray());
      }
      catch (IOException e) {
         CaseMgmtLogger.error(logger, e.getMessage(), e);
         throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
            "A0279E.FAILED_COPY_DOCUMENT", e,
            new Object[] {e.getLocalizedMessage()});
      }
      return newStream;
   }
   /**
    * Unlike the view version, the equality check here is case-sensitive.
    */
   private String replacePagePrefix(String stringToUpdate, String oldPrefix, String newPrefix) {
      if(oldPrefix.equals(newPrefix))
         return stringToUpdate;
      String newString = stringToUpdate;
      // The pattern is a double quote followed by the old prefix and an underscore. With old ABC
      // and new XYZ, id="ABC_Page1" becomes id="XYZ_Page1", and recursion repeats this for further
      // matches.
      String patternToMatch = "\"" + oldPrefix + "_";
      int indexPatternToMatch = stringToUpdate.indexOf(patternToMatch);
      if(indexPatternToMatch > 0){
         newString = stringToUpdate.substring(0, indexPatternToMatch);
         newString = newString + "\"" + newPrefix + "_";
         newString = newString + stringToUpdate.substring(indexPatternToMatch + patternToMatch.length());
         //Back through here to process possible additional occurences
         return replacePagePrefix(newString, oldPrefix, newPrefix);  
      }
      return newString;
   }
   /**
    * Returns CRLF when the os.name system property contains Win (case-sensitive) and LF otherwise,
    * so rewritten .html lines follow the server's operating system.
    */
   private String getPlatformEOL() {
      String osName = System.getProperty("os.name");
      if (osName.indexOf("Win") >= 0)
         return "\r\n";
      else
         return "\n";
   }

   /**
    * Counts by consuming the iterator, so callers must pass a fresh one; an empty iterator gives
    * 0.
    */
   public static int getIterSize(Iterator iter) {
      int size = 0;
      while (iter.hasNext()) {
         iter.next();
         size++;
      }
      return size;
   }

   /**
    * Each allowed document is copied as a plain Document with unchanged content. Skipped documents
    * are passed over silently. Each copy commits on its own, so if a later copy throws, earlier
    * copies stay.
    */
   public void copyDocuments(Folder srcFolder, FolderReference destFolder, boolean fromTopLevel) {
      DocumentSet docs = srcFolder.get_ContainedDocuments();
      if (docs != null) {
         Iterator docIter = docs.iterator();
          
         while (docIter.hasNext()) {
            Document adoc = (Document) docIter.next();
            String docTitle = adoc.getProperties().getStringValue("DocumentTitle");

            // Unlike validateDocs, which rejects custom classes, this skips them; at top level,
            // Solution Definition and PE Configuration are skipped too.
            if(isCopyAllowed(adoc, docTitle, fromTopLevel))
               copyDoc(adoc, destFolder);

         }  // while-docs
      }

   }

   /**
    * Only one level is copied: the documents of each allowed direct subfolder, not that
    * subfolder's own subfolders.
    */
   public void copySubFolders(Folder srcFolder, FolderReference destFolder) {
      FolderSet sFolders = srcFolder.get_SubFolders();
      if (sFolders != null) {
         Iterator fldrIter = sFolders.iterator();
         while (fldrIter.hasNext()) {
            Folder aFolder = (Folder) fldrIter.next();
            String folderName = aFolder.get_Name();

            if (!isCopyAllowed(aFolder, folderName))
               continue;

            // The folder returned for the same name becomes the destination for that subfolder's
            // documents.
            Folder newFolder = SolutionBuilder.createSubFolder(destFolder, folderName);

            copyDocuments(aFolder, new FolderReference(newFolder), false);
         }  // while-folders
      }
   }
   
   /**
    * Uses the same rules as validateSubFolders, but here Pages, Views, Rules and non-Folder
    * classes are skipped instead of reported.
    */
   private boolean isCopyAllowed(Folder folder, String fName) {
      if (fName.equalsIgnoreCase("Pages") || fName.equalsIgnoreCase("Views") || fName.equalsIgnoreCase("Rules"))
         return false;

      String folderClsName = folder.get_ClassDescription().get_SymbolicName();
      if (!folderClsName.equals("Folder")) {
         return false;
      }
      return true;
   }

   /**
    * Only base-class documents are copied, and at top level the two named definition documents are
    * excluded.
    */
   private boolean isCopyAllowed(Document doc, String docName, boolean atTopLevelFolder) {
      String docClsName = doc.get_ClassDescription().get_SymbolicName();
      if (docClsName.equals("Document")) {
         if (atTopLevelFolder && (
            docName.equalsIgnoreCase("Solution Definition")
               || docName.equalsIgnoreCase("PE Configuration")))
            return false;
         else
            return true;
      }
      return false;
   }

}
