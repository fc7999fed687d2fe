package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 *	A CMServerListMediator contains information for rendering a list of ECM servers
 */
public class CMServerListMediator
	extends BaseMediator
{

	/** The Constant serialVersionUID. */
	static final long serialVersionUID = 1L;

	/** The server collection. */
	private Collection serverCollection;
	
	/** The servers list. */
	private ArrayList<String> serversList;

	/** The action. */
	private String action;

	/**
	 * Constructor
	 * 
	 * @param request
	 * @param resources
	 * @param locale
	 */
	public CMServerListMediator( HttpServletRequest request,
							MessageResources resources, Locale locale )
	{
		super( request, resources, locale );
	}

	protected CMServerListMediator( HttpServletRequest request, BaseMediator baseMediator)
	{
		super( request, baseMediator );
	}
	
	/**
	 * Sets the ECM Server Collection
	 * 
	 * @param collection
	 *            A collection containing server names as String objects
	 */
	public void setCMServerCollection( Collection collection )
	{
		// This collection takes precedence over setCMServers: when both are set, only this one is
		// written. Elements must be Strings.
		this.serverCollection = collection;
	}
	
	/**
	 * Sets the CM servers list
	 * 
	 * @param list
	 *            A list containing server names
	 */
	public void setCMServers( ArrayList<String> list)
	{
		// Used only when no server collection has been set.
		this.serversList = list;
	}

	/**
	 * Sets the action
	 * 
	 * @param action
	 */
	public void setAction( String action )
	{
		this.action = action;
	}

	/**
	 * Overrides the toJSONObject method so all the Java entities will be
	 * converted to a JSONObject.
	 * 
	 * @return JSONObject including all Java entities
	 */
	@Override
	public JSONObject toJSONObject()
	{
		final String methodName = "toJSONObject";
		JSONObject jsonObject = super.toJSONObject();
		
		// set the list collection
		if ( serverCollection!=null )
		{
			// create a JSONArray
			JSONArray jsonArray = new JSONArray();
			// The array is put before it is filled; the same reference is filled below, so the
			// output still holds every server. With both sources null, no list key is written.
			jsonObject.put("list", jsonArray);

			// add items to JSONArray
			Iterator it = serverCollection.iterator();
			while( it.hasNext() )
			{
				// A non-String element throws ClassCastException, which is not caught here and
				// escapes toJSONObject.
				String server = (String)it.next();
				jsonArray.add(server);
			}
		}
		else if ( serversList!=null )
		{
			// create a JSONArray
			JSONArray jsonArray = new JSONArray();
			jsonObject.put("list", jsonArray);

			// add items to JSONArray
			Iterator<String> it = serversList.iterator();
			while( it.hasNext() )
			{
				String server = it.next();
				jsonArray.add(server);
			}
		}
		
		Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(jsonObject.toString()).toString());
		
		return jsonObject;
	}

}
