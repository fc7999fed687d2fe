/*
 * Produces the permission JSON for one item by passing its access control list and flags to
 * CM8SecurityUtils.createJSONFromACL. The datastore, the ACL and the flags are set through the
 * setters first. The conversion runs while the datastore's monitor is held, and its result is
 * returned in place of the base mediator's JSON rather than added to it.
 */
package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.cm8.CM8SecurityUtils;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class CMGetItemPermissionMediator extends BaseMediator {
	private static final long serialVersionUID = -733907114996440510L;

	private AccessControlList acl;
	
	/**
	 * The three flags are passed unchanged to createJSONFromACL, which decides how they shape the
	 * output.
	 */
	private boolean isFolder = false;
	
	private boolean isItemTypeLevelSecurity = false;
	
	/**
	 * Must be set before toJSONObject, which synchronizes on it.
	 */
	private DKDatastoreICM dsICM;	
	
	private boolean hasSetACLPriv = false;

	public void setDKDataStore(DKDatastoreICM dsICM) {
		this.dsICM = dsICM;
	}		
	
	public AccessControlList getAcl() {
		return acl;
	}

	public void setAcl(AccessControlList acl) {
		this.acl = acl;
	}

	public CMGetItemPermissionMediator(HttpServletRequest request,
			MessageResources messages, Locale locale) {
		super(request, messages, locale);
	}
	
	public void setIsFolder(boolean isFolder){
		this.isFolder = isFolder;
	}
	
	public void setItemTypeLevelSecurity(boolean isItemTypeLevelSecurity){
		this.isItemTypeLevelSecurity = isItemTypeLevelSecurity;
	}
	
	public void setHasSetACLPriv(boolean hasSetACLPriv){
		this.hasSetACLPriv = hasSetACLPriv;
	}
	
	@Override
	public JSONObject toJSONObject() {
		
		String methodName="toJSONObject";
		
		Logger.logEntry(this, methodName, request);		
		JSONObject jsonObj;
		
		// Holding the datastore's monitor keeps other code that locks the same datastore from
		// using it during the conversion.
		synchronized (dsICM) {		
				jsonObj = CM8SecurityUtils.createJSONFromACL(request, dsICM, acl, isFolder, isItemTypeLevelSecurity, this.hasSetACLPriv);
		}
		
		
		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObj.toString()); //$NON-NLS-1$
		Logger.logExit(this, methodName, request);	
		
		return jsonObj;
	}
}
