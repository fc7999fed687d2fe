package com.ibm.ecm.configuration.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The pattern the ids of a configuration class must match: the value (or, when empty, the
 * built-in pattern chosen by the "config.idPattern.default" system property, else the strict
 * one), followed by the suffix.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IdentityPattern {

	/**
	 * Built-in id patterns, named by the "config.idPattern.default" system property.
	 */
	enum Type {
		/** Letters and digits first, then letters, digits, "-" and "_". */
		STRICT("[a-zA-Z0-9]+[a-zA-Z0-9-_]*"), //$NON-NLS-1$
		/** Every character an object id may hold. */
		LENIENT("[a-zA-Z0-9.@,\\-_/{}$]+"); //$NON-NLS-1$

		private final String pattern;

		private Type(String pattern) {
			this.pattern = pattern;
		}

		public String pattern() {
			return pattern;
		}
	}

	String value() default "";

	String suffix() default "";
}
