// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class BeforeCreateMobTableColumnsEvent extends EventObject {
    private final List<MobTableColumn> mobTableColumns;

    public BeforeCreateMobTableColumnsEvent(Object source, List<MobTableColumn> mobTableColumns) {
        super(source);
        this.mobTableColumns = mobTableColumns;
    }

    public List<MobTableColumn> getMobTableColumns() {
        return mobTableColumns;
    }
}
