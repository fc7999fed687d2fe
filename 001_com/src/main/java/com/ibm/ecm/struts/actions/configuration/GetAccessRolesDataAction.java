/*
 * Handles a request for access-role data: it checks that the caller may view the requested
 * security topic, reads a roles JSON document, fetches the access-role configuration for each role
 * id and returns both lists through the mediator as JSON. The roles text comes from
 * getRolesFromLDAPServices, and executeBaseAction passes it an empty resource name, so the text it
 * returns comes from the roles.json file on the classpath. Given a non-empty JNDI name, that
 * method instead looks up a DataSource and keeps it and the name in static fields shared by every
 * instance. login is a standalone static helper that finds a user's entry in a directory and binds
 * as that entry.
 */
package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.mediator.AdminRolesDataMediator;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * The Get accessRoles configuration action
 * 
 */
public class GetAccessRolesDataAction extends AbstractAdminConfigurationAction implements Constants, ParamConstants
{
	private static final String COPYRIGHT = 
		"Licensed Materials - Property of IBM " +
		"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 " +
		"(program number 5724-J33) " +
		"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
		"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
		"(c) Copyright IBM Corp. 2004, 2006.  " +
		"All Rights Reserved. " +
		"US Government Users Restricted Rights Use, duplication or disclosure " +
		"restricted by GSA ADP Schedule Contract with IBM Corporation";
	/**
	 * Set by getRolesFromLDAPServices on each successful lookup; being static, it is shared by all
	 * instances and replaced by the most recent lookup.
	 */
	private static DataSource dataSource;
	/**
	 * Fallback JNDI name, overwritten when a user-defined name resolves, so later fallbacks use
	 * the last name that resolved.
	 */
	private static String defaultJNDIResource ="jdbc/CIWEBLDAPDS";

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.configuration.AbstractAdminConfigurationAction#executeBaseAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
    	String methodName = "executeAction ";
		Logger.logEntry( this, methodName, request);
		
        // The cast holds because createMediator below always builds an AdminRolesDataMediator.
        final AdminRolesDataMediator configMediator = (AdminRolesDataMediator)getMediator(request);
        
        ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

        String application = request.getParameter("application");
        String securityTopic= request.getParameter("securityTopic");

        // A null securityTopic skips the check. On failure checkViewRight has already added the
        // error and flagged the request, so the response carries only that error.
        if (!checkViewRight(request, configMediator, securityTopic)) {
			writeJSONMediator(request, response);
	        Logger.logExit(this, methodName, request);
	        return;		
        }
        try
        {
	        // An empty name selects the branch that reads the roles.json file.
	        String ldapServices="";
	        String jsonString = getRolesFromLDAPServices(ldapServices, request,response);
	      	JSONObject obj = JSONObject.parse(jsonString);
	      	// If the document has no "roles" entry this is null: no roles or configs are set, yet
	      	// the success message is still added below.
	      	JSONArray rolesData = (JSONArray) obj.get("roles");
	      	
	      	List<ConfigurationObject> configurationObjectArray = new ArrayList<ConfigurationObject>(rolesData == null ? 0 : rolesData.size());
	      	ConfigurationObject config;
	      	
	      	if(rolesData!=null)
	            {
		            for (int j = 0; j < rolesData.size(); j++) 
		            {
		            	JSONObject roleData = (JSONObject) rolesData.get(j);
		            	String id = (String) roleData.get("id");
		            	// One lookup per role, appended in role order, so index j in this list
		            	// matches index j in rolesData.
		            	config = configInterface.getAccessRoleConfig(application,id);
		            	configurationObjectArray.add(config);
		            }  
		            configMediator.setRoles(rolesData);
		            configMediator.setAccessRoleConfigs(configurationObjectArray);
	            }
	     	configMediator.addMessage("changeconfiguration.successful");
        }
        catch (Exception e) 
        {
            Logger.logError(this, methodName, request, e);
            // Any failure while reading, parsing or looking up roles becomes a general error
            // carrying the exception message, and the response is still written below.
            configMediator.addError("error.exception.general", e.getMessage());
        }
		
		// send response to client
		writeJSONMediator(request, response);
        Logger.logExit(this, methodName, request);
	}
	
	public synchronized String getRolesFromLDAPServices (String userDefinedLDAPJNDI, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
    	String methodName = "getRolesFromLDAPServices ";
		Logger.logEntry( this, methodName, request);
		StringBuffer jsonString = new StringBuffer();
		//Without a user defined LDAP resource, the roles are read from the bundled roles.json
		
		if(userDefinedLDAPJNDI==null || userDefinedLDAPJNDI.length()==0)
		{
			// If the resource is not on the classpath, url is null and the method returns an empty
			// string without an error.
			URL url = Config.class.getResource("/com/ibm/ecm/json/roles.json");
			InputStreamReader fr = null;

			if (url != null) 
			{	
				try 
				{ 
					// No charset is passed, so the platform default encoding decodes the file.
					fr  =  new InputStreamReader(url.openStream());
					// Reads in chunks of up to 100 chars, e.g. a 250-char file takes reads of 100,
					// 100 and 50 before read returns -1.
					char[] rawBuffer = new char[100];
					int len = -1;
					while ((len = fr.read(rawBuffer)) != -1) 
					{
					    jsonString.append(rawBuffer, 0, len);
					}
				} 
				catch (Exception e) 
				{ 
					Logger.logError(this, methodName, "Reading roles.json has failed", e);
					throw e;
				} 
				finally 
				{ 
					// Runs even when reading fails and the exception is rethrown, so the stream is
					// not left open.
					if (fr != null){
						fr.close();
					} 
				}
			}
		}		
		else //user defined LDAP services
		{
			InitialContext ctx = null;
			try
			{
				Logger.logInfo(this, methodName, request, "User defined LDAP JNDI resource: "+ (userDefinedLDAPJNDI==null?"null":userDefinedLDAPJNDI));
				ctx = new InitialContext(); 			
				if(userDefinedLDAPJNDI!=null && userDefinedLDAPJNDI.length()>0)
				{
					Logger.logInfo(this, methodName, request, "Initial context by using user defined LDAP JNDI resource "+userDefinedLDAPJNDI);
					dataSource = (DataSource) ctx.lookup(userDefinedLDAPJNDI);
					// Stored so a later NameNotFoundException retries with the last name that
					// resolved.
					defaultJNDIResource = userDefinedLDAPJNDI;
				}
				else
				{
					Logger.logInfo(this, methodName, request, "No user defined JNDI defined use default LDAP services configuration"+defaultJNDIResource);
					ctx = new InitialContext(); 	
					dataSource = (DataSource) ctx.lookup(defaultJNDIResource);
				}
			}
			catch (NameNotFoundException name)
			{
				//Fall back to the default LDAP service configuration
				Logger.logInfo(this, methodName, request, "Retry using default LDAP configuration "+defaultJNDIResource);
				ctx = new InitialContext(); 	
				// Retry with the default name; if this lookup also fails, its exception propagates
				// to the caller. Other naming errors are not caught here.
				dataSource = (DataSource) ctx.lookup(defaultJNDIResource);
			}
			Logger.logInfo(this, methodName, request, "Roles is loaded from LDAP service by JNDI resource "+defaultJNDIResource);
		}
	 	Logger.logExit(this, methodName, request);
		return jsonString.toString();
	}

	/**
	 * Returns true only when exactly one entry matches the user name and a simple bind with that
	 * entry's DN and the password succeeds; any NamingException is printed and yields false.
	 */
	public static boolean login(String server, int port, String userName, String password)
	{
        // Set up environment for creating initial context
	    Hashtable env = new Hashtable();
	    DirContext ctx = null;
	    try 
	    {
	        // Uses the JDK's LDAP provider over an ldaps URL, so the connection on the given port
	        // is made over TLS.
	        env.put(Context.INITIAL_CONTEXT_FACTORY,  "com.sun.jndi.ldap.LdapCtxFactory");
	        env.put(Context.PROVIDER_URL, "ldaps://" +server+":"+port+"/");
	        env.put(Context.SECURITY_AUTHENTICATION, "simple");
	        ctx = new InitialDirContext(env);
	        String base =  "o=sevenSeas";
	        // The {0} placeholder is filled from the filter arguments passed to search, which JNDI
	        // escapes, so the user name is not spliced into the filter text.
	        String filter  = "(&(objectClass=inetOrgPerson)(uid={0}))";
	        String dn;
	
	        // Create the search controls		
	        SearchControls searchCtls = new SearchControls();
	
	        //Specify the search scope
	        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
	        //Specify the attributes to return
	        String returnedAtts[]={};
	        // An empty attribute list asks for no attributes; only the entry's DN is needed.
	        searchCtls.setReturningAttributes(returnedAtts);
	        searchCtls.setReturningObjFlag(true);

        	dn = null;
        	NamingEnumeration enqctx=null;
	        enqctx = ctx.search(base, filter, new String[] { userName }, searchCtls);
	 
	        SearchResult result;
	        if (enqctx.hasMore()) 
	        {
	            result = (SearchResult) enqctx.next();
	            dn = result.getNameInNamespace();
	        }
	
	        // Throws for both zero matches and more than one match.
	        if (dn==null || enqctx.hasMore()) 
	        {
	            throw new NamingException("User name not found");
	        }
	
	        if (enqctx.hasMore()) 
	        {
	            throw new NamingException("More than one user name found match to the input");
	        }
	        
	        // Rejects an empty password before binding, since LDAP treats a simple bind with an
	        // empty password as an anonymous bind.
	        if (password == null || password.length() == 0) 
	        {
	            throw new NamingException("Password is required");
	        }
	        // Changing the principal and credentials makes the provider bind with them on the next
	        // operation, so the lookup below is what actually tests the password.
	        ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, dn);
	        ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
	
	        ctx.lookup(dn);          
        	return true;
        } 
	    catch (NamingException namingEx) 
	    {
	        // Check if authentication failed
	        System.out.println("LDAP Naming error: "+namingEx.getMessage());
	        return false;
	    }
	    finally 
	    {
	        // ctx stays null when the InitialDirContext constructor itself throws.
	        if (ctx != null) 
	        {
	            try 
	            {
	                ctx.close();
	            } 
	            catch (NamingException closeEx) 
	            {
	                System.out.println("LDAP close error: "+closeEx.getMessage());
	            }
	        }
	    }
	}
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) 
	{
		// Also stored as the "mediator" request attribute so later code in the same request can
		// find it.
		BaseMediator mediator = new AdminRolesDataMediator(request, getResources(request), request.getLocale() );
		request.setAttribute("mediator", mediator);
		return mediator;
	}
	
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object obj, String message)
	{
		// Overridden with an empty body, so this action writes no FDC log.
		return;
	}

}
