/*
 * Adds nothing to BaseF7Parameter; it only gives the picker parameter its own type.
 */
package kd.epm.eb.common.entity.memberF7;

public class LeftTreeF7Parameter extends BaseF7Parameter {


}
