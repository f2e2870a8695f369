package kd.epm.eb.common.orm;

/**
 * A member a business rule's formula refers to (t_eb_bizruleformulaacc), as OrmBuilder reads it.
 */
public class EbBizruleformulaacc {

    public static final String TABLE = "t_eb_bizruleformulaacc";

    private Long ruleid;
    private String memberkey;
    private String dimenstionjsonfix;

    public Long getRuleidLong() {
        return ruleid;
    }

    public String getDimenstionjsonfixString() {
        return dimenstionjsonfix;
    }
}
