/*
 * Decides which pairs of rules need their account relation checked when rule groups are checked
 * separately. The caller sets the current group's rule ids and adds predecessor and successor ids
 * before calling testRelation.
 */
package kd.epm.eb.business.bizrule;

import java.util.HashSet;
import java.util.Set;

/**
 * 分开执行时的科目前后继检测：当前规则组的规则，加上与它们科目相关的前驱和后继规则，之间的关系才需检测
 */
public class AccountRelationTester {

    private final boolean init;
    private Set<Long> currentRules = new HashSet<>();
    private final Set<Long> precursors = new HashSet<>();
    private final Set<Long> successors = new HashSet<>();

    /**
     * @param init 是否启用检测；不启用时所有关系都要检测
     */
    public AccountRelationTester(boolean init) {
        this.init = init;
    }

    public boolean isInit() {
        return init;
    }

    public void setCurrentRule(Set<Long> currentRules) {
        // The caller's set is stored as is, not copied, so later changes to it are seen here.
        this.currentRules = currentRules;
    }

    public void addPrecursor(Long ruleId) {
        precursors.add(ruleId);
    }

    public void addSuccessor(Long ruleId) {
        successors.add(ruleId);
    }

    /**
     * 规则是否属于当前规则组
     */
    public boolean testCurrent(Long ruleId) {
        return currentRules.contains(ruleId);
    }

    /**
     * 两条规则之间的关系是否需要检测：前一条是当前规则或其前驱，后一条是当前规则或其后继
     */
    public boolean testRelation(Long preRuleId, Long nextRuleId) {
        // Example: with current {1}, precursors {5} and successors {9}, the pair (5, 9) is
        // checked, (1, 1) is checked, and (9, 5) is not.
        boolean pre = currentRules.contains(preRuleId) || precursors.contains(preRuleId);
        boolean next = currentRules.contains(nextRuleId) || successors.contains(nextRuleId);
        return pre && next;
    }
}
