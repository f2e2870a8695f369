/*
 * Pairs two dimension constants with their mixed-case dimension numbers, read through getNumber,
 * with no reverse lookup.
 */
package kd.epm.eb.common.ebcommon.common.enums;

public enum DimTypesEnum {

    ENTITY("Entity"),
    INTERCOMPANY("InternalCompany");

    private final String number;

    DimTypesEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
