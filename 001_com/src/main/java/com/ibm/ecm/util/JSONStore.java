package com.ibm.ecm.util;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The JSONStore class represents a set/list of JSONItems objects.
 */
public class JSONStore {

	protected int nProperties;
	protected String identifier; // the name of the property whose value
	// uniquely identifies each item.
	protected List<JSONItem> items = new ArrayList<JSONItem>(); // JSONItem
	// objects in
	// the
	// store.
	protected String label; // the name of the attribute that serves the label
	// for this item.
	Collator nlsCollator;

	/**
	 * Constructor for JSONStore.
	 * 
	 * @param nProperties
	 *            # of properties in each JSONItem.
	 * @param locale
	 *            the locale used for sorting values
	 */
	public JSONStore(int nProperties, Locale locale) {
		this.nProperties = nProperties;
		this.nlsCollator = Collator.getInstance(locale);
	}

	/**
	 * Constructor for JSONStore with named identifier and label properties.
	 * 
	 * @param identifier
	 *            the name of the first property whose value uniquely identifies
	 *            each DataItem.
	 * @param label
	 *            the name of the property that serves as the label.
	 * @param locale
	 *            the locale used for sorting values
	 */
	public JSONStore(String identifier, String label, Locale locale) {
		this.identifier = identifier;
		this.label = label;
		this.nlsCollator = Collator.getInstance(locale);
	}

	/**
	 * Add a JSONItem object to the JSONStore.
	 * 
	 * @param item
	 *            JSONItem object to add
	 */
	public void addItem(JSONItem item) {
		items.add(item);
	}

	/**
	 * Not supported; always throws UnsupportedOperationException.
	 * 
	 * @param item
	 *            the item to add
	 * @param parentItem
	 *            the parent item
	 */
	public void addItem(JSONItem item, JSONItem parentItem) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * Returns true if this JSONStore contains the specified JSONItem object.
	 * 
	 * @param item
	 *            the item whose presence in this JSONStore is to be tested
	 * @return true if this JSONStore contains the specified JSONItem object
	 */
	public boolean containsItem(JSONItem item) {
		return this.items.contains(item);
	}

	/**
	 * Returns the JSONItems in this JSONStore as an array
	 * 
	 * @return the JSONItems in this JSONStore
	 */
	public JSONItem[] getDataItems() {
		return items.toArray(new JSONItem[items.size()]); 
	}

	/**
	 * Returns the identifier property name.
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Returns the label property name.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Inserts a new item into the store at the specified position. if position
	 * is not valid exception should be generated
	 * 
	 * @param item
	 *            the item to insert into the store
	 * @param position
	 *            the position to insert in
	 */
	public void insertItem(JSONItem item, int position) {
		items.add(position, item);
	}

	/**
	 * Removes an item from its parent item if it has one, otherwise from the
	 * store.
	 * 
	 * @param item
	 *            the item to remove
	 */
	public void removeItem(JSONItem item) {
		JSONItem parentItem = item.getParent();
		if (parentItem != null) {
			parentItem.removeChild(item);
		} else {
			items.remove(item);
		}
	}

	/**
	 * Sets all of the dataItems for this store. Useful for bulk loading of
	 * items.
	 * 
	 * @param dataItems
	 *            An array of dataItems to set as the items.
	 */
	public void setDataItems(JSONItem[] dataItems) {
		items.clear();
		items.addAll(Arrays.asList(dataItems));
		for (int i = 0; i < dataItems.length; i++) {
			JSONItem item = dataItems[i];
			item.setDataStore(this);
		}
	}

	/**
	 * Creates a new dataItem with a null label and no properties.
	 * 
	 * @param id
	 *            the id of the dataItem
	 */
	public JSONItem createDataItem(String id) {
		return createDataItem(id, null, null);
	}

	/**
	 * Creates a new dataItem with null values for all columns other than id and
	 * label.
	 * 
	 * @param id
	 *            the id of the dataItem
	 * @param label
	 *            the label of the dataItem
	 */
	public JSONItem createDataItem(String id, String label) {
		return createDataItem(id, label, null);
	}

	/**
	 * Creates a new dataItem with the key,value pairs set from the properties
	 * map.
	 * 
	 * @param id
	 *            the id of the dataItem
	 * @param label
	 *            the label of the dataItem
	 * @param properties
	 *            a map of key/value pairs for attributes of the dataItem
	 */
	public JSONItem createDataItem(String id, String label, Map properties) {
		return new JSONItem(this, id, label, properties);
	}

	public void addRow(String id, String label, String[][] details) {
		Map map = JSONUtils.arrayToMap(details);
		addRow(id, label, map);
	}

	public void addRow(String id, String label, Map details) {
		Map newDetails = new HashMap(details);
		JSONItem dataItem = createDataItem(id, label, newDetails);
		addItem(dataItem);
	}

	public void sortSearchResultsByProperty(final String name,
			final boolean ascending, final boolean foldersFirst) {
		Collections.sort(items, new Comparator<JSONItem>() {
			@Override
			public int compare(JSONItem o1, JSONItem o2) {
				Map map1 = o1.getProperties();
				Map map2 = o2.getProperties();
				if (foldersFirst) {
					String type1 = (String)map1.get("mimetype");
					String type2 = (String)map2.get("mimetype");
					
					if(type1.equals("folder") && !type2.equals("folder"))
					{
						return ascending? -1:1;
					}
					else if(!type1.equals("folder") && type2.equals("folder"))
					{
						return ascending?1:-1;
					}
				}

				String value1 = null;
				String value2 = null;
				if (map1.get(name) != null) {
					value1 = (String)map1.get(name);
					value2 = (String)map2.get(name);
				} else {
					JSONObject type1 = (JSONObject)map1.get("attributes");
					JSONObject type2 = (JSONObject)map2.get("attributes");
					value1 = (String) type1.get(name);
					value2 = (String) type2.get(name);
				}

				if (value1 != null && value2 != null) {
					if (ascending) {
						return nlsCollator.compare(value1, value2);
					} else {
						return nlsCollator.compare(value2, value1);
					}
				} else if (value1 != null) {
					return -1;
				} else if (value2 != null) {
					return 1;
				} else {
					return 0;
				}
			}
		});
	}

	public void sort(java.util.Comparator<JSONItem> comparator) {
		Collections.sort(items, comparator);
	}

	/**
	 * Returns a Json representation of the object.
	 */
	public JSONObject toJson() {

		JSONObject root = new JSONObject();
			
		if (nProperties > 0) {
			JSONArray DataItems = new JSONArray();
			JSONItem[] items = getDataItems();
			for (int i = 0; i < items.length; i++) {
				JSONItem item = items[i];
				if (item instanceof JSONItem) {
					JSONItem DataItem = item;
					DataItems.add(DataItem.toJsonArray());
				}
			}
			root.put("items", DataItems);
			root.put("identifier", "0");
			if (nProperties > 1) {
				root.put("label", "1");
			} else {
				root.put("label", "0");
			}
		} else {
			JSONArray DataItems = new JSONArray();
			JSONItem[] items = getDataItems();
			for (int i = 0; i < items.length; i++) {
				JSONItem item = items[i];
				if (item instanceof JSONItem) {
					JSONItem DataItem = item;
					DataItems.add(DataItem.toJson());
				}
			}
			root.put("items", DataItems);
			root.put("identifier", getIdentifier());
			root.put("label", getLabel());
		}

		return root;
	}
		
	/**
	 * This method returns a pretty-printed String equivalent of JSONStore.
	 * 
	 * @return String
	 */
	
	public String toString( HttpServletRequest request )
	{
		final String methodName = "toString";
		String returnString = null;
		try{
			JSONObject jsonRepresentation = this.toJson();
			returnString = JSONUtils.prettyPrintJson( jsonRepresentation);
		} catch( IOException e){
			returnString = "JSONException encountered during toString() operation. " + e.getMessage();
			Logger.logError( this, methodName, request, e );
		}
		return returnString;
	}

} // End of JSONStore
