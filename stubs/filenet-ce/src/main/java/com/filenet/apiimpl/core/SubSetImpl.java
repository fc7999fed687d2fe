// Stand-in for the content-engine client API (com.filenet.api): sets of objects and rows, read page by page.
package com.filenet.apiimpl.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.filenet.api.collection.AnnotationSet;
import com.filenet.api.collection.ChoiceListSet;
import com.filenet.api.collection.ClassDefinitionSet;
import com.filenet.api.collection.ClassDescriptionSet;
import com.filenet.api.collection.ClassWorkflowSubscriptionSet;
import com.filenet.api.collection.DocumentSet;
import com.filenet.api.collection.EventSet;
import com.filenet.api.collection.FolderSet;
import com.filenet.api.collection.GroupSet;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.InstanceWorkflowSubscriptionSet;
import com.filenet.api.collection.MarkingSetSet;
import com.filenet.api.collection.ObjectStoreSet;
import com.filenet.api.collection.PEConnectionPointSet;
import com.filenet.api.collection.PageIterator;
import com.filenet.api.collection.PropertyTemplateSet;
import com.filenet.api.collection.RealmSet;
import com.filenet.api.collection.ReferentialContainmentRelationshipSet;
import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.collection.SecurityPolicySet;
import com.filenet.api.collection.UserSet;
import com.filenet.api.exception.ExceptionCode;

/** The result of a search or of a property that holds a set of objects. */
public class SubSetImpl implements IndependentObjectSet, AnnotationSet, ChoiceListSet, ClassDefinitionSet, ClassDescriptionSet,
		ClassWorkflowSubscriptionSet, DocumentSet, EventSet, FolderSet, GroupSet, InstanceWorkflowSubscriptionSet, MarkingSetSet,
		ObjectStoreSet, PEConnectionPointSet, PropertyTemplateSet, RealmSet, ReferentialContainmentRelationshipSet, RepositoryRowSet,
		SecurityPolicySet, UserSet {

	final List<?> elements;
	final int pageSize;

	SubSetImpl(List<?> elements) {
		this(elements, 50);
	}

	SubSetImpl(List<?> elements, Integer pageSize) {
		// The whole result is copied into memory when the set is made, and pages are cut from that
		// copy, whereas the library fetches the pages of a search from the server as they are
		// read.
		this.elements = new ArrayList<>(elements);
		this.pageSize = pageSize == null || pageSize <= 0 ? 50 : pageSize;
	}

	public Iterator iterator() {
		return elements.iterator();
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public PageIterator pageIterator() {
		return new PageIteratorImpl(elements, pageSize, 0);
	}

	/** Pages over the elements; a checkpoint names the position so that a later call can resume. */
	static final class PageIteratorImpl implements PageIterator {
		/**
		 * A checkpoint here is only a random key into this in-memory table, which keeps the latest
		 * 1000 entries. An older checkpoint, or one from another JVM, makes resume throw
		 * API_CHECKPOINT_UNSUPPORTED. In the library, a checkpoint does not expire after a count
		 * of later checkpoints.
		 */
		private static final Map<String, PageIteratorImpl> CHECKPOINTS = new LinkedHashMap<String, PageIteratorImpl>() {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, PageIteratorImpl> eldest) {
				return size() > 1000;
			}
		};

		private final List<?> elements;
		private int pageSize;
		private final int start;
		private int position = -1;
		private Object[] page;

		PageIteratorImpl(List<?> elements, int pageSize, int start) {
			this.elements = elements;
			this.pageSize = pageSize;
			this.start = start;
		}

		public boolean nextPage() {
			int from = position < 0 ? start : position + (page == null ? 0 : page.length);
			if (from >= elements.size()) {
				page = null;
				return false;
			}
			position = from;
			page = elements.subList(from, Math.min(elements.size(), from + pageSize)).toArray();
			return true;
		}

		public Object[] getCurrentPage() {
			return page == null ? new Object[0] : page;
		}

		public int getElementCount() {
			return page == null ? 0 : page.length;
		}

		public int getPageSize() {
			return pageSize;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize <= 0 ? 50 : pageSize;
		}

		public Integer getTotalCount() {
			return elements.size();
		}

		public void reset() {
			position = -1;
			page = null;
		}

		public byte[] getCurrentPageCheckpoint() {
			return checkpoint(position < 0 ? start : position);
		}

		public byte[] getNextPageCheckpoint() {
			return checkpoint(position < 0 ? start : position + getElementCount());
		}

		private byte[] checkpoint(int at) {
			String key = UUID.randomUUID().toString();
			synchronized (CHECKPOINTS) {
				CHECKPOINTS.put(key, new PageIteratorImpl(elements, pageSize, at));
			}
			return key.getBytes(StandardCharsets.UTF_8);
		}

		/** The page iterator a checkpoint was taken from, positioned before the checkpoint's page. */
		static PageIterator resume(byte[] checkpoint) {
			PageIteratorImpl p;
			synchronized (CHECKPOINTS) {
				p = checkpoint == null ? null : CHECKPOINTS.get(new String(checkpoint, StandardCharsets.UTF_8));
			}
			if (p == null)
				throw Engine.error(ExceptionCode.API_CHECKPOINT_UNSUPPORTED);
			return new PageIteratorImpl(p.elements, p.pageSize, p.start);
		}
	}
}
