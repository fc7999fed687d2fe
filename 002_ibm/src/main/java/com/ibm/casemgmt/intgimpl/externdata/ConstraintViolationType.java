package com.ibm.casemgmt.intgimpl.externdata;

/**
 * External data properties can have range, choice list and required value constraints. This type defines the kind of
 * constraint violation.
 *
 */
enum ConstraintViolationType {
	/* The property values passed in for a property with cardinality of multi values have a varying number of violations */
	VARYING_VIOLATIONS_MULTI_VALUES, /* The property has a minimum allowed value */MINIMUM_VALUE, /* The property has a maximum allowed value */MAXIMUM_VALUE, /* The property (string type only) has a
																																							 * maximum allowed length */MAXIMUM_LENGTH,
    /* All values should be from choice list */ CHOICE_LIST, /* Value is required */ REQUIRED_VALUE;
}
