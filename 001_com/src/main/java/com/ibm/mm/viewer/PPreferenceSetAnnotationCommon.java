/*
 * Preference set for four on/off annotation options: showing annotations, immediate preview,
 * visibility while dragging, and a sticky annotation tool. getPropertyDescrs calls
 * createPropertyDescrs lazily, and it seeds each descriptor with the viewer's current value.
 * applyAction later writes the values back under the same client property names.
 */
package com.ibm.mm.viewer;

class PPreferenceSetAnnotationCommon extends PPreferenceSet
{
    private static final String copyright =
        "Licensed Materials - Property of Example Corp\n" +
        "\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved.\n" +
        "US Government Users Restricted Rights -\n" +
        "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
        "Contract with Example Corporation\n";

	PPreferenceSetAnnotationCommon(String name, String displayName, CMBGenericDocViewer viewer) {
		super(name,displayName,viewer);
	}

	void createPropertyDescrs() {
		// Each descriptor takes a client property key, a message key for its label, a value type
		// and an array holding the initial value.
		PPropertyDescriptor pd1 =
		new PPropertyDescriptor("Annotations.show", //$NON-NLS-1$
				 		 	 	"preference.Annotations.show", //$NON-NLS-1$
				 		 	 	Boolean.class,
		                 	 	new Object[] { viewer.getAnnotationsShow() });

		PPropertyDescriptor pd2 =
		new PPropertyDescriptor("Annotations.immediatePreview", //$NON-NLS-1$
				 		 	 	"preference.Annotations.immediatePreview", //$NON-NLS-1$
				 		 	 	Boolean.class,
				 		 	 	new Object[] { viewer.getAnnotationsImmediatePreview() });

		PPropertyDescriptor pd3 =
		new PPropertyDescriptor("Annotations.visibleWhileDrag", //$NON-NLS-1$
				 		 	 	"preference.Annotations.visibleWhileDrag", //$NON-NLS-1$
				 		 	 	Boolean.class,
				 		 	 	new Object[] { viewer.getAnnotationsVisibleWhileDrag() });

		PPropertyDescriptor pd4 =
		new PPropertyDescriptor("AnnotationTool.sticky", //$NON-NLS-1$
				 		 	 	"preference.Annotations.sticky", //$NON-NLS-1$
			 		 	 		Boolean.class,
								new Object[] { viewer.isAnnotationToolSticky() });

		// The array order sets the order of the controls in the preference panel.
		propertyDescrs = new PPropertyDescriptor[] { pd1, pd2, pd3, pd4 };
	}
}
