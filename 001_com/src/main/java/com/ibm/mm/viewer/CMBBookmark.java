package com.ibm.mm.viewer;

/**
 * A bookmark on one page of a document: the page number, the name the user gave it and the time
 * it was made or last renamed, in epoch milliseconds.
 */
public class CMBBookmark implements Cloneable
{
	private int pageNumber;
	private String name;
	private long timestamp;

	public CMBBookmark()
	{
	}

	public CMBBookmark(int pageNumber, String name, long timestamp)
	{
		this.pageNumber = pageNumber;
		this.name = name;
		this.timestamp = timestamp;
	}

	public int getPageNumber()
	{
		return pageNumber;
	}

	public void setPageNumber(int pageNumber)
	{
		this.pageNumber = pageNumber;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	/**
	 * A copy that can be renamed without changing this bookmark.
	 */
	public Object clone()
	{
		return new CMBBookmark(pageNumber, name, timestamp);
	}
}
