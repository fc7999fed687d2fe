package com.ibm.ecm.cmis.dal;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.Holder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisACLCapabilityType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisAccessControlListType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPermissionDefinition;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPermissionMapping;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertiesType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisRepositoryCapabilitiesType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisRepositoryInfoType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumACLPropagation;
import org.oasis_open.docs.ns.cmis.core._200908.EnumAllowableActionsKey;
import org.oasis_open.docs.ns.cmis.core._200908.EnumBaseObjectTypeIds;
import org.oasis_open.docs.ns.cmis.core._200908.EnumBasicPermissions;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCapabilityACL;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCapabilityChanges;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCapabilityContentStreamUpdates;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCapabilityJoin;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCapabilityQuery;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCapabilityRendition;
import org.oasis_open.docs.ns.cmis.core._200908.EnumIncludeRelationships;
import org.oasis_open.docs.ns.cmis.core._200908.EnumSupportedPermissions;
import org.oasis_open.docs.ns.cmis.core._200908.EnumTypeOfChanges;
import org.oasis_open.docs.ns.cmis.core._200908.EnumVersioningState;
import org.oasis_open.docs.ns.cmis.messaging._200908.CmisContentStreamType;

/**
 * A CMIS repository: an object store of the domain. Its id is the GUID of the object store.
 */
public class CMISRepository implements CMISRepositoryObject
{
	private static Log logger = LogFactory.getLog(CMISRepository.class);

	/** Root folder id by object store id. */
	private static final Map<String, CmisId> ROOT_FOLDER_IDS = new ConcurrentHashMap<String, CmisId>();

	/** CMIS query names and the content engine properties they stand for. */
	private static final String[][] QUERY_NAMES = { { "cmis:document", "Document" }, { "cmis:folder", "Folder" },
			{ "cmis:relationship", "Link" }, { "cmis:objectId", "Id" }, { "cmis:name", "Name" }, { "cmis:createdBy", "Creator" },
			{ "cmis:creationDate", "DateCreated" }, { "cmis:lastModifiedBy", "LastModifier" },
			{ "cmis:lastModificationDate", "DateLastModified" }, { "cmis:changeToken", "UpdateSequenceNumber" },
			{ "cmis:contentStreamMimeType", "MimeType" }, { "cmis:contentStreamLength", "ContentSize" },
			{ "cmis:isLatestVersion", "IsCurrentVersion" }, { "cmis:versionSeriesId", "VersionSeries" },
			{ "cmis:isVersionSeriesCheckedOut", "IsReserved" }, { "cmis:parentId", "Parent" }, { "cmis:path", "PathName" },
			{ "cmis:sourceId", "Head" }, { "cmis:targetId", "Tail" } };

	private final CMISDomain domain;
	private final ObjectStore os;

	CMISRepository(CMISDomain domain, ObjectStore os)
	{
		this.domain = domain;
		this.os = os;
	}

	public ObjectStore getP8ObjectStore()
	{
		return os;
	}

	public CMISDomain getDomain()
	{
		return domain;
	}

	public String getId()
	{
		return os.get_Id().toString();
	}

	public CmisId getIdObject()
	{
		return new CmisId(getId());
	}

	public String getName()
	{
		String name = os.get_DisplayName();
		return name == null ? os.get_SymbolicName() : name;
	}

	public CMISEnumInstanceType getInstanceType()
	{
		return CMISEnumInstanceType.REPOSITORY;
	}

	public EnumBaseObjectTypeIds getBaseType()
	{
		return null;
	}

	public CMISRepository getRepository()
	{
		return this;
	}

	// ---------------------------------------------------------------- objects

	/** The id of the root folder, read once per object store. */
	public CmisId getCachedRootFolderID()
	{
		CmisId id = ROOT_FOLDER_IDS.get(getId());
		if (id == null)
		{
			id = new CmisId(os.get_RootFolder().get_Id().toString());
			ROOT_FOLDER_IDS.put(getId(), id);
		}
		return id;
	}

	/**
	 * @param includeACL
	 *            not used here: the ACL is read when the object is rendered
	 * @param includeAllowableActions
	 *            not used here: the actions are read when the object is rendered
	 */
	public CMISFolder getRootFolder(boolean includeACL, boolean includeAllowableActions)
	{
		return new CMISFolder(this, os.get_RootFolder());
	}

	/** The wrapped object, or null when it is not found or not a document, folder or link. */
	private CMISDataObject fetch(String classIdent, String ident)
	{
		try
		{
			return CMISDataObject.wrap(this, os.fetchObject(classIdent, ident, null));
		}
		catch (EngineRuntimeException e)
		{
			if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND || e.getExceptionCode() == ExceptionCode.E_BAD_CLASSID)
				return null;
			throw e;
		}
	}

	/**
	 * The object at a path ("/a/b" for a folder, "/a/b/name" for a document filed there under that
	 * name).
	 * 
	 * @param lastSegmentMayBeId
	 *            true: when the last segment is an object id, the object with that id
	 * @return the object, or null when there is none at the path
	 */
	public CMISDataObject getObjectByPath(String path, boolean lastSegmentMayBeId, boolean includeACL, boolean includeAllowableActions)
	{
		String p = (path == null || path.length() == 0) ? "/" : path;
		if (lastSegmentMayBeId)
		{
			CmisId id = domain.getCmisIdFromString(p.substring(p.lastIndexOf('/') + 1));
			if (id != null)
				return getObjectById(null, id, includeACL, includeAllowableActions);
		}
		if (p.equals("/"))
			return getRootFolder(includeACL, includeAllowableActions);
		return fetch(null, p.startsWith("/") ? p : "/" + p);
	}

	/**
	 * The object with the id.
	 * 
	 * @param baseType
	 *            the base type the object must have; null for any
	 * @return the object, or null when there is none of that base type
	 */
	public CMISDataObject getObjectById(EnumBaseObjectTypeIds baseType, CmisId id, boolean includeACL, boolean includeAllowableActions)
	{
		if (id == null)
			return null;
		CMISDataObject o = fetch(baseType == null ? null : CMISType.toClassName(baseType.value()), id.toString());
		if (o != null && baseType != null && o.getBaseType() != baseType)
			return null;
		return o;
	}

	/** The document with the id, or null. */
	public CMISDocument getDocument(CmisId id, boolean includeACL, boolean includeAllowableActions)
	{
		return (CMISDocument) getObjectById(EnumBaseObjectTypeIds.CMIS_DOCUMENT, id, includeACL, includeAllowableActions);
	}

	/** The folder with the id (the root folder for no id), or null. */
	public CMISFolder getFolder(CmisId id, boolean includeACL, boolean includeAllowableActions)
	{
		if (id == null)
			return getRootFolder(includeACL, includeAllowableActions);
		return (CMISFolder) getObjectById(EnumBaseObjectTypeIds.CMIS_FOLDER, id, includeACL, includeAllowableActions);
	}

	/**
	 * The folder a tree listing starts at. The listing itself is made by the renderer, which
	 * descends depth levels (-1: all) and includes documents or not.
	 * 
	 * @return the folder, or null
	 */
	public CMISFolder getFolderTree(CmisId id, int depth, boolean includeDocuments)
	{
		return getFolder(id, false, false);
	}

	/**
	 * The base type of an object.
	 * 
	 * @throws InvalidArgumentException
	 *             when there is no document, folder or relationship with the id
	 */
	public EnumBaseObjectTypeIds getCmisBaseTypeById(CmisId id)
	{
		CMISDataObject o = getObjectById(null, id, false, false);
		if (o == null)
			throw new InvalidArgumentException(MessageIdEnum.INVALID_OBJECT_ID_1, id);
		return o.getBaseType();
	}

	// ---------------------------------------------------------------- types

	/**
	 * A type by CMIS type id or class name.
	 * 
	 * @param depth
	 *            levels of subtypes the request wants (-1: all)
	 * @param propertyDefWhereClause
	 *            conditions the shown property definitions must meet, or null
	 * @return the type, or null when there is no such document, folder or relationship type
	 */
	public CMISType getType(String typeId, int depth, String propertyDefWhereClause)
	{
		if (typeId == null)
			return null;
		ClassDescription cd;
		try
		{
			cd = Factory.ClassDescription.fetchInstance(os, CMISType.toClassName(typeId), null);
		}
		catch (EngineRuntimeException e)
		{
			return null;
		}
		if (cd == null)
			return null;
		CMISType type = new CMISType(this, cd, depth, propertyDefWhereClause);
		return type.getBaseType() == null ? null : type;
	}

	// ---------------------------------------------------------------- creation

	/**
	 * Creates a document of the type with the properties and the content, filed in the folder
	 * (unfiled when the folder is null). The name is cmis:name, or the file name of the content.
	 * 
	 * @param versioningState
	 *            MAJOR or NONE: checked in as version 1.0; MINOR: as 0.1; CHECKEDOUT: left as
	 *            private working copy
	 * @param addACEs
	 *            permissions added to the default ones (may be null)
	 * @param removeACEs
	 *            grantees whose default permissions are taken away (may be null)
	 */
	@SuppressWarnings("unchecked")
	public CMISDocument newDocument(CMISType type, CmisPropertiesType properties, CmisContentStreamType contentStream, CMISFolder folder,
			EnumVersioningState versioningState, CmisAccessControlListType addACEs, CmisAccessControlListType removeACEs)
	{
		Document d = Factory.Document.createInstance(os, type.getClassDescription().get_SymbolicName());
		CMISDocument doc = new CMISDocument(this, d);
		doc.applyProperties(properties, true);
		String nameProperty = type.getNamePropertyName();
		if (nameProperty != null && d.getProperties().getObjectValue(nameProperty) == null && contentStream != null
				&& contentStream.getFilename() != null && contentStream.getFilename().length() > 0)
		{
			d.getProperties().putValue(nameProperty, contentStream.getFilename());
		}
		ContentTransfer ct = CMISDocument.toContentTransfer(contentStream);
		if (ct != null)
		{
			ContentElementList list = Factory.ContentElement.createList();
			list.add(ct);
			d.set_ContentElements(list);
			d.set_MimeType(ct.get_ContentType());
		}
		if (versioningState != EnumVersioningState.CHECKEDOUT)
		{
			d.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, versioningState == EnumVersioningState.MINOR ? CheckinType.MINOR_VERSION
					: CheckinType.MAJOR_VERSION);
		}
		d.save(RefreshMode.REFRESH);
		if (addACEs != null || removeACEs != null)
		{
			doc.changeACEs(addACEs, removeACEs);
			d.save(RefreshMode.REFRESH);
		}
		if (folder != null)
		{
			try
			{
				folder.addObject(doc);
			}
			catch (RuntimeException e)
			{
				// not filed (the name is taken, for example): the document goes again
				doc.deleteAllVersions();
				throw e;
			}
		}
		return doc;
	}

	/** Creates a folder of the type in the parent folder, named by cmis:name. */
	public CMISFolder newFolder(CMISFolder parent, CMISType type, CmisPropertiesType properties, CmisAccessControlListType addACEs,
			CmisAccessControlListType removeACEs)
	{
		Folder f = Factory.Folder.createInstance(os, type.getClassDescription().get_SymbolicName());
		f.set_Parent(parent.getP8Folder());
		CMISFolder folder = new CMISFolder(this, f);
		folder.applyProperties(properties, true);
		folder.changeACEs(addACEs, removeACEs);
		f.save(RefreshMode.REFRESH);
		return folder;
	}

	// ---------------------------------------------------------------- searches

	/** The documents, folders and links a content engine search finds. */
	List<CMISDataObject> search(String sql)
	{
		if (logger.isDebugEnabled())
			logger.debug("search: " + sql);
		List<CMISDataObject> result = new ArrayList<CMISDataObject>();
		SearchScope scope = new SearchScope(os);
		for (Iterator<?> it = scope.fetchObjects(new SearchSQL(sql), null, null, Boolean.FALSE).iterator(); it.hasNext();)
		{
			CMISDataObject o = CMISDataObject.wrap(this, (IndependentObject) it.next());
			if (o != null)
				result.add(o);
		}
		return result;
	}

	/**
	 * Runs a CMIS query and returns the page of the objects it finds.
	 * 
	 * @param includeAllowableActions
	 *            not used here: the renderer reads the actions of each object
	 * @param searchAllVersions
	 *            false finds only the latest versions of documents
	 * @param includeRelationships
	 *            not used here: relationships are read through their own resource
	 */
	public List<CMISDataObject> query(String statement, boolean includeAllowableActions, boolean searchAllVersions,
			EnumIncludeRelationships includeRelationships, CMISPagingInfo paging)
	{
		if (statement == null || statement.trim().length() == 0)
			throw new InvalidArgumentException(MessageIdEnum.INVALID_ARG_MISSING_ARG_1, "q");
		String sql = toP8Sql(statement, searchAllVersions);
		List<CMISDataObject> found;
		try
		{
			found = search(sql);
		}
		catch (EngineRuntimeException e)
		{
			if (e.getExceptionCode() == ExceptionCode.RETRIEVE_SQL_SYNTAX_ERROR)
				throw new InvalidArgumentException(MessageIdEnum.SQL_PARSE_ERROR_2, statement, e.getMessage());
			throw e;
		}
		return paging == null ? found : paging.getNextPage(found);
	}

	/** Splits a query into words, quoted strings and operators. */
	private static List<String> tokenize(String sql)
	{
		List<String> tokens = new ArrayList<String>();
		int i = 0, n = sql.length();
		while (i < n)
		{
			char c = sql.charAt(i);
			if (Character.isWhitespace(c))
			{
				i++;
			}
			else if (c == '\'')
			{
				int j = i + 1;
				StringBuilder b = new StringBuilder("'");
				while (j < n)
				{
					if (sql.charAt(j) == '\'' && j + 1 < n && sql.charAt(j + 1) == '\'')
					{
						b.append("''");
						j += 2;
					}
					else if (sql.charAt(j) == '\'')
					{
						break;
					}
					else
					{
						b.append(sql.charAt(j++));
					}
				}
				tokens.add(b.append('\'').toString());
				i = j + 1;
			}
			else if ("<>!".indexOf(c) >= 0 && i + 1 < n && "=>".indexOf(sql.charAt(i + 1)) >= 0)
			{
				tokens.add(sql.substring(i, i + 2));
				i += 2;
			}
			else if ("(),=<>*".indexOf(c) >= 0)
			{
				tokens.add(String.valueOf(c));
				i++;
			}
			else
			{
				int j = i;
				while (j < n && !Character.isWhitespace(sql.charAt(j)) && "(),=<>!*'".indexOf(sql.charAt(j)) < 0)
					j++;
				tokens.add(sql.substring(i, j));
				i = j;
			}
		}
		return tokens;
	}

	/** The content engine name of a CMIS query name (alias qualifiers are kept). */
	private static String mapQueryName(String token)
	{
		int dot = token.indexOf('.');
		String qualifier = (dot > 0 && token.indexOf(':') > dot) ? token.substring(0, dot + 1) : "";
		String name = token.substring(qualifier.length());
		for (String[] q : QUERY_NAMES)
		{
			if (q[0].equalsIgnoreCase(name))
				return qualifier + q[1];
		}
		return token;
	}

	/**
	 * Translates a CMIS query into the content engine search language: CMIS names become
	 * content engine names, IN_FOLDER / IN_TREE become INFOLDER / INSUBFOLDER, CONTAINS searches
	 * the full text, "value = ANY property" becomes "value IN property", "ANY property IN (...)"
	 * becomes "property INTERSECTS (...)" and TIMESTAMP literals become content engine dates. Unless
	 * all versions are searched, a search of documents is limited to the current versions.
	 */
	String toP8Sql(String statement, boolean searchAllVersions)
	{
		List<String> tokens = tokenize(statement);
		List<String> out = new ArrayList<String>();
		String fromClass = null;
		String alias = null;
		int whereIndex = -1, orderIndex = -1;
		for (int i = 0; i < tokens.size(); i++)
		{
			String t = tokens.get(i);
			String upper = t.toUpperCase();
			if (upper.equals("TIMESTAMP") && i + 1 < tokens.size() && tokens.get(i + 1).startsWith("'"))
			{
				String literal = tokens.get(++i);
				Date d = com.ibm.ecm.cmis.dal.util.JaxbPropertyHelper.toDate(literal.substring(1, literal.length() - 1));
				SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				out.add(f.format(d));
			}
			else if ((upper.equals("IN_FOLDER") || upper.equals("IN_TREE")) && i + 1 < tokens.size() && tokens.get(i + 1).equals("("))
			{
				int close = i + 1;
				while (close < tokens.size() && !tokens.get(close).equals(")"))
					close++;
				List<String> args = new ArrayList<String>();
				for (int j = i + 2; j < close; j++)
				{
					if (!tokens.get(j).equals(","))
						args.add(tokens.get(j));
				}
				String target = args.isEmpty() ? "''" : args.get(args.size() - 1);
				String qualifier = args.size() > 1 ? args.get(0) + "." : "";
				out.add(qualifier + "This");
				out.add(upper.equals("IN_FOLDER") ? "INFOLDER" : "INSUBFOLDER");
				out.add(target);
				i = close;
			}
			else if (upper.equals("CONTAINS") && i + 1 < tokens.size() && tokens.get(i + 1).equals("("))
			{
				int close = i + 1;
				while (close < tokens.size() && !tokens.get(close).equals(")"))
					close++;
				String text = close - 1 > i + 1 ? tokens.get(close - 1) : "''";
				out.add("CONTAINS");
				out.add("(");
				out.add("*");
				out.add(",");
				out.add(text);
				out.add(")");
				i = close;
			}
			else if (t.equals("=") && i + 1 < tokens.size() && tokens.get(i + 1).equalsIgnoreCase("ANY"))
			{
				out.add("IN");
				i++;
			}
			else if (upper.equals("ANY") && i + 2 < tokens.size() && tokens.get(i + 2).equalsIgnoreCase("IN"))
			{
				out.add(mapQueryName(tokens.get(i + 1)));
				out.add("INTERSECTS");
				i += 2;
			}
			else
			{
				if (upper.equals("WHERE") && whereIndex < 0)
					whereIndex = out.size();
				if (upper.equals("ORDER") && i + 1 < tokens.size() && tokens.get(i + 1).equalsIgnoreCase("BY"))
					orderIndex = out.size();
				if (upper.equals("FROM") && fromClass == null && i + 1 < tokens.size())
				{
					out.add(t);
					fromClass = mapQueryName(tokens.get(++i));
					out.add(fromClass);
					if (i + 1 < tokens.size() && tokens.get(i + 1).equalsIgnoreCase("AS"))
						i++;
					if (i + 1 < tokens.size() && !tokens.get(i + 1).matches("(?i)WHERE|ORDER|JOIN|INNER|LEFT|WITH|OPTIONS"))
					{
						alias = tokens.get(++i);
						out.add(alias);
					}
					continue;
				}
				out.add(mapQueryName(t));
			}
		}
		if (!searchAllVersions && fromClass != null)
		{
			CMISType type = getType(fromClass, 0, null);
			if (type != null && type.getBaseType() == EnumBaseObjectTypeIds.CMIS_DOCUMENT)
			{
				String condition = (alias == null ? "" : alias + ".") + "IsCurrentVersion = TRUE";
				int end = orderIndex < 0 ? out.size() : orderIndex;
				if (whereIndex < 0)
				{
					out.add(end, "WHERE " + condition);
				}
				else
				{
					out.add(end, ") AND " + condition);
					out.add(whereIndex + 1, "(");
				}
			}
		}
		StringBuilder sql = new StringBuilder();
		for (String t : out)
		{
			if (sql.length() > 0)
				sql.append(' ');
			sql.append(t);
		}
		return sql.toString();
	}

	/**
	 * The documents that are filed in no folder (their latest versions), ordered by name.
	 */
	public List<CMISDataObject> getUnfiled(CMISPagingInfo paging)
	{
		List<CMISDataObject> result = new ArrayList<CMISDataObject>();
		for (CMISDataObject o : search("SELECT * FROM Document WHERE IsCurrentVersion = TRUE"))
		{
			if (o instanceof CMISDocument && ((CMISDocument) o).getParents().isEmpty())
				result.add(o);
		}
		CMISDataObject.sort(result, "cmis:name");
		return paging == null ? result : paging.getNextPage(result);
	}

	/**
	 * The private working copies of the checked-out documents, only those filed in the folder
	 * when one is given.
	 * 
	 * @param orderBy
	 *            "property [ASC|DESC], ..." over CMIS property ids; null orders by name
	 */
	public List<CMISDocument> getCheckedout(CMISFolder folder, CMISPagingInfo paging, String orderBy)
	{
		List<CMISDocument> result = new ArrayList<CMISDocument>();
		for (CMISDataObject o : search("SELECT * FROM Document WHERE VersionStatus = 3"))
		{
			if (!(o instanceof CMISDocument) || !((CMISDocument) o).isPrivateWorkingCopy())
				continue;
			if (folder != null)
			{
				boolean inFolder = false;
				for (CMISFolder parent : ((CMISDocument) o).getParents())
					inFolder |= parent.getIdObject().equals(folder.getIdObject());
				if (!inFolder)
					continue;
			}
			result.add((CMISDocument) o);
		}
		CMISDataObject.sort(result, orderBy == null || orderBy.trim().length() == 0 ? "cmis:name" : orderBy);
		return paging == null ? result : paging.getNextPage(result);
	}

	// ---------------------------------------------------------------- changes

	/**
	 * The documents and folders changed after the change log token, oldest change first. The
	 * token is the time of the last change reported (milliseconds); an empty token lists all
	 * objects. Deletions are not logged, so they are not listed.
	 * 
	 * @param changeLogToken
	 *            the token given; on return, the token for the next call
	 * @param includeProperties
	 *            not used here: the renderer writes the properties the filter selects
	 * @param filter
	 *            not used here: the renderer applies the property filter of the request
	 * @param includePolicyIds
	 *            not used here: the repository has no policies
	 * @param includeACL
	 *            not used here: the renderer reads the ACL when asked
	 */
	public List<CMISDataObject> getContentChanges(Holder<String> changeLogToken, boolean includeProperties, String filter,
			boolean includePolicyIds, boolean includeACL, CMISPagingInfo paging)
	{
		long since = 0;
		if (changeLogToken != null && changeLogToken.value != null && changeLogToken.value.trim().length() > 0)
		{
			try
			{
				since = Long.parseLong(changeLogToken.value.trim());
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException(MessageIdEnum.INVALID_ARG_INVALID_VALUE_2, "changeLogToken", changeLogToken.value);
			}
		}
		List<CMISDataObject> changed = new ArrayList<CMISDataObject>();
		for (String sql : new String[] { "SELECT * FROM Document", "SELECT * FROM Folder" })
		{
			for (CMISDataObject o : search(sql))
			{
				Date modified = o.getDateModified();
				if (modified != null && modified.getTime() > since)
				{
					Date created = o.getDateCreated();
					o.setChange(created != null && created.getTime() == modified.getTime() ? EnumTypeOfChanges.CREATED
							: EnumTypeOfChanges.UPDATED, modified);
					changed.add(o);
				}
			}
		}
		Collections.sort(changed, new Comparator<CMISDataObject>()
		{
			public int compare(CMISDataObject a, CMISDataObject b)
			{
				return a.getDateModified().compareTo(b.getDateModified());
			}
		});
		int max = paging == null ? -1 : paging.getMaxItems();
		int end = (max < 0 || changed.size() <= max) ? changed.size() : max;
		int cut = end;
		while (cut > 0 && cut < changed.size() && sameTime(changed, cut))
			cut--;
		if (cut == 0 && end > 0)
		{
			while (end < changed.size() && sameTime(changed, end))
				end++;
		}
		else
		{
			end = cut;
		}
		List<CMISDataObject> page = end == changed.size() ? changed : new ArrayList<CMISDataObject>(changed.subList(0, end));
		if (paging != null)
		{
			paging.setHasMoreItems(page.size() < changed.size());
			paging.setNumItems(changed.size());
		}
		if (changeLogToken != null)
		{
			long last = page.isEmpty() ? since : page.get(page.size() - 1).getDateModified().getTime();
			changeLogToken.value = String.valueOf(last);
		}
		return page;
	}

	/** True when the object at index i was modified at the same time as the one before it. */
	private static boolean sameTime(List<CMISDataObject> list, int i)
	{
		return list.get(i).getDateModified().getTime() == list.get(i - 1).getDateModified().getTime();
	}

	/** The token of the latest change in the repository (see getContentChanges). */
	public String getLatestChangeLogToken()
	{
		long latest = 0;
		for (String sql : new String[] { "SELECT * FROM Document", "SELECT * FROM Folder" })
		{
			for (CMISDataObject o : search(sql))
			{
				if (o.getDateModified() != null)
					latest = Math.max(latest, o.getDateModified().getTime());
			}
		}
		return String.valueOf(latest);
	}

	// ---------------------------------------------------------------- repository information

	/**
	 * The repository information of the service document.
	 * 
	 * @param includeCapabilities
	 *            false leaves the capabilities out
	 * @param includeACLCapability
	 *            false leaves the ACL capability out
	 * @param includeChangeLogToken
	 *            false leaves the latest change log token out
	 */
	public CmisRepositoryInfoType getRepositoryInfo(boolean includeCapabilities, boolean includeACLCapability,
			boolean includeChangeLogToken)
	{
		CmisRepositoryInfoType info = new CmisRepositoryInfoType();
		info.setRepositoryId(getId());
		info.setRepositoryName(getName());
		info.setRepositoryDescription(os.get_SymbolicName());
		info.setVendorName("CMIS AtomPub server");
		info.setProductName("CMIS AtomPub server");
		info.setProductVersion("1.0");
		info.setRootFolderId(getCachedRootFolderID().toString());
		info.setCmisVersionSupported("1.0");
		info.setChangesIncomplete(Boolean.TRUE);
		info.getChangesOnType().add(EnumBaseObjectTypeIds.CMIS_DOCUMENT);
		info.getChangesOnType().add(EnumBaseObjectTypeIds.CMIS_FOLDER);
		info.setPrincipalAnyone("#AUTHENTICATED-USERS");
		if (includeChangeLogToken)
			info.setLatestChangeLogToken(getLatestChangeLogToken());
		if (includeCapabilities)
		{
			CmisRepositoryCapabilitiesType caps = new CmisRepositoryCapabilitiesType();
			caps.setCapabilityACL(EnumCapabilityACL.MANAGE);
			caps.setCapabilityAllVersionsSearchable(true);
			caps.setCapabilityChanges(EnumCapabilityChanges.PROPERTIES);
			caps.setCapabilityContentStreamUpdatability(EnumCapabilityContentStreamUpdates.PWCONLY);
			caps.setCapabilityGetDescendants(true);
			caps.setCapabilityGetFolderTree(true);
			caps.setCapabilityMultifiling(true);
			caps.setCapabilityPWCSearchable(true);
			caps.setCapabilityPWCUpdatable(true);
			caps.setCapabilityQuery(EnumCapabilityQuery.BOTHCOMBINED);
			caps.setCapabilityRenditions(EnumCapabilityRendition.NONE);
			caps.setCapabilityUnfiling(true);
			caps.setCapabilityVersionSpecificFiling(false);
			caps.setCapabilityJoin(EnumCapabilityJoin.NONE);
			info.setCapabilities(caps);
		}
		if (includeACLCapability)
		{
			CmisACLCapabilityType acl = new CmisACLCapabilityType();
			acl.setSupportedPermissions(EnumSupportedPermissions.BOTH);
			acl.setPropagation(EnumACLPropagation.PROPAGATE);
			for (EnumBasicPermissions p : EnumBasicPermissions.values())
			{
				CmisPermissionDefinition def = new CmisPermissionDefinition();
				def.setPermission(p.value());
				def.setDescription(p.value());
				acl.getPermissions().add(def);
			}
			for (AccessRight right : AccessRight.values())
			{
				CmisPermissionDefinition def = new CmisPermissionDefinition();
				def.setPermission(right.name());
				def.setDescription(right.name());
				acl.getPermissions().add(def);
			}
			String read = EnumBasicPermissions.CMIS_READ.value(), write = EnumBasicPermissions.CMIS_WRITE.value(), all = EnumBasicPermissions.CMIS_ALL.value();
			String[][] mapping = { { "canGetProperties.Object", read }, { "canViewContent.Object", read },
					{ "canGetChildren.Folder", read }, { "canGetDescendents.Folder", read }, { "canGetParents.Folder", read },
					{ "canGetFolderParent.Object", read }, { "canGetAllVersions.VersionSeries", read },
					{ "canGetObjectRelationships.Object", read }, { "canGetACL.Object", read },
					{ "canUpdateProperties.Object", write }, { "canCreateDocument.Folder", write }, { "canCreateFolder.Folder", write },
					{ "canSetContent.Document", write }, { "canDeleteContent.Document", write }, { "canCheckout.Document", write },
					{ "canCheckin.Document", write }, { "canAddToFolder.Folder", write }, { "canRemoveFromFolder.Folder", write },
					{ "canMove.Object", write }, { "canMove.Target", write }, { "canCreateRelationship.Source", write },
					{ "canCreateRelationship.Target", write }, { "canDelete.Object", all }, { "canDeleteTree.Folder", all },
					{ "canCancelCheckout.Document", all }, { "canApplyACL.Object", all } };
			for (String[] m : mapping)
			{
				CmisPermissionMapping pm = new CmisPermissionMapping();
				pm.setKey(EnumAllowableActionsKey.fromValue(m[0]));
				pm.getPermission().add(m[1]);
				acl.getMapping().add(pm);
			}
			info.setAclCapability(acl);
		}
		return info;
	}
}
