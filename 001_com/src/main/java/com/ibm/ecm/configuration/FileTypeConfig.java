package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * <b>FileTypeConfig</b> is used to map between a file type and MIME types.
 */
public class FileTypeConfig extends ConfigurationObject implements Serializable {

   private static final long serialVersionUID = -5583916187851080134L;
   
   private static final String NAME = "name";
   private static final String DESCRIPTION = "description";
   private static final String CONTENT_TYPES = "contentTypes";
   /**
    * The stored key is "onlyUseInETAssociations", which differs from the constant's name; renaming
    * it would orphan saved values.
    */
   private static final String ONLY_USE_IN_ET_FOLDER_ASSOCIATIONS = "onlyUseInETAssociations";
   /**
    * The flag defaults to the string "false".
    */
   private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
      private static final long serialVersionUID = 7863580650426426666L;

      {
         put(ONLY_USE_IN_ET_FOLDER_ASSOCIATIONS, "false");
      }
   });
      
   public String getObjectType() {
      return "filetype";
   }

   /**
    * Constructs an <b>File Mapping</b> configuration object.
    * @param configuration configuration
    * @param idPrefix configuration id prefix
    * @param id configuration id
    */
   public FileTypeConfig(Configuration configuration, String idPrefix, String id) {
      super(configuration, idPrefix, id);
   }

   public void load() {
      // Assign the defaults before super.load() so that loading uses them.
      DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
      super.load();
   }
   
   /**
    * Gets the data type of the property value
    * @param key the property name
    * @return the data type of that property
    */
   protected Class getDataType(String key) {
      // contentTypes is the only list-valued key; it is stored as one string through
      // arrayToString.
      if (key.equals(CONTENT_TYPES)) {
         return String[].class;
      } else {
         return String.class;
      }
   }
   
   /**
    * Gets the file type name
    * @return the name of the file type
    */
   public String getName() {
      return properties.getProperty(NAME);
   }
   
   /**
    * Sets the file type name
    * @param name a label the indicates the file type name
    */
   public void setName(String name) {
      properties.setProperty(NAME, name);
   }
   
   /**
    * Gets the file type description
    * @return the file type description
    */
   public String getDescription() {
      return properties.getProperty(DESCRIPTION);
   }
   
   /**
    * Sets the file type description
    * @param description a description of the file type
    */
   public void setDescription(String description) {
      properties.setProperty(DESCRIPTION, description);
   }
   
   /**
    * Gets the MIME types for this file type
    * @return An array of MIME types that are in this file format
    */
   public String[] getContentTypes() {
      return stringToArray(properties.getProperty(CONTENT_TYPES));
   }
   
   /**
    * Sets the MIME types for this file type
    * @param contentTypes an array of MIME types used by this file type
    */
   public void setContentTypes(String[] contentTypes) {
      properties.setProperty(CONTENT_TYPES, arrayToString(contentTypes));
   }
   
   /**
    * Gets whether the file type should only be used by ET associations
    * @return "true" if the file type should only be used by ET associations
    */
   public String getOnlyUseInEtFolderAssociations() {
      // Returned as the raw string ("false" by default), not parsed into a boolean.
      return properties.getProperty(ONLY_USE_IN_ET_FOLDER_ASSOCIATIONS);
   }
   
   /**
    * Sets whether the file type should only be used by ET associations
    * @param onlyUseInEtFolderAssociations "true" for ET associations only
    */
   public void setOnlyUseInEtFolderAssociations(String onlyUseInEtFolderAssociations) {
      properties.setProperty(ONLY_USE_IN_ET_FOLDER_ASSOCIATIONS, onlyUseInEtFolderAssociations);
   }

   /**
    * Gets the file type names that are treated as MS file types
    * @return An array of file type names
    */
   public static String[] getMSFileTypes() {
      // A new array is built on each call, so a caller may change it without affecting other
      // callers.
      String[] types = {"word", "excel", "powerpoint", "outlook", "pdf", "boxnote"};
      return types;
   }


}
