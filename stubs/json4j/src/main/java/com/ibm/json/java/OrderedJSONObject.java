/*
 * Stand-in for the JSON library (com.ibm.json.java) that the project imports; that library is not
 * served from a public registry. Written from the project's own calls: only what they use.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object that keeps its members in the order they were first put (or parsed), so that
 * serialize writes them in that order. The members live in a LinkedHashMap; every public map
 * method goes to it.
 */
@SuppressWarnings({ "rawtypes", "unchecked", "serial" })
public class OrderedJSONObject extends JSONObject {

	private LinkedHashMap members = new LinkedHashMap();

	public OrderedJSONObject() {
	}

	/** Parses a JSON object; it and every object nested in it keep the order of the text. */
	public static OrderedJSONObject parse(String str) throws IOException {
		return parse(new StringReader(str));
	}

	public static OrderedJSONObject parse(InputStream is) throws IOException {
		return parse(new InputStreamReader(is, StandardCharsets.UTF_8));
	}

	public static OrderedJSONObject parse(Reader reader) throws IOException {
		return (OrderedJSONObject) new Parser(reader, true).parseObject();
	}

	@Override public int size() { return members.size(); }
	@Override public boolean isEmpty() { return members.isEmpty(); }
	@Override public boolean containsKey(Object key) { return members.containsKey(key); }
	@Override public boolean containsValue(Object value) { return members.containsValue(value); }
	@Override public Object get(Object key) { return members.get(key); }
	@Override public Object getOrDefault(Object key, Object def) { return members.getOrDefault(key, def); }
	@Override public Object put(Object key, Object value) { return members.put(key, value); }
	@Override public void putAll(Map m) { members.putAll(m); }
	@Override public Object putIfAbsent(Object key, Object value) { return members.putIfAbsent(key, value); }
	@Override public Object remove(Object key) { return members.remove(key); }
	@Override public boolean remove(Object key, Object value) { return members.remove(key, value); }
	@Override public Object replace(Object key, Object value) { return members.replace(key, value); }
	@Override public boolean replace(Object key, Object oldValue, Object newValue) { return members.replace(key, oldValue, newValue); }
	@Override public void replaceAll(java.util.function.BiFunction f) { members.replaceAll(f); }
	@Override public Object computeIfAbsent(Object key, java.util.function.Function f) { return members.computeIfAbsent(key, f); }
	@Override public Object computeIfPresent(Object key, java.util.function.BiFunction f) { return members.computeIfPresent(key, f); }
	@Override public Object compute(Object key, java.util.function.BiFunction f) { return members.compute(key, f); }
	@Override public Object merge(Object key, Object value, java.util.function.BiFunction f) { return members.merge(key, value, f); }
	@Override public void forEach(java.util.function.BiConsumer action) { members.forEach(action); }
	@Override public void clear() { members.clear(); }
	@Override public Set keySet() { return members.keySet(); }
	@Override public Collection values() { return members.values(); }
	@Override public Set entrySet() { return members.entrySet(); }

	@Override
	public Object clone() {
		OrderedJSONObject copy = (OrderedJSONObject) super.clone();
		copy.members = (LinkedHashMap) members.clone();
		return copy;
	}
}
