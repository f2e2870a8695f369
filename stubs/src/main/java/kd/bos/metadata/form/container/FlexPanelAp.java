// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<Container> {
    public void setHeight(LocaleString value) {
        put("height", value);
    }

    public void setDirection(String value) {
        put("direction", value);
    }

    public void setWrap(boolean value) {
        put("wrap", value);
    }

    public void setJustifyContent(String value) {
        put("justifyContent", value);
    }

    public void setAlignItems(String value) {
        put("alignItems", value);
    }

    public void setAlignContent(String value) {
        put("alignContent", value);
    }

    @Override
    protected Container newControl() {
        return new Container();
    }
}
