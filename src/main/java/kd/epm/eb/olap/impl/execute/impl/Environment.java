package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

/**
 * What a formula is rendered in: the members each member reference (MBR:[key]) stands for, and
 * whether the node being rendered is a condition.
 */
public class Environment {

	private boolean condition = false;

	private final Map<String, Map<String, Set<String>>> memberRefs = new HashMap<>(16);

	public Environment() {
	}

	/** The member references of the rule's right side. */
	public Environment(RuleDto rule) {
		if (rule.getRuleRightItemDto() != null) {
			for (RuleRightItemDto item : rule.getRuleRightItemDto()) {
				memberRefs.put(item.getMemberKey(), item.getRefMemberMap());
			}
		}
	}

	public boolean isCondition() {
		return condition;
	}

	public void setCondition(boolean condition) {
		this.condition = condition;
	}

	/** The member numbers per dimension that the reference stands for, or null when unknown. */
	public Map<String, Set<String>> getMemberRefs(String memberKey) {
		return memberRefs.get(memberKey);
	}

	public void putMemberRefs(String memberKey, Map<String, Set<String>> members) {
		memberRefs.put(memberKey, members);
	}
}
