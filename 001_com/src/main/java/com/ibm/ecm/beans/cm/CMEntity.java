package com.ibm.ecm.beans.cm;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKAttrGroupDefICM;
import com.ibm.mm.sdk.common.DKCommonPrivilege;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeViewDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKItemTypeRelationDefICM;
import com.ibm.mm.sdk.common.DKItemTypeViewDefICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDatastore;
import com.ibm.mm.sdk.common.dkDatastoreIntICM;
import com.ibm.mm.sdk.common.dkEntityDef;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class CMEntity
{
    private CMConnection _connection;
    private dkEntityDef _entityDef;
    private DKItemTypeDefICM _itemTypeDef = null;
    private CMAttributeDef[] _attributeDefs;
    private boolean _attributeDefsIncludeChildren;
    private DKCommonPrivilege _privilege;
    
    public CMEntity( CMConnection connection, dkEntityDef entityDef )
    {
        _connection = connection;
        _entityDef = entityDef;
    }

    public String getName()
    {
        return _entityDef.getName();
    }
    
    public dkEntityDef getEntityDef()
    {
        return _entityDef;
    }
    
    public String getDKDescription() throws Exception
    {
        return _entityDef.getDescription();
    }
    
    /**
     * Falls back to the name only when reading the description throws.
     */
    public String getDisplayName()
    {
        String description = null;
        try
        {
            description = _entityDef.getDescription();
        }
        catch ( Exception e )
        {
            description = _entityDef.getName();
        }
        return description;
    }
    
    public boolean isRoot()
    {
        // A null entity definition, or any entity that is not a component type, counts as root.
        if ( _entityDef != null && _entityDef instanceof DKComponentTypeDefICM )
            return ((DKComponentTypeDefICM)_entityDef).isRoot();
        else
            return true;  // all other entities are "root"
    }
    
    public boolean isHierarchical()
    {
        return (_entityDef != null && _entityDef instanceof DKItemTypeDefICM && ((DKItemTypeDefICM)_entityDef).isHierarchical());
    }
    
    public boolean isForFoldersOnly()
    {
        return (_entityDef != null && _entityDef instanceof DKItemTypeDefICM && ((DKItemTypeDefICM)_entityDef).foldersOnly());
    }
    
    public boolean isNotForFolders()
    {
        // True only for hierarchical item types that disallow folders. A non-hierarchical item
        // type returns false even if it disallows folders.
        return ( _entityDef != null && _entityDef instanceof DKItemTypeDefICM && 
                        ((DKItemTypeDefICM) _entityDef).isHierarchical() &&
                        ((DKItemTypeDefICM)_entityDef).foldersNotAllowed());
    }
    
    public boolean isTextSearchable()
    {
        return ( _entityDef != null && _entityDef.isTextSearchable() );
    }
    
    public boolean inheritSecurityFromParentFolder()
    {
        return ( _entityDef != null && _entityDef instanceof DKItemTypeDefICM && ((DKItemTypeDefICM)_entityDef).getParentFolderACLInheritanceEnabled());
    }
    
    public boolean isView()
    {
        return _entityDef != null && _entityDef instanceof DKItemTypeViewDefICM;
    }
    
    /**
     * Return a list of the sub part types for this item type
     */
    public String[] getPartTypes() throws Exception
    {
        // For an item type this lists the names of the relation targets. Targets that the
        // datastore definition cannot retrieve are skipped.
        if ( _entityDef instanceof DKItemTypeDefICM )
        {
            // only item types of classification 2 have part types
            if ( ((DKItemTypeDefICM)_entityDef).getClassification() != 2 )
                return new String[0];
            
            DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)_entityDef.getDatastore().datastoreDef();
            // this is an item type def, so we can get its sub parts
            DKItemTypeDefICM itemtype = ((DKItemTypeDefICM)_entityDef);

            // obtain a list of ItemTypeRelationDefICM for this DKItemTypeDefICM
            dkCollection relations = itemtype.listItemTypeRelations(); 
            dkIterator relIter = relations.createIterator();
            DKItemTypeDefICM pEnt = null;
            ArrayList partTypes = new ArrayList();
            int i = 0;
            while ( relIter.more() )
            {
                // get each target item type
                DKItemTypeRelationDefICM relation = (DKItemTypeRelationDefICM)relIter.next();
                int targettypeid = relation.getTargetItemTypeID();
                // get the part object / DKItemTypeDefICM here
                pEnt = (DKItemTypeDefICM)dsDefICM.retrieveEntity(targettypeid);
                if ( pEnt != null )
                {
                    partTypes.add( pEnt.getName() );
                }
                i++;
            }
            return (String[])partTypes.toArray(new String[0]);
        }
        else if ( _entityDef != null && _entityDef instanceof DKItemTypeViewDefICM )
        {
            // A view has no relations of its own, so it returns the part types of its base item
            // type, looked up through the connection.
            String baseentity = ((DKItemTypeViewDefICM)_entityDef).getItemTypeName();
            return _connection.getEntity(baseentity).getPartTypes();
        }
        else
        {
            return new String[0];
        }        
    }
    
    /**
     * Return the classification of the item type (part, annotation, etc).
     * Return -1 if classification not found.
     * 
     * @return    number corresponding to the classification constants (DK_ICM_ITEMTYPE_CLASS_*)
     */
    public int getClassification()
    {
        // Stays -1 when the entity definition is null or of another type.
        short classification = -1;
        if ( _entityDef != null )
        {
            if ( _entityDef instanceof DKItemTypeDefICM )
                classification = ((DKItemTypeDefICM)_entityDef).getClassification();
            else if ( _entityDef instanceof DKItemTypeViewDefICM )
                classification = ((DKItemTypeViewDefICM)_entityDef).getClassification();
        }
        return classification;
    }
        
    /**
     * Retrieve all the sub entities for this entity
     */
    public CMEntity[] getSubEntities() throws Exception
    {
        // An entity without sub entities yields an empty array, never null.
        if ( !_entityDef.hasSubEntities() ) {
            return new CMEntity[0];
        }
        
        dkCollection collection = _entityDef.listSubEntities();
        dkIterator iterator = collection.createIterator();
        // The array is sized from cardinality, so the iterator is expected to return exactly that
        // many entities.
        CMEntity[] subEntities = new CMEntity[collection.cardinality()];
        int i = 0;
        while ( iterator.more() )
        {
            dkEntityDef entity = (dkEntityDef)iterator.next();
            subEntities[i] = new CMEntity( _connection, entity );
            i++;
        }
        
        return subEntities;
    }
    
    /**
     * Retrieve all of the item level sub attributes for this entity. This
     * method does NOT retrieve the attributes for any sub item types.
     * 
     * @return list of CMAttributeDef objects
     */
    public CMAttributeDef[] getAttributes() throws Exception
    {
        return getAttributes(false);
    }
    
    /**
     * 
     * @param includeChildComponents
     *          When enabled this flag will include the attributes for all sub item types
     *          in the list of item level attribute definitions. 
     * @return list of CMAttributeDef objects
     * @throws Exception
     */
    public CMAttributeDef[] getAttributes(boolean includeChildComponents) throws Exception
    {
        // The first call fills the cache, and its includeChildComponents flag decides the list.
        // A later call with the other flag rebuilds the cache for that flag.
        if (_attributeDefs == null || _attributeDefsIncludeChildren != includeChildComponents)
        {        
            if (includeChildComponents)
            {
                // this is a possibly recursive/hierarchical look at the attributes for 
                // an entity.
                // First, sub components are sorted by their inner most leftmost regular attribute.
                // Regular attributes are further sorted by their sequence number.
                //
                // Sub components are represented by an attribute carrying the component
                // name and description, and take the sequence of the first attribute found
                // in them.
                AttrDefNode root = _extractICMAttrDefs( _entityDef );
                root.orderChildren();
                _attributeDefs = new CMAttributeDef[ root.regulars.size() ]; 
                for (int i = 0; i < root.regulars.size(); i++)
                {
                    _attributeDefs[i] = (CMAttributeDef)root.regulars.get(i);
                }
            }
            else
            {
                Vector attrs = null;
                // The flat path requires a DKComponentTypeDefICM entity definition. Any other type
                // throws ClassCastException.
                DKComponentTypeDefICM compDef = (DKComponentTypeDefICM)_entityDef;
                dkCollection coll = compDef.listAllAttributes();
                attrs = new Vector();    
                if (coll != null)
                {
                    attrs.ensureCapacity( coll.cardinality() );
                    dkIterator iter = coll.createIterator();
                    while(iter.more())
                    {
                        DKAttrDefICM attr = (DKAttrDefICM) iter.next();
                        CMAttributeDef cmbAttr = new CMAttributeDef(_connection, attr);
                        cmbAttr.setSequence(attr.getSequenceNo());
                        attrs.add(cmbAttr);                    
                    }
                }
                dkCollection gColl = compDef.listAttrGroups(99); 
                if ( gColl != null)
                {
                    DKAttrGroupDefICM aAttrGroup = null;
                
                    dkIterator gIter = gColl.createIterator();
                    attrs.ensureCapacity(attrs.size() + gColl.cardinality());
                    while(gIter.more())
                    {
                        aAttrGroup = (DKAttrGroupDefICM)gIter.next();
                        // Only reference attribute groups become pseudo attributes. All other
                        // groups are left out of the list.
                        if (false == aAttrGroup.isReferenceAttributeGroup() )
                        {
                            continue;
                        }
                        // The group's reference sequence number is narrowed to short so it can
                        // sort alongside regular attribute sequences.
                        short index = (short)aAttrGroup.getReferenceSequenceNumber();
                        DKAttrDefICM refAttr = new DKAttrDefICM(_connection.getDatastore());
                        // Fixed attribute type for reference attributes
                        refAttr.setType((short) 48);
                        refAttr.setName(aAttrGroup.getName());
                          
                        // Description in the connection's language, falling back to the default one
                        String langCode = _connection.getLanguageCode();
                        // Uses the connection's language, falling back to the default description
                        // when that language has none.
                        String description = getDKDescription(aAttrGroup,langCode);
                         
                        // Set description for reference attribute 
                        refAttr.setDescription(description);

                        CMAttributeDef cmbAttr = new CMAttributeDef(_connection, refAttr);
                        cmbAttr.setSequence(index);
                        cmbAttr.setReferenceAttr(true);
                        attrs.add(cmbAttr);      
                    }
                }
                // Sort based on sequence#
                Collections.sort(attrs, new AttrDefComparator());    
                _attributeDefs = new CMAttributeDef[attrs.size()];
                attrs.toArray(_attributeDefs);
                
                if( _attributeDefs == null)
                {
                    _attributeDefs = new CMAttributeDef[0]; 
                }
            }
            _attributeDefsIncludeChildren = includeChildComponents;
        }
        
        return _attributeDefs;
    }
    
    private AttrDefNode _extractICMAttrDefs(dkEntityDef def) throws Exception
    {
        AttrDefNode node = new AttrDefNode();
        if ( def.hasSubEntities() )
        {
            dkCollection dCol = def.listSubEntities();
            if ( dCol != null )
            {
                dkIterator dIter = dCol.createIterator();
                while ( dIter.more() )
                {
                    DKComponentTypeDefICM subEntDef
                        = (DKComponentTypeDefICM)dIter.next();

                    // Resolve display name for component attribute
                    String nonDisplayName = subEntDef.getName();
                    String langCode       = _connection.getLanguageCode();
                    String displayName    = subEntDef.getDescription(langCode);
                    
                    DKAttrDefICM ccAttr = new DKAttrDefICM(_connection.getDatastore());
                    ccAttr.setType((short) 48);
                    ccAttr.setName( nonDisplayName );
                    ccAttr.setDescription( displayName );
                    ccAttr.setId( (short)subEntDef.getIntId() );
                    CMAttributeDef cmbAttr = new CMAttributeDef(_connection, ccAttr);
                    // Recurses depth-first through the sub entity tree. Each sub entity must be a
                    // DKComponentTypeDefICM, otherwise the cast throws.
                    AttrDefNode subnode = _extractICMAttrDefs( subEntDef );
                    // These two adds must stay paired so that orderChildren can match each
                    // component attribute with its node by index.
                    node.children.add( cmbAttr );
                    node.nodes.add( subnode );                    
                }            
            }    
        }
        DKComponentTypeDefICM deficm = (DKComponentTypeDefICM)def;
        dkCollection coll = deficm.listAllAttributes();
        if (coll != null)
        {
            dkIterator iter = coll.createIterator();
            DKAttrDefICM attr = null;
            while(iter.more())
            {
                attr = (DKAttrDefICM)iter.next();
                CMAttributeDef cmbAttr = new CMAttributeDef(_connection, attr);
                short index = attr.getSequenceNo();
                cmbAttr.setSequence(index);
                node.regulars.add(cmbAttr);
            }
        }
        dkCollection gColl = deficm.listAttrGroups(99); 
        if ( gColl != null)
        {
            DKAttrGroupDefICM aAttrGroup = null;
            dkIterator gIter = gColl.createIterator();                
            while(gIter.more())
            {
                aAttrGroup = (DKAttrGroupDefICM)gIter.next();
                if (false == aAttrGroup.isReferenceAttributeGroup() )
                {
                    continue;
                }
                short index = (short)aAttrGroup.getReferenceSequenceNumber();
                DKAttrDefICM refAttr = new DKAttrDefICM(_connection.getDatastore());
                // Fixed attribute type for reference attributes
                refAttr.setType((short) 48);
                refAttr.setName(aAttrGroup.getName());
                
                String langCode = _connection.getLanguageCode();
                // Unlike the flat path, this takes the language-specific description directly,
                // with no fallback to the default description.
                String description = aAttrGroup.getDescription(langCode);
                
                // Set description for reference attribute
                refAttr.setDescription(description);
            
                CMAttributeDef cmbAttr = new CMAttributeDef(_connection, refAttr);
                cmbAttr.setReferenceAttr(true);
                cmbAttr.setSequence(index);                 
                node.regulars.add(cmbAttr);                  
                
            }
        }
        return node;
    }

    private class AttrDefComparator implements Comparator
    {
        public short LESS_THAN = -1;
        public short EQUAL = 0;
        public short GREATER_THAN = 1;

        public int compare(Object o1, Object o2)
        {
            CMAttributeDef attr1 = (CMAttributeDef) o1;
            CMAttributeDef attr2 = (CMAttributeDef) o2;

            // Ascending by sequence number. Equal sequences compare as EQUAL and keep their
            // relative order under a stable sort.
            if( attr1.getSequence() > attr2.getSequence() )
            {
                return GREATER_THAN;
            }
            else if( attr1.getSequence() == attr2.getSequence() )
            {
                return EQUAL;
            }
            else
            {
                return LESS_THAN;
            }
        }        
        /**
         * Any two instances of this comparator class compare equal, because only the class name is
         * checked.
         */
        public boolean equals( Object obj )
        {
            if ( obj != null && obj.getClass().getName().equals( this.getClass().getName() ) )
            {
                return true;
            }
            return false;
        }
    }
    
    class AttrDefNode {
        Vector regulars = new Vector();
        Vector children = new Vector();
        Vector nodes = new Vector();
        short leftMostSequence = -1;
    
        /**
         * Gives a component the sequence of its leftmost inner attribute unless that is -1 or
         * already taken by an entry in regulars. In those cases it gets regulars.size()+1. For
         * example, with regulars at sequences 1, 2 and 3 and a child whose leftmost sequence is 2,
         * the component gets 4. A second colliding child then gets 5, because the first was
         * appended.
         */
        short checkDupe(short seq) { 
            if (seq == -1) return (short)(regulars.size()+1);
            for(int i =0; i< regulars.size(); i++)
                if (((CMAttributeDef)regulars.get(i) ).getSequence() == seq)
                    return (short)(regulars.size()+1);
            return seq;                    
        }                    
        /**
         * Visits nodes bottom-up, so each child node's leftMostSequence is known before its
         * component attribute is placed in this node. A node with no regulars and no children
         * keeps leftMostSequence at -1, so its parent assigns that component a sequence through
         * checkDupe.
         */
        void orderChildren() {
            if ( ( children.size() == 0 ) && ( regulars.size() > 0 ) )
            {
                // For a leaf this is the smallest sequence, read after the sort.
                Collections.sort(regulars, new AttrDefComparator());            
                leftMostSequence = ((CMAttributeDef)regulars.firstElement()).getSequence();
            }
            if ( children.size() == 0 ) return;
            for ( int i = 0; i < children.size(); i++ )
            {
                // children and nodes are parallel vectors: the attribute at index i stands for the
                // sub component whose node is at index i.
                AttrDefNode node = (AttrDefNode)nodes.get(i);
                node.orderChildren();
                short seq = checkDupe( node.leftMostSequence);
                CMAttributeDef attr = (CMAttributeDef)children.get(i);
                attr.setSequence( seq );
                regulars.addElement(attr);
            }
            Collections.sort(regulars, new AttrDefComparator());            
            // After the sort this is the smallest sequence in the node, components included. A
            // parent uses it to place this node's component attribute.
            leftMostSequence = ((CMAttributeDef)regulars.firstElement()).getSequence();
        }
    }    
    private static String getDKDescription(DKAttrGroupDefICM attrGroupDef,String langCode) throws Exception
    {
        String description = null;
        dkDatastore ds = attrGroupDef.getDatastore();
        if(ds instanceof dkDatastoreIntICM)
        {
            // langCode must be non-null here. When it matches the datastore's own language the
            // default description is used, with no lookup by language.
            if(langCode.equalsIgnoreCase(((dkDatastoreIntICM) ds).languageCode()))
            {
                description = attrGroupDef.getDescription();
            }
            else
            {
                description = attrGroupDef.getDescription(langCode);
                // A null or empty translated description falls back to the default one.
                if(description == null || description.length() == 0)
                {
                    description = attrGroupDef.getDescription();
                }
            }
        }
        else
        {
            // Datastores that are not dkDatastoreIntICM get only the default description.
            description = attrGroupDef.getDescription();
        }
        return description;
    }
    public short getPartTypeVersionPolicy(String partType) throws Exception
    {
        // Returns 0 for a null part type, for an entity that is not an item type, or when no
        // relation targets that part type. The first matching relation wins.
        short policy = 0;        
        if ( _entityDef != null && _entityDef instanceof DKItemTypeDefICM )
        {
            if (partType != null)
            {
                // obtain a list of ItemTypeRelationDefICM from the DKItemTypeDefICM
                dkCollection relations = ((DKItemTypeDefICM)_entityDef).listItemTypeRelations();
                dkIterator iter = relations.createIterator();
                while(iter.more())
                {
                    // get each target item type
                    DKItemTypeRelationDefICM relation = (DKItemTypeRelationDefICM)iter.next();
                    if ( ( relation != null ) && 
                         ( partType.equals( relation.getTargetItemTypeName() ) ) )
                    {
                        policy = relation.getVersionControl();
                        break;
                    }
                }
            }
        }
        return policy;
    }
    public short getVersionControl() throws Exception
    {
        if ( _entityDef != null && _entityDef instanceof DKItemTypeDefICM )
            return ((DKItemTypeDefICM)_entityDef).getVersionControl();
        else if ( _entityDef != null && _entityDef instanceof DKItemTypeViewDefICM )
            return ((DKItemTypeViewDefICM)_entityDef).getVersionControl();
        // Entities that are neither item types nor views report 0.
        return 0;
    }
    public DKItemTypeDefICM getItemTypeDefinition() throws Exception
    {
        // Cached after the first lookup. A view resolves to its base item type by name, and any
        // other entity type yields null.
        if ((_itemTypeDef == null) && (_entityDef != null))
        {
            if ( _entityDef instanceof DKItemTypeDefICM )
            {
                _itemTypeDef = ((DKItemTypeDefICM)_entityDef);
            }
            else if ( _entityDef instanceof DKItemTypeViewDefICM )
            {
                // look up its base item type
                DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)((DKDatastoreICM)_entityDef.getDatastore()).datastoreDef();
                _itemTypeDef = (DKItemTypeDefICM)dsDefICM.retrieveEntity(((DKItemTypeViewDefICM)_entityDef).getItemTypeName());
            }
        }
        return _itemTypeDef;
    }
    
    public boolean isItemTypeLevelACL()
    {                
        // Defaults to true. Any failure, including a null item type definition for entities that
        // are neither item types nor views, is logged and leaves true.
        boolean isItemTypeLevelACL = true;
        
        try
        {
            isItemTypeLevelACL = (getItemTypeDefinition().getItemLevelACLFlag() == 0);
        }
        catch( Exception e )
        {
            Logger.logError( this, "isItemTypeLevelACL", "Failed to determine if the item type supports item level security", e );
        }

        return isItemTypeLevelACL;
    }
    
    public boolean isDefaultACLFromItemType()
    {        
        // Defaults to true on any failure, the same as isItemTypeLevelACL.
        boolean isDefaultACLFromItemType = true;
        
        try
        {
            isDefaultACLFromItemType = (getItemTypeDefinition().getDefaultACLChoice() == 0);
        }
        catch( Exception e )
        {
            Logger.logError( this, "isDefaultACLFromItemType", "Failed to determine if the default ACL for new items comes from the item type or user", e );
        }
        
        return isDefaultACLFromItemType;
    }
    
    /**
     * Obtain the entity's privilege. The privilege set by the 
     * datastore is determined and assigned to this entity object.
     * 
     * @return privilege object
     * @throws Exception
     */
    public DKCommonPrivilege getPrivilege() throws Exception 
    {
        // The privilege is looked up once and then cached for this entity, including any value set
        // by retrievePrivileges.
        if (_privilege == null)
        {
        	// Requires a DKComponentTypeDefICM entity definition, otherwise the cast throws.
        	DKComponentTypeDefICM itemType = (DKComponentTypeDefICM)_entityDef;
        	
        	// get the item type privileges DDO
            DKDDO itemTypePrivDDO = CMBaseUtil.getDDO4ICMItemTypePrivilege(itemType);
            
            // look up common privileges for the item type indicated by the DDO
            DKDatastoreExtICM dsExt = (DKDatastoreExtICM) _connection.getDatastore().getExtension( "DATASTORE_EXTENSION" );
            _privilege = dsExt.getCommonItemPrivilege( itemTypePrivDDO );
        }
        return _privilege;    
    }
    
    /**
     * Obtain the item type definition representing this entity
     * 
     * @return   item type definition represented by this entity
     */
    public DKComponentTypeDefICM getItemType()
    {
    	// Throws ClassCastException for entities that are not component types.
    	return (DKComponentTypeDefICM)_entityDef;    
    }
    
    /**
     * Obtain the classification for the item type
     * 
     * @return item type classification
     */
    public short getItemTypeClassification()
    {
    	// Unlike getClassification, this casts directly, so it throws ClassCastException for
    	// entities that are not component types.
    	short itemTypeClassification = CMBaseUtil.getClassification((DKComponentTypeDefICM) _entityDef);

    	return itemTypeClassification;
    }
    
    /**
     * Obtain flag indicating if the entity includes annotation part.
     * 
     * @return true if the entity has annotation part
     * @throws   Exception
     */
    public boolean getHasAnnotationpart() throws Exception {
    	
    	return CMBaseUtil.containsPartType(_connection.getDatastore(), (DKComponentTypeDefICM)_entityDef, "ICMANNOTATION");
    }
    
    /**
     * Obtain flag indicating if the entity includes note log part.
     * 
     * @return true if the entity has note log part
     * @throws   Exception
     */    
    public boolean getHasNotelogpart() throws Exception {
       
    	return CMBaseUtil.containsPartType(_connection.getDatastore(), (DKComponentTypeDefICM)_entityDef, "ICMNOTELOG");
    }
    
    /**
     * Obtain flag indicating if the entity is hierarchical
     * 
     * @return true if the entity is hierarchical
     */    
    public boolean getIsHierarchical()
    {
        boolean isHierarchical = false;
                
        // Non-item-type entities, including views and a null definition, are reported as not
        // hierarchical.
        if ( _entityDef instanceof DKItemTypeDefICM )
        {
            isHierarchical = ((DKItemTypeDefICM)_entityDef).isHierarchical();
        }
        
        return isHierarchical;
    }
    
    /**
     * Fetches privileges for many entities in one datastore call and caches them on each entity.
     * All entities are expected to share the datastore of the first one.
     */
    public static void retrievePrivileges( Vector<CMEntity> entities )
    {
        if ( entities == null || entities.size() == 0 )
        {
            return;
        }
        
        DKDatastoreICM dsICM = (DKDatastoreICM)entities.get( 0 )._entityDef.getDatastore();
        DKSequentialCollection ddoColl = new DKSequentialCollection();
        HashMap<DKDDO, CMEntity> entityMap = new HashMap<DKDDO, CMEntity>( entities.size() );
        
        for ( CMEntity entity : entities )
        {
            DKComponentTypeDefICM itemType = (DKComponentTypeDefICM)entity._entityDef;
            
            try
            {
                // get the item type privileges DDO
                DKDDO ddo = CMBaseUtil.getDDO4ICMItemTypePrivilege( itemType );
                // The same DDO object is both collected for the batch call and used as the key to
                // find its entity again.
                ddoColl.addElement( ddo );
                entityMap.put( ddo, entity );
            }
            // Catch and ignore exceptions. In case an exception is triggered here,
            // the entity is not placed into the map in which case it will be skipped when
            // iterating through the items below
            catch ( Exception e )
            {
            }
        }

        // A failure of the batch lookup is swallowed and no privileges are cached.
        try
        {
            // look up common privileges for each item type indicated by the DDOs
            HashMap<DKDDO, DKCommonPrivilege> privilegeMap = ((DKDatastoreExtICM)dsICM.getExtension( "DATASTORE_EXTENSION" ) ).getCommonItemPrivilege(ddoColl);
            
            // cache privileges for each entity
            for ( Map.Entry<DKDDO, DKCommonPrivilege> entry : privilegeMap.entrySet() )
            {
                DKDDO keyDdo = entry.getKey();
                
                // find and set the privileges
                CMEntity entity = entityMap.get( keyDdo );
                
                // Returned entries with no matching entity are ignored. Entities that were skipped
                // or got no privilege keep _privilege null, so getPrivilege looks them up on its
                // own later.
                if ( entity != null )
                {
                    DKCommonPrivilege privs = privilegeMap.get( keyDdo );
                    
                    if ( privs != null )
                    {
                        entity._privilege = privs;
                    }
                }
            }
        }
        catch ( Exception e )
        {
        }
    }
}
