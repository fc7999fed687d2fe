package com.ibm.ecm.cmis.dal;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.collection.ClassDescriptionSet;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.PropertySettability;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.Factory;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.ibm.ecm.cmis.dal.util.CMISPropertyFilter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyBooleanDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDateTimeDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDecimalDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyIdDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyIntegerDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyStringDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisTypeDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisTypeDocumentDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisTypeFolderDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisTypeRelationshipDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumBaseObjectTypeIds;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCardinality;
import org.oasis_open.docs.ns.cmis.core._200908.EnumContentStreamAllowed;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertyType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumUpdatability;

/**
 * A CMIS object type: a document, folder or link class of the object store. The base classes
 * Document, Folder and Link are the CMIS base types cmis:document, cmis:folder and
 * cmis:relationship; every other class keeps its symbolic name as type id.
 */
public class CMISType implements CMISRepositoryObject
{
	/** CMIS base type id and content engine class of the three base types. */
	private static final String[][] BASE_CLASSES = { { EnumBaseObjectTypeIds.CMIS_DOCUMENT.value(), "Document" },
			{ EnumBaseObjectTypeIds.CMIS_FOLDER.value(), "Folder" }, { EnumBaseObjectTypeIds.CMIS_RELATIONSHIP.value(), "Link" } };

	/**
	 * The CMIS properties of the base types: id, type, cardinality (s/m), updatability
	 * (r: read-only, w: read-write, c: on create), required (y/n), and the base types that have
	 * them (a: all, d: document, f: folder, r: relationship).
	 */
	private static final String[][] BASE_PROPERTIES = {
			{ "cmis:name", "string", "s", "w", "y", "a" }, { "cmis:objectId", "id", "s", "r", "n", "a" },
			{ "cmis:baseTypeId", "id", "s", "r", "n", "a" }, { "cmis:objectTypeId", "id", "s", "c", "y", "a" },
			{ "cmis:createdBy", "string", "s", "r", "n", "a" }, { "cmis:creationDate", "datetime", "s", "r", "n", "a" },
			{ "cmis:lastModifiedBy", "string", "s", "r", "n", "a" }, { "cmis:lastModificationDate", "datetime", "s", "r", "n", "a" },
			{ "cmis:changeToken", "string", "s", "r", "n", "a" },
			{ "cmis:isImmutable", "boolean", "s", "r", "n", "d" }, { "cmis:isLatestVersion", "boolean", "s", "r", "n", "d" },
			{ "cmis:isMajorVersion", "boolean", "s", "r", "n", "d" }, { "cmis:isLatestMajorVersion", "boolean", "s", "r", "n", "d" },
			{ "cmis:versionLabel", "string", "s", "r", "n", "d" }, { "cmis:versionSeriesId", "id", "s", "r", "n", "d" },
			{ "cmis:isVersionSeriesCheckedOut", "boolean", "s", "r", "n", "d" },
			{ "cmis:versionSeriesCheckedOutBy", "string", "s", "r", "n", "d" },
			{ "cmis:versionSeriesCheckedOutId", "id", "s", "r", "n", "d" }, { "cmis:checkinComment", "string", "s", "r", "n", "d" },
			{ "cmis:contentStreamLength", "integer", "s", "r", "n", "d" },
			{ "cmis:contentStreamMimeType", "string", "s", "r", "n", "d" },
			{ "cmis:contentStreamFileName", "string", "s", "r", "n", "d" }, { "cmis:contentStreamId", "id", "s", "r", "n", "d" },
			{ "cmis:parentId", "id", "s", "r", "n", "f" }, { "cmis:allowedChildObjectTypeIds", "id", "m", "r", "n", "f" },
			{ "cmis:path", "string", "s", "r", "n", "f" },
			{ "cmis:sourceId", "id", "s", "c", "y", "r" }, { "cmis:targetId", "id", "s", "c", "y", "r" } };

	/** Content engine properties that the CMIS base properties show, and so are not shown again. */
	static final Set<String> MAPPED_PROPERTIES = new HashSet<String>(Arrays.asList("id", "name", "creator", "datecreated",
			"lastmodifier", "datelastmodified", "updatesequencenumber", "documenttitle", "foldername", "mimetype", "contentsize",
			"parent", "pathname", "head", "tail", "containmentname"));

	private final CMISRepository repository;
	private final ClassDescription classDescription;
	private final int depth;
	private final String propertyDefWhereClause;

	/**
	 * @param depth
	 *            how many levels of subtypes the request that fetched the type wants (-1: all)
	 * @param propertyDefWhereClause
	 *            conditions "Name = 'value'" joined by AND that a property definition must meet to
	 *            be shown; null shows all
	 */
	CMISType(CMISRepository repository, ClassDescription classDescription, int depth, String propertyDefWhereClause)
	{
		this.repository = repository;
		this.classDescription = classDescription;
		this.depth = depth;
		this.propertyDefWhereClause = propertyDefWhereClause;
	}

	/** The CMIS type id of a class. */
	public static String toTypeId(String className)
	{
		for (String[] b : BASE_CLASSES)
		{
			if (b[1].equalsIgnoreCase(className))
				return b[0];
		}
		return className;
	}

	/** The class of a CMIS type id. */
	public static String toClassName(String typeId)
	{
		for (String[] b : BASE_CLASSES)
		{
			if (b[0].equalsIgnoreCase(typeId))
				return b[1];
		}
		return typeId;
	}

	public ClassDescription getClassDescription()
	{
		return classDescription;
	}

	public String getId()
	{
		return toTypeId(classDescription.get_SymbolicName());
	}

	public CmisId getIdObject()
	{
		return new CmisId(getId());
	}

	public String getName()
	{
		return getId();
	}

	public String getDisplayName()
	{
		String name = classDescription.get_DisplayName();
		return name == null ? classDescription.get_SymbolicName() : name;
	}

	public String getDescription()
	{
		return classDescription.get_DescriptiveText();
	}

	public CMISEnumInstanceType getInstanceType()
	{
		return CMISEnumInstanceType.TYPE;
	}

	public CMISRepository getRepository()
	{
		return repository;
	}

	/** The CMIS base type: the base class this class derives from; null for other classes. */
	public EnumBaseObjectTypeIds getBaseType()
	{
		for (ClassDescription cd = classDescription; cd != null; cd = cd.get_SuperclassDescription())
		{
			String typeId = toTypeId(cd.get_SymbolicName());
			for (String[] b : BASE_CLASSES)
			{
				if (b[0].equals(typeId))
					return EnumBaseObjectTypeIds.fromValue(b[0]);
			}
		}
		return null;
	}

	/** The type id of the supertype, or null for a base type. */
	public String getParentId()
	{
		if (getBaseType() != null && getBaseType().value().equals(getId()))
			return null;
		ClassDescription parent = classDescription.get_SuperclassDescription();
		return parent == null ? null : toTypeId(parent.get_SymbolicName());
	}

	/** A value of the class definition (the stored class), or null. */
	private Object getDefinitionValue(String name)
	{
		if (classDescription.getProperties().isPropertyPresent(name) && classDescription.getProperties().getObjectValue(name) != null)
			return classDescription.getProperties().getObjectValue(name);
		try
		{
			ClassDefinition definition = Factory.ClassDefinition.fetchInstance(repository.getP8ObjectStore(),
					classDescription.get_SymbolicName(), null);
			return definition.getProperties().isPropertyPresent(name) ? definition.getProperties().getObjectValue(name) : null;
		}
		catch (EngineRuntimeException e)
		{
			return null;
		}
	}

	/** The user who defined the class; "System" when the class does not tell. */
	public String getCreator()
	{
		Object creator = getDefinitionValue("Creator");
		return creator == null ? "System" : creator.toString();
	}

	/**
	 * When the class was last changed (or created); for a class that tells neither, when its
	 * object store was created.
	 */
	public Date getUpdatedDate()
	{
		for (String name : new String[] { "DateLastModified", "DateCreated" })
		{
			Object d = getDefinitionValue(name);
			if (d instanceof Date)
				return (Date) d;
		}
		Object created = repository.getP8ObjectStore().getProperties().isPropertyPresent("DateCreated")
				? repository.getP8ObjectStore().getProperties().getObjectValue("DateCreated") : null;
		return (created instanceof Date) ? (Date) created : new Date(0);
	}

	/** How many levels of subtypes were asked for when the type was fetched (-1: all). */
	public int getDepth()
	{
		return depth;
	}

	/** The direct subtypes. */
	public List<CMISType> getSubTypes()
	{
		List<CMISType> result = new ArrayList<CMISType>();
		ClassDescriptionSet subs = classDescription.get_ImmediateSubclassDescriptions();
		if (subs != null)
		{
			for (Iterator<?> it = subs.iterator(); it.hasNext();)
			{
				ClassDescription sub = (ClassDescription) it.next();
				if (!Boolean.TRUE.equals(sub.get_IsHidden()))
					result.add(new CMISType(repository, sub, depth < 0 ? depth : Math.max(depth - 1, 0), propertyDefWhereClause));
			}
		}
		return result;
	}

	/** The property descriptions of the class (own and inherited). */
	@SuppressWarnings("unchecked")
	List<PropertyDescription> getPropertyDescriptions()
	{
		List<PropertyDescription> result = new ArrayList<PropertyDescription>();
		if (classDescription.get_PropertyDescriptions() != null)
			result.addAll(classDescription.get_PropertyDescriptions());
		return result;
	}

	/** The description of a property by symbolic name (case is ignored), or null. */
	PropertyDescription getPropertyDescription(String symbolicName)
	{
		for (PropertyDescription pd : getPropertyDescriptions())
		{
			if (pd.get_SymbolicName() != null && pd.get_SymbolicName().equalsIgnoreCase(symbolicName))
				return pd;
		}
		return null;
	}

	/** The symbolic name of the name property of the class (DocumentTitle, FolderName...), or null. */
	String getNamePropertyName()
	{
		Integer index = classDescription.get_NamePropertyIndex();
		List<PropertyDescription> pds = getPropertyDescriptions();
		if (index == null || index.intValue() < 0 || index.intValue() >= pds.size())
			return null;
		return pds.get(index.intValue()).get_SymbolicName();
	}

	/**
	 * The properties of the class that CMIS shows as properties of their own: those that are not
	 * hidden, not system owned, not binary or object valued and not shown as base properties.
	 */
	List<PropertyDescription> getCustomPropertyDescriptions()
	{
		List<PropertyDescription> result = new ArrayList<PropertyDescription>();
		for (PropertyDescription pd : getPropertyDescriptions())
		{
			if (isCustom(pd))
				result.add(pd);
		}
		return result;
	}

	static boolean isCustom(PropertyDescription pd)
	{
		TypeID type = pd.get_DataType();
		return pd.get_SymbolicName() != null && !MAPPED_PROPERTIES.contains(pd.get_SymbolicName().toLowerCase())
				&& !Boolean.TRUE.equals(pd.get_IsHidden()) && !Boolean.TRUE.equals(pd.get_IsSystemOwned()) && type != TypeID.BINARY
				&& type != TypeID.OBJECT;
	}

	/** The CMIS type of the values of a property. */
	static EnumPropertyType toPropertyType(TypeID type)
	{
		if (type == null)
			return EnumPropertyType.STRING;
		switch (type)
		{
		case BOOLEAN:
			return EnumPropertyType.BOOLEAN;
		case DATE:
			return EnumPropertyType.DATETIME;
		case DOUBLE:
			return EnumPropertyType.DECIMAL;
		case GUID:
		case OBJECT:
			return EnumPropertyType.ID;
		case LONG:
			return EnumPropertyType.INTEGER;
		default:
			return EnumPropertyType.STRING;
		}
	}

	/**
	 * The CMIS definition of the type.
	 * 
	 * @param filter
	 *            selects the property definitions shown
	 * @param includePropertyDefinitions
	 *            false leaves the property definitions out
	 * @param includeSubclassProperties
	 *            true adds the properties that only subtypes define
	 */
	public CmisTypeDefinitionType getTypeDefinitionType(CMISPropertyFilter filter, boolean includePropertyDefinitions,
			boolean includeSubclassProperties)
	{
		EnumBaseObjectTypeIds base = getBaseType();
		CmisTypeDefinitionType def;
		if (base == EnumBaseObjectTypeIds.CMIS_DOCUMENT)
		{
			CmisTypeDocumentDefinitionType d = new CmisTypeDocumentDefinitionType();
			d.setVersionable(true);
			d.setContentStreamAllowed(EnumContentStreamAllowed.ALLOWED);
			def = d;
		}
		else if (base == EnumBaseObjectTypeIds.CMIS_FOLDER)
		{
			def = new CmisTypeFolderDefinitionType();
		}
		else
		{
			def = new CmisTypeRelationshipDefinitionType();
		}
		def.setId(getId());
		def.setLocalName(classDescription.get_SymbolicName());
		def.setLocalNamespace(repository.getId());
		def.setDisplayName(getDisplayName());
		def.setQueryName(getId());
		def.setDescription(getDescription());
		def.setBaseId(base);
		def.setParentId(getParentId());
		def.setCreatable(base == EnumBaseObjectTypeIds.CMIS_DOCUMENT || base == EnumBaseObjectTypeIds.CMIS_FOLDER);
		def.setFileable(base == EnumBaseObjectTypeIds.CMIS_DOCUMENT || base == EnumBaseObjectTypeIds.CMIS_FOLDER);
		def.setQueryable(true);
		def.setFulltextIndexed(base == EnumBaseObjectTypeIds.CMIS_DOCUMENT);
		def.setIncludedInSupertypeQuery(true);
		def.setControllablePolicy(false);
		def.setControllableACL(true);
		if (includePropertyDefinitions)
		{
			CMISPropertyFilter f = filter == null ? new CMISPropertyFilter("*") : filter;
			String baseKey = base == EnumBaseObjectTypeIds.CMIS_DOCUMENT ? "d" : base == EnumBaseObjectTypeIds.CMIS_FOLDER ? "f" : "r";
			for (String[] p : BASE_PROPERTIES)
			{
				if ((p[5].equals("a") || p[5].equals(baseKey)) && f.includes(p[0]))
					def.getPropertyDefinition().add(baseDefinition(p));
			}
			Map<String, PropertyDescription> custom = new LinkedHashMap<String, PropertyDescription>();
			for (PropertyDescription pd : getCustomPropertyDescriptions())
				custom.put(pd.get_SymbolicName().toLowerCase(), pd);
			if (includeSubclassProperties)
				addSubclassProperties(this, custom);
			ClassDescription superclass = classDescription.get_SuperclassDescription();
			for (PropertyDescription pd : custom.values())
			{
				if (f.includes(pd.get_SymbolicName()) && matchesWhereClause(pd))
				{
					boolean own = getPropertyDescription(pd.get_SymbolicName()) != null;
					boolean inherited = own && superclass != null && new CMISType(repository, superclass, 0, null).getPropertyDescription(pd.get_SymbolicName()) != null;
					def.getPropertyDefinition().add(customDefinition(pd, inherited));
				}
			}
		}
		return def;
	}

	private static void addSubclassProperties(CMISType type, Map<String, PropertyDescription> custom)
	{
		for (CMISType sub : type.getSubTypes())
		{
			for (PropertyDescription pd : sub.getCustomPropertyDescriptions())
			{
				if (!custom.containsKey(pd.get_SymbolicName().toLowerCase()))
					custom.put(pd.get_SymbolicName().toLowerCase(), pd);
			}
			addSubclassProperties(sub, custom);
		}
	}

	/**
	 * True when the property definition meets the where clause of the request: conditions
	 * "Name = value" (value quoted or not) joined by AND, each naming a property of the definition
	 * (SymbolicName, DataType, Cardinality, IsHidden...). Values are compared as text, ignoring
	 * case.
	 */
	private boolean matchesWhereClause(PropertyDescription pd)
	{
		if (propertyDefWhereClause == null || propertyDefWhereClause.trim().length() == 0)
			return true;
		for (String condition : propertyDefWhereClause.split("(?i)\\s+AND\\s+"))
		{
			int eq = condition.indexOf('=');
			if (eq < 0)
				continue;
			String name = condition.substring(0, eq).trim();
			String value = condition.substring(eq + 1).trim();
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'"))
				value = value.substring(1, value.length() - 1);
			Object actual = pd.getProperties().isPropertyPresent(name) ? pd.getProperties().getObjectValue(name) : null;
			if (actual == null || !actual.toString().equalsIgnoreCase(value))
				return false;
		}
		return true;
	}

	private static CmisPropertyDefinitionType newDefinition(EnumPropertyType type)
	{
		switch (type)
		{
		case BOOLEAN:
			return new CmisPropertyBooleanDefinitionType();
		case DATETIME:
			return new CmisPropertyDateTimeDefinitionType();
		case DECIMAL:
			return new CmisPropertyDecimalDefinitionType();
		case ID:
			return new CmisPropertyIdDefinitionType();
		case INTEGER:
			return new CmisPropertyIntegerDefinitionType();
		default:
			return new CmisPropertyStringDefinitionType();
		}
	}

	private static CmisPropertyDefinitionType baseDefinition(String[] p)
	{
		EnumPropertyType type = EnumPropertyType.fromValue(p[1]);
		CmisPropertyDefinitionType d = newDefinition(type);
		d.setId(p[0]);
		d.setLocalName(p[0]);
		d.setQueryName(p[0]);
		d.setDisplayName(p[0]);
		d.setPropertyType(type);
		d.setCardinality(p[2].equals("m") ? EnumCardinality.MULTI : EnumCardinality.SINGLE);
		d.setUpdatability(p[3].equals("w") ? EnumUpdatability.READWRITE : p[3].equals("c") ? EnumUpdatability.ONCREATE
				: EnumUpdatability.READONLY);
		d.setInherited(Boolean.FALSE);
		d.setRequired(p[4].equals("y"));
		d.setQueryable(true);
		d.setOrderable(p[2].equals("s"));
		return d;
	}

	private static CmisPropertyDefinitionType customDefinition(PropertyDescription pd, boolean inherited)
	{
		EnumPropertyType type = toPropertyType(pd.get_DataType());
		CmisPropertyDefinitionType d = newDefinition(type);
		d.setId(pd.get_SymbolicName());
		d.setLocalName(pd.get_SymbolicName());
		d.setQueryName(pd.get_SymbolicName());
		d.setDisplayName(pd.get_DisplayName() == null ? pd.get_SymbolicName() : pd.get_DisplayName());
		d.setDescription(pd.get_DescriptiveText());
		d.setPropertyType(type);
		d.setCardinality(pd.get_Cardinality() == null || pd.get_Cardinality() == Cardinality.SINGLE ? EnumCardinality.SINGLE
				: EnumCardinality.MULTI);
		PropertySettability s = pd.get_Settability();
		EnumUpdatability u = EnumUpdatability.READWRITE;
		if (Boolean.TRUE.equals(pd.get_IsReadOnly()) || s == PropertySettability.READ_ONLY)
			u = EnumUpdatability.READONLY;
		else if (s == PropertySettability.SETTABLE_ONLY_ON_CREATE)
			u = EnumUpdatability.ONCREATE;
		else if (s == PropertySettability.SETTABLE_ONLY_BEFORE_CHECKIN)
			u = EnumUpdatability.WHENCHECKEDOUT;
		d.setUpdatability(u);
		d.setInherited(Boolean.valueOf(inherited));
		d.setRequired(Boolean.TRUE.equals(pd.get_IsValueRequired()));
		d.setQueryable(!Boolean.FALSE.equals(pd.get_IsSearchable()));
		d.setOrderable(Boolean.TRUE.equals(pd.get_IsOrderable()));
		if (d instanceof CmisPropertyStringDefinitionType && pd.getProperties().isPropertyPresent("MaximumLengthString"))
		{
			Object max = pd.getProperties().getObjectValue("MaximumLengthString");
			if (max instanceof Number)
				((CmisPropertyStringDefinitionType) d).setMaxLength(BigInteger.valueOf(((Number) max).longValue()));
		}
		return d;
	}
}
