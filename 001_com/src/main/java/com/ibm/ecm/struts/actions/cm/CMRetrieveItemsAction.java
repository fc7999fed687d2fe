package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDataObjectNotFound;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/************************************************************************
 * 
 * Implements the retrieve icm items action.
 *
 ************************************************************************/
 public class CMRetrieveItemsAction extends CMBaseAction  {

    @Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {

    	String serverName = request.getParameter("repositoryId");
    	String itemTypeName = request.getParameter("template");
        String pid =  request.getParameter("docid");

		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
		Logger.logInfo(this, methodName, request, "Request Parameter: itemTypeName = " + itemTypeName);
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + pid);

	}

    /**
     * <p>
     * Performs the extended action.
     * </p>
     * 
     * @param request
     *            the servlet request
     * @param response
     *            the servlet response
     */
	@Override
	protected void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }

        CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator) getMediator(request);
		try {
			
			// Get required query parameters
			String serverName  = request.getParameter("repositoryId");
			Logger.logDebug(this, methodName, request,
					"Request Parameter: serverName = " + serverName);
			if (validateParam(serverName) == false) {
				searchResultsMediator.addError("error.parm.null", "repositoryId");
				setRequestHasErrors(request, true);
			}

			String[] pids =  request.getParameterValues("docid");
			if (pids == null || pids.length == 0) {
				searchResultsMediator.addError("error.parm.null", "docid");
				setRequestHasErrors(request, true);
			}

			// Optional version for each document id
			String[] versions = request.getParameterValues("version");
			
			// Get optional query parameters
			String adminRoot = request.getParameter("adminRoot");
			Logger.logDebug(this, methodName, request,
					"Request Parameter: adminRoot = " + adminRoot);

			if (getRequestHasErrors(request) == false) {
				
				CMConnection connection = getConnection(request);
				Logger.logDebug(this, methodName, request,"got connection");
				DKDatastoreICM dsICM = connection.getDatastore();
				Logger.logDebug(this, methodName, request,"got datastore");
				
				// Block until it is okay to run the query
				synchronized (dsICM) {
					Logger.logDebug(this, methodName, request,"about to retrieve");
					// Get objects
					CMSearchResults wcSearchResults = new CMSearchResults(request, connection);
					Vector<CMItem> resultsVector = new Vector<CMItem>();
					
					boolean singleItemRetrieve = (pids.length == 1);
					for (int i = 0; i < pids.length; i++) {
						String pid = pids[i];
						String version = cleanVerParam(pids, versions, i);
						if (version != null && (version.isEmpty() || version.equalsIgnoreCase("current") || version.equalsIgnoreCase("released") || version.equalsIgnoreCase("0"))) {
							DKPidICM dkpid = new DKPidICM( pid );
							dkpid.setVersionNumber( "0" );
							pid = dkpid.pidString();							
						}
						Logger.logDebug(this, methodName, request,
								"Request Parameter: documentID = " + pid);
						
						if (validateParam(pid) == false) {
							if (singleItemRetrieve) {
								searchResultsMediator.addError("error.parm.null", "docid");
								setRequestHasErrors(request, true);
							} else {
								continue;  
							}
						}

						CMItem item = null;
						boolean errorOccurred = false;
						DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
						boolean itemNotFound = false;
						try {
							// Special case the root when the adminRoot flag is set
							if ((pid.equals("/")) && (adminRoot != null && adminRoot.length()>0) && (adminRoot.equalsIgnoreCase("true"))) {
								item = retrieveAdminRootItem(request, dsICM);
							} else {
								item = retrieveItem(request, dsICM, pid);
								if (item.isRetrieved() == false) {
									item = null;
									errorOccurred = true;
									itemNotFound = true;
								} 
							}
							
						} catch(DKException de) {
							item = null;
							itemNotFound = (Object) de instanceof DKDataObjectNotFound;
							if (pid.equals("/") && de.getErrorId() == 7255) {
								// no access to the / folder on this repository
								resultsVector.add(null);
							} else {
								Logger.logError(this, methodName, request,"Unable to retrieve item by id: \"" + pid + "\"", de);
								errorOccurred = true;
							}
						} catch(Throwable e) {
							Logger.logError(this, methodName, request,"Unable to retrieve item by id: \"" + pid + "\"", e);
							item = null;
							errorOccurred = true;
						}
						if (errorOccurred) {
							// If there was an error, report the error
							// Errors are only reported on a single item retrieve
							DKPidICM pidICM = (pid.equals("/")) ? null : new DKPidICM(pid);
							
							if (itemNotFound && singleItemRetrieve && pidICM != null && "ICMSearch".equals(pidICM.getObjectType())) {
								// if the item was not found and the bookmark is a saved search, report different error to be displayed in the add bookmark dialog
								searchResultsMediator.addError("error.exception.opensearchnotfound", pid);
								setRequestHasErrors(request, true);
							} else if (itemNotFound && singleItemRetrieve && pidICM != null && "ICMTeamspace".equals(pidICM.getObjectType())) {
								// if the item was not found and the bookmark is a Teamspace, report different error to be displayed in the add bookmark dialog
								searchResultsMediator.addError("openTeamspace.error.failed.bookmark", pid);
								setRequestHasErrors(request, true);
							} else if (singleItemRetrieve) {
								// single item retrieve
								if (itemNotFound && pid.equals("/")) {
									// If no permission on / root folder, report an error
									searchResultsMediator.addError("repository.error.nopermissions", dsICM.datastoreName());
								} else {
									// If the item was not found, report an error
									searchResultsMediator.addError("items.notfound");
								}
								setRequestHasErrors(request, true);
							}
						} else if (item != null) {
							// retrieve the item type definition and set to the mediator
							String itemTypeName = item.getEntityName();
							DKComponentTypeDefICM itemType = (DKComponentTypeDefICM)dsDefICM.retrieveEntity(itemTypeName);
							searchResultsMediator.setItemType(itemType);

							// set all the reference attributes
							dkCollection referenceAttributes = itemType.listAttrGroups(99);
							searchResultsMediator.setReferenceAttributes(referenceAttributes);
							// set all the child components
							DKSequentialCollection compTypes = (DKSequentialCollection)itemType.listSubEntities();
							searchResultsMediator.setChildComponents(compTypes);
							// set all the date formats
							searchResultsMediator.setDateFormats(WCDateFormat.getDefaultDateFormats(request));
							
							resultsVector.add(item);

							if (! pid.equals("/")) {

								Hashtable<String, Object[]> attrNameValuePairs = new Hashtable<String, Object[]>();
								dkIterator iter = compTypes.createIterator();
								while (iter.more()) {
									DKComponentTypeDefICM compType = (DKComponentTypeDefICM)iter.next();
									Logger.logDebug(this, methodName, request, "     - " + compType.getName() + ":  " + compType.getDescription() );
									CMItem[] childComponentInstances = item.getAttrItems(compType.getName());
									if (childComponentInstances != null && childComponentInstances.length > 0) {
										String[] attrNames = childComponentInstances[0].getAttrNames();
										for (int z=0;z<attrNames.length;z++) {
											String attrName = attrNames[z];
											short attrType = childComponentInstances[0].getAttrType(attrName);
											String childAttrName = compType.getName() + "@$" + attrName;
											Logger.logDebug(this, methodName, request, "     - add " + childAttrName);
											Object[] childAttrValues = new Object[childComponentInstances.length];
											for (int j=0;j<childComponentInstances.length;j++) {
												if (attrType == 48) {
													try {
														CMItem[] items = childComponentInstances[j].getAttrItems(attrName);
														if (items.length > 0) {
															for(int ri=0;ri<items.length;ri++) {
																CMItem refItem = items[ri];
																childAttrValues[j] = refItem.getPidString();
																break;
															}
														}
													} catch (Throwable t) {
														childAttrValues[j] = "";
													}
												} else  {
													childAttrValues[j] = childComponentInstances[j].getAttrValues();
												}
											}
											if (childAttrValues != null) {
												attrNameValuePairs.put(childAttrName, childAttrValues);
												Logger.logDebug(this, methodName, request, "     - added " + childAttrName);
											}
										}
									}
								}
								searchResultsMediator.setAttrNameValuePairs(attrNameValuePairs);
							}
						}
					}
					wcSearchResults.newResults(resultsVector, false, false, false);
					searchResultsMediator.setSearchResults(wcSearchResults);
				}
			}
			
		} catch (Exception e) {
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request,e);
			String action = request.getParameter("action");
			if ((action != null) && (action.equalsIgnoreCase("favorite"))) {
				searchResultsMediator.addError("error.exception.favoriteNotFound");
			} else if ((action != null) && (action.equalsIgnoreCase("browseFolder"))) {
				searchResultsMediator.addError("exception.browse.folder.notfound");
			} else {
				searchResultsMediator.addError("error.exception.general", e.getMessage());
			}
			setRequestHasErrors(request, true);
		} finally {
			writeJSONMediator(request, response);
		}

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Retrieve an item by its pid, or the root folder if the pid is "/".
	 * <p>
	 * @param request HTTPServletRequest object
	 * @param dsICM DKDatastoreICM
	 * @param pid the item pid
	 * @return the retrieved item
	 * @throws Exception
	 */
	public CMItem retrieveItem(HttpServletRequest request, 
							   DKDatastoreICM dsICM, 
							   String pid) throws Exception {

		String methodName = "retrieveItem";
		Logger.logEntry(this, methodName, request);

		CMItem item = null;
		DKDDO ddoItem = null;

		if (pid.equals("/")) {
			if (this.getRootFolderId() != null && this.getRootFolderId().length()>0 ) {
				pid = this.getRootFolderId();
				ddoItem = (DKDDO) dsICM.createDDOFromPID(pid);
			} else {
				ddoItem = (DKDDO) dsICM.getRootFolder();
			}
		} else {
			ddoItem = (DKDDO) dsICM.createDDOFromPID(pid);
		}
		
		CMConnection connection = getConnection(request);
		item = new CMItem(request, connection, ddoItem, "");
		item.setItemState(1);
		item.setDateFormats(WCDateFormat.getDefaultDateFormats(request));
		item.getAttrName();
		item.getAttrValues();
		Logger.logDebug(this, methodName, request,"item with pid " + item.getPidString() + " retrieve");
		
		Logger.logExit(this, methodName, request);

		return item;
	}
	
	/**
	 * Retrieve the root folder if the server is at version 8.4.3 or newer.
	 * <p>
	 * @param request HTTPServletRequest object
	 * @param dsICM DKDatastoreICM
	 * @return the root folder item, or null
	 * @throws Exception
	 */
	private CMItem retrieveAdminRootItem(HttpServletRequest request, 
							   DKDatastoreICM dsICM) throws Exception {

		String methodName = "retrieveAdminRootItem";
		Logger.logEntry(this, methodName, request);

		CMItem item = null;
		
		if (CMBaseUtil.serverVersionAtOrNewer( dsICM, 8, 4, 3, 0)) {
			DKDDO ddoItem = null;
			ddoItem = (DKDDO) dsICM.getRootFolder();
			
			CMConnection connection = getConnection(request);
			item = new CMItem(request, connection, ddoItem, "");
			item.setItemState(1);
			item.setDateFormats(WCDateFormat.getDefaultDateFormats(request));
			item.getAttrName();
			item.getAttrValues();
	        Logger.logDebug(this, methodName, request,"item with pid " + item.getPidString() + " retrieve");
		} 
		Logger.logExit(this, methodName, request);
        return item;
	}


    /**
     * <p>
     * Clean the value parameters and populate the values will null if the document array is not populated with versions
     * </p>
     * 
     * @param docIds
     *            the document parameter values
     * @param vParams
     *            the version parameter values
     * @return the cleaned version parameter value
     */
    private String cleanVerParam(String[] docIds, String[] vParams, int i) {
        String cleanvParams = null;
        if (vParams != null && vParams.length >= docIds.length) {
        	if (vParams[i] != null && vParams[i].length()>0 ) {
        		cleanvParams = vParams[i];
        	}
		}
        
        return cleanvParams;
    }

    /**
     * <p>
     * Creates and returns the mediator implementation for this action.
     * </p>
     * 
     * @param request
     *            the HTTP servlet request
     * @return the mediator instance
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        CMSearchResultsMediator searchResultsMediator = new CMSearchResultsMediator(request,
                getResources(request), request.getLocale());
        searchResultsMediator.setConnection(getConnection(request));
        return searchResultsMediator;
    }

    /**
     * <p>
     * Validates the request.
     * </p>
     * 
     * @param request
     *            the HTTP servlet request
     * @param response
     *            the HTTP servlet response
     * @return true if the request is valid, else false
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        boolean valid = true;
        
        String serverName  = request.getParameter("repositoryId");
        String pid =  request.getParameter("docid");

		if ( validateParam(serverName) == false  ||
			 validateParam(pid) == false){
        	valid = false;
        }
        
        return valid;
    }
    
    protected boolean validateParam(String value) {
    	boolean valid = true;
        if (value == null || 
        	value.trim().length() == 0 ||
        	value.equals("null")) {
        	valid = false;
        }
        return valid;
    }


}
