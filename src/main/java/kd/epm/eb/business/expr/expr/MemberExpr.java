/*
 * Names one dimension member by dimension number and member number. toOlap joins them as
 * dimension@member, so D and M give D@M. It throws a localized KDBizException when either part is
 * empty.
 */
package kd.epm.eb.business.expr.expr;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.expr.face.IExpress;

public class MemberExpr extends AbstractExpr {
	//维度编码
	private String dimNumber = null;
	public void setDimNumber(String dimNumber){
		this.dimNumber = dimNumber;
	}
	
	public String getDimNumber(){
		return dimNumber;
	}
	//成员编码
	private String number = null;
	public final void setNumber(String number){
		this.number = number;
	}
	
	public final String getNumber(){
		return number;
	}
	
	/**
	 * Builds a new MemberExpr and copies both fields directly, without going through super.clone.
	 */
	@Override
	public IExpress  clone(){
		MemberExpr me = new  MemberExpr();
	 me.dimNumber = this.dimNumber;
	 me.number = this.number;
		return me;
	}
	
	@Override
	public String toOlap() {
		if (StringUtils.isEmpty(dimNumber) || StringUtils.isEmpty(number)) {
			throw new KDBizException(
					ResManager.loadKDString("MemberExpr中维度或者维度成员为空，请检查。", "MemberExpr_0", "epm-eb-business", new Object[0]));
		}
		return dimNumber + "@" + number;
	}
}
