package com.ibm.ecm.mediator.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONItem;
import com.ibm.ecm.util.JSONStore;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Turns a vector of worklist names into a data store, holding at most maxWorklists entries.
 */
public class CMWorkListMediator extends BaseMediator
{
	// vector of worklist names
	private Vector worklistsVec;

	// maximum number of worklists which will be built in json object
	int maxWorklists;
	
	DKDocRoutingServiceICM dkDocRoutingServiceICM = null;
	
	/**
	 * Constructor
	 * 
	 * @param request
	 *            the request
	 * @param messageResources
	 *            the message resources
	 * @param locale
	 *            the locale
	 */
	public CMWorkListMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale)
	{
		super(request, messageResources, locale);
	}
	
	@Override
	public JSONObject toJSONObject()
	{
		String methodName = "toJSONObject";
		// super class creates the JSON object
		JSONObject jsonObject = super.toJSONObject();

		// create the JSON Data store
		JSONStore DataStore = new JSONStore("worklist_name", "worklist_desc",
				locale);

		// loop through each of the worklists
		int currentWorklist = 0;
		// The counter advances only while items remain, so at most maxWorklists items are added.
		// With 10 names and a limit of 4, four items are stored while num_worklists reports 10.
		// The limit defaults to 0, which adds none.
		for (Iterator iterator = getWorklistsVec().iterator();iterator.hasNext()&&currentWorklist++ < getMaxWorklists();)
		{
			String worklistName = (String)iterator.next();
		
			try
			{
				// No separate label exists, so the name is also used as the label.
				String worklistLabel = worklistName;
				// create a data item with the name and label
				JSONItem DataItem = DataStore.createDataItem(worklistName,
						worklistLabel);
	
				// add data item to data store
				DataStore.addItem(DataItem);
			}
			catch (Exception e)
			{
				// A worklist that fails is logged and skipped; the remaining ones are still added.
				Logger.logWarning(this, methodName, request, e.getMessage());
				// continue with the next worklist
			}
		}

		// add data store to JSON object
		jsonObject.put("datastore", DataStore.toJson());

		// add the number of worklists to the JSON object
		JSONUtils.put(jsonObject, "num_worklists", worklistsVec.size());

		Logger.logDebug(this, methodName, request, "Returning JSON: "
				+ jsonObject.toString());
		return jsonObject;
	}
	
	/**
	 * Build JSON object from vector of work lists
	 * 
	 * @param jsonObject
	 *            json object
	 * @param category
	 *            category to add to json object
	 * @return json object with vector
	 * @throws IOException
	 */
	protected JSONObject toJSONFromVectorForWorklists(JSONObject jsonObject,
			String category) throws IOException
	{
		// A null argument is replaced by a new object, which is then returned.
		if (jsonObject == null)
			jsonObject = new JSONObject();

		// get the number of worklists in vector
		int numOfWorklists = getWorklistsVec().size();

		String worklistName = null;

		// Same cap as the data store: the smaller of maxWorklists and the vector size.
		// num_worklists still reports the full size.
		for (int i = 0; i < getMaxWorklists() && i < numOfWorklists; i++)
		{
			worklistName = (String) getWorklistsVec().get(i);

			// create new JSON object for the worklist
			JSONObject tempObject = new JSONObject();

			// add items to the JSON object
			tempObject.put("worklist_name", worklistName);
			tempObject.put("worklist_desc", worklistName);

			// accumulate JSON objects
			JSONUtils.accumulate(jsonObject, category, tempObject.toString());
		}

		// add the number of worklists to the JSON object
		JSONUtils.put(jsonObject, "num_worklists", numOfWorklists);

		return jsonObject;
	}
	
	/**
	 * @return the worklistsVec
	 */
	public Vector getWorklistsVec()
	{
		// Created on first access, so this getter never returns null.
		if (this.worklistsVec == null)
		{
			this.worklistsVec = new Vector();
		}
		return worklistsVec;
	}

	/**
	 * @param worklistsVec
	 *            the worklistsVec to set
	 */
	public void setWorklistsVec(Vector worklistsVec)
	{
		this.worklistsVec = worklistsVec;
	}

	/**
	 * @return the maxWorklists
	 */
	public int getMaxWorklists()
	{
		return maxWorklists;
	}

	/**
	 * @param maxWorklists
	 *            the maxWorklists to set
	 */
	public void setMaxWorklists(int maxWorklists)
	{
		this.maxWorklists = maxWorklists;
	}
	
	/**
	 * @return the dkDocRoutingServiceICM
	 */
	public DKDocRoutingServiceICM getDkDocRoutingServiceICM()
	{
		return dkDocRoutingServiceICM;
	}

	/**
	 * @param dkDocRoutingServiceICM the dkDocRoutingServiceICM to set
	 */
	public void setDkDocRoutingServiceICM(DKDocRoutingServiceICM dkDocRoutingServiceICM)
	{
		this.dkDocRoutingServiceICM = dkDocRoutingServiceICM;
	}

}
