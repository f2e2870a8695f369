/*
 * Holds one function of a business rule: the rule's id, the function's key, its display text, its
 * type and its info text. There are getters only, and each getter's name appends the Java type to
 * the column name, such as getFunctionkeyString.
 */
package kd.epm.eb.common.orm;

/**
 * A function a business rule calls (t_eb_rulefunction), as OrmBuilder reads it.
 */
public class EbRulefunction {

    public static final String TABLE = "t_eb_rulefunction";

    private Long id;
    private Long ruleid;
    private String functionkey;
    private String functionshowstr;
    private String functiontype;
    private String functioninfostr;

    public Long getRuleidLong() {
        return ruleid;
    }

    public String getFunctionkeyString() {
        return functionkey;
    }

    public String getFunctionshowstrString() {
        return functionshowstr;
    }

    public String getFunctiontypeString() {
        return functiontype;
    }

    public String getFunctioninfostrString() {
        return functioninfostr;
    }
}
