package com.ibm.ecm.mediator;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Tag;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * This class is used to generate the JSON object structure for the
 * tags list.
 */
public class TagsMediator  extends ResultSetMediator {

	/**
	 * the serial version UID
	 */
	static final long serialVersionUID = 1L;
	
	/**
	 * The tags
	 */
	private List<Tag> tags;
	
	
	/**
	 * Constructs a new mediator with localized message resources.
	 *
	 * @param request http servlet request
	 * @param messageResources http message resources for the local provided
	 * @param locale the user's locale
	 */
	public TagsMediator(HttpServletRequest request, MessageResources messageResources, Locale locale)
	{
		super(request, messageResources, locale);
	}
	
	/**
	 * get tags
	 * 
	 * @return the tags
	 */
	public List<Tag> getTags() {
		return tags;
	}
	
	/**
	 * set tags
	 * 
	 * @param tags the tags to set
	 */
	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}

    /* (non-Javadoc)
     * @see com.ibm.ecm.mediator.ResultSetMediator#toJSONObject()
     */
    public JSONObject toJSONObject() {
        String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);

		JSONObject json = super.toJSONObject();
		// Put after super.toJSONObject() so that "tag" replaces any setType written there.
		json.put("setType", "tag");
		
        Logger.logExit(this, methodName, request);
        
        return json;
    }
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.mediator.ResultSetMediator#buildMagazineViewColumns(JSONObject))
	 */
	@Override
	protected JSONArray buildMagazineViewColumns(JSONObject detailsStructure) {
		// Tags supply no magazine view columns.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.mediator.ResultSetMediator#buildTableRows()
	 */
	@Override
	protected JSONArray buildTableRows() throws Exception {
        
		JSONArray tagsJSON = new JSONArray();

		// A null tag list gives an empty array, not null.
		if (tags != null) {
			for (Tag tag : tags) {
				// Every element must be non-null, or toJSONObject() throws here.
				tagsJSON.add(tag.toJSONObject());
			}
		}
        
        return tagsJSON;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.mediator.ResultSetMediator#buildTableColumns()
	 */
	@Override
	protected JSONObject buildTableColumns() throws Exception {
        // we don't need to create columns in this mediator
        return null;
    }
}
