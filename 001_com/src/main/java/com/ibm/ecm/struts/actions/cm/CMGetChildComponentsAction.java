/*
 * Returns, as JSON, the attribute values of every instance of one named child component of a
 * stored item. executeAction reads the request parameters, locks the shared datastore, loads date
 * formats and the item with its one-level children, and resolves the item type from the item's
 * actual entity. It then fills the mediator with the type's attributes, sub-entities and a table
 * of per-child values. The whole response is written while still holding the lock. Any exception
 * becomes a general error on the mediator instead of escaping.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMChildComponentsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action for getting the attribute values of the child components of the indicated document.
 * 
 */
public class CMGetChildComponentsAction extends CMBaseAction {

	/**
	 * Written by getConfigInfo and read when the parent item is built, so getConfigInfo must run
	 * first or the item gets a null format; it stays null when no repository config is found.
	 */
	private WCDateFormat wcDateFormats = null;	
	
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		CMChildComponentsMediator childComponentsMediator = (CMChildComponentsMediator)getMediator(request);
		
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);

		String itemTypeName = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "itemTypeName = " + itemTypeName);

		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + pid);	
		
		String childName = request.getParameter("child_name");
		Logger.logDebug(this, methodName, request, "Child name = " + childName);			
		
		DKDatastoreICM dsICM = getDataStore(request);
		
		// Synchronize on the datastore to allow only one request to be
		// processed at a time
		synchronized (dsICM) {

			try{
							
				// Runs before the parent CMItem is built so getDateFormats returns this request's
				// formats.
				getConfigInfo(request);
				
				CMConnection connection = getConnection(request);
				// The connection setting is copied so the mediator can decide whether attribute
				// display names carry their group prefix.
				childComponentsMediator.setIncludeAttrGroupInAttrDisplayName(connection.getIncludeAttrGroupInAttrDisplayName());
				
				// Create the parent DDO
				DKDDO ddoItem = (DKDDO)dsICM.createDDO(pid);
		
				// Create the parent CMItem
		 		CMItem item = new CMItem (request, connection, ddoItem, "");
		 		// This item wraps a DDO made only from the pid; it is used just to read the entity
		 		// name. The child values come from cmItem below.
		 		item.setItemState(1);
		 		item.setDateFormats(getDateFormats());
		 		
				// The options ask for base attributes plus one level of children with their
				// attributes, which is all the child loop reads.
				DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());			
		
				dkRetrieveOptions.baseAttributes(true);
				dkRetrieveOptions.childListOneLevel(true);
				dkRetrieveOptions.childAttributes(true);							
				
				CMItem cmItem = connection.retrieveItem(pid, request, dkRetrieveOptions);

				// Check if the instance is using a different template
				String entityName = item.getEntityName();
				// The template_name parameter may be stale; the stored item's entity wins. A null
				// entity name throws here and ends in the general error below.
				if (!entityName.equals(itemTypeName)) {
					itemTypeName = entityName; 
					Logger.logDebug(this, methodName, request, "Actual itemTypeName = " + itemTypeName);	
				}
				
				childComponentsMediator.setItemTypeName(itemTypeName);
				childComponentsMediator.setSelectedChildName(childName);
				childComponentsMediator.setLibraryServerLocale(request.getLocale());
			
				DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
				DKComponentTypeDefICM itemType = (DKComponentTypeDefICM)dsDefICM.retrieveEntity(itemTypeName);

				DKSequentialCollection compTypes = null;
				
				// When the type is unknown an error is added, compTypes stays null, the loop is
				// skipped and an empty table is still set on the mediator.
				if(itemType != null) {
					
					childComponentsMediator.setItemType(itemType);
					childComponentsMediator.setItemTypeDescription(itemType.getDescription());

					DKSequentialCollection attrColl = (DKSequentialCollection)itemType.listAllAttributes();
					childComponentsMediator.setAttrColl(attrColl);
					compTypes = (DKSequentialCollection)itemType.listSubEntities();
					childComponentsMediator.setChildComponents(compTypes);	

				} else {

					// Error - itemtype not found
					childComponentsMediator.addError("error.class.notfound");
				}

				// get child component instances
				Hashtable attrNameValuePairs = new Hashtable();
				// A null iterator stands in for a missing type so the loop condition covers both
				// cases.
				dkIterator iter = (compTypes != null) ? compTypes.createIterator() : null;		
				while(iter != null && iter.more()){				
					DKComponentTypeDefICM compType = (DKComponentTypeDefICM)iter.next();
					Logger.logDebug(this, methodName, request, "     - " + compType.getName() + ":  " + compType.getDescription());

					// Only the sub-entity whose name equals child_name is read, and the break
					// stops after the first match. A null child_name matches nothing and leaves
					// the table empty.
					if (compType.getName().equals(childName)){
						CMItem[] childComponentInstances = cmItem.getAttrItems(compType.getName());
						if (childComponentInstances != null && childComponentInstances.length > 0){
							// Attribute names and types come from the first instance only, and
							// index i is reused into every instance's getAttrValues, so all
							// instances must list attributes in the same order.
							String[] attrNames = childComponentInstances[0].getAttrNames();

							for (int i=0; i<attrNames.length; i++){
								String attrName = attrNames[i];
								short attrType = childComponentInstances[0].getAttrType(attrName);
								
								// Keys join component and attribute names, e.g. child "Addr" with
								// attribute "City" gives "Addr@$City".
								String childAttrName = compType.getName() + "@$" + attrName;
								
								Logger.logDebug(this, methodName, request, "     - add " + childAttrName);
								// One slot per instance: with 3 instances, slot j holds instance
								// j's value for this attribute.
								Object[] childAttrValues = new Object[childComponentInstances.length];
								for(int j=0; j<childComponentInstances.length; j++){
									if (attrType == 48){
										// reference: use the pid of the first referenced item
										try{
											CMItem[] items = childComponentInstances[j].getAttrItems(attrName);
											// The inner loop breaks on its first pass, so only
											// items[0]'s pid is stored; with no referenced items
											// the slot stays null, and any failure stores an empty
											// string.
											if (items.length > 0){
												for (int ri = 0; ri < items.length; ri++){
													CMItem refItem = items[ri];
													childAttrValues[j] = refItem.getPidString();
													break;
												}
											}
										} catch (Throwable t){
											childAttrValues[j] = "";
										}									
									} else {
										childAttrValues[j] = childComponentInstances[j].getAttrValues()[i];
									}
								}

								if (childAttrValues != null) {
									attrNameValuePairs.put(childAttrName, childAttrValues);
									Logger.logDebug(this, methodName, request, "     - added " + childAttrName);
								}
							}
						}
						break;
					}						
				}				

				childComponentsMediator.setAttrNameValuePairs(attrNameValuePairs);
				
			}catch(Exception e){
				// Parameters are logged for diagnostics before the error is recorded; values
				// already set on the mediator are kept.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				childComponentsMediator.addError("error.exception.general", e.getMessage());
			}

			// Written inside the lock so the response is built before another request can use the
			// datastore.
			writeJSONMediator(request, response);
			
		} // synchronize on DKDatastoreICM

		Logger.logExit(this, methodName, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		
		// No parameter is checked here; a missing docid or child_name shows up later as an
		// exception or an empty table.
		return true;

	}
	
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		
		CMChildComponentsMediator childComponentsMediator = new CMChildComponentsMediator (request, getResources(request), request.getLocale());
				
		return childComponentsMediator;
		
	}

	
	/**
	 * @throws Exception 
	 * 
	 * Get the date formats required for displaying dates for the
	 * current user.
	 * 
	 * @param request
	 */
	@Override
	public void getConfigInfo(HttpServletRequest request) throws Exception {
		
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
		if (repositoryConfig != null) {
			// Formats are derived from the request together with the repository config.
			this.setDateFormats(WCDateFormat.getDateFormats(request, repositoryConfig));
		}
		
	}
	
	/**
	 * @param newWCDateFormats
	 */
	@Override
	public void setDateFormats(WCDateFormat newWCDateFormats) {
		this.wcDateFormats = newWCDateFormats;
	}
	
	/**
	 * @return WCDateFormat
	 */
	@Override
	public WCDateFormat getDateFormats () {
		return this.wcDateFormats;
	}
	
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {

		// Only logs the identifying request parameters at info level; response and param are not
		// used.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
		
		String itemTypeName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "itemTypeName = " + itemTypeName);

		String pid = request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + pid);	

		String desktopName = request.getParameter("desktop");
		Logger.logInfo(this, methodName, request, "desktopName" + " = " + desktopName);
		
	}	
		
}
