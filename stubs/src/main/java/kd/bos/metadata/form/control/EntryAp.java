// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryGrid> {
    public void setPageRow(int value) {
        put("pageRow", value);
    }

    public void setShowSeq(boolean value) {
        put("showSeq", value);
    }

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The grid's metadata, its columns those of its field items. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> columns = new ArrayList<>();
        items.forEach(item -> columns.add(item.createControl()));
        map.put("columns", columns);
        return map;
    }

    @Override
    public EntryGrid buildRuntimeControl() {
        EntryGrid grid = super.buildRuntimeControl();
        items.forEach(item -> grid.getItems().add(item.buildRuntimeControl()));
        return grid;
    }

    @Override
    protected EntryGrid newControl() {
        return new EntryGrid();
    }
}
