package com.ibm.mm.viewer;

/**
 * Parses the bytes that contains the DBLargeObject Index description.
 */
class PLargeObjIndexParser
{
    private static final String copyright =
        "Licensed Materials - Property of IBM\n" +
        "\ufffd Copyright IBM Corp.  1998, 2006.  All Rights Reserved.\n" +
        "US Government Users Restricted Rights -\n" +
        "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
        "Contract with IBM Corporation\n";

    /**
     * All three counts stay 0 until parseLargeObjectIndex runs.
     */
    private int numseg = 0;              // number of segments
    private int numpages_per_segment = 0;
    private int numpages_in_last_seg = 0;

    private byte []array;
    private int current;

    /**
     * Constructs a PLargeObjIndexParser.
     */
    public PLargeObjIndexParser()
    {
    }

    /**
     * Parses a large object index that is in given array.
     * @param arr The given array.
     */
    public void parseLargeObjectIndex(byte []arr )
    {
        array = arr;
        // Layout read here: a 4-byte field, a 1-byte field and another 4-byte field are skipped,
        // then three big-endian 4-byte counts are read.
        current = 0;
        // skip the header fields
        moveInt();

        moveByte();

        moveInt();
        numseg = readInt(); // number of segments
        numpages_per_segment = readInt(); // number of pages per segment
        numpages_in_last_seg = readInt(); // number of pages in last segment
    }

    /**
     * Gets the number of segments in the index.
     * @return The number of segments in the index.
     */
    public int getNumSegments()
    {
        return numseg;
    }

    /**
     * Gets the number of pages in each segments.
     * @return The number of pages in each segments.
     */
    public int getNumPagesPerSeg()
    {
        return numpages_per_segment;
    }

    /**
     * Gets the number of pages in last segment in the index.
     * @return The number of pages in last segment in the index.
     */
    public int getNumPagesLastSeg()
    {
        return numpages_in_last_seg;
    }

    /**
     * Moves the current position to four bytes further.
     */
    private void moveInt()
    {
        // Moves only if the whole int fits; near the end of the array the position stays where it
        // is.
        if(current+4 <= array.length)
        {
            current+=4;
        }
    }

    /**
     * Moves the current position to one bytes further.
     */
    private void moveByte()
    {
        if(current+1 <= array.length)
        {
            current++;
        }
    }

    /**
     * Reads an integer from the current position.
     * @return The integer stored at the current position.
     */
    private int readInt()
    {
        // Big-endian: the first byte is the high byte and keeps its sign, the other three are
        // masked to 0..255. Example: bytes 00 00 01 02 give 258. Fewer than four bytes from
        // current throws ArrayIndexOutOfBoundsException.
        int result = array[current] << 24 |
                     (array[current+1] & 0xff) << 16 |
                     (array[current+2] & 0xff) << 8 |
                     array[current+3] & 0xff;

        moveInt();
        return result;
    }

}
