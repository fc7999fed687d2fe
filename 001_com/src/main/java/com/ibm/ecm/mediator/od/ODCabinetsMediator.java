package com.ibm.ecm.mediator.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONItem;
import com.ibm.ecm.util.JSONStore;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.edms.od.ODCabinet;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.text.Collator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 *  This represents a mediator between the list of cabinets the user can view and
 *  the JSON representation of those cabinets.  It is responsible for sorting the list,
 *  creating JSON to send back to
 *  the client, and taking JSON data to create POJO representing
 *  the cabinets.
 */
public class ODCabinetsMediator extends BaseMediator 
{
    //---- Attributes
    
	//cabinets will be a hash map where the key is the cabinet name and the value is
	//the cabinet description. Name required as key for displaying, description
	//required for retaining information.
	public HashMap cabinets = null;

    //---- CONSTRUCTOR 
    
    public ODCabinetsMediator(HttpServletRequest request,
        MessageResources messageResources, Locale locale)
    {
        super(request, messageResources, locale);
    }
    
    //----
    public void addCabinet(ODCabinet newCabinet)
    {
        // Cabinets are keyed by name, so adding a name that already exists replaces its earlier
        // description.
        getCabinets().put(newCabinet.getName(), newCabinet.getDescription());
    }
    
    //----
    public void addCabinet(String newCabinetName, String newCabinetDescription)
    {
        getCabinets().put(newCabinetName, newCabinetDescription);
    }
    
    //----
    public HashMap getCabinets()
    {
        // Created on first use, so callers never get null. A later setCabinets(null) also comes
        // back as a new empty map here.
        if (cabinets == null) cabinets = new HashMap(0);
        return cabinets;
    }
    
    //----
    public void setCabinets(HashMap newList) { cabinets = newList; }
    
	protected Map sortCabinets() 
	{
		// The collator uses the default locale, not the request locale. Names the collator ranks
		// equal collapse into one entry, so the sorted map can be smaller than the source map.
		TreeMap sortedMap = new TreeMap(Collator.getInstance());
		sortedMap.putAll(getCabinets());
		return sortedMap;
	}
		 
    //---- Method to transform the list into JSON.
    
    @Override
    public JSONObject toJSONObject()
    {
		String methodName = "toJSONObject";
		
        //Call the parent to create a basic JSON object with the fields we
        //know we already have:
        JSONObject jsonObject = super.toJSONObject();
        
        //Piecemeal build the JSON with each cabinet and description.
        		
		//set how many cabinets we have
        JSONUtils.put(jsonObject, "num_cabinets", getCabinets().size());
               
		//set up the data store
		JSONStore jsonStore = new JSONStore("cabinet_name", "cabinet_name", locale);

		//set up a sorted list in which the key is the display String
		Map sortedCabinets = sortCabinets();

		int currentCabinet = 0;
		Iterator iterator = sortedCabinets.keySet().iterator();
		while (iterator.hasNext())
		{
			String cabinetName = (String) iterator.next();
			String cabinetDescription = (String) sortedCabinets.get(cabinetName);
			
			// The cabinet name is used as both the display text and the item id, so names must be
			// unique.
			JSONItem jsonItem = jsonStore.createDataItem(cabinetName, cabinetName); //Text,Id
			
			Map properties = new HashMap();
			properties.put("cabinet_desc", cabinetDescription);
				
			jsonItem.setProperties(properties);
			jsonStore.addItem(jsonItem);	
		}

        jsonObject.put("datastore", jsonStore.toJson());
		
        Logger.logDebug(this, "toJSONObject", request,
            "Returning JSON: " + jsonObject.toString());
    	return jsonObject;
    }
    
    //---- Method to build the POJO from JSON.
    
    @Override
    public void fromJSONObject(JSONObject jsonObject)
    {
        super.fromJSONObject(jsonObject);
        TreeMap cabinets = new TreeMap(); //will hold the sorted cabinets

    	JSONObject jsonArrayObject = null;  //use to hold each object in the array 1 by one.

		// "cabinet_name" must be present and hold an array of objects. Each object may map several
		// cabinet names to descriptions.
		JSONArray jsonArray = (JSONArray)jsonObject.get("cabinet_name");
		
		int iArrayItemCounter = 0;  //local copy since only used within this method

		//Iterate through the items of the array:
		while (iArrayItemCounter < jsonArray.size())
		{
		   //Each object in the array maps a cabinet name to its description.
			jsonArrayObject = (JSONObject) jsonArray.get(iArrayItemCounter);
		

			Iterator valueIterator = jsonArrayObject.keySet().iterator();
			while (valueIterator.hasNext())
			{
				//the key is the cabinet name
				String cabinetName = (String) valueIterator.next();
				//get the value for this key:
				String cabinetDescription = jsonArrayObject.get(cabinetName).toString();
		
				cabinets.put(cabinetName, cabinetDescription); //cabinet name as key, description as value
			}

			iArrayItemCounter++; //iterate to next cabinet										
		}

		//set the modified list to the HashMap
		setCabinets(new HashMap(cabinets));

    }
}
