// Stand-in for the content-engine client API (com.filenet.api): the full-text queries of CONTAINS, evaluated on a text.
package com.filenet.apiimpl.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A full-text query of {@code CONTAINS(scope, 'query', 'dialect')} over the words of a text.
 * Lucene: words and "phrases" (with {@code ~n} proximity), {@code field:}, {@code AND}, {@code OR},
 * {@code NOT}, {@code +} and {@code -}, parentheses; terms side by side are alternatives. K2VQL:
 * {@code <and> <or> <all> <any> <near/n> <paragraph> <sentence>} before a parenthesized, comma
 * separated list, {@code <not>} before a term, {@code (...) <in> zone}; the word modifiers
 * ({@code <many> <case> <stem> <word> <wildcard> ...}) leave the word as it is. Words may hold
 * the wildcards {@code *} and {@code ?}.
 */
final class FullText {

	private static final Pattern TOKEN = Pattern.compile("\\s*(\\\\?\"(?:[^\"\\\\]|\\\\.)*?\\\\?\"(?:~\\d+)?|<[^>]*>|[(),]|[^\\s(),<\"]+)");

	private final List<String> tokens = new ArrayList<>();
	private final boolean lucene;
	private int pos;

	/** A condition on the text of a field (null: the whole text). */
	private interface Query {
		boolean matches(Function<String, String> text, String field);
	}

	private FullText(String query, String dialect) {
		lucene = !"K2VQL".equalsIgnoreCase(dialect);
		Matcher m = TOKEN.matcher(query);
		while (m.find())
			tokens.add(m.group(1));
	}

	/** Whether the text (by field; null for all the text) matches the query. */
	static boolean matches(String query, String dialect, Function<String, String> text, String field) {
		FullText parser = new FullText(query, dialect);
		Query q = parser.lucene ? parser.luceneQuery() : parser.verityList("<any>");
		return q.matches(text, field);
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	// ------------------------------------------------------------------ Lucene

	/** Clauses: must (AND, +), must not (NOT, -) and should (side by side, OR). */
	private Query luceneQuery() {
		List<Query> must = new ArrayList<>(), mustNot = new ArrayList<>(), should = new ArrayList<>();
		Query last = null;
		List<Query> lastList = null;
		while (peek() != null && !peek().equals(")")) {
			String t = peek();
			if (t.equals("AND") || t.equals("&&")) {
				pos++;
				if (lastList == should) {
					should.remove(last);
					must.add(last);
				}
				continue;
			}
			if (t.equals("OR") || t.equals("||")) {
				pos++;
				continue;
			}
			boolean and = pos > 0 && (tokens.get(pos - 1).equals("AND") || tokens.get(pos - 1).equals("&&"));
			List<Query> list = and ? must : should;
			if (t.equals("NOT") || t.startsWith("-") || t.startsWith("+")) {
				list = t.startsWith("+") ? must : mustNot;
				if (t.length() == 1 || t.equals("NOT"))
					pos++;
				else
					tokens.set(pos, t.substring(1));
			}
			last = luceneClause(null);
			lastList = list;
			list.add(last);
		}
		return (text, field) -> {
			for (Query q : must)
				if (!q.matches(text, field))
					return false;
			for (Query q : mustNot)
				if (q.matches(text, field))
					return false;
			if (!must.isEmpty() || should.isEmpty())
				return !must.isEmpty() || !mustNot.isEmpty();
			for (Query q : should)
				if (q.matches(text, field))
					return true;
			return false;
		};
	}

	private Query luceneClause(String field) {
		String t = tokens.get(pos++);
		if (t.equals("(")) {
			Query q = luceneQuery();
			pos++;
			return inField(q, field);
		}
		int colon = t.indexOf(':');
		if (colon > 0 && !t.startsWith("\"")) {
			String name = t.substring(0, colon);
			if (colon == t.length() - 1)
				return luceneClause(name);
			tokens.set(--pos, t.substring(colon + 1));
			return luceneClause(name);
		}
		return inField(term(t), field);
	}

	// ------------------------------------------------------------------ K2VQL

	/** Comma separated items, joined by the operator. */
	private Query verityList(String operator) {
		List<Query> items = new ArrayList<>();
		while (peek() != null && !peek().equals(")")) {
			if (peek().equals(",")) {
				pos++;
				continue;
			}
			items.add(verityItem());
		}
		String op = operator.toLowerCase(Locale.ROOT);
		return (text, field) -> {
			if (op.startsWith("<near") || op.equals("<paragraph>") || op.equals("<sentence>"))
				return near(items, text, field, op);
			boolean any = op.equals("<any>") || op.equals("<or>");
			for (Query q : items)
				if (q.matches(text, field) == any)
					return any;
			return !any && !items.isEmpty();
		};
	}

	private Query verityItem() {
		String operator = "<any>";
		boolean not = false;
		while (peek() != null && peek().startsWith("<")) {
			String m = tokens.get(pos++).toLowerCase(Locale.ROOT);
			if (m.equals("<not>"))
				not = true;
			else if (m.matches("<(and|or|all|any|near(/\\d+)?|paragraph|sentence)>"))
				operator = m;
		}
		Query q;
		if ("(".equals(peek())) {
			pos++;
			q = verityList(operator);
			pos++;
		} else {
			StringBuilder words = new StringBuilder(tokens.get(pos++));
			while (peek() != null && !peek().matches("[(),]|<.*"))
				words.append(' ').append(tokens.get(pos++));
			q = term(words.toString());
		}
		if (peek() != null && peek().equalsIgnoreCase("<in>")) {
			pos++;
			q = inField(q, tokens.get(pos++));
		}
		Query item = q;
		boolean negate = not;
		return (text, field) -> item.matches(text, field) != negate;
	}

	// ------------------------------------------------------------------ terms

	private static Query inField(Query q, String field) {
		return field == null ? q : (text, f) -> q.matches(text, field);
	}

	/** A word, or words: a phrase when quoted, at most n words apart with ~n, anywhere otherwise. */
	private static Query term(String t) {
		Matcher m = Pattern.compile("\"~(\\d+)$").matcher(t);
		int distance = m.find() ? Integer.parseInt(m.group(1)) : 0;
		boolean phrase = t.contains("\"") && distance == 0;
		List<Pattern> words = new ArrayList<>();
		for (String w : t.replaceAll("\"~\\d+$", "").trim().split("\\s+")) {
			String word = w.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}*?]", "");
			if (!word.isEmpty() && !(distance > 0 && w.matches("AND|OR")))
				words.add(Pattern.compile(word.replace("?", ".").replace("*", ".*")));
		}
		return (text, field) -> {
			List<String> found = words(text.apply(field));
			int window = phrase ? words.size() : distance > 0 ? words.size() + distance : found.size();
			for (int i = 0; i == 0 || i + words.size() <= found.size() && window < found.size(); i++)
				if (within(words, found.subList(i, Math.min(found.size(), i + window)), phrase))
					return true;
			return false;
		};
	}

	/** Whether all words occur in the part of the text (one after the other, from its start, when in order). */
	private static boolean within(List<Pattern> words, List<String> part, boolean inOrder) {
		for (int j = 0; j < words.size(); j++) {
			boolean hit = false;
			for (int k = inOrder ? j : 0; k < (inOrder ? Math.min(j + 1, part.size()) : part.size()); k++)
				hit |= words.get(j).matcher(part.get(k)).matches();
			if (!hit)
				return false;
		}
		return !words.isEmpty();
	}

	/** The items near each other: within n words, or in one sentence or paragraph. */
	private static boolean near(List<Query> items, Function<String, String> text, String field, String op) {
		String all = text.apply(field);
		String[] parts = op.equals("<sentence>") ? all.split("[.!?]+\\s") : op.equals("<paragraph>") ? all.split("\\n\\s*\\n") : null;
		if (parts == null) {
			int n = op.contains("/") ? Integer.parseInt(op.replaceAll("\\D", "")) : 1024;
			List<String> words = words(all);
			List<String> chunks = new ArrayList<>();
			for (int i = 0; i < Math.max(1, words.size()); i++)
				chunks.add(String.join(" ", words.subList(i, Math.min(words.size(), i + n + items.size()))));
			parts = chunks.toArray(new String[0]);
		}
		for (String part : parts) {
			boolean every = !items.isEmpty();
			for (Query q : items)
				every &= q.matches(f -> part, field);
			if (every)
				return true;
		}
		return false;
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<>();
		Matcher m = Pattern.compile("[\\p{L}\\p{N}]+").matcher(text == null ? "" : text.toLowerCase(Locale.ROOT));
		while (m.find())
			words.add(m.group());
		return words;
	}
}
