package com.ibm.ecm.event.annotations;

import java.lang.annotation.Annotation;
import java.util.Objects;

/**
 * Event qualifiers are themselves annotations and must be instantiated
 * to be registered with the CDI compute. EventAnnotation provides
 * the shared implementation for each of the Event annotations
 */
public class EventAnnotation implements Annotation {
	private Class<? extends Annotation> annotationClass;

	/**
	 * Creates an Event Annotation for the defined Annotation
	 * @param annotationClass The class for the annotation
	 */
	public EventAnnotation(Class<? extends Annotation> annotationClass) {
		this.annotationClass = annotationClass;
	}

	@Override
	public Class<? extends Annotation> annotationType() {
		return annotationClass;
	}

	@Override
	public boolean equals (Object o) {
		// Null or non-annotation objects are never equal.
		if(!(o instanceof Annotation)) {
			return false;
		}
			
		if (this == o) {
			return true;
		}
		
		Annotation annot = (Annotation) o;
		// This matches any annotation of the same type, including real ones. Members are ignored.
		return Objects.equals(annotationClass, annot.annotationType());
	}

	@Override
	public int hashCode() {
		// Hashes the class only, which keeps it consistent with equals.
		return Objects.hash(annotationClass); 
	}

	@Override
	public String toString() {
		// For example, "interface com.ibm.ecm.event.annotations.Topic", or "null" when unset.
		return String.valueOf(annotationClass);
	}

}
