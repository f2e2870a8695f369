/*
 * Holds one row of a check result as a mutable, serializable bean; callers fill the data map in
 * place through getData and set the two sides, the deviation and the pass flag.
 */
package kd.epm.eb.business.examine.check;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.model.BgData;

/**
 * 勾稽检查的一行结果：参与计算的数据（按公式元素键）、左右两边的值、偏差以及是否通过
 */
public class ExamineResultEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Final and insertion-ordered, so entries keep the order they were put in, and toString lists
     * their keys in that order.
     */
    private final Map<String, BgData> data = new LinkedHashMap<>();
    /**
     * A new row counts as passed until setCheck(false) is called.
     */
    private boolean check = true;
    private BigDecimal left;
    private BigDecimal right;
    private BigDecimal value;

    public Map<String, BgData> getData() {
        return data;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public BigDecimal getLeft() {
        return left;
    }

    public void setLeft(BigDecimal left) {
        this.left = left;
    }

    public BigDecimal getRight() {
        return right;
    }

    public void setRight(BigDecimal right) {
        this.right = right;
    }

    /**
     * 左右两边的偏差
     */
    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "{check=" + check + ", left=" + left + ", right=" + right + ", value=" + value + ", data=" + data.keySet() + "}";
    }
}
