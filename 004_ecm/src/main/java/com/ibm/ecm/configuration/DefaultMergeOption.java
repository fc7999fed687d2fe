package com.ibm.ecm.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Default merge option annotation - added to fields in ConfigurationObject subclass to indicate
 * the default merge option to use
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@interface DefaultMergeOption {

	/**
	 * Merge option to use by default
	 */
	PropertiesMerger.MergeOption value();

}
