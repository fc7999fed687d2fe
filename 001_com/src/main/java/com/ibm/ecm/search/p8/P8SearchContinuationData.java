/*
 * Holds the state for resuming a document or folder search, serialized as variant 1. loadFromParts
 * and saveToParts handle fifteen fields in matching order, while the stored-search document and
 * the two search-parameter objects stay in memory only. The inherited checksum is replaced by one
 * that hashes the salt, the session key, the encoded checkpoint and then the fields, without the
 * variant number. As a result, the checksum differs from what the base class would compute for the
 * same fields. Several object store ids are packed into one colon-joined string.
 */
package com.ibm.ecm.search.p8;

import com.filenet.api.core.Document;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public class P8SearchContinuationData extends P8QueryContinuationData
{   
    public boolean returnOnlyFolders;
    public boolean descending;
    public String objectStoreId; // may be a string with colon seperated id's
    public String folderId;
    public int itemsToSkip;
    public boolean orderByRank;
    public boolean fetchRows;
    public boolean mergeUnion;
    public boolean queriedAll;
    public byte[] checkpoint;
    
    public String documentSQL;
    public String folderSQL;
    public String fileTypeFilter;
    public String orderBy;
    
	public String teamspaceretrievalRetrievalOption;
	public String teamspaceType;
	
	// not serialized
	public Document ceStoredSearch;
	public Object ceDocumentSearchParams;
	public Object ceFolderSearchParams;

    @Override
    protected int loadFromParts(String[] parts, int index) throws UnsupportedEncodingException 
    {
        documentSQL = dec(parts[index++]);
        folderSQL = dec(parts[index++]);
        returnOnlyFolders = decBool(parts[index++]);
        descending = decBool(parts[index++]);
        objectStoreId = dec(parts[index++]);
        folderId = dec(parts[index++]);
        // Plain decimal text, as written by saveToParts; an empty part throws
        // NumberFormatException.
        itemsToSkip = Integer.parseInt(parts[index++]);
        orderByRank = decBool(parts[index++]);
        fetchRows = decBool(parts[index++]);
        mergeUnion = decBool(parts[index++]);
        queriedAll = decBool(parts[index++]);
        checkpoint = decBytes(parts[index++]);
        fileTypeFilter = dec(parts[index++]);
        
	    teamspaceretrievalRetrievalOption = dec(parts[index++]);
	    teamspaceType = dec(parts[index++]);
	    
        // Fifteen parts past the starting index, which is where the loader expects the checksum.
        return index;
    }

    @Override
    protected void saveToParts(List<String> parts) throws UnsupportedEncodingException 
    {
        parts.add(enc(documentSQL));
        parts.add(enc(folderSQL));
        parts.add(enc(returnOnlyFolders));
        parts.add(enc(descending));
        parts.add(enc(objectStoreId));
        parts.add(enc(folderId));
        parts.add(Integer.toString(itemsToSkip));
        parts.add(enc(orderByRank));
        parts.add(enc(fetchRows));
        parts.add(enc(mergeUnion));
        parts.add(enc(queriedAll));
        parts.add(enc(checkpoint));
        parts.add(enc(fileTypeFilter));
	    parts.add(enc(teamspaceretrievalRetrievalOption));
	    parts.add(enc(teamspaceType));
    }
    
    @Override
    protected String calculateChecksum() 
    {
        // The encoded checkpoint appears twice in the hashed text, once here and once among the
        // fields that saveToParts writes; a null checkpoint adds nothing here.
        String str = SALT + (sessionKey == null ? "" : sessionKey) + (checkpoint == null ? "" : enc(checkpoint))
                + serializedFields();
        String checksumString = enc(DigestUtils.sha256(str));
        return checksumString;
    }
    
    /**
     * Unlike the base class's version, this does not include the variant part, so the hashed
     * fields begin with documentSQL.
     */
    private String serializedFields() 
    {
        List<String> parts = new ArrayList<String>();
        try 
        {
            saveToParts(parts);
        } 
        catch (UnsupportedEncodingException e) 
        {
            throw new RuntimeException(e);
        }
        return StringUtils.join(parts, '*');
    }
    
    /**
     * For example, {"A","B","C"} gives "A:B:C". An empty array leaves objectStoreId unchanged.
     */
    public void setObjectStoreIds(String[] objectStoreIds) {
    	for (int i = 0; i < objectStoreIds.length; i++) {
    		if (i == 0) {
    			objectStoreId =objectStoreIds[i];
    		} else {
    			objectStoreId = objectStoreId + ":" + objectStoreIds[i];
    		}
    	}
    }
    
    public String[] getObjectStoreIds() {
    	// Splits on every colon, so "A:B:C" comes back as three ids.
    	return objectStoreId.split(":");
    }
    

}
