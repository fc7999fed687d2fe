package com.ibm.ecm.event.messages;

import java.util.Objects;

/**
 * Document message.
 */
public class Document {
    private String repositoryId;
    private String documentId;
    private ItemMetadata attributes;
    
    /**
     * Constructor
     * @param repositoryId repository ID
     * @param documentId object ID
     */
    public Document(String repositoryId, String documentId) {
        // Nulls are normalized to empty strings, so equals, hashCode and toString never see null
        // fields.
        this.repositoryId = repositoryId == null ? "" : repositoryId;
        this.documentId = documentId == null ? "" : documentId;
    }
    /**
     * Constructor
     * @param repositoryId repository ID
     * @param documentId object ID
     * @param attributes the attributes of the document
     */
    public Document(String repositoryId, String documentId, ItemMetadata attributes) {
        this(repositoryId, documentId);
        this.attributes = attributes;
    }
    /**
     * Returns the attributes of the document
     * @return the attributes, null when none were given
     */
    public ItemMetadata attributes() {
        return attributes;
    }
    /**
     * Returns repository ID of the document
     * @return repository ID
     */
    public String repositoryId() {
        return repositoryId;
    }
    /**
     * Returns object ID of the document
     * @return object ID
     */
    public String objectId() {
        return documentId;
    }
    @Override
    public boolean equals(Object object) {
        // Also returns false for null. Subclass instances pass this check and are compared by both
        // IDs.
        if (!(object instanceof Document)) {
            return false;
        }
        if (this == object) {
            return true;
        }
        Document doc = (Document)object;
        return Objects.equals(this.repositoryId, doc.repositoryId) && Objects.equals(this.documentId, doc.documentId);
    }
    @Override
    public int hashCode() {
        return Objects.hash(repositoryId, documentId);
    }
    @Override
    public String toString() {
        return "{repositoryId: " + repositoryId + ", documentId: " + documentId + "}";
    }
}
