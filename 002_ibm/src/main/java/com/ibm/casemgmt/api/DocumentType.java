package com.ibm.casemgmt.api;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.core.Factory;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.AuthorizationAnalysis;

/**
 * A document class in a target object store that is referenced by a deployed solution.
 */
public final class DocumentType
{
	private final ObjectStoreReference targetOS;
	private final String itemTypeId;
	private final String symbolicName;
	private final String displayName;
	private final String description;

	/**
	 * Instances of this class are created by DeployedSolution.
	 * @param symbolicName The symbolic name of the document type.
	 * @param targetOS The object store reference of the target object store.
	 */
	DocumentType(String symbolicName, ObjectStoreReference targetOS)
	{
		this.targetOS = targetOS;
		this.symbolicName = symbolicName;
		PropertyFilter pf = new PropertyFilter();
		pf.addIncludeProperty(new FilterElement(0, null, true, "DescriptiveText", null));
		pf.addIncludeProperty(new FilterElement(0, null, true, "DisplayName", null));
		ClassDescription cd = Factory.ClassDescription.fetchInstance(targetOS.getFetchlessCEObject(), symbolicName, pf);
		this.description = cd.get_DescriptiveText();
		this.displayName = cd.get_DisplayName();
		this.itemTypeId = null;
	}
	
	/**
	 * Instances of this class are created by DeployedSolution. 
	 * @param symbolicName The symbolic name of the document type.
	 * @param itemTypeId The item type id of the document type.
	 * @param targetOS The object store reference of the target object store.
	 */
	DocumentType(String symbolicName, String itemTypeId, ObjectStoreReference targetOS)
	{
		this.targetOS = targetOS;
		this.itemTypeId = itemTypeId;
		this.symbolicName = symbolicName;
		PropertyFilter pf = new PropertyFilter();
		pf.addIncludeProperty(new FilterElement(0, null, true, "DisplayName", null));
		ClassDescription cd = Factory.ClassDescription.fetchInstance(targetOS.getFetchlessCEObject(), symbolicName, pf);
		this.description = "";
		this.displayName = cd.get_DisplayName();
	}

	/**
	 * Gets the itemTypeId for documents of this type.
	 * @return The itemTypeId, or null for P8 document types.
	 */
	public String getItemTypeId()
	{
		return this.itemTypeId;
	}

	/**
	 * Gets the symbolic name of the document type.
	 * @return The symbolic name of the document type.
	 */
	public String getSymbolicName()
	{
		return this.symbolicName;
	}

	/**
	 * Gets the display name of the document type.
	 * @return The display name of the document type.
	 */
	public String getDisplayName()
	{
		return this.displayName;
	}
	
	/**
	 * Gets the description of the document type.
	 * @return The description of the document type.
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Indicates whether a document instance of this document type may be created (checked in) by the current user.
	 * @return true if a document instance of this document type may be created (checked in), false otherwise.
	 * @throws com.filenet.api.exception.EngineRuntimeException for errors other than a missing class definition
	 */
	public boolean hasInstanceCreationRights() 
	{
		boolean has = false;
		try
		{
			PropertyFilter pf = new PropertyFilter();
			pf.addIncludeProperty(new FilterElement(0, null, true, "AccessMask", null));
			ClassDefinition classDef = 
				Factory.ClassDefinition.fetchInstance(this.targetOS.getFetchlessCEObject(), this.symbolicName, pf);
			// 256: create instance access right
			has = new AuthorizationAnalysis().analysis(classDef, 256);
		}
		catch (EngineRuntimeException e)
		{
			if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)  //no document definition
			{
				throw e;
			}
		}
		return has;
	}
}
