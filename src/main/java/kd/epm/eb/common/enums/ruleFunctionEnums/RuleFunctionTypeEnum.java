/*
 * The three result kinds a rule function can have: Bool, Number and Member.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

public enum RuleFunctionTypeEnum {

    Bool,
    Number,
    Member;

}
