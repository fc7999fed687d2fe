/*
 * Preference set with a single setting, the size of the history queue. The size is seeded from the
 * viewer's History.queue property and offered between HISTORY_QUEUE_MIN and HISTORY_QUEUE_MAX.
 */
package com.ibm.mm.viewer;

class PPreferenceSetGeneralCommon extends PPreferenceSet
{
    private static final String copyright =
        "Licensed Materials - Property of Example Corp\n" +
        "\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved.\n" +
        "US Government Users Restricted Rights -\n" +
        "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
        "Contract with Example Corporation\n";

	PPreferenceSetGeneralCommon(String name, String displayName, CMBGenericDocViewer viewer) {
		super(name,displayName,viewer);
	}

	void createPropertyDescrs() {
		// The property must hold an Integer. The array order is current value, then min 0, max 100
		// and step 1, matching the tab delay descriptor.
		int QUEUE_DEFAULT = ((Integer) viewer.getClientProperty("History.queue")).intValue(); //$NON-NLS-1$
		PPropertyDescriptor pd1 =
		new PPropertyDescriptor("History.queue", "preference.historyQueue", //$NON-NLS-1$ //$NON-NLS-2$
 							 	Integer.class,
								new Object[] { 
												new Integer(QUEUE_DEFAULT),
												new Integer(HISTORY_QUEUE_MIN),
												new Integer(HISTORY_QUEUE_MAX),
												new Integer(HISTORY_QUEUE_INC)
								               });
		
	    propertyDescrs = new PPropertyDescriptor[] { pd1 };
	}

}
