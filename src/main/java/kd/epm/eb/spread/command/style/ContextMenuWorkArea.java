package kd.epm.eb.spread.command.style;

/**
 * Where on the sheet a context menu item is offered.
 */
public enum ContextMenuWorkArea {
    VIEWPORT,
    ROWHEADER,
    COLHEADER,
    CORNER
}
