/*
 * Serializable mapping row that pairs a business member, with an optional extra member, with a
 * budget dimension member and a match range.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;

/**
 * 成员映射的一行：业务成员（及附加字段）对应的预算维度成员和取值范围
 */
public class DataGatherMappingMemberEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean entryStatus;
    private Long bizMember;
    /**
     * Compared with the general-ledger member's number, and a null never matches. With range ONLY
     * the numbers must be equal. Other ranges also accept numbers that start with it, so 1001 can
     * match 100101.
     */
    private String bizNumber;
    private String showBizMember;
    private Long bizMemberExt;
    private String bizNumberExt;
    private String showBizMemberExt;
    private Long dimMember;
    private String showDimMember;
    /**
     * Member number written to the budget dimension when this entry matches. It must exist in the
     * model cache for the row to count as mapped.
     */
    private String dimMemNumber;
    /**
     * Holds a RangeEnum value. An unknown value behaves like ONLY. The three exclusive ranges
     * reject the member's own number, so bizNumber 1001 matches 100101 but not 1001 itself.
     */
    private int range;
    /**
     * Type key this entry looks up among the row's members when the owning mapping has
     * useMoreBussData set.
     */
    private String moreBussData;

    public boolean getEntryStatus() {
        return entryStatus;
    }

    public void setEntryStatus(boolean entryStatus) {
        this.entryStatus = entryStatus;
    }

    public Long getBizMember() {
        return bizMember;
    }

    public void setBizMember(Long bizMember) {
        this.bizMember = bizMember;
    }

    public String getBizNumber() {
        return bizNumber;
    }

    public void setBizNumber(String bizNumber) {
        this.bizNumber = bizNumber;
    }

    public String getShowBizMember() {
        return showBizMember;
    }

    public void setShowBizMember(String showBizMember) {
        this.showBizMember = showBizMember;
    }

    public Long getBizMemberExt() {
        return bizMemberExt;
    }

    public void setBizMemberExt(Long bizMemberExt) {
        this.bizMemberExt = bizMemberExt;
    }

    public String getBizNumberExt() {
        return bizNumberExt;
    }

    public void setBizNumberExt(String bizNumberExt) {
        this.bizNumberExt = bizNumberExt;
    }

    public String getShowBizMemberExt() {
        return showBizMemberExt;
    }

    public void setShowBizMemberExt(String showBizMemberExt) {
        this.showBizMemberExt = showBizMemberExt;
    }

    public Long getDimMember() {
        return dimMember;
    }

    public void setDimMember(Long dimMember) {
        this.dimMember = dimMember;
    }

    public String getShowDimMember() {
        return showDimMember;
    }

    public void setShowDimMember(String showDimMember) {
        this.showDimMember = showDimMember;
    }

    public String getDimMemNumber() {
        return dimMemNumber;
    }

    public void setDimMemNumber(String dimMemNumber) {
        this.dimMemNumber = dimMemNumber;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public String getMoreBussData() {
        return moreBussData;
    }

    public void setMoreBussData(String moreBussData) {
        this.moreBussData = moreBussData;
    }

}
