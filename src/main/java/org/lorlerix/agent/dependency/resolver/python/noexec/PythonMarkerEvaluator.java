package org.lorlerix.agent.dependency.resolver.python.noexec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.lorlerix.agent.dependency.resolver.python.constraints.PythonVersionUtils;

/**
 * Evaluates the PEP 508 environment markers guarding requirements against the
 * given environment. {@code extra} equality participates through the extras the
 * requesting specifier selected, with one marker evaluation per extra (plus one
 * without any): {@code requests[socks]} keeps the requirements marked
 * {@code extra == "socks"} and skips those marked {@code extra == "security"}.
 */
final class PythonMarkerEvaluator {

	/** Legacy short names older markers use, mapped to the current ones. */
	private static final Map<String, String> LEGACY_NAMES = new HashMap<String, String>();

	static {
		LEGACY_NAMES.put("os.name", "os_name");
		LEGACY_NAMES.put("sys.platform", "sys_platform");
		LEGACY_NAMES.put("platform.version", "platform_version");
		LEGACY_NAMES.put("platform.machine", "platform_machine");
		LEGACY_NAMES.put("platform.python_implementation", "platform_python_implementation");
		LEGACY_NAMES.put("python_implementation", "platform_python_implementation");
	}

	/** Deep nesting is never legitimate in markers and would blow the stack. */
	private static final int MAX_DEPTH = 64;

	/** Marker variables; an unknown variable makes the marker count as holding. */
	private final Map<String, String> environment;

	PythonMarkerEvaluator(Map<String, String> environment) {
		this.environment = environment == null ? Collections.<String, String>emptyMap() : environment;
	}

	/**
	 * @param activeExtras the extras the requesting specifier selected; each is
	 *                     tried as the value of {@code extra}
	 */
	boolean evaluate(String marker, Collection<String> activeExtras) {
		if (marker == null || marker.trim().isEmpty()) {
			return true;
		}
		// The no-extra context "" is evaluated first, then one context per normalized extra. The
		// marker holds as soon as any context makes it true.
		List<String> contexts = new ArrayList<String>();
		contexts.add("");
		if (activeExtras != null) {
			for (String extra : activeExtras) {
				contexts.add(PythonVersionUtils.normalizeName(extra));
			}
		}
		// value() throws for an unknown variable. That lands in the catch below, so the whole
		// marker counts as included, not just that clause.
		try {
			// The token stream and per-parse state are independent of the
			// context, so the marker is tokenized once and re-parsed per context.
			List<String> tokens = tokenize(marker);
			for (String context : contexts) {
				Parser parser = new Parser(tokens, context);
				boolean result = parser.parseOr();
				// Trailing tokens mean the marker was not fully understood: treat as included.
				if (!parser.atEnd() || result) {
					return true;
				}
			}
			return false;
		} catch (IllegalArgumentException e) {
			// Not parseable as PEP 508: treat as included rather than under-report.
			return true;
		}
	}

	/**
	 * Quoted strings keep their quotes, which value() strips. Operator characters group greedily,
	 * so "<=" and "===" are single tokens. Example: python_version >= "3.8" gives [python_version,
	 * >=, "3.8"].
	 */
	private static List<String> tokenize(String marker) {
		List<String> tokens = new ArrayList<String>();
		int i = 0;
		int n = marker.length();
		while (i < n) {
			char c = marker.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '(' || c == ')') {
				tokens.add(String.valueOf(c));
				i++;
			} else if (c == '"' || c == '\'') {
				// No escape handling: a string ends at the next matching quote.
				int end = marker.indexOf(c, i + 1);
				if (end < 0) {
					throw new IllegalArgumentException("unterminated string");
				}
				tokens.add(marker.substring(i, end + 1));
				i = end + 1;
			} else if ("<>=!~".indexOf(c) >= 0) {
				int start = i;
				while (i < n && "<>=!~".indexOf(marker.charAt(i)) >= 0) {
					i++;
				}
				tokens.add(marker.substring(start, i));
			} else {
				int start = i;
				while (i < n && !Character.isWhitespace(marker.charAt(i))
						&& "()<>=!~\"'".indexOf(marker.charAt(i)) < 0) {
					i++;
				}
				tokens.add(marker.substring(start, i));
			}
		}
		return tokens;
	}

	private final class Parser {

		private final List<String> tokens;

		/** The extra every {@code extra ==} branch is judged against. */
		private final String extra;

		private int pos;

		private int depth;

		Parser(List<String> tokens, String extra) {
			this.tokens = tokens;
			this.extra = extra;
		}

		boolean atEnd() {
			return pos >= tokens.size();
		}

		boolean parseOr() {
			boolean result = parseAnd();
			while (!atEnd() && "or".equals(peek())) {
				pos++;
				// The right side is parsed even when the result is already known, so pos moves
				// past it.
				boolean right = parseAnd();
				result = result || right;
			}
			return result;
		}

		private boolean parseAnd() {
			boolean result = parseExpression();
			while (!atEnd() && "and".equals(peek())) {
				pos++;
				boolean right = parseExpression();
				result = result && right;
			}
			return result;
		}

		private boolean parseExpression() {
			if ("(".equals(peek())) {
				// Only parentheses count toward depth. The 65th open level throws, and the marker
				// counts as included.
				if (++depth > MAX_DEPTH) {
					throw new IllegalArgumentException("marker nested too deeply");
				}
				pos++;
				boolean result = parseOr();
				expect(")");
				depth--;
				return result;
			}
			String left = next();
			String op = next();
			// "not in" spans two tokens and is folded into one operator.
			if ("not".equals(op)) {
				expect("in");
				op = "not in";
			}
			String right = next();
			return compare(left, op, right);
		}

		private boolean compare(String leftToken, String op, String rightToken) {
			boolean leftIsExtra = "extra".equals(leftToken);
			boolean rightIsExtra = "extra".equals(rightToken);
			String left = value(leftToken);
			String right = value(rightToken);

			// Both sides are normalized when either is extra, so a quoted "Foo_Bar" equals extra
			// "foo-bar".
			if (leftIsExtra || rightIsExtra) {
				// Extras compare under their normalized name (PEP 685).
				left = PythonVersionUtils.normalizeName(left);
				right = PythonVersionUtils.normalizeName(right);
			}
			switch (op) {
				case "in":
					// Substring containment, e.g. "3.8" in "3.8 3.9" is true.
					return right.contains(left);
				case "not in":
					return !right.contains(left);
				case "===":
					return left.equals(right);
				default:
					return compareVersionsOrStrings(left, op, right);
			}
		}

		private String value(String token) {
			if (token.length() >= 2 && (token.charAt(0) == '"' || token.charAt(0) == '\'')) {
				return token.substring(1, token.length() - 1);
			}
			// The current context's extra; "" in the base context.
			if ("extra".equals(token)) {
				return extra;
			}
			String name = LEGACY_NAMES.containsKey(token) ? LEGACY_NAMES.get(token) : token;
			String val = environment.get(name);
			if (val == null) {
				throw new IllegalArgumentException("unknown marker variable " + token);
			}
			return val;
		}

		private String peek() {
			return pos < tokens.size() ? tokens.get(pos) : null;
		}

		private String next() {
			if (atEnd()) {
				throw new IllegalArgumentException("unexpected end of marker");
			}
			return tokens.get(pos++);
		}

		private void expect(String token) {
			if (!token.equals(next())) {
				throw new IllegalArgumentException("expected " + token);
			}
		}
	}

	/**
	 * Version-aware when both sides look like versions, plain string equality
	 * otherwise.
	 */
	static boolean compareVersionsOrStrings(String left, String op, String right) {
		// Both sides must look like versions, otherwise only == and != are decided.
		if (looksLikeVersion(left) && looksLikeVersion(right)) {
			if ("~=".equals(op)) {
				return compatibleRelease(left, right);
			}
			// Prefix matching for == / != forms (forms may carry a trailing .*).
			if ("==".equals(op) && right.endsWith(".*")) {
				String prefix = right.substring(0, right.length() - 2);
				return left.equals(prefix) || left.startsWith(prefix + ".");
			}
			if ("!=".equals(op) && right.endsWith(".*")) {
				String prefix = right.substring(0, right.length() - 2);
				return !(left.equals(prefix) || left.startsWith(prefix + "."));
			}
			return PythonVersionUtils.satisfies(left, op, right);
		}
		switch (op) {
			case "==":
				return left.equals(right);
			case "!=":
				return !left.equals(right);
			default:
				// Relative string comparisons against environment values are not
				// meaningful (os_name < "nt"); assume the marker holds.
				return true;
		}
	}

	/**
	 * {@code ~= X.Y.Z}: at least {@code X.Y.Z} and within the {@code X.Y}
	 * prefix; a single-part target only needs to be reached.
	 */
	private static boolean compatibleRelease(String installed, String target) {
		// ~= 2.2.1 uses prefix "2.2": 2.2.5 passes and 2.3 fails. ~= 2.2 uses prefix "2": 2.9
		// passes and 3.0 fails. A single-part target checks only >=.
		String[] segments = target.split("\\.");
		if (segments.length < 2) {
			return PythonVersionUtils.satisfies(installed, ">=", target);
		}
		StringBuilder prefix = new StringBuilder(segments[0]);
		for (int i = 1; i < segments.length - 1; i++) {
			prefix.append('.').append(segments[i]);
		}
		String releasePrefix = prefix.toString();
		return new ComparableVersion(installed).compareTo(new ComparableVersion(target)) >= 0
				&& (installed.equals(releasePrefix) || installed.startsWith(releasePrefix + "."));
	}

	private static boolean looksLikeVersion(String value) {
		// The value must start with a digit and contain only letters, digits and . * + - !. "3.11"
		// qualifies; "posix" and "" do not.
		if (value.isEmpty() || !Character.isDigit(value.charAt(0))) {
			return false;
		}
		String lower = value.toLowerCase(Locale.ROOT);
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '.' && c != '*' && c != '+' && c != '-' && c != '!') {
				return false;
			}
		}
		return true;
	}
}
