package com.ibm.casemgmt.intgimpl.designos;

import com.filenet.api.collection.GroupSet;
import com.filenet.api.constants.SpecialPrincipal;
import com.filenet.api.security.Group;
import com.filenet.api.security.SecurityPrincipal;
import com.filenet.api.security.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Flattened view of a principal: its name and SID, every group it belongs to directly or through
 * nesting, and the authenticated users principal.
 */
public class AccessToken {

    // keep a displayable copy of the principal name
    String primary; 
    // SID of the primary principal
    String primarySid; 
    // keep a sorted set of the other groups
    TreeMap groups = null; 
    // primary and groups in a simple Map
    HashMap allPrins = new HashMap(); 
    // original principal
    SecurityPrincipal prin;
    
    public AccessToken( SecurityPrincipal prin ) {
        buildToken( prin );
    }
    
    public SecurityPrincipal getSecurityPrincipal( ) { return prin; }
    
    public String getPrimaryPrincipal( ) { return primary; }
    
    /**
     * Matches on name only; passing a SID does not find the principal.
     */
    public boolean isInToken( String prin ) {
        if ( prin == null )
            return false;
        // All entries are keyed by name so this will verify group membership as well as primary
        return allPrins.containsKey( prin );
    }
    
    public String[] getTokenPrincipals( ) {
        // Holds pairs of name and SID: the primary, each group in name order, then authenticated
        // users. With 3 groups the array has 10 slots: 0-1 for the primary, 2-7 for the groups and
        // 8-9 for authenticated users.
        String[] result = new String[2 * (groups.size( ) + 2)];
        result[0] = primary;
        result[1] = primarySid;
        // Starts at 1 because slots 0 and 1 are already filled and every write pre-increments.
        int i = 1;
        Iterator iter = groups.keySet( ).iterator( );
        while ( iter.hasNext( ) ) {
            String prin = (String) iter.next( );
            result[++i] = prin;
            result[++i] = (String) groups.get( prin );
        }
        // the authenticated users principal is always part of the token
        result[++i] = SpecialPrincipal.AUTHENTICATED_USERS.getValue( );
        result[++i] = "S-1-5-11";

        return result;
    }
    
    /**
     * Counts map entries, so principals with the same name are counted once.
     */
    public int getTokenSize( ) { return allPrins.size(); }
    
    private void buildToken( SecurityPrincipal prin ) {
        this.prin = prin; 
        if ( prin instanceof User ) {
            User u = (User) prin;
            primary = u.get_Name( );
            primarySid = u.get_Id( );
            GroupSet gs = u.get_MemberOfGroups( );
            if ( gs == null || gs.isEmpty( ) ) 
                ;
            else
                addGroups( gs, 1 );
        } else {
            // Any principal that is not a User must be a Group, or this cast throws
            // ClassCastException.
            Group g = (Group) prin;
            primary = g.get_Name( );
            primarySid = g.get_Id( );
            GroupSet gs = g.get_MemberOfGroups( );
            if ( gs == null || gs.isEmpty( ) )
                ;
            else {
                // If the group is also in the member hierarchy we don't want to add it, so add it to the
                // list then remove it after adding all of the nested groups.
                allPrins.put( primary, g.get_Id( ) );
                addGroups( gs, 1 );
                allPrins.remove( primary );
            }
        }
        // keep a sorted set of the nested groups
        groups = new TreeMap( allPrins );
        allPrins.put( primary, primarySid );  // put back primary
        // the authenticated users principal is part of every access check
        allPrins.put( SpecialPrincipal.AUTHENTICATED_USERS.getValue( ), "S-1-5-11" );
    }
    
    private void addGroups( GroupSet gs, int nesting ) {
        Iterator iter = gs.iterator( );
        while ( iter.hasNext( ) ) {
            Group group = (Group) iter.next( );
            String name = group.get_Name( );
            if ( allPrins.containsKey( name ) ) // removes dupes & infinite recursion
                ; // skip
            else {
                // Recorded before recursing, so a cycle that leads back to this group stops at the
                // containsKey check.
                allPrins.put( name, group.get_Id( ) );
                GroupSet nestedGroups = group.get_MemberOfGroups( );
                if ( nestedGroups == null || nestedGroups.isEmpty( ) )
                    ;// skip
                else
                    addGroups( nestedGroups, nesting + 1 );
            }
        }
    }
}
