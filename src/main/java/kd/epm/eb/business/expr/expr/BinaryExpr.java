/*
 * Represents one operator applied to a left and a right operand, and prints itself as infix text
 * in two forms: toString for display and toOlap for OLAP output, each calling the same method on
 * the operands. The operator text comes from the AbstractOper held by OperationExpr. A nested
 * BinaryExpr operand is put in parentheses only when OperationType.comparePRI, given this node's
 * SID and the child's SID, calls for it.
 */
package kd.epm.eb.business.expr.expr;

import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OperationType;

public class BinaryExpr extends OperationExpr {
	private IExpress left = null;
	private IExpress right = null;
	
	public IExpress getLeft() {
		return left;
	}
	public void setLeft(IExpress iExpress) {
		this.left = iExpress;
	}
	public IExpress getRight() {
		return right;
	}
	public void setRight(IExpress iExpress) {
		this.right = iExpress;
	}
	public BinaryExpr(AbstractOper oper){
		super(oper);
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// A left child is wrapped only when the comparison is strictly positive.
		if (left instanceof BinaryExpr) {
			final BinaryExpr temp = (BinaryExpr)left;
			int compare = OperationType.comparePRI(getOperType().getSID(), temp.getOperType().getSID());
			if(compare > 0)
				builder.append("(" + left.toString() + ")");
			else
				builder.append(left.toString());
		}else{
			builder.append(left.toString());
		}
		
		builder.append(getOperType().getOper());
		// For SID 20 the right operand is appended as it is, with no comparison.
		if(getOperType().getSID() == 20) {
			builder.append(right.toString());
		} else if (right instanceof BinaryExpr) {
			final BinaryExpr temp = (BinaryExpr)right;
			int compare = OperationType.comparePRI(getOperType().getSID(), temp.getOperType().getSID());
			// The right side is also wrapped when the comparison is zero, unlike the left side.
			if(compare >= 0)
				builder.append("(" + right.toString() + ")");
			else
				builder.append(right.toString());
		}else{
			builder.append(right.toString());
		}
		return builder.toString();
	}
	
	@Override
	public String toOlap() {
		// toOlap requires both operands to be set, while toString calls the operands without
		// checking them.
		if (left == null || right == null) {
			throw new KDBizException("");
		}
		
		StringBuilder builder = new StringBuilder();
		if (left instanceof BinaryExpr) {
			final BinaryExpr temp = (BinaryExpr) left;
			int compare = OperationType.comparePRI(getOperType().getSID(), temp.getOperType().getSID());
			if (compare > 0) {
				builder.append("(").append(left.toOlap()).append(")");
			} else {
				builder.append(left.toOlap());
			}
		}else{
			builder.append(left.toOlap());
		}
		
		builder.append(getOperType().getOper());
		if (getOperType().getSID() == 20) {
			builder.append(right.toOlap());
		} else if (right instanceof BinaryExpr) {
			final BinaryExpr temp = (BinaryExpr) right;
			int compare = OperationType.comparePRI(getOperType().getSID(), temp.getOperType().getSID());
			if (compare >= 0) {
				builder.append("(").append(right.toOlap()).append(")");
			} else {
				builder.append(right.toOlap());
			}
		} else{
			builder.append(right.toOlap());
		}
		
		return builder.toString();
	}

}
