// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The query language of the stand-in, evaluated against the stored items. It is the path form
 * the web client builds:
 * <pre>
 *   /Type[predicate]...  /*[...]  (/A | /B)[...]  ... SORTBY (@Attr ASCENDING, ...)
 * </pre>
 * Predicates combine with AND, OR, NOT(...) and parentheses comparisons of paths and literals:
 * = != &lt; &lt;= &gt; &gt;=, [NOT] LIKE (with % and _), [NOT] IN (...), [NOT] BETWEEN a AND b,
 * IS [NOT] NULL, a bare path (true if it yields something), contains-text(path, "words")=1,
 * contains-text-basic(...) and score-basic(...). Paths: @Attr (also the system attributes
 * ITEMID, VERSIONID, SEMANTICTYPE, COMPONENTID, CREATEUSERID, CREATETS, LASTCHANGEDUSERID,
 * LASTCHANGEDTS, ACLCODE, TIEREF = text content), child component names, .//Name, ., ..,
 * OUTBOUNDLINK / INBOUNDLINK (with @LINKTYPE, @TARGETITEMREF, @SOURCEITEMREF), ICMPARTS,
 * ICMCHECKEDOUT, REFERENCEDBY/@REFERENCER, and "ref => Type[...]" to follow a reference.
 * The pseudo types WORKPACKAGE (@PROCESSITEMID, @WORKNODENAME, @ASSIGNEDUSERID, @SUSPENDFLAG,
 * @PRIORITY) and ROUTINGPROCESS (@ITEMID, @PROCESSNAME) reach document routing. Comparisons are
 * existential over the values of a path.
 */
final class StandInQuery {

	// ------------------------------------------------------------------ entry

	/** The matching items the user may read, sorted, at most max (max &lt;= 0: all). Score keys sort descending unless ASCENDING is given. */
	static List<StandInServer.Item> run(StandInServer.Session session, String query, boolean latestOnly, int max) throws DKException {
		// The query is parsed and evaluated in memory against the items stored in this process.
		// The library server instead turns such a query into SQL that runs in its database, so
		// matching, comparison and ordering here follow only the rules coded in this class.
		StandInQuery q = new StandInQuery(query);
		Ex e = q.parseOr();
		List<Object[]> sort = new ArrayList<Object[]>();
		if (q.keyword("SORTBY")) {
			q.expect("(");
			do {
				boolean scoreKey = q.peek().kind == NAME && q.peek().text.toLowerCase(Locale.ROOT).startsWith("score");
				Ex key = q.parseOr();
				boolean desc = scoreKey;
				if (q.keyword("DESCENDING")) desc = true;
				else if (q.keyword("ASCENDING")) desc = false;
				sort.add(new Object[] { key, Boolean.valueOf(desc) });
			} while (q.sym(","));
			q.expect(")");
		}
		if (q.peek().kind != END) throw q.error("unexpected " + q.peek().text);
		Ctx ctx = new Ctx(session, latestOnly);
		LinkedHashMap<String, INode> found = new LinkedHashMap<String, INode>();
		for (Object o : e.eval(ctx, null)) {
			if (!(o instanceof INode)) continue;
			INode n = ((INode) o).rootNode();
			if (!session.may(n.item, "ItemSQLSelect")) continue;
			found.put(n.item.id + "#" + n.item.version, n);
		}
		List<INode> nodes = new ArrayList<INode>(found.values());
		final Map<INode, Object[]> cache = new java.util.IdentityHashMap<INode, Object[]>();
		for (INode n : nodes) {
			Object[] k = new Object[sort.size()];
			for (int i = 0; i < k.length; i++) {
				List<Object> v = ((Ex) sort.get(i)[0]).eval(ctx, n);
				k[i] = v.isEmpty() ? null : atom(v.get(0));
			}
			cache.put(n, k);
		}
		Collections.sort(nodes, new Comparator<INode>() {
			public int compare(INode a, INode b) {
				Object[] ka = cache.get(a), kb = cache.get(b);
				for (int i = 0; i < ka.length; i++) {
					int r = compareNullsLast(ka[i], kb[i]);
					if (r != 0) return ((Boolean) sort.get(i)[1]) ? -r : r;
				}
				int r = a.item.id.compareTo(b.item.id);
				return r != 0 ? r : a.item.version - b.item.version;
			}
		});
		List<StandInServer.Item> r = new ArrayList<StandInServer.Item>();
		for (INode n : nodes) {
			if (max > 0 && r.size() >= max) break;
			r.add(n.item);
		}
		return r;
	}

	// ------------------------------------------------------------------ nodes

	/** Evaluation context: the session and the version rule. */
	static final class Ctx {
		final StandInServer.Session session;
		final StandInServer server;
		final boolean latestOnly;
		Ctx(StandInServer.Session session, boolean latestOnly) { this.session = session; this.server = session.server; this.latestOnly = latestOnly; }
	}

	/** An item version or a child component of one. */
	static final class INode {
		final StandInServer.Item item;
		final INode parent;
		INode(StandInServer.Item item, INode parent) { this.item = item; this.parent = parent; }
		INode rootNode() { INode n = this; while (n.parent != null) n = n.parent; return n; }
		public String toString() { return item.id; }
	}

	/** A folder link seen from its source (out) or its target (in). */
	static final class LNode {
		final String[] link;
		LNode(String[] link) { this.link = link; }
	}

	static final class WNode {
		final DKWorkPackageICM workPackage;
		WNode(DKWorkPackageICM workPackage) { this.workPackage = workPackage; }
		public String toString() { return workPackage.pidString; }
	}

	static final class PNode {
		final DKProcessICM process;
		PNode(DKProcessICM process) { this.process = process; }
	}

	/** A reference to an item (REFERENCEDBY entry) and its referencer. */
	static final class RNode {
		final Object referencer;
		RNode(Object referencer) { this.referencer = referencer; }
	}

	/** The check-out record of an item. */
	static final class CNode {
		final Object[] checkout;
		CNode(Object[] checkout) { this.checkout = checkout; }
	}

	static List<Object> one(Object o) { List<Object> l = new ArrayList<Object>(1); l.add(o); return l; }

	/** Root items (latest or all versions) of a type ("*": all). */
	static List<Object> roots(Ctx c, String type) {
		List<Object> r = new ArrayList<Object>();
		if (type.equals("WORKPACKAGE")) {
			c.server.resumeDue();
			for (DKWorkPackageICM w : c.server.workPackages.values()) r.add(new WNode(w));
			return r;
		}
		if (type.equals("ROUTINGPROCESS")) {
			for (DKProcessICM p : c.server.processes.values()) r.add(new PNode(p));
			return r;
		}
		boolean star = type.equals("*");
		for (java.util.TreeMap<Integer, StandInServer.Item> v : c.server.items.values()) {
			for (StandInServer.Item i : c.latestOnly ? Collections.singletonList(v.lastEntry().getValue()) : v.values()) {
				if (star || i.type.equals(type)) r.add(new INode(i, null));
				else if (c.server.itemTypes.get(i.type) != null && !i.children.isEmpty()) collectComps(new INode(i, null), type, r);
			}
		}
		return r;
	}

	private static void collectComps(INode n, String type, List<Object> r) {
		for (List<StandInServer.Item> l : n.item.children.values())
			for (StandInServer.Item k : l) {
				INode kn = new INode(k, n);
				if (k.type.equals(type)) r.add(kn);
				collectComps(kn, type, r);
			}
	}

	static INode latestNode(Ctx c, String id) {
		StandInServer.Item i = c.server.latest(id);
		return i == null ? null : new INode(i, null);
	}

	/** Children of a node by step name. */
	static List<Object> children(Ctx c, Object n, String name, boolean descendants) {
		List<Object> r = new ArrayList<Object>();
		if (n instanceof INode) {
			INode in = (INode) n;
			String id = in.rootNode().item.id;
			if (name.equals("OUTBOUNDLINK") || name.equals("INBOUNDLINK")) {
				if (in.parent == null) for (String[] l : c.server.links) if ((name.equals("OUTBOUNDLINK") ? l[0] : l[1]).equals(id)) r.add(new LNode(l));
			} else if (name.equals("REFERENCEDBY")) {
				if (in.parent == null) {
					for (DKWorkPackageICM w : c.server.workPackages.values()) if (w.itemId.equals(id)) r.add(new RNode(new WNode(w)));
					for (java.util.TreeMap<Integer, StandInServer.Item> v : c.server.items.values()) {
						StandInServer.Item i = v.lastEntry().getValue();
						if (refersTo(i, id)) r.add(new RNode(new INode(i, null)));
					}
				}
			} else if (name.equals("ICMCHECKEDOUT")) {
				Object[] co = c.server.checkouts.get(id);
				if (co != null && in.parent == null) r.add(new CNode(co));
			} else if (name.equals("ICMPARTS")) {
				for (String[] p : in.item.parts) {
					StandInServer.Item part = c.server.version(p[0], Integer.parseInt(p[1]));
					if (part != null) r.add(new INode(part, null));
				}
			} else {
				for (List<StandInServer.Item> l : in.item.children.values())
					for (StandInServer.Item k : l) {
						INode kn = new INode(k, in);
						if (name.equals("*") || k.type.equals(name)) r.add(kn);
						if (descendants) r.addAll(children(c, kn, name, true));
					}
			}
		} else if (n instanceof LNode && descendants) {
			return r;
		}
		return r;
	}

	private static boolean refersTo(StandInServer.Item i, String id) {
		for (Object v : i.attrs.values()) if (v instanceof StandInServer.Ref && ((StandInServer.Ref) v).itemId.equals(id)) return true;
		for (List<StandInServer.Item> l : i.children.values()) for (StandInServer.Item k : l) if (refersTo(k, id)) return true;
		return false;
	}

	/** Values of an attribute of a node. */
	static List<Object> attr(Ctx c, Object n, String name) {
		List<Object> r = new ArrayList<Object>();
		if (n instanceof INode) {
			INode in = (INode) n;
			StandInServer.Item i = in.item, root = in.rootNode().item;
			Object v;
			if (name.equals("ITEMID")) v = root.id;
			else if (name.equals("VERSIONID")) v = Integer.valueOf(root.version);
			else if (name.equals("COMPONENTID")) v = i.compId != null ? i.compId : root.id;
			else if (name.equals("SEMANTICTYPE")) v = Integer.valueOf(root.semantic);
			else if (name.equals("CREATEUSERID")) v = root.createdBy;
			else if (name.equals("CREATETS")) v = root.created;
			else if (name.equals("LASTCHANGEDUSERID")) v = root.changedBy;
			else if (name.equals("LASTCHANGEDTS")) v = root.changed;
			else if (name.equals("ACLCODE")) v = c.server.effectiveAcl(root);
			else if (name.equals("TIEREF")) v = text(i);
			else {
				v = i.attrs.get(name);
				if (v == null && name.indexOf('.') > 0) v = i.attrs.get(name.substring(name.lastIndexOf('.') + 1));
				if (v instanceof StandInServer.Ref) v = latestNode(c, ((StandInServer.Ref) v).itemId);
			}
			if (v != null) r.add(v);
		} else if (n instanceof LNode) {
			String[] l = ((LNode) n).link;
			if (name.equals("LINKTYPE")) r.add(l[2]);
			else if (name.equals("SOURCEITEMREF") || name.equals("TARGETITEMREF")) {
				INode t = latestNode(c, name.equals("SOURCEITEMREF") ? l[0] : l[1]);
				if (t != null) r.add(t);
			}
		} else if (n instanceof WNode) {
			DKWorkPackageICM w = ((WNode) n).workPackage;
			if (name.equals("PROCESSITEMID") || name.equals("PROCESSNAME")) r.add(w.processName);
			else if (name.equals("WORKNODENAME")) r.add(w.workNodeName);
			else if (name.equals("ASSIGNEDUSERID") || name.equals("OWNER")) { if (w.owner != null) r.add(w.owner); }
			else if (name.equals("SUSPENDFLAG")) r.add(Integer.valueOf(w.suspendState));
			else if (name.equals("PRIORITY")) r.add(Integer.valueOf(w.priority));
			else if (name.equals("ITEMID")) r.add(w.pidString);
			else if (w.containerData.get(name) != null) r.add(w.containerData.get(name));
		} else if (n instanceof PNode) {
			if (name.equals("ITEMID") || name.equals("PROCESSNAME")) r.add(((PNode) n).process.name);
		} else if (n instanceof RNode) {
			if (name.equals("REFERENCER")) r.add(((RNode) n).referencer);
		} else if (n instanceof CNode) {
			Object[] co = ((CNode) n).checkout;
			if (name.equals("ICMCHKOUTUSER")) r.add(co[0]);
			else if (name.equals("TIMESTAMP")) r.add(co[1]);
		}
		return r;
	}

	/** Text of a content object for text search (text-like content only). */
	static String text(StandInServer.Item i) {
		if (i.content == null) return null;
		String m = i.mimeType == null ? "" : i.mimeType.toLowerCase(Locale.ROOT);
		if (m.startsWith("text/") || m.contains("xml") || m.contains("json") || m.isEmpty()) return new String(i.content, StandardCharsets.UTF_8);
		return null;
	}

	/** Whether a node has the type named by a step ("*" for any). */
	static boolean isType(Object n, String name) {
		if (name.equals("*")) return true;
		if (n instanceof INode) return ((INode) n).item.type.equals(name);
		if (n instanceof WNode) return name.equals("WORKPACKAGE");
		if (n instanceof PNode) return name.equals("ROUTINGPROCESS");
		return false;
	}

	// ------------------------------------------------------------------ values

	/** The comparable value of a node or value. */
	static Object atom(Object o) {
		if (o instanceof INode) return ((INode) o).rootNode().item.id;
		if (o instanceof WNode) return ((WNode) o).workPackage.pidString;
		if (o instanceof PNode) return ((PNode) o).process.name;
		if (o instanceof byte[]) return new String((byte[]) o, StandardCharsets.UTF_8);
		return o;
	}

	static int compareNullsLast(Object a, Object b) {
		if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1;
		Integer r = compare(a, b);
		return r == null ? a.toString().compareTo(b.toString()) : r.intValue();
	}

	/** Compares two atomic values; null if they cannot be compared. */
	static Integer compare(Object a, Object b) {
		a = atom(a);
		b = atom(b);
		if (a == null || b == null) return null;
		if (a instanceof java.util.Date || b instanceof java.util.Date) {
			Long x = millis(a), y = millis(b);
			return x == null || y == null ? null : Integer.valueOf(x.compareTo(y));
		}
		if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
			BigDecimal x = num(a), y = num(b);
			return x == null || y == null ? null : Integer.valueOf(x.compareTo(y));
		}
		return Integer.valueOf(a.toString().compareTo(b.toString()));
	}

	static BigDecimal num(Object o) {
		if (o instanceof Boolean) return ((Boolean) o) ? BigDecimal.ONE : BigDecimal.ZERO;
		if (o instanceof BigDecimal) return (BigDecimal) o;
		try { return new BigDecimal(o.toString().trim()); } catch (NumberFormatException e) { return null; }
	}

	private static final String[] DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd", "HH.mm.ss", "HH:mm:ss" };

	static Long millis(Object o) {
		if (o instanceof java.util.Date) return Long.valueOf(((java.util.Date) o).getTime());
		String s = o.toString().trim();
		// the timestamp form yyyy-mm-dd-hh.mm.ss[.f], its fraction a fraction of a second
		if (s.matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d(\\.\\d+)?")) return Long.valueOf(DKTimestamp.valueOf(s).getTime());
		for (String f : DATE_FORMATS) {
			SimpleDateFormat df = new SimpleDateFormat(f, Locale.ROOT);
			df.setLenient(false);
			if (f.endsWith("'Z'")) df.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			java.text.ParsePosition pp = new java.text.ParsePosition(0);
			java.util.Date d = df.parse(s, pp);
			if (d != null && pp.getIndex() == s.length()) return Long.valueOf(d.getTime());
		}
		return null;
	}

	static boolean truth(List<Object> v) {
		if (v.isEmpty()) return false;
		if (v.size() == 1 && v.get(0) instanceof Boolean) return ((Boolean) v.get(0)).booleanValue();
		return true;
	}

	static Pattern like(String pattern, Character escape) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char ch = pattern.charAt(i);
			if (escape != null && ch == escape.charValue() && i + 1 < pattern.length()) sb.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
			else if (ch == '%') sb.append(".*");
			else if (ch == '_') sb.append('.');
			else sb.append(Pattern.quote(String.valueOf(ch)));
		}
		return Pattern.compile(sb.toString(), Pattern.DOTALL);
	}

	/** Occurrences of the search words in the text (0 if a required word is missing or an excluded one occurs). */
	static int score(String text, String search) {
		// Text search here counts case-folded substring occurrences of each term. A * inside a
		// term matches word characters, and every term not marked with - is required (a leading +
		// is only stripped). A term with a leading - is excluded, and bare and/or words are
		// skipped. The library's text search goes through a server text index with its own
		// relevance scores, so matches and scores from this stub differ from it. For example, text
		// "Red fox, red hen" searched with "red -cat" counts red twice, finds no cat, and scores
		// 2.
		if (text == null || search == null) return 0;
		String t = text.toLowerCase(Locale.ROOT);
		List<String> terms = new ArrayList<String>();
		java.util.regex.Matcher m = Pattern.compile("'([^']*)'|\"([^\"]*)\"|(\\S+)").matcher(search.toLowerCase(Locale.ROOT));
		while (m.find()) terms.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
		int total = 0;
		boolean any = false;
		for (String term : terms) {
			boolean exclude = term.startsWith("-") && term.length() > 1;
			String w = term.startsWith("+") || exclude ? term.substring(1) : term;
			if (w.trim().isEmpty() || w.equals("and") || w.equals("or")) continue;
			Pattern p = Pattern.compile(Pattern.quote(w.trim()).replace("*", "\\E\\w*\\Q"));
			int n = 0;
			for (java.util.regex.Matcher mm = p.matcher(t); mm.find();) n++;
			if (exclude) { if (n > 0) return 0; continue; }
			if (n == 0) return 0;
			total += n;
			any = true;
		}
		return any ? total : 0;
	}

	// ------------------------------------------------------------------ expressions

	interface Ex {
		List<Object> eval(Ctx c, Object node) throws DKException;
	}

	static final class Step {
		boolean attr, self, parent, desc;
		String name;
		final List<Ex> preds = new ArrayList<Ex>();

		List<Object> apply(Ctx c, Object n) throws DKException {
			List<Object> r;
			if (self) r = one(n);
			else if (parent) r = n instanceof INode && ((INode) n).parent != null ? one(((INode) n).parent) : one(n);
			else if (attr) {
				r = new ArrayList<Object>(attr(c, n, name));
				if (desc && n instanceof INode) for (Object k : children(c, n, "*", true)) r.addAll(attr(c, k, name));
			} else r = children(c, n, name, desc);
			return filter(c, r, preds);
		}
	}

	static List<Object> filter(Ctx c, List<Object> nodes, List<Ex> preds) throws DKException {
		for (Ex p : preds) {
			List<Object> kept = new ArrayList<Object>();
			for (Object n : nodes) if (truth(p.eval(c, n))) kept.add(n);
			nodes = kept;
		}
		return nodes;
	}

	// ------------------------------------------------------------------ parser

	static final int NAME = 0, STR = 1, NUM = 2, SYM = 3, END = 4;

	static final class Tok {
		final int kind;
		final String text;
		Tok(int kind, String text) { this.kind = kind; this.text = text; }
	}

	private final String source;
	private final List<Tok> toks = new ArrayList<Tok>();
	private int pos;

	private StandInQuery(String q) throws DKQueryException {
		source = q;
		int i = 0, n = q.length();
		while (i < n) {
			char ch = q.charAt(i);
			if (Character.isWhitespace(ch)) { i++; continue; }
			if (ch == '"' || ch == '\'') {
				StringBuilder sb = new StringBuilder();
				int j = i + 1;
				for (;;) {
					if (j >= n) throw new DKQueryException("unterminated string in query: " + q);
					char d = q.charAt(j);
					if (d == ch) { if (j + 1 < n && q.charAt(j + 1) == ch) { sb.append(ch); j += 2; continue; } break; }
					sb.append(d);
					j++;
				}
				toks.add(new Tok(STR, sb.toString()));
				i = j + 1;
			} else if (Character.isDigit(ch) || (ch == '-' && i + 1 < n && Character.isDigit(q.charAt(i + 1)) && prevAllowsSign())) {
				int j = i + 1;
				while (j < n && (Character.isDigit(q.charAt(j)) || q.charAt(j) == '.')) j++;
				toks.add(new Tok(NUM, q.substring(i, j)));
				i = j;
			} else if (Character.isLetter(ch) || ch == '_' || ch == '$') {
				int j = i + 1;
				while (j < n && (Character.isLetterOrDigit(q.charAt(j)) || "_$.-".indexOf(q.charAt(j)) >= 0)) j++;
				toks.add(new Tok(NAME, q.substring(i, j)));
				i = j;
			} else {
				String two = i + 1 < n ? q.substring(i, i + 2) : "";
				if (two.equals("//") || two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("=>") || two.equals("..") || two.equals("<>")) {
					toks.add(new Tok(SYM, two.equals("<>") ? "!=" : two));
					i += 2;
				} else if ("/[]()@,=<>|*.".indexOf(ch) >= 0) {
					toks.add(new Tok(SYM, String.valueOf(ch)));
					i++;
				} else throw new DKQueryException("unexpected character '" + ch + "' in query: " + q);
			}
		}
		toks.add(new Tok(END, ""));
	}

	private boolean prevAllowsSign() {
		if (toks.isEmpty()) return true;
		Tok t = toks.get(toks.size() - 1);
		return t.kind == SYM && !t.text.equals(")") && !t.text.equals("]") || t.kind == NAME && isKeyword(t.text);
	}

	static boolean isKeyword(String s) {
		String u = s.toUpperCase(Locale.ROOT);
		return u.equals("AND") || u.equals("OR") || u.equals("NOT") || u.equals("LIKE") || u.equals("IN") || u.equals("BETWEEN")
			|| u.equals("IS") || u.equals("NULL") || u.equals("SORTBY") || u.equals("ASCENDING") || u.equals("DESCENDING") || u.equals("ESCAPE");
	}

	Tok peek() { return toks.get(pos); }
	Tok peek(int k) { return toks.get(Math.min(pos + k, toks.size() - 1)); }

	boolean sym(String s) {
		if (peek().kind == SYM && peek().text.equals(s)) { pos++; return true; }
		return false;
	}

	boolean keyword(String s) {
		if (peek().kind == NAME && peek().text.equalsIgnoreCase(s)) { pos++; return true; }
		return false;
	}

	boolean keywordAt(int k, String s) { return peek(k).kind == NAME && peek(k).text.equalsIgnoreCase(s); }

	void expect(String s) throws DKQueryException { if (!sym(s)) throw error("expected " + s); }

	DKQueryException error(String msg) { return new DKQueryException(msg + " at token " + pos + " (\"" + peek().text + "\") of query: " + source); }

	Ex parseOr() throws DKQueryException {
		Ex l = parseAnd();
		while (keyword("OR")) {
			final Ex a = l, b = parseAnd();
			l = new Ex() { public List<Object> eval(Ctx c, Object n) throws DKException { return one(Boolean.valueOf(truth(a.eval(c, n)) || truth(b.eval(c, n)))); } };
		}
		return l;
	}

	Ex parseAnd() throws DKQueryException {
		Ex l = parseNot();
		while (keyword("AND")) {
			final Ex a = l, b = parseNot();
			l = new Ex() { public List<Object> eval(Ctx c, Object n) throws DKException { return one(Boolean.valueOf(truth(a.eval(c, n)) && truth(b.eval(c, n)))); } };
		}
		return l;
	}

	Ex parseNot() throws DKQueryException {
		if (keywordAt(0, "NOT") && peek(1).kind == SYM && peek(1).text.equals("(")) {
			pos++;
			final Ex e = parsePrimaryParen();
			return new Ex() { public List<Object> eval(Ctx c, Object n) throws DKException { return one(Boolean.valueOf(!truth(e.eval(c, n)))); } };
		}
		return parseCmp();
	}

	private Ex parsePrimaryParen() throws DKQueryException {
		expect("(");
		Ex e = parseOr();
		expect(")");
		return e;
	}

	Ex parseCmp() throws DKQueryException {
		final Ex l = parseUnion();
		Tok t = peek();
		if (t.kind == SYM && (t.text.equals("=") || t.text.equals("!=") || t.text.equals("<") || t.text.equals("<=") || t.text.equals(">") || t.text.equals(">="))) {
			pos++;
			final String op = t.text;
			final Ex r = parseUnion();
			return new Ex() {
				public List<Object> eval(Ctx c, Object n) throws DKException {
					List<Object> a = l.eval(c, n), b = r.eval(c, n);
					for (Object x : a) for (Object y : b) {
						Integer k = compare(x, y);
						if (k == null) { if (op.equals("!=") && x != null && y != null) return one(Boolean.TRUE); continue; }
						int v = k.intValue();
						boolean ok = op.equals("=") ? v == 0 : op.equals("!=") ? v != 0 : op.equals("<") ? v < 0 : op.equals("<=") ? v <= 0 : op.equals(">") ? v > 0 : v >= 0;
						if (ok) return one(Boolean.TRUE);
					}
					return one(Boolean.FALSE);
				}
			};
		}
		if (keyword("IS")) {
			final boolean not = keyword("NOT");
			if (!keyword("NULL")) throw error("expected NULL");
			return new Ex() {
				public List<Object> eval(Ctx c, Object n) throws DKException {
					boolean empty = true;
					for (Object x : l.eval(c, n)) if (x != null) empty = false;
					return one(Boolean.valueOf(not != empty));
				}
			};
		}
		final boolean not = keywordAt(0, "NOT") && (keywordAt(1, "LIKE") || keywordAt(1, "IN") || keywordAt(1, "BETWEEN"));
		if (not) pos++;
		if (keyword("LIKE")) {
			final Ex r = parseUnion();
			Character esc = null;
			if (keyword("ESCAPE")) { Tok e = peek(); pos++; if (e.text.length() == 1) esc = Character.valueOf(e.text.charAt(0)); }
			final Character escape = esc;
			return new Ex() {
				public List<Object> eval(Ctx c, Object n) throws DKException {
					List<Object> pats = r.eval(c, n);
					boolean any = false;
					for (Object x : l.eval(c, n)) for (Object y : pats)
						if (x != null && y != null && like(atom(y).toString(), escape).matcher(atom(x).toString()).matches()) any = true;
					return one(Boolean.valueOf(any != not));
				}
			};
		}
		if (keyword("IN")) {
			expect("(");
			final List<Ex> list = new ArrayList<Ex>();
			if (!sym(")")) { do list.add(parseUnion()); while (sym(",")); expect(")"); }
			return new Ex() {
				public List<Object> eval(Ctx c, Object n) throws DKException {
					boolean any = false;
					for (Object x : l.eval(c, n)) for (Ex e : list) for (Object y : e.eval(c, n)) { Integer k = compare(x, y); if (k != null && k.intValue() == 0) any = true; }
					return one(Boolean.valueOf(any != not));
				}
			};
		}
		if (keyword("BETWEEN")) {
			final Ex lo = parseUnion();
			if (!keyword("AND")) throw error("expected AND");
			final Ex hi = parseUnion();
			return new Ex() {
				public List<Object> eval(Ctx c, Object n) throws DKException {
					boolean any = false;
					List<Object> los = lo.eval(c, n), his = hi.eval(c, n);
					for (Object x : l.eval(c, n)) for (Object a : los) for (Object b : his) {
						Integer k1 = compare(x, a), k2 = compare(x, b);
						if (k1 != null && k2 != null && k1.intValue() >= 0 && k2.intValue() <= 0) any = true;
					}
					return one(Boolean.valueOf(any != not));
				}
			};
		}
		if (not) throw error("expected LIKE, IN or BETWEEN after NOT");
		return l;
	}

	Ex parseUnion() throws DKQueryException {
		Ex l = parsePath();
		while (sym("|")) {
			final Ex a = l, b = parsePath();
			l = new Ex() {
				public List<Object> eval(Ctx c, Object n) throws DKException {
					List<Object> r = new ArrayList<Object>(a.eval(c, n));
					r.addAll(b.eval(c, n));
					return r;
				}
			};
		}
		return l;
	}

	Ex parsePath() throws DKQueryException {
		Ex base;
		if (peek().kind == SYM && (peek().text.equals("/") || peek().text.equals("//"))) {
			pos++;
			final Step first = parseStep();
			if (first.attr || first.self || first.parent) throw error("a query starts with an item type name or *");
			base = new Ex() {
				public List<Object> eval(Ctx c, Object n) throws DKException { return filter(c, roots(c, first.name), first.preds); }
			};
		} else base = parsePrimary();
		for (;;) {
			if (peek().kind == SYM && (peek().text.equals("/") || peek().text.equals("//"))) {
				boolean desc = peek().text.equals("//");
				pos++;
				final Step s = parseStep();
				s.desc = s.desc || desc;
				final Ex b = base;
				base = new Ex() {
					public List<Object> eval(Ctx c, Object n) throws DKException {
						List<Object> r = new ArrayList<Object>();
						for (Object x : b.eval(c, n)) if (!(x instanceof Boolean)) r.addAll(s.apply(c, x));
						return r;
					}
				};
			} else if (sym("=>")) {
				final Step s = parseStep();
				final Ex b = base;
				base = new Ex() {
					public List<Object> eval(Ctx c, Object n) throws DKException {
						List<Object> targets = new ArrayList<Object>();
						for (Object x : b.eval(c, n)) {
							Object t = x;
							if (x instanceof String) t = latestNode(c, pidOrId((String) x));
							if (t != null && isType(t, s.name)) targets.add(t);
						}
						return filter(c, targets, s.preds);
					}
				};
			} else return base;
		}
	}

	static String pidOrId(String s) {
		if (s.indexOf(' ') < 0) return s;
		try { return new DKPidICM(s).getItemId(); } catch (DKException e) { return s; }
	}

	Ex parsePrimary() throws DKQueryException {
		Tok t = peek();
		if (t.kind == STR) { pos++; final String v = t.text; return new Ex() { public List<Object> eval(Ctx c, Object n) { return one(v); } }; }
		if (t.kind == NUM) { pos++; final BigDecimal v = new BigDecimal(t.text); return new Ex() { public List<Object> eval(Ctx c, Object n) { return one(v); } }; }
		if (t.kind == SYM && t.text.equals("(")) {
			final Ex e = parsePrimaryParen();
			final List<Ex> preds = new ArrayList<Ex>();
			while (sym("[")) { preds.add(parseOr()); expect("]"); }
			return new Ex() { public List<Object> eval(Ctx c, Object n) throws DKException { return filter(c, e.eval(c, n), preds); } };
		}
		if (t.kind == NAME && peek(1).kind == SYM && peek(1).text.equals("(") && !isKeyword(t.text)) {
			pos += 2;
			final String fn = t.text.toLowerCase(Locale.ROOT);
			final List<Ex> args = new ArrayList<Ex>();
			if (!sym(")")) { do args.add(parseOr()); while (sym(",")); expect(")"); }
			if (!fn.equals("contains-text") && !fn.equals("contains-text-basic") && !fn.equals("score-basic") && !fn.equals("score") && !fn.equals("contains-text-db2"))
				throw error("unknown function " + t.text);
			if (args.size() != 2) throw error(t.text + " takes a path and a search string");
			final boolean isScore = fn.startsWith("score");
			return new Ex() {
				public List<Object> eval(Ctx c, Object n) throws DKException {
					int best = 0;
					for (Object search : args.get(1).eval(c, n))
						for (Object v : args.get(0).eval(c, n)) best = Math.max(best, score(v == null ? null : atom(v).toString(), atom(search).toString()));
					return one(Integer.valueOf(isScore ? best : best > 0 ? 1 : 0));
				}
			};
		}
		if (t.kind == NAME && isKeyword(t.text)) throw error("unexpected " + t.text);
		final Step s = parseStep();
		return new Ex() { public List<Object> eval(Ctx c, Object n) throws DKException { return n == null ? new ArrayList<Object>() : s.apply(c, n); } };
	}

	Step parseStep() throws DKQueryException {
		Step s = new Step();
		if (sym("@")) {
			s.attr = true;
			Tok t = peek();
			if (t.kind != NAME && t.kind != STR) throw error("expected an attribute name");
			pos++;
			s.name = t.text;
			return s;
		}
		if (sym("..")) { s.parent = true; return s; }
		if (sym(".")) { s.self = true; return s; }
		if (sym("*")) s.name = "*";
		else if (peek().kind == NAME && !isKeyword(peek().text)) { s.name = peek().text; pos++; }
		else throw error("expected a step");
		while (sym("[")) { s.preds.add(parseOr()); expect("]"); }
		return s;
	}
}
