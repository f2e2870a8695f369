package kd.epm.eb.spread.listener;

/**
 * The actions of a report's context menu, called back with the client's arguments.
 */
public interface ISpreadRightClickSupport {

    void viewComputeProcess(Object args);

    void clearSelectArea(Object param);

    void doubleClickLockedCell(int row, int col);

    void viewAttchement(Object args);

    void showAttchement(Object args);

    void modifyNote(Object args);

    void deleteAttchement(Object args);
}
