// Stand-in for the host platform's API: a value with its display text.
package kd.bos.entity;

import java.io.Serializable;

public class ValueTextItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String value;
    private String text;

    public ValueTextItem() {
    }

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
