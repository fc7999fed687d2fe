/*
 * Converts LDAP search results into a JSON list of group items under "items", with one item per
 * result. Each item's distinguished name joins the result's name with the configured group base
 * DN. Its id and name fields come from the values of the configured group attribute in LdapUtil. A
 * failure while reading one result's attributes records a general error and skips that result
 * without stopping the loop.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.LdapUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Returns a JSON representation of search results
 */
public class LdapFindUsersGroupsMediator extends BaseMediator {
    private static final long serialVersionUID = -2831327655824587326L;
    /**
     * Filled in by the caller before toJSONObject; null leaves "items" out, while an empty vector
     * yields an empty array.
     */
    public Vector<SearchResult> searchResult;

    /**
     * The constructor of LdapFindUsersGroupsMediator.
     * 
     * @param request The current http request.
     * @param messageResources The message resources.
     * @param locale The current locale.
     */
    public LdapFindUsersGroupsMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }

    /* (non-Javadoc)
     * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
     */
    public JSONObject toJSONObject() {
        final String METHOD_NAME = "toJSONObject";
        Logger.logEntry(this, METHOD_NAME, request);

        JSONObject jsonObject = super.toJSONObject();
        JSONArray jsonUserGroup = new JSONArray();
        if (searchResult != null) {
            for (Iterator<SearchResult> it = searchResult.iterator(); it.hasNext();) {
            	JSONObject jsonObj = new JSONObject();
                SearchResult group = it.next();
                String groupDn = "";
                // With no base DN configured the name is used as is; otherwise, for example, name
                // cn=staff and base ou=groups give cn=staff,ou=groups.
                if(StringUtils.isEmpty(LdapUtil.ldapGroupBaseDN)){
                	groupDn=group.getName();
                }else{
                	groupDn=group.getName()+","+LdapUtil.ldapGroupBaseDN;
                }  
                Attributes  attributes = group.getAttributes();
                NamingEnumeration attNamingEnu = attributes.getAll();
                try {
                	while (attNamingEnu.hasMore()) {
                		Attribute attr = (Attribute) attNamingEnu.next();
                		String attrType = attr.getID();
                		Logger.logDebug(LdapUtil.class, METHOD_NAME, request, "get attribute type:" + attrType);
                		// Attribute IDs are matched without regard to case; any other attribute is
                		// only logged.
                		if(attrType.equalsIgnoreCase(LdapUtil.ldapGroupAttribute)){
                			Logger.logDebug(LdapUtil.class, METHOD_NAME, request, "find attribute type:" + LdapUtil.ldapGroupAttribute);
                			NamingEnumeration values = attr.getAll();
                			 // Every value writes the same five keys, so when the attribute has
                			 // several values the item keeps the last one read.
                			 while (values.hasMore()) {
                				 Object oneVal = values.nextElement();
                				 Logger.logDebug(LdapUtil.class, METHOD_NAME, request,"get attribute value:" + oneVal);
                				 String  groupId = oneVal.toString();
                				 
                				 jsonObj.put("id", groupId);
                     		     jsonObj.put("name", groupId);
                     		     jsonObj.put("shortName", groupId);
                     		     jsonObj.put("displayName", groupId);
                     		     jsonObj.put("distinguishedName", groupDn);   
                			 }
                		}
                	}
                	// Runs even when the group attribute was absent, in which case an empty object
                	// is added.
                	jsonUserGroup.add(jsonObj);
                } catch (Exception e) {
                	// Reached on any exception from the enumeration; the item is not added and the
                	// loop moves on to the next result.
                	addError("error.exception.general", "get ldap group attribute error.");
    		    	e.printStackTrace();
                }

            }
            jsonObject.put("items", jsonUserGroup);
        }
        Logger.logDebug(this, METHOD_NAME, request, "Returning JSON:" + jsonObject.toString());
        Logger.logExit(this, METHOD_NAME, request);
        return jsonObject;
    }
}
