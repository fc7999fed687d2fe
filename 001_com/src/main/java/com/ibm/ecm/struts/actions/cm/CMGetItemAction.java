package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.PartsMimeTypeMediator;
import com.ibm.ecm.mediator.cm.CMItemMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.mm.sdk.common.DKComponentTypeAttrGroupDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDataObjectNotFound;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieve an Item - with or without child item obejcts.
 */
public class CMGetItemAction extends CMBaseAction {
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "serverName = " + serverName); //$NON-NLS-1$

		String action = request.getParameter("action");
		Logger.logDebug(this, methodName, request, "Request Parameter: action = " + action); //$NON-NLS-1$

		if ((action != null) && action.equals("getPartMimeTypes")) {
			String[] docIds = request.getParameterValues("docid");
			//
			// create the mediator
			//
			PartsMimeTypeMediator mimetypeMediator = new PartsMimeTypeMediator(
					request, getResources(request), request.getLocale());
			// Registered on the request before any retrieval, so it is in place even when the loop
			// below fails.
			request.setAttribute("mediator", mimetypeMediator); //$NON-NLS-1$
			//
			// retrieve the item
			//
			DKDatastoreICM dsICM = getDataStore(request); // datastore
			// Serializes all use of the session's datastore, so concurrent requests on the same
			// connection do not interleave retrievals; the JSON is written inside the lock.
			synchronized (dsICM) {
				try {
					// get the connection
					CMConnection connection = getConnection(request);					

					// Only base attributes and the parts list with part attributes are needed to
					// read each part's MIME type.
					DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
					.createInstance(connection.getDatastore());
					dkRetrieveOptions.baseAttributes(true);
					dkRetrieveOptions.partsList(true);
					dkRetrieveOptions.partsAttributes(true);
					
					Map items = new HashMap();
					// Any failure aborts the whole loop, so setItems is never called with a
					// partial map; the client gets only the error.
					for (String docId : docIds) {
						// retrieve item
						CMItem item = connection.retrieveItem(docId,
								request, dkRetrieveOptions);
						// create string array of mime types
						int partCount = item.getContentCount();
						// One slot per content part, in part order; an item with no parts yields
						// an empty array rather than no entry.
						String[] values = new String[partCount];
						for ( int i = 0; i < partCount; i++ ) {
							CMObject part = item.getContent(i);
							values[i] = part.getMimeType();
						}
						// Keyed by docid, so a docid repeated in the request keeps a single entry.
						items.put(docId, values);
					}					
					mimetypeMediator.setItems(items);
				} catch (Exception e) {
					logFDC(request, response, null, methodName);
					Logger.logError(this, methodName, request, e);
					// pass the message to the mediator
					mimetypeMediator.addError("error.exception.general", e
							.getMessage());
				}

				// write the mediator as JSON
				writeJSONMediator(request, response);
			}
		} else {
			// Called only for its side effect of loading the resource bundle; the result is not
			// kept.
			getResources(request); // resource bundle
			CMItemMediator criteriasMediator = (CMItemMediator) getMediator(request);

			String itemTypeName = request.getParameter("template_name"); //$NON-NLS-1$
			Logger.logDebug(this, methodName, request, "itemTypeName = " + itemTypeName); //$NON-NLS-1$

			String pid = request.getParameter("docid"); //$NON-NLS-1$
			Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + pid); //$NON-NLS-1$

			//
			// Get the repository config and pass it to the mediator
			//
			RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(
					request);
			criteriasMediator.setRepositoryConfig(repositoryConfig);

			//
			// retrieve the item
			//
			DKDatastoreICM dsICM = getDataStore(request); // datastore
			// Serializes use of the shared datastore across requests; everything up to writing the
			// JSON runs under this lock.
			synchronized (dsICM) {
				try {
					// get and set configuration info (date formats)
					getConfigInfo(request);

					// get the connection
					CMConnection connection = getConnection(request);

					DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
							.createInstance(dsICM);
					dkRetrieveOptions.baseAttributes(true);
					dkRetrieveOptions.basePropertyAclName(true);
					// Part content bytes are not fetched; only the parts list and part attributes
					// are.
					dkRetrieveOptions.resourceContent(false);
					dkRetrieveOptions.basePropertyCheckedOutDetails(true);
					dkRetrieveOptions.partsList(true);
					dkRetrieveOptions.partsAttributes(true);
					
					if ( CMBaseUtil.apiAndServerVersionAtOrNewer(
							dsICM, 8, 4, 2, 2) ) {
						dkRetrieveOptions.behaviorPartsAttributesCoreOnly(true);
					}					

					// Use childListOneLevel to retrieve only the children of this
					// Item instance.
					dkRetrieveOptions.childListOneLevel(true);
					// Child attributes are needed because the child values are read through
					// getAttrItems further down.
					dkRetrieveOptions.childAttributes(true);

					// retrieve item
					CMItem item = connection.retrieveItem(pid, request,
							dkRetrieveOptions);

					// The requested item type name may differ from the actual
					// entity name of the item (e.g. in case); use the entity
					// name so that the correct item type is retrieved.
					String entityName = item.getEntityName();
					// A null template_name also differs, so the entity name always wins when the
					// two do not match exactly.
					if (!entityName.equals(itemTypeName)) {
						itemTypeName = entityName;
						Logger.logDebug(this, methodName, request, "Actual itemTypeName = " + itemTypeName); //$NON-NLS-1$
					}

					item.setItemState(1);
					item.setDateFormats(getDateFormats()); // pass the dateformats

					if (item.getVersionControl() == CMItem.ITEM_TYPE_VERSION_CONTROL_BY_APPLICATION) {
						criteriasMediator.setVersionDefByApp(true);
					}

					//
					// Set up the item type info
					//
					criteriasMediator.setItemTypeName(itemTypeName);
					// set the date formats to pass into a date picker
					criteriasMediator.setDateFormats(getDateFormats());
					// Retrieve defs for the item type and attributes
					DKDatastoreDefICM dsDefICM = (com.ibm.mm.sdk.common.DKDatastoreDefICM) dsICM
							.datastoreDef();
					// Uses the corrected entity name, so the definition matches the item actually
					// retrieved.
					DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM
							.retrieveEntity(itemTypeName);

					DKSequentialCollection compTypes = null;

					// An unknown item type is reported as an error, but the item detail below is
					// still built.
					if (itemType != null) {
						criteriasMediator.setItemType(itemType);
						criteriasMediator.setItemTypeDescription(itemType
								.getDescription());

						// Get the entity(itemTypes) attributes
						DKSequentialCollection attrColl = (DKSequentialCollection) itemType
								.listAllAttributes();
						criteriasMediator.setAttrColl(attrColl);

						// Reference attributes (attribute group type 99)
						dkCollection referenceAttributes = itemType
								.listAttrGroups(99);
						criteriasMediator.setReferenceAttributes(referenceAttributes);


						// Get sub entities(components)
						compTypes = (DKSequentialCollection) itemType
								.listSubEntities();
						criteriasMediator.setChildComponents(compTypes);
					} else {
						criteriasMediator.addError("error.class.notfound");
					}

					//
					// Set up the item detail info
					//
					// Add base and extended properties of parent item(plus
					// child item properties).
					Hashtable<String, Object> attrNameValuePairs = new Hashtable<String, Object>();

					// Add name-value pairs to hashtable(these will be parent
					// base and extended properties with the exception of
					// child item related properties.
					String[] attrNames = item.getAttrName();
					Object[] attrValues = item.getAttrValues();
					// attrNames and attrValues are parallel arrays: value i belongs to name i.
					for (int i = 0; i < attrNames.length; i++) {
						// Hashtable rejects null keys and values, so every name and value put here
						// must be non-null.
						attrNameValuePairs.put(attrNames[i], attrValues[i]);
					}

					// Add extended property info for references
					dkCollection referenceAttributes = itemType != null ? itemType
							.listAttrGroups(99) : null;
					if (referenceAttributes != null) {
						dkIterator iter = referenceAttributes.createIterator();
						if (iter != null) {
							while (iter.more()) {
								DKComponentTypeAttrGroupDefICM attrGroup = (DKComponentTypeAttrGroupDefICM) iter
										.next();
								
			           			// dataId returns 0 when the DDO has no data item with this name;
			           			// DDO data ids start at 1.
			           			short dataidx = item.getDDO().dataId( "ATTR", attrGroup.getName() );						
								if ( dataidx != 0 ) { 
			             			// For a reference attribute group, the data item is the
			             			// referenced DDO, and its pid string is what gets stored.
			             			DKDDO ddo = (DKDDO)item.getDDO().getData( dataidx );			            		
									DKPidICM referencePid = ddo!=null?(DKPidICM)ddo.getPidObject():null;
									if ( referencePid != null ) {
										attrNameValuePairs.put(attrGroup
												.getName(), referencePid
												.pidString());
									}
								}
							}
						}
					}
					

					// Add sub component(child item) info
					// Loop through the subcomponent entities we have and grab
					// the associated items
					dkIterator iter = compTypes != null ? compTypes.createIterator() : null;
					// Each child component type adds one hashtable entry per attribute, built from
					// all instances of that type.
					while (iter != null && iter.more()) {
						DKComponentTypeDefICM compType = (DKComponentTypeDefICM) iter
								.next();
						Logger.logDebug(this, methodName, request,
								"     - " + compType.getName() + ":  " + compType.getDescription()); //$NON-NLS-1$ //$NON-NLS-2$
						CMItem[] childComponentInstances = item
								.getAttrItems(compType.getName());
						if (childComponentInstances != null
								&& childComponentInstances.length > 0) {
							// Names and types come from the first instance only; every instance of
							// the same component type is assumed to share this attribute order,
							// since index i is reused for each one at the value lookup below.
							attrNames = childComponentInstances[0]
									.getAttrNames();
							// Stuff child component attributes into the 
							// hashtable(from the first child obj of a given entity).
							for (int i = 0; i < attrNames.length; i++) {
								String attrName = attrNames[i];
								short attrType = childComponentInstances[0]
										.getAttrType(attrName);

								// Composite key, for example component "Addr" and attribute "City"
								// give "Addr@$City".
								String childAttrName = compType.getName()+"@$"+attrName;
								Logger.logDebug(this, methodName, request, "     - add " + childAttrName); //$NON-NLS-1$								

								// One value per child instance, in instance order: three children
								// give an array of length 3 where index j is child j's value.
								Object[] childAttrValues = new Object[childComponentInstances.length];
								for (int j=0; j < childComponentInstances.length; j++) {
									// type 48 is a reference (DDO) attribute
									if ( attrType == 48 )  {
										// Retrieve the referenced item if any (single string id)
										try {
											CMItem[] items = childComponentInstances[j].getAttrItems(attrName);
											// With no referenced item the slot stays null; when
											// the lookup throws, it is set to "" instead.
											if ( items.length > 0 ) {
												for ( int ri=0; ri < items.length; ri++ ) {
													CMItem refItem = items[ri];
													childAttrValues[j] = refItem.getPidString();
													// only the first referenced item is used
													break;
												}
											}
										} catch ( Throwable t ) {
											// No referenced item or other error, this catch 
											// allows us to return the parent item
											childAttrValues[j] = "";
										}
									} else {
										// Positional lookup: relies on the same attribute order as
										// in the first instance.
										childAttrValues[j]=childComponentInstances[j].getAttrValues()[i];
									}
								}
								
								if (  childAttrValues != null  ) {
									attrNameValuePairs.put(childAttrName,
											childAttrValues);
									Logger.logDebug(this, methodName, request, "     - added " + childAttrName); //$NON-NLS-1$
								}
							}
						}
					}

					// Stored before the item, and only when no exception occurred above.
					criteriasMediator.setAttrNameValuePairs(attrNameValuePairs);
					criteriasMediator.setItem(item);

				} catch (Exception e) {
					// Perform the FDC - First Data Capture
					logFDC(request, response, null, methodName);
					Logger.logError(this, methodName, request, e);

					// A missing item gets its own message key with no arguments; every other
					// failure carries the exception text.
					if (e instanceof DKDataObjectNotFound) {
						criteriasMediator.addError("items.notfound", new Object[0]);
					} else {
						criteriasMediator.addError("error.exception.general", e
								.getMessage());
					}
				}
				// Reached on success and on failure, so the client always receives the mediator,
				// with or without errors.
				writeJSONMediator(request, response);
			}
		}
		Logger.logExit(this, methodName, request);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#validateRequest(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// Every request passes here; problems surface from executeAction as mediator errors.
		return true;
	}

	/**
	 * Create a CMItemMediator
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		CMItemMediator criteriasMediator = new CMItemMediator(request,
				getResources(request), request.getLocale());
		return criteriasMediator;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#getConfigInfo(javax.servlet.http.HttpServletRequest)
	 */
	public void getConfigInfo(HttpServletRequest request) throws Exception {
		// Get the repository config to get the date formats
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(
				request);
		// Without a repository config the previously set formats are kept, which may be null.
		if (repositoryConfig != null) {
			// pass the formats back
			setDateFormats(WCDateFormat.getDateFormats(request,
					repositoryConfig));
		}
	}

	/**
	 * Set by getConfigInfo and read by executeAction; it is state on the action instance rather
	 * than on the request.
	 */
	private WCDateFormat wcDateFormats = null;

	public void setDateFormats(WCDateFormat wcDateFormats) {
		this.wcDateFormats = wcDateFormats;
	}

	public WCDateFormat getDateFormats() {
		return wcDateFormats;
	}

	/**
	 * Setup whatever information we need to perform the first data capture (FDC)
	 * 
	 * @param request
	 *          The HttpServletRequest.
	 * @param methodName
	 *          The method name that is failing.
	 * @param param
	 *          The parameter if any.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "serverName = " + serverName); //$NON-NLS-1$

		String itemTypeName = request.getParameter("template_name"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "itemTypeName = " + itemTypeName); //$NON-NLS-1$

		String pid = request.getParameter("docid"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + pid); //$NON-NLS-1$

		String desktopName = request.getParameter("desktop"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "desktopName = " + desktopName); //$NON-NLS-1$
	}

}
