/*
 * Serializable description of a dimension or member: a fixed id, number, name and member model,
 * plus a map of child entries keyed by number.
 */
package kd.epm.eb.business.centralizedcontrol.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 维度或维度成员的信息（ID、编码、名称、成员模型）；维度下挂有权限的成员（按编码）
 */
public class DimInfoEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String number;
    private final String name;
    private final String memberModel;
    /**
     * The LinkedHashMap keeps child members in insertion order. setMembers stores the passed map
     * reference itself, and getMembers returns it for direct edits.
     */
    private Map<String, DimInfoEntity> members = new LinkedHashMap<>();

    public DimInfoEntity(String id, String number, String name, String memberModel) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.memberModel = memberModel;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public Map<String, DimInfoEntity> getMembers() {
        return members;
    }

    public void setMembers(Map<String, DimInfoEntity> members) {
        this.members = members;
    }
}
