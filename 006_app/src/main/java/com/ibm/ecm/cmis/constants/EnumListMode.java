package com.ibm.ecm.cmis.constants;

/**
 * How a collection answers a GET: one Atom entry (SINGLE), a feed of one level (FLAT, paged with
 * maxItems and skipCount) or a feed of nested levels down to a depth (TREE).
 */
public enum EnumListMode
{
	SINGLE("single"),
	FLAT("flat"),
	TREE("tree");

	private final String value;

	EnumListMode(String value)
	{
		this.value = value;
	}

	/** The lower-case name of the mode, as written to the logs. */
	public String value()
	{
		return value;
	}
}
