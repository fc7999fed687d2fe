package com.ibm.ecm.jaxrs.actionsconfig;

import com.ibm.ecm.event.messages.Document;
import com.ibm.ecm.event.messages.MessageGenerator;

import javax.servlet.http.HttpServletRequest;

/**
 * Generate messages for the document model.
 */
class DocumentMessageGenerator extends BaseMessageGenerator implements MessageGenerator<Document> {
  private final String repositoryId;
  private final String documentId;

  /**
   * Constructor. The generator will get the repository ID and document ID from the HTTP request.
   *
   * @param request The request that made the listener registration.
   */
  DocumentMessageGenerator(HttpServletRequest request) {
    super(request);
    // Both IDs are read once here, so every message from this generator carries the same values. A
    // missing request parameter gives a null ID.
    this.repositoryId = request.getParameter("repositoryId");
    this.documentId = request.getParameter("docid");
  }

  @Override
  public Document message() {
    return new Document(repositoryId, documentId);
  }
}
