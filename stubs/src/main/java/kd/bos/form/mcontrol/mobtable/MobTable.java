// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerEvent;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerListener;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

/** A table of a mobile form: its listeners give its columns' captions and make its rows. */
public class MobTable extends Control {
    private final List<IBeforeCreateMobTableColumnsListener> columnsListeners = new ArrayList<>();
    private final List<MobTablePackageDataHandlerListener> handlerListeners = new ArrayList<>();

    public void addBeforeCreateMobTableColumnsListener(IBeforeCreateMobTableColumnsListener listener) {
        columnsListeners.add(listener);
    }

    public void addMobTablePackageDataHandlerListener(MobTablePackageDataHandlerListener listener) {
        handlerListeners.add(listener);
    }

    /** Builds the table on the given columns and records its rows. */
    public void refresh(List<MobTableColumn> columns) {
        for (IBeforeCreateMobTableColumnsListener listener : new ArrayList<>(columnsListeners)) {
            listener.beforeCreateMobTableColumns(new BeforeCreateMobTableColumnsEvent(this, columns));
        }
        for (MobTablePackageDataHandlerListener listener : new ArrayList<>(handlerListeners)) {
            MobTablePackageDataHandlerEvent event = new MobTablePackageDataHandlerEvent(this);
            listener.setMobTablePackageDataHandler(event);
            if (event.getMobTablePackageDataHandler() != null) {
                MobTableHandleResult result = event.getMobTablePackageDataHandler().handleData(new MobTablePackageDataHandlerArgs(columns));
                record("rows " + result.getMobTableRowDataList());
            }
        }
    }
}
