/*
 * Base for expression nodes: supplies Object's toString, a toOlap that throws KDBizException
 * unless a subclass overrides it, a fromJson that does nothing and a parse that returns null.
 */
package kd.epm.eb.business.expr.expr;

import java.io.Serializable;

import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.face.IExpress;

public abstract class AbstractExpr implements IExpress, Cloneable, Serializable{
	@Override
	public String toString(){
		return super.toString();
	}
	@Override
	public String toOlap() {
		throw new KDBizException("unused method [kd.epm.eb.business.expr.expr.AbstractExpr.toOlap]. ");
	}
	@Override
	public void fromJson(String json) {
		
	}
	@Override
	public IExpress parse(String express) {
		return null;
	}
}
