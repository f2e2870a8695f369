/*
 * Keeps an ordered group of MemberExpr values, at most one per dimension when the group is built
 * through addMember. It renders as MGE(d@m,...) for display or as v('d@m,...') for OLAP.
 */
package kd.epm.eb.business.expr.expr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MemberGroupExpr extends AbstractExpr {
	private List<MemberExpr> members = new ArrayList<>(16);
	
	/**
	 * Callers get a read-only view; changes go through addMember and remove.
	 */
	public List<MemberExpr> getMembers(){
		return Collections.unmodifiableList(members);
	}
	
	public void addMember(MemberExpr member){
		if(member == null)
			return;
		
		boolean hasAdd = true; //如果在原来的列表中替换了，则此处就不增加了。
		MemberExpr existing = null;
		int size = members.size();
		
		// An entry with the same dimension number is replaced in its own position and nothing is
		// appended. Existing entries need a non-null dimension number for the equals call.
		for(int i = 0; i < size; i++){
			existing = members.get(i);
			if(existing.getDimNumber().equals(member.getDimNumber())){
				members.set(i,  member);
				hasAdd = false;
			}
		}
		
		if(hasAdd){
			members.add(member);
		}
	}
	
	public boolean remove(MemberExpr member){
		if(member == null || member.getDimNumber() == null || member.getNumber() == null) 
			return false;
		
		return remove(member.getDimNumber(), member.getNumber());
	}
	
	public boolean remove(String dimNumber, String number){
		boolean hasRemove = false;
		if(dimNumber == null || number == null) 
			return hasRemove;
		
		MemberExpr existing = null;
		int size = members.size();
		
		// Only the first entry that matches both the dimension number and the member number is
		// removed.
		for(int i = 0; i < size; i++){
			existing = members.get(i);
			if(existing.getDimNumber().equals(dimNumber)
					&& existing.getNumber().equals(number)){
				members.remove(i);
				hasRemove = true;
				break;
			}
		}
		return hasRemove;
	}
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("MGE").append('(');
		for(MemberExpr member : members){
			builder.append(member.getDimNumber() + "@" + member.getNumber()+ ",");
		}
		if(!members.isEmpty())
			builder.setLength(builder.length() - 1);
		builder.append(')');
		
		return builder.toString();
	}
	
	/**
	 * 生成 v('维度@成员,...')
	 */
	@Override
	public String toOlap(){
		// An empty group gives an empty string here, but MGE() from toString. Each member goes
		// through MemberExpr.toOlap, so an empty dimension or member number throws.
		if (members.size() == 0) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		builder.append("v('");
		for (int i = 0; i < members.size(); i++) {
			MemberExpr memberExpr = members.get(i);
			builder.append(memberExpr.toOlap());
			if (i != members.size() - 1) {// 非最后一项
				builder.append(",");
			}
		}
		builder.append("')");
		return builder.toString();
	}
}
