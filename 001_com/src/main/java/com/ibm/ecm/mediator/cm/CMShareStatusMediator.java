package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator for the share status of a CM document.
 */
public class CMShareStatusMediator extends BaseMediator {

	/** SUID */
	private static final long serialVersionUID = -3451522643991990216L;

	/**
	 * ShareRecord JSONObject
	 */
	private JSONObject shareRecord = null;
	
	/**
	 * User ID that document is checked out by
	 */
	private String checkedOutBy = "";
	
	/**
	 * Constructor
	 * 
	 * @param request
	 * @param resources
	 * @param locale
	 */
	public CMShareStatusMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}
	
	/**
	 * Creates a CMShareStatusMediator from an existing mediator
	 * 
	 * @param request
	 * @param baseMediator
	 */
	protected CMShareStatusMediator(HttpServletRequest request, 
            		BaseMediator baseMediator) {
        super(request, baseMediator);
    }
    
    /**
	 * Sets the share record
	 */
	public void setShareRecord(JSONObject shareRecord) {
		// Stores the given object itself, so changes made to it afterwards show up in the output.
		this.shareRecord = shareRecord;
	}
	
	/**
	 * Gets the share record
	 */
	public JSONObject getShareRecord() {
		return shareRecord;
	}
	
	/**
	 * Sets the checkedOutBy user ID
	 */
	public void setCheckedOutBy(String checkedOutBy) {
		// Starts as an empty string and is written by toJSONObject on every call, even when no
		// user has been set.
		this.checkedOutBy = checkedOutBy;
	}
	
	/**
	 * Gets the checkedOutBy user ID
	 */
	public String getCheckedOutBy() {
		return checkedOutBy;
	}

    @Override
	public JSONObject toJSONObject()
	{
		JSONObject jsonObject = super.toJSONObject();
		
		// shareRecord is omitted entirely until one has been set.
		if(shareRecord != null)
		{
			jsonObject.put("shareRecord", shareRecord);
		}
		
		jsonObject.put("checkedOutBy", checkedOutBy);
		
		return jsonObject;
	}
}
