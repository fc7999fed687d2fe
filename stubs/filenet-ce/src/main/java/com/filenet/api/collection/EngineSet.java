// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.collection;

import java.util.Iterator;

public interface EngineSet {
	Iterator iterator();
	boolean isEmpty();
	PageIterator pageIterator();
}
