/*
 * Stores a tree of preference settings loaded from XML and read back through typed getters. Each
 * element under an object element becomes an entry in the data map, keyed by its "key" attribute:
 * setting text as a String, array as String[], label and labelArray as P8WcmPrefsLabel values,
 * list as a List of nested objects, object as a nested instance. Nested instances are created
 * through a static two-way registry of keys and subclasses, falling back to a "class" attribute
 * and then to this base class. Typed puts store numbers and booleans as strings, which getInt and
 * getBoolean parse back.
 */
package com.ibm.ecm.util.p8;

import com.ibm.ecm.util.XMLUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class P8WcmPrefsObject implements Cloneable, Serializable {
	private static final String LOCALIZED_PREFIX = "loc_";
	private static final String DEFAULT_OBJECT_KEY = "prefsObject";
	private static final String FOLDER_PREFERENCE_KEY = "folderPreference";
	private static final String FOLDER_TEMPLATE_KEY = "folderTemplate";

	private static final Class<P8WcmPrefsObject> thisClass = P8WcmPrefsObject.class;

	/**
	 * Holds both directions: element key to class, for creating instances while loading, and class
	 * to element key, for getElementKey. Registering one class under a second key overwrites its
	 * class-to-key entry, so the last key registered wins.
	 */
	private static final Map<Object, Object> registryMap = new ConcurrentHashMap<Object, Object>();

	/**
	 * Hashtable: null keys or values throw NullPointerException, which saveSetting avoids by
	 * ignoring null keys and removing the entry on a null value.
	 */
	private Map<String, Object> data = new Hashtable<String, Object>();
	private Map<Object, Object> attributes = new Hashtable<Object, Object>();
	private String objectKey;
	private String version;

	static {
		registerKey(DEFAULT_OBJECT_KEY, P8WcmPrefsObject.class);
		registerKey(FOLDER_PREFERENCE_KEY, P8FolderTemplates.class);
		registerKey(FOLDER_TEMPLATE_KEY, P8FolderTemplates.P8FolderTemplate.class);
	}

	public P8WcmPrefsObject() {
	}

	public void clear() {
		data.clear();
	}

	public String getVersion() {
		if (version != null)
			return version;
		else
			return "";
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Resolved lazily and cached: a key set by setElementKey or loadObject wins, then the registry
	 * entry for the runtime class, then "prefsObject". After loading an element with no key
	 * attribute objectKey is "" and stays so.
	 */
	public final String getElementKey() {
		if (objectKey == null) {
			objectKey = (String) registryMap.get(getClass());
			if (objectKey == null)
				objectKey = DEFAULT_OBJECT_KEY;
		}
		return objectKey;
	}

	public final void setElementKey(String name) {
		this.objectKey = name;
	}

	/**
	 * Chosen by put(String, P8WcmPrefsObject) because of the static argument type; it stamps the
	 * child with the key it is stored under, and a null child is ignored rather than removing the
	 * entry.
	 */
	private void saveSetting(String key, P8WcmPrefsObject value) {
		if (key == null || value == null)
			return;
		value.setElementKey(key);
		data.put(key, value);
	}

	/**
	 * A null value removes the key, so put(key, (String) null) deletes a setting; a null key is
	 * ignored.
	 */
	private void saveSetting(String key, Object value) {
		if (key == null)
			return;
		if (value != null)
			data.put(key, value);
		else
			data.remove(key);
	}

	/**
	 * Attributes live in a map separate from data; loading XML and clear() leave them untouched,
	 * and Hashtable rejects null keys or values.
	 */
	public void setAttribute(Object key, Object value) {
		attributes.put(key, value);
	}

	public Object getAttribute(Object key) {
		return attributes.get(key);
	}

	public void removeAttribute(Object key) {
		attributes.remove(key);
	}

	public void clearAttributes() {
		attributes.clear();
	}

	/**
	 * Booleans are stored as "true"/"false" strings so getBoolean can read them back.
	 */
	public void put(String key, boolean value) {
		String sValue = (value) ? "true" : "false";
		saveSetting(key, sValue);
	}

	/**
	 * Stored as decimal text, e.g. 42 becomes "42".
	 */
	public void put(String key, int value) {
		saveSetting(key, Integer.toString(value));
	}

	public void put(String key, String value) {
		saveSetting(key, value);
	}

	public void put(String key, String[] value) {
		saveSetting(key, value);
	}

	public void put(String key, P8WcmPrefsLabel value) {
		saveSetting(key, value);
	}

	public void put(String key, P8WcmPrefsLabel[] value) {
		saveSetting(key, value);
	}

	public void put(String key, P8WcmPrefsObject value) {
		saveSetting(key, value);
	}

	public void put(String key, List value) {
		saveSetting(key, value);
	}

	public Object remove(String key) {
		return data.remove(key);
	}

	public Object get(String key) {
		return data.get(key);
	}

	protected static boolean convertToBoolean(Object value) {
		return convertToBoolean(value, false);
	}

	/**
	 * Only the exact string "true" yields true; "TRUE" or "yes" yield false, and defaultValue is
	 * used only for non-String input, including null.
	 */
	protected static boolean convertToBoolean(Object value, boolean defaultValue) {
		if (value instanceof String) {
			String vStr = (String) value;
			return vStr.equals("true");
		}
		return defaultValue;
	}

	/**
	 * getString casts, so a key holding an array, label or object throws ClassCastException; a
	 * missing key gives false.
	 */
	public boolean getBoolean(String key) {
		String value = getString(key);
		return convertToBoolean(value);
	}

	public P8WcmPrefsLabel getLabel(String key) {
		P8WcmPrefsLabel label = (P8WcmPrefsLabel) get(key);

		return label;
	}

	public String getString(String key) {
		String value = (String) data.get(key);

		return value;
	}

	/**
	 * Non-String input or text that Integer.parseInt rejects, such as "12a" or "3000000000",
	 * yields 0, so a stored 0 and a failed parse look the same.
	 */
	protected static int convertToInt(Object value) {
		if (value instanceof String) {
			try {
				String vStr = (String) value;
				int n = Integer.parseInt(vStr);
				return n;
			} catch (Exception e) {
			}
		}
		return 0;
	}

	/**
	 * Same rule as convertToInt over the long range, so "3000000000" parses here.
	 */
	protected static long convertToLong(Object value) {
		if (value instanceof String) {
			try {
				String vStr = (String) value;
				long n = Long.parseLong(vStr);
				return n;
			} catch (Exception e) {
			}
		}
		return 0;
	}

	/**
	 * Plain strings become labels whose default is the string and whose locale map is empty; any
	 * other input, including null, gives an empty array.
	 */
	protected static P8WcmPrefsLabel[] convertToP8WcmPrefsLabelArray(Object value) {
		if (value instanceof P8WcmPrefsLabel[]) {
			return (P8WcmPrefsLabel[]) value;
		} else if (value instanceof String[]) {
			String[] vals = (String[]) value;
			P8WcmPrefsLabel[] labels = new P8WcmPrefsLabel[vals.length];
			for (int i = 0; i < vals.length; i++) {
				String val = vals[i];
				labels[i] = new P8WcmPrefsLabel(val);
			}
			return labels;
		}
		return new P8WcmPrefsLabel[0];
	}

	/**
	 * Anything but a label or string, including null, yields a label whose default is "".
	 */
	protected static P8WcmPrefsLabel convertToP8WcmPrefsLabel(Object value) {
		if (value instanceof P8WcmPrefsLabel) {
			return (P8WcmPrefsLabel) value;
		} else if (value instanceof String) {
			return new P8WcmPrefsLabel((String) value);
		}
		return new P8WcmPrefsLabel();
	}

	/**
	 * Unlike getString, a non-String value does not throw here; it gives 0.
	 */
	public int getInt(String key) {
		Object value = data.get(key);
		return convertToInt(value);
	}

	/**
	 * Casting getter: returns null for a missing key and throws ClassCastException when the stored
	 * value has another type; getList and getLabelArray behave the same.
	 */
	public String[] getStringArray(String key) {
		String[] value = (String[]) data.get(key);

		return value;
	}

	public List getList(String key) {
		return (List) data.get(key);
	}

	public P8WcmPrefsLabel[] getLabelArray(String key) {
		P8WcmPrefsLabel[] value = (P8WcmPrefsLabel[]) data.get(key);

		return value;
	}

	/**
	 * The live key set of the data map, so removing keys through it changes this object.
	 */
	public Set getDataKeySet() {
		return data.keySet();
	}

	/**
	 * Hook run by loadObject after all children are stored, so subclasses can read data here;
	 * persist is an empty hook this class does not call.
	 */
	protected void initialize() {
	}

	protected void persist() {
	}

	public void load(String xml) throws Exception {
		Document doc = XMLUtil.getDocumentFromString(xml);
		load(doc);
	}

	public void load(InputStream in) throws Exception {
		Document doc = XMLUtil.getDocumentFromInputStream(in);
		load(doc);
	}

	public void load(Document doc) throws Exception {
		Element e = doc.getDocumentElement();
		loadObject(e);
	}

	public void load(Element element) throws Exception {
		loadObject(element);
	}

	/**
	 * Replaces objectKey and version with the element's attributes, which DOM returns as "" when
	 * absent; existing data entries are kept and overwritten only for matching keys.
	 */
	private void loadObject(Element objectElement) throws Exception {
		objectKey = objectElement.getAttribute("key");
		version = objectElement.getAttribute("version");

		List elements = XMLUtil.getChildElements(objectElement);
		int len = elements.size();

		// Only direct child elements are read; unknown element names are skipped, and a setting
		// whose text is null is not stored.
		for (int i = 0; i < len; i++) {
			Element e = (Element) elements.get(i);

			String key = e.getAttribute("key");
			String type = e.getNodeName();

			if (type.equals("object")) {
				String objectClass = e.getAttribute("class");
				// Nested entries bypass saveSetting; the child's own loadObject sets its element
				// key from its key attribute.
				P8WcmPrefsObject o = createPrefsObject(key, objectClass);
				o.loadObject(e);
				data.put(key, o);
			} else if (type.equals("array")) {
				String[] values = loadArray(e);
				data.put(key, values);
			} else if (type.equals("labelArray")) {
				P8WcmPrefsLabel[] labels = loadLabelArray(e);
				data.put(key, labels);
			} else if (type.equals("label")) {
				P8WcmPrefsLabel label = loadLabel(e);
				data.put(key, label);
			} else if (type.equals("list")) {
				List childObjects = loadList(e);
				data.put(key, childObjects);
			} else if (type.equals("setting")) {
				String value = XMLUtil.getElementText(e);
				if (value != null)
					data.put(key, value);
			}
		}

		initialize();
	}

	/**
	 * Every child element becomes a nested object whatever its name, built from its own key and
	 * class attributes.
	 */
	private List<P8WcmPrefsObject> loadList(Element e) throws Exception {
		List childElements = XMLUtil.getChildElements(e);
		int len = childElements.size();
		List<P8WcmPrefsObject> childObjects = new ArrayList<P8WcmPrefsObject>(len);

		for (int i = 0; i < len; i++) {
			Element child = (Element) childElements.get(i);

			String key = child.getAttribute("key");
			String sClass = child.getAttribute("class");
			P8WcmPrefsObject o = createPrefsObject(key, sClass);
			o.loadObject(child);
			childObjects.add(o);
		}
		return childObjects;
	}

	private P8WcmPrefsLabel[] loadLabelArray(Element e) {
		// getElementsByTagName matches descendants at any depth in document order, not only direct
		// children.
		NodeList valueNodes = e.getElementsByTagName("label");
		int len = valueNodes.getLength();
		P8WcmPrefsLabel[] arrayValues = new P8WcmPrefsLabel[len];

		for (int i = 0; i < len; i++) {
			Element valueElement = (Element) valueNodes.item(i);
			P8WcmPrefsLabel label = loadLabel(valueElement);
			arrayValues[i] = label;
		}

		return arrayValues;
	}

	private String[] loadArray(Element e) {
		// Value elements nested at any depth are collected too, in document order.
		NodeList valueNodes = e.getElementsByTagName("value");
		int len = valueNodes.getLength();
		String[] arrayValues = new String[len];

		for (int i = 0; i < len; i++) {
			Element valueElement = (Element) valueNodes.item(i);
			String value = XMLUtil.getElementText(valueElement);
			arrayValues[i] = value;
		}

		return arrayValues;
	}

	/**
	 * Classes outside the P8WcmPrefsObject hierarchy are ignored; each accepted call adds both map
	 * directions.
	 */
	public static void registerKey(String objectKey, Class<? extends P8WcmPrefsObject> c) {
		if (thisClass.isAssignableFrom(c)) {
			registryMap.put(objectKey, c);
			registryMap.put(c, objectKey);
		}
	}

	/**
	 * Lookup order: a registered key wins over the class attribute; a registered class that cannot
	 * be instantiated, a blank class name or an unknown class name all give a plain
	 * P8WcmPrefsObject.
	 */
	private static P8WcmPrefsObject createPrefsObject(String objectKey, String className) throws Exception {
		Class c = (Class) registryMap.get(objectKey);

		if (c != null) {
			try {
				return (P8WcmPrefsObject) c.newInstance();
			} catch (Exception e) {
			}
			return new P8WcmPrefsObject();
		}

		if (className == null || className.length() == 0)
			return new P8WcmPrefsObject();

		try {
			// After Class.forName succeeds, asSubclass throws ClassCastException for a class
			// outside this hierarchy and newInstance errors propagate, unlike the registered path.
			c = Class.forName(className);
		} catch (Exception e) {
			return new P8WcmPrefsObject();
		}

		// Only instantiate classes that are preference objects
		return (P8WcmPrefsObject) c.asSubclass(P8WcmPrefsObject.class).newInstance();
	}

	public static P8WcmPrefsObject loadPreferences(String xml) throws Exception {
		Document doc = XMLUtil.getDocumentFromString(xml);
		return loadPreferences(doc);
	}

	public static P8WcmPrefsObject loadPreferences(InputStream in) throws Exception {
		Document doc;
		// The stream is closed whether or not parsing succeeds.
		try {
			doc = XMLUtil.getDocumentFromInputStream(new BufferedInputStream(in));
		} finally {
			in.close();
		}
		return loadPreferences(doc);
	}

	/**
	 * Returns null when the root element is not named "object"; otherwise the root's key and class
	 * choose the instance type as for nested objects.
	 */
	public static P8WcmPrefsObject loadPreferences(Document doc) throws Exception {
		Element rootElement = doc.getDocumentElement();

		String key = rootElement.getAttribute("key");
		String type = rootElement.getNodeName();

		if ((type == null) || !type.equals("object"))
			return null;

		String sClass = rootElement.getAttribute("class");
		P8WcmPrefsObject prefsObject = createPrefsObject(key, sClass);
		prefsObject.loadObject(rootElement);

		return prefsObject;
	}

	/**
	 * Object.clone copies fields shallowly, so the clone shares the data and attributes maps with
	 * the original and a put on either shows in both.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * defaultResource comes from the resource child text via XMLUtil; each resource element with a
	 * non-empty locale attribute, at any depth, is also mapped under that locale string, with null
	 * text stored as "". Resources without a locale are left out of the map.
	 */
	public static P8WcmPrefsLabel loadLabel(Element e) {
		P8WcmPrefsLabel lbl = new P8WcmPrefsLabel();
		lbl.localizationKey = e.getAttribute("localizationKey");
		lbl.keyAttribute = e.getAttribute("key");

		lbl.resourceMap = new Hashtable<String, String>();

		lbl.defaultResource = XMLUtil.getChildElementText(e, "resource");
		NodeList resourceNodes = e.getElementsByTagName("resource");
		int len = resourceNodes.getLength();

		for (int i = 0; i < len; i++) {
			Element resourceElement = (Element) resourceNodes.item(i);
			String locale = resourceElement.getAttribute("locale");
			if (locale == null || locale.length() == 0) {
				continue;
			}
			String value = XMLUtil.getElementText(resourceElement);
			if (value == null) {
				value = "";
			}
			lbl.resourceMap.put(locale, value);
		}

		return lbl;
	}
}
