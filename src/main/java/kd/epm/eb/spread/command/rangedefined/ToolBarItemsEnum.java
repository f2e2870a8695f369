/*
 * Maps each toolbar item to the string key the spread client knows it by; ISpreadContainer's
 * lockToolbarItems and controlToolbarItems take lists of these constants.
 */
package kd.epm.eb.spread.command.rangedefined;

/**
 * The items of the spread's toolbar, by the key the client knows them by.
 */
public enum ToolBarItemsEnum {
    UNDO("undo"),
    REDO("redo"),
    COPY("copy"),
    PASTE("paste"),
    CUT("cut"),
    FONT("font"),
    FONTSIZE("fontsize"),
    BOLD("bold"),
    ITALIC("italic"),
    UNDERLINE("underline"),
    FORECOLOR("forecolor"),
    BACKCOLOR("backcolor"),
    BORDER("border"),
    ALIGN("align"),
    MERGE("merge"),
    FORMAT("format"),
    FILTER("filter"),
    SORT("sort"),
    FIND("find"),
    ZOOM("zoom"),
    IMPORTFILE("importfile"),
    EXPORTFILE("exportfile");

    private final String key;

    ToolBarItemsEnum(String key) {
        this.key = key;
    }

    /**
     * Every key is its constant's name in lower case, but the two are set separately, so renaming
     * a constant leaves k() unchanged.
     */
    public String k() {
        return key;
    }
}
