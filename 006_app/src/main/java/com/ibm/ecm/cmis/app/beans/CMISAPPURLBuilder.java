package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.util.AppUtil;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.dal.CMISDocument;
import com.ibm.ecm.cmis.dal.CMISFolder;
import com.ibm.ecm.cmis.dal.CMISRelationship;
import com.ibm.ecm.cmis.dal.CMISRepository;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CMISRepositoryRow;
import com.ibm.ecm.cmis.dal.CMISType;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.nls.NLSStrings;
import com.ibm.ecm.cmis.util.CMISBootstrap;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.restatom._200908.CmisUriTemplateType;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumUriTemplateType;
import org.oasis_open.docs.ns.cmis.restatom._200908.ObjectFactory;

/**
 * Compute all the URLs for ATOM entries and feeds
 */
public class CMISAPPURLBuilder {
    private static Log log = LogFactory.getLog(CMISAPPURLBuilder.class);

    /**
     * Collection URL cached by setCollection and returned by getUrlCollection(); Changes and
     * Checkedout build their self URLs on it.
     */
    String collectionUrl = null;
    String collectionUrlWithType = null;
    /**
     * serviceBaseUrl + "/" + escaped repository id, or null while no repository is known; the base
     * of most getUrl... results.
     */
    String repositoryBaseUrl = null;
    /**
     * siteBaseUrl followed by the context path and servlet path; the base for service-level URLs
     * and for repositoryBaseUrl.
     */
    String serviceBaseUrl = null;
    /**
     * Scheme, host and port part, from configuration or from the request.
     */
    String siteBaseUrl = null;

    /**
     * Instantiate the URL Builder for the given collection
     * 
     * @param rs
     * @param collection
     */
    public CMISAPPURLBuilder(CMISRequestInfo rs, BaseCollection collection) {
        // The base URLs must be computed first, because the repository and collection URLs built
        // in setCollection are appended to serviceBaseUrl.
        computeBaseUrls(rs);
        setCollection(collection);
    }

    /**
     * Instantiate the URL Builder without a collection. Set the collection later
     * using {@link #setCollection(BaseCollection)} method call
     * 
     * @param rs
     */
    public CMISAPPURLBuilder(CMISRequestInfo rs) {
        // Only the site and service bases exist after this; repositoryBaseUrl and collectionUrl
        // stay null until setCollection or setRepository is called.
        computeBaseUrls(rs);
    }

    /**
     * Set the collection
     * 
     * @param collection
     */
    public void setCollection(BaseCollection collection) {
        // repositoryBaseUrl is replaced only when the data source has a repository; otherwise the
        // old value, possibly null, is kept, and computeCollectionUrl then falls back to the
        // service base.
        CMISRepository repository = collection.getDataSource().getRepository();
        if (repository != null) {
            repositoryBaseUrl = computeRepositoryUrl(collection.getDataSource().getRepository());
        }
        // Passing the current repositoryBaseUrl avoids recomputing it, and false keeps the type id
        // out of the path.
        collectionUrl = computeCollectionUrl(collection, repositoryBaseUrl, false);
    }

    /**
     * Set the repository
     * 
     * @param repository
     */
    public void setRepository(CMISRepository repository) {
        // A null repository makes computeRepositoryUrl return null, which clears the repository
        // base.
        repositoryBaseUrl = computeRepositoryUrl(repository);
    }

    public String getUrlContentFlat(CMISFolder folder) {
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        // The folder id is appended without escaping, unlike repository ids.
        buf.append(EnumResourceURI.CONTENT_FLAT.prefix).append(folder.getId());
        return buf.toString();
    }

    public String getUrlContentTree(CMISFolder folder, boolean includeDocuments) {
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.CONTENT_TREE.prefix).append(folder.getId());
        if (!includeDocuments) {
            // The query string is added only when documents are excluded, so the default tree URL
            // has no query part.
            buf.append("?").append("includeDocuments").append("=").append("false");
        }

        return buf.toString();
    }

    public String getUrlCheckedOut(CMISRepository repository, String folderId) {
        // Built from serviceBaseUrl plus the escaped repository id, so this URL does not depend on
        // repositoryBaseUrl having been set.
        StringBuffer buf = new StringBuffer(serviceBaseUrl);
        buf.append("/").append(AppUtil.escapeUrl(repository.getId()));
        buf.append("/").append(EnumResourceURI.CHECKEDOUT.prefix);
        if (folderId != null) {
            // The folder filter is appended only when given, and its value is not escaped.
            buf.append("?").append(EnumArguments.FOLDER_ID.value()).append("=").append(folderId);
        }

        return buf.toString();
    }

    /**
     * Returns four URI templates for a repository (object by path, object by id, query, type by
     * id), each wrapped as a uritemplate JAXB element. It calls setRepository as a side effect, so
     * later getter calls on this builder use this repository.
     */
    public List<JAXBElement<CmisUriTemplateType>> getUrlTemplates(CMISRepository repository) {
        List<JAXBElement<CmisUriTemplateType>> urlTemplates = new ArrayList<JAXBElement<CmisUriTemplateType>>();

        CmisUriTemplateType cut = new CmisUriTemplateType();
        cut.setMediatype("application/atom+xml;type=entry");
        cut.setType(EnumUriTemplateType.OBJECTBYPATH.value());

        // The templates are built on the repository base URL
        setRepository(repository);

        String urlContent = repositoryBaseUrl + EnumResourceURI.CONTENT.prefix;
        // A separate copy, so trimming the slash for the by-path template leaves urlContent intact
        // for the by-id template.
        String urlContentObjectByPath = new String(urlContent);
        // Remove the trailing / if present
        if (urlContentObjectByPath.lastIndexOf("/") == (urlContentObjectByPath.length() - 1)) {
            // The by-path template puts "?path=" straight after the content URL; if the prefix
            // ends in "/", ".../x/" becomes ".../x?path={path}&...".
            urlContentObjectByPath = urlContentObjectByPath.substring(0, urlContentObjectByPath.length() - 1);
        }

        // The brace placeholders are left for the client to fill in.
        cut.setTemplate(urlContentObjectByPath + "?path={path}&" + 
        								"filter" + "={filter}&" +
        								"includeAllowableActions" + "={includeAllowableActions}&" +
        								"includeACL" + "={includeACL}");

        ObjectFactory raFactory = new ObjectFactory();
        urlTemplates.add(raFactory.createUritemplate(cut));

        CmisUriTemplateType byId = new CmisUriTemplateType();
        byId.setMediatype("application/atom+xml;type=entry");
        byId.setType(EnumUriTemplateType.OBJECTBYID.value());
        // Uses the untrimmed URL, so {id} follows the content prefix directly.
        byId.setTemplate(urlContent + "{id}?" +
        								"filter" + "={filter}&" +
        								"includeAllowableActions" + "={includeAllowableActions}&" +
        								"includeACL" + "={includeACL}");
        urlTemplates.add(raFactory.createUritemplate(byId));

        CmisUriTemplateType query = new CmisUriTemplateType();
        query.setMediatype("application/atom+xml;type=feed");
        query.setType(EnumUriTemplateType.QUERY.value());
        String urlQuery = repositoryBaseUrl + EnumResourceURI.QUERY.prefix;
        query.setTemplate(urlQuery + "?q={q}&maxItems={maxItems}&skipCount={skipCount}&searchAllVersions={searchAllVersions}&includeAllowableActions={includeAllowableActions}&includeACL={includeACL}");
        urlTemplates.add(raFactory.createUritemplate(query));

        String urlType = repositoryBaseUrl + EnumResourceURI.TYPE.prefix;
        CmisUriTemplateType typeById = new CmisUriTemplateType();
        typeById.setMediatype("application/atom+xml;type=entry");
        typeById.setType(EnumUriTemplateType.TYPEBYID.value());
        typeById.setTemplate(urlType + "{id}");
        urlTemplates.add(raFactory.createUritemplate(typeById));

        return urlTemplates;
    }

    /**
     * Construct the url for a collection
     * 
     * @param collection
     * @param repositoryUrl
     *            URL for repository, if already computed. Or allow it to be computed
     *            dynamically
     * @return
     */
    private String computeCollectionUrl(BaseCollection collection, String repositoryUrl, boolean includeTypeId) {
        // Uses the given repository URL when present; otherwise it derives one from the
        // collection's own repository, and the result stays null when there is none.
        String repoUrl = repositoryUrl;
        CMISRepository repository = collection.getDataSource().getRepository();
        if (repoUrl == null) {
            if (repository != null) {
                repoUrl = computeRepositoryUrl(collection.getDataSource().getRepository());
            }
        }
        StringBuffer buf = new StringBuffer();
        // With no repository URL, the collection URL is the service base plus the collection's
        // prefix.
        if (repoUrl == null) {
            buf.append(serviceBaseUrl);
            buf.append(collection.getResourceURI().prefix);
        } else {
            // A SERVICE-noun collection with a repository is addressed at service level, with the
            // escaped repository id as a query argument, instead of under the repository path.
            if (EnumCmisNoun.SERVICE.equals(collection.getCmisNoun()) && repository != null) {
                buf.append(serviceBaseUrl);
                buf.append(collection.getResourceURI().prefix);
                buf.append("?").append(EnumArguments.REPOSITORY_ID.value());
                buf.append("=").append(AppUtil.escapeUrl(repository.getId()));
            } else {
                buf.append(repoUrl);
                buf.append(collection.getResourceURI().prefix);
                // When the data source has a base object, its escaped id follows the prefix;
                // without one the URL ends at the prefix.
                CMISRepositoryObject baseObject = collection.getDataSource().getBaseObject();
                if (baseObject != null) {
                    // The type-qualified form is prefix + escaped type id + "/" + escaped object
                    // id. Only OBJECT instance types are accepted; any other type throws
                    // CMISRuntimeException with the NOT_OBJECT_1 message.
                    if (includeTypeId) {
                        String typeId = null;
                        switch (baseObject.getInstanceType()) {
                        case OBJECT:
                            CMISDataObject cdo = (CMISDataObject) baseObject;
                            typeId = cdo.getType(1, null).getId();
                            buf.append(AppUtil.escapeUrl(typeId));
                            buf.append("/");
                            buf.append(AppUtil.escapeUrl(baseObject.getId()));
                            break;
                        default:
                            throw new CMISRuntimeException(NLSStrings.getLocalizedString(MessageIds.MessageIdEnum.NOT_OBJECT_1, baseObject.getId()));
                        }
                    } else {
                        buf.append(AppUtil.escapeUrl(baseObject.getId()));
                    }
                }
            }
        }
        return buf.toString();
    }

    /**
     * Compute the repository base URL
     * 
     * @param repository
     * @return
     */
    protected String computeRepositoryUrl(CMISRepository repository) {
        String url = null;
        // Returns null for a null repository; callers take null to mean that there is no
        // repository URL.
        if (repository != null) {
            StringBuffer buf = new StringBuffer(serviceBaseUrl);
            buf.append("/").append(AppUtil.escapeUrl(repository.getId()));
            url = buf.toString();
        }
        return url;
    }

    /**
     * Compute the site and service base URLs
     */
    protected void computeBaseUrls(CMISRequestInfo rs) {
        StringBuffer buf = new StringBuffer();
        // A configured CMIS URL takes precedence, and the request values are used only when none
        // is configured.
        siteBaseUrl = CMISBootstrap.getSingletonObject().getCmisConfig().getCmisURL();
        if (siteBaseUrl == null) {
            if (log.isDebugEnabled()) {
                log.debug("Cmis base url is not configured. Get it from request");
            }
            buf.append(rs.getParam("request.protocol"));
            buf.append("://");
            buf.append(rs.getParam("request.servername"));
            buf.append(":");
            buf.append(rs.getParam("request.serverport"));
            siteBaseUrl = buf.toString();
        }

        String context = rs.getParam("request.contextpath");
        String servlet = rs.getParam("request.servletpath");
        // A servlet path of "/" is dropped, so context "/cmis" with servlet "/" gives site +
        // "/cmis", while servlet "/atom" gives site + "/cmis/atom".
        if (servlet.equals("/")) {
            servlet = "";
        }
        buf = new StringBuffer(siteBaseUrl);
        buf.append(context).append(servlet);
        serviceBaseUrl = buf.toString();
    }

    /**
     * The object id is appended raw, not escaped.
     */
    public String getUrlContent(String objectId) {
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.CONTENT.prefix);
        buf.append(objectId);
        return buf.toString();
    }

    @Deprecated
    public String getUrlContent(CMISDataObject cdo) {
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.CONTENT.prefix);
        buf.append(cdo.getId());
        return buf.toString();
    }

    public String getUrlContent(CmisId id) {
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.CONTENT.prefix);
        buf.append(id.toString());
        return buf.toString();
    }

    public String getUrlContent(CMISRepositoryRow repoRow) {
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.CONTENT.prefix);
        buf.append(repoRow.getId());
        return buf.toString();
    }

    /**
     * Despite the name, this uses the RELATIONSHIPS prefix and not CONTENT.
     */
    public String getUrlContent(CMISRelationship relationship) {
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.RELATIONSHIPS.prefix);
        buf.append(relationship.getId());
        return buf.toString();
    }

    public String getUrlLatestVersion(CMISDocument doc) {
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.LATEST_VERSION.prefix);
        buf.append(doc.getId());
        return buf.toString();
    }

    public String getUrlRelationships(CMISDocument doc) {
        // The type id comes before the object id, giving prefix + typeId + "/" + id; neither part
        // is escaped here.
        String typeId = doc.getType(1, null).getId();
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.RELATIONSHIPS.prefix);
        buf.append(typeId).append("/").append(doc.getId());
        return buf.toString();
    }

    public String getUrlAclActions(CMISRepositoryObject cro) {
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.ACL.prefix);
        // The id comes from getIdObject().toString(), not from getId().
        buf.append(cro.getIdObject().toString());
        return buf.toString();
    }

    public String getUrlAllowableActions(CMISDocument doc) {
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.ALLOWABLE_ACTIONS.prefix);
        buf.append(doc.getId());
        return buf.toString();
    }

    public String getUrlAllowableActions(CMISFolder folder) {
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.ALLOWABLE_ACTIONS.prefix);
        buf.append(folder.getId());
        return buf.toString();
    }

    public String getUrlAllVersions(CMISDocument doc) {
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.ALLVERSIONS.prefix);
        buf.append(doc.getId());
        return buf.toString();
    }

    public String getUrlParents(CMISDataObject doc) {
        String typeId = doc.getType(1, null).getId();
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.PARENTS.prefix);
        buf.append(typeId).append("/").append(doc.getId());
        return buf.toString();
    }

    public String getUrlContentStream(CMISDocument doc) {
        // Passes -1, which is appended literally, so the URL ends in "/<id>/-1".
        return getUrlContentStream(doc, -1);
    }

    public String getUrlContentStream(CMISDocument doc, int position) {
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.CONTENT_STREAM.prefix);
        buf.append(doc.getId()).append("/").append(position);
        return buf.toString();
    }

    public String getSiteBaseUrl() {
        return siteBaseUrl;
    }

    public String getServiceBaseUrl() {
        return serviceBaseUrl;
    }

    public String getRepositoryBaseUrl() {
        return repositoryBaseUrl;
    }

    /**
     * Returns the value cached by setCollection, or null if no collection has been set.
     */
    public String getUrlCollection() {
        return collectionUrl;
    }

    /**
     * Compute the URL of the given collection, optionally including the type id of its
     * base object, and append the given suffix if not null.
     * 
     * @param collection
     * @param includeTypeId
     * @param additionalSuffix
     * @return
     */
    public String getUrlCollection(BaseCollection collection, boolean includeTypeId, String additionalSuffix) {
        // Passing null forces the repository URL to be derived from this collection's own
        // repository rather than the cached one; the suffix is appended as given.
        String url = computeCollectionUrl(collection, null, includeTypeId);
        if (additionalSuffix != null) {
            url += additionalSuffix;
        }
        return url;
    }

    public String getUrlService(CmisId repositoryId) {
        // Service document URL, with the escaped repository id as a query argument only when an id
        // is given.
        StringBuffer buf = new StringBuffer(serviceBaseUrl);
        buf.append(EnumResourceURI.SERVICE.prefix);
        if (repositoryId != null) {
            buf.append("?").append(EnumArguments.REPOSITORY_ID.value());
            buf.append("=").append(AppUtil.escapeUrl(repositoryId.toString()));
        }
        return buf.toString();
    }

    public String getUrlBaseType(CMISType type) {
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.TYPE.prefix);
        // Uses the value of the type's base type, not the type's own id.
        buf.append(AppUtil.escapeUrl(type.getBaseType().value()));
        return buf.toString();
    }

    public String getUrlType(CMISType type) {
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.TYPE.prefix);
        buf.append(AppUtil.escapeUrl(type.getId()));
        return buf.toString();
    }

    public String getUrlTypeTree(CMISType type) {
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.TYPE_TREE.prefix);
        // A null type leaves the URL ending at the TYPE_TREE prefix.
        if (type != null)
            buf.append(AppUtil.escapeUrl(type.getId()));
        return buf.toString();
    }

    public String getUrlTypeFlat(CMISType type) {
        StringBuffer buf = new StringBuffer(repositoryBaseUrl);
        buf.append(EnumResourceURI.TYPE_FLAT.prefix);
        // A null type leaves the URL ending at the TYPE_FLAT prefix.
        if (type != null)
            buf.append(AppUtil.escapeUrl(type.getId()));
        return buf.toString();
    }
}
