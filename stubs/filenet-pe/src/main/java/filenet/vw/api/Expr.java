/* Stand-in for the process-engine client API (filenet.vw.api): evaluator for the engine's expressions
 * (query filters "F_WobNum = :A and F_BoundUser = :B", route conditions, assignments and field initial values). */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class Expr {
	interface Fields { Object get(String name); }

	private final List<String> tokens = new ArrayList<String>();
	private final Fields fields;
	private final Object[] subs;
	private final List<String> varOrder = new ArrayList<String>();
	private int pos;

	private Expr(String s, Fields fields, Object[] subs) {
		this.fields = fields;
		this.subs = subs;
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) { i++; continue; }
			int j = i + 1;
			if (c == '"' || c == '\'') {
				StringBuilder b = new StringBuilder().append('"');
				for (j = i + 1; j < n; j++) {
					if (s.charAt(j) == c) { if (j + 1 < n && s.charAt(j + 1) == c) { b.append(c); j++; } else break; }
					else b.append(s.charAt(j));
				}
				tokens.add(b.toString());
				i = j + 1;
				continue;
			}
			if (Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '$') {
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_.$".indexOf(s.charAt(j)) >= 0)) j++;
			} else if ((c == '<' || c == '>' || c == '!') && j < n && (s.charAt(j) == '=' || (c == '<' && s.charAt(j) == '>'))) {
				j++;
			}
			tokens.add(s.substring(i, j));
			i = j;
		}
	}

	/** Evaluates an expression; field names are read through the given lookup, :A, :B ... from subs. */
	static Object eval(String s, Fields fields, Object[] subs) {
		if (s == null || s.trim().length() == 0)
			return null;
		Expr e = new Expr(s, fields, subs);
		Object v = e.or();
		if (e.pos < e.tokens.size())
			throw new VWException("vw.api.ExpressionInvalid", "Unexpected '" + e.tokens.get(e.pos) + "' in expression: " + s);
		return v;
	}

	static boolean test(String s, Fields fields, Object[] subs) {
		return s == null || s.trim().length() == 0 || Boolean.TRUE.equals(eval(s, fields, subs));
	}

	static Fields of(final Map<String, Object> m) {
		return new Fields() { public Object get(String name) { return m.get(name); } };
	}

	private String peek() { return pos < tokens.size() ? tokens.get(pos) : ""; }
	private boolean accept(String k) { if (peek().equalsIgnoreCase(k)) { pos++; return true; } return false; }
	private void need(String k) { if (!accept(k)) throw new VWException("vw.api.ExpressionInvalid", "Expected '" + k + "' in expression"); }

	private Object or() {
		Object v = and();
		while (accept("or")) { Object r = and(); v = Boolean.valueOf(Boolean.TRUE.equals(v) || Boolean.TRUE.equals(r)); }
		return v;
	}

	private Object and() {
		Object v = not();
		while (accept("and")) { Object r = not(); v = Boolean.valueOf(Boolean.TRUE.equals(v) && Boolean.TRUE.equals(r)); }
		return v;
	}

	private Object not() {
		if (accept("not")) return Boolean.valueOf(!Boolean.TRUE.equals(not()));
		return cmp();
	}

	private Object cmp() {
		Object a = add();
		if (accept("is")) { boolean neg = accept("not"); need("null"); return Boolean.valueOf((a == null) != neg); }
		boolean neg = accept("not");
		if (accept("like")) { Object b = add(); return Boolean.valueOf(like(a, b) != neg); }
		if (neg) throw new VWException("vw.api.ExpressionInvalid", "Expected 'like' after 'not'");
		String op = peek();
		if ("=".equals(op) || "==".equals(op) || "<>".equals(op) || "!=".equals(op) || "<".equals(op) || ">".equals(op) || "<=".equals(op) || ">=".equals(op)) {
			pos++;
			Object b = add();
			Integer c = compare(a, b);
			if (c == null) return Boolean.valueOf(op.equals("<>") || op.equals("!="));
			int r = c.intValue();
			if (op.startsWith("=")) return Boolean.valueOf(r == 0);
			if (op.equals("<>") || op.equals("!=")) return Boolean.valueOf(r != 0);
			if (op.equals("<")) return Boolean.valueOf(r < 0);
			if (op.equals(">")) return Boolean.valueOf(r > 0);
			if (op.equals("<=")) return Boolean.valueOf(r <= 0);
			return Boolean.valueOf(r >= 0);
		}
		return a;
	}

	private Object add() {
		Object v = mul();
		while (peek().equals("+") || peek().equals("-")) {
			boolean plus = tokens.get(pos++).equals("+");
			Object r = mul();
			if (v instanceof Number && r instanceof Number) {
				double d = ((Number) v).doubleValue() + (plus ? 1 : -1) * ((Number) r).doubleValue();
				v = v instanceof Integer && r instanceof Integer ? (Object) Integer.valueOf((int) d) : (Object) Double.valueOf(d);
			} else if (plus && (v instanceof String || r instanceof String)) {
				v = String.valueOf(v == null ? "" : v) + (r == null ? "" : r);
			} else v = null;
		}
		return v;
	}

	private Object mul() {
		Object v = unary();
		while (peek().equals("*") || peek().equals("/")) {
			boolean times = tokens.get(pos++).equals("*");
			Object r = unary();
			if (v instanceof Number && r instanceof Number) {
				double d = times ? ((Number) v).doubleValue() * ((Number) r).doubleValue() : ((Number) v).doubleValue() / ((Number) r).doubleValue();
				v = times && v instanceof Integer && r instanceof Integer ? (Object) Integer.valueOf((int) d) : (Object) Double.valueOf(d);
			} else v = null;
		}
		return v;
	}

	private Object unary() {
		if (accept("-")) { Object v = unary(); return v instanceof Integer ? (Object) Integer.valueOf(-(Integer) v) : v instanceof Number ? (Object) Double.valueOf(-((Number) v).doubleValue()) : null; }
		return primary();
	}

	private Object primary() {
		String token = peek();
		if (token.length() == 0) throw new VWException("vw.api.ExpressionInvalid", "Incomplete expression");
		pos++;
		if (token.equals("(")) { Object v = or(); need(")"); return v; }
		if (token.equals("{")) {
			List<Object> l = new ArrayList<Object>();
			while (!peek().equals("}")) { l.add(or()); if (!accept(",")) break; }
			need("}");
			return l.toArray();
		}
		if (token.startsWith("\"")) return token.substring(1);
		if (token.startsWith(":")) {
			String n = token.substring(1);
			int i = n.length() == 1 && Character.isUpperCase(n.charAt(0)) ? n.charAt(0) - 'A' : -1;
			if (i < 0) { if (!varOrder.contains(n)) varOrder.add(n); i = varOrder.indexOf(n); }
			if (subs == null || i >= subs.length) throw new VWException("vw.api.ExpressionInvalid", "No value for substitution variable " + token);
			return subs[i];
		}
		if (Character.isDigit(token.charAt(0))) return token.matches("\\d+") && token.length() < 10 ? (Object) Integer.valueOf(token) : (Object) Double.valueOf(token);
		if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) return Boolean.valueOf(token);
		if (peek().equals("(")) {
			pos++;
			List<Object> a = new ArrayList<Object>();
			while (!peek().equals(")")) { a.add(or()); if (!accept(",")) break; }
			need(")");
			return call(token.toLowerCase(), a);
		}
		if (token.equalsIgnoreCase("null")) return null;
		return fields == null ? null : fields.get(token);
	}

	/**
	 * Only these seven names are computed, and only with the argument count and types checked
	 * here. Any other call, or one of these with other arguments, gives null, whereas the process
	 * engine's expression language computes further functions.
	 */
	private static Object call(String f, List<Object> a) {
		if (f.equals("systemtime")) return new Date();
		if ((f.equals("adddays") || f.equals("addhours") || f.equals("addmonths")) && a.size() == 2 && a.get(0) instanceof Date && a.get(1) instanceof Number) {
			Calendar c = Calendar.getInstance();
			c.setTime((Date) a.get(0));
			c.add(f.equals("adddays") ? Calendar.DATE : f.equals("addhours") ? Calendar.HOUR : Calendar.MONTH, ((Number) a.get(1)).intValue());
			return c.getTime();
		}
		if (f.equals("upper") && a.size() == 1 && a.get(0) != null) return a.get(0).toString().toUpperCase();
		if (f.equals("lower") && a.size() == 1 && a.get(0) != null) return a.get(0).toString().toLowerCase();
		if (f.equals("len") && a.size() == 1 && a.get(0) != null) return Integer.valueOf(a.get(0).toString().length());
		return null; // null(time) and functions this engine does not compute
	}

	private static Object norm(Object v) {
		if (v instanceof VWWorkObjectNumber || v instanceof VWGuid) return v.toString().toUpperCase();
		if (v instanceof VWParticipant) return ((VWParticipant) v).getParticipantName();
		if (v instanceof Date) return Long.valueOf(((Date) v).getTime());
		return v;
	}

	/** Orders two values; null when they cannot be compared. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Integer compare(Object a, Object b) {
		a = norm(a); b = norm(b);
		if (a == null || b == null) return a == b ? Integer.valueOf(0) : null;
		if (a instanceof Number || b instanceof Number) {
			try {
				double x = a instanceof Number ? ((Number) a).doubleValue() : Double.parseDouble(a.toString());
				double y = b instanceof Number ? ((Number) b).doubleValue() : Double.parseDouble(b.toString());
				return Integer.valueOf(Double.compare(x, y));
			} catch (NumberFormatException e) { return null; }
		}
		if (a instanceof Boolean || b instanceof Boolean) return Integer.valueOf(a.toString().equalsIgnoreCase(b.toString()) ? 0 : 1);
		String x = a.toString(), y = b.toString(), hx = hex(x), hy = hex(y);
		return Integer.valueOf(hx != null && hy != null ? hx.compareTo(hy) : x.compareTo(y));
	}

	/** Work object numbers and GUIDs in any of their written forms compare by their digits. */
	private static String hex(String s) {
		String h = s.replaceFirst("^0[xX]", "").replaceAll("[{}-]", "");
		return h.matches("[0-9A-Fa-f]{32}") ? h.toUpperCase() : null;
	}

	static boolean like(Object a, Object b) {
		if (a == null || b == null) return false;
		StringBuilder r = new StringBuilder();
		for (char c : b.toString().toCharArray())
			r.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		return a.toString().matches("(?is)" + r);
	}
}
