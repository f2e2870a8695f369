// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.EventObject;

import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;

/** Asks a listener for the handler that makes a mobile table's rows. */
public class MobTablePackageDataHandlerEvent extends EventObject {
    private MobTablePackageDataHandler mobTablePackageDataHandler;

    public MobTablePackageDataHandlerEvent(Object source) {
        super(source);
    }

    public MobTablePackageDataHandler getMobTablePackageDataHandler() {
        return mobTablePackageDataHandler;
    }

    public void setMobTablePackageDataHandler(MobTablePackageDataHandler handler) {
        this.mobTablePackageDataHandler = handler;
    }
}
