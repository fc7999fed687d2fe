package com.ibm.ecm.cmis.dal;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.PermissionSource;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.Link;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.util.Id;
import com.ibm.ecm.cmis.dal.util.CMISPropertyFilter;
import com.ibm.ecm.cmis.dal.util.JaxbPropertyHelper;
import com.ibm.ecm.cmis.exceptions.ConstraintViolationException;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.ws.Holder;

import org.oasis_open.docs.ns.cmis.core._200908.CmisAccessControlListType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisAllowableActionsType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisChangeEventType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisObjectType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertiesType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisProperty;
import org.oasis_open.docs.ns.cmis.core._200908.EnumACLPropagation;
import org.oasis_open.docs.ns.cmis.core._200908.EnumBaseObjectTypeIds;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertiesBase;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertyType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumRelationshipDirection;
import org.oasis_open.docs.ns.cmis.core._200908.EnumTypeOfChanges;

/**
 * A CMIS object: a document, folder or relationship (link) of an object store. It reads and
 * writes the content engine object it wraps; changes are saved at once.
 */
public abstract class CMISDataObject implements CMISRepositoryObject
{
	protected final CMISRepository repository;
	protected final IndependentlyPersistableObject object;

	/** The name of the object in the folder it was listed in, when the listing asked for it. */
	private String pathSegment = null;

	/** The change that a content change listing found, or null. */
	private EnumTypeOfChanges changeType = null;
	private Date changeTime = null;

	protected CMISDataObject(CMISRepository repository, IndependentlyPersistableObject object)
	{
		this.repository = repository;
		this.object = object;
	}

	/**
	 * The CMIS object of a content engine object: CMISDocument, CMISFolder or CMISRelationship;
	 * null for objects of other kinds.
	 */
	static CMISDataObject wrap(CMISRepository repository, IndependentObject o)
	{
		if (o instanceof Document)
			return new CMISDocument(repository, (Document) o);
		if (o instanceof Folder)
			return new CMISFolder(repository, (Folder) o);
		if (o instanceof Link)
			return new CMISRelationship(repository, (Link) o);
		return null;
	}

	/** The wrapped content engine object. */
	public IndependentlyPersistableObject getP8Object()
	{
		return object;
	}

	public String getId()
	{
		return getIdObject().toString();
	}

	public CmisId getIdObject()
	{
		return new CmisId(((Id) object.getProperties().getObjectValue("Id")).toString());
	}

	public String getName()
	{
		Object name = object.getProperties().getObjectValue("Name");
		return name == null ? getId() : name.toString();
	}

	public CMISEnumInstanceType getInstanceType()
	{
		return CMISEnumInstanceType.OBJECT;
	}

	public CMISRepository getRepository()
	{
		return repository;
	}

	public abstract EnumBaseObjectTypeIds getBaseType();

	/** The type of the object. */
	public CMISType getType(int depth, String propertyDefWhereClause)
	{
		return repository.getType(object.getClassName(), depth, propertyDefWhereClause);
	}

	public String getCreator()
	{
		return (String) object.getProperties().getObjectValue("Creator");
	}

	public String getLastModifier()
	{
		return (String) object.getProperties().getObjectValue("LastModifier");
	}

	public Date getDateCreated()
	{
		return (Date) object.getProperties().getObjectValue("DateCreated");
	}

	public Date getDateModified()
	{
		return (Date) object.getProperties().getObjectValue("DateLastModified");
	}

	/** The change token: the update sequence number, which every save raises. */
	public String getChangeToken()
	{
		Integer usn = object.getUpdateSequenceNumber();
		return usn == null ? null : usn.toString();
	}

	/** The entity tag of the object's current state (its change token). */
	public String getETag()
	{
		return getChangeToken();
	}

	public String getPathSegment()
	{
		return pathSegment;
	}

	void setPathSegment(String pathSegment)
	{
		this.pathSegment = pathSegment;
	}

	void setChange(EnumTypeOfChanges changeType, Date changeTime)
	{
		this.changeType = changeType;
		this.changeTime = changeTime;
	}

	/** Deletes the object. */
	public void delete()
	{
		object.delete();
		object.save(RefreshMode.NO_REFRESH);
	}

	/**
	 * Writes the given properties and saves the object.
	 * 
	 * @param changeToken
	 *            when it holds a token, the object must still be in that state; the new token is
	 *            written back into it
	 * @throws ConstraintViolationException
	 *             when the object changed since the token was read
	 */
	public void updateProperties(CmisPropertiesType properties, Holder<String> changeToken)
	{
		if (changeToken != null && changeToken.value != null && changeToken.value.length() > 0
				&& !changeToken.value.equals(getChangeToken()))
		{
			throw new ConstraintViolationException(MessageIdEnum.UPDATE_CONFLICT_0);
		}
		applyProperties(properties, false);
		object.save(RefreshMode.REFRESH);
		if (changeToken != null)
		{
			changeToken.value = getChangeToken();
		}
	}

	/**
	 * Copies CMIS properties onto the content engine object (not saved). cmis:name sets the name
	 * property of the class; a property named like a property of the class sets that property,
	 * converted to its type. Other CMIS properties are system maintained and ids that the class
	 * does not have are left alone, as are read-only properties (and properties settable only on
	 * creation, unless creating).
	 */
	void applyProperties(CmisPropertiesType properties, boolean creating)
	{
		if (properties == null)
			return;
		CMISType type = getType(1, null);
		for (CmisProperty p : properties.getProperty())
		{
			String id = p.getPropertyDefinitionId();
			if (id == null)
				continue;
			List<?> values = JaxbPropertyHelper.getValues(p);
			if (EnumPropertiesBase.CMIS_NAME.value().equalsIgnoreCase(id))
			{
				String nameProperty = type.getNamePropertyName();
				if (nameProperty != null && values != null && !values.isEmpty() && values.get(0) != null
						&& values.get(0).toString().length() > 0)
				{
					object.getProperties().putValue(nameProperty, values.get(0).toString());
				}
				continue;
			}
			if (id.startsWith("cmis:"))
				continue;
			PropertyDescription pd = type.getPropertyDescription(id);
			if (pd == null || Boolean.TRUE.equals(pd.get_IsReadOnly()) || pd.get_DataType() == TypeID.OBJECT
					|| pd.get_DataType() == TypeID.BINARY || Boolean.TRUE.equals(pd.get_IsSystemOwned()))
				continue;
			if (!creating && pd.get_Settability() == com.filenet.api.constants.PropertySettability.SETTABLE_ONLY_ON_CREATE)
				continue;
			object.getProperties().putValue(pd.get_SymbolicName(), toP8Value(pd, values));
		}
	}

	/** The content engine form of CMIS values for a property. */
	@SuppressWarnings("unchecked")
	private static Object toP8Value(PropertyDescription pd, List<?> values)
	{
		boolean multi = pd.get_Cardinality() != null && pd.get_Cardinality() != Cardinality.SINGLE;
		TypeID type = pd.get_DataType();
		if (!multi)
		{
			return (values == null || values.isEmpty()) ? null : toP8Scalar(type, values.get(0), pd.get_SymbolicName());
		}
		List list;
		switch (type == null ? TypeID.STRING : type)
		{
		case BOOLEAN:
			list = Factory.BooleanList.createList();
			break;
		case DATE:
			list = Factory.DateTimeList.createList();
			break;
		case DOUBLE:
			list = Factory.Float64List.createList();
			break;
		case GUID:
			list = Factory.IdList.createList();
			break;
		case LONG:
			list = Factory.Integer32List.createList();
			break;
		default:
			list = Factory.StringList.createList();
			break;
		}
		if (values != null)
		{
			for (Object v : values)
			{
				Object p8 = toP8Scalar(type, v, pd.get_SymbolicName());
				if (p8 != null)
					list.add(p8);
			}
		}
		return list;
	}

	private static Object toP8Scalar(TypeID type, Object v, String name)
	{
		if (v == null)
			return null;
		try
		{
			switch (type == null ? TypeID.STRING : type)
			{
			case BOOLEAN:
				return (v instanceof Boolean) ? v : Boolean.valueOf(v.toString().trim());
			case DATE:
				return JaxbPropertyHelper.toDate(v);
			case DOUBLE:
				return (v instanceof Number) ? Double.valueOf(((Number) v).doubleValue()) : Double.valueOf(v.toString().trim());
			case GUID:
				return new Id(v.toString());
			case LONG:
				return (v instanceof Number) ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
			default:
				return v.toString();
			}
		}
		catch (IllegalArgumentException | EngineRuntimeException e)
		{
			throw new InvalidArgumentException(MessageIdEnum.INVALID_ARG_INVALID_VALUE_2, name, v);
		}
	}

	/** The CMIS form of a content engine value: ids for objects, text for ids, lists as lists. */
	static List<Object> toCmisValues(Object v)
	{
		List<Object> result = new ArrayList<Object>();
		if (v == null)
			return result;
		if (v instanceof Collection)
		{
			for (Object o : (Collection<?>) v)
				result.addAll(toCmisValues(o));
			return result;
		}
		if (v instanceof IndependentObject)
		{
			Object id = ((IndependentObject) v).getProperties().getObjectValue("Id");
			if (id != null)
				result.add(id.toString());
			return result;
		}
		result.add(v instanceof Id ? v.toString() : v);
		return result;
	}

	/** Adds a property with the values (a value, a list of values or null) if the filter selects it. */
	static void addProperty(CmisPropertiesType properties, CMISPropertyFilter filter, String id, EnumPropertyType type, Object value)
	{
		if (filter != null && !filter.includes(id))
			return;
		properties.getProperty().add(JaxbPropertyHelper.newProperty(id, type, toCmisValues(value)));
	}

	/**
	 * The properties of the object selected by the filter: the base properties of its CMIS base
	 * type, then the properties of its class.
	 */
	public CmisPropertiesType getProperties(CMISPropertyFilter filter)
	{
		CmisPropertiesType props = new CmisPropertiesType();
		CMISType type = getType(1, null);
		addProperty(props, filter, EnumPropertiesBase.CMIS_NAME.value(), EnumPropertyType.STRING, getName());
		addProperty(props, filter, EnumPropertiesBase.CMIS_OBJECT_ID.value(), EnumPropertyType.ID, getId());
		addProperty(props, filter, EnumPropertiesBase.CMIS_BASE_TYPE_ID.value(), EnumPropertyType.ID, getBaseType().value());
		addProperty(props, filter, EnumPropertiesBase.CMIS_OBJECT_TYPE_ID.value(), EnumPropertyType.ID, type == null
				? CMISType.toTypeId(object.getClassName()) : type.getId());
		addProperty(props, filter, EnumPropertiesBase.CMIS_CREATED_BY.value(), EnumPropertyType.STRING, getCreator());
		addProperty(props, filter, EnumPropertiesBase.CMIS_CREATION_DATE.value(), EnumPropertyType.DATETIME, getDateCreated());
		addProperty(props, filter, EnumPropertiesBase.CMIS_LAST_MODIFIED_BY.value(), EnumPropertyType.STRING, getLastModifier());
		addProperty(props, filter, EnumPropertiesBase.CMIS_LAST_MODIFICATION_DATE.value(), EnumPropertyType.DATETIME, getDateModified());
		addProperty(props, filter, EnumPropertiesBase.CMIS_CHANGE_TOKEN.value(), EnumPropertyType.STRING, getChangeToken());
		addBaseTypeProperties(props, filter);
		if (type != null)
		{
			for (PropertyDescription pd : type.getCustomPropertyDescriptions())
			{
				String name = pd.get_SymbolicName();
				if (filter != null && !filter.includes(name))
					continue;
				Object value = object.getProperties().isPropertyPresent(name) ? object.getProperties().getObjectValue(name) : null;
				CmisProperty p = JaxbPropertyHelper.newProperty(name, CMISType.toPropertyType(pd.get_DataType()), toCmisValues(value));
				p.setDisplayName(pd.get_DisplayName());
				props.getProperty().add(p);
			}
		}
		return props;
	}

	/** Adds the properties of the CMIS base type (document, folder or relationship). */
	protected abstract void addBaseTypeProperties(CmisPropertiesType properties, CMISPropertyFilter filter);

	/**
	 * The object as written in an Atom entry: its properties, and on request its allowable
	 * actions and ACL; an object found by a content change listing also carries the change.
	 */
	public CmisObjectType getCmisObject(CMISPropertyFilter filter, boolean includeAllowableActions, boolean includeACL)
	{
		CmisObjectType cot = new CmisObjectType();
		cot.setProperties(getProperties(filter));
		if (includeAllowableActions)
			cot.setAllowableActions(getAllowableActions());
		if (includeACL)
		{
			CMISAcl acl = getACL(true);
			cot.setAcl(acl.toCmisAccessControlList());
			cot.setExactACL(Boolean.valueOf(acl.isExact()));
		}
		if (changeType != null)
		{
			CmisChangeEventType change = new CmisChangeEventType();
			change.setChangeType(changeType);
			change.setChangeTime(JaxbPropertyHelper.toCalendar(changeTime));
			cot.setChangeEventInfo(change);
		}
		return cot;
	}

	/** The permissions of the object. */
	protected AccessPermissionList getPermissions()
	{
		return (AccessPermissionList) object.getProperties().getObjectValue("Permissions");
	}

	/** The ACL of the object; only the basic CMIS permissions, or also the single access rights. */
	public CMISAcl getACL(boolean onlyBasicPermissions)
	{
		return new CMISAcl(repository, getIdObject(), getPermissions(), onlyBasicPermissions);
	}

	/**
	 * Replaces the direct permissions of the object with the entries of the ACL; inherited
	 * permissions stay. With PROPAGATE the new permissions are inherited by the children too.
	 * 
	 * @return the ACL after the change
	 */
	@SuppressWarnings("unchecked")
	public CMISAcl applyACL(CmisAccessControlListType acl, EnumACLPropagation propagation)
	{
		AccessPermissionList list = Factory.AccessPermission.createList();
		AccessPermissionList current = getPermissions();
		if (current != null)
		{
			for (Iterator<?> it = current.iterator(); it.hasNext();)
			{
				AccessPermission ap = (AccessPermission) it.next();
				PermissionSource source = ap.get_PermissionSource();
				if (source == PermissionSource.SOURCE_PARENT || source == PermissionSource.SOURCE_TEMPLATE)
					list.add(ap);
			}
		}
		list.addAll(CMISAcl.toPermissions(acl, propagation == EnumACLPropagation.PROPAGATE ? -1 : 0));
		object.getProperties().putValue("Permissions", list);
		object.save(RefreshMode.REFRESH);
		return getACL(true);
	}

	/**
	 * Adds the permissions of the entries of addACEs and takes away the direct permissions of the
	 * grantees of removeACEs (not saved). Null lists change nothing.
	 */
	@SuppressWarnings("unchecked")
	void changeACEs(CmisAccessControlListType addACEs, CmisAccessControlListType removeACEs)
	{
		if (addACEs == null && removeACEs == null)
			return;
		AccessPermissionList permissions = Factory.AccessPermission.createList();
		AccessPermissionList current = getPermissions();
		if (current != null)
		{
			for (Iterator<?> it = current.iterator(); it.hasNext();)
			{
				AccessPermission ap = (AccessPermission) it.next();
				if (!isRemoved(ap, removeACEs))
					permissions.add(ap);
			}
		}
		permissions.addAll(CMISAcl.toPermissions(addACEs, 0));
		object.getProperties().putValue("Permissions", permissions);
	}

	private static boolean isRemoved(AccessPermission ap, CmisAccessControlListType removeACEs)
	{
		if (removeACEs == null || ap.get_GranteeName() == null)
			return false;
		PermissionSource source = ap.get_PermissionSource();
		if (source == PermissionSource.SOURCE_PARENT || source == PermissionSource.SOURCE_TEMPLATE)
			return false;
		for (org.oasis_open.docs.ns.cmis.core._200908.CmisAccessControlEntryType ace : removeACEs.getPermission())
		{
			if (ace.getPrincipal() != null && ap.get_GranteeName().equalsIgnoreCase(ace.getPrincipal().getPrincipalId()))
				return true;
		}
		return false;
	}

	/** True when the access mask of the signed-in user on the object has the right. */
	protected boolean allowed(int mask, AccessRight right)
	{
		return (mask & right.getValue()) != 0;
	}

	/**
	 * What the signed-in user may do with the object, from his access rights on it. Subclasses add
	 * the actions of their base type.
	 */
	public CmisAllowableActionsType getAllowableActions()
	{
		Integer accessAllowed = object.getAccessAllowed();
		int mask = accessAllowed == null ? 0 : accessAllowed.intValue();
		CmisAllowableActionsType actions = new CmisAllowableActionsType();
		boolean read = allowed(mask, AccessRight.READ);
		actions.setCanGetProperties(Boolean.valueOf(read));
		actions.setCanUpdateProperties(Boolean.valueOf(allowed(mask, AccessRight.WRITE)));
		actions.setCanDeleteObject(Boolean.valueOf(allowed(mask, AccessRight.DELETE)));
		actions.setCanGetObjectRelationships(Boolean.valueOf(read));
		actions.setCanCreateRelationship(Boolean.valueOf(allowed(mask, AccessRight.LINK)));
		actions.setCanGetACL(Boolean.valueOf(allowed(mask, AccessRight.READ_ACL)));
		actions.setCanApplyACL(Boolean.valueOf(allowed(mask, AccessRight.WRITE_ACL)));
		actions.setCanApplyPolicy(Boolean.FALSE);
		actions.setCanGetAppliedPolicies(Boolean.FALSE);
		actions.setCanRemovePolicy(Boolean.FALSE);
		actions.setCanGetRenditions(Boolean.FALSE);
		addAllowableActions(actions, mask);
		return actions;
	}

	/** Sets the actions of the base type. */
	protected abstract void addAllowableActions(CmisAllowableActionsType actions, int mask);

	/**
	 * The relationships (links) of the object.
	 * 
	 * @param direction
	 *            SOURCE: links from the object, TARGET: links to it, EITHER: both
	 * @param typeId
	 *            the relationship type, null for all
	 * @param includeSubRelationshipTypes
	 *            true includes the subtypes of that type
	 */
	public List<CMISRelationship> getRelationships(EnumRelationshipDirection direction, String typeId,
			boolean includeSubRelationshipTypes, CMISPagingInfo paging)
	{
		String className = typeId == null ? "Link" : CMISType.toClassName(typeId);
		String id = ((Id) object.getProperties().getObjectValue("Id")).toString();
		String where;
		if (direction == EnumRelationshipDirection.TARGET)
			where = "Tail = " + id;
		else if (direction == EnumRelationshipDirection.EITHER)
			where = "Head = " + id + " OR Tail = " + id;
		else
			where = "Head = " + id;
		String sql = "SELECT * FROM [" + className + "]" + (includeSubRelationshipTypes ? "" : " WITH EXCLUDESUBCLASSES") + " WHERE "
				+ where + " ORDER BY DateCreated";
		List<CMISRelationship> result = new ArrayList<CMISRelationship>();
		for (CMISDataObject o : repository.search(sql))
		{
			if (o instanceof CMISRelationship)
				result.add((CMISRelationship) o);
		}
		return paging == null ? result : paging.getNextPage(result);
	}

	/**
	 * Files the object in the target folder; when a source folder is given the object leaves it
	 * (a move).
	 */
	public abstract void move(CMISFolder target, CMISFolder source);

	/** Sorts objects by an orderBy argument: "property [ASC|DESC], ..." over CMIS property ids. */
	static <T extends CMISDataObject> void sort(List<T> list, final String orderBy)
	{
		if (orderBy == null || orderBy.trim().length() == 0 || list.size() < 2)
			return;
		final List<String[]> keys = new ArrayList<String[]>();
		for (String part : orderBy.split(","))
		{
			String[] words = part.trim().split("\\s+");
			if (words[0].length() > 0)
				keys.add(new String[] { words[0], words.length > 1 ? words[1] : "ASC" });
		}
		final CMISPropertyFilter all = new CMISPropertyFilter("*");
		final java.util.Map<T, Comparable<?>[]> sortKeys = new java.util.IdentityHashMap<T, Comparable<?>[]>();
		for (T item : list)
		{
			Comparable<?>[] values = new Comparable<?>[keys.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = item.getSortValue(keys.get(i)[0], all);
			sortKeys.put(item, values);
		}
		Collections.sort(list, new java.util.Comparator<T>()
		{
			public int compare(T a, T b)
			{
				for (int i = 0; i < keys.size(); i++)
				{
					int c = compareValues(sortKeys.get(a)[i], sortKeys.get(b)[i]);
					if (c != 0)
						return keys.get(i)[1].equalsIgnoreCase("DESC") ? -c : c;
				}
				return 0;
			}
		});
	}

	/** The first value of a CMIS property of the object, for sorting. */
	@SuppressWarnings("rawtypes")
	Comparable getSortValue(String propertyId, CMISPropertyFilter filter)
	{
		for (CmisProperty p : getProperties(filter).getProperty())
		{
			if (p.getPropertyDefinitionId().equalsIgnoreCase(propertyId))
			{
				List<?> values = JaxbPropertyHelper.getValues(p);
				Object v = (values == null || values.isEmpty()) ? null : values.get(0);
				if (v instanceof javax.xml.datatype.XMLGregorianCalendar)
					return JaxbPropertyHelper.toDate(v);
				if (v instanceof String)
					return ((String) v).toLowerCase();
				return (v instanceof Comparable) ? (Comparable) v : null;
			}
		}
		return null;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static int compareValues(Comparable a, Comparable b)
	{
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		try
		{
			return a.compareTo(b);
		}
		catch (ClassCastException e)
		{
			return a.toString().compareTo(b.toString());
		}
	}
}
