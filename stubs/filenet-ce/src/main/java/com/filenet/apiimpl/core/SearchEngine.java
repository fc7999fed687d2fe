// Stand-in for the content-engine client API (com.filenet.api): evaluates the SQL of searches on the stored objects.
package com.filenet.apiimpl.core;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.time.OffsetDateTime;

import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.query.RepositoryRow;
import com.filenet.api.util.Id;

/**
 * A search: {@code SELECT [DISTINCT] [TOP n] list FROM class [alias] [WITH INCLUDESUBCLASSES |
 * EXCLUDESUBCLASSES] [[INNER | LEFT [OUTER]] JOIN class [alias] ON a = b ...] [WHERE condition]
 * [ORDER BY item [ASC | DESC], ...] [OPTIONS (...)]}. Conditions: comparisons (=, <>, !=, <, >,
 * <=, >=), [NOT] LIKE [ESCAPE], IS [NOT] NULL, [NOT] IN (values), value IN list property,
 * INTERSECTS (values), INFOLDER / INSUBFOLDER, ISCLASS / ISOFCLASS, CONTAINS (full text over
 * string values and text content), UPPER / LOWER, COALESCE (the first of its values that is not
 * null), OBJECT(id), AND, OR, NOT, parentheses.
 * Literals: 'text', numbers, TRUE / FALSE, {ids} and dates like 20240131T120000Z.
 */
final class SearchEngine {

	/** One result: the object bound to each alias. */
	static final class Row {
		final ObjectStoreImpl os;
		final Map<String, IndependentObjectImpl> objects = new LinkedHashMap<>();

		Row(ObjectStoreImpl os) {
			this.os = os;
		}
	}

	private final List<String> tokens = new ArrayList<>();
	private int pos;

	private final List<Object[]> select = new ArrayList<>();
	private boolean distinct;
	private Integer top;
	private final List<Object[]> from = new ArrayList<>();
	private Node where;
	private final List<Object[]> orderBy = new ArrayList<>();
	private String mainAlias;

	SearchEngine(String sql) {
		tokenize(sql);
		try {
			parse();
		} catch (RuntimeException e) {
			if (e instanceof com.filenet.api.exception.EngineRuntimeException)
				throw e;
			throw Engine.error(ExceptionCode.RETRIEVE_SQL_SYNTAX_ERROR, sql, e);
		}
	}

	/** A subquery: the tokens of its SELECT. */
	private SearchEngine(List<String> tokens) {
		this.tokens.addAll(tokens);
		parse();
	}

	// ------------------------------------------------------------------ tokens

	private void tokenize(String s) {
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'') {
				StringBuilder b = new StringBuilder("'");
				i++;
				while (i < n) {
					if (s.charAt(i) == '\'') {
						if (i + 1 < n && s.charAt(i + 1) == '\'') {
							b.append('\'');
							i += 2;
							continue;
						}
						break;
					}
					b.append(s.charAt(i++));
				}
				i++;
				tokens.add(b.toString());
			} else if (c == '[') {
				int e = s.indexOf(']', i);
				String name = s.substring(i + 1, e);
				if (!tokens.isEmpty() && tokens.get(tokens.size() - 1).endsWith(".") && i > 0 && s.charAt(i - 1) == '.')
					tokens.set(tokens.size() - 1, tokens.get(tokens.size() - 1) + name);
				else
					tokens.add(name);
				i = e + 1;
			} else if (c == '{') {
				int e = s.indexOf('}', i);
				tokens.add(s.substring(i, e + 1));
				i = e + 1;
			} else if ("<>!".indexOf(c) >= 0 && i + 1 < n && (s.charAt(i + 1) == '=' || c == '<' && s.charAt(i + 1) == '>')) {
				tokens.add(s.substring(i, i + 2));
				i += 2;
			} else if ("(),=<>*".indexOf(c) >= 0) {
				tokens.add(String.valueOf(c));
				i++;
			} else {
				int j = i;
				while (j < n && !Character.isWhitespace(s.charAt(j)) && "(),=<>!'[{*".indexOf(s.charAt(j)) < 0)
					j++;
				if (j == i)
					j++;
				tokens.add(s.substring(i, j));
				i = j;
			}
		}
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : "";
	}

	private boolean is(String keyword) {
		return peek().equalsIgnoreCase(keyword);
	}

	private boolean accept(String keyword) {
		if (is(keyword)) {
			pos++;
			return true;
		}
		return false;
	}

	private String next() {
		if (pos >= tokens.size())
			throw new IllegalArgumentException("unexpected end");
		return tokens.get(pos++);
	}

	private void expect(String keyword) {
		if (!accept(keyword))
			throw new IllegalArgumentException("expected " + keyword + " at " + peek());
	}

	// ------------------------------------------------------------------ parsing

	private void parse() {
		expect("SELECT");
		distinct = accept("DISTINCT");
		accept("ALL");
		if (accept("TOP"))
			top = Integer.valueOf(next());
		do {
			if (accept("*"))
				select.add(new Object[] { null, "*" });
			else
				select.add(name(next()));
		} while (accept(","));
		expect("FROM");
		parseFrom();
		if (accept("WHERE"))
			where = or();
		if (accept("ORDER")) {
			expect("BY");
			do {
				Node item = operand();
				boolean descending = accept("DESC");
				if (!descending)
					accept("ASC");
				orderBy.add(new Object[] { item, descending });
			} while (accept(","));
		}
		// The OPTIONS clause is only read past to its closing parenthesis and has no effect here,
		// whereas the server applies the options it names to the search.
		if (accept("OPTIONS")) {
			int depth = 0;
			do {
				String t = next();
				depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
			} while (depth > 0);
		}
		if (pos < tokens.size())
			throw new IllegalArgumentException("unexpected " + peek());
	}

	/** [alias.]name split in two. */
	private static Object[] name(String token) {
		int dot = token.indexOf('.');
		return dot < 0 ? new Object[] { null, token } : new Object[] { token.substring(0, dot), token.substring(dot + 1) };
	}

	private void parseFrom() {
		int open = 0;
		while (accept("("))
			open++;
		table();
		while (true) {
			if (accept(")")) {
				open--;
				continue;
			}
			boolean outer = false;
			if (accept("INNER")) {
				expect("JOIN");
			} else if (accept("LEFT")) {
				accept("OUTER");
				expect("JOIN");
				outer = true;
			} else if (!accept("JOIN")) {
				break;
			}
			int at = from.size();
			table();
			expect("ON");
			from.get(at)[3] = compare();
			from.get(at)[4] = outer;
		}
		if (open != 0)
			throw new IllegalArgumentException("parentheses");
	}

	/** {class, alias, include subclasses, join condition, outer join}. */
	private void table() {
		String className = next();
		String alias = className;
		if (!isKeyword(peek()) && !peek().equals(")") && !peek().equals(",") && !peek().isEmpty()) {
			accept("AS");
			alias = next();
		}
		boolean sub = true;
		if (accept("WITH")) {
			sub = !next().equalsIgnoreCase("EXCLUDESUBCLASSES");
		}
		if (mainAlias == null)
			mainAlias = alias;
		from.add(new Object[] { className, alias, sub, null, false });
	}

	private static boolean isKeyword(String t) {
		return t.matches("(?i)WHERE|ORDER|OPTIONS|WITH|INNER|LEFT|JOIN|ON|AS");
	}

	/** A node of a condition or value. */
	interface Node {
		Object eval(Row row);
	}

	private Node or() {
		Node left = and();
		while (accept("OR")) {
			Node a = left, b = and();
			left = row -> truth(a.eval(row)) || truth(b.eval(row));
		}
		return left;
	}

	private Node and() {
		Node left = not();
		while (accept("AND")) {
			Node a = left, b = not();
			left = row -> truth(a.eval(row)) && truth(b.eval(row));
		}
		return left;
	}

	private Node not() {
		if (accept("NOT")) {
			Node n = not();
			return row -> !truth(n.eval(row));
		}
		if (is("(")) {
			int save = pos;
			pos++;
			try {
				Node n = or();
				expect(")");
				if (!isOperator(peek()))
					return n;
			} catch (IllegalArgumentException e) {
				// a parenthesised value, not a condition
			}
			pos = save;
		}
		return predicate();
	}

	private boolean isOperator(String t) {
		return t.matches("=|<>|!=|<|>|<=|>=") || t.equalsIgnoreCase("LIKE") || t.equalsIgnoreCase("IN") || t.equalsIgnoreCase("IS");
	}

	private Node predicate() {
		if (is("ISCLASS") || is("ISOFCLASS")) {
			boolean exact = next().equalsIgnoreCase("ISCLASS");
			expect("(");
			String alias = next();
			expect(",");
			String className = next();
			expect(")");
			return row -> {
				IndependentObjectImpl o = row.objects.get(alias);
				if (o == null)
					return false;
				return exact ? o.className.equalsIgnoreCase(className) : Metadata.isOfClass(o.home, o.className, className);
			};
		}
		if (accept("EXISTS")) {
			expect("(");
			int start = pos, depth = 1;
			while (depth > 0) {
				String t = next();
				depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
			}
			SearchEngine sub = new SearchEngine(tokens.subList(start, pos - 1));
			return row -> sub.exists(row);
		}
		if (accept("CONTAINS")) {
			expect("(");
			String scope = next();
			if (scope.endsWith("."))
				expect("*");
			expect(",");
			String text = literalText(next());
			String dialect = accept(",") ? literalText(next()) : null;
			expect(")");
			String alias = scope.contains(".") ? scope.substring(0, scope.indexOf('.')) : mainAlias;
			String field = scope.contains(".") && !scope.endsWith(".") ? scope.substring(scope.indexOf('.') + 1) : null;
			return row -> fullText(row.objects.get(alias), text, dialect, field);
		}
		Node left = operand();
		if (accept("INFOLDER"))
			return inFolder(left, false);
		if (accept("INSUBFOLDER"))
			return inFolder(left, true);
		if (accept("IS")) {
			boolean negate = accept("NOT");
			expect("NULL");
			return row -> isNull(left.eval(row)) != negate;
		}
		boolean negate = accept("NOT");
		if (accept("LIKE")) {
			Node right = operand();
			String escape = accept("ESCAPE") ? literalText(next()) : null;
			return row -> like(left.eval(row), right.eval(row), escape) != negate;
		}
		if (accept("IN")) {
			if (accept("(")) {
				List<Node> values = new ArrayList<>();
				do
					values.add(operand());
				while (accept(","));
				expect(")");
				return row -> {
					Object v = left.eval(row);
					for (Node n : values)
						if (compare(v, n.eval(row)) == 0)
							return !negate;
					return negate;
				};
			}
			Node list = operand();
			return row -> {
				Object l = list.eval(row);
				return (l instanceof Collection && containsValue((Collection<?>) l, left.eval(row))) != negate;
			};
		}
		if (accept("INTERSECTS")) {
			List<Node> values = operands();
			return row -> {
				Object l = left.eval(row);
				if (l instanceof Collection)
					for (Node n : values)
						if (containsValue((Collection<?>) l, n.eval(row)))
							return true;
				return false;
			};
		}
		String op = next();
		Node right = operand();
		return comparison(left, op, right);
	}

	/** a = b as used by a join. */
	private Node compare() {
		Node left = operand();
		String op = next();
		return comparison(left, op, operand());
	}

	private Node comparison(Node left, String op, Node right) {
		switch (op) {
		case "=":
			return row -> compare(left.eval(row), right.eval(row)) == 0;
		case "<>":
		case "!=":
			return row -> {
				Object a = left.eval(row), b = right.eval(row);
				return !isNull(a) && !isNull(b) && compare(a, b) != 0;
			};
		case "<":
			return row -> ordered(left.eval(row), right.eval(row)) < 0;
		case ">":
			return row -> ordered(left.eval(row), right.eval(row)) > 0;
		case "<=":
			return row -> ordered(left.eval(row), right.eval(row)) <= 0;
		case ">=":
			return row -> ordered(left.eval(row), right.eval(row)) >= 0;
		default:
			throw new IllegalArgumentException("operator " + op);
		}
	}

	private Node inFolder(Node left, boolean deep) {
		boolean paren = accept("(");
		String folder = literalText(next());
		if (paren)
			expect(")");
		return row -> {
			Object o = left.eval(row);
			if (!(o instanceof IndependentObjectImpl))
				return false;
			IndependentObjectImpl obj = (IndependentObjectImpl) o;
			IndependentObjectImpl target = Id.isId(folder) ? Engine.materialize(obj.home, new Id(folder), obj.connection)
					: FolderImpl.atPath(obj.objectStore, folder);
			if (!(target instanceof FolderImpl))
				return false;
			List<IndependentObjectImpl> parents = new ArrayList<>();
			if (obj instanceof FolderImpl) {
				Object p = obj.properties.getObjectValue("Parent");
				if (p != null)
					parents.add((IndependentObjectImpl) p);
			} else if (obj instanceof DocumentImpl) {
				// only the version a containment points to (a dynamic one: the current version) is in the folder
				for (Object c : ((SubSetImpl) obj.properties.getObjectValue("Containers")).elements) {
					IndependentObjectImpl rcr = (IndependentObjectImpl) c, head = (IndependentObjectImpl) rcr.properties.getObjectValue("Head");
					if (head != null && head.id.equals(obj.id))
						parents.add((IndependentObjectImpl) rcr.properties.getObjectValue("Tail"));
				}
			} else {
				for (IndependentObjectImpl rcr : DocumentImpl.referrers(obj, "ReferentialContainmentRelationship", "Head", null))
					parents.add((IndependentObjectImpl) rcr.properties.getObjectValue("Tail"));
			}
			for (IndependentObjectImpl p : parents)
				for (IndependentObjectImpl f = p; f != null; f = deep ? (IndependentObjectImpl) f.properties.getObjectValue("Parent") : null)
					if (f.id.equals(target.id))
						return true;
			return false;
		};
	}

	/** A parenthesized list of operands, as of INTERSECTS and COALESCE. */
	private List<Node> operands() {
		expect("(");
		List<Node> values = new ArrayList<>();
		do
			values.add(operand());
		while (accept(","));
		expect(")");
		return values;
	}

	private Node operand() {
		String t = next();
		if (t.equals("(")) {
			Node n = operand();
			expect(")");
			return n;
		}
		if (t.equalsIgnoreCase("UPPER") || t.equalsIgnoreCase("LOWER")) {
			boolean upper = t.equalsIgnoreCase("UPPER");
			expect("(");
			Node n = operand();
			expect(")");
			return row -> {
				Object v = n.eval(row);
				return v instanceof String ? (upper ? ((String) v).toUpperCase() : ((String) v).toLowerCase()) : v;
			};
		}
		if (t.equalsIgnoreCase("COALESCE")) {
			List<Node> values = operands();
			return row -> {
				for (Node n : values) {
					Object v = n.eval(row);
					if (v != null)
						return v;
				}
				return null;
			};
		}
		if (t.equalsIgnoreCase("OBJECT")) {
			expect("(");
			Object id = literal(next());
			expect(")");
			return row -> id instanceof Id ? id : new Id(id.toString());
		}
		if (t.startsWith("'") || t.startsWith("{") || t.matches("-?[0-9].*") || t.equalsIgnoreCase("TRUE")
				|| t.equalsIgnoreCase("FALSE") || t.equalsIgnoreCase("NULL")) {
			Object v = literal(t);
			return row -> v;
		}
		Object[] n = name(t);
		String alias = n[0] == null ? null : (String) n[0];
		String property = (String) n[1];
		return row -> {
			IndependentObjectImpl o = row.objects.get(alias == null ? mainAlias : alias);
			if (o == null && alias != null && !row.objects.containsKey(alias))
				o = row.objects.get(mainAlias);
			if (o == null)
				return null;
			return o.properties.getObjectValue(property);
		};
	}

	private static String literalText(String t) {
		return t.startsWith("'") ? t.substring(1) : t;
	}

	private static Object literal(String t) {
		if (t.startsWith("'"))
			return t.substring(1);
		if (t.startsWith("{"))
			return new Id(t);
		if (t.equalsIgnoreCase("TRUE") || t.equalsIgnoreCase("FALSE"))
			return Boolean.valueOf(t);
		if (t.equalsIgnoreCase("NULL"))
			return null;
		if (t.toUpperCase().contains("T"))
			return date(t);
		return t.contains(".") ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t);
	}

	private static Date date(String t) {
		if (t.contains("-") && t.indexOf('-') > 0)
			return Date.from(OffsetDateTime.parse(t.length() == 19 ? t + "Z" : t).toInstant());
		String s = t.toUpperCase().replace("Z", "");
		String pattern = s.contains(".") ? "yyyyMMdd'T'HHmmss.SSS" : "yyyyMMdd'T'HHmmss";
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return f.parse(s.length() > 19 && s.contains(".") ? s.substring(0, 19) : s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("date " + t);
		}
	}

	// ------------------------------------------------------------------ values

	private static boolean truth(Object o) {
		return Boolean.TRUE.equals(o);
	}

	private static boolean isNull(Object v) {
		return v == null || v instanceof Collection && ((Collection<?>) v).isEmpty();
	}

	/** A comparable form: ids for objects, longs/doubles for numbers, dates as times. */
	private static Object norm(Object v) {
		if (v instanceof IndependentObjectImpl)
			return ((IndependentObjectImpl) v).id;
		if (v instanceof Integer || v instanceof Long)
			return ((Number) v).doubleValue();
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		if (v instanceof Date)
			return (double) ((Date) v).getTime();
		if (v instanceof String && Id.isId((String) v) && ((String) v).startsWith("{"))
			return new Id((String) v);
		return v;
	}

	private static int compare(Object a, Object b) {
		Object x = norm(a), y = norm(b);
		if (x == null || y == null)
			return x == y ? 0 : 1;
		if (x instanceof Id || y instanceof Id)
			return x.toString().equalsIgnoreCase(y.toString()) || new Id(x.toString()).equals(new Id(y.toString())) ? 0 : 1;
		return x.equals(y) ? 0 : ordered(a, b) == 0 ? 0 : 1;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int ordered(Object a, Object b) {
		Object x = norm(a), y = norm(b);
		if (x == null || y == null)
			return x == null ? (y == null ? 0 : -1) : 1;
		if (x instanceof Double && y instanceof Double)
			return ((Double) x).compareTo((Double) y);
		if (x.getClass() == y.getClass() && x instanceof Comparable)
			return ((Comparable) x).compareTo(y);
		return x.toString().compareTo(y.toString());
	}

	private static boolean containsValue(Collection<?> list, Object value) {
		for (Object item : list)
			if (compare(item, value) == 0)
				return true;
		return false;
	}

	private static boolean like(Object value, Object pattern, String escape) {
		if (value == null || pattern == null)
			return false;
		StringBuilder re = new StringBuilder();
		String p = pattern.toString();
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			if (escape != null && escape.length() == 1 && c == escape.charAt(0) && i + 1 < p.length())
				re.append(Pattern.quote(String.valueOf(p.charAt(++i))));
			else if (c == '%')
				re.append(".*");
			else if (c == '_')
				re.append('.');
			else
				re.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value.toString()).matches();
	}

	/** The full-text query on the string values and text content of the object, or on the value of a field. */
	private static boolean fullText(IndependentObjectImpl o, String query, String dialect, String field) {
		if (o != null && "ContentSearch".equals(o.className))
			o = (IndependentObjectImpl) o.properties.values.get("QueriedObject");
		if (o == null)
			return false;
		IndependentObjectImpl object = o;
		return FullText.matches(query, dialect, f -> f == null ? text(object, true) : java.util.Objects.toString(object.properties.values.get(f), ""), field);
	}

	/** The text content of an object, with its string values when asked. */
	private static String text(IndependentObjectImpl o, boolean withStrings) {
		StringBuilder all = new StringBuilder();
		for (Object v : o.properties.values.values()) {
			if (v instanceof String && withStrings)
				all.append(' ').append(v);
			if (v instanceof List)
				for (Object e : (List<?>) v)
					if (e instanceof ContentTransfer && ((ContentTransfer) e).get_ContentType() != null
							&& ((ContentTransfer) e).get_ContentType().matches("text/.*|.*xml|.*json")
							&& ((EngineObjectImpl) e).properties.values.get("Content") != null)
						all.append(' ').append(new String((byte[]) ((EngineObjectImpl) e).properties.values.get("Content"), StandardCharsets.UTF_8));
		}
		return all.toString().trim();
	}

	// ------------------------------------------------------------------ running

	/** The rows of the search in the given object store, ordered and limited. */
	List<Row> run(ObjectStoreImpl os, Integer maxRecords) {
		List<Row> rows = new ArrayList<>();
		Object[] main = from.get(0);
		for (IndependentObjectImpl o : candidates(os, main)) {
			Row r = new Row(os);
			r.objects.put((String) main[1], o);
			rows.add(r);
		}
		for (int i = 1; i < from.size(); i++) {
			Object[] join = from.get(i);
			boolean contentSearch = "ContentSearch".equalsIgnoreCase((String) join[0]);
			List<IndependentObjectImpl> others = contentSearch ? null : candidates(os, join);
			List<Row> joined = new ArrayList<>();
			for (Row r : rows) {
				boolean matched = false;
				for (IndependentObjectImpl o : contentSearch ? contentRow(r.objects.get(mainAlias)) : others) {
					Row j = new Row(os);
					j.objects.putAll(r.objects);
					j.objects.put((String) join[1], o);
					if (truth(((Node) join[3]).eval(j))) {
						joined.add(j);
						matched = true;
					}
				}
				if (!matched && (Boolean) join[4]) {
					Row j = new Row(os);
					j.objects.putAll(r.objects);
					j.objects.put((String) join[1], null);
					joined.add(j);
				}
			}
			rows = joined;
		}
		List<Row> result = new ArrayList<>();
		for (Row r : rows)
			if (where == null || truth(where.eval(r)))
				result.add(r);
		if (!orderBy.isEmpty())
			result.sort((a, b) -> {
				for (Object[] o : orderBy) {
					int c = ordered(((Node) o[0]).eval(a), ((Node) o[0]).eval(b));
					if (c != 0)
						return (Boolean) o[1] ? -c : c;
				}
				return 0;
			});
		int limit = top != null ? top : maxRecords != null && maxRecords > 0 ? maxRecords : Integer.MAX_VALUE;
		return result.size() > limit ? new ArrayList<>(result.subList(0, limit)) : result;
	}

	private List<IndependentObjectImpl> candidates(ObjectStoreImpl os, Object[] table) {
		String className = (String) table[0];
		boolean sub = (Boolean) table[2];
		if (Metadata.classRecord(os.data, className) == null)
			throw Engine.error(ExceptionCode.E_BAD_CLASSID, className);
		List<IndependentObjectImpl> l = new ArrayList<>();
		for (Engine.Record r : Engine.records(os.data))
			if (!r.values.containsKey("PropertyDefinitions") || className.equalsIgnoreCase("ClassDefinition"))
				if (sub ? Metadata.isOfClass(os.data, r.className, className) : r.className.equalsIgnoreCase(className))
					l.add(Engine.materialize(os.data, r, os.connection));
		return l;
	}

	/** The full-text row of an object: QueriedObject, Rank and ContentSummary. */
	private static List<IndependentObjectImpl> contentRow(IndependentObjectImpl o) {
		IndependentObjectImpl c = new IndependentObjectImpl("ContentSearch");
		c.properties.values.put("QueriedObject", o);
		// Every full-text match gets the fixed rank 1.0 in this stub, unlike the server, which
		// computes a relevance rank for each match.
		c.properties.values.put("Rank", 1.0);
		String text = text(o, false);
		c.properties.values.put("ContentSummary", text.length() > 200 ? text.substring(0, 200) : text);
		List<IndependentObjectImpl> l = new ArrayList<>();
		l.add(c);
		return l;
	}

	/** True when the subquery has a row for the outer row. */
	private boolean exists(Row outer) {
		Object[] table = from.get(0);
		for (IndependentObjectImpl o : candidates(outer.os, table)) {
			Row r = new Row(outer.os);
			r.objects.putAll(outer.objects);
			r.objects.put((String) table[1], o);
			if (where == null || truth(where.eval(r)))
				return true;
		}
		return false;
	}

	/** The objects of the main class of the rows, each once. */
	List<IndependentObjectImpl> objects(List<Row> rows) {
		Set<IndependentObjectImpl> s = new LinkedHashSet<>();
		for (Row r : rows)
			if (r.objects.get(mainAlias) != null)
				s.add(r.objects.get(mainAlias));
		return new ArrayList<>(s);
	}

	/** True when the property of the class of the alias holds a set of objects, which is empty when there is nothing in it. */
	private boolean isObjectSet(ObjectStoreImpl os, String alias, String property) {
		for (Object[] table : from)
			if (alias.equals(table[1])) {
				Engine.Dep d = Metadata.definitionOf(os.data, (String) table[0], property);
				return d != null && Integer.valueOf(TypeID.OBJECT.getValue()).equals(d.values.get("DataType"))
						&& Integer.valueOf(Cardinality.ENUM.getValue()).equals(d.values.get("Cardinality"));
			}
		return false;
	}

	/** The selected values of the rows. */
	List<RepositoryRow> values(List<Row> rows) {
		List<RepositoryRow> l = new ArrayList<>();
		Set<Map<String, Object>> seen = new LinkedHashSet<>();
		for (Row r : rows) {
			Map<String, Object> v = new LinkedHashMap<>();
			for (Object[] s : select) {
				if ("*".equals(s[1])) {
					IndependentObjectImpl o = r.objects.get(s[0] == null ? mainAlias : (String) s[0]);
					if (o != null) {
						v.put("Id", o.id);
						v.putAll(o.properties.values);
					}
					continue;
				}
				String alias = s[0] == null ? mainAlias : (String) s[0];
				IndependentObjectImpl o = r.objects.get(alias);
				Object value = o == null ? null : o.properties.getObjectValue((String) s[1]);
				v.put((String) s[1], value == null && isObjectSet(r.os, alias, (String) s[1]) ? new SubSetImpl(new ArrayList<>()) : value);
			}
			if (!distinct || seen.add(v))
				l.add(PropertiesImpl.row(v));
		}
		return l;
	}
}
