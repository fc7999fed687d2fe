package com.ibm.ecm.search.p8;

import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.SearchTemplateBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between the search template (what the client sends) and the search definition, and
 * tests on the classes and conditions of a search definition.
 */
public class P8SearchUtil {

	/**
	 * The definition operator of a template operator (EQUAL, NOTEQUAL, LIKE, ...); null for an
	 * unknown one.
	 */
	public static P8SearchDefinition.Operator convertP8SearchTemplateOperator(String operator) {
		if (operator == null)
			return null;
		if (operator.equals("EQUAL"))
			return P8SearchDefinition.Operator.eq;
		if (operator.equals("NOTEQUAL"))
			return P8SearchDefinition.Operator.neq;
		if (operator.equals("LIKE"))
			return P8SearchDefinition.Operator.like;
		if (operator.equals("NOTLIKE"))
			return P8SearchDefinition.Operator.notlike;
		if (operator.equals("LESS"))
			return P8SearchDefinition.Operator.lt;
		if (operator.equals("LESSOREQUAL"))
			return P8SearchDefinition.Operator.lte;
		if (operator.equals("GREATER"))
			return P8SearchDefinition.Operator.gt;
		if (operator.equals("GREATEROREQUAL"))
			return P8SearchDefinition.Operator.gte;
		if (operator.equals("IN"))
			return P8SearchDefinition.Operator.in;
		if (operator.equals("NOTIN"))
			return P8SearchDefinition.Operator.notin;
		if (operator.equals("INANY"))
			return P8SearchDefinition.Operator.inany;
		if (operator.equals("NULL"))
			return P8SearchDefinition.Operator.isnull;
		if (operator.equals("NOTNULL"))
			return P8SearchDefinition.Operator.isnotnull;
		if (operator.equals("BETWEEN"))
			return P8SearchDefinition.Operator.between;
		if (operator.equals("NOTBETWEEN"))
			return P8SearchDefinition.Operator.notbetween;
		if (operator.equals("STARTSWITH"))
			return P8SearchDefinition.Operator.startswith;
		if (operator.equals("ENDSWITH"))
			return P8SearchDefinition.Operator.endswith;
		if (operator.equals("CONTAINS"))
			return P8SearchDefinition.Operator.contains;
		return null;
	}

	/**
	 * The template operator of a definition operator; the inverse of
	 * convertP8SearchTemplateOperator.
	 */
	static String convertP8SearchDefinitionOperator(P8SearchDefinition.Operator operator) {
		if (operator == null)
			return null;
		switch (operator) {
		case eq:
			return "EQUAL";
		case neq:
			return "NOTEQUAL";
		case like:
			return "LIKE";
		case notlike:
			return "NOTLIKE";
		case lt:
			return "LESS";
		case lte:
			return "LESSOREQUAL";
		case gt:
			return "GREATER";
		case gte:
			return "GREATEROREQUAL";
		case in:
			return "IN";
		case notin:
			return "NOTIN";
		case inany:
			return "INANY";
		case isnull:
			return "NULL";
		case isnotnull:
			return "NOTNULL";
		case between:
			return "BETWEEN";
		case notbetween:
			return "NOTBETWEEN";
		case startswith:
			return "STARTSWITH";
		case endswith:
			return "ENDSWITH";
		case contains:
			return "CONTAINS";
		default:
			return null;
		}
	}

	/**
	 * The definition data type of a template data type (xs:...); strings for any other.
	 */
	public static P8SearchDefinition.DataType convertP8SearchTemplateDataType(String dataType) {
		if (dataType == null)
			return P8SearchDefinition.DataType.typestring;
		if (dataType.equals("xs:timestamp") || dataType.equals("xs:date") || dataType.equals("xs:time"))
			return P8SearchDefinition.DataType.typedate;
		if (dataType.equals("xs:boolean"))
			return P8SearchDefinition.DataType.typeboolean;
		if (dataType.equals("xs:double") || dataType.equals("xs:decimal"))
			return P8SearchDefinition.DataType.typedouble;
		if (dataType.equals("xs:integer") || dataType.equals("xs:long") || dataType.equals("xs:short"))
			return P8SearchDefinition.DataType.typelong;
		if (dataType.equals("xs:guid"))
			return P8SearchDefinition.DataType.typeguid;
		if (dataType.equals("xs:reference") || dataType.equals("xs:object"))
			return P8SearchDefinition.DataType.typeobject;
		if (dataType.equals("xs:binary"))
			return P8SearchDefinition.DataType.typebinary;
		return P8SearchDefinition.DataType.typestring;
	}

	/**
	 * The template data type (xs:...) of a definition data type.
	 */
	static String convertP8SearchDefinitionDataType(P8SearchDefinition.DataType dataType) {
		if (dataType == null)
			return "xs:string";
		switch (dataType) {
		case typedate:
			return "xs:timestamp";
		case typeboolean:
			return "xs:boolean";
		case typedouble:
			return "xs:double";
		case typelong:
			return "xs:integer";
		case typeguid:
			return "xs:guid";
		case typeobject:
			return "xs:reference";
		default:
			return "xs:string";
		}
	}

	/**
	 * Puts the LIKE wildcard where the operator needs it: after the value for startswith, before it
	 * for endswith, on both sides for like and notlike. Empty values are returned as they are.
	 */
	public static String convertLikeValue(String value, P8SearchDefinition.Operator operator) {
		if (value == null || value.length() == 0)
			return value;
		if (operator == P8SearchDefinition.Operator.startswith)
			return value + "%";
		if (operator == P8SearchDefinition.Operator.endswith)
			return "%" + value;
		return "%" + value + "%";
	}

	/**
	 * True when the classes ask for every class: none are (selected), or the only one is the root
	 * class of its object type (Document, Folder) with its subclasses. Takes the classes of a
	 * template (SearchTemplate.SearchClass) or of a definition (P8SearchDefinition.Subclass).
	 */
	public static boolean isSearchingAllClasses(List<?> classes) {
		List<Object> selected = selectedClasses(classes);
		if (selected.isEmpty())
			return true;
		if (selected.size() > 1)
			return false;
		Object c = selected.get(0);
		String name;
		SearchTemplateBase.ObjectType objectType;
		boolean searchSubclasses;
		if (c instanceof P8SearchDefinition.Subclass) {
			P8SearchDefinition.Subclass subclass = (P8SearchDefinition.Subclass) c;
			name = subclass.getName();
			objectType = subclass.getObjectType();
			searchSubclasses = subclass.isSearchSubclasses();
		} else {
			SearchTemplate.SearchClass searchClass = (SearchTemplate.SearchClass) c;
			name = searchClass.getName();
			objectType = searchClass.getObjectType();
			searchSubclasses = searchClass.isSearchSubclasses();
		}
		boolean rootClass = (objectType == SearchTemplateBase.ObjectType.document && "Document".equals(name))
				|| (objectType == SearchTemplateBase.ObjectType.folder && "Folder".equals(name));
		return rootClass && searchSubclasses;
	}

	private static List<Object> selectedClasses(List<?> classes) {
		List<Object> selected = new ArrayList<Object>();
		if (classes != null) {
			for (Object c : classes) {
				if (c instanceof P8SearchDefinition.Subclass && ((P8SearchDefinition.Subclass) c).isUnselected())
					continue;
				selected.add(c);
			}
		}
		return selected;
	}

	/**
	 * True when a single class with its subclasses is searched, which the FROM clause covers.
	 */
	public static boolean isSearchingInOneSubclassTree(List<P8SearchDefinition.Subclass> classes) {
		return classes != null && classes.size() == 1 && !classes.get(0).isUnselected() && classes.get(0).isSearchSubclasses();
	}

	/**
	 * True when the search clause of a search made here asks for all conditions to match: its
	 * where clause is a single condition or conditions joined by and.
	 */
	public static boolean isIcnMatchAllSearchClause(P8SearchDefinition.SearchClause searchClause) {
		if (searchClause == null)
			return true;
		P8SearchDefinition.Clause where = searchClause.getWhereClause();
		if (where instanceof P8SearchDefinition.Container && where != P8SearchDefinition.COMMON_CLAUSE) {
			P8SearchDefinition.Container container = (P8SearchDefinition.Container) where;
			return container.isInclude() || container.getJoin() == P8SearchDefinition.Operator.and;
		}
		return true;
	}

	/**
	 * True for the conditions a set operator (in, not in, in any) was exploded into.
	 */
	public static boolean isWhereClauseContainerIncludeCondition(P8SearchDefinition.Container container) {
		return container != null && container.isInclude();
	}

	/**
	 * True for the conditions a range (between, not between) was exploded into.
	 */
	public static boolean isWhereClauseContainerRangeCondition(P8SearchDefinition.Container container) {
		return container != null && container.isRange();
	}
}
