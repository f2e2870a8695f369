package kd.epm.eb.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

/**
 * The fields a plug-in adds to its page at run time, by container. updatePage puts them on the view
 * (their properties into the page's data type, their layout to the client, their controls into their
 * container); bindCtrlMapping lets the view ask the plug-in for their controls again on a later request.
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Area> areas = new ArrayList<>(4);

    public void addArea(Area area) {
        areas.add(area);
    }

    /** The field with the given key (keys match ignoring case, as the host's control keys do); null when the page has none. */
    public Element findElementBySign(String sign) {
        for (Area area : areas) {
            for (Element element : area.getElements()) {
                if (element.getSign().equalsIgnoreCase(sign)) {
                    return element;
                }
            }
        }
        return null;
    }

    public void updatePage(IFormView view) {
        for (Area area : areas) {
            List<Map<String, Object>> items = new ArrayList<>(area.getElements().size());
            for (Element element : area.getElements()) {
                element.registerProperty(view.getModel().getDataEntityType());
                items.add(element.toMetadata());
            }
            Map<String, Object> metadata = new LinkedHashMap<>(2);
            metadata.put("items", items);
            view.updateControlMetadata(area.getKey(), metadata);
        }
        bindCtrlMapping(view);
    }

    /**
     * The fields' keys are custom controls of the view, which the plug-in resolves in onGetControl, and
     * items of their container.
     */
    public void bindCtrlMapping(IFormView view) {
        List<String> keys = new ArrayList<>(16);
        for (Area area : areas) {
            for (Element element : area.getElements()) {
                keys.add(element.getSign());
            }
        }
        view.addCustomControls(keys.toArray(new String[0]));
        for (Area area : areas) {
            Control container = view.getControl(area.getKey());
            if (!(container instanceof Container)) {
                continue;
            }
            List<Control> items = ((Container) container).getItems();
            for (Element element : area.getElements()) {
                if (items.stream().noneMatch(item -> element.getSign().equalsIgnoreCase(item.getKey()))) {
                    Control control = view.getControl(element.getSign());
                    items.add(control != null ? control : element.getControl(view));
                }
            }
        }
    }
}
