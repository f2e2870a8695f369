/*
 * Holds an if/else statement as a condition plus two lists of statements, and renders it as
 * display text or as OLAP text. Both forms write each statement on its own line, ending in ';' and
 * CRLF, inside braces. An ELSE block is added only when rights is non-empty. With condition c,
 * lefts [s1] and no rights, toString gives IF [c] {, then a line s1;, then a closing brace.
 */
package kd.epm.eb.business.expr.expr;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.face.IExpress;

public class ConditionExpr extends AbstractExpr {
	private IExpress condition = null;
	private List<IExpress> lefts = null;
	private List<IExpress> rights = null;
	
	
	public IExpress getCondition() {
		return condition;
	}
	public void setCondition(IExpress condition) {
		this.condition = condition;
	}
	public List<IExpress> getLefts() {
		return lefts;
	}
	public void setLefts(List<IExpress> lefts) {
		this.lefts = lefts;
	}
	public List<IExpress> getRights() {
		return rights;
	}
	public void setRights(List<IExpress> rights) {
		this.rights = rights;
	}
	@Override
	public String toString(){
		// A missing condition or an empty lefts list renders as an empty string, never as a
		// partial statement.
		if(condition == null || (lefts == null || lefts.isEmpty()))
			return "";
		
		StringBuilder builder = new StringBuilder("IF").append(' ');
		builder.append("[");
		builder.append(condition.toString());
		builder.append("]").append(' ');
		
		builder.append("{").append("\r\n");
		if(lefts != null){
			int size = lefts.size();
			for(int i = 0; i < size; i++){
				builder.append(lefts.get(i).toString()).append(";").append("\r\n");
			}
		}
		builder.append("}");
		
		if(rights == null || rights.isEmpty())
			return builder.toString();
		
		builder.append(' ');
		builder.append("ELSE").append(' ')
		.append("{")
		.append("\r\n");
		
		int size = rights.size();
		for(int i = 0; i < size; i++){
			builder.append(rights.get(i).toString()).append(";").append("\r\n");
		}
		
		builder.append("}");
		return builder.toString();
	}
	
	@Override
	public String toOlap() {
		// In the OLAP form those same missing parts are an error, reported as a localized
		// KDBizException.
		if (condition == null || (lefts == null || lefts.isEmpty())) {
			throw new KDBizException(
					ResManager.loadKDString("不合法的if语句", "ConditionExpr_0", "epm-eb-business", new Object[0]));
		}

		StringBuilder builder = new StringBuilder("IF").append(' ');
		// The OLAP form puts the condition in parentheses instead of square brackets and renders
		// it with toString, while the statements in both blocks go through toOlap.
		builder.append('(');
		builder.append(condition.toString());
		builder.append(')').append(' ');

		builder.append("{").append("\r\n");
		if (lefts != null && lefts.size() > 0) {
			lefts.forEach(left -> builder.append(left.toOlap()).append(";").append("\r\n"));
		}

		builder.append("}");

		if (rights == null || rights.size() <= 0)
			return builder.toString();

		builder.append(' ');
		builder.append("ELSE").append(' ').append("{").append("\r\n");

		rights.forEach(right -> builder.append(right.toOlap()).append(";").append("\r\n"));
		builder.append("}");

		return builder.toString();
	}
}
