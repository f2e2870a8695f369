package kd.epm.eb.spread.command.lockcontroller;

/**
 * One rule that locks cells of a report: control for a dynamic sheet, controlfix for a fixed
 * multi-area sheet. A rule that does not apply to a kind of sheet leaves it unchanged.
 */
public interface ISpreadLockControl {

    default void control(SpreadLockContext spreadLockContext) {
    }

    default void controlfix(FixSpreadLockContext fixSpreadLockContext) {
    }
}
