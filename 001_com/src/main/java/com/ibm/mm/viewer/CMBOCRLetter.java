package com.ibm.mm.viewer;

/***************************************************************************
 * This class is used by OCR engine to represent a single letter
 * together with the zone it belongs to.
 * @see com.ibm.mm.viewer.CMBLetter
 ***************************************************************************/
public abstract class CMBOCRLetter extends CMBLetter {
    private static final java.lang.String copyright = "Licensed Materials - Property of IBM\n" +
            "\ufffd Copyright IBM Corp.  1998, 2006.  All Rights Reserved.\n" +
            "US Government Users Restricted Rights -\n" +
            "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
            "Contract with IBM Corporation\n";
    /**
     * Stays 0 until setZone is called.
     */
    private short zone;

    public short getZone() {
        return zone;
    }

    public void setZone(short zone) {
        this.zone = zone;
    }

    /**
     * Appends the zone to the base letter text so that log output shows which zone the letter
     * belongs to.
     */
    @Override
    public String toString() {
        return super.toString() + " zone: " + zone;
    }

}
