/*
 * Stores a function call as a name and a parameter list. toString prints '@', the name with only
 * its first letter upper-case, then the parameters joined by commas in parentheses: the name
 * IAncestors with parameters a and b gives @Iancestors(a,b).
 */
package kd.epm.eb.business.expr.expr;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.expr.face.IExpress;

public class FunctionExpr extends AbstractExpr {
	private String functionName = null;
	private List<IExpress> params = new ArrayList<>();
	
	public String getFunctionName() {
		return functionName;
	}
	
	public void setFunctionName(String func){
		this.functionName = func;
	}
	
	/**
	 * The list is returned directly, and FunctionExprProxy fills the parameters by adding to it.
	 */
	public List<IExpress> getParams(){
		return params;
	}
	
	@Override
	public String toString(){
		if(functionName == null || functionName.trim().length() == 0)
			return "";
		StringBuilder builder = new StringBuilder("@").append(
				Character.toUpperCase(functionName.charAt(0))).append(
				functionName.substring(1).toLowerCase());
		builder.append("(");
		
		if(!params.isEmpty()){
			int size = params.size();
			for(int i = 0; i < size; i++){
				builder.append(params.get(i).toString() +",");
			}
			if(builder.length() > 0)
				builder.setLength(builder.length() - 1);
		}
		
		builder.append(")");
		return builder.toString();
	}
}
