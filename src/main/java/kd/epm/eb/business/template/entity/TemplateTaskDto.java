/*
 * Carries a template or task report id with its dimension member scope. Once it is built, the rule
 * ids are the only part that can change.
 */
package kd.epm.eb.business.template.entity;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 模板（或编制任务中的报表）与其维度成员范围；绑定后持有与之相关的业务规则
 */
public class TemplateTaskDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long templateId;
    private final Long taskId;
    private final Map<String, Set<String>> dimMembers;
    /**
     * Null until setRuleIds is called.
     */
    private Set<Long> ruleIds;

    public TemplateTaskDto(Long templateId, Long taskId, Map<String, Set<String>> dimMembers) {
        this.templateId = templateId;
        this.taskId = taskId;
        // The map is kept as given, not copied, so later changes by the caller show through.
        this.dimMembers = dimMembers;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public Map<String, Set<String>> getDimMembers() {
        return dimMembers;
    }

    public Set<Long> getRuleIds() {
        return ruleIds;
    }

    public void setRuleIds(Set<Long> ruleIds) {
        this.ruleIds = ruleIds;
    }
}
