/*
 * Copies the share details from a caller-supplied JSON object into this mediator's output JSON.
 * The shareUrl value is published under the key "link". The expirationDate, passwordEnabled and
 * downloadEnabled values keep their names. While no share info is set, only the base mediator JSON
 * is returned.
 */
package com.ibm.ecm.mediators.box;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class BoxShareStatusMediator extends BaseMediator
{
	private static final long serialVersionUID = -3451522643641340216L;
	
	private JSONObject shareInfo  = null;

	protected BoxShareStatusMediator(HttpServletRequest request, BaseMediator baseMediator)
	{
		super( request, baseMediator );
	}

	public BoxShareStatusMediator( final HttpServletRequest request,
			final MessageResources messageResources, final Locale locale)
	{
		super( request, messageResources, locale );
	}

	public void setShareInfo(JSONObject shareInfo)
	{
		this.shareInfo = shareInfo;
	}
	
	public JSONObject getShareInfo()
	{
		return shareInfo;
	}

	@SuppressWarnings("deprecation")
	@Override
	public JSONObject toJSONObject()
	{
		JSONObject jsonObject = super.toJSONObject();
		// A null shareInfo leaves all four share keys out of the output.
		if(shareInfo != null) {
			jsonObject.put("link",           shareInfo.get("shareUrl"));
			jsonObject.put("expirationDate", shareInfo.get("expirationDate"));
			jsonObject.put("passwordEnabled", shareInfo.get("passwordEnabled"));
			jsonObject.put("downloadEnabled", shareInfo.get("downloadEnabled"));
		}
		return jsonObject;
	}
}
