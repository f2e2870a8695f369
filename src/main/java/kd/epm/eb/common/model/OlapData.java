/*
 * Holds one cube cell's member numbers, ordered by dimension, along with its combination key and
 * its value. The value is the only field that can change after construction.
 */
package kd.epm.eb.common.model;

import java.math.BigDecimal;

/**
 * 一个多维数据单元：维度组合键、按维度顺序的成员编码和值
 */
public class OlapData {

    private final String key;
    private final String[] memberNums;
    private BigDecimal value;

    public OlapData(String key, String[] memberNums, BigDecimal value) {
        this.key = key;
        this.memberNums = memberNums;
        this.value = value;
    }

    public String[] getMemberNums() {
        return memberNums;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    /**
     * 元数据键：成员编码按维度顺序以 ! 连接，同一单元格的键相同
     */
    public String calcMetaKey() {
        // The result is built from the member numbers alone, not from the key field. For example,
        // {"E1", "A2", "P3"} gives "E1!A2!P3".
        return String.join("!", memberNums);
    }
}
