// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.util;

import java.util.UUID;

import com.filenet.api.constants.DatabaseType;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;

/** An object id: a GUID written as {XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}. */
public final class Id implements Comparable<Id> {

	public static final Id ZERO_ID = new Id("{00000000-0000-0000-0000-000000000000}");

	private final UUID uuid;

	/** Parses an id with or without braces; an engine error (E_BAD_VALUE) when it is none. */
	public Id(String id) {
		String s = digits(id);
		if (s == null)
			throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, "not an id: " + id);
		uuid = UUID.fromString(s);
	}

	/** The GUID of an id written with or without braces, or null when it is none. */
	private static String digits(String id) {
		String s = id == null ? "" : id.trim();
		if (s.startsWith("{") && s.endsWith("}"))
			s = s.substring(1, s.length() - 1);
		return s.matches("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}") ? s : null;
	}

	public static Id createId() {
		return new Id(UUID.randomUUID().toString());
	}

	/** A new id; ids are random for every database type here. */
	public static Id createSequentialId(DatabaseType type) {
		return createId();
	}

	public static boolean isId(String id) {
		return digits(id) != null;
	}

	public static Id asIdOrNull(String id) {
		return isId(id) ? new Id(id) : null;
	}

	public int compareTo(Id other) {
		return uuid.compareTo(other.uuid);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Id && ((Id) o).uuid.equals(uuid);
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}

	@Override
	public String toString() {
		return "{" + uuid.toString().toUpperCase() + "}";
	}
}
