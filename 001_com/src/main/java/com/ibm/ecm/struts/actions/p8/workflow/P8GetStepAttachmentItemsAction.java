package com.ibm.ecm.struts.actions.p8.workflow;

import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.Attachment;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWException;
import filenet.vw.api.VWParameter;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

/*
 * Helper class for creating step attachment items
 */
public class P8GetStepAttachmentItemsAction extends P8BaseAction {

	/**
	 * Reads the attachment array held in one step parameter and returns it as search-result hits.
	 * Each attachment resolves to its repository object when a repository config matches. Errors
	 * inside the try block go to the mediator, and the JSON mediator is written afterwards either
	 * way.
	 */
	@Override
	protected void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// get message resources
		MessageResources resources = getResources(request);

		// always read attributes as UTF-8
		request.setCharacterEncoding("UTF-8");
				
		// get repository id
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
			
		// get queue name
		String queueName = request.getParameter("queue_name"); 
		// This decodes a second time on top of the container's own decoding, so a '+' in the
		// parameter value becomes a space here.
		String decodedQueueName = queueName != null ? URLDecoder.decode( queueName, "UTF-8") : null;
		Logger.logDebug(this, methodName, request, "queueName = " + decodedQueueName);
		
		// get wob num
		String wobNum = request.getParameter("wob_num");
		Logger.logDebug(this, methodName, request, "wobNum = " + wobNum);
		
		// get instruction sheet id
		String instrSheetIdStr = request.getParameter("instr_sheet_id");
		Logger.logDebug(this, methodName, request, "instrSheetId = " + instrSheetIdStr);
		// Stays null when the parameter is absent or empty. A non-numeric value throws
		// NumberFormatException here, before the try block, so it does not become a mediator
		// error.
		Integer instrSheetId = null;
		if( instrSheetIdStr != null && instrSheetIdStr.length() > 0 )
			instrSheetId = Integer.valueOf( instrSheetIdStr );
		
		// get work order id
		String workOrderIdStr = request.getParameter("work_order_id");
		Logger.logDebug(this, methodName, request, "workOrderId = " + workOrderIdStr);
		Integer workOrderId = null;
		if( workOrderIdStr != null && workOrderIdStr.length() > 0 )
			workOrderId = Integer.valueOf( workOrderIdStr );
		
		// get parameter name
		String parameterName = request.getParameter("step_parameter");
		String decodedParameterName = URLDecoder.decode( parameterName, "UTF-8");
		Logger.logDebug(this, methodName, request, "parameterName = " + decodedParameterName);
		
		// check if we only needed to return folders
		String filterType = request.getParameter("filter_type");
		Logger.logDebug(this, methodName, request, "filterType = " + filterType);

		VWStepElement stepElement = null;
		VWAttachment[] attachments = null;
		ConfigInterface configInterface = null;
		DesktopConfig desktopConfig = null;
				
		// get mediator
		P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator) getMediator(request);

		try
		{				
			// get the connection
			P8Connection connection = getConnection(request);
					
			// All workflow and content calls for this request share the connection, so they are
			// serialized on it. Other requests holding the same connection wait here.
			synchronized (connection)
			{
				// retrieve the vw session
				VWSession vwSession = P8Workflow.getVWSession(connection, request);
				
				// try and load step element
				stepElement = P8Workflow.getStepElementFromCache(request, wobNum, instrSheetId, workOrderId);
				
				// The cache is keyed by wob num, instruction sheet id and work order id. On a miss
				// the element comes from the queue, or, with no queue name, from the launch
				// version and attachment id.
				if( stepElement == null ) {
					// retrieve the step element from the queue
					if( decodedQueueName != null && decodedQueueName.length() != 0 ) {
						stepElement = P8Workflow.retrieveStepElement(request, resources, vwSession, decodedQueueName, wobNum, instrSheetId, workOrderId, true);
						// cache with the wob num, instr sheet id and work order id
						P8Workflow.cacheStepElement(request, stepElement, wobNum, instrSheetId, workOrderId);
					} else {
						// otherwise load the attachment based on the launch id/attachment id
						String launchVersion = request.getParameter("launch_version");
						Logger.logDebug(this, methodName, request, "launchVersion = " + launchVersion);
						String attachmentId = request.getParameter("attachmentId");
						Logger.logDebug(this, methodName, request, "attachmentId = " + attachmentId);
						
						// retrieve the step element from the launch id
						stepElement = P8Workflow.createStepElement(request, vwSession, launchVersion, attachmentId);
						// A launch-created element is cached under the work object number it
						// reports rather than the wob_num parameter. That number also becomes the
						// parent document id of the results.
						if( stepElement != null) {
							// save the step element in the cache
							P8Workflow.cacheStepElement(request, stepElement, stepElement.getWorkObjectNumber(), instrSheetId, workOrderId);
							searchResultsMediator.setParentDocID(stepElement.getWorkObjectNumber());
						}
					}
				}
				
				// retrieve the parameter from the step element
				VWParameter parameter = stepElement.getParameter(decodedParameterName);
				
				// retrieve the attachments from the parameter
				attachments = (VWAttachment[]) P8Workflow.getValue(parameter);
				
				// retrieve the config value from the configuration interface
				configInterface = GlobalConfigHelper.getConfigInterface(request);
				desktopConfig = configInterface.getDesktopConfig(request);
						
				// determine if we should show the folders only
				boolean foldersOnly = false;
						
				// Only the exact value "folderSearch" limits hits to folders. A missing or
				// different filter_type returns every attachment type.
				if( filterType != null && filterType.equals("folderSearch") )
					foldersOnly = true;
						
				// map the attachments into pe items
				ArrayList hits = new ArrayList();
				
				// collect the documents and their repository configs while mapping the attachments
				ArrayList<Document> p8Docs = new ArrayList<Document>();
				// Kept parallel to p8Docs, so entry i of each belongs to the same attachment; add
				// to both together.
				ArrayList<RepositoryConfig> p8Repos = new ArrayList<RepositoryConfig>();
				// A document lands here only when sharing is enabled for the desktop and Box
				// sharing is enabled for its repository.
				ArrayList<Document> boxEnabledRepoDocs = new ArrayList<Document>();
				// Each attachment kept yields exactly one hit. That hit is the resolved object, or
				// a placeholder Attachment when no repository config or object is found.
				for( int i = 0; i < attachments.length; i++ )
				{
					VWAttachment attachment = attachments[i];
					
					// An attachment with neither id nor version has nothing to resolve, so it
					// produces no hit, not even a placeholder.
					if( attachment == null || (attachment.getId() == null && attachment.getVersion() == null))
						continue;
					
					// skip if not a folder and foldersOnly true
					if( foldersOnly && attachment.getType() != 2 )
						continue;

					Object pe = null;
					String objectStoreName = attachment.getLibraryName();
									
					// Matched on the request repositoryId and the attachment's library name. A
					// null result sends the attachment to the placeholder branch below.
					RepositoryConfig repoConfig = P8Workflow.getRepositoryConfig(desktopConfig, repositoryId, objectStoreName);
					
					if( repoConfig != null ) {
						// get the persistable object
						pe = P8Workflow.getPersistableObject(request, connection, attachment);
						
						if( pe != null ) {
							hits.add(pe);
							// only documents are collected for the social and Box properties
							if( pe instanceof Document ) 
							{
								p8Docs.add((Document) pe);
								p8Repos.add(repoConfig);
								
								//save the docs that has Box enabled repository for processing box related properties such as Shared Link
								if (desktopConfig.getShareEnabled() && repoConfig.isBoxShareEnabled())
									boxEnabledRepoDocs.add((Document) pe);
							}
							
							// add the class description of the object
							ClassDescription classDescription = ((IndependentlyPersistableObject)pe).get_ClassDescription();
							// Every resolved object, folder or document, is cast to
							// IndependentlyPersistableObject so its class description can describe
							// the result columns.
							searchResultsMediator.addClassDescription( classDescription );
							
						} else {
							// we failed to retrieve the PE item so add a fake PE item
							Attachment p8Attachment = createAttachment(request, attachment);
							hits.add(p8Attachment);
						}
					} else {
						// we failed to retrieve the repository config so add a fake PE item
						Attachment p8Attachment = createAttachment(request, attachment);
						hits.add(p8Attachment);
					}	
				}
				
				// add default class description
				ObjectStore os = connection.getObjectStore(); //returns Content Engine object store
				// The connection's object store supplies the base "Document" class description, so
				// system columns are described even when no attachment resolved. A null store is
				// only logged; the fetch below is still attempted.
				if( os != null) Logger.logDebug(this, methodName, request, "Class description object store = "+os.get_DisplayName());
				else Logger.logDebug(this, methodName, request, "Class description object store = null, can not get basic system properties");
				ClassDescription classDescription = Factory.ClassDescription.fetchInstance(os, "Document", null);
				searchResultsMediator.addClassDescription(classDescription);
				
				// Create a data bean to store the necessary information for the
				// search results.
				P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
				searchResultsBean.setHits(hits);		
				
				// fill the mediator	
				searchResultsMediator.setSearchResultsBean(searchResultsBean);
				searchResultsMediator.setPageSize(pageSize);

				// disable column sorting
				searchResultsMediator.setAddColumnSorting(false);
				// widen the name column
				searchResultsMediator.setNameColumnWidth("20em");
				
				// set the default columns if they exist
				RepositoryConfig repositoryConfig = configInterface.getRepositoryConfig(request);	
				String[] folderDefaultColumns = null;
				// Default columns come from the request's repository config, not from the configs
				// of the individual attachments.
				if( repositoryConfig != null) {
					folderDefaultColumns = repositoryConfig.getFolderDefaultColumns();
					// An array holding a single null or empty column counts as unset, so the
					// mediator keeps its own columns.
					if( folderDefaultColumns != null ) {
						// set the default columns only if there is more than one column or a single non-empty column
						if( folderDefaultColumns.length > 1 || 
							(folderDefaultColumns.length == 1 && 
							 folderDefaultColumns[0] != null && 
							 folderDefaultColumns[0].length() > 0 )
						  )
							searchResultsMediator.setDisplayColumns(folderDefaultColumns);
					}
				}

				// retrieve the social properties and set for each of the repo docs
				if( p8Docs.size() > 0 ) {
					// The request repository's defaults come first, then any social summary column
					// from the attachment repositories, without duplicates. For example, defaults
					// {Name, Modified} plus a repository listing {Name, S}, where S is social,
					// give {Name, Modified, S}.
					ArrayList<String> columns = new ArrayList<String>();
					if( folderDefaultColumns != null )
						columns.addAll( Arrays.asList( folderDefaultColumns ) );
					
					// for each repository config, add any social default column that is not yet in the list
					for( RepositoryConfig config : p8Repos ) {	
						String[] folderColumns = config.getFolderDefaultColumns();
						for( int i=0; folderColumns != null && i<folderColumns.length; i++ ) {
							if( P8SocialCollaborationProxy.isSocialSummaryProperty( folderColumns[i] ) &&
								!columns.contains( folderColumns[i]) ) {
								columns.add(folderColumns[i]);
							}
						}
					}
					
					// check if any of the columns have a social property
					boolean hasSocialColumn = false;
					// The combined list replaces the display columns, and social data is fetched,
					// only when it contains at least one social column. Otherwise the columns set
					// above stand.
					for( String column : columns ) {
						if( P8SocialCollaborationProxy.isSocialSummaryProperty(column) ) {
							hasSocialColumn = true;
							break;
						}
					}
					
					if( hasSocialColumn ) {
						searchResultsMediator.setDisplayColumns( columns.toArray(new String[columns.size()]) );
						// set the social properties
						searchResultsMediator.setExtraProperties( P8SocialCollaborationProxy.retrieveSocialSummaryData(connection, p8Docs));
					}
					
					// Every Box document was also added to p8Docs, so checking it inside this
					// block loses none.
					if (boxEnabledRepoDocs.size()>0)
						searchResultsMediator.setBoxCollaborationProperties(P8SocialCollaborationProxy.retrieveBoxSummaryData(connection, boxEnabledRepoDocs));
				}
			}
		}
		catch (final VWException vwexc)
		{
			// add the error to the mediator
			Logger.logError(P8GetStepAttachmentItemsAction.class, methodName, request, vwexc);
			// Both catches report under the general error key with the exception message instead
			// of rethrowing.
			searchResultsMediator.addError("error.exception.general", vwexc.getMessage());
		}
		catch(Exception e)
		{
			// Add error to the mediator
			logFDC(request, response, null, methodName);
			// logFDC is overridden below to do nothing.
			Logger.logError(P8GetStepAttachmentItemsAction.class, methodName, request, e);
			searchResultsMediator.addError("error.exception.general", e.getMessage());
		}
		
		writeJSONMediator(request, response);
		
		Logger.logExit(this, methodName, request);

		return;
	}

	/**
	 * Builds a placeholder hit from the attachment's own fields, so an item whose repository
	 * object cannot be loaded still appears in the list.
	 */
	private Attachment createAttachment(HttpServletRequest request,
			VWAttachment attachment) {

		Attachment peAttachment = null;
		
		// get attributes
		String id = attachment.getId();
		String name = attachment.getAttachmentName();
		String objectType = "document";
		
		int libraryType = attachment.getLibraryType();
		// folder attachments are reported as folders unless the library type is 5
		if (libraryType != 5 && attachment.getType() == 2)
		{
			objectType = "folder";
		}
		
		String libraryName = attachment.getLibraryName();
		String version = attachment.getVersion();

		// create a file attachment
		peAttachment = new Attachment(request, name, objectType,
				libraryName, id, version);
		
		return peAttachment;
	}
	
	/**
	 * This mediator is built with the request's connection and is also stored as the "mediator"
	 * request attribute.
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// get the connection
		P8Connection connection = getConnection(request);
		
		// Create P8 mediator that can be converted to json
		P8SearchResultsMediator searchResultsMediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
		
		// add mediator object to the request
		request.setAttribute("mediator", searchResultsMediator);
		
		return searchResultsMediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		// nothing to log
	}

	/**
	 * No request is rejected before executeAction runs.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) 
	{
		return true;
	}
}
