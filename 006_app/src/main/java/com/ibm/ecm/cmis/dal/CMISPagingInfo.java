package com.ibm.ecm.cmis.dal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The page of a list that a request asks for (maxItems, skipCount, or the checkpoint of a paging
 * cookie), and what the data access layer found out when it cut the page: whether more items
 * follow and how many there are in all. An instance made with the no-argument constructor does not
 * page: the whole list is one page.
 */
public class CMISPagingInfo
{
	private static CMISDomain domain = null;
	private static int defaultMaxItems = 50;

	private final boolean paging;
	private final Integer maxItems;
	private final Integer skipCount;
	private final byte[] nextPageCheckpoint;
	private final String iteratorType;

	private boolean hasMoreItems = false;
	private long numItems = -1;

	/** No paging: every item is returned. */
	public CMISPagingInfo()
	{
		this(null, null, null, null, false);
	}

	/**
	 * @param maxItems
	 *            page size; null for the configured default
	 * @param skipCount
	 *            items to skip; null for 0
	 * @param nextPageCheckpoint
	 *            checkpoint of a paging cookie; when given it replaces skipCount
	 * @param iteratorType
	 *            the kind of list the cookie was made for
	 */
	public CMISPagingInfo(Integer maxItems, Integer skipCount, byte[] nextPageCheckpoint, String iteratorType)
	{
		this(maxItems, skipCount, nextPageCheckpoint, iteratorType, true);
	}

	private CMISPagingInfo(Integer maxItems, Integer skipCount, byte[] nextPageCheckpoint, String iteratorType, boolean paging)
	{
		this.paging = paging;
		this.maxItems = maxItems;
		this.skipCount = skipCount;
		this.nextPageCheckpoint = nextPageCheckpoint;
		this.iteratorType = iteratorType;
	}

	public static void setDomain(CMISDomain cmisDomain)
	{
		domain = cmisDomain;
	}

	public static CMISDomain getDomain()
	{
		return domain;
	}

	public static void setDefaultMaxItems(int maxItems)
	{
		defaultMaxItems = maxItems;
	}

	/** The page size, or -1 when this does not page. A negative maxItems means no limit. */
	public int getMaxItems()
	{
		if (!paging)
			return -1;
		int max = (maxItems != null) ? maxItems.intValue() : defaultMaxItems;
		return max < 0 ? -1 : max;
	}

	/** The number of items before the page: from the cookie checkpoint when there is one. */
	public int getSkipCount()
	{
		if (!paging)
			return 0;
		if (nextPageCheckpoint != null && nextPageCheckpoint.length > 0)
		{
			try
			{
				return Math.max(0, Integer.parseInt(new String(nextPageCheckpoint, StandardCharsets.UTF_8).trim()));
			}
			catch (NumberFormatException e)
			{
				// a checkpoint that is not a position: start at skipCount
			}
		}
		return (skipCount == null || skipCount.intValue() < 0) ? 0 : skipCount.intValue();
	}

	/** The checkpoint a cookie for the page after this one carries. */
	public byte[] getNextPageCheckpoint()
	{
		int max = getMaxItems();
		return String.valueOf(max < 0 ? getSkipCount() : getSkipCount() + max).getBytes(StandardCharsets.UTF_8);
	}

	public String getIteratorType()
	{
		return iteratorType;
	}

	/**
	 * Cuts the page out of the whole list and records whether more items follow and the total.
	 */
	public <T> List<T> getNextPage(List<T> all)
	{
		List<T> page = new ArrayList<T>();
		if (all == null)
		{
			hasMoreItems = false;
			numItems = 0;
			return page;
		}
		int skip = Math.min(getSkipCount(), all.size());
		int max = getMaxItems();
		int end = (max < 0) ? all.size() : (int) Math.min((long) skip + max, all.size());
		page.addAll(all.subList(skip, end));
		hasMoreItems = end < all.size();
		numItems = all.size();
		return page;
	}

	public boolean getHasMoreItems()
	{
		return hasMoreItems;
	}

	public void setHasMoreItems(boolean hasMoreItems)
	{
		this.hasMoreItems = hasMoreItems;
	}

	/** The number of items in the whole list, or -1 when it is not known. */
	public long getNumItems()
	{
		return numItems;
	}

	public void setNumItems(long numItems)
	{
		this.numItems = numItems;
	}
}
