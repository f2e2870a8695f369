// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Tab;
import kd.bos.metadata.form.ContainerAp;

public class TabAp extends ContainerAp<Tab> {
    public void setGrow(int value) {
        put("grow", value);
    }

    @Override
    protected Tab newControl() {
        return new Tab();
    }
}
