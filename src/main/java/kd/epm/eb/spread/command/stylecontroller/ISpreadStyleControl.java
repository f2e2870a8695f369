package kd.epm.eb.spread.command.stylecontroller;

/**
 * One rule that styles cells of a report: control for a dynamic sheet, controlFix for a fixed
 * multi-area sheet. A rule that does not apply to a kind of sheet leaves it unchanged.
 */
public interface ISpreadStyleControl {

    default void control(SpreadStyleControlContext styleControlContext) {
    }

    default void controlFix(FixSpreadStyleControlContext styleControlContext) {
    }
}
