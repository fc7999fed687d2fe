package com.ibm.ecm.mediator.p8;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.util.BoxCollaborationRecord;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator to carry Box share record information, mainly used for showing Share status information.
 *
 */
public class P8ShareStatusMediator extends BaseMediator
{

	private static final long serialVersionUID = -3451522643641990216L;

	/**
	 * Copy constructor: the common members come from the given mediator.
	 */
	protected P8ShareStatusMediator(HttpServletRequest request, BaseMediator mediator)
	{
		super(request, mediator);

	}

	private BoxCollaborationRecord shareRecord = null;

	/**
	 * Constructor
	 * 
	 * @param request
	 *            servlet request
	 * @param messageResources
	 *            message resources
	 * @param locale
	 *            locale object
	 */
	public P8ShareStatusMediator(HttpServletRequest request, MessageResources messageResources, Locale locale)
	{

		super(request, messageResources, locale);

	}

	public void setShareRecord(BoxCollaborationRecord shareRecord)
	{
		this.shareRecord = shareRecord;
	}

	public BoxCollaborationRecord getShareRecord()
	{
		return shareRecord;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject()
	{

		// The "shareRecord" key is left out when no record has been set.
		JSONObject jso = super.toJSONObject();

		if (shareRecord != null)
			jso.put("shareRecord", shareRecord.toJSONObject());

		return jso;
	}

}
