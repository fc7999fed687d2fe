/*
 * Turns one search hit (ODHit) and the folder that produced it into the JSON attribute map sent to
 * the client, and answers the client's capability checks from the hit's permissions.
 * buildAttributes walks the folder's display order, looks up each criterion, picks a JSON value by
 * the criterion's mapped type, and adds the type, a date pattern or raw text, and time zone
 * offsets where they apply. Both fields are read without checks, so setHit and setFolder must be
 * called before buildAttributes, getItemId, getItemName or any can* method.
 */
package com.ibm.ecm.mediator.od;

import com.ibm.ecm.mediator.HitMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.od.ODUtil;
import com.ibm.edms.od.ODCriteria;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.util.MessageResources;

public class ODHitMediator extends HitMediator{

	/**
	 * The hit supplies the id, name, display values, highlight offsets and permissions; the folder
	 * supplies the criteria and their display order.
	 */
	private ODHit hit;
	private ODFolder folder;

	/**
	 * Creates a new <code>ODHitMediator</code> instance.
	 * 
	 * @param req
	 *            the request
	 * @param messageResources
	 *            the message resources
	 * @param locale
	 *            the locale
	 */
	
	public ODHitMediator(HttpServletRequest req,
		MessageResources messageResources, Locale locale) {
		super(req, messageResources, locale);
	}
	
	public void setHit(ODHit hit) {
		this.hit = hit;
	}
	
	public void setFolder(ODFolder f) {
		this.folder = f;
	}
	
	public String getItemId() {
			
		return hit.getDocId();
	}

	
	
	public String getItemName() {
		
		return hit.getDocumentName();		
	}	
	
	private static final long serialVersionUID = -7150287919784496630L;

	/**
	 * Each key is the criterion name with dots replaced by underscores, so "Acct.No" becomes
	 * "Acct_No". Each value is a JSONArray of the converted value and the type, then a date
	 * pattern for date, time and timestamp, or null plus the raw text for doubles, and finally
	 * offsets for timestamps.
	 */
	@Override
	public JSONObject buildAttributes() {

		int iCriteriaCounter = 0;
		int iNumOfCriteria = 0;
		ODCriteria tempCriteria = null;
		//loop through columns and build JSONObject
		JSONObject jsonAttributes = new JSONObject();

		String[] crit_order = folder.getDisplayOrder();
		iNumOfCriteria = crit_order.length;

		for (iCriteriaCounter = 0; iCriteriaCounter < iNumOfCriteria; iCriteriaCounter++) {
			
			tempCriteria = folder.getCriteria(crit_order[iCriteriaCounter]);
			String encodedName = tempCriteria.getName().replace('.','_');

			JSONArray jsonAttributeInfo = new JSONArray();
			Object value;
			
			// Trimming before parsing lets "  42 " parse as a number and keeps padding out of the
			// reported column size.
			String dispValue = this.hit.getDisplayValue(crit_order[iCriteriaCounter]).trim();
			
			String type = ODUtil.getCriteriaType(tempCriteria, "");
			
			// Criteria of type 'C' keep their text unchanged, whatever type ODUtil maps them to.
			if (tempCriteria.getType() == 'C') {
				value = dispValue;
			} else if (type != null && (type.equalsIgnoreCase("xs:date") || type.equalsIgnoreCase("xs:time") || type.equalsIgnoreCase("xs:timestamp"))) {
				// dates are sent in ISO format
				value = ODUtil.getISODateString(request, dispValue, tempCriteria.getDisplayFmt(),tempCriteria.getFieldQualifier()== 'Z');

			} else if (type != null && (type.equalsIgnoreCase("xs:integer") || type.equalsIgnoreCase("xs:short"))) {
				try {
					// An empty value becomes "" rather than a number; "42" becomes Integer 42, and
					// "4x" falls to the catch and stays as text.
					value = (dispValue != null && !dispValue.isEmpty()) ? Integer.valueOf(Integer.parseInt(dispValue)) : "";
				} catch (NumberFormatException nfe) {
					value = dispValue;
					Logger.logDebug(this, "buildAttributes", request, "Failed to parse the display value: " + dispValue);
				}
				
				
			} else if (type != null && type.equalsIgnoreCase("xs:double")) {
				try {
					// A value such as "1e999" parses to infinity, which JSON cannot hold, so the
					// text is sent instead.
					if (Double.isInfinite(Double.parseDouble(dispValue))){
						value = dispValue;
					} else {
						value = Double.parseDouble(dispValue);
					}
				} catch (NumberFormatException nfe) {
					value = dispValue;
					Logger.logDebug(this, "buildAttributes", request, "Failed to parse the display value: " + dispValue);
				}
				
				
			} else if (type != null && type.equalsIgnoreCase("xs:decimal")) {
				if (dispValue != null && !dispValue.isEmpty()) {
					// The JVM default locale decides the separator, not the request locale; with a
					// comma separator "12,50" becomes "12.50".
					DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
					char decimalSeparator = dfs.getDecimalSeparator();	
					value = dispValue.replace(decimalSeparator, '.');
				} else {
					value = dispValue;
				}
			} else if (type != null && type.equalsIgnoreCase("xs:summary")) {
				value = StringEscapeUtils.escapeHtml(dispValue);
				
			} else if (type != null && type.equalsIgnoreCase("xs:highlight")){
				value = StringEscapeUtils.escapeHtml(dispValue);
				
				// Reflection checks whether getHighlightOffsetLength is available in this API version;
				// if not, the escaped value is used as is.
				try {
					ODHit.class.getMethod("getHighlightOffsetLength");
					// Maps each highlighted term, upper-cased, to its class number, so a term gets
					// the same highlightN class each time it appears, in any letter case.
					Hashtable<String,String> hightList = new Hashtable<String,String>();
					StringBuffer sb = new StringBuffer();
					Vector<Integer[]> hl = hit.getHighlightOffsetLength();
					
					if (hl != null){
						int curLoc = 0 ;
						for (int i = 0; i<hl.size(); i++){	
							Integer[] loc = hl.elementAt(i);
							
							// Each entry is a start and length in dispValue. Example: "cat and
							// Cat" with [0,3] and [8,3] gives <b class="highlight1">cat</b> and <b
							// class="highlight1">Cat</b>. Out-of-order or out-of-range offsets
							// make substring throw; value is only replaced at the end, so the
							// escaped plain text from above is kept.
							int highlightStart = loc[0];
							int highlightEnd = loc[0]+loc[1];
							
							String str = dispValue.substring(highlightStart, highlightEnd);
							String highlightStr=null;
							if (hightList.containsKey(str.toUpperCase())) 
							{
								highlightStr = "<b class=\"highlight" + hightList.get(str.toUpperCase()) + "\">"+StringEscapeUtils.escapeHtml(str)+"</b>";
							} else	
							{
								 highlightStr = "<b class=\"highlight" + (hightList.size() + 1) + "\">"+StringEscapeUtils.escapeHtml(str)+"</b>";
								 hightList.put(str.toUpperCase(), String.valueOf(hightList.size() + 1));
							}
							
							
							 sb.append(StringEscapeUtils.escapeHtml(dispValue.substring(curLoc, highlightStart))).append(highlightStr);
							 						
							 curLoc = highlightEnd;
						} 
						
						// Appends the escaped text after the last highlight, or the whole value
						// when the list is empty.
						sb.append(StringEscapeUtils.escapeHtml(dispValue.substring(curLoc, dispValue.length())));
						
						value = sb.toString();
						 				
					} 
				} catch (Exception ex){
					 					
				}
				
			} else {
				value = dispValue;
			}
			
			jsonAttributeInfo.add(value);
		   // type
           jsonAttributeInfo.add(type);
           
           // Date, time and timestamp each get a SimpleDateFormat pattern built from
           // getDisplayFormat.
           if ( type.equalsIgnoreCase("xs:date") )
           {
        	   jsonAttributeInfo.add(ODUtil.getSimpleDateFormat(this.getDisplayFormat(tempCriteria)));
           }
           else if (type.equalsIgnoreCase("xs:time"))
           {
        	   jsonAttributeInfo.add(ODUtil.getSimpleDateFormat(this.getDisplayFormat(tempCriteria)));
           }
           else if (type.equalsIgnoreCase("xs:timestamp"))
           {
            	jsonAttributeInfo.add(ODUtil.getSimpleDateFormat(this.getDisplayFormat(tempCriteria)));
           }
           else if (type.equalsIgnoreCase("xs:double"))
           {
              // no date format, followed by the raw display value
              jsonAttributeInfo.add(null);
              jsonAttributeInfo.add(dispValue);
           }
		   
           // Reports the trimmed display length for this column; in this class putColumnSize does
           // nothing.
           this.putColumnSize(encodedName, dispValue.length());
			
           if (type.equalsIgnoreCase("xs:timestamp")){
        	   // Only timestamp attributes get time zone offsets added to their array here.
        	   DateUtil.populateTimeZoneOffsetsToHitAttributeJson(jsonAttributeInfo, request, true);
        	   
           }
           
			jsonAttributes.put(encodedName, jsonAttributeInfo);

			 
		}
		
		return jsonAttributes;

	}
	
	/**
	 * Gives every attribute array in the map to DateUtil to add time zone offsets.
	 */
	protected void populateTimeZoneOffsets(JSONObject attributes) {
		
		DateUtil.populateTimeZoneOffsetsToHitAttributesJson(attributes.values(), request, true);	
	}
	
		
	public void putColumnSize(String index, int size) 
	{
	}
	
	
	/**
	 * Supplies the pattern for the date, time and timestamp branches of buildAttributes.
	 */
	private String getDisplayFormat(ODCriteria criteria)
	{
		char type = criteria.getType();
		String odFormat = criteria.getDisplayFmt();
		String displayFormat = "";

		switch(type)
		{
			case 'T':
				// Only "%T" is mapped, to "HH:mm:ss". Any other time format gives "", and other
				// types keep their display format.
				if(odFormat.equals("%T")) {
					displayFormat = "HH:mm:ss";
				}
				break;
			default:
				displayFormat = odFormat;
				break;
		}
		return displayFormat;
	}
	
	
	/**
	 * Editing properties and editing the document both rest on the same update permission.
	 */
	public boolean canEditProperties(){
		return this.hit.hasPermToUpdateDoc();
	}

	public boolean canEditDoc(){
		return this.hit.hasPermToUpdateDoc();
	}

	public boolean canViewNotes(){
		return this.hit.hasPermToViewNotes();
	}

	/**
	 * Adding, folder and link changes, check-in and check-out, annotations, deletion, workflow,
	 * versioning, declaring and permission changes return false for every hit.
	 */
	public boolean canAddDoc(){
		return false;
	}

	public boolean canAddItem(){
		return false;
	}

	public boolean canEmailDoc(){
		// Email needs both view and copy permission and a document type other than 'N'; export
		// needs the same permissions without the type test.
		return this.hit.hasPermToViewDoc()&&this.hit.hasPermToCopyFromDoc()&&this.hit.getDocType()!='N';

	}

	public boolean canExport(){
		return this.hit.hasPermToViewDoc()&&this.hit.hasPermToCopyFromDoc();

	}

	public boolean canAddToFolder()
	{
		return false;
		
	}

	public boolean canRemoveFromFolder()
	{
		return false;
		
	}

	public boolean canAddLink()
	{
		return false;
		
	}

	public boolean canRemoveLink()
	{
		return false;
		
	}

	public boolean canAddNotes(){
		return this.hit.hasPermToAddNotes();
		
	}

	/**
	 * Declares Exception but always returns false.
	 */
	public boolean canModifyNotes() throws Exception{
		return false;
		
	}

	public boolean canPrintNotes(){
		return this.hit.hasPermToViewNotes();
	}

	public boolean canPrintDoc(){
		return this.hit.hasPermToPrintDoc();
	}

	public boolean canCheckInOutDoc(){
		return false;
		
	}

	public boolean canCheckInDoc(){
		return false;
		
	}

	public boolean canCheckOutDoc(){
		return false;
		
	}

	public boolean canCancelCheckOutDoc()
	{
		return false;
		
	}

	public boolean canViewAnnotations(){
		return false;
		
	}

	public boolean canEditAnnotations(){
		return false;
		
	}

	/**
	 * Documents of type 'N' are never viewable, whatever the view permission.
	 */
	public boolean canViewDoc(){
		return this.hit.hasPermToViewDoc()&&this.hit.getDocType()!='N';
	}

	public boolean canDelete(){
		return false;
	}

	public boolean canStartWorkflow()
	{
		return false;
		
	}

	/**
	 * Any exception from the hold check is reported as no permission rather than passed on.
	 */
	public boolean canHold(){
		try{
		 return this.hit.canBeAddedToHold();
		} catch(Exception e){
			return false;
		}
	}

	public boolean canMoveToFolder()
	{
		return false;
		
	}

	public boolean canChangeClass()
	{
		return false;
		
	}

	public boolean canMajorVersion()
	{
		return false;
		
	}

	public boolean canMinorVersion()
	{
		return false;
		
	}

	public boolean canDeclare()
	{
		return false;
		
	}

	public boolean canModifyPermissions()
	{
		return false;
		
	}
	
}
