// Stand-in for the host platform's API: parses spreadsheet-style formulas (numbers, strings, variables, [names],
// + - * / ^ &, comparisons = == <> != > < >= <=, parentheses and the functions IF, AND, OR, NOT, ABS, ROUND, SUM,
// MAX, MIN) into an Expr. Arithmetic is on BigDecimal; null counts as 0 in arithmetic; dividing by zero throws
// ArithmeticException.
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ExprParser {

	private final String text;
	private int pos;

	private ExprParser(String text) {
		this.text = text;
	}

	public static Expr parse(String formula) {
		String source = formula.trim();
		if (source.startsWith("=")) {
			source = source.substring(1);
		}
		ExprParser parser = new ExprParser(source);
		Expr expr = parser.comparison();
		parser.skipSpaces();
		if (parser.pos < parser.text.length()) {
			throw parser.error("unexpected '" + parser.text.charAt(parser.pos) + "'");
		}
		return expr;
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("Formula " + text + ": " + message + " at " + pos);
	}

	private void skipSpaces() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private boolean take(String token) {
		skipSpaces();
		if (text.startsWith(token, pos)) {
			pos += token.length();
			return true;
		}
		return false;
	}

	private Expr comparison() {
		Expr left = additive();
		for (String op : new String[] { "==", "<>", "!=", ">=", "<=", "=", ">", "<" }) {
			if (take(op)) {
				return new Binary(op, left, additive());
			}
		}
		return left;
	}

	private Expr additive() {
		Expr left = term();
		while (true) {
			if (take("+")) {
				left = new Binary("+", left, term());
			} else if (take("-")) {
				left = new Binary("-", left, term());
			} else if (take("&")) {
				left = new Binary("&", left, term());
			} else {
				return left;
			}
		}
	}

	private Expr term() {
		Expr left = unary();
		while (true) {
			if (take("*")) {
				left = new Binary("*", left, unary());
			} else if (take("/")) {
				left = new Binary("/", left, unary());
			} else {
				return left;
			}
		}
	}

	/** A sign binds tighter than ^, as in spreadsheets: -2^2 is 4. */
	private Expr unary() {
		Expr base = signed();
		while (take("^")) {
			base = new Binary("^", base, signed());
		}
		return base;
	}

	private Expr signed() {
		if (take("-")) {
			return new Binary("-", new Literal(BigDecimal.ZERO), signed());
		}
		if (take("+")) {
			return signed();
		}
		return primary();
	}

	private Expr primary() {
		skipSpaces();
		if (pos >= text.length()) {
			throw error("operand expected");
		}
		char c = text.charAt(pos);
		if (take("(")) {
			Expr inner = comparison();
			expect(")");
			return inner;
		}
		if (c == '"') {
			int end = text.indexOf('"', pos + 1);
			if (end < 0) {
				throw error("unclosed string");
			}
			String value = text.substring(pos + 1, end);
			pos = end + 1;
			return new Literal(value);
		}
		if (c == '[') {
			int end = text.indexOf(']', pos);
			if (end < 0) {
				throw error("unclosed [");
			}
			String name = text.substring(pos + 1, end).trim();
			pos = end + 1;
			return new Variable(name);
		}
		if (Character.isDigit(c) || c == '.') {
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
			return new Literal(new BigDecimal(text.substring(start, pos)));
		}
		if (Character.isLetter(c) || c == '_') {
			int start = pos;
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
				pos++;
			}
			String name = text.substring(start, pos);
			if (take("(")) {
				List<Expr> args = new ArrayList<>();
				if (!take(")")) {
					do {
						args.add(comparison());
					} while (take(",") || take(";"));
					expect(")");
				}
				return new Function(name.toUpperCase(), args);
			}
			if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name)) {
				return new Literal(Boolean.valueOf(name.toLowerCase()));
			}
			if ("null".equalsIgnoreCase(name)) {
				return new Literal(null);
			}
			return new Variable(name);
		}
		throw error("unexpected '" + c + "'");
	}

	private void expect(String token) {
		if (!take(token)) {
			throw error("'" + token + "' expected");
		}
	}

	static BigDecimal number(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = value.toString().trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	static boolean bool(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return number(value).signum() != 0;
	}

	private static final class Literal extends Expr {
		private final Object value;

		Literal(Object value) {
			this.value = value;
		}

		@Override
		public Object eval(Map<String, Object> variables) {
			return value;
		}

		@Override
		public String toString() {
			return value instanceof String ? '"' + (String) value + '"' : String.valueOf(value);
		}
	}

	private static final class Variable extends Expr {
		private final String name;

		Variable(String name) {
			this.name = name;
		}

		@Override
		public Object eval(Map<String, Object> variables) {
			Object value = variables == null ? null : variables.get(name);
			return value instanceof Number && !(value instanceof BigDecimal) ? new BigDecimal(value.toString()) : value;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private static final class Binary extends Expr {
		private final String op;
		private final Expr left;
		private final Expr right;

		Binary(String op, Expr left, Expr right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}

		@Override
		public Object eval(Map<String, Object> variables) {
			Object a = left.eval(variables);
			Object b = right.eval(variables);
			switch (op) {
			case "+":
				return number(a).add(number(b));
			case "-":
				return number(a).subtract(number(b));
			case "*":
				return number(a).multiply(number(b));
			case "/":
				return number(a).divide(number(b), MathContext.DECIMAL128);
			case "^":
				return BigDecimal.valueOf(Math.pow(number(a).doubleValue(), number(b).doubleValue()));
			case "&":
				return (a == null ? "" : String.valueOf(a)) + (b == null ? "" : String.valueOf(b));
			default:
				int cmp = a instanceof String || b instanceof String
						? String.valueOf(a).compareTo(String.valueOf(b)) : number(a).compareTo(number(b));
				switch (op) {
				case "=":
				case "==":
					return cmp == 0;
				case "<>":
				case "!=":
					return cmp != 0;
				case ">":
					return cmp > 0;
				case "<":
					return cmp < 0;
				case ">=":
					return cmp >= 0;
				default:
					return cmp <= 0;
				}
			}
		}

		@Override
		public String toString() {
			return "(" + left + op + right + ")";
		}
	}

	private static final class Function extends Expr {
		private final String name;
		private final List<Expr> args;

		Function(String name, List<Expr> args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public Object eval(Map<String, Object> variables) {
			switch (name) {
			case "IF":
				if (bool(args.get(0).eval(variables))) {
					return args.size() > 1 ? args.get(1).eval(variables) : Boolean.TRUE;
				}
				return args.size() > 2 ? args.get(2).eval(variables) : Boolean.FALSE;
			case "AND":
				return args.stream().allMatch(arg -> bool(arg.eval(variables)));
			case "OR":
				return args.stream().anyMatch(arg -> bool(arg.eval(variables)));
			case "NOT":
				return !bool(args.get(0).eval(variables));
			case "ABS":
				return number(args.get(0).eval(variables)).abs();
			case "ROUND":
				int scale = args.size() > 1 ? number(args.get(1).eval(variables)).intValue() : 0;
				return number(args.get(0).eval(variables)).setScale(scale, RoundingMode.HALF_UP);
			case "SUM":
				return args.stream().map(arg -> number(arg.eval(variables))).reduce(BigDecimal.ZERO, BigDecimal::add);
			case "MAX":
				return args.stream().map(arg -> number(arg.eval(variables))).reduce(BigDecimal::max).orElse(BigDecimal.ZERO);
			case "MIN":
				return args.stream().map(arg -> number(arg.eval(variables))).reduce(BigDecimal::min).orElse(BigDecimal.ZERO);
			default:
				throw new IllegalArgumentException("Unknown function " + name);
			}
		}

		@Override
		public String toString() {
			return name + args;
		}
	}
}
