package com.valrinex.faspex.client.sdklite;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.fxml.FXMLLoader;

/**
 * General utilities to support the sample apps
 */

public class Util {

    /**
     *    Converts dates like 2018-12-14T05:16:06.071Z to 12-14 05:16 AM
     */
    public static String simplifyDate (String date) {

        // Strip off the "Z" and fractional seconds
        date = date.replace("Z", "");

        // Fractional seconds are cut at the first dot. The "Z" was removed first, so the parse
        // sees local time and the clock time is kept, not converted.
        int pos = date.indexOf(".");
        if (pos != -1) {
            date = date.substring(0, pos);
        }

        // Input and output formats use the same default time zone.
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date dt2 = null;
        try {
            dt2 = dt.parse(date);

            SimpleDateFormat dt3 = new SimpleDateFormat("MM-dd hh:mm aa");

            date = dt3.format(dt2);

        } catch (ParseException e) {
            // The date was not in a recognized format
        }

        // If parsing fails, the input is returned with its "Z" and fraction already stripped, not
        // the original string.
        return date;
    }

    public static void deleteDir(File file) {
        // listFiles returns null for a plain file. Children are removed first because a directory
        // must be empty before it can be deleted. Failures are not reported.
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File f : contents) {
                deleteDir(f);
            }
        }
        file.delete();
    }
    public static String getFormattedLongNumInMB(long num) {
        if (num == 0) {
            return "0";
        }

        // Uses 1024-based megabytes with at most one decimal, so 1,572,864 bytes gives "1.5 MB".
        float MB = (num / (float) 1024 / (float) 1024);
        DecimalFormat formatter = new DecimalFormat("#,###.#");
        String output = formatter.format(MB);
        output += " MB";
        return output;
    }

    public static String getPathForFile(String fileName) {

        String path = new java.io.File(".").getAbsolutePath();

        // Only the dot is removed and the separator is kept. "/work/." becomes "/work/", so
        // fileName must not start with a separator.
        path = path.substring(0, path.length()-1); // Remove the trailing "."

        path += fileName;
        return path;
    }

    public static String getPropertiesPath() {
        return Util.getFullPath("/examples/src/main/java/sample/sample.properties");
    }

    /**
     * Loads the FXML for the given path relative to the resources folder
     */
    public static <T> T loadFxml(String relativePathToFxml) throws IOException {

        String path = getBasePath();

        path += "/examples/src/main/resources";
        path += relativePathToFxml;

        // Workaround fixes when running against jar:
        path = path.replace("target/jfx/app/", "");
        path = path.replace("examples/examples", "examples");

        try {

            URL url = new File(path).toURI().toURL();

            return new FXMLLoader(url).load();

        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Returns the path to the css file for the given path relative to the resources folder
     */
    public static String getCssPath(String relativePathToCss) throws IOException {

        String path = getBasePath();

        path += "/examples/src/main/resources";
        path += relativePathToCss;

        // Workaround fixes when running against jar:
        path = path.replace("target/jfx/app/", "");
        path = path.replace("examples/examples", "examples");

        try {

            URL url = new File(path).toURI().toURL();

            return url.toExternalForm();

        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    public static String getPrivateKeyPath() {

        String path = getBasePath();

        File dir = new File(path + "/examples/conf");

        if (dir.exists()) {
            // The presence of the conf directory decides between the source-tree key and the
            // bundled one.
            path += "/examples/conf/asperaweb_id_dsa.openssh"; // running against source files
        } else {
            path += "/bundle/src/main/config/asperaweb_id_dsa.openssh"; // running against packaged jar
        }

        // Workaround fixes when running against jar:
        path = path.replace("examples/target/jfx/app/", "");
        return path;
    }

    /**
     * Returns the absolute path of the working directory,
     * stripping off a trailing "/." if present
     */
    private static String getBasePath() {

        String basePath = new java.io.File(".").getAbsolutePath();
        if (basePath.endsWith(".")) {
            // Drops two characters, the separator and the dot, so "/work/." becomes "/work" and
            // callers append paths that start with "/".
            basePath = basePath.substring(0, basePath.length() - 2);
        }
        return basePath;
    }

    /**
     * Returns the path to the given path within the project's source folders
     */
    public static String getFullPath(String relativePath) {

        // The leading slash is removed because the base below already ends in a separator.
        if (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }

        String path = new java.io.File(".").getAbsolutePath();
        path = path.substring(0, path.length()-1); // Remove the trailing "."
        path += relativePath;

        path = path.replace("target/jfx/app/", "");
        path = path.replace("examples/examples", "examples");

        return path;
    }

}
