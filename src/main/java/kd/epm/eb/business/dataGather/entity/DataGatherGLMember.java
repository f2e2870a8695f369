/*
 * Serializable id, number and name of one general-ledger member.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;

/**
 * 总账的一个成员（组织、科目或辅助核算项）
 */
public class DataGatherGLMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * During mapping, this number is compared with an entry's bizNumber, either for equality or as
     * a prefix, depending on the entry's range.
     */
    private String number;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
