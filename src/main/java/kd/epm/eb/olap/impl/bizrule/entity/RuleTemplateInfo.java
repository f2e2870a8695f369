/*
 * Records which report a rule calculation started from: its model, template and current entity. It
 * also holds the template's member scope as dimension number to member numbers. Both constructors
 * and the setters store values as given.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Map;
import java.util.Set;

/**
 * The report a rule calculation came from: model, template, current entity and the template's
 * member scope (dimension number to member numbers).
 */
public class RuleTemplateInfo {

	private Long modelId;
	private Long templateId;
	private Long entityId;
	/**
	 * The map is kept as passed in, so later changes by the caller show through.
	 */
	private Map<String, Set<String>> templateScope;

	public RuleTemplateInfo() {
	}

	public RuleTemplateInfo(Long modelId, Long templateId, Long entityId, Map<String, Set<String>> templateScope) {
		this.modelId = modelId;
		this.templateId = templateId;
		this.entityId = entityId;
		this.templateScope = templateScope;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public Map<String, Set<String>> getTemplateScope() {
		return templateScope;
	}

	public void setTemplateScope(Map<String, Set<String>> templateScope) {
		this.templateScope = templateScope;
	}
}
