/*
 * Names what a quote points at, from a member (1) to an attribute value (8), each by the integer
 * type getType returns.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * What a quote refers to.
 */
public enum MemberTypeEnum {

    MEMBER(1),
    VARIABLE(2),
    DIMENSION(3),
    VIEW(4),
    BUSINESS_MODEL(5),
    DATASET(6),
    RULE(7),
    ATTRIBUTEVALUE(8);

    private final int type;

    MemberTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
