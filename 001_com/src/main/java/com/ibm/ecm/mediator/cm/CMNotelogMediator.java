package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Exposes a document's note log as raw text plus one row per entry split out of that text.
 */
public class CMNotelogMediator extends BaseMediator {

	private static final long serialVersionUID = -8333807508654604856L;

	/**
	 * Transient, so a deserialized instance has null notes and reports empty text and no rows.
	 */
	public transient String notes = null;
	public String documentId = null;
	public String timeStampString = null;

	public String getTimeStampString() {
		return timeStampString;
	}
	public void setTimeStampString(String timeStampString) {
		this.timeStampString = timeStampString;
	}

	boolean versionPrompt=false;
	public boolean isVersionPrompt() {
		return versionPrompt;
	}
	public void setVersionPrompt(boolean versionPrompt) {
		this.versionPrompt = versionPrompt;
	}

	/**
	* Constructor.
	* @param request The current servlet request.
	* @param resources Use this MessageResources object to lookup message resources.
	* @param locale Used with the MessageResources to retrieve localized text.
	*/
	public CMNotelogMediator(HttpServletRequest request, MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String docId) {
		documentId = docId;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String newNotes) {
		notes = newNotes;
	}

    /**
     * Builds one row. Each attribute is a [value, "xs:string"] pair, and id 3 yields id and name
     * "notelog3".
     */
    public JSONObject toJSONObject4NoteLogEntry(int notelogID, String userName, String timeStamp, String contentOfnotelog){

		JSONObject jsonAttributes = new  JSONObject();
		//add the json attribute objects, which is an array, to the jsonAttributes object
		JSONArray jsonAttributeInfo = new JSONArray();
		jsonAttributeInfo.add(contentOfnotelog);
		jsonAttributeInfo.add("xs:string");//add the type //$NON-NLS-1$
		jsonAttributes.put("commentText", jsonAttributeInfo); //$NON-NLS-1$

		jsonAttributeInfo = new JSONArray();
		jsonAttributeInfo.add(userName);
		jsonAttributeInfo.add("xs:string");//add the type //$NON-NLS-1$
		jsonAttributes.put("originator", jsonAttributeInfo); //$NON-NLS-1$

		jsonAttributeInfo = new JSONArray();
		jsonAttributeInfo.add(timeStamp);
		jsonAttributeInfo.add("xs:string");//add the type //$NON-NLS-1$
		jsonAttributes.put("dateAdded", jsonAttributeInfo); //$NON-NLS-1$

		//add the attributes object to a new json object
		JSONObject jsonObject = new JSONObject();

		String id = "notelog"+Integer.toString(notelogID); //$NON-NLS-1$
		jsonObject.put("id", id); //$NON-NLS-1$
		jsonObject.put("name", id); //$NON-NLS-1$
		jsonObject.put("attributes", jsonAttributes); //$NON-NLS-1$

		//return the new json object to the calling method
		return jsonObject;
    }

	/*
	 * Converts the internal java object into an IBM JSON object.
	 * 
	 * @return a JSONObject instance initialized with the values
	 * of the data that defines this object.
	 */
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject"; //$NON-NLS-1$

		//initial json object
		JSONObject jsonObject = super.toJSONObject();
		
		// add the document id
		jsonObject.put("docid", getDocumentId()); //$NON-NLS-1$
		
		String notelogs = getNotes();
        jsonObject.put("stamp", getTimeStampString()); //$NON-NLS-1$
		// A null note log is sent as an empty string, never null.
		if (notelogs == null) 
			jsonObject.put("text", ""); //$NON-NLS-1$ //$NON-NLS-2$
		else 
			jsonObject.put("text", notelogs); //$NON-NLS-1$
		
		// add the versionPrompt
		jsonObject.put("promptCreateNewVersion", this.versionPrompt); //$NON-NLS-1$
		
		//because multiple notelogs are supported, we need to use a json array
		JSONArray notelogsJson = new JSONArray();
		// Row numbering is shared by the headerless entry and headed entries. With leading text,
		// the first headed entry is notelog1.
		int id = 0;
		if(notelogs!=null && notelogs.length()>0)
		{
			// A header is 25 asterisks, a line, another line, then 25 asterisks, each ending in
			// CRLF. Text with bare LF endings matches no header and becomes one headerless entry.
			String regExOfNotelogHeader = "\\*{25}\\r\\n[^\\n]+\\r\\n[^\\n]+\\r\\n\\*{25}\\r\\n"; //$NON-NLS-1$

			Pattern p = Pattern.compile(regExOfNotelogHeader);
			Matcher  matcher=p.matcher(notelogs);
			// Split on the same pattern, element 0 is the text before the first header and element
			// i is the body after the i-th header. Split drops trailing empty strings, so a final
			// header with no body yields no row.
			String [] notelogsArray=notelogs.split(regExOfNotelogHeader);

			boolean bFound = matcher.find();
			if(notelogsArray.length>0 && notelogsArray[0].trim().length()>0)
			{
				//check whether the text before the first header contains any non-whitespace character
				//[\\S]: matches any character except whitespace
				Pattern pNonEmpty = Pattern.compile("[\\S]"); //$NON-NLS-1$

				Matcher  matcherNonEmpty =pNonEmpty.matcher(notelogsArray[0]);
				if(matcherNonEmpty.find())
				{
					//element[0] is not only white space, so it becomes an entry without header
					String userName="";
					String timeStamp="";
					String contentOfnotelog=notelogsArray[0].trim();

					//add this json object to the json array
					notelogsJson.add(toJSONObject4NoteLogEntry(id++, userName, timeStamp, contentOfnotelog));
				}
			}
			// The loop pairs the i-th header match with element i. It stops when matches run out
			// or elements do.
			if(bFound && notelogsArray.length>1)
			{
				int i=1;
				do
				{
					String headerOfNotelog=matcher.group();
					String[] headerElememts = headerOfNotelog.split("\\r\\n"); //$NON-NLS-1$

					// Splitting on CRLF gives [asterisks, timestamp, user, asterisks], so the user
					// is the second header line and the timestamp the first.
					String userName=headerElememts[2];
					String timeStamp=headerElememts[1];
					String contentOfnotelog=notelogsArray[i].trim();

					//add this json object to the json array
					notelogsJson.add(toJSONObject4NoteLogEntry(id++, userName.trim(), timeStamp.trim(), contentOfnotelog));
					i++;
				} while(matcher.find() && i<notelogsArray.length);
			}
		}
		//add the json array to the jsonObject
		jsonObject.put("rows", notelogsJson); //$NON-NLS-1$

		//return the jsonObject to the calling method
		return jsonObject;
	}

	/**
	* Populate a mediator object from a JSON object.
	* @param jsonObject JSON data received.
	*/
	public void fromJSONObject(JSONObject jsonObject) {
		super.fromJSONObject(jsonObject);
	}
}
