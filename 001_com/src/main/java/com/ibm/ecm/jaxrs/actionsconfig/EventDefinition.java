package com.ibm.ecm.jaxrs.actionsconfig;

import com.ibm.ecm.event.annotations.AnnotationsEdited;
import com.ibm.ecm.event.annotations.CheckedIn;
import com.ibm.ecm.event.annotations.EventAnnotation;
import com.ibm.ecm.event.messages.Document;
import com.ibm.ecm.event.messages.MessageGenerator;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * This interface defines built-in support for certain events. Its implementations include
 * "document checked in" and "document edited annotations".
 *
 * @param <T> The message object type for the event.
 */
public interface EventDefinition<T> {
  /**
   * Each call to qualifiers builds a new set holding a single EventAnnotation.
   */
  public static final EventDefinition<Document> DOCUMENT_CHECKED_IN = new EventDefinition<Document>() {
    @Override
    public Set<Annotation> qualifiers() {
      return Arrays.stream(new Annotation[] { new EventAnnotation(CheckedIn.class) }).collect(Collectors.toSet());
    }

    @Override
    public MessageGenerator<Document> messageGenerator(HttpServletRequest request) {
      // A new generator is created per request because it reads its IDs from that request.
      return new DocumentMessageGenerator(request);
    }
  };
  /**
   * This has the same message type and generator as DOCUMENT_CHECKED_IN. Only the qualifier
   * annotation differs.
   */
  public static final EventDefinition<Document> ANNOTATIONS_EDITED = new EventDefinition<Document>() {
    @Override
    public Set<Annotation> qualifiers() {
      return Arrays.stream(new Annotation[] { new EventAnnotation(AnnotationsEdited.class) })
          .collect(Collectors.toSet());
    }

    @Override
    public MessageGenerator<Document> messageGenerator(HttpServletRequest request) {
      return new DocumentMessageGenerator(request);
    }
  };

  /**
   * Gets the qualifiers for the event.
   *
   * @return The qualifiers.
   */
  Set<Annotation> qualifiers();

  /**
   * Gets the message generator for the event.
   *
   * @param request The request that made the listener registration.
   * @return The message generator.
   */
  MessageGenerator<T> messageGenerator(HttpServletRequest request);
}
