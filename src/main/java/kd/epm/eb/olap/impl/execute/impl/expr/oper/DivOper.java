package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Division; a division by zero or by an empty cell gives no value.
 */
public class DivOper extends AbstractOper {

	public DivOper() {
		super(OperationType.DIV, "/", "/", 4, false);
	}
}
