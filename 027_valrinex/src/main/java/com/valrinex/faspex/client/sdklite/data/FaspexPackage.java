package com.valrinex.faspex.client.sdklite.data;

import java.util.List;
import java.util.Map;

/**
 * A Faspex package: what is sent (title, note, recipients, metadata) and, for a listed package,
 * where it is (id, link) and who sent it when.
 */
public class FaspexPackage {

    private String id;
    private String title;
    private String note;
    private List<String> recipients;
    private String recipientsText;
    private List<String> uploadNotifyRecipients;
    private List<String> downloadNotifyRecipients;
    private String earPassphrase;
    private Map<String, String> metadata;
    private String href;
    private String published;
    private String sender;
    private String num;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Users or email addresses the package is sent to
     */
    public List<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<String> recipients) {
        this.recipients = recipients;
    }

    /**
     * Recipients summarised for display, e.g. "a@b.com& 2 others"
     */
    public void setRecipientsText(String recipientsText) {
        this.recipientsText = recipientsText;
    }

    public List<String> getUploadNotifyRecipients() {
        return uploadNotifyRecipients;
    }

    public List<String> getDownloadNotifyRecipients() {
        return downloadNotifyRecipients;
    }

    /**
     * Passphrase for encryption at rest of the package files, or null
     */
    public String getEarPassphrase() {
        return earPassphrase;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    /**
     * Link to the package, used to download it
     */
    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * Position of the package in a listing, e.g. "3."
     */
    public void setNum(String num) {
        this.num = num;
    }

    @Override
    public String toString() {
        return "FaspexPackage{" +
                "num='" + num + '\'' +
                ", id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", sender='" + sender + '\'' +
                ", recipients='" + (recipients != null ? recipients : recipientsText) + '\'' +
                ", published='" + published + '\'' +
                ", href='" + href + '\'' +
                '}';
    }
}
