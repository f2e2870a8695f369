/*
 * Serializable group of a general-ledger row's members of one type, such as account, organization
 * or one assist type.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.Collection;

/**
 * 总账行上的一类成员（科目、组织或一个辅助核算类型）：类型、来源表单和该类型的成员
 */
public class DataGatherGLTypeRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long typeId;
    /**
     * Key under which the row's member for this type is stored during mapping. Mapping rules look
     * members up by this same string, through businessBaseData or moreBussData.
     */
    private String typeFormId;
    private String typeName;
    private int valueType;
    /**
     * Only the first member in iteration order is used for mapping. A null or empty collection
     * leaves this type out of the row.
     */
    private Collection<DataGatherGLMember> subMembers;

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public String getTypeFormId() {
        return typeFormId;
    }

    public void setTypeFormId(String typeFormId) {
        this.typeFormId = typeFormId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public Collection<DataGatherGLMember> getSubMembers() {
        return subMembers;
    }

    public void setSubMembers(Collection<DataGatherGLMember> subMembers) {
        this.subMembers = subMembers;
    }

}
