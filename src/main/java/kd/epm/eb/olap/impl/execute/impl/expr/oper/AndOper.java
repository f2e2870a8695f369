package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Logical and; written as a function, AND(a,b). A cell is read only where both sides read it.
 */
public class AndOper extends AbstractOper {

	public AndOper() {
		super(OperationType.AND, "AND", "&&", 1, false);
	}
}
