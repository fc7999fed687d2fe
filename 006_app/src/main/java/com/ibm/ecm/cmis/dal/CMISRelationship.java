/*
 * Presents a content engine link as a CMIS relationship object. The source and target ids are read
 * from the link's Head and Tail properties and are written as the relationship's base type
 * properties. Moving is always refused with a constraint violation. Every allowable action this
 * class sets is false, whatever the permission mask says.
 */
package com.ibm.ecm.cmis.dal;

import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.Link;
import com.ibm.ecm.cmis.dal.util.CMISPropertyFilter;
import com.ibm.ecm.cmis.exceptions.ConstraintViolationException;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import org.oasis_open.docs.ns.cmis.core._200908.CmisAllowableActionsType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertiesType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumBaseObjectTypeIds;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertiesRelationship;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertyType;

/**
 * A CMIS relationship: a content engine link from its head (the source) to its tail (the target).
 */
public class CMISRelationship extends CMISDataObject
{
	private final Link link;

	CMISRelationship(CMISRepository repository, Link link)
	{
		super(repository, link);
		this.link = link;
	}

	@Override
	public EnumBaseObjectTypeIds getBaseType()
	{
		return EnumBaseObjectTypeIds.CMIS_RELATIONSHIP;
	}

	/**
	 * Gives null for a null value or for anything that is not an independent object. Otherwise it
	 * gives the text of that object's Id property, or null when the Id is unset.
	 */
	private static String idOf(Object o)
	{
		if (!(o instanceof IndependentObject))
			return null;
		Object id = ((IndependentObject) o).getProperties().getObjectValue("Id");
		return id == null ? null : id.toString();
	}

	/** The id of the source object, or null. */
	public String getSourceId()
	{
		return idOf(link.getProperties().getObjectValue("Head"));
	}

	/** The id of the target object, or null. */
	public String getTargetId()
	{
		return idOf(link.getProperties().getObjectValue("Tail"));
	}

	/** Relationships are not filed. */
	@Override
	public void move(CMISFolder target, CMISFolder source)
	{
		// Thrown for any target and source folder, null included. The message carries this
		// relationship's id.
		throw new ConstraintViolationException(MessageIdEnum.NON_FILEABLE_OBJECT_TYPE_CANT_HAVE_PARENTS_1, getId());
	}

	@Override
	protected void addBaseTypeProperties(CmisPropertiesType props, CMISPropertyFilter filter)
	{
		// When the link has no head or tail, the id is null, and that null is passed on to
		// addProperty.
		addProperty(props, filter, EnumPropertiesRelationship.CMIS_SOURCE_ID.value(), EnumPropertyType.ID, getSourceId());
		addProperty(props, filter, EnumPropertiesRelationship.CMIS_TARGET_ID.value(), EnumPropertyType.ID, getTargetId());
	}

	@Override
	protected void addAllowableActions(CmisAllowableActionsType actions, int mask)
	{
		// The mask is never read here. Each action set below is false for every user, whatever
		// rights they hold on the link.
		actions.setCanGetObjectParents(Boolean.FALSE);
		actions.setCanMoveObject(Boolean.FALSE);
		actions.setCanGetFolderParent(Boolean.FALSE);
		actions.setCanGetChildren(Boolean.FALSE);
		actions.setCanGetDescendants(Boolean.FALSE);
		actions.setCanGetFolderTree(Boolean.FALSE);
		actions.setCanCreateDocument(Boolean.FALSE);
		actions.setCanCreateFolder(Boolean.FALSE);
		actions.setCanDeleteTree(Boolean.FALSE);
		actions.setCanAddObjectToFolder(Boolean.FALSE);
		actions.setCanRemoveObjectFromFolder(Boolean.FALSE);
		actions.setCanGetContentStream(Boolean.FALSE);
		actions.setCanSetContentStream(Boolean.FALSE);
		actions.setCanDeleteContentStream(Boolean.FALSE);
		actions.setCanCheckOut(Boolean.FALSE);
		actions.setCanCancelCheckOut(Boolean.FALSE);
		actions.setCanCheckIn(Boolean.FALSE);
		actions.setCanGetAllVersions(Boolean.FALSE);
	}
}
