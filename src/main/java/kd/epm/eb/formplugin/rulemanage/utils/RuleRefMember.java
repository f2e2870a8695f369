package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The members a rule refers to (use scope, formula members, function members), per dimension
 * number, with the view the rule's business model reads the dimension through.
 */
public class RuleRefMember {

    private final Long ruleId;
    private final Map<String, RuleViewRefMember> refMemberMap = new LinkedHashMap<>(16);

    public RuleRefMember(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public Map<String, RuleViewRefMember> getRefMemberMap() {
        return refMemberMap;
    }

    /** The member numbers of one dimension, read through a view. */
    public static class RuleViewRefMember {

        private final String dimNumber;
        private final Long viewId;
        private final Set<String> members = new LinkedHashSet<>(16);

        public RuleViewRefMember(String dimNumber, Long viewId) {
            this.dimNumber = dimNumber;
            this.viewId = viewId;
        }

        public String getDimNumber() {
            return dimNumber;
        }

        public Long getViewId() {
            return viewId;
        }

        public Set<String> getMembers() {
            return members;
        }
    }
}
