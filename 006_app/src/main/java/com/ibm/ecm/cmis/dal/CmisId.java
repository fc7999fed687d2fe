package com.ibm.ecm.cmis.dal;

/**
 * The id of a CMIS object, repository or type as the CMIS bindings show it. Objects and
 * repositories are identified by the GUID of the content engine object ({...} form, upper case);
 * types by their type id. Two ids are equal when their text is equal, ignoring case.
 */
public class CmisId
{
	private final String id;

	public CmisId(String id)
	{
		if (id == null)
		{
			throw new IllegalArgumentException("id");
		}
		this.id = id;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof CmisId) && ((CmisId) o).id.equalsIgnoreCase(id);
	}

	@Override
	public int hashCode()
	{
		return id.toLowerCase().hashCode();
	}

	@Override
	public String toString()
	{
		return id;
	}
}
