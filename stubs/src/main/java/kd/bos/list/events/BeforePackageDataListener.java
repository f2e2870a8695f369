// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.list.events;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;

public interface BeforePackageDataListener {
    void beforePackageData(BeforePackageDataEvent e);
}
