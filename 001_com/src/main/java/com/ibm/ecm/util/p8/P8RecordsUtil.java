package com.ibm.ecm.util.p8;

import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;

import java.util.Iterator;

/**
 * Tells what part an object store plays for records management: a file plan (the store that holds
 * the record categories), a content store enabled for records (its documents carry the
 * RecordInformation property), or neither.
 */
public class P8RecordsUtil {

	/**
	 * The class that only a file plan object store defines.
	 */
	private static final String FILE_PLAN_CLASS = "RecordCategory";

	/**
	 * The document property that a records-enabled content store adds.
	 */
	private static final String RECORD_INFORMATION = P8CustomPropertyNames.RECORD_INFORMATION;

	public enum RecordRepositoryType {
		None, Content, FilePlan
	}

	/**
	 * Data model of a file plan object store.
	 */
	public enum DatamodelType {
		Base
	}

	/**
	 * A null object store is of type None.
	 */
	public static RecordRepositoryType getRecordRepositoryType(ObjectStore objectStore) {
		if (objectStore == null)
			return RecordRepositoryType.None;

		if (definesClass(objectStore, FILE_PLAN_CLASS))
			return RecordRepositoryType.FilePlan;

		ClassDescription documentClass = getClassDescription(objectStore, "Document");
		if (documentClass != null) {
			Iterator<?> i = documentClass.get_PropertyDescriptions().iterator();
			while (i.hasNext()) {
				PropertyDescription pd = (PropertyDescription) i.next();
				if (RECORD_INFORMATION.equals(pd.get_SymbolicName()))
					return RecordRepositoryType.Content;
			}
		}
		return RecordRepositoryType.None;
	}

	/**
	 * The data model of a file plan object store. Only the base data model is known here, so every
	 * file plan is reported with it.
	 */
	public static DatamodelType getDatamodelType(ObjectStore objectStore) {
		return DatamodelType.Base;
	}

	private static boolean definesClass(ObjectStore objectStore, String className) {
		return getClassDescription(objectStore, className) != null;
	}

	/**
	 * Returns null when the object store does not define the class.
	 */
	private static ClassDescription getClassDescription(ObjectStore objectStore, String className) {
		try {
			return P8Util.getCachedCD(objectStore, className);
		} catch (Exception e) {
			return null;
		}
	}
}
