/*
 * Turns a formula into an IExpress tree in two passes: tokenize splits the text into tokens, then
 * parseExpr and parsePrimary read them through the shared pos cursor by precedence climbing.
 * getExpr stays null until parse runs. Each failure is a ParseException naming the text where
 * parsing stopped.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OperationType;

/**
 * Parses a rule formula into its expression tree, operators taken by priority. The formula is
 * written as the rule editor joins its tokens: member references MBR:[key], numbers, the operators
 * + - * / % > < >= <= == <> and brackets, function calls Name(a,b,...) including IF(c,a,b),
 * AND(a,b) and OR(a,b). The first "=" outside brackets is the assignment; any other "=" compares.
 */
public class Parse2RPN {

	private static final String MEMBER_START = "MBR:[";

	private final String formula;
	private final List<String> tokens = new ArrayList<>(32);
	private int pos = 0;
	private IExpress expr = null;

	public Parse2RPN(String formula) {
		this.formula = formula;
	}

	public void parse() {
		if (formula == null || formula.trim().isEmpty()) {
			throw error(String.valueOf(formula));
		}
		tokenize();
		expr = parseExpr(0);
		// Leftover tokens mean the expression ended early, e.g. "1 2" or a stray ")"; the first
		// unread token is reported.
		if (pos < tokens.size()) {
			throw error(tokens.get(pos));
		}
	}

	public IExpress getExpr() {
		return expr;
	}

	private void tokenize() {
		// depth counts open brackets so that an "=" at the top level can be told from one inside a
		// call.
		int depth = 0;
		boolean assigned = false;
		int i = 0;
		while (i < formula.length()) {
			char c = formula.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (formula.startsWith(MEMBER_START, i)) {
				// A member reference runs to the first "]", so a key can't contain "]"; an
				// unclosed reference fails here.
				int end = formula.indexOf(']', i + MEMBER_START.length());
				if (end < 0) {
					throw error(formula.substring(i));
				}
				tokens.add(formula.substring(i, end + 1));
				i = end + 1;
			} else if (Character.isDigit(c) || c == '.') {
				int start = i;
				while (i < formula.length() && (Character.isDigit(formula.charAt(i)) || formula.charAt(i) == '.')) {
					i++;
				}
				tokens.add(formula.substring(start, i));
			} else if (Character.isLetter(c) || c == '_') {
				int start = i;
				while (i < formula.length() && (Character.isLetterOrDigit(formula.charAt(i)) || formula.charAt(i) == '_')) {
					i++;
				}
				tokens.add(formula.substring(start, i));
			} else if (c == '(' || c == ')' || c == ',') {
				depth += c == '(' ? 1 : (c == ')' ? -1 : 0);
				tokens.add(String.valueOf(c));
				i++;
			} else {
				// A two-character operator wins over one: "<=" is taken whole, while in "<1" only
				// "<" is taken; text matching neither fails.
				String two = i + 1 < formula.length() ? formula.substring(i, i + 2) : "";
				String oper = OperationType.getOperByStr(two) != null ? two : String.valueOf(c);
				if (OperationType.getOperByStr(oper) == null) {
					throw error(oper);
				}
				if ("=".equals(oper)) {
					// only the first "=" outside brackets assigns
					oper = depth == 0 && !assigned ? "=" : "==";
					// Once a top-level "=" is seen, every later one compares: "A=B=1" gives the
					// tokens A = B == 1.
					assigned = assigned || depth == 0;
				}
				tokens.add(oper);
				i += two.equals(oper) ? 2 : 1;
			}
		}
	}

	/**
	 * Operators below minPriority end this level and are left to the caller; for "1-2*3" the "*"
	 * (4) binds inside the right side of "-" (3), giving 1-(2*3).
	 */
	private IExpress parseExpr(int minPriority) {
		IExpress left = parsePrimary();
		while (pos < tokens.size()) {
			AbstractOper oper = binaryOper(tokens.get(pos));
			if (oper == null || oper.getPriority() < minPriority) {
				break;
			}
			pos++;
			// the assignment groups to the right, the other operators to the left
			int next = oper.getSID() == OperationType.ASSIGN ? oper.getPriority() : oper.getPriority() + 1;
			left = binary(oper, left, parseExpr(next));
		}
		return left;
	}

	/** The operator of a token between two operands; AND and OR are only written as functions. */
	private static AbstractOper binaryOper(String token) {
		if ("AND".equalsIgnoreCase(token) || "OR".equalsIgnoreCase(token)) {
			return null;
		}
		return OperationType.getOperByStr(token);
	}

	private static BinaryExpr binary(AbstractOper oper, IExpress left, IExpress right) {
		BinaryExpr binaryExpr = new BinaryExpr(oper);
		binaryExpr.setLeft(left);
		binaryExpr.setRight(right);
		return binaryExpr;
	}

	private IExpress parsePrimary() {
		String token = next();
		if (token.startsWith(MEMBER_START)) {
			// Strips the "MBR:[" and the closing "]", so "MBR:[k1]" gives the key "k1".
			return new MdxMemberExpr(token.substring(MEMBER_START.length(), token.length() - 1));
		}
		if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.') {
			try {
				return new NumberExpr(token);
			} catch (NumberFormatException e) {
				throw error(token);
			}
		}
		// The operand is parsed at the "*" priority, so only a product binds to the minus:
		// "-2*3+1" becomes (0-(2*3))+1.
		if ("-".equals(token)) {
			// a leading minus: 0 - operand
			return binary(OperationType.getOperByStr("-"), new NumberExpr("0"), parseExpr(OperationType.getOperByStr("*").getPriority()));
		}
		if ("(".equals(token)) {
			IExpress inner = parseExpr(0);
			expect(")");
			return inner;
		}
		// Any other name must be a call, so a bare name fails at expect; arguments are parsed at
		// priority 0 and split on commas, and "F()" has none.
		if (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_') {
			expect("(");
			List<IExpress> args = new ArrayList<>(4);
			if (!")".equals(peek())) {
				args.add(parseExpr(0));
				while (",".equals(peek())) {
					pos++;
					args.add(parseExpr(0));
				}
			}
			expect(")");
			return function(token, args);
		}
		throw error(token);
	}

	/**
	 * IF needs exactly three arguments; AND and OR need two or more and fold to the left, so
	 * AND(a,b,c) is AND(AND(a,b),c).
	 */
	private IExpress function(String name, List<IExpress> args) {
		if ("IF".equalsIgnoreCase(name)) {
			if (args.size() != 3) {
				throw error(name);
			}
			return new IfExpr(args.get(0), args.get(1), args.get(2));
		}
		if ("AND".equalsIgnoreCase(name) || "OR".equalsIgnoreCase(name)) {
			if (args.size() < 2) {
				throw error(name);
			}
			IExpress result = args.get(0);
			for (int i = 1; i < args.size(); i++) {
				result = binary(OperationType.getOperByStr(name), result, args.get(i));
			}
			return result;
		}
		return new OtherFun(name, args);
	}

	/**
	 * At the end of the tokens the whole formula is reported, e.g. for "1+".
	 */
	private String next() {
		if (pos >= tokens.size()) {
			throw error(formula);
		}
		return tokens.get(pos++);
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private void expect(String token) {
		if (!token.equals(peek())) {
			throw error(peek() == null ? formula : peek());
		}
		pos++;
	}

	private static ParseException error(String near) {
		return new ParseException(ResManager.loadResFormat("解析出错,不支持的符号:%1", "RuleManagePlugin2_42", "epm-eb-formplugin", near));
	}
}
