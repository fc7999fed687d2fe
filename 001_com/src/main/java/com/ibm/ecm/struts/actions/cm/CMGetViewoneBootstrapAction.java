package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ViewoneBootstrapMediator;
import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.ecm.util.viewone.ViewoneUtil;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKItemTypeRelationDefICM;
import com.ibm.mm.sdk.common.DKMimeTypeDefICM;
import com.ibm.mm.sdk.common.DKMimeTypeMgmtICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Initializes the ViewONE based document viewing/annotation facility, especially the information
 * required to pass along to ViewONE and link into ECM's document servlet.
 * 
 */
public class CMGetViewoneBootstrapAction extends CMBaseAction {

    @Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String METHOD_NAME = "executeAction"; //$NON-NLS-1$
		
		Logger.logEntry(this, METHOD_NAME, request);

		logFDC(request, response, null, METHOD_NAME);		// log the parameters
		
		// Only a case-insensitive "virtual" counts; a missing or other value leaves both document
		// flags false, so every annotation button but redact is hidden and redactions are not
		// saveable.
		String viewerValue = request.getParameter("viewer");
		boolean isVirtualViewer = viewerValue != null && viewerValue.equalsIgnoreCase("virtual");
		
		ViewoneBootstrapMediator mediator = (ViewoneBootstrapMediator) getMediator(request);
		// save off the converted location of GetContent on server
		String docUrl = mediator.getGetContentUrl();
		// Parameters are parsed from the GetContent URL, not from this request; missing keys stay
		// null and are decoded only when present.
		Map<String, String> docUrlMap = Util.getParameterMap(docUrl);
		String repositoryId = docUrlMap.get("repositoryId");
		String pid = docUrlMap.get("docid");
		
		repositoryId = repositoryId != null ? URLDecoder.decode(repositoryId, "UTF-8") : null;
		pid = pid != null ? URLDecoder.decode(pid, "UTF-8") : null;
		
		// use GetContent servlet to provide AnnotationProvider and update services in ViewONE
		String annoUrl = docUrl.replace("getDocument?", "getAnnotations?alt_output=V1&");
		mediator.setGetAnnotationUrl(annoUrl);
		String updateAnnoUrl = docUrl.replace("getDocument?", "updateAnnotations?alt_input=V1&");
		mediator.setUpdateAnnotationUrl(updateAnnoUrl);	
		mediator.setAnnotationHideContextButtons("save,text, hyperlink,behind, transparent,security");	
		mediator.setAnnotationHideContextButtonIds("note, freehand, stamp, arrow, highlight, text, transparent");
		mediator.setViewOneParameter("filenet", "false");
		mediator.setViewOneParameter("defaultPDFResolution", "200");		
		mediator.setViewOneParameter("annotationUnits", "");
		mediator.setViewOneParameter("filenetZOrderEnabled", "true");
		mediator.setViewOneParameter("annotationColorMask", "");
		mediator.setViewOneParameter("annotate", "true");
		mediator.setFilenetSystem(0);
		
		// Must run before annotationDefaults and the button set are chosen, since both read these
		// flags.
		CMDocumentFlags flags = getCMDocumentFlags(request, docUrlMap, repositoryId, isVirtualViewer, mediator);

		// redactions can only be saved when native (JSON) annotations are supported
		if (flags.bViewoneNativeSupported){
			mediator.setViewOneParameter("annotationDefaults", "redact {burnable=true} redactpoly {burnable=true} line {burnable=true} rectangle {burnable=true} " +
					"oval {burnable=true} arrow {burnable=true} openpoly {burnable=true} text {burnable=true} stamp {burnable=true} freehand {burnable=true}");
		}else{
			mediator.setViewOneParameter("annotationDefaults", "redact {burnable=true;saveable=false} redactpoly {burnable=true;saveable=false} line {burnable=true} rectangle {burnable=true} " +
					"oval {burnable=true} arrow {burnable=true} openpoly {burnable=true} text {burnable=true} stamp {burnable=true} freehand {burnable=true}");
		}
		
		// Redaction buttons
		// Viewer by default enables all redaction buttons
		if (flags.bAnnotationPartTypeFound){
			// Hide hyper link
			if (flags.bViewoneNativeSupported){
				// hide ruler and hyperlink
				mediator.setAnnotationHideButtons("angle, ruler, hyperlink");
			}else{
				// hide highlightpoly, openpoly, poly, ruler and hyperlink
				mediator.setAnnotationHideButtons("angle, highlightpoly, openpoly, poly, ruler, hyperlink");
			}
		}else{
			// Not Annotatable
			// hide all annotation buttons, except for redact and paging-related ones
			mediator.setAnnotationHideButtons("angle, highlightpoly, openpoly, poly, ruler, hyperlink, " +
					"line, rectangle, oval, arrow, openpoly, text, solidText, stamp, freehand, square, circle, highlight, note");
		}
		
		// find for part file name, if possible
		if (pid != null && pid.length() > 0){
			// A failed item lookup returns default flags: null file name, no part list and the
			// default tooltip.
			CMItemFlags itemFlags = getCMItemFlags(request, pid, repositoryId);
			
			mediator.setPartFileName(itemFlags.partFileName);		// pass along as a part file name
			// The part list is set only when the item has more than one part.
			if (itemFlags.partList != null){
				mediator.setContentElementList(itemFlags.partList);		// list of part numbers, base part first
			}
			if (itemFlags.skipCustomTooltip){
				mediator.setSkipCustomTooltip(true);					// skip the default viewer tooltip
			}
		}
		// Both redaction modes are set on every request, even when no docid was found.
		mediator.setRedactionSaveMode(ViewoneUtil.getRedactionSaveMode(request));			// determine the redaction save mode
		mediator.setRedactionAddDocumentMode(ViewoneUtil.getRedactionAddDocumentMode(request));	// determine whether add document is supported
		
		// write out the computed data and other formatted information to the viewer
		writeJSONMediator(request, response);										
		
		ViewerLogger.logExit(this, "executeAction");
	}
	
	/**
	 * Sets the versioning flags on the mediator only for the virtual viewer with canEdit true.
	 * Otherwise nothing is set and both returned flags are false.
	 */
	private CMDocumentFlags getCMDocumentFlags(HttpServletRequest request, Map<String, String> docUrlMap, String repositoryId, boolean isVirtualViewer, ViewoneBootstrapMediator mediator){
		
		String METHOD_NAME = "checkCheckoutAvailable"; //$NON-NLS-1$
		CMDocumentFlags flags = new CMDocumentFlags();
		
		if (isVirtualViewer){						// only does something for virtual viewer
			String canEdit = request.getParameter("canEdit");
			// if can checkout, we can run redaction
			if (canEdit != null && Boolean.valueOf(canEdit)){
	
			// Stays false when the repository, connection or template name is missing or the
			// lookup fails.
			boolean canCreateNewVersion = false;

			// returns the template name for the currently viewed document
			String templateName = docUrlMap.get("template_name");
			try {
				templateName = templateName != null ? URLDecoder.decode(templateName, "UTF-8") : null;	// produces a readble reference to the internal name of the item type
			} catch (UnsupportedEncodingException e) {
				Logger.logError(this, METHOD_NAME, request, e );
			}
			Logger.logDebug(this, METHOD_NAME, request, "Request Parameter: templateName = " + ((templateName != null) ? templateName : ""));
	
			if (repositoryId != null) {
				CMConnection connection = CMBaseAction.getConnection(request, repositoryId);
				if (connection != null && templateName != null){
					DKDatastoreICM ds = (connection.getDatastore());
					// Holds the datastore's lock so the definition and MIME type lookups do not
					// interleave with other threads using the same datastore object.
					synchronized(ds) {
						try {
							DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) ds.datastoreDef();
							/* look up the "application/vnd.ibm.v1json" mime type to
							 * detect availability of JSON annotation support
							 */
							String mimeType = "application/vnd.ibm.v1json";
	
							DKMimeTypeDefICM mimeTypeDef = null;
							
			                // Check for support of JSON annotations.
							DKMimeTypeMgmtICM mimeTypeMgmt = CMUtil.getMimeTypeMgmt(ds);
			                
			                if (mimeType != null && mimeType.length() > 0) {
			                	mimeTypeDef = mimeTypeMgmt.retrieveMimeType(mimeType.toLowerCase());
			                }
			                // JSON (native) annotations count as supported only when the
			                // repository defines this MIME type.
			                if (mimeTypeDef != null) {
			                	flags.bViewoneNativeSupported = true;
			                }
			                
							// A template that is not found ends in the catch below, leaving both
							// flags false.
							DKComponentTypeDefICM compTypeDef = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(templateName);
							
							// If value of compTypeDef is an object of type DKItemTypeDefICM then compTypeDef will
							// be returned as a DKItemTypeDefICM. Otherwise
							// retrieve the DKItemTypeDefICM that contains it by calling
							// compTypeDef.getItemTypeName()
							DKItemTypeDefICM itemTypeDef;
							if (compTypeDef instanceof DKItemTypeDefICM){
								itemTypeDef = (DKItemTypeDefICM) compTypeDef;
							}else{
								itemTypeDef = (DKItemTypeDefICM) dsDefICM.retrieveEntity(compTypeDef.getItemTypeName());
							}

							// Determine if we can create a new version.
							canCreateNewVersion = (itemTypeDef.getVersionControl() != 0);
							
							/* parts
							 */						
							flags.bAnnotationPartTypeFound = false;
		                    dkCollection parts = itemTypeDef.listItemTypeRelations();
		                    dkIterator iterPartTypes = parts.createIterator();
		                    DKItemTypeRelationDefICM partType = null;
		                    String partName = null;
		                    while (iterPartTypes.more()) {
		                        partType = (DKItemTypeRelationDefICM) iterPartTypes.next();
		                        partName = partType.getTargetItemTypeName();
		                        // if this document type can be annotated, we can create a version of it to post redactions to
	
		                        if (partName.equalsIgnoreCase("ICMANNOTATION")) {
		                        	flags.bAnnotationPartTypeFound = true;
		                            break;
		                        }
		                    }
						}catch(Exception e) {
							Logger.logError(this, METHOD_NAME, request, e );
		                }
						
					}
				}
			}
			
			mediator.setVersioningAvailable(canCreateNewVersion);
			// Reached only when canEdit is "true", so checkout is always reported available here.
			mediator.setVersionCheckoutAvailable((canEdit != null && Boolean.valueOf(canEdit)) ? true : false);
			}
		}
		return flags;
	}
	
	/**
	 * Every step fails independently: an exception only resets its own flag, and the other flags
	 * are still computed.
	 */
	private CMItemFlags getCMItemFlags(HttpServletRequest request, String pid, String urlRepositoryId){
		CMItemFlags flags = new CMItemFlags();
		
		int partCount = 0, baseContentPartNumber = 0;
		
		CMItem item;
		try {
			String repositoryId = request.getParameter("repositoryId");
			if (repositoryId == null) {
				repositoryId = urlRepositoryId;
			}
			CMConnection connection = CMBaseAction.getConnection(request, repositoryId);
			// retrieve item with its base attributes and parts
            DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
            dkRetrieveOptions.baseAttributes(true);
            dkRetrieveOptions.partsList(true);
            dkRetrieveOptions.partsAttributes(true);
			item = connection.retrieveItem(pid, request, dkRetrieveOptions);
			
			// do this while it is easy
			partCount = item.getContentCount();
			baseContentPartNumber = item.getBaseContentPartNumber();
		} catch (Exception e2) {
			item = null;
		}
		
		if (item != null){
			try {
				CMObject part = item.getContent(baseContentPartNumber);
	
				// The file name is looked up only for items with at least one content part.
				if (partCount > 0) {
					CMGetDocumentAction docAction = new CMGetDocumentAction();
					docAction.usePartFileName = true;
					flags.partFileName = docAction.getFileName(request, item, part,partCount,0,0);
				}					
			} catch (Exception e1) {
				flags.partFileName = null;
			}
			// Get part list, base part first
			try {
				// Assumes part numbers run from 0 to partCount-1. With base part 2 and partCount 4
				// the list is [2, 0, 1, 3].
				if (partCount > 1){
					HashSet<Integer> partNumberSet = new HashSet<Integer>();
					flags.partList = new ArrayList<Integer>();
					
					flags.partList.add(baseContentPartNumber);
					partNumberSet.add(baseContentPartNumber);
					
					for (int i = 0; i < partCount; i++){
						if (!partNumberSet.contains(i)){
							flags.partList.add(i);
						}
					}
				}
			} catch (Exception e1) {
				flags.partList = null;
			}
			try{
				int annotationCount = item.getAnnotationCount();
		        // Only the first annotation's MIME type is checked; any type other than JSON skips
		        // the custom tooltip.
		        if( annotationCount > 0 ) {
		        	CMObject annotation = item.getAnnotation( 0 );
		        	if (annotation != null){
		        		String annotationMimeType = annotation.getMimeType();
		        		if (!"application/vnd.ibm.v1json".equals(annotationMimeType)){
		        			flags.skipCustomTooltip = true;
		        		}
		        	}
		        }
			}  catch (Exception e1) {
				flags.skipCustomTooltip = false;
		    }
		}
		
		return flags;
	}
	
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		return new ViewoneBootstrapMediator(request, getResources(request), request.getLocale());
	}
	
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// The viewer cannot be set up without docUrl, so requests lacking it are rejected before
		// executeAction runs.
		return (request.getParameter("docUrl") != null);
	}
	
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response,
			Object params, String methodName) {
		Logger.logDebug(this, methodName, request, "docUrl = " + request.getParameter("docUrl")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	
	// pass around the flags that control various aspects of annotation with viewone
	private static class CMItemFlags {
		private String partFileName = null;
		private List<Integer> partList = null;
		private boolean skipCustomTooltip = false;
		
	}
	
	private static class CMDocumentFlags {
		private boolean bAnnotationPartTypeFound = false;
		private boolean bViewoneNativeSupported = false;
		
	}
	

}
