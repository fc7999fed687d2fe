/*
 * Holds a Box metadata template id as a key plus a scope, parsed from or printed as a single
 * string, with an equality that ignores the scope's case.
 */
package com.ibm.ecm.util.box;

import java.util.StringTokenizer;

// Composite template id of the form key,scope
public class BoxTemplateId {
	public static final String SEPARATOR = ",";
	private String key = null;
	private String scope = null;
	
	public BoxTemplateId(String key, String scope) {
		this.key = key;
		this.scope = scope;
	}
	
	/**
	 * Example: "abc,enterprise" gives key abc and scope enterprise, and "abc" gives key abc with a
	 * null scope. Tokens after the second are ignored and empty ones are skipped, so ",x" gives
	 * key x with a null scope.
	 */
	public BoxTemplateId(String compositeId) {
		if(isBoxTemplateId(compositeId)) {
			StringTokenizer tokenizer = new StringTokenizer(compositeId, BoxTemplateId.SEPARATOR);
			key = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
			scope = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
		}
		else {
			key = compositeId;
		}
	}
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getScope() {
		return scope;
	}
	public void setScope(String scope) {
		this.scope = scope;
	}
	
	/**
	 * Both parts are required, so an id parsed from a string without a comma is invalid.
	 */
	public boolean isValid() {
		return (key != null && scope != null);
	}
	
	/**
	 * Throws NullPointerException for a null id.
	 */
	public static boolean isBoxTemplateId(String id) {
		return (id.indexOf(BoxTemplateId.SEPARATOR) != -1);
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return new BoxTemplateId(key, scope);
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof BoxTemplateId) {
			BoxTemplateId id = (BoxTemplateId)o;
			// The key is compared case-sensitively and the scope ignoring case. A null key on
			// this side throws NullPointerException; a null scope equals only a null scope.
			return (key.equals(id.key) && (scope == null ? id.scope == null : scope.equalsIgnoreCase(id.scope)));
		}

		return false;
	}
	
	@Override
	public int hashCode() {
		int h = (key == null) ? 0 : key.hashCode();
		if(scope != null) {
			for(int i = 0; i < scope.length(); i++) {
				// Hashes each scope character in lower case, so ids whose scopes differ only in
				// case, which equals treats as equal, get the same hash.
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(scope.charAt(i)));
			}
		}
		return h;
	}
	
	@Override
	public String toString() {
		// A null part prints as null: key abc with no scope gives "abc,null".
		return key + BoxTemplateId.SEPARATOR + scope;
	}
}
