// Stand-in for the content-engine client API (com.filenet.api): the list values of properties.
package com.filenet.apiimpl.core;

import java.util.ArrayList;
import java.util.List;

import com.filenet.api.collection.AccessPermissionDescriptionList;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ActiveMarkingList;
import com.filenet.api.collection.AddOnInstallationRecordList;
import com.filenet.api.collection.BinaryList;
import com.filenet.api.collection.BooleanList;
import com.filenet.api.collection.ChoiceList;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.DateTimeList;
import com.filenet.api.collection.DependentObjectList;
import com.filenet.api.collection.ExternalIdentityList;
import com.filenet.api.collection.Float64List;
import com.filenet.api.collection.IdList;
import com.filenet.api.collection.Integer32List;
import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.collection.MarkingList;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.collection.SecurityTemplateList;
import com.filenet.api.collection.StringList;
import com.filenet.api.collection.SubscribedEventList;

/** A list of dependent objects; the nested classes are the lists of plain values. */
@SuppressWarnings({ "rawtypes", "serial" })
public class SubListImpl extends ArrayList implements DependentObjectList, AccessPermissionDescriptionList, AccessPermissionList,
		ActiveMarkingList, AddOnInstallationRecordList, ChoiceList, ContentElementList, ExternalIdentityList, LocalizedStringList,
		MarkingList, PropertyDefinitionList, PropertyDescriptionList, SecurityTemplateList, SubscribedEventList {

	/** An empty list of the same kind as the given one (for a plain list: of the kind of its elements). */
	@SuppressWarnings("unchecked")
	static List<Object> sameKind(List<?> list) {
		if (!list.getClass().getName().startsWith("java."))
			try {
				return (List<Object>) list.getClass().getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				return new SubListImpl();
			}
		Object first = list.isEmpty() ? null : list.get(0);
		if (first instanceof String)
			return new StringListImpl();
		if (first instanceof com.filenet.api.util.Id)
			return new IdListImpl();
		if (first instanceof Integer)
			return new Integer32ListImpl();
		if (first instanceof Double)
			return new Float64ListImpl();
		if (first instanceof Boolean)
			return new BooleanListImpl();
		if (first instanceof java.util.Date)
			return new DateTimeListImpl();
		if (first instanceof byte[])
			return new BinaryListImpl();
		return new SubListImpl();
	}

	public static class StringListImpl extends ArrayList implements StringList {
	}

	public static class IdListImpl extends ArrayList implements IdList {
	}

	public static class Integer32ListImpl extends ArrayList implements Integer32List {
	}

	public static class Float64ListImpl extends ArrayList implements Float64List {
	}

	public static class BooleanListImpl extends ArrayList implements BooleanList {
	}

	public static class DateTimeListImpl extends ArrayList implements DateTimeList {
	}

	public static class BinaryListImpl extends ArrayList implements BinaryList {
	}
}
