package kd.epm.eb.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A container of the page (such as a flex panel, by its key) and the fields added to it.
 */
public class Area implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final List<Element> elements = new ArrayList<>(16);

    public Area(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addElement(Element element) {
        elements.add(element);
    }

    public List<Element> getElements() {
        return elements;
    }
}
