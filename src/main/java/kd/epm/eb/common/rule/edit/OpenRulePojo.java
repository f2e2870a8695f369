/*
 * Holds a rule id and two flags, read-only and ignore-check-result, as a serializable value; all
 * three are boxed, so each reads null until set and must be null-checked before unboxing.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class OpenRulePojo implements Serializable {

    private Long ruleIdLong;
    private Boolean readonlyBoolean;
    private Boolean ignoreCheckResultBoolean;

    public Long getRuleIdLong() {
        return ruleIdLong;
    }

    public void setRuleIdLong(Long ruleIdLong) {
        this.ruleIdLong = ruleIdLong;
    }

    public Boolean getReadonlyBoolean() {
        return readonlyBoolean;
    }

    public void setReadonlyBoolean(Boolean readonlyBoolean) {
        this.readonlyBoolean = readonlyBoolean;
    }

    public Boolean getIgnoreCheckResultBoolean() {
        return ignoreCheckResultBoolean;
    }

    public void setIgnoreCheckResultBoolean(Boolean ignoreCheckResultBoolean) {
        this.ignoreCheckResultBoolean = ignoreCheckResultBoolean;
    }
}
