package kd.epm.eb.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * A budget value with the member of each dimension it stands at.
 */
public class BgData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> memberMap = new HashMap<>();
    private BigDecimal value;
    private Long dimKey;
    private boolean ignore;

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String, String> memberMap) {
        this.memberMap = new HashMap<>(memberMap);
    }

    public void setMember(String dimNumber, String memberNumber) {
        memberMap.put(dimNumber, memberNumber);
    }

    public String getMemberNumber(String dimNumber) {
        return memberMap.get(dimNumber);
    }

    /** The member numbers of the dimensions, in their order. */
    public String[] getMembers(String[] dimNumbers) {
        String[] members = new String[dimNumbers.length];
        for (int i = 0; i < dimNumbers.length; i++) {
            members[i] = memberMap.get(dimNumbers[i]);
        }
        return members;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public Long getDimKey() {
        return dimKey;
    }

    public void setDimKey(Long dimKey) {
        this.dimKey = dimKey;
    }

    public boolean isIgnore() {
        return ignore;
    }

    /** The period the value is at: "year_period" in an EB model, else the budget period. */
    public String getPeriodKey(boolean isEB) {
        if (isEB) {
            return memberMap.get(SysDimensionEnum.Year.getNumber()) + "_" + memberMap.get(SysDimensionEnum.Period.getNumber());
        }
        return memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
    }
}
