/*
 * Moves content between FileNet documents and the local file system. saveContentElements writes
 * each content element of a document into a directory and records it as an Element.
 * checkInContentElements reads the files named by Elements back into memory and checks them in as
 * a new major version. createDocFromContentElementList builds a new document from another list's
 * content streams, then files it in a folder. The two createContentElement variants wrap a byte
 * stream or an existing ContentTransfer in a new ContentTransfer added to a list, and
 * loadBinaryContentData and saveStreamToFile do the file reading and writing.
 */
package com.ibm.casemgmt.intgimpl;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ContentElementHelper {
   /**
    * Chunk size in bytes for saveStreamToFile; loadBinaryContentData uses its own 4096-byte
    * buffer.
    */
   final static int bufSize = 1024;  
/**
 * With the class abstract and this constructor private, it cannot be instantiated; every method is
 * static.
 */
private ContentElementHelper(){
	   
   }
   /**
    *  Create the content element and append it to the list
    */
   public static ContentElementList createContentElement(ContentElementList cel, String retrievalName, String mimeType, ByteArrayInputStream contentData) {
	   //Content
	   ContentTransfer ctNew = Factory.ContentTransfer.createInstance();
	   ctNew.setCaptureSource(contentData);
	   ctNew.set_RetrievalName(retrievalName);
	   ctNew.set_ContentType(mimeType);
	   // Counting the existing elements gives the end position, so the new transfer is appended;
	   // for a list holding two elements, index is 2.
	   int index = getIterSize(cel.iterator());
	   cel.add(index, ctNew);
	   return cel;
   }
   public static ContentElementList createContentElement2(ContentElementList cel, String retrievalName, String mimeType, ContentTransfer contentData) {
	   //Content
	   ContentTransfer ctNew = Factory.ContentTransfer.createInstance();
	   // Only the source's content stream is reused, wrapped in a new transfer; name and type come
	   // from the arguments.
	   ctNew.setCaptureSource(contentData.accessContentStream());
	   ctNew.set_RetrievalName(retrievalName);
	   ctNew.set_ContentType(mimeType);
	   cel.add(ctNew);
	   return cel;
   }
   /**
    * Counts by consuming the iterator; an empty list gives 0.
    */
   private static int getIterSize(Iterator iter) {
	int size = 0;
	while (iter.hasNext()) {
		iter.next();
		size++;
	}
	return size;
}
public static void checkInContentElements(Document doc, List<Element> contentElements) {
	   // The checkout only becomes a reservation once saved; get_Reservation then returns the
	   // reservation document that receives the new content and is checked in.
	   doc.checkout(ReservationType.EXCLUSIVE, null, null, null);
	   doc.save(RefreshMode.REFRESH);
	   doc = (Document) doc.get_Reservation(); 	   
	   Iterator iter = contentElements.listIterator();
	   while (iter.hasNext()) {
		   Element el  = (Element) iter.next();
		   String contentElementPath = el.get_filePath();
		   // Elements with an empty path are skipped without error; a null path would throw here.
		   if (contentElementPath.length() > 0) {
			   ByteArrayInputStream contentData = loadBinaryContentData(contentElementPath);
		   
			   if (contentData != null) {
				   ContentElementList cel = doc.get_ContentElements();
				   // createContentElement adds to cel in place and returns the same list, so the
				   // content lands on the reservation's element list.
				   cel = ContentElementHelper.createContentElement(cel, el.get_retrievalName(), el.get_mimeType(),contentData);
			   }
		   }
	   }

	   // Checks in the reservation as a major version even when no element contributed content.
	   doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
	   doc.save(RefreshMode.REFRESH);


   }
   /**
    * Returns how many elements were written; each one is also appended to listElements with its
    * full path, retrieval name and content type. path is joined to the name by plain
    * concatenation, so it needs a trailing separator to name a directory.
    */
   public static int saveContentElements(Document doc, String path, List<Element> listElements, boolean excludeOnEmptyName) throws Exception {
	   	Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	   	int numElements = 0;
	   try {
		    ContentElementList cel = doc.get_ContentElements();
	 	    @SuppressWarnings("rawtypes")
			Iterator iter = cel.iterator();
	 	    while ( iter.hasNext()) {
	 		   ContentTransfer content = (ContentTransfer) iter.next();
				Double size = content.get_ContentSize();
				CaseMgmtLogger.trace(logger, "Content size: " + size.toString());
				InputStream inStream = content.accessContentStream();
				String fileName = content.get_RetrievalName();
				// An unnamed element is either skipped or named with a fresh Id, its braces
				// swapped for 'a' and 'z' so the file name holds no braces.
				if (fileName == null || fileName.length() == 0) {
					if (excludeOnEmptyName) {
						continue;
					} else {
						String name = Id.createId().toString();
						name = name.replace('{','a');
						fileName = name.replace('}','z');

					}
				}
				String filePath = path + fileName;
				CaseMgmtLogger.trace(logger, filePath);
				File fileOut = new File(filePath);
				// Rejects any name that resolves, for example through '..', to a file outside the
				// directory of path; the stream is closed before throwing.
				if (!isInsideBase(path, fileOut)) {
					inStream.close();
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0140E.REINIT_IMPORT_STREAMWRITE_FAILURE", fileName);
				}
				saveStreamToFile(inStream, fileOut);
				Element el = new Element(filePath, fileName, content.get_ContentType());
				listElements.add(el);
				inStream.close();
				numElements++;
	 	    }  	    
	   } catch (Exception e) {
		   // Every failure is logged and rethrown unchanged, so elements written before it stay on
		   // disk and in listElements.
		   CaseMgmtLogger.error(logger, e.getLocalizedMessage(), e);
		   throw(e);
	   }
	   return numElements;
 }
	
	private static boolean isInsideBase(String path, File fileOut) throws java.io.IOException {
		// Appending '_' makes path resolve to an entry inside its directory, so the parent is that
		// directory whether or not path ends in a separator: '/data/out/' and '/data/out/pre' both
		// give '/data/out'.
		File baseDir = new File(path + "_").getCanonicalFile().getParentFile();
		if (baseDir == null) {
			return false;
		}
		String prefix = baseDir.getPath();
		// The trailing separator stops a sibling such as '/data/outer' from matching the prefix
		// '/data/out'.
		if (!prefix.endsWith(File.separator)) {
			prefix += File.separator;
		}
		return fileOut.getCanonicalFile().getPath().startsWith(prefix);
	}

	/**
	 * Copies the stream to the file in bufSize chunks until read returns no more bytes; any
	 * failure, including opening the file, becomes an A0140E exception carrying the file name.
	 */
	private static void saveStreamToFile(InputStream inStream, File fileOut) throws CaseMgmtException {

		try {
			OutputStream out = new FileOutputStream(fileOut);
			byte buf[]=new byte[bufSize];
			int len;
			while((len=inStream.read(buf))>0) {
				out.write(buf,0,len);
				out.flush();

			}
			out.close();
		} catch (Exception e) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0140E.REINIT_IMPORT_STREAMWRITE_FAILURE", fileOut.getName());
		}
	}

/**
 * Reads the whole file into an array sized from the channel's length, copying each 4096-byte read
 * into place; a 10000-byte file arrives as 4096, 4096 and 1808 bytes. Any failure is printed and
 * turned into an A0087E exception, so it returns a stream or throws.
 */
private static ByteArrayInputStream loadBinaryContentData(String contentElementPath) {
	boolean success = true;
	try {
		FileInputStream fis = new FileInputStream(contentElementPath);
		FileChannel fc = fis.getChannel();
		long fileSize = fc.size();
		int maxReadBytes = 4096;	
		byte buf[] = new byte[maxReadBytes];
		byte inBuf[] = new byte[(int)fileSize];
		int len = 0;
		int bytesRead = 0;
		while ((len = fis.read(buf))>0) { 
			System.arraycopy(buf, 0, inBuf, bytesRead, len);
			bytesRead += len;
		}
		ByteArrayInputStream contentData = new ByteArrayInputStream(inBuf); 
		fis.close();		  
		return contentData;
	} catch (Exception e) {
		e.printStackTrace();
		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", "reading from " + contentElementPath);
	}
}
   public static Document createDocFromContentElementList(ObjectStore objStore, 
			   Folder folder, 
			   String docName, 
			   String className, 
			   ContentElementList sourceCel ) {

	   // The document is saved with its title before content is added; its reservation then
	   // receives copies of the source streams and is checked in as a major version.
	   Document	doc = Factory.Document.createInstance(objStore, className);
	   doc.getProperties().putValue("DocumentTitle", docName);
	   doc.save(RefreshMode.REFRESH);
	   doc = (Document) doc.get_Reservation();
	   ContentElementList newDocCel = doc.get_ContentElements();
 	   Iterator<ContentTransfer> iter = sourceCel.iterator();
 	   while ( iter.hasNext()) {
 		   ContentTransfer ct = iter.next();
 		   String retrievalName = ct.get_RetrievalName();
 		   newDocCel = ContentElementHelper.createContentElement2(newDocCel, retrievalName, ct.get_ContentType(), ct);
 	   }
	   doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
	   doc.save(RefreshMode.REFRESH);

	   // Filing happens only after checkin; AUTO_UNIQUE has the folder adjust docName if that name
	   // is already taken, and the relationship needs its own save.
	   ReferentialContainmentRelationship rcr = folder.file(doc, AutoUniqueName.AUTO_UNIQUE, docName, DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
	   rcr.save(RefreshMode.REFRESH);  	   
	   return doc;
   } 

}
