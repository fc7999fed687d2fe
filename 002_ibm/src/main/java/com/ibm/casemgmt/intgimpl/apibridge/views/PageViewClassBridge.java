/*
 * Declares the factory that internal code uses to get a PageView from a name, a script format
 * string and a page view type.
 */
package com.ibm.casemgmt.intgimpl.apibridge.views;

import com.ibm.casemgmt.api.views.PageView;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;

/**
 * INTERNAL CLASS ONLY.
 *
 * Bridge for class PageViewImpl.
 */
public interface PageViewClassBridge extends ClassBridge {

	/**
	 * Builds a PageView, taking the page view type as the unmodifiable view held by
	 * CaseConfiguration.
	 */
	PageView newInstance(String name, String scriptJsFormat,
			CaseConfiguration.UnmodifiablePageViewType unmodifiablePageViewType);

}
