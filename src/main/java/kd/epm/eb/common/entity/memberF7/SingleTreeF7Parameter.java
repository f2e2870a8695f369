/*
 * Declares a subtype of BaseF7Parameter that adds no fields or methods.
 */
package kd.epm.eb.common.entity.memberF7;

public class SingleTreeF7Parameter extends BaseF7Parameter {


}
