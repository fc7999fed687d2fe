// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import java.util.ArrayList;
import java.util.List;

import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.property.PropertyFilter;
import com.filenet.apiimpl.core.BatchItemHandleImpl;

/** Refreshes several objects in one call; a failure is kept with the object's handle. */
public class RetrievingBatch {

	private final List<BatchItemHandleImpl> items = new ArrayList<>();

	private RetrievingBatch() {
	}

	public static RetrievingBatch createRetrievingBatchInstance(Domain domain) {
		return new RetrievingBatch();
	}

	public BatchItemHandle add(IndependentObject object, PropertyFilter filter) {
		BatchItemHandleImpl h = new BatchItemHandleImpl(object);
		items.add(h);
		return h;
	}

	public void retrieveBatch() {
		for (BatchItemHandleImpl h : items)
			try {
				h.getObject().refresh();
			} catch (EngineRuntimeException e) {
				h.setException(e);
			}
	}

	public boolean hasExceptions() {
		for (BatchItemHandle h : items)
			if (h.hasException())
				return true;
		return false;
	}

	/** The handles of the object (all handles for null). */
	public List<BatchItemHandle> getBatchItemHandles(IndependentObject object) {
		List<BatchItemHandle> l = new ArrayList<>();
		for (BatchItemHandle h : items)
			if (object == null || h.getObject() == object)
				l.add(h);
		return l;
	}
}
