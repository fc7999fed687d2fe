// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import java.util.ArrayList;
import java.util.List;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.PropertyFilter;
import com.filenet.apiimpl.core.BatchItemHandleImpl;

/** Saves several objects in one call, in the order they were added. */
public class UpdatingBatch {

	private final RefreshMode refreshMode;
	private final List<BatchItemHandle> items = new ArrayList<>();
	private int saved;

	private UpdatingBatch(RefreshMode refreshMode) {
		this.refreshMode = refreshMode;
	}

	public static UpdatingBatch createUpdatingBatchInstance(Domain domain, RefreshMode refreshMode) {
		return new UpdatingBatch(refreshMode);
	}

	public BatchItemHandle add(IndependentlyPersistableObject object, PropertyFilter filter) {
		BatchItemHandle h = new BatchItemHandleImpl(object);
		items.add(h);
		return h;
	}

	public boolean hasPendingExecute() {
		return items.size() > saved;
	}

	/** The handles of the object (all handles for null). */
	public List<BatchItemHandle> getBatchItemHandles(IndependentlyPersistableObject object) {
		List<BatchItemHandle> l = new ArrayList<>();
		for (BatchItemHandle h : items)
			if (object == null || h.getObject() == object)
				l.add(h);
		return l;
	}

	/** Saves every object not saved yet; the first failure stops the batch and is thrown. The handles stay for the caller. */
	public void updateBatch() {
		if (!hasPendingExecute())
			throw new EngineRuntimeException(ExceptionCode.API_EMPTY_BATCH);
		for (BatchItemHandle h : items.subList(saved, items.size()))
			((IndependentlyPersistableObject) h.getObject()).save(refreshMode);
		saved = items.size();
	}
}
