package com.ibm.ecm.util;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ClientTimeZoneUtil {
    /**
     * IDs here win duplicate filtering. Once stored for a display name they are never replaced,
     * and as a newcomer they always replace.
     */
    private static final ArrayList<String> PRIORITY_TIMEZONES =
        new ArrayList<String>(Arrays.asList("PST8PDT", "MST7MDT", "CST6CDT", "EST5EDT"));
    
    
    /*
     * Determine the best matching Java Time Zone ID for the Client Time Zone
     * @param clientTime1
     *            A String representation of the client time at the first offset.
     * @param clientTime2
     *            A String representation of the client time at the second offset.
     * @param offset1
     *            The client's first offset in minutes.
     * @param offset2
     *            The client's second offset in minutes.
     * @return
     *            A String representing the Client Time Zone ID.
     */
    public static String getClientTimeZoneId(
        String clientTime1,
        String clientTime2,
        int offset1,
        int offset2,
        Locale clientLocale)
    {
        String timeZoneId = null;
        boolean dstNorth = false;
        String clientTime;
        int offset;
        
        // The larger offset is kept. Because it is negated into minutes east of UTC below, it is
        // the smaller UTC offset. Equal offsets mean no DST, and dstNorth is true only when
        // offset1 is larger. Example: 480 and 420 give offsetMinutes -480, usesDST true, dstNorth
        // true.
        if( offset1 > offset2 )
        {
            clientTime = clientTime1;
            offset = offset1;
            dstNorth = true;
        }
        else
        {
            clientTime = clientTime2;
            offset = offset2;
        }
        timeZoneId = getTimeZoneID( clientLocale, -1 * offset, clientTime, offset1 != offset2, dstNorth );
        
        return timeZoneId;
    }
    
    
    /*
     * Check to see if the new Java TimeZone ID is more likely to be the correct one for 
     * the Time Zone
     */
    private static boolean useNewerID(String oldID, String newID)
    {
        // A non-priority newcomer wins only if it is shorter than the stored ID and entirely upper
        // case.
        return PRIORITY_TIMEZONES.contains(newID) ||
               (newID.length() < oldID.length() && newID.toUpperCase().equals(newID));
    }
    
    /*
     * Determine if the new Java TimeZone ID should replace the old one when performing duplicate filtering 
     */
    private static boolean checkNewID(HashMap displayNames, String newDisplayName, String newID)
    {
        boolean result = true;
        // Keeps one ID per display name. The return value tells whether newID is the one now
        // stored.
        String oldID = (String)displayNames.get(newDisplayName);
        
        /* A priority time zone is never replaced */
        if (PRIORITY_TIMEZONES.contains(oldID)) {
            return false;
        }
        
        if (oldID != null) {
            result = useNewerID(oldID, newID);
            if (result) {
                displayNames.put(newDisplayName, newID);
            }
        } else {
            displayNames.put(newDisplayName, newID);
        }
        return result;
    }
    
    /*
     * Determine if the Java TimeZone object matches the filter criteria
     * Check the DST criteria 
     */
    private static boolean isFilterMatch(TimeZone tz, Calendar cal, boolean usesDST, boolean dstNorth)
    {
        // Zones whose DST use differs from the client's are rejected. For DST zones, whether mid
        // June falls in daylight time must equal dstNorth.
        boolean result = tz.useDaylightTime() == usesDST;
        if (result && usesDST) {
            // This changes the shared calendar's zone, so the mid-June fields are read as a date
            // in this candidate zone.
            cal.setTimeZone(tz);
            result = tz.inDaylightTime(cal.getTime()) == dstNorth;
        }
        return result;
    }
    
    /*
     * Process function to consolidate the available IDs for a Timezone
     * For each ID:
     *   Determine if the ID matches the timing of the Java Based Time Zone
     *   Take the nearest ID [measured in letters changed] as best in case no complete matches occur
     *   If the clienttime field contains the ID, it is the ideal match
     *   Build a Time Zone consolidation map
     *   Otherwise check for best Time Zone Name match
     *   This may result an ideal match as well
     * If no ideal match, and only 1 matched Time Zone Name, use that
     *   ...or if USEDST, use the closest distance measurement
     */
    private static String matchId(Locale locale, String[] ids, String jsDate, boolean usesDST, boolean dstNorth)
    {
        String result = null;
        // A single candidate is returned without any DST filtering.
        if (ids.length == 1) {
            result = ids[0];
        }
        else
        {
        	int n;
            String closest = null;
            int delta = -1;
            HashMap shortIDMap = new HashMap();
            Calendar cal = Calendar.getInstance();
            java.util.ArrayList timeZones = new java.util.ArrayList();
            // Set the calendar to mid June for the daylight saving check
            cal.set(Calendar.MONTH, 5);
            cal.set(Calendar.DATE, 15);
            
            for(n = 0; n < ids.length; n++) {
                TimeZone tz = TimeZone.getTimeZone(ids[n]);
                if (isFilterMatch(tz, cal, usesDST, dstNorth)) {
                    // An ID appearing verbatim in the client date string is an exact match. A
                    // later exact match overwrites an earlier one.
                    if (jsDate.indexOf(ids[n]) >= 0)
                    {
                        result = ids[n];
                    }
                    else
                    {
                        // Tracks the ID with the smallest edit distance. On a tie the first one is
                        // kept.
                        int newDelta = Distance.ld(jsDate, ids[n]);
                        if (closest == null || (newDelta < delta)) {
                            closest = ids[n];
                            delta = newDelta;
                        }
                    }
                    timeZones.add(tz);
                    checkNewID(shortIDMap, tz.getDisplayName(), ids[n]);
                }
            }
            // Second pass over display names, which come from getDisplayName() in the JVM default
            // locale. HashMap order is unspecified, so it decides which of several exact or
            // equally close names wins.
            if (result == null) {
                ArrayList dstList = new ArrayList();
                
                for (Iterator i = shortIDMap.entrySet().iterator(); i.hasNext();) {
                    Map.Entry entry = (Map.Entry)i.next();
                    
                    String displayName = (String)entry.getKey();
                    String id = (String)entry.getValue();
                    {
                        TimeZone tz = TimeZone.getTimeZone(id);
                        if(jsDate.indexOf(displayName) >= 0)
                        {
                            result = id;
                        }
                        else
                        {
                            // closest and delta carry over from the ID pass, so a display name
                            // must be strictly closer to replace it.
                            int newDelta = Distance.ld(jsDate, displayName);
                            if (closest == null || (newDelta < delta)) {
                                closest = id;
                                delta = newDelta;
                            }
                        }
                        // dstList keeps one ID per distinct rule set, so IDs that behave
                        // identically count once.
                        TimeZone haveTZ = null;
                        for (Iterator j = dstList.iterator(); j.hasNext();)
                        {
                            TimeZone iTZ = TimeZone.getTimeZone((String)j.next());
                            if(iTZ.hasSameRules(tz))
                            {
                                haveTZ = iTZ;
                            }
                        }
                        if(haveTZ == null)
                        {
                            dstList.add(id);
                        }
                        
                    }
                }
                // Exactly one distinct rule set is used even without a name match. Otherwise
                // closest is used only for DST clients, and non-DST ambiguity leaves null.
                if((result == null) && (dstList.size() == 1)) {
                    result = (String)dstList.get(0);
                }
                else if ((result == null) && usesDST && closest != null) {
                    TimeZone.getTimeZone(closest);
                    
                    result = closest;
                }
            }
        }
        return result;
    }
    
    private static String getTimeZoneID(
        Locale locale,
        int offsetMinutes,
        String jsDate,
        boolean usesDST,
        boolean dstNorth)
    {
        // Single offset today. The loop stops at the first offset that yields a match.
        int[] offsets = { offsetMinutes };
        String result = null;
        
        for(int n = 0; (n < offsets.length) && result == null; n++ ) {
            // getAvailableIDs takes a raw offset in milliseconds. For example, -480 minutes
            // becomes -28,800,000.
            result = matchId(locale, TimeZone.getAvailableIDs(offsets[n] * 60 * 1000), jsDate, usesDST, dstNorth);
        }
        if (result == null)
        {
            // Fallbacks: a DST client gets the server's zone. A non-DST client gets it only if the
            // server has no DST and the same raw offset, otherwise a generic GMT ID.
            if (usesDST) {
                result = TimeZone.getDefault().getID();
            } else {
            	TimeZone serverTZ = TimeZone.getDefault();
            	if(serverTZ.useDaylightTime() || (((offsetMinutes * 60 * 1000) != serverTZ.getRawOffset())))
            	{
            		result = getGenericTimeZoneID(offsetMinutes);
            	}
                else
                {
                    result = serverTZ.getID();
                }
            }
        }
        return result;
    }
    
    /*
     * Provide a generic timezone id so we at least align the client and server
     * @param offsetMinutes
     *            The offset in minutes from GMT
     * @return
     *            A String representing a generic time zone id
     */
    private static String getGenericTimeZoneID(int offsetMinutes) {
        // Example: -330 gives hours -5, since division truncates toward zero, and remainder 30,
        // producing GMT-05:30. 345 gives GMT+05:45.
        StringBuilder tzName = new StringBuilder("GMT");
        int rawOffsetHours = offsetMinutes / 60;
        int offsetHours = Math.abs(rawOffsetHours);
        int remainder = Math.abs(offsetMinutes - rawOffsetHours * 60);
        tzName.append(offsetMinutes < 0 ? "-" : "+");
        tzName.append(offsetHours < 10 ? "0" : "");
        tzName.append(String.valueOf(offsetHours));
        tzName.append(":");
        tzName.append(remainder < 10 ? "0" : "");
        tzName.append(String.valueOf(remainder));
        return tzName.toString();
    }

    
    /*
     * Calculate the Levenshtein Distance between two strings by giving a measure 
     * of how many characters of the first string need to be changed to get to the second.
     * Helpful for giving an indication of which has the closest resemblance.
     * Used when matching Java based Time Zone IDs and names to the client date string 
     */
    private static class Distance {
        private static int minimum(int a, int b, int c) {
            int mi;

            mi = a;
            if (b < mi) {
                mi = b;
            }
            if (c < mi) {
                mi = c;
            }
            return mi;
        }
        /**
         * Levenshtein distance. d[i][j] is the cost to turn the first i chars of source into the
         * first j of target. An empty string costs the other's length, and ld("EST","EDT") is 1.
         */
        private static int ld(String source, String target) {
            int n = source.length();
            int m = target.length();

            if (n == 0) {
                return m;
            }

            if (m == 0) {
                return n;
            }
            int[][] d = new int[n + 1][m + 1];

            for (int i = 0; i <= n; i++) {
                d[i][0] = i;
            }
            for(int j = 0; j <= m; j++) {
                d[0][j] = j;
            }
            for(int i = 1; i <= n; i++)
            {
                char s_i = source.charAt(i - 1);

                for(int j = 1; j <= m; j++)
                {
                    char t_j = target.charAt(j - 1);

                    int cost;
                    if(s_i == t_j) {
                        cost = 0;
                    } else {
                        cost = 1;
                    }
                    d[i][j] = minimum(
                                   d[i - 1][j] + 1,
                                   d[i][j - 1] + 1,
                                   d[i - 1][j - 1] + cost);
                }
            }
            return d[n][m];
        }
    }
    
    /**
     * Set the client time zone variable in the session
     * @param request The HttpServletRequest
     * @param desktopConfig The desktop object
     */
    public static void setClientTimeZone(HttpServletRequest request, DesktopConfig desktopConfig)
    {
        // Without force, an entry already stored for this desktop is kept.
        setClientTimeZone(request, desktopConfig, false);
    }

    /**
     * Set the client time zone variable in the session
     * @param request The HttpServletRequest
     * @param desktopConfig The desktop object
     * @param force If true set the time zone variable regardless of whether its already set in the session
     */
    @SuppressWarnings("unchecked")
    public static void setClientTimeZone(HttpServletRequest request, DesktopConfig desktopConfig, boolean force)
    {
        String desktopId = desktopConfig.getObjectId();
        HttpSession session = request.getSession();

        // One session map, keyed by desktop object ID, holds a zone per desktop.
        Map<String, TimeZone> clientTzs = (Map<String, TimeZone>) session.getAttribute("client_time_zone");
        if (clientTzs == null)
        {
            // not found - create a new map for it
            clientTzs = new HashMap<String, TimeZone>();
            session.setAttribute("client_time_zone", clientTzs);
        }
        else if (clientTzs.containsKey(desktopId) && !force)
        {
            // found
            return;
        }

        // A configured offset overrides browser data. TimeZone.getTimeZone yields GMT for an ID it
        // does not understand.
        if( desktopConfig.getTimeZoneEnabled() )
        {
            // see if time zone is configured
            String offset = desktopConfig.getTimeZoneUTCOffset();
            if( offset != null && !offset.isEmpty() )
            {
                // use the configured value
                TimeZone ct = TimeZone.getTimeZone(desktopConfig.getTimeZoneUTCOffset());
                Logger.logDebug(ClientTimeZoneUtil.class, "setClientTimeZone", request, "Desktop time zone id: " + ct.getID() + ", desktopId: " + desktopId);
                clientTzs.put(desktopId, ct);
                
                // a configured time zone always needs the offset adjustment
                session.setAttribute("time_zone_offset_needed", Boolean.TRUE);
                return;
            }
        }

        final String clientTimeZoneData = request.getParameter("clientTimeZoneData");
        
        // With no browser data nothing is stored, so a later call tries again.
        if(!((clientTimeZoneData == null) || clientTimeZoneData.isEmpty()))
        {
            try
            {
                final JSONObject timeZoneData = (JSONObject)JSON.parse(clientTimeZoneData);
                final String browserTime1 = (String)timeZoneData.get("browserTime1");
                final String browserTime2 = (String)timeZoneData.get("browserTime2");
                final String browserTime3 = (String)timeZoneData.get("browserTime3");
                final String browserOffset1 = (String)timeZoneData.get("browserOffset1");
                final String browserOffset2 = (String)timeZoneData.get("browserOffset2");
                final String browserOffset3 = (String)timeZoneData.get("browserOffset3");
                
                Logger.logDebug(ClientTimeZoneUtil.class, "setClientTimeZone", request, "browserTime1: " + browserTime1 + ", browserTime2: " + browserTime2 + ", browserTime3: "
                                + browserTime3 + ", browserOffset1: " + browserOffset1 + ", browserOffset2: " + browserOffset2 + ", browserOffset3: " + browserOffset3);

                // A missing or non-numeric offset throws here, before anything is stored, and the
                // exception is caught below.
                int offset1 = Integer.parseInt(browserOffset1);
                int offset2 = Integer.parseInt(browserOffset2);
                int offset3 = Integer.parseInt(browserOffset3);
                // Only the first two samples choose the zone. The third sample checks the result.
                String timeZoneId = getClientTimeZoneId(browserTime1, browserTime2, offset1, offset2, Locale.getDefault());
                
                TimeZone ct = TimeZone.getTimeZone(timeZoneId);
                Logger.logDebug(ClientTimeZoneUtil.class, "setClientTimeZone", request, "Desktop time zone id: " + ct.getID() + ", desktopId: " + desktopId);
                
                clientTzs.put(desktopId, ct);
                
                // Java's offset in milliseconds at browserTime3 is turned into minutes and negated
                // to match the browser's sign. Example: -25,200,000 becomes 420.
                int javaOffset3 = ((ct.getOffset(DateUtil.parseISODate(browserTime3, request).getTime()) / (1000 * 60)) * -1);
                Logger.logDebug(ClientTimeZoneUtil.class, "setClientTimeZone", request, "javaOffset3: " + javaOffset3);
    
                // set the time zone offset needed
                session.setAttribute("time_zone_offset_needed", offset3 != javaOffset3);
            }
            catch (Exception e)
            {
                // A failure after the put leaves the zone stored but time_zone_offset_needed
                // unset.
                Logger.logError(ClientTimeZoneUtil.class, "setClientTimeZone", request, e);
            }
        }
    }
}
