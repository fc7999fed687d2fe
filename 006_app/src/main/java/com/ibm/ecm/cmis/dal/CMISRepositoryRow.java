package com.ibm.ecm.cmis.dal;

import com.filenet.api.query.RepositoryRow;

/**
 * One row of a search that selects values rather than objects; its Id column identifies the
 * object the row was read from.
 */
public class CMISRepositoryRow
{
	private final RepositoryRow row;

	public CMISRepositoryRow(RepositoryRow row)
	{
		this.row = row;
	}

	/** The id of the row's object, or null when the row has no Id column. */
	public String getId()
	{
		if (row == null || !row.getProperties().isPropertyPresent("Id"))
			return null;
		Object id = row.getProperties().getObjectValue("Id");
		return id == null ? null : id.toString();
	}

	/** The value of a column, or null. */
	public Object getValue(String column)
	{
		return (row != null && row.getProperties().isPropertyPresent(column)) ? row.getProperties().getObjectValue(column) : null;
	}
}
