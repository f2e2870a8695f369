/*
 * Wraps a numeric literal, created from a decimal string as a BigDecimal or set as any Number.
 */
package kd.epm.eb.business.expr.expr;

import java.math.BigDecimal;

import kd.epm.eb.business.expr.face.IExpress;

public class NumberExpr extends AbstractExpr {
	private Number number = null;
	
	public Number getNumber() {
		return number;
	}
	
	public void setNumber(Number number) {
		this.number = number;
	}
	
	public NumberExpr(){}
	
	public NumberExpr(String numeric){
		this.number = new BigDecimal(numeric);
	}
	
	@Override
	public String toString(){
		// BigDecimal values print without trailing zeros and without exponent notation: 1.500
		// gives 1.5, and 100 stays 100 even though stripping alone yields 1E+2.
		if(number instanceof BigDecimal){
			return ((BigDecimal) number).stripTrailingZeros().toPlainString();
		} else {
			return String.valueOf(number.toString());
		}
	}
	
	@Override 
	public IExpress clone(){
		NumberExpr numberExpr = new NumberExpr();
		// clone stores a normalized BigDecimal copy, while any other Number instance is shared
		// between the two objects.
		if(number instanceof BigDecimal){
			numberExpr.number = new BigDecimal(((BigDecimal) number).stripTrailingZeros().toPlainString());
		} else {
			numberExpr.number = number;
		}
		
		return numberExpr;
	}
	@Override
	public String toOlap(){
		if(number instanceof BigDecimal){
			return ((BigDecimal) number).stripTrailingZeros().toPlainString();
		} else {
			return String.valueOf(number.toString());
		}
	}
}
