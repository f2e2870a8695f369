package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * An operator of rule formulas: its id (SID), its text in formulas and MDX, its text in the cube's
 * expressions, its priority, and whether the cells it reads are the union (else the intersection)
 * of its operands' cells.
 */
public abstract class AbstractOper {

	private final int sid;
	private final String oper;
	private final String operForShrek;
	private final int priority;
	private final boolean union;

	protected AbstractOper(int sid, String oper, String operForShrek, int priority, boolean union) {
		this.sid = sid;
		this.oper = oper;
		this.operForShrek = operForShrek;
		this.priority = priority;
		this.union = union;
	}

	public int getSID() {
		return sid;
	}

	public String getOper() {
		return oper;
	}

	public String getOperForShrek() {
		return operForShrek;
	}

	public int getPriority() {
		return priority;
	}

	public boolean isUnion() {
		return union;
	}

	@Override
	public String toString() {
		return oper;
	}
}
