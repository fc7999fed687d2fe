package com.ibm.ecm.search.p8;

import com.filenet.api.collection.EngineSet;
import com.filenet.api.collection.PageIterator;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * Gives the search code one place to ask which search features the content engine client in use
 * offers, and to call them.
 * <ul>
 * <li>Cascade: the client resumes result pages from checkpoint data, so paged searches continue
 * from a checkpoint instead of keeping a pager in the session, and content searches use the
 * Lucene dialect.</li>
 * <li>Stored searches: this client runs searches from the SQL that the search runner builds; it
 * has no call that runs a stored search document with search parameters. Callers then build the
 * SQL themselves.</li>
 * </ul>
 */
public class P8CeSearchUtilProxy {

	/**
	 * Content search errors: every exception code of the client whose name starts with CBR_, except
	 * the full text row limit, which callers report on its own.
	 */
	private static final Set<ExceptionCode> CONTENT_SEARCH_CODES = findExceptionCodes("CBR_", null);

	/**
	 * Query too long errors: every exception code of the client whose name ends with
	 * LENGTH_EXCEEDED.
	 */
	private static final Set<ExceptionCode> MAX_LENGTH_CODES = findExceptionCodes(null, "LENGTH_EXCEEDED");

	static {
		CONTENT_SEARCH_CODES.remove(ExceptionCode.CBR_FULLTEXTROWLIMIT_EXCEEDED);
	}

	private static Set<ExceptionCode> findExceptionCodes(String prefix, String suffix) {
		Set<ExceptionCode> codes = new HashSet<ExceptionCode>();
		for (Field field : ExceptionCode.class.getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) || !ExceptionCode.class.isAssignableFrom(field.getType()))
				continue;
			String name = field.getName();
			if ((prefix != null && name.startsWith(prefix)) || (suffix != null && name.endsWith(suffix))) {
				try {
					codes.add((ExceptionCode) field.get(null));
				} catch (IllegalAccessException e) {
					// a code that cannot be read is left out
				}
			}
		}
		return codes;
	}

	/**
	 * True: result pages of this client are resumed from checkpoints.
	 */
	public static boolean isCascadeSupported() {
		return true;
	}

	/**
	 * False: this client runs SQL searches only.
	 */
	public static boolean isStoredSearchSupported() {
		return false;
	}

	/**
	 * Fetches the stored search document with the given item id (class,objectStore,id or a plain
	 * id) from the object store.
	 */
	public static Document getStoredSearch(ObjectStore objectStore, String storedSearchId) {
		return Factory.Document.fetchInstance(objectStore, new Id(P8Util.getObjectIdentity(storedSearchId)), null);
	}

	/**
	 * Fetches the stored search with the given id from the object store.
	 */
	public static IndependentlyPersistableObject fetchStoredSearch(ObjectStore objectStore, Id id) {
		return Factory.Document.fetchInstance(objectStore, id, null);
	}

	/**
	 * Search parameters for running a stored search. Without stored search support there are none,
	 * so this returns null and the caller's continuation data carries SQL instead.
	 */
	public static Object convertToCeSearchParameters(P8Connection connection, P8SearchDefinition.SearchClause searchClause, String orderBy,
			boolean orderDescending, boolean applyValues) {
		return null;
	}

	/**
	 * Runs a stored search. Without stored search support this returns null, which tells the
	 * caller to run its SQL for the same part of the search.
	 */
	public static EngineSet executeStoredSearch(SearchScope searchScope, Document storedSearch, String fromClass, Object searchParameters,
			int pageSize, PropertyFilter propertyFilter, boolean orderByRank) {
		return null;
	}

	/**
	 * The checkpoint of the page after the current one, or null when there is no iterator.
	 */
	public static byte[] getNextPageCheckpoint(PageIterator pageIterator) {
		if (pageIterator == null)
			return null;
		return pageIterator.getNextPageCheckpoint();
	}

	/**
	 * Resumes a page iterator from checkpoint data, as the connection's user.
	 */
	public static PageIterator resumePageIterator(P8Connection connection, byte[] checkpoint) {
		return Factory.PageIterator.resumeInstance(connection.getCEConnection(), checkpoint);
	}

	public static boolean isContentSearchInvalidException(EngineRuntimeException e) {
		return e != null && CONTENT_SEARCH_CODES.contains(e.getExceptionCode());
	}

	public static boolean isMaxLengthExceededException(EngineRuntimeException e) {
		return e != null && MAX_LENGTH_CODES.contains(e.getExceptionCode());
	}
}
