/*
 * Two constants, COMMON and LEAF, with no codes or labels; callers compare the constants
 * themselves.
 */
package kd.epm.eb.common.enums;

public enum SingleF7TypeEnum {

    COMMON,
    LEAF;

}
