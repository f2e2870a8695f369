/*
 * Holds a business rule row's id, use scope and control range id for reading. Each getter's name
 * appends the Java type to the column name.
 */
package kd.epm.eb.common.orm;

/**
 * A business rule row (t_eb_bizruleset), as OrmBuilder reads it.
 */
public class EbBizruleset {

    public static final String TABLE = "t_eb_bizruleset";

    private Long id;
    private String usescope;
    private String periodoffset;
    private String number;
    private Long bizctrlrangeid;

    public Long getIdLong() {
        return id;
    }

    public String getUsescopeString() {
        return usescope;
    }


    public Long getBizctrlrangeidLong() {
        return bizctrlrangeid;
    }
}
