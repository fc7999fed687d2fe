package com.ibm.ecm.search.p8;

import com.ibm.ecm.util.SearchCriterion;
import com.ibm.ecm.util.SearchTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/**
 * Turns the text criteria of a search template into the content clauses of a search definition.
 */
public class P8TextSearchUtil {

	/**
	 * The text search type of the repository named by the request (see
	 * {@link com.ibm.ecm.util.p8.P8TextSearchUtil}).
	 */
	public static String getTextSearchType(HttpServletRequest request) {
		return com.ibm.ecm.util.p8.P8TextSearchUtil.getTextSearchType(request);
	}

	/**
	 * The content item for a text criterion. The criterion's operator picks how the words are
	 * combined: "all" or "any" of them, "near" (or "proximity") each other within the proximity
	 * distance; any other operator takes the text as one query term. Words in double quotes form a
	 * phrase. Null when there is no text.
	 * 
	 * @param assignItemId
	 *            give the item the criterion's item id, or a new one when it has none
	 */
	public static P8SearchDefinition.Clause createContentClause(SearchTemplate.TextSearchCriterion criterion, boolean cascade,
			P8SearchDefinition.SearchClause searchClause, boolean assignItemId) {
		if (criterion == null || criterion.getText() == null || criterion.getText().trim().length() == 0)
			return null;

		String operator = criterion.getOperator();
		P8SearchDefinition.GroupAction groupAction = P8SearchDefinition.GroupAction.none;
		boolean proximity = false;
		if ("all".equalsIgnoreCase(operator)) {
			groupAction = P8SearchDefinition.GroupAction.all;
		} else if ("any".equalsIgnoreCase(operator)) {
			groupAction = P8SearchDefinition.GroupAction.any;
		} else if ("near".equalsIgnoreCase(operator) || "proximity".equalsIgnoreCase(operator)) {
			groupAction = cascade ? P8SearchDefinition.GroupAction.any : P8SearchDefinition.GroupAction.near;
			proximity = true;
		}

		P8SearchDefinition.ContentClauseItem item = new P8SearchDefinition.ContentClauseItem(groupAction, P8SearchDefinition.RequiredState.none,
				null);
		if (proximity)
			item.setSearchModifierProximity(cascade, criterion.getProximityDistance());
		addTerms(item, criterion.getText(), groupAction == P8SearchDefinition.GroupAction.none);
		item.setSearchClause(searchClause);
		if (assignItemId)
			item.setItemId(criterion.getItemId() != null ? criterion.getItemId() : UUID.randomUUID().toString());
		return item;
	}

	/**
	 * The content clause for property text criteria (CONTAINS on a property): one item searching
	 * the text of each property, joined by and. Criteria without a value are left out; null when
	 * none is left.
	 */
	public static P8SearchDefinition.Clause createContentClause(List<SearchCriterion> propertyTextCriteria, boolean cascade,
			P8SearchDefinition.SearchClause searchClause, boolean assignItemId) {
		List<P8SearchDefinition.Clause> items = new ArrayList<P8SearchDefinition.Clause>();
		if (propertyTextCriteria != null) {
			for (SearchCriterion criterion : propertyTextCriteria) {
				String[] values = criterion.getValues();
				String text = values == null || values.length == 0 ? null : values[0];
				if (text == null || text.trim().length() == 0)
					continue;
				P8SearchDefinition.ContentClauseItem item = cascade ? new P8SearchDefinition.ContentClauseItem(
						P8SearchDefinition.GroupAction.all, P8SearchDefinition.RequiredState.none, criterion.getName())
						: new P8SearchDefinition.VerityClauseInItem(criterion.getName());
				addTerms(item, text, false);
				item.setSearchClause(searchClause);
				if (assignItemId)
					item.setItemId(criterion.getItemId() != null ? criterion.getItemId() : UUID.randomUUID().toString());
				items.add(item);
			}
		}
		if (items.isEmpty())
			return null;
		if (items.size() == 1)
			return items.get(0);
		P8SearchDefinition.Container container = new P8SearchDefinition.Container(P8SearchDefinition.Operator.and);
		container.setSearchClause(searchClause);
		for (P8SearchDefinition.Clause item : items)
			container.addClause(item);
		return container;
	}

	/**
	 * Adds the words and quoted phrases of the text as terms; as a single term when asked.
	 */
	private static void addTerms(P8SearchDefinition.ContentClauseItem item, String text, boolean singleTerm) {
		text = text.trim();
		if (singleTerm) {
			item.addContentTerm(new P8SearchDefinition.ContentTerm(text, null, false, false, false));
			return;
		}
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '"') {
				int end = text.indexOf('"', i + 1);
				if (end < 0)
					end = text.length();
				String phrase = text.substring(i + 1, end).trim();
				if (phrase.length() > 0)
					item.addContentTerm(new P8SearchDefinition.ContentTerm(phrase, null, false, false, true));
				i = end + 1;
			} else {
				int end = i;
				while (end < text.length() && !Character.isWhitespace(text.charAt(end)))
					end++;
				item.addContentTerm(new P8SearchDefinition.ContentTerm(text.substring(i, end), null, false, false, false));
				i = end;
			}
		}
	}
}
