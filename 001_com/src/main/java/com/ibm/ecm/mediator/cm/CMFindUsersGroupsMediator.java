/*
 * Converts a Content Manager collection of user and group definitions into an items array of
 * objects with id, name, shortName and displayName. Callers set the connection, the collection,
 * the page size and the filters before toJSONObject, which holds the datastore's monitor while
 * walking the collection. Entries outside the configured domain are skipped, and when admin
 * exclusion is on, users whose privilege set holds ItemSuperAccess are skipped too. An exception
 * during the walk is recorded as a general error, and the items gathered before it are still
 * returned.
 */
package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAuthorizationMgmtICM;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKPrivilegeICM;
import com.ibm.mm.sdk.common.DKUserDefICM;
import com.ibm.mm.sdk.common.DKUserGroupDefICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.common.dkPrivilegeSet;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class CMFindUsersGroupsMediator extends BaseMediator {
	
	private CMConnection connection = null;
	
	/**
	 * When null, toJSONObject returns an empty items array.
	 */
	private dkCollection dkCol;

	/**
	 * Caps how many entries are added. The counter rises only for added entries, so skipped users
	 * and groups do not count; zero or a negative value never matches the counter, which starts at
	 * 1, so every entry is taken.
	 */
	private int pageSize;
	
	/**
	 * When set, users and groups whose domain name differs from it, ignoring case, are skipped;
	 * null turns the filter off.
	 */
	private String domainName;
	
	private boolean excludeAdminAccounts = false;

	public void setConnection(CMConnection connection) {
		this.connection = connection;
	}	
	
	public String getAdminDomainName() {
		return this.domainName;
	}

	public void setAdminDomainName(String domainName) {
		this.domainName = domainName;
	}
	
	protected CMFindUsersGroupsMediator(HttpServletRequest request,
			BaseMediator mediatorToLinkTo){
	
		super(request, mediatorToLinkTo);		
		
	}
	
	public CMFindUsersGroupsMediator(HttpServletRequest request,MessageResources messages, Locale locale) {
		super(request, messages, locale);
	}

	public dkCollection getUserGroupCollection(){
		return this.dkCol;
	}

	public void setUserGroupCollection(dkCollection dkCol){
		this.dkCol = dkCol;
	}
	
	public void setPageSize(int pageSize){
		this.pageSize = pageSize;
	}
	
	public void setExcludeICMAdmin(boolean value){
		this.excludeAdminAccounts = value;
	}
	
	@Override
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, this.request);

		JSONObject jsonObject = super.toJSONObject();
		
		JSONArray jsonUserGroup = new JSONArray();

		DKDatastoreICM dsICM = connection.getDatastore();
		synchronized (dsICM) {
		
			if (dkCol != null){


				try{
					
					DKAuthorizationMgmtICM authMgmt = null;
					
					DKPrivilegeICM itemSuperAccessPriv = null;
					
					// The privilege is fetched once before the loop, so each user check only
					// compares IDs.
					if (this.excludeAdminAccounts){
						

						authMgmt = CMUtil.getAuthorizationMgmt(dsICM);
						
						itemSuperAccessPriv = (DKPrivilegeICM) authMgmt.retrievePrivilege("ItemSuperAccess");			
					}
					
					
					dkIterator dkIter = dkCol.createIterator();
					int i=1;
					while(dkIter.more()){
						JSONObject jsonObj = new JSONObject();
						Object obj = dkIter.next();

						// Anything that is not a user definition is treated as a group definition.
						if (obj instanceof DKUserDefICM){
							DKUserDefICM user = (DKUserDefICM) obj;

							DKNVPair options[] = new DKNVPair[1];
							options[0] = new DKNVPair( "PRIV_TYPE", new Integer((int)user.getPrivSetCode()));

							DKDatastoreDefICM ds = ( DKDatastoreDefICM ) user.getDatastore().datastoreDef();
							ds.listEntities( options);						

							if (this.getAdminDomainName() != null){
								if (!user.getDomainName().equalsIgnoreCase(this.getAdminDomainName())){
									continue;
								}
							}

							// Both values are set only when admin exclusion is on, so this
							// privilege scan runs only then.
							if (authMgmt != null && itemSuperAccessPriv != null){
								// admin accounts have the item super access priv
								
								dkPrivilegeSet userPrivSet = authMgmt.retrievePrivilegeSet(user.getPrivSetCode());
								
								dkCollection userPrivs = userPrivSet.listPrivileges();
								
								boolean isAdmin = false;
								
								dkIterator privIterator = userPrivs.createIterator();
								while (privIterator.more()){
									DKPrivilegeICM userPriv = (DKPrivilegeICM) privIterator.next();
									// One matching privilege ID is enough to mark the user as an
									// admin, so the scan stops there.
									if (userPriv.getID() == itemSuperAccessPriv.getID()){
										isAdmin = true;
										break;
									}
								}
								
								if (isAdmin){
									continue;
								}
							}
							jsonObj.put("id",user.getName());
							jsonObj.put("name", user.getName());
							jsonObj.put("shortName", user.getName());
							String description = user.getDescription();
							// A missing or empty description falls back to the name, so a user
							// with no description shows its name as displayName.
							if (description == null || description.isEmpty()){
								description = user.getName();
							}
							jsonObj.put("displayName", description);
						} else {
							DKUserGroupDefICM group = (DKUserGroupDefICM) obj;

							if (this.getAdminDomainName() != null){
								if (!group.getDomainName().equalsIgnoreCase(this.getAdminDomainName())){
									continue;
								}
							}
							jsonObj.put("id",group.getName());
							jsonObj.put("name", group.getName());
							jsonObj.put("shortName", group.getName());
							String description = group.getDescription();
							if (description == null || description.isEmpty()){
								description = group.getName();
							}
							jsonObj.put("displayName", description);
						}
						jsonUserGroup.add(jsonObj);
						// With pageSize 2, the loop stops right after the second entry is added,
						// leaving any later entries unread.
						if (i == this.pageSize){
							break;
						}
						i++;
					}
				}catch (Exception e) {
					addError("error.exception.general", e.getMessage());
				}
			}
		}
		
		jsonObject.put("items", jsonUserGroup);
		
		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString()); //$NON-NLS-1$
		Logger.logExit(this, methodName, this.request);
		return jsonObject;
		
	}

}
