/*
 * Wraps a BigInteger literal; toString and toOlap both give its decimal digits, or an empty string
 * when no value is set.
 */
package kd.epm.eb.business.expr.expr;

import java.math.BigInteger;

public class IntExpr extends AbstractExpr {
	private BigInteger value = null;
	
	public BigInteger getValue() {
		return value;
	}
	
	public void setValue(BigInteger value) {
		this.value = value;
	}
	
	public IntExpr(){
		
	}
	
	public IntExpr(BigInteger value){
		this.value = value;
	}
	
	@Override
	public String toString(){
		if(value != null)
			return value.toString();
		return "";
	}
	
	@Override
	public String toOlap(){
		if(value != null)
			return value.toString();
		return "";
	}
}
