// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

/** The list of picked rows beside a lookup list. */
public class F7SelectedList extends Control {
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    public void addItems(List<ValueTextItem> items) {
        StringBuilder text = new StringBuilder("add items");
        items.forEach(item -> text.append(' ').append(item.getValue()));
        record(text.toString());
    }

    public void removeAllItems() {
        record("remove all items");
    }

    /** The user removes one picked row. */
    public void remove(Object param) {
        for (F7SelectedListRemoveListener listener : new ArrayList<>(removeListeners)) {
            listener.RemoveClick(new F7SelectedListRemoveEvent(this, param));
        }
    }
}
