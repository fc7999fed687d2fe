package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMGetItemPermissionMediator;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.cm8.CM8SecurityService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.mm.sdk.common.DKACLData;
import com.ibm.mm.sdk.common.DKAccessControlListICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKPrivilegeSetICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Build the permission for an object.
 */
public class CMGetItemPermissionAction extends CMBaseAction
{
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this,methodName,request);

		CMGetItemPermissionMediator permissionMediator = (CMGetItemPermissionMediator) getMediator(request);

		// get the connection
		CMConnection connection = getConnection(request);
		// The same datastore object is used as the lock below, so requests on this connection run
		// one at a time.
		DKDatastoreICM dsICM = connection.getDatastore();				
		
		// tell the mediator the datastore
		permissionMediator.setDKDataStore( dsICM );

		// Create and retrieve the ddo
		synchronized( dsICM )
		{
			try
			{
				String id = request.getParameter("docid"); //$NON-NLS-1$
				Logger.logDebug(this,methodName,request,"docid:" + id); //$NON-NLS-1$

				CM8SecurityService securityService = new CM8SecurityService(
						request, dsICM); 
				// Retrieve the object
				DKDDO icmddo = (DKDDO)dsICM.createDDOFromPID( id );

				DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
				dkRetrieveOptions.baseAttributes( true );
				dkRetrieveOptions.basePropertyAclName( true );
				
				// A version number of "0" is turned into version 1 together with the
				// latest-version option, so the newest version is what gets retrieved.
				if ((((DKPidICM) icmddo.getPidObject()).getVersionNumber())
						.equals("0")) { // version 0: retrieve the latest version
					((DKPidICM) icmddo.getPidObject()).setVersionNumber("1");
					dkRetrieveOptions.functionVersionLatest(true);
				}

				// Only base attributes and the ACL name are loaded; that is enough for the ACL and
				// item-type checks that follow.
				icmddo.retrieve( dkRetrieveOptions.dkNVPair() );

				//dump the ddo information
				dumpDdo( request, icmddo );

				// retrieve the ACL
				AccessControlList acl = null;
				try {
					acl = securityService.retrieveACL(icmddo); //get acl associated with item
				} catch ( com.ibm.ecm.security.SecurityException se) {
					// Error 1002 (no ACL) leaves acl null and continues; any other security error
					// falls through to the general catch.
					if ( se.getErrorID() != com.ibm.ecm.security.SecurityException.INSUFFICIENT_PRIVILEGES) { // no ACL error is ok
						throw se;
					}
				}
				permissionMediator.setAcl(acl);
				
				//check to see if the user has privilege set to change the ACL
				permissionMediator.setHasSetACLPriv(CMBaseUtil.checkAuthorization(getCommonPrivilege(request,icmddo,dsICM),83));
				
				// check to see if this object is a folder based on the item-type property
				boolean isFolder = false;

				// ensure the property exists
				short propID = icmddo.propertyId( "item-type" ); //$NON-NLS-1$
				// A non-positive id means the property is absent, and the item is then treated as
				// not a folder.
				if ( 0 < propID ){
					Object obj = icmddo.getProperty( propID );
					// The property is expected to hold a Short; unboxing gives the numeric item
					// type.
					short val = (Short)obj;

					// item type 2 is a folder
					if ( val == 2){
						isFolder = true;
					}
				}

				// need to provide this information back to the mediator
				permissionMediator.setIsFolder( isFolder );	
				
				// The entity is looked up by the name derived from the pid's object type, not from
				// a request parameter.
				CMEntity entity = connection.getEntity(CMBaseUtil._getEntityName(icmddo.getPidObject().getObjectType()));
				boolean isItemTypeLevelSec = entity.isItemTypeLevelACL();
				
				// need to provide this information back to the mediator
				permissionMediator.setItemTypeLevelSecurity(isItemTypeLevelSec);	
				
			} catch (Exception e) {
				// Perform the FDC - First Data Capture
				logFDC(request,response,null,methodName);
				Logger.logError( this, methodName, request, e );
				// pass the message to the mediator
				permissionMediator.addError("error.exception.general",e.getMessage());
			}

			Logger.logExit(this,methodName,request);
		}
		// write the mediator as JSON
		writeJSONMediator(request,response);	
	}


	/**
	 * Prints out the ACL for debug purposes.
	 * @param request
	 * @param acl
	 * @throws DKException
	 * @throws Exception
	 */
	private void printACL(HttpServletRequest request, DKAccessControlListICM acl ) throws DKException, Exception
	{
		final String methodName="printACL"; //$NON-NLS-1$
		Logger.logDebug(this,methodName,request,"  ACL = " + acl.getName() + " (" + acl.getDescription() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		Logger.logDebug(this,methodName,request,"Contains " + acl.getACLType() + " type"); //$NON-NLS-1$ //$NON-NLS-2$
		Logger.logDebug(this,methodName,request,"ID " + acl.getID()); //$NON-NLS-1$
		Logger.logDebug(this,methodName,request,"Has acl rules:  " + acl.getACLData().isEmpty() ); //$NON-NLS-1$
		
		// Walks each ACL entry and logs its privilege set and user or group name.
		dkCollection coll = acl.listACLData();
		dkIterator iter = coll.createIterator();
		Logger.logDebug(this,methodName,request,"Has user data " + iter.more()); //$NON-NLS-1$
		
		while( iter.more() )
		{
			DKACLData aclData = (DKACLData)iter.next();
			DKPrivilegeSetICM privSet = (DKPrivilegeSetICM)aclData.getPrivilegeSet();
			Logger.logDebug(this,methodName,request,"    " + privSet + " --> " + privSet.getName()); //$NON-NLS-1$ //$NON-NLS-2$
            
			short patronType = aclData.getPatronType();
			Logger.logDebug(this,methodName,request,"    " + patronType + " --> " + patronType); //$NON-NLS-1$ //$NON-NLS-2$
            
			String usrGrpName = aclData.getUserGroupName();
			
			// patron type 0 is a user
			if ( patronType == 0 )
			{
				Logger.logDebug(this,methodName,request,"    " + usrGrpName + " --> " + privSet.getName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{        	
				Logger.logDebug(this,methodName,request,"    " + usrGrpName + " --> " + privSet.getName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Prints all of the data in the ddo of our item using the data index number
	 * and the data name.
	 * 
	 * @param request
	 * @param ddoItem
	 */
	private void dumpDdo(HttpServletRequest request, DKDDO ddoItem )
	{
		final String methodName="dumpDdo"; //$NON-NLS-1$
		Logger.logEntry(this,methodName,request);
		// Skips the whole dump, including the per-item ACL lookups, when debug logging is off.
		if ( !Logger.isDebugLogged() )
		{
			return;
		}

		try
		{
			Logger.logDebug(this,methodName,request,"--------------------------------------------------------"); //$NON-NLS-1$
			Logger.logDebug(this,methodName,request,"ddoItem pid:   " + ddoItem.getPidObject().pidString() ); //$NON-NLS-1$
			Logger.logDebug(this,methodName,request,"Number of Attributes / Data Items: " + ddoItem.dataCount() ); //$NON-NLS-1$
			// Data ids are 1-based and the upper bound is inclusive: a DDO with 5 items is read at
			// ids 1 to 5.
			for (short dataid=1; dataid<=ddoItem.dataCount(); dataid++) 
			{
				// this will return the data name(arg name) and data value, cast value as appropriate
				String name = ddoItem.getDataName( dataid );
				Object value = ddoItem.getData(dataid);
				Short type = (Short) ddoItem.getDataPropertyByName(dataid, "type");
				
				// retrieve the ACL property
				try
				{
					Logger.logDebug(this,methodName,request,"retrieve ACL property from ddo"); //$NON-NLS-1$
					// A lookup failure here is only logged; it never stops the dump.
					short propertyID = ddoItem.propertyId("SYSROOTATTRS.ACLCODE"); //$NON-NLS-1$
					String aclName = (String)ddoItem.getProperty(propertyID);
					Logger.logDebug(this,methodName,request,"aclName: " + aclName); //$NON-NLS-1$
				}
				catch( Exception ee )
				{
					Logger.logDebug(this,methodName,request,"No ACL property found. Setting Item object ACL to null."); //$NON-NLS-1$
				}
				
				// Every switch branch overwrites this, including the default case.
				String typeDescription = "To Be Determined...";
				switch( type.intValue() )
				{
				    case 2048:
				    	typeDescription  = "Array"; 
				    	break;
				    case 11:
				    	typeDescription = "Byte Array"; 
				    	break;
				    case 1024:
				    	typeDescription = "Collection"; 
				    	break;
				    case 50:
				    	typeDescription = "Data Object Base"; 
				    	break;
				    case 7:
				    	typeDescription = "Date"; 
				    	break;
				    case 48:
				    	typeDescription = "DDO"; 
				    	break;
				    case 1072:
				    	typeDescription = "DDO Collection"; 
				    	break;
				    case 6:
				    	typeDescription = "Decimal"; 
				    	break;
				    case 1071:
				    	typeDescription = "DKLinkCollection"; 
				    	break;
				    case 10:
				    	typeDescription = "Double"; 
				    	break;
				    case 5:
				    	typeDescription = "Float"; 
				    	break;
				    case 4:
				    	typeDescription = "Long"; 
				    	break;
				    case 3:
				    	typeDescription = "Short"; 
				    	break;
				    case 1:
				    	typeDescription = "String"; 
				    	break;
				    case 8:
				    	typeDescription = "Time"; 
				    	break;
				    case 9:
				    	typeDescription = "Timestamp"; 
				    	break;
				    case 0:
				    	typeDescription = "Undefined"; 
				    	break;
				    case 49:
				    	typeDescription = "XDO"; 
				    	break;
				    case 1073:
				    	typeDescription = "XDO Colleciton"; 
				    	break;
				    default:
				    	// Codes not listed are logged with their raw number, for example "Unknown
				    	// (12)".
				    	typeDescription = "Unknown (" + type + ")"; 
				    	break;
				}
				
				if ( value != null )
				{
					Logger.logDebug(this,methodName,request,"Data Item '"+name+"' of type '"+typeDescription+"' with value: " + value  ); //$NON-NLS-1$ //$NON-NLS-2$
				}
				else
				{
					Logger.logDebug(this,methodName,request,"Data Item '"+name+"' of type '"+typeDescription+"' with value: " + null  ); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		catch( DKUsageError e )
		{
			Logger.logError( this, methodName, request, e );
		}
		Logger.logDebug(this,methodName,request,"--------------------------------------------------------"); //$NON-NLS-1$
		Logger.logExit(this,methodName,request);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#validateRequest(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	protected boolean validateRequest( HttpServletRequest request, HttpServletResponse response )
	{
		final String methodName="validateRequest"; //$NON-NLS-1$
		Logger.logEntry(this,methodName,request);

		BaseMediator baseMediator = getMediator(request);

		// get the serverName
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logDebug(this,methodName,request,"Request Parameter: repositoryId = " + serverName); //$NON-NLS-1$
		// Whitespace-only values count as missing; both checks run, so both errors can be reported
		// together.
		if (serverName == null || serverName.trim().length() == 0)
		{
			baseMediator.addError("error.parm.null","repositoryId"); //$NON-NLS-1$
			setRequestHasErrors(request,true);
		}

		// get the docid
		String id = request.getParameter("docid"); //$NON-NLS-1$
		Logger.logDebug(this,methodName,request,"Request Parameter: docid = " + id); //$NON-NLS-1$
		if (id == null || id.trim().length() == 0)
		{
			baseMediator.addError("error.parm.null","docid"); //$NON-NLS-1$
			setRequestHasErrors(request,true);
		}

		Logger.logExit(this,methodName,request);
		// False when either parameter check above flagged the request.
		return !getRequestHasErrors(request);
	}

	/**
	 * Creates a specific mediator for this action.
	 * @param request The http servlet request.
	 * @return The mediator.
	 */
	protected BaseMediator createMediator( HttpServletRequest request )
	{
		CMGetItemPermissionMediator mediator = new CMGetItemPermissionMediator(request,
				getResources(request), request.getLocale());
		// add the mediator to the request
		request.setAttribute("mediator", mediator); //$NON-NLS-1$
		return mediator;
	}

	/**
	 * Setup whatever information we need to perform the first data capture (FDC)
	 * 
	 * @param request
	 *            The HttpServletRequest.
	 * @param methodName
	 *            The method name that is failing.
	 * @param param
	 *            The parameter if any.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param,
			String methodName)
	{
		// get the serverName
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request,
				"Request Parameter: repositoryId = " + serverName); //$NON-NLS-1$

		// get the docid
		String id = request.getParameter("docid"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "Request Parameter: docid = " + id); //$NON-NLS-1$
	}
}
