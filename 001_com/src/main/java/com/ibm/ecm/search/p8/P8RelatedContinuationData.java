/*
 * Holds the state needed to resume paging through related items, and maps it to and from the parts
 * list as variant 3. Both methods handle the same nine fields in the same order. Strings and the
 * checkpoint are Base64-encoded, while itemsToSkip and pageOffset are stored as plain decimal
 * text.
 */
package com.ibm.ecm.search.p8;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class P8RelatedContinuationData extends P8QueryContinuationData 
{
    public String objectStoreId;
    public String docVerId;
    public String relationship;
    public String resultType;
    public String vsId;
    public String version;
    public int itemsToSkip;
    public byte[] currentPageCheckpoint;
    public int pageOffset;
    
    @Override
    protected int loadFromParts(String[] parts, int index) throws UnsupportedEncodingException 
    {
        objectStoreId = dec(parts[index++]);
        docVerId = dec(parts[index++]);
        relationship = dec(parts[index++]);
        resultType = dec(parts[index++]);
        vsId = dec(parts[index++]);
        version = dec(parts[index++]);
        // Read as plain decimal text, not Base64, matching saveToParts; an empty part throws
        // NumberFormatException.
        itemsToSkip = Integer.parseInt(parts[index++]);
        currentPageCheckpoint = decBytes(parts[index++]);
        pageOffset = Integer.parseInt(parts[index++]);
        
        // Nine parts past the starting index, which is the position of the checksum.
        return index;
    }

    @Override
    protected void saveToParts(List<String> parts) throws UnsupportedEncodingException 
    {
        parts.add(enc(objectStoreId));
        parts.add(enc(docVerId));
        parts.add(enc(relationship));
        parts.add(enc(resultType));
        parts.add(enc(vsId));
        parts.add(enc(version));
        parts.add(Integer.toString(itemsToSkip));
        parts.add(enc(currentPageCheckpoint));
        parts.add(Integer.toString(pageOffset));
    }
}
