/*
 * Deploys one type of solution view by copying zipped view content out of the source object store
 * onto local disk. labelVersions scans the solution's Views folder for that type and records the
 * released, non-empty documents by reference name. deploy then extracts each recorded document
 * into a temp folder keyed by target object store, solution prefix and view type, and reports each
 * view to the subclass. Finally, all type folders under the prefix folder are packed into one
 * solution zip. labelVersions must run before deploy; otherwise the map is empty and nothing is
 * extracted. Subclasses supply the type name, the per-view configuration and the default view.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.DocumentSet;
import com.filenet.api.constants.PropertyNames;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ViewsHandler extends SolutionDeploymentHandler
{
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	
	/**
	 * Maps the CmAcmReferenceName of each labelled view to the Id of its released version; a
	 * repeated reference name keeps only the last document seen.
	 */
	private Map<String, Id> labeledViews = new HashMap<String, Id>();
	/**
	 * Left for subclasses; nothing in this class assigns it.
	 */
	protected String defaultViewName;
	/**
	 * Makes sure the type folder is wiped only once per handler, before the first view is
	 * extracted, so later views in the same run add to it.
	 */
	private boolean initialCleanupCompleted = false;
	
	public ViewsHandler(DeploymentHandlerContext handlerCtx)
	{
		super(handlerCtx);
	}
	
	public void labelVersions()
	{
		Folder viewsFolder = getViewsFolder();
		// When the Views folder for this type does not exist, no view is labelled.
		if (viewsFolder != null)
		{
			DocumentSet docSet = viewsFolder.get_ContainedDocuments();
			for (Iterator i = docSet.iterator(); i.hasNext(); )
			{
				Document d = (Document) i.next();
				Document releasedVersion = (Document)d.get_ReleasedVersion();
				if (releasedVersion != null)
				{
       				Double size = (releasedVersion).get_ContentSize();
					// Documents with no released version, or with null or zero content size, are
					// skipped.
					if ( (size != null) && size > 0 )
					{
						labelView(releasedVersion);
					}
				}
			}
		}
	}

	public void deploy()
	{
		try
		{
			// Extraction must finish before zipping, because the zip is built from the extracted
			// folders.
			deployViews();
			createViewsZipFile();
		}
		catch (Exception e)
		{
			// Any failure in either step becomes a continuable error carrying the cause's
			// localized message, letting deployment go on with its next step.
			throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_ANY_STEP,
                    "A0599E.VIEWS_DEPLOYMENT_EXCEPTION",
                    e, new Object[] { e.getLocalizedMessage() });
		}
	}

	public void deployViews() throws Exception
	{
		DepLog.detail(logger, handlerCtx, "A0598I.DEPLOY_VIEWS", handlerCtx.getSolutionName());
	    
		((CaseDeploymentHandlerContext)handlerCtx).getCaseConfiguration();
	    Iterator<String> i = labeledViews.keySet().iterator();
	    while (i.hasNext())
	    {
	    	String referenceName = i.next();
	    	Id viewId = labeledViews.get(referenceName);
	    	// Fetches the document by the id recorded in labelView, from the source object store.
	    	Document d = Factory.Document.fetchInstance(handlerCtx.getSourceObjectStore().getFetchlessCEObject(), viewId, null);
	    	pushViewContent(d);
	    	// Record the view configuration entry
	    	setConfiguration(referenceName, viewId);
	    }
 
		// Runs once, after every labelled view has been passed to setConfiguration.
		setDefaultViewName();
		
	}
	
	private void pushViewContent(Document doc) throws Exception
	{
		// Used only in the invalid-content error message.
		String designOsName = handlerCtx.getSourceObjectStore().fetchCEObject().get_SymbolicName();
		
	    InputStream is = null;
	    String mimeType = "";
	    String retrievalName = null;
	    
	    ContentElementList docContentList = doc.get_ContentElements();
	    // Only the first content element is used
	    Iterator iter = docContentList.iterator();
	    // A document with no content elements leaves is null, so nothing is extracted and no
	    // folder is created for it.
	    if (iter.hasNext())
	    {
	    	Object obj = iter.next();
	        if (!(obj instanceof ContentTransfer))
	        {
	        	throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0063E.INVALID_CONTENT_ELEMENT", doc.get_Id(), designOsName);
	        }
	        
	        ContentTransfer ct = (ContentTransfer)obj;
	        is = ct.accessContentStream();
	        retrievalName = ct.get_RetrievalName();
	        mimeType = ct.get_ContentType();
	        // Only zip content is accepted; the stream is closed before throwing so it is not left
	        // open.
	        if(!mimeType.equalsIgnoreCase("application/x-zip-compressed"))
	        {
	        	is.close();
	        	throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0661E.INVALID_VIEW_MIME_TYPE", mimeType);
	        }
	        
	    }

	    if(is != null)
	    {
	    	String viewsDeploymentFolderPath = getViewsDeploymentFolderPath() + File.separator + getViewTypeName();
	    	
	    	File viewsDeploymentFolder = new File(viewsDeploymentFolderPath);
	    	if(! initialCleanupCompleted)
	    	{
	    		if(viewsDeploymentFolder.exists())
	    		{
		    		deleteFolder(viewsDeploymentFolder);
	    		}
	    		initialCleanupCompleted = true;
	    	}
	    	// Recreates the folder after the first cleanup; for later views it already exists.
	    	viewsDeploymentFolder.mkdirs();
	    	
	    	// Always true here, since any other MIME type has already thrown.
	    	if(mimeType.equalsIgnoreCase("application/x-zip-compressed"))
	    	{
	    		BufferedInputStream bis = new BufferedInputStream(is);
	    		ZipInputStream zis = new ZipInputStream(bis);
	    		try
	    		{
	    		ZipEntry entry;
	    		// The trailing separator keeps a sibling such as "CaseX" from passing a prefix
	    		// check against "Case".
	    		String deploymentRootPath = viewsDeploymentFolder.getCanonicalPath() + File.separator;
	    		
	    		while((entry = zis.getNextEntry()) != null) 
	    		{
	    			File f = new File(viewsDeploymentFolder + File.separator + entry.getName());
	    			// skip entries that would be extracted outside the deployment folder
	    			if (!f.getCanonicalPath().startsWith(deploymentRootPath))
	    			{
	    				continue;
	    			}
	    			// Existing files are not recreated here; their content is overwritten below.
	    			if (!f.exists())
	    			{
	    				if(entry.isDirectory()) 
	    				{
	    					createFolder(f);
	    				} 
	    				else 
	    				{
	    					File parentFolderFile = f.getParentFile();
	    					// A file entry can arrive before, or without, an entry for its
	    					// directory, so its parent is created on demand.
	    					if(!parentFolderFile.exists())
	    					{
	    						createFolder(parentFolderFile);
	    					}
	    					f.createNewFile();
	    				}
	    			}
	    			
	    			if(!entry.isDirectory()) 
	    			{
	    				FileOutputStream fos = new FileOutputStream(f);
	    				BufferedOutputStream bos = new BufferedOutputStream(fos);
	    				try
	    				{
	    				int i;
	    				// ZipInputStream returns -1 at the end of the current entry, so this
	    				// copies exactly one entry.
	    				while((i = zis.read()) != -1) 
	    				{
	    					bos.write(i);
	    				}
	    				}
	    				finally
	    				{
	    					bos.close();
	    					fos.close();
	    				}
	    			} 
	    		}
	    		}
	    		finally
	    		{
	    			zis.close();
	    			bis.close();
	    		}
	    		is.close(); 
	    	}
	    }
	}
	
	/**
	 * The zip is written into the prefix folder as <solution>.zip; any earlier one is deleted
	 * first.
	 */
	private void createViewsZipFile() throws Exception
	{
		((CaseDeploymentHandlerContext)handlerCtx).getSolutionPrefix();
		String viewsDeploymentFolderPath = getViewsDeploymentFolderPath();
    	File viewsDeploymentFolder = new File(viewsDeploymentFolderPath);
    	if(viewsDeploymentFolder.exists() && viewsDeploymentFolder.isDirectory())
    	{
    		// Once all the views are deployed, zip them
    		if(viewsDeploymentFolder.list().length > 0)
    		{
	    		String zipFilePath = viewsDeploymentFolderPath + File.separator + handlerCtx.getSolutionName() + ".zip";
	    		File zipFile = new File(zipFilePath);
				if(true == zipFile.exists())
				{
					zipFile.delete();
				}	    		
	    		File[] viewFiles = viewsDeploymentFolder.listFiles();
	    		if(viewFiles != null)
	    		{
	    			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
	    			try
	    			{
	    			for ( int i=0; i < viewFiles.length; ++i ) 
	    			{
	    			    File viewFile = viewFiles[i];
	    			    // Only directories, one per view type, are packed, so the zip file itself,
	    			    // lying in the same folder, is never added to its own archive.
	    			    if(viewFile.isDirectory())
	    			    {
		    			    ZipUtil.zipFile(viewsDeploymentFolderPath + File.separator + viewFile.getName(), zos);	    			    	
	    			    }
	    			}
	    			zos.flush();
	    			}
	    			finally
	    			{
	    				zos.close();
	    			}
	    		}
    		}
    	}		
	}
	
	/**
	 * Returns null when the folder path is not found; any other engine error is rethrown.
	 */
	private Folder getViewsFolder()
	{
		ObjectStore os = handlerCtx.getSourceObjectStore().getFetchlessCEObject();
		String viewsFolderPath = new StringBuilder()
				.append("/IBM Case Manager/Solutions/")
				.append(handlerCtx.getSolutionName())
				.append("/")
				.append("Views")
				.append("/")
				.append(this.getViewTypeName())
				.toString();
		
		PropertyFilter pf = new PropertyFilter();
		pf.addIncludeProperty(new FilterElement(null, null, null, PropertyNames.SUB_FOLDERS, null));
		try
		{
			Folder viewsFolder = Factory.Folder.fetchInstance(os, viewsFolderPath, null);
			return viewsFolder;
		}
		catch (EngineRuntimeException e)
		{
			if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
			{
				return null;
			}
			else
			{
				throw e;
			}
		}
	}

	/**
	 * Deletes children depth first so that each folder is empty when folder.delete is called on
	 * it.
	 */
	private void deleteFolder(File folder)
	{
		File[] containees = folder.listFiles();
		if(containees.length != 0)
		{
			for (File f : containees) 
			{
				if(f.isDirectory())
				{
					deleteFolder(f);
				}
				else
				{
					f.delete();
				}
			}
		}
		//the folder is empty, delete it
		folder.delete();
		
	}
	
	/**
	 * Tries mkdirs up to six times in total; a final failure is only traced, and the later file
	 * write then fails instead.
	 */
	private void createFolder(File folder)
	{
		int numRetry = 0;
		int maxRetry = 5;
		boolean successCreate = false;
		if(!folder.mkdirs())
		{
			while(numRetry < maxRetry)
			{
				successCreate = folder.mkdirs();
				if(successCreate)
				{
					break;
				}
				numRetry++;
			}
			if(!successCreate)
			{
				CaseMgmtLogger.trace(logger, "could not create folder " + folder.getAbsolutePath());
			}
		}
	}
	
	private void labelView(Document doc)
	{
		Id viewId = doc.get_Id();
		// The reference name becomes the key later passed to setConfiguration.
		String referenceName = (doc).getProperties().getStringValue("CmAcmReferenceName");
		labeledViews.put(referenceName, viewId);
	}
	
	private String getViewsDeploymentFolderPath(){
		//get tmp folder path of current OS
		String tmpFolderPath = System.getProperty("java.io.tmpdir");
		String prefix = ((CaseDeploymentHandlerContext)handlerCtx).getSolutionPrefix();
		String targetOsName = handlerCtx.getTargetObjectStore().fetchCEObject().get_SymbolicName();
		// For example, tmpdir "/tmp", target store "TOS" and prefix "P" give "/tmp/views/TOS/P",
		// and views of type "Case" are extracted under "/tmp/views/TOS/P/Case".
		String viewsDeploymentFolderPath = tmpFolderPath + File.separator + "views" + File.separator + targetOsName + File.separator + prefix;
		return viewsDeploymentFolderPath;
	}
	
	/** Return the name of the type of views that this handler operates on
	 * @return The name of the view type
	 */
	protected abstract String getViewTypeName();
	
	/**
	 * Called once per labelled view, after its content has been extracted.
	 */
	protected abstract void setConfiguration(String referenceName, Id viewId);

	protected abstract void setDefaultViewName();

}
