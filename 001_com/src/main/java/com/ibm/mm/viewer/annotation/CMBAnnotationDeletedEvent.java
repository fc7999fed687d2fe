/*
 * Event describing a removed annotation. It holds the annotation set that raised it, the view, the
 * deleted annotation and a second annotation passed as nextAnno, each exposed through its own
 * getter.
 */
package com.ibm.mm.viewer.annotation;

import java.util.EventObject;

public class CMBAnnotationDeletedEvent extends EventObject {
	/*********************************************************************
	 * Constants
	 ********************************************************************/
    private final static String copyright =
        "Licensed Materials - Property of IBM\n"
            + "IBM DB2 Content Manager Enterprise Edition V8"
            + " (program number 5724-B19)\n"
            + "(c ) Copyright IBM Corp.  1998, 2004.  All Rights Reserved.\n"
            + "US Government Users Restricted Rights -\n"
            + "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
            + "Contract with IBM Corporation\n";

	/*********************************************************************
	 * Instance variables
	 ********************************************************************/
    private CMBAnnotationSet annoModel;
    private CMBAnnotationView annoView;
	private CMBPageAnnotation annotation;
	/**
	 * Filled from the nextAnno argument and returned unchanged by getNextAnnotation. The
	 * constructor does not check it, so it may be null.
	 */
	private CMBPageAnnotation nextAnnotation;

	/*********************************************************************
	 *  Class constructor
	 ********************************************************************/
    public CMBAnnotationDeletedEvent(	Object source,
										CMBAnnotationView annoView,
										CMBPageAnnotation annotation,
										CMBPageAnnotation nextAnno	) {
		// A null source makes the EventObject constructor throw IllegalArgumentException before
		// any field is set.
		super(source);
        // Because of this cast, any source that is not a CMBAnnotationSet fails here with
        // ClassCastException. getAnnotationModel and getSource then return the same object.
        this.annoModel = (CMBAnnotationSet) source;
        this.annoView = annoView;
		this.annotation = annotation;
		this.nextAnnotation = nextAnno;
    }

	/*********************************************************************
	 * Getter for annotation model.
	 ********************************************************************/
	public CMBAnnotationSet getAnnotationModel() {
        // Returns the source reference already typed, sparing listeners a cast.
        return this.annoModel;
    }


	/********************************************************************
	 * Getter for annotation view.
	 *******************************************************************/
	public CMBAnnotationView getAnnotationView() {
        return this.annoView;
    }


	/*******************************************************************
	 * Getter for annotation
	 ******************************************************************/
	public CMBPageAnnotation getAnnotation() {
		return this.annotation;
	}

	/******************************************************************
	 * Getter for next annotation
	 ******************************************************************/
	public CMBPageAnnotation getNextAnnotation() {
		// Whatever was passed as nextAnno, possibly null.
		return this.nextAnnotation;
	}
}
