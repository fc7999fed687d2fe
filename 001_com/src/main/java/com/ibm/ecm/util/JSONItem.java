package com.ibm.ecm.util;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * A simple data class that represents a JSON item.
 */
public class JSONItem {

	// the id of this item
	private String id;

	// the label displayed for this item
	private String label;

	// the parent element
	private JSONItem parent;
	
	// the children or list of values
	@SuppressWarnings("unchecked")
	private List children;
	
	/**
	 * Supplies the key names toJson uses for id and label. It must be set whenever id or label is
	 * non-null.
	 */
	private JSONStore dataStore;
	
	private Map properties;

	/**
	 * Constructor takes only an id value.
	 * @param id Id of this item.
	 */
	protected JSONItem( JSONStore dataStore, String id ) {
		this( dataStore, id, null, null );
	}

	/**
	 * Constructor takes an id and label value.
	 * @param id Id of this item.
	 * @param label Label to be displayed for this item. 
	 */
	protected JSONItem( JSONStore dataStore, String id, String label ) {
		this( dataStore, id, label, null );
	}

	/**
	 * Constructor takes an id, label and properties value.
	 * @param id
	 * @param label
	 * @param properties The key value pairs of properties to be added to the JSON item (possibly null).
	 */
	protected JSONItem(JSONStore dataStore, String id, String label, Map properties ) {
		this.dataStore = dataStore;
		this.id = id;
		this.label = label;
		this.properties = properties;
	}

	/**
	 * Adds a child.
	 * @param child The child to add.
	 */
	public void addChild( JSONItem child ) {
		// The list is created on the first add. Until then getChildren returns an empty array.
		if (this.children == null) {
			this.children = new java.util.ArrayList();			
		}
		this.children.add( child );
		// A null child is still stored but gets no parent.
		if (child instanceof JSONItem)
			child.parent = this;
	}

	/**
	 * Adds an array of children.
	 * @param children The children to add.
	 */
	public void addChildren( JSONItem[] children ) {
		for(int i = 0; i < children.length; i++ ) {
			addChild( children[i] );
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo( Object obj ) {
		JSONItem otherItem = (JSONItem)obj;
		// Throws NullPointerException if this item's label is null.
		return ( this.getLabel().compareTo( otherItem.getLabel() ));
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals( Object obj ) {
		boolean result = false;
		
		if ( this == obj ) {
			result = true;
		} else if ( !(obj instanceof JSONItem) ) {
			result = false;
		} else {
			JSONItem otherItem = (JSONItem)obj;
			
			JSONItem[] thisChildArray = this.getChildren();
			JSONItem[] otherChildArray = otherItem.getChildren();
			
			boolean childrenEqual = true;
			// Children are compared pairwise in order. The loop stops at the first unequal pair.
			if ( thisChildArray.length != otherChildArray.length ) {
				childrenEqual = false;
			} else {
				for ( int i = 0; ( i < thisChildArray.length ) && ( childrenEqual ); childrenEqual &= thisChildArray[i].equals( otherChildArray[i] ), i++ )
					;
			}
			// Id is compared null-safely but label is not, so a null label on this item throws
			// NullPointerException.
			result = ( (this.getId() == null ? otherItem.getId() == null : this.getId().equals(otherItem.getId())) && 
					   (this.getLabel().equals( otherItem.getLabel() ) ) &&
			           (childrenEqual) );
		}
		
		return result;
	}

	/**
	 * Returns an array of children.
	 * @return An array of children (empty if there are none).
	 */
	public JSONItem[] getChildren() {
		JSONItem[] returnArray = null;
		if ( this.children == null ) {
			returnArray = new JSONItem[0];
		} else {
			returnArray = (JSONItem[])this.children.toArray( new JSONItem[this.children.size() ] );
		}
		return returnArray;
	}

	public JSONStore getDataStore() {
		return this.dataStore;
	}
	
	/**
	 * Returns the id of this item.
	 * @return Id of this item.
	 */
	public String getId() {
		return (this.id);
	}
	
	/**
	 * Returns the label for this item.
	 * @return Label for this item.
	 */
	public String getLabel() {
		return (this.label);
	}

	public JSONItem getParent() {
		return (this.parent);
	}
	/**
	 * Return the properties for this item.
	 * @return The properties for the item as a order key/value map.
	 */
	public Map getProperties() {
		return (this.properties);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		/**
		 * The value 19 can be any odd number.
		 * This method is used to select a bucket to place the object in if it this object had to be stored in a HashMap.
		 * The value 37 is used only because it is a prime number.
		 */
		int result = 19;
		// Requires non-null id and label. The child hashes are summed, and equal items have equal
		// children in the same order, so they always hash alike.
		result = 37 * result + this.id.hashCode();
		result = 37 * result + this.label.hashCode();
		
		int childHashCode = 0;
		JSONItem[] childArray = this.getChildren();
		for (int i = 0; i < childArray.length; i++ ) {
			childHashCode += childArray[i].hashCode();
		}
		result = 37 * result + childHashCode;
		
		return result;
	}

	/**
	 * Remove a child.
	 * @param child The child to remove.
	 */
	public void removeChild( JSONItem child ) {
		// Requires at least one earlier addChild. Otherwise the list is null and this throws
		// NullPointerException.
		this.children.remove(child);
		child.parent = null;
	}

	protected void setDataStore(JSONStore dataStore) {
		this.dataStore = dataStore;
	}
	/**
	 * Sets the properties for this item.
	 * @param properties The new properties for this item.
	 */
	public void setProperties( Map properties ) {
		this.properties = properties;
	}
	
	@SuppressWarnings("unchecked")
	public JSONObject toJson() {
		JSONObject jsonObj = new JSONObject();

		JSONItem[] children = getChildren();
		if ( children.length > 0) {
			JSONArray jsonChildren = new JSONArray();
			for ( int i = 0; i < children.length; i++ ) {
				Object child = children[i];
				if ( child instanceof JSONItem ) {
					jsonChildren.add(((JSONItem)child).toJson());
				}
			}
			// This key is fixed, while the id and label keys come from the data store.
			jsonObj.put("children", jsonChildren);
		}
		
		Map properties = getProperties();
		if ( properties != null ) {
			Set keys = properties.keySet();
			Iterator iterator = keys.iterator();
			while (iterator.hasNext()) {
				String key = (String)iterator.next();
				Object value = properties.get( key );
				// automatically attach Java Primitive types into the JSONObject
				//  if they are not of those types then the string representation is set.
				if (value instanceof JSONItem) {
					jsonObj.put(key, ((JSONItem)value).toJson());
				} else if (value instanceof Boolean) {
					jsonObj.put(key, value);
				} else if (value instanceof Integer) {
					jsonObj.put(key, value);
				} else if (value instanceof Short) {
					jsonObj.put(key, value);					
				} else if (value instanceof Long) { 
					jsonObj.put(key, value);
				} else if (value instanceof Float) {
					jsonObj.put(key, value);	
				} else if (value instanceof Double) {
					jsonObj.put(key, value);
				} else if (value instanceof String){
					jsonObj.put(key, value);	
				} else if (value instanceof String []){
					JSONArray jsonArray = new JSONArray();
					String[] array = (String[])value;
					for(int i=0; i<array.length; i++){
						String v = array[i];
						jsonArray.add(v);
					}
					jsonObj.put(key, jsonArray);
				} else if (value instanceof JSONObject) {
					jsonObj.put(key, value);
				} else {
					String str = "null";
					if (value != null) {
						str = value.toString();
					}
					jsonObj.put(key, str);
				}
			}
		}

		// Id and label are written last, so they overwrite a property that uses the same key.
		if ( getId( ) != null )
			jsonObj.put( getDataStore().getIdentifier() , getId() );
		if ( getLabel() != null )
			jsonObj.put( getDataStore().getLabel(), getLabel() );
		return jsonObj;
	}

    @SuppressWarnings("unchecked")
	public JSONArray toJsonArray() {
    	JSONArray jsonArray = new JSONArray();

    	Map properties = getProperties();
    	JSONItem[] children = getChildren();
		// Positional layout: the id, then the label, then the raw property values in map iteration
		// order, then the children array last.
		jsonArray.add( getId() );
		
		// The label slot is kept whenever properties exist, even if the label is null, so property
		// values always start at index 2.
		if (getLabel() != null || properties != null) {
			jsonArray.add(getLabel());
		}
		
		if ( properties != null ) {
			Set keys = properties.keySet();
			Iterator iterator = keys.iterator();
			while (iterator.hasNext()) {
				String key = (String)iterator.next();
				Object value = properties.get( key );
				if (value instanceof JSONItem) {
					jsonArray.add(((JSONItem)value).toJson());
				} else {
					jsonArray.add(value);
				}
			}
		}

		if ( children.length > 0) {
			JSONArray jsonChildren = new JSONArray();
			for ( int i = 0; i < children.length; i++ ) {
				JSONItem child = children[i];
				jsonChildren.add(child.toJson());
			}
			jsonArray.add(jsonChildren);
		}
		
		return jsonArray;
	}

	/**
	 * Provides a string representation of the JSON object.
	 * @return The JSON object serialized to a properly formatted JSON string.
	 */
	public String toString( HttpServletRequest request) {
		String methodName = "toString";
		String returnString = null;
		try {
			JSONObject jsonRepresentation = toJson();
			// A pretty-printing failure is logged and returned as text rather than thrown.
			returnString = JSONUtils.prettyPrintJson(jsonRepresentation);
		} catch (IOException e) {
			returnString = "JSONException encountered during toString() operation. " + e.getMessage();
			Logger.logError(this, methodName, request, e);			
		}
		return ( returnString );
	}
}
