/*
 * Lists the spread's context menu items, each carrying the key the client uses for it.
 */
package kd.epm.eb.spread.command.rangedefined;

/**
 * The items of the spread's context menu, by the key the client knows them by.
 */
public enum ContextMenuItemsEnum {
    COPY("gc.spread.copy"),
    CUT("gc.spread.cut"),
    PASTE("gc.spread.pasteAll"),
    INSERTROWS("gc.spread.insertRows"),
    INSERTCOLUMNS("gc.spread.insertColumns"),
    DELETEROWS("gc.spread.deleteRows"),
    DELETECOLUMNS("gc.spread.deleteColumns"),
    CLEARCONTENTS("gc.spread.clearContents"),
    HIDEROWS("gc.spread.hideRows"),
    UNHIDEROWS("gc.spread.unhideRows"),
    HIDECOLUMNS("gc.spread.hideColumns"),
    UNHIDECOLUMNS("gc.spread.unhideColumns"),
    INSERTCOMMENT("gc.spread.insertComment"),
    FILTER("gc.spread.filter"),
    SORT("gc.spread.sort");

    private final String key;

    ContextMenuItemsEnum(String key) {
        this.key = key;
    }

    /**
     * Returns the key given to the constant rather than its name, such as "gc.spread.pasteAll" for
     * PASTE.
     */
    public String k() {
        return key;
    }
}
