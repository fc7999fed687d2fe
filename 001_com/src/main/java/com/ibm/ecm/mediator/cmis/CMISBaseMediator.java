package com.ibm.ecm.mediator.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.util.EncodingUtil;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * CMIS implementation of the base mediator
 *
 */
public class CMISBaseMediator extends BaseMediator {
	
	/**
	 * Constructor
	 */
	public CMISBaseMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}

	/**
	 * Constructor
	 */
	protected CMISBaseMediator(HttpServletRequest request, BaseMediator baseMediator) {
		super(request, baseMediator);
	}

	/* (non-Javadoc) 
	 * 
	 * @see com.ibm.ecm.mediator.BaseMediator#addError(java.lang.String,
	 *      java.lang.Object[])
	 */
	@Override
	public void addError(String key, Object ... inserts)
	{
		// decode each insert and replace it with a value that can be used.
		for (int i = 0; i < inserts.length; i++) {
			// Each insert is cast to String, so an insert of any other type throws
			// ClassCastException. The array is changed in place, so a caller that passed its own
			// array sees the decoded values.
			inserts[i] = EncodingUtil.decodeHTML((String)inserts[i]);
		}
		super.addError(key, inserts);
	}
	
}
