package kd.epm.eb.formplugin.executeanalyse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * One main row of the execution-record drill-through: its dimension members and the budget,
 * occupied, executed, initial actual and budget-occupied amounts; the balance is what the budget
 * leaves after all of them.
 */
class RowDataEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;
    private String rowDimMemGroup;
    private Map<String, String> dimMemberValueMap;
    private BigDecimal budget;
    private BigDecimal occupy;
    private BigDecimal execute;
    private BigDecimal initActual;
    private BigDecimal budOccupy;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getRowDimMemGroup() {
        return rowDimMemGroup;
    }

    public void setRowDimMemGroup(String rowDimMemGroup) {
        this.rowDimMemGroup = rowDimMemGroup;
    }

    public Map<String, String> getDimMemberValueMap() {
        return dimMemberValueMap;
    }

    public void setDimMemberValueMap(Map<String, String> dimMemberValueMap) {
        this.dimMemberValueMap = dimMemberValueMap;
    }

    public BigDecimal getBudget() {
        return budget;
    }

    public void setBudget(BigDecimal budget) {
        this.budget = budget;
    }

    public BigDecimal getOccupy() {
        return occupy;
    }

    public void setOccupy(BigDecimal occupy) {
        this.occupy = occupy;
    }

    public BigDecimal getExecute() {
        return execute;
    }

    public void setExecute(BigDecimal execute) {
        this.execute = execute;
    }

    public BigDecimal getInitActual() {
        return initActual;
    }

    public void setInitActual(BigDecimal initActual) {
        this.initActual = initActual;
    }

    public BigDecimal getBudOccupy() {
        return budOccupy;
    }

    public void setBudOccupy(BigDecimal budOccupy) {
        this.budOccupy = budOccupy;
    }

    /** Budget less occupied, executed, initial actual and budget-occupied amounts; a missing amount counts as 0. */
    public BigDecimal getBalance() {
        return zero(budget).subtract(zero(occupy)).subtract(zero(execute)).subtract(zero(initActual)).subtract(zero(budOccupy));
    }

    private static BigDecimal zero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
