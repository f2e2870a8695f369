package kd.epm.eb.spread.template.spreadmanager.list;

import java.util.ArrayList;

/**
 * A list indexed by sheet row or column: reading past its end gives null, and setting past its end
 * fills the gap with nulls.
 */
public class SPArrayList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public SPArrayList() {
        super();
    }

    public SPArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public E get(int index) {
        return index >= 0 && index < size() ? super.get(index) : null;
    }

    @Override
    public E set(int index, E element) {
        while (size() <= index) {
            add(null);
        }
        return super.set(index, element);
    }
}
