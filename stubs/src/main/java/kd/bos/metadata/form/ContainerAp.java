// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;

/** The metadata of a container and its items. */
public abstract class ContainerAp<T extends Container> extends ControlAp<T> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        items.forEach(item -> children.add(item.createControl()));
        map.put("items", children);
        return map;
    }

    @Override
    public T buildRuntimeControl() {
        T container = super.buildRuntimeControl();
        items.forEach(item -> container.getItems().add(item.buildRuntimeControl()));
        return container;
    }
}
