package com.ibm.ecm.cmis.app.util.mapping;

import com.ibm.ecm.cmis.app.beans.factory.BeanFactory;
import com.ibm.ecm.cmis.util.CMISBootstrap;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class ObjectMapper {
	protected String				nsPrefix			= "p8";
	
	// the name to use if no other mapping was found
	protected String				defaultMapperName	= "DefaultMapper";
	
	// key-Mapper map for looking up the mapper to use for the property
	protected PropertyMapper		defaultMapper		= new DefaultMapper();
	/**
	 * Empty until parsePropertyMap runs. Until then every name maps to itself and every value goes
	 * to defaultMapper.
	 */
	protected Map					propertyMappers		= Collections.EMPTY_MAP;
	
	// key-name map for renaming the property's name.
	protected Map					propertyNameMap		= Collections.EMPTY_MAP;
	
	public String getNsPrefix() {
		return nsPrefix;
	}
	
	
	/**
	 * looks up the property's mapped name for the given fully qualified name
	 * @param fqn
	 * @return the mapped local property name as given by the property map. If no mapping exists
	 * fqn is returned.
	 */
	public String mapPropertyName(String fqn) {
		String propName = (String) propertyNameMap.get( fqn );
		if (propName == null) {
			propName = fqn;
		}
		return propName;
	}
	
	/**
	 * uses the property's mapper to map the given value
	 * @param fqn the property name to find the mapper. The given value is passed to this mapper.
	 * @param val the property name's value
	 * @return the mapped value. If no mapper is found for the property the default mapper is used.
	 */
	public Object mapPropertyValue(Object fqn, Object val) {
		// Keys are the property-file keys with the "value." prefix removed, so only a matching
		// String fqn finds a specific mapper.
		PropertyMapper mapper = (PropertyMapper)propertyMappers.get(fqn);
		Object result;

		if (mapper != null) {
			result = mapper.mapValue(val);
		} else {
			result = defaultMapper.mapValue(val);
		}
		
		return result;
	}
	
	protected void parsePropertyMap(Properties propertyMapProperties) {
		// Fresh maps replace the old ones, so loading a second map file discards all earlier
		// mappings.
		propertyMappers = new HashMap();
		propertyNameMap = new HashMap();
		String defMapperProps = null;
		
		Iterator iter = propertyMapProperties.entrySet().iterator();
		
		while(iter.hasNext()) {
			Map.Entry 	entry 			= (Map.Entry) iter.next();
			String		key 			= (String) entry.getKey();
			String		mapperName 		= (String) entry.getValue();
			String		theMapperProps 	= null;
			
			// check if there props for the mapper
			if (mapperName.indexOf(' ') > 0) {
				theMapperProps = mapperName.substring(mapperName.indexOf(' ')).trim();
				mapperName = mapperName.substring(0,mapperName.indexOf(' ')).trim();
			}
			
			// "name.title=dc:title" renames title. "value.title=DateMapper" assigns a mapper to
			// title. Any other key is ignored except namespacePrefix and defaultMapperName.
			if (key.indexOf("name.") == 0) {
				key = key.substring("name.".length());
				// mapperName is not a mapper but the actual name to use.
				propertyNameMap.put(key, mapperName);
				
			} else if (key.indexOf("value.") == 0){
				key = key.substring("value.".length());
				// mapperName is a mapper
				
				PropertyMapper mapper = (PropertyMapper) BeanFactory.getInstance().getObject(mapperName, "propertyMapper", theMapperProps);
		
				propertyMappers.put(key, mapper);
				
			} else if (key.equals("namespacePrefix")) {
						
				nsPrefix = mapperName;
					
			} else if (key.equals("defaultMapperName")) {
				defaultMapperName = mapperName;
				defMapperProps = theMapperProps;
			}
		}
		
		// Built after the loop, so defaultMapperName from the file applies whatever the entry
		// order. This replaces any earlier defaultMapper.
		defaultMapper = (PropertyMapper) BeanFactory.getInstance().getObject(defaultMapperName, "propertyMapper", defMapperProps);
		
	}
	
	public void setDefaultMapperName (String name) {
		defaultMapperName = name;
	}
	/**
	 * @param mapfile
	 * @throws RuntimeException if not able to load mapfile from the classpath
	 */
	public void setPropertyMap (String mapfile) {
		
		Properties propertyMapProperties;
		try {
			propertyMapProperties = CMISBootstrap.getSingletonObject().getCmisConfig().loadPropertiesAsResource(mapfile);
		} catch (IOException e) {
			// A load failure leaves the existing maps and mappers unchanged.
			throw new RuntimeException("cannot load "+mapfile + " from classpath",e);
		}
		
		
		// setting the default mapper right now.
		parsePropertyMap(propertyMapProperties);
	}
}
