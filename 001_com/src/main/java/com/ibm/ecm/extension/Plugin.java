package com.ibm.ecm.extension;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import javax.servlet.http.HttpServletRequest;

/**
 * Plugin root.
 * <p>
 * Every plug-in must have a subclass of Plugin, which determines which user
 * interface components make up the plugin.
 * </p>
 */
public abstract class Plugin {

	private boolean m_initialized;

	private JarFile m_jarFile;

	private PluginInputStreamClassLoader m_inputStreamClassLoader;

	/**
	 * This is empty by default. It is prefixed to file resource paths when no jar is set.
	 */
	private String clzfolderpath = "";

	/**
	 * Sets the path to the folder that holds the plugin classes and WebContent
	 * 
	 * @param clzfolderpath
	 * 			plugin classes and WebContent folder root
	 */
	final public void setPluginClassFolderPath(String clzfolderpath) {
		this.clzfolderpath = clzfolderpath;
	}

	/**
	 * Get the path to the folder that holds the plugin classes and WebContent
	 * 
	 * @return plugin classes and WebContent folder root
	 */
	final public String getPluginClassFolderPath() {
		return this.clzfolderpath;
	}

	/**
	 * Application initialization
	 * <p>
	 * Implementing classes can implement this method to perform application-specific
	 * initialization.
	 * </p>
	 *
	 * @param request
	 * 			HTTPServletRequest
	 * @param callbacks
	 * 			PluginServiceCallbacks instance
	 * @throws Exception
	 * 			the exception
	 */
	public void applicationInit(HttpServletRequest request, PluginServiceCallbacks callbacks) throws Exception {
	}

	/**
	 * Get the plugin status
	 * 
	 * @return true if plugin in initialized, false otherwise
	 */
	final public boolean isInitialized() {
		return m_initialized;
	}
	
	/**
	 * Set the plugin status
	 */
	final public void setInitialized(boolean initialized) {
		m_initialized = initialized;
	}

	/**
	 * 
	 * Application Termination
	 * <p>
	 * Closes the plugin jar file, if any. Implementing classes can override
	 * this method to release their own resources.
	 * </p>
	 *
	 * @param request
	 * 			HTTPServletRequest
	 * @param callbacks
	 * 			PluginServiceCallbacks instance
	 * @throws Exception
	 * 			the exception
	 */
	public void applicationTerminate(HttpServletRequest request, PluginServiceCallbacks callbacks) throws Exception {
		// Only a jar-loaded plugin holds a jar file to close. Subclasses that override this close
		// the jar only if they call it.
		if(m_jarFile!=null)
			m_jarFile.close();
	}


	/**
	 * Get the plugin jar file
	 * 
	 * @return JarFile instance
	 */
	final public JarFile getJarFile() {
		return m_jarFile;
	}

	/**
	 * Set the plugin jar file
	 * 
	 * @param jarFile
	 * 			JarFile instance
	 */
	final public void setJarFile(JarFile jarFile) {
		m_jarFile = jarFile;
	}

	/**
	 * Get the plugin ID
	 * <p>
	 * Returns the plug-in ID. Implementing classes must override.  The
	 * plugin ID is used to uniquely identify the plugin.
	 * </p>
	 *
	 * @return plugin ID 
	 */
	abstract public String getId();


	/**
	 * Get the plugin name
	 * <p>Returns the plugin name. Implementing classes must override.
	 * </p>
	 *
	 * @param locale 
	 * 			Locale instance
	 * @return plugin name
	 */
	abstract public String getName(Locale locale);

	/**
	 * Get the plugin name in the default locale.
	 *
	 * @return plugin name
	 */
	public String getName() {
		return getName(Locale.getDefault());
	}

	/**
	 * Get the event handler classes of the plugin
	 * <p>
	 * Returns the classes that handle events for this plugin; they are registered when the plugin is
	 * loaded. Implementing classes can optionally override.
	 * </p>
	 *
	 * @return event handler classes
	 */
	public Class<?>[] getEventHandlers() {
		return new Class<?>[0];
	}

	/**
	 * Get the plugin version
	 * <p>
	 * Returns the plugin version. Implementing classes must override. This
	 * should indicate the version of the plugin, and <i>not</i> of the client.
	 * </p>
	 *
	 * @return plugin version
	 */
	abstract public String getVersion();

	/**
	 * Get the plugin copyright
	 * <p>
	 * Returns the plugin copyright. Implementing classes can optionally override.
	 * </p>
	 * <p>
	 * The default is no copyright.
	 * </p>
	 *
	 * @return plugin copyright
	 */
	public String getCopyright() {
		return null;
	}

	/**
	 * Get the client script filename for normal/optimized modes.
	 * <p>
	 * Returns the client script filename. This is not required for pure server-side
	 * plugins. This is relative to the location of the plugin class.
	 * </p>
	 * <p>
	 * The default is no script.
	 * </p>
	 *
	 * @return plugin script for normal/optimized modes
	 */
	public String getScript() {
		return null;
	}

	/**
	 * Get the client script filename for debug mode.
	 * <p>
	 * Returns the client script filename for debug mode. This is not required for
	 * pure server-side plugins. This is relative to the location of the plugin class.
	 * </p>
	 * <p>
	 * The default is to use same script in debug mode.
	 * </p>
	 *
	 * @return plugin script for debug mode
	 */
	public String getDebugScript() {
		return getScript();
	}

	/**
	 * Get the client script Dojo module.
	 * <p>
	 * Returns the location of the plugin Dojo module.
	 * </p>
	 * <p>
	 * The default is no module.
	 * </p>
	 *
	 * @return plugin dojo module string
	 */
	public String getDojoModule() {
		return null;
	}

	/**
	 * Get the CSS filename
	 * <p>
	 * Returns the CSS filename for non-debug mode. This is not required
	 * for pure server-side plugins. This is relative to the location of the plugin class.
	 * </p>
	 * <p>
	 * The default is no CSS support.
	 * </p>
	 *
	 * @return plugin CSS filename for non-debug mode
	 */
	public String getCSSFileName() {
		return null;
	}

	/**
	 * Get the CSS filename for debug mode
	 * <p>
	 * Returns the CSS filename for debug mode. This is not required
	 * for pure server-side plugins. This is relative to the location of the plugin class.
	 * </p>
	 * <p>
	 * The default is the normal CSS filename.
	 * </p>
	 *
	 * @return plugin CSS filename for debug mode
	 */
	public String getDebugCSSFileName() {
		return getCSSFileName();
	}

	/**
	 * Get the plugin actions
	 * <p>
	 * Returns the plug-in Actions.
	 * </p>
	 * <p>
	 * The default is an empty list
	 * </p>
	 *
	 * @return plugin actions array
	 */
	public PluginAction[] getActions() {
		return new PluginAction[0];
	}

	/**
	 * Get the plugin open actions
	 * <p>
	 * Returns the plug-in open actions.
	 * </p>
	 * <p>
	 * The default is an empty list.
	 * </p>
	 *
	 * @return plugin open actions array
	 */
	public PluginOpenAction[] getOpenActions() {
		return new PluginOpenAction[0];
	}

	/**
	 * Get the plugin request filters
	 * <p>
	 * Returns the HTTP plug-in request filters.
	 * </p>
	 * <p>
	 * The default is an empty list.
	 * </p>
	 *
	 * @return plugin request filters array
	 */
	public PluginRequestFilter[] getRequestFilters() {
		return new PluginRequestFilter[0];
	}

	/**
	 * Get the plugin response filters
	 * <p>
	 * Returns the HTTP plug-in response filters.
	 * </p>
	 * <p>
	 * The default is an empty list.
	 * </p>
	 *
	 * @return plugin response filters array
	 */
	public PluginResponseFilter[] getResponseFilters() {
		return new PluginResponseFilter[0];
	}

	/**
	 * Get the plugin services
	 * <p>
	 * Returns the plug-in services.
	 * </p>
	 * <p>
	 * The default is an empty list.
	 * </p>
	 *
	 * @return plugin services array
	 */
	public PluginService[] getServices() {
		return new PluginService[0];
	}

	/**
	 * Get the plugin async tasks
	 * <p>
	 * Returns the plug-in async tasks.
	 * </p>
	 * <p>
	 * The default is an empty list.
	 * </p>
	 *
	 * @return plugin async task array
	 */
	public PluginAsyncTaskType[] getAsyncTaskTypes() {
		return new PluginAsyncTaskType[0];
	}

	/**
	 * Get the plugin OD authentication service.
	 * <p>
	 * Returns the plugin OD authentication service.
	 * </p>
	 * <p>
	 * The default is no service.
	 * </p>
	 *
	 * @return plugin OD authentication service
	 */
	public PluginODAuthenticationService getODAuthenticationService() {
		return null;
	}

	/**
	 * Get the plugin configuration dijit.
	 * <p>
	 * Returns the plugin configuration dijit class name.
	 * </p>
	 * <p>
	 * The default is no configuration dijit.
	 * </p>
	 *
	 * @return plugin configuration dijit
	 */
	public String getConfigurationDijitClass() {
		return null;
	}

	/**
	 * Get the plugin viewers
	 * <p>
	 * Returns the plugin viewers.
	 * </p>
	 * <p>
	 * The default is an empty list.
	 * </p>
	 *
	 * @return plugin viewer array
	 */
	public PluginViewerDef[] getViewers() {
		return new PluginViewerDef[0];
	}

	/**
	 * Get the plugin layouts
	 * <p>
	 * Returns the plugin layouts.
	 * </p>
	 * <p>
	 * The default is an empty list.
	 * </p>
	 *
	 * @return plugin layout array
	 */
	public PluginLayout[] getLayouts() {
		return new PluginLayout[0];
	}

	/**
	 * Get the plugin features
	 * <p>
	 * Returns the plugin features.
	 * </p>
	 * <p>
	 * The default is an empty list.
	 * </p>
	 *
	 * @return plugin feature array
	 */
	public PluginFeature[] getFeatures() {
		return new PluginFeature[0];
	}

	/**
	 * Get the plugin menu types.
	 * <p>
	 * Returns the plugin menu types.
	 * </p>
	 * <p>
	 * The default is an empty list.
	 * </p>
	 *
	 * @return plugin menu type array
	 */
	public PluginMenuType[] getMenuTypes() {
		return new PluginMenuType[0];
	}

	/**
	 * Get the plugin menus
	 * <p>
	 * Returns the plugin menus.
	 * </p>
	 * <p>
	 * The default is an empty list.
	 * </p>
	 *
	 * @return plugin menu array
	 */
	public PluginMenu[] getMenus() {
		return new PluginMenu[0];
	}

	/**
	 * Get the plugin repository types
	 * <p>
	 * Returns the plugin repository types.
	 * </p>
	 * <p>
	 * The default is an empty list.
	 * </p>
	 *
	 * @return plugin repository type array
	 */
	public PluginRepositoryType[] getRepositoryTypes() {
		return new PluginRepositoryType[0];
	}

	/**
	 * Get the plugin API's
	 * <p>
	 * Returns the plugin APIs.
	 * </p>
	 * <p>
	 * The default is an empty list.
	 * </p>
	 *
	 * @return plugin API array
	 */
	public PluginAPI[] getPluginAPIs() {
		return new PluginAPI[0];
	}

	/**
	 * Get the plugin dependencies
	 * <p>
	 * Returns the plugin dependencies. This is the plugin ID of all plugins
	 * which must be loaded before this plugin.
	 * </p>
	 * <p>
	 * The default is an empty list.
	 * </p>
	 *
	 * @return plugin dependency array
	 */
	public String[] getPluginDependencies() {
		return new String[0];
	}

	/**
	 * Get the plugin message resources name
	 * <p>
	 * Returns the plugin message resources name.
	 * </p>
	 * <p>
	 * The default is no message resources name.
	 * </p>
	 *
	 * @return plugin message resources name
	 */
	public String getPluginMessageResourcesName() {
		return null;
	}

	/**
	 * Get the plugin relative WebContent path
	 * <p>
	 * Returns the plugin relative WebContent path.  This is only necessary if the
	 * plugin resources are not in the ./WebContent directory relative to the plugin
	 * class file.
	 * </p>
	 * <p>
	 * The default is no relative path.
	 * </p>
	 *
	 * @return plugin relative WebContent path
	 */
	public String getPluginRelativeWebContentPath() {
		return null;
	}

	/**
	 * Get the plugin resource as an input stream
	 * <p>
	 * Get the input stream for a resource contained within the plugin WebContent directory.
	 * </p>
	 *
	 * @param resourceName
	 * 			The resource name
	 * @return plugin resource as an InputStream
	 * @throws IOException
	 * 			the exception
	 */
	public InputStream getResourceAsStream(String resourceName) throws IOException {

		InputStream is = null;

		// A stream-loaded plugin serves resources from the in-memory jar map, keyed by WebContent
		// path plus name. Names not in the map go to the parent loader.
		if (isLoadedViaStream()) {
			is = m_inputStreamClassLoader.getResourceAsStream(getPluginWebContentPath() + "/" + resourceName);
		} else {

			URL url = getResourceUrl(resourceName);
			// A null URL makes this method return null rather than throw.
			if (url != null) {
				URLConnection uc = url.openConnection();
				is = uc.getInputStream();
			}

		}

		return is;
	}

	/**
	 * Get the plugin resource date
	 * <p>
	 * Get the date for a resource contained within the plugin WebContent directory.
	 * </p>
	 *
	 * @param resourceName
	 * 			The resource name
	 * @return plugin resource date
	 * @throws IOException
	 * 			the exception
	 */
	public long getResourceDate(String resourceName) throws IOException {

		long resourceDate = 0;

		if (isLoadedViaStream()) {
			// Every resource of a stream-loaded plugin reports the same date, the time the jar was
			// read. A missing resource keeps 0.
			if (m_inputStreamClassLoader.pluginResources.containsKey(getPluginWebContentPath() + "/" + resourceName)) {
				resourceDate = m_inputStreamClassLoader.loadTime;
			}
		} else {
			URL url = getResourceUrl(resourceName);
			if (url != null) {
				URLConnection uc = null;
				try {
					uc = url.openConnection();
					// The value is 0 when no Last-Modified value is available.
					resourceDate = uc.getHeaderFieldDate("Last-Modified", 0);
				} finally {
					// The connection is opened only to read the header. Its stream is fetched and
					// closed here so it is not left open. An exception from getInputStream
					// propagates to the caller.
					if (uc != null) {
						InputStream is = uc.getInputStream();
						if (is != null) {
							is.close();
						}
					}
				}
			}
		}

		return resourceDate;
	}

	/**
	 * Get plugin resource URL
	 * <p>
	 * Get the URL for a resource contained within the plugin WebContent directory.
	 * Return null if plugin is included in the JVM via input stream rather jar file.
	 * </p>
	 *
	 * @param resourceName
	 *            The resource name
	 * @return plugin resource URL
	 * @throws MalformedURLException
	 *             the exception
	 */
	private URL getResourceUrl(String resourceName) throws MalformedURLException {

		// resources of a plugin loaded from a stream have no URL
		if (isLoadedViaStream()) {
			return null;
		}

		URL resourceUrl = null;

		if (m_jarFile == null) {

			String pck = getPluginWebContentPath();

			resourceName = this.getPluginClassFolderPath() + "/" + pck + "/" + resourceName;

			resourceUrl = new URL("file:///" + resourceName);

		} else {			

			// Gets the name of the package which contains the plugin class
			// The symbol . is replaced into symbol /
			// Also puts in the /WebContent/ between the package name and the resource name.
			String packname = getClass().getPackage().getName();

			if ( packname != null) {
				// Dots become slashes, so "com.acme.x" becomes "com/acme/x". This branch always
				// uses the WebContent folder in the class package and does not consult
				// getPluginRelativeWebContentPath.
				while (packname.indexOf('.') >= 0) {
					int index = packname.indexOf('.');
					packname = packname.substring(0, index) + "/" + packname.substring(index+1);
				}

				// Adds /WebContent/ into the resourceName, URI is:
				// /root of jar/root of class package/WebContent/resourceName
				resourceName = packname +"/" + "WebContent" + "/" + resourceName;
			}

			// Adds "/" to the beginning of name so Class.getResource resolves it
			// from the root of the class path instead of relative to the class package.
			resourceName = "/" + resourceName;

			resourceUrl =  this.getClass().getResource(resourceName);
		}

		return resourceUrl;
	}

	/**
	 * Return the plugin relative path to the WebContent directory.
	 * <p>
	 * The default location for the WebContent is the WebContent directory in the
	 * package of the plugin class.
	 * </p>
	 */
	private String getPluginWebContentPath() {

		// calc the path if not defined
		String pluginWebContentPath = getPluginRelativeWebContentPath();

		if(pluginWebContentPath == null){
			// The default is derived from the class name. For example, "com.acme.MyPlugin" gives
			// "com/acme/MyPlugin", then "com/acme", then "com/acme/WebContent".
			pluginWebContentPath = getClass().getName();

			while (pluginWebContentPath.indexOf('.') >= 0) {
				int index = pluginWebContentPath.indexOf('.');
				pluginWebContentPath = pluginWebContentPath.substring(0, index) + "/" + pluginWebContentPath.substring(index+1);
			}

			pluginWebContentPath = pluginWebContentPath.substring(0, pluginWebContentPath.lastIndexOf("/"));

			// default path is the WebContent folder beside the plugin class
			pluginWebContentPath += "/WebContent";

		}

		// One leading and one trailing slash are removed, so "/res/web/" becomes "res/web" and
		// callers can join parts with "/" themselves.
		if(pluginWebContentPath.startsWith("/")){
			pluginWebContentPath = pluginWebContentPath.substring(1);
		}

		if(pluginWebContentPath.endsWith("/")){
			pluginWebContentPath = pluginWebContentPath.substring(0, pluginWebContentPath.lastIndexOf("/"));
		}

		return pluginWebContentPath;
	}


	/**
	 * A jar file takes precedence. With m_jarFile set, resources come from URLs even if a stream
	 * loader exists.
	 */
	boolean isLoadedViaStream() {
		return m_jarFile == null && m_inputStreamClassLoader != null;
	}

	public final static Plugin getPluginViaStream(InputStream is) throws Exception {

		PluginInputStreamClassLoader loader = new PluginInputStreamClassLoader(is);
		Class<?> klass = loader.loadPluginClass();
		Plugin plugin = (Plugin) klass.newInstance();
		// The loader is attached only after construction, so a plugin constructor cannot read its
		// WebContent resources this way. The class also needs a public no-argument constructor for
		// newInstance.
		plugin.m_inputStreamClassLoader = loader;

		return plugin;
	}

	private static class PluginInputStreamClassLoader extends ClassLoader {
		/**
		 * Class entries are keyed by binary name, so "com/acme/MyPlugin.class" becomes
		 * "com.acme.MyPlugin". Every other entry keeps its jar path. The whole jar is held in
		 * memory.
		 */
		private Map<String, byte[]> pluginResources = new HashMap<String, byte[]>();
		private String pluginClassName;
		private long loadTime;

		public PluginInputStreamClassLoader(InputStream is) throws Exception {

			// The parent is the loader of this class, and it resolves every name not found in the
			// jar.
			super(PluginInputStreamClassLoader.class.getClassLoader());

			JarInputStream jis = null;
			try {
				jis = new JarInputStream(is);

				// Find plugin class name
				Manifest manifest = jis.getManifest();
				// getManifest gives null when the jar does not start with a manifest.
				if (manifest == null) {
					throw new Exception("Invalid IBM Content Navigator plug-in -- missing manifest.mf");
				}
				Attributes attributes = manifest.getMainAttributes();
				pluginClassName = attributes.getValue("Plugin-Class");
				if (pluginClassName == null) {
					throw new Exception("Invalid IBM Content Navigator plug-in -- missing Plugin-Class attribute in manifest.mf");
				}

				// Load all classes and resources
				JarEntry entry = null;
				// Directory entries carry no content and are skipped.
				while ((entry = jis.getNextJarEntry()) != null) {
					if (entry.isDirectory()) {
						continue;
					}
					String key = entry.getName();
					byte[] content = readResource(jis);
					if (entry.getName().endsWith(".class")) {
						key = key.substring(0, key.length() - ".class".length()).replace('/', '.');
					}
					pluginResources.put(key, content);
				}
				// This is checked only after every entry is read, since the class may come
				// anywhere in the jar.
				if (!pluginResources.containsKey(pluginClassName)) {
					throw new Exception("Invalid IBM Content Navigator plug-in -- missing Plugin-Class");
				}
				// The time is rounded down to whole seconds, for example 12345 becomes 12000,
				// which is the precision of an HTTP Last-Modified date.
				loadTime = (new Date().getTime() / 1000) * 1000;
			} finally {
				// Both streams are closed even on failure, including the caller's, so the stream
				// passed in cannot be used after this.
				if (jis != null) {
					jis.close();
				}
				if (is != null) {
					is.close();
				}
			}

		}

		private byte[] readResource(InputStream is) throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while (true) {
				// Bytes are read one at a time until -1, which JarInputStream returns at the end
				// of the current entry. Each call therefore yields exactly one entry's bytes.
				int value = is.read();
				if (value == -1) {
					break;
				}
				baos.write(value);
			}
			return baos.toByteArray();
		}

		public Class<?> loadPluginClass() throws ClassNotFoundException {
			return loadClass(pluginClassName);
		}

		@Override
		public Class<?> loadClass(String name) throws ClassNotFoundException {
			// Names present in the jar are defined by this loader before the parent is asked, so a
			// plugin class shadows one of the same name on the parent's path. A class already
			// defined is answered as it is. All other names go to the parent.
			if (pluginResources.containsKey(name)) {
				Class<?> loaded = findLoadedClass(name);
				return loaded != null ? loaded : findClass(name);
			}
			return super.loadClass(name);
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			byte[] resource = pluginResources.get(name);
			// The parent's loadClass also ends here for names the parent does not know.
			if (resource == null) {
				throw new ClassNotFoundException(name);
			}
			return defineClass(name, resource, 0, resource.length);
		}

		@Override
		public InputStream getResourceAsStream(String name) {
			// Class files cannot be found here by their path, because their keys were rewritten to
			// binary names when the jar was read.
			if (pluginResources.containsKey(name)) {
				byte[] resource = pluginResources.get(name);
				return new ByteArrayInputStream(resource);
			}
			return super.getResourceAsStream(name);
		}
	}
}
