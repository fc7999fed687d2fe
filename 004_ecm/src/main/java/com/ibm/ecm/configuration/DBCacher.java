package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.AdminLogger;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;

/**
 * Cache all configurations in DB for given configuration type
 */
public class DBCacher<T extends ConfigurationObject> extends Thread {
	private AbstractConfiguration configuration = null;
	private Class<T> configClass;
	private String prefix;
    private static final char KEY_DELIMITER = '.';
    private static final String KEY_STRING_DELIMITER = "\\.";

	@SuppressWarnings("unused")
	private DBCacher() {}
	
    public DBCacher(String prefix, AbstractConfiguration configuration, Class<T> configClass) {
        this.configuration = configuration;
        this.configClass = configClass;
        this.prefix = prefix;
    }
    
    /**
     * Creates the configuration object for the id and caches it if it has properties.
     * @param configSrc
     * @param ConfigClass
     * @param idPrefix
     * @param id
     * @throws ConfigurationException
     * @throws MissingValueException
     */
	private static <T extends ConfigurationObject> void _getConfiguration(AbstractConfiguration configSrc, Class<T> ConfigClass, String idPrefix, String id) throws ConfigurationException, MissingValueException {
        //create the key for the cache
		String key = ConfigClass.getName() + KEY_DELIMITER + ( (idPrefix == null || idPrefix.length() == 0) ? "" : idPrefix + KEY_DELIMITER ) + id;
	
		// attempt to read configuration object from the cache
	    T config = null;
		// The cache key is the class name, then the prefix if it is non-empty, then the id, joined
		// with dots. For example, a prefix "p" and id "d1" give "<class name>.p.d1".
		config = (T) Cache.getInstance().get(key);
		if(config == null){
		    // not found, create a new configuration object
			try {
			    // The config class must have a public (Configuration, String, String) constructor.
			    // Without one, or if construction fails, the failure is logged and rethrown as a
			    // ConfigurationException.
			    Constructor<T> constructor = ConfigClass.getConstructor(Configuration.class, String.class, String.class);
			    // lock the constructor for this attribute to synchronize the construction of the object. 
			    synchronized(constructor) {
			    	config = constructor.newInstance(configSrc, idPrefix, id);
			    }
			} catch (Exception e) {
			    ConfigurationException ce = new ConfigurationException(e);
		        AdminLogger.logError(DBCacher.class, "getConfiguration", (HttpSession)null, e.getMessage());
			    throw ce;
			}
	
			//Cache the object to be reused
		    if(!config.isEmpty()){
		    	Cache.getInstance().add(key, config);
		    }else{
		        AdminLogger.logError(DBCacher.class, "getConfiguration", (HttpSession)null , "configuration not found, key: " + key);
		    }
		}
	}
	
	public void run(){
		//preload/cache all configurations for the given type
	    try{
	        //Get all properties for the given type
	        Iterator it = this.configuration.getKeys(prefix);
	        while(it != null && it.hasNext()){
				// The cache lock is held while each key is read and loaded.
				synchronized (Cache.getInstance()) {
					String key = (String)it.next();
		            //Preload cache
					AdminLogger.logInfo(DBCacher.class, "run", (HttpSession)null, "Preload configuration, key: " + key);
					// A key that fails is logged and skipped; the preload goes on with the next key.
					try {
		            // Keys have the form type.prefix.id, and the id may itself contain dots. For
		            // example, "desktop.p.a.b" gives prefix "p" and id "a.b".
		            String[] types = key.split(KEY_STRING_DELIMITER);
		            //the id is everything after the type and the prefix
		            String id = StringUtils.join(Arrays.copyOfRange(types, 2, types.length), '.');
					_getConfiguration(configuration, configClass, types[1],id);
					} catch (Exception e) {
						AdminLogger.logError(DBCacher.class, "run", (HttpSession)null, "Preload configuration failed, key: " + key + ", " + e.getMessage());
					}
				}
	        }
	    }
	    catch(ConcurrentModificationException cme)
	    {
	    	// The configuration is shared with other threads and may be modified while
	    	// it is iterated; the rest of the preload is then skipped.
	        System.out.println("DBCacher exception: " + cme.getLocalizedMessage());
	    }
	    catch(Exception e)
	    {
	        // A failure of the key iteration itself ends the preload for all remaining keys.
	        System.out.println("DBCacher exception: " + e.getLocalizedMessage());
	    }
	}
}
