package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.Configuration;

/**
 * <b>DesktopAccessConfig</b> is a configuration class that determines whether or not a user can access a repository in a desktop.
 */
public class DesktopAccessConfig extends ConfigurationObject implements Serializable {

   private static final long serialVersionUID = -3355778959903041958L;
   private static final String USERS = "users";
   private static final String GROUPS = "groups";
   private static final String DENYUSERS = "denyUsers"; //$NON-NLS-1$
   private static final String REPOSITORY_TYPE = "repositoryType";
   
   private boolean lookupsCreated = false;
   private boolean caseInsensitiveCompare = false;
   private Set<String> denyUsersLookup = null;
   private Set<String> usersLookup = null;
   private Set<String> groupsLookup = null;
   
   /**
    * Only repositoryType gets a default, an empty string; hasAccess calls compareToIgnoreCase on
    * it, so it must not be null there.
    */
   private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
      private static final long serialVersionUID = 3637163557978341627L;
      {
         put(REPOSITORY_TYPE, "");
      }
   });
   
   /**
    * Constructs an <b>DesktopAccessConfig</b> object.
    * @param configuration configuration
    * @param idPrefix configuration id prefix
    * @param id configuration id
    */
   public DesktopAccessConfig(Configuration configuration, String idPrefix, String id) {
      super(configuration, idPrefix, id);
   }

   /**
    * Loads the configuration properties for this object.
    */
   public void load() {
      // The default map must be assigned before super.load() so that loading picks up this class's
      // defaults.
      DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
      super.load();
   }


   /**
    * Gets the type of the object
    * @return the object type
    */
   @Override
   public String getObjectType() {
      return "desktopAccess";
   }
   
   /**
    * Gets the data type of the property value
    * @param key the property name
    * @return the data type of that property
    */
   protected Class getDataType(String key) {
      // These three keys hold lists of names, stored as one string through arrayToString and read
      // back with stringToArray.
      if( key.equals(USERS) || key.equals(GROUPS) || key.equals(DENYUSERS) ){
         return String[].class;
      } else {
         return String.class;
      }
   }
   /**
    * Returns the repository type for this desktop
    * @return The repository type
    */
   public String getRepositoryType() {
      return properties.getProperty(REPOSITORY_TYPE);
   }
   
   /**
    * Sets the repository type for this desktop
    * @param repositoryType The repository type
    */
   public void setRepositoryType(String repositoryType) {
      properties.setProperty(REPOSITORY_TYPE, repositoryType);
   }
   
   
   /**
    * Returns the list of users who are not allowed access to the repository.
    * @return An array of users that are not allowed access to the repository.
    */
   public String[] getDenyUsers() {
      return stringToArray( properties.getProperty(DENYUSERS) );
   }

   /**
    * Sets the list of users who are not allowed access to the repository.
    * @param denyUsers An array of users who are denied access to the repository
    */
   public void setDenyUsers(String[] denyUsers) {
      properties.setProperty(DENYUSERS, arrayToString(denyUsers));
   }
   
   /**
    * Returns the list of users who are allowed access to the repository
    * @return An array of users who are allowed access to the repository
    */
   public String[] getUsers(){
      return stringToArray( properties.getProperty(USERS) );
   }
   
   /**
    * Sets the list of users who are allowed access to the repository
    * @param users An array of users who are allowed access to the repository
    */
   public void setUsers( String[] users ){
      properties.setProperty( USERS, arrayToString( users ) );
   }
   
   /**
    * Returns the list of groups who are allowed access to the repository
    * @return An array of groups that have access to the repository
    */
   public String[] getGroups(){
      return stringToArray( properties.getProperty(GROUPS) );
   }
   
   /**
    * Sets the list of groups who are allowed access to the repository
    * @param groups An array of groups that have access to the repository
    */
   public void setGroups( String[] groups ){
      properties.setProperty( GROUPS, arrayToString( groups ) );
   }
   
   /**
    * A null array gives null back. Every element must be non-null, or toLowerCase throws.
    */
   private String[] namesToLowerCase(String[] names) {
      String[] lcNames = null;
      
      if (names != null) {
         lcNames = new String[names.length];
         for (int i = 0; i < names.length; i++) {
            lcNames[i] = names[i].toLowerCase();
         }
      }
      return lcNames;
   }
   
   /**
    * Returns null rather than an empty set when the property holds no names. The names are
    * lowercased only if caseInsensitiveCompare is already set, so it must be decided before this
    * is called.
    */
   private Set<String> createNamesLookup(String propertyName) {
      String[] names = stringToArray(properties.getProperty(propertyName));
      Set<String> namesLookup = null;
      
      if (names != null && names.length > 0) {
         if (caseInsensitiveCompare) {
            names = namesToLowerCase(names);
         }
         namesLookup = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(names)));
      }
      return namesLookup;
   }
   
   /**
    * A null or empty lookup counts as not found.
    */
   private boolean userFoundIn(String user, Set<String> usersLookup) {
      boolean userFound = false;
      
      if (usersLookup != null && usersLookup.size() > 0) {
         userFound = usersLookup.contains(user);
      }
      return userFound;
   }
   
   /**
    * Either side null or empty gives false. The loop runs over the configured groups when the user
    * has at least as many groups, and over the user's groups otherwise.
    */
   private boolean groupFoundIn(String[] userGroups, Set<String> groupsLookup) {
      boolean groupFound = false;
      
      if (userGroups != null && userGroups.length > 0 && 
          groupsLookup != null && groupsLookup.size() > 0) {
         if (userGroups.length >= groupsLookup.size()) {
            HashSet<String> userGroupsLookup = new HashSet<String>(Arrays.asList(userGroups));
            for (Iterator<String> groupsIterator = groupsLookup.iterator();
                 groupsIterator.hasNext();) {
               String group = groupsIterator.next();
               if ((groupFound = userGroupsLookup.contains(group)) == true) {
                  break;
               }
            }
         } else {
            for (String group: userGroups) {
               if ((groupFound = groupsLookup.contains(group)) == true) {
                  break;
               }
            }
         }
      }
      return groupFound;
   }

   /**
    * Determines whether or not the user and groups have access to the desktop.
    * @param userName the user name
    * @param groups the groups
    * @return <code>true</code> if the user has access; <code>false</code> otherwise
    */
   public boolean hasAccess(String userName, String[] groups) {
      // The lookups are built once, on the first call, under this object's lock. Later property
      // changes are not reflected in them.
      synchronized(this) {
         if (!lookupsCreated) {
            // Only the repository type "od", in any letter case, makes name comparisons
            // case-insensitive.
            caseInsensitiveCompare = (properties.getProperty(REPOSITORY_TYPE).compareToIgnoreCase("od") == 0);
            denyUsersLookup = createNamesLookup(DENYUSERS);
            usersLookup = createNamesLookup(USERS);
            groupsLookup = createNamesLookup(GROUPS);
            lookupsCreated = true;
         }
      }
      
      // In case-insensitive mode userName must not be null, since it is lowercased here.
      if (caseInsensitiveCompare) {
         userName = userName.toLowerCase();
         groups = namesToLowerCase(groups);
      }
      
      // Denial is checked first, so a user on the deny list is refused even if also listed by name
      // or by group.
      if (userFoundIn(userName, denyUsersLookup)) {
         return false;
      }
      
      if (userFoundIn(userName, usersLookup)) {
         return true;
      }
      
      if (groupFoundIn(groups, groupsLookup)) {
         return true;
      }
      
      // No match means no access, including when no users or groups are configured at all.
      return false;
   }

}
