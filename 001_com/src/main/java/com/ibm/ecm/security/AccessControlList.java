/*
 * Holds a named list of access entries and answers lookups over it by principal name. getUserList
 * and getGroupList collect the distinct names of USER or GROUP entries, sorted, while remove,
 * contains and get match names without regard to case. The entry list is kept by reference, so
 * remove changes the very list given to the constructor or setter. clone gives the copy its own
 * list of cloned entries.
 */
package com.ibm.ecm.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccessControlList implements Cloneable
{

	private String name;

	private String description;

	private List<AccessControlListData> aclData;

	public AccessControlList(String name, List<AccessControlListData> aclData) {
		super();
		this.name = name;
		this.aclData = aclData;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<AccessControlListData> getAclData()
	{
		return aclData;
	}

	public void setAclData(List<AccessControlListData> aclData)
	{
		this.aclData = aclData;
	}

	public List<String> getUserList() {
		List<String> list =  new ArrayList<String>();
		if(aclData != null && aclData.size()> 0){
			for(AccessControlListData aclDataObj: aclData){
				// The duplicate check is case-sensitive, unlike remove, contains and get, so "Ann"
				// and "ann" both appear in the result.
				if(!list.contains(aclDataObj.getName()) && aclDataObj.getType() == SecurityConstants.PrincipalType.USER){
					list.add(aclDataObj.getName());
				}
			}
			// sort the list
			try{
				if(list.size() > 0){
					Collections.sort(list);
				}
			}catch(Exception e){
				//don't worry about sorting
			}
		}
		return list;
	}	
	
	public List<String> getGroupList() {
		List<String> list =  new ArrayList<String>();
		if(aclData != null && aclData.size()> 0){
			for(AccessControlListData aclDataObj: aclData){
				if(!list.contains(aclDataObj.getName()) && aclDataObj.getType() == SecurityConstants.PrincipalType.GROUP){
					list.add(aclDataObj.getName());
				}
			}
			// sort the list
			Collections.sort(list);
		}
		return list;
	}	
	
	/**
	 * Removes every entry whose name matches ignoring case, not just the first: entries "Ann",
	 * "ann", "Bob" with entry "ANN" leave only "Bob".
	 */
	public void remove(String entry) {
		if(aclData != null && aclData.size()> 0){
			for(int i=0;i < aclData.size();i++){
				AccessControlListData aclDataObj = aclData.get(i);
				if(aclDataObj.getName().equalsIgnoreCase(entry)){
					aclData.remove(i);
					// stay on the same index, the next entry has shifted into it
					i--;
				}
			}
		}	

	}
	
	public boolean contains(String entry) {
		if(aclData != null && aclData.size()> 0){
			for(AccessControlListData aclDataObj: aclData){
				if(aclDataObj.getName().equalsIgnoreCase(entry)){
					return true;
				}
			}
		}	
		return false;
	}
	
	/**
	 * Returns the first case-insensitive match, or null when there is none or the list is null or
	 * empty.
	 */
	public AccessControlListData get(String entry){
		if(aclData != null && aclData.size()> 0){
			for(AccessControlListData aclDataObj: aclData){
				if(aclDataObj.getName().equalsIgnoreCase(entry)){
					return aclDataObj;
				}
			}
		}	
		return null;
	}
	
	
	@Override
	public AccessControlList clone() throws CloneNotSupportedException {
		AccessControlList clone = (AccessControlList) super.clone();
	
		List<AccessControlListData> list = new ArrayList<AccessControlListData>();
		// Expects aclData to be set; how deep each entry is copied depends on the entries' own
		// clone.
		for(AccessControlListData dataEntry: aclData){
			list.add(dataEntry.clone());
		}
		clone.aclData = list;
		
		return clone;
	}
}
