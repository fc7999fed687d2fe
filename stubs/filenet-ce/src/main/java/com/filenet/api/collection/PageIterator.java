// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.collection;

public interface PageIterator {
	Object[] getCurrentPage();
	byte[] getCurrentPageCheckpoint();
	byte[] getNextPageCheckpoint();
	int getElementCount();
	int getPageSize();
	void setPageSize(int pageSize);
	Integer getTotalCount();
	boolean nextPage();
	void reset();
}
