package com.ibm.casemgmt.intgimpl.reinitos;

/**
 * Class that returns information about
 * PE connection point.
 *
 */
public class PEConnectionPointInfo
{

   /**
    * Fields are set only by the constructor and there are no setters, so the values stay fixed
    * after construction.
    */
   private String                  ID;
   private String                  isolatedRegion;
   private String                  name;
   private String                  desc;
   /**
    * Holds the caller's array itself, not a copy.
    */
   private RDBObjectDefinitionInfo RDBObjectDefinitions[];
   
   
   /**
    * Returns the ID of the connection point.
    * 
    * @return ID of the connection point.
    */
   public String getID(){
      return( ID );
   }
   
   /**
    * Returns the isolated region for this connection point
    * 
    * @return isolated region id.
    */
   public String getIsolatedRegion(){
      return( isolatedRegion );
   }
   
   /**
    * Returns the name of this connection point.
    * 
    * @return connection point name.
    */
   public String getName(){
      return( name );
   }
   
   /**
    * Returns the description for this connection point.
    * 
    * @return description.
    */
   public String getDesc(){
      return( desc );
   }
   
   /**
    * Returns a list of RDB object definitions for this connection point.
    * 
    * @return RDB object definitions.
    */
   public RDBObjectDefinitionInfo[] getRDBObjectDefinitions(){
      // Returns the same array that was passed to the constructor, so changes made through it are
      // seen by every holder of that array.
      return( RDBObjectDefinitions );
   }
   
   
   // ===================================================================
   //     Constructor that populates the member variables. 
   //
   //     IN ID         - ID of connection point.
   //     IN name       - descriptive name of connection point.
   //     IN desc       - description
   //     IN isolatedRegion - isolated region of connection point.
   //     IN RDBObjectDefinitions - RDB object definitions for this connection point.
   // ===================================================================
   public PEConnectionPointInfo( String ID,
                                 String isolatedRegion,
                                 String name,
                                 String desc,
                                 RDBObjectDefinitionInfo RDBObjectDefinitions[]
                               ){
      this.ID                   = ID;
      this.isolatedRegion       = isolatedRegion;
      this.name                 = name;
      this.desc                 = desc;
      // No value is checked; null is kept and handed back by the matching getter.
      this.RDBObjectDefinitions = RDBObjectDefinitions;
   }
   
   
   // *****************************************************************
   //     Inner class definition of RDB object.
   // *****************************************************************
   static public class RDBObjectDefinitionInfo
   {
      /**
       * A static nested class, so an instance holds no reference to any PEConnectionPointInfo.
       * Like the outer class, it cannot be changed once built.
       */
      private String objectRoot;
      private String type;
      private String logicalTableName;
      private String logicalIndexName;
      private String location;
      
      /**
       * Returns the objectRoot name.
       * 
       * @return objectRoot
       */
      public String getObjectRoot(){
         return( objectRoot );
      }

      /**
       * Returns the type of RDB object
       * 
       * @return type
       */
      public String getType(){
         return( type );
      }
      
      /**
       * Returns the logical table name of this object.
       * 
       * @return logical table name
       */
      public String getLogicalTableName(){
         return( logicalTableName );
      }
      
      /**
       * Returns the logical index name
       * 
       * @return logical index name
       */
      public String getLogicalIndexName(){
         return( logicalIndexName );
      }
      
      /**
       * Returns the location
       * 
       * @return location
       */
      public String getLocation(){
         return( location );
      }
      
      /**
       * Constructor to set the member variables.
       * 
       * @param theObjectRoot
       * @param theType
       * @param theLogicalTableName
       * @param theLogicalIndexName
       * @param theLocation
       */
      public RDBObjectDefinitionInfo( String theObjectRoot,
                                      String theType,
                                      String theLogicalTableName,
                                      String theLogicalIndexName,
                                      String theLocation
                                    ){
         // Arguments are stored unchecked; a null here comes back from the getter.
         objectRoot = theObjectRoot;
         type = theType;
         logicalTableName = theLogicalTableName;
         logicalIndexName = theLogicalIndexName;
         location = theLocation;
      }

   }
   
   
}
