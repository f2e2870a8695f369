package kd.epm.eb.olap.impl.execute.impl.expr.oper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The operators of rule formulas by id (SID) and by text, and their priorities.
 */
public class OperationType {

	public static final int ADD = 7;
	public static final int SUB = 8;
	public static final int MUL = 9;
	public static final int DIV = 10;
	/** The remainder sign: parsed, but not allowed in rules. */
	public static final int MOD = 13;
	public static final int GT = 14;
	public static final int LT = 15;
	public static final int GE = 16;
	public static final int LE = 17;
	public static final int EQ = 18;
	public static final int NE = 19;
	public static final int ASSIGN = 20;
	public static final int AND = 22;
	public static final int OR = 23;

	/** The comparisons, allowed as conditions of IF, AND and OR. */
	public static final Set<Integer> logicCompare = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(GT, LT, GE, LE, EQ, NE)));

	/** Addition, subtraction, multiplication and division. */
	public static final Set<Integer> jiajianchengchu = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(ADD, SUB, MUL, DIV)));

	private static final Map<String, Supplier<AbstractOper>> BY_TEXT = new HashMap<>(32);
	private static final Map<Integer, Integer> PRIORITY = new HashMap<>(32);

	static {
		register(() -> new AbstractOper(ADD, "+", "+", 3, true) {
		}, "+");
		register(() -> new AbstractOper(SUB, "-", "-", 3, true) {
		}, "-");
		register(() -> new AbstractOper(MUL, "*", "*", 4, false) {
		}, "*");
		register(DivOper::new, "/");
		register(() -> new AbstractOper(MOD, "%", "%", 4, false) {
		}, "%");
		register(() -> new AbstractOper(GT, ">", ">", 2, false) {
		}, ">");
		register(() -> new AbstractOper(LT, "<", "<", 2, false) {
		}, "<");
		register(() -> new AbstractOper(GE, ">=", ">=", 2, false) {
		}, ">=");
		register(() -> new AbstractOper(LE, "<=", "<=", 2, false) {
		}, "<=");
		register(() -> new AbstractOper(EQ, "==", "==", 2, false) {
		}, "==");
		register(() -> new AbstractOper(NE, "<>", "!=", 2, false) {
		}, "<>", "!=");
		register(() -> new AbstractOper(ASSIGN, "=", "=", 0, false) {
		}, "=");
		register(AndOper::new, "AND", "&&");
		register(OrOper::new, "OR", "||");
	}

	private OperationType() {
	}

	private static void register(Supplier<AbstractOper> supplier, String... texts) {
		for (String text : texts) {
			BY_TEXT.put(text, supplier);
		}
		AbstractOper oper = supplier.get();
		PRIORITY.put(oper.getSID(), oper.getPriority());
	}

	/** The operator written as the given text (AND and OR in any case), or null when none is. */
	public static AbstractOper getOperByStr(String oper) {
		Supplier<AbstractOper> supplier = oper == null ? null : BY_TEXT.get(oper.trim().toUpperCase());
		return supplier == null ? null : supplier.get();
	}

	/** Above 0 when the first operator binds tighter than the second, 0 when they bind alike. */
	public static int comparePRI(int sid1, int sid2) {
		return Integer.compare(PRIORITY.getOrDefault(sid1, 0), PRIORITY.getOrDefault(sid2, 0));
	}
}
