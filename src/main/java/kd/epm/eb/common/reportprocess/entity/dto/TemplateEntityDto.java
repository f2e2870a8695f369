package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;

/** A template assigned to an entity; orgRange (a RangeEnum index, may be null) widens it to members around the entity. */
public class TemplateEntityDto implements Serializable {

    private final Long templateId;
    private final Long entityId;
    private final Integer orgRange;

    public TemplateEntityDto(Long templateId, Long entityId, Integer orgRange) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.orgRange = orgRange;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Integer getOrgRange() {
        return orgRange;
    }
}
