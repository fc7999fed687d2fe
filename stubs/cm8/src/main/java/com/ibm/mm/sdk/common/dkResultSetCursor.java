// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** A cursor over query results. */
public interface dkResultSetCursor {
	boolean isValid() throws DKException, Exception;
	boolean isEnd() throws DKException, Exception;
	DKDDO fetchNext() throws DKException, Exception;
	void close() throws DKException, Exception;
	void destroy() throws DKException, Exception;
}
