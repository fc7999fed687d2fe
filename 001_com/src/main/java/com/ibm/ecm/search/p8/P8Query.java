package com.ibm.ecm.search.p8;

import com.filenet.api.constants.FilteredPropertyType;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.FileTypeConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds a content engine SQL statement from its parts (select list, FROM, WHERE and ORDER BY)
 * and holds the property filters and property lists that the browse and search results use.
 */
public class P8Query {

	/**
	 * The document properties that the results lists read from every document.
	 */
	private static final String[] DOCUMENT_BROWSE_PROPERTIES = { "LastModifier", "DateLastModified", "ContentSize", "ClassDescription",
			"IsCurrentVersion", "IsReserved", "Reservation", "MimeType", "VersionStatus", "MajorVersionNumber", "MinorVersionNumber",
			"VersionSeries", "Id", "ReplicationGroup", "Creator", "ReservationType", "IsVersioningEnabled", "Owner",
			"CompoundDocumentState" };

	/**
	 * Object-valued document properties fetched one level deep, so that the results lists can read
	 * them without another round trip.
	 */
	private static final String[] DOCUMENT_OBJECT_PROPERTIES = { "ClassDescription", "Reservation", "VersionSeries", "ContentElements",
			"ReplicationGroup" };

	/**
	 * Object-valued folder properties fetched one level deep.
	 */
	private static final String[] FOLDER_OBJECT_PROPERTIES = { "ClassDescription", "Parent" };

	private String fromClause;

	private String whereClause;

	private String orderByClause;

	private List<String> requestedProperties = new ArrayList<String>();

	private ObjectStore objectStore;

	private boolean addBracketsAroundSelectProperties = true;

	public void setFromClause(String fromClause) {
		this.fromClause = fromClause;
	}

	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}

	public void setOrderByClause(String orderByClause) {
		this.orderByClause = orderByClause;
	}

	public void setRequestedProperties(Collection<String> properties) {
		this.requestedProperties = new ArrayList<String>(properties);
	}

	public void setRequestedProperties(String... properties) {
		this.requestedProperties = new ArrayList<String>(Arrays.asList(properties));
	}

	public void setObjectStore(ObjectStore objectStore) {
		this.objectStore = objectStore;
	}

	/**
	 * When true (the default) each requested property is written as [Name]. Callers that qualify the
	 * properties with a table alias themselves set this to false, and the properties are then
	 * written as given.
	 */
	public void setAddBracketsAroundSelectProperties(boolean addBrackets) {
		this.addBracketsAroundSelectProperties = addBrackets;
	}

	/**
	 * SELECT props FROM from [WHERE where] [ORDER BY orderBy]. Without requested properties the
	 * select list is "*". Empty clauses are left out.
	 */
	public String generateSQL() {
		StringBuilder sql = new StringBuilder("SELECT ");
		if (requestedProperties == null || requestedProperties.isEmpty()) {
			sql.append("*");
		} else {
			boolean first = true;
			for (String property : requestedProperties) {
				if (property == null || property.length() == 0)
					continue;
				if (!first)
					sql.append(", ");
				first = false;
				if (addBracketsAroundSelectProperties)
					sql.append("[").append(property).append("]");
				else
					sql.append(property);
			}
		}
		sql.append(" FROM ").append(fromClause);
		if (whereClause != null && whereClause.trim().length() > 0)
			sql.append(" WHERE ").append(whereClause);
		if (orderByClause != null && orderByClause.trim().length() > 0)
			sql.append(" ORDER BY ").append(orderByClause);
		return sql.toString();
	}

	/**
	 * A new filter on every call, since callers widen it: every property of a document one level
	 * deep for the object-valued properties the results lists read.
	 */
	public static PropertyFilter getDocumentPropertyFilter() {
		return createPropertyFilter(DOCUMENT_OBJECT_PROPERTIES);
	}

	/**
	 * A new filter on every call, like getDocumentPropertyFilter, for folders.
	 */
	public static PropertyFilter getFolderPropertyFilter() {
		return createPropertyFilter(FOLDER_OBJECT_PROPERTIES);
	}

	private static PropertyFilter createPropertyFilter(String[] objectProperties) {
		PropertyFilter pf = new PropertyFilter();
		pf.addIncludeType(0, null, Boolean.TRUE, FilteredPropertyType.ANY, null);
		for (String name : objectProperties) {
			pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, Boolean.TRUE, name, null));
		}
		return pf;
	}

	/**
	 * The document properties a folder browse or a search result list selects, as a new list the
	 * caller may add to. With useDocumentTitle (stored searches and compound document children) the
	 * name is read from DocumentTitle, otherwise from the repository's document name property.
	 */
	public static List<String> getDocumentPropertiesForBrowse(HttpServletRequest request, boolean useDocumentTitle) {
		List<String> properties = new ArrayList<String>(Arrays.asList(DOCUMENT_BROWSE_PROPERTIES));
		String nameProperty = useDocumentTitle ? "DocumentTitle" : P8Util.getNameProperty(request, false);
		if (nameProperty != null && !properties.contains(nameProperty))
			properties.add(nameProperty);
		return properties;
	}

	public static String getMimeTypeClause(String fileTypeFilter, ConfigInterface configInterface) {
		return getMimeTypeClause(fileTypeFilter, configInterface, false);
	}

	/**
	 * A condition on MimeType matching the content types of the given file types (a comma
	 * separated list of file type ids from the configuration): "(MimeType = 'a' OR MimeType LIKE
	 * 'b%')", where a * in a configured content type is a wildcard. With useAlias the property is
	 * written as t.[MimeType]. Unknown file types add nothing; no content types gives "".
	 */
	public static String getMimeTypeClause(String fileTypeFilter, ConfigInterface configInterface, boolean useAlias) {
		if (fileTypeFilter == null || fileTypeFilter.length() == 0 || configInterface == null)
			return "";

		String property = useAlias ? "t.[MimeType]" : "MimeType";
		StringBuilder buffer = new StringBuilder();
		for (String fileType : fileTypeFilter.split(",")) {
			fileType = fileType.trim();
			if (fileType.length() == 0)
				continue;
			FileTypeConfig fileTypeConfig = null;
			try {
				fileTypeConfig = configInterface.getFileTypeConfig("navigator", fileType);
			} catch (Exception e) {
				Logger.logError(P8Query.class, "getMimeTypeClause", "file type: " + fileType, e);
			}
			String[] contentTypes = fileTypeConfig == null ? null : fileTypeConfig.getContentTypes();
			if (contentTypes == null)
				continue;
			for (String contentType : contentTypes) {
				if (contentType == null || contentType.length() == 0)
					continue;
				String type = contentType.replaceAll("\\*", "%").replaceAll("'", "''");
				if (buffer.length() > 0)
					buffer.append(" OR ");
				buffer.append(property).append(type.indexOf('%') > -1 ? " LIKE '" : " = '").append(type).append("'");
			}
		}
		if (buffer.length() > 0) {
			buffer.insert(0, "(").append(")");
		}
		return buffer.toString();
	}
}
