package com.ibm.ecm.json;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * JSON objects for results
 * Contains two arrays - one for columns and one for rows
 *
 */
public class JSONResultSetResponse extends JSONResponse{
	private static final long serialVersionUID = 3452501799466880222L;

	static final String COLUMNS = "columns";
	static final String MAGAZINE_COLUMNS = "magazineColumns";
	static final String ROWS = "rows";
	static final String PAGE_SIZE = "pageSize";
	static final String CONTINUATION_DATA = "continuationData";	//String

	/**
	 * Create results and set up column and row arrays
	 */
	public JSONResultSetResponse(){
		// The page size defaults to 200 until setPageSize is called.
		put(PAGE_SIZE, 200);
		
		JSONArray rows = new JSONArray();
		put(ROWS, rows);
		
		// The columns are nested as {"cells": [[column, ...]]}, and getColumns relies on exactly
		// this shape. Replacing the "columns" entry with another layout makes getColumns throw.
		JSONObject structure = new JSONObject();
		put(COLUMNS, structure);
		JSONArray columnSet0 = new JSONArray();
		structure.put("cells", columnSet0);
		JSONArray columns = new JSONArray();
		columnSet0.add(columns);

		JSONArray magazineColumns = new JSONArray();
		put(MAGAZINE_COLUMNS, magazineColumns);
	}
	
	/**
	 * Get an array of columns
	 * @return array of columns
	 */
	private JSONArray getColumns(){
		// This reads only the first inner array of "cells". Any further column sets are ignored.
		JSONObject structure = (JSONObject)get(COLUMNS);
		JSONArray columnSet0 = (JSONArray)structure.get("cells");
		JSONArray columns = (JSONArray)columnSet0.get(0);
		return columns;
	}
	
	/**
	 * Add a column
	 * @param column - JSON column object
	 */
	public void addColumn(JSONResultSetColumn column){
		JSONArray columns = getColumns();
		columns.add(column);
	}
	
	/**
	 * Get the number of columns
	 * @return number of columns
	 */
	public int getColumnCount(){
		JSONArray columns = getColumns();
		return columns.size();
	}
	
	/**
	 * Get a column
	 * @param i - column index
	 * @return JSON column object
	 */
	public JSONResultSetColumn getColumn(int i){
		JSONArray columns = getColumns();
		// The result may be a copy when the stored entry is a plain JSONObject. Edits to a copy do
		// not reach the response.
		JSONResultSetColumn column = JSONResultSetColumn.toJSONResultSetColumn((JSONObject)columns.get(i));
		return column;
	}
	
	/**
	 * Used in Magazine view ONLY !!!
	 * Add a column
	 * @param column - JSON column object
	 */
	public void addMagazineColumn(JSONResultSetColumn column){
		JSONArray magazineColumns = (JSONArray)get(MAGAZINE_COLUMNS);
		magazineColumns.add(column);
	}
	
	/**
	 * Get the number of columns
	 * @return number of columns
	 */
	public int getMagazineColumnCount(){
		JSONArray magazineColumns = (JSONArray)get(MAGAZINE_COLUMNS);
		return magazineColumns.size();
	}
	
	/**
	 * Get a column
	 * @param i - column index
	 * @return JSON column object
	 */
	public JSONResultSetColumn getMagazineColum(int i){
		JSONArray magazineColumns = (JSONArray)get(MAGAZINE_COLUMNS);
		// As with getColumn, edits reach the response only when the stored entry is already a
		// JSONResultSetColumn.
		JSONResultSetColumn column = JSONResultSetColumn.toJSONResultSetColumn((JSONObject)magazineColumns.get(i));
		return column;
	}
	
	/**
	 * Add a row
	 * @param row - JSON row object
	 */
	public void addRow(JSONResultSetRow row){
		JSONArray rows = (JSONArray)get(ROWS);
		rows.add(row);
	}
	
	/**
	 * Get the number of rows
	 * @return number of rows
	 */
	public int getRowCount(){
		JSONArray rows = (JSONArray)get(ROWS);
		return rows.size();
	}
	
	/**
	 * Get a row
	 * @param i - row index
	 * @return JSON row object
	 */
	public JSONResultSetRow getRow(int i){
		JSONArray rows = (JSONArray)get(ROWS);
		// Edits reach the response only when the stored entry is already a JSONResultSetRow.
		// Otherwise the result is a detached copy.
		JSONResultSetRow row = JSONResultSetRow.toJSONResultSetRow((JSONObject)rows.get(i));
		return row;
	}
	
	/**
	 * Set the page size
	 * @param pageSize - page size
	 */
	public void setPageSize(int pageSize){
		put(PAGE_SIZE, pageSize);
	}
	
	/**
	 * Get the page size
	 * @return page size
	 */
	public int getPageSize(){
		// Unboxing throws if the stored value is not an Integer.
		return (Integer) get(PAGE_SIZE);
	}
	
	/**
	 * Set the continuation data
	 * @param continuationData - continuation data
	 */
	public void setContinuationData(String continuationData) {
		put(CONTINUATION_DATA, continuationData);
	}
	
	/**
	 * Continuation data
	 * @return continuation data
	 */
	public String getContinuationData() {
		// Returns null until continuation data has been set.
		return (String) get(CONTINUATION_DATA);
	}
}
