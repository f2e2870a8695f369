/*
 * Recognizes plain decimal literals and turns them into NumberExpr; check reports whether get
 * returned one.
 */
package kd.epm.eb.business.expr.expr;

public class NumberExprProxy {
	public static boolean check(String numericStr){
		NumberExpr expr = get(numericStr);
		return (expr != null);
	}
	
	public static NumberExpr get(String numericStr){
		if(numericStr ==null || numericStr.trim().length() ==0){
			return null;
		}
		
		String sTemp =  numericStr.trim();
		if(sTemp.length() == 0)
			return null;
		
		return parse(numericStr);
	}
	
	private static NumberExpr parse(String numericStr){
		if(numericStr==null){
			return null;
		}
		
		String sTemp =  numericStr.trim();
		if(sTemp.length() == 0)
			return null;
		
		// Accepts an optional leading '-', then only digits and at most one '.', with at least one
		// digit. So -1.5, .5 and 5. pass, while -, 1.2.3, +1 and 1e3 give null.
		boolean isMinus = false; 
		if(sTemp.startsWith("-")){
			isMinus = true;
		}
		
		int index = isMinus ? 1 : 0;
		int size = sTemp.length();
		int dotCount = 0;
		boolean hasDigit = false;
		for(int i = index; i < size; i++){
			char ch = sTemp.charAt(i);
			if(!Character.isDigit(ch) && '.' != ch){ //不是正常数字...
				return null;
			}
			if('.' == ch){
				if(++dotCount > 1){
					return null;
				}
			}else{
				hasDigit = true;
			}
		}
		if(!hasDigit){
			return null;
		}
		
		return new NumberExpr(sTemp);
	}
}
