package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Logical or; written as a function, OR(a,b).
 */
public class OrOper extends AbstractOper {

	public OrOper() {
		super(OperationType.OR, "OR", "||", 1, true);
	}
}
