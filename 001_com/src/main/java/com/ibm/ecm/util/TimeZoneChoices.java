/*
 * Builds per-locale lists of time zone choices for a picker, restricted to a fixed set of zone
 * IDs, and converts them to JSON. getTimeZoneChoices walks the JVM's available zone IDs and keeps
 * those in idFilter. It names each zone in the requested locale, optionally wrapping the name in a
 * message from displaySubtypes, formats the zone's raw GMT offset and builds a Choice whose sort
 * key orders by offset and then by name. The sorted list is cached per locale in a shared map and
 * returned as is on later calls. timezonesToJSONObject maps each Choice to an object holding an id
 * and a displayName.
 */
package com.ibm.ecm.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.struts.util.MessageResources;

public class TimeZoneChoices {

    /**
     * Cache of finished, sorted lists keyed by locale. The stored list object itself is handed to
     * every caller for that locale, so changing a returned list changes what later callers get.
     * Get and put are separate steps, so two first calls for the same locale may each build a
     * list, and the later put replaces the earlier one.
     */
    static private Map<Locale, List<Choice>> localeChoices = new ConcurrentHashMap<Locale, List<Choice>>();

    /*
     * The fixed set of time zone IDs offered as choices.
     */
    static public Set<String> idFilter = new HashSet<String>();
    
    /**
     * Fills the filter once, when the class loads. A zone appears only if its ID is here and is
     * also returned by TimeZone.getAvailableIDs, so an ID the running JVM lacks is left out
     * without any error. The set is public and mutable, but changes made after a locale's list is
     * cached do not affect that cached list.
     */
    static
    {
        idFilter.add( "Etc/GMT+12" );      
        idFilter.add( "Etc/GMT+11" );      
        idFilter.add( "Pacific/Niue" );
        idFilter.add( "US/Samoa" );      
        idFilter.add( "Etc/GMT+10" );
        idFilter.add( "HST" );
        idFilter.add( "Pacific/Fakaofo" );
        idFilter.add( "Pacific/Rarotonga" );
        idFilter.add( "Pacific/Tahiti" );
        idFilter.add( "AST" );
        idFilter.add( "Pacific/Gambier" );
        idFilter.add( "PST8PDT" );
        idFilter.add( "America/Chihuahua" );
        idFilter.add( "America/Mazatlan" );
        idFilter.add( "Etc/GMT+7" );
        idFilter.add( "MST7MDT" );
        idFilter.add( "US/Arizona" );
        idFilter.add( "America/Costa_Rica" );
        idFilter.add( "America/El_Salvador" );
        idFilter.add( "America/Mexico_City" );
        idFilter.add( "America/Tegucigalpa" );
        idFilter.add( "CST6CDT" );
        idFilter.add( "Canada/Saskatchewan" );
        idFilter.add( "Etc/GMT+6" );
        idFilter.add( "Pacific/Galapagos" );
        idFilter.add( "America/Bogota" );
        idFilter.add( "America/Guayaquil" );
        idFilter.add( "America/Lima" );
        idFilter.add( "EST5EDT" );
        idFilter.add( "Etc/GMT+5" );
        idFilter.add( "US/East-Indiana" );
        idFilter.add( "America/Caracas" );
        idFilter.add( "America/La_Paz" );
        idFilter.add( "America/Santiago" );
        idFilter.add( "Atlantic/Stanley" );
        idFilter.add( "Brazil/West" );
        idFilter.add( "Canada/Atlantic" );
        idFilter.add( "Etc/GMT+4" );
        idFilter.add( "AGT" );
        idFilter.add( "America/Cayenne" );
        idFilter.add( "America/Fortaleza" );
        idFilter.add( "America/Godthab" );
        idFilter.add( "America/Montevideo" );
        idFilter.add( "America/Paramaribo" );
        idFilter.add( "Antarctica/Rothera" );
        idFilter.add( "BET" );
        idFilter.add( "Etc/GMT+3" );
        idFilter.add( "America/Noronha" );
        idFilter.add( "Atlantic/South_Georgia" );
        idFilter.add( "America/Scoresbysund" );
        idFilter.add( "Atlantic/Azores" );
        idFilter.add( "Atlantic/Cape_Verde" );
        idFilter.add( "Etc/GMT+1" );
        idFilter.add( "GMT" );
        idFilter.add( "Portugal" );
        idFilter.add( "Africa/Lagos" );
        idFilter.add( "Europe/Amsterdam" );
        idFilter.add( "Europe/Berlin" );
        idFilter.add( "Europe/Brussels" );
        idFilter.add( "Europe/Copenhagen" );
        idFilter.add( "Europe/Madrid" );
        idFilter.add( "Europe/Paris" );
        idFilter.add( "Europe/Rome" );
        idFilter.add( "Europe/Stockholm" );
        idFilter.add( "Europe/Vienna" );
        idFilter.add( "MET" );
        idFilter.add( "Africa/Harare" );
        idFilter.add( "Africa/Johannesburg" );
        idFilter.add( "Africa/Maseru" );
        idFilter.add( "EET" );
        idFilter.add( "Europe/Athens" );
        idFilter.add( "Europe/Bucharest" );
        idFilter.add( "Europe/Helsinki" );
        idFilter.add( "Europe/Istanbul" );
        idFilter.add( "Europe/Minsk" );
        idFilter.add( "Europe/Riga" );
        idFilter.add( "Europe/Tallinn" );
        idFilter.add( "Israel" );
        idFilter.add( "Africa/Nairobi" );
        idFilter.add( "Antarctica/Syowa" );
        idFilter.add( "Asia/Baghdad" );
        idFilter.add( "Asia/Kuwait" );
        idFilter.add( "Asia/Riyadh" );
        idFilter.add( "EAT" );                
        idFilter.add( "Etc/GMT-3" );
        idFilter.add( "Europe/Moscow" );
        idFilter.add( "Asia/Riyadh87" );
        idFilter.add( "Iran" );
        idFilter.add( "Asia/Baku" );
        idFilter.add( "Asia/Muscat" );
        idFilter.add( "Etc/GMT-4" );
        idFilter.add( "Europe/Samara" );
        idFilter.add( "Indian/Mahe" );
        idFilter.add( "Indian/Mauritius" );
        idFilter.add( "Indian/Reunion" );
        idFilter.add( "Asia/Kabul" );
        idFilter.add( "Asia/Ashgabat" );
        idFilter.add( "Asia/Bishkek" );
        idFilter.add( "Asia/Dushanbe" );
        idFilter.add( "Asia/Karachi" );
        idFilter.add( "Asia/Tashkent" );
        idFilter.add( "Etc/GMT-5" );
        idFilter.add( "Indian/Kerguelen" );
        idFilter.add( "IST" );
        idFilter.add( "Asia/Katmandu" );
        idFilter.add( "Antarctica/Vostok" );
        idFilter.add( "Asia/Colombo" );
        idFilter.add( "Asia/Dhaka" );
        idFilter.add( "Asia/Novosibirsk" );
        idFilter.add( "Asia/Qyzylorda" );
        idFilter.add( "Etc/GMT-6" );
        idFilter.add( "Indian/Chagos" );
        idFilter.add( "Asia/Rangoon" );
        idFilter.add( "Indian/Cocos" );
        idFilter.add( "Antarctica/Davis" );
        idFilter.add( "Asia/Bangkok" );
        idFilter.add( "Asia/Hovd" );
        idFilter.add( "Asia/Jakarta" );
        idFilter.add( "Asia/Krasnoyarsk" );
        idFilter.add( "Etc/GMT-7" );
        idFilter.add( "Asia/Brunei" );
        idFilter.add( "Asia/Hong_Kong" );
        idFilter.add( "Asia/Irkutsk" );
        idFilter.add( "Asia/Kuala_Lumpur" );
        idFilter.add( "Asia/Makassar" );
        idFilter.add( "Asia/Manila" );
        idFilter.add( "Asia/Taipei" );
        idFilter.add( "Asia/Ulaanbaatar" );
        idFilter.add( "Asia/Urumqi" );
        idFilter.add( "Australia/Perth" );
        idFilter.add( "CTT" );                
        idFilter.add( "Etc/GMT-8" );
        idFilter.add( "Asia/Seoul" );
        idFilter.add( "Etc/GMT-9" );
        idFilter.add( "Pacific/Palau" );
        idFilter.add( "ACT" );
        idFilter.add( "Australia/Adelaide" );
        idFilter.add( "Australia/Broken_Hill" );
        idFilter.add( "Antarctica/DumontDUrville" );
        idFilter.add( "Asia/Vladivostok" );
        idFilter.add( "Australia/Brisbane" );
        idFilter.add( "Australia/Melbourne" );
        idFilter.add( "Australia/Tasmania" );
        idFilter.add( "Etc/GMT-10" );
        idFilter.add( "Pacific/Guam" );
        idFilter.add( "Pacific/Truk" );
        idFilter.add( "Asia/Magadan" );
        idFilter.add( "Etc/GMT-11" );
        idFilter.add( "Pacific/Guadalcanal" );
        idFilter.add( "Pacific/Kosrae" );
        idFilter.add( "Pacific/Noumea" );
        idFilter.add( "Asia/Anadyr" );
        idFilter.add( "Asia/Kamchatka" );
        idFilter.add( "Etc/GMT-12" );
        idFilter.add( "NST" );
        idFilter.add( "Pacific/Fiji" );
        idFilter.add( "Etc/GMT-13" );
        idFilter.add( "Pacific/Enderbury" );
        idFilter.add( "Pacific/Tongatapu" );
    }
    
    /**
     * Maps a zone ID to a message key whose text is used in place of the plain localized zone
     * name. The zone's display name is passed as the message's first argument. IDs not listed here
     * keep the name from TimeZone.getDisplayName.
     */
    static public Map<String, String> displaySubtypes = new HashMap<String, String>();
    
    static
    {
        displaySubtypes.put( "America/Chihuahua", "admin.timezone.subtype.Chihuahua" );
        displaySubtypes.put( "America/Mazatlan", "admin.timezone.subtype.Mazatlan" );
        displaySubtypes.put( "US/Arizona", "admin.timezone.subtype.Arizona" );
        displaySubtypes.put( "America/Costa_Rica", "admin.timezone.subtype.CostaRica" );
        displaySubtypes.put( "America/El_Salvador", "admin.timezone.subtype.ElSalvador" );
        displaySubtypes.put( "America/Mexico_City", "admin.timezone.subtype.MexicoCity" );
        displaySubtypes.put( "America/Tegucigalpa", "admin.timezone.subtype.Tegucigalpa" );
        displaySubtypes.put( "Canada/Saskatchewan", "admin.timezone.subtype.Saskatchewan" );
        displaySubtypes.put( "US/East-Indiana", "admin.timezone.subtype.EastIndiana" );
        displaySubtypes.put( "Canada/Atlantic", "admin.timezone.subtype.Canada" );
        displaySubtypes.put( "America/Fortaleza", "admin.timezone.subtype.Fortaleza" );
        displaySubtypes.put( "Portugal", "admin.timezone.subtype.Portugal" );
        displaySubtypes.put( "Europe/Amsterdam", "admin.timezone.subtype.Amsterdam" );
        displaySubtypes.put( "Europe/Berlin", "admin.timezone.subtype.Berlin" );
        displaySubtypes.put( "Europe/Brussels", "admin.timezone.subtype.Brussels" );
        displaySubtypes.put( "Europe/Copenhagen", "admin.timezone.subtype.Copenhagen" );
        displaySubtypes.put( "Europe/Madrid", "admin.timezone.subtype.Madrid" );
        displaySubtypes.put( "Europe/Paris", "admin.timezone.subtype.Paris" );
        displaySubtypes.put( "Europe/Rome", "admin.timezone.subtype.Rome" );
        displaySubtypes.put( "Europe/Stockholm", "admin.timezone.subtype.Stockholm" );
        displaySubtypes.put( "Europe/Vienna", "admin.timezone.subtype.Vienna" );
        displaySubtypes.put( "Africa/Johannesburg", "admin.timezone.subtype.Johannesburg" );
        displaySubtypes.put( "Africa/Maseru", "admin.timezone.subtype.Maseru" );
        displaySubtypes.put( "Europe/Athens", "admin.timezone.subtype.Athens" );
        displaySubtypes.put( "Europe/Bucharest", "admin.timezone.subtype.Bucharest" );
        displaySubtypes.put( "Europe/Helsinki", "admin.timezone.subtype.Helsinki" );
        displaySubtypes.put( "Europe/Istanbul", "admin.timezone.subtype.Istanbul" );
        displaySubtypes.put( "Europe/Minsk", "admin.timezone.subtype.Minsk" );
        displaySubtypes.put( "Europe/Riga", "admin.timezone.subtype.Riga" );
        displaySubtypes.put( "Europe/Tallinn", "admin.timezone.subtype.Tallinn" );
        displaySubtypes.put( "Africa/Nairobi", "admin.timezone.subtype.Nairobi" );
        displaySubtypes.put( "Asia/Baghdad", "admin.timezone.subtype.Baghdad" );
        displaySubtypes.put( "Asia/Colombo", "admin.timezone.subtype.Colombo");
        displaySubtypes.put( "Asia/Kuwait", "admin.timezone.subtype.Kuwait" );
        displaySubtypes.put( "Asia/Riyadh", "admin.timezone.subtype.Riyadh" );
        displaySubtypes.put( "Asia/Taipei",  "admin.timezone.subtype.Taipei"); 
        displaySubtypes.put( "Asia/Urumqi",  "admin.timezone.subtype.Urumqi"); 
        displaySubtypes.put( "Asia/Bangkok",  "admin.timezone.subtype.Bangkok"); 
    }
    
    /**
     * One selectable zone holding its ID, formatted offset, localized name and a precomputed sort
     * key. Objects are built only by getTimeZoneChoices and are not changed afterwards.
     */
    static public class Choice implements Comparable<Object>
    {
        protected String displayName;
        protected String timezoneID;
        protected String gmtExpr;
        protected String sortKey;
        
        public Choice( String timezoneID, String gmtExpr, String label, String sortKey ){
            this.timezoneID = timezoneID;
            this.gmtExpr = gmtExpr;
            displayName = label;
            this.sortKey = sortKey;
        }
        
        public String getID()
        { 
            return timezoneID;
        }
        
        public String getDisplayName()
        { 
            // The shown text is the offset expression, a space and the name, for example
            // "(GMT+5:30)" followed by the localized name. It goes through BidiUtil with "auto"
            // direction each time it is called, and the result is not stored.
            return BidiUtil.enforceTextDirWithUCC(gmtExpr + " " + displayName, "auto");
        }

        @Override
        public int compareTo(Object o)
        {
            // Orders only by the sort key. The cast means comparing with anything other than a
            // Choice throws ClassCastException. Two choices with the same offset and the same
            // display name compare as equal.
            return this.sortKey.compareTo( ( (Choice) o ).sortKey );
        }

        @SuppressWarnings("unchecked")
        public JSONObject toJSON()
        {
            // Each object has exactly two keys: "id", the raw zone ID, and "displayName", the text
            // built by getDisplayName.
            JSONObject jsonTimezone = new JSONObject();
            jsonTimezone.put( "id", this.getID() );
            jsonTimezone.put( "displayName", this.getDisplayName() );
            return jsonTimezone;
        }        
    }

    /**
     * Retrieve a list of time zone choices, sorted by GMT offset and then by name.
     * 
     * @param locale    Used for naming the time zone
     * @param resources Used for naming subtypes
     * @return the sorted time zone choices for the locale
     */
    static public List<Choice> getTimeZoneChoices(Locale locale, MessageResources resources )
    {
        // A cache hit skips all the work below, including the lookup in resources. Because the key
        // is only the locale, the resources passed on the first call for a locale decide the
        // subtype names every later caller sees.
        List<Choice> timezones = TimeZoneChoices.localeChoices.get( locale );
        // A cached list is used for this data, to save all the processing on each call.
        if( timezones == null )
        {
            // The IDs come back in the JVM's own order. Only the sort further down decides the
            // final order of the list.
            String tzIDs[] = java.util.TimeZone.getAvailableIDs();
            timezones = new ArrayList<Choice>();
            for (int i=0; i < tzIDs.length; ++i)
            {
                if( idFilter.contains( tzIDs[i] ) )
                {
                    TimeZone tz = TimeZone.getTimeZone( tzIDs[i] );
                    
                    // The name of the time zone
                    String timezoneName = tz.getDisplayName(locale);
                    // Only zones listed in displaySubtypes are renamed. For the rest, resources is
                    // never used.
                    String subtype = displaySubtypes.get( tzIDs[i] ); 
                    if( subtype != null )
                        timezoneName = resources.getMessage(locale, subtype, new Object[]{ timezoneName }, false );
                    // Offset to GMT in the form (GMT-h:mm)
                    int gmtOffset = Math.round( tz.getRawOffset() / ( 60*60*1000 ) );
                    // getRawOffset leaves out daylight saving, so a zone always gets the same
                    // standard offset whatever the date. The integer division truncates toward
                    // zero, and Math.round is applied after it. For a raw offset of -4:30 the hour
                    // comes out as -4, and the 30 minutes come from the absolute value of the
                    // remainder.
                    int gmtHour = Math.abs( gmtOffset );
                    int gmtMinute = Math.abs( ( tz.getRawOffset() % ( 60*60*1000 ) ) / (60*1000) );
                    // The sign comes from the whole-hour part only, and the minutes are
                    // zero-padded. For example, +5:30 gives "(GMT+5:30)" and -12:00 gives
                    // "(GMT-12:00)".
                    String gmtExpr = "(GMT" +  ( gmtOffset < 0 ? "-" : "+") + 
                            gmtHour  + ":" + (gmtMinute < 10 ? "0" : "") + gmtMinute + ")"; 
                    // Sort by GMT offset, then by name. Hours are shifted by 30 and minutes are
                    // shifted by 10, or subtracted from 70 for negative offsets, so that both always
                    // have two digits.
                    String sortKey = String.valueOf( gmtOffset + 30 ) + String.valueOf( gmtOffset < 0 ? 70 - gmtMinute : gmtMinute + 10 ) +  timezoneName;
                    // Example sort keys: GMT+5:30 gives "3540" followed by the name, and GMT-12:00
                    // gives "1870" followed by the name. Because both prefixes are fixed width,
                    // comparing the strings orders by hour, then by minute, then by name.
                    timezones.add( new Choice( tzIDs[i], gmtExpr, timezoneName, sortKey ) );
                }
            }
            // For negative offsets the minutes are subtracted from 70. Within the same hour, a
            // longer offset such as -4:30 (prefix "2640") therefore sorts before -4:00 (prefix
            // "2670"). The sort is stable, so choices with identical keys keep the order in which
            // getAvailableIDs listed them.
            Collections.sort(timezones);
            // The list is stored only after it is fully built and sorted, so a cached list is
            // never seen partly filled.
            TimeZoneChoices.localeChoices.put(locale, timezones);
        }
        return timezones;
    }
    
    @SuppressWarnings("unchecked")
    static public JSONArray timezonesToJSONObject( List<TimeZoneChoices.Choice> timezones )
    {
        // A null list gives an empty array rather than an error. Otherwise the elements keep the
        // list's order, which for getTimeZoneChoices output is the offset-then-name order.
        JSONArray jsonTimezones = new JSONArray();
        if( timezones != null )
            for ( TimeZoneChoices.Choice tz : timezones )
                jsonTimezones.add( tz.toJSON() );
        return jsonTimezones;
    }
}
