package com.ibm.casemgmt.api.casepackage;

import com.filenet.api.collection.DocumentSet;
import com.filenet.api.collection.FolderSet;
import com.filenet.api.collection.ReferentialContainmentRelationshipSet;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.Subject;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * A class which helps to fetch case folders and case documents
 * and compress them into a case zip file
 *
 */
public class Packager {
	

	Folder caseFolder = null;
	String caseFolderPathName = null;
	String currentFolder = null;
	/**
	 * The traversal depth used by every element of the shared property filter.
	 */
	public static final Integer maxRecursion = 50;
	/**
	 * A single filter, filled once at class load, is used for every fetch in this class.
	 */
	public static PropertyFilter pf = new PropertyFilter();
	static {
		 pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "Id", null));
		 pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "Name", null));
		 pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "ContainedDocuments", null));
		 pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "ContentElementCount", null));
		 pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "ContentElementsPresent", null));
		 pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "ContentElements", null));
		 pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "ClassDefinition", null));
		 pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "FoldersFiledIn", null));
		 pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "FolderName", null));
		 pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "PathName", null));
		 pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "SubFolders", null));
		 pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "Containers", null));
		 pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "ContainmentName", null));
	 pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "Tail", null));
	 pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "Head", null));

	}
	
	/**
	 * A main method. Only for Test purpose
	 * @param argv system parameter
	 * @throws IOException
	 */
	public static void main(String[] argv) throws IOException {

		// ------- Establish the connection to the Content Engine.

		String			ceURI						= "http://ce-server.example:9080/wsi/FNCEWS40MTOM";
		Connection		p8connection				= Factory.Connection.getConnection(ceURI);
	 UserContext	tempUC						= UserContext	.get();
	 Subject			subject						= UserContext.createSubject(p8connection, "<username>", "<password>", "FileNetP8WSI");
	 tempUC.pushSubject(subject);
		
			String targetOS = "TARGET";
		 	String caseId
		 	= "{A09B5653-0000-C51C-ABF8-BEBCE6CBDCA0}";
			
			Domain domain = Factory.Domain.getInstance(p8connection, null);
			String[] propNames = { "ObjectStores", "AddOns", "DisplayName", "Id", "PEConnectionPoints", "Name" };
			domain.fetchProperties(propNames);
			ObjectStore			targetObjectStore = Factory.ObjectStore.fetchInstance(domain, targetOS, null);
		 
		 	 String[] folderPaths =  {
				 "{B09B5653-0000-C684-85A8-32A1E873DD7C}"
				};
				String[] documentPaths =  {
				"{30A75653-0000-CA14-A2A4-ECF810A8AEA3}" 
				};
		 	String zipFilePath= "C:\\temp\\22.zip";
		 	
		 	Packager packager = new Packager(targetObjectStore,caseId,zipFilePath,false);
			 
	}
		
	
	/**
	 * Ids already handled by this instance. A document filed in several selected folders is
	 * written only once, even across calls.
	 */
	private HashSet<String> documentIds = new HashSet<String>();
	private ObjectStore objStore;
	private String caseId;
	private String zipFilePath;
	boolean addAllFoldersAndDocumentsToZip = false;
	public static final String P8_PATH_SEPARATOR = "/";
	
	/**
	 * Constructor to initialize Packager object
	 * @param objStore ObjectStore object
	 * @param caseId FileNet Case Id
	 * @param zipFilePath temporary zipFile path
	 * @param addAllFoldersAndDocumentsToZip true-->include all folders and documents <br/> false-->only include the given folders and documents
	 */
	public Packager(ObjectStore objStore, String caseId, String zipFilePath, boolean addAllFoldersAndDocumentsToZip) {
		
		this.objStore = objStore;
		this. caseId = caseId;
		this.zipFilePath = zipFilePath;
		this.addAllFoldersAndDocumentsToZip = addAllFoldersAndDocumentsToZip;
		// The constructor makes a server round trip to fetch the case folder with the shared
		// filter.
		caseFolder = Factory.Folder.fetchInstance(objStore, new Id (caseId), pf);
		caseFolderPathName = caseFolder.get_PathName();
		currentFolder = caseFolder.get_Name();
	}

	/**
	 * This method add  document contents into zip file
	 * @param doc the Case document
	 * @param zos ZipArchiveOutputStream object
	 * @throws IOException
	 */
	public void addDocumentToZip(Document doc, ZipArchiveOutputStream zos) throws IOException {
		
		String docId = doc.get_Id().toString();
		// The id is recorded before the content check, so a document without content is also
		// skipped on every later call.
		if (documentIds.contains(docId)) {
			return;
		} else {
			documentIds.add(docId);
		}

		// Documents with no content elements produce no zip entry.
		if (doc.get_ContentElementsPresent() == null || doc.get_ContentElements().size() <= 0)
			return;
		
		final int BUFFER = 8092;

		String docPath = null;
		FolderSet parentFolders = doc.get_FoldersFiledIn();
		Iterator parentFoldersIterator = parentFolders.iterator();
		// The last parent that is the case folder or lies under it sets docPath. currentFolder
		// ends as the name of the last parent iterated, and getDocumentContainmentName uses it to
		// choose a name.
		while (parentFoldersIterator.hasNext()) {
			Folder parentFolder = (Folder) parentFoldersIterator.next();
			currentFolder = parentFolder.get_Name();
			String parentFolderPathName = parentFolder.get_PathName();
			if (parentFolderPathName.equals(caseFolderPathName) || parentFolderPathName.startsWith(caseFolderPathName + P8_PATH_SEPARATOR)) {
				docPath = parentFolderPathName;
			}
		}
		
		// the entry name is the document's path below the case folder plus its containment name
		String relativeDocPath= getDocumentContainmentName(doc);
		// docPath is non-null only if the document is filed somewhere under the case folder. With
		// case path "/Cases/C1" and docPath "/Cases/C1/Sub/A", the entry is "Sub/A/<name>". If
		// docPath equals the case path, the entry sits at the zip root.
		if (docPath != null && docPath.length() > caseFolderPathName.length()) {
			relativeDocPath = docPath.substring((caseFolderPathName.length() + 1)) + P8_PATH_SEPARATOR + relativeDocPath;
		}
		ZipArchiveEntry e = new ZipArchiveEntry(relativeDocPath);
		zos.putArchiveEntry(e);

		// Only the first content element is written.
		InputStream contentStream = doc.accessContentStream(0);
		try {
		byte[] byteBuffer = new byte[BUFFER];
		int length = 0; 
		
		while((length=contentStream.read(byteBuffer))!=-1) 
		{
	zos.write(byteBuffer,0,length);
	}
		} finally {
			contentStream.close();
		}

		zos.closeArchiveEntry();
	}
	
	/**
	 * This method add generated case pdf  into zip file
	 * @param pdfFileName the pdf fileName
	 * @param pdfDocumentContent the pdf content in byte array
	 * @param zos ZipArchiveOutputStream object
	 * @throws IOException
	 */
	public void addPDFDocumentToZip(String pdfFileName, byte[] pdfDocumentContent, ZipArchiveOutputStream zos) throws IOException  {
			
			final int BUFFER = 8092;
			
			ZipArchiveEntry e = new ZipArchiveEntry(pdfFileName);
			zos.putArchiveEntry(e);

			InputStream contentStream = new ByteArrayInputStream(pdfDocumentContent);
			byte[] byteBuffer = new byte[BUFFER];
			int length = 0; 
			
			while((length=contentStream.read(byteBuffer))!=-1) 
			{
				zos.write(byteBuffer,0,length);
			}
			
					zos.closeArchiveEntry();
	}
	
	/**
	 * This method recursively add all documents exist in folder and its sub folders to zip.
	 * @param folder the target folder
	 * @param zos ZipArchiveOutputStream object
	 * @throws IOException
	 */
	public void addFolderContentToZip(Folder folder, ZipArchiveOutputStream zos) throws IOException {
		// Subfolders are processed depth-first before this folder's own documents.
		FolderSet subFldrSet = folder.get_SubFolders();
		Iterator subFolderIterator = subFldrSet.iterator(); 
		while (subFolderIterator.hasNext()) {
			Folder subFolder = (Folder)subFolderIterator.next(); 
			addFolderContentToZip(subFolder, zos);
		}
		
		DocumentSet docSet = folder.get_ContainedDocuments();
		Iterator itr = docSet.iterator();
		 while(itr.hasNext())
		  {
			Document doc = (Document)itr.next();
			// Folder-walk documents of class IcnExternalDocument, compared case-insensitively, are
			// skipped. Documents passed by id below are not filtered.
			if (!doc.getClassName().equalsIgnoreCase("IcnExternalDocument"))
				addDocumentToZip(doc, zos);
		  }
		  return ;
	}
	
	
	/**
	 * This is the main  package case method which helps to compress all case documents.
	 * @param folderIds the selected case folder ids
	 * @param documentIds the selected case document ids
	 * @param zos ZipArchiveOutputStream object
	 * @throws IOException
	 */
	public void packageCaseAttachmentsToZip(List<String> folderIds,List<String> documentIds, ZipArchiveOutputStream zos) throws IOException {
		

		
			// When the add-all flag is set, folderIds and documentIds are ignored.
			if (addAllFoldersAndDocumentsToZip) {
				// Added all - recursively.
				addFolderContentToZip(caseFolder, zos);
			} else {
				// only added user-selected folders and documents
				for (String folderId : folderIds) {
					Folder fldr = Factory.Folder.fetchInstance(objStore, new Id(folderId), pf);
					addFolderContentToZip(fldr, zos);
				}
				 

				// This parameter hides the field of the same name; duplicate checking still uses
				// the field inside addDocumentToZip.
				for (String docId : documentIds) {
					Document doc = Factory.Document.fetchInstance(objStore, new Id(docId), pf);
					addDocumentToZip(doc, zos);
				}
			}
	
	}

	 /**
	  * This method helps to get document relative path
	  * @param doc the case document
	  * @return the relative path of document
	  */
	 private String getDocumentContainmentName (Document doc){

		  // Uses the containment name whose tail folder is named currentFolder. If none matches,
		  // the last one iterated is used; with no containers, the document name is used.
		  ReferentialContainmentRelationshipSet rcrs = doc.get_Containers ();
		  String name = doc.get_Name();
		  Iterator iter = rcrs.iterator ();
		  
		  while (iter.hasNext ())
		  {
			   ReferentialContainmentRelationship  rcr = (ReferentialContainmentRelationship) iter.next ();
			   name = rcr.get_ContainmentName ();
			   Folder folder = (Folder)rcr.get_Tail ();
			   String folderName  = folder.get_Name();	   
			   if (folderName.equals(currentFolder))
				   break;
		  }
		  // Resets currentFolder to the case folder name so the next lookup starts from a known
		  // value.
		  currentFolder = caseFolder.get_Name();
		  return name;
	   }



}
