/*
 * Renders a member reference in each output form and feeds its key to range analysis, enlarge
 * checks and rule checking. The members come from the Environment when it knows the key, and
 * otherwise from the FormulaPojo that a parent handed down through setPojo. When neither has them,
 * the MDX is just [key] and the Shrek string is m(key).
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.dao.FormulaPojo;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * A member reference of a rule formula, MBR:[key]: the cell fixed by the members that the key
 * stands for, in the target cell's other dimensions.
 */
public class MdxMemberExpr implements IExpress {

	private final String key;

	private FormulaPojo pojo = null;

	public MdxMemberExpr(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public FormulaPojo getPojo() {
		return pojo;
	}

	public void setPojo(FormulaPojo pojo) {
		this.pojo = pojo;
	}

	@Override
	public String toMdx(Environment env) {
		Map<String, Set<String>> members = env.getMemberRefs(key);
		return members == null ? toMdx() : toTuple(members);
	}

	@Override
	public String toMdx() {
		// Falls back to [key] when there is no pojo, when the pojo has no member map or no entry
		// for the key, or when the entry has no referenced members. Otherwise numbers are grouped
		// by dimension in first-seen order, and duplicates are dropped.
		FormulaMemberPojo memberPojo = pojo == null || pojo.getMembers() == null ? null : pojo.getMembers().get(key);
		if (memberPojo == null || memberPojo.getRefDimMembers() == null) {
			return '[' + key + ']';
		}
		Map<String, Set<String>> members = new LinkedHashMap<>(8);
		for (DimMemberPojo member : memberPojo.getRefDimMembers()) {
			members.computeIfAbsent(member.getDimNumber(), d -> new LinkedHashSet<>()).add(member.getNumber());
		}
		return toTuple(members);
	}

	/** ([Account].[A001],[Entity].[E1]); several members of one dimension become a set. */
	private static String toTuple(Map<String, Set<String>> members) {
		StringBuilder mdx = new StringBuilder("(");
		for (Map.Entry<String, Set<String>> entry : members.entrySet()) {
			if (entry.getValue() == null || entry.getValue().isEmpty()) {
				continue;
			}
			// The builder starts with "(", so a length above 1 means a dimension has already been
			// written.
			if (mdx.length() > 1) {
				mdx.append(',');
			}
			// For Account {A001} and Entity {E1,E2} the result is
			// ([Account].[A001],{[Entity].[E1],[Entity].[E2]}); dimensions with no members are
			// skipped, so an empty map gives ().
			if (entry.getValue().size() > 1) {
				mdx.append('{');
			}
			boolean firstMember = true;
			for (String number : entry.getValue()) {
				if (!firstMember) {
					mdx.append(',');
				}
				mdx.append('[').append(entry.getKey()).append("].[").append(number).append(']');
				firstMember = false;
			}
			if (entry.getValue().size() > 1) {
				mdx.append('}');
			}
		}
		return mdx.append(')').toString();
	}

	/** m(Account:A001,Entity:E1), or m(key) when the members are unknown. */
	@Override
	public String toShrekString(Environment env) {
		Map<String, Set<String>> members = env.getMemberRefs(key);
		if (members == null) {
			return "m(" + key + ')';
		}
		StringBuilder text = new StringBuilder("m(");
		members.forEach((dim, numbers) -> {
			for (String number : numbers) {
				// Past the leading "m(", every member after the first is preceded by a comma, and
				// a dimension with two members is written twice, as Entity:E1,Entity:E2.
				if (text.length() > 2) {
					text.append(',');
				}
				text.append(dim).append(':').append(number);
			}
		});
		return text.append(')').toString();
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.Member, true);
		panel.addShowStringAndValue(toString(), key);
		return Lists.newArrayList(panel);
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		return evaluator.getRefRange(key, leftRange);
	}

	/**
	 * The key must be one of the editor's tokens; a reference on the right side makes the rule
	 * depend on the cells it reads.
	 */
	@Override
	public void doCheck(CheckEnvironment env) {
		// The key passes when no formula map is set, or when either the formula map or the
		// function map holds it.
		if (env.getFormulaPojoMap() != null && !env.getFormulaPojoMap().containsKey(key)
				&& (env.getFunctionMap() == null || !env.getFunctionMap().containsKey(key))) {
			throw new ParseException(ResManager.loadResFormat("解析出错,成员%1不存在", "RuleManagePlugin2_44", "epm-eb-formplugin", key));
		}
		// A reference checked in first mode is the assignment target, so only the references read
		// on the right side are recorded.
		if (!env.isFirst() && env.getNeedDependCalcMember() != null) {
			env.getNeedDependCalcMember().add(key);
		}
	}

	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		// A BinaryExpr parent adds to or trims the returned set in place.
		return evaluator.getEnlargeDims(key);
	}

	@Override
	public String toString() {
		return "MBR:[" + key + ']';
	}
}
