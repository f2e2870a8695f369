// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.mcontrol.mobtable.MobTableRowData;

/** The rows a data handler made for a mobile table. */
public class MobTableHandleResult {
    private List<MobTableRowData> mobTableRowDataList = new ArrayList<>();

    public List<MobTableRowData> getMobTableRowDataList() {
        return mobTableRowDataList;
    }

    public void setMobTableRowDataList(List<MobTableRowData> rows) {
        this.mobTableRowDataList = rows;
    }
}
