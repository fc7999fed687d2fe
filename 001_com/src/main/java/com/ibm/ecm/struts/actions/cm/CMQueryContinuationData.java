package com.ibm.ecm.struts.actions.cm;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public class CMQueryContinuationData
{
	private final static String SALT = "CHECKSUM_SALT_PLACEHOLDER";

	public enum QueryType
	{
		NONE
		{
			@Override
			public int getValue()
			{
				return 0;
			}
		},
		FOLDERS
		{
			@Override
			public int getValue()
			{
				return 1;
			}
		},
		SEARCHES
		{
			@Override
			public int getValue()
			{
				return 2;
			}
		},
		DOCUMENTS
		{
			@Override
			public int getValue()
			{
				return 3;
			}
		};
		
		// Define an abstract method in the enum - all enum constants must implement
		/**
		 * Get the numeric value determined by the query type.
		 * @return Numeric value determined by the query type.  This is the
		 * corresponding integer value sequential with the position in the enum string.
		 */
		public abstract int getValue();
		
		/**
		 * Convenience method to get an enum based on the integer value.
		 * @param value value to return enum based on
		 * @return The query type determined by the input value.  This will be sequential with the
		 * position in the enum string.
		 * @exception Exception thrown if invalid query type passed
		 */
		public static QueryType getEnum (int value) throws Exception
		{
			for (QueryType queryType : QueryType.values())
			{
				if (queryType.getValue() == value)
				{
					return queryType;
				}
			}
			throw new Exception("Unsupported query type!");
			
		}
		
	}
	
	private String query = ""; 
	private String query2 = ""; 
	private String itemType = "";
	private String sortAfterQueryProperty = "";
	private boolean retrieveLatestVersion = false;
	private boolean useMaxResults = false;
	private boolean sortAfterQueryAscending = true;
	private boolean sortAfterFoldersFirst = true;
	private boolean forFolder = false;
	private boolean forFolderSortAfterQuery = false;
	private QueryType query2Type = QueryType.NONE; 
	private int query1NumRetrieved = 0; 
	private String teamspaceRetrievalOption;
	private String teamspaceType;
	
	/**
	 * Restores the data from its serialized form.
	 * @param serializedForm string produced by saveToString, holding the base 64 encoded
	 * parms used to initially issue query
	 * @throws UnsupportedEncodingException 
	 */
	public CMQueryContinuationData(String serializedForm) throws UnsupportedEncodingException {
		String[] parts = StringUtils.splitPreserveAllTokens(serializedForm,'*');
		
		this.query = new String(Base64.decodeBase64(parts[0]),"UTF-8");
		this.itemType = new String(Base64.decodeBase64(parts[1]),"UTF-8");
		this.retrieveLatestVersion = new Boolean(new String(Base64.decodeBase64(parts[2]),"UTF-8")).booleanValue();
		this.useMaxResults = new Boolean(new String(Base64.decodeBase64(parts[3]),"UTF-8")).booleanValue();
		this.sortAfterQueryProperty = new String(Base64.decodeBase64(parts[4]),"UTF-8");
		this.sortAfterQueryAscending = new Boolean(new String(Base64.decodeBase64(parts[5]),"UTF-8")).booleanValue();
		this.sortAfterFoldersFirst = new Boolean(new String(Base64.decodeBase64(parts[6]),"UTF-8")).booleanValue();
		this.teamspaceRetrievalOption = new String(Base64.decodeBase64(parts[7]),"UTF-8");
		this.teamspaceType = new String(Base64.decodeBase64(parts[8]),"UTF-8");
		this.forFolder = new Boolean(new String(Base64.decodeBase64(parts[9]),"UTF-8")).booleanValue();
		this.forFolderSortAfterQuery = new Boolean(new String(Base64.decodeBase64(parts[10]),"UTF-8")).booleanValue();
		this.query2 = new String(Base64.decodeBase64(parts[11]),"UTF-8");
		this.query2Type = QueryType.valueOf(new String(Base64.decodeBase64(parts[12]),"UTF-8"));
		this.query1NumRetrieved = new Integer(new String(Base64.decodeBase64(parts[13]),"UTF-8")).intValue();
		String checksum = parts[14];
		
		// always do final validation to ensure data hasn't been tampered with
		String calculatedChecksum = calculateChecksum();		
		if (!StringUtils.equals(checksum, calculatedChecksum))
		{
			throw new RuntimeException("Invalid checksum!");
		}
	}
	
	/**
	 * @param query
	 * @param itemType
	 * @param retrieveLatestVersion
	 * @param useMaxResults
	 * @param sortAfterQueryProperty
	 * @param sortAfterQueryAscending
	 * @param sortAfterFoldersFirst
	 */
	public CMQueryContinuationData(
			String query, 
			String itemType, 
			boolean retrieveLatestVersion,
			boolean useMaxResults,
			String sortAfterQueryProperty, 
			boolean sortAfterQueryAscending, 
			boolean sortAfterFoldersFirst)
	{
		super();
		this.query = query == null?"":query;
		this.itemType = itemType == null?"":itemType;
		this.retrieveLatestVersion = retrieveLatestVersion;
		this.useMaxResults = useMaxResults;
		this.sortAfterQueryProperty = sortAfterQueryProperty!=null?sortAfterQueryProperty:"";
		this.sortAfterQueryAscending = sortAfterQueryAscending;
		this.sortAfterFoldersFirst = sortAfterFoldersFirst;
	}
	
	/**
	 * Constructor that also keeps the teamspace retrieval settings.
	 * @param query
	 * @param itemType
	 * @param retrieveLatestVersion
	 * @param useMaxResults
	 * @param sortAfterQueryProperty
	 * @param sortAfterQueryAscending
	 * @param sortAfterFoldersFirst
	 * @param teamspaceRetrievalOption
	 * @param teamspaceType
	 */
	public CMQueryContinuationData(
			String query, 
			String itemType, 
			boolean retrieveLatestVersion,
			boolean useMaxResults,
			String sortAfterQueryProperty, 
			boolean sortAfterQueryAscending, 
			boolean sortAfterFoldersFirst,
			String teamspaceRetrievalOption,
			String teamspaceType)
	{
		super();
		this.query = query == null?"":query;
		this.itemType = itemType == null?"":itemType;
		this.retrieveLatestVersion = retrieveLatestVersion;
		this.useMaxResults = useMaxResults;
		this.sortAfterQueryProperty = sortAfterQueryProperty!=null?sortAfterQueryProperty:"";
		this.sortAfterQueryAscending = sortAfterQueryAscending;
		this.sortAfterFoldersFirst = sortAfterFoldersFirst;
		this.teamspaceRetrievalOption = teamspaceRetrievalOption;
		this.teamspaceType = teamspaceType;
	}
	/**
	 * Constructor for retrievals that use one or two queries.
	 * @param query 1st query
	 * @param query2 second query
	 * @param itemType
	 * @param retrieveLatestVersion
	 * @param useMaxResults
	 * @param sortAfterQueryProperty
	 * @param sortAfterQueryAscending
	 * @param sortAfterFoldersFirst
	 * @param forFolder if true, the retrieval is for a folder
	 * @param forFolderSortAfterQuery
	 * @param query2Type type of query2 (folders, searches, documents)
	 * @param query1NumRetrieved number of items retrieved from query1
	 */
	public CMQueryContinuationData(
			String query, 
			String query2, 
			String itemType, 
			boolean retrieveLatestVersion,
			boolean useMaxResults,
			String sortAfterQueryProperty, 
			boolean sortAfterQueryAscending, 
			boolean sortAfterFoldersFirst,
			boolean forFolder,
			boolean forFolderSortAfterQuery,
			QueryType query2Type,
			int query1NumRetrieved)
	{
		super();
		this.query = query == null?"":query;
		this.query2 = query2 == null?"":query2;
		this.itemType = itemType == null?"":itemType;
		this.retrieveLatestVersion = retrieveLatestVersion;
		this.useMaxResults = useMaxResults;
		this.sortAfterQueryProperty = sortAfterQueryProperty!=null?sortAfterQueryProperty:"";
		this.sortAfterQueryAscending = sortAfterQueryAscending;
		this.sortAfterFoldersFirst = sortAfterFoldersFirst;
		this.forFolder = forFolder;
		this.forFolderSortAfterQuery = forFolderSortAfterQuery;
		this.query2Type = query2Type;
		this.query1NumRetrieved = query1NumRetrieved;
		
	}


	/**
	 * Saves all query information to a string that can be sent to the client and
	 * later passed back to the constructor taking the serialized form. Each value is
	 * Base64 encoded and a checksum is appended so that modified data is rejected
	 * when it is restored.
	 * @return string containing encapsulated data
	 * @throws UnsupportedEncodingException 
	 */
	public String saveToString() throws UnsupportedEncodingException
	{
		String checksum = calculateChecksum();
		// The "*" represents a safe string seperator that has little chance of
		// showing up In the data to be saved.
		String result = StringUtils.join(new String[] 
		{
				Base64.encodeBase64String(query.getBytes("UTF-8")).trim(),
				Base64.encodeBase64String(itemType.getBytes("UTF-8")).trim(),
				Base64.encodeBase64String((""+retrieveLatestVersion).getBytes("UTF-8")),
				Base64.encodeBase64String((""+useMaxResults).getBytes("UTF-8")),
				Base64.encodeBase64String(sortAfterQueryProperty.getBytes("UTF-8")).trim(),
				Base64.encodeBase64String((""+sortAfterQueryAscending).getBytes("UTF-8")).trim(),
				Base64.encodeBase64String((""+sortAfterFoldersFirst).getBytes("UTF-8")).trim(),
				Base64.encodeBase64String((""+teamspaceRetrievalOption).getBytes("UTF-8")).trim(),
				Base64.encodeBase64String((""+teamspaceType).getBytes("UTF-8")).trim(),
				Base64.encodeBase64String((""+forFolder).getBytes("UTF-8")).trim(),
				Base64.encodeBase64String((""+forFolderSortAfterQuery).getBytes("UTF-8")).trim(),
				Base64.encodeBase64String(query2.getBytes("UTF-8")).trim(),
				Base64.encodeBase64String((""+query2Type).getBytes("UTF-8")).trim(),
				Base64.encodeBase64String((""+query1NumRetrieved).getBytes("UTF-8")).trim(),
				checksum
		}	, '*');
		return result;
	}
	/**
	 * Computes a salted checksum over all the data, so that a string saved by
	 * saveToString that has been modified will not match up.
	 * @return Base64 encoded checksum
	 */
	private String calculateChecksum()
	{
		byte[] checksumBytes = DigestUtils.sha256(SALT+lengthPrefixed(query)+lengthPrefixed(itemType)+retrieveLatestVersion
				+useMaxResults+lengthPrefixed(sortAfterQueryProperty)+sortAfterQueryAscending+sortAfterFoldersFirst
				+lengthPrefixed(teamspaceRetrievalOption)+lengthPrefixed(teamspaceType)+forFolder+forFolderSortAfterQuery
				+lengthPrefixed(query2)+lengthPrefixed(query2Type)+query1NumRetrieved);
		String checksumString = Base64.encodeBase64String(checksumBytes).trim();
		return checksumString;
	}

	private static String lengthPrefixed(Object value)
	{
		String s = String.valueOf(value);
		return s.length() + ":" + s;
	}
	
	
	public String getQuery() {
		return query;
	}

	public String getItemType() {
		return itemType;
	}

	public boolean isRetrieveLatestVersion() {
		return retrieveLatestVersion;
	}

	public boolean isUsingMaxResults() {
		return useMaxResults;
	}

	public String getSortAfterQueryProperty() {
		return sortAfterQueryProperty;
	}

	public boolean getSortAfterQueryAscending() {
		return sortAfterQueryAscending;
	}

	public boolean getSortAfterFoldersFirst() {
		return sortAfterFoldersFirst;
	}

	public String getTeamspaceRetrievalOption() {
		return teamspaceRetrievalOption;
	}

	public String getTeamspaceType() {
		return teamspaceType;
	}

	public boolean isForFolder() {
		return forFolder;
	}

	public boolean isForFolderSortAfterQuery() {
		return forFolderSortAfterQuery;
	}

	public String getQuery2() {
		return query2;
	}

	public QueryType getQuery2Type() {
		return query2Type;
	}

	public int getQuery1NumRetrieved() {
		return query1NumRetrieved;
	}


}
