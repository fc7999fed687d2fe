/*
 * Describes where a download comes from: a web URL, a caller's InputStream, a local file opened as
 * a stream, a plain local path, or a path on a remote storage location. The constructor is
 * private, so creation goes through static factories that validate their arguments and, on bad
 * input, print a message and return null instead of throwing. The is* queries infer the kind from
 * which fields are set rather than from a stored type. The three stream factories also need a
 * destination file name.
 */
package com.valrinex.faspex.client.sdklite.data;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a source such as a package for receiving downloads
 */
public class Source {

    private String path;

    private String url;

    private String storageId;

    private InputStream inputStream;
    private String destinationFile;

    /**
     * Unlike the other factories, this one stores url and destinationFile without trimming them.
     */
    public static Source createStreamWebSource(String url, String destinationFile) {

        Source source = new Source();

        if (url == null || url.trim().length() == 0) {
            System.out.println("Missing url");
            return null;
        }

        source.url = url;

        if (destinationFile == null || destinationFile.trim().length() == 0) {
            System.out.println("Missing destination file");
            return null;
        }

        source.destinationFile = destinationFile;

        return source;
    }

    /**
     * The stream is only stored here and is not read or checked for content.
     */
    public static Source createStreamInputSource(InputStream inputStream, String destinationFile) {

        Source source = new Source();

        if (inputStream == null) {
            System.out.println("Missing InputStream");
            return null;
        }

        source.inputStream = inputStream;

        if (destinationFile == null || destinationFile.trim().length() == 0) {
            System.out.println("Missing destination file");
            return null;
        }

        source.destinationFile = destinationFile.trim();

        return source;
    }

    /**
     * This factory opens the file itself, so it must close that stream when a later check fails.
     */
    public static Source createStreamFileSource(String filePath, String destinationFile) {

        Source source = new Source();

        if (filePath == null || filePath.trim().length() == 0) {
            System.out.println("Missing file path");
            return null;
        }

        // A missing or unreadable file prints the exception and returns null.
        try {
            source.inputStream = new FileInputStream(filePath.trim());

        } catch (FileNotFoundException e) {
            System.out.println(e);
            return null;
        }

        if (destinationFile == null || destinationFile.trim().length() == 0) {
            System.out.println("Missing destination file");
            // Closing here releases the handle that was just opened, because the half-built source
            // is discarded.
            try {
                source.inputStream.close();
            } catch (IOException e) {
                System.out.println(e);
            }
            return null;
        }

        source.destinationFile = destinationFile.trim();

        return source;

    }

    /**
     * A path with no storageId makes isFile true and the other queries false.
     */
    public static Source createFileSource(String path) {

        Source source = new Source();

        if (path == null || path.trim().length() == 0) {
            System.out.println("Missing path");
            return null;
        }

        source.path = path.trim();

        return source;

    }

    /**
     * storageId is set before path is checked, but the partly filled object is dropped when path
     * is missing.
     */
    public static Source createRemoteSource(String storageId, String path) {

        Source source = new Source();

        if (storageId == null || storageId.trim().length() == 0) {
            System.out.println("Missing storage ID");
            return null;
        }

        source.storageId = storageId.trim();

        if (path == null || path.trim().length() == 0) {
            System.out.println("Missing remote package");
            return null;
        }

        source.path = path.trim();

        return source;

    }
    private Source() {
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * A remote source also has a path, so storageId must be null for this to be true; calling
     * setStorageId(null) later turns a remote source into a file source.
     */
    public boolean isFile() {
        //special case when path is provided with storageId
        if ((path != null) && (storageId == null)) {
            return true;
        }
        return false;
    }

    public boolean isRemoteSource() {
        return storageId != null;
    }

    /**
     * Only the two stream factories set inputStream; the web factory sets url instead.
     */
    public boolean isStream() {
        return (inputStream != null);
    }

    public boolean isWebSource() {
        return (url != null);
    }

    public String getDestinationFile() {
        return destinationFile;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    /**
     * These setters can change the kind after creation; for example, setUrl on a file source makes
     * isFile and isWebSource both true.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public String getStorageId() {
        return storageId;
    }

    public void setStorageId(String storageId) {
        this.storageId = storageId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // The input stream is not included in this text.
        return "Source{" +
                "path='" + path + '\'' +
                ", url='" + url + '\'' +
                ", storageId='" + storageId + '\'' +
                ", destinationFile='" + destinationFile + '\'' +
                '}';
    }
}
