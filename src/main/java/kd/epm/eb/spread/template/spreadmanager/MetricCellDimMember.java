/*
 * Holds a metric member's data type, sign, decimal places and use next to the cell member data it
 * inherits, and sets the inherited metric flag when it is built.
 */
package kd.epm.eb.spread.template.spreadmanager;

/**
 * A metric member on a row or column, with the metric's data type, sign, decimal places and use.
 */
public class MetricCellDimMember extends CellDimMember {

    private static final long serialVersionUID = 1L;

    private Integer datatype;

    private String sign;

    /**
     * Decimal places are kept as text, not as a number.
     */
    private String decimalnum;

    private String use;

    /**
     * setMetric(true) runs for every instance, so a caller never has to set the metric flag
     * itself.
     */
    public MetricCellDimMember(boolean isleaf, String dimMemberNumber) {
        super(isleaf, dimMemberNumber);
        setMetric(true);
    }

    public Integer getDatatype() {
        return datatype;
    }

    public void setDatatype(Integer datatype) {
        this.datatype = datatype;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getDecimalnum() {
        return decimalnum;
    }

    public void setDecimalnum(String decimalnum) {
        this.decimalnum = decimalnum;
    }

    public String getUse() {
        return use;
    }

    public void setUse(String use) {
        this.use = use;
    }
}
