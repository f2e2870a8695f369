// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.spread.event;

/** What a spread control's client asks of the page; the page registers one as a service. */
public interface ISpreadAction {
    default void updateCellValue(SpreadEvent e) {
    }

    default void cellClick(SpreadEvent e) {
    }

    default void invokePluginMethod(SpreadEvent e) {
    }

    default void showFormulaPanel(SpreadEvent e) {
    }

    default void f7Click(SpreadEvent e) {
    }

    default void cellIsLocked(SpreadEvent e) {
    }

    default void getLookupData(SpreadEvent e) {
    }

    default void setItemByIdFromClient(SpreadEvent e) {
    }

    default void askExecute(SpreadEvent e) {
    }
}
