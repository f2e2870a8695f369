/*
 * Base for expressions built around an operator; it holds the AbstractOper whose SID and symbol
 * BinaryExpr reads when printing.
 */
package kd.epm.eb.business.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;

public abstract class OperationExpr extends AbstractExpr {
	private AbstractOper operType;
	
	public AbstractOper getOperType() {
		return operType;
	}
	public void setOperType(AbstractOper operType) {
		this.operType = operType;
	}
	
	public OperationExpr(AbstractOper operType){
		this.operType = operType;
	}
}
