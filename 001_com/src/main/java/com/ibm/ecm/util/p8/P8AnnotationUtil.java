package com.ibm.ecm.util.p8;

import com.filenet.api.core.Document;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.redaction.P8RedactionConstants;
import com.ibm.ecm.serviceability.Logger;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Class that handles low level annotation functions
 * 
 */
public class P8AnnotationUtil {

    /**
     * Imports annotations into existing document
     * 
     * @return Properties mapping the ids of the added annotations to their new annotation ids
     */
    public static java.util.Properties importAnnotationsXml(String theXml,
            HttpServletRequest request, P8Connection connection, Document document,
            String repositoryId) throws IOException, SAXException, ParserConfigurationException,
            Exception {
        String methodName = "importAnnotationsXml";

        // The importer reads the document's annotations and replication group here, before the
        // repository configuration is consulted.
        P8AnnotationImporter annotationImporter = new P8AnnotationImporter(request, connection,
                repositoryId, document);

        Logger.logDebug(P8AnnotationUtil.class, methodName, request,
                "Initializing useAnnotationClassSecurity to " + false);
        boolean useAnnotationClassSecurity = false;

        RepositoryConfig repoConfig = null;
        ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
        boolean hasRepositoryConfig = configInterface.hasRepositoryConfigUsingIdOrServerName(
                request, repositoryId);
        Logger.logDebug(P8AnnotationUtil.class, methodName, request,
                "hasRepositoryConfigUsingIdOrServerName returned " + hasRepositoryConfig
                        + " for server " + repositoryId);
        if (hasRepositoryConfig) {
            repoConfig = configInterface.getRepositoryConfigUsingIdOrServerName(request,
                    repositoryId);
            if (repoConfig != null) {
                Logger
                        .logDebug(P8AnnotationUtil.class, methodName, request,
                                "Retrieved the repository configuration for server "
                                        + repositoryId);

                String annotationSecurity = repoConfig.getAnnotationSecurity();
                Logger.logDebug(P8AnnotationUtil.class, methodName, request,
                        "repoConfig.getAnnotationSecurity() returned " + annotationSecurity);

                // Class default security is used only when a repository configuration exists and
                // its annotation security equals "default", ignoring case. A missing
                // configuration, a null value or any other value falls back to security copied
                // from the document.
                useAnnotationClassSecurity = annotationSecurity != null
                        && annotationSecurity.equalsIgnoreCase("default");
                Logger.logDebug(P8AnnotationUtil.class, methodName, request,
                        "useAnnotationClassSecurity has now been set to "
                                + useAnnotationClassSecurity);
            }
            else {
                Logger.logDebug(P8AnnotationUtil.class, methodName, request,
                        "Repository configuration for server " + repositoryId + " was null");
            }
        }

        Logger.logDebug(P8AnnotationUtil.class, methodName, request, "Importing updates: " + theXml);
        // The result maps each added annotation's inbound id to its new GUID. Changes and removes
        // contribute nothing.
        return annotationImporter.importUpdates(theXml, useAnnotationClassSecurity);
    }

    /**
     * Marks a document for review when new content may no longer match its redactions: a document
     * that has sensitive content gets "may have sensitive content".
     * 
     * @return true when the value was changed and the document needs saving
     */
    public static boolean updateSensitiveContentValueForReview(Document document) {
        return updateSensitiveContentValueForReview(document, document);
    }

    /**
     * Marks the document for review ("may have sensitive content") when the source document (such
     * as the released version of a checked out document) has or may have sensitive content.
     * 
     * @return true when the value was changed and the document needs saving
     */
    public static boolean updateSensitiveContentValueForReview(Document document, Document source) {
        com.filenet.api.property.Properties sourceProps = source.getProperties();
        Integer sourceValue = sourceProps.isPropertyPresent(P8RedactionConstants.SENSITIVE_CONTENT_PROPERTY)
                ? sourceProps.getInteger32Value(P8RedactionConstants.SENSITIVE_CONTENT_PROPERTY) : null;
        if (sourceValue == null || (sourceValue.intValue() != P8RedactionConstants.HAS_SENSITIVE_CONTENT
                && sourceValue.intValue() != P8RedactionConstants.MAY_HAVE_SENSITIVE_CONTENT)) {
            return false;
        }
        com.filenet.api.property.Properties props = document.getProperties();
        Integer value = props.isPropertyPresent(P8RedactionConstants.SENSITIVE_CONTENT_PROPERTY)
                ? props.getInteger32Value(P8RedactionConstants.SENSITIVE_CONTENT_PROPERTY) : null;
        if (value != null && value.intValue() == P8RedactionConstants.MAY_HAVE_SENSITIVE_CONTENT) {
            return false;
        }
        props.putValue(P8RedactionConstants.SENSITIVE_CONTENT_PROPERTY, P8RedactionConstants.MAY_HAVE_SENSITIVE_CONTENT);
        return true;
    }

    /**
     * Gets response text
     * 
     * @param newAnnotations
     *            properties containing the additional response information
     * @return The return text response for the import
     */
    public static String getResponseText(Properties newAnnotations) {
        StringBuffer sb = new StringBuffer();
        Set entries = newAnnotations.entrySet();
        // An import with no adds produces just "OK\n". Otherwise the text is "RESPONSE\n" followed
        // by one "SourceID=TargetID" line per added annotation.
        if (entries.size() != 0) {
            // write out the mapping
            // RESPONSE
            // SourceID=TargetID
            // SourceID=TargetID
            sb.append("RESPONSE\n");
            Iterator iterator = entries.iterator();
            // Properties is hash-based, so the order of the lines is unspecified. Readers must
            // match the lines by key, not by position.
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                sb.append(key + "=" + value + "\n");
            }
        }
        else {
            sb.append("OK\n");
        }

        return sb.toString();
    }

}
