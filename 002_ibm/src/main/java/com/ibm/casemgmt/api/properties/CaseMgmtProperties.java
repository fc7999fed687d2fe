/*
 * Holds the case properties of one object, keyed by symbolic name and built from a list of
 * property descriptions. A static factory runs initialize, which keeps the usable descriptions,
 * counts the inherited ones, and fills the map with default values, with existing engine values,
 * or with nothing. Properties missing from the map are created on demand by getOrLoadProperty and
 * putObjectValue, either from defaults or from engine properties fetched through a deferred
 * retrieval. External data is merged in through the merge methods, and setEngineProperties writes
 * changed properties back into engine Properties. Bridge code reaches the package-private methods
 * through the registered extractor and its class and instance bridges.
 */
package com.ibm.casemgmt.api.properties;

import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.PropertySettability;
import com.filenet.api.constants.TypeID;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.ibm.casemgmt.api.constants.CaseMgmtPropertyState;
import com.ibm.casemgmt.intgimpl.IdentitiesResolver;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeExtractor;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeRegistry;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.InstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtPropertiesClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtPropertiesInstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.DeferredEnginePropertiesRetrieval;
import com.ibm.casemgmt.intgimpl.externdata.ExternalProperty;
import com.ibm.casemgmt.intgimpl.externdata.InputProperty;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a collection of case management properties.
 */
public class CaseMgmtProperties
{

    /**
     * Logs under the shared API category rather than this class's name, so the entering and
     * exiting traces of the factories and initialize appear there.
     */
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    /**
     * A single stateless class bridge shared by all instances and handed out by ExtractorImpl.
     */
    private static final CaseMgmtPropertiesClassBridge classBridgeImpl = new ClassBridgeImpl();

    private static final BridgeExtractor extractorImpl = new ExtractorImpl();
    
    /**
     * Each collection has its own bridge, because the inner class forwards every call to its
     * enclosing instance.
     */
    private final CaseMgmtPropertiesInstanceBridge instanceBridgeImpl = new InstanceBridgeImpl();
    
    /**
     * A read-only view that delegates to the live map on each call, so it shows later changes
     * rather than a snapshot.
     */
    private final UnmodifiableProperties unmodifiablePropsImpl = new UnmodifiablePropertiesImpl();

    /**
     * Kept descriptions in their original relative order, with binary and multi-valued object
     * types dropped; the first inheritedCount entries are treated as inherited.
     */
    private final List<PropertyDescription> propDescs = new ArrayList<PropertyDescription>();
    
    /**
     * Maps a symbolic name to its position in propDescs, not in the caller's description list; a
     * name here is supported even when it has no entry in cmgmtPropsMap.
     */
    private final Map<String, Integer> propDescNamesToIndexes = new HashMap<String, Integer>();
    
    /**
     * Holds only the properties created so far; size, isPropertyPresent, find, get and asList see
     * nothing else.
     */
    private final Map<String, CaseMgmtProperty> cmgmtPropsMap = new HashMap<String, CaseMgmtProperty>();
    
    /**
     * Shared across calls: initialize feeds it every relevant description before a single
     * resolveIdentities call, and only then creates properties.
     */
    private final IdentitiesResolver identitiesResolver;

    /**
     * Counts kept descriptions whose original index was below superclassPropCount. For example,
     * with descriptions [binary A, B, C, D] and superclassPropCount 2, only B counts, so
     * inheritedCount is 1 and B, at kept index 0, is the only inherited one.
     */
    private int inheritedCount;

    static
    {
        // Registration runs once, when the class is initialized, keyed by this class's name.
        BridgeRegistry.addExtractor(CaseMgmtProperties.class.getName(), extractorImpl);
    }


    /**
     * Lets the bridge registry hand out the shared class bridge and the per-instance bridge of a
     * given collection.
     */
    private static class ExtractorImpl
    implements BridgeExtractor
    {

        @Override
        public ClassBridge getClassBridge()
        {
            return classBridgeImpl;
        }


        @Override
        public InstanceBridge getInstanceBridge(Object instance)
        {
            // Any object that is not a CaseMgmtProperties fails here with a ClassCastException.
            CaseMgmtProperties acmps = (CaseMgmtProperties)instance;
            return acmps.instanceBridgeImpl;
        }

    }


    /**
     * Exposes the package-private static factories to bridge code outside this package.
     */
    private static class ClassBridgeImpl
    implements CaseMgmtPropertiesClassBridge
    {


        @Override
        public CaseMgmtProperties createCollectionWithDefaultValues(PropertyDescriptionList propDescList, int superclassPropCount, IdentitiesResolver identitiesResolver)
        {
            return CaseMgmtProperties.createCollectionWithDefaultValues(propDescList, superclassPropCount, identitiesResolver);
        }


        @Override
        public CaseMgmtProperties createCollectionWithExistingValues(PropertyDescriptionList propDescList, int superclassPropCount, Properties engProps,
        	IdentitiesResolver identitiesResolver)
        {
            return CaseMgmtProperties.createCollectionWithExistingValues(propDescList, superclassPropCount, engProps, identitiesResolver);
        }
        
        @Override
        public CaseMgmtProperties createCollection(PropertyDescriptionList propDescList, int superclassPropCount, IdentitiesResolver identitiesResolver)
        {
            return CaseMgmtProperties.createCollection(propDescList, superclassPropCount, identitiesResolver);
        }

    }


    /**
     * Exposes the package-private external-data and engine-write methods of the enclosing
     * collection to bridge code.
     */
    private class InstanceBridgeImpl
    implements CaseMgmtPropertiesInstanceBridge
    {

    	@Override
    	public List<InputProperty> getExternalDataInputPropertiesNewInstance()
    	{
    		return CaseMgmtProperties.this.getExternalDataInputPropertiesNewInstance();
    	}


    	@Override
    	public List<InputProperty> getExternalDataInputPropertiesExistingInstance(DeferredEnginePropertiesRetrieval deferredRetrieval)
    	{
    		return CaseMgmtProperties.this.getExternalDataInputPropertiesExistingInstance(deferredRetrieval);
    	}


    	@Override
        public UnmodifiableProperties getUnmodifiableProperties()
        {
            return CaseMgmtProperties.this.getUnmodifiableProperties();
        }


    	@Override
    	public void mergeExternalPropertiesNewInstance(List<ExternalProperty> externProps)
    	{
    		CaseMgmtProperties.this.mergeExternalPropertiesNewInstance(externProps);
    	}


    	@Override
    	public void mergeExternalPropertiesExistingInstance(List<ExternalProperty> externProps, DeferredEnginePropertiesRetrieval deferredRetrieval)
		{
    		CaseMgmtProperties.this.mergeExternalPropertiesExistingInstance(externProps, deferredRetrieval);
		}


    	@Override
        public void finalValidateAndMergeExternalPropertiesNewInstance(List<ExternalProperty> externProps)
    	{
    		CaseMgmtProperties.this.finalValidateAndMergeExternalPropertiesNewInstance(externProps);
    	}


    	@Override
        public void finalValidateAndMergeExternalPropertiesExistingInstance(List<ExternalProperty> externProps, DeferredEnginePropertiesRetrieval deferredRetrieval)
    	{
    		CaseMgmtProperties.this.finalValidateAndMergeExternalPropertiesExistingInstance(externProps, deferredRetrieval);
    	}


    	@Override
        public void setEngineProperties(Properties engprops)
        {
            CaseMgmtProperties.this.setEngineProperties(engprops);
        }

    }


    /**
     * Wraps each property in its unmodifiable form so holders of this view cannot change values.
     */
    private class UnmodifiablePropertiesImpl
    implements UnmodifiableProperties
    {

        @Override
        public UnmodifiableProperty find(String propertyName)
        {
            UnmodifiableProperty unmodProp = null;
            // Gives null both for unknown names and for supported names that have not been loaded
            // yet.
            CaseMgmtProperty prop = CaseMgmtProperties.this.find(propertyName);
            if (prop != null)
            {
                unmodProp = prop.getUnmodifiableProperty();
            }
            return unmodProp;
        }


        @Override
        public UnmodifiableProperty get(String propertyName)
        {
            // No null check is needed, because get throws the collection's not-found exception
            // when the property is absent.
            CaseMgmtProperty prop = CaseMgmtProperties.this.get(propertyName);
            return prop.getUnmodifiableProperty();
        }


        @Override
        public PropertyDescription getPropertyDescription(String propertyName)
        {
            return CaseMgmtProperties.this.getPropertyDescription(propertyName);
        }


        @Override
        public boolean supportsProperty(String propertyName)
        {
        	return CaseMgmtProperties.this.supportsProperty(propertyName);
        }


        @Override
        public boolean isPropertyPresent(String propertyName)
        {
            return CaseMgmtProperties.this.isPropertyPresent(propertyName);
        }


        @Override
        public Object getObjectValue(String propertyName)
        {
            return CaseMgmtProperties.this.getObjectValue(propertyName);
        }


        @Override
        public List<UnmodifiableProperty> asList()
        {
            // Builds a fresh list in description order on every call, skipping unloaded properties
            // just as the outer asList does.
            List<UnmodifiableProperty> unmodList = new ArrayList<UnmodifiableProperty>();
            List<CaseMgmtProperty> propList = CaseMgmtProperties.this.asList();
            Iterator<CaseMgmtProperty> propIt = propList.iterator();
            while (propIt.hasNext())
            {
                CaseMgmtProperty prop = propIt.next();
                unmodList.add(prop.getUnmodifiableProperty());
            }
            return Collections.unmodifiableList(unmodList);
        }

        @Override
        public int size()
        {
            return CaseMgmtProperties.this.size();
        }

    }


    /**
     * Every kept description gets a property holding its default value.
     */
    static CaseMgmtProperties createCollectionWithDefaultValues(PropertyDescriptionList propDescList, int superclassPropCount, IdentitiesResolver identitiesResolver)
    {
        CaseMgmtLogger.entering(logger, CaseMgmtProperties.class.getCanonicalName(), "createCollectionWithDefaultValues");
    	CaseMgmtProperties collection = new CaseMgmtProperties(identitiesResolver);
        collection.initialize(propDescList, superclassPropCount, true, null);
        CaseMgmtLogger.exiting(logger, CaseMgmtProperties.class.getCanonicalName(), "createCollectionWithDefaultValues");
        return collection;
    }


    /**
     * Only descriptions present in engProps get a property; the rest stay absent until loaded.
     */
    static CaseMgmtProperties createCollectionWithExistingValues(PropertyDescriptionList propDescList, int superclassPropCount, Properties engProps,
    	IdentitiesResolver identitiesResolver)
    {
        CaseMgmtLogger.entering(logger, CaseMgmtProperties.class.getCanonicalName(), "createCollectionWithExistingValues");
    	CaseMgmtProperties collection = new CaseMgmtProperties(identitiesResolver);
        collection.initialize(propDescList, superclassPropCount, false, engProps);
        CaseMgmtLogger.exiting(logger, CaseMgmtProperties.class.getCanonicalName(), "createCollectionWithExistingValues");
        return collection;
    }


    /**
     * Neither defaults nor engine values are used, so the map starts empty and properties appear
     * only on demand. Unlike the other factories, this one writes no entering or exiting trace.
     */
    static CaseMgmtProperties createCollection(PropertyDescriptionList propDescList, int superclassPropCount, IdentitiesResolver identitiesResolver)
    {
        CaseMgmtProperties collection = new CaseMgmtProperties(identitiesResolver);
        collection.initialize(propDescList, superclassPropCount, false, null);
        return collection;
    }


    /**
     * Instances are made only through the static factories, which always call initialize right
     * after construction.
     */
    private CaseMgmtProperties(IdentitiesResolver identitiesResolver)
    {
    	this.identitiesResolver = identitiesResolver;
    }


    /**
     * Expects a fresh instance, because it appends to propDescs and adds to inheritedCount.
     * withDefaults takes precedence over engProps; with neither, only the descriptions are
     * recorded.
     */
    private void initialize(PropertyDescriptionList propDescList, int superclassPropCount, boolean withDefaults, Properties engProps)
    {
        CaseMgmtLogger.entering(logger, getClass().getCanonicalName(), "initialize");

        // Advances only for kept descriptions, so the stored indexes match positions in propDescs.
        int collectedPropDescIdx = 0;
        for (int cePropDescIdx = 0; cePropDescIdx < propDescList.size(); cePropDescIdx++)
        {
        	PropertyDescription propDesc = (PropertyDescription) propDescList.get(cePropDescIdx);

            // Excluding the property if it is binary type or multi-valued object
        	// type.
        	if (propDesc.get_DataType() == TypeID.BINARY)
        	{
        		continue;
        	}
        	// Single-valued object properties are kept; only multi-valued ones are dropped.
        	if (propDesc.get_DataType() == TypeID.OBJECT
        			&& propDesc.get_Cardinality() != Cardinality.SINGLE)
            {
                continue;
            }

            propDescs.add(propDesc);
            propDescNamesToIndexes.put(propDesc.get_SymbolicName(), collectedPropDescIdx);
            collectedPropDescIdx++;
            // Uses the original index, so an excluded superclass description shrinks
            // inheritedCount.
            if (cePropDescIdx < superclassPropCount)
            {
            	inheritedCount++;
            }
        }


        if (withDefaults)
        {
            // Preprocesses all descriptions before resolving, so resolveIdentities runs once for
            // the whole batch rather than once per property.
            for (int propDescIdx = 0; propDescIdx < propDescs.size(); propDescIdx++)
            {
                PropertyDescription propDesc = propDescs.get(propDescIdx);
                CaseMgmtProperty.preprocessObjectTypeDefaultValueIdentities(propDesc, identitiesResolver);
            }

            identitiesResolver.resolveIdentities();
            
            for (int propDescIdx = 0; propDescIdx < propDescs.size(); propDescIdx++)
            {
                PropertyDescription propDesc = propDescs.get(propDescIdx);
                // Inheritance is judged by kept index, which depends on the inherited descriptions
                // coming first in the list.
                boolean inherited = (propDescIdx < inheritedCount);
                CaseMgmtProperty acmProp = CaseMgmtProperty.createPropertyWithDefaultValue(propDesc, inherited, identitiesResolver);
                cmgmtPropsMap.put(propDesc.get_SymbolicName(), acmProp);
            }
        }
        else if (engProps != null)
        {
            // Only descriptions present in engProps are preprocessed, covering both the identities
            // of the default value and those of the stored value.
            for (int propDescIdx = 0; propDescIdx < propDescs.size(); propDescIdx++)
            {
                PropertyDescription propDesc = propDescs.get(propDescIdx);
                
            	if (engProps.isPropertyPresent(propDesc.get_SymbolicName()))
                {
                    CaseMgmtProperty.preprocessObjectTypeDefaultValueIdentities(propDesc, identitiesResolver);
                    Property prop = engProps.get(propDesc.get_SymbolicName());
                    CaseMgmtProperty.preprocessObjectTypeExistingValueIdentities(prop, identitiesResolver);
                }
            }

            identitiesResolver.resolveIdentities();
            
            for (int propDescIdx = 0; propDescIdx < propDescs.size(); propDescIdx++)
            {
                PropertyDescription propDesc = propDescs.get(propDescIdx);
                // Absent engine properties are skipped here and can be loaded later through a
                // deferred retrieval.
                if (engProps.isPropertyPresent(propDesc.get_SymbolicName()))
                {
                	Property engProp = engProps.get(propDesc.get_SymbolicName());
                    boolean inherited = (propDescIdx < inheritedCount);
                    CaseMgmtProperty acmProp = CaseMgmtProperty.createPropertyWithExistingValue(propDesc, inherited, engProp, identitiesResolver);
                    cmgmtPropsMap.put(propDesc.get_SymbolicName(), acmProp);
                }
            }
        }

        CaseMgmtLogger.exiting(logger, getClass().getCanonicalName(), "initialize");
    }

    
    /**
     * A null retrieval makes the helper use default values for properties that are not loaded.
     */
    List<InputProperty> getExternalDataInputPropertiesNewInstance()
    {
    	return getExternalDataInputPropertiesHelper(null);
    }

    
    /**
     * An existing instance must supply a retrieval; null is rejected with IllegalArgumentException
     * before any work is done.
     */
    List<InputProperty> getExternalDataInputPropertiesExistingInstance(DeferredEnginePropertiesRetrieval deferredRetrieval)
    {
    	if (deferredRetrieval == null)
    	{
    		throw new IllegalArgumentException();
    	}

    	return getExternalDataInputPropertiesHelper(deferredRetrieval);
    }

    
    /**
     * Collects every non-object property in description order. Loaded properties are added as
     * copies, and missing ones are built on the spot but not stored, so the collection itself is
     * left unchanged.
     */
    private List<InputProperty> getExternalDataInputPropertiesHelper(DeferredEnginePropertiesRetrieval deferredRetrieval)
    {
    	List<CaseMgmtProperty> cmgmtProps = new ArrayList<CaseMgmtProperty>();
		
        for (int propDescIdx = 0; propDescIdx < propDescs.size(); propDescIdx++)
        {
            PropertyDescription propDesc = propDescs.get(propDescIdx);
            
            if (propDesc.get_DataType() != TypeID.OBJECT)
            {
            	boolean inherited = (propDescIdx < inheritedCount);
            	CaseMgmtProperty cmgmtProp = cmgmtPropsMap.get(propDesc.get_SymbolicName());
            	if (cmgmtProp != null)
    			{
    	    		cmgmtProps.add(cmgmtProp.copy());
    			}
            	else
            	{
                	if (deferredRetrieval == null)
                	{
                		cmgmtProp = CaseMgmtProperty.createPropertyWithDefaultValue(propDesc, inherited, identitiesResolver);
                	}
                	else
                	{
                		// Runs inside the loop, so retrieveEngineProperties is called once for
                		// each missing property. An engine set that lacks the property raises
                		// IllegalStateException carrying the symbolic name.
                		Properties engProps = deferredRetrieval.retrieveEngineProperties();
                		if (!engProps.isPropertyPresent(propDesc.get_SymbolicName()))
                        {
                			throw new IllegalStateException(propDesc.get_SymbolicName());
                        }
                		
                    	Property engProp = engProps.get(propDesc.get_SymbolicName());
                		cmgmtProp = CaseMgmtProperty.createPropertyWithExistingValue(propDesc, inherited, engProp, identitiesResolver);
                	}

                	cmgmtProps.add(cmgmtProp);
            	}
            }
        }

        // The temporary property list is turned into the input-property form expected by external
        // data.
        return CaseMgmtProperty.getInputPropertiesList(cmgmtProps);
    }

    
    UnmodifiableProperties getUnmodifiableProperties()
    {
        return unmodifiablePropsImpl;
    }


    /**
     * Names that are not loaded are created from default values before merging.
     */
    void mergeExternalPropertiesNewInstance(List<ExternalProperty> externProps)
    {
    	mergeExternalPropertiesHelper(externProps, null);
    }
    
    
    /**
     * Rejects a null retrieval with IllegalArgumentException, since missing properties must come
     * from the engine.
     */
    void mergeExternalPropertiesExistingInstance(List<ExternalProperty> externProps, DeferredEnginePropertiesRetrieval deferredRetrieval)
    {
    	if (deferredRetrieval == null)
    	{
    		throw new IllegalArgumentException();
    	}

    	mergeExternalPropertiesHelper(externProps, deferredRetrieval);
    }

    
    /**
     * Merges in list order with no rollback: if a later name is unsupported, getOrLoadProperty
     * throws and the merges already done remain.
     */
    private void mergeExternalPropertiesHelper(List<ExternalProperty> externProps, DeferredEnginePropertiesRetrieval deferredRetrieval)
    {
        Iterator<ExternalProperty> it = externProps.iterator();
        while (it.hasNext())
        {
            ExternalProperty externProp = it.next();
            CaseMgmtProperty cmgmtProp = getOrLoadProperty(externProp.getSymbolicName(), deferredRetrieval);
        	cmgmtProp.mergeExternalProperty(externProp);
        }
    }
    
    
    /**
     * Returns the loaded property, or creates and stores one. Unsupported names throw the
     * description-not-found exception. With a retrieval, a property missing from the engine set
     * raises IllegalStateException without a message.
     */
    private CaseMgmtProperty getOrLoadProperty(String symName, DeferredEnginePropertiesRetrieval deferredRetrieval)
    {
		CaseMgmtProperty cmgmtProp = cmgmtPropsMap.get(symName);
		if (cmgmtProp == null)
		{
			if (!propDescNamesToIndexes.containsKey(symName))
			{
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                		"A0743E.PROPERTY_DESCRIPTION_NOT_FOUND_IN_COLLECTION", 
                		symName);
			}
			
			int idx = propDescNamesToIndexes.get(symName).intValue();
            PropertyDescription propDesc = propDescs.get(idx);
            // Same inheritance rule as initialize: the kept index is compared with inheritedCount.
            boolean inherited = (idx < inheritedCount);
            
        	if (deferredRetrieval == null)
        	{
        		cmgmtProp = CaseMgmtProperty.createPropertyWithDefaultValue(propDesc, inherited, identitiesResolver);
        	}
        	else
        	{
        		Properties engProps = deferredRetrieval.retrieveEngineProperties();
        		if (!engProps.isPropertyPresent(propDesc.get_SymbolicName()))
                {
        			throw new IllegalStateException();
                }
        		
            	Property engProp = engProps.get(propDesc.get_SymbolicName());
        		cmgmtProp = CaseMgmtProperty.createPropertyWithExistingValue(propDesc, inherited, engProp, identitiesResolver);
        	}

        	// Stored so that later calls and later merges reuse this same instance.
        	cmgmtPropsMap.put(propDesc.get_SymbolicName(), cmgmtProp);
		}

		return cmgmtProp;
    }

    /**
     * Like the plain merge, but each value is validated against the external property before
     * merging.
     */
    void finalValidateAndMergeExternalPropertiesNewInstance(List<ExternalProperty> externProps)
    {
    	finalValidateAndMergeExternalPropertiesHelper(externProps, null);
    }
    
    
    /**
     * A null retrieval is rejected before any property is loaded.
     */
    void finalValidateAndMergeExternalPropertiesExistingInstance(List<ExternalProperty> externProps, DeferredEnginePropertiesRetrieval deferredRetrieval)
    {
    	if (deferredRetrieval == null)
    	{
    		throw new IllegalArgumentException();
    	}

    	finalValidateAndMergeExternalPropertiesHelper(externProps, deferredRetrieval);
    }

    
    /**
     * Picks the value that will survive the merge and validates that one. For example, if the
     * local property is dirty with "X" and the external value is "Y", "X" is validated, because
     * mergeExternalPropertyKeepDirtyValue keeps the dirty value.
     */
    private void finalValidateAndMergeExternalPropertiesHelper(List<ExternalProperty> externProps, DeferredEnginePropertiesRetrieval deferredRetrieval)
    {
        Iterator<ExternalProperty> it = externProps.iterator();
        while (it.hasNext())
        {
            ExternalProperty externProp = it.next();
            CaseMgmtProperty cmgmtProp = getOrLoadProperty(externProp.getSymbolicName(), deferredRetrieval);
        	Object valueToValidate;
        	// An UNSPECIFIED external state supplies no value, so the current local value is
        	// validated instead.
        	if (!cmgmtProp.isDirty() && externProp.getValueState() != CaseMgmtPropertyState.UNSPECIFIED)
        	{
        		valueToValidate = externProp.getValue();
        	}
        	else
        	{
        		valueToValidate = cmgmtProp.getValue();
        	}
        	// Validation comes before the merge, so if validateValue throws, this property is left
        	// unmerged while earlier ones stay merged.
        	externProp.validateValue(valueToValidate);
            cmgmtProp.mergeExternalPropertyKeepDirtyValue(externProp);
        }
    }


    /**
     * Writes only loaded properties that are dirty, not READ_ONLY and not system-owned; unloaded
     * properties are never written. The order follows the HashMap iteration and is unspecified.
     */
    void setEngineProperties(Properties engprops)
    {
        Iterator<Map.Entry<String, CaseMgmtProperty>> entriesIt = cmgmtPropsMap.entrySet().iterator();
        while (entriesIt.hasNext())
        {
            Map.Entry<String, CaseMgmtProperty> entry = entriesIt.next();
            CaseMgmtProperty cmgmtProp = entry.getValue();
            if (cmgmtProp.getSettability() != PropertySettability.READ_ONLY
            		&& !cmgmtProp.isSystemOwned() 
            		&& cmgmtProp.isDirty())
            {
                cmgmtProp.processProperty(engprops);
            }
        }
    }

    
    /**
     * Returns null for a supported but unloaded name; use supportsProperty to tell that case apart
     * from an unknown name.
     */
    public CaseMgmtProperty find(String propertyName)
    {
    	CaseMgmtProperty prop = cmgmtPropsMap.get(propertyName);
	    return prop;
    }
    

    /**
     * Fails with the property-not-found key whenever the name is not loaded, even if it is
     * supported.
     */
    public CaseMgmtProperty get(String propertyName)
    {
    	CaseMgmtProperty prop = cmgmtPropsMap.get(propertyName);
    	if (prop == null)
        {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
            		"A0742E.PROPERTY_NOT_FOUND_IN_COLLECTION", 
            		propertyName);
        }

    	return prop;
    }
    
    
    /**
     * Checks support, not loading, so it works for properties absent from the map.
     */
    public PropertyDescription getPropertyDescription(String propertyName)
    {
    	if (!propDescNamesToIndexes.containsKey(propertyName))
		{
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
            		"A0743E.PROPERTY_DESCRIPTION_NOT_FOUND_IN_COLLECTION", 
            		propertyName);
		}

        int idx = propDescNamesToIndexes.get(propertyName).intValue();
        return propDescs.get(idx);
    }
    
    
    /**
     * True for every kept description, whether loaded or not; binary and multi-valued object names
     * give false.
     */
    public boolean supportsProperty(String propertyName)
    {
		return propDescNamesToIndexes.containsKey(propertyName);
    }
    
    
    /**
     * True only for properties already in the map.
     */
    public boolean isPropertyPresent(String propertyName)
    {
		return cmgmtPropsMap.containsKey(propertyName);
    }


    /**
     * Stops at the first dirty property; an empty map gives false.
     */
    public boolean isDirty()
    {
    	boolean dirty = false;
        Iterator<Map.Entry<String, CaseMgmtProperty>> entriesIt = cmgmtPropsMap.entrySet().iterator();
        while (entriesIt.hasNext() && !dirty)
        {
            Map.Entry<String, CaseMgmtProperty> entry = entriesIt.next();
            CaseMgmtProperty cmgmtProp = entry.getValue();
            dirty = cmgmtProp.isDirty();
        }
        
        return dirty;
    }
    
    
    /**
     * Follows description order rather than map order and leaves out unloaded properties; the
     * returned list cannot be modified.
     */
    public List<CaseMgmtProperty> asList()
    {
        List<CaseMgmtProperty> propList = new ArrayList<CaseMgmtProperty>();
        Iterator<PropertyDescription> propDescsIt = propDescs.iterator();
        while (propDescsIt.hasNext())
        {
            PropertyDescription propDesc = propDescsIt.next();
            CaseMgmtProperty prop = find(propDesc.get_SymbolicName());
            if (prop != null)
            {
                propList.add(prop);
            }
        }
        return Collections.unmodifiableList(propList);
    }

    
    public Object getObjectValue(String propertyName)
    {
        // Uses get, so an unloaded name throws rather than returning null.
        CaseMgmtProperty prop = get(propertyName);
        return prop.getValue();
    }

    
    /**
     * Creates an unloaded but supported property through createProperty before setting its value.
     * The new property is stored before setObjectValue runs, so it stays in the map even if
     * setting the value throws.
     */
    public void putObjectValue(String propertyName, Object value)
    {
    	CaseMgmtProperty prop = find(propertyName);
    	if (prop == null)
    	{
    		if (!propDescNamesToIndexes.containsKey(propertyName))
			{
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                		"A0743E.PROPERTY_DESCRIPTION_NOT_FOUND_IN_COLLECTION", 
                		propertyName);
			}

			int idx = propDescNamesToIndexes.get(propertyName).intValue();
            PropertyDescription propDesc = propDescs.get(idx);
            boolean inherited = (idx < inheritedCount);
            
            CaseMgmtProperty.preprocessObjectTypeDefaultValueIdentities(propDesc, identitiesResolver);
    		prop = CaseMgmtProperty.createProperty(propDesc, inherited, identitiesResolver);

        	cmgmtPropsMap.put(propertyName, prop);
    	}
        prop.setObjectValue(value);
    }

    
    /**
     * Counts loaded properties only, which can be fewer than the supported descriptions.
     */
    public int size()
    {
        return cmgmtPropsMap.size();
    }

    
    /**
     * Copies the description-ordered list of loaded properties through CaseMgmtProperty.copyList.
     */
    public List<CaseMgmtProperty> copyList()
    {
    	List<CaseMgmtProperty> propList = asList();
    	return CaseMgmtProperty.copyList(propList);
    }

}
