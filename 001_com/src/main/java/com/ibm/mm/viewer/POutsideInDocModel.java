/*
 * Page model that resizes its annotation set to a fixed image size on each page change and reports
 * enhance, balance and rotate as unsupported.
 */
package com.ibm.mm.viewer;

import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

class POutsideInDocModel extends PPageModel {
	    
	POutsideInDocModel(CMBDocument document, CMBAnnotationSet annoSet)
    {
        super(document, annoSet);
    }

	void setCurrentPagePosition(int position)
    {
        super.setCurrentPagePosition(position);

        // Skipped when the model has no annotation set.
        if (getAnnotationSet() != null)
        {
			    // fixed image size used for annotations on every page
			    getAnnotationSet().setImageSize(816, 1056, position);
        }
    }
	
    boolean canEnhance()   { return false; }
    boolean canBalance() { return false; }
    boolean canRotate()   { return false; }
}
