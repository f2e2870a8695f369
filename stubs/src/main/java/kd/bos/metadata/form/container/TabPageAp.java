// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp<Container> {

    @Override
    protected Container newControl() {
        return new Container();
    }
}
