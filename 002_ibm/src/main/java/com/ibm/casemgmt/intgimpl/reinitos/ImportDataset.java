/*
 * Imports a deployment dataset stored as the content of a document into the design object store's
 * domain, and records progress as annotations on a status document. importDataset saves the
 * document's content elements into the JVM temp directory and stops quietly if none were saved. It
 * then checks that the saved files include a catalog and a deploy dataset, and runs the FDM
 * Executor import against that directory. isDataSetPresent reports whether the last call found any
 * content.
 */
package com.ibm.casemgmt.intgimpl.reinitos;

import com.filenet.api.core.Connection;
import com.filenet.api.core.Document;
import com.filenet.deployment.common.Executor;
import com.filenet.deployment.common.ImexImportOptions;
import com.filenet.deployment.common.operations.base.Status;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.ContentElementHelper;
import com.ibm.casemgmt.intgimpl.Element;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImportDataset {

	/**
	 * Set only after content was saved; stays false when the document has no content elements or
	 * when saving fails.
	 */
	private boolean isDataSetPresent = false;

	public ImportDataset() {
	}
	
	public void importDataset (ObjectStoreReference designOS, Document docDataset, Document statusDoc) throws Exception 
	{
		Connection p8Connection = designOS.getFetchlessCEObject().getConnection();
		
		CEObject.createDocAnnotation(designOS, statusDoc, 
				"Annotation", 
				ObjectStoreReinitStatus.formatStatusEntry("A0438I.REINIT_START_DATASET_IMPORT", null));

		// default save dir is user's temp directory.
		//
		String tempDir = System.getProperty("java.io.tmpdir");
		String catalogDir = tempDir;
		List<Element> fileList = new ArrayList<Element>();

		try 
		{
			CEObject.createDocAnnotation(designOS, statusDoc, 
					"Annotation", 
					ObjectStoreReinitStatus.formatStatusEntry("A0439I.REINIT_SAVING_DATASET_CONTENT", tempDir));
				
			// Strips one trailing separator so that the catalog path given to the importer has
			// none, while the content path below adds exactly one; for example "/tmp/" gives
			// catalogDir "/tmp" and a content dir of "/tmp/".
			if( tempDir.length() > 0 )
			{
				int len = tempDir.length() - 1;
				
				if( tempDir.endsWith(File.separator) )
				{
					catalogDir = tempDir.substring(0, len);
				}
			}

			String tempContentDir = catalogDir + File.separator;
			saveContent(docDataset, fileList, tempContentDir);

			// No content means nothing to import: the method returns without validation, import or
			// error, and isDataSetPresent stays false.
			if ( fileList.size() == 0 ) 
			{ 
				return; 
			}
			
			isDataSetPresent = true;
		}
		catch (Exception e) 
		{
			// Failures while saving are wrapped in a content transfer error unless they already
			// are case management exceptions, which pass through unchanged.
			if ( !(e instanceof CaseMgmtException) ) 
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0141E.REINIT_IMPORT_CONTENTTRANSFER_ERROR", e, new Object[0]);
			}
			else 
			{
				throw e;
			}
		}

		int catalogIndex = -1;
		// The list is non-empty here, so validateContentList either throws or returns zero or
		// more, and the import always runs once this point is reached.
		if ((catalogIndex = validateContentList(fileList)) >= 0 ) 
		{
				String msg = null;
				
			    CEObject.createDocAnnotation(designOS, statusDoc, 
			    		"Annotation", 
			    		"Validated dataset content, now start FDM import process");
			    
			    Executor fdmExe = new Executor();
		        boolean success;
			    
		        try
		        {
		        	ImexImportOptions options = new ImexImportOptions();
		        	options.deployDataSetCatalogFilePath = catalogDir;
		        	
		        	options.updateOption = 1; // update: If the object to be imported exists in the target domain, update the object with the new properties from the file.
		        	options.importSecurity = true;
		        	options.importOwner    = true;
		        	options.importObjectId = true;
			        success = fdmExe.executeImport(p8Connection, options, null);			        
		        }
		        catch (Exception ex)
		        {	
		        	throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0134E.DATASET_IMPORT_FAILED", ex.getLocalizedMessage());
		        }
		        
				// Kept outside the try above so that this failure carries the importer's own
				// status message instead of being rewrapped by that catch.
				if (success == false)
				{
					Status status = fdmExe.getStatusOfLastOperation();		
					msg = status.getOpMessage();
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0134E.DATASET_IMPORT_FAILED", msg);
				}
				
				CEObject.createDocAnnotation(designOS, statusDoc, 
						"Annotation", 
						"FDM dataset import succeeds with no error.");
		}
	}
	
	public boolean isDataSetPresent() {
		return isDataSetPresent;
	}

    // Save dataset content to a local temp directory
    //
	public static void saveContent ( Document docDataset, List <Element> listElements, String tempDir) 
							throws Exception
	{
		try
		{
			ContentElementHelper.saveContentElements(docDataset, tempDir, listElements, true);
			
		}
		catch (Exception e)
		{
			throw e;
		}
		
	}
	
	// Validate that the dataset files include Catalog and DeployDataset
	//
	private static int validateContentList(List <Element> listElements)
	{
		if (listElements.size() == 0) 
		{   
			return -1; 
		}
		
		// Names match by case-insensitive substring, so "my_catalog.xml" counts as a catalog. The
		// value returned is the number of catalog matches minus one, not a list position: two
		// catalog files give 1. Missing kinds are reported together, e.g. "Catalog,
		// DeployDataset".
		int catalogIndex = -1;
		boolean haveCatalog = false;
		boolean haveDataset = false;

		String fileExceptions = "";

		Iterator <Element> iter = listElements.listIterator();
		while (iter.hasNext())
		{
			Element el = (Element)iter.next();
			if (el.get_retrievalName().toUpperCase().contains("Catalog".toUpperCase())) 
			{ 
				haveCatalog = true;
				catalogIndex++;
			}
			if (el.get_retrievalName().toUpperCase().contains("DeployDataset".toUpperCase())) 
			{ 
				haveDataset = true; 
			}
		}

		if (!haveCatalog) { fileExceptions = "Catalog"; }
		if (!haveDataset) { if (fileExceptions.length() > 0) { fileExceptions += ", "; } fileExceptions += "DeployDataset"; }

		if (fileExceptions.length() > 0)
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0097E.INVALID_DEPLOYDATASET", fileExceptions);
		}
		
		return catalogIndex;
	}

}
