// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.mcontrol.mobtable;

import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;

/** Makes the rows of a mobile table for its columns. */
public abstract class MobTablePackageDataHandler {
    public abstract MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args);
}
